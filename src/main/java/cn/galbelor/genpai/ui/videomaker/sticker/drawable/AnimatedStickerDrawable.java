package cn.galbelor.genpai.ui.videomaker.sticker.drawable;

import android.content.Context;
import android.graphics.drawable.Animatable;

import org.json.JSONException;
import org.json.JSONObject;

// sticker drawable that render an animation
public abstract class AnimatedStickerDrawable extends StickerDrawable implements Animatable {

    public AnimatedStickerDrawable(Context context) {
        super(context);
    }

    public AnimatedStickerDrawable(Context context, JSONObject obj) throws JSONException {
        super(context, obj);
    }

    /**
     * Every subclass counts as animated unless it overrides this.
     */
    @Override
    public boolean isAnimated() {
        return true;
    }
}
