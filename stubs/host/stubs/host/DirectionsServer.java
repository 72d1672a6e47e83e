// Stand-in for the directions web service: a small HTTP server on this machine (the JDK's
// com.sun.net.httpserver) that answers the great-circle route between the two coordinates it is
// sent: GET <path>?origin=LAT,LNG&destination=LAT,LNG[&avoid=highways]
// -> {"distance": metres, "duration": seconds, "path": [[lat, lng], ...]}
package stubs.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Works from geometry alone, with no roads. The path is always SEGMENTS + 1 = 17 points along the
 * great circle between the two coordinates. The duration is that distance at a fixed 50 km/h, or
 * at 30 km/h when avoid=highways, which changes nothing else. For example, 10 km takes 10000 * 3.6
 * / 50 = 720 s. Missing or malformed coordinates get status 400 with one fixed error body.
 */
public final class DirectionsServer {

    private static final double EARTH_RADIUS_M = 6371000;
    private static final int SEGMENTS = 16;
    /** average speeds in km/h */
    private static final double SPEED = 50, SPEED_AVOIDING_HIGHWAYS = 30;

    private static HttpServer server;

    private DirectionsServer() {
    }

    /** Starts the server for the app's service URL, once per JVM. */
    public static synchronized void start(String url) {
        if (server != null) {
            return;
        }
        URI uri = URI.create(url);
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext(uri.getPath(), DirectionsServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "directions-server");
            thread.setDaemon(true);
            return thread;
        }));
        // the dispatcher thread takes the daemon flag of the thread that starts it
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        int status = 200;
        String body;
        try {
            body = route(parse(params.get("origin")), parse(params.get("destination")), "highways".equals(params.get("avoid")));
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"error\": \"origin and destination are needed as LAT,LNG\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static double[] parse(String latLng) {
        String[] parts = latLng.split(",");
        return new double[] {Math.toRadians(Double.parseDouble(parts[0])), Math.toRadians(Double.parseDouble(parts[1]))};
    }

    /** origin and destination as {lat, lng} in radians */
    private static String route(double[] a, double[] b, boolean avoidHighways) {
        double h = Math.pow(Math.sin((b[0] - a[0]) / 2), 2) + Math.cos(a[0]) * Math.cos(b[0]) * Math.pow(Math.sin((b[1] - a[1]) / 2), 2);
        double angle = 2 * Math.asin(Math.min(1, Math.sqrt(h)));
        double distance = angle * EARTH_RADIUS_M;
        StringBuilder json = new StringBuilder().append("{\"distance\": ").append(Math.round(distance))
                .append(", \"duration\": ").append(Math.round(distance * 3.6 / (avoidHighways ? SPEED_AVOIDING_HIGHWAYS : SPEED)))
                .append(", \"path\": [");
        for (int i = 0; i <= SEGMENTS; i++) {
            // point at fraction f of the great circle, interpolated on the unit sphere
            double f = (double) i / SEGMENTS;
            double wa = angle == 0 ? 1 - f : Math.sin((1 - f) * angle) / Math.sin(angle);
            double wb = angle == 0 ? f : Math.sin(f * angle) / Math.sin(angle);
            double x = wa * Math.cos(a[0]) * Math.cos(a[1]) + wb * Math.cos(b[0]) * Math.cos(b[1]);
            double y = wa * Math.cos(a[0]) * Math.sin(a[1]) + wb * Math.cos(b[0]) * Math.sin(b[1]);
            double z = wa * Math.sin(a[0]) + wb * Math.sin(b[0]);
            json.append(i > 0 ? ", " : "").append(String.format(Locale.ROOT, "[%.6f, %.6f]",
                    Math.toDegrees(Math.atan2(z, Math.hypot(x, y))), Math.toDegrees(Math.atan2(y, x))));
        }
        return json.append("]}").toString();
    }
}
