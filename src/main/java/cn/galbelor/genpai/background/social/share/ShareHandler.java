/*
 * Sends a ShareItem to a platform helper chosen by an integer code, fetching the title and
 * description for that code first. Codes 1 and 2 go to the WeChat helper, with flags false and
 * true. Code 3 goes to Weibo as one composed text. Codes 4 and 5 go to QQ with flags true and
 * false. QQ results come back to this object's IUiListener methods and Weibo results come back
 * through onWeiboResponse; both show a toast.
 */
package cn.galbelor.genpai.background.social.share;

import android.app.Activity;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import cn.galbelor.genpai.util.CryptoUtils;
import cn.galbelor.genpai.util.ToastUtils;

public class ShareHandler implements IUiListener {

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    public static ShareHandler instance;

    /**
     * When set, it is told true after every share call, even for unknown platform codes and before
     * any platform result arrives.
     */
    private ShareCallback callback;

    public interface ShareCallback {
        void onShared(boolean hasClickShare);
    }

    private ShareHandler() {

    }

    public static ShareHandler getInstance() {
        if (instance == null) {
            instance = new ShareHandler();
        }
        return instance;
    }

    /**
     * Codes outside 1 to 5 match no case, so nothing is sent, but the callback still fires below.
     */
    public void share(int platform, Activity activity, ShareItem item) {
        String imageUrl = item.getImageUrl();
        String title = item.getTitle(platform);
        String desc = item.getDesc(platform);
        String link = item.getLink();

        switch (platform) {
            case 1:
                WeChatHelper.getInstance().shareWebpage(false, title, desc, link, imageUrl);
                break;
            case 2:
                // The title is passed as null on this path, so it is folded into the description.
                // For example, title "A" and desc "B" give "A - B", and an empty desc gives just
                // "A".
                if (TextUtils.isEmpty(desc)) {
                    desc = title;
                } else {
                    desc = title + " - " + desc;
                }
                WeChatHelper.getInstance().shareWebpage(true, null, desc, link, imageUrl);
                break;
            case 3:
                // Weibo takes no separate title or link, so everything is packed into one string.
                String shareTxt = buildShareText(title, desc, link, item.suffix);
                WeiboShare.getInstance().share(activity, shareTxt, imageUrl);
                break;
            case 4:
                // Passing this as listener routes the QQ outcome to onComplete and onError below.
                QqShare.getInstance().share(activity, true, title, desc, link, imageUrl, this);
                break;
            case 5:
                QqShare.getInstance().share(activity, false, title, desc, link, imageUrl, this);
                break;
            default:
                break;
        }

        if (callback != null) {
            callback.onShared(true);
        }
    }

    /**
     * Measures length with CryptoUtils.textLength and keeps title plus description within 130
     * minus the suffix length; the URL is added after the check and is not counted. Example: a
     * suffix measuring 20 leaves 110; a joined title measuring 120 is cut to 108.5 and gets "..."
     * appended, then the suffix and URL follow.
     */
    private String buildShareText(String title, String desc,String url,String suffix) {
        // A null or empty suffix falls back to the built-in default text.
        if (TextUtils.isEmpty(suffix)) {
            suffix = "(分享自@示例APP)看帖子详情戳链接→_→";
        }
        //限制微博文字不能超过130个汉字模型
        double reserved = 130 - CryptoUtils.textLength(suffix);
        if (!TextUtils.isEmpty(desc)) {
            title = title + " - " + desc;
        }
        // The budget is 1.5 below reserved, which leaves room for the appended "...".
        if (CryptoUtils.textLength(title) > reserved) {
            title = CryptoUtils.truncate(title, reserved - 1.5) + "...";
        }
        title = title + suffix + url;
        return title;
    }


    /**
     * errCode 0 shows the success toast and 2 shows the failure toast; any other code shows
     * nothing.
     */
    public void onWeiboResponse(BaseResponse response) {
        switch (response.errCode) {
            case 2:
                ToastUtils.show("分享失败");
                break;
            case 0:
                ToastUtils.show("分享成功");
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete(Object o) {
        ToastUtils.show("分享成功");
    }

    @Override
    public void onError(UiError uiError) {
        ToastUtils.show("分享失败");
    }

    @Override
    public void onCancel() {

    }
}
