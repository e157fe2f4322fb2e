/*
 * Loads one category's music from UgcVideoApi.fetchMusicCategoryList page by page and appends each
 * page to musicList, a list the MusicAdapter shares. Each page's offset and more flag, stored in
 * handleMusicPage, decide whether the recycler's load-more stays on and what the next request
 * sends. An EmptyStateView laid over the list shows errors or an empty result, and its retry
 * starts again from offset 0. Play-state events update the adapter, and item play and pick calls
 * go to the host.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicHomeJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicJson;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.ui.widget.EmptyStateView;
import cn.galbelor.genpai.util.ToastUtils;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * one category's music list, a page of SelectBgmDetailActivity, paged with the server's offset.
 * The host must be SelectBgmDetailActivity, since play and pick calls are cast to it. The first
 * page loads when the view is first created.
 */
public class BgmCategoryFragment extends BaseFragment implements MusicAdapter.OnMusicSelectListener {

    private UltimateRecyclerView recyclerView;
    private EmptyStateView emptyView;
    private UgcVideoApi api = new UgcVideoApi();
    /**
     * cid comes from the arguments that newInstance sets, so the fragment must be created through
     * newInstance.
     */
    private long cid;
    private boolean hasMore;
    private long offset;
    /**
     * Kept in a field, so the pages already loaded survive when the view is destroyed and
     * recreated; only the views and adapter are rebuilt.
     */
    private ArrayList<UgcVideoMusicJson> musicList = new ArrayList<UgcVideoMusicJson>();
    private MusicAdapter adapter;
    /**
     * Only the latest request is kept here, and it is the one onDestroyView cancels.
     */
    private Subscription loadSubscription;

    public static BgmCategoryFragment newInstance(long categoryId) {
        Bundle args = new Bundle();
        args.putLong("key_cid", categoryId);
        BgmCategoryFragment fragment = new BgmCategoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cid = getArguments().getLong("key_cid");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the same views as the brief picker's list: rootView and ultimateRecyclerView
        View view = inflater.inflate(R.layout.fragment_music_list, null);
        recyclerView = (UltimateRecyclerView) view.findViewById(R.id.ultimateRecyclerView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // playingId marks the item already playing in the host.
        long playingId = ((SelectBgmDetailActivity) getActivity()).getPlayingId();
        // The adapter wraps this same list instance, so appends in handleMusicPage appear after
        // notifyDataSetChanged.
        adapter = new MusicAdapter(getContext(), musicList, this, playingId, null);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                // the offset the server returned with the last page
                loadMusic(offset);
            }
        });
        recyclerView.setEmptyView(R.layout.common_empty_view, UltimateRecyclerView.EMPTY_CLEAR_ALL, UltimateRecyclerView.EMPTY_CLEAR_ALL);
        recyclerView.setLoadMoreView(new MusicLoadMoreView(getContext()));
        recyclerView.setAdapter(adapter);
        // Load-more stays off until a page reports more; a recreated view that has items and
        // hasMore set leaves it on.
        if (musicList.size() == 0 || !hasMore) {
            recyclerView.disableLoadmore();
        }

        emptyView = new EmptyStateView(getContext(), new EmptyStateView.EmptyStateRetryListener() {
            @Override
            public void onRetry() {
                // Retry always restarts at offset 0, which the error view allows only while the
                // list is empty.
                loadMusic(0);
            }
        });

        FrameLayout rootView = (FrameLayout) view.findViewById(R.id.rootView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Added last, so it sits above the list and fills the whole root.
        rootView.addView(emptyView, params);

        // a view re-created by the pager keeps the pages already loaded.
        if (musicList.size() == 0) {
            loadMusic(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // a page arriving after this would touch the old views; an empty list reloads next time.
        if (loadSubscription != null) {
            loadSubscription.unsubscribe();
        }
    }

    /**
     * the parameter shadows the field; 0 requests the first page. Results are appended in
     * handleMusicPage.
     */
    private void loadMusic(long offset) {
        // Each call replaces the stored subscription.
        loadSubscription = api.fetchMusicCategoryList(cid, offset).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoMusicHomeJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                ToastUtils.showError(throwable);
                // the error view only replaces an empty list; with items shown the toast alone
                // reports it.
                if (musicList.size() == 0) {
                    emptyView.showError(R.drawable.ic_network_error, "断网了，加载不出列表啦");
                }
            }

            @Override
            public void onNext(UgcVideoMusicHomeJson musicHomeJson) {
                handleMusicPage(musicHomeJson);
            }
        });
    }

    /**
     * appends the page; more == 1 keeps paging on, and the returned offset is what the next
     * loadMore sends.
     */
    private void handleMusicPage(UgcVideoMusicHomeJson musicHomeJson) {
        // A null or empty page adds nothing, but hasMore and offset are still taken from it.
        if (musicHomeJson.musicList != null && musicHomeJson.musicList.size() > 0) {
            musicList.addAll(musicHomeJson.musicList);
        }
        // Any value other than 1 ends paging; for example more = 0 disables load-more.
        hasMore = musicHomeJson.more == 1;
        // The offset is the server's own value, not a local count; if a page returns offset 20,
        // the next loadMore sends 20.
        offset = musicHomeJson.offset;
        if (hasMore) {
            recyclerView.reenableLoadmore();
        } else {
            recyclerView.disableLoadmore();
        }
        adapter.notifyDataSetChanged();

        // The empty state depends on the whole list, so a later empty page after items were shown
        // only hides the overlay.
        if (musicList.size() == 0) {
            emptyView.showEmpty(R.drawable.img_exception_network_error_in_musicselect, "列表为空");
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * play states posted by SelectBgmDetailActivity.updateSelection while its search panel is
     * hidden; id -1 clears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicPlayState(MusicPlayState state) {
        // The id and loading flag are handed to the adapter, which marks the matching row.
        adapter.setPlayingState(state.getMusicId(), state.isLoading());
    }

    @Override
    public void onMusicPlay(String url, long musicId) {
        ((SelectBgmDetailActivity) getActivity()).togglePlay(url, musicId);
    }

    @Override
    public void onMusicPicked(UgcVideoMusicJson music) {
        ((SelectBgmDetailActivity) getActivity()).selectMusic(music);
    }
}
