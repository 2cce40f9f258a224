/*
 * Wraps Google Sign-In for a SugarActivity. The constructor builds a client that asks for the
 * email and, when the activity supplies a web client id, an ID token. signIn starts the sign-in
 * screen under the activity's request code. The returned Intent must then be passed to
 * handleActivityResult, which reads the account and hands id, name, email and token to
 * Sugar.onGoogleSignInRsp through sendGLAction.
 */
package com.teltano.signin;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.teltano.sugar.Sugar;
import com.teltano.sugar.SugarActivity;

public class GoogleSignIn {
    private final SugarActivity mActivity;
    private final GoogleSignInClient mClient;

    public GoogleSignIn(SugarActivity activity) {
        mActivity = activity;
        GoogleSignInOptions.Builder builder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail();
        String webClientId = activity.getGoogleWebClientId();
        if (webClientId != null) builder.requestIdToken(webClientId);
        mClient = com.google.android.gms.auth.api.signin.GoogleSignIn.getClient(activity, builder.build());
    }

    public void signIn() {
        SugarActivity.startActivityForResult(mActivity, mClient.getSignInIntent(), SugarActivity.REQUEST_CODE_SIGN_IN_GOOGLE);
    }

    public void signOut() {
        mClient.signOut();
    }

    public void handleActivityResult(Intent data) {
        // On an ApiException all four fields stay empty strings, so a failed sign-in still reaches
        // the callback.
        String id = "", name = "", email = "", token = "";
        try {
            GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignIn
                    .getSignedInAccountFromIntent(data).getResult(ApiException.class);
            id = account.getId();
            name = account.getDisplayName();
            email = account.getEmail();
            token = account.getIdToken();
        } catch (ApiException e) {
            Log.w("GoogleSignIn", "sign in failed: " + e.getStatusCode());
        }
        // The array gives the lambda fixed copies of values that the try block reassigned.
        final String[] rsp = {id, name, email, token};
        mActivity.sendGLAction(() -> Sugar.onGoogleSignInRsp(rsp[0], rsp[1], rsp[2], rsp[3]));
    }
}
