/*
 * Signs a user in to a Microsoft account, then trades that account's access token through Xbox
 * Live, XSTS and the Minecraft services API for a game access token and profile. login runs the
 * device-code flow: request a device code, open the verification page, poll the token endpoint,
 * then hand the Microsoft access token to authenticateMinecraft. refresh skips the user step by
 * exchanging a stored refresh token and running the same chain. A PKCE browser-callback flow with
 * a temporary loopback HTTP server also ends in authenticateMinecraft. Every path returns a
 * Session holding the Minecraft token, profile id and name, and the Microsoft refresh token.
 */
package com.evsavia.launcher.auth;

import com.evsavia.launcher.net.Http;
import com.evsavia.launcher.util.Json;
import com.evsavia.launcher.util.LogSink;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class MinecraftAuth {
    private final String clientId;
    private final LogSink log;
    /**
     * Shared secure generator for the PKCE verifier bytes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public MinecraftAuth(String clientId, LogSink log) {
        this.clientId = clientId;
        this.log = log;
    }

    public Session login() {
        // Uses the device-code flow; the browser-callback flow below is not used.
        return loginWithDeviceCode();
    }

    /**
     * The verifier is 64 random bytes, which base64url without padding turns into 86 characters;
     * the challenge is its SHA-256 hash, 32 bytes, encoded as 43 characters. Only the challenge
     * goes in the authorize URL, and the verifier is sent later with the code.
     */
    private Session loginWithBrowserCallback() throws Exception {
        String state = UUID.randomUUID().toString();
        String verifier = randomBase64Url(64);
        String challenge = sha256Base64Url(verifier);

        // Port 0 lets the system pick a free port on the loopback address, and the redirect URI is
        // built from whatever port was assigned.
        HttpServer callbackServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        int port = callbackServer.getAddress().getPort();
        String redirectUri = "http://localhost:" + port;
        CompletableFuture<Map<String, String>> callback = new CompletableFuture<>();

        // Every request, to any path, goes to the same handler, which completes the shared future
        // with the parsed query.
        callbackServer.createContext("/", exchange -> handleAuthCallback(exchange, state, callback));
        callbackServer.start();
        try {
            String authorizeUrl = "https://login.microsoftonline.com/consumers/oauth2/v2.0/authorize"
                    + "?client_id=" + enc(clientId)
                    + "&response_type=code"
                    + "&redirect_uri=" + enc(redirectUri)
                    + "&scope=" + enc("XboxLive.signin offline_access")
                    + "&state=" + enc(state)
                    + "&code_challenge=" + enc(challenge)
                    + "&code_challenge_method=S256"
                    + "&prompt=select_account";
            openVerificationPage(authorizeUrl);
            log.log("Microsoft login window opened. Complete sign-in there.");
            // Waits at most 90 seconds for the browser redirect; a timeout escapes as an exception
            // through the method's throws clause.
            Map<String, String> result = callback.get(90, TimeUnit.SECONDS);
            // The state is checked again here because the handler completes the future even on a
            // mismatch.
            if (!state.equals(result.get("state"))) throw new IllegalStateException("Microsoft login state mismatch.");
            if (result.containsKey("error")) throw new IllegalStateException(result.get("error_description"));
            String code = result.get("code");
            if (code == null || code.isBlank()) throw new IllegalStateException("Microsoft login did not return a code.");

            // The token request must repeat the same redirect URI and send the original verifier
            // so the server can match it to the challenge.
            Map<String, Object> token = Http.postForm("https://login.microsoftonline.com/consumers/oauth2/v2.0/token", Map.of(
                    "grant_type", "authorization_code",
                    "client_id", clientId,
                    "code", code,
                    "redirect_uri", redirectUri,
                    "code_verifier", verifier,
                    "scope", "XboxLive.signin offline_access"
            ));
            return authenticateMinecraft(Json.str(token, "access_token"), Json.str(token, "refresh_token"));
        } finally {
            // Runs on success, timeout or error, so the loopback port is released in every case.
            callbackServer.stop(0);
        }
    }

    /**
     * Always answers 200 with a success or failure page, then hands the whole query to the future.
     * Only the first request's query counts, because later complete calls on an already finished
     * future have no effect.
     */
    private void handleAuthCallback(HttpExchange exchange,
                                    String expectedState,
                                    CompletableFuture<Map<String, String>> result) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        boolean success = expectedState.equals(query.get("state")) && query.containsKey("code");
        String body = success
                ? "<html><body style='font-family:sans-serif;background:#111;color:white;text-align:center;padding-top:80px'><h1>mOS Login Complete</h1><p>You can close this window and return to the launcher.</p></body></html>"
                : "<html><body style='font-family:sans-serif;background:#111;color:white;text-align:center;padding-top:80px'><h1>mOS Login Failed</h1><p>Please return to the launcher and try again.</p></body></html>";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // The exact body length is known in advance because the bytes are encoded before the
        // headers are sent.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        result.complete(query);
    }

    /**
     * A failure from the device-code request is passed through improveMicrosoftClientError, so
     * registration problems surface as guidance.
     */
    private Session loginWithDeviceCode() {
        Map<String, Object> device;
        try {
            device = Http.postForm("https://login.microsoftonline.com/consumers/oauth2/v2.0/devicecode", Map.of(
                    "client_id", clientId,
                    "scope", "XboxLive.signin offline_access"
            ));
        } catch (IllegalStateException e) {
            throw improveMicrosoftClientError(e);
        }
        prepareDeviceLogin(Json.str(device, "verification_uri"),
                Json.str(device, "verification_uri_complete"),
                Json.str(device, "user_code"));
        // The interval is read as a generic Number and truncated to int before polling starts.
        MicrosoftToken token = pollMicrosoftToken(Json.str(device, "device_code"), ((Number) device.get("interval")).intValue());
        return authenticateMinecraft(token.accessToken(), token.refreshToken());
    }

    /**
     * A complete verification URI already carries the code, so nothing needs copying. Without one,
     * the code is copied to the clipboard and also logged before the plain page opens.
     */
    private void prepareDeviceLogin(String verificationUri, String verificationUriComplete, String userCode) {
        if (verificationUriComplete != null && !verificationUriComplete.isBlank()) {
            openVerificationPage(verificationUriComplete);
            log.log("Microsoft login opened. Complete sign-in there.");
            return;
        }
        copyCodeToClipboard(userCode);
        openVerificationPage(verificationUri);
        log.log("Microsoft login opened. Code copied: " + userCode);
    }

    /**
     * Clipboard failures are swallowed and the code is logged, so the user can still type it by
     * hand.
     */
    private void copyCodeToClipboard(String code) {
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(code), null);
            log.log("Login code copied to clipboard: " + code);
        } catch (Exception ignored) {
            log.log("Could not copy login code. Enter manually: " + code);
        }
    }

    /**
     * Never throws: when the desktop cannot browse or the call fails, the URL is logged for manual
     * opening.
     */
    private void openVerificationPage(String url) {
        try {
            if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                log.log("Browser auto-open is not supported on this system. Open manually: " + url);
                return;
            }
            Desktop.getDesktop().browse(URI.create(url));
            log.log("Opened Microsoft login page.");
        } catch (Exception ignored) {
            log.log("Could not open browser automatically. Open manually: " + url);
        }
    }

    /**
     * Splits on '&' and the first '=', then URL-decodes both sides. For example
     * "code=a%2Bb&flag&code=c" gives code "c", because later keys overwrite earlier ones, and flag
     * maps to an empty string.
     */
    private Map<String, String> parseQuery(String query) {
        Map<String, String> out = new HashMap<>();
        if (query == null || query.isBlank()) return out;
        for (String pair : query.split("&")) {
            int idx = pair.indexOf('=');
            String key = idx < 0 ? pair : pair.substring(0, idx);
            String value = idx < 0 ? "" : pair.substring(idx + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    /**
     * Form encoding turns spaces into '+', so "XboxLive.signin offline_access" becomes
     * "XboxLive.signin+offline_access".
     */
    private static String enc(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static String randomBase64Url(int bytesLength) {
        byte[] bytes = new byte[bytesLength];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String sha256Base64Url(String value) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // US-ASCII is enough here because the verifier contains only base64url characters.
        byte[] hash = digest.digest(value.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
    }

    /**
     * Unlike the device flow, errors from this request are not rewritten. The Session carries the
     * refresh token returned by this call, not the one passed in.
     */
    public Session refresh(String refreshToken) {
        Map<String, Object> token = Http.postForm("https://login.microsoftonline.com/consumers/oauth2/v2.0/token", Map.of(
                "grant_type", "refresh_token",
                "client_id", clientId,
                "refresh_token", refreshToken,
                "scope", "XboxLive.signin offline_access"
        ));
        return authenticateMinecraft(Json.str(token, "access_token"), Json.str(token, "refresh_token"));
    }

    /**
     * Each step feeds the next. The Microsoft token becomes an Xbox Live user token, that becomes
     * an XSTS token for the Minecraft services relying party, and the XSTS token plus the user
     * hash becomes a Minecraft access token used to read the profile.
     */
    private Session authenticateMinecraft(String microsoftAccessToken, String refreshToken) {
        log.log("Microsoft auth complete. Signing in to Xbox Live...");
        Map<String, Object> xbl = Http.postJson("https://user.auth.xboxlive.com/user/authenticate",
                "{\"Properties\":{\"AuthMethod\":\"RPS\",\"SiteName\":\"user.auth.xboxlive.com\",\"RpsTicket\":\"d=" + microsoftAccessToken
                        + "\"},\"RelyingParty\":\"http://auth.xboxlive.com\",\"TokenType\":\"JWT\"}", null);
        String xblToken = Json.str(xbl, "Token");
        Map<String, Object> displayClaims = Json.obj(xbl, "DisplayClaims");
        // The user hash comes from the first entry of the xui claim array and is needed later to
        // build the Minecraft identity token.
        String uhs = Json.str((Map<String, Object>) Json.arr(displayClaims, "xui").get(0), "uhs");

        Map<String, Object> xsts = Http.postJson("https://xsts.auth.xboxlive.com/xsts/authorize",
                "{\"Properties\":{\"SandboxId\":\"RETAIL\",\"UserTokens\":[\"" + xblToken
                        + "\"]},\"RelyingParty\":\"rp://api.minecraftservices.com/\",\"TokenType\":\"JWT\"}", null);
        String xstsToken = Json.str(xsts, "Token");

        Map<String, Object> mc;
        try {
            // The identity token joins the user hash and the XSTS token as "XBL3.0
            // x=<uhs>;<xsts>". An app-registration rejection here is rewritten into setup
            // guidance.
            mc = Http.postJson("https://api.minecraftservices.com/authentication/login_with_xbox",
                    "{\"identityToken\":\"" + "XBL3.0 x=" + uhs + ";" + xstsToken + "\"}", null);
        } catch (IllegalStateException e) {
            throw improveMinecraftAppRegistrationError(e);
        }
        String mcToken = Json.str(mc, "access_token");

        // The entitlements response is not read; only the request itself takes place before the
        // profile lookup.
        Http.getJsonWithBearer("https://api.minecraftservices.com/entitlements/mcstore", mcToken);

        Map<String, Object> profile = Http.getJsonWithBearer("https://api.minecraftservices.com/minecraft/profile", mcToken);
        // The profile's id field fills the uuid component.
        return new Session(mcToken, Json.str(profile, "id"), Json.str(profile, "name"), refreshToken);
    }

    /**
     * Polls for up to 15 minutes and sleeps before every request, never less than 1 second.
     * Pending or slow_down errors keep polling, and any other error is rewritten and thrown. For
     * example, an interval of 5 seconds becomes 10 after one slow_down.
     */
    private MicrosoftToken pollMicrosoftToken(String deviceCode, int intervalSeconds) {
        long deadline = System.currentTimeMillis() + 15 * 60 * 1000L;
        while (System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(Math.max(1, intervalSeconds) * 1000L);
                Map<String, Object> token = Http.postForm("https://login.microsoftonline.com/consumers/oauth2/v2.0/token", Map.of(
                        "grant_type", "urn:ietf:params:oauth:grant-type:device_code",
                        "client_id", clientId,
                        "device_code", deviceCode
                ));
                return new MicrosoftToken(Json.str(token, "access_token"), Json.str(token, "refresh_token"));
            } catch (IllegalStateException e) {
                String msg = e.getMessage();
                if (msg == null || (!msg.contains("authorization_pending") && !msg.contains("slow_down"))) {
                    throw improveMicrosoftClientError(e);
                }
                if (msg.contains("slow_down")) intervalSeconds += 5;
                log.log("Waiting for Microsoft login approval...");
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a login
                // failure.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Login wait was interrupted.", e);
            }
        }
        throw new IllegalStateException("Microsoft login timed out.");
    }

    /**
     * Returns a new exception with setup steps when the message shows the app is not a public
     * client. Otherwise it returns the same exception unchanged, so callers can always throw the
     * result.
     */
    private IllegalStateException improveMicrosoftClientError(IllegalStateException e) {
        String msg = e.getMessage();
        if (msg == null) return e;
        if (msg.contains("AADSTS70002") || msg.contains("must be marked as 'mobile'")) {
            return new IllegalStateException("Microsoft app registration is not enabled as a mobile/desktop public client. Azure Portal > App registrations > your app > Authentication > enable 'Allow public client flows' or add the 'Mobile and desktop applications' platform, then try Microsoft Login again. Original error: " + msg, e);
        }
        return e;
    }

    /**
     * Same pattern for the Minecraft services login: only an "Invalid app registration" message is
     * wrapped, and everything else passes through untouched.
     */
    private IllegalStateException improveMinecraftAppRegistrationError(IllegalStateException e) {
        String msg = e.getMessage();
        if (msg == null) return e;
        if (msg.contains("Invalid app registration")) {
            return new IllegalStateException("Minecraft Services rejected this Microsoft app registration. Check https://aka.ms/AppRegInfo and verify the app is configured for Minecraft auth: personal Microsoft accounts, mobile/desktop public client, and the required native redirect URI. Original error: " + msg, e);
        }
        return e;
    }

    /**
     * The component order is token, uuid, name, then refresh token; it differs from the order in
     * which AuthCache writes its fields.
     */
    public record Session(String accessToken, String uuid, String profileName, String refreshToken) {}

    /**
     * Carries just the two Microsoft tokens from device-code polling to authenticateMinecraft.
     */
    private record MicrosoftToken(String accessToken, String refreshToken) {}
}
