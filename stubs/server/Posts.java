// Stand-in for the app's backend, written for this project: posts and follow-shot reviews, likes,
// shares, play counts, and the uploads they are made from.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import server.Accounts.Member;
import server.StandInServer.ApiError;
import server.StandInServer.Blob;
import server.StandInServer.Part;
import server.StandInServer.Req;

import static server.StandInServer.PAGE;
import static server.StandInServer.isEmpty;
import static server.StandInServer.md5;
import static server.StandInServer.now;

/** Posts (pid 0) and reviews (pid = their post) share one id space, newest = highest id. */
class Posts {
    private final StandInServer server;
    private long nextItemId = 1;
    private long nextUpload = 1;

    private final TreeMap<Long, Item> items = new TreeMap<>();
    /** mid → (liked item id → time), in the order liked. */
    private final Map<Long, LinkedHashMap<Long, Long>> likes = new HashMap<>();
    private final Map<String, Blob> uploads = new HashMap<>();
    private final Map<String, String> uploadByMd5 = new HashMap<>();
    /** Where the last /ugcvideo/index page ended, per token. */
    private final Map<String, Long> indexCursor = new HashMap<>();

    static class Item {
        long id;
        long pid;
        long owner;
        long img;
        long video;
        long dur;
        long musicId;
        String musicTitle;
        JSONArray texts;
        JSONArray emojis;
        long ct;
        int plays;
        int shares;
        final LinkedHashSet<Long> likers = new LinkedHashSet<>();
    }

    Posts(StandInServer server) {
        this.server = server;
    }

    int likesReceived(long mid) {
        int n = 0;
        for (Item it : items.values()) {
            if (it.owner == mid) {
                n += it.likers.size();
            }
        }
        return n;
    }

    int likedCount(long mid) {
        LinkedHashMap<Long, Long> l = likes.get(mid);
        return l == null ? 0 : l.size();
    }

    private Item item(long id) {
        Item it = items.get(id);
        if (it == null) {
            throw new ApiError(-1, "视频不存在");
        }
        return it;
    }

    JSONObject handle(String p, Req r) {
        JSONObject b = r.json;
        switch (p) {
            case "/ugcvideo/index":
                return index(r, "up".equals(b.getString("direction")));
            case "/ugcvideo/post/detail": {
                Item it = item(b.getLongValue("pid"));
                if (it.pid != 0) {
                    // A review id: the client asks /review/detail instead.
                    JSONObject o = new JSONObject();
                    o.put("grade", true);
                    return o;
                }
                return detail(it, 0, r.caller(false));
            }
            case "/ugcvideo/review/detail": {
                Item it = item(b.getLongValue("rid"));
                return it.pid == 0 ? detail(it, 0, r.caller(false)) : detail(item(it.pid), it.id, r.caller(false));
            }
            case "/ugcvideo/review/list":
                return reviewList(item(b.getLongValue("pid")), b.getString("offset"), r.caller(false));
            case "/ugcvideo/post/like":
            case "/ugcvideo/post/cancel_like":
            case "/ugcvideo/review/like":
            case "/ugcvideo/review/cancel_like":
                return like(r.caller(true), item(b.getLongValue(p.startsWith("/ugcvideo/post/") ? "pid" : "rid")),
                        p.endsWith("/like"));
            case "/ugcvideo/post/share":
            case "/ugcvideo/review/share":
                return share(item(b.getLongValue(p.startsWith("/ugcvideo/post/") ? "pid" : "rid")));
            case "/ugcvideo/post/delete":
            case "/ugcvideo/review/delete": {
                Member me = r.caller(true);
                Item it = item(b.getLongValue(p.startsWith("/ugcvideo/post/") ? "pid" : "rid"));
                if (it.owner != me.id) {
                    throw new ApiError(-1, "只能删除自己的视频");
                }
                delete(it);
                return new JSONObject();
            }
            case "/ugcvideo/user/creates":
            case "/ugcvideo/user/likes":
                return userList(r, p.endsWith("/likes"));
            case "/ugcvideo/post/create":
            case "/ugcvideo/review/create":
                return create(r, p.startsWith("/ugcvideo/review/"));
            case "/ugcvideo/font/getfonturlbyfid":
                throw new ApiError(-1, "字体不存在");
            case "/upload/check": {
                r.caller(false);
                String uri = uploadByMd5.get(String.valueOf(b.getString("md5")).toLowerCase());
                JSONObject o = new JSONObject();
                o.put("uri", uri == null ? "" : uri);
                return o;
            }
            case "/upload/img":
            case "/upload/video":
                return upload(r, p.endsWith("/video") ? "video" : "img");
            case "/upload/convert":
                return convert(r);
            case "/video/stat":
                return stat(b);
            default:
                throw new ApiError(-1, "unknown endpoint " + p);
        }
    }

    /** UgcVideoInfo as seen by viewer. */
    JSONObject itemJson(Item it, Member viewer) {
        JSONObject o = new JSONObject();
        o.put("id", it.id);
        o.put("pid", it.pid);
        o.put("img", StandInServer.imgJson(it.img, server.images.get(it.img)));
        Blob vb = server.videos.get(it.video);
        JSONObject v = new JSONObject();
        v.put("id", it.video);
        v.put("urlsrc", server.videoUrl(it.video));
        v.put("priority", 0);
        v.put("urlsrc_logo", server.videoUrl(it.video));
        v.put("dur", it.dur);
        v.put("w", vb == null ? 0 : vb.w);
        v.put("h", vb == null ? 0 : vb.h);
        o.put("video", v);
        o.put("plays", it.plays);
        o.put("likes", it.likers.size());
        o.put("liked", viewer != null && it.likers.contains(viewer.id) ? 1 : 0);
        o.put("member", server.accounts.memberJson(server.accounts.member(it.owner), viewer));
        if (it.musicId != 0 || it.musicTitle != null) {
            JSONObject m = new JSONObject();
            m.put("id", it.musicId);
            m.put("title", it.musicTitle);
            o.put("music", m);
        }
        o.put("ct", it.ct);
        o.put("share", it.shares);
        if (it.pid == 0) {
            o.put("reviews", reviews(it.id).size());
        }
        o.put("texts", it.texts == null ? new JSONArray() : it.texts);
        if (it.emojis != null) {
            o.put("emojis", it.emojis);
        }
        return o;
    }

    private JSONArray itemList(List<Item> list, Member viewer) {
        JSONArray a = new JSONArray();
        for (Item it : list) {
            a.add(itemJson(it, viewer));
        }
        return a;
    }

    /** Reviews of post pid, newest first. */
    private List<Item> reviews(long pid) {
        List<Item> list = new ArrayList<>();
        for (Item it : items.descendingMap().values()) {
            if (it.pid == pid) {
                list.add(it);
            }
        }
        return list;
    }

    /** Recommended posts: "down" starts again from the newest, "up" goes on from the last page. */
    private JSONObject index(Req r, boolean up) {
        Member viewer = r.caller(false);
        String key = String.valueOf(r.token());
        Long cursor = up ? indexCursor.get(key) : null;
        List<Item> page = new ArrayList<>();
        boolean more = false;
        for (Item it : items.descendingMap().values()) {
            if (it.pid == 0 && (cursor == null || it.id < cursor)) {
                if (page.size() == PAGE) {
                    more = true;
                    break;
                }
                page.add(it);
            }
        }
        if (!page.isEmpty()) {
            indexCursor.put(key, page.get(page.size() - 1).id);
        }
        JSONObject o = new JSONObject();
        o.put("list", itemList(page, viewer));
        o.put("more", more ? 1 : 0);
        return o;
    }

    /** The post and its first page of reviews (reaching at least review `through`). */
    private JSONObject detail(Item post, long through, Member viewer) {
        List<Item> all = reviews(post.id);
        int n = PAGE;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id == through) {
                n = Math.max(PAGE, i + 1);
            }
        }
        List<Item> first = all.subList(0, Math.min(n, all.size()));
        JSONObject o = new JSONObject();
        o.put("grade", false);
        o.put("post", itemJson(post, viewer));
        o.put("list", itemList(first, viewer));
        o.put("offset", first.isEmpty() ? "" : String.valueOf(first.get(first.size() - 1).id));
        o.put("more", first.size() < all.size() ? 1 : 0);
        return o;
    }

    /** The reviews after cursor offset (the id of the last one seen). */
    private JSONObject reviewList(Item post, String offset, Member viewer) {
        long cursor = Long.MAX_VALUE;
        if (!isEmpty(offset)) {
            try {
                cursor = Long.parseLong(offset.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(-1, "bad offset");
            }
        }
        List<Item> rest = new ArrayList<>();
        for (Item it : reviews(post.id)) {
            if (it.id < cursor) {
                rest.add(it);
            }
        }
        List<Item> page = rest.subList(0, Math.min(PAGE, rest.size()));
        JSONObject o = new JSONObject();
        o.put("list", itemList(page, viewer));
        o.put("offset", page.isEmpty() ? (offset == null ? "" : offset) : String.valueOf(page.get(page.size() - 1).id));
        o.put("more", page.size() < rest.size() ? 1 : 0);
        return o;
    }

    private JSONObject like(Member me, Item it, boolean add) {
        LinkedHashMap<Long, Long> mine = likes.get(me.id);
        if (mine == null) {
            mine = new LinkedHashMap<>();
            likes.put(me.id, mine);
        }
        if (add && it.likers.add(me.id)) {
            mine.put(it.id, now());
            server.push.liked(me, it);
        } else if (!add && it.likers.remove(me.id)) {
            mine.remove(it.id);
        }
        server.log((add ? "like " : "cancel like ") + it.id + " by " + me.id + ", likes " + it.likers.size());
        JSONObject o = new JSONObject();
        o.put("likes", it.likers.size());
        o.put("liked", it.likers.contains(me.id) ? 1 : 0);
        return o;
    }

    private JSONObject share(Item it) {
        it.shares++;
        Member owner = server.accounts.member(it.owner);
        JSONObject desc = new JSONObject();
        if (it.pid == 0) {
            desc.put("title", owner.name + "的跟拍视频");
            desc.put("sub_title", "已有" + reviews(it.id).size() + "人跟拍，快来一起拍吧");
        } else {
            desc.put("title", owner.name + "的跟拍");
            desc.put("sub_title", "快来看看这段跟拍吧");
        }
        JSONObject o = new JSONObject();
        o.put("desc", desc);
        o.put("share", it.shares);
        o.put("url", "$$/video/" + (it.pid == 0 ? it.id : it.pid));
        return o;
    }

    /** Removes the item (a post with its reviews) and the likes it had. */
    private void delete(Item it) {
        if (it.pid == 0) {
            for (Item review : reviews(it.id)) {
                delete(review);
            }
        }
        items.remove(it.id);
        for (Long liker : it.likers) {
            likes.get(liker).remove(it.id);
        }
        server.log("deleted " + it.id);
    }

    /** Posts and reviews made by uid (newest first) or liked by uid (latest like first). */
    private JSONObject userList(Req r, boolean liked) {
        Member viewer = r.caller(false);
        long uid = r.json.getLongValue("uid");
        if (uid <= 0 && viewer != null) {
            uid = viewer.id;
        }
        Member user = server.accounts.member(uid);
        List<Item> all = new ArrayList<>();
        if (liked) {
            LinkedHashMap<Long, Long> l = likes.get(user.id);
            List<Long> ids = l == null ? new ArrayList<Long>() : new ArrayList<>(l.keySet());
            Collections.reverse(ids);
            for (Long id : ids) {
                all.add(items.get(id));
            }
        } else {
            for (Item it : items.descendingMap().values()) {
                if (it.owner == user.id) {
                    all.add(it);
                }
            }
        }
        JSONObject o = new JSONObject();
        o.put("list", itemList(StandInServer.page(all, r.json.getIntValue("offset"), o), viewer));
        o.put("total", all.size());
        return o;
    }

    /** A post (or a review of pid) from converted media ids: video.id, img.id, music, texts, emojis. */
    private JSONObject create(Req r, boolean review) {
        Member me = r.caller(true);
        JSONObject b = r.json;
        JSONObject video = b.getJSONObject("video");
        Blob vb = video == null ? null : server.videos.get(video.getLongValue("id"));
        if (vb == null) {
            throw new ApiError(-1, "视频不存在");
        }
        JSONObject img = b.getJSONObject("img");
        long imgId = img == null ? 0 : img.getLongValue("id");
        if (imgId != 0 && !server.images.containsKey(imgId)) {
            throw new ApiError(-1, "封面不存在");
        }
        Item it = new Item();
        if (review) {
            Item parent = item(b.getLongValue("pid"));
            it.pid = parent.pid != 0 ? parent.pid : parent.id;
        }
        it.id = nextItemId++;
        it.owner = me.id;
        it.video = video.getLongValue("id");
        it.img = imgId != 0 ? imgId : vb.thumb;
        it.dur = Math.round(video.getDoubleValue("dur"));
        JSONObject music = b.getJSONObject("music");
        if (music != null) {
            it.musicId = music.getLongValue("id");
            it.musicTitle = isEmpty(music.getString("title")) ? server.music.title(it.musicId) : music.getString("title");
        }
        it.texts = b.getJSONArray("texts");
        it.emojis = b.getJSONArray("emojis");
        it.ct = now();
        items.put(it.id, it);
        if (review) {
            server.push.followShot(me, it, items.get(it.pid));
        }
        server.log((review ? "review " + it.id + " of " + it.pid : "post " + it.id) + " by " + me.id);
        JSONObject o = itemJson(it, me);
        o.put("post", itemJson(it, me));
        return o;
    }

    /** Stores the multipart `file` part; the same content gives back its earlier uri. */
    private JSONObject upload(Req r, String kind) {
        r.caller(true);
        Part f = r.parts.get("file");
        if (f == null || f.data.length == 0) {
            throw new ApiError(-1, "没有文件");
        }
        String sum = md5(f.data);
        String uri = uploadByMd5.get(sum);
        if (uri == null || !kind.equals(uploads.get(uri).kind)) {
            uri = kind + "/" + nextUpload++ + "/" + sum;
            Blob blob = new Blob(f.data, f.type);
            blob.kind = kind;
            blob.md5 = sum;
            uploads.put(uri, blob);
            uploadByMd5.put(sum, uri);
        }
        server.log("upload " + kind + " " + f.data.length + " bytes -> " + uri);
        JSONObject o = new JSONObject();
        o.put("uri", uri);
        return o;
    }

    /** Turns uploaded uris into media: images get an image id, videos a video id (and thumb image). */
    private JSONObject convert(Req r) {
        r.caller(true);
        JSONArray list = r.json.getJSONArray("list");
        if (list == null || list.isEmpty()) {
            throw new ApiError(-1, "list missing");
        }
        JSONObject resinfo = new JSONObject();
        for (int i = 0; i < list.size(); i++) {
            JSONObject e = list.getJSONObject(i);
            Blob up = uploads.get(e.getString("uri"));
            if (up == null) {
                throw new ApiError(-1, "unknown uri " + e.getString("uri"));
            }
            int w = e.getIntValue("width");
            int h = e.getIntValue("height");
            long id;
            if ("video".equals(up.kind)) {
                Blob thumb = isEmpty(e.getString("videoThumbUri")) ? null : uploads.get(e.getString("videoThumbUri"));
                long thumbId = thumb == null ? 0 : server.addImage(thumb.data, thumb.type, w, h);
                id = server.addVideo(up.data, w, h, thumbId);
            } else {
                id = server.addImage(up.data, up.type, w, h);
            }
            JSONObject out = new JSONObject();
            out.putAll(e);
            out.put("mediaServerId", id);
            resinfo.put(isEmpty(e.getString("resId")) ? e.getString("uri") : e.getString("resId"), out);
            server.log("convert " + e.getString("uri") + " -> " + up.kind + " " + id);
        }
        JSONObject o = new JSONObject();
        o.put("resinfo", resinfo);
        return o;
    }

    /** Counts a play of postId (or of the item showing videoId). */
    private JSONObject stat(JSONObject b) {
        Item it = items.get(b.getLongValue("postId"));
        if (it == null) {
            for (Item x : items.values()) {
                if (x.video == b.getLongValue("videoId")) {
                    it = x;
                }
            }
        }
        JSONObject o = new JSONObject();
        if (it != null) {
            it.plays++;
            o.put("plays", it.plays);
            server.log("play of " + it.id + ", plays " + it.plays);
        }
        return o;
    }
}
