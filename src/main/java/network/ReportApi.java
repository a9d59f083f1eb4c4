/*
 * Declares the report endpoint, a POST of a prebuilt body whose raw response is handed back.
 */
package network;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ReportApi {
    @POST("new_market/service.php")
    Call<ResponseBody> report(@Body RequestBody body);
}
