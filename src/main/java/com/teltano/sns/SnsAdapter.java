/*
 * Contract for a social platform: login, logout, sharing and forwarded activity results.
 */
package com.teltano.sns;

import android.content.Intent;

public interface SnsAdapter {
    void login();

    void logOut();

    void share(int plat, String title, String content, String imgUrl, String shareUrl);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
