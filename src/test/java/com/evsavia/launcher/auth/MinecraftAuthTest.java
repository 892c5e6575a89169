/*
 * Signs in through MinecraftAuth against the local services started by StandIn. A LogSink plays
 * the user: it approves the device code it sees in the log. The test then checks the profile,
 * saves and reloads the refresh token through AuthCache, and refreshes with it. It also checks
 * that a used refresh token is refused and that an error from the sign-in service reaches the
 * caller.
 */
package com.evsavia.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsavia.launcher.StandIn;
import com.evsavia.launcher.util.LogSink;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MinecraftAuthTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void startStandIn() throws Exception {
        StandIn.start();
    }

    /** Approves the device code shown in the log, as the user does in the browser. */
    private static final LogSink APPROVING_USER = line -> {
        Matcher code = Pattern.compile("Code copied: (\\w+)").matcher(line);
        if (!code.find()) return;
        try (InputStream page = new URL("http://localhost:18081/devicelogin?code=" + code.group(1) + "&name=Tester_1").openStream()) {
            page.readAllBytes();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    };

    @Test
    void deviceLoginThenRefreshSignsTheApprovedProfileIn() {
        MinecraftAuth.Session session = new MinecraftAuth("client-1", APPROVING_USER).login();
        assertEquals("Tester_1", session.profileName());
        assertFalse(session.accessToken().isBlank());
        // A 32-character uuid, with no hyphens, is expected.
        assertEquals(32, session.uuid().length());

        AuthCache cache = new AuthCache(dir.resolve("config/session.properties"));
        cache.save(session);
        assertEquals(session.refreshToken(), cache.loadRefreshToken());

        MinecraftAuth.Session refreshed = new MinecraftAuth("client-1", line -> {}).refresh(cache.loadRefreshToken());
        assertEquals("Tester_1", refreshed.profileName());
        assertEquals(session.uuid(), refreshed.uuid());
        // A refresh must return a new refresh token, and the next assertion shows the old one is
        // then refused with invalid_grant.
        assertNotEquals(session.refreshToken(), refreshed.refreshToken());

        IllegalStateException reused = assertThrows(IllegalStateException.class,
                () -> new MinecraftAuth("client-1", line -> {}).refresh(session.refreshToken()));
        assertTrue(reused.getMessage().contains("invalid_grant"), reused.getMessage());
    }

    @Test
    void microsoftErrorReachesTheCaller() {
        // An empty client id makes login fail, and the service's error code must appear in the
        // exception message.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> new MinecraftAuth("", line -> {}).login());
        assertTrue(e.getMessage().contains("AADSTS900144"), e.getMessage());
    }
}
