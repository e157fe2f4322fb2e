/*
 * Looks up a drawable by resource name, loads it through AppCompatResources and draws it at its
 * intrinsic size under the sticker matrix. The name goes into res_name in the JSON form, and
 * getResId resolves it again whenever the id is needed.
 */
package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.content.res.AppCompatResources;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A sticker drawn from one of the app's drawable resources (a vector), at its intrinsic size. The
 * resource is kept by name, since resource ids change between builds.
 */
public class VectorStickerDrawable extends StickerDrawable {

    private final String resName;
    private final Drawable vector;

    public VectorStickerDrawable(Context context, String resName) {
        super(context);
        this.resName = resName;
        vector = loadDrawable();
    }

    public VectorStickerDrawable(Context context, JSONObject obj) throws JSONException {
        super(context, obj);
        resName = obj.getString("res_name");
        vector = loadDrawable();
    }

    /**
     * The drawable's id in this build (the sticker's id in a publish request).
     */
    public int getResId() {
        // getIdentifier returns 0 when no drawable has that name in this package.
        return context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
    }

    private Drawable loadDrawable() {
        int resId = getResId();
        // AppCompatResources also loads vector drawables on platform versions without built-in
        // vector support.
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        // A Drawable paints nothing without bounds; (0, 0, intrinsic size) matches the content
        // rectangle the base class transforms.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = super.toJson();
        obj.put("res_name", resName);
        return obj;
    }

    @Override
    protected void drawContent(Canvas canvas, int frameIndex) {
        vector.draw(canvas);
    }

    @Override
    public int getIntrinsicWidth() {
        return vector.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return vector.getIntrinsicHeight();
    }
}
