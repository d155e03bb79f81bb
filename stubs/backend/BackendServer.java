// Stand-in for the app's backend server, which is not available: a small in-memory HTTP server on 127.0.0.1.
// It answers the app's 86 methods at /api/<method> with the envelope {code, returnMsg, payload, extra}, keeps
// uploaded files at /files/<key> (the Qiniu stand-in's host), and starts from the seed data /backend/seed.json.
// This file holds the HTTP side, the dispatch and the helpers shared by Accounts, Stores, Mall and Social.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {

    /** A method body or a row view; both may throw org.json's checked exception. */
    interface Fn<A, B> {
        B apply(A a) throws JSONException;
    }

    /** A business failure, answered as an envelope with this code, message and payload. */
    static class Fail extends RuntimeException {
        final int code;
        final Object payload;

        Fail(int code, String msg, Object payload) {
            super(msg);
            this.code = code;
            this.payload = payload;
        }

        Fail(String msg) {
            this(201, msg, null);
        }
    }

    /** One request's parameters, from the query string and the form body alike. */
    class Req {
        final Map<String, String> p = new HashMap<>();

        String str(String k) {
            return p.getOrDefault(k, "");
        }

        long id(String k) {
            try {
                return Long.parseLong(str(k).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int num(String k) {
            return (int) id(k);
        }

        /** The logged-in user named by `uid`. */
        JSONObject user() {
            JSONObject u = table("users").get(id("uid"));
            if (u == null) throw new Fail("登录失效，请重新登录");
            return u;
        }
    }

    private static final String[] HIDDEN = {"password", "inviterMobile", "checkInDay", "lotteryDay", "sharedDay", "sharedLotteryDay"};

    private final HttpServer http;
    private final Map<String, Fn<Req, JSONObject>> api = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Map<Long, JSONObject>> tables = new HashMap<>();
    final String filesUrl;
    JSONObject seed;
    private long nextId = 10000;

    private BackendServer(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handleApi);
        http.createContext("/files/", this::handleFile);
        filesUrl = "http://127.0.0.1:" + port() + "/files/";
        load();
        new Accounts(this);
        new Stores(this);
        new Mall(this);
        new Social(this);
        http.start();
    }

    public static BackendServer start(int port) {
        try {
            return new BackendServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.port() + "/");
    }

    /**
     * The kept rows of one table by id ("users", "roomOrders", "csOrders", "carOrders", "mallOrders", "moneyAccounts",
     * ...). For tests' setup only: read what the server kept, or make an admin move (e.g. a mall order's status),
     * inside synchronized (server).
     */
    public synchronized Map<Long, JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    void on(String method, Fn<Req, JSONObject> fn) {
        api.put(method, fn);
    }

    private void load() throws IOException, JSONException {
        String text;
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            text = new String(in.readAllBytes(), UTF_8);
        }
        Matcher m = Pattern.compile("\\$FILES/([\\w.]+)").matcher(text);
        while (m.find()) files.computeIfAbsent(m.group(1), BackendServer::png);
        seed = new JSONObject(text.replace("$FILES/", filesUrl));
        JSONObject t = seed.getJSONObject("tables");
        for (String name : keys(t)) {
            JSONArray rows = t.getJSONArray(name);
            for (int i = 0; i < rows.length(); i++) table(name).put(rows.getJSONObject(i).getLong("id"), rows.getJSONObject(i));
        }
        // Repetitive mall products, so that a category has more than one page.
        JSONObject f = seed.getJSONObject("mallFiller");
        for (int i = 1; i <= f.getInt("count"); i++) {
            JSONArray images = new JSONArray().put(obj("url", f.getString("image")));
            insert("mallProducts", obj("no", String.format("KS%04d", 100 + i), "categoryId", f.getLong("categoryId"),
                    "name", String.format(f.getString("name"), i), "description", f.getString("description"),
                    "kCoin", f.getInt("kCoin"), "rawPrice", f.getString("rawPrice"), "count", 100, "saleCount", i,
                    "images", images, "detailImages", images));
        }
    }

    /** A 32x32 PNG of one colour taken from the name. */
    private static byte[] png(String name) {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        int[] px = new int[32 * 32];
        Arrays.fill(px, name.hashCode() & 0xFFFFFF);
        img.setRGB(0, 0, 32, 32, px, 0, 32);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private synchronized void handleApi(HttpExchange ex) throws IOException {
        String out;
        try {
            Req r = new Req();
            parse(ex.getRequestURI().getRawQuery(), r.p);
            parse(new String(ex.getRequestBody().readAllBytes(), UTF_8), r.p);
            Fn<Req, JSONObject> fn = api.get(ex.getRequestURI().getPath().substring("/api/".length()));
            try {
                out = (fn == null ? env(201, "未知接口", null, null) : fn.apply(r)).toString();
            } catch (Fail e) {
                out = env(e.code, e.getMessage(), e.payload, null).toString();
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            out = "{\"code\":201,\"returnMsg\":\"服务器错误\",\"payload\":null,\"extra\":null}";
        }
        send(ex, 200, "application/json;charset=UTF-8", out.getBytes(UTF_8));
    }

    private synchronized void handleFile(HttpExchange ex) throws IOException {
        String key = ex.getRequestURI().getPath().substring("/files/".length());
        if (ex.getRequestMethod().equals("GET")) {
            byte[] b = files.get(key);
            if (b == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, key.endsWith(".png") ? "image/png" : "image/jpeg", b);
        } else {
            files.put(key, ex.getRequestBody().readAllBytes());
            send(ex, 200, "application/json", ("{\"key\":" + JSONObject.quote(key) + "}").getBytes(UTF_8));
        }
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- envelope and JSON helpers ----

    static JSONObject env(int code, String msg, Object payload, Object extra) throws JSONException {
        return obj("code", code, "returnMsg", msg, "payload", payload == null ? JSONObject.NULL : payload,
                "extra", extra == null ? JSONObject.NULL : extra);
    }

    static JSONObject ok(String msg, Object payload) throws JSONException {
        return env(200, msg, payload, null);
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        return keys;
    }

    /** Throws a failure (code 201) carrying `payload` unless `cond` holds. */
    static void need(boolean cond, String msg, Object payload) {
        if (!cond) throw new Fail(201, msg, payload);
    }

    // ---- table helpers ----

    JSONObject insert(String table, JSONObject row) throws JSONException {
        row.put("id", ++nextId);
        if (!row.has("createTs")) row.put("createTs", System.currentTimeMillis());
        table(table).put(nextId, row);
        return row;
    }

    /** Rows of a table in insertion (= creation) order. */
    List<JSONObject> rows(String table, Predicate<JSONObject> where) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : table(table).values()) if (where.test(o)) out.add(o);
        return out;
    }

    /** Rows of a table whose id is in the CSV parameter `ids`. */
    List<JSONObject> byIds(Req r, String table) {
        List<String> ids = Arrays.asList(r.str("ids").split(","));
        return rows(table, o -> ids.contains(String.valueOf(o.optLong("id"))));
    }

    List<JSONObject> newest(List<JSONObject> rows) {
        Collections.reverse(rows);
        return rows;
    }

    JSONObject row(String table, long id) {
        JSONObject o = table(table).get(id);
        if (o == null) throw new Fail("数据不存在");
        return o;
    }

    /** A row that belongs to the user (its userId). */
    JSONObject own(String table, long id, JSONObject user) {
        JSONObject o = row(table, id);
        if (o.optLong("userId") != user.optLong("id")) throw new Fail("数据不存在");
        return o;
    }

    JSONArray list(List<JSONObject> rows, Fn<JSONObject, JSONObject> view) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject o : rows) a.put(view.apply(o));
        return a;
    }

    /** Page `page` (1-based) of `pageSize` rows: {data, recordsTotal}. */
    JSONObject page(Req r, List<JSONObject> rows, Fn<JSONObject, JSONObject> view) throws JSONException {
        int size = r.num("pageSize") > 0 ? r.num("pageSize") : 20, from = Math.max(0, (r.num("page") - 1) * size);
        return obj("data", list(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())), view),
                "recordsTotal", rows.size());
    }

    /** The `status` filter: 0 = all, n > 0 = rows whose status is n - 1. */
    List<JSONObject> byStatus(Req r, List<JSONObject> rows) {
        int n = r.num("status");
        if (n > 0) rows.removeIf(o -> o.optInt("status") != n - 1);
        return rows;
    }

    /** Sets an order's status and its operation time. */
    static JSONObject move(JSONObject o, int status) throws JSONException {
        return o.put("status", status).put("operateTs", System.currentTimeMillis());
    }

    // ---- users, money and K coins ----

    JSONObject userView(JSONObject u) throws JSONException {
        JSONObject c = copy(u);
        for (String k : HIDDEN) c.remove(k);
        return c;
    }

    JSONObject userById(long id) throws JSONException {
        return userView(row("users", id));
    }

    JSONObject storeBrief(long storeId) throws JSONException {
        JSONObject s = row("stores", storeId);
        return obj("id", storeId, "name", s.optString("name"), "imgUrl", s.optString("imgUrl"));
    }

    /** A user's coupon with its definition as `coupons` (store brief or null). */
    JSONObject couponView(JSONObject uc) throws JSONException {
        JSONObject c = copy(row("coupons", uc.optLong("couponId")));
        c.put("store", c.optLong("storeId") > 0 ? storeBrief(c.optLong("storeId")) : JSONObject.NULL);
        return copy(uc).put("coupons", c);
    }

    void addKCoin(JSONObject u, int delta, String remark) throws JSONException {
        u.put("kCoin", u.optInt("kCoin") + delta);
        insert("kCoinRecords", obj("userId", u.optLong("id"), "remark", remark, "increaseKCoin", delta));
    }

    JSONObject account(long userId, long storeId) {
        List<JSONObject> a = rows("moneyAccounts", o -> o.optLong("userId") == userId && o.optLong("storeId") == storeId);
        return a.isEmpty() ? null : a.get(0);
    }

    /** Pays from the user's balance at a store, with a money record; code 202 when the balance is short. */
    void payWithBalance(JSONObject u, long storeId, int amount, String remark) throws JSONException {
        JSONObject a = account(u.optLong("id"), storeId);
        if ((a == null ? 0 : a.optInt("balance")) < amount) throw new Fail(202, "余额不足", null);
        if (amount == 0) return;
        a.put("balance", a.optInt("balance") - amount);
        insert("moneyRecords", obj("userId", u.optLong("id"), "storeId", storeId, "remark", remark, "money", -amount));
    }

    /** The text handed to the Alipay SDK for a payment of `amount` yuan. */
    static String orderInfo(String no, int amount, String subject) {
        return "out_trade_no=" + no + "&total_amount=" + amount + ".00&subject=" + subject;
    }
}
