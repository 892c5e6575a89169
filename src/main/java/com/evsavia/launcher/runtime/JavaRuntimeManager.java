/*
 * Locates or provisions a Java 8 runtime under the application directory and returns the absolute
 * path of its java.exe. The constructor derives the application directory from the source path.
 * ensureJava8 searches runtime/java8 with findJavaExe first. Only when nothing is found does it
 * download the configured zip, unpack it with extractZip and search again, so a populated folder
 * never triggers a download.
 */
package com.evsavia.launcher.runtime;

import com.evsavia.launcher.net.Http;
import com.evsavia.launcher.util.LogSink;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JavaRuntimeManager
{
    private final Path appDir;
    private final String java8RuntimeUrl;
    private final LogSink log;

    public JavaRuntimeManager(Path sourcePath, String java8RuntimeUrl, LogSink log)
    {
        // The application directory is the grandparent of sourcePath; a path with fewer than two
        // parents makes getParent return null and the constructor throws NullPointerException.
        this.appDir = sourcePath.getParent().getParent();
        this.java8RuntimeUrl = java8RuntimeUrl;
        this.log = log;
    }

    public String ensureJava8()
    {
        Path jre8 = appDir.resolve("runtime").resolve("java8");
        Path java = findJavaExe(jre8);
        if (java != null)
        {
            log.log("Using bundled Java 8.");
            return java.toAbsolutePath().toString();
        }

        // Reached only when no runtime is already installed, so a missing URL is fatal only on
        // machines that need the download.
        if (java8RuntimeUrl == null || java8RuntimeUrl.isBlank())
        {
            throw new IllegalStateException("java8RuntimeUrl is empty. Cannot download Java 8 runtime.");
        }

        try
        {
            Files.createDirectories(jre8);
            Path zip = appDir.resolve("runtime").resolve("java8.zip");
            log.log("Downloading Java 8 runtime...");
            Http.download(java8RuntimeUrl, zip, null);
            log.log("Extracting Java 8 runtime...");
            extractZip(zip, jre8);
            // Searching again after extraction lets the archive place bin/java.exe under any
            // top-level folder.
            java = findJavaExe(jre8);
            if (java == null) throw new IllegalStateException("Downloaded Java 8 runtime does not contain bin/java.exe");
            log.log("Java 8 runtime ready.");
            return java.toAbsolutePath().toString();
        }
        catch (Exception e)
        {
            // Every failure in the download branch, including the missing-executable check above,
            // reaches the caller as this one exception type with the original as its cause.
            throw new IllegalStateException("Failed to prepare Java 8 runtime", e);
        }
    }

    private Path findJavaExe(Path dir)
    {
        // A missing folder, like any walk error below, yields null, which ensureJava8 treats as
        // not installed.
        if (!Files.isDirectory(dir)) return null;
        try (var walk = Files.walk(dir))
        {
            // Only a file named java.exe (case ignored) directly inside a folder named bin
            // qualifies; among several, the fewest path segments wins, e.g. java8/jre/bin/java.exe
            // (4) beats java8/jre/lib/x/bin/java.exe (6).
            return walk
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase("java.exe"))
                    .filter(p -> p.getParent() != null && p.getParent().getFileName().toString().equalsIgnoreCase("bin"))
                    .min(Comparator.comparingInt(Path::getNameCount))
                    .orElse(null);
        }
        catch (Exception ignored)
        {
            return null;
        }
    }

    private void extractZip(Path zip, Path out) throws Exception
    {
        try (InputStream is = Files.newInputStream(zip); ZipInputStream zis = new ZipInputStream(is))
        {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null)
            {
                // Normalizing folds away .. segments, so an entry such as ../other.txt resolves
                // outside out and aborts the whole extraction.
                Path target = out.resolve(e.getName()).normalize();
                if (!target.startsWith(out)) throw new IllegalStateException("Unsafe zip entry: " + e.getName());
                if (e.isDirectory())
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.createDirectories(target.getParent());
                    // Files.copy reads only the current entry's bytes from zis, and
                    // REPLACE_EXISTING lets a re-run overwrite files left by an earlier partial
                    // extraction.
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
