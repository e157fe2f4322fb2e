/*
 * Binds like and follow-shot notices to rows in a recycler list. The activity chooses the row text
 * with setType, and convert fills each recycled CellHolder from one LikeRecord and replaces its
 * click listeners. CellHolder looks up its views once; convert only sets them.
 */
package cn.galbelor.genpai.ui.my.message;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.push.data.model.LikeRecord;
import cn.galbelor.genpai.ui.my.UserActivity;
import cn.galbelor.genpai.ui.playdetail.PlayDetailActivity;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.ui.widget.text.NotifyView;
import cn.galbelor.genpai.util.DateFormatter;
import cn.galbelor.genpai.util.StringUtils;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.Date;
import java.util.List;

/**
 * 跟拍和赞消息列表适配器. One row is one LikeRecord: the newest member's avatar and name (with the
 * number of members), what they did, when, and the video's cover. The avatar opens that member,
 * the row opens the video.
 */
public class MessageGenpaiAndZanAdapter extends BaseQuickAdapter<LikeRecord, MessageGenpaiAndZanAdapter.CellHolder> {
    /**
     * Used for resources and to start activities from the click handlers.
     */
    private Context context;
    /**
     * Any value other than "genpai", including null before setType is called, gives the like
     * texts.
     */
    private String type; // "genpai" or "zan"

    public MessageGenpaiAndZanAdapter(Context context, int layoutResId, List<LikeRecord> data) {
        super(layoutResId, data);
        this.context = context;
    }

    public void setType(String from) {
        type = from;
    }

    /**
     * Requires record.members to hold at least one member; an empty list throws
     * IndexOutOfBoundsException in the first statement.
     */
    @Override
    protected void convert(final CellHolder holder, final LikeRecord record) {
        // Members are appended as notices arrive, so the last one is the newest.
        final MemberInfo member = record.members.get(record.members.size() - 1);

        holder.avatarView.setImageURI(ApiHelper.getFileUrl("/account/avatar/id/" + member.avatarId));
        String name = StringUtils.clean(member.nickName);
        // E.g. nick A with three members shows A等3人; a single member shows just the nick.
        if (record.members.size() > 1) {
            name = name + "等" + record.members.size() + "人";
        }
        holder.nickText.setText(name);

        // A like row that is not a post (isMain false) is keyed by the liked follow-shot.
        if ("genpai".equals(type)) {
            // Follow-shot rows use this text whatever isMain says.
            holder.contentText.setText("跟拍了你的视频");
        } else if (record.isMain) {
            holder.contentText.setText("赞了你的视频");
        } else {
            holder.contentText.setText("赞了你的跟拍");
        }

        // updateTime is in seconds.
        holder.timeText.setText(DateFormatter.format(new Date(record.updateTime * 1000L)));
        // Cover image at size 200, fetched from the file host.
        holder.thumbView.setImageURI(ApiHelper.getFileUrl("/img/view/id/" + record.imgId + "/sz/200"));

        /**
         * 未读消息提示; set on every bind, so a recycled row does not keep the old dot.
         */
        if (!record.isRead) {
            holder.notifyView.setVisibility(View.VISIBLE);
            holder.notifyView.setBackgroud(context.getResources().getColor(R.color.samll_notify_color_red));
        } else {
            holder.notifyView.setVisibility(View.GONE);
        }

        /**
         * 跳转到个人中心
         */
        holder.avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // member is captured per bind, so a recycled row opens the member it now shows,
                // not an older one.
                UserActivity.start(context, member.id);
            }
        });

        /**
         * 跳转到视频: the follow-shot (lastRid) when there is one, else vid. The post is asked
         * first and a review id falls back to the review.
         */
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the dot is hidden; record.isRead stays as it was, so the next bind of this
                // row decides from the record again.
                holder.notifyView.setVisibility(View.GONE);
                // E.g. lastRid 0 or less opens vid; lastRid 42 opens 42.
                PlayDetailActivity.startDetailWithFlag(context, record.lastRid > 0 ? record.lastRid : record.vid, "message");
            }
        });
    }

    /**
     * Row views of adpter_follow_and_upvote.
     */
    public static class CellHolder extends BaseViewHolder {
        WebImageView avatarView;
        NotifyView notifyView;
        TextView nickText;
        TextView contentText;
        TextView timeText;
        WebImageView thumbView;

        /**
         * Views are found once here and reused by every later convert of this holder.
         */
        public CellHolder(View view) {
            super(view);
            avatarView = (WebImageView) itemView.findViewById(R.id.wivCover);
            notifyView = (NotifyView) itemView.findViewById(R.id.notify);
            nickText = (TextView) itemView.findViewById(R.id.nick);
            contentText = (TextView) itemView.findViewById(R.id.text);
            timeText = (TextView) itemView.findViewById(R.id.time);
            thumbView = (WebImageView) itemView.findViewById(R.id.wivThumb);
        }
    }
}
