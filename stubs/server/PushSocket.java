// Stand-in for the app's backend, written for this project: the push socket (varint-delimited
// Push.Talk frames) and the notices it delivers to members.
package server;

import cn.galbelor.genpai.background.push.Push;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Accounts.Member;
import server.Posts.Item;

import static server.StandInServer.isEmpty;
import static server.StandInServer.md5;
import static server.StandInServer.now;
import static server.StandInServer.randomHex;

/**
 * Accepts push connections on 127.0.0.1: SYN gets the client id, HEART gets a HEART, ACK marks a
 * message delivered. Notices (dt=2) go to every connection whose client id is bound to their member
 * and are sent again on its next SYN (or bind) until ACKed. State is kept under the server's lock.
 */
class PushSocket {
    private final StandInServer server;
    private ServerSocket socket;
    private long nextMsgId = 1;
    private final List<Conn> conns = new ArrayList<>();
    /** Un-ACKed messages by msgid, in the order made. */
    private final Map<Long, Note> pending = new LinkedHashMap<>();

    /** One open connection; mid is the member its client id is bound to (0 = none). */
    static class Conn {
        Socket socket;
        OutputStream out;
        String clientId;
        long mid;
    }

    /** A pushed message and the member it is for. */
    static class Note {
        long to;
        Push.Talk talk;
    }

    PushSocket(StandInServer server) {
        this.server = server;
    }

    int port() {
        return socket.getLocalPort();
    }

    void open() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "stand-in-push");
        t.setDaemon(true);
        t.start();
    }

    void close() {
        closeQuietly(socket);
        synchronized (server) {
            for (Conn c : conns) {
                closeQuietly(c.socket);
            }
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                final Conn c = new Conn();
                c.socket = socket.accept();
                c.out = c.socket.getOutputStream();
                synchronized (server) {
                    conns.add(c);
                }
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(c);
                    }
                }, "stand-in-push-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // The server socket was closed by stop().
            }
        }
    }

    /** Reads Talks until the client goes away. */
    private void serve(Conn c) {
        try {
            InputStream in = c.socket.getInputStream();
            Push.Talk talk;
            while ((talk = Push.Talk.parseDelimitedFrom(in)) != null) {
                if (talk.getType() == Push.Talk.ProType.SYN) {
                    syn(c, talk);
                } else if (talk.getType() == Push.Talk.ProType.HEART) {
                    write(c, Push.Talk.newBuilder().setType(Push.Talk.ProType.HEART).build());
                } else if (talk.getType() == Push.Talk.ProType.ACK) {
                    synchronized (server) {
                        if (pending.remove(talk.getAckmsgid()) != null) {
                            server.log("push ack " + talk.getAckmsgid() + " from " + c.clientId);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // A broken connection ends like a closed one.
        } finally {
            synchronized (server) {
                conns.remove(c);
            }
            closeQuietly(c.socket);
        }
    }

    /** The client id is stable per installid; a valid auth token binds it to its member. */
    private void syn(Conn c, Push.Talk talk) {
        String cid = "c" + (isEmpty(talk.getInstallid()) ? randomHex(16) : md5(talk.getInstallid()));
        synchronized (server) {
            Member m = isEmpty(talk.getAuth()) ? null : server.accounts.byToken(talk.getAuth());
            if (m != null) {
                server.accounts.clientIds.put(cid, m.id);
            }
            Long mid = server.accounts.clientIds.get(cid);
            c.clientId = cid;
            c.mid = mid == null ? 0 : mid;
            server.log("push SYN " + cid + " member " + c.mid);
            write(c, Push.Talk.newBuilder().setType(Push.Talk.ProType.SYN).setClientid(cid).build());
            resend(c);
        }
    }

    /** After /bind/(un)bind_clientid: connections of cid follow the binding, and get what waits for it. */
    void bound(String cid) {
        Long mid = server.accounts.clientIds.get(cid);
        for (Conn c : conns) {
            if (cid.equals(c.clientId) && c.mid != (mid == null ? 0 : mid)) {
                c.mid = mid == null ? 0 : mid;
                resend(c);
            }
        }
    }

    private void resend(Conn c) {
        for (Note n : pending.values()) {
            if (c.mid != 0 && n.to == c.mid) {
                write(c, n.talk);
            }
        }
    }

    /** A new fan: type 11 to the followed member. */
    void followed(Member from, long to) {
        notice(11, from, to, new JSONObject());
    }

    /** A like: type 14 (pid, imgid) for a post, type 15 (rid, review.imgs[0].id) for a review. */
    void liked(Member from, Item it) {
        JSONObject d = new JSONObject();
        if (it.pid == 0) {
            d.put("pid", it.id);
            d.put("imgid", it.img);
            notice(14, from, it.owner, d);
        } else {
            d.put("rid", it.id);
            d.put("review", reviewJson(it));
            notice(15, from, it.owner, d);
        }
    }

    /** A follow-shot of post: type 40 (pid, imgid of the post, review) to the post's owner. */
    void followShot(Member from, Item review, Item post) {
        JSONObject d = new JSONObject();
        d.put("pid", post.id);
        d.put("imgid", post.img);
        d.put("review", reviewJson(review));
        notice(40, from, post.owner, d);
    }

    private static JSONObject reviewJson(Item it) {
        JSONObject img = new JSONObject();
        img.put("id", it.img);
        JSONArray imgs = new JSONArray();
        imgs.add(img);
        JSONObject o = new JSONObject();
        o.put("id", it.id);
        o.put("imgs", imgs);
        return o;
    }

    /** Makes {"mid":to,"list":[{"data":{type,ct,member,atted,...}}]} and pushes it with dt=2. */
    private void notice(int type, Member from, long to, JSONObject d) {
        if (from.id == to) {
            return;
        }
        Member owner = server.accounts.member(to);
        d.put("type", type);
        d.put("ct", now());
        d.put("member", server.accounts.memberJson(from, owner));
        d.put("atted", server.accounts.follows(owner, from.id) ? 1 : 0);
        JSONObject entry = new JSONObject();
        entry.put("data", d);
        JSONArray list = new JSONArray();
        list.add(entry);
        JSONObject o = new JSONObject();
        o.put("mid", to);
        o.put("list", list);
        Note n = new Note();
        n.to = to;
        n.talk = Push.Talk.newBuilder().setType(Push.Talk.ProType.PUSH).setMsgid(nextMsgId++).setDatatype(2)
                .setData(o.toJSONString().getBytes(StandInServer.UTF8)).build();
        pending.put(n.talk.getMsgid(), n);
        server.log("push " + n.talk.getMsgid() + " type " + type + " from " + from.id + " to " + to);
        for (Conn c : conns) {
            if (c.mid == to) {
                write(c, n.talk);
            }
        }
    }

    /** Writes one frame; a failed write closes the connection, whose reader then forgets it. */
    private static void write(Conn c, Push.Talk talk) {
        try {
            synchronized (c.out) {
                talk.writeDelimitedTo(c.out);
                c.out.flush();
            }
        } catch (IOException e) {
            closeQuietly(c.socket);
        }
    }

    private static void closeQuietly(Closeable s) {
        try {
            s.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
