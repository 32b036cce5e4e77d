/*
 * Runs a small HTTP server on a ServerSocket. start binds the first free port from PORT upward,
 * and an accept thread hands each connection to its own thread running handle. handle parses the
 * request line and headers and reads a bounded body. It sends /api/ paths to AdminApi.handle and
 * three fixed asset names to AdminAssets, then writes one response with Content-Length before
 * closing the socket. The static server field is shared state: start and stop are synchronized on
 * the class, the accept loop ends once server is nulled or closed, and both start and stop call
 * AdminApi.reset.
 */
package com.lordevel.tvquiz;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Locale;

/**
 * A tiny dependency-free HTTP/1.1 server on the LAN. Serves the admin UI assets and
 * routes /api/* to {@link AdminApi}. Every response carries a Content-Length and closes
 * the connection.
 *
 * Listens on all interfaces, starting at port 18730.
 */
public final class LanServer {

    private static final String TAG = "PoHW.Lan";

    public static final int PORT = 18730;
    /** Number of consecutive ports tried, starting at {@link #PORT}. */
    private static final int PORT_TRIES = 10;

    /**
     * Non-null means started. It is volatile because the accept thread and isRunning read it
     * without holding the class lock.
     */
    private static volatile ServerSocket server = null;
    private static volatile Thread acceptThread = null;
    /** The bound port for URL display; {@link #PORT} until {@link #start} binds another. */
    private static volatile int activePort = PORT;

    private LanServer() { }

    /** Start listening (idempotent). Returns false if no port could be bound. */
    public static synchronized boolean start(final Context context) {
        // A second call while a socket is held returns true without rebinding, so no second accept
        // thread is created.
        if (server != null) return true;
        // With PORT 18730 and PORT_TRIES 10, ports 18730 through 18739 are tried in order, and the
        // first that binds is kept.
        for (int p = PORT; p < PORT + PORT_TRIES; p++) {
            try {
                server = new ServerSocket(p);
                activePort = p;
                break;
            } catch (Exception e) {
                // port taken, try the next one
            }
        }
        try {
            // When every port failed, this throw lands in the catch below, which returns false.
            if (server == null) throw new IllegalStateException("no free LAN port");
            AdminApi.reset();
            // Captures this socket so the accept thread can tell a failure of its own server from
            // one that stop or a later start has already replaced.
            final ServerSocket own = server;
            acceptThread = new Thread(new Runnable() {
                public void run() {
                    // Rereads the static field on each pass, so after stop() nulls it the loop
                    // ends once the blocked accept throws.
                    while (server != null && !server.isClosed()) {
                        try {
                            final Socket client = server.accept();
                            // One thread per connection, so a slow client, which can hold handle
                            // for up to the 8 second timeout, does not block accepting others.
                            new Thread(new Runnable() {
                                public void run() { handle(context, client); }
                            }, "pohw-lan").start();
                        } catch (Exception e) {
                            // An exception after close is the normal stop path and is not logged.
                            // Any other accept error ends the thread and stops the server, so it
                            // no longer reports running and the next start() binds again.
                            if (server == own && !own.isClosed()) {
                                Log.w(TAG, "accept failed", e);
                                stop();
                            }
                            break;
                        }
                    }
                }
            }, "pohw-lan-accept");
            acceptThread.start();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "cannot bind " + PORT, e);
            // Clears the field so the next start() tries to bind again.
            server = null;
            return false;
        }
    }

    public static synchronized void stop() {
        // Closing before nulling wakes an accept blocked in the accept thread. Errors are ignored
        // so the state is always reset.
        try { if (server != null) server.close(); } catch (Exception ignored) { }
        server = null;
        acceptThread = null;
        AdminApi.reset();
    }

    public static boolean isRunning() {
        return server != null && !server.isClosed();
    }

    /** First private LAN IPv4 (192.168.*, 10.*, 172.*); falls back to loopback. */
    public static String localIp() {
        try {
            // Walks interfaces and their addresses in the order the platform returns them and
            // returns the first match.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a.isLoopbackAddress() || !(a instanceof Inet4Address)) continue;
                    String ip = a.getHostAddress();
                    if (ip != null && (ip.startsWith("192.168.") || ip.startsWith("10.")
                            || ip.startsWith("172."))) return ip;
                }
            }
        } catch (Exception ignored) { }
        // Used when nothing matches or the enumeration throws.
        return "127.0.0.1";
    }

    /** The port the server actually bound (may differ from {@link #PORT} if it was taken). */
    public static int port() {
        return activePort;
    }

    /** The admin page URL. */
    public static String url() {
        return "http://" + localIp() + ":" + activePort + "/";
    }

    private static void handle(Context context, Socket client) {
        BufferedReader in = null;
        try {
            // A client that sends nothing within 8 seconds makes readLine throw, which ends in the
            // catch below.
            client.setSoTimeout(8000);
            in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = in.readLine();
            if (requestLine == null) { client.close(); return; }
            // "GET /api/state?x=1 HTTP/1.1" gives method GET and, after dropping the query, path
            // /api/state.
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) { client.close(); return; }
            String method = parts[0];
            String path = parts[1].split("\\?")[0];
            int contentLength = 0;
            String authorization = null;
            String line;
            // Headers are read until the blank line or the end of the stream.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-length:")) {
                    // The substring skips the 15 chars of "content-length:". An unparsable value
                    // leaves the length at 0.
                    try { contentLength = Integer.parseInt(line.substring(15).trim()); } catch (Exception ignored) { }
                }
                // Skips the 14 chars of "authorization:". If the header repeats, the last one
                // wins.
                if (lower.startsWith("authorization:")) authorization = line.substring(14).trim();
            }
            StringBuilder body = new StringBuilder();
            // Only bodies of 1 to 8191 bytes are read. A zero, negative or larger length leaves
            // the body empty.
            if (contentLength > 0 && contentLength < 8192) {
                char[] buf = new char[contentLength];
                int read = 0;
                while (read < contentLength) {
                    int n = in.read(buf, read, contentLength - read);
                    // Stops early at the end of the stream and keeps whatever part was read.
                    if (n <= 0) break;
                    read += n;
                }
                body.append(buf, 0, read);
            }

            int status;
            byte[] payload;
            String contentType;
            if (path.startsWith("/api/")) {
                AdminApi.Result r = AdminApi.handle(context, method, path, authorization, body.toString());
                status = r.code;
                payload = r.json.getBytes("UTF-8");
                contentType = "application/json; charset=utf-8";
            } else {
                // Only these three paths map to an asset. Any other path gets null and a 404.
                String asset = ("/".equals(path) || "/index.html".equals(path)) ? "index.html"
                        : ("/app.js".equals(path) ? "app.js" : ("/style.css".equals(path) ? "style.css" : null));
                String lowerPath = path.toLowerCase(Locale.ROOT);
                if (path.contains("..") || lowerPath.contains("%2e") || lowerPath.contains("%5c")) asset = null; // no traversal
                if (asset == null) {
                    status = 404;
                    payload = "not found".getBytes("UTF-8");
                    contentType = "text/plain; charset=utf-8";
                } else {
                    // A missing asset still gives a 404, sent with the asset's own content type.
                    byte[] data = AdminAssets.read(context, asset);
                    contentType = AdminAssets.type(asset);
                    if (data == null) {
                        status = 404;
                        payload = "not found".getBytes("UTF-8");
                    } else {
                        status = 200;
                        payload = data;
                    }
                }
            }

            OutputStream out = client.getOutputStream();
            // The reason phrase is "OK" only for 200, and every other status says "Error".
            // Connection: close matches the socket being closed after one response.
            String header = "HTTP/1.1 " + status + " " + (status == 200 ? "OK" : "Error")
                    + "\r\nContent-Type: " + contentType
                    + "\r\nContent-Length: " + payload.length
                    + "\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n";
            out.write(header.getBytes("UTF-8"));
            out.write(payload);
            out.flush();
        } catch (Exception e) {
            // Only the exception class name is logged.
            Log.w(TAG, "request failed: " + e.getClass().getSimpleName());
        } finally {
            // Runs on every path, including the early returns above, so each socket is closed
            // exactly here.
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            try { client.close(); } catch (Exception ignored) { }
        }
    }
}
