/*
 * Starts the stubs/StandInServices.java source program at most once per test JVM, using the JDK's
 * own java launcher. It waits until the program prints its proxy option line. Every test class
 * calls start, and the shared static process makes later calls return at once.
 */
package com.evsavia.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Starts stubs/StandInServices.java once, the way a user starts it, and stops it when the test JVM
 * exits. Surefire gives the tests the JVM options it prints.
 */
public final class StandIn {
    /**
     * Shared by every test in the JVM and guarded by the synchronized start.
     */
    private static Process process;

    private StandIn() {}

    public static synchronized void start() throws Exception {
        if (process != null) return;
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/StandInServices.java")
                .redirectErrorStream(true).start();
        // The shutdown hook kills the child when the test JVM exits, so no test has to stop it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            seen.append(line).append('\n');
            // The first line starting with -Dhttps.proxyHost= is taken as the sign that the
            // services are ready.
            if (line.startsWith("-Dhttps.proxyHost=")) {
                // A daemon thread keeps reading the merged output so the child never blocks on a
                // full pipe, and it does not hold the JVM open.
                Thread drain = new Thread(() -> out.lines().forEach(l -> {}), "standin-output");
                drain.setDaemon(true);
                drain.start();
                return;
            }
        }
        // The output ended before the ready line appeared, and everything read so far goes into
        // the message.
        throw new IllegalStateException("Stand-in services did not start:\n" + seen);
    }
}
