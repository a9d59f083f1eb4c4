package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the market server (not to be had here), on the JDK's HTTP server at 127.0.0.1. It
 * answers from a folder of app files: NAME.apk (or .xapk) is the app NAME (its package name), and
 * NAME.json, where present, is its GetDetail entry ("${server}" stands for this server's URL,
 * "${host}" for its host and port).
 * Reports posted to it are kept and printed; files are served with Range, and while a hold is set
 * each file stalls at that offset until release(), so a download can be paused midway on a machine of
 * any speed; /ad redirects to the
 * market like an ad tracker; /moved/NAME?code=N redirects to the file with N (302 when not given),
 * /whole/NAME serves it whole, ignoring Range, and /chunked/NAME sends it chunked, with no length.
 */
public class MarketServer {
    private final HttpServer server;
    private final File folder;
    public final List<String> reports = new CopyOnWriteArrayList<>();
    public final List<String> ranges = new CopyOnWriteArrayList<>();
    /** When above 0, files are sent up to this offset and the rest is held until release(). */
    private long hold;

    public MarketServer(File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                reports.add(body);
                System.out.println("server report: " + body);
                send(ex, 200, "{}");
            } else if (path.equals("/new_market/service.php") && "getcountrycode".equals(q.get("action"))) {
                send(ex, 200, "{\"ip\":\"" + ex.getRemoteAddress().getAddress().getHostAddress() + "\"}");
            } else if (path.equals("/new_market/service.php") && "getappinfo".equals(q.get("action"))) {
                File f = appFile(q.get("packagename"));
                send(ex, 200, f == null ? "{}" : "{\"app\":" + module(f) + "}");
            } else if (path.equals("/new_market/service.php") && "getsystemapp".equals(q.get("action"))) {
                File f = new File(folder, q.getOrDefault("name", ""));
                send(ex, 200, f.isFile() ? url() + "files/" + f.getName() : "");
            } else if (path.equals("/new_market/index.php") && "GetDetail".equals(q.get("action"))) {
                String id = q.getOrDefault("id", "");
                File json = new File(folder, id + ".json");
                File f = appFile(id);
                String app = json.isFile() ? Files.readString(json.toPath()).replace("${server}", url())
                        .replace("${host}", url().substring(7, url().length() - 1))
                        : f == null ? null : appInfo(f);
                send(ex, 200, app == null ? "{\"apps\":[]}" : "{\"apps\":[" + app + "]}");
            } else if (path.startsWith("/files/") || path.startsWith("/whole/") || path.startsWith("/chunked/")) {
                serveFile(ex, new File(folder, path.substring(path.indexOf('/', 1) + 1)), !path.startsWith("/whole/"), path.startsWith("/chunked/"));
            } else if (path.startsWith("/moved/")) {
                ex.getResponseHeaders().add("Location", url() + "files/" + path.substring(7));
                ex.sendResponseHeaders(Integer.parseInt(q.getOrDefault("code", "302")), -1);
            } else if (path.equals("/ad")) {
                ex.getResponseHeaders().add("Location", "market://details?id=" + q.get("pkg"));
                ex.sendResponseHeaders(302, -1);
            } else {
                send(ex, 404, "");
            }
        } finally {
            ex.close();
        }
    }

    private File appFile(String name) {
        for (String ext : new String[]{".apk", ".xapk"}) {
            File f = new File(folder, name + ext);
            if (f.isFile()) return f;
        }
        return null;
    }

    private String pkg(File f) {
        return f.getName().substring(0, f.getName().lastIndexOf('.'));
    }

    private String module(File f) {
        return "{\"id\":\"1\",\"name\":\"" + pkg(f) + "\",\"packagename\":\"" + pkg(f) + "\",\"download\":\""
                + url() + "files/" + f.getName() + "\",\"size\":\"" + f.length() + "\",\"from\":\"market\",\"version\":\"1\"}";
    }

    private String appInfo(File f) {
        return "{\"id\":\"1\",\"name\":\"" + pkg(f) + "\",\"packageName\":\"" + pkg(f) + "\",\"downloadUrl\":\""
                + url() + "files/" + f.getName() + "\",\"versionName\":\"1\",\"from\":\"market\"}";
    }

    private void serveFile(HttpExchange ex, File f, boolean honourRange, boolean chunked) throws IOException {
        if (!f.isFile()) {
            send(ex, 404, "");
            return;
        }
        long start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            ranges.add(f.getName() + " " + range);
            // Only the Range's start offset is read, and the body always runs to the file's end.
            // An HTTP server that honours a closed range such as bytes=10-99 sends just those
            // bytes; here it sends byte 10 through the last.
            start = honourRange ? Long.parseLong(range.replaceAll("bytes=(\\d+)-.*", "$1")) : 0;
        }
        long length = f.length() - start;
        if (start > 0) {
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (f.length() - 1) + "/" + f.length());
        }
        ex.sendResponseHeaders(start > 0 ? 206 : 200, chunked ? 0 : length);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] b = new byte[65536];
            long pos = start;
            int n;
            while ((n = in.read(b, 0, (int) Math.min(b.length, room(pos)))) > 0) {
                out.write(b, 0, n);
                out.flush();
                pos += n;
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (a pause or a cancel)
        }
    }

    /** Holds each file from this offset on until release(). */
    public synchronized void hold(long offset) {
        hold = offset;
    }

    public synchronized void release() {
        hold = 0;
        notifyAll();
    }

    /**
     * How many bytes may go out from this offset. Past the hold, one byte each half second, as a
     * slow server sends, so that the client's read neither returns nor times out until release().
     */
    private synchronized long room(long pos) throws InterruptedException {
        if (hold > 0 && pos >= hold) wait(500);
        return hold > 0 ? Math.max(1, hold - pos) : Long.MAX_VALUE;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
