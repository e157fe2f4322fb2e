/*
 * Declares the Retrofit call that fetches a WeChat OAuth token response as raw text from a
 * caller-built URL.
 */
package cn.galbelor.genpai.background.api.thirdparty;

import retrofit2.http.GET;
import retrofit2.http.Url;

import rx.Observable;

/**
 * 第三方SDK相关的api，例如微信
 */
public interface ThirdPartyService {
    @GET
    Observable<String> getWXTokenInfo(@Url String url);//https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
}
