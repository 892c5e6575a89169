/*
 * Checks ClientModUpdateRequest against a temporary game folder with real files. One test covers a
 * full update, with one jar removed, one added and an unrelated jar kept. Two others cover
 * requests that must not count: one written before the launch time and one with no staged jar.
 */
package com.evsavia.launcher.mods;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientModUpdateRequestTest {
    @TempDir
    Path game;

    /**
     * Writes the request file into mods-latest/, creating the folder first, and returns its path
     * so a test can change its timestamp.
     */
    private Path stage(String request) throws Exception {
        Files.createDirectories(game.resolve("mods-latest"));
        return Files.writeString(game.resolve("mods-latest/update-request.properties"), request);
    }

    @Test
    void readyRequestReplacesTheOldJar() throws Exception {
        // The launch time is set 1 s in the past, so the file written next has a modified time no
        // earlier than it, even on coarse file-time resolution.
        long launchedAt = System.currentTimeMillis() - 1000;
        Files.createDirectories(game.resolve("mods"));
        Files.writeString(game.resolve("mods/client-1.0.jar"), "old");
        Files.writeString(game.resolve("mods/other.jar"), "keep");
        stage("remove=client-1.0.jar\n");
        Files.writeString(game.resolve("mods-latest/client-1.1.jar"), "new");

        ClientModUpdateRequest request = new ClientModUpdateRequest(game, line -> {}, launchedAt);
        assertTrue(request.hasReadyRequest());
        assertTrue(request.applyIfReady());
        assertFalse(Files.exists(game.resolve("mods/client-1.0.jar")));
        assertEquals("new", Files.readString(game.resolve("mods/client-1.1.jar")));
        assertEquals("keep", Files.readString(game.resolve("mods/other.jar")));
        assertFalse(Files.exists(game.resolve("mods-latest/update-request.properties")));
        // After applying, the request file is gone, so the same instance no longer reports a ready
        // request.
        assertFalse(request.hasReadyRequest());
    }

    @Test
    void requestOlderThanTheLaunchIsNotReady() throws Exception {
        long launchedAt = System.currentTimeMillis();
        Path file = stage("");
        Files.writeString(game.resolve("mods-latest/client-1.1.jar"), "new");
        // The request is dated 60 s before the launch, so the time check alone rejects it even
        // though a jar is staged.
        Files.setLastModifiedTime(file, FileTime.fromMillis(launchedAt - 60_000));
        ClientModUpdateRequest request = new ClientModUpdateRequest(game, line -> {}, launchedAt);
        assertFalse(request.hasReadyRequest());
        assertFalse(request.applyIfReady());
        // A refused request leaves the staged jar where it is.
        assertTrue(Files.exists(game.resolve("mods-latest/client-1.1.jar")));
    }

    @Test
    void requestWithoutStagedJarIsNotReady() throws Exception {
        long launchedAt = System.currentTimeMillis() - 1000;
        // The request is fresh, but mods-latest/ holds only the properties file and no jar.
        stage("");
        assertFalse(new ClientModUpdateRequest(game, line -> {}, launchedAt).hasReadyRequest());
    }
}
