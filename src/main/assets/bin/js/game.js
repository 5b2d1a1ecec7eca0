window.gameVersion = 1;
