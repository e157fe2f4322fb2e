/*
 * Shows a paged list of the members returned by the attention endpoints for one member, with a
 * header count supplied by whoever opens the screen. start() puts the member id and count into the
 * Intent, initData reads them back, and setupStatusBar fills the toolbar and builds the list.
 * Every onResume reloads from offset 0, and the adapter's load-more callback fetches the pages
 * after it. fetchMembers uses the current-account endpoint when the member id equals the signed-in
 * mid and the per-user endpoint otherwise. Both subscribers handle results the same way, sharing
 * the members list, offset and hasMore with the adapter.
 */
package cn.galbelor.genpai.ui.my.attention;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.attention.AttentionApi;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.netjson.MemberListJson;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.widget.EmptyStateView;
import cn.galbelor.genpai.util.ToastUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import rx.Subscriber;

import java.util.ArrayList;

public class AttentionActivity extends BaseActivity {

    @BindView(R.id.toolbar_back)    ImageView back;
    @BindView(R.id.toolbar_title)   TextView title;
    @BindView(R.id.toolbar_close)   ImageView close;
    @BindView(R.id.attention_list)    RecyclerView list;
    @BindView(R.id.empty_view)      EmptyStateView emptyView;

    private AttentionAdapter adapter;
    /**
     * Stays -1 when the Intent has no "mid" extra, and is compared with the account mid in
     * fetchMembers to choose the endpoint.
     */
    private long memberId;
    /**
     * Drives only the header text and the empty view, not the list, so the header can disagree
     * with the rows actually loaded.
     */
    private int attentionCount;
    /**
     * The adapter is built over this same instance, so rows change after it is mutated and
     * notifyDataSetChanged is called; assigning a new list here would leave the adapter showing
     * the old one.
     */
    private ArrayList<MemberInfo> members = new ArrayList<>();

    /**
     * Paging cursor sent with the next request; after each successful page it is taken from the
     * response's offset, not counted locally.
     */
    private int offset = 0;
    // The offset after the rows shown, given back when a refresh from 0 fails and they stay.
    private int shownOffset = 0;
    /**
     * True when the last response's more field was positive; it is mirrored into the adapter's
     * load-more switch.
     */
    private boolean hasMore = true;

    /**
     * The "mid" and "atts" keys must match those read in initData; for example start(ctx, 42, 7)
     * opens the list for member 42 with a header count of 7.
     */
    public static void start(Context context, long mid, int attentionCount) {
        Intent intent = new Intent(context, AttentionActivity.class);
        intent.putExtra("mid", mid);
        intent.putExtra("atts", attentionCount);
        context.startActivity(intent);
    }

    /**
     * Created during construction, so it is ready before the first onResume fetch.
     */
    AttentionApi attentionApi = new AttentionApi();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_attention;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        updateHeader();
        setupList();
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // With no Intent, memberId and attentionCount keep their field defaults of 0.
        if (intent!=null){
            memberId = intent.getLongExtra("mid", -1);
            attentionCount = intent.getIntExtra("atts", 0);
        }
        return super.initData(savedInstanceState);
    }


    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Saves the cursor before resetting it. Say two pages left offset at 40: shownOffset
        // becomes 40 and offset 0, and if the refresh fails onError puts 40 back, so the next
        // load-more continues after the rows still on screen.
        shownOffset = offset;
        offset = 0;
        // Runs on every resume, the first included, so returning from a member's page reloads the
        // list.
        fetchMembers(false);
    }

    private void updateHeader() {
        // A positive count shows it in the title and hides the empty view; zero, including a
        // missing "atts" extra, shows the empty view whatever the fetch later returns.
        if (attentionCount > 0) {
            emptyView.setVisibility(View.GONE);
            title.setText("关注(" + attentionCount + ")");
        } else {
            emptyView.setVisibility(View.VISIBLE);
            title.setText("关注");
        }

        // INVISIBLE hides the close icon but keeps its space in the toolbar layout, unlike GONE.
        close.setVisibility(View.INVISIBLE);
    }

    private void setupList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        adapter = new AttentionAdapter(this, R.layout.adpter_attention, members);
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                fetchMembers(true);
            }
        });
        list.setAdapter(adapter);
        adapter.bindToRecyclerView(list);
        adapter.disableLoadMoreIfNotFullPage(list);
        adapter.setUpFetchEnable(false);
        // Load-more starts off and is switched on only once a response reports more pages.
        adapter.setEnableLoadMore(false);

    }

    @OnClick(R.id.toolbar_back_linear)
    public void back() {
        finish();
    }

    private void fetchMembers(boolean loadmore) {
        // Equality with the signed-in account's mid selects the endpoint that takes no member id.
        if (memberId == AccountManager.getInstance().getMid()) {
            fetchMyAttentions(loadmore);
        } else {
            fetchUserAttentions(loadmore);
        }
    }


    private void fetchMyAttentions(final boolean loadmore) {
        // The request uses offset as it is at call time, and results come back on the main thread,
        // where the adapter and the members list may be touched.
        attentionApi.getMyAttentionUsers(offset).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<MemberListJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                // A failed page marks the load-more footer as failed; a failed refresh restores
                // the saved cursor and ends the refresh state, leaving the shown rows as they
                // were.
                if (loadmore) {
                    adapter.loadMoreFail();
                } else {
                    offset = shownOffset;
                    adapter.setUpFetching(false);
                }

                ToastUtils.showError(e);

            }

            @Override
            public void onNext(MemberListJson memberListJson) {
                handleResult(memberListJson);
            }

            public void handleResult(MemberListJson memberListJson) {

                // A refresh clears the list before adding, so its first page replaces the old
                // rows; load-more appends to them.
                if (!loadmore) {
                    members.clear();
                }

                if (loadmore) {
                    adapter.loadMoreComplete();
                } else {
                    adapter.setUpFetching(false);
                }

                members.addAll(memberListJson.list);
                offset = memberListJson.offset;
                // For example, more = 1 turns load-more on, while more = 0 turns it off, so
                // reaching the bottom no longer calls fetchMembers(true).
                hasMore = (memberListJson.more > 0);

                if (hasMore) {
                    adapter.setEnableLoadMore(true);
                } else {
                    adapter.setEnableLoadMore(false);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    private void fetchUserAttentions(final boolean loadmore) {
        // Same flow as fetchMyAttentions, but it passes memberId; the two result handlers are
        // identical and must be changed together.
        attentionApi.getUserAttentionUsers(offset, memberId).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<MemberListJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                if (loadmore) {
                    adapter.loadMoreFail();
                } else {
                    offset = shownOffset;
                    adapter.setUpFetching(false);
                }

                ToastUtils.showError(e);
            }

            @Override
            public void onNext(MemberListJson memberListJson) {
                handleResult(memberListJson);
            }

            public void handleResult(MemberListJson memberListJson) {

                if (!loadmore) {
                    members.clear();
                }

                if (loadmore) {
                    adapter.loadMoreComplete();
                } else {
                    adapter.setUpFetching(false);
                }

                members.addAll(memberListJson.list);
                offset = memberListJson.offset;
                hasMore = (memberListJson.more > 0);

                if (hasMore) {
                    adapter.setEnableLoadMore(true);
                } else {
                    adapter.setEnableLoadMore(false);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }
}
