window.gameVersion = 2;
