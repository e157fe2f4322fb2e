/*
 * Runs third-party login through Weibo, QQ or WeChat, then exchanges the platform's openid and
 * access token with the app server through AccountApi.openLogin. login stores the activity,
 * platform, dismiss callback and listener in this singleton's fields, and every later asynchronous
 * callback reads them, so a second login call replaces the listener of one still running. Weibo
 * hands over uid and token directly. QQ hands over openid and token, then a profile fetch whose
 * JSON is encrypted and sent. WeChat returns a code through onWeixinResponse, which
 * WxTokenRepository trades for a token. On a valid server reply the session goes into
 * AccountStore, is committed and broadcast, and the listener gets onRegistered or onResult(true).
 */
package cn.galbelor.genpai.background.social.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.galbelor.genpai.AppController;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.account.AccountStore;
import cn.galbelor.genpai.background.api.account.AccountApi;
import cn.galbelor.genpai.background.api.thirdparty.WxTokenRepository;
import cn.galbelor.genpai.util.CryptoUtils;
import cn.galbelor.genpai.util.ImageUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialLoginManager {

    private static final String TAG = SocialLoginManager.class.getSimpleName();

    /**
     * Created lazily by getInstance and shared by all login flows.
     */
    private static SocialLoginManager instance;

    private final Logger logger = Logger.getLogger("SocialLoginManager");

    /**
     * Set by each login call. It is used for QQ login and reauthorization and for running work on
     * the UI thread.
     */
    private Activity activity;
    private ShareContext.SharePlatform loginType;
    private LoginListener loginListener;
    private boolean qqFlag = false;
    private boolean pending = false;
    /**
     * Fired at most once per login, at the moment platform credentials are in hand and the server
     * step is about to start; it is then cleared.
     */
    private DismissCallback dismissCallback;

    /**
     * Exchanges a WeChat authorization code for token JSON.
     */
    private WxTokenRepository thirdPartyApi = new WxTokenRepository();
    private AccountApi accountApi = new AccountApi();

    public static SocialLoginManager getInstance() {
        if (instance == null) {
            instance = new SocialLoginManager();
        }
        return instance;
    }

    /**
     * kWeiXinCircle and kQzone match no case and start nothing. For WeChat, the outcome arrives
     * later when outside code calls onWeixinResponse, so login must come first or notifyResult has
     * no listener and results are dropped.
     */
    public void login(Activity activity, ShareContext.SharePlatform loginType, DismissCallback dismissCallback,
                      LoginListener listener) {
        logger.warn("loginType: " + loginType);

        this.activity = activity;
        this.loginType = loginType;
        this.dismissCallback = dismissCallback;
        this.loginListener = listener;
        switch (loginType) {
            case kSina:
                // The platform is passed through so loginToServer can choose its reftype.
                loginWithWeibo(loginType);
                break;
            case kQQ:
                // This only starts the QQ flow; the outcome arrives in qqListener.
                loginWithQq();
                break;
            case kWeiXin:
                WeChatHelper.getInstance().loginWeChat();
                break;
            default:
                break;
        }
    }

    /**
     * If the activity is null or finishing, nothing starts and the listener never hears back.
     */
    private void loginWithQq() {
        if (activity != null && !activity.isFinishing()) {
            QqShare.getInstance().login(activity, qqListener);
        }
    }

    private void loginWithWeibo(final ShareContext.SharePlatform platform) {
        WeiboShare.getInstance().login(activity, new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException e) {
                // Failures carry a message for the listener, while the cancel path below passes
                // null.
                notifyResult(false, 0, "授权失败");
            }

            @Override
            public void onComplete(Bundle values) {
                // A missing token or an invalid session ends the flow as a failure with a
                // data-error message.
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                if (token != null && token.isSessionValid()) {
                    // Dismissed before the server request so the caller's UI can close while it
                    // runs.
                    clearDismissCallback();
                    loginToServer(platform, token.getUid(), token.getToken(), "");
                } else {
                    notifyResult(false, 0, "微博返回数据错误");
                }
            }

            @Override
            public void onCancel() {
                notifyResult(false, 0, null);
            }
        });
    }


    /**
     * Receives the result of the first QQ authorization step, before any profile data exists.
     */
    private IUiListener qqListener = new IUiListener() {

        @Override
        public void onError(UiError error) {
            notifyResult(false, 0, "授权失败");
        }

        @Override
        public void onComplete(Object data) {
            if (data instanceof JSONObject) {
                JSONObject json = (JSONObject) data;
                // optString returns an empty string for missing keys, so the isEmpty checks below
                // also catch absent fields.
                String openId = json.optString("openid");
                String accessToken = json.optString("access_token");
                String expiresIn = json.optString("expires_in");
                if (!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)) {
                    // The token is stored with the QQ helper only when both values exist, so the
                    // profile fetch can use it; expiresIn may be empty.
                    QqShare.getInstance().saveToken(openId, accessToken, expiresIn);
                }
                // A missing openid or token fails here; otherwise the profile is fetched next.
                if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken)) {
                    notifyResult(false, 0, "QQ返回数据不合法");
                } else {
                    fetchQqUserInfo(openId, accessToken);
                }
            } else {
                // Data that is not a JSONObject is treated as a format failure.
                notifyResult(false, 0, "QQ返回数据格式错误");
            }
        }

        @Override
        public void onCancel() {
            notifyResult(false, 0, null);
        }

    };

    /**
     * Asks the QQ helper for profile JSON and branches on its "ret" field. A 0 proceeds to server
     * login with that JSON. A 100030 reauthorizes on the UI thread and logs in with the
     * reauthorization result. Any other value fails with the reply's "msg" text.
     */
    private void fetchQqUserInfo(final String openId, final String accessToken) {
        pending = false;
        QqShare.getInstance().fetchUserInfo(new IUiListener() {

            @Override
            public void onError(UiError error) {
                // errorDetail is appended so the listener sees the SDK's reason.
                notifyResult(false, 0, "获取QQ用户详细信息失败," + error.errorDetail);
            }

            @Override
            public void onComplete(Object data) {
                if (data != null && data instanceof JSONObject) {
                    // Dismissed as soon as any JSON arrives, before "ret" is checked, so it also
                    // fires on error codes.
                    clearDismissCallback();
                    JSONObject json = (JSONObject) data;
                    // A missing "ret" becomes -1, which falls to the generic failure branch.
                    int code = json.optInt("ret", -1);
                    if (code == 0) {
                        logger.warn("qq auth ok, with open id:" + openId);
                        String nickName = json.optString("nickname", "");
                        // An empty nickname is only logged; login still goes ahead with the full
                        // JSON.
                        if (TextUtils.isEmpty(nickName)) {
                            logger.warn("no qq user info:" + data.toString());
                        }
                        loginWithQqToken(openId, accessToken, json);
                    } else if (code == 100030) {
                        // Reauthorization runs inside a Runnable posted to the UI thread; if the
                        // activity is gone it is not posted and the listener gets no result.
                        Runnable runnable = new Runnable() {

                            @Override
                            public void run() {
                                QqShare.getInstance().reauthorize(activity, new IUiListener() {

                                    @Override
                                    public void onError(UiError error) {
                                        notifyResult(false, 0, "授权失败");
                                    }

                                    @Override
                                    public void onComplete(Object data) {
                                        // The reauthorization result JSON takes the place of the
                                        // profile JSON sent to the server.
                                        loginWithQqToken(openId, accessToken, (JSONObject) data);
                                    }

                                    @Override
                                    public void onCancel() {
                                        notifyResult(false, 0, null);
                                    }
                                });
                            }
                        };
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(runnable);
                        }
                    } else {
                        // Uses the server's "msg" when present, otherwise a fixed failure text.
                        String msg = json.optString("msg", "QQ用户数据请求失败");
                        notifyResult(false, 0, msg);
                    }
                } else {
                    notifyResult(false, 0, "获取QQ详细信息返回格式失败!");
                }
            }

            @Override
            public void onCancel() {
                notifyResult(false, 0, "获取QQ用户详细信息失败!");
            }
        });
    }


    //微信登录
    public void onWeixinResponse(SendAuth.Resp resp) {
        // ERR_OK goes on to the token exchange, a user cancel reports failure with a null message,
        // and every other code reports an authorization failure.
        switch (resp.errCode) {

            case BaseResp.ErrCode.ERR_OK:
                requestWeixinToken(resp.code);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                notifyResult(false, 0, null);
                break;
            default:
                notifyResult(false, 0, "授权失败");
                break;
        }
    }

    //由微信返回的code，再次请求服务器获取一次http返回的token结果
    private void requestWeixinToken(final String code) {

        // Dismissed before the network request starts, which is earlier than on the QQ path.
        clearDismissCallback();

        // Fetched on the io scheduler and observed on the main thread, so the handlers and
        // listener calls below run on the main thread.
        thirdPartyApi.fetchWxToken(code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        Log.e(TAG, "error");
                        notifyResult(false, 0, "获取授权信息失败，" + e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        // The repository is expected to emit the raw JSON string; the cast relies
                        // on that.
                        handleWxToken((String) o);
                    }

                    public void handleWxToken(String jsonString) {

                        Log.i(TAG, "get result");

                        // Both start as null. If parsing throws they stay null, and the empty
                        // check below turns that into a parse failure.
                        String uid = null;
                        String access_token = null;
                        try {
                            JSONObject result = new JSONObject(jsonString);
                            uid = result.optString("openid");
                            access_token = result.optString("access_token");
                        } catch (Exception e) {

                        }

                        Log.i(TAG, "uid: " + uid);
                        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(access_token)) {
                            // Reaches the same server exchange as Weibo, with reftype 2.
                            loginToServer(ShareContext.SharePlatform.kWeiXin, uid, access_token, "");
                        } else {
                            notifyResult(false, 0, "解析授权信息失败");
                        }
                    }
                });
    }

    //第一步完成授权，将获得的openid 与 access_token使用qq的sdk 向用户详情接口获取另外的用户信息，最后将所有信息上报我们的服务器
    private void loginWithQqToken(final String openId, final String accessToken, JSONObject json) {
        // Runs only with a listener set. This call sends reftype 1 plus the encrypted profile
        // JSON. On success it updates and commits the account, then reports to the listener.
        if (loginListener != null) {
            // Only the profile JSON is encrypted; openId and the access token are sent as they
            // are.
            String encryptedUser = encryptUserInfo(json.toString());
            // reftype 1 marks QQ, matching the kQQ case in loginToServer.
            accountApi.openLogin(AccountManager.getInstance().getMid(), 1, openId, "YOUR_QQ_APP_ID", encryptedUser, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            notifyResult(false, 0, e.getMessage());
                        }

                        @Override
                        public void onNext(Object o) {
                            handleLoginResponse((String) o);
                        }

                        public void handleLoginResponse(String jsonResult) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(jsonResult);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                notifyResult(false, 0, "数据解析失败");
                                return;
                            }
                            // An empty token is only logged; success is decided by isLoginValid,
                            // not by the token.
                            String token = jsonObject.optString("token");
                            if (TextUtils.isEmpty(token)) {
                                Log.e(TAG, "get token empty");
                            }

                            if (isLoginValid(jsonObject)) {
                                saveUserSession(jsonObject);
                                boolean isRegister = false;
                                // "register" equal to 1 marks a newly created account; a missing
                                // value counts as 0.
                                if (jsonObject.optInt("register", 0) == 1) {
                                    isRegister = true;
                                }
                                // Session fields are written first, then login state is updated,
                                // then the store is committed, and only after that are observers
                                // notified, so they read committed data.
                                AccountManager.getInstance().updateLoginState(false, isRegister);
                                refreshAccount();

                                AccountManager.getInstance().getAccountImpl().notifyChanged();
                                if (isRegister) {
                                    loginListener.onRegistered();
                                } else {
                                    loginListener.onResult(true, 0, null);
                                }
                            } else {
                                notifyResult(false, 0, "数据解析失败");
                            }
                        }

                    });

        }
    }

    /**
     * Encrypts with a key from CryptoUtils.deriveKey over the app signature string joined with the
     * app's device id, so the key depends on both values.
     */
    private String encryptUserInfo(String userInfo) {
        //基于 sign + deviceId 对用户上传的信息进行加密
        return CryptoUtils.encrypt(userInfo,
                CryptoUtils.deriveKey(ImageUtils.getSignature(AppController.getInstance()) + AppController.getInstance().getAppDeviceId()));
    }

    //通知并清除 dismiss callback
    private void clearDismissCallback() {
        // Cleared after firing so later steps of the same login do not fire it again.
        if (dismissCallback != null) {
            dismissCallback.onDismiss();
            dismissCallback = null;
        }
    }

    /**
     * Maps kSina to 3, kQQ to 1 and kWeiXin to 2; any other platform sends 0. Without a listener
     * no request is made at all.
     */
    private void loginToServer(ShareContext.SharePlatform platform, String openId,
                               String accessToken, String userInfo) {
        if (loginListener != null) {
            int reftype = 0;
            switch (platform) {
                case kSina:
                    reftype = 3;
                    break;
                case kQQ:
                    reftype = 1;
                    break;
                case kWeiXin:
                    reftype = 2;
                    break;
                default:
                    break;

            }
            // Only openId and the token go to the server on this path; the app-id and user-info
            // arguments are null.
            accountApi.openLogin(AccountManager.getInstance().getMid(), reftype, openId, null, null, accessToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            // Network errors are printed and reported to the listener.
                            e.printStackTrace();
                            notifyResult(false, 0, e.getMessage());
                        }

                        @Override
                        public void onNext(Object o) {
                            handleResponse((String) o);
                        }

                        public void handleResponse(String jsonstring) {
                            JSONObject jsonObject;
                            try {
                                jsonObject = new JSONObject(jsonstring);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Unparseable JSON ends the flow with a failure.
                                notifyResult(false, 0, "数据解析失败");
                                return;
                            }
                            String token = jsonObject.optString("token");
                            if (TextUtils.isEmpty(token)) {
                                Log.e(TAG, "get token empty");
                            }

                            if (isLoginValid(jsonObject)) {
                                saveUserSession(jsonObject);
                                // Same registration rule as the QQ path: "register" equal to 1
                                // means a new account.
                                boolean isRegister = (jsonObject.optInt("register", 0) == 1);
                                AccountManager.getInstance().updateLoginState(false, isRegister);
                                refreshAccount();

                                AccountManager.getInstance().getAccountImpl().notifyChanged();
                                if (isRegister) {
                                    loginListener.onRegistered();
                                } else {
                                    loginListener.onResult(true, 0, null);
                                }
                            } else {
                                notifyResult(false, 0, "数据解析失败");
                            }
                        }
                    });
        }
    }

    /**
     * A positive "mid" means success; a missing or non-numeric mid reads as 0 and fails.
     */
    private boolean isLoginValid(JSONObject jsonObject) {
        return jsonObject.optLong("mid") > 0;
    }

    /**
     * Writes mid, the non-guest flag, token, the full reply as profile, and password into the
     * shared AccountStore. They are not persisted until refreshAccount commits them.
     */
    private void saveUserSession(JSONObject jsonObject) {
        AccountStore accountStore = AccountManager.getInstance().getAccountImpl();
        long mid = jsonObject.optLong("mid");
        String passwd = jsonObject.optString("passwd");
        String token = jsonObject.optString("token");

        accountStore.setMid(mid);
        accountStore.setGuest(false);
        accountStore.setToken(token);
        accountStore.saveProfile(jsonObject);
        accountStore.setPassword(passwd);
    }

    private void refreshAccount() {
        AccountManager.getInstance().getAccountImpl().commit();
    }


    /**
     * With no listener set, results are silently dropped.
     */
    private void notifyResult(boolean success, int code, String errorName) {
        if (loginListener != null) {
            loginListener.onResult(success, code, errorName);
        }
    }


    /**
     * 第三方登录回调结果，用来更新前台
     */
    public interface LoginListener {
        /**
         * Every call from this class passes code 0. Cancellation passes a null errorName and
         * errors pass text.
         */
        void onResult(boolean success, int code, String errorName);

        /**
         * Called instead of onResult(true, ...) when the server reports a newly registered
         * account.
         */
        void onRegistered();
    }

    /**
     * Lets the caller close its waiting UI once platform credentials arrive.
     */
    public interface DismissCallback {
        void onDismiss();
    }
}
