/*
 * Provides a hidden-by-default overlay where the user types a keyword and browses paged music
 * search results in a list. Every text change starts a fresh search from offset 0, while the
 * list's load-more callback requests the next page using the offset the server returned. Results
 * accumulate in musicItems, which the adapter shares, so each page is appended and the adapter
 * notified. Play and pick events from the adapter, as well as show and hide, are forwarded to a
 * single MusicSelectListener.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicSearchJson;
import cn.galbelor.genpai.ui.widget.EmptyStateView;
import cn.galbelor.genpai.util.ImagePickHelper;
import cn.galbelor.genpai.util.ToastUtils;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import rx.Subscriber;
import rx.Subscription;

import java.util.ArrayList;

public class MusicSearchPanel extends FrameLayout implements MusicAdapter.OnMusicSelectListener {

    private Context context;

    private View cancelView;
    private View clearView;
    private UltimateRecyclerView musicList;
    private EmptyStateView emptyView;

    private EditText searchInput;

    /**
     * Same list instance is handed to the adapter, so it must be mutated in place (clear, addAll)
     * rather than replaced.
     */
    private ArrayList<UgcVideoMusicJson> musicItems = new ArrayList<UgcVideoMusicJson>();
    private MusicAdapter adapter;

    private boolean hasMore;
    /**
     * Paging cursor taken from the last response; reset to 0 for every new search.
     */
    private long offset;
    /**
     * Trimmed text of the input; search sends no request while it is null or empty.
     */
    private String keyword;

    /**
     * Kept so a new search or reset can unsubscribe the previous request, preventing stale results
     * from being appended to a fresh list.
     */
    private Subscription searchSubscription;
    private UgcVideoApi api = new UgcVideoApi();

    private MusicSelectListener listener;
    private FrameLayout emptyContainer;

    public MusicSearchPanel(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;

        LayoutInflater.from(this.context).inflate(R.layout.view_panel_select_music, this);

        cancelView = findViewById(R.id.vCancel);
        cancelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                // The cast requires the panel to be created with an Activity context.
                ImagePickHelper.hideSoftInput((Activity) getContext());
            }
        });

        clearView = findViewById(R.id.ivClear);
        clearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the text watcher with empty text, which resets the
                // results and hides this button.
                searchInput.setText(null);
            }
        });

        searchInput = (EditText) findViewById(R.id.etInput);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = searchInput.getText().toString();
                keyword = text.trim();
                // The emptiness check uses the untrimmed text, so whitespace-only input shows the
                // clear button and calls search(true), which resets the list but sends no request
                // because keyword is empty.
                if (TextUtils.isEmpty(text)) {
                    resetSearch();
                    clearView.setVisibility(INVISIBLE);
                } else {
                    search(true);
                    clearView.setVisibility(VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        musicList = (UltimateRecyclerView) findViewById(R.id.ultimateRecyclerView);
        emptyContainer = (FrameLayout) findViewById(R.id.flEmptyContainer);

        setupRecyclerView();

        // Starts hidden; show must be called to display it.
        setVisibility(GONE);
    }

    private void setupRecyclerView() {
        adapter = new MusicAdapter(getContext(), musicItems, this, -1, null);

        RecyclerView.LayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        musicList.setLayoutManager(linearLayoutManager);

        musicList.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                // Continues the current keyword from the stored offset and appends to the existing
                // items.
                search(false);
            }
        });

        musicList.setEmptyView(R.layout.common_empty_view, UltimateRecyclerView.EMPTY_CLEAR_ALL, UltimateRecyclerView.EMPTY_CLEAR_ALL);
        musicList.setLoadMoreView(new MusicLoadMoreView(getContext()));

        musicList.setAdapter(adapter);

        // musicItems is always empty at this point, so load more starts disabled until a response
        // reports more pages.
        if (musicItems.size() == 0 || !hasMore) musicList.disableLoadmore();

        emptyView = new EmptyStateView(getContext(), new EmptyStateView.EmptyStateRetryListener() {
            @Override
            public void onRetry() {
                // Retry restarts the current keyword from offset 0.
                search(true);
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        emptyContainer.addView(emptyView, params);


        musicList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Hides the keyboard as soon as the user starts dragging the list.
                    ImagePickHelper.hideSoftInput((Activity) getContext());
                }
            }
        });

    }

    public void setListener(MusicSelectListener listener) {
        this.listener = listener;
    }

    protected void show() {
        setVisibility(View.VISIBLE);
        ImagePickHelper.showSoftInput(searchInput, getContext());
        if (listener != null) listener.onShown();
    }

    public void hide() {
        setVisibility(View.GONE);
        // Clears results and cancels any request before the text is cleared, and clearing the text
        // fires the watcher, which resets once more.
        resetSearch();
        keyword = null;
        searchInput.setText(null);
        if (listener != null) listener.onHidden();
    }

    private void resetSearch() {
        offset = 0;
        hasMore = false;
        musicItems.clear();
        // Clears any playing or loading mark, since the items it referred to are removed.
        adapter.setPlayingState(-1, false);
        emptyView.setVisibility(View.GONE);
        if (searchSubscription != null) searchSubscription.unsubscribe();

        musicList.disableLoadmore();

    }

    private void search(boolean modeNew) {
        // A new search discards results and the pending request; a load-more call keeps both the
        // items and the offset.
        if (modeNew) resetSearch();
        if (!TextUtils.isEmpty(keyword)) {
            searchSubscription = api.searchMusic(keyword, offset).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoMusicSearchJson>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable e) {
                    ToastUtils.showError(e);
                    // The error state replaces the list only when nothing has loaded yet; a failed
                    // load-more leaves existing results visible with just the toast.
                    if (musicItems.size() == 0)
                        emptyView.showError(R.drawable.img_exception_network_error_in_musicselect, "列表加载失败");
                }

                @Override
                public void onNext(UgcVideoMusicSearchJson searchJson) {
                    handleSearchResult(searchJson);
                }


                public void handleSearchResult(UgcVideoMusicSearchJson searchJson) {
                    if (searchJson.musicList != null && searchJson.musicList.size() > 0) {
                        musicItems.addAll(searchJson.musicList);
                    }
                    // more == 1 enables paging; any other value ends it. If a response has more =
                    // 1 and offset = 20, the next loadMore requests offset 20.
                    hasMore = searchJson.more == 1;
                    offset = searchJson.offset;
                    if (hasMore) {
                        musicList.reenableLoadmore();
                    } else {
                        musicList.disableLoadmore();
                    }

                    // Notifies after the shared list changes so the adapter redraws both new and
                    // cleared items.
                    adapter.notifyDataSetChanged();
                    // An empty result after a successful request shows the empty state rather than
                    // a blank list.
                    if (musicItems.size() == 0) {
                        emptyView.showEmpty(R.drawable.img_search_music_empty, "没有搜到对应歌曲，正在添加哦");
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                }
            });
        }

    }


    public void updateMusicState(long musicId, boolean loading) {
        // Lets the owner update the row's playing or loading indicator once playback state
        // changes.
        adapter.setPlayingState(musicId, loading);
    }

    public boolean isPanelVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Playback is reported to the listener as onMusicPlay, while a pick is reported as
     * onMusicSelected.
     */
    @Override
    public void onMusicPlay(String url, long musicId) {
        if (listener != null) listener.onMusicPlay(url, musicId);
    }

    @Override
    public void onMusicPicked(UgcVideoMusicJson musicJson) {
        if (listener != null) listener.onMusicSelected(musicJson);
    }

    public interface MusicSelectListener {
        void onMusicSelected(UgcVideoMusicJson musicJson);

        void onMusicPlay(String url, long musicId);

        void onHidden();

        void onShown();
    }

}
