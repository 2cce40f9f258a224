/*
 * Ad provider that shows a static drawable as a 320 by 50 dp banner centered at the bottom of the
 * activity's root layout. The banner view is created lazily on the first showBanner and afterwards
 * only toggled between visible and invisible. Every other ad call keeps the do-nothing defaults of
 * AdProvider.
 */
package com.teltano.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.teltano.sugar.SugarActivity;
import com.teltano.sugar.Utils;

public class FakeAdProvider extends AdProvider {
    @DrawableRes
    final private int mBannerResId;
    private View mBannerView;

    public FakeAdProvider(SugarActivity activity, @DrawableRes int bannerResId) {
        super(activity);
        mBannerResId = bannerResId;
    }

    @SuppressLint("SetTextI18n")
    private void createBannerView() {
        // Creates at most one view; if the activity or root layout is missing, nothing is created
        // and the next showBanner tries again.
        if (mBannerView != null) return;

        SugarActivity activity = getActivity();
        if (activity == null) return;

        ViewGroup rootLayout = activity.getRootLayout();
        if (rootLayout == null) return;

        ImageView bannerView = new ImageView(activity);
        bannerView.setImageResource(mBannerResId);
        mBannerView = bannerView;

        int width = (int) Utils.dp2px(activity, 320);
        int height = (int) Utils.dp2px(activity, 50);
        int bottomMargin = (int) Utils.dp2px(activity, 5);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        params.bottomMargin = bottomMargin;
        rootLayout.addView(mBannerView, params);
    }

    @Override
    public int getBannerHeight(Activity activity) {
        // 59 dp is the 50 dp image plus its 5 dp bottom margin and 4 dp more.
        return (int) Utils.dp2px(activity, 59);
    }

    @Override
    public boolean isBannerEnabled() {
        return true;
    }

    @Override
    public void hideBanner() {
        if (mBannerView != null) {
            // INVISIBLE hides the banner but keeps its place in the layout; nothing happens before
            // the banner has been created.
            mBannerView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showBanner() {
        if (mBannerView == null) {
            createBannerView();
        }

        if (mBannerView != null) {
            mBannerView.setVisibility(View.VISIBLE);
        }
    }
}
