/*
 * Binds each MemberInfo to a FansiCellHolder and drives its follow button. The label and style
 * come from followStatus when a row is bound. On a tap, the button's current text decides whether
 * to call follow or unfollow through AttentionManager. A successful call writes the new
 * followStatus back into the member and restyles the row. FansiActivity sets showMutualLabel
 * before loading, which picks the followed label: 互相关注 on one's own fans list, 已关注 on another
 * member's.
 */
package cn.galbelor.genpai.ui.my.fans;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.attention.AttentionManager;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.ui.my.UserActivity;
import cn.galbelor.genpai.util.ToastUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;

import java.util.List;

/**
 * @description 粉丝列表适配器
 */

public class FansiAdapter extends BaseQuickAdapter<MemberInfo, FansiCellHolder> {

    private Context context;
    private List<MemberInfo> members;

    // 为true时已关注显示"互相关注"，否则显示"已关注"
    private boolean showMutualLabel = true;

    @Override
    protected void convert(FansiCellHolder holder, MemberInfo data) {

        bindCell(holder, data);
    }

    public FansiAdapter(Context ctx, int layoutResId, List<MemberInfo> members) {
        super(layoutResId, members);

        context = ctx;
        this.members = members;
    }

    /**
     * Runs on each bind, so every recycled row gets its label, style, visibility and listeners
     * reset for the member now shown.
     */
    protected void bindCell(final FansiCellHolder holder, final MemberInfo info) {

        holder.bind(info);

        // A followStatus above 0 counts as followed; setFollowedStyle picks "互相关注" or "已关注".
        if (info.followStatus > 0) {

            holder.followButton.setText("互相关注");
            setFollowedStyle(holder);
        } else {
            // A recycled row drops the previous member's label and style.
            setUnfollowedStyle(holder);
        }

        // The logged-in member's own row hides the button with INVISIBLE, which keeps its space in
        // the row layout.
        if (info.id == AccountManager.getInstance().getMid()) {
            // 自己
            holder.followButton.setVisibility(View.INVISIBLE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
        }

        // E.g. on another member's list, a fan with followStatus 2 shows 已关注. A tap reads that
        // label and calls unfollow; on success, followStatus becomes 0 and the label becomes 关注.
        holder.followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The button's current text stands for the follow state. Both followed labels
                // ("互相关注" and "已关注") lead to unfollow, and any other text leads to follow.
                String label = holder.followButton.getText().toString().trim();
                if ("互相关注".equalsIgnoreCase(label) || "已关注".equals(label)) {
                    // 取消关注
                    unfollow(holder, info);
                } else {
                    // 关注
                    follow(holder, info);
                }
            }
        });

        // A tap elsewhere on the row opens UserActivity for that member's id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UserActivity.start(context, info.id);
            }
        });
    }

    /**
     * 关注
     */
    public void follow(final FansiCellHolder holder, final MemberInfo memberInfo) {

        // Runs asynchronously; the callbacks restyle the holder captured at bind time, and on
        // failure the row's state and label stay as they were.
        AttentionManager.getInstance().addAttention(memberInfo.id, new AttentionManager.AttentionCallback() {
            @Override
            public void onSuccess() {

                // The row's data keeps the state, so a rebound row shows it again.
                memberInfo.followStatus = 1;
                setFollowedStyle(holder);
                ToastUtils.show("关注成功");
            }

            @Override
            public void onFailure(Throwable error) {

                ToastUtils.showError(error);
            }
        });
    }

    /**
     * 取消关注
     */
    public void unfollow(final FansiCellHolder holder, final MemberInfo memberInfo) {

        AttentionManager.getInstance().cancelAttention(memberInfo.id, new AttentionManager.AttentionCallback() {
            @Override
            public void onSuccess() {

                ToastUtils.show("取消关注成功");
                // Clearing followStatus makes a later rebind show 关注, matching the style set on
                // the next line.
                memberInfo.followStatus = 0;
                setUnfollowedStyle(holder);
            }

            @Override
            public void onFailure(Throwable error) {

                ToastUtils.showError(error);
            }
        });
    }

    /**
     * 设置已关注时显示"互相关注"还是"已关注"
     */
    public void setShowMutualLabel(boolean show) {

        // Affects only rows styled after the call; rows already on screen keep their label until
        // they are rebound or tapped.
        showMutualLabel = show;
    }

    private void setFollowedStyle(FansiCellHolder holder) {

        // The label must stay one of the two strings the click handler tests, or a tap on a
        // followed row would call follow again.
        if (showMutualLabel) {
            holder.followButton.setText("互相关注");
        } else {
            holder.followButton.setText("已关注");
        }
        holder.followButton.setTextColor(Color.parseColor("#B8BCD1"));
        holder.followButton.setBackgroundResource(R.drawable.fensi_guanzhu_each_bg);
    }

    private void setUnfollowedStyle(FansiCellHolder holder) {

        holder.followButton.setText("关注");
        holder.followButton.setTextColor(Color.parseColor("#8E64F6"));
        holder.followButton.setBackgroundResource(R.drawable.fensi_guanzhu_bg);
    }
}
