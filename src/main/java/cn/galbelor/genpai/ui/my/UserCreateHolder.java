/*
 * Holds the views of one grid cell in a user's published short-video list. The same layout can
 * also act as the draft-box entry. bind shows a video's cover, play count, like count and follow
 * flag, and hides the draft overlay. showDraftCount shows the overlay with the draft count and a
 * local cover image. Since holders are recycled between both uses, each method sets the overlay
 * visibility itself.
 */
package cn.galbelor.genpai.ui.my;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.galbelor.genpai.R;
import cn.galbelor.genpai.b.image.ApiHelper;
import cn.galbelor.genpai.background.netjson.UgcVideoInfo;
import cn.galbelor.genpai.ui.widget.image.WebImageView;
import cn.galbelor.genpai.util.StringUtils;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * desc:用户发布短视频-ViewHolder
 */

public class UserCreateHolder extends BaseViewHolder {

    private FrameLayout rootLayout;
    private WebImageView coverImage;
    private View followFlag;
    private TextView likeCountText;
    private TextView playCountText;
    private boolean selected;

    //草稿箱布局使用同一个ViewHolder
    private RelativeLayout draftLayout;
    private WebImageView draftBackground;
    private ImageView draftIcon;
    private TextView draftText;

    public UserCreateHolder(View view) {
        super(view);

        // All views are looked up once here; the layout must contain every id, or the later calls
        // fail on a null view.
        rootLayout = (FrameLayout) view.findViewById(R.id.itemRootView);
        coverImage = (WebImageView) view.findViewById(R.id.wivCover);

        draftBackground = (WebImageView) view.findViewById(R.id.draft_back);
        draftLayout = (RelativeLayout) view.findViewById(R.id.draft_layout);
        draftIcon = (ImageView) view.findViewById(R.id.draft);
        draftText = (TextView) view.findViewById(R.id.draft_text);

        likeCountText = (TextView) view.findViewById(R.id.tvLikeCount);
        playCountText = (TextView) view.findViewById(R.id.tvPlayCount);
        followFlag = view.findViewById(R.id.ivFollowFlag);
    }

    public void bind(UgcVideoInfo info) {
        coverImage.setVisibility(View.VISIBLE);
        // Recycled holders may still show the draft overlay from showDraftCount, so it is hidden
        // on every bind.
        draftLayout.setVisibility(View.INVISIBLE);

        // The cover path is built from info.img.id, so info.img must be non-null.
        String url = ApiHelper.getFileUrl("/img/view/id/" + info.img.id + "/sz/360");
        coverImage.setImageURI(url);
        playCountText.setText(StringUtils.formatCount(info.plays));
        likeCountText.setText(StringUtils.formatCount(info.likeCount));
        // The follow flag shows only when pid is non-zero.
        followFlag.setVisibility(info.pid == 0 ? View.GONE : View.VISIBLE);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Puts the draft overlay on top of the visible cover; the play and like texts and the follow
     * flag from an earlier bind are not reset.
     */
    public void showDraftCount(String coverPath, int count) {
        coverImage.setVisibility(View.VISIBLE);
        draftLayout.setVisibility(View.VISIBLE);

        // Example: a count of 3 gives "草稿箱(3)".
        draftText.setText("草稿箱(" + count + ")");
        // The draft cover is a local path loaded through setImagePath, not a server URL.
        draftBackground.setImagePath(coverPath);
    }
}
