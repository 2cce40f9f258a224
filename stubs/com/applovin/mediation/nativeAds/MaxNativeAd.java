// Stand-in for AppLovin MAX's MaxNativeAd (the real SDK is not served here): the assets an adapter hands MAX to render.
package com.applovin.mediation.nativeAds;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MaxNativeAd {
    private final Builder builder;

    public MaxNativeAd() {
        this(new Builder());
    }

    public MaxNativeAd(Builder builder) {
        this.builder = builder;
    }

    public String getTitle() {
        return builder.title;
    }

    public String getAdvertiser() {
        return builder.advertiser;
    }

    public String getBody() {
        return builder.body;
    }

    public String getCallToAction() {
        return builder.callToAction;
    }

    public MaxNativeAdImage getIcon() {
        return builder.icon;
    }

    public Double getStarRating() {
        return builder.starRating;
    }

    public View getMediaView() {
        return builder.mediaView;
    }

    // MAX calls this once it has put the ad's views on screen; the adapter wires clicks and reports the impression.
    public boolean prepareForInteraction(List<View> clickableViews, ViewGroup container) {
        return false;
    }

    public static class MaxNativeAdImage {
        private final Uri uri;

        public MaxNativeAdImage(Uri uri) {
            this.uri = uri;
        }

        public Uri getUri() {
            return uri;
        }
    }

    public static class Builder {
        private String title;
        private String advertiser;
        private String body;
        private String callToAction;
        private MaxNativeAdImage icon;
        private Double starRating;
        private View mediaView;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setAdvertiser(String advertiser) {
            this.advertiser = advertiser;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

        public Builder setCallToAction(String callToAction) {
            this.callToAction = callToAction;
            return this;
        }

        public Builder setIcon(MaxNativeAdImage icon) {
            this.icon = icon;
            return this;
        }

        public Builder setStarRating(Double starRating) {
            this.starRating = starRating;
            return this;
        }

        public Builder setMediaView(View mediaView) {
            this.mediaView = mediaView;
            return this;
        }
    }
}
