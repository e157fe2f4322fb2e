/*
 * Wraps the account HTTP endpoints of AccountService. Each public method packs its arguments into
 * a fastjson JSONObject, or a multipart body for the avatar, and returns the service's Observable
 * without subscribing, so the caller decides when the request runs. Login state such as the member
 * id, password and token is read from the AccountManager singleton at call time, so those values
 * must be set before the matching call. authorize chains two requests, and the nonce in the first
 * reply feeds the hashed key sent in the second.
 */
package cn.galbelor.genpai.background.api.account;

import android.text.TextUtils;

import cn.galbelor.appbase.network.HttpEngine;
import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.common.device.DeviceUtil;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.account.ShareData;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.netjson.account.GuestRegisterJson;
import cn.galbelor.genpai.background.netjson.account.ModifyNicknameJson;
import cn.galbelor.genpai.background.netjson.account.UserAccountBasicJson;
import cn.galbelor.genpai.background.netjson.account.UserProfile;
import cn.galbelor.genpai.background.netjson.account.VerifyJson;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.util.CryptoUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import rx.functions.Func1;
import rx.Observable;
import rx.schedulers.Schedulers;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class AccountApi {

    private AccountService accountService;

    public AccountApi() {
        accountService = HttpEngine.getInstance().create(AccountService.class);
    }

    /**
     * Two-step challenge login. The mid is read once, when this method is called rather than on
     * subscription, and that same value is used for the nonce request and inside the hash.
     */
    public Observable<JSONObject> authorize() {
        final long mid = AccountManager.getInstance().getMid();
        return requestNonce(mid).flatMap(new Func1<JSONObject, Observable<JSONObject>>() {
            @Override
            public Observable<JSONObject> call(JSONObject result) {
                String nonce = result.getString("nonce");
                String password = AccountManager.getInstance().getPassword();
                // The key is the hash of the stored password, the nonce and the mid joined as
                // text; for example, password "pw", nonce "n1" and mid 42 hash the string
                // "pwn142". The nonce itself is sent back alongside the key.
                String key = CryptoUtils.hash(password + nonce + mid);
                return submitAuth(key, nonce);
            }
        }).subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
    }


    private Observable<JSONObject> requestNonce(long mid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mid", mid);
        return accountService.nonce(jsonObject);
    }

    private Observable<JSONObject> submitAuth(String key, String nonce) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", key);
        jsonObject.put("nonce", nonce);
        // The uuid is attached only while no device id is stored; otherwise the body holds only
        // key and nonce.
        if (!AppController.getInstance().hasStoredDeviceId()) {
            jsonObject.put("uuid", DeviceUtil.getUuid(AppController.getInstance()));
        }
        return accountService.auth(jsonObject);
    }

    public Observable<ModifyNicknameJson> updateNickname(String nickname) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", nickname);
        return accountService.updateNickname(jsonObject);
    }

    public Observable<JSONObject> modifyProfile(int gender, String signature, long birth) {
        JSONObject jsonObject = new JSONObject();
        // A non-positive gender and a zero birth are left out of the body, while sign is always
        // put in, whatever its value.
        if (gender > 0) {
            jsonObject.put("gender", gender);
        }
        jsonObject.put("sign", signature);
        if (birth != 0) {
            jsonObject.put("birth", birth);
        }
        return accountService.modifyGenderAndSign(jsonObject);
    }

    public Observable<VerifyJson> requestVerifyCode(String phone, int regionCode, String type) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phone", phone);
        jsonObject.put("region_code", regionCode);
        // type picks the endpoint case-insensitively. "bind" and "certify" share the update-phone
        // endpoint, and any other value, null included, falls through to the generic endpoint with
        // the type written into the body; the six named types never carry a type field.
        Observable<VerifyJson> observable = null;
        if ("reg".equalsIgnoreCase(type)) {
            observable = accountService.getRegisterVerifyCode(jsonObject);
        } else if ("pwd".equalsIgnoreCase(type)) {
            observable = accountService.getPasswordVerifyCode(jsonObject);
        } else if ("bind".equalsIgnoreCase(type)) {
            observable = accountService.getModifyVerifyCode(jsonObject);
        } else if ("login".equalsIgnoreCase(type)) {
            observable = accountService.getLoginVerifyCode(jsonObject);
        } else if ("certify".equalsIgnoreCase(type)) {
            observable = accountService.getModifyVerifyCode(jsonObject);
        } else if ("rebind".equalsIgnoreCase(type)) { // 重新绑定手机号变更手机号
            observable = accountService.getRebindVerifyCode(jsonObject);
        } else {
            jsonObject.put("type", type);
            observable = accountService.getVerifyCode(jsonObject);
        }
        return observable;
    }

    public Observable<UserAccountBasicJson> loginWithVerifyCode(String phone, String verifyCode, int regionCode) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phone", phone);
        jsonObject.put("code", verifyCode);
        jsonObject.put("region_code", regionCode);
        return accountService.verifyCodeLogin(jsonObject);
    }

    public Observable<UserAccountBasicJson> loginWithPassword(String phone, String password, int regionCode) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("phone", phone);
        // Only the password goes through CryptoUtils.encryptPassword; phone and region code are
        // sent as given.
        jsonObject.put("pw", CryptoUtils.encryptPassword(password));
        jsonObject.put("region_code", regionCode);
        return accountService.login(jsonObject);
    }

    public Observable<MemberInfo> uploadHeadPic(String avatar) {
        File file = new File(avatar);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", AccountManager.getInstance().getToken());

        JSONObject commonParam = JSON.parseObject(ApiHelper.getCommonParamsString());
        MultipartBody req = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("json", commonParam.toJSONString())
                .addFormDataPart("avatar", file.getName(), RequestBody.create(MediaType.parse("image/*"), file))
                .build();
        return accountService.uploadHeadPic(req);
    }

    /**
     * Parses the text as an int after trimming it and removing every plus sign, and returns -1 for
     * null, empty or unparsable input. For example, " +86 " gives 86, while "12a" or
     * "99999999999", which is past the int range, give -1. A real "-1" also returns -1, so callers
     * cannot tell it apart from failure.
     */
    public static int parseSafeInt(final CharSequence target) {
        int value = -1;
        if (!TextUtils.isEmpty(target)) {
            try {
                value = Integer.valueOf(target.toString().trim().replaceAll("\\+", ""));
            } catch (Exception e) {
                value = -1;
            }
        }
        return value;
    }

    public Observable<String> openLogin(long mid,int openType,String openId,String openKey,String userData,String accessToken){
        JSONObject jsonObject = new JSONObject();
         try {
             jsonObject.put("mid",mid);
             jsonObject.put("opentype",openType);
             jsonObject.put("openid",openId);
             jsonObject.put("openkey",openKey);
             // userdata is sent only for open type 1 with non-empty data; every other field is put
             // in unconditionally.
             if (openType ==1 && !TextUtils.isEmpty(userData)) {
                 jsonObject.put("userdata",userData);
             }
             jsonObject.put("access_token",accessToken);
         } catch (JSONException e) {
             e.printStackTrace();
         }

        return accountService.openLogin(jsonObject);
    }

    public Observable<UserAccountBasicJson> registerUser(ShareData data){
        JSONObject jsonObject = new JSONObject();

        // The mid is sent only when it is positive, so a caller with no member id registers
        // without one.
        long mid = AccountManager.getInstance().getAccountImpl().getMemberId();
        if (mid > 0){
            jsonObject.put("mid",mid);
        }

        // ShareData fields fill the registration body: title as phone, desc as code, imageUrl as
        // pw after encryption, link as name and index as region_code.
        jsonObject.put("phone",data.getTitle());
        jsonObject.put("code",data.getDesc());
        jsonObject.put("pw", CryptoUtils.encryptPassword(data.getImageUrl()));
        jsonObject.put("name",data.getLink());

        // A type of -1 means no gender is sent.
        if (data.type != -1){
            jsonObject.put("gender",data.type);
        }

        jsonObject.put("region_code",data.getIndex());
        return accountService.userRegister(jsonObject);
    }

    public Observable<GuestRegisterJson> guestRegister(String guestId) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid", guestId);
        return accountService.guestRegister(jsonObject);
    }

    public Observable<UserProfile> getMyProfile(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token",AccountManager.getInstance().getToken());
        return accountService.getMyProfile(jsonObject);
    }

    public Observable<UserProfile> getUserProfile(long mid) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mid", mid);
        jsonObject.put("token", AccountManager.getInstance().getToken());
        return accountService.getUserProfile(jsonObject);
    }

}
