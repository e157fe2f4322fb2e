/*
 * Shows one vertical page's post and follow-shot reviews. onCreate hooks detailCallback to the
 * PlayDetailSource and refreshes it, and every load result goes through showPages. showPages
 * notifies the VideoAdapter pager and the ThumbAdapter strip, which both read the source's one
 * live list, then calls bindVideo to fill the overlay for one index. Page swipes, thumbnail taps,
 * inserts and deletions all end in showPages or bindVideo, and currentIndex carries the position
 * across view recreation. Like, share, delete and follow requests run on RxJava's io scheduler and
 * report on the main thread; they update the UgcVideoInfo in the shared list, rebind only while
 * the view exists, and post changes on EventBus.
 */
package cn.galbelor.genpai.ui.playdetail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.api.attention.AttentionManager;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.netjson.PlaceholderJson;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.background.netjson.UgcVideoShareJson;
import cn.galbelor.genpai.background.social.share.ShareHandler;
import cn.galbelor.genpai.background.social.share.TextShareItem;
import cn.galbelor.genpai.common.fresco.ImageCacheHelper;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.my.UserActivity;
import cn.galbelor.genpai.ui.playdetail.source.PlayDetailSource;
import cn.galbelor.genpai.ui.videomaker.VideoRecordActivity;
import cn.galbelor.genpai.ui.widget.image.AvatarUrls;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.util.DensityUtil;
import cn.galbelor.genpai.util.StringUtils;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.uilib.widget.DialogHelper;

import com.airbnb.lottie.LottieAnimationView;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Subscriber;

/**
 * One page of the vertical pager: a post and its follow-shot reviews, from a PlayDetailSource, in
 * a horizontal pager of PlayFragments, with a thumbnail strip and the author, like, share,
 * follow-shot and music controls for the video shown.
 */
public class HorizontalWrapperFragment extends BaseFragment {

    // Bound by HorizontalWrapperFragment_ViewBinding.
    ViewPager mViewPager;
    View mThumbContainer;
    ThumbRecyclerView mThumbRecyclerView;
    View vPublish;
    View ivBack;
    WebImageView wivAvatar;
    TextView tvMemberName;
    TextView tvLike;
    TextView tvShare;
    TextView tvMusicName;
    ImageView ivMusicFlag;
    LottieAnimationView lottieLikeAnim;
    View recyclerBottomView;
    View memberWrapperView;
    View vFollow;
    View musicContainer;
    TextView tvErrorTip;

    /**
     * Share sheet entries; the first five are ShareHandler platforms 1 to 5, in order.
     */
    private static final String[] SHARE_ITEMS = {"微信好友", "朋友圈", "微博", "QQ好友", "QQ空间", "保存到本地"};
    /**
     * The first six entries match SHARE_ITEMS index for index, because the click handler in
     * clickShare routes by index alone; index 6 exists only here and leads to confirmDelete.
     */
    private static final String[] OWN_SHARE_ITEMS = {"微信好友", "朋友圈", "微博", "QQ好友", "QQ空间", "保存到本地", "删除"};

    /**
     * Owns the video list; the pager, the strip and every click handler read source.getVideos()
     * directly, so pager index i is always list index i.
     */
    private PlayDetailSource source;
    /**
     * Given to each PlayFragment and compared with WrapPositionEvent.wrapPosition, so only this
     * page reacts to a double tap in its own players.
     */
    private int wrapPosition;
    private long videoId;
    /**
     * Passed on unchanged to the API calls, the players and the record screen.
     */
    private String from;

    private UgcVideoApi api;
    private VideoAdapter videoAdapter;
    private ThumbAdapter thumbAdapter;

    /**
     * The horizontal page shown; kept while the view is detached by the vertical pager.
     */
    private int currentIndex;
    /**
     * The thumbnail strip is hidden by a tap on recyclerBottomView, and shown by the next one.
     */
    private boolean thumbsCollapsed;
    /**
     * True from the first drag until the pager settles back to idle.
     */
    private boolean swiping;
    /**
     * Set in loadMore and cleared in onLoadedMore on success or failure, so at most one load-more
     * is in flight.
     */
    private boolean loadingMore;
    /**
     * Set just before a like request is subscribed and cleared in its onNext or onError; while
     * set, toggleLike drops taps and double taps.
     */
    private boolean liking;

    /**
     * videoId is the id of the video the page was opened on (0 in source mode); it is passed on
     * to the players for their stats.
     */
    public static Fragment newInstance(PlayDetailSource source, int position, long videoId, String from) {
        // The values go into arguments rather than fields so the framework can recreate the
        // fragment with them; onCreate reads the same four keys back.
        Bundle args = new Bundle();
        HorizontalWrapperFragment fragment = new HorizontalWrapperFragment();
        args.putParcelable("key_data_source", source);
        args.putInt("key_wrap_position", position);
        args.putLong("key_video_id", videoId);
        args.putString("key_from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // After recreation this is a fresh PlayDetailSource rebuilt from the parcel, so the
        // refresh below loads its list again.
        source = args.getParcelable("key_data_source");
        wrapPosition = args.getInt("key_wrap_position");
        videoId = args.getLong("key_video_id");
        from = args.getString("key_from");

        api = new UgcVideoApi();

        // The post and its reviews load once per fragment; the result is shown whenever the
        // view exists.
        source.setListener(detailCallback);
        // The view does not exist yet, so onLoaded must check getView before touching widgets;
        // initViews picks up whatever has loaded by then.
        source.refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_horizontal_wrapper, container, false);
    }

    @Override
    public void initViews() {
        super.initViews();

        // The child fragment manager makes the PlayFragments belong to this page, which
        // setWrapPosition relies on when it walks them.
        videoAdapter = new VideoAdapter(getChildFragmentManager());
        mViewPager.setAdapter(videoAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Also updates currentIndex, which survives the view being torn down.
                bindVideo(position);

                // The last page asks for the next page of reviews.
                if (position == source.getVideos().size() - 1) {
                    loadMore();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Both dragging and settling count as swiping.
                swiping = state != ViewPager.SCROLL_STATE_IDLE;
            }
        });

        // The strip shows the same live list as the pager.
        thumbAdapter = new ThumbAdapter(R.layout.view_item_thumb, source.getVideos());
        mThumbRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // 4 dp between thumbnails, converted to pixels for the decoration.
        mThumbRecyclerView.addItemDecoration(new VideoSpacingDecoration(DensityUtil.dp2px(4.0F)));
        mThumbRecyclerView.setAdapter(thumbAdapter);
        mThumbRecyclerView.setTouchEnabled(true);
        setupThumbTaps();

        // The animation view is shown only by toggleLike after a like is accepted, and hides
        // itself again when the animation ends.
        lottieLikeAnim.setAnimation("anim/like/data.json");
        lottieLikeAnim.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                lottieLikeAnim.setVisibility(View.GONE);
            }
        });

        // currentIndex may already hold the load result, or the page shown before the view was
        // destroyed; with an empty list showPages only notifies the adapters.
        showPages(currentIndex);
    }

    /**
     * A tap on a thumbnail shows its video.
     */
    private void setupThumbTaps() {
        // The detector only signals single tap-ups: onTouchEvent returns true on the up event of a
        // tap, not on a drag or fling.
        final GestureDetector tapDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
        mThumbRecyclerView.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Every event of the stream is fed through so the detector can follow the down,
                // move and up; true means a tap just ended here.
                if (tapDetector.onTouchEvent(e)) {
                    View child = rv.findChildViewUnder(e.getX(), e.getY());
                    if (child != null) {
                        int position = rv.getChildAdapterPosition(child);
                        if (position != RecyclerView.NO_POSITION) {
                            // Jumps without animation; onPageSelected then binds the new video
                            // when the page changes.
                            mViewPager.setCurrentItem(position, false);
                        }
                    }
                }
                // Scrolling the strip still works.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches detailCallback from the source, so load results no longer reach this destroyed
        // fragment.
        source.setListener(null);
    }

    /**
     * The vertical page this fragment is shown at now; its players follow it.
     */
    public void setWrapPosition(int position) {
        wrapPosition = position;
        // A new fragment has no players yet; a kept one, detached or not, still has its host.
        if (getHost() != null) {
            // Each player gets the new position, so the WrapPositionEvents it posts later still
            // match this fragment's wrapPosition.
            for (Fragment child : getChildFragmentManager().getFragments()) {
                ((PlayFragment) child).setWrapPosition(position);
            }
        }
    }

    /**
     * True while a horizontal swipe is in progress, so the vertical pull-to-refresh must not start.
     */
    public boolean isSwiping() {
        return swiping;
    }

    /**
     * Adds a just-published follow-shot right after the post and shows it.
     */
    public void addVideo(UgcVideoInfo video) {
        // Index 0 is the post, so the inserted follow-shot is at 1; currentIndex is set even
        // without a view so initViews opens on it later.
        source.insertVideo(video);
        currentIndex = 1;
        if (getView() != null) {
            showPages(1);
        }
    }

    private final PlayDetailSource.DetailCallback detailCallback = new PlayDetailSource.DetailCallback() {
        @Override
        public void onLoaded(boolean success, Throwable error) {
            if (success) {
                // Stored before the view check, so a load that finishes before initViews still
                // decides the first page shown.
                currentIndex = source.getPosition();
            }
            if (getView() == null) {
                return;
            }

            if (success) {
                tvErrorTip.setVisibility(View.GONE);
                showPages(currentIndex);
            } else if (source.getVideos().isEmpty()) {
                // Nothing to play: the reason is shown in place of the video.
                tvErrorTip.setVisibility(View.VISIBLE);
                String message = error == null ? null : error.getMessage();
                // A null error, or a null or empty message, falls back to the fixed text; a
                // failure while videos are already listed leaves them playing with no tip.
                tvErrorTip.setText(TextUtils.isEmpty(message) ? "视频加载失败" : message);
            }
        }

        @Override
        public void onLoadedMore(boolean success, Throwable error) {
            // Cleared before the view check, so a result that arrives while the view is gone does
            // not block later loads.
            loadingMore = false;
            if (getView() == null) {
                return;
            }

            if (success) {
                // Stays on the current video; the appended reviews just extend the pager and the
                // strip.
                showPages(mViewPager.getCurrentItem());
            } else {
                ToastUtils.showError(error);
            }
        }
    };

    private void loadMore() {
        // An empty list means the first refresh has produced nothing, so there is no page to load
        // after.
        if (loadingMore || !source.hasMore() || source.getVideos().isEmpty()) {
            return;
        }
        loadingMore = true;
        source.loadMore();
    }

    /**
     * Refreshes the pager and the strip from the source's list and shows the page at index.
     */
    private void showPages(int index) {
        // ViewPager throws if its adapter's count changed without notifyDataSetChanged, so both
        // adapters are told before the pager is moved.
        videoAdapter.notifyDataSetChanged();
        thumbAdapter.notifyDataSetChanged();

        int count = source.getVideos().size();
        if (count == 0) {
            return;
        }
        // Example: with 4 videos and index 6, the page shown is 3.
        if (index >= count) {
            index = count - 1;
        }
        mViewPager.setCurrentItem(index, false);
        // Called directly because setCurrentItem fires onPageSelected only when the item actually
        // changes.
        bindVideo(index);
    }

    /**
     * Shows the author, like, share and music of the video at index, and marks its thumbnail.
     */
    private void bindVideo(int index) {
        currentIndex = index;
        ArrayList<UgcVideoInfo> videos = source.getVideos();
        // The index must be inside the list: showPages clamps it, and the other callers take it
        // from the pager.
        UgcVideoInfo video = videos.get(index);

        MemberInfo member = video.member;
        if (member != null) {
            memberWrapperView.setVisibility(View.VISIBLE);
            wivAvatar.setWebImage(AvatarUrls.of(member.id, member.avatarId));
            tvMemberName.setText(StringUtils.formatName(member.nickName));
            // The follow button is for other members not followed yet.
            vFollow.setVisibility(!isOwnVideo(video) && member.followStatus == 0 ? View.VISIBLE : View.GONE);
        } else {
            // INVISIBLE keeps the space of the author row, so the controls around it do not shift.
            memberWrapperView.setVisibility(View.INVISIBLE);
        }

        bindLike(video);
        // A share count of 0 or less shows the label text instead of a number.
        tvShare.setText(video.shareCount > 0 ? StringUtils.formatCount(video.shareCount) : "分享");

        // A video without background music plays its own sound.
        boolean hasMusic = video.music != null && !TextUtils.isEmpty(video.music.musicName);
        tvMusicName.setText(hasMusic ? video.music.musicName : "原声");
        tvMusicName.setSelected(true);
        ivMusicFlag.setSelected(hasMusic);

        // The strip and its toggle appear once there are follow-shots.
        recyclerBottomView.setVisibility(videos.size() > 1 ? View.VISIBLE : View.GONE);
        // Follows the list size and the collapsed flag, so an insert or deletion shows or hides
        // the strip too.
        updateThumbContainer();
        thumbAdapter.setSelectedPosition(index);
        // Keeps the selected thumbnail in view after a swipe or a jump.
        mThumbRecyclerView.scrollToPosition(index);
    }

    private void updateThumbContainer() {
        // Example: 1 video hides the strip even when not collapsed; 3 videos show it unless the
        // user collapsed it.
        boolean shown = source.getVideos().size() > 1 && !thumbsCollapsed;
        mThumbContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void bindLike(UgcVideoInfo video) {
        tvLike.setText(StringUtils.formatCount(video.likeCount));
        // Only liked == 1 counts as liked; any other value shows the plain state.
        tvLike.setSelected(video.liked == 1);
    }

    private UgcVideoInfo currentVideo() {
        ArrayList<UgcVideoInfo> videos = source.getVideos();
        int index = mViewPager.getCurrentItem();
        // Returns null when the pager's item is past the end, as with an empty list where item 0
        // does not exist; every caller treats null as nothing to act on.
        return index < videos.size() ? videos.get(index) : null;
    }

    /**
     * Guests and signed-out users have to sign in first, as on the main tabs.
     */
    private boolean needsSignIn() {
        // A member id of 0 means no member is signed in.
        return AccountManager.getInstance().isGuest() || AccountManager.getInstance().getMid() == 0;
    }

    private boolean isOwnVideo(UgcVideoInfo video) {
        // The sign-in check keeps a signed-out user, whose mid is 0, from owning a video whose
        // member id is also 0.
        return video.member != null && !needsSignIn() && video.member.id == AccountManager.getInstance().getMid();
    }

    public void clickPublish(View view) {
        UgcVideoInfo video = currentVideo();
        if (video == null) {
            return;
        }
        if (needsSignIn()) {
            AuthActivity.start(getActivity());
            return;
        }
        // A follow-shot replies to the post: a review's pid, or the post's own id.
        long pid = video.pid > 0 ? video.pid : video.id;
        Intent intent = new Intent(getActivity(), VideoRecordActivity.class);
        intent.putExtra("key_pid", pid);
        intent.putExtra("key_from", from);
        // Started from the activity, so PlayDetailActivity.onActivityResult gets request 1004 and
        // adds the published video to this page.
        getActivity().startActivityForResult(intent, 1004);
    }

    public void clickBack(View view) {
        // Closes the whole player activity, not just this vertical page.
        getActivity().finish();
    }

    public void clickMember(View view) {
        UgcVideoInfo video = currentVideo();
        if (video != null && video.member != null) {
            UserActivity.start(getActivity(), video.member.id);
        }
    }

    public void clickLike(View view) {
        // A tap toggles: it likes, or takes an existing like back.
        toggleLike(currentVideo(), false);
    }

    /**
     * A double tap in the player of this page likes the video shown; it never takes a like back.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(WrapPositionEvent event) {
        // Every wrapper fragment gets the same event, so each one only acts when the event came
        // from a player on its own vertical page.
        if (event.wrapPosition == wrapPosition) {
            toggleLike(currentVideo(), true);
        }
    }

    /**
     * Likes the video, or takes the like back unless likeOnly. The count changes when the server
     * has accepted it.
     */
    private void toggleLike(final UgcVideoInfo video, boolean likeOnly) {
        if (video == null || liking) {
            return;
        }
        if (needsSignIn()) {
            AuthActivity.start(getActivity());
            return;
        }
        // The request goes the other way from the current state: liked == 1 leads to an unlike.
        final boolean like = video.liked != 1;
        if (!like && likeOnly) {
            return;
        }

        Observable<PlaceholderJson> call;
        // A pid above 0 marks a review, which has its own like endpoints; a post uses the post
        // ones.
        if (video.pid > 0) {
            call = like ? api.likeReview(video.id, from) : api.cancelLikeReview(video.id, from);
        } else {
            call = like ? api.likePost(video.id, from) : api.cancelLikePost(video.id, from);
        }
        liking = true;
        call.subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PlaceholderJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        liking = false;
                        ToastUtils.showError(e);
                    }

                    @Override
                    public void onNext(PlaceholderJson json) {
                        liking = false;
                        video.liked = like ? 1 : 0;
                        // Math.max keeps the count from going below 0, as when unliking a video
                        // whose listed count is already 0.
                        video.likeCount = Math.max(0, video.likeCount + (like ? 1 : -1));

                        // The video object is compared, not its index: if the user swiped away
                        // meanwhile, the list entry is still updated but the overlay is left
                        // alone.
                        if (getView() != null && video == currentVideo()) {
                            bindLike(video);
                            if (like) {
                                lottieLikeAnim.setVisibility(View.VISIBLE);
                                lottieLikeAnim.playAnimation();
                            }
                        }
                        // Posted even when the view is gone, so other screens holding this video
                        // can update their like state.
                        EventBus.getDefault().post(new LikeChangedEvent(video, like));
                    }
                });
    }

    public void clickShare(TextView view) {
        final UgcVideoInfo video = currentVideo();
        if (video == null) {
            return;
        }
        // Only the author may delete, so only the author's sheet has the last entry.
        String[] items = isOwnVideo(video) ? OWN_SHARE_ITEMS : SHARE_ITEMS;
        new AlertDialog.Builder(getActivity())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dialog indices 0 to 4 become ShareHandler platforms 1 to 5, e.g. index 2
                        // shares to platform 3.
                        if (which < 5) {
                            shareVideo(which + 1, video);
                        } else if (which == 5) {
                            ((PlayDetailActivity) getActivity()).downloadVideo(video.videoInfo.url);
                        } else {
                            // Only reachable from OWN_SHARE_ITEMS, whose seventh entry is the
                            // delete item.
                            confirmDelete(video);
                        }
                    }
                })
                .show();
    }

    /**
     * Fetches the share text for the video, then hands it to ShareHandler for the platform.
     */
    private void shareVideo(final int platform, final UgcVideoInfo video) {
        // The same pid rule as for likes picks the review or the post endpoint.
        Observable<UgcVideoShareJson> call = video.pid > 0
                ? api.fetchReviewShareText(video.id, from) : api.fetchPostShareText(video.id, from);
        call.subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<UgcVideoShareJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showError(e);
                    }

                    @Override
                    public void onNext(UgcVideoShareJson json) {
                        // The activity may be gone by the time the reply arrives; the share then
                        // does nothing.
                        if (getActivity() == null) {
                            return;
                        }
                        // A reply with no shareTxt passes a null title and description on to the
                        // share item.
                        String title = json.shareTxt == null ? null : json.shareTxt.title;
                        String desc = json.shareTxt == null ? null : json.shareTxt.desp;
                        // The thumbnail is the cover the page already loaded, from the image cache.
                        File cover = video.img != null && video.img.id > 0 ? ImageCacheHelper.getCachedFile(ImageRequest.fromUri(
                                ApiHelper.getFileUrl("/img/view/id/" + video.img.id + "/sz/360"))) : null;
                        // The share page is the post's, also for a follow-shot.
                        TextShareItem item = new TextShareItem(title, desc, ApiHelper.getVideoUrl(video.pid > 0 ? video.pid : video.id),
                                cover != null ? cover.getPath() : null);
                        // platform is the 1 to 5 value worked out in clickShare.
                        ShareHandler.getInstance().share(platform, getActivity(), item);
                    }
                });
    }

    private void confirmDelete(final UgcVideoInfo video) {
        DialogHelper dialog = DialogHelper.create(
                getContext(),
                "提示",
                "确认删除视频？",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button deletes; the negative one and dismissing leave
                        // the video.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deleteVideo(video);
                        }
                    }
                }
        );
        dialog.setNegativeButton("取消");
        dialog.setPositiveButton("删除");
        dialog.show();
    }

    /**
     * Deleting a post closes the player, since its reviews go with it; a deleted review only
     * leaves this page.
     */
    private void deleteVideo(final UgcVideoInfo video) {
        // pid above 0 selects the review endpoint, otherwise the post one.
        Observable<PlaceholderJson> call = video.pid > 0 ? api.deleteReview(video.id) : api.deletePost(video.id);
        call.subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<PlaceholderJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showError(e);
                    }

                    @Override
                    public void onNext(PlaceholderJson json) {
                        ToastUtils.show("删除成功");
                        // Posted before the page changes, so other screens drop the video even
                        // when this activity finishes right after.
                        EventBus.getDefault().post(new VideoDeletedEvent(video));

                        // Example: deleting the post always finishes; deleting a review that is
                        // the only listed video finishes too, since nothing would be left to show.
                        if (video.pid == 0 || source.getVideos().size() <= 1) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        } else {
                            // removeVideo gives the index to show next; a negative value falls
                            // back to the pager's current item, which showPages clamps.
                            int next = source.removeVideo(video);
                            if (getView() != null) {
                                showPages(next >= 0 ? next : mViewPager.getCurrentItem());
                            }
                        }
                    }
                });
    }

    public void clickRecyclerBottomView(View view) {
        // Only the strip hides; recyclerBottomView stays, so the next tap can bring the strip
        // back.
        thumbsCollapsed = !thumbsCollapsed;
        updateThumbContainer();
    }

    public void clickFollow(View view) {
        UgcVideoInfo video = currentVideo();
        if (video == null || video.member == null) {
            return;
        }
        if (needsSignIn()) {
            AuthActivity.start(getActivity());
            return;
        }
        // Captured before the call, so the callback updates the author that was followed, whatever
        // video is shown by then.
        final long mid = video.member.id;
        AttentionManager.getInstance().addAttention(mid, new AttentionManager.AttentionCallback() {
            @Override
            public void onSuccess() {
                ToastUtils.show("关注成功");
                // Every video of this author on the page now shows them as followed.
                for (UgcVideoInfo info : source.getVideos()) {
                    if (info.member != null && info.member.id == mid) {
                        info.member.followStatus = 1;
                    }
                }
                if (getView() != null) {
                    // Rebinding the shown video hides its follow button when it is by the author
                    // just followed.
                    bindVideo(mViewPager.getCurrentItem());
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                ToastUtils.show(throwable);
            }
        });
    }

    /**
     * Shows the whole music name, which the label may cut off.
     */
    public void clickMusic(View view) {
        UgcVideoInfo video = currentVideo();
        if (video != null && video.music != null && !TextUtils.isEmpty(video.music.musicName)) {
            ToastUtils.show("背景音乐：" + video.music.musicName);
        } else {
            ToastUtils.show("原声");
        }
    }

    /**
     * The PlayFragments of this page, one per video. A page keeps its fragment while its video is
     * listed, so loading the reviews around the video shown does not restart it.
     */
    class VideoAdapter extends FragmentPagerAdapter {

        VideoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment with this item id exists yet,
            // so wrapPosition is the one at creation time; later changes reach the player through
            // setWrapPosition.
            return PlayFragment.newInstance(source.getVideos().get(position), wrapPosition, videoId, from);
        }

        @Override
        public int getCount() {
            return source.getVideos().size();
        }

        @Override
        public long getItemId(int position) {
            // FragmentPagerAdapter tags its fragments by item id, so using the video's id instead
            // of the position lets a fragment stay with its video when the list shifts.
            return itemIdOf(source.getVideos().get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // PlayFragment keeps its video in its arguments.
            UgcVideoInfo video = ((Fragment) object).getArguments().getParcelable("key_video_info");
            ArrayList<UgcVideoInfo> videos = source.getVideos();
            for (int i = 0; i < videos.size(); i++) {
                // Matching by id gives the video's new index, so a page moved by an insert keeps
                // its player instead of being rebuilt.
                if (itemIdOf(videos.get(i)) == itemIdOf(video)) {
                    return i;
                }
            }
            // A video no longer in the list, such as a deleted review, has its page removed from
            // the pager.
            return PagerAdapter.POSITION_NONE;
        }

        /**
         * Reviews get negative ids, so a review never shares a fragment tag with a post of the
         * same number.
         */
        private long itemIdOf(UgcVideoInfo video) {
            // Example: a review with id 5 gets item id -5, while a post with id 5 keeps 5.
            return video.pid > 0 ? -video.id : video.id;
        }
    }

    /**
     * Posted by PlayFragment on a double tap; wrapPosition is the vertical page of the player.
     */
    public static class WrapPositionEvent {
        public int wrapPosition;

        public WrapPositionEvent(int wrapPosition) {
            this.wrapPosition = wrapPosition;
        }
    }

    /**
     * Posted after a like or unlike was accepted.
     */
    public static class LikeChangedEvent {
        public UgcVideoInfo video;
        public boolean liked;

        public LikeChangedEvent(UgcVideoInfo video, boolean liked) {
            this.video = video;
            this.liked = liked;
        }
    }

    /**
     * Posted after the user deleted their own post or review.
     */
    public static class VideoDeletedEvent {
        public UgcVideoInfo video;

        public VideoDeletedEvent(UgcVideoInfo video) {
            this.video = video;
        }
    }
}
