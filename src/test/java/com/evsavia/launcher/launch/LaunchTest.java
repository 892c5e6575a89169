/*
 * Runs the launch path end to end against the local services. It fetches a Java runtime, installs
 * Minecraft 1.8.9 and Forge into a temporary game folder, and launches with a fixed session. It
 * then checks the game's arguments and exit code through the shared log list. Smaller tests cover
 * how Rules.allowed picks the last matching rule, a version missing from the manifest, and an
 * empty runtime URL.
 */
package com.evsavia.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsavia.launcher.StandIn;
import com.evsavia.launcher.auth.MinecraftAuth;
import com.evsavia.launcher.runtime.JavaRuntimeManager;
import com.evsavia.launcher.util.Json;
import com.evsavia.launcher.util.LauncherConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchTest {
    private static final String FORGE = "1.8.9-11.15.1.2318-1.8.9";

    @TempDir
    Path dir;

    /**
     * The list is thread-safe because the game's output lines arrive on other threads while the
     * test thread searches the list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();

    @Test
    void launchInstallsForgeAndStartsTheGameWithTheSession() throws Exception {
        StandIn.start();
        Path source = dir.resolve("mOS Launcher/app/config/launcher.properties");
        // Only the runtime download and unzip are checked here; that java.exe is not used to start
        // the game.
        String runtimeJava = new JavaRuntimeManager(source, "http://localhost:18081/java8.zip", log::add).ensureJava8();
        assertTrue(Files.isRegularFile(Path.of(runtimeJava)) && runtimeJava.endsWith("java.exe"), runtimeJava);

        // The unzipped java.exe is a Windows program; the game runs with this machine's java.
        String machineJava = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // 256 MB of memory and an empty runtime URL are enough, because the Java path is replaced
        // by this machine's java.
        LauncherConfig config = new LauncherConfig(source, dir.resolve("mOS Launcher/app/game"), "java", "client", "", FORGE, 256, "", "1.0.0")
                .withJavaPath(machineJava);
        new MinecraftInstaller(config.gameDir(), log::add).installVersion("1.8.9");
        new ForgeInstaller(config.gameDir(), config.javaPath(), config.forgeVersion(), log::add).installClient();
        // Installing Forge must have extracted the 1.8.9 native libraries under natives/1.8.9.
        assertTrue(Files.isRegularFile(config.gameDir().resolve("natives/1.8.9/lwjgl64.dll")));

        CompletableFuture<Integer> exit = new CompletableFuture<>();
        MinecraftAuth.Session session = new MinecraftAuth.Session("mc-token", "uuid-1", "Steve", "refresh");
        // The exit callback completes the future with the game's exit code, and the test waits at
        // most 60 seconds for it.
        new MinecraftLauncher(config, log::add).launchForge189(session, exit::complete);
        assertEquals(0, exit.get(60, TimeUnit.SECONDS));

        // Game output reaches the log with an "[mc]" prefix, and the first such start line holds
        // the arguments in brackets.
        String game = log.stream().filter(l -> l.startsWith("[mc] Stand-in game started")).findFirst().orElseThrow();
        assertTrue(game.contains("[--username] [Steve]"), game);
        assertTrue(game.contains("[--accessToken] [mc-token]"), game);
        assertTrue(game.contains("[--gameDir] [" + config.gameDir().toAbsolutePath() + "]"), game);
        assertTrue(game.contains("[--tweakClass] [net.minecraftforge.fml.common.launcher.FMLTweaker]"), game);
        assertTrue(log.contains("Minecraft exited with code 0"));
    }

    @Test
    void rulesLetTheLastMatchingRuleDecide() {
        // An empty rule list allows.
        assertTrue(Rules.allowed(List.of()));
        // These assertions expect the current os name to match "windows" and not "osx", and a rule
        // without an os part to match always.
        assertFalse(Rules.allowed(rules("[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]")));
        assertFalse(Rules.allowed(rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"windows\"}}]")));
        assertTrue(Rules.allowed(rules("[{\"action\":\"allow\"},{\"action\":\"disallow\",\"os\":{\"name\":\"osx\"}}]")));
    }

    @Test
    void versionMissingFromManifestFails() throws Exception {
        StandIn.start();
        // The manifest served locally has no 1.7.10 entry, so the install must fail and name the
        // version.
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> new MinecraftInstaller(dir.resolve("game"), log::add).installVersion("1.7.10"));
        assertTrue(e.getMessage().contains("1.7.10"), e.getMessage());
    }

    @Test
    void emptyRuntimeUrlIsRefused() {
        // The check happens before any download, so no local service is needed.
        JavaRuntimeManager manager = new JavaRuntimeManager(dir.resolve("app/config/launcher.properties"), "", log::add);
        IllegalStateException e = assertThrows(IllegalStateException.class, manager::ensureJava8);
        assertTrue(e.getMessage().contains("java8RuntimeUrl is empty"), e.getMessage());
    }

    private static List<Object> rules(String json) {
        // The array is wrapped in an object because Json.object accepts only a top-level object.
        return Json.arr(Json.object("{\"rules\":" + json + "}"), "rules");
    }
}
