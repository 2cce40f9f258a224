/*
 * Immutable holder of a layout resource and the ids of the views inside it that receive each
 * native ad asset, built with the nested Builder and handed to setViewBinder.
 */
package com.adsdk.android.ads.nativead;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

public class ViewBinder {
    /**
     * Layout inflated for each ad view; the other ids are looked up inside it.
     */
    private int layoutId;
    private int titleId;
    private int bodyId;
    private int iconId;
    private int mediaId;
    private int actionId;
    private int advertiserId;
    private int optionViewId;

    public int getActionId() {
        return actionId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getBodyId() {
        return bodyId;
    }

    public int getMediaId() {
        return mediaId;
    }

    public int getIconId() {
        return iconId;
    }

    public int getAdvertiserId() {
        return advertiserId;
    }

    public int getOptionViewId() {
        return optionViewId;
    }

    /**
     * Fluent builder where each setter returns this; any id left unset stays 0.
     */
    public static class Builder {
        private int layoutId;
        private int titleId;
        private int bodyId;
        private int iconId;
        private int mediaId;
        private int actionId;
        private int advertiserId;
        private int optionViewId;

        public Builder() {
        }

        public Builder setLayoutId(@LayoutRes int val) {
            layoutId = val;
            return this;
        }

        public Builder setTitleId(@IdRes int val) {
            titleId = val;
            return this;
        }

        public Builder setBodyId(@IdRes int val) {
            bodyId = val;
            return this;
        }

        public Builder setMediaId(@IdRes int val) {
            mediaId = val;
            return this;
        }

        public Builder setIconId(@IdRes int val) {
            iconId = val;
            return this;
        }

        public Builder setActionId(@IdRes int val) {
            actionId = val;
            return this;
        }

        public Builder setAdvertiserId(int val) {
            advertiserId = val;
            return this;
        }

        public Builder setOptionViewId(int val) {
            optionViewId = val;
            return this;
        }

        /**
         * Copies the current values, so the builder can be changed and reused without affecting
         * binders already built.
         */
        public ViewBinder build() {
            ViewBinder viewBinder = new ViewBinder();
            viewBinder.layoutId = layoutId;
            viewBinder.titleId = titleId;
            viewBinder.bodyId = bodyId;
            viewBinder.mediaId = mediaId;
            viewBinder.iconId = iconId;
            viewBinder.actionId = actionId;
            viewBinder.advertiserId = advertiserId;
            viewBinder.optionViewId = optionViewId;
            return viewBinder;
        }
    }
}
