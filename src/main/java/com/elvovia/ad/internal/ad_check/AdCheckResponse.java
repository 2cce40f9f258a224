package com.elvovia.ad.internal.ad_check;

import androidx.annotation.NonNull;

import java.util.List;

/** The server's answer to an ad check: show no ad, suppressed, or one of the won ads in order. */
public final class AdCheckResponse {
    public enum Type { NOT_TO_SHOW, SUPPRESSED, SHOW }

    @NonNull public final Type type;
    @NonNull public final List<ShowInformation> showInformationList;

    public AdCheckResponse(@NonNull Type type, @NonNull List<ShowInformation> showInformationList) {
        this.type = type;
        this.showInformationList = showInformationList;
    }
}
