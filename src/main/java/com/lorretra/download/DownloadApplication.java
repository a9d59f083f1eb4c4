package com.lorretra.download;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lorretra.download.bean.AdvertisingIdClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import app.download.util.ClientInfo;
import app.download.util.PackageUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Application entry point. It starts the advertising-id and client-ip lookups when the process is
 * created.
 */
public class DownloadApplication extends Application {
    private static Context appContext;
    /**
     * Written from a background thread. It stays null until that lookup succeeds.
     */
    public static AdvertisingIdClient.AdInfo adInfo;
    private static String clientIp;

    public static Context getAppContext() {
        return appContext;
    }

    private static void requestGet(String url, Callback callback) {
        Request.Builder builder = new Request.Builder().url(url);
        builder.method("GET", null);
        Request request = builder.build();
        getHttpClient().newCall(request).enqueue(callback);
    }
    public static String getAdvertisingId(){
        // Both "no result yet" and an id already equal to "-1" give back the sentinel "-1".
        if (adInfo!=null&&!adInfo.getId().equals("-1")) {
            return adInfo.getId();
        }
        return "-1";
    }
    private static OkHttpClient httpClient;
    private static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            // Built once on first use and then reused for all requests. Each of the three settings
            // is 10 seconds.
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10L, TimeUnit.SECONDS)
                    .readTimeout(10L, TimeUnit.SECONDS)
                    .writeTimeout(10L, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }
    public static String getClientIp(){
        // Returns "-1" until a country-code response has supplied a non-empty ip.
        if (!TextUtils.isEmpty(clientIp)) {
            return clientIp;
        }
        return "-1";
    }
    public static void requestCountryCode(Callback callback) {
        // The query carries the host version, the OS release string and this package's installed
        // version name.
        String url = ClientInfo.getBaseUrl() + "new_market/service.php?action=getcountrycode&hver=" + ClientInfo.getHostVersion() + "&gver=" + Build.VERSION.RELEASE + "&ver=" + PackageUtils.getVersionName("com.lorretra.download");
        requestGet(url, callback);
    }
    private void fetchAdvertisingId(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(DownloadApplication.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void fetchClientIp() {
        requestCountryCode(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // A body that is not JSON, or has no "ip" key, is logged. In that case
                    // clientIp keeps its previous value.
                    clientIp = jsonObject.getString("ip");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the lookups start so getAppContext works right away. Both lookups run
        // asynchronously, so the getters may still return "-1" just after this.
        appContext = getApplicationContext();
        fetchAdvertisingId();
        fetchClientIp();
    }
}
