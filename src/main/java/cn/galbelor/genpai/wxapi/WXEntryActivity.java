/*
 * Receives WeChat SDK callbacks. onCreate hands the launching intent to the shared WeChatHelper,
 * with this activity as the event handler for onReq and onResp. It then finishes, so no screen
 * stays open. Login responses go to SocialLoginManager, while share responses are only logged.
 */
package cn.galbelor.genpai.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.galbelor.genpai.background.social.share.SocialLoginManager;
import cn.galbelor.genpai.background.social.share.WeChatHelper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * 微信回调界面
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //处理intent
        WeChatHelper.getInstance().handleIntent(getIntent(), this);

        // Nothing is shown; the activity closes as soon as the intent has been passed on.
        finish();
    }

    /**
     * 处理微信发来的请求
     *
     * @param req 微信请求
     */
    @Override
    public void onReq(BaseReq req) {
        Log.e("WXEntryActivity", String.valueOf(req.openId));
    }

    /**
     * 处理微信发来的响应
     *
     * @param resp 微信响应
     */
    @Override
    public void onResp(BaseResp resp) {
        Log.i("WXEntryActivity", "baseResp.errCode: " + resp.errCode);

        // Share results need nothing beyond the errCode log, and only SendAuth responses carry
        // login data to forward.
        if (resp instanceof SendMessageToWX.Resp) {
            //分享，无需处理
        } else if (resp instanceof SendAuth.Resp) {
            //登录
            SocialLoginManager.getInstance().onWeixinResponse((SendAuth.Resp) resp);
        }
    }
}
