/*
 * A SimpleDraweeView with two loaders. A file path becomes a file URI for setImageURI. An
 * AvatarUrls gives either a server URL or, when it has none, the bundled default avatar drawable.
 */
package cn.galbelor.genpai.ui.widget.image;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import cn.galbelor.genpai.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * 网络图片控件: loads server images by URL, local files by path and avatars.
 */
public class WebImageView extends SimpleDraweeView {

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loads a local image file; a null path clears the view.
     */
    public void setImagePath(String path) {
        // Uri.fromFile gives a file URI, which the drawee loads from local storage.
        setImageURI(path != null ? Uri.fromFile(new File(path)) : null);
    }

    /**
     * Loads the avatar, or shows the default avatar when the member has none.
     */
    public void setWebImage(AvatarUrls urls) {
        String url = urls.getUrl();
        if (url != null) {
            setImageURI(url);
        } else {
            setImageResource(R.drawable.default_avatar);
        }
    }
}
