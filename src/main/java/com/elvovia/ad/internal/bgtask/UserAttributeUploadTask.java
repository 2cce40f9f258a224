/*
 * Uploads user attributes as query parameters to the data host's "mua" path. Once the server
 * answers 200, it keeps a serialized copy of them in AttributeStorage and posts a save to the
 * storage looper. A failed request or a non-200 status returns false before anything is stored, so
 * storage only changes after an accepted upload.
 */
package com.elvovia.ad.internal.bgtask;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.elvovia.ad.internal.AdConfigHolder;
import com.elvovia.ad.internal.media_user_attribute.UserAttribute;
import com.elvovia.ad.internal.media_user_attribute.UserAttributes;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.storage.AttributeStorage;
import com.elvovia.ad.internal.storage.SaveAttributesRunnable;
import com.elvovia.ad.internal.util.AdResult;
import com.elvovia.ad.internal.http.HttpResponse;

import java.util.HashMap;
import java.util.List;

public final class UserAttributeUploadTask extends BackgroundTask {

    public final @NonNull AttributeStorage storage;
    public final @NonNull HttpClient httpClient;
    public final @NonNull AdConfigHolder urlBuilder;
    public final @NonNull UserAttributes attributes;

    @WorkerThread
    @Override
    public final boolean execute() throws Exception {
        HashMap<String, String> params = new HashMap<>();
        urlBuilder.addCommonParams(params);
        List<UserAttribute> entries = attributes.entries;
        // Entries are numbered by list position, so the first two attributes become k0/v0 and
        // k1/v1; a repeated key still gets its own pair.
        for (int i = 0; i < entries.size(); i++) {
            params.put("k" + i, entries.get(i).key);
            params.put("v" + i, entries.get(i).value);
        }

        // Uses the configured data host.
        String url = AdConfigHolder.buildUrl(
                new Uri.Builder().scheme("https").authority(urlBuilder.baseUrl.dataHost), "mua", params);
        AdResult<HttpResponse> urlResult = this.httpClient.send(url, "GET", null, null);
        if (!urlResult.success) return false;
        if (urlResult.value.statusCode != 200) return false;

        byte[] serialized = this.attributes.toBytes();
        long now = System.currentTimeMillis();
        // A null serialization skips storing, but the task still returns true because the upload
        // itself succeeded.
        if (serialized != null) {
            // Keep the attributes in memory, then hand them to the storage looper.
            synchronized (storage.lock) {
                storage.userAttributes = serialized;
                storage.userAttributesUpdatedAt = now;
            }
            // If the storage has no looper, only the in-memory copy set under the lock is updated,
            // and this task posts no save.
            Looper looper = storage.looperProvider.getLooper();
            Handler handler = looper != null ? new Handler(looper) : null;
            if (handler != null) {
                // The runnable gets the same bytes and timestamp that were written to memory
                // above, so the two copies match.
                handler.post(new SaveAttributesRunnable(storage, serialized, now));
            }
        }
        return true;
    }

    public UserAttributeUploadTask(
            final @NonNull UserAttributes attributes,
            final @NonNull AdConfigHolder urlBuilder,
            final @NonNull HttpClient httpClient,
            final @NonNull AttributeStorage storage) {
        super(5);
        this.attributes = attributes;
        this.urlBuilder = urlBuilder;
        this.httpClient = httpClient;
        this.storage = storage;
    }
}
