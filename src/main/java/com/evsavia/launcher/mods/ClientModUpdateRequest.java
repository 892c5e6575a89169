/*
 * Applies a client mod update that the game staged in mods-latest/. hasReadyRequest decides
 * whether the request counts, and applyIfReady checks it again before acting. It then deletes the
 * jars the request names from mods/, moves every staged jar into mods/ and deletes the request
 * file last. IOExceptions are logged through the LogSink and become a false result instead of
 * propagating.
 */
package com.evsavia.launcher.mods;

import com.evsavia.launcher.util.LogSink;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * The client mod, inside the game, stages its new jar(s) in mods-latest/ and writes
 * mods-latest/update-request.properties before the game closes. The optional "remove" key lists,
 * comma-separated, the jar names in mods/ that the new ones replace.
 */
public class ClientModUpdateRequest {
    private final Path modsDir;
    private final Path stagingDir;
    private final Path requestFile;
    private final LogSink log;
    /**
     * Epoch milliseconds compared with the request file's modified time; a request written 60 000
     * ms before this value is ignored.
     */
    private final long launchedAt;

    public ClientModUpdateRequest(Path gameDir, LogSink log, long launchedAt) {
        this.modsDir = gameDir.resolve("mods");
        this.stagingDir = gameDir.resolve("mods-latest");
        this.requestFile = stagingDir.resolve("update-request.properties");
        this.log = log;
        this.launchedAt = launchedAt;
    }

    /**
     * Only a request written during this run counts, and only with at least one staged jar.
     */
    public boolean hasReadyRequest() {
        try {
            // The short-circuit order matters: when mods-latest/ is missing, isRegularFile is
            // already false, so stagedJars never lists a missing folder and nothing is logged.
            return Files.isRegularFile(requestFile)
                    && Files.getLastModifiedTime(requestFile).toMillis() >= launchedAt
                    && !stagedJars().isEmpty();
        } catch (IOException e) {
            log.log("Client mod update check failed: " + e.getMessage());
            return false;
        }
    }

    public boolean applyIfReady() {
        if (!hasReadyRequest()) return false;
        try {
            Properties request = new Properties();
            try (InputStream in = Files.newInputStream(requestFile)) {
                request.load(in);
            }
            // Only the file name of each entry is used, so nothing outside mods/ is deleted.
            for (String name : request.getProperty("remove", "").split(",")) {
                // Blank entries from a missing key, an empty value or a trailing comma are
                // skipped, and deleteIfExists lets a name that is already gone pass.
                if (!name.isBlank()) Files.deleteIfExists(modsDir.resolve(Path.of(name.trim()).getFileName()));
            }
            Files.createDirectories(modsDir);
            for (Path jar : stagedJars()) {
                // REPLACE_EXISTING lets a staged jar overwrite a jar of the same name that the
                // remove list did not name.
                Files.move(jar, modsDir.resolve(jar.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                log.log("Client mod updated: " + jar.getFileName());
            }
            // Deleted only after every jar has moved, so after a success the next hasReadyRequest
            // call finds no request and returns false.
            Files.delete(requestFile);
            log.log("Client mod update applied.");
            return true;
        } catch (IOException e) {
            log.log("Client mod update failed: " + e.getMessage());
            return false;
        }
    }

    private List<Path> stagedJars() throws IOException {
        try (Stream<Path> stream = Files.list(stagingDir)) {
            return stream.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".jar"))
                    .toList();
        }
    }
}
