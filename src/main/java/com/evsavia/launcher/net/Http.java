/*
 * Sends blocking requests and decodes each response body as a JSON object through Json.object.
 * Downloads go through a sibling .part file that is checked against an optional SHA-1 before it is
 * moved onto the target. The request helpers, download and hash turn every IOException into an
 * IllegalStateException. The public methods share open, which adds the headers, writes a body when
 * one is given and rejects HTTP statuses outside 200 to 299.
 */
package com.evsavia.launcher.net;

import com.evsavia.launcher.util.Json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Blocking requests over java.net.URL connections, so file: URLs work and the JVM's proxy
 * settings apply. Every failure is an IllegalStateException; a non-2xx answer carries its status
 * and response body in the message.
 */
public final class Http {
    /**
     * Both timeouts are in milliseconds: 15 s to connect, 60 s between reads of the response.
     */
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 60_000;

    private Http() {}

    public static Map<String, Object> getJson(String url) {
        return Json.object(request(url, null, null, null));
    }

    public static Map<String, Object> getJsonWithBearer(String url, String bearerToken) {
        return Json.object(request(url, null, null, bearerToken));
    }

    public static Map<String, Object> postForm(String url, Map<String, String> form) {
        // Keys and values are URL-encoded with UTF-8 and pairs are joined with '&', so {"a b":
        // "x&y"} becomes "a+b=x%26y".
        String body = form.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return Json.object(request(url, "application/x-www-form-urlencoded", body, null));
    }

    public static Map<String, Object> postJson(String url, String json, String bearerToken) {
        return Json.object(request(url, "application/json", json, bearerToken));
    }

    /**
     * With a sha1, a file already in place that matches is kept, and a download that does not
     * match is deleted and refused. Without one the file is always downloaded again.
     */
    public static void download(String url, Path target, String sha1) {
        boolean check = sha1 != null && !sha1.isBlank();
        try {
            // toAbsolutePath makes sure getParent is not null when the target is a bare file name
            // such as "lib.jar".
            Files.createDirectories(target.toAbsolutePath().getParent());
            // An existing file that already matches the expected hash is left alone and nothing is
            // fetched.
            if (check && Files.isRegularFile(target) && sha1.equalsIgnoreCase(hash(target, "SHA-1"))) return;
            // Download into "lib.jar.part" for a target "lib.jar", so the target never holds a
            // partial or unverified file.
            Path part = target.resolveSibling(target.getFileName() + ".part");
            try (InputStream in = open(url, null, null, null)) {
                Files.copy(in, part, StandardCopyOption.REPLACE_EXISTING);
            }
            if (check) {
                String actual = hash(part, "SHA-1");
                if (!sha1.equalsIgnoreCase(actual)) {
                    Files.deleteIfExists(part);
                    throw new IllegalStateException("SHA-1 mismatch for " + url + ": expected " + sha1 + ", got " + actual);
                }
            }
            // The move happens only after the hash check passes, so a rejected download never
            // replaces an existing target.
            Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Download failed: " + url + ": " + e.getMessage(), e);
        }
    }

    public static String sha256(Path file) {
        return hash(file, "SHA-256");
    }

    private static String request(String url, String contentType, String body, String bearerToken) {
        try (InputStream in = open(url, contentType, body, bearerToken)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Request failed: " + url + ": " + e.getMessage(), e);
        }
    }

    /**
     * A body makes the request a POST.
     */
    private static InputStream open(String url, String contentType, String body, String bearerToken) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestProperty("Accept", "application/json");
        // The header is sent only when a token is given; a null token sends no Authorization
        // header at all.
        if (bearerToken != null) connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
        if (body != null) {
            // setDoOutput must be set before getOutputStream, and it makes an HTTP connection send
            // a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // file: connections are not HttpURLConnections, so they skip the status check and are read
        // directly.
        if (connection instanceof HttpURLConnection http) {
            int status = http.getResponseCode();
            if (status < 200 || status > 299) {
                String error = "";
                // getErrorStream can return null when the server sent no body, and the message
                // then ends in an empty string.
                try (InputStream err = http.getErrorStream()) {
                    if (err != null) error = new String(err.readAllBytes(), StandardCharsets.UTF_8);
                }
                throw new IllegalStateException("HTTP " + status + " from " + url + ": " + error);
            }
        }
        // The caller owns this stream and must close it, as request and download do with
        // try-with-resources.
        return connection.getInputStream();
    }

    private static String hash(Path file, String algorithm) {
        try (InputStream in = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            // HexFormat.of() writes lowercase hex, so download compares with equalsIgnoreCase to
            // accept an uppercase expected value.
            return HexFormat.of().formatHex(digest.digest());
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Could not hash " + file + ": " + e.getMessage(), e);
        }
    }
}
