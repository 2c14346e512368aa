// Stand-in for the app's web services (not the real back end): one HTTPS server on port 443 of this machine for every
// host that the app names (stubs/hosts points them here), dispatching on the path. It keeps its state in
// memory, seeded from the JSON files in stubs/webservice/data, and does each call's work from the request.
package com.jalrevik.MegaWash.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebServiceStandIn {

    // A call's answer: a JSONObject, a JSONArray or the bytes of a PNG image.
    public interface Call {
        Object answer(Request request) throws Exception;
    }

    // Adds what an area's screens read to the app content composed for an app, a location and a user (email "" when signed out).
    public interface ContentSection {
        void add(JSONObject content, JSONObject app, JSONObject user, String email, String locationId) throws Exception;
    }

    public static class Request {
        public final String call;
        public final Map<String, String> query;
        public final JSONObject body;
        public final Map<String, List<String>> headers;

        Request(String call, Map<String, String> query, JSONObject body, Map<String, List<String>> headers) {
            this.call = call;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        // A parameter from the JSON body, else from the query string; "" when absent.
        public String param(String name) {
            if (body.has(name))
                return body.optString(name);
            return query.containsKey(name) ? query.get(name) : "";
        }
    }

    static final Map<String, Call> calls = new HashMap<String, Call>();
    static final List<ContentSection> contentSections = new ArrayList<ContentSection>();
    // Every request, as "call {parameters}", for the device stand-ins and the tests to read.
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public static JSONObject data;
    private static HttpsServer server;

    public static synchronized void start() throws Exception {
        reset();
        if (server != null)
            return;
        AppCalls.register();
        MemberClubCalls.register();
        AccountCalls.register();
        PetWashCalls.register();
        FleetCalls.register();
        MemberActivationCalls.register();
        PurchaseCalls.register();
        char[] password = "stand-in".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        keyManagerFactory.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        // Listens where the hosts file points the app's hosts.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.appservices.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", WebServiceStandIn::handle);
        server.start();
    }

    // Back to the seed data, with no request recorded.
    public static synchronized void reset() throws Exception {
        JSONObject seed = new JSONObject();
        File[] files = new File(System.getProperty("standin.data")).listFiles();
        for (File file : files) {
            if (!file.getName().endsWith(".json"))
                continue;
            copyInto(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)), seed);
        }
        data = seed;
        requests.clear();
    }

    private static void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/ws/mobile/|^/ws/|^/", "").replaceFirst("\\.php$", "");
            Map<String, String> query = new HashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
            ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bodyBytes.write(buffer, 0, n);
            String bodyText = bodyBytes.toString("UTF-8").trim();
            JSONObject body = bodyText.startsWith("{") ? new JSONObject(bodyText) : new JSONObject();
            requests.add(path + " " + query + " " + body);

            Call call = calls.getOrDefault(path, path.startsWith("images/") ? WebServiceStandIn::namedPicture : null);
            Object answer;
            synchronized (WebServiceStandIn.class) {
                // A call that the data lists as down fails with a server error, as a broken service would.
                if (data.has("callsDown") && contains(data.optJSONArray("callsDown"), path))
                    throw new IllegalStateException(path + " is down");
                answer = (call == null) ? null : call.answer(new Request(path, query, body, exchange.getRequestHeaders()));
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", ("No call " + path).getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(exchange, 200, "image/png", (byte[]) answer);
            } else {
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The answer that the app reads as a success or as a failure with a message.
    public static JSONObject result(boolean error, String errorMessage) throws Exception {
        JSONObject result = new JSONObject().put("error", error);
        if (error)
            result.put("errorMessage", errorMessage);
        return result;
    }

    // A placeholder picture for an image that the content names: a background, with a band across the middle unless band is null.
    static byte[] picture(int width, int height, Color background, Color band) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(background);
        graphics.fillRect(0, 0, width, height);
        if (band != null) {
            graphics.setColor(band);
            graphics.fillRect(width / 8, height * 3 / 8, width * 3 / 4, height / 4);
        }
        graphics.dispose();
        return png(image);
    }

    // A picture that the data names and no area draws itself: a placeholder in a colour of its own; none (404) if unnamed.
    private static Object namedPicture(Request request) throws Exception {
        if (!data.toString().replace("\\/", "/").contains(".example/" + request.call + "\""))
            return null;
        return picture(240, 160, new Color(request.call.hashCode() & 0x7F7F7F), Color.WHITE);
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // Every key of from, if there is one, into to.
    static void copyInto(JSONObject from, JSONObject to) throws Exception {
        if (from == null)
            return;
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++)
            if (values.optString(i).equals(value))
                return true;
        return false;
    }

    // A colour written as "rgb(r,g,b)" in the content.
    static Color color(String rgb) {
        String[] parts = rgb.replaceAll("[^0-9,]", "").split(",");
        return (parts.length == 3) ? new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])) : Color.DARK_GRAY;
    }

    public static JSONObject app(String appId) {
        return data.optJSONObject("apps").optJSONObject(appId);
    }

    // The user of that email in that app, made on first use.
    public static JSONObject user(String appId, String email) throws Exception {
        JSONObject users = app(appId).optJSONObject("users");
        if (!users.has(email))
            users.put(email, new JSONObject(app(appId).optJSONObject("newUser").toString()).put("userId", appId + "-" + (users.length() + 1)));
        return users.optJSONObject(email);
    }

}
