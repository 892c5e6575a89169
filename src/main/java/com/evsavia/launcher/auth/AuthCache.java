/*
 * Stores a login session's refresh token, profile name and uuid in a properties file at the given
 * path, and reads back only the refresh token.
 */
package com.evsavia.launcher.auth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class AuthCache {
    private final Path path;

    public AuthCache(Path path) {
        this.path = path;
    }

    /**
     * Returns an empty string when the file is missing or cannot be read, so callers check for an
     * empty result instead of catching errors.
     */
    public String loadRefreshToken() {
        if (!Files.exists(path)) return "";
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(path)) {
            properties.load(in);
            return properties.getProperty("refreshToken", "");
        } catch (IOException ignored) {
            return "";
        }
    }

    public void save(MinecraftAuth.Session session) {
        // A null or blank refresh token skips the write, leaving any earlier file as it was.
        if (session.refreshToken() == null || session.refreshToken().isBlank()) return;
        try {
            // Parent directories are created first; newOutputStream then truncates and replaces
            // any existing file.
            Files.createDirectories(path.getParent());
            Properties properties = new Properties();
            properties.setProperty("refreshToken", session.refreshToken());
            properties.setProperty("profileName", session.profileName());
            properties.setProperty("uuid", session.uuid());
            try (OutputStream out = Files.newOutputStream(path)) {
                properties.store(out, "NCL Launcher session. Keep this file private.");
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to save login session: " + path, e);
        }
    }
}
