// Stand-in for the JMAS gateway (/jmas/<interface>) and the user service (any other path): one HTTP server
// on a free loopback port, printing one line per call. It never hands out a licence.
package server;

import com.eldero.android.utils.Constant;
import com.eldero.android.utils.CryptoUtils;
import com.eldero.android.utilslibrary.EncryptUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServer {
    private final HttpServer server;
    public final Map<String, JSONObject> users = new ConcurrentHashMap<>();//token -> 用户
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public String randomnum;

    public StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        String name = path.startsWith("/jmas/") ? path.substring(6) : form.get("servicename");
        String answer;
        try {
            answer = (path.startsWith("/jmas/") ? gateway(name, form) : userService(name, form)).toString();
        } catch (Exception e) {
            answer = "{\"code\":\"500\",\"retcode\":\"500\",\"msg\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        calls.add(name);
        System.out.println("server: " + name + " -> " + answer);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONObject gateway(String name, Map<String, String> form) throws Exception {
        String appid = form.get("appid"), time = form.get("time");
        if (!EncryptUtils.encryptMD5ToString(appid + name + time).equals(form.get("sign"))) {
            return new JSONObject().put("code", "401").put("msg", "sign error");
        }
        if ("zjsrrzjk".equals(name)) {
            byte[] cipher = Base64.getDecoder().decode(form.getOrDefault("param", ""));
            return cipher.length > 0 && cipher.length % 128 == 0 ? new JSONObject().put("code", "200")
                    : new JSONObject().put("code", "400").put("msg", "param is not RSA cipher text");
        }
        if ("setverification".equals(name) && form.get("randomnum") != null && !form.get("randomnum").isEmpty()) {
            randomnum = form.get("randomnum");
            return new JSONObject().put("code", "0");
        }
        return new JSONObject().put("code", "403").put("msg", "refused");
    }

    private JSONObject userService(String name, Map<String, String> form) throws Exception {
        String sign = EncryptUtils.encryptMD5ToString(Constant.NEW_APPMARK + Constant.NEW_APPWORD + form.get("time"));
        if (!Constant.NEW_APPMARK.equals(form.get("appmark")) || !sign.equals(form.get("sign"))) {
            return new JSONObject().put("retcode", "100001").put("msg", "sign error");
        }
        if ("realNameAuth".equals(name)) {
            JSONObject params = new JSONObject(CryptoUtils.decrypt(Constant.NEW_APPWORD, form.get("params")));
            JSONObject user = users.get(params.getString("token"));
            if (user != null) {
                user.put("authlevel", params.getString("level"));
                return new JSONObject().put("retcode", "000000");
            }
        } else if ("findUserByToken".equals(name) || "findCorUserByToken".equals(name)) {
            JSONObject user = users.get(new JSONObject(form.get("params")).getString("token"));
            if (user != null) {
                return new JSONObject().put("retcode", "000000").put("data", CryptoUtils.encrypt(Constant.NEW_APPWORD, user.toString()));
            }
        }
        return new JSONObject().put("retcode", "100002").put("msg", "no such user or service");
    }
}
