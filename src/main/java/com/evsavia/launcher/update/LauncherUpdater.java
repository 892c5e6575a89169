/*
 * Checks a remote or file-based manifest for a newer launcher build and, when one exists, replaces
 * the installed launcher through a PowerShell script. checkAndUpdate drives the flow:
 * fetchManifest takes the first candidate URL that answers, and compareVersion decides whether the
 * advertised version is newer. downloadAndApply then downloads and hash-checks the zip, extracts
 * it into a temp folder, writes the apply script and exits the JVM so the script can overwrite the
 * install. Every failure ends as a log line rather than an exception thrown to the caller.
 */
package com.evsavia.launcher.update;

import com.evsavia.launcher.net.Http;
import com.evsavia.launcher.util.Json;
import com.evsavia.launcher.util.LauncherConfig;
import com.evsavia.launcher.util.LogSink;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class LauncherUpdater
{
    private final LauncherConfig config;
    private final LogSink log;

    public LauncherUpdater(LauncherConfig config, LogSink log)
    {
        this.config = config;
        this.log = log;
    }

    public void checkInBackground()
    {
        // A blank configured URL disables the background check entirely, even though
        // manifestCandidates would still supply fixed addresses.
        if (config.launcherUpdateManifestUrl() == null || config.launcherUpdateManifestUrl().isBlank())
        {
            log.log("Launcher update check is disabled.");
            return;
        }

        Thread thread = new Thread(this::checkAndUpdate, "launcher-update-check");
        // A daemon thread does not keep the JVM alive, so closing the launcher mid-check is never
        // held up by this thread.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Every exception, including network, JSON and version-parse failures, is caught and logged
     * here, so callers never see one.
     */
    public void checkAndUpdate()
    {
        try
        {
            ManifestResult resolved = fetchManifest();
            var manifest = resolved.manifest();
            String latestVersion = Json.str(manifest, "version");
            String updateUrl = normalizeUrl(Json.str(manifest, "url"));
            if (isLocalManifest(resolved.url()) && updateUrl.contains("launcher-updates.example:8088"))
            {
                updateUrl = updateUrl.replace("launcher-updates.example:8088", "127.0.0.1:8088");
            }
            String expectedSha256 = Json.str(manifest, "sha256");

            // All three fields are required; with any one blank the method returns without
            // downloading.
            if (latestVersion.isBlank() || updateUrl.isBlank() || expectedSha256.isBlank())
            {
                log.log("Launcher update manifest is incomplete.");
                return;
            }

            // Only a strictly greater version updates; an equal or older one, e.g. manifest 1.2.0
            // against installed 1.2, returns early.
            if (compareVersion(latestVersion, config.launcherVersion()) <= 0)
            {
                log.log("Launcher is up to date: " + config.launcherVersion());
                return;
            }

            log.log("Launcher update found: " + latestVersion);
            downloadAndApply(latestVersion, updateUrl, expectedSha256);
        }
        catch (Exception e)
        {
            log.log("Launcher update check failed: " + e.getMessage());
        }
    }

    private ManifestResult fetchManifest()
    {
        Exception last = null;
        // Candidates are tried in order and the first that passes the scheme check and returns
        // JSON wins; each failure is logged and kept so the final exception carries the last
        // error.
        for (String candidate : manifestCandidates())
        {
            try
            {
                candidate = normalizeUrl(candidate);
                // The manifest's sha256 vouches for the update, so the manifest itself must come
                // over HTTPS or from a local file.
                if (!candidate.startsWith("https://") && !candidate.startsWith("file:"))
                {
                    throw new IllegalStateException("Update manifest must use HTTPS: " + candidate);
                }
                log.log("Checking launcher updates: " + candidate);
                return new ManifestResult(candidate, Http.getJson(candidate));
            }
            catch (Exception e)
            {
                last = e;
                log.log("Update source failed: " + normalizeUrl(candidate));
            }
        }
        // last is null only if the loop never ran; otherwise the last failure's message is
        // surfaced with that failure as the cause.
        throw new IllegalStateException(last == null ? "No update URL configured." : last.getMessage(), last);
    }

    private void downloadAndApply(String version, String updateUrl, String expectedSha256)
    {
        try
        {
            Path currentAppDir = findCurrentAppDir();
            // The version is sanitized before becoming part of a folder name, e.g. 2.1 beta/x
            // yields mosupd-2.1_beta_x, so manifest text cannot add path segments.
            Path updateDir = Path.of(System.getProperty("java.io.tmpdir"), "mosupd-" + sanitize(version)).toAbsolutePath().normalize();
            Path zip = updateDir.resolve("mOS-Launcher-Windows.zip");
            Path extractDir = updateDir.resolve("extracted");

            // Clearing the folder first discards any zip, extraction or script left by an earlier
            // attempt at the same version.
            deleteRecursive(updateDir);
            Files.createDirectories(updateDir);

            log.log("Downloading launcher update: " + updateUrl);
            Http.download(updateUrl, zip, null);

            if (expectedSha256 != null && !expectedSha256.isBlank())
            {
                // The hash is compared before extraction, so nothing from a mismatched download is
                // unpacked; equalsIgnoreCase accepts either hex case.
                String actual = Http.sha256(zip);
                if (!actual.equalsIgnoreCase(expectedSha256))
                {
                    throw new IllegalStateException("Launcher update SHA256 mismatch");
                }
            }

            deleteRecursive(extractDir);
            Files.createDirectories(extractDir);
            extractZip(zip, extractDir);

            Path updatedAppDir = findUpdatedApp(extractDir);
            if (updatedAppDir == null) throw new IllegalStateException("Updated app image not found in zip");

            Path script = updateDir.resolve("apply-update.ps1");
            writeApplyScript(script, currentAppDir, updatedAppDir, updateDir);

            log.log("Applying launcher update...");
            // The script is started without waiting on it; the JVM exits right after, and the
            // script's two-second sleep gives it time to do so before files in the install are
            // overwritten.
            new ProcessBuilder(
                    "powershell.exe",
                    "-NoProfile",
                    "-ExecutionPolicy",
                    "Bypass",
                    "-WindowStyle",
                    "Hidden",
                    "-File",
                    script.toAbsolutePath().toString()
            ).start();

            // Nothing after this runs on success; the catch handles only failures up to and
            // including starting the script.
            System.exit(0);
        }
        catch (Exception e)
        {
            log.log("Launcher update failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /**
     * Picks the install root to overwrite: the nearest of sourcePath and its ancestors that holds
     * mOS Launcher.exe, moving one level up when that folder is named app and its parent also
     * holds the exe.
     */
    private Path findCurrentAppDir()
    {
        List<Path> candidates = new ArrayList<>();

        Path cur = config.sourcePath().toAbsolutePath().normalize();
        // At most six entries: sourcePath itself plus up to five parents, stopping early at the
        // filesystem root.
        for (int i = 0; i < 6 && cur != null; i++, cur = cur.getParent())
        {
            candidates.add(cur);
        }

        for (Path candidate : candidates)
        {
            if (Files.isDirectory(candidate) && Files.isRegularFile(candidate.resolve("mOS Launcher.exe")))
            {
                Path parent = candidate.getParent();
                if ("app".equalsIgnoreCase(candidate.getFileName().toString())
                        && parent != null
                        && Files.isRegularFile(parent.resolve("mOS Launcher.exe")))
                {
                    return parent;
                }
                return candidate;
            }
        }

        // With no exe found on that chain, the folder three levels above sourcePath is used, and
        // failing that the working directory.
        Path sourceParent = config.sourcePath().getParent();
        if (sourceParent != null &&
                sourceParent.getParent() != null &&
                sourceParent.getParent().getParent() != null)
        {
            return sourceParent.getParent().getParent();
        }

        return Path.of(".").toAbsolutePath().normalize();
    }

    /**
     * Returns the parent folder of the first mOS Launcher.exe in walk order, which is not
     * necessarily the shallowest match.
     */
    private Path findUpdatedApp(Path extractDir) throws Exception
    {
        try (var s = Files.walk(extractDir))
        {
            return s.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().equalsIgnoreCase("mOS Launcher.exe"))
                    .map(Path::getParent)
                    .findFirst()
                    .orElse(null);
        }
    }

    private void writeApplyScript(Path script, Path targetDir, Path sourceDir, Path updateDir) throws Exception
    {
        Path applyLog = updateDir.resolve("apply-update.log");
        // Paths are embedded as double-quoted PowerShell strings via psEscape. The script checks
        // the new exe, copies the jar and selected app entries into target\app and the config
        // folder, exe and helper scripts into target. It then starts the installed exe, writes any
        // error message to $log, and finally waits and removes updateDir.
        String text = ""
                + "$ErrorActionPreference = \"Stop\"\r\n"
                + "$source = \"" + psEscape(sourceDir.toAbsolutePath()) + "\"\r\n"
                + "$target = \"" + psEscape(targetDir.toAbsolutePath()) + "\"\r\n"
                + "$updateDir = \"" + psEscape(updateDir.toAbsolutePath()) + "\"\r\n"
                + "$log = \"" + psEscape(applyLog.toAbsolutePath()) + "\"\r\n"
                + "Start-Sleep -Seconds 2\r\n"
                + "try {\r\n"
                + "  if (!(Test-Path -LiteralPath (Join-Path $source \"mOS Launcher.exe\") -PathType Leaf)) { throw \"Updated app image is missing mOS Launcher.exe: $source\" }\r\n"
                + "  New-Item -ItemType Directory -Force -Path $target | Out-Null\r\n"
                + "  $targetApp = Join-Path $target \"app\"\r\n"
                + "  New-Item -ItemType Directory -Force -Path $targetApp | Out-Null\r\n"
                + "  Copy-Item -LiteralPath (Join-Path $source \"app\\ncl-launcher.jar\") -Destination $targetApp -Force\r\n"
                + "  foreach ($name in @(\"config\", \".jpackage.xml\", \"mOS Launcher.cfg\")) {\r\n"
                + "    $item = Join-Path (Join-Path $source \"app\") $name\r\n"
                + "    if (Test-Path -LiteralPath $item) { Copy-Item -LiteralPath $item -Destination $targetApp -Recurse -Force }\r\n"
                + "  }\r\n"
                + "  $sourceConfig = Join-Path $source \"config\"\r\n"
                + "  if (Test-Path -LiteralPath $sourceConfig) { Copy-Item -LiteralPath $sourceConfig -Destination $target -Recurse -Force }\r\n"
                + "  Copy-Item -LiteralPath (Join-Path $source \"mOS Launcher.exe\") -Destination $target -Force\r\n"
                + "  foreach ($name in @(\"Create Desktop Shortcut.cmd\", \"Install mOS Launcher.cmd\", \"Install mOS Launcher.ps1\")) {\r\n"
                + "    $item = Join-Path $source $name\r\n"
                + "    if (Test-Path -LiteralPath $item) { Copy-Item -LiteralPath $item -Destination $target -Force }\r\n"
                + "  }\r\n"
                + "  $exe = Join-Path $target \"mOS Launcher.exe\"\r\n"
                + "  if (!(Test-Path -LiteralPath $exe -PathType Leaf)) { throw \"Installed launcher exe was not found: $exe\" }\r\n"
                + "  Start-Process -FilePath $exe -WorkingDirectory $target\r\n"
                + "} catch {\r\n"
                + "  $_.Exception.Message | Set-Content -Encoding UTF8 -Path $log\r\n"
                + "} finally {\r\n"
                + "  Start-Sleep -Seconds 2\r\n"
                + "  Remove-Item -LiteralPath $updateDir -Recurse -Force -ErrorAction SilentlyContinue\r\n"
                + "}\r\n";
        // TRUNCATE_EXISTING makes a rewrite replace any older script content entirely.
        Files.writeString(script, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * The backtick is doubled first so the escapes added for quotes and dollars are not escaped
     * again; e.g. C:\a$b becomes C:\a`$b, which PowerShell reads literally inside double quotes.
     */
    private String psEscape(Path path)
    {
        return path.toString()
                .replace("`", "``")
                .replace("\"", "`\"")
                .replace("$", "`$");
    }

    private void extractZip(Path zip, Path out) throws Exception
    {
        try (InputStream is = Files.newInputStream(zip); ZipInputStream zis = new ZipInputStream(is))
        {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null)
            {
                if (shouldSkipUpdateEntry(e.getName())) continue;

                Path target = out.resolve(e.getName()).normalize();
                // Normalization folds .. segments, so an entry resolving outside extractDir aborts
                // the update before any script is written.
                if (!target.startsWith(out)) throw new IllegalStateException("Unsafe zip entry: " + e.getName());

                if (e.isDirectory())
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.createDirectories(target.getParent());
                    Files.copy(zis, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private boolean shouldSkipUpdateEntry(String entryName)
    {
        // 최상위 폴더 바로 아래의 runtime/ 항목은 압축 해제하지 않습니다.
        String normalized = entryName.replace('\\', '/');
        int slash = normalized.indexOf('/');
        // Only the first path segment is stripped: pkg/runtime/bin/java.exe gives
        // runtime/bin/java.exe and is skipped, while a top-level runtime/x gives x and is kept, as
        // is pkg/app/runtime/x.
        String relative = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return relative.startsWith("runtime/");
    }

    private void deleteRecursive(Path path) throws Exception
    {
        if (!Files.exists(path)) return;
        try (var s = Files.walk(path))
        {
            // Sorting by descending segment count deletes contents before their folders, e.g.
            // d/sub/f (3) before d/sub (2) before d (1), since a folder can only be deleted once
            // it is empty.
            List<Path> paths = s.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList();
            for (Path p : paths) Files.deleteIfExists(p);
        }
    }

    private int compareVersion(String a, String b)
    {
        // Parts compare numerically, so 1.10 is newer than 1.9, and a missing part counts as 0, so
        // 1.2 equals 1.2.0.
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int max = Math.max(pa.length, pb.length);
        for (int i = 0; i < max; i++)
        {
            int ai = i < pa.length ? parsePart(pa[i]) : 0;
            int bi = i < pb.length ? parsePart(pb[i]) : 0;
            if (ai != bi) return Integer.compare(ai, bi);
        }
        return 0;
    }

    private int parsePart(String s)
    {
        // Non-digits are stripped, so 3-beta2 reads as 32 and rc reads as 0; a digit run too large
        // for int makes parseInt throw, which checkAndUpdate logs as a failed check.
        s = s.replaceAll("[^0-9]", "");
        if (s.isBlank()) return 0;
        return Integer.parseInt(s);
    }

    private String normalizeUrl(String value)
    {
        if (value == null) return "";
        value = value.trim();
        if (value.isBlank()) return "";
        if (!(value.startsWith("http://") || value.startsWith("https://") || value.startsWith("file:")))
        {
            return "http://" + value;
        }
        return value;
    }

    private String sanitize(String value)
    {
        return value.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private List<String> manifestCandidates()
    {
        List<String> candidates = new ArrayList<>();
        // The configured URL, when set, is tried first, followed by the fixed fallback addresses
        // in this order.
        String configured = config.launcherUpdateManifestUrl();
        if (configured != null && !configured.isBlank())
        {
            candidates.add(configured);
        }
        candidates.add("http://launcher-updates.example:8088/launcher-manifest.json");
        candidates.add("http://127.0.0.1:8088/manifest.json");
        candidates.add("http://127.0.0.1:8088/launcher-manifest.json");
        return candidates;
    }

    private boolean isLocalManifest(String manifestUrl)
    {
        // Plain substring match, so only port 8088 on either loopback spelling counts as local.
        return manifestUrl.contains("127.0.0.1:8088") || manifestUrl.contains("localhost:8088");
    }

    /**
     * Keeps the URL that answered alongside the parsed manifest, which checkAndUpdate needs for
     * the loopback host rewrite.
     */
    private record ManifestResult(String url, Map<String, Object> manifest)
    {
    }
}
