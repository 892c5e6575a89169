/*
 * Prepares a vanilla game version under gameDir. The version JSON is located through the public
 * version manifest and cached under versions/<id>. Then the client jar, the libraries allowed on
 * Windows with their natives, and every asset object are downloaded, each with its expected SHA-1
 * passed to Http.download. MinecraftLauncher later reads the same files to build the classpath and
 * arguments.
 */
package com.evsavia.launcher.launch;

import com.evsavia.launcher.net.Http;
import com.evsavia.launcher.util.Json;
import com.evsavia.launcher.util.LogSink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public class MinecraftInstaller {
    private static final String VERSION_MANIFEST = "https://launchermeta.mojang.com/mc/game/version_manifest.json";
    private final Path gameDir;
    private final LogSink log;

    public MinecraftInstaller(Path gameDir, LogSink log) {
        this.gameDir = gameDir;
        this.log = log;
    }

    @SuppressWarnings("unchecked")
    public Path installVersion(String version) {
        try {
            Files.createDirectories(gameDir);
        } catch (Exception e) {
            throw new IllegalStateException("게임 폴더 생성 실패: " + gameDir, e);
        }
        // The version JSON is fetched through the manifest only when absent, so once saved it is
        // reused unchanged on every later call.
        Path versionJson = gameDir.resolve("versions").resolve(version).resolve(version + ".json");
        if (!Files.exists(versionJson)) {
            log.log(version + " 버전 manifest 다운로드 중...");
            Map<String, Object> manifest = Http.getJson(VERSION_MANIFEST);
            String url = Json.arr(manifest, "versions").stream()
                    .map(o -> (Map<String, Object>) o)
                    .filter(v -> version.equals(Json.str(v, "id")))
                    .map(v -> Json.str(v, "url"))
                    .findFirst()
                    .orElseThrow(() -> new IllegalStateException("버전을 찾을 수 없습니다: " + version));
            Http.download(url, versionJson, null);
        }
        // Reads the cached file back through a file URI, using the same JSON loader as the remote
        // requests.
        Map<String, Object> info = Http.getJson(versionJson.toUri().toString());
        // These steps run on every call; whether files that already exist are fetched again is
        // left to Http.download.
        downloadClientJar(version, info);
        downloadLibraries(info);
        downloadAssets(info);
        log.log(version + " 준비 완료");
        return versionJson;
    }

    private void downloadClientJar(String version, Map<String, Object> info) {
        Map<String, Object> client = Json.obj(Json.obj(info, "downloads"), "client");
        Http.download(Json.str(client, "url"), gameDir.resolve("versions").resolve(version).resolve(version + ".jar"), Json.str(client, "sha1"));
    }

    @SuppressWarnings("unchecked")
    private void downloadLibraries(Map<String, Object> info) {
        for (Object raw : Json.arr(info, "libraries")) {
            Map<String, Object> library = (Map<String, Object>) raw;
            if (!Rules.allowed(Json.arr(library, "rules"))) continue;
            Map<String, Object> artifact = Json.obj(Json.obj(library, "downloads"), "artifact");
            if (!artifact.isEmpty()) {
                Http.download(Json.str(artifact, "url"), gameDir.resolve("libraries").resolve(Json.str(artifact, "path")), Json.str(artifact, "sha1"));
            }
            // Only the windows natives key is read, so native jars are fetched only for that key.
            String nativeKey = Json.str(Json.obj(library, "natives"), "windows");
            if (!nativeKey.isBlank()) {
                // An os.arch of amd64 contains 64 and gives the suffix 64, while x86 gives 32.
                String classifier = nativeKey.replace("${arch}", System.getProperty("os.arch").contains("64") ? "64" : "32");
                Map<String, Object> downloads = Json.obj(library, "downloads");
                Map<String, Object> classifiers = Json.obj(downloads, "classifiers");
                Map<String, Object> nativeArtifact = Json.obj(classifiers, classifier);
                if (!nativeArtifact.isEmpty()) {
                    Path nativeJar = gameDir.resolve("libraries").resolve(Json.str(nativeArtifact, "path"));
                    Http.download(Json.str(nativeArtifact, "url"), nativeJar, Json.str(nativeArtifact, "sha1"));
                    // Always extracts into natives/1.8.9, the folder MinecraftLauncher puts on
                    // java.library.path, whatever version is being installed.
                    Natives.extract(nativeJar, gameDir.resolve("natives").resolve("1.8.9"), log);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void downloadAssets(Map<String, Object> info) {
        String assetIndex = Json.str(info, "assets");
        Map<String, Object> index = Json.obj(info, "assetIndex");
        // The index file takes its name from the assets field, which minecraftArgs later passes as
        // assets_index_name.
        Path indexFile = gameDir.resolve("assets").resolve("indexes").resolve(assetIndex + ".json");
        Http.download(Json.str(index, "url"), indexFile, Json.str(index, "sha1"));
        Map<String, Object> indexJson = Http.getJson(indexFile.toUri().toString());
        for (Object value : Json.obj(indexJson, "objects").values()) {
            Map<String, Object> obj = (Map<String, Object>) value;
            String hash = Json.str(obj, "hash");
            // Objects are sharded by the first two characters of their hash, so a hash starting
            // with ab is stored as objects/ab/<hash> and fetched from the matching path; the hash
            // also goes in the checksum argument.
            String prefix = hash.substring(0, 2);
            String url = "https://resources.download.minecraft.net/" + prefix + "/" + hash;
            Http.download(url, gameDir.resolve("assets").resolve("objects").resolve(prefix).resolve(hash), hash);
        }
    }
}
