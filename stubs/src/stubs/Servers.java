/*
 * Stand-in for the app's servers, which can't be had here: service.example (info.php, notify.php,
 * web/tracker.php) and ads.example (api/ads/). One in-process HTTP server on 127.0.0.1, on any
 * free port, answers them from its own data file (stubs/data/stubs/data.json) and serves the
 * images beside it. The number look-up looks the posted number up in that file; the ad server and
 * the sign-in (u_number, u_token) are plain stand-ins. start() also points the app's
 * https://*.example URLs at this server: the app's URLs stay as written.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class Servers {
    private static final String IMAGES = "/images/";
    private static HttpServer server;

    private Servers() {
    }

    /**
     * Starts the server, when it is not running, and points https://*.example at it.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        JSONObject data;
        try {
            data = new JSONObject(new String(read("data.json"), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("stubs/data.json", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Contexts match by path prefix, and ToServer drops the host, so any *.example host
        // reaches any of these paths. For example, ads.example/apps/numbers-info/info.php is
        // answered here, unlike with separate hosts.
        server.createContext("/apps/numbers-info/info.php", exchange -> lookUp(exchange, data));
        server.createContext("/apps/numbers-info/notify.php",
                exchange -> answer(exchange, withImage(data.optJSONObject("notify"), "notify", "notify_thumb", "service")));
        server.createContext("/api/ads/", exchange -> answer(exchange, withImage(data.optJSONObject("ad"), "ad", "image", "ads")));
        server.createContext("/apps/numbers-info/web/", Servers::tracker);
        server.createContext(IMAGES, exchange -> send(exchange, 200, "image/png",
                read(exchange.getRequestURI().getPath().substring(IMAGES.length()))));
        server.start();
        // The factory can be set once per JVM, and it outlives Robolectric's sandboxes.
        if (System.getProperty("stubs.https") == null) {
            System.setProperty("stubs.https", "set");
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new ToServer() : null);
        }
    }

    /**
     * Stops the server: the app then finds no connection.
     */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static synchronized HttpServer server() {
        return server;
    }

    /**
     * info.php: the POSTed number, looked up in the data file.
     */
    private static void lookUp(HttpExchange exchange, JSONObject data) throws IOException {
        String number = null;
        for (String pair : new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8).split("&")) {
            if (pair.startsWith("number=")) {
                number = URLDecoder.decode(pair.substring("number=".length()), "UTF-8");
            }
        }
        if (number == null) {
            send(exchange, 400, "text/plain", "number is missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            JSONObject entry = data.getJSONObject("numbers").optJSONObject(number);
            JSONObject info = new JSONObject().put("res", entry == null ? "no" : "yes");
            if (entry != null) {
                info.put("info_name", entry.getString("name"));
                if (entry.has("photo")) {
                    info.put("info_image", imageUrl("service", entry.getString("photo")));
                }
                info.putOpt("info_extra", entry.optString("extra", null));
                if (entry.has("extra_icon")) {
                    info.put("info_extra_icon", Base64.getEncoder().encodeToString(read(entry.getString("extra_icon"))));
                }
            }
            send(exchange, 200, "application/json", info.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * notify.php and the ad check: {"res":"yes", name: item} with the item's image as a URL, or
     * {"res":"no"} when the data file has none.
     */
    private static JSONObject withImage(JSONObject item, String name, String imageKey, String host) throws IOException {
        try {
            if (item == null) {
                return new JSONObject().put("res", "no");
            }
            JSONObject copy = new JSONObject(item.toString());
            copy.put(imageKey, imageUrl(host, item.getString(imageKey)));
            return new JSONObject().put("res", "yes").put(name, copy);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The tracker page asks for count.php, which the overlay's WebView takes as the day's visit.
     */
    private static void tracker(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/tracker.php")) {
            send(exchange, 200, "text/html",
                    "<html><body><img src=\"count.php\"></body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 204, "text/plain", null);
        }
    }

    private static String imageUrl(String host, String image) {
        return "https://" + host + ".example" + IMAGES + image;
    }

    private static void answer(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (body == null && status == 200) {
            status = 404;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /**
     * A file of the data folder, or null.
     */
    private static byte[] read(String name) throws IOException {
        try (InputStream in = Servers.class.getResourceAsStream(name)) {
            return in == null ? null : readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * https://*.example goes to this server over plain HTTP; every other https host is refused.
     */
    private static final class ToServer extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!url.getHost().endsWith(".example")) {
                throw new IOException("only https://*.example is served here: " + url);
            }
            HttpServer running = server();
            if (running == null) {
                throw new ConnectException("the stubs/ server is not running");
            }
            URLConnection connection = new URL("http", "127.0.0.1", running.getAddress().getPort(), url.getFile())
                    .openConnection();
            // Android's HttpURLConnection takes a POST body without setDoOutput(true); the JDK's
            // needs it. A GET that writes no body stays a GET.
            connection.setDoOutput(true);
            return connection;
        }
    }
}
