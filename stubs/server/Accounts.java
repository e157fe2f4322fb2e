// Stand-in for the app's backend, written for this project: accounts, tokens, verify codes,
// profiles, the follow graph, push client ids and WeChat's token endpoint.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.StandInServer.ApiError;
import server.StandInServer.Part;
import server.StandInServer.Req;

import static server.StandInServer.isEmpty;
import static server.StandInServer.md5;
import static server.StandInServer.now;
import static server.StandInServer.randomHex;

/** Members and everything about them except their posts. */
class Accounts {
    private final StandInServer server;
    private long nextMid = 100001;

    final Map<Long, Member> members = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, Long> guestByUuid = new HashMap<>();
    private final Map<String, Long> byPhone = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Long> nonces = new HashMap<>();
    private final Map<String, Long> openBindings = new HashMap<>();
    private final Map<String, String> wxTokens = new HashMap<>();
    final Map<String, Long> clientIds = new HashMap<>();
    /** mid → (followed uid → time), in the order followed. */
    private final Map<Long, LinkedHashMap<Long, Long>> following = new HashMap<>();
    /** uid → (fan mid → time), in the order followed. */
    private final Map<Long, LinkedHashMap<Long, Long>> fans = new HashMap<>();

    static class Member {
        long id;
        boolean guest;
        String phone = "";
        String name = "";
        int gender;
        long avatar;
        String sign = "";
        long birth;
        String pw;
        /** After an SMS-code login the app keeps md5hex(code) as its password for nonce auth. */
        String smsPw;
        long ct;
    }

    Accounts(StandInServer server) {
        this.server = server;
    }

    Member byToken(String token) {
        Long mid = tokens.get(token);
        return mid == null ? null : members.get(mid);
    }

    Member member(long mid) {
        Member m = members.get(mid);
        if (m == null) {
            throw new ApiError(-1, "用户不存在");
        }
        return m;
    }

    JSONObject handle(String p, Req r) {
        JSONObject b = r.json;
        switch (p) {
            case "/account/register_guest":
                return registerGuest(b.getString("uuid"));
            case "/account/nonce": {
                Member m = member(b.getLongValue("mid"));
                String nonce = randomHex(8);
                nonces.put(nonce, m.id);
                JSONObject o = new JSONObject();
                o.put("nonce", nonce);
                return o;
            }
            case "/account/auth":
                return auth(b.getString("key"), b.getString("nonce"));
            case "/verifycode/register":
            case "/verifycode/login":
            case "/verifycode/password":
            case "/verifycode/update_phone":
            case "/verifycode/rebind":
            case "/verifycode/get":
                return verifyCode(p, b.getString("phone"));
            case "/account/register":
                return register(b);
            case "/account/verifycode_login": {
                Member m = byPhone(b.getString("phone"));
                checkCode(m.phone, b.getString("code"));
                m.smsPw = md5(b.getString("code"));
                return loginJson(m);
            }
            case "/account/login": {
                Member m = byPhone(b.getString("phone"));
                if (!m.pw.equals(b.getString("pw"))) {
                    throw new ApiError(-1, "手机号或密码错误");
                }
                return loginJson(m);
            }
            case "/s/user/account/openlogin":
                return openLogin(b);
            case "/account/set_avatar": {
                Member m = r.caller(true);
                Part avatar = r.parts.get("avatar");
                if (avatar == null || avatar.data.length == 0) {
                    throw new ApiError(-1, "没有头像文件");
                }
                m.avatar = server.addImage(avatar.data, avatar.type, 0, 0);
                server.log("avatar of " + m.id + " is image " + m.avatar);
                return memberJson(m, m);
            }
            case "/account/update_name": {
                Member m = r.caller(true);
                String name = b.getString("name");
                if (isEmpty(name) || name.trim().length() == 0) {
                    throw new ApiError(-1, "昵称不能为空");
                }
                m.name = name.trim();
                JSONObject o = new JSONObject();
                o.put("mid", m.id);
                o.put("member_info", memberJson(m, m));
                return o;
            }
            case "/account/update": {
                Member m = r.caller(true);
                if (b.containsKey("sign")) {
                    m.sign = b.getString("sign") == null ? "" : b.getString("sign");
                }
                if (b.getIntValue("gender") > 0) {
                    m.gender = b.getIntValue("gender");
                }
                if (b.getLongValue("birth") != 0) {
                    m.birth = b.getLongValue("birth");
                }
                JSONObject o = memberJson(m, m);
                o.put("mid", m.id);
                return o;
            }
            case "/account/enable_editname": {
                r.caller(true);
                JSONObject o = new JSONObject();
                o.put("enable", 1);
                return o;
            }
            case "/ugcvideo/my/profile":
                return profile(r.caller(true), r.caller(true));
            case "/ugcvideo/user/profile":
                return profile(member(b.getLongValue("mid")), r.caller(false));
            case "/ugc/attention/add":
            case "/ugc/attention/cancel": {
                Member me = r.caller(true);
                Member other = member(b.getLongValue("uid"));
                if (other.id == me.id) {
                    throw new ApiError(-1, "不能关注自己");
                }
                boolean add = p.endsWith("/add");
                if (add) {
                    edges(following, me.id).remove(other.id);
                    edges(following, me.id).put(other.id, now());
                    edges(fans, other.id).remove(me.id);
                    edges(fans, other.id).put(me.id, now());
                    server.push.followed(me, other.id);
                } else {
                    edges(following, me.id).remove(other.id);
                    edges(fans, other.id).remove(me.id);
                }
                server.log((add ? "follow " : "unfollow ") + me.id + " -> " + other.id);
                JSONObject o = new JSONObject();
                o.put("uid", other.id);
                o.put("atted", add ? 1 : 0);
                return o;
            }
            case "/ugc/attention/my_atts":
            case "/attention/my_atts":
                return memberList(edges(following, r.caller(true).id), b, r.caller(true));
            case "/ugc/attention/my_fans":
                return memberList(edges(fans, r.caller(true).id), b, r.caller(true));
            case "/ugc/attention/user_atts":
                return memberList(edges(following, member(b.getLongValue("mid")).id), b, r.caller(false));
            case "/ugc/attention/user_fans":
                return memberList(edges(fans, member(b.getLongValue("mid")).id), b, r.caller(false));
            case "/bind/bind_clientid":
            case "/bind/unbind_clientid": {
                Member me = r.caller(true);
                String cid = b.getString("clientid");
                if (isEmpty(cid)) {
                    throw new ApiError(-1, "clientid missing");
                }
                if (p.endsWith("/bind_clientid")) {
                    clientIds.put(cid, me.id);
                } else if (Long.valueOf(me.id).equals(clientIds.get(cid))) {
                    clientIds.remove(cid);
                }
                server.push.bound(cid);
                server.log(p.substring(6) + " " + cid + " member " + me.id);
                return new JSONObject();
            }
            default:
                throw new ApiError(-1, "unknown endpoint " + p);
        }
    }

    private Member newMember(boolean guest) {
        Member m = new Member();
        m.id = nextMid++;
        m.guest = guest;
        m.pw = randomHex(16);
        m.name = (guest ? "游客" : "用户") + m.id;
        m.ct = now();
        members.put(m.id, m);
        return m;
    }

    private String newToken(Member m) {
        String t = randomHex(16);
        tokens.put(t, m.id);
        return t;
    }

    private JSONObject registerGuest(String uuid) {
        if (isEmpty(uuid)) {
            throw new ApiError(-1, "uuid missing");
        }
        Long mid = guestByUuid.get(uuid);
        Member m = mid == null ? null : members.get(mid);
        if (m == null || !m.guest) {
            m = newMember(true);
            guestByUuid.put(uuid, m.id);
            server.log("guest " + m.id + " for uuid " + uuid);
        }
        JSONObject o = new JSONObject();
        o.put("mid", m.id);
        o.put("pw", m.pw);
        o.put("token", newToken(m));
        o.put("did_action", "");
        return o;
    }

    private JSONObject auth(String key, String nonce) {
        Long mid = nonce == null ? null : nonces.remove(nonce);
        Member m = mid == null ? null : members.get(mid);
        if (m == null) {
            throw new ApiError(-1, "nonce invalid");
        }
        if (!md5(m.pw + nonce + m.id).equalsIgnoreCase(String.valueOf(key))
                && (m.smsPw == null || !md5(m.smsPw + nonce + m.id).equalsIgnoreCase(String.valueOf(key)))) {
            throw new ApiError(-1, "auth failed");
        }
        JSONObject o = new JSONObject();
        o.put("mid", m.id);
        o.put("token", newToken(m));
        return o;
    }

    private JSONObject verifyCode(String p, String phone) {
        if (isEmpty(phone)) {
            throw new ApiError(-1, "请输入手机号");
        }
        if (p.equals("/verifycode/register") && byPhone.containsKey(phone)) {
            throw new ApiError(-4, "手机号已注册");
        }
        if ((p.equals("/verifycode/login") || p.equals("/verifycode/password")) && !byPhone.containsKey(phone)) {
            throw new ApiError(-1, "手机号未注册");
        }
        String code = String.format("%04d", StandInServer.RANDOM.nextInt(10000));
        codes.put(phone, code);
        server.log("SMS code for " + phone + ": " + code);
        JSONObject o = new JSONObject();
        o.put("hash_code", md5(phone + ":" + code));
        return o;
    }

    private void checkCode(String phone, String code) {
        if (code == null || !code.equals(codes.get(phone))) {
            throw new ApiError(-1, "验证码错误");
        }
    }

    private Member byPhone(String phone) {
        Long mid = phone == null ? null : byPhone.get(phone);
        if (mid == null) {
            throw new ApiError(-1, "手机号未注册");
        }
        return members.get(mid);
    }

    /** Registers a phone; a guest mid given in the body becomes that account. */
    private JSONObject register(JSONObject b) {
        String phone = b.getString("phone");
        if (isEmpty(phone)) {
            throw new ApiError(-1, "请输入手机号");
        }
        if (byPhone.containsKey(phone)) {
            throw new ApiError(-4, "手机号已注册");
        }
        checkCode(phone, b.getString("code"));
        Member m = members.get(b.getLongValue("mid"));
        if (m == null || !m.guest) {
            m = newMember(false);
        }
        m.guest = false;
        m.phone = phone;
        if (!isEmpty(b.getString("pw"))) {
            m.pw = b.getString("pw");
        }
        String name = b.getString("name");
        m.name = isEmpty(name) ? "用户" + m.id : name;
        if (b.getIntValue("gender") > 0) {
            m.gender = b.getIntValue("gender");
        }
        byPhone.put(phone, m.id);
        server.log("registered " + m.id + " phone " + phone);
        return loginJson(m);
    }

    private JSONObject loginJson(Member m) {
        JSONObject o = new JSONObject();
        o.put("mid", m.id);
        o.put("pw", m.pw);
        o.put("token", newToken(m));
        o.put("member_info", memberJson(m, m));
        return o;
    }

    /** Finds or creates the member bound to (opentype, openid); WeChat's access token is checked. */
    private JSONObject openLogin(JSONObject b) {
        int type = b.getIntValue("opentype");
        String openid = b.getString("openid");
        if (type <= 0 || isEmpty(openid)) {
            throw new ApiError(-1, "openid missing");
        }
        if (type == 2 && !openid.equals(wxTokens.get(b.getString("access_token")))) {
            throw new ApiError(-1, "access_token invalid");
        }
        String key = type + ":" + openid;
        Long mid = openBindings.get(key);
        Member m = mid == null ? null : members.get(mid);
        boolean created = m == null;
        if (created) {
            m = members.get(b.getLongValue("mid"));
            if (m == null || !m.guest) {
                m = newMember(false);
            }
            m.guest = false;
            m.name = (type == 2 ? "微信用户" : type == 1 ? "QQ用户" : "微博用户") + m.id;
            openBindings.put(key, m.id);
        }
        server.log("openlogin " + key + " -> " + m.id + (created ? " (new)" : ""));
        JSONObject o = memberJson(m, m);
        o.put("mid", m.id);
        o.put("token", newToken(m));
        o.put("passwd", m.pw);
        o.put("register", created ? 1 : 0);
        return o;
    }

    /** WeChat's /sns/oauth2/access_token: the same code always gives the same openid. */
    JSONObject wxToken(String code) {
        // Any non-empty code is accepted here, as often as it is sent, and nothing expires;
        // WeChat's endpoint takes only a code it issued, once and within minutes, and answers a
        // reused code with an error.
        JSONObject o = new JSONObject();
        if (isEmpty(code)) {
            o.put("errcode", 40029);
            o.put("errmsg", "invalid code");
            return o;
        }
        String openid = "o" + md5("openid:" + code).substring(0, 27);
        String token = md5("access_token:" + code);
        wxTokens.put(token, openid);
        o.put("access_token", token);
        o.put("expires_in", 7200);
        o.put("refresh_token", md5("refresh_token:" + code));
        o.put("openid", openid);
        o.put("scope", "snsapi_userinfo");
        server.log("wechat code " + code + " -> openid " + openid);
        return o;
    }

    private JSONObject profile(Member m, Member viewer) {
        JSONObject o = new JSONObject();
        o.put("atted", follows(viewer, m.id) ? 1 : 0);
        o.put("member_info", memberJson(m, viewer));
        o.put("gotlikes", server.posts.likesReceived(m.id));
        return o;
    }

    private static LinkedHashMap<Long, Long> edges(Map<Long, LinkedHashMap<Long, Long>> graph, long mid) {
        LinkedHashMap<Long, Long> e = graph.get(mid);
        if (e == null) {
            e = new LinkedHashMap<>();
            graph.put(mid, e);
        }
        return e;
    }

    boolean follows(Member viewer, long uid) {
        return viewer != null && edges(following, viewer.id).containsKey(uid);
    }

    /** A page of members, the most recently followed first. */
    private JSONObject memberList(LinkedHashMap<Long, Long> edges, JSONObject b, Member viewer) {
        List<Long> ids = new ArrayList<>(edges.keySet());
        Collections.reverse(ids);
        JSONObject o = new JSONObject();
        JSONArray list = new JSONArray();
        for (Long id : StandInServer.page(ids, b.getIntValue("offset"), o)) {
            list.add(memberJson(members.get(id), viewer));
        }
        o.put("list", list);
        return o;
    }

    /** MemberInfo as seen by viewer (atted = viewer follows m; the phone only for oneself). */
    JSONObject memberJson(Member m, Member viewer) {
        int received = server.posts.likesReceived(m.id);
        JSONObject o = new JSONObject();
        o.put("id", m.id);
        o.put("isreg", !m.guest);
        o.put("vip", false);
        o.put("phone", viewer != null && viewer.id == m.id ? m.phone : "");
        o.put("name", m.name);
        o.put("gender", m.gender);
        o.put("avatar", m.avatar);
        o.put("sign", m.sign);
        o.put("up", received);
        o.put("likeds", received);
        o.put("trank", 0);
        o.put("isadm", false);
        o.put("is_assessor", false);
        o.put("liken", server.posts.likedCount(m.id));
        o.put("atted", follows(viewer, m.id) ? 1 : 0);
        o.put("newfans", false);
        o.put("atts", edges(following, m.id).size());
        o.put("fans", edges(fans, m.id).size());
        o.put("rec_post_count", 0);
        o.put("assessor_role", 0);
        o.put("topic_role", 0);
        o.put("cover", 0);
        o.put("constellation", "");
        o.put("birth", m.birth);
        return o;
    }
}
