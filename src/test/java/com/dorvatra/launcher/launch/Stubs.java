package com.dorvatra.launcher.launch;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

/** Starts stubs/StubServer.java once for the test JVM, on a temporary copy of stubs/data. */
final class Stubs {

    /**
     * Null until the first data() call; after that, one server and one data copy are shared by
     * every test in the JVM.
     */
    private static Path data;

    /** The data root the running StubServer serves; tests may add files under it. */
    static synchronized Path data() throws Exception {
        if (data != null) return data;
        // Tests add and move files in this copy, so the checked-in stubs/data stays untouched.
        Path dir = Files.createTempDirectory("stub-data");
        Path src = Path.of("stubs/data");
        try (Stream<Path> all = Files.walk(src)) {
            // Files.walk lists each directory before its contents, so target folders exist before
            // their files are copied.
            for (Path p : all.toList()) {
                Path to = dir.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        // Runs the server as a single-file source program with this JVM's own java, passing the
        // copy as its data root. Stderr is merged into the stream read below.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/StubServer.java", dir.toString()).redirectErrorStream(true).start();
        // Stops the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // Blocks until the server's first line. Anything other than its listening line, or null if
        // it ended, fails with that line in the message.
        String line = out.readLine();
        if (line == null || !line.contains("listening")) throw new IllegalStateException("StubServer: " + line);
        // Keeps reading the rest of the output so the server never stalls on a full pipe. The
        // thread is a daemon so it does not hold the JVM open.
        Thread drain = new Thread(() -> out.lines().forEach(l -> {}));
        drain.setDaemon(true);
        drain.start();
        // data is assigned only after a successful start, so a failed start leaves it null and a
        // later call tries again.
        return data = dir;
    }

    /** Writes versions/<id>/<id>.json under a game root. */
    static void version(Path root, String id, String json) throws Exception {
        Path dir = Files.createDirectories(root.resolve("versions/" + id));
        Files.writeString(dir.resolve(id + ".json"), json);
    }

    /** Compiles the stand-in game (stubs/game) into the given client jar. */
    static void gameJar(Path jar) throws Exception {
        Path classes = Files.createTempDirectory("stub-game");
        String source = "stubs/game/net/minecraft/client/main/Main.java";
        // run returns 0 on success. Null streams mean javac's messages go to the console.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), source) != 0) {
            throw new IllegalStateException("javac failed");
        }
        Files.createDirectories(jar.getParent());
        // Only Main.class is copied into the jar; any other class file javac writes is left out.
        String entry = "net/minecraft/client/main/Main.class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(Files.readAllBytes(classes.resolve(entry)));
        }
    }
}
