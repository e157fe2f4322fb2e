/*
 * Receives the intent that returns from a Weibo share and passes it to WeiboShare with this
 * activity as the response handler; any response it gets is forwarded to ShareHandler.
 */
package cn.galbelor.genpai.socialapi;

import android.app.Activity;
import android.os.Bundle;

import cn.galbelor.genpai.background.social.share.ShareHandler;
import cn.galbelor.genpai.background.social.share.WeiboShare;

import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

public class SinaEntryActivity extends Activity implements IWeiboHandler.Response {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WeiboShare.getInstance().handleWeiboResponse(getIntent(), this);
        // Finishes right after the hand-off, so this entry screen never stays visible.
        finish();
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        ShareHandler.getInstance().onWeiboResponse(baseResponse);
    }

}
