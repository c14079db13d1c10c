// Stand-in for the ad server and the crash-report server, which can't be had here: a plain HTTP
// server on loopback, and the same over TLS for https URLs. The SDK's URLs stay as written; the
// JVM's proxy settings point them here: http requests arrive in proxy form with their absolute
// URL, https ones through a CONNECT tunnel to the TLS server, whose key (made by keytool at build
// time) the JVM is told to trust. It answers ad requests from the posted fields, serves the
// image, video and APK that its answers name, counts tracker hits and keeps crash reports.
package cn.m4399.ad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AdServer {
    public static final String HOST = "http://m.adserver.example";
    /** Bytes served as the video; the run registers its metadata with Robolectric's retriever. */
    public static final byte[] VIDEO = "stand-in video bytes".getBytes(StandardCharsets.UTF_8);
    public static final String APK = "target/android/stub-app.apk";
    /** The TLS key and certificate of m.adserver.example, with the password "adserver". */
    public static final String KEYSTORE = "target/android/adserver.p12";

    private final HttpServer server;
    private final HttpsServer tls;
    private final Map<String, Integer> units = new ConcurrentHashMap<>();
    private final Set<String> videoUnits = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** "unit pos" of every ad request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Bodies of every crash-report post, refused ones too. */
    public final List<String> crashReports = new CopyOnWriteArrayList<>();
    public volatile Map<String, String> lastFields = Collections.emptyMap();
    /** "http" or "https": how the last ad request came. */
    public volatile String lastScheme;
    /** Whether GET honours Range; a server that ignores it sends the whole file. */
    public volatile boolean ranges = true;
    /** Status that crash-report posts get. */
    public volatile int crashStatus = 200;

    private AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.setProperty("http.nonProxyHosts", "");

        SSLContext context = sslContext();
        tls = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(context));
        tls.createContext("/", this::handle);
        tls.start();
        ServerSocket tunnels = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                Socket client = tunnels.accept();
                daemon(() -> tunnel(client));
            }
        });
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(tunnels.getLocalPort()));
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private interface Job {
        void run() throws IOException;
    }

    private static void daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException ignored) {
                // the peer closed the connection
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a CONNECT, then relays the bytes both ways between the client and the TLS server. */
    private void tunnel(Socket client) throws IOException {
        // Every tunnel goes to the local TLS server whatever host and port the CONNECT line names,
        // and the request head is only skipped, never parsed, so a request of any method gets the
        // 200 reply; an HTTP proxy would instead connect to the target that the request names.
        try (Socket server = new Socket(InetAddress.getLoopbackAddress(), tls.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            // The CONNECT request's head ends with an empty line.
            for (int matched = 0; matched < 4; ) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> {
                in.transferTo(server.getOutputStream());
                server.shutdownOutput();
            });
            server.getInputStream().transferTo(client.getOutputStream());
        } finally {
            client.close();
        }
    }

    /** The key that keytool made at build time, served by the TLS server and trusted by clients. */
    private static SSLContext sslContext() throws IOException {
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            char[] password = "adserver".toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Starts on the given port, or on a free one for 0, and points the JVM's proxy at it. */
    public static AdServer start(int port) throws IOException {
        return new AdServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        tls.stop(0);
    }

    /** Serves an image material with the given click action for the unit. */
    public AdServer image(String unit, int action) {
        units.put(unit, action);
        videoUnits.remove(unit);
        return this;
    }

    /** Serves a video material with the given click action for the unit. */
    public AdServer video(String unit, int action) {
        units.put(unit, action);
        videoUnits.add(unit);
        return this;
    }

    /** Has no ad for the unit: answers code 100 with a null result. */
    public AdServer empty(String unit) {
        units.put(unit, -1);
        return this;
    }

    /** Hits of the tracker named kind/unit, e.g. "imp/u1". */
    public int hits(String tracker) {
        return hits.getOrDefault("/track/" + tracker, 0);
    }

    public Map<String, Integer> allHits() {
        return new HashMap<>(hits);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The host of an absolute proxy-form URL is never looked at, so every host reached
            // through the proxy gets these same answers rather than being forwarded to, as a real
            // proxy would do.
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/adapi/ad-index.html")) {
                lastScheme = exchange instanceof HttpsExchange ? "https" : "http";
                send(exchange, 200, "application/json", answer(parseForm(new String(body, StandardCharsets.UTF_8))));
            } else if (path.equals("/openapiv2/report-index.html")) {
                crashReports.add(new String(body, StandardCharsets.UTF_8));
                send(exchange, crashStatus, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/track/")) {
                hits.merge(path, 1, Integer::sum);
                send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/img/")) {
                String[] size = path.substring(5, path.length() - 4).split("x");
                send(exchange, 200, "image/png", png(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
            } else if (path.startsWith("/video/")) {
                send(exchange, 200, "video/mp4", VIDEO);
            } else if (path.startsWith("/app/")) {
                sendRange(exchange, Files.readAllBytes(new File(APK).toPath()));
            } else if (path.startsWith("/landing/")) {
                send(exchange, 200, "text/html",
                        "<html><head><title>Landing</title></head><body>ad</body></html>".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] answer(Map<String, String> fields) throws Exception {
        lastFields = fields;
        JSONObject ad = new JSONArray(fields.get("ads")).getJSONObject(0);
        String unit = ad.optString("adp_key");
        requests.add(unit + " " + ad.optInt("pos"));
        JSONObject answer = new JSONObject();
        Integer action = units.get(unit);
        if (action == null) {
            answer.put("code", 404).put("message", "unknown ad unit: " + unit);
        } else if (action == -1) {
            answer.put("code", 100).put("message", "no ad for: " + unit).put("result", JSONObject.NULL);
        } else {
            answer.put("code", 100).put("message", "ok")
                    .put("result", new JSONArray().put(material(unit, action, ad.optInt("w"), ad.optInt("h"))));
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject material(String unit, int action, int w, int h) throws Exception {
        boolean video = videoUnits.contains(unit);
        JSONObject material = new JSONObject()
                .put("source", video ? 1 : 0)
                .put("adp_key", unit)
                .put("title", "Ad " + unit)
                .put("format_type", video ? 4 : 2)
                .put("redirect", action == 6 ? HOST + "/app/" + unit + ".apk" : HOST + "/landing/" + unit)
                .put("action", action)
                .put("w", w)
                .put("h", h)
                .put("imp_trackers", trackers("imp", unit))
                .put("click_trackers", trackers("click", unit))
                .put("download_trackers", new JSONObject()
                        .put("start", trackers("download-start", unit))
                        .put("complete", trackers("download-complete", unit))
                        .put("install_complete", trackers("install-complete", unit)));
        if (video) {
            material.put("video_attr", new JSONObject()
                    .put("url", HOST + "/video/" + unit + ".mp4")
                    .put("play_duration", 15)
                    .put("exchange", 10.5)
                    .put("player_start_trackers", trackers("player-start", unit))
                    .put("player_end_trackers", trackers("player-end", unit))
                    .put("target_page_show_trackers", trackers("target-show", unit))
                    .put("target_page_click_trackers", trackers("target-click", unit)));
        } else {
            material.put("pic_attr", new JSONObject().put("image", HOST + "/img/" + w + "x" + h + ".png"));
        }
        return material;
    }

    private static JSONArray trackers(String kind, String unit) {
        return new JSONArray().put(HOST + "/track/" + kind + "/" + unit);
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** HEAD gets the length; GET honours "Range: bytes=from-". */
    private void sendRange(HttpExchange exchange, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
            return;
        }
        String range = ranges ? exchange.getRequestHeaders().getFirst("Range") : null;
        // Only the start of the range is used: "bytes=500-999" gives from = 500 and the reply
        // still runs to the end of the file, where a server following HTTP range rules would send
        // bytes 500 to 999 only.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        // A start past the end is clamped to the length, so it yields a 206 with no body instead
        // of the 416 that HTTP prescribes for a range that cannot be satisfied.
        byte[] part = java.util.Arrays.copyOfRange(data, Math.min(from, data.length), data.length);
        // The 206 goes out without the Content-Range header that HTTP requires on a partial reply.
        send(exchange, range == null ? 200 : 206, null, part);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A plain opaque PNG of the given size. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) {
                raw.write(0x1E);
                raw.write(0x88);
                raw.write(0xE5);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            idat.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", new byte[]{(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", idat.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(png, data.length);
        png.write(typeBytes);
        png.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(png, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
