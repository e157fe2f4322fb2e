package cn.galbelor.genpai.background.api.thirdparty;

import e.b.f_2;
import e.b.x;

import f.e_2;

/**
 * 第三方SDK相关的api，例如微信
 */
public interface ThirdPartyService {
    @f_2
    e_2<String> getWXTokenInfo(@x String url);//https://api.weixin.qq.com/sns/oauth2/access_token?appid=APPID&secret=SECRET&code=CODE&grant_type=authorization_code
}
