/*
 * Lazily builds one Retrofit service proxy per endpoint interface and caches it in a static field
 * that all callers share. Download and app-info services use the API base URL and the report
 * service uses the report base URL. Each proxy gets its own OkHttp client from createRetrofit.
 */
package network;

import app.download.util.ClientInfo;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiClient {
    private static final Converter.Factory converterFactory = GsonConverterFactory.create();

    private static ReportApi reportService;
    private static DownloadApi downloadService;
    private static AppInfoApi appInfoService;

    public static DownloadApi getDownloadService() {
        if (downloadService == null) {
            // The base URL is read only on first use, so later changes in ClientInfo never reach
            // an already cached proxy.
            downloadService = createRetrofit(ClientInfo.getApiBaseUrl()).create(DownloadApi.class);
        }

        return downloadService;
    }

    public static ReportApi getReportService() {
        if (reportService == null) {
            reportService = createRetrofit(ClientInfo.getReportBaseUrl()).create(ReportApi.class);
        }

        return reportService;
    }

    private static Retrofit createRetrofit(String baseUrl) {
        // Retries dropped connections and stops trying to connect after 10 seconds, while read and
        // write timeouts stay at OkHttp defaults.
        OkHttpClient httpClient = (new OkHttpClient.Builder()).retryOnConnectionFailure(true).connectTimeout(10L, TimeUnit.SECONDS).build();

        return (new Retrofit.Builder()).client(httpClient).baseUrl(baseUrl).addConverterFactory(converterFactory).build();
    }

    public static AppInfoApi getAppInfoService() {
        if (appInfoService == null) {
            appInfoService = createRetrofit(ClientInfo.getApiBaseUrl()).create(AppInfoApi.class);
        }

        return appInfoService;
    }
}
