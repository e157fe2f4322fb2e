/*
 * Retrofit call fetching any given URL and emitting its raw response body.
 */
package cn.galbelor.genpai.background.api;

import retrofit2.http.GET;
import retrofit2.http.Url;

import rx.Observable;

import okhttp3.ResponseBody;

public interface DownloadApi {
    @GET
    Observable<ResponseBody> download(@Url String url);
}
