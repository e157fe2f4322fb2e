// Stand-in for the app's backend, written for this project: background music (categories, tracks,
// search, favourites), seeded at start with generated cover images and WAV tones.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import server.Accounts.Member;
import server.StandInServer.ApiError;
import server.StandInServer.Blob;
import server.StandInServer.Req;

import static server.StandInServer.isEmpty;
import static server.StandInServer.now;

class Music {
    private final StandInServer server;
    private final LinkedHashMap<Long, Category> categories = new LinkedHashMap<>();
    private final LinkedHashMap<Long, Track> tracks = new LinkedHashMap<>();
    /** mid → (track id → time), in the order favoured. */
    private final Map<Long, LinkedHashMap<Long, Long>> favors = new HashMap<>();
    private long favImg;

    static class Category {
        long id;
        String title;
        long img;
    }

    static class Track {
        long id;
        long cate;
        String title;
        String singer;
        double dur;
        long img;
        Blob audio;
    }

    Music(StandInServer server) {
        this.server = server;
    }

    /** Four categories: 热门 with 25 tracks (two pages), the others with four each. */
    void seed() {
        favImg = server.addImage(png(64, 64, 0xE0A030), "image/png", 64, 64);
        addCategory(1, "热门", 0xE04040, "DJ Hot", new String[0]);
        addCategory(2, "轻快", 0x40B040, "Band Light",
                new String[]{"Morning Walk", "Sunny Day", "夏日微风", "Happy Steps"});
        addCategory(3, "抒情", 0x4060E0, "Band Calm", new String[]{"Quiet Night", "Rain Song", "月光", "Old Letters"});
        addCategory(4, "电子", 0xA040C0, "Band Volt", new String[]{"Neon Drive", "Pixel Beat", "City Lights", "电流"});
        // the last track, 电流, names no singer
        tracks.get(100L + tracks.size()).singer = "";
    }

    private void addCategory(long id, String title, int rgb, String singer, String[] titles) {
        Category c = new Category();
        c.id = id;
        c.title = title;
        c.img = server.addImage(png(64, 64, rgb), "image/png", 64, 64);
        categories.put(id, c);
        int n = titles.length == 0 ? 25 : titles.length;
        for (int i = 0; i < n; i++) {
            Track t = new Track();
            t.id = 100 + tracks.size() + 1;
            t.cate = id;
            t.title = titles.length == 0 ? "Hot Track " + (i + 1) : titles[i];
            t.singer = singer;
            t.dur = 2 + t.id % 3;
            t.img = c.img;
            t.audio = new Blob(wav(t.dur, 220 + 10 * (t.id % 40)), "audio/wav");
            tracks.put(t.id, t);
        }
    }

    Blob audio(long id) {
        Track t = tracks.get(id);
        return t == null ? null : t.audio;
    }

    String title(long id) {
        Track t = tracks.get(id);
        return t == null ? null : t.title;
    }

    JSONObject handle(String p, Req r) {
        JSONObject b = r.json;
        switch (p) {
            case "/ugcvideo/music/list4hot": {
                Member viewer = r.caller(false);
                long cid = categories.keySet().iterator().next();
                JSONObject o = trackPage(inCategory(cid), 0, viewer);
                JSONArray cats = new JSONArray();
                cats.add(categoryJson(-1, "我的收藏", favImg, favorites(viewer).size()));
                for (Category c : categories.values()) {
                    cats.add(categoryJson(c.id, c.title, c.img, inCategory(c.id).size()));
                }
                o.put("categories", cats);
                o.put("cid", cid);
                return o;
            }
            case "/ugcvideo/music/list4cate": {
                long cid = b.getLongValue("cateid");
                if (cid == -1) {
                    Member me = r.caller(true);
                    JSONObject o = trackPage(favorites(me), b.getIntValue("offset"), me);
                    o.put("cid", cid);
                    return o;
                }
                if (!categories.containsKey(cid)) {
                    throw new ApiError(-1, "分类不存在");
                }
                JSONObject o = trackPage(inCategory(cid), b.getIntValue("offset"), r.caller(false));
                o.put("cid", cid);
                return o;
            }
            case "/ugcvideo/music/search": {
                String q = b.getString("title") == null ? "" : b.getString("title").trim().toLowerCase();
                List<Track> found = new ArrayList<>();
                for (Track t : tracks.values()) {
                    if (!isEmpty(q) && (t.title.toLowerCase().contains(q) || t.singer.toLowerCase().contains(q))) {
                        found.add(t);
                    }
                }
                return trackPage(found, b.getIntValue("offset"), r.caller(false));
            }
            case "/ugcvideo/music/favor": {
                Member me = r.caller(true);
                Track t = tracks.get(b.getLongValue("id"));
                if (t == null) {
                    throw new ApiError(-1, "音乐不存在");
                }
                LinkedHashMap<Long, Long> mine = favors.get(me.id);
                if (mine == null) {
                    mine = new LinkedHashMap<>();
                    favors.put(me.id, mine);
                }
                mine.remove(t.id);
                if (b.getIntValue("favor") == 1) {
                    mine.put(t.id, now());
                }
                server.log("favor " + t.id + " by " + me.id + " = " + (mine.containsKey(t.id) ? 1 : 0));
                JSONObject o = new JSONObject();
                o.put("id", t.id);
                o.put("favor", mine.containsKey(t.id) ? 1 : 0);
                return o;
            }
            default:
                throw new ApiError(-1, "unknown endpoint " + p);
        }
    }

    private List<Track> inCategory(long cid) {
        List<Track> list = new ArrayList<>();
        for (Track t : tracks.values()) {
            if (t.cate == cid) {
                list.add(t);
            }
        }
        return list;
    }

    /** The member's favourites, the latest first. */
    private List<Track> favorites(Member m) {
        List<Track> list = new ArrayList<>();
        LinkedHashMap<Long, Long> mine = m == null ? null : favors.get(m.id);
        if (mine != null) {
            for (Long id : mine.keySet()) {
                list.add(tracks.get(id));
            }
            Collections.reverse(list);
        }
        return list;
    }

    private JSONObject trackPage(List<Track> all, int offset, Member viewer) {
        JSONObject o = new JSONObject();
        JSONArray list = new JSONArray();
        LinkedHashMap<Long, Long> mine = viewer == null ? null : favors.get(viewer.id);
        for (Track t : StandInServer.page(all, offset, o)) {
            JSONObject j = new JSONObject();
            j.put("id", t.id);
            j.put("url", server.base + "/music/file/" + t.id + ".wav");
            j.put("title", t.title);
            j.put("img", StandInServer.imgJson(t.img, server.images.get(t.img)));
            JSONArray singers = new JSONArray();
            if (!t.singer.isEmpty()) {
                singers.add(t.singer);
            }
            j.put("singers", singers);
            j.put("dur", t.dur);
            j.put("favor", mine != null && mine.containsKey(t.id) ? 1 : 0);
            list.add(j);
        }
        o.put("list", list);
        return o;
    }

    private JSONObject categoryJson(long id, String title, long img, int count) {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("img", StandInServer.imgJson(img, server.images.get(img)));
        o.put("music_num", count);
        return o;
    }

    /** A w x h PNG of one colour. */
    static byte[] png(int w, int h, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream z = new DeflaterOutputStream(raw);
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
            z.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteBuffer ihdr = ByteBuffer.allocate(13);
            ihdr.putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", ihdr.array());
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandInServer.UTF8);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A mono 8 kHz 8-bit WAV tone. */
    static byte[] wav(double seconds, double freq) {
        int rate = 8000;
        int n = (int) (rate * seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandInServer.UTF8)).putInt(36 + n).put("WAVE".getBytes(StandInServer.UTF8));
        b.put("fmt ".getBytes(StandInServer.UTF8)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandInServer.UTF8)).putInt(n);
        for (int i = 0; i < n; i++) {
            b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * freq * i / rate)));
        }
        return b.array();
    }
}
