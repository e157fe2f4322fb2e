package cn.galbelor.genpai.ui.videomaker.bgm;

/**
 * Holds a music id and its loading flag. Neither can change after construction.
 */
public class MusicPlayState {

    private long musicId;

    private boolean loading;

    public MusicPlayState(long musicId, boolean loading) {
        this.musicId = musicId;
        this.loading = loading;
    }

    public long getMusicId() {
        return this.musicId;
    }

    public boolean isLoading() {
        return this.loading;
    }
}
