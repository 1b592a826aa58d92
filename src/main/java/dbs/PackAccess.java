/*
 * Gets a short-lived download token by posting the long-lived site token to the session endpoint,
 * then uses that token as the bearer for catalog and pack downloads on the catalog's own
 * authority. `open` checks the destination, authorizes lazily, downloads, and on a 401 with a
 * cached token drops it, authorizes once more and retries. The cached token is the shared state,
 * and `open` is synchronized around it. A final 401 or 403 clears the token and raises `Denied`,
 * so the next call starts with a new authorization.
 */
package dbs;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

/** Obtient séparément l'autorisation du catalogue et un jeton court pour les fichiers d'un pack. */
public final class PackAccess {
    /**
     * Its raw authority fixes the only host `open` accepts, and the session endpoint is resolved
     * against it.
     */
    private final URI catalog;
    /**
     * Long-lived credential, 16 to 512 characters of the allowed set; it is sent only to the
     * session endpoint.
     */
    private final String siteToken;

    /**
     * Cached between calls; null means the next `open` must authorize first.
     */
    private String downloadToken;

    /**
     * Being an `IOException` subtype lets callers tell a refused account apart from other network
     * or server failures.
     */
    public static final class Denied extends IOException {
        Denied(String message) {
            super(message);
        }
    }

    public PackAccess(URI catalog, String siteToken) {
        // Bad input raises `IllegalArgumentException` here, while every later failure is an
        // `IOException`.
        if (!"https".equals(catalog.getScheme()) || catalog.getHost() == null || catalog.getRawUserInfo() != null
                || catalog.getRawQuery() != null || catalog.getRawFragment() != null
                || !"/dbs/catalog.dbs".equals(catalog.getRawPath()) || siteToken == null
                || !siteToken.matches("[A-Za-z0-9._~|+/=-]{16,512}")) {
            throw new IllegalArgumentException("Canal ou session de téléchargement invalide.");
        }
        this.catalog = catalog;
        this.siteToken = siteToken;
    }

    /**
     * Ouvre un catalogue ou un objet du même domaine avec le jeton de téléchargement,
     * renouvelé une fois s'il a expiré.
     */
    public synchronized HttpsURLConnection open(URI destination, String etag) throws IOException {
        // Only the catalog path or a pack path named by 64 lowercase hex digits on the catalog's
        // authority is accepted, so the bearer token goes to no other host.
        if (!"https".equals(destination.getScheme()) || !catalog.getRawAuthority().equals(destination.getRawAuthority())
                || destination.getRawQuery() != null || destination.getRawFragment() != null
                || (!"/dbs/catalog.dbs".equals(destination.getRawPath())
                        && !destination.getRawPath().matches("/dbs/packs/[a-f0-9]{64}\\.bin"))) {
            throw new IOException("Destination de téléchargement invalide.");
        }
        // A token issued during this same call is not retried after a 401, which stops a loop of
        // session requests.
        boolean hadToken = downloadToken != null;
        if (!hadToken) {
            downloadToken = authorize();
        }
        HttpsURLConnection connection = download(destination, etag);
        // `download` has already sent the request, so this reads the stored status without a new
        // exchange.
        if (connection.getResponseCode() == 401 && hadToken) {
            connection.disconnect();
            // Clearing first means that if `authorize` throws, the expired token is not reused on
            // the next call.
            downloadToken = null;
            downloadToken = authorize();
            connection = download(destination, etag);
        }
        // Example: cached token expired gives 401, the retry with a new token gets 403, and
        // `Denied` is thrown with the token cleared.
        if (connection.getResponseCode() == 401 || connection.getResponseCode() == 403) {
            connection.disconnect();
            downloadToken = null;
            throw new Denied("Le téléchargement du pack est refusé. Reconnecte-toi au site.");
        }
        return connection;
    }

    /**
     * Sends the request with the current token so that a network failure disconnects here. An
     * empty etag means an unconditional fetch; otherwise the server may answer 304, which `open`
     * returns to the caller unchanged.
     */
    private HttpsURLConnection download(URI destination, String etag) throws IOException {
        HttpsURLConnection connection = connection(destination, downloadToken);
        if (!etag.isEmpty()) {
            connection.setRequestProperty("If-None-Match", etag);
        }
        try {
            connection.getResponseCode();
            return connection;
        } catch (IOException exception) {
            connection.disconnect();
            throw exception;
        }
    }

    /**
     * Posts an empty body and maps each failing status to its message. It reads at most 160 bytes
     * and accepts only a body that matches the token format in full, so a trailing newline is
     * rejected.
     */
    private String authorize() throws IOException {
        HttpsURLConnection connection = connection(catalog.resolve("/dbs/session"), siteToken);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(0);
        connection.setRequestProperty("Accept", "text/plain");
        try {
            connection.getOutputStream().close();
            int status = connection.getResponseCode();
            if (status == 401) {
                throw new Denied("Ta session Azuriom a expiré. Reconnecte-toi au site.");
            }
            if (status == 403) {
                throw new Denied("Ce compte Azuriom ne peut pas télécharger le pack.");
            }
            if (status == 429) {
                throw new IOException("Trop de demandes. Réessaie dans quelques instants.");
            }
            if (status != 200) {
                throw new IOException("L’accès au téléchargement est momentanément indisponible.");
            }
            try (InputStream input = connection.getInputStream()) {
                byte[] bytes = new byte[160];
                int length = 0;
                // `read` may return fewer bytes than asked, so this loops until the buffer is full
                // or the stream ends.
                for (int read; length < bytes.length
                        && (read = input.read(bytes, length, bytes.length - length)) != -1;) {
                    length += read;
                }
                String token = new String(bytes, 0, length, StandardCharsets.US_ASCII);
                if (!token.matches(
                        "v1\\.[0-9]{10}\\.[1-9][0-9]{0,19}\\.[A-Za-z0-9_-]{22}\\.[A-Za-z0-9_-]{43}")) {
                    throw new IOException("Le serveur a renvoyé un jeton de téléchargement invalide.");
                }
                return token;
            }
        } finally {
            // Runs on every outcome, including the `Denied` and status exceptions above.
            connection.disconnect();
        }
    }

    /**
     * Redirects are not followed, so a 3xx reaches `open` as an ordinary status. Identity encoding
     * asks for an uncompressed body, and the timeouts are 8 s to connect and 18 s per read.
     */
    private static HttpsURLConnection connection(URI destination, String bearer) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) destination.toURL().openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(18_000);
        connection.setRequestProperty("Authorization", "Bearer " + bearer);
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("User-Agent", "DragonBlockSuperLauncher/0.2");
        return connection;
    }
}
