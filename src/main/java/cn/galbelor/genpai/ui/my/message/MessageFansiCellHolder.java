package cn.galbelor.genpai.ui.my.message;

import android.view.View;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.background.push.data.model.Notify;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.ui.widget.text.NotifyView;
import cn.galbelor.genpai.util.DateFormatter;
import cn.galbelor.genpai.util.StringUtils;

import com.alibaba.fastjson.JSON;
import com.chad.library.adapter.base.BaseViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageFansiCellHolder extends BaseViewHolder {
    private WebImageView avatarView;
    public NotifyView notifyView;
    public TextView followButton;
    public TextView nickText;
    public TextView timeText;

    public MessageFansiCellHolder(View view) {
        super(view);
        bindViews();
    }

    private void bindViews() {
        avatarView = (WebImageView) itemView.findViewById(R.id.wivCover);
        followButton = (TextView) itemView.findViewById(R.id.guanzhu);
        nickText = (TextView) itemView.findViewById(R.id.nick);
        timeText = (TextView) itemView.findViewById(R.id.time);
        notifyView = (NotifyView) itemView.findViewById(R.id.notify);
    }

    public void bindData(Notify notify) {

        MemberInfo member = JSON.toJavaObject(notify.member, MemberInfo.class);

        String memberavatarUrl = ApiHelper.getFileUrl("/account/avatar/id/" + member.avatarId);
        avatarView.setVisibility(View.VISIBLE);
        avatarView.setImageURI(memberavatarUrl);
        if (notify != null) {
            nickText.setText(StringUtils.clean(member.nickName));
            String timeString = "1小时前";
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date date = dateFormat.parse(dateFormat.format(notify.time * 1000L));
                timeString = DateFormatter.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            timeText.setText(timeString);
        }
    }
}
