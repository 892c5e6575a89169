/*
 * Unpacks native libraries from a jar into one flat folder, skipping directories and META-INF
 * entries. Copy errors are tolerated only for files that stay in place, and any other failure
 * stops the whole extraction.
 */
package com.evsavia.launcher.launch;

import com.evsavia.launcher.util.LogSink;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Natives {
    private Natives() {}

    static void extract(Path jar, Path out, LogSink log) {
        try {
            Files.createDirectories(out);
            try (InputStream raw = Files.newInputStream(jar); ZipInputStream zip = new ZipInputStream(raw)) {
                ZipEntry e;
                while ((e = zip.getNextEntry()) != null) {
                    if (!e.isDirectory() && !e.getName().startsWith("META-INF/")) {
                        // Only the file name is kept, so same-named entries from different
                        // subfolders overwrite each other, and the last one wins.
                        Path target = out.resolve(Path.of(e.getName()).getFileName().toString());
                        try {
                            Files.copy(zip, target, StandardCopyOption.REPLACE_EXISTING);
                        } catch (Exception copyError) {
                            // A file that cannot be overwritten or deleted is assumed to be in use;
                            // a partial copy can be deleted, so its error is thrown.
                            try {
                                Files.deleteIfExists(target);
                            } catch (Exception ignored) {
                            }
                            if (!Files.exists(target)) {
                                // Rethrowing leaves the entry loop, so the remaining entries are
                                // not extracted.
                                throw copyError;
                            }
                            log.log("Skipped locked native: " + target.getFileName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including opening the jar, is wrapped with the jar path.
            throw new IllegalStateException("Native library extraction failed: " + jar, e);
        }
    }
}
