/*
 * Swing desktop launcher that signs a player in, keeps the launcher and client files current, and
 * starts a Forge 1.8.9 game. The constructor repairs a nested install, builds the window, prepares
 * the game directory and, when a refresh token is cached, restores the login in the background.
 * Every button hands its action to runAsync, which runs it on a new worker thread and disables all
 * three buttons until the task ends. Status text goes through append, which updates the label on
 * the event thread and also writes a timestamped line to launcher.log beside the config file. The
 * session field is shared by login, restore and launch, and launching installs a Java 8 runtime,
 * Minecraft and Forge before the game starts.
 */
package com.evsavia.launcher;

import com.evsavia.launcher.auth.AuthCache;
import com.evsavia.launcher.auth.MinecraftAuth;
import com.evsavia.launcher.launch.ForgeInstaller;
import com.evsavia.launcher.launch.MinecraftInstaller;
import com.evsavia.launcher.launch.MinecraftLauncher;
import com.evsavia.launcher.mods.ClientModUpdateRequest;
import com.evsavia.launcher.runtime.JavaRuntimeManager;
import com.evsavia.launcher.update.LauncherUpdater;
import com.evsavia.launcher.util.LauncherConfig;
import com.evsavia.launcher.util.LogSink;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class LauncherApp {
    private final JFrame frame = new JFrame("mOS Launcher");
    private final JLabel statusLabel = new JLabel("Ready", SwingConstants.CENTER);
    private final JProgressBar progressBar = new JProgressBar();
    private final RoundedButton launcherUpdateButton = new RoundedButton("Update", true, new Color(52, 52, 56), Color.WHITE);
    private final RoundedButton loginButton = new RoundedButton("Login", true, new Color(52, 52, 56), Color.WHITE);
    private final RoundedButton launchButton = new RoundedButton("Launch mOS", false, new Color(40, 205, 95), Color.BLACK);
    /**
     * Field initializers run in textual order, so config must stay above authCache and logPath,
     * which both resolve files in the directory that holds the config file.
     */
    private final LauncherConfig config = LauncherConfig.loadDefault();
    private final AuthCache authCache = new AuthCache(config.sourcePath().getParent().resolve("session.properties"));
    private final Path logPath = config.sourcePath().getParent().resolve("launcher.log");
    /**
     * Null until a login or restore succeeds; it is assigned from worker threads and read on the
     * event thread by updateLoginText.
     */
    private MinecraftAuth.Session session;

    public LauncherApp() {
        // Runs before the UI exists; every exception inside is caught and only logged, so a failed
        // repair never blocks startup.
        repairNestedInstallIfNeeded();
        buildUi();
        setWindowIcon();
        append("Ready");
        logFile("Config: " + config.sourcePath());
        logFile("GameDir: " + config.gameDir());
        logFile("Launcher JavaPath: " + config.javaPath());
        ensureGameDir();
        tryRestoreLogin();
        // Resets the status after setup steps that may have shown other messages; the restore task
        // started just before posts its own messages from its worker thread, so they may appear
        // before or after this one.
        append("Ready");
    }

    private void setWindowIcon() {
        try {
            // Two levels above the config file, so with the config at
            // X/app/config/launcher.properties this looks for X/app/icons/mos-icon.png; a missing
            // file leaves the default icon.
            Path iconPath = config.sourcePath().getParent().getParent().resolve("icons").resolve("mos-icon.png");
            if (Files.isRegularFile(iconPath)) {
                frame.setIconImage(new ImageIcon(iconPath.toString()).getImage());
            }
        } catch (Exception e) {
            logFile("Window icon load skipped: " + e.getMessage());
        }
    }

    // If an update was unpacked into an "app" folder inside the installed "app" folder, copy it up one level.
    private void repairNestedInstallIfNeeded() {
        try {
            // With the config at X/app/config/launcher.properties, appDir is X/app and parent is
            // X. The repair runs only when appDir is named app (case-insensitive), X holds the exe
            // and X/app/app/ncl-launcher.jar exists. Then targetAppDir resolves back to X/app, so
            // the nested jar, cfg and config tree are copied up one level and the nested exe is
            // copied to X.
            Path appDir = config.sourcePath().getParent().getParent().toAbsolutePath().normalize();
            Path parent = appDir.getParent();
            if (parent == null || !"app".equalsIgnoreCase(appDir.getFileName().toString())) return;
            if (!Files.isRegularFile(parent.resolve("mOS Launcher.exe"))) return;
            Path sourceAppDir = appDir.resolve("app");
            Path targetAppDir = parent.resolve("app");
            if (!Files.isRegularFile(sourceAppDir.resolve("ncl-launcher.jar"))) return;
            Files.createDirectories(targetAppDir);
            Files.copy(sourceAppDir.resolve("ncl-launcher.jar"), targetAppDir.resolve("ncl-launcher.jar"), StandardCopyOption.REPLACE_EXISTING);
            copyIfExists(sourceAppDir.resolve("mOS Launcher.cfg"), targetAppDir.resolve("mOS Launcher.cfg"));
            copyTreeIfExists(sourceAppDir.resolve("config"), targetAppDir.resolve("config"));
            copyIfExists(appDir.resolve("mOS Launcher.exe"), parent.resolve("mOS Launcher.exe"));
            // The mods-latest folder under the target app directory is removed after the copy.
            deleteTreeIfExists(targetAppDir.resolve("mods-latest"));
            logFile("Repaired nested launcher update into " + parent);
        } catch (Exception e) {
            logFile("Nested launcher repair skipped: " + e.getMessage());
        }
    }

    private void copyIfExists(Path source, Path target) throws IOException {
        // A missing source is a silent no-op; otherwise parent directories are created and an
        // existing target is overwritten.
        if (!Files.exists(source)) return;
        Files.createDirectories(target.getParent());
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
    }

    private void copyTreeIfExists(Path sourceDir, Path targetDir) throws IOException {
        if (!Files.isDirectory(sourceDir)) return;
        // Files.walk yields sourceDir first, which relativizes to an empty path and resolves to
        // targetDir itself, and each directory comes before its contents, so targets are created
        // before files are copied into them.
        try (Stream<Path> stream = Files.walk(sourceDir)) {
            for (Path entry : stream.toList()) {
                Path target = targetDir.resolve(sourceDir.relativize(entry));
                if (Files.isDirectory(entry)) Files.createDirectories(target);
                else {
                    Files.createDirectories(target.getParent());
                    Files.copy(entry, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void deleteTreeIfExists(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> stream = Files.walk(dir)) {
            // Sorting by descending name count deletes the deepest entries first, so each
            // directory is already empty when its turn comes, e.g. mods-latest/a/b.jar, then
            // mods-latest/a, then mods-latest.
            for (Path entry : stream.sorted((a, b) -> b.getNameCount() - a.getNameCount()).toList()) {
                Files.deleteIfExists(entry);
            }
        }
    }

    public static void main(String[] args) {
        // The --check argument only loads the config and prints its paths, returning without
        // opening a window.
        if (args.length > 0 && "--check".equals(args[0])) {
            LauncherConfig config = LauncherConfig.loadDefault();
            System.out.println("NCL Launcher check OK");
            System.out.println("Config: " + config.sourcePath());
            System.out.println("GameDir: " + config.gameDir());
            return;
        }
        // The whole app, constructor included, is created and shown on the Swing event thread.
        SwingUtilities.invokeLater(() -> new LauncherApp().show());
    }

    private void show() {
        frame.setVisible(true);
    }

    /**
     * Title with the update and login buttons sits at the top, the launch button in the center,
     * and the status label above the progress bar at the bottom.
     */
    private void buildUi() {
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setSize(960, 600);
        frame.setLocationRelativeTo(null);
        frame.getContentPane().setBackground(Color.BLACK);

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(Color.BLACK);
        root.setBorder(BorderFactory.createEmptyBorder(30, 34, 34, 34));

        JPanel topBar = new JPanel(new BorderLayout());
        topBar.setOpaque(false);
        JLabel title = new JLabel("mOS");
        title.setForeground(Color.WHITE);
        title.setFont(title.getFont().deriveFont(Font.BOLD, 34f));

        launcherUpdateButton.setFont(launcherUpdateButton.getFont().deriveFont(Font.BOLD, 15f));
        launcherUpdateButton.setPreferredSize(new Dimension(124, 44));
        launcherUpdateButton.addActionListener(e -> runAsync(this::checkLauncherUpdate));

        loginButton.setFont(loginButton.getFont().deriveFont(Font.BOLD, 15f));
        loginButton.setPreferredSize(new Dimension(176, 44));
        loginButton.addActionListener(e -> runAsync(this::login));

        JPanel actions = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
        actions.setOpaque(false);
        actions.add(launcherUpdateButton);
        actions.add(loginButton);
        topBar.add(title, BorderLayout.WEST);
        topBar.add(actions, BorderLayout.EAST);

        JPanel center = new JPanel(new GridBagLayout());
        center.setOpaque(false);
        launchButton.setFont(launchButton.getFont().deriveFont(Font.BOLD, 34f));
        launchButton.setPreferredSize(new Dimension(390, 112));
        launchButton.addActionListener(e -> runAsync(this::launchNclClient));
        center.add(launchButton);

        statusLabel.setForeground(new Color(178, 178, 182));
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.PLAIN, 16f));
        // The bar stays hidden until setBusy(true) shows it; being indeterminate, it only signals
        // activity.
        progressBar.setIndeterminate(true);
        progressBar.setVisible(false);
        progressBar.setPreferredSize(new Dimension(420, 8));
        progressBar.setBorderPainted(false);
        progressBar.setForeground(new Color(40, 205, 95));
        progressBar.setBackground(new Color(38, 38, 42));
        JPanel bottom = new JPanel(new GridBagLayout());
        bottom.setOpaque(false);
        // One constraints object is reused: changing gridy to 1 stacks the progress bar under the
        // label, and both keep the 12px bottom inset.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(0, 0, 12, 0);
        bottom.add(statusLabel, c);
        c.gridy = 1;
        bottom.add(progressBar, c);

        root.add(topBar, BorderLayout.NORTH);
        root.add(center, BorderLayout.CENTER);
        root.add(bottom, BorderLayout.SOUTH);
        frame.setContentPane(root);
    }

    private void runAsync(Runnable task) {
        // Buttons are disabled before the thread starts, so a second click cannot queue another
        // task while this one runs.
        setBusy(true);
        new Thread(() -> {
            try {
                task.run();
            } catch (Exception e) {
                // A failure ends up in the status label and the log file, with the stack trace on
                // standard error; only Exception is caught here, but the finally block still
                // re-enables the buttons in every case.
                append("ERROR: " + e.getMessage());
                e.printStackTrace();
            } finally {
                setBusy(false);
            }
        }, "launcher-task").start();
    }

    private void setBusy(boolean busy) {
        // Posted to the event thread because setBusy is called from worker threads as well as from
        // the event thread.
        SwingUtilities.invokeLater(() -> {
            launcherUpdateButton.setEnabled(!busy);
            loginButton.setEnabled(!busy);
            launchButton.setEnabled(!busy);
            progressBar.setVisible(busy);
        });
    }

    private LogSink logs() {
        // Adapter handed to the helper classes so their progress messages reach both the status
        // label and the log file.
        return this::append;
    }

    private void append(String line) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(line));
        logFile(line);
    }

    private void logFile(String line) {
        try {
            Files.createDirectories(logPath.getParent());
            // Each line is prefixed with the local date-time; write failures are ignored so
            // logging never interrupts a task.
            Files.writeString(logPath, "[" + LocalDateTime.now() + "] " + line + System.lineSeparator(),
                    StandardCharsets.UTF_8, Files.exists(logPath) ? StandardOpenOption.APPEND : StandardOpenOption.CREATE);
        } catch (IOException ignored) {
        }
    }

    private void tryRestoreLogin() {
        String refreshToken = authCache.loadRefreshToken();
        // A blank token means nothing is cached and no background login is attempted.
        if (refreshToken.isBlank()) return;
        runAsync(() -> {
            append("Restoring login...");
            // If refresh throws, runAsync shows the error and session keeps its previous value.
            session = new MinecraftAuth(config.clientId(), logs()).refresh(refreshToken);
            authCache.save(session);
            updateLoginText();
            append("Signed in as " + session.profileName());
        });
    }

    private void ensureGameDir() {
        try {
            Files.createDirectories(config.gameDir());
            // The mods subfolder is created as well; a failure is reported but startup continues.
            Files.createDirectories(config.gameDir().resolve("mods"));
        } catch (IOException e) {
            append("Could not create game directory.");
            logFile("Game directory create failed: " + e.getMessage());
        }
    }

    private void login() {
        // A blank clientId or one still containing the placeholder text stops here, leaving
        // session unchanged.
        if (config.clientId().isBlank() || config.clientId().contains("PUT_YOUR")) {
            append("Set clientId in config.");
            return;
        }
        session = new MinecraftAuth(config.clientId(), logs()).login();
        authCache.save(session);
        updateLoginText();
        append("Signed in as " + session.profileName());
    }

    private void updateLoginText() {
        SwingUtilities.invokeLater(() -> loginButton.setText(session == null ? "Login" : session.profileName()));
    }

    private void checkLauncherUpdate() {
        new LauncherUpdater(config, logs()).checkAndUpdate();
    }

    private void launchNclClient() {
        // Logs in on the same worker thread when needed; if login returned early, session is still
        // null and the second check throws, which runAsync shows as ERROR: Login required.
        if (session == null) login();
        if (session == null) throw new IllegalStateException("Login required.");
        // ensureJava8 returns the Java executable path used for the game; launchConfig carries
        // that path while the config field is never reassigned.
        String runtimeJava = new JavaRuntimeManager(config.sourcePath(), config.java8RuntimeUrl(), logs()).ensureJava8();
        LauncherConfig launchConfig = config.withJavaPath(runtimeJava);
        // Checked before any install step, so a wrong runtime stops the launch early.
        warnIfJavaIsTooNew(launchConfig);
        append("Preparing Minecraft...");
        new MinecraftInstaller(launchConfig.gameDir(), logs()).installVersion("1.8.9");
        new ForgeInstaller(launchConfig.gameDir(), launchConfig.javaPath(), launchConfig.forgeVersion(), logs()).installClient();
        append("Launching mOS...");
        // The launch time is handed to the exit handler so the mod update request can be set
        // against this particular launch.
        long launchedAt = System.currentTimeMillis();
        // The exit code is ignored; every exit goes through the mod update check.
        new MinecraftLauncher(launchConfig, logs()).launchForge189(session, exitCode -> handleMinecraftExit(launchConfig, launchedAt));
    }

    private void handleMinecraftExit(LauncherConfig launchConfig, long launchedAt) {
        ClientModUpdateRequest request = new ClientModUpdateRequest(launchConfig.gameDir(), logs(), launchedAt);
        // Checked before runAsync, so when no update is ready the buttons are never disabled
        // again.
        if (!request.hasReadyRequest()) return;
        runAsync(() -> {
            append("Applying client mod update...");
            if (request.applyIfReady()) {
                append("Update complete. Relaunching...");
                // The relaunch repeats the whole launch path on this worker thread, reusing the
                // current session.
                launchNclClient();
            }
        });
    }

    private void warnIfJavaIsTooNew(LauncherConfig launchConfig) {
        try {
            // Error output is merged with standard output because java -version prints its version
            // text on the error stream.
            Process process = new ProcessBuilder(launchConfig.javaPath(), "-version")
                    .redirectErrorStream(true)
                    .start();
            String output;
            try (InputStream input = process.getInputStream()) {
                output = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
            // The output is read to its end before waiting, so the process is not waited on while
            // its output is still unread.
            process.waitFor();
            logFile("Game Java version: " + output.replace(System.lineSeparator(), " "));
            // Output with no quoted version yields 0, which passes the check; "17.0.2" yields 17
            // and stops the launch.
            int major = parseJavaMajor(output);
            if (major > 8) {
                append("Java 8 required for Forge 1.8.9. Current: Java " + major);
                throw new IllegalStateException("Downloaded runtime is not Java 8. Check java8RuntimeUrl in config/launcher.properties.");
            }
        } catch (IllegalStateException e) {
            // Rethrown so the too-new error reaches runAsync and aborts the launch; any other
            // failure, including a number that cannot be parsed, only shows a warning and the
            // launch continues.
            throw e;
        } catch (Exception e) {
            append("Could not verify Java version.");
        }
    }

    // Reads the quoted version from "java -version" output, e.g. "1.8.0_392" -> 8, "17.0.2" -> 17.
    private int parseJavaMajor(String output) {
        int first = output.indexOf('"');
        int last = first < 0 ? -1 : output.indexOf('"', first + 1);
        if (first < 0 || last < 0) return 0;
        String version = output.substring(first + 1, last);
        // Legacy 1.x versions take the single character after "1.", so "1.8.0_392" gives
        // substring(2, 3) = "8".
        if (version.startsWith("1.")) return Integer.parseInt(version.substring(2, 3));
        int dot = version.indexOf('.');
        // A version with no dot is parsed whole, e.g. "21" gives 21.
        return Integer.parseInt(dot < 0 ? version : version.substring(0, dot));
    }

    /**
     * Paints its own rounded fill and centered text, so the look-and-feel fill, border and focus
     * ring are switched off in the constructor.
     */
    private static final class RoundedButton extends JButton {
        private final boolean capsule;
        private final Color background;
        private final Color foreground;

        RoundedButton(String text, boolean capsule, Color background, Color foreground) {
            super(text);
            this.capsule = capsule;
            this.background = background;
            this.foreground = foreground;
            setOpaque(false);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setForeground(foreground);
            setHorizontalAlignment(SwingConstants.CENTER);
            setVerticalAlignment(SwingConstants.CENTER);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Works on a copy of the graphics context so the antialiasing hint and colors do not
            // leak to other painting; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Disabled buttons use a darker fill; pressing darkens the current fill once more,
            // while hovering brightens it.
            Color fill = isEnabled() ? background : background.darker();
            if (getModel().isPressed()) fill = fill.darker();
            else if (getModel().isRollover()) fill = fill.brighter();
            // A capsule uses the full height as its arc for fully round ends; the launch button is
            // not a capsule and gets fixed 28px corners.
            int arc = capsule ? getHeight() : 28;
            g2.setColor(fill);
            g2.fill(new RoundRectangle2D.Double(0, 0, getWidth(), getHeight(), arc, arc));
            FontMetrics fm = g2.getFontMetrics(getFont());
            String text = getText();
            int x = (getWidth() - fm.stringWidth(text)) / 2;
            // Computes the baseline that centers the text vertically, e.g. height 44, font height
            // 20 and ascent 15 give (44 - 20) / 2 + 15 = 27.
            int y = (getHeight() - fm.getHeight()) / 2 + fm.getAscent();
            g2.setColor(isEnabled() ? foreground : new Color(150, 150, 150));
            g2.setFont(getFont());
            g2.drawString(text, x, y);
            g2.dispose();
        }
    }
}
