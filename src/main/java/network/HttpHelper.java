/*
 * Sends plain GET requests through one lazily built OkHttp client and stamps each request with a
 * User-Agent taken from the WebView default or the JVM http.agent property. get hands off to
 * enqueueGet, which builds the request and enqueues it, so the callback runs on an OkHttp worker
 * thread. Every request and response passes through LoggingInterceptor.
 */
package network;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpHelper {
    private static OkHttpClient httpClient;

    public static void get(Context context, String url, Callback callback) {
        enqueueGet(context, url, callback);
    }

    private static void enqueueGet(Context context, String url, Callback callback) {
        Request request = (new Request.Builder())
                .url(url)
                .method("GET", null)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", buildUserAgent(context))
                .build();

        getHttpClient().newCall(request).enqueue(callback);
    }

    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // Built once and reused, so all requests share the same connection pool and
            // interceptor.
            httpClient = builder.connectTimeout(10L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).writeTimeout(10L, TimeUnit.SECONDS).addInterceptor(new LoggingInterceptor()).build();
        }

        return httpClient;
    }

    // Escapes characters outside printable ASCII, which are not allowed in header values.
    private static String buildUserAgent(Context context) {
        String agent;
        // WebSettings.getDefaultUserAgent exists from API 17. On older systems, or when it throws,
        // the http.agent system property is used instead.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                agent = WebSettings.getDefaultUserAgent(context.getApplicationContext());
            } catch (Exception e) {
                agent = System.getProperty("http.agent");
            }
        } else {
            agent = System.getProperty("http.agent");
        }

        StringBuffer sb = new StringBuffer();
        int i = 0;

        for (int length = agent.length(); i < length; ++i) {
            char c = agent.charAt(i);
            if (c > 31 && c < 127) {
                sb.append(c);
            } else {
                // For example, é (code 0xE9) becomes a backslash, the letter u and then 00e9, and
                // a tab becomes a backslash, u and 0009.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }

        return sb.toString();
    }

    private static class LoggingInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Log.e("Sam_inter1", request.toString() + ", \n" + request.method() + "\n");
            // As an application interceptor it runs once per call around the whole exchange,
            // redirects included.
            Response response = chain.proceed(request);
            Log.e("Sam_inter3", response.toString() + ", \n" + response.message() + "\n");
            return response;
        }
    }
}
