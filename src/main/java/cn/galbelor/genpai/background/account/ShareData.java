/*
 * Holds one share entry: title, description, link and image URL behind getters, plus public type
 * and index fields. All values come from the constructor, which takes them in title, desc, link,
 * imageUrl order rather than field order.
 */
package cn.galbelor.genpai.background.account;

public class ShareData {
    private String title;
    private String imageUrl;
    private String desc;
    private String link;

    public int type = 0;
    public int index;


    public ShareData(String title,String desc,String link,String imageUrl,int type,int index) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.desc = desc;
        this.link = link;
        this.type = type;
        this.index = index;
    }
    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getLink() {
        return link;
    }

    public String getImageUrl() {
        return imageUrl;
    }
    public int getIndex(){return index;}

}
