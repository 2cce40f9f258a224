/*
 * Reports an ad error to the beacon host as a POST to the "err" path. execute gathers several
 * values into one query map: common parameters, request and slot ids, a format code, sound state,
 * the public and detailed error codes, the chain of cause codes, ad identifiers when an ad is
 * present, and timing values. It then sends the error's post body. Success means only a completed
 * request answered with status 200; returning false leaves retrying to the worker.
 */
package com.elvovia.ad.internal.bgtask;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.elvovia.ad.FiveAdFormat;
import com.elvovia.ad.FiveAdParams;
import com.elvovia.ad.internal.AdConfigHolder;
import com.elvovia.ad.internal.AdError2;
import com.elvovia.ad.internal.AdErrorCode;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.base_url.BaseUrl;
import com.elvovia.ad.internal.beacon.BeaconInfo;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.HttpResponse;
import com.elvovia.ad.internal.util.AdResult;

import java.util.ArrayList;
import java.util.HashMap;

public final class BeaconSendTask extends BackgroundTask {
    public final @NonNull BeaconInfo beaconData;
    public final @NonNull AdConfigHolder urlBuilder;
    public final @NonNull HttpClient httpClient;
    public final @NonNull FiveAdParams adParams;

    @WorkerThread
    @Override
    public final boolean execute() throws Exception {
        BeaconInfo beaconInfo = this.beaconData;
        Ad ad = beaconInfo.ad;
        Long sessionTime = beaconInfo.sessionTime;
        HashMap<String, String> params = new HashMap<>();
        urlBuilder.addCommonParams(params);
        AdRequestContext context = beaconInfo.context;
        params.put("ld", context.requestId);
        params.put("sl", context.slotId);
        // formatType holds the format's ordinal plus one; zero means none.
        int formatType = context.formatType;
        // Zero means no format was set, and the task fails by throwing; the worker treats a thrown
        // exception as a final failure, not a retry.
        if (formatType == 0) {
            throw new NullPointerException();
        }
        int ordinal = formatType - 1;
        FiveAdFormat format;
        // Ordinals 0 and 1 map to CUSTOM_LAYOUT, and 2 and 3 map to VIDEO_REWARD; for example,
        // formatType 3 gives ordinal 2 and so VIDEO_REWARD, while any ordinal above 3 throws.
        if (ordinal != 0 && ordinal != 1) {
            if (ordinal != 2 && ordinal != 3) {
                throw new RuntimeException();
            }
            format = FiveAdFormat.VIDEO_REWARD;
        } else {
            format = FiveAdFormat.CUSTOM_LAYOUT;
        }
        params.put("af", Integer.toString(format.rawValue));
        // formatType 2 (ordinal 1) also adds the flag isnt=1 while still reporting the
        // CUSTOM_LAYOUT code.
        if (context.formatType == 2) {
            params.put("isnt", "1");
        }
        params.put("ss", beaconInfo.soundState.isActive() ? "1" : "0");
        AdErrorCode errorCode = beaconInfo.error.errorCode;
        params.put("c", "" + beaconInfo.error.toPublicErrorCode().value);
        params.put("dc", "" + errorCode.code);
        ArrayList<Integer> causeCodes = new ArrayList<>();
        // Walks the cause chain from the first cause to the last, so the top-level error's own
        // code, already sent as dc, is not repeated here.
        for (AdError2 cause = beaconInfo.error.cause; cause != null; cause = cause.cause) {
            causeCodes.add(cause.errorCode.code);
        }
        // The codes are joined in chain order with commas; for example, causes with codes 12 then
        // 34 give cause=12,34, and with no cause the parameter is left out.
        if (!causeCodes.isEmpty()) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(causeCodes.get(0));
            for (int i = 1; i < causeCodes.size(); i++) {
                buffer.append(",");
                buffer.append(causeCodes.get(i));
            }
            params.put("cause", buffer.toString());
        }
        // Ad fields are sent only when the error is tied to an ad; without one, only the
        // request-level values identify the error.
        if (ad != null) {
            params.put("t", ad.trackingToken);
            params.put("at", "" + ad.adType);
            params.put("a", "" + ad.key.adId);
            params.put("av", "" + ad.key.adVersion);
            params.put("cr", "" + ad.key.creativeId);
        }
        params.put("pt", "" + beaconInfo.timestamp);
        if (sessionTime != null) {
            params.put("it", "" + sessionTime);
        }
        if (beaconInfo.context.needsCheck) {
            params.put("chk", "1");
        }
        BaseUrl baseUrl = urlBuilder.baseUrl;
        String url = AdConfigHolder.buildUrl(
                new Uri.Builder().scheme("https").authority(baseUrl.beaconHost), "err", params);
        AdResult<HttpResponse> result = this.httpClient.send(url, "POST", this.beaconData.error.getPostBody(), null);
        return result.success && result.value.statusCode == 200;
    }

    public BeaconSendTask(
            final @NonNull BeaconInfo beaconInfo,
            final @NonNull AdConfigHolder urlBuilder,
            final @NonNull HttpClient httpClient,
            final @NonNull FiveAdParams adParams) {
        super(6);
        this.beaconData = beaconInfo;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.adParams = adParams;
    }
}
