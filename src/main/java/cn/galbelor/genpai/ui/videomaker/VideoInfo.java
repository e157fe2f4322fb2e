/*
 * An immutable description of one recorded video and, once it is saved, of its draft. It goes to
 * JSON and back: toJson writes every field and the JSONObject constructor reads them again. The
 * public constructor makes a video that belongs to no draft, and withDraft gives a copy bound to a
 * draft's id and folder, which is the only way to set those two from outside.
 */
package cn.galbelor.genpai.ui.videomaker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metadata of the video being edited: the recorded file, its size and length, and the draft it
 * belongs to. Kept in a draft's data.json under "video_info" (DraftStore).
 */
public class VideoInfo {
    // the draft's id; 0 until it is saved as a draft
    public final long draftId;
    // local id of the recorded video (the second half of the draft folder's name)
    public final long videoId;
    // the draft's folder, or null before it is a draft
    public final String dirPath;
    // the recorded video file
    public final String videoPath;
    /**
     * Pixel size of the recording. The editor uses width / height as the frame's aspect ratio.
     */
    public final int width;
    public final int height;
    public final long durationMs;

    public VideoInfo(long videoId, String videoPath, int width, int height, long durationMs) {
        // A draftId of 0 and a null dirPath mark a video that is not a draft yet.
        this(0, videoId, null, videoPath, width, height, durationMs);
    }

    private VideoInfo(long draftId, long videoId, String dirPath, String videoPath, int width, int height, long durationMs) {
        this.draftId = draftId;
        this.videoId = videoId;
        this.dirPath = dirPath;
        this.videoPath = videoPath;
        this.width = width;
        this.height = height;
        this.durationMs = durationMs;
    }

    // reads what toJson wrote
    public VideoInfo(JSONObject obj) throws JSONException {
        // dir_path is read with a null fallback because toJson leaves it out while it is null.
        // Every other key is required, and a missing one throws JSONException.
        this(obj.getLong("draft_id"), obj.getLong("video_id"), obj.optString("dir_path", null),
                obj.getString("video_path"), obj.getInt("width"), obj.getInt("height"), obj.getLong("duration_ms"));
    }

    // a copy bound to the draft with this id and folder
    public VideoInfo withDraft(long draftId, String dirPath) {
        // All other fields carry over unchanged, and nothing is read from disk.
        return new VideoInfo(draftId, videoId, dirPath, videoPath, width, height, durationMs);
    }

    // dir_path is left out while it is null
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("draft_id", draftId);
        obj.put("video_id", videoId);
        obj.put("dir_path", dirPath);
        obj.put("video_path", videoPath);
        obj.put("width", width);
        obj.put("height", height);
        obj.put("duration_ms", durationMs);
        return obj;
    }
}
