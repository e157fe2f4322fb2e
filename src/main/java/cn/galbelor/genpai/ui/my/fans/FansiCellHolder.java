/*
 * Holds one fan row: the constructor finds the avatar, follow button, nickname and signature
 * views, and bind fills them from a MemberInfo. The follow button is public so FansiAdapter can
 * set its label, style and listener.
 */
package cn.galbelor.genpai.ui.my.fans;

import android.view.View;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.util.StringUtils;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * @description 粉丝列表 cell holder
 */

public class FansiCellHolder extends BaseViewHolder {

    private WebImageView avatarView;

    public TextView followButton;
    public TextView nickView;
    public TextView signView;

    public FansiCellHolder(View itemView) {
        super(itemView);

        initViews();
    }

    private void initViews() {

        avatarView = (WebImageView) itemView.findViewById(R.id.wivCover);
        followButton = (TextView) itemView.findViewById(R.id.guanzhu);
        nickView = (TextView) itemView.findViewById(R.id.nick);
        signView = (TextView) itemView.findViewById(R.id.sign);
    }

    public void bind(MemberInfo memberInfo) {

        // The avatar address is built from the member's avatarId; e.g. avatarId 42 gives the path
        // /account/avatar/id/42, which ApiHelper.getFileUrl turns into the URI the image view
        // loads.
        String avatar = ApiHelper.getFileUrl("/account/avatar/id/" + memberInfo.avatarId);
        avatarView.setVisibility(View.VISIBLE);
        avatarView.setImageURI(avatar);

        // The nickname goes through StringUtils.format, while the signature is set as received.
        if (memberInfo != null) {
            nickView.setText(StringUtils.format(memberInfo.nickName));
            signView.setText(memberInfo.userSign);
        }
    }
}
