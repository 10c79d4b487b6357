// Stand-in for the redeem-code (cdkey) exchange server (can't be had here):
// POST /newCdkey/exchange.php with a signed form body; checks key, sign, code, and
// answers with the code's items from a small table. HTTPS on 127.0.0.2:443, with the ad server
// stand-in's key.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class CdkeyServer {
    public static final String KEY = "YOUR_APP_KEY";
    static final String SECRET = "YOUR_SIGN_SECRET";
    /** Signs the answers; a test may set another one to make the server's sign bad. */
    public static String answerSecret = SECRET;

    /** code -> items, each {name, count}. */
    static final Map<String, String[][]> CODES = new LinkedHashMap<>();
    static {
        CODES.put("ABC-123", new String[][] {{"gold", "100"}, {"gem", "5"}});
        CODES.put("XYZ-789", new String[][] {{"gold", "50"}});
    }

    private static final Set<String> USED = new HashSet<>();
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        started = true;
        try {
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(AdServer.ssl()));
            server.setExecutor(Executors.newFixedThreadPool(2, r -> {
                Thread t = new Thread(r, "CdkeyServer");
                t.setDaemon(true);
                return t;
            }));
            server.createContext("/", CdkeyServer::handle);
            server.start();
            System.out.println("[CdkeyServer] listening on https://127.0.0.2:443");
        } catch (BindException e) {
            // already started by another classloader in this JVM
        } catch (Exception e) {
            throw new RuntimeException("CdkeyServer failed to start", e);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        int status = 500;
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            if (method.equals("POST") && path.equals("/newCdkey/exchange.php")) {
                status = AdServer.send(ex, 200, "application/json;charset=utf-8", AdServer.utf8(exchange(AdServer.body(ex))));
            } else {
                status = AdServer.send(ex, 404, "text/plain;charset=utf-8", AdServer.utf8("not found"));
            }
        } finally {
            System.out.println("[CdkeyServer] " + method + " " + ex.getRequestURI() + " -> " + status);
            ex.close();
        }
    }

    static String exchange(String form) {
        String key = AdServer.query(form, "galrovel_key");
        String code = AdServer.query(form, "cdkey");
        String uid = AdServer.query(form, "galrovel_uid");
        String sign = AdServer.query(form, "sign");
        if (!KEY.equals(key)) return "{\"errno\":3,\"msg\":\"bad key\"}";
        if (!md5(key + code + uid + SECRET).equals(sign)) return "{\"errno\":2,\"msg\":\"bad sign\"}";
        String[][] items = CODES.get(code);
        if (items == null) return "{\"errno\":1,\"msg\":\"unknown code\"}";
        synchronized (USED) {
            if (!USED.add(code)) return "{\"errno\":4,\"msg\":\"code used\"}";
        }
        StringBuilder sb = new StringBuilder("{\"errno\":0,\"code\":").append(AdServer.q(code))
                .append(",\"sign\":").append(AdServer.q(md5(code + answerSecret))).append(",\"data\":[");
        for (int i = 0; i < items.length; i++) {
            if (i > 0) sb.append(',');
            sb.append("{\"name\":").append(AdServer.q(items[i][0])).append(",\"count\":").append(AdServer.q(items[i][1])).append('}');
        }
        return sb.append("]}").toString();
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
