/*
 * Feeds a list of background-music tracks to an UltimateRecyclerView, with an optional extra row
 * for the music already chosen placed before the tracks. Tapping a row asks the listener to play
 * that track, and the caller reports progress back through setPlayingState, which stores the
 * playing id and loading flag and redraws every row. Each bind compares the row's id with that
 * state to show a spinner, an active play button and a confirm button. The selectedPlaying flag
 * records which kind of row started playback, so a track shown in both places lights up in only
 * one. Favourite toggles go to UgcVideoApi, and their results are kept in
 * MusicFavorCache.favorMap, which later binds read back.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.PlaceholderJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicJson;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.util.DensityUtil;
import cn.galbelor.genpai.util.StringUtils;
import cn.galbelor.genpai.util.ToastUtils;

import rx.Subscriber;

import java.util.ArrayList;

public class MusicAdapter extends com.marshalchen.ultimaterecyclerview.UltimateViewAdapter {

    /**
     * Compared against each row's music.id during bind to pick the active row; set by the
     * constructor and by setPlayingState.
     */
    private long playingMusicId;

    // true while the playing music is still loading
    private boolean loading;

    // true when playback was started from the selected-music row
    private boolean selectedPlaying;
    /**
     * Held between attach and detach only, for the scroll that bind posts; it is null at any other
     * time.
     */
    private RecyclerView recyclerView;
    /**
     * Created in the constructor, so its posts run on the looper of the thread that built the
     * adapter.
     */
    private final Handler handler;
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * The caller's list is stored by reference, so changes to it show up on the next bind.
     */
    private ArrayList<UgcVideoMusicJson> musics;
    private OnMusicSelectListener listener;
    /**
     * When non-null, it adds one row to getAdapterItemCount and moves every track one index down;
     * the unselect button sets it back to null.
     */
    private UgcVideoMusicJson selectedMusic;
    private UgcVideoApi ugcVideoApi = new UgcVideoApi();
    /**
     * One animation object is shared by every holder's loading view, so starting it on one view
     * and clearing it on another both act on the same instance.
     */
    private RotateAnimation rotateAnimation;

    /**
     * onMusicPicked comes from the confirm button of the active track row, and onMusicPlay comes
     * from a content tap on either row type.
     */
    public interface OnMusicSelectListener {
        void onMusicPicked(UgcVideoMusicJson music);

        void onMusicPlay(String url, long musicId);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        return createMusicItemHolder(viewGroup);
    }

    @Override
    public RecyclerView.ViewHolder newFooterHolder(View view) {
        return createEmptyHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder newHeaderHolder(View view) {
        return createDefaultHolder(view);
    }

    /**
     * The passed view is not used; createSelectedMusicHolder inflates its own layout.
     */
    @Override
    public RecyclerView.ViewHolder newCustomViewHolder(View view) {
        return createSelectedMusicHolder(view);
    }

    // The list has no sticky headers: -1 means no header id for any row.
    @Override
    public long generateHeaderId(int position) {
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter creates extends UltimateRecyclerviewViewHolder, so the cast
        // holds for its own rows.
        bindItem((com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder) holder, position);
    }

    public MusicAdapter(Context context, ArrayList<UgcVideoMusicJson> musics, OnMusicSelectListener listener, long playingMusicId, UgcVideoMusicJson selectedMusic) {
        this.context = context;
        // Must be built before any bind, because the playing branch of MusicItemHolder.bind posts
        // to it.
        this.handler = new Handler();
        this.inflater = LayoutInflater.from(this.context);
        this.musics = musics;
        this.listener = listener;
        this.selectedMusic = selectedMusic;
        this.playingMusicId = playingMusicId;
        initLoadingAnimation();
    }

    private void initLoadingAnimation() {
        // The spinner turns about its own centre, 1000 ms per full turn, forever.
        this.rotateAnimation = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.rotateAnimation.setInterpolator(new LinearInterpolator());
        this.rotateAnimation.setDuration(1000L);
        this.rotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Drops all queued scroll runnables, so none runs after recyclerView has been set to null
        // below.
        this.handler.removeCallbacksAndMessages(null);
        this.recyclerView = null;
    }

    public com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder createDefaultHolder(View view) {
        return new com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder(view);
    }

    public com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder createMusicItemHolder(ViewGroup viewGroup) {
        // Inflated against the parent without attaching it, so the RecyclerView can give the row
        // its layout params.
        return new MusicItemHolder(this.inflater.inflate(R.layout.view_item_ugcvideo_music, viewGroup, false));
    }

    public com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder createSelectedMusicHolder(View view) {
        // Inflated with no parent, so the root's own layout params from the XML are not applied.
        return new SelectedMusicHolder(this.inflater.inflate(R.layout.view_item_selected_music, (ViewGroup) null));
    }

    @Override
    public int getAdapterItemCount() {
        // For example, 5 tracks plus a selection gives 6 rows; without a selection it gives 5.
        return this.selectedMusic != null ? this.musics.size() + 1 : this.musics.size();
    }

    // view type CUSTOMVIEW marks the row of the already selected music
    @Override
    public int getItemViewType(int position) {
        // With a selected music, CUSTOMVIEW is at position 1 when hasHeaderView() is true and at position 0
        // otherwise. Without a selection the superclass type is always used.
        return this.selectedMusic != null ? hasHeaderView() ? 1 == position ? VIEW_TYPES.CUSTOMVIEW : super.getItemViewType(position) : position == 0 ? VIEW_TYPES.CUSTOMVIEW : super.getItemViewType(position) : super.getItemViewType(position);
    }

    /**
     * Routes by view type. A holder of the wrong class for its type is left unbound instead of
     * throwing.
     */
    public void bindItem(com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPES.NORMAL) {
            if (!(holder instanceof MusicItemHolder)) {
                return;
            }
            // Positions past 0 shift down one when hasHeaderView() is true. A selected music then costs one
            // more index below, so with only a selection, position 3 binds musics[2].
            if (position > 0 && hasHeaderView()) {
                // After this shift, the ternary below takes off one more index when a selection
                // exists, so the track index can be up to two below the adapter position.
                position--;
            }
            ((MusicItemHolder) holder).bind(this.selectedMusic != null ? this.musics.get(position - 1) : this.musics.get(position), position);
        } else if (getItemViewType(position) == VIEW_TYPES.CUSTOMVIEW && (holder instanceof SelectedMusicHolder)) {
            ((SelectedMusicHolder) holder).bind(this.selectedMusic);
        }
    }

    public com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder createEmptyHolder(View view) {
        return new com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder(view);
    }

    /**
     * Rebinds every row rather than one, because the previously active row must also return to its
     * idle look. selectedPlaying is not touched here; the tap that started playback set it.
     */
    public void setPlayingState(long musicId, boolean loading) {
        this.playingMusicId = musicId;
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * Listeners are attached once in the constructor and read the music field, which bind
     * replaces, so a tap always acts on the track bound last.
     */
    class MusicItemHolder extends com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder {

        private UgcVideoMusicJson music;

        private View topDivider;
        private WebImageView coverView;
        private TextView nameView;
        private TextView singersView;
        private TextView durationView;
        private FrameLayout confirmLayout;
        private ImageView playPauseView;
        private View loadingView;
        private View pictureFlag;
        private View bottomItemSpace;
        private View favorView;
        private View bottomDivider;

        public MusicItemHolder(View view) {
            super(view);
            this.topDivider = view.findViewById(R.id.top_divider);
            // Clears selectedPlaying first, so the state later reported through setPlayingState
            // highlights this list row and not the selected-music row.
            view.findViewById(R.id.vMusicContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicAdapter.this.selectedPlaying = false;
                    MusicAdapter.this.listener.onMusicPlay(MusicItemHolder.this.music.url, MusicItemHolder.this.music.id);
                }
            });
            this.coverView = (WebImageView) view.findViewById(R.id.wivCover);
            this.nameView = (TextView) view.findViewById(R.id.tvMusicName);
            this.singersView = (TextView) view.findViewById(R.id.tvSingers);
            this.durationView = (TextView) view.findViewById(R.id.tvDur);
            this.confirmLayout = (FrameLayout) view.findViewById(R.id.flConfirm);
            // Only the active row shows this button, because bind hides it on every other row.
            this.confirmLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicAdapter.this.listener.onMusicPicked(MusicItemHolder.this.music);
                }
            });
            this.playPauseView = (ImageView) view.findViewById(R.id.ivPlayPause);
            this.loadingView = view.findViewById(R.id.ivLoading);
            this.pictureFlag = view.findViewById(R.id.vPictureFlag);
            this.bottomItemSpace = view.findViewById(R.id.vBottomItemSpace);
            this.favorView = view.findViewById(R.id.ivFavor);
            this.favorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Requests the opposite of the current state: favor 1 sends 0, and any other
                    // value sends 1. Results are handled on the main thread because onNext touches
                    // views.
                    MusicAdapter.this.ugcVideoApi.favorMusic(MusicItemHolder.this.music.id, MusicItemHolder.this.music.favor == 1 ? 0 : 1).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<PlaceholderJson>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure only a toast is shown; favor, the star and the cache keep
                            // their old values.
                            ToastUtils.showError(e);
                        }

                        @Override
                        public void onNext(PlaceholderJson result) {
                            // Flips the same way the request did. For example, favor 1 was sent as
                            // 0 and now becomes 0. The new value is also put in the cache, so
                            // other rows bound later with the same id show it.
                            MusicItemHolder.this.music.favor = 1 == MusicItemHolder.this.music.favor ? 0 : 1;
                            MusicItemHolder.this.favorView.setSelected(1 == MusicItemHolder.this.music.favor);
                            MusicFavorCache.favorMap.put(MusicItemHolder.this.music.id, MusicItemHolder.this.music.favor);
                        }
                    });
                }
            });
            this.bottomDivider = view.findViewById(R.id.bottom_divider);
        }

        /**
         * position is after the hasHeaderView() shift but before the selected-row shift. Only position 0 shows
         * the top divider.
         */
        public void bind(UgcVideoMusicJson ugcVideoMusicJson, final int position) {
            // Only the top divider depends on this flag; it is true just for position 0.
            boolean first = true;
            this.music = ugcVideoMusicJson;
            if (position != 0) {
                first = false;
            }
            this.topDivider.setVisibility(first ? View.VISIBLE : View.GONE);
            this.nameView.setText(ugcVideoMusicJson.musicName);
            // An image id of 0, or no img object at all, falls back to the bundled default cover.
            // For example, id 15 loads the path /img/view/id/15/sz/228 through
            // ApiHelper.getFileUrl.
            long imageId = 0;
            if (this.music.img != null) {
                imageId = this.music.img.id;
            }
            if (0 != imageId) {
                this.coverView.setImageURI(ApiHelper.getFileUrl("/img/view/id/" + imageId + "/sz/228"));
            } else {
                this.coverView.setImageResource(R.drawable.img_default_music_cover);
            }
            ArrayList<String> singers = ugcVideoMusicJson.singers;
            // Names are joined with "&", so ["A","B","C"] shows "A&B&C". A null or empty list
            // clears the text, so a recycled row keeps no old names.
            if (singers != null && singers.size() > 0) {
                StringBuilder sb = new StringBuilder(singers.get(0));
                for (int index = 1; index < singers.size(); index++) {
                    sb.append("&" + singers.get(index));
                }
                this.singersView.setText(sb.toString());
            } else {
                this.singersView.setText("");
            }
            // dur is scaled by 1000 and truncated to long before formatting; for example, 12.5
            // becomes 12500.
            this.durationView.setText(StringUtils.formatDuration((long) (ugcVideoMusicJson.dur * 1000)));
            // A row is active only when its id matches and playback was not started from the
            // selected-music row.
            if (MusicAdapter.this.playingMusicId == this.music.id && !MusicAdapter.this.selectedPlaying) {
                if (MusicAdapter.this.loading) {
                    // While loading, the spinner takes the play button's place.
                    this.playPauseView.setVisibility(View.GONE);
                    showLoading(true);
                } else {
                    this.playPauseView.setVisibility(View.VISIBLE);
                    this.playPauseView.setSelected(true);
                    showLoading(false);
                    // Posted instead of run inline, so it runs after this bind. When hasHeaderView() is true,
                    // it re-adds the index taken off in bindItem.
                    MusicAdapter.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            MusicAdapter.this.recyclerView.scrollToPosition(MusicAdapter.this.hasHeaderView() ? position + 1 : position);
                        }
                    });
                }
                // The active row shows the confirm button, hides its bottom divider and moves the
                // picture flag to 35 dp, against 17 dp on idle rows.
                this.confirmLayout.setVisibility(View.VISIBLE);
                this.bottomDivider.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) this.pictureFlag.getLayoutParams()).leftMargin = DensityUtil.dpToPx(35.0f);
            } else {
                // Every view the active branch changes is reset here, so a recycled holder never
                // keeps an earlier track's active look.
                showLoading(false);
                this.playPauseView.setVisibility(View.VISIBLE);
                this.playPauseView.setSelected(false);
                this.confirmLayout.setVisibility(View.GONE);
                this.bottomDivider.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) this.pictureFlag.getLayoutParams()).leftMargin = DensityUtil.dpToPx(17.0f);
            }
            // Runs after the divider choice above so the last row can override it. With no
            // selection the last row is musics.size() - 1. With a selection, position runs one
            // higher, so with 4 tracks the last one arrives as position 4.
            if (MusicAdapter.this.selectedMusic == null) {
                if (position == MusicAdapter.this.musics.size() - 1) {
                    this.bottomItemSpace.setVisibility(View.VISIBLE);
                    this.bottomDivider.setVisibility(View.GONE);
                } else {
                    this.bottomItemSpace.setVisibility(View.GONE);
                }
            } else if (position == MusicAdapter.this.musics.size()) {
                this.bottomItemSpace.setVisibility(View.VISIBLE);
                this.bottomDivider.setVisibility(View.GONE);
            } else {
                this.bottomItemSpace.setVisibility(View.GONE);
            }
            // A cached value wins over the value from the server.
            Integer favor = MusicFavorCache.favorMap.get(ugcVideoMusicJson.id);
            if (favor != null) {
                // the track takes the cached state too, so the star's next tap flips what it shows
                ugcVideoMusicJson.favor = favor;
                this.favorView.setSelected(1 == favor.intValue());
            } else {
                this.favorView.setSelected(1 == ugcVideoMusicJson.favor);
            }
        }

        /**
         * Showing starts the shared rotation on this view; hiding clears it so this view stops
         * spinning, and GONE removes it from the layout.
         */
        public void showLoading(boolean show) {
            if (show) {
                this.loadingView.startAnimation(MusicAdapter.this.rotateAnimation);
                this.loadingView.setVisibility(View.VISIBLE);
                return;
            }
            this.loadingView.clearAnimation();
            this.loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Binds the single row for the music already chosen; it has no singers, duration, favourite or
     * dividers.
     */
    class SelectedMusicHolder extends com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder {

        private UgcVideoMusicJson music;

        private WebImageView coverView;
        private TextView nameView;
        private ImageView playPauseView;
        private View loadingView;
        private View pictureFlag;

        public SelectedMusicHolder(View view) {
            super(view);
            // Sets selectedPlaying, so only this row, and not a list row with the same id, shows
            // as active.
            view.findViewById(R.id.vMusicContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MusicAdapter.this.selectedPlaying = true;
                    MusicAdapter.this.listener.onMusicPlay(SelectedMusicHolder.this.music.url, SelectedMusicHolder.this.music.id);
                }
            });
            this.coverView = (WebImageView) view.findViewById(R.id.wivCover);
            this.nameView = (TextView) view.findViewById(R.id.tvMusicName);
            this.playPauseView = (ImageView) view.findViewById(R.id.ivPlayPause);
            this.loadingView = view.findViewById(R.id.ivLoading);
            this.pictureFlag = view.findViewById(R.id.vPictureFlag);
            view.findViewById(R.id.btn_unselect).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears the selection, then returns Activity.RESULT_OK with an empty
                    // Intent and closes the screen. The Context here must be an Activity, or the
                    // cast throws.
                    MusicAdapter.this.selectedMusic = null;
                    // The row count drops by one here, before the activity is finished below.
                    MusicAdapter.this.notifyDataSetChanged();
                    Context context = SelectedMusicHolder.this.getContext();
                    // getContext() is checked for null before the Activity cast.
                    if (context != null) {
                        Intent intent = new Intent();
                        ((Activity) context).setResult(Activity.RESULT_OK, intent);
                        ((Activity) context).finish();
                    }
                }
            });
        }

        /**
         * Shares the cover rule with MusicItemHolder.bind: an image id of 0 or a missing img
         * object shows the default cover.
         */
        public void bind(UgcVideoMusicJson ugcVideoMusicJson) {
            this.music = ugcVideoMusicJson;
            this.nameView.setText(ugcVideoMusicJson.musicName);
            long imageId = 0;
            if (this.music.img != null) {
                imageId = this.music.img.id;
            }
            if (0 != imageId) {
                this.coverView.setImageURI(ApiHelper.getFileUrl("/img/view/id/" + imageId + "/sz/228"));
            } else {
                this.coverView.setImageResource(R.drawable.img_default_music_cover);
            }
            // Mirrors the list-row test with selectedPlaying reversed, so at most one of the two
            // row types looks active for a given id.
            if (MusicAdapter.this.playingMusicId == this.music.id && MusicAdapter.this.selectedPlaying) {
                if (MusicAdapter.this.loading) {
                    this.playPauseView.setVisibility(View.GONE);
                    showLoading(true);
                } else {
                    this.playPauseView.setVisibility(View.VISIBLE);
                    this.playPauseView.setSelected(true);
                    showLoading(false);
                }
                ((RelativeLayout.LayoutParams) this.pictureFlag.getLayoutParams()).leftMargin = DensityUtil.dpToPx(35.0f);
                // Returning here skips the idle reset below, which would otherwise undo the active
                // state.
                return;
            }
            // Idle state: no spinner, an unselected play button and the 17 dp flag margin. A
            // recycled holder is reset here too.
            showLoading(false);
            this.playPauseView.setVisibility(View.VISIBLE);
            this.playPauseView.setSelected(false);
            ((RelativeLayout.LayoutParams) this.pictureFlag.getLayoutParams()).leftMargin = DensityUtil.dpToPx(17.0f);
        }

        /**
         * Same behaviour as the list row's showLoading, using the same shared animation object.
         */
        public void showLoading(boolean show) {
            if (show) {
                this.loadingView.startAnimation(MusicAdapter.this.rotateAnimation);
                this.loadingView.setVisibility(View.VISIBLE);
                return;
            }
            this.loadingView.clearAnimation();
            this.loadingView.setVisibility(View.GONE);
        }
    }
}
