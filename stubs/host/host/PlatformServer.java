// Stand-in for the BELSANO platform server (API_HOST and EVENT_HOST; not rebuilt, not reachable here):
// a plain HTTP server on 127.0.0.1 that answers the SDK's form POSTs from the request and its own state
// (accounts, tokens, e-mail codes, orders) in the envelope the callers read: {"code":200,"msg":"","data":{}},
// any other code is a failure carrying "msg". The login methods, pay methods, menu rows and flags come
// from a JSON config (stubs/platform.json); "{host}" in it stands for url(). The config's "order_omit" names a
// key ("pay" or "data") that the /pay/order answer leaves out. A path listed in the config's
// "captcha" asks for a verification (data.captcha with a challenge) until a request brings an issued challenge back.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlatformServer {

    static class Account {
        String uid, username, password, type, email, key;   // key: the username, e-mail or "type:openid" it was made for
        boolean delayCanceled;
    }

    static class Order {
        String id, uid, cpOrderId, goodsId, amount, paidToken;
    }

    private final SecureRandom random = new SecureRandom();
    private final List<String> received = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();       // uid -> account
    private final Map<String, String> logins = new HashMap<>();          // username, e-mail or "type:openid" -> uid
    private final Map<String, String> tokens = new HashMap<>();          // token -> uid
    private final Map<String, String> codes = new HashMap<>();           // e-mail -> code
    private final Map<String, Order> orders = new HashMap<>();
    private final List<String> challenges = new ArrayList<>();
    private HttpServer server;
    private JSONObject config;

    public static PlatformServer start(File config) throws IOException {
        PlatformServer ps = new PlatformServer();
        ps.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String text = config == null ? "{}" : new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
        try {
            ps.config = new JSONObject(text.replace("{host}", ps.url()));
        } catch (JSONException e) {
            throw new IOException("bad config " + config, e);
        }
        ps.server.createContext("/", ps::handle);
        ps.server.start();
        return ps;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized String lastCode(String email) {
        return codes.get(email);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new LinkedHashMap<>();
        StringBuilder line = new StringBuilder();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            p.put(k, v);
            line.append(line.length() == 0 ? "" : "&").append(k).append('=').append(v);
        }
        received.add(path + " " + line);
        System.out.println("PlatformServer " + path + " " + line);
        String answer;
        int status = 200;
        try {
            JSONObject json = answer(path, p);
            answer = json.toString();
            if (json.optInt("code") == 404) status = 404;
        } catch (Exception e) {
            answer = "{\"code\":500,\"msg\":\"" + e.getClass().getSimpleName() + "\",\"data\":{}}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException {
        JSONArray captcha = config.optJSONArray("captcha");
        for (int i = 0; captcha != null && i < captcha.length(); i++) {
            if (path.equals(captcha.optString(i)) && !challenges.remove(p.getOrDefault("captcha_challenge", ""))) {
                String challenge = Long.toHexString(random.nextLong());
                challenges.add(challenge);
                return fail(428, "Please complete the verification").put("data", new JSONObject()
                        .put("captcha", new JSONObject().put("challenge", challenge).put("success", 1)));
            }
        }
        if (path.startsWith("/belsano/")) {   // device-start, user-login, user-logout, game-online, server-role, iaa
            return ok(new JSONObject());
        }
        switch (path) {
            case "/game/check": {
                JSONObject data = new JSONObject()
                        .put("login_config", config.optJSONArray("login_config") != null ? config.optJSONArray("login_config") : new JSONArray())
                        .put("channel", config.optString("channel"));
                if (config.has("version_info")) data.put("version_info", config.get("version_info"));
                if (config.has("notice")) data.put("notice", config.get("notice"));
                return ok(data);
            }
            case "/passport/user/register-guest": {
                String username = "guest" + digits(8);
                Account a = create("guest", username, username);
                return ok(user(a, true));
            }
            case "/passport/user/login": {
                Account a = accounts.get(logins.get(p.getOrDefault("username", "")));
                String pwd = p.getOrDefault("password", "");
                if (a == null || pwd.isEmpty() || !(pwd.equals(a.password) || a.uid.equals(tokens.get(pwd)))) {
                    return fail(401, "Wrong username or password");
                }
                return ok(user(a, false));
            }
            case "/passport/user/register-third": {
                String type = p.getOrDefault("login_pfkey", ""), openid = p.getOrDefault("openid", "");
                if (type.isEmpty() || openid.isEmpty() || p.getOrDefault("token", "").isEmpty()) {
                    return fail(400, "Third-party login failed");
                }
                String key = type + ":" + openid;
                Account a = accounts.get(logins.get(key));
                if (p.containsKey("guest_uid")) {   // binding the third-party account to the guest account
                    Account guest = authed(p.get("guest_uid"), p.get("guest_token"));
                    if (guest == null) return fail(401, "Guest account not verified");
                    if (a != null && a != guest) return fail(409, "This account is already bound to another user");
                    logins.put(key, guest.uid);
                    guest.type = type;
                    return ok(user(guest, false));
                }
                boolean created = a == null;
                if (created) a = create(type, type + "_" + openid, key);
                return ok(user(a, created));
            }
            case "/passport/email/sendcode": {
                String email = p.getOrDefault("email", "");
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(400, "Invalid email address");
                String code = digits(6);
                codes.put(email, code);
                System.out.println("PlatformServer code " + email + " " + code);
                return ok(new JSONObject().put("delay", config.optInt("code_delay", 60))).put("msg", "Code sent");
            }
            case "/passport/email/login": {
                String email = p.getOrDefault("email", "");
                if (!useCode(email, p.get("code"))) return fail(403, "Wrong verification code");
                Account a = accounts.get(logins.get(email));
                boolean created = a == null;
                if (created) {
                    a = create("email", email, email);
                    a.email = email;
                }
                return ok(user(a, created));
            }
            case "/passport/email/bind": {
                Account a = authed(p.get("uid"), p.get("token"));
                if (a == null) return fail(401, "Login expired");
                String email = p.getOrDefault("email", "");
                String owner = logins.get(email);
                if (owner != null && !owner.equals(a.uid)) return fail(409, "This email is already bound to another user");
                if (!useCode(email, p.get("code"))) return fail(403, "Wrong verification code");
                a.email = email;
                if ("guest".equals(a.type)) a.type = "email";
                logins.put(email, a.uid);
                return ok(new JSONObject().put("uid", a.uid).put("email", email)).put("msg", "Email bound");
            }
            case "/passport/user/account-cancel": {
                Account a = authed(p.get("uid"), p.get("token"));
                if (a == null) return fail(401, "Login expired");
                a.delayCanceled = !"undo".equals(p.get("optype"));
                return ok(new JSONObject().put("uid", a.uid).put("user_delay_canceled", a.delayCanceled ? 1 : 0));
            }
            case "/user/login": {
                Account a = authed(p.get("openid"), p.get("token"));
                if (a == null) return fail(401, "Login verification failed");
                return ok(new JSONObject().put("uid", a.uid).put("token", token(a)).put("extra", "")
                        .put("server", 0).put("msg", "").put("ra_tips", "").put("real_auth", 0));
            }
            case "/platform/game/sys-param": {
                if (authed(p.get("uid"), p.get("token")) == null) return fail(401, "Login expired");
                return ok(config.optJSONObject("sys_param") != null ? config.optJSONObject("sys_param") : new JSONObject().put("sidebar", new JSONArray()));
            }
            case "/pay/order": {
                Account a = accounts.get(p.getOrDefault("pf_uid", ""));
                if (a == null) return fail(401, "Please log in first");
                if ("guest".equals(a.type) && !config.optBoolean("guest_pay", true)) {
                    return fail(412, "Please bind your guest account before paying");
                }
                if (p.getOrDefault("goods_id", "").isEmpty() || p.getOrDefault("cp_order_id", "").isEmpty()) {
                    return fail(400, "Order parameters missing");
                }
                Order o = new Order();
                o.id = "NB" + System.currentTimeMillis() + digits(4);
                o.uid = a.uid;
                o.cpOrderId = p.get("cp_order_id");
                o.goodsId = p.get("goods_id");
                o.amount = p.getOrDefault("order_amount", "0");
                orders.put(o.id, o);
                JSONObject data = new JSONObject().put("sdk_order_id", o.id).put("sdk_order_amount", o.amount).put("pf_goods_id", o.goodsId)
                        .put("pay", config.optJSONArray("pay") != null ? config.optJSONArray("pay") : new JSONArray())
                        .put("ra_tips", "").put("real_auth", 0);
                data.remove(config.optString("order_omit"));   // "pay": an order without pay methods
                JSONObject reply = ok(data);
                reply.remove(config.optString("order_omit"));  // "data": a success without its data object
                return reply;
            }
            case "/pf/google/go-notify": {
                Order o = orders.get(p.getOrDefault("sdk_order_id", ""));
                String token = p.getOrDefault("token", "");
                JSONObject purchase = new JSONObject(p.getOrDefault("google_originaljson", "{}").isEmpty() ? "{}" : p.get("google_originaljson"));
                if (o == null || token.isEmpty() || !token.equals(purchase.optString("purchaseToken"))
                        || !purchase.optString("obfuscatedAccountId", o.id).equals(o.id)
                        || !purchase.optString("productId", o.goodsId).equals(o.goodsId)
                        || (o.paidToken != null && !o.paidToken.equals(token))) {
                    return fail(400, "Purchase verification failed");
                }
                o.paidToken = token;
                return ok(new JSONObject().put("sdk_order_id", o.id).put("cp_order_id", o.cpOrderId).put("usd", Integer.parseInt(o.amount)));
            }
            default:
                return fail(404, "Unknown path " + path);
        }
    }

    private Account create(String type, String username, String key) {
        Account a = new Account();
        do {
            a.uid = digits(8);
        } while (a.uid.startsWith("0") || accounts.containsKey(a.uid));
        a.type = type;
        a.username = username;
        a.password = digits(4) + Long.toHexString(random.nextLong());
        a.key = key;
        a.delayCanceled = flag(a, "user_delay_canceled") == 1;
        accounts.put(a.uid, a);
        logins.put(username, a.uid);
        logins.put(key, a.uid);
        return a;
    }

    // A flag of config "accounts" -> <the account's key> if set there, else of config "flags".
    private int flag(Account a, String name) {
        JSONObject per = config.optJSONObject("accounts"), own = per == null ? null : per.optJSONObject(a.key);
        JSONObject global = config.optJSONObject("flags");
        return own != null && own.has(name) ? own.optInt(name) : global == null ? 0 : global.optInt(name);
    }

    // A passport answer; "password" is given only to an account this request created.
    private JSONObject user(Account a, boolean created) throws JSONException {
        return new JSONObject().put("uid", a.uid).put("username", a.username).put("token", token(a))
                .put("password", created ? a.password : "")
                .put("user_delay_canceled", a.delayCanceled ? 1 : 0)
                .put("email_bind", a.email == null && flag(a, "email_bind") == 1 ? 1 : 0);
    }

    private Account authed(String uid, String token) {
        return uid != null && token != null && uid.equals(tokens.get(token)) ? accounts.get(uid) : null;
    }

    private boolean useCode(String email, String code) {
        if (code == null || !code.equals(codes.get(email))) return false;
        codes.remove(email);
        return true;
    }

    private String token(Account a) {
        String t = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(t, a.uid);
        return t;
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 200).put("msg", "").put("data", data);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg).put("data", new JSONObject());
    }
}
