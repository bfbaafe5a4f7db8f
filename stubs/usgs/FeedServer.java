// Stands in for the USGS earthquake feed: the summary feeds, per-quake details and nearby-cities
// lists, all computed from a quake CSV and a city CSV. Listens on 127.0.0.1 only.
package usgs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedServer {

    private static final Pattern SUMMARY =
            Pattern.compile("/earthquakes/feed/v1\\.0/summary/all_(hour|day|week|month)\\.geojson");
    private static final Pattern DETAIL =
            Pattern.compile("/earthquakes/feed/v1\\.0/detail/([^/]+)\\.geojson");
    private static final Pattern CITIES =
            Pattern.compile("/earthquakes/product/nearby-cities/([^/]+)/nearby-cities\\.json");

    record Quake(String id, long minutes, double mag, double lat, double lon, double depth, String place) {}

    record City(String name, double lat, double lon) {}

    private final Map<String, Quake> quakes = new LinkedHashMap<>();
    private final List<City> cities = new ArrayList<>();
    private final HttpServer server;

    // Usage: java stubs/usgs/FeedServer.java <port> <quakes.csv> <cities.csv>
    public static void main(String[] args) throws IOException {
        FeedServer feed = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("USGS feed stand-in on http://127.0.0.1:" + feed.port());
    }

    // Port 0 picks a free port; port() tells which.
    public static FeedServer start(int port, Path quakeFile, Path cityFile) throws IOException {
        return new FeedServer(port, quakeFile, cityFile);
    }

    private FeedServer(int port, Path quakeFile, Path cityFile) throws IOException {
        // Quakes: id,minutes_before_now,magnitude,latitude,longitude,depth_km,place (place may hold commas)
        for (String line : dataLines(quakeFile)) {
            String[] f = line.split(",", 7);
            Quake q = new Quake(f[0].trim(), Long.parseLong(f[1].trim()), num(f[2]), num(f[3]),
                    num(f[4]), num(f[5]), f[6].trim());
            quakes.put(q.id(), q);
        }
        // Cities: name,latitude,longitude (the name may hold commas, so the last two fields are the numbers)
        for (String line : dataLines(cityFile)) {
            int lon = line.lastIndexOf(','), lat = line.lastIndexOf(',', lon - 1);
            cities.add(new City(line.substring(0, lat).trim(), num(line.substring(lat + 1, lon)),
                    num(line.substring(lon + 1))));
        }
        // Binds to the loopback address only, so unlike the public USGS service it is reachable
        // from this machine alone.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = "GET".equals(exchange.getRequestMethod())
                ? answer(exchange.getRequestURI().getPath(), System.currentTimeMillis()) : null;
        byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // The JSON for a path, or null for 404.
    private String answer(String path, long now) {
        Matcher m;
        if ((m = SUMMARY.matcher(path)).matches()) {
            long window = switch (m.group(1)) {
                case "hour" -> 60;
                case "day" -> 24 * 60;
                case "week" -> 7 * 24 * 60;
                default -> 30 * 24 * 60;
            };
            StringJoiner features = new StringJoiner(",");
            quakes.values().stream()
                    .filter(q -> q.minutes() >= 0 && q.minutes() <= window)
                    .sorted(Comparator.comparingLong(Quake::minutes))
                    .forEach(q -> features.add(feature(q, now, false)));
            // Holds only the type and the features, where the USGS feed also carries metadata and
            // a bounding box.
            return "{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}";
        }
        if ((m = DETAIL.matcher(path)).matches()) {
            Quake q = quakes.get(m.group(1));
            return q == null ? null : feature(q, now, true);
        }
        if ((m = CITIES.matcher(path)).matches()) {
            Quake q = quakes.get(m.group(1));
            if (q == null) {
                return null;
            }
            StringJoiner list = new StringJoiner(",", "[", "]");
            for (City c : nearby(q)) {
                list.add("{\"name\":" + str(c.name()) + ",\"distance\":" + Math.round(km(q, c))
                        + ",\"latitude\":" + c.lat() + ",\"longitude\":" + c.lon() + "}");
            }
            return list.toString();
        }
        return null;
    }

    private String feature(Quake q, long now, boolean withProducts) {
        // Every link points back at this local server rather than at the USGS site.
        String base = "http://127.0.0.1:" + port() + "/earthquakes/";
        String products = "";
        if (withProducts) {
            // A detail lists only the nearby-cities product, and only when some city lies within
            // 300 km, while the USGS detail feed lists many more products.
            products = nearby(q).isEmpty() ? ",\"products\":{}"
                    : ",\"products\":{\"nearby-cities\":[{\"contents\":{\"nearby-cities.json\":{\"url\":"
                    + str(base + "product/nearby-cities/" + q.id() + "/nearby-cities.json") + "}}}]}";
        }
        // Properties carry just mag, place, time, url, detail and title, a subset of the USGS
        // fields, which also include status, tsunami and sig.
        return "{\"type\":\"Feature\",\"id\":" + str(q.id())
                + ",\"properties\":{\"mag\":" + q.mag()
                + ",\"place\":" + str(q.place())
                + ",\"time\":" + (now - q.minutes() * 60000L)
                + ",\"url\":" + str(base + "eventpage/" + q.id())
                + ",\"detail\":" + str(base + "feed/v1.0/detail/" + q.id() + ".geojson")
                + ",\"title\":" + str(String.format(Locale.ROOT, "M %.1f - %s", q.mag(), q.place()))
                + products + "}"
                + ",\"geometry\":{\"type\":\"Point\",\"coordinates\":["
                + q.lon() + "," + q.lat() + "," + q.depth() + "]}}";
    }

    // Cities within 300 km of the quake, nearest first, at most 5.
    private List<City> nearby(Quake q) {
        return cities.stream()
                .filter(c -> km(q, c) <= 300)
                .sorted(Comparator.comparingDouble(c -> km(q, c)))
                .limit(5)
                .toList();
    }

    // Great-circle distance (haversine, Earth radius 6371 km).
    private static double km(Quake q, City c) {
        double dLat = Math.toRadians(c.lat() - q.lat()), dLon = Math.toRadians(c.lon() - q.lon());
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(q.lat()))
                * Math.cos(Math.toRadians(c.lat())) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }

    // The lines after the header line, blank ones left out.
    private static List<String> dataLines(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        return lines.subList(Math.min(1, lines.size()), lines.size()).stream()
                .filter(l -> !l.isBlank()).toList();
    }

    private static double num(String s) {
        return Double.parseDouble(s.trim());
    }

    private static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                b.append('\\').append(ch);
            } else if (ch < 0x20) {
                b.append(String.format("\\u%04x", (int) ch));
            } else {
                b.append(ch);
            }
        }
        return b.append('"').toString();
    }
}
