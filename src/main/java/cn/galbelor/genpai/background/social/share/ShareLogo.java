package cn.galbelor.genpai.background.social.share;

public class ShareLogo {
    /**
     * Every call returns the same fixed logo file name.
     */
    public static String getLogoFileName() {
        final String FILE = "share_logo_v32500.jpg";
        return FILE;
    }
}
