/*
 * Shows the fans of one member, given by the mid and fans extras, as a paged vertical list.
 * onResume resets both offsets and reloads the first page. loadMembers picks the own-fans request
 * when mid equals the logged-in account's mid and the other-member request otherwise, and tells
 * the adapter which followed label to use. Each response replaces or extends the shared members
 * list, stores the offset for the next page and turns load-more on or off from its more field.
 * Scrolling to the end then calls loadMembers(true) for the next page.
 */
package cn.galbelor.genpai.ui.my.fans;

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

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;

import java.util.ArrayList;

/**
 * @description 粉丝页面
 */

public class FansiActivity extends BaseActivity {

    /**
     * mid picks whose fans to list and fans is the count shown in the title; initData reads both
     * back.
     */
    public static void start(Context context, long mid, int fans) {

        Intent intent = new Intent(context, FansiActivity.class);
        intent.putExtra("mid", mid);
        intent.putExtra("fans", fans);

        context.startActivity(intent);
    }

    @BindView(R.id.toolbar_back)
    ImageView back;

    @BindView(R.id.toolbar_title)
    TextView title;

    @BindView(R.id.toolbar_close)
    ImageView close;

    @BindView(R.id.fansi_list)
    RecyclerView list;

    @BindView(R.id.empty_view)
    EmptyStateView emptyView;

    /**
     * Shared with FansiAdapter as the same instance, so it is cleared and appended to in place.
     */
    private ArrayList<MemberInfo> members = new ArrayList<>();
    private FansiAdapter adapter;

    // 网络请求
    private AttentionApi attentionApi = new AttentionApi();
    /**
     * Offset of the next own-fans page; 0 asks for the first page.
     */
    private int pageOffset = 0;
    // 我的粉丝用pageOffset，其他人的粉丝用fansPageOffset
    private int fansPageOffset = 0;

    /**
     * Set from the last response's more field; load-more is enabled only while it is true.
     */
    private boolean hasMore = true;

    private long mid;
    private int fansCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_fansi;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        initHeader();
        initList();
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {

        Intent intent = getIntent();
        if (intent != null) {

            // A missing mid reads as -1 and a missing count as 0.
            mid = intent.getLongExtra("mid", -1);
            fansCount = intent.getIntExtra("fans", 0);
        }

        return super.initData(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both offsets return to 0 before the refresh, so a resumed screen starts again from the
        // first page; the old rows are cleared only when the response arrives.
        pageOffset = 0;
        fansPageOffset = 0;

        loadMembers(false);
    }

    private void initHeader() {

        // emptyView is set only here, from the count in the intent rather than the loaded list;
        // e.g. fans 12 gives the title 粉丝(12) and hides the empty view, while 0 gives 粉丝 and shows
        // it.
        if (fansCount > 0) {
            title.setText("粉丝(" + fansCount + ")");
            emptyView.setVisibility(View.GONE);
        } else {
            title.setText("粉丝");
            emptyView.setVisibility(View.VISIBLE);
        }
        close.setVisibility(View.INVISIBLE);
    }

    private void initList() {

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        list.setLayoutManager(manager);

        adapter = new FansiAdapter(this, R.layout.adpter_fansi, members);
        // Registered before setAdapter; it can fire only after handleMembers has enabled
        // load-more.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {

                loadMembers(true);
            }
        });
        list.setAdapter(adapter);

        adapter.bindToRecyclerView(list);
        // Load-more starts disabled; handleMembers turns it on only when a response reports more
        // pages.
        adapter.disableLoadMoreIfNotFullPage(list);
        adapter.setUpFetchEnable(false);
        adapter.setEnableLoadMore(false);
    }

    @OnClick({R.id.toolbar_back})
    public void back() {

        finish();
    }

    //----------------------------------------------------------------------------------------------
    // HTTP Request
    //----------------------------------------------------------------------------------------------

    /**
     * 获取成员信息
     *
     * @param more 是否为加载模式，true(加载更多数据)，false(刷新数据)
     */
    private void loadMembers(final boolean more) {

        // Comparing with the account's mid decides both the endpoint and the label. Own fans use
        // pageOffset and the mutual label; another member's fans use fansPageOffset and the plain
        // followed label.
        if (mid == AccountManager.getInstance().getMid()) {

            // 我的粉丝列表
            loadMyFans(more);
            adapter.setShowMutualLabel(true);
        } else {

            // 他人的粉丝列表
            adapter.setShowMutualLabel(false);
            loadUserFans(more);
        }
    }

    /**
     * 加载我的粉丝列表
     *
     * @param more 是否为加载模式，true(加载更多数据)，false(刷新数据)
     */
    private void loadMyFans(final boolean more) {

        // Requests the page at pageOffset; the callbacks run on the main thread because they
        // change members and the adapter.
        attentionApi.getMyFansUsers(pageOffset).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<MemberListJson>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

                // A failed load-more puts the footer into its failed state; a failed refresh only
                // ends the up-fetch state, leaving the old rows in place.
                if (more) {
                    adapter.loadMoreFail();
                } else {
                    adapter.setUpFetching(false);
                }
                ToastUtils.showError(e);
            }

            @Override
            public void onNext(MemberListJson memberListJson) {

                handleMembers(memberListJson);
            }

            // 处理返回的数据
            private void handleMembers(MemberListJson json) {

                // A refresh clears only when its response arrives, so the old rows stay visible
                // during the request and after a failure.
                if (!more) {
                    members.clear();
                }

                if (more) {
                    adapter.loadMoreComplete();
                } else {
                    adapter.setUpFetching(false);
                }

                // json.list must not be null, since addAll throws NullPointerException on a null
                // collection.
                members.addAll(json.list);
                adapter.notifyDataSetChanged();

                // The returned offset is where the next page starts. E.g. a response with offset
                // 20 and more 1 stores 20 and enables load-more, so the next scroll to the end
                // requests offset 20; more 0 disables load-more.
                hasMore = json.more > 0;
                pageOffset = json.offset;
                if (hasMore) {
                    adapter.setEnableLoadMore(true);
                } else {
                    adapter.setEnableLoadMore(false);
                }
            }
        });
    }

    /**
     * 加载他人的粉丝列表
     *
     * @param more 是否为加载模式，true(加载更多数据)，false(刷新数据)
     */
    private void loadUserFans(final boolean more) {

        // Same flow as loadMyFans, but it pages through mid's fans with fansPageOffset.
        attentionApi.getUserFansUsers(fansPageOffset, mid).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<MemberListJson>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                        if (more) {
                            adapter.loadMoreFail();
                        } else {
                            adapter.setUpFetching(false);
                        }
                        ToastUtils.showError(e);
                    }

                    @Override
                    public void onNext(MemberListJson memberListJson) {

                        handleMembers(memberListJson);
                    }

                    // 处理返回的数据
                    private void handleMembers(MemberListJson json) {

                        if (!more) {
                            members.clear();
                        }

                        if (more) {
                            adapter.loadMoreComplete();
                        } else {
                            adapter.setUpFetching(false);
                        }

                        members.addAll(json.list);
                        adapter.notifyDataSetChanged();

                        hasMore = json.more > 0;
                        // Only fansPageOffset advances here, so pageOffset keeps its value for the
                        // own-fans request.
                        fansPageOffset = json.offset;

                        if (hasMore) {
                            adapter.setEnableLoadMore(true);
                        } else {
                            adapter.setEnableLoadMore(false);
                        }
                    }
                });
    }

    /**
     * 使用透明状态栏
     */
    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }
}
