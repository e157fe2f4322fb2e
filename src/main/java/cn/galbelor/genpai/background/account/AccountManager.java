/*
 * Holds the app's one account session and runs its account network calls. Each request method
 * subscribes to an AccountApi observable and receives the answer on the Android main thread. Most
 * of them then write what the answer returns (mid, token, password, user info, profile) into the
 * shared AccountStore and report to the caller's AccountCallback. restoreSession and registerGuest
 * instead drive a startup state (none, authing, ok, error) that goes to the AuthCallback, and
 * setAuthListener replays that state to a listener attached later. Login-state listeners hear true
 * from non-guest updateLoginState calls and false from logout.
 */
package cn.galbelor.genpai.background.account;

import android.text.TextUtils;
import android.util.Log;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.common.device.DeviceUtil;
import cn.galbelor.genpai.network.exception.ApiException;
import cn.galbelor.genpai.network.exception.RequestException;
import cn.galbelor.genpai.background.api.account.AccountApi;
import cn.galbelor.genpai.background.login.TestPhoneChecker;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.netjson.account.GuestRegisterJson;
import cn.galbelor.genpai.background.netjson.account.ModifyNicknameJson;
import cn.galbelor.genpai.background.netjson.account.UserAccountBasicJson;
import cn.galbelor.genpai.background.netjson.account.UserProfile;
import cn.galbelor.genpai.background.netjson.account.VerifyJson;
import cn.galbelor.genpai.ui.auth.AuthCallback;
import cn.galbelor.genpai.util.CryptoUtils;
import cn.galbelor.genpai.util.ToastUtils;

import com.alibaba.fastjson.JSON;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帐号：数据处理
 */
public class AccountManager {

    private static final String TAG = AccountManager.class.getSimpleName();

    /**
     * Built on the first getInstance call and reused afterwards.
     */
    private static AccountManager instance = null;
    /**
     * The store every handler below reads and writes; it stays the same object for the life of
     * this manager unless getAccountImpl finds it null.
     */
    AccountStore accountImpl;
    private AuthCallback authListener;
    /**
     * Failure kept from restoreSession or registerGuest so that setAuthListener can hand it to a
     * listener attached after the error.
     */
    private Throwable lastError;
    /**
     * Set from hash_code of the latest verifyPhone answer, and only after that call's callback has
     * run.
     */
    private String verifyHash;
    private List<LoginStateListener> listeners = new ArrayList<>();

    AccountApi accountApi;

    /**
     * Progress of the sign-in at the start (registerGuest, restoreSession), replayed by
     * setAuthListener to a listener attached later.
     */
    private static final int STATE_NONE = 1;
    private static final int STATE_AUTHING = 2;
    private static final int STATE_OK = 3;
    private static final int STATE_ERROR = 4;

    /**
     * Starts at STATE_NONE; restoreSession and registerGuest move it to STATE_AUTHING and then to
     * STATE_OK or STATE_ERROR, and nothing in this class sets it back to STATE_NONE.
     */
    private int state = STATE_NONE;

    private AccountManager() {
        accountApi = new AccountApi();
        accountImpl = new AccountStore();
    }

    /**
     * Creates the manager on the first call and returns that same object on every later call; the
     * null check takes no lock.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * A value of zero or less means no stored account; restoreSession and registerGuest branch on
     * that.
     */
    public long getMid() {
        return accountImpl.getMid();
    }

    public interface LoginStateListener {
        void onLoginStateChanged(boolean loggedIn);
    }

    /**
     * Delegates to AccountStore.clear and, unlike logout, tells no login-state listener.
     */
    public void clearSession() {
        accountImpl.clear();
    }

    /**
     * 用保存的密码重新认证（nonce），拿到新的token；非游客帐号重新登录。没有帐号时什么也不做
     */
    public void restoreSession() {
        // An answer that comes after a log in or out belongs to the account before it, and is dropped.
        final long mid = accountImpl.getMid();
        // With no stored account, state and listener are left untouched, so a listener attached
        // later replays whatever state was there before.
        if (mid <= 0) {
            return;
        }
        // State is set before the listener is called, so a listener attached while the request
        // runs still gets onAuthStart from setAuthListener.
        state = STATE_AUTHING;
        if (authListener != null) {
            authListener.onAuthStart();
        }
        // Unlike the other calls here there is no subscribeOn, so the thread the request starts on
        // depends on authorize and on the caller; only the answer is moved to the main thread.
        accountApi.authorize()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<com.alibaba.fastjson.JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(TAG, "auth failed " + e.getMessage());
                        // 服务器拒绝了保存的密码：退出登录，用户重新登录
                        if (e instanceof ApiException && mid == accountImpl.getMid()) {
                            // logout clears the stored account and tells listeners false; any
                            // other error type keeps the account for a later restoreSession.
                            logout();
                        }
                        // The error state is set whether or not logout ran, so the listener still
                        // hears the failure.
                        state = STATE_ERROR;
                        lastError = e;
                        if (authListener != null) {
                            authListener.onAuthResult(false, e);
                        }
                    }

                    @Override
                    public void onNext(com.alibaba.fastjson.JSONObject result) {
                        if (mid == accountImpl.getMid()) {
                            // Only the token is replaced; mid, password and user info stay as
                            // stored.
                            accountImpl.setToken(result.getString("token"));
                            // For a non-guest account this notifies listeners with true; for a
                            // guest it only updates the store.
                            updateLoginState(accountImpl.isGuest(), false);
                            accountImpl.commit();
                        }
                        // Success is reported even when the answer was dropped because the account
                        // changed.
                        state = STATE_OK;
                        if (authListener != null) {
                            authListener.onAuthResult(true, null);
                        }
                    }
                });
    }

    public String getToken() {
        return accountImpl.getToken();
    }

    /**
     * Recreates the store if the field has been set to null, so callers always get an object.
     */
    public AccountStore getAccountImpl() {
        if (accountImpl == null) {
            accountImpl = new AccountStore();
        }
        return accountImpl;
    }

    /**
     * On success the answer is stored through saveUserAccount, which notifies listeners, and the
     * caller then gets the answer as JSON text; an answer with a mid of zero or less is not stored
     * but is still reported as success.
     */
    public void register(ShareData shareData, final AccountCallback callback) {
        accountApi.registerUser(shareData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserAccountBasicJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(UserAccountBasicJson json) {
                        handleResponse(json);
                    }

                    public void handleResponse(UserAccountBasicJson json) {
                        saveUserAccount(json);
                        callback.onSuccess(JSON.toJSONString(json));
                    }
                });
    }

    /**
     * Stores the caller's own profile as a fastjson object and calls save, but not commit, before
     * reporting the profile as JSON text.
     */
    public void fetchSelfProfile(AccountCallback callback) {
        accountApi.getMyProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserProfile>() {

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(UserProfile userProfile) {
                        handleResponse(userProfile);
                    }

                    public void handleResponse(UserProfile userProfile) {
                        accountImpl.setUserProfile((com.alibaba.fastjson.JSONObject) JSON.toJSON(userProfile));
                        accountImpl.save();
                        callback.onSuccess(JSON.toJSONString(userProfile));
                    }
                });
    }

    /**
     * 游客注册
     */
    public void registerGuest() {
        // self is the singleton, the same object as this whenever the manager is made through
        // getInstance.
        final AccountManager self = AccountManager.getInstance();
        // Runs only when there is no stored account; a call after a successful registration does
        // nothing and leaves the state at STATE_OK.
        if (self.getMid() <= 0) {
            state = STATE_AUTHING;
            if (authListener != null) {
                authListener.onAuthStart();
            }
            // The device id from DeviceUtil identifies the guest to the server.
            accountApi.guestRegister(DeviceUtil.getDeviceId(AppController.getInstance()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<GuestRegisterJson>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            Log.e(TAG, "guest Register failed " + e.getMessage());
                            state = STATE_ERROR;
                            lastError = e;
                            if (authListener != null) {
                                authListener.onAuthResult(false, e);
                            }
                        }

                        @Override
                        public void onNext(GuestRegisterJson registerJson) {
                            handleResponse(registerJson);
                        }

                        public void handleResponse(GuestRegisterJson json) {
                            // The account is saved before the state turns STATE_OK, so a listener
                            // told of success can already read mid and token.
                            saveGuestAccount(json);
                            {
                                // The toast appears only while TestPhoneChecker is enabled.
                                if (TestPhoneChecker.getInstance().isEnabled()) {
                                    ToastUtils.show("游客注册成功");
                                }
                            }
                            state = STATE_OK;
                            if (authListener != null) {
                                authListener.onAuthResult(true, null);
                            }
                        }
                    });
        }

    }

    /**
     * Replays the current startup state at once: STATE_OK as success, STATE_ERROR with lastError,
     * STATE_AUTHING as onAuthStart, and STATE_NONE as nothing. Once the state has left STATE_NONE
     * the listener must be non-null, since it is called directly.
     */
    public void setAuthListener(AuthCallback listener) {
        this.authListener = listener;
        if (state == STATE_OK) {
            this.authListener.onAuthResult(true, null);
        } else if (state == STATE_ERROR) {
            this.authListener.onAuthResult(false, lastError);
        } else if (state == STATE_AUTHING) {
            this.authListener.onAuthStart();
        }
    }

    /**
     * Later results still update state and lastError, so the next setAuthListener replays them.
     */
    public void clearAuthListener() {
        this.authListener = null;
    }

    /**
     * Passes an empty code to saveAccount, so the stored password is the pw field from the
     * server's answer.
     */
    public void loginWithPassword(
            String mobileNumber,
            int countryCode,
            String password, final AccountCallback callback) {
        accountApi.loginWithPassword(mobileNumber, password, countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserAccountBasicJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(UserAccountBasicJson result) {
                        handleResponse(result);
                    }

                    public void handleResponse(UserAccountBasicJson json) {
                        // An answer needs both a positive mid and a non-empty token; otherwise the
                        // caller gets a RequestException and nothing is stored.
                        if (json.mid <= 0) {
                            Log.w(TAG, "mid < 0, 登录失败");
                            callback.onError(new RequestException("数据解析失败"));
                        } else {
                            if (TextUtils.isEmpty(json.token)) {
                                Log.w(TAG, "获取token失败, 登录失败");
                                callback.onError(new RequestException("数据解析失败"));
                            } else {
                                try {
                                    // A JSONException from saveAccount is only printed, and the
                                    // caller is still told of success.
                                    saveAccount(json, "");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                callback.onSuccess(JSON.toJSONString(json));
                            }
                        }
                    }
                });
    }

    /**
     * 用户使用手机号码登陆是使用，验证码传输
     *
     * @param mobileNumber 手机号码
     * @param countryCode  国家号码
     * @param smsCode      验证码
     * @param callback     登陆回调
     */
    public void loginWithSmsCode(
            String mobileNumber,
            int countryCode,
            final String smsCode,
            final AccountCallback callback) {
        // loginWithVerifyCode takes the code before the country code, the reverse of this method's
        // parameter order.
        accountApi.loginWithVerifyCode(mobileNumber, smsCode, countryCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserAccountBasicJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(UserAccountBasicJson result) {
                        handleResponse(result);
                    }

                    public void handleResponse(UserAccountBasicJson json) {
                        if (json.mid <= 0) {
                            Log.w(TAG, "mid < 0, 登录失败");
                            callback.onError(new RequestException("数据解析失败"));
                        } else {
                            if (TextUtils.isEmpty(json.token)) {
                                Log.w(TAG, "获取token失败, 登录失败");
                                callback.onError(new RequestException("数据解析失败"));
                            } else {
                                try {
                                    // Passing the non-empty code makes saveAccount store
                                    // CryptoUtils.encode(smsCode) as the password instead of the
                                    // server's pw.
                                    saveAccount(json, smsCode);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                callback.onSuccess(JSON.toJSONString(json));
                            }
                        }
                    }
                });
    }

    /**
     * 保存登录后的帐号信息，smsCode为空时使用服务端返回的密码
     */
    private void saveAccount(UserAccountBasicJson json, String smsCode) throws JSONException {
        // Marks the account logged in and non-guest. updateLoginState runs before token, password
        // and user info are written, so listeners hear true while the store still holds the token
        // it had before.
        accountImpl.setLoggedIn(true);
        accountImpl.setMid(json.mid);
        updateLoginState(false, false);
        accountImpl.setToken(json.token);
        if (TextUtils.isEmpty(smsCode)) {
            accountImpl.setPassword(json.pw);
        } else {
            accountImpl.setPassword(CryptoUtils.encode(smsCode));
        }
        // The answer is turned into JSON text with fastjson and parsed again with org.json for
        // setUserInfo; a parse failure throws out of this method before save and commit.
        accountImpl.setUserInfo(new JSONObject(JSON.toJSONString(json)));
        // Logs only whether the token is empty, before and after save and commit, and never the
        // token itself.
        String tokenBefore = accountImpl.getToken();
        Log.i(TAG, "before" + (TextUtils.isEmpty(tokenBefore) ? " token empty" : " token set"));
        accountImpl.save();
        accountImpl.commit();
        String tokenAfter = accountImpl.getToken();
        Log.i(TAG, "after" + (TextUtils.isEmpty(tokenAfter) ? " token empty" : " token set"));
    }

    /**
     * 更新用户信息
     *
     * @param signature 签名
     * @param birth     生日
     * @param callback 更新后返回后响应回调
     */
    public void updateAccountInfo(String signature, long birth, int gender, final AccountCallback callback) {
        // modifyProfile takes gender first, then signature and birth.
        accountApi.modifyProfile(gender, signature, birth)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<com.alibaba.fastjson.JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(com.alibaba.fastjson.JSONObject json) {
                        handleResponse(json);
                    }

                    public void handleResponse(com.alibaba.fastjson.JSONObject json) {
                        // The answer must contain mid, because getLong returns a Long that is
                        // unboxed into a long here.
                        long mid = json.getLong("mid");
                        accountImpl.setMid(mid);
                        try {
                            accountImpl.setUserInfo(new JSONObject(JSON.toJSONString(json)));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // save then commit, the same pair the login paths use.
                        accountImpl.save();
                        accountImpl.commit();
                        callback.onSuccess(json.toString());
                    }
                });
    }

    /**
     * Stores a fresh guest, with mid also used as the user id. Unlike saveAccount it neither marks
     * the account logged in nor calls updateLoginState, so no listener is told.
     */
    private void saveGuestAccount(GuestRegisterJson registerJson) {
        if (accountImpl == null) {
            Log.w(TAG, "accountImpl is null");
            return;
        }

        accountImpl.setMid(registerJson.mid);
        accountImpl.setPassword(registerJson.pw);
        accountImpl.setToken(registerJson.token);
        accountImpl.setUserId(registerJson.mid);
        accountImpl.save();
        // Passed to AppController only when the server sent a non-empty value.
        if (!TextUtils.isEmpty(registerJson.didAction)) {
            AppController.getInstance().setDeviceIdType(registerJson.didAction);
        }
        accountImpl.commit();

    }

    /**
     * Stores a newly registered user and calls updateLoginState with registered true, which tells
     * listeners true; a null store or a mid of zero or less returns before any field is written.
     */
    private void saveUserAccount(UserAccountBasicJson json) {
        if (accountImpl == null) {
            Log.w(TAG, "accountImpl is null");
            return;
        }
        if (json.mid <= 0) {
            Log.w(TAG, "mid " + json.mid + " <=0 ");
            return;
        }
        accountImpl.setMid(json.mid);
        accountImpl.setPassword(json.pw);
        accountImpl.setToken(json.token);
        try {
            accountImpl.setUserInfo(new JSONObject(JSON.toJSONString(json)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        updateLoginState(false, true);
        accountImpl.save();
        accountImpl.commit();
    }

    /**
     * Callers pass (isGuest, false) from restoreSession, (false, false) after a login and (false,
     * true) after registration; the store keeps both flags.
     */
    public void updateLoginState(boolean guest, boolean registered) {
        accountImpl.setLoginState(guest, registered);
        // Guest updates notify no one. Non-guest updates always pass true to listeners, whatever
        // registered is.
        if (!guest) {
            for (LoginStateListener loginStateListener : listeners) {
                loginStateListener.onLoginStateChanged(true);
            }
        }
    }

    /**
     * countryCode arrives as text and is turned into an int by AccountApi.parseSafeInt; type is
     * sent as given.
     */
    public void verifyPhone(String phoneNumber, String countryCode, String type,
                            final AccountCallback callback) {
        accountApi.requestVerifyCode(phoneNumber, AccountApi.parseSafeInt(countryCode), type)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<VerifyJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(VerifyJson verifyJson) {
                        handleResponse(verifyJson);
                    }

                    public void handleResponse(VerifyJson json) {
                        callback.onSuccess(JSON.toJSONString(json));
                        // Set after the callback, so a callback that reads verifyHash still sees
                        // the value from the previous request.
                        verifyHash = json.hash_code;
                    }
                });
    }

    /**
     * The returned member info replaces the stored user info, but the caller is told of success
     * before that is stored.
     */
    public void uploadAvatar(String path, final AccountCallback callback) {

        accountApi.uploadHeadPic(path)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<MemberInfo>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(MemberInfo memberInfo) {
                        handleResponse(memberInfo);
                    }

                    public void handleResponse(MemberInfo response) {
                        callback.onSuccess(JSON.toJSONString(response));

                        try {
                            accountImpl.setUserInfo(new JSONObject(JSON.toJSONString(response)));
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        accountImpl.save();
                        accountImpl.commit();
                    }
                });
    }

    /**
     * Loads any member's profile by mid and only reports it; nothing is written to the store.
     */
    public void fetchUserProfile(long mid, final AccountCallback callback) {
        accountApi.getUserProfile(mid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<UserProfile>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(UserProfile userProfile) {
                        handleResponse(userProfile);
                    }

                    public void handleResponse(UserProfile userProfile) {
                        Log.i(TAG, "get success");
                        callback.onSuccess(JSON.toJSONString(userProfile));
                    }
                });
    }

    /**
     * Copies the new mid and nickname into the store and calls save without commit; the store's
     * MemberInfo must already exist, since its nickName field is assigned directly.
     */
    public void modifyNickname(String name, final AccountCallback callback) {
        accountApi.updateNickname(name)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ModifyNicknameJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        callback.onError(e);
                    }

                    @Override
                    public void onNext(ModifyNicknameJson modifyNicknameJson) {
                        handleResponse(modifyNicknameJson);
                    }

                    public void handleResponse(ModifyNicknameJson json) {
                        accountImpl.setMid(json.mid);
                        accountImpl.getMemberInfo().nickName = json.memberInfo.nickName;
                        accountImpl.save();
                        callback.onSuccess(JSON.toJSONString(json));
                    }
                });
    }

    public MemberInfo getMemberInfo() {
        return accountImpl.getMemberInfo();
    }

    public boolean isLoggedIn() {
        return this.accountImpl.isLoggedIn();
    }

    public boolean isGuest() {
        return accountImpl.isGuest();
    }

    public boolean checkCredentials(String hashCode, String phone, String code) {
        return this.accountImpl.matchCredentials(hashCode, phone, code);
    }

    /**
     * Clears the stored account with clearAccount, a different call from the clear used by
     * clearSession, then tells every listener false.
     */
    public void logout() {
        accountImpl.clearAccount();
        for (LoginStateListener loginStateListener : listeners) {
            loginStateListener.onLoginStateChanged(false);
        }
    }

    public String getPassword() {
        return accountImpl.getPassword();
    }

    /**
     * Callers here pass onSuccess the answer converted to JSON text, and pass onError either the
     * request's error or a RequestException for an unusable login answer.
     */
    public interface AccountCallback {
        void onSuccess(String result);

        void onError(Throwable e);
    }

    /**
     * There is no duplicate check, so a listener added twice hears each change twice.
     */
    public void addLoginStateListener(LoginStateListener loginStateListener) {
        listeners.add(loginStateListener);
    }
}
