/*
 * Retrofit interface that maps account, verify-code and profile endpoints to POST calls returning
 * RxJava Observables. Bodies are fastjson JSONObjects, except that set_avatar takes a prebuilt
 * multipart RequestBody and enable_editname sends no body. Every path starts with a slash, so
 * Retrofit resolves it from the host root rather than under any base URL path.
 */
package cn.galbelor.genpai.background.api.account;

import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.netjson.MemberListJson;
import cn.galbelor.genpai.background.netjson.account.GuestRegisterJson;
import cn.galbelor.genpai.background.netjson.account.ModifyNicknameJson;
import cn.galbelor.genpai.background.netjson.account.UserAccountBasicJson;
import cn.galbelor.genpai.background.netjson.account.UserProfile;
import cn.galbelor.genpai.background.netjson.account.VerifyJson;

import com.alibaba.fastjson.JSONObject;

import retrofit2.http.Body;
import retrofit2.http.POST;

import rx.Observable;

import okhttp3.RequestBody;

public interface AccountService {

    /**
     * AccountApi.authorize reads a nonce string from this raw JSONObject reply and hashes it.
     */
    @POST("/account/nonce") // 获取 nonce
    Observable<JSONObject> nonce(@Body JSONObject param);

    @POST("/account/auth") // 登录与授权验证
    Observable<JSONObject> auth(@Body JSONObject param);

    @POST("/account/enable_editname") // 检查是否可以编辑昵称
    Observable<Object> checkNicknameModifyEnable();

    @POST("/account/update_name") // 用户名修改
    Observable<ModifyNicknameJson> updateNickname(@Body JSONObject param);

    @POST("/account/update") // 个人信息修改，包括性别，签名，生日等
    Observable<JSONObject> modifyGenderAndSign(@Body JSONObject param);

    @POST("/account/update_password") // 修改登录密码
    Observable<JSONObject> modifyPassword(@Body JSONObject param);

    @POST("/account/update_phone") // 更换手机号
    Observable<JSONObject> bindPhone(@Body JSONObject param);

    @POST("/account/rebind_phone") // 重新绑定手机号
    Observable<JSONObject> rebindPhone(@Body JSONObject param);

    /**
     * This path sits under /s/user, and its reply is typed as a String rather than a model.
     */
    @POST("/s/user/account/openlogin") // 第三方登录模块接口
    Observable<String> openLogin(@Body JSONObject param);

    @POST("/account/register_guest") // 游客注册接口
    Observable<GuestRegisterJson> guestRegister(@Body JSONObject param);

    @POST("/account/set_avatar") // 修改头像接口
    Observable<MemberInfo> uploadHeadPic(@Body RequestBody body);

    @POST("/account/register") // 用户注册接口
    Observable<UserAccountBasicJson> userRegister(@Body JSONObject param);

    @POST("/verifycode/get") // 获取验证码接口
    Observable<VerifyJson> getVerifyCode(@Body JSONObject param);

    @POST("/verifycode/register") // 获取注册验证码接口
    Observable<VerifyJson> getRegisterVerifyCode(@Body JSONObject param);

    @POST("/verifycode/password") // 获取修改密码验证码接口
    Observable<VerifyJson> getPasswordVerifyCode(@Body JSONObject param);

    /**
     * Shared by the bind and certify verify-code types in AccountApi.
     */
    @POST("/verifycode/update_phone") // 获取手机号更换验证码接口
    Observable<VerifyJson> getModifyVerifyCode(@Body JSONObject param);

    @POST("/verifycode/login") // 获取登录验证码接口
    Observable<VerifyJson> getLoginVerifyCode(@Body JSONObject param);

    @POST("/verifycode/rebind") // 获取重新绑定手机号验证码接口
    Observable<VerifyJson> getRebindVerifyCode(@Body JSONObject param);

    @POST("/account/login") // 账号密码登录接口
    Observable<UserAccountBasicJson> login(@Body JSONObject param);

    @POST("/account/verifycode_login") // 验证码登录接口
    Observable<UserAccountBasicJson> verifyCodeLogin(@Body JSONObject param);

    /**
     * profile and getMyProfile post to the same path; they differ only in whether the reply is
     * kept as a JSONObject or mapped to UserProfile.
     */
    @POST("/ugcvideo/my/profile") // 获取我的资料接口
    Observable<JSONObject> profile(@Body JSONObject param);

    /**
     * Rooted at /attention, while AttentionService's my_atts sits under ugc/attention.
     */
    @POST("/attention/my_atts")  // 获取我的关注用户列表
    Observable<MemberListJson> getMyAttentionUsers(@Body JSONObject param);

    @POST("/ugcvideo/my/profile")  // 获取我的个人资料
    Observable<UserProfile> getMyProfile(@Body JSONObject param);

    @POST("/ugcvideo/user/profile")  // 获取他人的个人资料
    Observable<UserProfile> getUserProfile(@Body JSONObject param);
}
