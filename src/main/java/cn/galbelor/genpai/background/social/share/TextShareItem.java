/*
 * A ShareItem that returns the same primary text as title and secondary text as description
 * whatever the platform code, storing link and image URL in the inherited fields.
 */
package cn.galbelor.genpai.background.social.share;

/**
 * 文本分享时，创建一个新包装item
 */
public class TextShareItem extends ShareItem {


    /**
     * 分享的主文本
     */
    private String primaryText;
    /**
     * 分享的次文本
     */
    private String secondaryText;

    public TextShareItem(String primaryText, String secondaryText, String link, String imageUrl) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.link = link;
        this.imageUrl = imageUrl;
    }

    @Override
    public String getTitle(int platform) {
        return primaryText;
    }

    @Override
    public String getDesc(int platform) {
        return secondaryText;
    }
}
