/*
 * STAND-IN SERVICES, for trying and testing the launcher on this machine only. Not the real services.
 *
 * Stands in for what can't be had here: Microsoft's device-code sign-in, Xbox Live, XSTS and the
 * Minecraft services; Mojang's version manifest, game files and assets; Forge's installer and
 * libraries; the Java 8 runtime download; and the launcher update server. The "game" in the client
 * jar is a stand-in that prints its arguments and exits 0.
 *
 * Start from the project root: java stubs/StandInServices.java [updateVersion, default 1.1.0]
 * It listens on loopback only: a CONNECT proxy on localhost:18080 that tunnels the hosts the launcher
 * names to one HTTPS server (self-signed key target/standin/standin.p12, password "standin"), and
 * plain HTTP on localhost:18081 for its own files and the device login page. When ready it prints the
 * JVM options that make the launcher reach it without changing any of its URLs.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.tools.ToolProvider;

public class StandInServices {
    static final List<String> HOSTS = List.of("login.microsoftonline.com", "user.auth.xboxlive.com", "xsts.auth.xboxlive.com",
            "api.minecraftservices.com", "launchermeta.mojang.com", "libraries.minecraft.net",
            "resources.download.minecraft.net", "maven.minecraftforge.net", "launcher-updates.example");
    static final int PROXY_PORT = 18080;
    static final int HTTP_PORT = 18081;
    static final Path WORK = Path.of("target", "standin").toAbsolutePath();
    static final Path KEY = WORK.resolve("standin.p12");
    static final String PASSWORD = "standin";
    static final SecureRandom RANDOM = new SecureRandom();
    static final String GAME_ARGUMENTS = "--username ${auth_player_name} --version ${version_name} --gameDir ${game_directory}"
            + " --assetsDir ${assets_root} --assetIndex ${assets_index_name} --uuid ${auth_uuid} --accessToken ${auth_access_token}"
            + " --userProperties ${user_properties} --userType ${user_type}";

    // "host/path" -> bytes served there; the plain HTTP server's files are under "localhost".
    static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    // Sign-in state: each step accepts only what the step before issued.
    record Device(String userCode, AtomicReference<String> approvedName) {}
    static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();
    static final Map<String, String> USER_CODES = new ConcurrentHashMap<>();
    static final Map<String, String> MS_ACCESS = new ConcurrentHashMap<>();
    static final Map<String, String> MS_REFRESH = new ConcurrentHashMap<>();
    static final Map<String, String> XBL = new ConcurrentHashMap<>();
    static final Map<String, String> XSTS = new ConcurrentHashMap<>();
    static final Map<String, String> MC = new ConcurrentHashMap<>();
    static final Map<String, String> UHS = new ConcurrentHashMap<>();
    static final Map<String, String> UUIDS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        String updateVersion = args.length > 0 ? args[0] : "1.1.0";
        // The fixed ports are taken first, so a second copy stops here.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
        ServerSocket proxy = new ServerSocket(PROXY_PORT, 50, loopback);
        Files.createDirectories(WORK);
        makeKeyOnce();
        prepareGameFiles();
        prepareRuntime();
        prepareLauncherUpdate(updateVersion);

        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(KEY)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", exchange -> handle(exchange, StandInServices::routeHttps));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        http.createContext("/", exchange -> handle(exchange, StandInServices::routeHttp));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        new Thread(() -> acceptTunnels(proxy, https.getAddress().getPort()), "standin-proxy").start();

        System.out.println("Stand-in services ready (update version " + updateVersion + "). JVM options:");
        System.out.println("-Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + PROXY_PORT
                + " -Djavax.net.ssl.trustStore=" + KEY + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
        System.out.flush();
    }

    // ---- reaching it: key, CONNECT proxy ----

    static void makeKeyOnce() throws Exception {
        if (Files.isRegularFile(KEY)) return;
        String san = "SAN=" + String.join(",", HOSTS.stream().map(h -> "dns:" + h).toList()) + ",dns:localhost";
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=Stand-in services", "-ext", san, "-storetype", "PKCS12",
                "-keystore", KEY.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed to make " + KEY);
    }

    static void acceptTunnels(ServerSocket proxy, int httpsPort) {
        while (true) {
            try {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client, httpsPort), "standin-tunnel").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Answers "CONNECT host:443" for the hosts it stands in for, then pipes bytes both ways. */
    static void tunnel(Socket client, int httpsPort) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), httpsPort)) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) return;
                head.write(b);
            }
            String[] request = head.toString(StandardCharsets.ISO_8859_1).split("\r\n")[0].split(" ");
            OutputStream out = client.getOutputStream();
            // Only a CONNECT to one of the listed hosts is tunnelled, whatever port it asks for,
            // and always to the single local HTTPS server; any other request gets 403, so nothing
            // sent through this proxy reaches the real hosts.
            if (request.length < 2 || !request[0].equals("CONNECT") || !HOSTS.contains(request[1].replaceFirst(":\\d+$", ""))) {
                out.write("HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread upstream = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException ignored) {
                }
            }, "standin-tunnel-up");
            upstream.start();
            server.getInputStream().transferTo(out);
            upstream.join();
        } catch (Exception ignored) {
        }
    }

    // ---- routing ----

    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, String json) {
            return new Reply(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    interface Route {
        Reply answer(String host, String method, String path, Map<String, String> query, String body, String bearer);
    }

    static void handle(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            reply = route.answer(host, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    form(exchange.getRequestURI().getRawQuery()), body, bearer);
        } catch (Exception e) {
            reply = Reply.json(500, "{\"error\":" + q(String.valueOf(e)) + "}");
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    static Reply routeHttps(String host, String method, String path, Map<String, String> query, String body, String bearer) {
        String at = host + path;
        if (method.equals("POST")) {
            return switch (at) {
                case "login.microsoftonline.com/consumers/oauth2/v2.0/devicecode" -> deviceCode(form(body));
                case "login.microsoftonline.com/consumers/oauth2/v2.0/token" -> token(form(body));
                case "user.auth.xboxlive.com/user/authenticate" -> xboxAuthenticate(body);
                case "xsts.auth.xboxlive.com/xsts/authorize" -> xstsAuthorize(body);
                case "api.minecraftservices.com/authentication/login_with_xbox" -> loginWithXbox(body);
                default -> Reply.json(404, "{}");
            };
        }
        if (at.equals("api.minecraftservices.com/entitlements/mcstore") || at.equals("api.minecraftservices.com/minecraft/profile")) {
            String name = bearer == null ? null : MC.get(bearer);
            if (name == null) return Reply.json(401, "{\"errorMessage\":\"Invalid or missing bearer token\"}");
            // Any signed-in name is reported here as owning the game, whereas the real
            // entitlements endpoint lists only what the account actually holds.
            if (path.endsWith("mcstore")) return Reply.json(200, "{\"items\":[{\"name\":\"product_minecraft\"},{\"name\":\"game_minecraft\"}]}");
            // A profile is made up for any name, with a random id kept per name for as long as
            // this process runs; the real service returns the account's own profile and answers
            // 404 when the account has none.
            return Reply.json(200, "{\"id\":" + q(UUIDS.computeIfAbsent(name, n -> UUID.randomUUID().toString().replace("-", "")))
                    + ",\"name\":" + q(name) + ",\"skins\":[],\"capes\":[]}");
        }
        Matcher installer = Pattern.compile("maven\\.minecraftforge\\.net/net/minecraftforge/forge/([^/]+)/forge-\\1-installer\\.jar").matcher(at);
        if (installer.matches()) FILES.computeIfAbsent(at, k -> forgeInstaller(installer.group(1)));
        return file(at);
    }

    static Reply routeHttp(String host, String method, String path, Map<String, String> query, String body, String bearer) {
        if (!path.equals("/devicelogin")) return file("localhost" + path);
        String code = query.getOrDefault("code", "").trim().toUpperCase();
        String name = query.getOrDefault("name", "").trim();
        if (code.isEmpty()) {
            return Reply.html(200, "<html><body><h1>Stand-in device login</h1><form action='/devicelogin'>"
                    + "Code <input name='code'> Profile name <input name='name'> <button>Approve</button></form></body></html>");
        }
        Device device = DEVICES.get(USER_CODES.getOrDefault(code, ""));
        if (device == null) return Reply.html(404, "<html><body><h1>Unknown or used code</h1></body></html>");
        if (!name.matches("[A-Za-z0-9_]{3,16}")) return Reply.html(400, "<html><body><h1>Profile name must be 3 to 16 letters, digits or _</h1></body></html>");
        device.approvedName().set(name);
        return Reply.html(200, "<html><body><h1>Approved as " + name + "</h1><p>Return to the launcher.</p></body></html>");
    }

    static Reply file(String at) {
        byte[] bytes = FILES.get(at);
        return bytes == null ? Reply.json(404, "{\"error\":\"not found\"}") : new Reply(200, "application/octet-stream", bytes);
    }

    // ---- sign-in ----

    static Reply deviceCode(Map<String, String> form) {
        if (form.getOrDefault("client_id", "").isBlank()) return missingClient();
        String deviceCode = random();
        String userCode = random().replaceAll("[^A-Za-z]", "").toUpperCase().substring(0, 8);
        DEVICES.put(deviceCode, new Device(userCode, new AtomicReference<>()));
        USER_CODES.put(userCode, deviceCode);
        String uri = "http://localhost:" + HTTP_PORT + "/devicelogin";
        // expires_in says 900 seconds, but nothing here ever expires a code, so polling can
        // succeed at any later time; a device-flow service that follows the OAuth standard answers
        // expired_token once that time has passed.
        return Reply.json(200, "{\"device_code\":" + q(deviceCode) + ",\"user_code\":" + q(userCode) + ",\"verification_uri\":" + q(uri)
                + ",\"expires_in\":900,\"interval\":1,\"message\":" + q("To sign in, open " + uri + " and enter the code " + userCode) + "}");
    }

    static Reply token(Map<String, String> form) {
        if (form.getOrDefault("client_id", "").isBlank()) return missingClient();
        String grant = form.getOrDefault("grant_type", "");
        String name;
        if (grant.equals("urn:ietf:params:oauth:grant-type:device_code")) {
            Device device = DEVICES.get(form.getOrDefault("device_code", ""));
            if (device == null) return oauthError("invalid_grant", "AADSTS70000: The provided device code is unknown or was already used.");
            name = device.approvedName().get();
            if (name == null) return oauthError("authorization_pending", "AADSTS70016: OAuth 2.0 device flow error. Authorization is pending. Continue polling.");
            DEVICES.remove(form.get("device_code"));
            USER_CODES.remove(device.userCode());
        } else if (grant.equals("refresh_token")) {
            name = MS_REFRESH.remove(form.getOrDefault("refresh_token", ""));
            if (name == null) return oauthError("invalid_grant", "AADSTS70000: The provided refresh token is invalid or was already used.");
        } else {
            return oauthError("unsupported_grant_type", "AADSTS70003: The app requested an unsupported grant type.");
        }
        return Reply.json(200, "{\"token_type\":\"Bearer\",\"scope\":\"XboxLive.signin offline_access\",\"expires_in\":3600,\"access_token\":"
                + q(issue(MS_ACCESS, name)) + ",\"refresh_token\":" + q(issue(MS_REFRESH, name)) + "}");
    }

    static Reply xboxAuthenticate(String body) {
        String name = MS_ACCESS.get(find(body, "\"RpsTicket\"\\s*:\\s*\"d=([^\"]*)\""));
        if (name == null) return Reply.json(401, "{\"XErr\":2148916238,\"Message\":\"RpsTicket is not a valid token\"}");
        return xboxToken(issue(XBL, name), name);
    }

    static Reply xstsAuthorize(String body) {
        String name = XBL.get(find(body, "\"UserTokens\"\\s*:\\s*\\[\\s*\"([^\"]*)\""));
        if (name == null || !body.contains("rp://api.minecraftservices.com/")) {
            return Reply.json(401, "{\"XErr\":2148916233,\"Message\":\"User token is not valid for this relying party\"}");
        }
        return xboxToken(issue(XSTS, name), name);
    }

    static Reply xboxToken(String token, String name) {
        String uhs = UHS.computeIfAbsent(name, n -> String.valueOf(1_000_000_000L + RANDOM.nextInt(1_000_000_000)));
        // The issue and expiry times are fixed text rather than read from the clock, as a real
        // token service's would be, so a client that checks expiry sees the same values on every
        // call.
        return Reply.json(200, "{\"IssueInstant\":\"2026-01-01T00:00:00Z\",\"NotAfter\":\"2099-01-01T00:00:00Z\",\"Token\":" + q(token)
                + ",\"DisplayClaims\":{\"xui\":[{\"uhs\":" + q(uhs) + "}]}}");
    }

    static Reply loginWithXbox(String body) {
        Matcher m = Pattern.compile("\"identityToken\"\\s*:\\s*\"XBL3\\.0 x=([^;\"]*);([^\"]*)\"").matcher(body);
        String name = m.find() ? XSTS.get(m.group(2)) : null;
        if (name == null || !m.group(1).equals(UHS.get(name))) {
            return Reply.json(401, "{\"path\":\"/authentication/login_with_xbox\",\"errorMessage\":\"Invalid identity token\"}");
        }
        return Reply.json(200, "{\"username\":" + q(random()) + ",\"roles\":[],\"access_token\":" + q(issue(MC, name))
                + ",\"token_type\":\"Bearer\",\"expires_in\":86400}");
    }

    static Reply missingClient() {
        return oauthError("invalid_request", "AADSTS900144: The request body must contain the following parameter: 'client_id'.");
    }

    static Reply oauthError(String error, String description) {
        return Reply.json(400, "{\"error\":" + q(error) + ",\"error_description\":" + q(description) + "}");
    }

    static String issue(Map<String, String> tokens, String name) {
        String token = random();
        tokens.put(token, name);
        return token;
    }

    static String random() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1) : "";
    }

    // ---- game files ----

    static void prepareGameFiles() throws Exception {
        String mojang = "https://launchermeta.mojang.com";
        String libraries = "https://libraries.minecraft.net/";
        byte[] client = compileGame();
        FILES.put("launchermeta.mojang.com/v1/objects/client.jar", client);

        StringBuilder objects = new StringBuilder();
        for (String asset : List.of("minecraft/lang/en_US.lang", "minecraft/sounds/random/click.ogg")) {
            byte[] bytes = ("stand-in asset " + asset).getBytes(StandardCharsets.UTF_8);
            String hash = sha("SHA-1", bytes);
            FILES.put("resources.download.minecraft.net/" + hash.substring(0, 2) + "/" + hash, bytes);
            objects.append(objects.length() == 0 ? "" : ",").append(q(asset)).append(":{\"hash\":").append(q(hash)).append(",\"size\":").append(bytes.length).append('}');
        }
        byte[] index = ("{\"objects\":{" + objects + "}}").getBytes(StandardCharsets.UTF_8);
        FILES.put("launchermeta.mojang.com/v1/packages/indexes/1.8.json", index);

        String authlib = library("libraries.minecraft.net/", "com/mojang/authlib/1.5.21/authlib-1.5.21.jar", jar("standin/authlib.txt", "authlib"));
        String objc = library("libraries.minecraft.net/", "ca/weblite/java-objc-bridge/1.0.0/java-objc-bridge-1.0.0.jar", jar("standin/objc.txt", "osx only"));
        String nativesPath = "org/lwjgl/lwjgl/lwjgl-platform/2.9.4-nightly-20150209/lwjgl-platform-2.9.4-nightly-20150209-natives-windows-";
        String natives32 = library("libraries.minecraft.net/", nativesPath + "32.jar", jar("lwjgl.dll", "stand-in native 32"));
        String natives64 = library("libraries.minecraft.net/", nativesPath + "64.jar", jar("lwjgl64.dll", "stand-in native 64"));
        String version = "{\"id\":\"1.8.9\",\"type\":\"release\",\"mainClass\":\"net.minecraft.client.main.Main\","
                + "\"minecraftArguments\":" + q(GAME_ARGUMENTS) + ","
                + "\"assets\":\"1.8\",\"assetIndex\":{\"id\":\"1.8\",\"sha1\":" + q(sha("SHA-1", index)) + ",\"size\":" + index.length
                + ",\"url\":" + q(mojang + "/v1/packages/indexes/1.8.json") + "},"
                + "\"downloads\":{\"client\":{\"sha1\":" + q(sha("SHA-1", client)) + ",\"size\":" + client.length + ",\"url\":" + q(mojang + "/v1/objects/client.jar") + "}},"
                + "\"libraries\":["
                + "{\"name\":\"com.mojang:authlib:1.5.21\",\"downloads\":{\"artifact\":" + authlib + "}},"
                + "{\"name\":\"ca.weblite:java-objc-bridge:1.0.0\",\"downloads\":{\"artifact\":" + objc + "},\"rules\":[{\"action\":\"allow\",\"os\":{\"name\":\"osx\"}}]},"
                + "{\"name\":\"org.lwjgl.lwjgl:lwjgl-platform:2.9.4-nightly-20150209\",\"natives\":{\"linux\":\"natives-linux\",\"windows\":\"natives-windows-${arch}\"},"
                + "\"extract\":{\"exclude\":[\"META-INF/\"]},\"downloads\":{\"classifiers\":{\"natives-windows-32\":" + natives32 + ",\"natives-windows-64\":" + natives64 + "}}}"
                + "]}";
        FILES.put("launchermeta.mojang.com/v1/packages/1.8.9.json", version.getBytes(StandardCharsets.UTF_8));
        FILES.put("launchermeta.mojang.com/mc/game/version_manifest.json", ("{\"latest\":{\"release\":\"1.8.9\",\"snapshot\":\"1.8.9\"},\"versions\":["
                + "{\"id\":\"1.8.9\",\"type\":\"release\",\"url\":" + q(mojang + "/v1/packages/1.8.9.json") + "}]}").getBytes(StandardCharsets.UTF_8));

        library("libraries.minecraft.net/", "net/minecraft/launchwrapper/1.12/launchwrapper-1.12.jar", jar("standin/launchwrapper.txt", "launchwrapper"));
        library("maven.minecraftforge.net/", "org/scala-lang/scala-library/2.11.1/scala-library-2.11.1.jar", jar("standin/scala.txt", "scala"));
    }

    /** Serves a library jar at host + path and gives its downloads entry. */
    static String library(String host, String path, byte[] bytes) throws Exception {
        FILES.put(host + path, bytes);
        return "{\"path\":" + q(path) + ",\"sha1\":" + q(sha("SHA-1", bytes)) + ",\"size\":" + bytes.length + ",\"url\":" + q("https://" + host + path) + "}";
    }

    /** The stand-in game: prints its arguments and exits 0. Compiled for Java 8. */
    static byte[] compileGame() throws Exception {
        Path src = WORK.resolve("game-src").resolve("net/minecraft/client/main/Main.java");
        Path classes = WORK.resolve("game-classes");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "package net.minecraft.client.main;\n"
                + "public class Main {\n"
                + "    public static void main(String[] args) {\n"
                + "        System.out.println(\"Stand-in game started with arguments: [\" + String.join(\"] [\", args) + \"]\");\n"
                + "        System.out.println(\"Stand-in game closed.\");\n"
                + "    }\n"
                + "}\n");
        int result = ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-d", classes.toString(), src.toString());
        if (result != 0) throw new IllegalStateException("Stand-in game did not compile");
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        entries.put("net/minecraft/client/main/Main.class", Files.readAllBytes(classes.resolve("net/minecraft/client/main/Main.class")));
        return zip(entries);
    }

    static byte[] forgeInstaller(String forgeVersion) {
        try {
            String target = "1.8.9-forge" + forgeVersion;
            String universalEntry = "forge-" + forgeVersion + "-universal.jar";
            String profile = "{\"install\":{\"profileName\":\"Forge\",\"target\":" + q(target) + ",\"path\":" + q("net.minecraftforge:forge:" + forgeVersion)
                    + ",\"version\":" + q("forge " + forgeVersion) + ",\"filePath\":" + q(universalEntry) + ",\"minecraft\":\"1.8.9\"},"
                    + "\"versionInfo\":{\"id\":" + q(target) + ",\"type\":\"release\",\"inheritsFrom\":\"1.8.9\",\"jar\":\"1.8.9\","
                    + "\"mainClass\":\"net.minecraft.client.main.Main\","
                    + "\"minecraftArguments\":" + q(GAME_ARGUMENTS + " --tweakClass net.minecraftforge.fml.common.launcher.FMLTweaker") + ","
                    + "\"libraries\":["
                    + "{\"name\":" + q("net.minecraftforge:forge:" + forgeVersion) + ",\"url\":\"https://maven.minecraftforge.net/\"},"
                    + "{\"name\":\"net.minecraft:launchwrapper:1.12\",\"serverreq\":true},"
                    + "{\"name\":\"org.scala-lang:scala-library:2.11.1\",\"url\":\"https://maven.minecraftforge.net/\",\"serverreq\":true,\"clientreq\":true},"
                    + "{\"name\":\"lzma:lzma:0.0.1\",\"serverreq\":true,\"clientreq\":false}"
                    + "]}}";
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("install_profile.json", profile.getBytes(StandardCharsets.UTF_8));
            entries.put(universalEntry, jar("standin/forge.txt", "stand-in forge " + forgeVersion));
            return zip(entries);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- Java 8 runtime and launcher update ----

    static void prepareRuntime() throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Only -version as the first argument is answered as Java 8; every other call runs the
        // Java that this process runs on, so the game is actually started on that version. The
        // script is a shell script despite being named java.exe, so it runs only where sh does.
        String script = "#!/bin/sh\n"
                + "# Stand-in Java 8 runtime: answers -version as Java 8, otherwise runs this machine's java.\n"
                + "if [ \"$1\" = \"-version\" ]; then\n"
                + "  echo 'openjdk version \"1.8.0_392\"' >&2\n"
                + "  echo 'OpenJDK Runtime Environment (stand-in) (build 1.8.0_392-b08)' >&2\n"
                + "  exit 0\n"
                + "fi\n"
                + "exec '" + java + "' \"$@\"\n";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("jre8/", null);
        entries.put("jre8/bin/", null);
        entries.put("jre8/bin/java.exe", script.getBytes(StandardCharsets.UTF_8));
        FILES.put("localhost/java8.zip", zip(entries));
    }

    static void prepareLauncherUpdate(String version) throws Exception {
        Path config = Path.of("config", "launcher.properties");
        String properties = Files.isRegularFile(config) ? Files.readString(config) : "";
        properties = properties.replaceAll("(?m)^launcherVersion=.*\\R?", "") + "launcherVersion=" + version + "\n";
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("mOS Launcher/", null);
        entries.put("mOS Launcher/mOS Launcher.exe", ("stand-in launcher executable " + version).getBytes(StandardCharsets.UTF_8));
        entries.put("mOS Launcher/app/ncl-launcher.jar", jar("standin/launcher.txt", "stand-in launcher " + version));
        entries.put("mOS Launcher/app/config/launcher.properties", properties.getBytes(StandardCharsets.UTF_8));
        entries.put("mOS Launcher/runtime/release", "JAVA_VERSION=\"17\"\n".getBytes(StandardCharsets.UTF_8));
        byte[] zip = zip(entries);
        FILES.put("localhost/launcher-update.zip", zip);
        byte[] manifest = ("{\"version\":" + q(version) + ",\"url\":" + q("http://localhost:" + HTTP_PORT + "/launcher-update.zip")
                + ",\"sha256\":" + q(sha("SHA-256", zip)) + "}").getBytes(StandardCharsets.UTF_8);
        FILES.put("launcher-updates.example/launcher-manifest.json", manifest);
        // Also over plain HTTP, where the launcher refuses it.
        FILES.put("localhost/launcher-manifest.json", manifest);
    }

    // ---- helpers ----

    static byte[] jar(String entry, String text) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
        entries.put(entry, text.getBytes(StandardCharsets.UTF_8));
        return zip(entries);
    }

    /** A null value makes a folder entry. */
    static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                out.putNextEntry(new ZipEntry(e.getKey()));
                if (e.getValue() != null) out.write(e.getValue());
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static String sha(String algorithm, byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
    }

    static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        if (text == null || text.isBlank()) return out;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    static String q(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
