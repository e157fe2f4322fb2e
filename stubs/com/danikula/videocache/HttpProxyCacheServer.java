/*
 * Stand-in for the AndroidVideoCache proxy library (a fork of it), written for this project.
 * A small HTTP proxy on 127.0.0.1: each origin URL is fetched once with OkHttp into
 * <cache dir>/video-cache/<md5 of url>, and served from there (with Range support) while and
 * after it downloads.
 */
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpProxyCacheServer {

    private final File cacheDir;
    private final OkHttpClient client = new OkHttpClient();
    // running downloads by origin url
    private final Map<String, Fetch> fetches = new HashMap<>();
    private ServerSocket serverSocket;

    public HttpProxyCacheServer(Context context) {
        // Nothing here limits or evicts the cache; AndroidVideoCache by default keeps at most 512
        // MB and drops the least recently used files.
        cacheDir = new File(context.getCacheDir(), "video-cache");
        // Only the directory is made and the socket opens on ensureRunning(); AndroidVideoCache's
        // constructor opens it itself, so there getProxyUrl gives a proxy address straight away.
        cacheDir.mkdirs();
    }

    // Opens the listening socket if it is not open yet; the accept loop runs on a daemon thread.
    public synchronized void ensureRunning() {
        if (serverSocket != null && !serverSocket.isClosed()) {
            return;
        }
        try {
            final ServerSocket socket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
            serverSocket = socket;
            startDaemon(new Runnable() {
                @Override
                public void run() {
                    acceptLoop(socket);
                }
            });
        } catch (IOException e) {
            serverSocket = null;
        }
    }

    public boolean isCached(String url) {
        return getCacheFile(url).exists();
    }

    // The complete file; a download in progress is kept beside it with a ".download" suffix.
    public File getCacheFile(String url) {
        // Named by the MD5 alone; AndroidVideoCache's default name generator appends the url's
        // file extension, so names differ whenever the url has one.
        return new File(cacheDir, md5(url));
    }

    // A complete cached file is played directly when allowed; without a running proxy the origin
    // url is returned.
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        File file = getCacheFile(url);
        if (allowCachedFileUri && file.exists()) {
            return Uri.fromFile(file).toString();
        }
        synchronized (this) {
            if (serverSocket == null || serverSocket.isClosed()) {
                return url;
            }
            try {
                return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + URLEncoder.encode(url, "UTF-8");
            } catch (IOException e) {
                return url;
            }
        }
    }

    // Deletes the cached file of this url, complete or partial.
    public void clearCache(String url) {
        getCacheFile(url).delete();
        partialFile(url).delete();
    }

    private File partialFile(String url) {
        return new File(cacheDir, md5(url) + ".download");
    }

    private void acceptLoop(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                startDaemon(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Answers one player request "GET /<encoded url>" with the whole file (200) or the asked
     * "Range: bytes=start-[end]" (206), reading bytes as the download writes them.
     */
    private void serve(Socket socket) {
        RandomAccessFile in = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = reader.readLine();
            if (requestLine == null) {
                return;
            }
            long rangeStart = -1;
            long rangeEnd = -1;
            String line;
            while ((line = reader.readLine()) != null && line.length() > 0) {
                String lower = line.toLowerCase();
                if (lower.startsWith("range:") && lower.contains("bytes=")) {
                    String spec = lower.substring(lower.indexOf("bytes=") + 6).trim();
                    int dash = spec.indexOf('-');
                    if (dash > 0) {
                        rangeStart = Long.parseLong(spec.substring(0, dash).trim());
                        String end = spec.substring(dash + 1).trim();
                        rangeEnd = end.length() > 0 ? Long.parseLong(end) : -1;
                    }
                }
            }
            String[] parts = requestLine.split(" ");
            String url = URLDecoder.decode(parts[1].substring(1), "UTF-8");
            OutputStream out = socket.getOutputStream();

            // Open the complete file, or join the one download of this url.
            Fetch fetch = startFetch(url);
            long total;
            File complete = getCacheFile(url);
            if (fetch == null) {
                in = new RandomAccessFile(complete, "r");
                total = complete.length();
            } else {
                synchronized (fetch) {
                    while (!fetch.started && fetch.error == null) {
                        fetch.wait();
                    }
                    if (fetch.error != null) {
                        writeHead(out, "502 Bad Gateway", "Content-Length: 0\r\n");
                        return;
                    }
                    in = new RandomAccessFile(fetch.finished ? complete : fetch.partial, "r");
                    total = fetch.length;
                }
            }

            String type = URLConnection.guessContentTypeFromName(url);
            String headers = "Content-Type: " + (type != null ? type : "video/mp4") + "\r\nAccept-Ranges: bytes\r\n";
            long start = 0;
            long end = total - 1;
            if (total < 0) {
                // unknown length: stream everything without Content-Length
                writeHead(out, "200 OK", headers);
            } else if (rangeStart >= 0) {
                if (rangeStart >= total) {
                    writeHead(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + total + "\r\nContent-Length: 0\r\n");
                    return;
                }
                start = rangeStart;
                end = rangeEnd >= 0 && rangeEnd < total ? rangeEnd : total - 1;
                writeHead(out, "206 Partial Content", headers + "Content-Range: bytes " + start + "-" + end + "/" + total
                        + "\r\nContent-Length: " + (end - start + 1) + "\r\n");
            } else {
                writeHead(out, "200 OK", headers + "Content-Length: " + total + "\r\n");
            }

            byte[] buffer = new byte[64 * 1024];
            long position = start;
            in.seek(position);
            while (total < 0 || position <= end) {
                // bytes on disk so far
                long available;
                if (fetch == null) {
                    available = total;
                } else {
                    synchronized (fetch) {
                        while (fetch.written <= position && !fetch.finished && fetch.error == null) {
                            fetch.wait();
                        }
                        if (fetch.written <= position) {
                            break;
                        }
                        available = fetch.written;
                    }
                }
                long limit = total < 0 ? available : Math.min(available, end + 1);
                int count = in.read(buffer, 0, (int) Math.min(buffer.length, limit - position));
                if (count < 0) {
                    break;
                }
                out.write(buffer, 0, count);
                position += count;
            }
            out.flush();
        } catch (Exception e) {
            // the player closed the connection, or the request was malformed
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static void writeHead(OutputStream out, String status, String headers) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Connection: close\r\n\r\n").getBytes("UTF-8"));
        out.flush();
    }

    // Returns the running download of this url, starting one when there is none; null when the
    // complete file is already cached (a download renames its file before it leaves the map).
    private Fetch startFetch(final String url) {
        synchronized (fetches) {
            Fetch fetch = fetches.get(url);
            if (fetch == null && getCacheFile(url).exists()) {
                return null;
            }
            if (fetch == null) {
                fetch = new Fetch(url);
                fetches.put(url, fetch);
                final Fetch started = fetch;
                startDaemon(new Runnable() {
                    @Override
                    public void run() {
                        download(started);
                    }
                });
            }
            return fetch;
        }
    }

    /**
     * Writes the origin body to the ".download" file, counting the bytes written, and renames it
     * to the cache file when the whole body arrived.
     */
    private void download(Fetch fetch) {
        RandomAccessFile file = null;
        try {
            Response response = client.newCall(new Request.Builder().url(fetch.url).build()).execute();
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("HTTP " + response.code() + " for " + fetch.url);
            }
            InputStream body = response.body().byteStream();
            file = new RandomAccessFile(fetch.partial, "rw");
            // Every download starts from byte zero, and a failed one deletes its partial file;
            // AndroidVideoCache keeps the partial file and resumes from its length.
            file.setLength(0);
            synchronized (fetch) {
                fetch.length = response.body().contentLength();
                fetch.started = true;
                fetch.notifyAll();
            }
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = body.read(buffer)) != -1) {
                file.write(buffer, 0, count);
                synchronized (fetch) {
                    fetch.written += count;
                    fetch.notifyAll();
                }
            }
            response.close();
            file.close();
            file = null;
            synchronized (fetch) {
                if (fetch.length >= 0 && fetch.written != fetch.length) {
                    throw new IOException("incomplete body for " + fetch.url);
                }
                fetch.partial.renameTo(getCacheFile(fetch.url));
                fetch.finished = true;
                fetch.notifyAll();
            }
        } catch (IOException e) {
            fetch.partial.delete();
            synchronized (fetch) {
                fetch.error = e;
                fetch.notifyAll();
            }
        } finally {
            try {
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                // nothing more to write
            }
            synchronized (fetches) {
                fetches.remove(fetch.url);
            }
        }
    }

    private static void startDaemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "video-cache");
        thread.setDaemon(true);
        thread.start();
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // One origin download, shared by every request for its url.
    private final class Fetch {
        final String url;
        final File partial;
        // body length from the response, -1 when the origin does not send it
        long length = -1;
        long written;
        boolean started;
        boolean finished;
        IOException error;

        Fetch(String url) {
            this.url = url;
            this.partial = partialFile(url);
        }
    }
}
