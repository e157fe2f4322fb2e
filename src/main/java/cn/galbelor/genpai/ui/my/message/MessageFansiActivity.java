package cn.galbelor.genpai.ui.my.message;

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
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.push.store.FansDatabase;
import cn.galbelor.genpai.background.push.data.model.Notify;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.widget.EmptyStateView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Random;

public class MessageFansiActivity extends BaseActivity {

    @BindView(R.id.empty_view)
    EmptyStateView emptyView;

    @BindView(R.id.fansi_list)
    RecyclerView list;

    @BindView(R.id.toolbar_back)
    ImageView back;

    @BindView(R.id.toolbar_title)
    TextView title;

    @BindView(R.id.toolbar_close)
    ImageView close;

    private long mid;

    private MessageFansiAdapter adapter;
    private ArrayList<Notify> messages = new ArrayList<>();
    private boolean useMockData = false;

    public static void start(Context context, long mid) {
        Intent intent = new Intent(context, MessageFansiActivity.class);
        intent.putExtra("mid", mid);
        context.startActivity(intent);
    }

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
        initTitle();
        initList();
    }

    @Override
    protected boolean initData(Bundle savedInstanceState) {
        Intent intent = getIntent();
        if (intent != null) {
            mid = intent.getLongExtra("mid", -1);
        }
        return super.initData(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadMessages();
    }

    private void initTitle() {
        title.setText("粉丝");
        close.setVisibility(View.INVISIBLE);

    }

    private void initList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        list.setLayoutManager(layoutManager);

        adapter = new MessageFansiAdapter(this, R.layout.adpter_message_fansi, messages);
        list.setAdapter(adapter);
        adapter.bindToRecyclerView(list);
        adapter.disableLoadMoreIfNotFullPage(list);
        adapter.setUpFetchEnable(false);
        adapter.setEnableLoadMore(false);
    }

    @OnClick(R.id.toolbar_back_linear)
    public void back() {
        FansDatabase.markFansRead(mid);
        finish();
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }

    @Override
    protected void onDestroy() {
        FansDatabase.markFansRead(mid);
        super.onDestroy();
    }

    private void loadMessages() {
        ArrayList<Notify> notifyList = (ArrayList<Notify>) FansDatabase.listFans(mid);

        if (useMockData) {
            ArrayList<Notify> tempList = new ArrayList<>();
            MemberInfo memberEntity = new MemberInfo();
            memberEntity.followStatus = 0;
            memberEntity.avatarId = 140085793L;
            memberEntity.gender = 1;
            memberEntity.isRegister = true;
            memberEntity.nickName = "测试用户一";
            memberEntity.userSign = "爱好美食喜欢摄影沉迷吸猫的机械专业工";
            memberEntity.id = 660414L;

            for (int i = 0; i < 10; i++) {
                Notify entity = new Notify.NotifyBuilder()
                    .setUserId(660414L)
                    .setRead(false)
                    .setOwner(45702684L)
                    .setTime(System.currentTimeMillis() - new Random().nextInt(23432423))
                    .setMember((JSONObject) JSON.toJSON(memberEntity))
                    .build();
                tempList.add(entity);
            }
            messages.addAll(tempList);
        }

        messages.clear();
        messages.addAll(notifyList);
        adapter.notifyDataSetChanged();
        if (notifyList.size() <= 0) {
            emptyView.setContentDesc("暂时没有消息");
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            /**
             * 点击清除未读消息
             */
            FansDatabase.markFansRead(mid);
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
