/*
 * Reads launcher.properties into an immutable record of launcher settings, using a default for
 * every missing key. The file beside the running code is preferred, and the working directory is
 * the fallback. withJavaPath is the only copy-with-change helper.
 */
package com.evsavia.launcher.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings from config/launcher.properties. The keys are the component names; sourcePath is the
 * absolute path of the file, and its folder's parent is the app folder.
 */
public record LauncherConfig(Path sourcePath,
                             Path gameDir,
                             String javaPath,
                             String clientId,
                             String java8RuntimeUrl,
                             String forgeVersion,
                             int memoryMb,
                             String launcherUpdateManifestUrl,
                             String launcherVersion) {

    /**
     * An install keeps config/ beside the running jar (<install>/app/config); otherwise config/
     * under the working directory is read. A relative gameDir resolves against the app folder.
     */
    public static LauncherConfig loadDefault() {
        Path source = Path.of("config", "launcher.properties");
        try {
            // When the code runs from a jar, this is the jar's own path, and
            // resolveSibling("config") looks for config/ next to it.
            Path code = Path.of(LauncherConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            Path besideJar = code.resolveSibling("config").resolve("launcher.properties");
            if (Files.isRegularFile(besideJar)) source = besideJar;
        } catch (Exception ignored) {
        }
        // The path is made absolute so the two getParent calls below cannot return null; for
        // example, /work/config/launcher.properties gives the app folder /work.
        source = source.toAbsolutePath().normalize();
        Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read launcher config: " + source, e);
        }
        Path appDir = source.getParent().getParent();
        return new LauncherConfig(
                source,
                appDir.resolve(value(p, "gameDir", "game")).normalize(),
                value(p, "javaPath", "java"),
                value(p, "clientId", ""),
                value(p, "java8RuntimeUrl", ""),
                value(p, "forgeVersion", ""),
                Integer.parseInt(value(p, "memoryMb", "2048")),
                value(p, "launcherUpdateManifestUrl", ""),
                value(p, "launcherVersion", "0"));
    }

    public LauncherConfig withJavaPath(String javaPath) {
        return new LauncherConfig(sourcePath, gameDir, javaPath, clientId, java8RuntimeUrl, forgeVersion, memoryMb,
                launcherUpdateManifestUrl, launcherVersion);
    }

    private static String value(Properties p, String key, String fallback) {
        // Trimming removes the trailing spaces that Properties keeps in values.
        return p.getProperty(key, fallback).trim();
    }
}
