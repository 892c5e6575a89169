/*
 * Drives LauncherUpdater.checkAndUpdate against manifests written as files in a temporary folder
 * and checks the log lines it reports, one message per line, through the log::add callback. Each
 * case builds a fresh LauncherConfig whose last two arguments are the manifest address and the
 * running launcher version.
 */
package com.evsavia.launcher.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsavia.launcher.StandIn;
import com.evsavia.launcher.util.LauncherConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherUpdaterTest {
    @TempDir
    Path dir;

    /**
     * Returns every line the updater logged, in order; the tests read index 1, the line after
     * whatever the updater writes first.
     */
    private List<String> check(String manifestUrl, String launcherVersion) {
        List<String> log = new ArrayList<>();
        LauncherConfig config = new LauncherConfig(dir.resolve("app/config/launcher.properties"), dir.resolve("game"), "java", "client", "",
                "", 256, manifestUrl, launcherVersion);
        new LauncherUpdater(config, log::add).checkAndUpdate();
        return log;
    }

    /**
     * Writes the JSON to manifest.json, replacing any earlier one, and returns its file: URI so
     * the updater reads it with no server involved.
     */
    private String manifest(String json) throws Exception {
        return Files.writeString(dir.resolve("manifest.json"), json).toUri().toString();
    }

    @Test
    void sameOrOlderVersionIsUpToDate() throws Exception {
        StandIn.start();
        assertEquals("Launcher is up to date: 1.1.0", check("https://launcher-updates.example/launcher-manifest.json", "1.1.0").get(1));
        // The test expects manifest version "1.2" to count as equal to launcher version "1.2.0",
        // so a shorter version is compared as if padded with zero parts.
        String url = manifest("{\"version\":\"1.2\",\"url\":\"http://localhost:18081/launcher-update.zip\",\"sha256\":\"" + "0".repeat(64) + "\"}");
        assertEquals("Launcher is up to date: 1.2.0", check(url, "1.2.0").get(1));
    }

    @Test
    void newerVersionWithWrongSha256FailsWithoutExiting() throws Exception {
        String zip = Files.writeString(dir.resolve("update.zip"), "not the published zip").toUri().toString();
        // Here 1.10.0 must count as newer than 1.9.9: compared part by part, 10 beats 9, although
        // as plain text "1.10.0" sorts first.
        String url = manifest("{\"version\":\"1.10.0\",\"url\":\"" + zip + "\",\"sha256\":\"" + "0".repeat(64) + "\"}");
        List<String> log = check(url, "1.9.9");
        assertEquals("Launcher update found: 1.10.0", log.get(1));
        String last = log.get(log.size() - 1);
        assertTrue(last.startsWith("Launcher update failed: ") && last.contains("SHA256 mismatch"), last);
    }

    @Test
    void manifestWithoutUrlOrSha256OrOverPlainHttpIsNotTaken() throws Exception {
        assertEquals("Launcher update manifest is incomplete.", check(manifest("{\"version\":\"9.0.0\"}"), "1.0.0").get(1));
        String url = manifest("{\"version\":\"9.0.0\",\"url\":\"" + dir.resolve("update.zip").toUri() + "\"}");
        assertEquals("Launcher update manifest is incomplete.", check(url, "1.0.0").get(1));
        StandIn.start();
        List<String> log = check("http://localhost:18081/launcher-manifest.json", "1.1.0");
        assertEquals("Update source failed: http://localhost:18081/launcher-manifest.json", log.get(0));
        assertEquals("Launcher update check failed: Update manifest must use HTTPS: http://127.0.0.1:8088/launcher-manifest.json", log.get(log.size() - 1));
    }
}
