/*
 * Registers a Facebook LoginManager callback when the adapter is built; login asks for
 * public_profile, and onActivityResult must be forwarded for that callback to fire. On success it
 * reports the user id, name and token through SugarActivity.gActivity.notifyFacebookSignInRsp. It
 * uses the cached profile only if that profile matches the token's user; otherwise it waits on a
 * ProfileTracker. Cancel and logOut report four empty strings, and an error reports the message as
 * the fourth argument.
 */
package com.teltano.sns;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.teltano.sugar.SugarActivity;

import java.util.Collections;

// Signs in with Facebook Login and answers the game; shares through the system share sheet.
public class FacebookSnsAdapter extends DefaultSnsAdapter {
    private final CallbackManager mCallbackManager = CallbackManager.Factory.create();
    private ProfileTracker mProfileTracker;

    public FacebookSnsAdapter(Activity activity) {
        super(activity);
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                AccessToken token = result.getAccessToken();
                // A tracker left from an earlier login is stopped so it can't report a second
                // sign-in.
                if (mProfileTracker != null) mProfileTracker.stopTracking();
                Profile profile = Profile.getCurrentProfile();
                // The cached profile can still be the previous user's, so it is used only when its
                // id matches the new token's user id.
                if (profile != null && token.getUserId().equals(profile.getId())) {
                    notifySignIn(token, profile);
                    return;
                }
                // the SDK fetches the new user's profile in the background
                mProfileTracker = new ProfileTracker() {
                    @Override
                    protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                        // A null profile, as during logout, is skipped and the tracker keeps
                        // waiting.
                        if (currentProfile == null) return;
                        // Stops tracking so that only the first profile is reported.
                        stopTracking();
                        notifySignIn(token, currentProfile);
                    }
                };
            }

            @Override
            public void onCancel() {
                SugarActivity.gActivity.notifyFacebookSignInRsp("", "", "", "");
            }

            @Override
            public void onError(FacebookException error) {
                SugarActivity.gActivity.notifyFacebookSignInRsp("", "", "", error.getMessage());
            }
        });
    }

    private static void notifySignIn(AccessToken token, Profile profile) {
        SugarActivity.gActivity.notifyFacebookSignInRsp(token.getUserId(), profile.getName(), token.getToken(), "");
    }

    @Override
    public void login() {
        LoginManager.getInstance().logIn(mActivity, Collections.singletonList("public_profile"));
    }

    @Override
    public void logOut() {
        LoginManager.getInstance().logOut();
        SugarActivity.gActivity.notifyFacebookSignInRsp("", "", "", "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Without this, LoginManager never delivers the login result to the callback.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
