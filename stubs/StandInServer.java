// Stand-in for the https hosts the app calls, which can't be reached here: TMDB (api.themoviedb.org,
// image.tmdb.org), OpenWeatherMap (api.openweathermap.org and its icons on openweathermap.org), the
// app's backend (api.reelstand.example: the guidcheck licence check, which always refuses, and the
// SignalR hub /plexHub over LongPolling with a Plex webhook) and the config server
// (your-config-server.com: the update offer and its download). JDK only; answers on 127.0.0.1:443
// from the data files in stubs/data. Run: java stubs/StandInServer.java <keystore.p12> <password>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    static final Path DATA = Path.of(System.getProperty("stubs.data", "stubs/data"));
    static final String RS = "\u001e";
    static final int PAGE_SIZE = 20;

    record Movie(int id, String title, String imdbId, String certification, String releaseDate,
                 double popularity, long revenue, int voteCount, String posterPath) {}

    /** One SignalR connection: what the next poll answers, and the Plex user it registered. */
    static class HubConnection {
        final LinkedBlockingQueue<String> outbox = new LinkedBlockingQueue<>();
        volatile boolean started, closed;
        volatile String username;
    }

    static final Map<String, HubConnection> connections = new ConcurrentHashMap<>();
    static List<Movie> movies;

    public static void main(String[] args) throws Exception {
        movies = new ArrayList<>();
        for (String line : rows("movies.tsv")) {
            String[] f = line.split("\t");
            movies.add(new Movie(movies.size() + 1, f[0], f[1], f[2], f[3], Double.parseDouble(f[4]),
                    Long.parseLong(f[5]), Integer.parseInt(f[6]), f[7]));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = args[1].toCharArray();
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("stand-in server listening on 127.0.0.1:443");
    }

    static void route(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        switch (host) {
            case "api.themoviedb.org" -> tmdb(ex, path, query);
            case "image.tmdb.org", "openweathermap.org" -> image(ex, path);
            case "api.openweathermap.org" -> weather(ex, path, query);
            case "api.reelstand.example" -> backend(ex, path, query);
            case "your-config-server.com" -> configServer(ex, path);
            default -> send(ex, 404, "text/plain", "unknown host " + host);
        }
    }

    // ---- TMDB ----

    static void tmdb(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        // This stub ignores any api_key or bearer token, unlike TMDB, which answers 401 without a
        // valid one.
        if (path.equals("/3/discover/movie")) {
            List<String> wanted = List.of(query.getOrDefault("certification", "").split("\\|"));
            boolean filter = "US".equals(query.get("certification_country")) && !query.getOrDefault("certification", "").isEmpty();
            String[] sort = query.getOrDefault("sort_by", "popularity.desc").split("\\.");
            Comparator<Movie> order = switch (sort[0]) {
                case "release_date" -> Comparator.comparing(Movie::releaseDate);
                case "revenue" -> Comparator.comparingLong(Movie::revenue);
                case "vote_count" -> Comparator.comparingInt(Movie::voteCount);
                default -> Comparator.comparingDouble(Movie::popularity);
            };
            if (sort.length < 2 || !sort[1].equals("asc")) order = order.reversed();
            List<Movie> found = movies.stream().filter(m -> !filter || wanted.contains(m.certification()))
                    .sorted(order).collect(Collectors.toList());
            int page = Integer.parseInt(query.getOrDefault("page", "1"));
            int totalPages = Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            List<Movie> shown = found.subList(Math.min(found.size(), (page - 1) * PAGE_SIZE), Math.min(found.size(), page * PAGE_SIZE));
            sendJson(ex, 200, "{\"page\":" + page + ",\"results\":[" + shown.stream().map(StandInServer::movieJson)
                    .collect(Collectors.joining(",")) + "],\"total_pages\":" + totalPages + ",\"total_results\":" + found.size() + "}");
        } else if (path.startsWith("/3/find/") && "imdb_id".equals(query.get("external_source"))) {
            String imdbId = path.substring("/3/find/".length());
            sendJson(ex, 200, "{\"movie_results\":[" + movies.stream().filter(m -> m.imdbId().equals(imdbId))
                    .map(StandInServer::movieJson).collect(Collectors.joining(",")) + "],\"person_results\":[],\"tv_results\":[]}");
        } else {
            sendJson(ex, 404, "{\"success\":false,\"status_code\":34,\"status_message\":\"The resource you requested could not be found.\"}");
        }
    }

    /**
     * Results carry only these six fields, unlike TMDB, whose discover and find results also
     * include overview, vote_average, genre_ids and others.
     */
    static String movieJson(Movie m) {
        return String.format(Locale.ROOT, "{\"id\":%d,\"title\":%s,\"poster_path\":%s,\"release_date\":%s,\"popularity\":%.3f,\"vote_count\":%d}",
                m.id(), quote(m.title()), quote(m.posterPath()), quote(m.releaseDate()), m.popularity(), m.voteCount());
    }

    /** A solid colour for each file name: posters are 2:3, weather icons square. */
    static void image(HttpExchange ex, String path) throws IOException {
        String file = path.substring(path.lastIndexOf('/') + 1);
        boolean poster = path.startsWith("/t/p/");
        if (!file.endsWith(".png") && !file.endsWith(".jpg")) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        // Every poster is 200 by 300 pixels of one colour whatever size segment the path names,
        // unlike TMDB's image host, which serves the real image at that size.
        BufferedImage image = new BufferedImage(poster ? 200 : 50, poster ? 300 : 50, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(Math.floorMod(file.hashCode(), 360) / 360f, 0.7f, 0.9f);
        for (int y = 0; y < image.getHeight(); y++) for (int x = 0; x < image.getWidth(); x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    // ---- OpenWeatherMap ----

    static void weather(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        // The appid key is never checked here, unlike OpenWeatherMap, which answers 401 when the
        // key is missing or invalid.
        if (!path.equals("/data/2.5/weather")) {
            sendJson(ex, 404, "{\"cod\":404,\"message\":\"Internal error\"}");
            return;
        }
        String[] asked = query.getOrDefault("q", "").split(",");
        for (String line : rows("cities.tsv")) {
            String[] f = line.split("\t");
            if (!f[0].equalsIgnoreCase(asked[0].trim()) || (asked.length > 1 && !f[1].equalsIgnoreCase(asked[1].trim()))) continue;
            String units = query.getOrDefault("units", "standard");
            double[] t = new double[4];
            for (int i = 0; i < 4; i++) {
                double celsius = Double.parseDouble(f[2 + i]);
                t[i] = units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
            }
            // The reply has only weather, main, name and cod, unlike OpenWeatherMap's, which also
            // carries coord, wind, clouds, sys, dt and more.
            sendJson(ex, 200, String.format(Locale.ROOT, "{\"weather\":[{\"main\":%s,\"description\":%s,\"icon\":%s}],"
                            + "\"main\":{\"temp\":%.2f,\"feels_like\":%.2f,\"temp_min\":%.2f,\"temp_max\":%.2f,\"humidity\":%s},\"name\":%s,\"cod\":200}",
                    quote(f[7]), quote(f[8]), quote(f[9]), t[0], t[1], t[2], t[3], f[6], quote(f[0])));
            return;
        }
        sendJson(ex, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
    }

    // ---- The app's backend ----

    static void backend(HttpExchange ex, String path, Map<String, String> query) throws Exception {
        if (path.startsWith("/api/guidcheck/")) {
            // A licence check: the stand-in refuses every GUID.
            send(ex, 200, "text/plain", "false");
        } else if (path.equals("/plexHub/negotiate")) {
            // Negotiate answers any method and gives one value as both connectionId and
            // connectionToken. A SignalR server takes only POST and, for negotiateVersion 1,
            // returns two different values.
            String token = UUID.randomUUID().toString();
            connections.put(token, new HubConnection());
            sendJson(ex, 200, "{\"connectionId\":\"" + token + "\",\"connectionToken\":\"" + token + "\",\"negotiateVersion\":1,"
                    + "\"availableTransports\":[{\"transport\":\"LongPolling\",\"transferFormats\":[\"Text\",\"Binary\"]}]}");
        } else if (path.equals("/plexHub")) {
            hub(ex, connections.get(query.get("id")), query.get("id"));
        } else if (path.equals("/api/plex/webhook") && ex.getRequestMethod().equals("POST")) {
            plexWebhook(ex);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    static void hub(HttpExchange ex, HubConnection connection, String token) throws Exception {
        if (connection == null) {
            send(ex, 404, "text/plain", "No Connection with that ID");
            return;
        }
        switch (ex.getRequestMethod()) {
            case "GET" -> {
                if (!connection.started) {
                    connection.started = true;
                    send(ex, 200, "text/plain", "");
                    return;
                }
                // A poll waits at most 20 seconds and no ping messages are ever queued. By default
                // a SignalR server holds a long poll for up to 90 seconds and sends pings every 15
                // seconds.
                String first = connection.closed ? null : connection.outbox.poll(20, TimeUnit.SECONDS);
                if (connection.closed) {
                    send(ex, 204, "text/plain", new byte[0]);
                    return;
                }
                StringBuilder messages = new StringBuilder(first == null ? "" : first);
                for (String next; (next = connection.outbox.poll()) != null; ) messages.append(next);
                send(ex, 200, "text/plain", messages.toString());
            }
            case "POST" -> {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String message : body.split(RS)) receive(connection, message);
                send(ex, 200, "text/plain", "");
            }
            case "DELETE" -> {
                connection.closed = true;
                connection.outbox.add("");
                connections.remove(token);
                send(ex, 202, "text/plain", "");
            }
            default -> send(ex, 405, "text/plain", "");
        }
    }

    static void receive(HubConnection connection, String message) {
        if (message.isBlank()) return;
        if (message.contains("\"protocol\"")) {
            connection.outbox.add("{}" + RS);
            return;
        }
        Map<String, String> fields = jsonFields(message);
        if (!"1".equals(fields.get("type"))) return;
        if ("RegisterDevice".equals(fields.get("target"))) {
            Matcher argument = Pattern.compile("\"arguments\"\\s*:\\s*\\[\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(message);
            connection.username = argument.find() ? argument.group(1) : null;
            if (fields.containsKey("invocationId"))
                connection.outbox.add("{\"type\":3,\"invocationId\":" + quote(fields.get("invocationId")) + ",\"result\":null}" + RS);
            connection.outbox.add("{\"type\":1,\"target\":\"DeviceRegistered\",\"arguments\":[" + quote(connection.username) + "]}" + RS);
        } else if (fields.containsKey("invocationId")) {
            connection.outbox.add("{\"type\":3,\"invocationId\":" + quote(fields.get("invocationId"))
                    + ",\"error\":\"Unknown hub method '" + fields.get("target") + "'\"}" + RS);
        }
    }

    /** Stands in for Plex's webhook: pushes what plays to the devices of that Plex user. */
    static void plexWebhook(HttpExchange ex) throws IOException {
        Map<String, String> hook = jsonFields(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String username = hook.getOrDefault("username", "");
        String event = hook.getOrDefault("event", "media.play");
        String timestamp = quote(Instant.now().toString());
        String update = "{\"type\":1,\"target\":\"UpdatePoster\",\"arguments\":[{\"event\":" + quote(event) + ",\"imdbId\":" + quote(hook.getOrDefault("imdbId", ""))
                + ",\"title\":" + quote(hook.get("title")) + ",\"type\":\"movie\",\"year\":null,\"duration\":" + hook.getOrDefault("duration", "null")
                + ",\"viewOffset\":" + hook.getOrDefault("viewOffset", "null") + ",\"timestamp\":" + timestamp + "}]}" + RS;
        boolean stopped = event.equals("media.stop") || event.equals("media.pause");
        String mediaStopped = "{\"type\":1,\"target\":\"MediaStopped\",\"arguments\":[{\"event\":" + quote(event)
                + ",\"title\":" + quote(hook.get("title")) + ",\"timestamp\":" + timestamp + "}]}" + RS;
        int delivered = 0;
        for (HubConnection connection : connections.values()) {
            if (connection.username == null || !connection.username.equalsIgnoreCase(username)) continue;
            connection.outbox.add(update);
            if (stopped) connection.outbox.add(mediaStopped);
            delivered++;
        }
        sendJson(ex, 200, "{\"delivered\":" + delivered + "}");
    }

    // ---- The config server ----

    static void configServer(HttpExchange ex, String path) throws IOException {
        if (path.equals("/api/update")) {
            sendJson(ex, 200, Files.readString(Path.of(System.getProperty("update.offer", DATA.resolve("update.json").toString()))));
        } else if (path.startsWith("/downloads/") && path.endsWith(".apk")) {
            // The download: bytes made from the file name, with their length, so progress can be shown.
            byte[] apk = new byte[256 * 1024];
            new java.util.Random(path.hashCode()).nextBytes(apk);
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    // ---- Helpers ----

    /** A data file's lines after its header. */
    static List<String> rows(String file) throws IOException {
        List<String> lines = Files.readAllLines(DATA.resolve(file));
        return lines.subList(1, lines.size());
    }

    /** The top-level string, number, boolean and null fields of a flat JSON object. */
    static Map<String, String> jsonFields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|(-?[\\d.]+|true|false))").matcher(json);
        while (m.find()) fields.putIfAbsent(m.group(1), m.group(3) != null ? m.group(3).replace("\\\"", "\"") : m.group(4));
        return fields;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json;charset=utf-8", json);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
