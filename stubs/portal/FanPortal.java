/*
 * Stand-in for the fan portal https://fan-portal.example, which can't be had here. It is no part
 * of the app: the tests and the start (src/test/java) run it in their own JVM, where `hosts` beside
 * this file points fan-portal.example at 127.0.0.1 and portal.p12 (password changeit) is both its
 * certificate and the client's trust store. An HTTPS server on this machine's port 443 that answers
 * from the data files of the folder given at its start, read at each request:
 *   /api/content    content.json as it stands: {"storageAvailable": …, "items": […]}
 *   /api/live       live.json as it stands: {"states": [{"platform": …, "state": …}]}
 *   /api/calendar   events.json, {"source": {"state": …}, "items": [every event]}: the source and
 *                   the events that start in ?month=YYYY-MM in Seoul, by start time
 *   /api/board      board.json, {"period": …, "entries": […]}, as {"board": …} with the entries
 *                   ranked by amount, highest first
 *   /api/thumbnail  the file named by ?url='s last path segment
 *   any other path  the file at that path in the folder
 * A missing file answers 404.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FanPortal {
    private static final ZoneId SEOUL = ZoneId.of("Asia/Seoul");

    public static HttpsServer start(File folder) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/portal/portal.p12")) { keys.load(input, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> answer(folder, exchange));
        server.start();
        return server;
    }

    private static void answer(File folder, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath(), query = exchange.getRequestURI().getRawQuery();
        int status = 200;
        byte[] body = new byte[0];
        try {
            if (path.equals("/api/content")) body = read(folder, "content.json");
            else if (path.equals("/api/live")) body = read(folder, "live.json");
            else if (path.equals("/api/calendar")) body = calendar(new JSONObject(new String(read(folder, "events.json"), StandardCharsets.UTF_8)), YearMonth.parse(parameter(query, "month")));
            else if (path.equals("/api/board")) body = board(new JSONObject(new String(read(folder, "board.json"), StandardCharsets.UTF_8)));
            else if (path.equals("/api/thumbnail")) { String url = parameter(query, "url"); body = read(folder, url.substring(url.lastIndexOf('/') + 1)); }
            else body = read(folder, path.substring(1));
        } catch (NoSuchFileException missing) { status = 404; } catch (Exception malformed) { status = 500; }
        exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
        if (status == 200) try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        exchange.close();
    }

    private static byte[] read(File folder, String name) throws IOException { return Files.readAllBytes(new File(folder, name).toPath()); }

    private static String parameter(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return "";
    }

    private static byte[] calendar(JSONObject events, YearMonth month) throws JSONException {
        List<JSONObject> inMonth = new ArrayList<>();
        JSONArray all = events.optJSONArray("items");
        for (int i = 0; all != null && i < all.length(); i++) { JSONObject event = all.optJSONObject(i); if (event != null && YearMonth.from(start(event)).equals(month)) inMonth.add(event); }
        inMonth.sort((a, b) -> start(a).compareTo(start(b)));
        return new JSONObject().put("source", events.opt("source")).put("items", new JSONArray(inMonth)).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static ZonedDateTime start(JSONObject event) {
        String value = event.optString("startsAt");
        try { return OffsetDateTime.parse(value).atZoneSameInstant(SEOUL); } catch (Exception notOffset) { }
        try { return LocalDateTime.parse(value).atZone(SEOUL); } catch (Exception notLocal) { }
        return LocalDate.parse(value).atStartOfDay(SEOUL);
    }

    private static byte[] board(JSONObject board) throws JSONException {
        JSONArray entries = board.optJSONArray("entries");
        if (entries != null) {
            List<JSONObject> ranked = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) ranked.add(entries.getJSONObject(i));
            ranked.sort((a, b) -> Double.compare(b.optDouble("amount", 0), a.optDouble("amount", 0)));
            board.put("entries", new JSONArray(ranked));
        }
        return new JSONObject().put("board", board).toString().getBytes(StandardCharsets.UTF_8);
    }
}
