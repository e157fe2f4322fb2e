/*
 * Uploads a list of items one by one on an RxJava io thread, then asks the server to convert them
 * and reports the resulting ids on the main thread. start drives the loop: each item goes through
 * imageUploader first and through fallbackUploader when that attempt fails, with progress
 * forwarded to the listener through a main-looper Handler. The loop and the convert step share
 * lastError, cancelled, currentItem and currentIndex as fields, so one instance holds the state of
 * one run at a time. Success fills imageIds, mediaIds and itemsByKey for onSuccess; a failure ends
 * the run with onError, and cancel silences both.
 */
package cn.galbelor.genpai.background.upload;

import android.os.Handler;
import android.os.Looper;

import cn.galbelor.genpai.background.api.UploadApi;
import cn.galbelor.genpai.background.netjson.upload.ConvertImageIdJson;
import cn.galbelor.genpai.background.netjson.upload.ConvertMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Upload medias, images and videos are supported.
 */
public class MediaUploader {
    private Handler handler;
    /**
     * Written by cancel on the caller's thread and read by the io worker between steps; volatile
     * makes the change visible there.
     */
    private volatile boolean cancelled;
    private ProgressListener progressListener;
    private UploadCallback callback;
    private org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger("ZYUpload");

    /**
     * Holds the failure of the current run; set by the item loop or by the convert subscriber, and
     * read afterwards to choose between onError and onSuccess.
     */
    private volatile Exception lastError;
    /**
     * Position of the item being uploaded; every progress wrapper reports this value instead of
     * the index its uploader passes in.
     */
    private volatile int currentIndex;
    private UploadItem currentItem;

    /**
     * Filled only by the convert step and handed to onSuccess: imageIds for type 1 items, mediaIds
     * for every matched item, itemsByKey mapping item path to item.
     */
    private List<Long> imageIds = new ArrayList<>();
    private List<Long> mediaIds = new ArrayList<>();
    private HashMap<String, UploadItem> itemsByKey = new HashMap<>();

    private UploadApi uploadApi = new UploadApi();

    private ImageUploader imageUploader = new ImageUploader();
    private VideoUploader fallbackUploader = new VideoUploader();

    public void start(final List<UploadItem> myitems, final String convertParam, final ProgressListener listener, final UploadCallback uploadCallback) {
        this.progressListener = listener;
        this.callback = uploadCallback;

        // The whole run happens inside map on Schedulers.io(); the subscriber below ignores every
        // signal, so the caller hears about results only through the handler posts.
        rx.Observable.just(true).map(new rx.functions.Func1<Boolean, Void>() {
            @Override
            public Void call(final Boolean aBoolean) {
                // prepare creates the handler and clears the previous run's flag and error; it has
                // to run before anything posts to handler.
                prepare();
                for (int index = 0; index < myitems.size(); index++) {
                    // A cancel between items ends the run without any callback.
                    if (cancelled) return null;
                    currentIndex = index;
                    currentItem = myitems.get(index);
                    try {
                        // Items of type 1 take the image path (and later also land in imageIds);
                        // every other type takes the media path.
                        if (currentItem.type == 1) {
                            uploadWithPrimary();
                        } else {
                            uploadMedia();
                        }
                    } catch (Exception e) {
                        lastError = e;
                        // The first failing item stops the loop and later items are not attempted:
                        // with three items and the second failing, only the first is uploaded and
                        // onError gets the second's message.
                        break;
                    }
                }

                if (!cancelled) {
                    if (lastError != null) {
                        final Exception error = lastError;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // callback is read when the runnable runs on the main thread, so a
                                // cancel issued after posting still suppresses the call.
                                if (callback != null) {
                                    callback.onError(error.getMessage());
                                }
                            }
                        });
                    } else {
                        // Ids from an earlier run are dropped so onSuccess sees only this run's
                        // convert results.
                        imageIds.clear();
                        mediaIds.clear();
                        itemsByKey.clear();

                        try {
                            requestConvert(convertParam, myitems);
                        } catch (Exception e) {
                            lastError = e;
                        }

                        // A cancel while the convert request runs suppresses both outcomes.
                        if (!cancelled) {
                            if (lastError == null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSuccess(imageIds, mediaIds, itemsByKey);
                                        }
                                    }
                                });
                            } else {
                                final Exception error = lastError;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onError(error.getMessage());
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                return null;
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.Subscriber<Void>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Void aVoid) {

            }
        });
    }

    public void setToken(String token) {
        if (imageUploader != null) {
            imageUploader.setToken(token);
        }
        if (fallbackUploader != null) {
            fallbackUploader.setToken(token);
        }
    }

    /**
     * Hands the listener straight to both sub-uploaders; the progressListener field set by start,
     * which the wrappers below forward to, stays as it was.
     */
    public void setProgressListener(ProgressListener listener) {
        imageUploader.setProgressListener(listener);
        fallbackUploader.setProgressListener(listener);
    }

    private void prepare() {
        handler = new Handler(Looper.getMainLooper());
        cancelled = false;
        lastError = null;
        currentIndex = 0;
    }

    /**
     * Stops both sub-uploaders and all UploadCenter work, then drops listener and callback so
     * runnables already posted find null and do nothing; the flag stays set until the next start
     * calls prepare.
     */
    public void cancel() {
        cancelled = true;

        imageUploader.cancel();
        fallbackUploader.cancel();
        UploadCenter.getInstance().cancelAll();

        progressListener = null;
        callback = null;
        imageUploader.setProgressListener(null);
        fallbackUploader.setProgressListener(null);
    }

    // Expects the convert request to deliver its result synchronously.
    private void requestConvert(String convertParam, final List<UploadItem> uiItems) throws Exception {
        // Builds one ConvertMediaInfo per item in list order, copying format, size, md5, resource
        // fields, rotation and both uris.
        List<ConvertMediaInfo> infoList = new ArrayList<>();
        int index = 0;
        while (index < uiItems.size()) {
            UploadItem item = uiItems.get(index);
            ConvertMediaInfo convertMediaInfo = new ConvertMediaInfo();
            convertMediaInfo.fmt = item.format;
            convertMediaInfo.width = item.width;
            convertMediaInfo.height = item.height;
            convertMediaInfo.md5 = item.md5;
            convertMediaInfo.resId = item.resId;
            convertMediaInfo.resType = item.resType;
            convertMediaInfo.rotate = item.rotation;
            convertMediaInfo.uri = item.uri;

            convertMediaInfo.videoThumbUri = item.thumbUri;

            infoList.add(convertMediaInfo);
            index += 1;
        }

        // The subscriber only stores errors in lastError; the check after subscribe turns a stored
        // error into a thrown exception for start.
        this.uploadApi.convertMedia(infoList, convertParam).subscribe(new rx.Subscriber<ConvertImageIdJson>() {

            public void onNext(ConvertImageIdJson convertImageIdJson) {
                handleConvert(convertImageIdJson);
            }

            public void onError(Throwable th) {
                lastError = new UploadException(th);
            }

            public void onCompleted() {
            }

            public void handleConvert(ConvertImageIdJson convertImageIdJson) {
                // A null or empty map counts as a failure even when the request itself succeeded.
                if (convertImageIdJson.convertMediaMap == null || convertImageIdJson.convertMediaMap.size() == 0) {
                    lastError = new UploadException("json convert to map error");
                    return;
                }
                for (int position = 0; position < uiItems.size(); position++) {
                    UploadItem item = uiItems.get(position);
                    // Results are matched by resId: an item without an entry gets no mediaId and
                    // is left out of all three collections, and items sharing a path overwrite
                    // each other in itemsByKey.
                    ConvertMediaInfo convertMediaInfo = convertImageIdJson.convertMediaMap.get(item.resId);
                    if (convertMediaInfo != null) {
                        if (item.type == 1) {
                            imageIds.add(Long.valueOf(convertMediaInfo.mediaServerId));
                        }
                        item.mediaId = convertMediaInfo.mediaServerId;
                        mediaIds.add(Long.valueOf(convertMediaInfo.mediaServerId));
                        itemsByKey.put(item.path, item);
                    }
                }
            }
        });
        if (lastError != null) {
            throw lastError;
        }
    }

    /**
     * A true result from checkImage means the item needs no upload and the method returns at once;
     * an exception from that check is ignored and the upload goes ahead.
     */
    private void uploadWithPrimary() throws Exception {
        Exception exception = null;
        try {
            if (this.tryImageUpload()) {
                return;
            }
        } catch (Exception exception2) {
        }
        if (this.cancelled) {
            return;
        }
        try {
            this.uploadImage();
            exception = null;
        } catch (Exception e) {
            exception = e;
        }

        // Success ends here, and so does a cancel during the primary upload, in which case a
        // failure is not thrown.
        if (this.cancelled || exception == null) {
            return;
        }

        // Only recoverable upload errors are retried with the fallback uploader.
        if (exception instanceof UploadException) {
            UploadException uploadException = (UploadException) exception;
            if (!uploadException.recoverable) {
                throw exception;
            }
        }
        // Any other exception type, and an UploadException whose recoverable flag is set, reaches
        // the fallback; if the fallback also fails, its exception is the one thrown.
        try {
            this.uploadWithFallback();
            exception = null;
        } catch (Exception e) {
            exception = e;
        }
        if (exception != null) {
            throw exception;
        }
    }

    private void uploadWithFallback() throws Exception {
        // Progress arrives on the uploading thread and is re-posted to the main thread, where
        // progressListener is read at that moment, so progress after a cancel is dropped.
        this.fallbackUploader.uploadImage(this.currentItem, new ProgressListener() {
            @Override
            public void onProgress(final long size, final long max, int index) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressListener != null) {
                            progressListener.onProgress(size, max, currentIndex);
                        }
                    }
                });
            }
        });
    }

    private boolean tryImageUpload() throws Exception {
        this.imageUploader.reset();
        return this.imageUploader.checkImage(this.currentItem);
    }

    private boolean tryMediaUpload() throws Exception {
        this.imageUploader.reset();
        return this.imageUploader.checkMedia(this.currentItem);
    }

    private void uploadImage() throws Exception {
        this.imageUploader.reset();
        this.imageUploader.uploadImage(this.currentItem, new ProgressListener() {
            @Override
            public void onProgress(final long size, final long max, int index) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressListener != null) {
                            progressListener.onProgress(size, max, currentIndex);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same order as the image path, except that every primary failure goes to fallbackUploader
     * with no recoverable check.
     */
    private void uploadMedia() throws Exception {
        Exception exception = null;
        try {
            if (this.tryMediaUpload()) {
                return;
            }
        } catch (Exception exception2) {
        }
        if (this.cancelled) {
            return;
        }
        try {
            this.imageUploader.reset();
            this.imageUploader.uploadMedia(this.currentItem, new ProgressListener() {
                @Override
                public void onProgress(final long size, final long max, final int i) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (progressListener != null) {
                                progressListener.onProgress(size, max, currentIndex);
                            }
                        }
                    });
                }
            });
            exception = null;
        } catch (Exception e) {
            exception = e;
        }
        // If cancelled after the primary attempt, neither the fallback nor a throw happens; the
        // loop then returns at its next cancelled check.
        if (!this.cancelled) {
            if (exception != null) {
                try {
                    this.fallbackUploader.uploadMedia(this.currentItem, new ProgressListener() {
                        @Override
                        public void onProgress(final long size, final long max, int index) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (progressListener != null) {
                                        progressListener.onProgress(size, max, currentIndex);
                                    }
                                }
                            });
                        }
                    });
                    exception = null;
                } catch (Exception e) {
                    exception = e;
                }
            }
            if (exception != null) {
                throw exception;
            }
        }
    }
}
