/*
 * Plain mutable record for one file, passed from the caller to the uploader and updated in place
 * as it is sent and converted.
 */
package cn.galbelor.genpai.background.upload;

/**
 * One file to upload, with what the convert request needs about it. The uploaders fill uri (and
 * md5 when it is empty); the convert result fills mediaId.
 */
public class UploadItem {
    /**
     * 1 = image; any other type is uploaded as media (video).
     */
    public int type;
    /**
     * Local file path; UploadCenter opens it and uses its file name for the multipart file part.
     */
    public String path;
    public String mimeType;

    /**
     * The client's own key for this item; the convert result is keyed by it.
     */
    public String resId;
    public String resType;
    public String format;
    public int width;
    public int height;
    public String md5;
    public int rotation;

    /**
     * Server uri of the uploaded file, and of the video's thumbnail.
     */
    public String uri;
    public String thumbUri;

    /**
     * Server id of the converted media.
     */
    public long mediaId;
}
