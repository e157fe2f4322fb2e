/*
 * Shows a three-column grid of the videos a user liked, held by a UserUgcVideoList model that
 * setUserId creates. Loads start from initListeners, which forces one, and from onResume, which is
 * limited to one every 100 s unless needsRefresh is set. The model answers through onDownResult
 * for a reload and through onUpResult for a further page. Sign-in and like-change events only set
 * needsRefresh, so their reload happens on the next onResume.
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
import cn.galbelor.genpai.network.exception.RequestException;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.ui.auth.AuthActivity;
import cn.galbelor.genpai.ui.my.video.UgcVideoList;
import cn.galbelor.genpai.ui.my.video.UserUgcVideoList;
import cn.galbelor.genpai.ui.playdetail.HorizontalWrapperFragment;
import cn.galbelor.genpai.ui.playdetail.PlayDetailActivity;
import cn.galbelor.genpai.ui.playdetail.feed.VideoFeed;
import cn.galbelor.genpai.ui.widget.EmptyStateView;
import cn.galbelor.genpai.ui.widget.xcrecyclerview.RecyclerViewWrapper;
import cn.galbelor.genpai.util.DensityUtil;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UgcVideoMyLikeFragment extends BaseFragment implements VideoFeed.LoadUpCallback, VideoFeed.LoadDownCallback {
    private static final String TAG = UgcVideoMyLikeFragment.class.getSimpleName();
    private RecyclerViewWrapper recyclerViewWrapper;
    private LikeVideoAdapter videoAdapter;
    private UgcVideoList likeModel;
    private boolean needsRefresh;

    @BindView(R.id.empty_view)
    public EmptyStateView emptyView;
    /**
     * Start time of the last reload; while needsRefresh is false, further loads are skipped for
     * 100 000 ms after it.
     */
    private long lastLoadTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_create_ugc_layout, null);
        recyclerViewWrapper = (RecyclerViewWrapper) view.findViewById(R.id.recyclerViewWrapper);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setupRecyclerView();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.loadVideos();
    }

    private void loadVideos() {
        //避免过于频繁加载，距上次加载不足100秒且无需刷新时跳过
        if (likeModel != null && (((System.currentTimeMillis() - lastLoadTime) >= 1000 * 100) || needsRefresh)) {
            // With the last load at 0, a resume at 60 000 ms does nothing and one at 100 000 ms
            // reloads. needsRefresh is cleared as soon as the request is sent, not when it
            // succeeds, so a failed reload waits out the window.
            lastLoadTime = System.currentTimeMillis();
            likeModel.loadDown(this);
            needsRefresh = false;
        }
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = recyclerViewWrapper.getRecyclerView();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity().getApplicationContext(),
                3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        ArrayList<UgcVideoInfo> videos = (likeModel == null) ? new ArrayList<UgcVideoInfo>() : likeModel.getVideos();
        videoAdapter = new LikeVideoAdapter(R.layout.view_item_ugcvideo_member, videos);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, DensityUtil.dp2px(7.0F), true));
        recyclerView.setAdapter(videoAdapter);

        UserActivity userActivity = (UserActivity) getActivity();
        // The list gets a 42 dp bottom margin only when mid is exactly 0.
        if (userActivity.getMid() == 0) {
            FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) recyclerViewWrapper.getLayoutParams();
            frameParams.setMargins(frameParams.leftMargin, frameParams.topMargin, frameParams.rightMargin, DensityUtil.dp2px(42.0F));
        }
        videoAdapter.bindToRecyclerView(recyclerView);
        videoAdapter.setUpFetchEnable(false);
        videoAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Calls loadUp without checking hasDown; paging is off until onDownResult enables
                // it from hasDown.
                likeModel.loadUp(UgcVideoMyLikeFragment.this);
            }
        });
        videoAdapter.setEnableLoadMore(false);

    }

    @Override
    public void onUpResult(boolean hasNew, Throwable error) {
        if (hasNew) {
            videoAdapter.loadMoreComplete();
            ArrayList<UgcVideoInfo> videos = likeModel.getVideos();
            videoAdapter.setNewData(videos);
            boolean hasMore = likeModel.hasDown();
            videoAdapter.setEnableLoadMore(hasMore);
        } else {
            videoAdapter.loadMoreFail();
        }
    }

    @Override
    public void onDownResult(boolean hasNew, Throwable error) {
        if (videoAdapter != null) {
            ArrayList<UgcVideoInfo> videos = likeModel.getVideos();
            videoAdapter.setNewData(videos);
            videoAdapter.setEnableLoadMore(likeModel.hasDown());

            if (hasNew) {
                videoAdapter.setUpFetching(false);
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
            } else {

                // The empty view is shown only when the reload failed with a RequestException; an
                // empty result without such an error leaves it as it was.
                if (error instanceof RequestException) {
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                videoAdapter.setUpFetching(false);
            }

            // The badge shows the model's total alone; setTitleWithCount skips negative totals.
            setTitleWithCount(likeModel.getTotal());
        }
    }

    private void setTitleWithCount(int count) {
        // An answer that comes after the page is gone has no activity to show it.
        if (count >= 0 && getActivity() != null) {
            ((UserActivity) getActivity()).setTabBadge("喜欢", count);
        }
    }

    public void setUserId(long mUserId) {
        likeModel = new UserUgcVideoList(mUserId);
    }

    @Override
    public void initListeners() {
        super.initListeners();
        needsRefresh = true;
        loadVideos();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthActivity.AuthResultEvent event) {
        this.setUserId(event.userId);
        this.needsRefresh = true;
        Log.i(TAG, "receive AuthSuccessEvent event in ugcLike");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HorizontalWrapperFragment.LikeChangedEvent event) {
        this.needsRefresh = true;
        Log.i(TAG, "receive LikeVideoChangeEvent event in ugcLike");
    }

    class LikeVideoAdapter extends BaseQuickAdapter<UgcVideoInfo, UserCreateHolder> {
        private boolean draftItemVisible = true;

        @Override
        protected void convert(UserCreateHolder helper, UgcVideoInfo item) {
            this.bindItem(helper, item);
        }

        public LikeVideoAdapter(int layoutResId, List<UgcVideoInfo> data) {
            super(layoutResId, data);
        }

        protected void bindItem(UserCreateHolder holder, final UgcVideoInfo item) {
            // There is no placeholder tile, so the adapter position is used unchanged as the video
            // index for the detail page.
            final int realPosition = holder.getAdapterPosition();
            // 绑值
            holder.setSelected(false);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PlayDetailActivity.startForResult(getActivity(), likeModel, realPosition, 1001, "user");
                }
            });
            holder.bind(item);
        }


    }
}
