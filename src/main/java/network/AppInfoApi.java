/*
 * Declares the app-information endpoints as Retrofit calls whose relative paths resolve against
 * the API base URL that ApiClient supplies.
 */
package network;

import com.lorretra.download.bean.AppBean;
import com.lorretra.download.bean.DefaultDownloadBean;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface AppInfoApi {
    @GET("new_market/service.php?action=getappinfo")
    Call<DefaultDownloadBean> getAppInfo(@Query("packagename") String packageName, @Query("channel") String channel, @Query("memuVersion") String version);

    @GET("new_market/index.php?action=GetDetail")
    Call<AppBean> getAppDetail(@Query("id") String id, @Query("from") String from, @Query("channel") String channel, @Query("module") String module);
}
