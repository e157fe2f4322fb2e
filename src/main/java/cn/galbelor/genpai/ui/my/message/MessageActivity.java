package cn.galbelor.genpai.ui.my.message;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.push.store.FollowDatabase;
import cn.galbelor.genpai.background.push.store.FansDatabase;
import cn.galbelor.genpai.background.push.store.LikeDao;
import cn.galbelor.genpai.ui.BaseActivity;
import cn.galbelor.genpai.ui.widget.text.NotifyView;

public class MessageActivity extends BaseActivity {

    @BindView(R.id.genpai_count)
    NotifyView notifyGenpai;

    @BindView(R.id.fensi_count)
    NotifyView notifyFansi;

    @BindView(R.id.zan_count)
    NotifyView notifyZan;

    @BindView(R.id.genpai)
    RelativeLayout genpaiLine; //跟拍Line

    @BindView(R.id.fensi)
    RelativeLayout fensiLine; // 粉丝Line

    @BindView(R.id.zan)
    RelativeLayout zanLine; // 赞Line

    @BindView(R.id.toolbar_back)
    ImageView back;

    @BindView(R.id.toolbar_title)
    TextView title;

    @BindView(R.id.toolbar_close)
    ImageView close;

    public static void start(Context context) {
        Intent intent = new Intent(context, MessageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_message;
    }

    @Override
    protected void setupStatusBar() {
        super.setupStatusBar();

        title.setText("消息");
        close.setVisibility(View.INVISIBLE);
        refreshNotifyCounts();
    }

    // 跟拍Line Click
    @OnClick(R.id.genpai)
    public void openGenpai() {
        notifyGenpai.setVisibility(View.GONE);
        MessageGenpaiAndZanActivity.start(this, "genpai");
    }

    // 粉丝Line Click
    @OnClick(R.id.fensi)
    public void openFansi() {
        notifyFansi.setVisibility(View.GONE);
        MessageFansiActivity.start(this, AccountManager.getInstance().getMid());
    }

    // 赞Click
    @OnClick(R.id.zan)
    public void openZan() {
        notifyZan.setVisibility(View.GONE);
        MessageGenpaiAndZanActivity.start(this, "zan");
    }

    @OnClick(R.id.toolbar_back_linear)
    public void back() {
        finish();
    }

    @Override
    public boolean shouldUseTranslucentStatusBar() {
        return true;
    }

    private void refreshNotifyCounts() {
        if (FollowDatabase.countUnreadMembers(AccountManager.getInstance().getMid()) > 0) {
            notifyGenpai.setVisibility(View.VISIBLE);
            notifyGenpai.setText(String.valueOf(FollowDatabase.countUnreadMembers(AccountManager.getInstance().getMid())));
            notifyGenpai.setTextColor(Color.WHITE);
            notifyGenpai.setBackgroud(getResources().getColor(R.color.samll_notify_color_red));

        }

        if (FansDatabase.countUnread(AccountManager.getInstance().getMid()) > 0) {

            notifyFansi.setVisibility(View.VISIBLE);
            notifyFansi.setText(String.valueOf(FansDatabase.countUnread(AccountManager.getInstance().getMid())));
            notifyFansi.setTextColor(Color.WHITE);
            notifyFansi.setBackgroud(getResources().getColor(R.color.samll_notify_color_red));
        }

        if (LikeDao.countUnread(AccountManager.getInstance().getMid()) > 0) {
            notifyZan.setVisibility(View.VISIBLE);
            notifyZan.setText(String.valueOf(LikeDao.countUnread(AccountManager.getInstance().getMid())));
            notifyZan.setTextColor(Color.WHITE);
            notifyZan.setBackgroud(getResources().getColor(R.color.samll_notify_color_red));
        }

    }


}
