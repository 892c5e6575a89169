/*
 * Installs a Forge client profile from the installer jar without running it. installClient first
 * checks whether a matching profile already exists; otherwise it downloads the installer, reads
 * its install_profile.json, writes the embedded version JSON as a profile, copies the bundled
 * universal jar into the libraries tree and fetches the remaining libraries. Detection and
 * installation share the gameDir layout of versions/<id>/<id>.json and libraries/<maven path>. The
 * install counts as done only when both the profile JSON and the library jar for forgeVersion
 * exist.
 */
package com.evsavia.launcher.launch;

import com.evsavia.launcher.net.Http;
import com.evsavia.launcher.util.Json;
import com.evsavia.launcher.util.LogSink;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ForgeInstaller {
    private final Path gameDir;
    private final String javaPath;
    private final String forgeVersion;
    private final LogSink log;

    public ForgeInstaller(Path gameDir, String javaPath, String forgeVersion, LogSink log) {
        this.gameDir = gameDir;
        this.javaPath = javaPath;
        this.forgeVersion = forgeVersion;
        this.log = log;
    }

    /**
     * A second call returns after the presence check without downloading anything.
     */
    public void installClient() {
        if (findInstalledForge() != null) {
            log.log("Forge ready.");
            return;
        }
        
        Path installerJar = gameDir.resolve("installers").resolve("forge-" + forgeVersion + "-installer.jar");
        String url = "https://maven.minecraftforge.net/net/minecraftforge/forge/" + forgeVersion + "/forge-" + forgeVersion + "-installer.jar";
        log.log("Preparing Forge...");
        // The installer is saved under installers/ with null in place of a checksum, and is then
        // only read as a zip, never executed.
        Http.download(url, installerJar, null);

        installFromInstallerJar(installerJar);
        // Rechecks with the same test used at the start; if install.path in the installer names a
        // different coordinate than forgeVersion, the library check fails and this throws even
        // though files were written.
        if (findInstalledForge() == null) {
            throw new IllegalStateException("Forge profile was not created in " + gameDir.resolve("versions"));
        }
        log.log("Forge profile ready.");
    }

    private void installFromInstallerJar(Path installerJar) {
        try {
            // The installer jar is scanned twice, once for this JSON and once for the universal
            // jar, and each pass reopens the file.
            Map<String, Object> profile = Json.object(readZipText(installerJar, "install_profile.json"));
            Map<String, Object> install = Json.obj(profile, "install");
            Map<String, Object> versionInfo = Json.obj(profile, "versionInfo");
            // target names the profile folder and file, path is the Maven coordinate of Forge
            // itself, and filePath is the entry name of that jar inside the installer.
            String profileId = Json.str(install, "target");
            String forgeCoordinate = Json.str(install, "path");
            String universalEntry = Json.str(install, "filePath");

            Path versionDir = gameDir.resolve("versions").resolve(profileId);
            Files.createDirectories(versionDir);
            Files.writeString(versionDir.resolve(profileId + ".json"), Json.stringify(versionInfo), StandardCharsets.UTF_8);

            Path universalTarget = gameDir.resolve("libraries").resolve(mavenPath(forgeCoordinate));
            Files.createDirectories(universalTarget.getParent());
            copyZipEntry(installerJar, universalEntry, universalTarget);

            // Runs after the profile and universal jar are in place, so a failed library download
            // still leaves files that findInstalledForge accepts on the next call.
            downloadForgeLibraries(versionInfo);
        } catch (Exception e) {
            throw new IllegalStateException("Forge client install failed", e);
        }
    }

    @SuppressWarnings("unchecked")
    private void downloadForgeLibraries(Map<String, Object> versionInfo) {
        for (Object rawLibrary : Json.arr(versionInfo, "libraries")) {
            Map<String, Object> library = (Map<String, Object>) rawLibrary;
            Object clientReq = library.get("clientreq");
            // Only an explicit false skips a library; a missing clientreq counts as required.
            if (Boolean.FALSE.equals(clientReq)) {
                continue;
            }
            String name = Json.str(library, "name");
            // Forge's own jar was copied from the installer above, so it is not downloaded.
            if (name.startsWith("net.minecraftforge:forge:")) {
                continue;
            }
            Path target = gameDir.resolve("libraries").resolve(mavenPath(name));
            // An existing file is kept as it is, with no size or checksum check.
            if (Files.exists(target)) {
                continue;
            }
            String baseUrl = Json.str(library, "url");
            if (baseUrl.isBlank()) {
                // Libraries without their own repository URL are fetched from the default library
                // host.
                baseUrl = "https://libraries.minecraft.net/";
            }
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/";
            }
            Http.download(baseUrl + mavenPath(name).replace("\\", "/"), target, null);
        }
    }

    /**
     * Streams the entries in order and returns the first whose name matches exactly; the match is
     * case-sensitive.
     */
    private String readZipText(Path zip, String name) throws Exception {
        try (InputStream raw = Files.newInputStream(zip); ZipInputStream in = new ZipInputStream(raw)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (name.equals(entry.getName())) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        throw new IllegalStateException("Missing " + name + " in " + zip);
    }

    private void copyZipEntry(Path zip, String name, Path target) throws Exception {
        try (InputStream raw = Files.newInputStream(zip); ZipInputStream in = new ZipInputStream(raw)) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (name.equals(entry.getName())) {
                    // Copies only the current entry's bytes, because ZipInputStream stops each
                    // read at the entry boundary.
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    return;
                }
            }
        }
        throw new IllegalStateException("Missing " + name + " in " + zip);
    }

    /**
     * Returns the first versions subfolder whose name contains forge in any case and also contains
     * 1.8.9, and that hasRequiredForgeFiles accepts; Files.list gives no fixed order, so with
     * several candidates the pick may vary.
     */
    private String findInstalledForge() {
        Path versions = gameDir.resolve("versions");
        if (!Files.isDirectory(versions)) return null;
        try (var list = Files.list(versions)) {
            return list
                .filter(Files::isDirectory)
                .map(p -> p.getFileName().toString())
                .filter(name -> name.toLowerCase(Locale.ROOT).contains("forge") && name.contains("1.8.9"))
                .filter(this::hasRequiredForgeFiles)
                .findFirst().orElse(null);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to scan Forge profiles", e);
        }
    }

    private boolean hasRequiredForgeFiles(String profile) {
        Path json = gameDir.resolve("versions").resolve(profile).resolve(profile + ".json");
        // The library checked is always the one for the configured forgeVersion, whatever profile
        // folder is being tested.
        Path library = gameDir.resolve("libraries").resolve(mavenPath("net.minecraftforge:forge:" + forgeVersion));
        return Files.exists(json) && Files.exists(library);
    }

    /**
     * Turns group:artifact:version into the Maven repository layout, so a.b:c:1.0 becomes
     * a/b/c/1.0/c-1.0.jar; any fourth part is dropped, and fewer than three parts throw.
     */
    private String mavenPath(String coordinate) {
        String[] parts = coordinate.split(":");
        if (parts.length < 3) {
            throw new IllegalArgumentException("Invalid Maven coordinate: " + coordinate);
        }
        return parts[0].replace('.', '/') + '/' + parts[1] + '/' + parts[2] + '/' + parts[1] + '-' + parts[2] + ".jar";
    }
}
