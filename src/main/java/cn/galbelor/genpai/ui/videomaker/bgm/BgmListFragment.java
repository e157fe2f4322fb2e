/*
 * Shows background music for one category id as a paged list, with a grid of category shortcuts as
 * its header, inside SelectBgmBriefActivity. newInstance packs the categories, the first page, the
 * paging state and the current pick into arguments. onCreate reads them back, and onViewCreated
 * builds the adapter, the load-more hook and the empty state over them. Each page fetched by
 * loadMusic goes through handleMusicHome, which appends items, moves the offset and turns
 * load-more on or off. Play and pick taps go to the host activity, play state comes back on the
 * event bus, and a pick made in SelectBgmDetailActivity is passed on as the host's result.
 */
package cn.galbelor.genpai.ui.videomaker.bgm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.api.UgcVideoApi;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicCategoryJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicHomeJson;
import cn.galbelor.genpai.background.netjson.UgcVideoMusicJson;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.ui.BaseFragment;
import cn.galbelor.genpai.ui.widget.EmptyStateView;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.util.DensityUtil;
import cn.galbelor.genpai.util.ToastUtils;

import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;

import rx.Subscriber;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BgmListFragment extends BaseFragment implements MusicAdapter.OnMusicSelectListener {

    private UltimateRecyclerView recyclerView;
    private EmptyStateView emptyView;
    private UgcVideoApi api = new UgcVideoApi();
    /**
     * every category, used both for the header grid and as the list handed to the detail screen.
     */
    private ArrayList<UgcVideoMusicCategoryJson> categories;
    /**
     * category id sent with every page request.
     */
    private long cid;
    /**
     * paging state: hasMore mirrors the last response's more flag, and offset is the cursor for
     * the next load-more request.
     */
    private boolean hasMore;
    private long offset;
    /**
     * shared with the adapter, which renders this list; here it is only appended to or cleared,
     * followed by notifyDataSetChanged.
     */
    private ArrayList<UgcVideoMusicJson> musicList = new ArrayList<UgcVideoMusicJson>();
    private MusicAdapter adapter;
    /**
     * null when no track was picked before; passed to the adapter.
     */
    private UgcVideoMusicJson selectedMusic;

    /**
     * selectedMusic is stored only when non-null, so when it is missing the key is absent and
     * getParcelable returns null in onCreate. musicList is a first page already fetched, and
     * hasMore and offset are the state to continue from.
     */
    public static BgmListFragment newInstance(ArrayList<UgcVideoMusicCategoryJson> categorys,
                                              UgcVideoMusicJson selectedMusic, long cid, ArrayList<UgcVideoMusicJson> musicList, boolean hasMore, long offset) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("key_category_list", categorys);
        if (selectedMusic != null) {
            args.putParcelable("key_select_music_json", selectedMusic);
        }
        args.putLong("key_cid", cid);
        args.putParcelableArrayList("key_init_music_json_list", musicList);
        args.putBoolean("key_more", hasMore);
        args.putLong("key_offset", offset);
        BgmListFragment fragment = new BgmListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        categories = arguments.getParcelableArrayList("key_category_list");
        cid = arguments.getLong("key_cid");
        hasMore = arguments.getBoolean("key_more");
        offset = arguments.getLong("key_offset");
        selectedMusic = arguments.getParcelable("key_select_music_json");

        ArrayList<UgcVideoMusicJson> list = arguments.getParcelableArrayList("key_init_music_json_list");
        // a null or empty first page leaves musicList empty, which disables load-more in
        // onViewCreated and lets refresh fetch from offset 0.
        if (list != null && list.size() > 0) {
            musicList.addAll(list);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list, null);
        recyclerView = (UltimateRecyclerView) view.findViewById(R.id.ultimateRecyclerView);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // the host must be SelectBgmBriefActivity; its current preview id lets the adapter mark
        // the playing row at once, before any play state event arrives.
        long playingId = ((SelectBgmBriefActivity) getActivity()).getPlayingId();
        adapter = new MusicAdapter(getContext(), musicList, this, playingId, selectedMusic);
        // the category grid is the adapter's header row, so it scrolls with the list.
        adapter.setCustomHeaderView(new CategoryGridView(getContext()));
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.setOnLoadMoreListener(new UltimateRecyclerView.OnLoadMoreListener() {
            @Override
            public void loadMore(int itemsCount, int maxLastVisiblePosition) {
                // uses the offset saved by the last handleMusicHome, so each load-more continues
                // where the previous page ended.
                loadMusic(offset);
            }
        });
        recyclerView.setEmptyView(R.layout.common_empty_view, UltimateRecyclerView.EMPTY_CLEAR_ALL, UltimateRecyclerView.EMPTY_CLEAR_ALL);
        recyclerView.setLoadMoreView(new MusicLoadMoreView(getContext()));
        recyclerView.setAdapter(adapter);
        // with no first page, or a first page marked as the last, the footer loader stays off
        // until handleMusicHome sees more == 1.
        if (musicList.size() == 0 || !hasMore) {
            recyclerView.disableLoadmore();
        }

        // retry only refetches when the list is still empty, since refresh(false) keeps existing
        // items.
        emptyView = new EmptyStateView(getContext(), new EmptyStateView.EmptyStateRetryListener() {
            @Override
            public void onRetry() {
                refresh(false);
            }
        });

        FrameLayout rootView = (FrameLayout) view.findViewById(R.id.rootView);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // added after the list in the same frame, so the empty and error states draw on top of it.
        rootView.addView(emptyView, params);
    }

    /**
     * with clear true the list is emptied first, so the next fetch starts again from offset 0. A
     * fetch starts only when the list is empty, and the return value says whether one started; for
     * example, refresh(false) on a filled list returns false and does nothing.
     */
    public boolean refresh(boolean clear) {
        if (clear) {
            musicList.clear();
            adapter.notifyDataSetChanged();
        }
        boolean shouldRefresh = false;
        if (musicList.size() == 0) {
            loadMusic(0);
            shouldRefresh = true;
        }
        return shouldRefresh;
    }

    /**
     * redraws rows after an outside state change, without fetching.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * the parameter shadows the field: it is 0 for a first page and the saved offset for
     * load-more. Results are delivered on the main thread because they touch views.
     */
    private void loadMusic(long offset) {
        api.fetchMusicCategoryList(cid, offset).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<UgcVideoMusicHomeJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                ToastUtils.showError(throwable);
                // with items already shown, a failed load-more shows only the toast and keeps the
                // list.
                if (musicList.size() == 0) {
                    emptyView.showError(R.drawable.ic_network_error, "断网了，加载不出列表啦");
                }
            }

            @Override
            public void onNext(UgcVideoMusicHomeJson musicHomeJson) {
                handleMusicHome(musicHomeJson);
            }
        });
    }

    /**
     * items are appended, never replaced, so a caller wanting a fresh list must clear it first.
     * For example, a response with 20 items, more 1 and offset 40 adds 20 rows, keeps load-more on
     * and makes the next load-more request offset 40; more 0 disables load-more.
     */
    public void handleMusicHome(UgcVideoMusicHomeJson musicHomeJson) {
        if (musicHomeJson.musicList != null && musicHomeJson.musicList.size() > 0) {
            musicList.addAll(musicHomeJson.musicList);
        }
        hasMore = musicHomeJson.more == 1;
        offset = musicHomeJson.offset;
        if (hasMore) {
            recyclerView.reenableLoadmore();
        } else {
            recyclerView.disableLoadmore();
        }
        adapter.notifyDataSetChanged();

        // judged on the whole list, not this page, so an empty last page after earlier items still
        // hides the empty view.
        if (musicList.size() == 0) {
            emptyView.showEmpty(R.drawable.img_exception_network_error_in_musicselect, "列表为空");
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * play states posted by SelectBgmBriefActivity.setBgmState while its search panel is
     * hidden; id -1 clears.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMusicPlayState(MusicPlayState state) {
        adapter.setPlayingState(state.getMusicId(), state.isLoading());
    }

    @Override
    public void onMusicPlay(String url, long musicId) {
        ((SelectBgmBriefActivity)getActivity()).playBgm(url, musicId);
    }

    @Override
    public void onMusicPicked(UgcVideoMusicJson music) {
        ((SelectBgmBriefActivity)getActivity()).selectBgm(music);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 100 is the request code used when the grid opens SelectBgmDetailActivity. Its OK result
        // carries the chosen track's local path and info, and is passed on unchanged as the host's
        // result before the host closes.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            Activity activity = getActivity();
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }

    /**
     * header row of the list: a four-column grid of category icons, limited to two rows until
     * expanded.
     */
    private class CategoryGridView extends UltimateRecyclerView.CustomRelativeWrapper {

        private GridLayout gridLayout;

        public CategoryGridView(Context context) {
            super(context);

            gridLayout = new GridLayout(context);
            gridLayout.setColumnCount(4);
            addView(gridLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            buildGrid(false);
        }

        // collapsed: the 8th cell becomes a "more" button that expands the full grid
        private void buildGrid(boolean isExtend) {
            gridLayout.removeAllViews();

            // startIndex is the first cell of the last row, which also gets a bottom margin.
            // Collapsed, that is cell 4, the start of the second row. Expanded with 10 categories,
            // 10 % 4 = 2 gives startIndex 8; with 12, the remainder 0 gives 12 - 4 = 8, the full
            // last row.
            int startIndex = 4;
            if (isExtend) {
                int mod = categories.size() % 4;
                if (mod == 0) {
                    startIndex = categories.size() - 4;
                } else {
                    startIndex = categories.size() - mod;
                }
            }

            for (int i = 0; i < categories.size(); i++) {
                GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
                // UNDEFINED places the cells automatically; weight 1 splits the width equally
                // across the four columns.
                lp.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1);
                lp.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 1, 1);
                lp.topMargin = DensityUtil.dpToPx(20.0F);

                if (i >= startIndex) {
                    lp.bottomMargin = DensityUtil.dpToPx(20.0F);
                }

                // with 8 or more categories the collapsed grid stops after this cell; with fewer,
                // i never reaches 7 and every category shows. A tap rebuilds the whole grid in
                // expanded form, where this branch is skipped.
                if (i == 7 && !isExtend) {
                    View item = createItemView("res:///2130837702", "更多");
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            buildGrid(true);
                        }
                    });
                    gridLayout.addView(item, lp);
                    break;
                } else {
                    final UgcVideoMusicCategoryJson category = categories.get(i);
                    // icon loaded from the category's image id at size 228.
                    View item = createItemView(ApiHelper.getFileUrl("/img/png/id/" + category.img.id + "/sz/228"), category.categoryName);
                    // copied to a final local so each click listener keeps its own position.
                    final int index = i;
                    item.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // opens the detail screen on this category's page, with request code
                            // 100 for onActivityResult above.
                            SelectBgmDetailActivity.start(BgmListFragment.this, getActivity(), 100, categories, index);
                        }
                    });
                    gridLayout.addView(item, lp);
                }
            }
        }

        /**
         * one cell: a 28dp icon above a 12sp grey label, centred horizontally.
         */
        private View createItemView(String url, String name) {
            LinearLayout item = new LinearLayout(getContext());
            item.setOrientation(LinearLayout.VERTICAL);
            item.setGravity(Gravity.CENTER_HORIZONTAL);
            WebImageView image = new WebImageView(getContext());
            image.setImageURI(url);
            item.addView(image, new LinearLayout.LayoutParams(DensityUtil.dpToPx(28.0F), DensityUtil.dpToPx(28.0F)));
            TextView text = new TextView(getContext());
            text.setText(name);
            text.setTextColor(0xff636876);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textLp.topMargin = DensityUtil.dpToPx(5.0F);
            item.addView(text, textLp);
            return item;
        }
    }
}
