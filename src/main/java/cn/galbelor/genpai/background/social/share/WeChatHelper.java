/*
 * Wraps the WeChat open SDK client, created and registered once in a lazily built shared instance.
 * It sends webpage shares to a chat or to Moments, and requests login authorization; handleIntent
 * hands WeChat's returning intents to a caller's event handler. Sharing decodes a local image
 * file, or the share logo when none is given, into a thumbnail of at most 96 pixels per side, with
 * calculateInSampleSize choosing the downsampling.
 */
package cn.galbelor.genpai.background.social.share;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Log;

import cn.galbelor.genpai.util.ToastUtils;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeChatHelper {

    private IWXAPI api;
    private static WeChatHelper instance;

    public static WeChatHelper getInstance() {
        if (instance == null) {
            instance = new WeChatHelper();
        }
        return instance;
    }

    private WeChatHelper() {
        api = WXAPIFactory.createWXAPI(ShareContext.getContext(), "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");//注册appid
    }

    /**
     * 分享链接
     *
     * @param isCircle     true:分享到朋友圈  false:分享给好友
     * @param title        标题
     * @param desc         描述
     * @param url          链接
     * @param thumPathUrl  缩略图
     */
    public void shareWebpage(boolean isCircle, String title, String desc, String url, String thumPathUrl) {
        // When WeChat is not installed only a toast is shown and nothing is sent.
        if (!api.isWXAppInstalled()) {
            ToastUtils.show("您未安装微信或微信版本过低");
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(webpage);

            // For Moments the description is used as the title; for a chat the given title is
            // used.
            msg.title = isCircle ? desc : title;
            msg.description = desc;

            //微信标题超过140字符时截取
            if (msg.title != null && msg.title.length() > 140) {
                msg.title = msg.title.substring(0, 140);
            }
            //微信内容超过140字符时截取
            if (msg.description != null && msg.description.length() > 140) {
                msg.description = msg.description.substring(0, 140);
            }
            //分享前检查缩略图的大小
            Bitmap thumb = loadThumbnail(thumPathUrl);
            // A null thumbnail leaves the message without an image, but it is still sent.
            if (null != thumb) {
                msg.setThumbImage(thumb);
                if (thumb != null && !thumb.isRecycled()) {
                    thumb.recycle();
                }
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction tag is "webpage" followed by the current millisecond count.
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = isCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }
    }

    /**
     * 加载缩略图
     */
    private Bitmap loadThumbnail(String imageUrl) {
        // Stays null if any step of decoding throws; the error message is logged.
        Bitmap output = null;
        try {
            //在限制大小前读取原来的大小
            if (TextUtils.isEmpty(imageUrl)) {
                // An empty path falls back to the logo file named by ShareLogo.
                imageUrl = ShareLogo.getLogoFileName();
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight without allocating pixels, so the
            // sample size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imageUrl, options);
            options.inSampleSize = calculateInSampleSize(options, 96, 96);
            options.inJustDecodeBounds = false;
            // RGB_565 stores two bytes per pixel and no alpha, halving memory against ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap decodeFile = BitmapFactory.decodeFile(imageUrl, options);
            int width, height;
            width = decodeFile.getWidth();
            height = decodeFile.getHeight();

            // The target square side is the shorter edge, capped at 96.
            int w = Math.min(Math.min(width, height), 96);

            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, decodeFile.getWidth(), decodeFile.getHeight());
            RectF outRect = new RectF(0, 0, w, w);
            // CENTER keeps the aspect ratio, so the longer edge shrinks to w; a 125x100 decode
            // gives w = 96, scale 0.768 and a bitmap of about 96x77.
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
            output = Bitmap.createBitmap(decodeFile, 0, 0, decodeFile.getWidth(), decodeFile.getHeight(), m, true);
        } catch (Exception ignore) {
            Log.i("WeiXinHelper", ignore.getMessage());
            ignore.printStackTrace();
        }
        return output;
    }

    /**
     * 対外提供方法，自定义计算 options.inSampleSize
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // 原始图像的宽度和高度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // 计算宽和高的比例
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // 选择最小的比例尺（宽高比）作为 inSampleSize 的值
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        final float totalPixels = width * height;

        // 采样后像素总数最多是要求的2倍
        final float totalReqPixelsCap = reqWidth * reqHeight * 2;

        // The size then grows until the sampled pixel count is at most twice the requested area;
        // for 1000x800 against 96x96 the ratios 10 and 8 give 8, and 800000 / 64 = 12500 is under
        // the 18432 cap, so 8 is returned.
        while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
            inSampleSize++;
        }

        return inSampleSize;
    }

    /**
     * 获取code
     */
    public void loginWeChat() {
        // Login needs an installed WeChat whose supported API level reaches the SDK's
        // PAY_SUPPORTED_SDK_INT.
        if (!api.isWXAppInstalled() || api.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
            ToastUtils.show("您未安装微信或微信版本过低");
            return;
        }

        final SendAuth.Req req = new SendAuth.Req();
        // snsapi_userinfo asks for a code that can be exchanged for the user's profile; state is
        // echoed back in the response.
        req.scope = "snsapi_userinfo";
        req.state = "YOUR_WECHAT_APP_ID";
        api.sendReq(req);
    }

    /**
     * The SDK reads an intent WeChat sent back and calls the handler's request or response
     * callback, such as with the login code.
     */
    public void handleIntent(Intent intent, IWXAPIEventHandler handler) {
        api.handleIntent(intent, handler);
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
