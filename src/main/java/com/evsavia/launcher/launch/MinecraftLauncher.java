/*
 * Starts the game as a separate Java process. A version JSON supplies the main class, library list
 * and argument template; for Forge it is the profile merged with the vanilla profile it inherits
 * from. These become a classpath string and a placeholder-filled argument list, and launchResolved
 * assembles the java command and starts it in the game folder. A daemon thread then relays the
 * process output to the log and reports the exit code, so the launch methods return as soon as the
 * process has started.
 */
package com.evsavia.launcher.launch;

import com.evsavia.launcher.auth.MinecraftAuth;
import com.evsavia.launcher.net.Http;
import com.evsavia.launcher.util.Json;
import com.evsavia.launcher.util.LauncherConfig;
import com.evsavia.launcher.util.LogSink;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class MinecraftLauncher {
    /**
     * Called once, on the output thread, with the process exit code.
     */
    public interface ExitListener {
        void onExit(int exitCode);
    }

    private final LauncherConfig config;
    private final LogSink log;

    public MinecraftLauncher(LauncherConfig config, LogSink log) {
        this.config = config;
        this.log = log;
    }

    public void launch(String versionId, MinecraftAuth.Session session) {
        // No exit listener is passed, so the exit code reaches only the log.
        launchResolved(versionId, readVersion(versionId), session, null);
    }

    public void launchForge189(MinecraftAuth.Session session) {
        launchForge189(session, null);
    }

    public void launchForge189(MinecraftAuth.Session session, ExitListener exitListener) {
        // The vanilla 1.8.9 install runs first because the Forge profile inherits from it and the
        // classpath and natives reuse its files.
        new MinecraftInstaller(config.gameDir(), log).installVersion("1.8.9");
        // Picks a folder by name alone; unlike ForgeInstaller it does not check that the profile
        // files exist.
        String forgeVersionId = findForge189();
        if (forgeVersionId == null) {
            throw new IllegalStateException("Forge 1.8.9 profile was not found.");
        }
        log.log("Forge profile detected: " + forgeVersionId);
        Map<String, Object> forge = readVersion(forgeVersionId);
        // A profile without inheritsFrom makes readVersion throw on the blank id.
        String baseId = Json.str(forge, "inheritsFrom");
        Map<String, Object> base = readVersion(baseId);
        launchResolved(forgeVersionId, merge(base, forge), session, exitListener);
    }

    private void launchResolved(String versionId, Map<String, Object> json, MinecraftAuth.Session session, ExitListener exitListener) {
        try {
            Path gameDir = config.gameDir();
            Files.createDirectories(gameDir);
            String mainClass = Json.str(json, "mainClass");
            String cp = classpath(versionId, json);
            List<String> args = minecraftArgs(versionId, json, session);
            List<String> cmd = new ArrayList<>();
            cmd.add(config.javaPath());
            cmd.add("-Xmx" + config.memoryMb() + "M");
            // Natives are always taken from natives/1.8.9, where MinecraftInstaller extracts them.
            cmd.add("-Djava.library.path=" + gameDir.resolve("natives").resolve("1.8.9").toAbsolutePath());
            cmd.add("-Dncl.launcher=true");
            cmd.add("-Dnclclient.verified=true");
            cmd.add("-cp");
            cmd.add(cp);
            cmd.add(mainClass);
            cmd.addAll(args);
            log.log("Launching Minecraft: " + versionId);
            // Stderr is merged into stdout so the single reader thread drains both; an unread pipe
            // could stall the game once its buffer fills.
            Process process = new ProcessBuilder(cmd).directory(gameDir.toFile()).redirectErrorStream(true).start();
            Thread output = new Thread(() -> streamOutput(process, exitListener), "minecraft-output");
            // As a daemon, the relay thread does not keep the launcher JVM alive on its own.
            output.setDaemon(true);
            output.start();
        } catch (Exception e) {
            throw new IllegalStateException("Minecraft launch failed", e);
        }
    }

    private void streamOutput(Process process, ExitListener exitListener) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            // The loop ends when the game closes its output, normally at exit; waitFor then
            // collects the code.
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) {
                    log.log("[mc] " + line);
                }
            }
            int code = process.waitFor();
            log.log("Minecraft exited with code " + code);
            if (code != 0) {
                log.log("Open config/launcher.log for the captured output.");
            }
            // If reading or waiting throws, the listener is never called.
            if (exitListener != null) {
                exitListener.onExit(code);
            }
        } catch (Exception e) {
            log.log("Minecraft output stream failed: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    private String classpath(String versionId, Map<String, Object> json) {
        List<String> cp = new ArrayList<>();
        for (Object raw : Json.arr(json, "libraries")) {
            Map<String, Object> library = (Map<String, Object>) raw;
            // Libraries whose rules exclude Windows are left off the classpath, matching what
            // MinecraftInstaller downloads.
            if (!Rules.allowed(Json.arr(library, "rules"))) continue;
            Map<String, Object> artifact = Json.obj(Json.obj(library, "downloads"), "artifact");
            String path = Json.str(artifact, "path");
            if (!path.isBlank()) {
                cp.add(config.gameDir().resolve("libraries").resolve(path).toAbsolutePath().toString());
            } else {
                // Entries without downloads.artifact.path are located by their name read as a
                // Maven coordinate, the layout ForgeInstaller downloads into.
                cp.add(config.gameDir().resolve("libraries").resolve(mavenPath(Json.str(library, "name"))).toAbsolutePath().toString());
            }
        }
        Path client = config.gameDir().resolve("versions").resolve(versionId).resolve(versionId + ".jar");
        if (Files.exists(client)) {
            cp.add(client.toAbsolutePath().toString());
        }
        // For a non-vanilla profile whose jar field is 1.8.9, the vanilla client jar is added as
        // well.
        if (!"1.8.9".equals(versionId) && Json.str(json, "jar").equals("1.8.9")) {
            cp.add(config.gameDir().resolve("versions").resolve("1.8.9").resolve("1.8.9.jar").toAbsolutePath().toString());
        }
        // distinct keeps the first occurrence, so a library listed by both the base and Forge
        // profiles stays in its base position.
        return cp.stream().distinct().collect(Collectors.joining(File.pathSeparator));
    }

    private List<String> minecraftArgs(String versionId, Map<String, Object> json, MinecraftAuth.Session session) {
        String raw = Json.str(json, "minecraftArguments");
        if (raw.isBlank()) {
            throw new IllegalStateException("minecraftArguments missing for this version.");
        }
        // Each key here replaces every ${key} in the arguments; placeholders missing from this map
        // stay in the arguments as literal text.
        Map<String, String> vars = new HashMap<>();
        vars.put("auth_player_name", session.profileName());
        vars.put("version_name", versionId);
        vars.put("game_directory", config.gameDir().toAbsolutePath().toString());
        vars.put("assets_root", config.gameDir().resolve("assets").toAbsolutePath().toString());
        vars.put("assets_index_name", Json.str(json, "assets"));
        vars.put("auth_uuid", session.uuid());
        vars.put("auth_access_token", session.accessToken());
        vars.put("user_properties", "{}");
        vars.put("user_type", "msa");
        vars.put("version_type", "NCL");
        List<String> args = splitArgs(raw);
        // Placeholders are filled after splitting, so a value with spaces (a game folder under
        // "mOS Launcher") stays one argument.
        for (var e : vars.entrySet()) args.replaceAll(arg -> arg.replace("${" + e.getKey() + "}", e.getValue()));
        return args;
    }

    /**
     * Splits on unquoted whitespace and drops the quote marks, so a "b c"  d yields a, b c and d;
     * runs of spaces and an empty pair of quotes add no empty argument.
     */
    private List<String> splitArgs(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quote = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '"') quote = !quote;
            else if (Character.isWhitespace(ch) && !quote) {
                if (!cur.isEmpty()) {
                    out.add(cur.toString());
                    cur.setLength(0);
                }
            } else cur.append(ch);
        }
        if (!cur.isEmpty()) out.add(cur.toString());
        return out;
    }

    private Map<String, Object> readVersion(String id) {
        if (id == null || id.isBlank()) {
            throw new IllegalStateException("Version id is blank.");
        }
        // Versions are read only from local files under versions/<id>/<id>.json.
        return Http.getJson(config.gameDir().resolve("versions").resolve(id).resolve(id + ".json").toUri().toString());
    }

    private String findForge189() {
        Path versions = config.gameDir().resolve("versions");
        if (!Files.isDirectory(versions)) return null;
        try (var list = Files.list(versions)) {
            // Files.list has no fixed order, so with several matching folders the one returned may
            // differ between runs.
            return list
                .filter(Files::isDirectory)
                .map(p -> p.getFileName().toString())
                .filter(name -> name.toLowerCase(Locale.ROOT).contains("forge") && name.contains("1.8.9"))
                .findFirst().orElse(null);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to scan Forge profiles", e);
        }
    }

    private Map<String, Object> merge(Map<String, Object> base, Map<String, Object> forge) {
        // Forge values replace base values key by key, so mainClass comes from Forge; libraries
        // are then concatenated with the base ones first.
        Map<String, Object> merged = new LinkedHashMap<>(base);
        merged.putAll(forge);
        List<Object> libs = new ArrayList<>(Json.arr(base, "libraries"));
        libs.addAll(Json.arr(forge, "libraries"));
        merged.put("libraries", libs);
        // Blank here only if Forge set the value blank or had it missing, since the base value was
        // copied first; the base value is then restored.
        if (Json.str(merged, "minecraftArguments").isBlank()) {
            merged.put("minecraftArguments", Json.str(base, "minecraftArguments"));
        }
        if (Json.str(merged, "assets").isBlank()) {
            merged.put("assets", Json.str(base, "assets"));
        }
        return merged;
    }

    /**
     * Same layout as in ForgeInstaller: a.b:c:1.0 maps to a/b/c/1.0/c-1.0.jar, dropping any fourth
     * part.
     */
    private String mavenPath(String coordinate) {
        String[] p = coordinate.split(":");
        if (p.length < 3) {
            throw new IllegalArgumentException("Invalid Maven coordinate: " + coordinate);
        }
        return p[0].replace('.', '/') + '/' + p[1] + '/' + p[2] + '/' + p[1] + '-' + p[2] + ".jar";
    }
}
