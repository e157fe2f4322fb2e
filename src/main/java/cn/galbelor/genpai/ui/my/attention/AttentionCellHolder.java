/*
 * Holds one row's avatar, nickname and sign views, looked up once when the holder is created, and
 * fills them from a MemberInfo on each bind. The avatar address is built from the member's
 * avatarId.
 */
package cn.galbelor.genpai.ui.my.attention;

import android.view.View;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.netjson.MemberInfo;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.util.StringUtils;

import com.chad.library.adapter.base.BaseViewHolder;

public class AttentionCellHolder extends BaseViewHolder {

    private WebImageView coverView;
    public TextView nickView;
    public TextView signView;

    public AttentionCellHolder(View itemView) {
        super(itemView);
        findViews();
    }

    private void findViews() {
        coverView = (WebImageView) itemView.findViewById(R.id.wivCover);
        nickView = (TextView) itemView.findViewById(R.id.nick);
        signView = (TextView) itemView.findViewById(R.id.sign);
    }

    public void bind(MemberInfo memberInfo) {
        // For avatarId 15, the path "/account/avatar/id/15" is passed to ApiHelper.getFileUrl and
        // the result is loaded into the cover view.
        String url = ApiHelper.getFileUrl("/account/avatar/id/" + memberInfo.avatarId);

        // Made visible on every bind, whatever state the recycled row was left in.
        coverView.setVisibility(View.VISIBLE);
        coverView.setImageURI(url);

        // The nickname goes through StringUtils.format, while the sign text is set unchanged.
        nickView.setText(StringUtils.format(memberInfo.nickName));
        signView.setText(memberInfo.userSign);
    }
}
