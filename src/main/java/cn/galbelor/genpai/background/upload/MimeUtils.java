/*
 * Chooses a file extension for an upload item: the one in its path when present, otherwise the
 * first extension listed for the Matisse MimeType whose name equals the item's mimeType, and null
 * when neither gives one.
 */
package cn.galbelor.genpai.background.upload;

import android.text.TextUtils;

import com.zhihu.matisse.MimeType;

import cn.galbelor.genpai.util.FileUtils;

/**
 * Map file path, or else file mime, to extension.
 */
public class MimeUtils {
    public static String getExtension(UploadItem item) {
        String extension = FileUtils.getExtension(item.path);
        if (TextUtils.isEmpty(extension)) {
            if (TextUtils.isEmpty(item.mimeType)) {
                return null;
            }
            for (MimeType mimeType : MimeType.ofAll()) {
                if (item.mimeType.equals(mimeType.mMimeTypeName) && mimeType.mExtensions != null) {
                    for (String ext : mimeType.mExtensions) {
                        // Returns on the first element, so only the first listed extension of the
                        // first matching type is ever used.
                        return ext;
                    }
                }
            }
            return null;
        }
        return extension;
    }
}
