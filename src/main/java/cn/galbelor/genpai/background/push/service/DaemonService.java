/*
 * Keeps one push socket open for as long as the service lives. onCreate starts a single worker
 * thread that runs connectLoop: each pass fetches the route on that thread and hands it to talk,
 * which blocks for the whole life of one connection, then sleeps before the next pass. The socket
 * field is shared by the worker, the login listener and onDestroy, and any of them may close it.
 * Closing it is how they end the blocking read in talk. A per-connection daemon Timer writes
 * heartbeats to the same output stream as the ACKs, so every write goes through send's lock on
 * that stream.
 */
package cn.galbelor.genpai.background.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.galbelor.appbase.network.HttpEngine;
import cn.galbelor.genpai.background.account.AccountManager;
import cn.galbelor.genpai.background.api.PushApiService;
import cn.galbelor.genpai.background.push.ClientIdManager;
import cn.galbelor.genpai.background.push.Push;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * The long-lived push connection. It asks GET /s/route/route where the push socket is, connects,
 * sends SYN, hands the client id and each pushed message on through PushHelper, ACKs each message,
 * sends HEART every heartbeat, and connects again a few seconds after the connection drops.
 * Socket work runs on its own thread and stops when the service is destroyed.
 */
public class DaemonService extends Service {

    private static final Logger logger = Logger.getLogger("DaemonService");

    /**
     * True: the system re-creates the service after killing it (START_STICKY). False: only
     * DaemonHelper's alarm starts it again.
     */
    public static boolean enabled = true;

    /**
     * Caps the TCP connect in talk: a route that does not answer within 10 s throws and counts as
     * a failed attempt.
     */
    private static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    /**
     * Pause after every pass of connectLoop, whether the route failed, the connect was refused or
     * a long connection ended.
     */
    private static final long RECONNECT_DELAY_MS = 5 * 1000;

    /**
     * Written by the main thread in onDestroy and read by the worker, hence volatile; once it is
     * true, no new connection is started.
     */
    private volatile boolean destroyed;
    /**
     * The socket most recently made by talk; it is not cleared when a connection ends, and closing
     * an already closed Socket has no effect.
     */
    private volatile Socket socket;
    /**
     * Started once in onCreate and interrupted in onDestroy; onStartCommand never starts another.
     */
    private Thread connectThread;

    @Override
    public void onCreate() {
        super.onCreate();
        // A log in or out ends the connection: the next one signs on with the current token, and
        // its client id is bound to the current account.
        AccountManager.getInstance().addLoginStateListener(new AccountManager.LoginStateListener() {
            @Override
            public void onLoginStateChanged(boolean loggedIn) {
                ClientIdManager.forgetUploadedId();
                // Reads the field at call time, so it closes whichever connection is current;
                // talk's read then throws and the loop reconnects after the delay.
                closeSocket(socket);
            }
        });
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                connectLoop();
            }
        }, "DaemonService");
        connectThread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start (the app's and the alarm's) finds the connection thread already running.
        return enabled ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Closing the socket ends a blocked read; the interrupt ends the wait between attempts.
        closeSocket(socket);
        connectThread.interrupt();
        super.onDestroy();
    }

    /**
     * Fetches the route and talks over one connection at a time until the service is destroyed,
     * waiting RECONNECT_DELAY_MS after each failed or dropped connection.
     */
    private void connectLoop() {
        // destroyed is checked only between passes; a connection in progress is ended by onDestroy
        // closing its socket.
        while (!destroyed) {
            fetchRoute(new RouteCallback() {
                @Override
                public void onRoute(Route result) {
                    talk(result);
                }
            });
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                // An interrupt here comes from onDestroy and ends the thread at once instead of
                // waiting out the delay.
                return;
            }
        }
    }

    /**
     * Asks the API for the socket route on the calling thread. The callback gets only a route that
     * parsed; a failed request or a bad answer is logged and skipped.
     */
    private static void fetchRoute(RouteCallback callback) {
        Route route;
        try {
            // execute() blocks until the answer arrives, which is why this runs on the worker
            // thread; any exception from the request or from building the Route lands in the
            // catch.
            String json = HttpEngine.getInstance().create(PushApiService.class).getRoute().execute().body();
            route = new Route(json);
        } catch (Exception e) {
            logger.error("route failed: " + e);
            return;
        }
        logger.info(route);
        callback.onRoute(route);
    }

    /**
     * One connection: SYN, then read Talks until the socket closes, fails, or has been silent for
     * two heartbeats. A SYN reply carries the client id; each PUSH is ACKed and handed on.
     */
    private void talk(Route route) {
        // A fresh Socket per connection, published before connect so that onDestroy or a login
        // change can close it even while connect is blocked.
        final Socket s = new Socket();
        socket = s;
        Timer heartTimer = null;
        try {
            // onDestroy may have run before this socket was stored.
            if (destroyed) {
                return;
            }
            s.connect(new InetSocketAddress(route.ip, route.port), CONNECT_TIMEOUT_MS);
            // Reads time out after two heartbeat periods: a heartbeat of 30000 gives 60000 ms, so
            // a silent server raises SocketTimeoutException, an IOException that ends the
            // connection.
            s.setSoTimeout((int) (route.heartbeat * 2));
            InputStream in = s.getInputStream();
            final OutputStream out = s.getOutputStream();
            send(out, PushHelper.buildSynTalk());

            // A daemon thread, so the timer never keeps the process alive; the first heartbeat
            // goes out one period after the SYN, not at once.
            heartTimer = new Timer("DaemonHeart", true);
            heartTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        send(out, PushHelper.buildHeartTalk());
                    } catch (IOException e) {
                        // A failed heartbeat closes the socket, which ends the read loop.
                        closeSocket(s);
                    }
                }
            }, route.heartbeat, route.heartbeat);

            Push.Talk talk;
            // parseDelimitedFrom returns null at a clean end of stream, the normal close path; a
            // broken frame or a closed socket throws instead.
            while ((talk = Push.Talk.parseDelimitedFrom(in)) != null) {
                if (talk.getType() == Push.Talk.ProType.SYN) {
                    PushHelper.sendClientId(talk.getClientid());
                } else if (talk.getType() == Push.Talk.ProType.PUSH) {
                    // The ACK is written before the message is handed on to PushHelper.
                    send(out, PushHelper.buildAckTalk(talk.getMsgid(), talk.getDatatype()));
                    PushHelper.sendPush(talk.getMsgid(), talk.getDatatype(), talk.getData());
                }
                // HEART answers only keep the read timeout from firing.
            }
            logger.info("push socket closed by the server");
        } catch (IOException e) {
            logger.error("push socket: " + e);
        } finally {
            // Cancelling stops further heartbeats for this connection; heartTimer is still null if
            // connect or the SYN write failed.
            if (heartTimer != null) {
                heartTimer.cancel();
            }
            closeSocket(s);
        }
    }

    /**
     * Writes one frame. The read loop (ACK) and the heart timer share the stream.
     */
    private static void send(OutputStream out, Push.Talk talk) throws IOException {
        // Locking on the stream keeps an ACK frame and a HEART frame from mixing their bytes.
        synchronized (out) {
            talk.writeDelimitedTo(out);
            out.flush();
        }
    }

    /**
     * Accepts null because socket is null until the first talk runs, for example on a login change
     * right after onCreate.
     */
    private static void closeSocket(Socket s) {
        if (s == null) {
            return;
        }
        try {
            s.close();
        } catch (IOException e) {
            // Nothing left to do with a socket that fails to close.
        }
    }
}
