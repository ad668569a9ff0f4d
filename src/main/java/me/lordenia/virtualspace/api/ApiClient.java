package me.lordenia.virtualspace.api;

import android.os.Handler;
import android.os.Looper;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    // When set (e.g. http://127.0.0.1:8080), every request goes to this address instead of the
    // host that the caller names; path and query stay.
    private static final String API_URL_PROPERTY = "api.url";

    /**
     * Builds a new client and Retrofit on every call. Retrofit requires baseUrl to end in '/'.
     */
    public static Retrofit getClient(String baseUrl) {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        String apiUrl = System.getProperty(API_URL_PROPERTY);
        if (apiUrl != null) {
            // The property is read per call, so only clients built after it is set are redirected.
            // A malformed value throws IllegalArgumentException.
            HttpUrl target = HttpUrl.get(apiUrl);
            // Only scheme, host and port are replaced, e.g. a request for /v1/tasks keeps
            // /v1/tasks on the new host. Any path in the property is ignored.
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder()
                            .scheme(target.scheme()).host(target.host()).port(target.port()).build())
                    .build()));
        }
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client.build())
                // replies reach the callers' callbacks on the main thread, where they touch views
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
