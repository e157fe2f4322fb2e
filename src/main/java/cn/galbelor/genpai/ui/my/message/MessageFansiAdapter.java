package cn.galbelor.genpai.ui.my.message;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.api.attention.AttentionManager;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.push.data.model.Notify;
import cn.galbelor.genpai.ui.my.UserActivity;
import cn.galbelor.genpai.util.ToastUtils;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

public class MessageFansiAdapter extends BaseQuickAdapter<Notify, MessageFansiCellHolder> {
    private List<Notify> data;
    private Context context;

    public MessageFansiAdapter(Context context, int layoutResId, List<Notify> data) {
        super(layoutResId, data);
        this.context = context;
        this.data = data;
    }

    @Override
    protected void convert(MessageFansiCellHolder holder, Notify item) {
        bindMember(holder, item);

    }


    protected void bindMember(final MessageFansiCellHolder holder, final Notify notify) {
        MemberInfo member = JSON.toJavaObject(notify.member, MemberInfo.class);
        if (member != null) {
            holder.bindData(notify);

            /**
             * 已经关注过该用户
             */
            if (member.followStatus > 0) {
                applyMutualFollowStyle(holder);
            } else {
                // A recycled row drops the previous fan's followed style.
                holder.followButton.setText("关注");
                holder.followButton.setEnabled(true);
                holder.followButton.setTextColor(Color.parseColor("#8E64F6"));
                holder.followButton.setBackgroundResource(R.drawable.fensi_guanzhu_bg);
            }
            /**
             * 未读消息提示
             */
            if (!notify.isRead) {
                holder.notifyView.setVisibility(View.VISIBLE);
                holder.notifyView.setBackgroud(context.getResources().getColor(R.color.samll_notify_color_red));
            } else {
                holder.notifyView.setVisibility(View.GONE);
            }


            /**
             * 点击关注按钮关注该用户
             */
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AttentionManager.getInstance().addAttention(notify.userId, new AttentionManager.AttentionCallback() {
                        @Override
                        public void onSuccess() {
                            ToastUtils.show("关注成功");
                            // The row's data keeps the state, so a rebound row shows it again.
                            notify.member.put("atted", 1);
                            applyMutualFollowStyle(holder);
                        }

                        @Override
                        public void onFailure(Throwable throwable) {
                            ToastUtils.show(throwable);
                        }
                    });
                }

            });

            /**
             *跳转到个人中心
             */
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.notifyView.setVisibility(View.GONE);
                    holder.notifyView.invalidate();
                    UserActivity.start(context, notify.userId);
                }
            });
        }

    }


    private void applyMutualFollowStyle(MessageFansiCellHolder holder) {
        holder.followButton.setText("互相关注");
        holder.followButton.setEnabled(false);
        holder.followButton.setTextColor(Color.parseColor("#B8BCD1"));
        holder.followButton.setBackgroundResource(R.drawable.fensi_guanzhu_each_bg);
        holder.followButton.invalidate();
    }
}
