/*
 * Stand-in for the Weibo SDK 3.x WeiboShareSDK, written for this project. Its share API plays the
 * Weibo app's part: it takes a share request, posts it, and answers the way Weibo does, by starting
 * the app's activity for ACTION_SDK_REQ_ACTIVITY with the result code, which the app hands back to
 * handleWeiboResponse.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

public class WeiboShareSDK {

    /** The action Weibo answers a share with. */
    public static final String ACTION_SDK_REQ_ACTIVITY = "com.sina.weibo.sdk.action.ACTION_SDK_REQ_ACTIVITY";

    private static final String EXTRA_ERR_CODE = "_weibo_resp_errcode";
    private static final String EXTRA_TRANSACTION = "_weibo_transaction";

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareApi(appKey);
    }

    private static class ShareApi implements IWeiboShareAPI {

        private final String appKey;

        ShareApi(String appKey) {
            this.appKey = appKey;
        }

        /**
         * Only the app key is checked; the real SDK registers the app with the installed Weibo
         * client.
         */
        @Override
        public boolean registerApp() {
            return !TextUtils.isEmpty(appKey);
        }

        /**
         * Nothing is shared: a request passing checkArgs is answered at once with result 0,
         * whereas the real SDK opens Weibo and the result follows the user's choice there.
         */
        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request) {
            // A request without text and image, or with an image that is no readable file, is not sent.
            if (!checkArgs(request)) {
                Log.e("WeiboShareSDK", "sendRequest failed: bad arguments");
                return false;
            }
            // The share is posted; the answer (0 = ok) goes back to the app's entry activity.
            Intent answer = new Intent(ACTION_SDK_REQ_ACTIVITY);
            answer.addCategory(Intent.CATEGORY_DEFAULT);
            answer.setPackage(activity.getPackageName());
            answer.putExtra(EXTRA_ERR_CODE, 0);
            answer.putExtra(EXTRA_TRANSACTION, request.transaction);
            activity.startActivity(answer);
            return true;
        }

        private boolean checkArgs(SendMultiMessageToWeiboRequest request) {
            if (request == null || request.multiMessage == null) {
                return false;
            }
            boolean hasText = request.multiMessage.textObject != null
                    && !TextUtils.isEmpty(request.multiMessage.textObject.text);
            if (request.multiMessage.imageObject == null) {
                return hasText;
            }
            String path = request.multiMessage.imageObject.imagePath;
            return !TextUtils.isEmpty(path) && new File(path).canRead();
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            // Only an answer that carries a result code is handed on.
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 2);
            handler.onResponse(response);
            return true;
        }
    }
}
