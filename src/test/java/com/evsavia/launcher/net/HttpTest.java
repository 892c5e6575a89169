/*
 * Checks Http against file: URLs and the local services. The tests cover the error message for a
 * 404, reading JSON from a file URL, and download's SHA-1 rules: a matching file is kept, and a
 * mismatch is refused and leaves no file behind.
 */
package com.evsavia.launcher.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evsavia.launcher.StandIn;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpTest {
    /**
     * This is the SHA-1 the test expects for the content first written to source.txt, so the first
     * download must pass the check.
     */
    private static final String ABC_SHA1 = "a9993e364706816aba3e25717850c26c9cd0d89d";

    @TempDir
    Path dir;

    @Test
    void nonSuccessAnswerThrowsWithStatusAndBody() throws Exception {
        StandIn.start();
        // The local service answers this path with 404 and a body, and both must appear in the
        // message.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> Http.getJson("http://localhost:18081/missing"));
        assertTrue(e.getMessage().contains("404"), e.getMessage());
        assertTrue(e.getMessage().contains("not found"), e.getMessage());
    }

    @Test
    void readsFileUrls() throws Exception {
        Path file = Files.writeString(dir.resolve("v.json"), "{\"id\":\"1.8.9\"}");
        assertEquals("1.8.9", Http.getJson(file.toUri().toString()).get("id"));
    }

    @Test
    void downloadKeepsMatchingFileAndRefusesWrongSha1() throws Exception {
        Path source = Files.writeString(dir.resolve("source.txt"), "abc");
        Path target = dir.resolve("a/b/target.txt");
        // The a/b folders do not exist yet, and download creates them.
        Http.download(source.toUri().toString(), target, ABC_SHA1);
        assertEquals("abc", Files.readString(target));

        Files.writeString(source, "changed");
        // The source has changed, but the existing target still matches the expected hash, so
        // nothing is downloaded and the old content stays.
        Http.download(source.toUri().toString(), target, ABC_SHA1);
        assertEquals("abc", Files.readString(target));

        Path other = dir.resolve("other.txt");
        // A fresh target gets the changed content, which fails the hash check; the .part file is
        // deleted and no target file is created.
        assertThrows(IllegalStateException.class, () -> Http.download(source.toUri().toString(), other, ABC_SHA1));
        assertFalse(Files.exists(other));
        // sha256 hashes the kept target and returns lowercase hex.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Http.sha256(target));
    }
}
