/*
 * Stand-in for the Facebook login SDK (a sign-in service, not rebuilt here). There is no
 * Facebook app or account here, so every login reports cancel to the registered callback.
 */
package com.facebook.login;

import android.app.Activity;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "logInWithReadPermissions " + permissions + ": no Facebook login here");
        if (callback != null) {
            // Reported at once; Facebook's SDK reports when its login screen returns.
            callback.onCancel();
        }
    }

    public void logOut() {
    }
}
