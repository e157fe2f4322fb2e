/*
 * Stand-in for the Matisse album picker (a fork of it), written for this project.
 * How the picker's screens load a picture into a view.
 */
package com.zhihu.matisse.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

public interface ImageEngine {

    // Loads a still picture, scaled to about resizeX by resizeY.
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);

    // Loads a GIF, scaled to about resizeX by resizeY.
    void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
}
