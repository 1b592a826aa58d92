// Stand-in for the hosts the launcher needs and that cannot be had here: the sign-in site
// (auth.example, its AzAuth API under /api/auth/), the update host (launcher.example: catalogue,
// packs and their session, launcher updates, ZTV news, community counts, radio, client files) and
// the site's avatars (launcher-site.example). One HTTPS server on 127.0.0.1:443 with the
// certificate in stubs/server.p12; stubs/hosts maps the names to this machine. Run it from the
// project root:
//     java stubs/StubServer.java <web folder> <radio.mp3>
// The web folder holds dbs/ (as Publisher publish writes it), launcher/ (Publisher launcher),
// ztv/actualites.md and client/. Accounts come from stubs/accounts.txt; sign-in tokens live in
// memory until logout or the end of the server.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request is routed by handle on its path and method to auth, packSession, file, radio or
 * avatar, and the status each returns is printed with the host and path. Sign-in tokens from
 * authenticate are kept in SESSIONS, which verify, logout, packSession and the community count
 * read or change. Pack tokens are not stored: packSession signs them with SECRET, drawn anew at
 * each start, so tokens from an earlier run no longer pass packToken, and files under /dbs/ are
 * served only with a valid, unexpired one. main fills accounts, web and radio before the server
 * starts taking requests.
 */
public class StubServer {
    record Account(long id, String username, String email, String password, String code, boolean banned) {}

    static final SecureRandom RANDOM = new SecureRandom();
    static final byte[] SECRET = new byte[32];
    static final Map<String, Account> SESSIONS = new ConcurrentHashMap<>();
    static List<Account> accounts;
    static Path web, radio;

    public static void main(String[] arguments) throws Exception {
        System.setProperty("java.awt.headless", "true");
        RANDOM.nextBytes(SECRET);
        web = Path.of(arguments[0]).toAbsolutePath().normalize();
        radio = Path.of(arguments[1]);
        accounts = Files.readAllLines(Path.of("stubs/accounts.txt")).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#")).map(line -> line.split(" ")).map(field ->
                        new Account(Long.parseLong(field[0]), field[1], field[2], field[3], field[4], field[5].equals("banned")))
                .toList();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of("stubs/server.p12"))) { keys.load(input, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stand-in server ready on https://127.0.0.1:443, web folder " + web);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
            int status;
            if (path.startsWith("/api/auth/") && method.equals("POST")) status = auth(exchange, path.substring(10));
            else if (path.equals("/dbs/session") && method.equals("POST")) status = packSession(exchange);
            else if (!method.equals("GET")) status = send(exchange, 405, "text/plain", new byte[0]);
            else if (path.startsWith("/dbs/")) status = packToken(exchange) ? file(exchange, path) : send(exchange, 401, "text/plain", new byte[0]);
            else if (path.equals("/community/status.json")) status = send(exchange, 200, "application/json", json(Map.of(
                    "checkedAt", Instant.now().getEpochSecond(), "registered", accounts.size(), "online", SESSIONS.size())));
            else if (path.equals("/radio.mp3")) status = radio(exchange);
            else if (path.startsWith("/avatars/")) status = avatar(exchange, path.substring(9));
            else if (path.startsWith("/launcher/") || path.startsWith("/ztv/") || path.startsWith("/client/")) status = file(exchange, path);
            else status = send(exchange, 404, "text/plain", new byte[0]);
            System.out.println(method + " " + exchange.getRequestHeaders().getFirst("Host") + path + " " + status);
        }
    }

    // AzAuth: authenticate, verify and logout, JSON in and out.
    static int auth(HttpExchange exchange, String action) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        switch (action) {
            case "authenticate" -> {
                String identity = field(request, "email"), password = field(request, "password"), code = field(request, "code");
                Account account = accounts.stream().filter(candidate -> candidate.email().equalsIgnoreCase(identity)
                        || candidate.username().equalsIgnoreCase(identity)).findFirst().orElse(null);
                if (account == null || !account.password().equals(password)) return refuse(exchange, "invalid_credentials", "Invalid credentials");
                if (account.banned()) return refuse(exchange, "user_banned", "User banned");
                if (!account.code().equals("-") && code == null) return refuse(exchange, "2fa", "Two-factor code required");
                if (!account.code().equals("-") && !account.code().equals(code)) return refuse(exchange, "invalid_2fa", "Invalid code");
                String token = random(32);
                SESSIONS.put(token, account);
                return send(exchange, 200, "application/json", user(account, token));
            }
            case "verify" -> {
                String token = field(request, "access_token");
                Account account = token == null ? null : SESSIONS.get(token);
                return account == null ? refuse(exchange, "invalid_token", "Invalid token") : send(exchange, 200, "application/json", user(account, token));
            }
            case "logout" -> {
                String token = field(request, "access_token");
                if (token == null || SESSIONS.remove(token) == null) return refuse(exchange, "invalid_token", "Invalid token");
                return send(exchange, 204, "application/json", new byte[0]);
            }
            default -> { return send(exchange, 404, "application/json", json(Map.of("status", "error"))); }
        }
    }

    static byte[] user(Account account, String token) {
        return json(Map.of("id", account.id(), "username", account.username(), "access_token", token,
                "avatar_url", "https://launcher-site.example/avatars/" + account.username() + ".png", "banned", false));
    }

    static int refuse(HttpExchange exchange, String reason, String message) throws IOException {
        return send(exchange, 422, "application/json", json(Map.of("status", "error", "reason", reason, "message", message)));
    }

    // A pack token for a signed-in account: v1.<expiry>.<account id>.<nonce>.<HMAC-SHA256>.
    static int packSession(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Account account = SESSIONS.get(bearer(exchange));
        if (account == null) return send(exchange, 401, "text/plain", new byte[0]);
        String unsigned = "v1." + (Instant.now().getEpochSecond() + 900) + "." + account.id() + "." + random(16);
        return send(exchange, 200, "text/plain", (unsigned + "." + mac(unsigned)).getBytes(StandardCharsets.US_ASCII));
    }

    static boolean packToken(HttpExchange exchange) {
        String token = bearer(exchange);
        int last = token.lastIndexOf('.');
        if (!token.matches("v1\\.[0-9]{10}\\.[1-9][0-9]{0,19}\\.[A-Za-z0-9_-]{22}\\.[A-Za-z0-9_-]{43}")) return false;
        String unsigned = token.substring(0, last);
        return MessageDigest.isEqual(mac(unsigned).getBytes(StandardCharsets.US_ASCII), token.substring(last + 1).getBytes(StandardCharsets.US_ASCII))
                && Long.parseLong(token.split("\\.")[1]) > Instant.now().getEpochSecond();
    }

    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    static String mac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // Static files of the web folder, with an ETag and 304 on a matching If-None-Match.
    static int file(HttpExchange exchange, String path) throws IOException {
        Path file = web.resolve(path.substring(1)).normalize();
        if (!file.startsWith(web) || !Files.isRegularFile(file)) return send(exchange, 404, "text/plain", new byte[0]);
        byte[] body = Files.readAllBytes(file);
        String etag;
        try {
            etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body)).substring(0, 32) + "\"";
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) return send(exchange, 304, null, null);
        return send(exchange, 200, path.endsWith(".md") ? "text/markdown; charset=utf-8" : "application/octet-stream", body);
    }

    // The short MP3 sent again and again until the listener goes away.
    static int radio(HttpExchange exchange) throws IOException {
        byte[] sound = Files.readAllBytes(radio);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.sendResponseHeaders(200, 0);
        try (var output = exchange.getResponseBody()) {
            while (true) output.write(sound);
        } catch (IOException listenerLeft) {
            return 200;
        }
    }

    static int avatar(HttpExchange exchange, String name) throws IOException {
        Account account = accounts.stream().filter(candidate -> (candidate.username() + ".png").equals(name)).findFirst().orElse(null);
        if (account == null) return send(exchange, 404, "text/plain", new byte[0]);
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((account.username().hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        graphics.fillRect(0, 0, 128, 128);
        graphics.dispose();
        var png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return send(exchange, 200, "image/png", png.toByteArray());
    }

    static int send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) try (var output = exchange.getResponseBody()) { output.write(body); }
        return status;
    }

    static String random(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    // The requests are flat JSON objects of strings; this reads one of them, or null.
    static String field(String json, String name) {
        Matcher match = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!match.find()) return null;
        StringBuilder value = new StringBuilder();
        String raw = match.group(1);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') { value.append(c); continue; }
            c = raw.charAt(++i);
            switch (c) {
                case 'u' -> { value.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; }
                case 'n' -> value.append('\n');
                case 't' -> value.append('\t');
                case 'r' -> value.append('\r');
                case 'b' -> value.append('\b');
                case 'f' -> value.append('\f');
                default -> value.append(c);
            }
        }
        return value.toString();
    }

    static byte[] json(Map<String, Object> values) {
        StringBuilder json = new StringBuilder("{");
        values.forEach((key, value) -> json.append(json.length() > 1 ? "," : "").append('"').append(key).append("\":")
                .append(value instanceof String text ? "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : value));
        return json.append('}').toString().getBytes(StandardCharsets.UTF_8);
    }
}
