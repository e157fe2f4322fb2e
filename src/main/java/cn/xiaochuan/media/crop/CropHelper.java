/*
 * Builds the intent for UCropActivity with a source and destination Uri and a fixed 1:1 aspect
 * ratio, then starts it for a result. The caller's onActivityResult must match the request code
 * and pass the result intent to getOutput to find the cropped file. The titled form always uses
 * REQUEST_CROP, while the other two let the caller choose the code.
 */
package cn.xiaochuan.media.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.yalantis.ucrop.UCropActivity;

/**
 * Opens the crop screen (UCropActivity) on a picture and reads back where it wrote the crop. The
 * crop is square, for the avatar.
 */
public class CropHelper {

    /**
     * The request code of startCrop with a title.
     */
    public static final int REQUEST_CROP = 69;

    /**
     * Crops src into dst, with title over the picture; the answer comes back with REQUEST_CROP.
     */
    public static void startCrop(Activity activity, Uri src, Uri dst, String title) {
        Intent intent = buildIntent(activity, src, dst);
        intent.putExtra(UCropActivity.EXTRA_TITLE, title);
        // The caller sees the answer in onActivityResult under REQUEST_CROP.
        activity.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * Crops src into dst; the answer comes back with requestCode.
     */
    public static void startCrop(Activity activity, Uri src, Uri dst, int requestCode) {
        activity.startActivityForResult(buildIntent(activity, src, dst), requestCode);
    }

    /**
     * Same as startCrop(Activity, Uri, Uri, int).
     */
    public static void startCropForResult(Activity activity, Uri src, Uri dst, int requestCode) {
        // Delegates with the same arguments.
        startCrop(activity, src, dst, requestCode);
    }

    /**
     * The Uri the crop was written to, from a RESULT_OK of the crop screen.
     */
    public static Uri getOutput(Intent result) {
        // Reads the same extra key that buildIntent used for the destination, so it gives back the
        // Uri the crop screen reports.
        return result.getParcelableExtra(UCropActivity.EXTRA_OUTPUT_URI);
    }

    private static Intent buildIntent(Context context, Uri src, Uri dst) {
        Intent intent = new Intent(context, UCropActivity.class);
        intent.putExtra(UCropActivity.EXTRA_INPUT_URI, src);
        intent.putExtra(UCropActivity.EXTRA_OUTPUT_URI, dst);
        // Both ratios at 1f make every crop square.
        intent.putExtra(UCropActivity.EXTRA_ASPECT_RATIO_X, 1f);
        intent.putExtra(UCropActivity.EXTRA_ASPECT_RATIO_Y, 1f);
        return intent;
    }
}
