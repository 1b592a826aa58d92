package dbs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;

import org.junit.jupiter.api.Test;

class ProfileAvatarTest {
    @Test
    void signedInAccountShowsItsSitePicture() throws Exception {
        StandIns.web();
        var session = AzAuth.login("Goku", "kamehameha-2026".toCharArray(), "");
        var avatar = SiteAccountTest.onEdt(ProfileAvatar::new);
        SiteAccountTest.onEdt(() -> { avatar.session(session); return null; });
        // The picture loads in the background, so visibility is polled rather than read once.
        assertTrue(SiteAccountTest.eventually(avatar::isVisible));
        SiteAccountTest.onEdt(() -> { avatar.session(null); return null; });
        assertTrue(!SiteAccountTest.onEdt(avatar::isVisible));
    }

    @Test
    void onlyTheSiteAndDiscordAvatarsAreTrusted() {
        assertEquals(URI.create("https://launcher-site.example/avatars/a.png"), ProfileAvatar.trusted("/avatars/a.png"));
        assertEquals(URI.create("https://cdn.discordapp.com/avatars/1/a.png"), ProfileAvatar.trusted("https://cdn.discordapp.com/avatars/1/a.png"));
        assertNull(ProfileAvatar.trusted("https://cdn.discordapp.com/emojis/a.png"));
        assertNull(ProfileAvatar.trusted("http://launcher-site.example/a.png"));
        assertNull(ProfileAvatar.trusted("https://launcher-site.example:8443/a.png"));
        assertNull(ProfileAvatar.trusted("https://ailleurs.example/a.png"));
        assertNull(ProfileAvatar.trusted(""));
    }
}
