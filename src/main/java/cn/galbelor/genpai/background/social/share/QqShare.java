/*
 * Wraps one Tencent object, created from the app id and the shared context the first time
 * getInstance is called. share builds a Bundle for either QQ friends or Qzone and passes it on
 * with the caller's listener. login, saveToken, fetchUserInfo and reauthorize form the sign-in
 * path. saveToken must run with the login result before fetchUserInfo, so that the profile request
 * carries that openid and token.
 */
package cn.galbelor.genpai.background.social.share;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

/**
 * Lazily created singleton over the QQ SDK: share to QQ friends or Qzone, sign in, keep the token and
 * read the user's profile. Every result goes to the listener passed in.
 */
public class QqShare {

    private static final String APP_ID = "YOUR_QQ_APP_ID";
    private static final String SCOPE = "all";

    private static QqShare instance;

    /**
     * Holds the openid and token set by saveToken for the whole process, since the singleton is
     * never replaced.
     */
    private Tencent tencent;

    public static QqShare getInstance() {
        if (instance == null) {
            instance = new QqShare();
        }
        return instance;
    }

    private QqShare() {
        tencent = Tencent.createInstance(APP_ID, ShareContext.getContext());
    }

    /**
     * Shares a web page: toQQ true sends it to QQ friends, false to Qzone.
     */
    public void share(Activity activity, boolean toQQ, String title, String desc, String link, String imageUrl,
                      IUiListener listener) {
        Bundle params = new Bundle();
        if (toQQ) {
            // The default type is a link share: title, summary, and the target page opened on tap.
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, desc);
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, link);
            // With no image, the image key is left out of the Bundle entirely.
            if (!TextUtils.isEmpty(imageUrl)) {
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
            }
            tencent.shareToQQ(activity, params, listener);
        } else {
            // Qzone takes its images as a list; with no image an empty list is still put.
            params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
            // The Qzone share uses the SHARE_TO_QQ_* key names, read here from QzoneShare.
            params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
            params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, desc);
            params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, link);
            ArrayList<String> images = new ArrayList<String>();
            if (!TextUtils.isEmpty(imageUrl)) {
                images.add(imageUrl);
            }
            params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, images);
            tencent.shareToQzone(activity, params, listener);
        }
    }

    /**
     * Signs in with QQ; the listener gets a JSONObject with openid, access_token and expires_in.
     */
    public void login(Activity activity, IUiListener listener) {
        tencent.login(activity, SCOPE, listener);
    }

    /**
     * Keeps the openid and token that later requests (fetchUserInfo) use.
     */
    public void saveToken(String openId, String accessToken, String expiresIn) {
        tencent.setOpenId(openId);
        tencent.setAccessToken(accessToken, expiresIn);
    }

    /**
     * Reads the signed-in user's profile; the listener gets a JSONObject with ret and nickname.
     */
    public void fetchUserInfo(IUiListener listener) {
        // A new UserInfo on each call, built from the current token, so a saveToken after an
        // earlier fetch is picked up.
        new UserInfo(ShareContext.getContext(), tencent.getQQToken()).getUserInfo(listener);
    }

    /**
     * Asks the user to grant the app again (after ret 100030).
     */
    public void reauthorize(Activity activity, IUiListener listener) {
        tencent.reAuth(activity, SCOPE, listener);
    }
}
