/*
 * STAND-IN for WeChat's sign-in service (its OAuth web API), which is not rebuilt here. A plain
 * HTTP server answering the two calls that WXEntryActivity makes, from the code and the token it
 * is given: /sns/oauth2/access_token trades a code for a token and an open id, /sns/userinfo
 * answers the user of a token it issued.
 * Run: java stubs/standin/WeChatOAuthStandIn.java [port]   (default 8092), then point the
 * "wx_oauth_base_url" setting in MyETPrefs at http://127.0.0.1:<port>.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WeChatOAuthStandIn {
    private static final Map<String, String> codesByToken = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        System.out.println("WeChat sign-in stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Reads only the code. The appid, secret and grant_type that WeChat checks on this call
        // are ignored, and no refresh_token is returned.
        server.createContext("/sns/oauth2/access_token", exchange -> {
            String code = query(exchange).get("code");
            if (code == null || code.isEmpty()) {
                send(exchange, "{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
                return;
            }
            String token = "token-" + Integer.toHexString(code.hashCode());
            // Tokens are kept for the life of the process and never expire here, although the
            // reply announces 7200 seconds.
            codesByToken.put(token, code);
            send(exchange, "{\"access_token\":\"" + token + "\",\"expires_in\":7200,\"openid\":\"" + openId(code)
                    + "\",\"scope\":\"snsapi_userinfo\",\"unionid\":\"" + unionId(code) + "\"}");
        });
        server.createContext("/sns/userinfo", exchange -> {
            Map<String, String> q = query(exchange);
            String code = codesByToken.get(q.get("access_token"));
            if (code == null || !openId(code).equals(q.get("openid"))) {
                send(exchange, "{\"errcode\":40001,\"errmsg\":\"invalid credential\"}");
                return;
            }
            // Answers only these four fields, unlike WeChat, which also sends province, city,
            // country, headimgurl and privilege.
            send(exchange, "{\"openid\":\"" + openId(code) + "\",\"nickname\":\"Learner " + code + "\",\"sex\":"
                    + (code.length() % 2 + 1) + ",\"unionid\":\"" + unionId(code) + "\"}");
        });
        server.start();
        return server;
    }

    static String openId(String code) {
        return "o" + Integer.toHexString(("open" + code).hashCode());
    }

    static String unionId(String code) {
        return "u" + Integer.toHexString(("union" + code).hashCode());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> q = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
