/*
 * Keeps video drafts on disk, one folder per draft named draftId_videoId under a "drafts/"
 * directory inside the UGC video path, each folder holding data.json and cover.jpg. saveDraft
 * writes the JSON with the video info embedded under "video_info", and loadDraft reads it back as
 * a VideoInfo plus the whole JSON. listDrafts scans the folders into VideoDraft entries ordered
 * newest first, and the delete methods remove a folder. The name getDraftDir builds is the one
 * scanDrafts parses, so the two must change together.
 */
package cn.galbelor.genpai.ui.videomaker.draft;

import android.util.Pair;

import cn.galbelor.genpai.background.login.PathManager;
import cn.galbelor.genpai.ui.videomaker.VideoInfo;
import cn.galbelor.genpai.util.FileUtils;

import rx.Observable;
import rx.Subscriber;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class DraftStore {
    /**
     * The scan runs on subscription, emits one list and then completes. The comparator puts larger
     * modifiedTime first: for times 300, 100 and 200 the order is 300, 200, 100.
     */
    public Observable<ArrayList<VideoDraft>> listDrafts() {
        return Observable.create(new Observable.OnSubscribe<ArrayList<VideoDraft>>() {
            @Override
            public void call(Subscriber<? super ArrayList<VideoDraft>> subscriber) {
                subscriber.onStart();
                ArrayList<VideoDraft> drafts = scanDrafts();
                Collections.sort(drafts, new Comparator<VideoDraft>() {
                    @Override
                    public int compare(VideoDraft lhs, VideoDraft rhs) {
                        return lhs.modifiedTime == rhs.modifiedTime ? 0 : lhs.modifiedTime > rhs.modifiedTime ? -1 : 1;
                    }
                });
                subscriber.onNext(drafts);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * A folder named "12_34" gives draftId 12 and videoId 34. Names without "_" are skipped, and
     * parts that are not numbers throw NumberFormatException, which is caught so the folder is
     * skipped. Folders without data.json are left out. The cover path is built without checking
     * that the file exists.
     */
    private ArrayList<VideoDraft> scanDrafts() {
        ArrayList<VideoDraft> drafts = new ArrayList<>();
        File root = new File(getDraftRoot());
        File[] dirs = root.listFiles();
        if (dirs != null && dirs.length > 0) {
            for (File dir : dirs) {
                if (dir.isDirectory()) {
                    try {
                        String dirname = dir.getName();
                        int index = dirname.indexOf("_");
                        if (index != -1) {
                            long draftId = Long.valueOf(dirname.substring(0, index));
                            long videoId = Long.valueOf(dirname.substring(index + 1));
                            String coverPath = dir.getAbsolutePath() + File.separator + "cover.jpg";
                            String dataPath = dir.getAbsolutePath() + File.separator + "data.json";
                            File dataFile = new File(dataPath);
                            if (dataFile.exists()) {
                                // The draft's time is the last-modified time of data.json, so
                                // every save moves the draft up the list.
                                drafts.add(new VideoDraft(draftId, videoId, coverPath, dataFile.lastModified()));
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return drafts;
    }

    public static String getDraftRoot() {
        String root = PathManager.getInstance().getUgcVideoDir();
        return root + "drafts/";
    }

    public static String getDraftDir(long draftId, long videoId) {
        // For example, draftId 12 and videoId 34 give the root plus "12_34/".
        return getDraftRoot() + String.valueOf(draftId) + "_" + String.valueOf(videoId) + File.separator;
    }

    public Pair<VideoInfo, JSONObject> loadDraft(VideoDraft draft) throws JSONException {
        return loadDraft(draft.draftId, draft.videoId);
    }

    /**
     * A failed read is printed and then surfaces as a JSONException, as does a missing
     * "video_info", so callers handle one exception type.
     */
    public Pair<VideoInfo, JSONObject> loadDraft(long draftId, long videoId) throws JSONException {
        String dirPath = getDraftDir(draftId, videoId);
        // load data.json
        File dataFile = new File(dirPath, "data.json");
        String dataString = null;
        try {
            dataString = FileUtils.readFile(dataFile, org.apache.commons.io.Charsets.UTF_8.name());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (dataString == null) {
            throw new JSONException("dataString == null");
        }
        JSONObject dataJSON = new JSONObject(dataString);
        // recover video info
        JSONObject videoJSON = dataJSON.getJSONObject("video_info");
        VideoInfo videoInfo = new VideoInfo(videoJSON);
        return new Pair<>(videoInfo, dataJSON);
    }

    public VideoInfo saveDraft(VideoInfo videoInfo, JSONObject dataJSON) throws JSONException {
        // A draft without a positive id gets the current time in milliseconds as its id. An
        // existing draft keeps its id and so its folder.
        long draftId = videoInfo.draftId > 0 ? videoInfo.draftId : System.currentTimeMillis();
        String dirPath = DraftStore.getDraftDir(draftId, videoInfo.videoId);
        new File(dirPath).mkdirs();
        // The returned VideoInfo carries the draft id and folder, and callers must keep it so a
        // later save reuses the same folder instead of creating a new one.
        videoInfo = videoInfo.withDraft(draftId, dirPath);
        dataJSON.put("video_info", videoInfo.toJson());
        File dataFile = new File(dirPath, "data.json");
        dataFile.delete();
        FileUtils.writeFile(dataJSON.toString(), dataFile, org.apache.commons.io.Charsets.UTF_8.name());
        return videoInfo;
    }

    public void deleteDraftDir(long draftId, long videoId) {
        String dirPath = getDraftDir(draftId, videoId);
        File file = new File(dirPath);
        // Empties the folder first and then removes the folder itself.
        deleteRecursively(file);
        file.delete();
    }

    public void deleteDraft(VideoDraft draft) {
        deleteDraftDir(draft.draftId, draft.videoId);
    }

    private void deleteRecursively(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteRecursively(file);
                    try {
                        file.delete();
                    } catch (Exception ignored) {
                    }
                } else {
                    if (file.exists()) {
                        deleteRecursively(file);
                        try {
                            file.delete();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    }
}
