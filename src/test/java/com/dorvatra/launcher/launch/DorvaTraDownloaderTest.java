/*
 * Runs the client download end to end against the stub HTTPS server. Each test goes through scan,
 * then resolveChain, then DorvaTraDownloader, which puts a client jar matching the game version
 * into mods/ and checks its SHA-256. The cases are a plain version, a Fabric profile that also
 * needs Fabric API for its game version, a local jar with other content, a game version that has
 * no client, and Fabric API missing upstream.
 */
package com.dorvatra.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvatra.launcher.instance.GameInstance;
import com.dorvatra.launcher.instance.InstanceManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 下载客户端 job: resolveChain, then DorvaTraDownloader with a real DownloadService, against StubServer. */
class DorvaTraDownloaderTest {

    @TempDir Path root;
    /**
     * Collects every line the downloader reports, so the tests can assert on its messages.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * The id must be among the scanned instances; otherwise orElseThrow fails the test before any
     * download starts.
     */
    private void download(String id) throws Exception {
        InstanceManager im = new InstanceManager(root);
        GameInstance inst = im.scan().stream().filter(i -> i.id.equals(id)).findFirst().orElseThrow();
        new DorvaTraDownloader(new DownloadService(DownloadService.Mirror.BMCLAPI_FIRST))
                .downloadInto(inst, im.resolveChain(inst), log::add);
    }

    /**
     * Reads the bytes the stub server sends for a host-relative path, to compare them with what
     * was saved.
     */
    private byte[] served(String path) throws Exception {
        return Files.readAllBytes(Stubs.data().resolve(path));
    }

    @Test
    void edgeJarIsDownloadedAndChecked() throws Exception {
        Stubs.version(root, "1.8.9", "{\"id\":\"1.8.9\"}");
        download("1.8.9");
        assertArrayEquals(served("files.example/downloads/dorvatra-edge-1.8.9.jar"),
                Files.readAllBytes(root.resolve("mods/dorvatra-edge-1.8.9.jar")));
        // One checked file is expected here: the single client jar.
        assertTrue(log.contains("[DorvaTra] 已校验 1 个文件的 SHA-256"), log.toString());
    }

    @Test
    void fabricLoaderGetsClientAndFabricApiOfItsGameVersion() throws Exception {
        Stubs.version(root, "1.21.11", "{\"id\":\"1.21.11\"}");
        Stubs.version(root, "fabric-loader-0.16.9-1.21.11",
                "{\"id\":\"fabric-loader-0.16.9-1.21.11\",\"inheritsFrom\":\"1.21.11\"}");
        // The client and Fabric API are chosen by the game version the loader profile inherits
        // from. Fabric API is expected to be the file from the stub data folder named after that
        // version.
        download("fabric-loader-0.16.9-1.21.11");
        assertArrayEquals(served("files.example/downloads/dorvatra-fabric-1.0.0.jar"),
                Files.readAllBytes(root.resolve("mods/dorvatra-fabric-1.0.0.jar")));
        String api = "fabric-api-0.139.4+1.21.11.jar";
        assertArrayEquals(served("api.modrinth.com/v2/project/fabric-api/1.21.11/" + api),
                Files.readAllBytes(root.resolve("mods/" + api)));
    }

    @Test
    void tamperedJarIsKeptAndReported() throws Exception {
        Stubs.version(root, "1.8.9", "{\"id\":\"1.8.9\"}");
        Files.createDirectories(root.resolve("mods"));
        // A jar with other content already sits where the client would go.
        Files.writeString(root.resolve("mods/dorvatra-edge-1.8.9.jar"), "tampered");
        download("1.8.9");
        // The file is expected to be left as it is, with only a mismatch reported in the log.
        assertEquals("tampered", Files.readString(root.resolve("mods/dorvatra-edge-1.8.9.jar")));
        assertTrue(log.stream().anyMatch(l -> l.contains("SHA-256 不匹配: dorvatra-edge-1.8.9.jar")), log.toString());
    }

    @Test
    void unsupportedVersionAndMissingFabricApi() throws Exception {
        Stubs.version(root, "1.20.4", "{\"id\":\"1.20.4\"}");
        // A game version with no client must surface as an IOException, not just a log line.
        IOException e = assertThrows(IOException.class, () -> download("1.20.4"));
        assertTrue(e.getMessage().contains("没有对应的 DorvaTra 客户端"), e.getMessage());

        Path apis = Stubs.data().resolve("api.modrinth.com/v2/project/fabric-api/1.21.11");
        Path away = apis.resolveSibling("away");
        // Moving the 1.21.11 folder aside makes the stub version list for that game version empty.
        // The finally block moves it back, because the data copy is shared by every test in this
        // JVM.
        Files.move(apis, away);
        try {
            Stubs.version(root, "1.21.11", "{\"id\":\"1.21.11\"}");
            // A plain 1.21.11 instance is expected to get the Fabric client as well, and must not
            // fail when Fabric API is missing.
            download("1.21.11");
        } finally {
            Files.move(away, apis);
        }
        assertTrue(log.contains("[DorvaTra] Modrinth 上没有 1.21.11 的 Fabric API，请手动下载"), log.toString());
        assertTrue(Files.isRegularFile(root.resolve("mods/dorvatra-fabric-1.0.0.jar")));
    }
}
