/*
 * Declares a streaming GET to an absolute URL with caller-set Accept-Encoding and Range headers,
 * so large bodies are read without being buffered whole.
 */
package network;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadApi {
    @Streaming
    @GET
    Call<ResponseBody> download(@Header("Accept-Encoding") String acceptEncoding, @Header("Range") String range, @Url String url);
}
