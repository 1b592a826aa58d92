/*
 * Checks that AzAuth.session turns the site's JSON replies into a session. It covers a reply
 * wrapped in "data", a reply verified with a token passed in, and the name and token rules that
 * reject a reply.
 */
package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;

/** How the site's replies become a session. */
class AzAuthTest {
    static final String TOKEN = "jeton-du-site-0123456789";

    /**
     * Parses the JSON text and passes the given token, or null to make the session take the token
     * from the reply.
     */
    static AzAuth.Session session(String json, String token) throws IOException {
        return AzAuth.session(JsonParser.parseString(json).getAsJsonObject(), token);
    }

    @Test
    void replyGivesTheNameTokenAndTrustedAvatar() throws Exception {
        // The avatar path is relative, so the expected session resolves it against the site's own
        // https host.
        var wrapped = session("{\"data\":{\"username\":\"Goku\",\"access_token\":\"" + TOKEN + "\",\"avatar_url\":\"/avatars/g.png\"}}", null);
        assertEquals(new AzAuth.Session("Goku", TOKEN, URI.create("https://launcher-site.example/avatars/g.png")), wrapped);
        // When a token is supplied it is kept even though the reply has none, and an avatar hosted
        // elsewhere is dropped to null.
        var verified = session("{\"username\":\"Goku\",\"avatar\":\"https://ailleurs.example/g.png\"}", TOKEN);
        assertEquals(TOKEN, verified.token());
        assertNull(verified.avatar());
        assertEquals("Le compte du site n’a pas de pseudo de jeu compatible.",
                assertThrows(IOException.class, () -> session("{\"username\":\"Go ku\",\"access_token\":\"" + TOKEN + "\"}", null)).getMessage());
        assertThrows(IOException.class, () -> session("{\"username\":\"Goku\"}", null));
        assertThrows(IOException.class, () -> session("{\"username\":\"Goku\",\"access_token\":\"court\"}", null));
    }
}
