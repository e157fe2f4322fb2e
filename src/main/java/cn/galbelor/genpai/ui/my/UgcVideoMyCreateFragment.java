/*
 * Shows a three-column grid of a user's videos from a MyUgcVideoList model. When
 * UserActivity.getMid() is not positive, local drafts are loaded first, so one leading tile can
 * stand for all of them. loadVideos reads drafts from DraftStore on the main thread, stores them
 * in draftList, then asks the model to reload. The model answers through onDownResult, and through
 * onUpResult when paging. draftList is shared with the adapter, which uses it to decide whether a
 * placeholder tile sits at position 0 and to shift click indexes. setUserId has to run before
 * onViewCreated for the first load to start. EventBus events about drafts, publishing, deletion
 * and sign-in force a reload.
 */
package cn.galbelor.genpai.ui.my;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.BindView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.my.draft.DraftActivity;
import cn.galbelor.genpai.ui.my.video.MyUgcVideoList;
import cn.galbelor.genpai.ui.playdetail.HorizontalWrapperFragment;
import cn.galbelor.genpai.ui.playdetail.PlayDetailActivity;
import cn.galbelor.genpai.ui.playdetail.feed.VideoFeed;
import cn.galbelor.genpai.ui.videomaker.VideoProcessActivity;
import cn.galbelor.genpai.ui.videomaker.draft.DraftStore;
import cn.galbelor.genpai.ui.videomaker.draft.VideoDraft;
import cn.galbelor.genpai.ui.widget.EmptyStateView;
import cn.galbelor.genpai.ui.widget.xcrecyclerview.RecyclerViewWrapper;
import cn.galbelor.genpai.util.DensityUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import rx.Subscriber;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UgcVideoMyCreateFragment extends BaseFragment implements VideoFeed.LoadUpCallback, VideoFeed.LoadDownCallback {
    private static final String TAG = UgcVideoMyCreateFragment.class.getSimpleName();
    private RecyclerViewWrapper recyclerViewWrapper;

    @BindView(R.id.empty_view)
    public EmptyStateView emptyView;

    private CreateVideoAdapter videoAdapter;
    DraftStore draftStore = new DraftStore();
    /**
     * Drafts from the last successful listing; the list is replaced as a whole on each listing
     * rather than edited, and the adapter reads it through getDraftCount.
     */
    ArrayList<VideoDraft> draftList = new ArrayList<>();
    private MyUgcVideoList createModel;
    /**
     * Start time of the last draft-and-video load in the non-positive mid branch; it is set when
     * the load starts, not when it finishes.
     */
    private long lastLoadTime = 0;
    /**
     * Lets the next loadVideos call past the 10 s throttle; it is cleared only after a draft
     * listing arrives.
     */
    boolean needsRefresh;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_create_ugc_layout, null);
        recyclerViewWrapper = (RecyclerViewWrapper) view.findViewById(R.id.recyclerViewWrapper);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupRecyclerView();
        // Setting needsRefresh first makes this initial load run whatever lastLoadTime holds.
        needsRefresh = true;
        loadVideos();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void loadVideos() {
        // Nothing is loaded until setUserId has created the model and the fragment is attached.
        // With a positive mid the videos reload at once, with no draft lookup and no throttle.
        if (createModel != null && getActivity() != null) {
            UserActivity userActivity = (UserActivity) getActivity();
            if (userActivity.getMid() > 0) {
                createModel.loadDown(this);
            } else {
                //载入草稿视频，加载完成后加载其他视频
                if (((System.currentTimeMillis() - lastLoadTime) >= 10 * 1000) || needsRefresh) {
                    // The window is 10 000 ms from the last start: a call at 4 000 ms with
                    // needsRefresh false does nothing, and a call at 10 000 ms loads. The stamp is
                    // taken before the async listing, so a second call within 10 s is skipped
                    // unless needsRefresh is still set.
                    lastLoadTime = System.currentTimeMillis();
                    // On an error the videos are still requested, with the drafts as they were, and
                    // needsRefresh stays set; the next call retries without waiting for the 10 s
                    // window.
                    draftStore.listDrafts().observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<VideoDraft>>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            createModel.loadDown(UgcVideoMyCreateFragment.this);
                        }

                        @Override
                        public void onNext(ArrayList<VideoDraft> videoDrafts) {
                            onDataLoaded(videoDrafts);
                        }

                        // Drafts are stored before loadDown so the video callbacks see the new
                        // draft count when they place the draft tile and set the badge.
                        public void onDataLoaded(ArrayList<VideoDraft> drafts) {
                            //加载完成草稿数据后
                            draftList = drafts;
                            createModel.loadDown(UgcVideoMyCreateFragment.this);
                            needsRefresh = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the grid once per view. The adapter starts with the model's list, or with an empty
     * list when no model exists yet. Paging stays off until onDownResult turns it on according to
     * hasDown.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = recyclerViewWrapper.getRecyclerView();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(),
                3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        ArrayList<UgcVideoInfo> videos = (createModel == null) ? new ArrayList<UgcVideoInfo>() : createModel.getVideos();
        videoAdapter = new CreateVideoAdapter(R.layout.view_item_ugcvideo_member, videos);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DensityUtil.dp2px(7.0F), true));
        recyclerView.setAdapter(videoAdapter);

        UserActivity userActivity = (UserActivity) getActivity();
        if (userActivity.getMid() > 0) {
            // With a positive mid the draft tile is switched off, so setNewData and bindItem never
            // add a tile or shift positions for drafts.
            videoAdapter.setShowDraftItem(false);
        } else {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) recyclerViewWrapper.getLayoutParams();
            // Otherwise the list gets a 42 dp bottom margin.
            frameParams.setMargins(frameParams.leftMargin, frameParams.topMargin, frameParams.rightMargin, DensityUtil.dp2px(42.0F));
        }
        videoAdapter.bindToRecyclerView(recyclerView);
        videoAdapter.setUpFetchEnable(false);
        videoAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Asks for more only while the model reports hasDown.
                if (createModel.hasDown()) {
                    createModel.loadUp(UgcVideoMyCreateFragment.this);
                }
            }
        });
        videoAdapter.setEnableLoadMore(false);
    }

    /**
     * Result of a paging request. With no new page but some drafts, the grid is refreshed and
     * paging stops instead of showing a failure; with neither, the footer shows a load failure.
     * When drafts exist, the badge and the empty view are also updated here.
     */
    @Override
    public void onUpResult(boolean hasNew, Throwable error) {
        if (hasNew) {
            videoAdapter.loadMoreComplete();
            ArrayList<UgcVideoInfo> videos = createModel.getVideos();
            videoAdapter.setNewData(videos);
            boolean hasMore = createModel.hasDown();
            videoAdapter.setEnableLoadMore(hasMore);
        } else {
            if (draftList.size() > 0) {
                videoAdapter.loadMoreComplete();
                ArrayList<UgcVideoInfo> videos = createModel.getVideos();
                videoAdapter.setNewData(videos);
                videoAdapter.setEnableLoadMore(false);
            } else {
                videoAdapter.loadMoreFail();
            }
        }
        if (draftList.size() > 0) {
            setTitleWithCount(createModel.getTotal() + draftList.size());
            emptyView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDownResult(boolean hasNew, Throwable error) {
        if (videoAdapter != null) {
            ArrayList<UgcVideoInfo> videos = createModel.getVideos();
            videoAdapter.setNewData(videos);
            videoAdapter.setEnableLoadMore(createModel.hasDown());

            if (hasNew) {
                videoAdapter.setUpFetching(false);
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {

                videoAdapter.setUpFetching(false);
                if (emptyView != null && draftList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
            setTitleWithCount(createModel.getTotal() + draftList.size());
        }
    }

    /**
     * Negative counts are never shown.
     */
    private void setTitleWithCount(int count) {
        // An answer that comes after the page is gone has no activity to show it.
        if (count >= 0 && getActivity() != null) {
            ((UserActivity) getActivity()).setTabBadge("作品", count);
        }
    }

    /**
     * Replaces the model for this user id; the grid picks up the new model's list only on the next
     * setNewData.
     */
    public void setUserId(long mUserId) {
        createModel = new MyUgcVideoList(mUserId);
    }

    /**
     * Each handler below runs on the main thread and goes through reloadOnEvent, which skips the
     * 10 s throttle.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoProcessActivity.SaveDraftSuccessEvent event){
        //保存草稿成功
        this.reloadOnEvent();
        Log.i(TAG, "receive SaveDraftSuccessEvent event in ugcCreate");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoProcessActivity.PublishVideoSuccessEvent event){
        //发布视频成功
        this.reloadOnEvent();
        Log.i(TAG, "receive PublishVideoSuccessEvent event in ugcCreate");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DraftActivity.BackEvent event){
        this.reloadOnEvent();
        Log.i(TAG, "receive DraftChangeEvent event in ugcCreate");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthActivity.AuthResultEvent event){
        // Sign-in swaps in a model for the new user id before reloading, so the reload asks that
        // model.
        this.setUserId(event.userId);
        this.reloadOnEvent();
        Log.i(TAG, "receive DraftChangeEvent event in ugcCreate");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HorizontalWrapperFragment.VideoDeletedEvent event){
        this.reloadOnEvent();
        Log.i(TAG, "receive DeleteVideoSuccessEvent event in ugcCreate");
    }

    private void reloadOnEvent(){
        // Setting needsRefresh before loadVideos makes the reload run even inside the 10 s window.
        this.needsRefresh = true;
        this.loadVideos();
    }

    /**
     * Grid adapter whose first tile may be a placeholder standing for all drafts, with the real
     * videos after it.
     */
    class CreateVideoAdapter extends BaseQuickAdapter<UgcVideoInfo, UserCreateHolder> {
        private boolean showDraftItem = true;    //只有自己才有：“待发布视频”订阅视频Item可见属性

        @Override
        protected void convert(UserCreateHolder userCreateHolder, UgcVideoInfo ugcVideoInfo) {
            bindItem(userCreateHolder, ugcVideoInfo);
        }

        public CreateVideoAdapter(int layoutResId, List<UgcVideoInfo> data) {
            super(layoutResId, data);
        }

        //自己才有
        @Override
        public void setNewData(List<UgcVideoInfo> data) {
            // Inserts a blank UgcVideoInfo at index 0 of the list it is given, so position 0
            // becomes the draft tile and bindItem shifts every later position by one.
            if (this.getDraftCount() > 0 && showDraftItem) {
                data.add(0, new UgcVideoInfo());
            }
            super.setNewData(data);
        }

        protected void bindItem(UserCreateHolder holder, final UgcVideoInfo item) {
            // 计算原始 position
            int initOffset = 0;
            //如果待发布视频不为空，重新计算偏移量
            if (this.getDraftCount() > 0 && showDraftItem) {
                initOffset = 1;
            }
            boolean draftIsOn = initOffset != 0;
            // The position is read at bind time and captured by the click listener below.
            final int realPosition = holder.getAdapterPosition();
            // 绑值
            if (draftIsOn && realPosition == 0) {
                // The draft tile shows the first draft's cover with the draft count and opens the
                // draft list when tapped.
                holder.setSelected(true);
                // getDraftCount() > 0 guarantees draftList has an element 0 here.
                holder.showDraftCount(draftList.get(0).coverPath, this.getDraftCount());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DraftActivity.start(getActivity());
                    }
                });
            } else {
                holder.setSelected(false);
                holder.bind(item);
                // Maps the tile back to the model's index: with the draft tile on, adapter
                // position 4 becomes video index 3; without it the two match.
                final int videoIndex = draftIsOn ? realPosition - 1: realPosition;
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PlayDetailActivity.startForResult(getActivity(), createModel, videoIndex, 1001, "user");
                    }
                });
            }
        }

        public void setShowDraftItem(boolean visible){
            this.showDraftItem = visible;
        }

        //获取草稿总数
        public int getDraftCount(){
            // Reads the fragment's draftList directly, so a new draft listing changes this count
            // before any rebind.
            return draftList.size();
        }

    }
}
