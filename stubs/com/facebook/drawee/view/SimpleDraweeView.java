package com.facebook.drawee.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.FileCache;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for Fresco's SimpleDraweeView: Fresco's native memory chunks and decoder can't run on a JVM under
 * Robolectric. An ImageView that loads http(s) URIs through the configured network fetcher into the disk cache,
 * file:// and res:///<id> URIs from their files and resources, decodes them with BitmapFactory off the main
 * thread, and shows the bitmap on the main thread.
 */
public class SimpleDraweeView extends ImageView {

    private static final String TAG = "SimpleDraweeView";

    /** Fresco's downsampling keeps each side of a bitmap within this size. */
    private static final int MAX_BITMAP_SIZE = 2048;

    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });

    /** The URI whose image this view waits for; a load that finishes for any other is dropped. */
    private Uri mUri;

    public SimpleDraweeView(Context context) {
        super(context);
        init();
    }

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /** Fresco's default scale type for the actual image. */
    private void init() {
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setImageURI(String uriString) {
        setImageURI(uriString != null ? Uri.parse(uriString) : null);
    }

    /** Clears the view and loads the URI's image; null only clears. */
    @Override
    public void setImageURI(Uri uri) {
        mUri = uri;
        setImageDrawable(null);
        if (uri == null) {
            return;
        }
        final Uri requested = uri;
        // Unlike Fresco, this has no memory cache in front, so each call decodes again from the
        // disk cache or the source.
        final ImagePipelineFactory factory = ImagePipelineFactory.getInstance();
        final Resources resources = getResources();
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = load(factory, resources, requested);
                } catch (Exception e) {
                    Log.w(TAG, "could not load " + requested, e);
                }
                final Bitmap result = bitmap;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (result != null && requested.equals(mUri)) {
                            SimpleDraweeView.super.setImageBitmap(result);
                        }
                    }
                });
            }
        });
    }

    /** Drops any pending load, then shows the resource. */
    @Override
    public void setImageResource(int resId) {
        mUri = null;
        super.setImageResource(resId);
    }

    /** Drops any pending load, then shows the bitmap. */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        mUri = null;
        super.setImageBitmap(bitmap);
    }

    /** Decodes the URI's image: http(s) from its disk-cache file, file:// from the file, res:///<id> from resources. */
    private static Bitmap load(ImagePipelineFactory factory, Resources resources, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        String path = null;
        int resId = 0;
        if ("http".equals(scheme) || "https".equals(scheme)) {
            path = fetchToDiskCache(factory, uri).getPath();
        } else if ("file".equals(scheme)) {
            path = uri.getPath();
        } else if ("res".equals(scheme)) {
            resId = Integer.parseInt(uri.getPath().substring(1));
        } else {
            throw new IOException("unsupported URI " + uri);
        }
        ImagePipelineConfig config = factory.getConfig();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        if (config.isDownsampleEnabled()) {
            options.inJustDecodeBounds = true;
            decode(resources, path, resId, options);
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_BITMAP_SIZE) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
        }
        options.inPreferredConfig = config.getBitmapConfig();
        Bitmap bitmap = decode(resources, path, resId, options);
        if (bitmap == null) {
            throw new IOException("could not decode " + uri);
        }
        return bitmap;
    }

    private static Bitmap decode(Resources resources, String path, int resId, BitmapFactory.Options options) {
        return path != null ? BitmapFactory.decodeFile(path, options)
                : BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Returns the URI's disk-cache file, downloading it first when the cache has none. The key is
     * DefaultCacheKeyFactory's encoded key, so readers of the cache find the same file.
     */
    private static File fetchToDiskCache(ImagePipelineFactory factory, Uri uri) throws IOException {
        CacheKey key = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(uri), null);
        FileCache cache = factory.getMainFileCache();
        BinaryResource resource = cache.getResource(key);
        if (resource == null) {
            NetworkFetcher fetcher = factory.getConfig().getNetworkFetcher();
            if (fetcher != null) {
                resource = fetch(fetcher, uri, cache, key);
            } else {
                // With no fetcher set, this reads through java.net.URL, whereas Fresco falls back
                // to its HttpUrlConnectionNetworkFetcher.
                InputStream in = new URL(uri.toString()).openStream();
                try {
                    resource = cache.insert(key, in);
                } finally {
                    in.close();
                }
            }
        }
        return ((FileBinaryResource) resource).getFile();
    }

    /** Runs one fetch and waits for its answer; a response goes into the cache under the key. */
    private static <S extends FetchState> BinaryResource fetch(NetworkFetcher<S> fetcher, Uri uri,
            final FileCache cache, final CacheKey key) throws IOException {
        S state = fetcher.createFetchState(uri);
        final BinaryResource[] result = new BinaryResource[1];
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        fetcher.fetch(state, new NetworkFetcher.Callback() {
            @Override
            public void onResponse(InputStream response, int responseLength) throws IOException {
                try {
                    result[0] = cache.insert(key, response);
                } catch (IOException e) {
                    failure[0] = e;
                    throw e;
                } finally {
                    done.countDown();
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                failure[0] = throwable;
                done.countDown();
            }

            @Override
            public void onCancellation() {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            throw new IOException("fetch interrupted: " + uri, e);
        }
        if (result[0] == null) {
            throw new IOException("could not fetch " + uri, failure[0]);
        }
        fetcher.onFetchCompletion(state, (int) ((FileBinaryResource) result[0]).getFile().length());
        return result[0];
    }
}
