/*
 * Sends a fixed JSON body by POST to one URL through OkHttp, either asynchronously with a callback
 * or synchronously returning the response. The constructor builds the TLS settings once, from an
 * optional client key store plus an optional extra CA bundle read from assets. Both request
 * methods reuse that client with the stored URL and body, so each instance targets a single
 * endpoint and payload.
 */
package sk.meldelor.qrpay_lib.network;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Thin OkHttp-based client that posts JSON payloads, optionally using a TLS client certificate.
 */
public class ApiClient {
    private static final String TAG = "ApiClient";

    // Asset file holding an additional CA bundle; system CAs alone are used if it is missing.
    private static final String MODERN_CA_ASSET_FILENAME = "modern_cas.pem";

    private final OkHttpClient httpClient;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Context context;
    private final String url;
    private final String postData;
    private final String requestId;

    public interface ApiCallback {
        void onSuccess(int statusCode, String responseBody, String headers);
        void onFailure(Exception e);
    }

    public ApiClient(Context context, String url, String postData) throws Exception {
        this(context, url, null, postData, null, null);
    }

    public ApiClient(Context context, String url, String requestId, String postData, KeyStore clientKeyStore, char[] keyPassword) throws Exception {
        this.context = context.getApplicationContext();
        this.url = url;
        this.requestId = requestId;
        this.postData = postData;

        TLSUtils.SslPair sslPair;
        // An IOException either from opening the asset or from createSslPair while the stream is
        // open leads to a second attempt with no extra CAs. Other exceptions, and any failure of
        // that second attempt, propagate to the caller.
        try (InputStream caPemStream = context.getAssets().open(MODERN_CA_ASSET_FILENAME)) {
            sslPair = TLSUtils.createSslPair(clientKeyStore, keyPassword, caPemStream);
        } catch (IOException missingAsset) {
            Log.w(TAG,"Modern CA bundle not found in assets. Falling back to system CAs only.");
            sslPair = TLSUtils.createSslPair(clientKeyStore, keyPassword, null);
        }

        // Connect and read limits are 10 and 20 seconds, and the whole call, including
        // transferring the body, is capped at 40 seconds.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(40, TimeUnit.SECONDS)
                .sslSocketFactory(sslPair.socketFactory, sslPair.trustManager)
                .build();
    }

    public void generateNewTransactionIdAsync(final ApiCallback callback) {

        // Each call builds a fresh request from the same stored body, so repeated calls resend the
        // same payload.
        RequestBody body = RequestBody.create(postData, JSON);

        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Accept", "application/json");

        if (this.requestId != null) {
            requestBuilder.addHeader("X-Request-ID", this.requestId);
        }

        Request request = requestBuilder.build();

        // OkHttp runs these callbacks on its own worker thread, not on the caller's thread.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG,"HTTP request failed", e);
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP status, including error codes, reaches onSuccess; only transport
                // failures go to onFailure. The body is read fully into a string, and the response
                // is closed even if the callback throws.
                try {
                    int code = response.code();
                    String responseBody = response.body() != null ? response.body().string() : null;
                    Log.i(TAG,"HTTP " + code + " body=" + responseBody);
                    callback.onSuccess(code, responseBody, response.headers().toString());
                } finally {
                    response.close();
                }
            }
        });
    }

    /**
     * Blocks the calling thread. Unlike the async path, it sends no X-Request-ID header, and the
     * caller must close the returned Response.
     */
    public Response executeHttpRequst() throws IOException {
        RequestBody body = RequestBody.create(postData, JSON);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Accept", "application/json")
                .build();

        return httpClient.newCall(request).execute();
    }
}
