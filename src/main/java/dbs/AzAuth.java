/*
 * Sends JSON POST requests to a fixed HTTPS authentication API and turns the replies into Session
 * records. login, verify and logout each build a small JSON body and hand it to exchange. exchange
 * writes the body, reads a size-capped reply and turns known server error reasons into Rejected
 * exceptions. session then pulls out and checks the game username and token. No state is shared
 * between calls: each request opens and disconnects its own connection.
 */
package dbs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

/** Authentification auprès du panel Azuriom par son API JSON authentifiée par jeton. */
public final class AzAuth {
    private static final URI SITE = URI.create("https://auth.example/api/auth/");
    private static final int LIMIT = 32 * 1024;

    /**
     * The two-argument constructor leaves avatar null. toString shows only the username, so
     * printing a session never includes its token.
     */
    public record Session(String username, String token, URI avatar) {
        public Session(String username, String token) { this(username, token, null); }
        @Override public String toString() { return "Compte Azuriom " + username; }
    }

    /**
     * Keeps the server's raw reason code, such as "2fa", beside the user-facing message, so a
     * known refusal can be told apart from a plain IOException.
     */
    static final class Rejected extends IOException {
        final String reason;
        Rejected(String reason, String message) { super(message); this.reason = reason; }
    }

    public static Session login(String email, char[] password, String code) throws IOException {
        var request = new JsonObject();
        request.addProperty("email", email);
        request.addProperty("password", new String(password));
        // A blank code is left out, giving a plain credential login; a non-blank code is sent as
        // given, without trimming.
        if (!code.trim().isEmpty()) request.addProperty("code", code);
        return session(exchange("authenticate", request), null);
    }

    static Session verify(String token) throws IOException {
        // The existing token is passed so that a reply without access_token keeps it; login passes
        // null, so its token must come from the reply.
        return session(exchange("verify", tokenRequest(token)), token);
    }

    static void logout(String token) throws IOException { exchange("logout", tokenRequest(token)); }

    /**
     * Needs 16 to 512 characters from this set; null is rejected without throwing.
     */
    static boolean validToken(String token) { return token != null && token.matches("[A-Za-z0-9._~|+/=-]{16,512}"); }

    private static JsonObject tokenRequest(String token) {
        var data = new JsonObject();
        data.addProperty("access_token", token);
        return data;
    }

    static Session session(JsonObject root, String token) throws IOException {
        // Accepts fields nested under a "data" object as well as fields at the top level.
        var data = root.has("data") && root.get("data").isJsonObject() ? root.getAsJsonObject("data") : root;
        var username = value(data, "username");
        var accessToken = value(data, "access_token");
        if (accessToken.isEmpty()) accessToken = token;
        // Usernames need 3 to 16 letters, digits or underscores: "Steve_1" passes, "ab" fails; a
        // missing field reads as "" and fails too.
        if (!username.matches("[A-Za-z0-9_]{3,16}") || !validToken(accessToken))
            throw new IOException("Le compte du site n’a pas de pseudo de jeu compatible.");
        var avatar = value(data, "avatar_url");
        // avatar_url wins; avatar is only read when avatar_url is blank or absent.
        if (avatar.isBlank()) avatar = value(data, "avatar");
        return new Session(username, accessToken, ProfileAvatar.trusted(avatar));
    }

    private static JsonObject exchange(String endpoint, JsonObject request) throws IOException {
        var connection = (HttpsURLConnection) SITE.resolve(endpoint).toURL().openConnection();
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        // Any redirect status is handled like every other non-200 status below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");
        connection.setDoOutput(true);
        var body = request.toString().getBytes(StandardCharsets.UTF_8);
        try {
            // The fixed length is sent as Content-Length, so the body is streamed without being
            // buffered again.
            connection.setFixedLengthStreamingMode(body.length);
            try (var output = connection.getOutputStream()) { output.write(body); }
            var status = connection.getResponseCode();
            // A 429 reply fails before any body is read.
            if (status == 429) throw new IOException("Trop de tentatives. Réessaie dans quelques instants.");
            // An empty object has no username, so session would reject it; logout ignores the
            // result.
            if (status == 204) return new JsonObject();
            var source = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (source == null) throw new IOException("Le site ne répond pas à la connexion.");
            JsonObject response;
            try (source; var output = new ByteArrayOutputStream()) {
                var buffer = new byte[4096];
                for (int read; (read = source.read(buffer)) != -1;) {
                    // The check runs before each write, so the cap is never passed: 30,000 bytes
                    // held plus a 4,096-byte read gives 34,096 > 32,768 and throws.
                    if (output.size() + read > LIMIT) throw new IOException("Réponse du site trop longue.");
                    output.write(buffer, 0, read);
                }
                response = JsonParser.parseString(new String(output.toByteArray(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException invalid) {
                throw new IOException("La connexion au site est momentanément indisponible.");
            }
            if (status != 200) {
                var reason = value(response, "reason");
                // A missing or non-string reason reads as "" and falls to the generic message.
                IOException failure = switch (reason) {
                    case "2fa" -> new Rejected(reason, "Entre le code de double authentification.");
                    case "invalid_2fa" -> new Rejected(reason, "Le code de double authentification est incorrect.");
                    case "invalid_credentials" -> new Rejected(reason, "Identifiants incorrects.");
                    case "invalid_token" -> new Rejected(reason, "La session a expiré. Reconnecte-toi.");
                    case "user_banned" -> new Rejected(reason, "Ce compte est suspendu.");
                    default -> new IOException("La connexion au site est momentanément indisponible.");
                };
                throw failure;
            }
            return response;
        } finally {
            // Runs on success and on every exception, so the encoded body and the password entry
            // do not outlive the call.
            Arrays.fill(body, (byte) 0);
            request.remove("password");
            connection.disconnect();
        }
    }

    /**
     * Returns "" for an absent key, JSON null, objects, arrays and non-string primitives such as
     * numbers.
     */
    private static String value(JsonObject object, String key) {
        var element = object.get(key);
        return element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? element.getAsString() : "";
    }
}
