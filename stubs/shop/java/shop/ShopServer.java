/*
 * Stand-in for the shop's server on www.shop.example, which cannot be had here. Over HTTPS on
 * 127.0.0.1:443 (the JVM's hosts file points www.shop.example there; the certificate is
 * stubs/shop/server.p12) it serves the files under var/mobile/ from stubs/shop/data, answering 404
 * for a missing one, and does the work of the messaging service at var/mobile/messaging/: it hands
 * out app and user ids, keeps each device's push token, settings and location, and records opened
 * pushes. Each request is logged.
 */
package shop;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

    private static final String FILES = "/var/mobile/";
    private static final String MESSAGING = FILES + "messaging/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Where the var/mobile files are served from. */
    public static File dataDir = new File("stubs/shop/data");
    /** bundle_id to app_id: one app id a bundle. */
    public static final Map<String, String> apps = new ConcurrentHashMap<>();
    /** app_id + "/" + utknid to that device's record: the last value of each field it sent. */
    public static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    /** Every messaging request in the order it came, opened pushes among them. */
    public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private static int lastUtknid;
    private static HttpsServer server;

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/shop/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        // The first provider that offers TLS: in a Robolectric JVM that is Conscrypt, which comes
        // before the JDK's own, and the JDK's TLS server engine fails there.
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(FILES, ShopServer::handle);
        server.start();
    }

    /** Stops the server, as when the shop can't be reached; start() starts it again. */
    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (path.equals(MESSAGING)) {
            Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println("shop: " + exchange.getRequestMethod() + " " + path + " " + params);
            requests.add(params);
            body = new Gson().toJson(message(params)).getBytes(StandardCharsets.UTF_8);
        } else {
            System.out.println("shop: " + exchange.getRequestMethod() + " " + path);
            File file = new File(dataDir, path.substring(FILES.length()));
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = "Not found".getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A url-encoded body; where a name comes more than once, its last value stands. */
    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static JsonObject message(Map<String, String> params) {
        String action = String.valueOf(params.get("action"));
        JsonObject data = new JsonObject();
        if (action.equals("getAppID")) {
            if (!params.containsKey("bundle_id")) {
                return error("bundle_id is missing");
            }
            data.addProperty("app_id", apps.computeIfAbsent(params.get("bundle_id"), bundle -> String.valueOf(apps.size() + 1)));
        } else if (action.equals("getUtknid")) {
            data.addProperty("utknid", String.valueOf(++lastUtknid));
        } else if (action.equals("storePhoneToken")) {
            if (!apps.containsValue(params.get("app_id")) || !params.containsKey("utknid") || !params.containsKey("token")) {
                return error("unknown app or missing utknid or token");
            }
            Map<String, String> device = new ConcurrentHashMap<>(params);
            device.remove("action");
            devices.put(params.get("app_id") + "/" + params.get("utknid"), device);
        } else if (action.equals("removePhoneToken") || action.equals("updateToken")) {
            Map<String, String> device = devices.get(params.get("app_id") + "/" + params.get("utknid"));
            if (device == null) {
                return error("unknown device");
            }
            if (action.equals("removePhoneToken")) {
                device.remove("token");
            } else {
                // "inactive" turns push off and keeps the device's token for when it is turned on.
                String token = String.valueOf(params.get("token"));
                device.put("push", token.equals("inactive") ? "off" : "on");
                if (!token.equals("inactive")) {
                    device.put("token", token);
                }
                device.put("lang", String.valueOf(params.get("lang")));
            }
        } else if (action.equals("openedPush")) {
            if (!params.containsKey("push_id")) {
                return error("push_id is missing");
            }
        } else {
            return error("unknown action " + action);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 1);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject error(String description) {
        JsonObject errors = new JsonObject();
        errors.addProperty("description", description);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", 0);
        answer.add("errors", errors);
        return answer;
    }
}
