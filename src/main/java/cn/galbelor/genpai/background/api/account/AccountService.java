package cn.galbelor.genpai.background.api.account;

import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.netjson.MemberListJson;
import cn.galbelor.genpai.background.netjson.account.GuestRegisterJson;
import cn.galbelor.genpai.background.netjson.account.ModifyNicknameJson;
import cn.galbelor.genpai.background.netjson.account.UserAccountBasicJson;
import cn.galbelor.genpai.background.netjson.account.UserProfile;
import cn.galbelor.genpai.background.netjson.account.VerifyJson;

import com.alibaba.fastjson.JSONObject;

import e.b.o;

import f.e_2;

import okhttp3.RequestBody;

/**
 * Account, verify code and profile endpoints. Each call takes its whole request as one body
 * argument, and all but the avatar upload take a JSON object built by AccountApi.
 */
public interface AccountService {

    @o(a = "/account/nonce") // 获取 nonce
    e_2<JSONObject> nonce(@e.b.a_2 JSONObject param);

    @o(a = "/account/auth") // 登录与授权验证
    e_2<JSONObject> auth(@e.b.a_2 JSONObject param);

    @o(a = "/account/enable_editname") // 检查是否可以编辑昵称
    e_2<Object> checkNicknameModifyEnable();

    @o(a = "/account/update_name") // 用户名修改
    e_2<ModifyNicknameJson> updateNickname(@e.b.a_2 JSONObject param);

    @o(a = "/account/update") // 个人信息修改，包括性别，签名，生日等
    e_2<JSONObject> modifyGenderAndSign(@e.b.a_2 JSONObject param);

    @o(a = "/account/update_password") // 修改登录密码
    e_2<JSONObject> modifyPassword(@e.b.a_2 JSONObject param);

    @o(a = "/account/update_phone") // 更换手机号
    e_2<JSONObject> bindPhone(@e.b.a_2 JSONObject param);

    @o(a = "/account/rebind_phone") // 重新绑定手机号
    e_2<JSONObject> rebindPhone(@e.b.a_2 JSONObject param);

    /**
     * The only path under /s/user, and its reply comes back as a raw String rather than a parsed
     * object.
     */
    @o(a = "/s/user/account/openlogin") // 第三方登录模块接口
    e_2<String> openLogin(@e.b.a_2 JSONObject param);

    @o(a = "/account/register_guest") // 游客注册接口
    e_2<GuestRegisterJson> guestRegister(@e.b.a_2 JSONObject param);

    /**
     * Takes a prebuilt multipart body, not a JSON object. AccountApi.uploadHeadPic fills in the
     * json and avatar parts.
     */
    @o(a = "/account/set_avatar") // 修改头像接口
    e_2<MemberInfo> uploadHeadPic(@e.b.a_2 RequestBody body);

    @o(a = "/account/register") // 用户注册接口
    e_2<UserAccountBasicJson> userRegister(@e.b.a_2 JSONObject param);

    @o(a = "/verifycode/get") // 获取验证码接口
    e_2<VerifyJson> getVerifyCode(@e.b.a_2 JSONObject param);

    @o(a = "/verifycode/register") // 获取注册验证码接口
    e_2<VerifyJson> getRegisterVerifyCode(@e.b.a_2 JSONObject param);

    @o(a = "/verifycode/password") // 获取修改密码验证码接口
    e_2<VerifyJson> getPasswordVerifyCode(@e.b.a_2 JSONObject param);

    @o(a = "/verifycode/update_phone") // 获取手机号更换验证码接口
    e_2<VerifyJson> getModifyVerifyCode(@e.b.a_2 JSONObject param);

    @o(a = "/verifycode/login") // 获取登录验证码接口
    e_2<VerifyJson> getLoginVerifyCode(@e.b.a_2 JSONObject param);

    @o(a = "/verifycode/rebind") // 获取重新绑定手机号验证码接口
    e_2<VerifyJson> getRebindVerifyCode(@e.b.a_2 JSONObject param);

    @o(a = "/account/login") // 账号密码登录接口
    e_2<UserAccountBasicJson> login(@e.b.a_2 JSONObject param);

    @o(a = "/account/verifycode_login") // 验证码登录接口
    e_2<UserAccountBasicJson> verifyCodeLogin(@e.b.a_2 JSONObject param);

    /**
     * Shares its path with getMyProfile. This one keeps the reply as an untyped JSONObject.
     */
    @o(a = "/ugcvideo/my/profile") // 获取我的资料接口
    e_2<JSONObject> profile(@e.b.a_2 JSONObject param);

    /**
     * Differs from the ugc/attention/my_atts path in AttentionService, which is the one
     * AttentionApi calls.
     */
    @o(a = "/attention/my_atts")  // 获取我的关注用户列表
    e_2<MemberListJson> getMyAttentionUsers(@e.b.a_2 JSONObject param);

    @o(a = "/ugcvideo/my/profile")  // 获取我的个人资料
    e_2<UserProfile> getMyProfile(@e.b.a_2 JSONObject param);

    @o(a = "/ugcvideo/user/profile")  // 获取他人的个人资料
    e_2<UserProfile> getUserProfile(@e.b.a_2 JSONObject param);
}
