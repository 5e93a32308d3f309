// A stand-in for the BU4G backend, which can't be had: a small working HTTP server (JDK only) for
// local runs and tests. Start from the repo root:  java stubs/server/backend/BackendServer.java [port]
// It binds 127.0.0.1 only (default port 8080). App settings: API base http://127.0.0.1:PORT/api,
// data host http://127.0.0.1:PORT. State is kept in memory; region lists come from the *.tsv files in
// the directory named by system property bu4g.stub.data (default stubs/server).
// Other system properties: bu4g.stub.keyDays (key lifetime, days, default 30), bu4g.stub.appVer
// (latest app version, default 1.0.0), bu4g.stub.cityVer (village data version, default 1),
// bu4g.stub.speedBytes (size of the speed-test files, default 4 MiB), bu4g.stub.speedBps (bytes per
// second each connection gets a speed-test file at, as over a 4G link; default 1000000, 8 Mbit/s).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    static final String EXPIRED_MSG = "登录过期，请重新登录";

    private final HttpServer server;
    private final ExecutorService pool;
    private final SecureRandom random = new SecureRandom();
    private final List<String[]> regions, regionsMode1, regionsMode2; // each entry {name, code}
    private final Map<String, String> names = new HashMap<>();        // code -> name, all files

    private final Map<String, String> codes = new ConcurrentHashMap<>();     // mobile -> last SMS code
    private final Map<String, Session> sessions = new ConcurrentHashMap<>(); // key -> session
    private final Map<String, Image> images = new ConcurrentHashMap<>();     // imageId -> image
    private final List<Report> reports = new ArrayList<>();                  // guarded by this
    private int nextReportId = 1;                                            // guarded by this

    record Session(String mobile, int mode, String srvarea, long expireTime) {}

    record Image(String key, byte[] data) {}

    static final class Report {
        int reportId, rsrp, mode, areaType, networkTypeCode, btype;
        String mobile, cid, lac, imageUrl, area, longitude, latitude, address, carrierName, areaAddr;
        long reportTime;
        double avgSpeed;
        boolean picked;

        boolean samePlace(Report o) {
            return area.equals(o.area) && areaType == o.areaType && cid.equals(o.cid) && btype == o.btype;
        }

        /** The place fields present in a request body must match; absent ones are not compared. */
        boolean matches(Map<String, Object> b) {
            return area.equals(str(b.get("area")))
                    && (!b.containsKey("areaType") || areaType == intOf(b.get("areaType"), Integer.MIN_VALUE))
                    && (!b.containsKey("cid") || cid.equals(str(b.get("cid"))))
                    && (!b.containsKey("btype") || btype == intOf(b.get("btype"), Integer.MIN_VALUE));
        }
    }

    private BackendServer(int port, Path dataDir) throws IOException {
        regions = readRegions(dataDir.resolve("regions.tsv"));
        regionsMode1 = readRegions(dataDir.resolve("regions_mode1.tsv"));
        regionsMode2 = readRegions(dataDir.resolve("regions_mode2.tsv"));
        for (List<String[]> list : List.of(regions, regionsMode1, regionsMode2))
            for (String[] r : list) names.putIfAbsent(r[1], r[0]);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "bu4g-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, Paths.get(System.getProperty("bu4g.stub.data", "stubs/server")));
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS code sent to this mobile, or null. */
    public String lastCode(String mobile) {
        return mobile == null ? null : codes.get(mobile);
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("BU4G backend stand-in listening on " + s.base());
    }

    private String base() {
        return "http://127.0.0.1:" + port();
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        try {
            System.out.println("[stub] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            if (path.equals("/api/area/mode/query")) {
                Map<String, Object> b = jsonBody(ex);
                int mode = b == null ? -1 : intOf(b.get("mode"), -1);
                sendText(ex, lines(mode == 1 ? regionsMode1 : mode == 2 ? regionsMode2 : List.of(), null, 2, 4, 6));
            } else if (path.equals("/busrv/user/userAction_downloadChinaRegion2017.do")) {
                sendText(ex, lines(regions, null, 2, 4, 6));
            } else if (path.equals("/busrv/user/userAction_downloadVillage2017.do")) {
                String city = query(ex, "citycode");
                boolean valid = city != null && city.matches("\\d{4}");
                sendText(ex, valid ? lines(regions, city, 6, 9, 12) : "");
            } else if (path.equals("/api/uploadImage")) {
                sendJson(ex, uploadImage(ex));
            } else if (path.startsWith("/api/")) {
                Map<String, Object> b = jsonBody(ex);
                Map<String, Object> r = b == null ? fail("请求格式错误") : switch (path) {
                    case "/api/sendCode" -> sendCode(b);
                    case "/api/login" -> login(b);
                    case "/api/refreshKey" -> refreshKey(b);
                    case "/api/config" -> config(b);
                    case "/api/getSpeedTestUrl" -> speedTestUrl(b);
                    case "/api/report" -> report(b);
                    case "/api/reportHistory" -> reportHistory(b);
                    case "/api/pickReportResult" -> pickReportResult(b);
                    default -> null;
                };
                if (r == null) notFound(ex);
                else sendJson(ex, r);
            } else if (path.matches("/speed/[^/]+\\.bin")) {
                sendSpeedFile(ex);
            } else if (path.matches("/images/[^/]+\\.jpg")) {
                Image img = images.get(path.substring(8, path.length() - 4));
                if (img == null) notFound(ex);
                else send(ex, 200, "image/jpeg", img.data());
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            System.out.println("[stub] error on " + path + ": " + e);
            try {
                send(ex, 500, "text/plain; charset=utf-8", "Internal error".getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // headers were already sent or the client went away
            }
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- endpoints

    private Map<String, Object> sendCode(Map<String, Object> b) {
        String mobile = str(b.get("mobile"));
        if (mobile == null || mobile.isEmpty()) return fail("请输入手机号码");
        String expected = md5("BU" + new StringBuilder(mobile).reverse() + "APP");
        if (!expected.equalsIgnoreCase(String.valueOf(str(b.get("md5"))))) return fail("校验失败");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(mobile, code);
        System.out.println("SMS to " + mobile + ": " + code);
        return obj("success", true);
    }

    private Map<String, Object> login(Map<String, Object> b) {
        String mobile = str(b.get("mobile")), code = str(b.get("code"));
        if (mobile == null || code == null || !code.equals(codes.get(mobile))) return fail("验证码错误");
        return newKey(new Session(mobile, intOf(b.get("mode"), 0), str(b.get("srvarea")), 0));
    }

    private Map<String, Object> refreshKey(Map<String, Object> b) {
        Session s = session(b);
        if (s == null || sessions.remove(str(b.get("key"))) == null) return expired(); // old key stops working
        return newKey(s);
    }

    private Map<String, Object> newKey(Session s) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String key = hex(bytes);
        double days = Double.parseDouble(System.getProperty("bu4g.stub.keyDays", "30"));
        long expire = System.currentTimeMillis() + (long) (days * 86_400_000L);
        sessions.put(key, new Session(s.mobile(), s.mode(), s.srvarea(), expire));
        return obj("success", true, "key", key, "expireTime", expire);
    }

    private Map<String, Object> config(Map<String, Object> b) {
        String city = str(b.get("city"));
        boolean hasVillages = city != null && city.matches("\\d{4}")
                && regions.stream().anyMatch(r -> r[1].length() == 12 && r[1].startsWith(city));
        String latest = System.getProperty("bu4g.stub.appVer", "1.0.0");
        return obj("success", true, "appVer", latest, "appDesc", "BU4G " + latest + "（测试服务器）",
                "appUrl", base() + "/app/bu4g.apk", "city", city,
                "cityVer", hasVillages ? Integer.getInteger("bu4g.stub.cityVer", 1) : 0);
    }

    private Map<String, Object> speedTestUrl(Map<String, Object> b) {
        if (session(b) == null) return expired();
        return obj("success", true, "downloadUrlList", List.of(base() + "/speed/1.bin", base() + "/speed/2.bin"));
    }

    private Map<String, Object> uploadImage(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = Multipart.parse(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes());
        String key = part(parts, "key");
        if (session(key) == null) return expired();
        String rsrp = part(parts, "lteRsrp");
        String expected = md5(key + part(parts, "area") + nz(rsrp) + part(parts, "cid"));
        if (!expected.equalsIgnoreCase(String.valueOf(part(parts, "check")))) return fail("校验失败");
        byte[] image = parts.get("image");
        if (image == null || image.length == 0) return fail("图片为空");
        byte[] id = new byte[8];
        random.nextBytes(id);
        String imageId = hex(id);
        images.put(imageId, new Image(key, image));
        return obj("success", true, "imageId", imageId);
    }

    private Map<String, Object> report(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) return expired();
        String key = str(b.get("key")), area = str(b.get("area")), imageId = str(b.get("imageId"));
        String rsrpText = str(b.get("lteRsrp"));
        // concatenated like the app's StringBuilder: a missing value reads "null", except lteRsrp
        String sig = area + imageId + nz(rsrpText) + str(b.get("speedTestTime"));
        if (!md5(sig).equalsIgnoreCase(nz(str(b.get("check"))))) return fail("校验失败");
        int mode = intOf(b.get("mode"), 0);
        Image img = imageId == null ? null : images.get(imageId);
        if (mode == 0 && (img == null || !img.key().equals(key))) return fail("图片无效，请重新拍照上传");
        int rsrp = intOf(rsrpText, Integer.MIN_VALUE);
        if (rsrp < -140 || rsrp > -44) return obj("success", false, "code", "4005", "msg", "无效RSRP/RSRQ值");

        Report r = new Report();
        r.mobile = s.mobile();
        r.cid = nz(str(b.get("cid")));
        r.lac = nz(str(b.get("lac")));
        r.rsrp = rsrp;
        r.mode = mode;
        // null rather than "" when there is no image: the history view hands imageUrl to Picasso,
        // whose load("") throws, while load(null) just shows nothing.
        r.imageUrl = nz(imageId).isEmpty() ? null : base() + "/images/" + imageId + ".jpg";
        r.area = nz(area);
        r.areaType = intOf(b.get("areaType"), 0);
        r.longitude = nz(str(b.get("longitude")));
        r.latitude = nz(str(b.get("latitude")));
        r.address = nz(str(b.get("address")));
        r.reportTime = System.currentTimeMillis();
        r.avgSpeed = avgSpeed(b.get("speedTable"));
        r.carrierName = nz(str(b.get("carrierName")));
        r.networkTypeCode = intOf(b.get("networkTypeCode"), 0);
        r.btype = intOf(b.get("btype"), 0);
        r.areaAddr = areaAddr(r.area);
        boolean earlier;
        synchronized (this) {
            r.reportId = nextReportId++;
            earlier = reports.stream().anyMatch(o -> o.mobile.equals(r.mobile) && o.samePlace(r));
            reports.add(r);
        }
        if (earlier) return obj("success", true, "code", "4002", "msg", "该地点存在多条测试结果，请选择一个作为最终结果");
        return obj("success", true);
    }

    private Map<String, Object> reportHistory(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) return expired();
        String area = str(b.get("area"));
        int areaType = intOf(b.get("areaType"), -1);
        List<Map<String, Object>> out = new ArrayList<>();
        synchronized (this) {
            List<Report> mine = reports.stream().filter(r -> r.mobile.equals(s.mobile())).toList();
            mine.stream()
                    .filter(r -> area != null && !area.isEmpty() ? r.matches(b) : areaType == -1 || r.areaType == areaType)
                    .sorted(Comparator.comparingInt((Report r) -> r.reportId).reversed())
                    .forEach(r -> out.add(obj("reportId", r.reportId, "cid", r.cid, "lac", r.lac, "rsrp", r.rsrp,
                            "mode", r.mode, "imageUrl", r.imageUrl, "count", mine.stream().filter(r::samePlace).count(),
                            "area", r.area, "areaType", r.areaType, "longitude", r.longitude, "latitude", r.latitude,
                            "address", r.address, "reportTime", r.reportTime, "avgSpeed", r.avgSpeed,
                            "carrierName", r.carrierName, "networkTypeCode", r.networkTypeCode,
                            "areaAddr", r.areaAddr, "btype", r.btype)));
        }
        return obj("success", true, "reports", out);
    }

    private Map<String, Object> pickReportResult(Map<String, Object> b) {
        Session s = session(b);
        if (s == null) return expired();
        int id = intOf(b.get("reportId"), -1);
        synchronized (this) {
            Report picked = reports.stream()
                    .filter(r -> r.reportId == id && r.mobile.equals(s.mobile()) && r.matches(b))
                    .findFirst().orElse(null);
            if (picked == null) return fail("未找到该测试结果");
            for (Report r : reports)
                if (r.mobile.equals(picked.mobile) && r.samePlace(picked)) r.picked = r == picked;
        }
        return obj("success", true);
    }

    private void sendSpeedFile(HttpExchange ex) throws IOException {
        long n = Long.getLong("bu4g.stub.speedBytes", 4L << 20);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(n));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, n);
        byte[] chunk = new byte[64 * 1024];
        for (int i = 0; i < chunk.length; i++) chunk[i] = (byte) (i * 31 + 7);
        long bps = Long.getLong("bu4g.stub.speedBps", 1_000_000L);
        long start = System.nanoTime();
        try (OutputStream out = ex.getResponseBody()) {
            for (long sent = 0; sent < n; ) {
                int len = (int) Math.min(n - sent, chunk.length);
                out.write(chunk, 0, len);
                sent += len;
                long wait = start + sent * 1_000_000_000L / bps - System.nanoTime();
                if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
            }
        } catch (IOException | InterruptedException e) {
            // the app stops reading when its time is up
        }
    }

    // ---------------------------------------------------------------- helpers

    private Session session(Map<String, Object> b) {
        return session(str(b.get("key")));
    }

    /** The session of a known, unexpired key, else null. */
    private Session session(String key) {
        Session s = key == null ? null : sessions.get(key);
        return s == null || s.expireTime() <= System.currentTimeMillis() ? null : s;
    }

    static Map<String, Object> expired() {
        return obj("success", false, "code", "0003", "msg", EXPIRED_MSG);
    }

    static Map<String, Object> fail(String msg) {
        return obj("success", false, "msg", msg);
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Bytes per ~1 s interval; entry 0 is skipped. Mean in Mbps, or NaN without later entries. */
    static double avgSpeed(Object table) {
        if (!(table instanceof List<?> list) || list.size() < 2) return Double.NaN;
        double sum = 0;
        for (Object o : list.subList(1, list.size())) sum += o instanceof Number num ? num.doubleValue() : 0;
        return sum / (list.size() - 1) * 8 / 1_000_000;
    }

    /** Names of the code and all its prefixes, e.g. 广东省广州市从化区温泉镇石南村. */
    private String areaAddr(String area) {
        StringBuilder sb = new StringBuilder();
        for (int len : new int[]{2, 4, 6, 9, 12})
            if (len <= area.length()) sb.append(names.getOrDefault(area.substring(0, len), ""));
        return sb.toString();
    }

    /** Entries whose code length is one of lens (and, with a prefix, starts with it), as text lines. */
    static String lines(List<String[]> list, String prefix, int... lens) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : list)
            if (Arrays.stream(lens).anyMatch(l -> l == r[1].length()) && (prefix == null || r[1].startsWith(prefix)))
                sb.append(r[0]).append('\t').append(r[1]).append('\n');
        return sb.toString();
    }

    static List<String[]> readRegions(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String[] f = line.replace("\uFEFF", "").split("\t");
            if (f.length == 2 && f[1].trim().matches("\\d+")) out.add(new String[]{f[0].trim(), f[1].trim()});
        }
        return out;
    }

    /** The request body as a JSON object (empty when there is no body), or null when it is not one. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        try {
            return text.isEmpty() ? new HashMap<>() : Json.parse(text) instanceof Map<?, ?> m ? (Map<String, Object>) m : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String query(HttpExchange ex, String name) {
        String q = ex.getRequestURI().getRawQuery();
        if (q == null) return null;
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8).equals(name))
                return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    static String part(Map<String, byte[]> parts, String name) {
        byte[] v = parts.get(name);
        return v == null ? null : new String(v, StandardCharsets.UTF_8);
    }

    /** A JSON value as text: integral numbers without ".0", null stays null. */
    static String str(Object o) {
        if (o == null) return null;
        if (o instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return Long.toString(d.longValue());
        return o.toString();
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static int intOf(Object o, int def) {
        if (o instanceof Number n) return n.intValue();
        try {
            return o == null ? def : Integer.parseInt(o.toString().trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    static void sendJson(HttpExchange ex, Map<String, Object> body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    static void sendText(HttpExchange ex, String text) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---------------------------------------------------------------- JSON

    /** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, integers Long, other numbers Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            if (p.skip() != text.length()) throw p.error("trailing characters");
            return v;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        /** Skips whitespace and returns the new position. */
        private int skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
            return i;
        }

        private char peek() {
            if (skip() >= s.length()) throw error("unexpected end");
            return s.charAt(i);
        }

        /** Consumes c if it comes next. */
        private boolean eat(char c) {
            if (peek() != c) return false;
            i++;
            return true;
        }

        private Object value() {
            char c = peek();
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    if (peek() != '"') throw error("expected a key");
                    String k = string();
                    if (!eat(':')) throw error("expected ':'");
                    m.put(k, value());
                } while (eat(','));
                if (!eat('}')) throw error("expected '}'");
                return m;
            }
            if (eat('[')) {
                List<Object> a = new ArrayList<>();
                if (eat(']')) return a;
                do a.add(value()); while (eat(','));
                if (!eat(']')) throw error("expected ']'");
                return a;
            }
            if (c == '"') return string();
            for (Object[] w : new Object[][]{{"true", true}, {"false", false}, {"null", null}, {"NaN", Double.NaN}})
                if (s.startsWith((String) w[0], i)) {
                    i += ((String) w[0]).length();
                    return w[1];
                }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            try {
                return num.matches("-?\\d{1,18}") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            i++; // opening quote
            while (i < s.length()) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\' || i >= s.length()) {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                int k = "bfnrt".indexOf(e);
                if (k >= 0) {
                    sb.append("\b\f\n\r\t".charAt(k));
                } else if (e == 'u' && i + 4 <= s.length()) {
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException x) {
                        throw error("bad \\u escape");
                    }
                    i += 4;
                } else {
                    sb.append(e); // \" \\ \/
                }
            }
            throw error("unterminated string");
        }

        /** Writes maps, lists, strings, numbers, booleans and null; NaN/Infinity as the string "NaN". */
        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v instanceof Map<?, ?> m) {
                String sep = "{";
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    sb.append(sep);
                    sep = ",";
                    quote(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append(m.isEmpty() ? "{}" : "}");
            } else if (v instanceof List<?> l) {
                String sep = "[";
                for (Object o : l) {
                    sb.append(sep);
                    sep = ",";
                    write(o, sb);
                }
                sb.append(l.isEmpty() ? "[]" : "]");
            } else if (v instanceof Double d && (d.isNaN() || d.isInfinite())) {
                // As a string: android's org.json rejects a bare NaN (HistoryActivity parses the
                // reply with it first), while Gson reads the string "NaN" into a float as NaN.
                sb.append("\"NaN\"");
            } else if (v == null || v instanceof Number || v instanceof Boolean) {
                sb.append(v);
            } else {
                quote(v.toString(), sb);
            }
        }

        private static void quote(String str, StringBuilder sb) {
            sb.append('"');
            for (char c : str.toCharArray()) {
                int k = "\"\\\n\r\t\b\f".indexOf(c);
                if (k >= 0) sb.append('\\').append("\"\\nrtbf".charAt(k));
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    // ---------------------------------------------------------------- multipart/form-data

    /** Splits a multipart/form-data body into name -> content bytes. */
    static final class Multipart {
        static Map<String, byte[]> parse(String contentType, byte[] body) {
            Map<String, byte[]> parts = new HashMap<>();
            String boundary = null;
            if (contentType != null)
                for (String p : contentType.split(";")) {
                    p = p.trim();
                    if (p.toLowerCase().startsWith("boundary=")) boundary = p.substring(9).replace("\"", "");
                }
            if (boundary == null) return parts;
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                pos += delim.length;
                if (pos + 2 > body.length || (body[pos] == '-' && body[pos + 1] == '-')) break; // closing delimiter
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
                if (headerEnd < 0) break;
                String headers = new String(body, pos, headerEnd - pos, StandardCharsets.UTF_8);
                int end = indexOf(body, next, headerEnd + 4);
                if (end < 0) break;
                String name = param(headers, "name");
                if (name != null) parts.put(name, Arrays.copyOfRange(body, headerEnd + 4, end));
                pos = end + 2;
            }
            return parts;
        }

        /** A quoted parameter of the Content-Disposition header, e.g. name="key". */
        private static String param(String headers, String p) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) continue;
                for (String f : line.split(";")) {
                    f = f.trim();
                    if (f.startsWith(p + "=")) return f.substring(p.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
