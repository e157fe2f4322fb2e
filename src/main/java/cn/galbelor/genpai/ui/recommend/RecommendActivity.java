/*
 * Shows the shared recommend list from RecoVideoCacheManager as a two-column grid and keeps the
 * grid in step with it. After each fetch, return from the player, publish or delete, the activity
 * reads a fresh copy through getVideos, hands it to the adapter with setNewData, then shows or
 * hides the empty view. Fetches start from the two pull gestures and from the first sign-in
 * answer, and their results come back through ResultCallback. The RecommendFeed built in onCreate
 * goes with the tapped position to PlayDetailActivity, and the index the player returns decides
 * where the grid scrolls.
 */
package cn.galbelor.genpai.ui.recommend;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.MainActivity;
import cn.galbelor.genpai.ui.auth.AuthCallback;
import cn.galbelor.genpai.ui.my.GridSpacingItemDecoration;
import cn.galbelor.genpai.ui.my.UserCreateHolder;
import cn.galbelor.genpai.ui.playdetail.HorizontalWrapperFragment;
import cn.galbelor.genpai.ui.playdetail.PlayDetailActivity;
import cn.galbelor.genpai.ui.playdetail.feed.RecommendFeed;
import cn.galbelor.genpai.util.DensityUtil;
import cn.galbelor.genpai.util.ToastUtils;
import cn.galbelor.uilib.widget.swipyrefreshlayout.SwipyDirection;
import cn.galbelor.uilib.widget.swipyrefreshlayout.SwipyRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The home tab: the recommended videos from RecoVideoCacheManager in a grid. A pull from the top
 * fetches the newest page, a pull from the bottom the next one. A tap opens PlayDetailActivity on
 * a RecommendFeed, which pages through the same shared list. BaseActivity registers this activity
 * on the EventBus in onCreate and unregisters it in onDestroy.
 */
public class RecommendActivity extends BaseActivity {

    /**
     * Request code for PlayDetailActivity. onActivityResult acts on it only together with
     * RESULT_OK.
     */
    private static final int REQUEST_PLAY = 1002;

    private SwipyRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View emptyView;

    private RecommendAdapter adapter;
    /**
     * One feed for the life of the activity. Every player start gets it, and deleted videos are
     * removed through it.
     */
    private RecommendFeed feed;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_recommend;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        feed = new RecommendFeed();

        swipeRefreshLayout = (SwipyRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.tvEmpty);

        // Two columns of covers, 2 dp apart.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, DensityUtil.dp2px(2.0F), false));
        // The adapter holds its own copy of the list. Later changes in the cache reach the grid
        // only through the setNewData calls below.
        adapter = new RecommendAdapter(R.layout.view_item_ugcvideo_member, RecoVideoCacheManager.getInstance().getVideos());
        recyclerView.setAdapter(adapter);

        // BOTH lets the layout fire at either edge. The listener turns TOP into a refresh and
        // BOTTOM into the next page.
        swipeRefreshLayout.setDirection(SwipyDirection.BOTH);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnSwipeRefreshListener() {
            @Override
            public void onRefresh(SwipyDirection direction) {
                if (direction == SwipyDirection.TOP) {
                    refreshVideos();
                } else if (direction == SwipyDirection.BOTTOM) {
                    loadMoreVideos();
                }
            }
        });

        // The cached list shows at once; the newest page replaces it when it arrives. It is asked
        // for once the sign-in at the start has answered, so that it goes with the session's token.
        swipeRefreshLayout.setRefreshing(true);
        // The listener clears itself on its first answer, so it causes exactly one refresh. A
        // failed sign-in leads to a refresh just like a successful one.
        AccountManager.getInstance().setAuthListener(new AuthCallback() {
            @Override
            public void onAuthResult(boolean success, Throwable t) {
                AccountManager.getInstance().clearAuthListener();
                refreshVideos();
            }

            @Override
            public void onAuthStart() {

            }
        });
    }

    private void refreshVideos() {
        RecoVideoCacheManager.getInstance().requestRecommend(new RecoVideoCacheManager.ResultCallback() {
            @Override
            public void onResult(boolean success, Throwable error) {
                // Both outcomes stop the spinner that the pull, or onCreate, started.
                swipeRefreshLayout.setRefreshing(false);
                if (success) {
                    // The whole list is read back from the cache rather than the page, because a
                    // refresh replaces it.
                    adapter.setNewData(RecoVideoCacheManager.getInstance().getVideos());
                    // The newest page begins at position 0, so the grid jumps back to the top.
                    recyclerView.scrollToPosition(0);
                } else {
                    // On failure the grid keeps its old items. This includes the empty-page
                    // RequestException from the cache.
                    ToastUtils.showError(error);
                }
                updateEmptyView();
            }
        });
    }

    private void loadMoreVideos() {
        // Taken before the request, so it is the index where the appended videos begin. With 20
        // items and 10 new ones, the grid scrolls to position 20.
        final int oldCount = adapter.getItemCount();
        RecoVideoCacheManager.getInstance().requestMore(new RecoVideoCacheManager.ResultCallback() {
            @Override
            public void onResult(boolean success, Throwable error) {
                swipeRefreshLayout.setRefreshing(false);
                if (success) {
                    adapter.setNewData(RecoVideoCacheManager.getInstance().getVideos());
                    // Brings the first new video into view.
                    recyclerView.smoothScrollToPosition(oldCount);
                } else {
                    ToastUtils.showError(error);
                }
                updateEmptyView();
            }
        });
    }

    private void updateEmptyView() {
        // Shown only when the adapter has no items, so it stays hidden after a failed fetch that
        // kept older items.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The player may have refreshed or extended the shared list; the grid follows it and shows
        // the video the player was left on.
        if (requestCode == REQUEST_PLAY && resultCode == Activity.RESULT_OK) {
            adapter.setNewData(RecoVideoCacheManager.getInstance().getVideos());
            updateEmptyView();
            // The position the player ended on, or 0 when the extra is missing. An index at or
            // past the end of the reloaded list is ignored and the grid stays where it is.
            int index = data.getIntExtra("result_index", 0);
            if (index < adapter.getItemCount()) {
                recyclerView.scrollToPosition(index);
            }
        }
    }

    /**
     * A video just published from the record button goes first.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoPublishEvent event) {
        // prependVideo moves a video whose id is already listed to the front instead of adding it
        // twice.
        RecoVideoCacheManager.getInstance().prependVideo(event.video);
        adapter.setNewData(RecoVideoCacheManager.getInstance().getVideos());
        updateEmptyView();
        recyclerView.scrollToPosition(0);
    }

    /**
     * A video the user deleted in the player leaves the feed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(HorizontalWrapperFragment.VideoDeletedEvent event) {
        // The removal goes through the feed, not straight to the cache. The grid then reloads from
        // the cache to show the result.
        feed.removeRecommendation(event.video);
        adapter.setNewData(RecoVideoCacheManager.getInstance().getVideos());
        updateEmptyView();
    }

    /**
     * A tap on the home tab while it is shown.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MainActivity.ScrollToTopEvent event) {
        recyclerView.scrollToPosition(0);
    }

    /**
     * Carries the published video to the onEvent handler above, which puts it at the front of the
     * cache.
     */
    public static class VideoPublishEvent {
        public UgcVideoInfo video;

        public VideoPublishEvent(UgcVideoInfo video) {
            this.video = video;
        }
    }

    /**
     * Binds each video with UserCreateHolder and opens the player at the tapped position.
     */
    class RecommendAdapter extends BaseQuickAdapter<UgcVideoInfo, UserCreateHolder> {

        public RecommendAdapter(int layoutResId, List<UgcVideoInfo> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(final UserCreateHolder holder, UgcVideoInfo item) {
            // Holders are reused across rows, so the selected state is reset before each bind.
            holder.setSelected(false);
            holder.bind(item);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it is right after the list changed.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The position indexes the adapter's copy. That copy matches the shared
                        // list the feed pages through as long as setNewData has run since the
                        // cache last changed.
                        PlayDetailActivity.startForResult(RecommendActivity.this, feed, position, REQUEST_PLAY, "recommend");
                    }
                }
            });
        }
    }
}
