package com.dorvatra.launcher.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvatra.launcher.instance.GameInstance;
import com.dorvatra.launcher.instance.InstanceManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 启动游戏 job as launchSelected joins it, against StubServer and the stand-in game. */
class LaunchTest {

    @TempDir Path root;
    /**
     * Collects launcher log lines, separate from the game's own output.
     */
    private final List<String> log = new ArrayList<>();
    /**
     * One service with the mirror tried first, as in the other download tests.
     */
    private final DownloadService ds = new DownloadService(DownloadService.Mirror.BMCLAPI_FIRST);

    private List<String> launch(String id, String user) throws Exception {
        InstanceManager im = new InstanceManager(root);
        GameInstance inst = im.scan().stream().filter(i -> i.id.equals(id)).findFirst().orElseThrow();
        VersionJson json = im.resolveChain(inst);
        // ensure can give null when no runtime of that Java major is available; the test JVM's own
        // Java then runs the game.
        Path home = new JavaRuntimeManager(ds, inst.gameDir).ensure(json.requiredJavaFeature(), log::add);
        if (home == null) home = Path.of(System.getProperty("java.home"));
        Process p = new LaunchBuilder(ds, new AuthService()).launch(inst, json, home, 1024, user, log::add);
        List<String> out = new ArrayList<>();
        // The game's output lines go into out.
        LaunchBuilder.pipe(p, out::add);
        // A non-zero exit fails the test, with the captured output as the message.
        assertEquals(0, p.waitFor(), out.toString());
        return out;
    }

    /**
     * Builds a zip whose entries each hold the single byte 1. That is enough to serve as a library
     * or natives jar.
     */
    private static void zip(Path file, String... entries) throws IOException {
        Files.createDirectories(file.getParent());
        try (ZipOutputStream z = new ZipOutputStream(Files.newOutputStream(file))) {
            for (String e : entries) { z.putNextEntry(new ZipEntry(e)); z.write(1); }
        }
    }

    @Test
    void forgeOnOldVersionLaunchesWithLibrariesAndNatives() throws Exception {
        String libPath = "com/example/lib/1.0/lib-1.0.jar";
        Path served = Stubs.data().resolve("libraries.minecraft.net/" + libPath);
        zip(served, "lib.txt");
        // The SHA-1 of the served bytes goes into the Forge JSON, so the downloaded library is
        // checked against it.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(served)));
        // A natives jar with a META-INF entry, which extraction must leave out (see the last
        // assertion).
        zip(Stubs.data().resolve("libraries.minecraft.net/org/lwjgl/platform-natives-linux.jar"), "liblwjgl.so", "META-INF/MANIFEST.MF");
        // The client jar is placed under the parent's id. The child's "jar":"1.8.9" below is what
        // points the launch at it.
        Stubs.gameJar(root.resolve("versions/1.8.9/1.8.9.jar"));
        Stubs.version(root, "1.8.9", """
                {"id":"1.8.9","mainClass":"net.minecraft.client.main.Main",
                 "minecraftArguments":"--username ${auth_player_name} --uuid ${auth_uuid} --gameDir ${game_directory}",
                 "libraries":[{"name":"org.lwjgl:platform:2.9.4","natives":{"linux":"natives-linux"},
                   "downloads":{"classifiers":{"natives-linux":{"path":"org/lwjgl/platform-natives-linux.jar",
                     "url":"https://libraries.minecraft.net/org/lwjgl/platform-natives-linux.jar"}}}}]}""");
        // The Forge child adds a library with a full artifact block. The parent supplies the
        // natives library through a classifier picked by OS.
        Stubs.version(root, "1.8.9-forge", """
                {"id":"1.8.9-forge","inheritsFrom":"1.8.9","jar":"1.8.9","libraries":[{"name":"com.example:lib:1.0",
                 "downloads":{"artifact":{"path":"%s","url":"https://libraries.minecraft.net/%s","sha1":"%s"}}}]}"""
                .formatted(libPath, libPath, sha1));

        List<String> out = launch("1.8.9-forge", "Steve");
        assertEquals("Steve", out.get(out.indexOf("--username") + 1));
        assertEquals(new AuthService().offline("Steve").uuid(), out.get(out.indexOf("--uuid") + 1));
        // The mirror lacks the file, so that failure is logged before the library host serves it.
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Download failed from https://bmclapi2.bangbang93.com/maven/" + libPath)), log.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("java.class.path=") && l.contains(root.resolve("libraries/" + libPath).toString())), out.toString());
        // Natives are expected in a folder named like the classifier, under the child's version
        // folder.
        Path natives = root.resolve("versions/1.8.9-forge/natives-linux");
        assertTrue(out.contains("java.library.path=" + natives), out.toString());
        assertTrue(Files.isRegularFile(natives.resolve("liblwjgl.so")));
        assertFalse(Files.exists(natives.resolve("META-INF")));
    }

    @Test
    void fabricProfileWithArgumentsLaunches() throws Exception {
        // The rules cover an OS rule for another OS, one for Linux, a demo-user feature and a
        // custom-resolution feature. On a Linux host only the Linux entry should be kept.
        Stubs.version(root, "1.21.11", """
                {"id":"1.21.11","mainClass":"net.minecraft.client.main.Main","arguments":{
                 "game":["--username","${auth_player_name}","--version","${version_name}",
                   {"rules":[{"action":"allow","os":{"name":"osx"}}],"value":"--mac-only"},
                   {"rules":[{"action":"allow","os":{"name":"linux"}}],"value":["--linux-only"]},
                   {"rules":[{"action":"allow","features":{"is_demo_user":true}}],"value":"--demo"},
                   {"rules":[{"action":"allow","features":{"has_custom_resolution":true}}],
                    "value":["--width","${resolution_width}","--height","${resolution_height}"]}],
                 "jvm":["-Djava.library.path=${natives_directory}","-cp","${classpath}"]}}""");
        Stubs.version(root, "fabric-loader-0.16.9-1.21.11", """
                {"id":"fabric-loader-0.16.9-1.21.11","inheritsFrom":"1.21.11",
                 "arguments":{"game":["--fabric"],"jvm":["-Dfabric=1"]}}""");
        // This child names no "jar", so the client jar sits under the child's own id.
        Stubs.gameJar(root.resolve("versions/fabric-loader-0.16.9-1.21.11/fabric-loader-0.16.9-1.21.11.jar"));

        List<String> out = launch("fabric-loader-0.16.9-1.21.11", "Alex");
        assertTrue(out.containsAll(List.of("Alex", "--linux-only", "--fabric")), out.toString());
        assertFalse(out.contains("--mac-only") || out.contains("--demo"), out.toString());
        // Feature-gated values are dropped whole, placeholders included.
        assertTrue(out.stream().noneMatch(l -> l.contains("--width")), out.toString());
        // Every ${…} placeholder, in jvm arguments too, must be replaced before launch.
        assertTrue(out.stream().noneMatch(l -> l.contains("${")), out.toString());
    }

    @Test
    void missingClientJarOrParentFails() throws Exception {
        // No client jar is created for this version.
        Stubs.version(root, "1.8.9", "{\"id\":\"1.8.9\",\"mainClass\":\"net.minecraft.client.main.Main\"}");
        IOException e = assertThrows(IOException.class, () -> launch("1.8.9", "Steve"));
        assertTrue(e.getMessage().contains("缺少客户端 jar"), e.getMessage());
        // The parent is not installed, so resolveChain must fail.
        Stubs.version(root, "orphan", "{\"id\":\"orphan\",\"inheritsFrom\":\"1.7.10\"}");
        e = assertThrows(IOException.class, () -> launch("orphan", "Steve"));
        assertTrue(e.getMessage().contains("Missing parent version"), e.getMessage());
    }

    @Test
    void runtimeIsDownloadedOnceAndMissingMajorsFallBack() throws Exception {
        // Runtimes go under root/runtimes. The stub server builds the archive from a local JDK of
        // the requested major.
        JavaRuntimeManager jrm = new JavaRuntimeManager(ds, root);
        Path home = jrm.ensure(17, log::add);
        // Running bin/java -version proves the unpacked runtime is executable.
        Process java = new ProcessBuilder(home.resolve("bin/java").toString(), "-version").start();
        assertEquals(0, java.waitFor());
        assertTrue(home.startsWith(root.resolve("runtimes")), home.toString());
        log.clear();
        // A second ensure of the same major returns the same home and logs exactly one line saying
        // it exists.
        assertEquals(home, jrm.ensure(17, log::add));
        assertTrue(log.size() == 1 && log.get(0).contains("运行时已存在"), log.toString());
        // Major 9 is expected to be unavailable, so ensure returns null, the case launch() above
        // falls back from.
        assertNull(jrm.ensure(9, log::add));
    }
}
