/*
 * Immutable pair of ids made through of. getUrl builds the avatar's file URL from avatarId alone,
 * through ApiHelper.getFileUrl.
 */
package cn.galbelor.genpai.ui.widget.image;

import cn.galbelor.genpai.b.image.ApiHelper;

/**
 * 用户头像地址: the member and avatar ids an avatar image is loaded by.
 */
public class AvatarUrls {

    public final long memberId;
    public final long avatarId;

    /**
     * Private, so instances come only from of.
     */
    private AvatarUrls(long memberId, long avatarId) {
        this.memberId = memberId;
        this.avatarId = avatarId;
    }

    public static AvatarUrls of(long memberId, long avatarId) {
        return new AvatarUrls(memberId, avatarId);
    }

    /**
     * The avatar's file URL, or null when avatarId is 0 or 1 (the default avatar).
     */
    public String getUrl() {
        // Any id of 2 or more gets a URL, so 0 and 1 alike fall back to the default avatar.
        return avatarId > 1 ? ApiHelper.getFileUrl("/account/avatar/id/" + avatarId) : null;
    }
}
