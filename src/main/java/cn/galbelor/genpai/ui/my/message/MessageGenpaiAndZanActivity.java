package cn.galbelor.genpai.ui.my.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.push.store.FollowDatabase;
import cn.galbelor.genpai.background.push.store.LikeDao;
import cn.galbelor.genpai.background.push.data.model.LikeRecord;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.widget.EmptyStateView;

import java.util.ArrayList;
import java.util.Random;

public class MessageGenpaiAndZanActivity extends BaseActivity {

    private static final String TAG = MessageGenpaiAndZanActivity.class.getSimpleName();

    @BindView(R.id.empty_view)
    EmptyStateView emptyView;

    @BindView(R.id.genpaiAndZanList)
    RecyclerView list;

    @BindView(R.id.toolbar_back)
    ImageView back;

    @BindView(R.id.toolbar_title)
    TextView title;

    @BindView(R.id.toolbar_close)
    ImageView close;

    private String from; // 跟拍 or 赞
    private MessageGenpaiAndZanAdapter adapter;
    private ArrayList<LikeRecord> messages = new ArrayList<LikeRecord>();
    private boolean useMockData = false;

    public static void start(Context context, String from) {
        Intent intent = new Intent(context, MessageGenpaiAndZanActivity.class);
        intent.putExtra("frome", from);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "oncreate");
        super.onCreate(savedInstanceState);


        initTitle();
        initList();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message_genpai_zan;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            from = intent.getStringExtra("frome");
        }
        return super.initData(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        loadMessages(false);
        Log.i(TAG, "onresume");

    }

    private void initTitle() {
        if (!TextUtils.isEmpty(from)) {
            if (from.equals("zan")) {
                title.setText("赞");
            } else {
                title.setText("跟拍");
            }
            close.setVisibility(View.INVISIBLE);
            close.setVisibility(View.INVISIBLE);
        }
    }

    private void initList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        adapter = new MessageGenpaiAndZanAdapter(this, R.layout.adpter_follow_and_upvote, messages);
        adapter.setType(from);
        list.setAdapter(adapter);
        adapter.bindToRecyclerView(list);
        adapter.disableLoadMoreIfNotFullPage(list);
        adapter.setUpFetchEnable(false);
        adapter.setEnableLoadMore(false);
    }

    @OnClick(R.id.toolbar_back_linear)
    public void back() {
        exitPage();
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /**
             * 点击清除未读消息
             */
            exitPage();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void exitPage() {
        if (from.equals("genpai")) {
            FollowDatabase.markFollowsRead(AccountManager.getInstance().getMid());
        } else {
            LikeDao.markRead(AccountManager.getInstance().getMid());
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        exitPage();
        super.onDestroy();
    }

    private void loadMessages(boolean isNeedTesting) {

        ArrayList<LikeRecord> list;
        if (from.equals("genpai")) {
            list = (ArrayList<LikeRecord>) FollowDatabase.listFollows(AccountManager.getInstance().getMid());
        } else {
            list = (ArrayList<LikeRecord>) LikeDao.listLikes(AccountManager.getInstance().getMid());
        }

        if (useMockData) {
            for (int i = 0; i < 10; i++) {
                ArrayList<MemberInfo> infos = new ArrayList<>();
                for (int j = 0; j < 10; j++) {
                    MemberInfo memberInfo = new MemberInfo();
                    memberInfo.nickName = "测试用户二";
                    memberInfo.avatarId = 210354389L;
                    memberInfo.id = 45702684L;
                    infos.add(memberInfo);
                }
                LikeRecord record = new LikeRecord.LikeRecordBuilder()
                    .setMembers(infos)
                    .setVid(210511371L)
                    .setUpdateTime(System.currentTimeMillis() - new Random().nextInt(234234234))
                    .build();
                messages.add(record);
            }
        }

        messages.clear();
        messages.addAll(list);
        adapter.notifyDataSetChanged();
        if (list.size() <= 0) {
            emptyView.setContentDesc("暂时没有消息");
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
}
