/*
 * Builds the system-app query URL and fetches a one-line answer from it with a blocking OkHttp
 * call.
 */
package network;

import java.io.IOException;

import app.download.util.ClientInfo;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ApiUrlBuilder {
    /**
     * The market server's query for a system app's download address; parameters follow.
     */
    public static String getBaseUrl() {
        // Appends the service path and fixed action to ClientInfo's base, which ends in "/", so
        // the two join without a doubled slash.
        return ClientInfo.getBaseUrl() + "new_market/service.php?action=getsystemapp&";
    }

    /**
     * GETs url and returns the download address in the answer's body, or "" when the request
     * fails or the body is empty.
     */
    public static String resolveUrl(String url) {
        Request request = new Request.Builder().url(url).build();
        // execute blocks the calling thread, so this must not run on Android's main thread;
        // try-with-resources closes the response in every case.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string().trim() : "";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            return "";
        }
    }
}
