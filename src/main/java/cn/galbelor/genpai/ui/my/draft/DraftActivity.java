/*
 * Shows the locally stored video drafts in a vertical list and closes itself once none remain. On
 * each resume it asks DraftStore for the full list and, on the main thread, refills the drafts
 * list. DraftAdapter holds that same list instance, so the adapter's deletions and this screen's
 * reloads act on one list. Leaving by the toolbar or the back key goes through back(), which sets
 * RESULT_OK for the caller that started this screen for a result and posts a BackEvent on the
 * default EventBus.
 */
package cn.galbelor.genpai.ui.my.draft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.my.UserActivity;
import cn.galbelor.genpai.ui.videomaker.draft.DraftStore;
import cn.galbelor.genpai.ui.videomaker.draft.VideoDraft;
import cn.galbelor.genpai.util.ToastUtils;

import rx.android.schedulers.AndroidSchedulers;
import rx.Subscriber;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * @description 草稿箱页面
 */

public class DraftActivity extends BaseActivity {

    /**
     * Empty marker posted on the default EventBus each time back() runs; it carries no data, so
     * subscribers learn only that the draft box was left.
     */
    public static class BackEvent {
    }

    /**
     * Opens the draft box for a result under requestCode; context must be a UserActivity, since it
     * is cast to one and any other Context throws ClassCastException.
     */
    public static void start(Context context) {

        Intent intent = new Intent(context, DraftActivity.class);
        ((UserActivity) context).startActivityForResult(intent, requestCode);
    }

    // 用作startActivityForResult的requestCode
    public static int requestCode = 80;

    @BindView(R.id.toolbar_back)
    ImageView back;

    @BindView(R.id.toolbar_title)
    TextView title;

    @BindView(R.id.toolbar_close)
    ImageView close;

    @BindView(R.id.draft_list)
    RecyclerView list;

    /**
     * Shared with DraftAdapter as the same list instance; it is cleared and refilled in place
     * rather than replaced, so the adapter keeps seeing it.
     */
    private ArrayList<VideoDraft> drafts = new ArrayList<>();

    private DraftAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_draft;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        // Toolbar and list setup hang off setupStatusBar rather than onCreate, so both run
        // whenever the base class calls this method.
        initToolbar();
        initList();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads from the store on every resume, so the list reflects the store each time the
        // screen comes back to the front.
        loadDrafts(false);
    }

    private void initToolbar() {

        title.setText("草稿箱");
        close.setVisibility(View.INVISIBLE);
    }

    private void initList() {

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        list.setLayoutManager(manager);

        adapter = new DraftAdapter(this, R.layout.adpter_draft, drafts);
        list.setAdapter(adapter);

        // The adapter is tied to the list, and both up-fetch and load-more are turned off, since
        // loadDrafts delivers the whole list in one onNext and there are no further pages to
        // request.
        adapter.bindToRecyclerView(list);
        adapter.disableLoadMoreIfNotFullPage(list);
        adapter.setUpFetchEnable(false);
        adapter.setEnableLoadMore(false);
    }

    @OnClick({R.id.toolbar_back_linear})
    public void back() {

        // The toolbar click, the back key and both empty-list cases all come through here, so each
        // exit sets the result before finishing.
        setResult(Activity.RESULT_OK);
        EventBus.getDefault().post(new BackEvent());
        finish();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        // Handled on key up and returning true, so the default back handling does not also finish
        // the activity without setting the result and posting the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * 加载草稿
     */
    private void loadDrafts(final boolean more) {

        DraftStore draftStore = new DraftStore();
        // A new DraftStore is made per load; results are observed on the main thread because
        // updateDrafts touches the adapter and may finish the activity.
        draftStore.listDrafts().observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<ArrayList<VideoDraft>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed load only shows the error; the list keeps whatever it showed before.
                ToastUtils.showError(e);
            }

            @Override
            public void onNext(ArrayList<VideoDraft> videoDrafts) {

                updateDrafts(videoDrafts);
            }

            // 更新列表数据
            public void updateDrafts(ArrayList<VideoDraft> newList) {

                // An empty result finishes the screen instead of showing an empty list, and the
                // previous rows are left as they were.
                if (newList.size() == 0) {
                    // no draft left (the last one was published): the box closes
                    back();
                    return;
                }

                // Clear then addAll keeps the same list object the adapter holds; e.g. 3 stored
                // drafts replace 5 shown rows, and notifyDataSetChanged redraws all 3.
                drafts.clear();
                drafts.addAll(newList);
                adapter.notifyDataSetChanged();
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
