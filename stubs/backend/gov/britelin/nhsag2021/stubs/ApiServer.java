// Stand-in for the app's backend API (the server behind Constants.API_DOMAIN), used by the start and the tests.
package gov.britelin.nhsag2021.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class ApiServer {
    private static final String PREFIX = "/nhsag2021/";
    private static final String API = PREFIX + "api/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();
    private static final String DONE = "{\"code\":200}";

    private static HttpServer server;
    private static volatile String root;  // http://127.0.0.1:PORT/nhsag2021/
    private static final Map<String, String> files = new HashMap<>();

    // Mutable state, guarded by LOCK
    private static final Map<String, Account> accounts = new HashMap<>();       // by phone
    private static final Map<String, String[]> pending = new HashMap<>();       // phone -> {name, invite}
    private static final Map<String, String> codes = new HashMap<>();           // phone -> unused SMS code
    private static final Map<String, String> lastCodes = new HashMap<>();       // phone -> last SMS code sent
    private static final Map<String, String[]> tokens = new HashMap<>();        // token -> Type1..Type4
    private static final Map<String, String> failures = new HashMap<>();        // endpoint -> reply body
    private static long eventStart, eventEnd;

    private static class Account {
        String name, phone, shareCode, registTime;
        int point, getState;
    }

    private static class Reply extends Exception {
        final int code;

        Reply(int code, String reason) {
            super(reason);
            this.code = code;
        }
    }

    public static synchronized String start() {
        if (server != null) {
            return baseUrl();
        }
        System.setProperty("java.awt.headless", "true");
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-api");
                t.setDaemon(true);
                return t;
            }));
            s.createContext(PREFIX, ApiServer::handle);
            String r = "http://127.0.0.1:" + s.getAddress().getPort() + PREFIX;
            for (String name : new String[] {"maincate", "secondcate", "place", "album", "news", "curera", "event"}) {
                files.put(name, load(name + ".json").replace("{base}", r));
            }
            // The dispatcher thread inherits daemon status from its starter, so the JVM can still exit
            Thread starter = new Thread(s::start, "stub-api-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            root = r;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("stub API server failed to start", e);
        }
        reset();
        System.setProperty("nhsag.api", baseUrl());
        return baseUrl();
    }

    public static String baseUrl() {
        if (root == null) {
            throw new IllegalStateException("ApiServer not started");
        }
        return root + "api/";
    }

    public static synchronized void reset() {
        synchronized (LOCK) {
            accounts.clear();
            pending.clear();
            codes.clear();
            lastCodes.clear();
            tokens.clear();
            failures.clear();
            String event = files.get("event");
            if (event != null) {
                try {
                    JSONObject e = new JSONObject(event);
                    eventStart = e.getLong("start");
                    eventEnd = e.getLong("end");
                } catch (JSONException e) {
                    throw new IllegalStateException("bad event.json", e);
                }
            }
        }
    }

    public static String smsCode(String phone) {
        synchronized (LOCK) {
            return lastCodes.get(phone);
        }
    }

    public static void setEventWindow(long startUnixSeconds, long endUnixSeconds) {
        synchronized (LOCK) {
            eventStart = startUnixSeconds;
            eventEnd = endUnixSeconds;
        }
    }

    public static void setFailure(String endpoint, int code, String reason) {
        synchronized (LOCK) {
            failures.put(endpoint, error(code, reason));
        }
    }

    private static String load(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/stubdata/" + name)) {
            if (in == null) {
                throw new IOException("missing /stubdata/" + name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    // HTTP plumbing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(PREFIX + "img/") && path.endsWith(".png")) {
                send(ex, "image/png", png(path.substring(PREFIX.length() + 4)));
            } else if (path.startsWith(PREFIX + "page/")) {
                String name = path.substring(PREFIX.length() + 5).replace("&", "&amp;").replace("<", "&lt;");
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                        + "</title></head><body><h1>" + name + "</h1></body></html>";
                send(ex, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            } else {
                String endpoint = path.startsWith(API) ? path.substring(API.length()) : "";
                Map<String, String> params = params(ex);
                String body;
                synchronized (LOCK) {
                    body = failures.get(endpoint);
                    if (body == null) {
                        try {
                            body = api(endpoint, params).toString();
                        } catch (Reply r) {
                            body = error(r.code, r.getMessage());
                        }
                    }
                }
                send(ex, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, "application/json; charset=utf-8", error(500, "伺服器錯誤").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    // Query string plus a form-encoded body
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] png(String name) throws IOException {
        int size = 48;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((name.hashCode() & 0x7f7f7f) + 0x404040));
        g.fillRect(0, 0, size, size);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // Endpoints (called with LOCK held)

    private static Object api(String endpoint, Map<String, String> p) throws Exception {
        switch (endpoint) {
            case "getMainCate":
                return ok(new JSONArray(files.get("maincate")));
            case "getSecondCate": {
                JSONObject all = new JSONObject(files.get("secondcate"));
                String id = p.getOrDefault("main_cate_id", "");
                if (!all.has(id)) {
                    throw new Reply(404, "查無此分類");
                }
                return ok(all.getJSONArray(id));
            }
            case "getPlace":
                return ok(new JSONArray(files.get("place")));
            case "getAlbum":
                return ok(new JSONArray(files.get("album")));
            case "getCurera":
                return ok(new JSONArray(files.get("curera")));
            case "getNews":
                return news(p.getOrDefault("news_type", ""));
            case "doRegister":
                return register(arg(p, "name"), arg(p, "phone"), arg(p, "register_code"));
            case "doSignin": {
                Account a = accounts.get(arg(p, "phone"));
                if (a == null || !a.name.equals(arg(p, "name"))) {
                    throw new Reply(400, "查無此帳號");
                }
                sendSms(a.phone);
                return DONE;
            }
            case "doVerify":
                return verify(arg(p, "phone"), arg(p, "verify"), arg(p, "type"));
            case "doGetProfile": {
                Account a = account(arg(p, "phone"));
                return ok(new JSONObject()
                        .put("Point", a.point)
                        .put("GetState", a.getState)
                        .put("iOSURL", "https://apps.example.com/ios/nhsag2021")
                        .put("AndroidURL", "https://store.example.com/details?id=gov.britelin.nhsag2021"));
            }
            case "doRedeem": {
                Account a = account(arg(p, "phone"));
                if (a.getState == 1) {
                    throw new Reply(400, "已領取過紀念品");
                }
                a.getState = 1;
                return DONE;
            }
            case "doTimeCheck": {
                long now = System.currentTimeMillis() / 1000;
                if (now < eventStart) {
                    throw new Reply(400, "活動尚未開始");
                }
                if (now > eventEnd) {
                    throw new Reply(400, "活動已結束");
                }
                String intro = new JSONObject(files.get("event")).getString("intro");
                return new JSONObject().put("code", 200).put("intro", new JSONObject().put("android", intro));
            }
            case "fcm/register": {
                String token = arg(p, "token");
                if (token.isEmpty()) {
                    throw new Reply(400, "缺少裝置代碼");
                }
                tokens.putIfAbsent(token, new String[] {"1", "1", "1", "1"});
                return DONE;
            }
            case "fcm/unregister":
                device(arg(p, "token"));
                tokens.remove(arg(p, "token"));
                return DONE;
            case "fcm/settype": {
                String[] types = device(arg(p, "token"));
                String type = arg(p, "type"), status = arg(p, "status");
                if (!type.matches("[1-4]")) {
                    throw new Reply(400, "推播類別錯誤");
                }
                if (!status.equals("on") && !status.equals("off")) {
                    throw new Reply(400, "推播狀態錯誤");
                }
                types[Integer.parseInt(type) - 1] = status.equals("on") ? "1" : "0";
                return DONE;
            }
            case "fcm/gettype": {
                String[] types = device(arg(p, "token"));
                JSONObject data = new JSONObject();
                for (int i = 0; i < 4; i++) {
                    data.put("Type" + (i + 1), types[i]);
                }
                return ok(data);
            }
            default:
                throw new Reply(404, "查無此功能");
        }
    }

    private static String error(int code, String reason) {
        return "{\"code\":" + code + ",\"reason\":" + JSONObject.quote(reason) + "}";
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static String arg(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    private static Account account(String phone) throws Reply {
        Account a = accounts.get(phone);
        if (a == null) {
            throw new Reply(400, "查無此帳號");
        }
        return a;
    }

    private static String[] device(String token) throws Reply {
        String[] types = tokens.get(token);
        if (types == null) {
            throw new Reply(400, "查無此裝置");
        }
        return types;
    }

    private static Account byShareCode(String code) {
        for (Account a : accounts.values()) {
            if (a.shareCode.equals(code)) {
                return a;
            }
        }
        return null;
    }

    private static JSONObject news(String type) throws JSONException {
        JSONArray all = new JSONArray(files.get("news"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (type.equals(item.remove("news_type"))) {
                out.put(item);
            }
        }
        return ok(out);
    }

    private static String register(String name, String phone, String invite) throws Exception {
        if (accounts.containsKey(phone)) {
            throw new Reply(400, "此手機號碼已註冊");
        }
        if (!invite.isEmpty() && byShareCode(invite) == null) {
            throw new Reply(400, "邀請碼錯誤");
        }
        if (name.isEmpty() || phone.isEmpty()) {
            throw new Reply(400, "請輸入姓名及手機號碼");
        }
        pending.put(phone, new String[] {name, invite});
        sendSms(phone);
        return DONE;
    }

    private static JSONObject verify(String phone, String code, String type) throws Exception {
        if (code.isEmpty() || !code.equals(codes.get(phone))) {
            throw new Reply(400, "驗證碼錯誤");
        }
        Account a;
        if (type.equals("regist")) {
            String[] reg = pending.get(phone);
            if (reg == null) {
                throw new Reply(400, "查無註冊資料");
            }
            if (accounts.containsKey(phone)) {
                throw new Reply(400, "此手機號碼已註冊");
            }
            a = new Account();
            a.name = reg[0];
            a.phone = phone;
            a.shareCode = newShareCode();
            a.registTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
            Account inviter = reg[1].isEmpty() ? null : byShareCode(reg[1]);
            if (inviter != null) {
                inviter.point++;
            }
            accounts.put(phone, a);
            pending.remove(phone);
        } else if (type.equals("signin")) {
            a = account(phone);
        } else {
            throw new Reply(400, "驗證類型錯誤");
        }
        codes.remove(phone);
        return ok(new JSONObject()
                .put("Name", a.name)
                .put("Phone", a.phone)
                .put("ShareCode", a.shareCode)
                .put("RegistTime", a.registTime)
                .put("Point", a.point));
    }

    private static void sendSms(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        codes.put(phone, code);
        lastCodes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    private static String newShareCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
            }
            if (byShareCode(sb.toString()) == null) {
                return sb.toString();
            }
        }
    }
}
