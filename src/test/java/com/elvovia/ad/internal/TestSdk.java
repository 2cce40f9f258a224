/*
 * Builds a TestSdk around a MockWebServer that serves HTTPS with a certificate made on the spot,
 * and an HttpClient that trusts only that certificate. FiveAdParams is wired from FileCache,
 * AttributeStorage, CacheManager and AdConfigHolder, and errors reported through it collect in
 * reported. The server answers /fetch with a canned configuration until answerFetch() or
 * setDispatcher() replaces it. take(path) lets a test skip requests it does not care about.
 */
package com.elvovia.ad.internal;

import android.content.Context;

import com.elvovia.ad.FiveAdImpl;
import com.elvovia.ad.FiveAdParams;
import com.elvovia.ad.internal.ad.Ad;
import com.elvovia.ad.internal.base_url.BaseUrl;
import com.elvovia.ad.internal.cache.CacheEvictor;
import com.elvovia.ad.internal.cache.CacheManager;
import com.elvovia.ad.internal.context.AdRequestContext;
import com.elvovia.ad.internal.context.AppContext;
import com.elvovia.ad.internal.http.HttpClient;
import com.elvovia.ad.internal.http.auxcache.AuxCache;
import com.elvovia.ad.internal.http.movcache.MovieCache;
import com.elvovia.ad.internal.soundstate.SoundState;
import com.elvovia.ad.internal.storage.AttributeStorage;
import com.elvovia.ad.internal.util.Clock;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/** The SDK's parts wired as an app wires them, its hosts set to a local https server. */
final class TestSdk {
    /**
     * Bound in the constructor; tests shut it down.
     */
    final MockWebServer server = new MockWebServer();
    /**
     * Receives, through reported::add, each error passed to the params' reporter.
     */
    final List<AdError2> reported = new ArrayList<>();
    final File dir;
    final FileCache files;
    final AttributeStorage storage;
    final HttpClient http;
    final FiveAdParams params;

    TestSdk() throws Exception {
        // The certificate names the local address, so hostname checks pass for requests to it.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        // The false means the server does not act as a proxy tunnel.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // Port 0 lets the system pick a free port, read back later with getPort().
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Only this certificate is trusted, not the platform's store.
        HandshakeCertificates trust = new HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate()).build();
        // The SDK's URLs are https on the default port: the client takes them to the server's port.
        http = new HttpClient(new OkHttpClient.Builder().sslSocketFactory(trust.sslSocketFactory(), trust.trustManager())
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .url(chain.request().url().newBuilder().port(server.getPort()).build()).build()))
                .build());
        // All three BaseUrl hosts are the same local address, so every SDK host reaches this one
        // server.
        String host = "127.0.0.1";
        Context context = RuntimeEnvironment.getApplication();
        dir = new File(context.getCacheDir(), "five");
        files = new FileCache(dir);
        storage = new AttributeStorage(files);
        CacheManager cache = new CacheManager(files, new CacheEvictor(storage), new AuxCache(), new MovieCache(), new Clock());
        params = new FiveAdParams(new AppContext(context), new AdConfigHolder(new BaseUrl(host, host, host), "app1"),
                http, cache, reported::add, 5, new Clock());
        // The default answer has no slots and a refetch interval of 60000 ms; org.json accepts the
        // single quotes.
        answerFetch("{'slots':{},'media_config':{'refetch_interval_ms':60000}}");
    }

    FiveAdImpl fiveAd(int formatType) {
        // Every ad built here carries request "req1", slot "slot1" and sound ACTIVE; only the
        // format type varies.
        return new FiveAdImpl(params, new AdRequestContext("req1", "slot1", formatType, false), "info", SoundState.ACTIVE);
    }

    /** Answers /fetch with the given answer and everything else with 200. */
    void answerFetch(String answer) {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matched by path prefix, so /fetch with a query string still gets the answer.
                return request.getPath().startsWith("/fetch") ? new MockResponse().setBody(answer) : new MockResponse();
            }
        });
    }

    RecordedRequest take() throws InterruptedException {
        // Returns null if no request arrives within 10 s, which ends the loop in take(path).
        return server.takeRequest(10, TimeUnit.SECONDS);
    }

    /** The next request to path, passing over others. */
    RecordedRequest take(String path) throws InterruptedException {
        // Requests to other paths are consumed here, so later calls never see them.
        for (RecordedRequest request = take(); request != null; request = take()) {
            if (request.getRequestUrl().encodedPath().equals(path)) {
                return request;
            }
        }
        // Reached only when 10 s pass with no request at all.
        throw new AssertionError("no request to " + path);
    }

    static String adJson(String id, String creativeType, long movieLength, long expireTime) {
        // Strings are single-quoted, and the format_configs entry for slot1 matches the slot that
        // fiveAd() uses.
        return "{'id':'" + id + "','version':2,'creative_id':'c" + id + "','tracking_token':'tk','ad_type':1,"
                + "'creative_type':'" + creativeType + "','movie_length':" + movieLength + ",'expire_time':" + expireTime
                + ",'impression':{'beacon':{'event':0,'time':0}},'click':{'beacon':{'event':1,'time':0}},"
                + "'beacons':[{'event':0,'time':2000}],'format_configs':{'slot1':{'normal':{},'full_screen':{}}}}";
    }

    static Ad ad(String id) throws Exception {
        // An image ad with movie length 0 and an expire time of Long.MAX_VALUE, so it never
        // expires.
        return new Ad(new JSONObject(adJson(id, "image", 0, Long.MAX_VALUE)));
    }
}
