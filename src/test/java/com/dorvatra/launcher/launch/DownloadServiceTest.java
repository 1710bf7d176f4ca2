/*
 * Checks how DownloadService.fetch uses an expected SHA-1. A file already matching is kept without
 * any log, a stale one is replaced from a working source after the mirror fails, and a file that
 * no source has raises an IOException naming its URL.
 */
package com.dorvatra.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DownloadServiceTest {

    @TempDir Path dir;

    @Test
    void checksumsMirrorOrderAndFailure() throws Exception {
        // Adds the library to the shared stub data, where the server finds it on the next request
        // because it reads files at request time.
        Path lib = Files.createDirectories(Stubs.data().resolve("libraries.minecraft.net/x")).resolve("lib.jar");
        Files.writeString(lib, "library bytes");
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(lib)));
        String url = "https://libraries.minecraft.net/x/lib.jar";
        DownloadService ds = new DownloadService(DownloadService.Mirror.BMCLAPI_FIRST);
        List<String> log = new ArrayList<>();
        Path dest = dir.resolve("lib.jar");

        Files.writeString(dest, "library bytes");
        // This URL leads nowhere, yet fetch succeeds with an empty log, since dest already matches
        // sha1.
        assertTrue(ds.fetch("https://files.example/nothing-here.jar", dest, sha1, log::add));
        assertTrue(log.isEmpty(), log.toString());

        Files.writeString(dest, "stale");
        assertTrue(ds.fetch(url, dest, sha1, log::add));
        assertEquals("library bytes", Files.readString(dest));
        // First the mismatch is logged. Then, with the mirror tried first, the mirror attempt
        // fails and the library host supplies the bytes checked above.
        assertTrue(log.get(0).startsWith("Checksum mismatch"), log.toString());
        assertTrue(log.get(1).startsWith("Download failed from https://bmclapi2.bangbang93.com/maven/x/lib.jar"), log.toString());

        // With a null sha1 no check is possible; a miss from every source becomes the exception.
        IOException e = assertThrows(IOException.class,
                () -> ds.fetch("https://libraries.minecraft.net/x/missing.jar", dir.resolve("m.jar"), null, log::add));
        assertTrue(e.getMessage().contains("libraries.minecraft.net/x/missing.jar"), e.getMessage());
    }
}
