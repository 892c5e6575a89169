/*
 * Runs LauncherApp.main with --check while System.out is captured. It expects exactly three lines:
 * a fixed OK line, then the config file path and the game folder, both resolved under the working
 * directory.
 */
package com.evsavia.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LauncherAppTest {
    @Test
    void checkPrintsConfigAndGameDirWithoutWindow() {
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            LauncherApp.main(new String[] {"--check"});
        } finally {
            // Restored in finally, so a main that throws does not leave later tests writing into
            // the buffer.
            System.setOut(original);
        }
        // \R matches any line break, so both \n and \r\n output split into the same lines.
        String[] lines = captured.toString(StandardCharsets.UTF_8).split("\\R");
        Path root = Path.of("").toAbsolutePath();
        assertEquals("NCL Launcher check OK", lines[0]);
        assertEquals("Config: " + root.resolve("config/launcher.properties"), lines[1]);
        assertEquals("GameDir: " + root.resolve("game"), lines[2]);
        assertEquals(3, lines.length);
    }
}
