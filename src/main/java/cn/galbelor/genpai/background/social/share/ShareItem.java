/*
 * Holds what one share sends. Subclasses give the title and description for each platform code,
 * and the share code reads the public fields through the getters.
 */
package cn.galbelor.genpai.background.social.share;

/**
 * What is shared: a title and a description per platform, the page the share opens and its image.
 */
public abstract class ShareItem {

    /**
     * The page the share opens, e.g. ApiHelper.getVideoUrl(pid).
     */
    public String link;
    /**
     * Local path of the image file; WeChat makes its thumbnail from it, and an empty path uses the share logo.
     */
    public String imageUrl;
    /**
     * Text put between the Weibo text and the link; empty uses the default text.
     */
    public String suffix;

    /**
     * platform is a share platform code; each subclass picks the text for it.
     */
    public abstract String getTitle(int platform);

    public abstract String getDesc(int platform);

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }
}
