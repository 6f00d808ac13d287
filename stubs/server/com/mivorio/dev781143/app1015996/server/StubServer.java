/*
 * Stand-in for the servers the app talks to, which can't be had here:
 *  - the remote track server: /audio/<name> serves the files in stubs/server/files
 *    with their real content type and length;
 *  - the podcast feed host: /feed.xml, an RSS 2.0 feed (itunes namespace) built from those files;
 *  - the live stream server: /live, a WAV audio stream cycling through the files, and /7.html,
 *    its SHOUTcast v1 status page (cur,status,peak,max,unique,bitrate,songtitle) from its own state;
 *  - /page.html, an HTML page where an audio file is expected; anything else 404.
 * Listens on 127.0.0.1, port from the system property stub.port (default 8765) or the first argument.
 * Files: system property stub.files (default stubs/server/files, written by stubs/server/make-files.py);
 * stub.max: the listener maximum (32); stub.live.seconds: how long one /live response lasts (60).
 */
package com.mivorio.dev781143.app1015996.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {

    static final int MAX_LISTENERS = Integer.getInteger("stub.max", 32);
    static final int LIVE_SECONDS = Integer.getInteger("stub.live.seconds", 60);

    /** One served file; for WAV files also its format, title and sample data. */
    static class Track {
        String name, type, title;
        byte[] bytes;
        int channels, rate, bits, dataLength;
    }

    private final Map<String, Track> files = new LinkedHashMap<String, Track>();
    private byte[] liveData = new byte[0];
    private Track liveFormat;
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private long startMillis;
    private int current, peak;
    private final Set<String> unique = new HashSet<String>();

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer();
        File[] list = new File(System.getProperty("stub.files", "stubs/server/files")).listFiles(); // NPE if missing
        Arrays.sort(list);
        for (File f : list) {
            s.add(f.getName(), Files.readAllBytes(f.toPath()));
        }
        if (s.liveData.length == 0) {
            throw new IOException("no WAV files to serve");
        }
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        s.executor = Executors.newCachedThreadPool();
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s);
        s.startMillis = System.currentTimeMillis();
        s.running = true;
        s.server.start();
        return s;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8765);
        start(port);
        System.out.println("Stand-in server running at http://127.0.0.1:" + port + "/ (Ctrl-C stops it)");
    }

    private void add(String name, byte[] bytes) {
        Track t = new Track();
        t.name = name;
        t.bytes = bytes;
        t.title = name;
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        t.type = ext.equals("wav") ? "audio/wav" : ext.equals("mp3") ? "audio/mpeg"
                : ext.equals("png") ? "image/png" : "application/octet-stream";
        if (ext.equals("wav")) {
            // RIFF chunks: "fmt " gives the format, LIST/INFO/INAM the title, "data" the samples
            ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            int dataOffset = 0;
            for (int p = 12; p + 8 <= bytes.length; p += 8 + ((b.getInt(p + 4) + 1) & ~1)) {
                String id = ascii(bytes, p);
                int size = b.getInt(p + 4);
                if (id.equals("fmt ")) {
                    t.channels = b.getShort(p + 10);
                    t.rate = b.getInt(p + 12);
                    t.bits = b.getShort(p + 22);
                } else if (id.equals("LIST") && ascii(bytes, p + 8).equals("INFO")) {
                    for (int q = p + 12; q + 8 <= p + 8 + size; q += 8 + ((b.getInt(q + 4) + 1) & ~1)) {
                        if (ascii(bytes, q).equals("INAM")) {
                            t.title = new String(bytes, q + 8, b.getInt(q + 4), StandardCharsets.ISO_8859_1).trim();
                        }
                    }
                } else if (id.equals("data")) {
                    dataOffset = p + 8;
                    t.dataLength = Math.min(size, bytes.length - p - 8);
                }
            }
            if (liveFormat == null) {
                liveFormat = t;
            }
            if (t.dataLength > 0) { // the live stream plays the samples of every WAV file in the first one's format
                byte[] all = Arrays.copyOf(liveData, liveData.length + t.dataLength);
                System.arraycopy(bytes, dataOffset, all, liveData.length, t.dataLength);
                liveData = all;
            }
        }
        files.put(name, t);
    }

    private static String ascii(byte[] b, int off) {
        return new String(b, off, 4, StandardCharsets.US_ASCII);
    }

    private int byteRate() {
        return liveFormat.rate * liveFormat.channels * liveFormat.bits / 8;
    }

    /** Where the station is in its cycle through the files now (byte offset into liveData). */
    private int livePosition() {
        return (int) ((System.currentTimeMillis() - startMillis) * byteRate() / 1000 % liveData.length);
    }

    private String liveTitle() {
        int pos = livePosition();
        for (Track t : files.values()) {
            if (pos < t.dataLength) {
                return t.title;
            }
            pos -= t.dataLength;
        }
        return "";
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/audio/") && files.containsKey(path.substring(7))) {
                Track t = files.get(path.substring(7));
                send(ex, 200, t.type, t.bytes);
            } else if (path.equals("/feed.xml")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed(base).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live")) {
                live(ex);
            } else if (path.equals("/7.html")) {
                String body;
                synchronized (this) { // SHOUTcast v1: cur,status,peak,max,unique,bitrate (kbit/s),songtitle
                    body = "<html><body>" + current + "," + (running ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                            + unique.size() + "," + byteRate() * 8 / 1000 + "," + liveTitle() + "</body></html>";
                }
                send(ex, 200, "text/html", body.getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("/page.html")) {
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Not audio</title></head>"
                        + "<body><p>This is a web page, not an audio file.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "404 Not Found".getBytes(StandardCharsets.US_ASCII));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    private String feed(String base) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n"
                + "<title>Stand-in Tones</title>\n<link>" + base + "/page.html</link>\n"
                + "<description>Test tones served by the stand-in server.</description>\n"
                + "<copyright>Public domain</copyright>\n<itunes:author>Stand-in Server</itunes:author>\n"
                + "<itunes:image href=\"" + base + "/audio/cover.png\"/>\n"
                + "<image><url>" + base + "/audio/cover.png</url><title>Stand-in Tones</title><link>" + base
                + "/page.html</link></image>\n");
        for (Track t : files.values()) {
            if (t.type.startsWith("audio/")) {
                sb.append("<item>\n<title>").append(esc(t.title)).append("</title>\n<description>")
                        .append(esc(t.title + ", " + t.rate + " Hz " + t.bits + "-bit"))
                        .append("</description>\n<itunes:author>Stand-in Server</itunes:author>\n<enclosure url=\"")
                        .append(base).append("/audio/").append(esc(t.name)).append("\" type=\"").append(t.type)
                        .append("\" length=\"").append(t.bytes.length).append("\"/>\n</item>\n");
            }
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Streams the station from where it is now, in real time, for LIVE_SECONDS or until the client leaves. */
    private void live(HttpExchange ex) throws IOException {
        synchronized (this) {
            if (current >= MAX_LISTENERS) {
                send(ex, 503, "text/plain", "503 Server full".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            current++;
            peak = Math.max(peak, current);
            unique.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            ex.getResponseHeaders().set("Content-Type", "audio/wav");
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // a WAV header whose lengths say "nearly 2 GB", as a stream has no end
            out.write(ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).putInt(0x46464952).putInt(0x7fffffff)
                    .putInt(0x45564157).putInt(0x20746d66).putInt(16).putShort((short) 1)
                    .putShort((short) liveFormat.channels).putInt(liveFormat.rate).putInt(byteRate())
                    .putShort((short) (liveFormat.channels * liveFormat.bits / 8)).putShort((short) liveFormat.bits)
                    .putInt(0x61746164).putInt(0x7fffffdb).array());
            int pos = livePosition();
            int step = Math.max(1, byteRate() / 10);
            // Each /live response ends after LIVE_SECONDS (60 by default) even while the listener
            // stays connected, unlike a real live stream, which keeps sending until the listener
            // leaves.
            long end = System.currentTimeMillis() + LIVE_SECONDS * 1000L;
            while (running && System.currentTimeMillis() < end) {
                for (int left = step; left > 0; ) {
                    int n = Math.min(left, liveData.length - pos);
                    out.write(liveData, pos, n);
                    pos = (pos + n) % liveData.length;
                    left -= n;
                }
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away or the server stopped
        } finally {
            synchronized (this) {
                current--;
            }
        }
    }
}
