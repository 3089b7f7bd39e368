// Stand-in for the station's content server (not the real service). A JDK HttpServer that
// answers the app's requests from the JSON files of a data folder, serves its images, pages and
// audio, and prints and keeps the play/end/volume events it receives.
//
// In the JSON files "${base}" becomes the server's own base URL, and "${day+H}" / "${now+H}"
// (H: hours, may be negative or fractional) become ISO-8601 times H hours after the serving day's
// midnight / after now, so the schedule always has a show on air.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class ContentServer {
    public static final int PORT = 8089;
    public static final String DATA_DIR = "stubs/server/data";

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    /**
     * Group 1 picks the origin (day or now) and group 2 is the signed hour offset, e.g.
     * "${now-0.5}" gives "now", "-0.5".
     */
    private static final Pattern TIME = Pattern.compile("\\$\\{(day|now)([+-][0-9.]+)}");
    /**
     * Data file names may use only these characters, so a source or type holding '/' or '.' makes
     * json return null, which is answered with 404.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_-]+");
    /**
     * Shared by every server in this JVM and every handler thread; each access locks the list
     * itself.
     */
    private static final List<String> EVENTS = new ArrayList<>();
    /**
     * Set after any start attempt that ends without an unexpected error, including when the port
     * was already taken, so later calls do nothing.
     */
    private static boolean sStarted;

    private final File mData;

    private ContentServer(File data) {
        mData = data;
    }

    public static void main(String[] args) throws IOException {
        // Optional arguments: the data folder first, then the port.
        File data = new File(args.length > 0 ? args[0] : DATA_DIR);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        start(data, port);
        System.out.println("Content server on port " + port + ", serving " + data);
    }

    /** Starts the server on PORT with the default data unless this JVM or another process serves it. */
    public static synchronized void ensureStarted() {
        if (sStarted) return;
        try {
            start(new File(DATA_DIR), PORT);
        } catch (BindException e) {
            System.out.println("Content server: port " + PORT + " is already served");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        sStarted = true;
    }

    /** The events received so far, e.g. "play station=main&show=Morning Drive&live=true". */
    public static List<String> events() {
        synchronized (EVENTS) {
            // Hands back a copy made under the lock, so callers can iterate while handler threads
            // keep appending.
            return new ArrayList<>(EVENTS);
        }
    }

    private static void start(File data, int port) throws IOException {
        // Binds to loopback only; backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ContentServer content = new ContentServer(data);
        server.createContext("/", content::handle);
        // A cached pool lets a never-ending live stream hold its own thread without stalling other
        // requests, and daemon threads don't keep the JVM alive once main or the tests finish.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "ContentServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            // Picks the per-source data file, e.g. feed?source=news reads feed-news.json and a
            // bare feed reads feed-main.json.
            String source = query.getOrDefault("source", "main");
            String answer = null;
            // Only one folder level below images, audio or pages is served; sendFile answers 404
            // itself when the file is absent.
            if (path.matches("(images|audio|pages)/[A-Za-z0-9_.-]+")) {
                sendFile(exchange, new File(mData, path));
                return;
            } else if (path.equals("features")) {
                answer = json("features", base);
            } else if (path.equals("feed")) {
                answer = json("feed-" + source, base);
            } else if (path.equals("posts")) {
                // posts?type=video gives "posts-video-main"; without a type the name becomes
                // "posts-null-main".
                answer = json("posts-" + query.get("type") + "-" + source, base);
            } else if (path.equals("shows")) {
                answer = json("shows-" + source, base);
            } else if (path.equals("current_show")) {
                answer = currentShow(base);
            } else if (path.equals("playing_songs")) {
                answer = json("playing_songs", base);
            } else if (path.startsWith("events/") && exchange.getRequestMethod().equals("POST")) {
                // The body is decoded as a whole, so '&' and '=' stay as separators in the stored
                // text and '+' becomes a space.
                String event = path.substring("events/".length()) + " " + URLDecoder.decode(body, StandardCharsets.UTF_8);
                synchronized (EVENTS) {
                    EVENTS.add(event);
                }
                System.out.println("EVENT " + event);
                // Only a play event can return data, the preroll file when present; every other
                // event gets an empty object.
                answer = path.equals("events/play") && new File(mData, "preroll.json").exists() ? json("preroll", base) : "{}";
            }
            // A null answer covers unknown paths, missing data files and no show on air, and all
            // of them get 404 with an error object.
            send(exchange, answer != null ? 200 : 404, "application/json", (answer != null ? answer : "{\"error\":\"not found\"}").getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing in finally releases the exchange even when reading a file or parsing JSON
            // throws.
            exchange.close();
        }
    }

    /** The data file NAME.json with its templates filled in; null when there is no such file. */
    private String json(String name, String base) throws IOException {
        File file = new File(mData, name + ".json");
        if (!NAME.matcher(name).matches() || !file.isFile()) return null;
        // ${base} is filled in before the time templates, which are then replaced one match at a
        // time.
        String text = Files.readString(file.toPath()).replace("${base}", base);
        return TIME.matcher(text).replaceAll(m -> {
            // The origin is computed for each match: local midnight in the system zone for day,
            // the current instant for now.
            ZonedDateTime origin = m.group(1).equals("day") ? LocalDate.now().atStartOfDay(ZoneId.systemDefault()) : ZonedDateTime.now();
            // Hours become whole seconds, e.g. "${day+7.5}" gives 7.5 × 3600 = 27000 s, so 07:30
            // today, written with the zone offset since the pattern has no fractions.
            return origin.plus(Duration.ofSeconds(Math.round(Double.parseDouble(m.group(2)) * 3600))).format(ISO);
        });
    }

    /** The on-air show of the shows named by current_show.json, with that file's other keys put over it. */
    @SuppressWarnings("unchecked")
    private String currentShow(String base) throws IOException {
        // current_show.json names the shows file to search under showsSource, and its other keys
        // replace the matching show's values.
        String overrides = json("current_show", base);
        if (overrides == null) return null;
        Map<String, Object> current = (Map<String, Object>) parse(overrides);
        // Removing showsSource keeps it out of the merged answer; a file without it looks up
        // "shows-null".
        String shows = json("shows-" + current.remove("showsSource"), base);
        if (shows == null) return null;
        OffsetDateTime now = OffsetDateTime.now();
        for (Object item : (List<Object>) ((Map<String, Object>) parse(shows)).get("shows")) {
            Map<String, Object> show = (Map<String, Object>) item;
            // Start is inclusive and end exclusive, so at a boundary the later show is on air; the
            // first match in file order wins, and times must be in exactly the ISO pattern.
            if (!now.isBefore(OffsetDateTime.parse((String) show.get("startTime"), ISO))
                    && now.isBefore(OffsetDateTime.parse((String) show.get("endTime"), ISO))) {
                show.putAll(current);
                return write(show);
            }
        }
        return null;
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html"
                : name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".aac") ? "audio/aac" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A live stream never ends: its file is sent again and again, at the rate it plays (16 kHz
        // 16-bit mono, 32000 bytes a second), until the client hangs up.
        boolean live = name.startsWith("live");
        exchange.getResponseHeaders().set("Content-Type", type);
        // Length 0 makes the response chunked with no fixed size, which the endless live stream
        // needs; other files send their exact length.
        exchange.sendResponseHeaders(200, live ? 0 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!live) {
                out.write(bytes);
            }
            while (live) {
                // 4000 bytes every 125 ms is eight writes a second, the 32000 bytes a second of
                // the stated rate.
                for (int i = 0; i < bytes.length; i += 4000) {
                    out.write(bytes, i, Math.min(4000, bytes.length - i));
                    out.flush();
                    Thread.sleep(125);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client hung up
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Splits the raw query on '&' and each pair on its first '=' only, before decoding, so an
     * encoded '&' stays inside its value; a key without '=' maps to "", and a repeated key keeps
     * its last value.
     */
    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers BigDecimals. */
    static Object parse(String text) {
        // Recursive descent that shares one index i; the anonymous object with var keeps that
        // field reachable. It assumes well-formed input: truncated text throws
        // StringIndexOutOfBoundsException, and trailing text is ignored.
        var reader = new Object() {
            int i;

            Object value() {
                skip();
                char c = text.charAt(i);
                if (c == '{' || c == '[') {
                    boolean object = c == '{';
                    Map<String, Object> map = new LinkedHashMap<>();
                    List<Object> list = new ArrayList<>();
                    i++;
                    skip();
                    // An empty container is closed at once; otherwise the first element would be
                    // read from the closing bracket.
                    if (text.charAt(i) == (object ? '}' : ']')) {
                        i++;
                    } else {
                        do {
                            if (object) {
                                String key = (String) value();
                                skip();
                                // The separator is skipped without being checked.
                                i++; // ':'
                                map.put(key, value());
                            } else {
                                list.add(value());
                            }
                            skip();
                        } while (text.charAt(i++) == ',');
                    }
                    return object ? map : list;
                }
                if (c == '"') {
                    StringBuilder b = new StringBuilder();
                    for (i++; (c = text.charAt(i++)) != '"'; b.append(c)) {
                        if (c == '\\') {
                            c = text.charAt(i++);
                            if (c == 'u') {
                                c = (char) Integer.parseInt(text.substring(i, i + 4), 16);
                                i += 4;
                            } else if ("bfnrt".indexOf(c) >= 0) {
                                c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                            }
                        }
                    }
                    return b.toString();
                }
                int start = i;
                while (i < text.length() && ",}] \t\r\n".indexOf(text.charAt(i)) < 0) i++;
                String word = text.substring(start, i);
                return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : new BigDecimal(word);
            }

            void skip() {
                while (i < text.length() && Character.isWhitespace(text.charAt(i))) i++;
            }
        };
        return reader.value();
    }

    /**
     * Inverse of parse's output: map keys go through write, so String keys are quoted, and
     * Boolean, BigDecimal and null fall through to String.valueOf.
     */
    static String write(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> write(e.getKey()) + ":" + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof List<?> list) {
            return list.stream().map(ContentServer::write).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof String text) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            return b.append('"').toString();
        }
        return String.valueOf(value);
    }
}
