/*
 * Outcome of a batch upload: on success the ids and the items by path, otherwise a single message.
 */
package cn.galbelor.genpai.background.upload;

import java.util.HashMap;
import java.util.List;

/**
 * Result of MediaUploader.start, on the main thread.
 */
public interface UploadCallback {
    void onSuccess(List<Long> imageIds, List<Long> mediaIds, HashMap<String, UploadItem> itemsByPath);

    void onError(String message);
}
