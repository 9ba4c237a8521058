/*
 * Server replacement (stubs/): a small working stand-in for the game-store server the client talks
 * to, which cannot be had. A JDK com.sun.net.httpserver server on 127.0.0.1 with a free port of its
 * own; the app's server address setting points at getBaseUrl(). It answers only the paths the app
 * calls (stats, notices, gift actions, game search and detail, download info, reports, assistant
 * content, client parameters, polling, the update check, device specs), computing each answer in StubStore
 * from stubdata.json and from what was posted, and serves the APK / data-package zips and PNG icons
 * that the answers link to (Content-Length, Range). Tests read what was posted with received(path).
 */
package cn.brivovia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

import cn.crypto.core.CipherUtil;

public final class StubServer implements HttpHandler {

    /** One request as the server read it. */
    public static final class Received {
        public final String method;
        public final String path;
        /** Raw query string, or null. */
        public final String query;
        /** Query and form-urlencoded body parameters, decoded. */
        public final Map<String, String> params;
        public final byte[] body;
        /** The body as text: a CipherUtil frame undone and gzip removed when it is so packed. */
        public final String text;

        Received(String method, String path, String query, Map<String, String> params, byte[] body, String text) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = params;
            this.body = body;
            this.text = text;
        }
    }

    private final StubStore store;
    private final Map<String, List<Received>> received = new LinkedHashMap<String, List<Received>>();
    private HttpServer server;
    private ExecutorService executor;
    private String baseUrl;

    public StubServer() throws IOException {
        try {
            store = new StubStore(new JSONObject(readData()), System.currentTimeMillis());
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** stubdata.json from the class path (the build copies it from stubs/). */
    private static String readData() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("stubdata.json");
        if (in == null) {
            throw new IOException("stubdata.json not found");
        }
        try {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** Binds 127.0.0.1 on a free port and returns the base URL, e.g. http://127.0.0.1:40123. */
    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this);
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
            baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** The requests received on a path (e.g. "/stat.html"), oldest first. */
    public List<Received> received(String path) {
        synchronized (received) {
            List<Received> list = received.get(path);
            return list == null ? new ArrayList<Received>() : new ArrayList<Received>(list);
        }
    }

    /** Stat counts uploaded so far, summed per key. */
    public Map<String, Integer> statCounts() {
        synchronized (store) {
            return new LinkedHashMap<String, Integer>(store.statCounts);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = readAll(ex.getRequestBody());
            String text = new String(unpack(body), StandardCharsets.UTF_8);
            Map<String, String> params = new LinkedHashMap<String, String>();
            parseForm(query, params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(text, params);
            }
            Received r = new Received(ex.getRequestMethod(), path, query, Collections.unmodifiableMap(params), body, text);
            synchronized (received) {
                List<Received> list = received.get(path);
                if (list == null) {
                    received.put(path, list = new ArrayList<Received>());
                }
                list.add(r);
            }
            answer(ex, r);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, Received r) throws Exception {
        String path = r.path;
        Map<String, String> p = r.params;
        Object reply = null;
        if (path.startsWith("/apk/")) {
            byte[] file = store.files.get(path.substring(5));
            if (file != null) {
                sendFile(ex, file, path.endsWith(".zip") ? "application/zip" : "application/vnd.android.package-archive");
                return;
            }
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            sendFile(ex, png(path.hashCode()), "image/png");
            return;
        } else if (path.equals("/stat.html")) {
            if (isFrame(r.body) && store.addStats(r.text)) {
                send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 400, "text/plain", new byte[0]);
            }
            return;
        } else if (path.equals("/tclient/getnoticelist.html")) {
            if (!isFrame(r.body)) {
                send(ex, 400, "text/plain", new byte[0]);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gz = new GZIPOutputStream(bytes);
            gz.write(store.notices(new JSONObject(r.text)).toString().getBytes(StandardCharsets.UTF_8));
            gz.close();
            send(ex, 200, "application/octet-stream", bytes.toByteArray());
            return;
        } else if (path.startsWith("/api/")) {
            reply = store.api(path.substring(5), new JSONObject(r.text.length() == 0 ? "{}" : r.text), baseUrl);
        } else if (path.equals("/tclient.html")) {
            reply = store.tclient(p.get("key"), StubStore.tclientParams(p.get("params")), baseUrl);
        } else if (path.equals("/tclient/downinfo.html")) {
            reply = store.downloadInfo(p.get("id"), baseUrl);
        } else if (path.equals("/tclient/report.html")) {
            reply = store.report(p);
        } else if (path.equals("/tclient/assistant.html")) {
            reply = store.assistant(p.get("gameId"), baseUrl);
        } else if (path.equals("/tclient/poll.html")) {
            send(ex, 200, "text/plain", (store.pollInterval() + "\n").getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/tclient/clientparam.html")) {
            reply = store.clientParams();
        } else if (path.equals("/tclient/checkupdate.html")) {
            long versionCode = StubStore.parseLong(p.get("version_code"));
            if (versionCode >= 0) {
                reply = store.checkUpdate(versionCode, baseUrl);
            }
        } else if (path.equals("/tclient/devicespecs.html")) {
            reply = store.deviceSpecs(new JSONObject(r.text));
        }
        if (reply == null) {
            send(ex, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- bodies

    /** A CipherUtil frame: version 5, payload length, payload, 2 checksum bytes. */
    static boolean isFrame(byte[] b) {
        return b.length >= 10 && b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 5
                && (((b[4] & 0xff) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff)) == b.length - 10;
    }

    /** Undoes AppHelper.encode (zero key) when the body is such a frame, then gunzips gzip data. */
    static byte[] unpack(byte[] body) throws IOException {
        byte[] b = body;
        if (isFrame(b)) {
            byte[] copy = body.clone();
            CipherUtil.decrypt(copy, new int[16]);
            b = new byte[copy.length - 10];
            System.arraycopy(copy, 8, b, 0, b.length);
        }
        if (b.length > 2 && (b[0] & 0xff) == 0x1f && (b[1] & 0xff) == 0x8b) {
            b = readAll(new GZIPInputStream(new ByteArrayInputStream(b)));
        }
        return b;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- replies

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** The whole file, or its tail from a "bytes=N-" range as downloads resume (206; 416 past the end). */
    private static void sendFile(HttpExchange ex, byte[] file, String type) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.matches("bytes=\\d+-")) {
            send(ex, 200, type, file);
            return;
        }
        long from = Long.parseLong(range.substring(6, range.length() - 1));
        if (from >= file.length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + file.length);
            send(ex, 416, type, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
        send(ex, 206, type, Arrays.copyOfRange(file, (int) from, file.length));
    }

    /** A 16x16 PNG of one solid colour taken from seed. */
    static byte[] png(int seed) throws IOException {
        int size = 16;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DeflaterOutputStream z = new DeflaterOutputStream(raw);
        for (int y = 0; y < size; y++) {
            z.write(0);
            for (int x = 0; x < size; x++) {
                z.write(new byte[]{(byte) (seed >> 16 | 0x40), (byte) (seed >> 8), (byte) (seed | 0x40)});
            }
        }
        z.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[]{(byte) (data.length >> 24), (byte) (data.length >> 16), (byte) (data.length >> 8), (byte) data.length});
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
