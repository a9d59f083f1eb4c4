/*
 * Wraps the Retrofit services in static helpers that read the channel and client version from
 * ClientInfo and enqueue each call asynchronously. Results arrive later through the caller's
 * callback, or not at all for reports.
 */
package network;

import com.google.gson.Gson;
import com.lorretra.download.bean.AppBean;
import com.lorretra.download.bean.CommonHeader;
import com.lorretra.download.bean.DefaultDownloadBean;

import app.download.util.ClientInfo;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppRequests {
    public static void fetchAppDetail(String appId, String from, String module, Callback<AppBean> callback) {
        String channel = ClientInfo.getChannel();
        ApiClient.getAppInfoService().getAppDetail(appId, from, module, channel).enqueue(callback);
    }

    public static void fetchAppInfo(String packageName, Callback<DefaultDownloadBean> callback) {
        String channel = ClientInfo.getChannel();
        String clientVersion = ClientInfo.getClientVersion();
        // The client version fills the memuVersion query parameter.
        ApiClient.getAppInfoService().getAppInfo(packageName, channel, clientVersion).enqueue(callback);
    }

    public static void reportHeader(CommonHeader body) {
        // The header is serialized to JSON by hand and sent as a raw body, because ReportApi takes
        // a RequestBody rather than an object for the converter.
        String gsonStr = new Gson().toJson(body);
        RequestBody req = RequestBody.create(MediaType.parse("application/json;charset=UTF-8"), gsonStr);

        // Both success and failure are dropped here, so no caller learns whether the report
        // arrived.
        ApiClient.getReportService().report(req).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable throwable) {
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            }
        });
    }
}
