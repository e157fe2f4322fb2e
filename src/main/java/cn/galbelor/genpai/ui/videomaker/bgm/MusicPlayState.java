package cn.galbelor.genpai.ui.videomaker.bgm;

/**
 * Holds a music id and its favored flag. Neither can change after construction.
 */
public class MusicPlayState {

    private long musicId;

    private boolean favored;

    public MusicPlayState(long musicId, boolean favored) {
        this.musicId = musicId;
        this.favored = favored;
    }

    public long getMusicId() {
        return this.musicId;
    }

    public boolean isFavored() {
        return this.favored;
    }
}
