/*
 * Fallback SnsAdapter that shares plain text through the system chooser; login, logout and
 * activity results do nothing. share ignores the platform and the image URL and uses the title as
 * both the subject and the chooser title.
 */
package com.teltano.sns;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.teltano.sugar.SugarActivity;

// Shares through the system share sheet when no adapter is registered for the platform.
public class DefaultSnsAdapter implements SnsAdapter {
    protected final Activity mActivity;

    public DefaultSnsAdapter(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void login() {
    }

    @Override
    public void logOut() {
    }

    @Override
    public void share(int plat, String title, String content, String imgUrl, String shareUrl) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Example: content "Hi" with share URL "u" gives "Hi u"; an empty URL leaves just "Hi".
        String text = TextUtils.isEmpty(shareUrl) ? content : content + " " + shareUrl;
        intent.putExtra(Intent.EXTRA_TEXT, text);
        SugarActivity.startActivity(mActivity, Intent.createChooser(intent, title));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
