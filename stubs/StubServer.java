// Stand-in for the download hosts the launcher can't reach here: files.example (the DorvaTra
// client jars and checksums.txt), api.modrinth.com (the Fabric API version list), api.adoptium.net
// (the Java runtime list and archive) and libraries.minecraft.net (libraries named in version JSON).
// One HTTPS server on 127.0.0.1:443 (port 443 needs root) with the key in stubs/stub.p12; it answers
// by the request's Host header from <dataRoot>/<host>/, reading the files at request time.
// Run from the project root: java stubs/StubServer.java <dataRoot>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    static Path root;

    public static void main(String[] args) throws Exception {
        root = Path.of(args[0]).toAbsolutePath();
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/stub.p12")) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("StubServer listening on 127.0.0.1:443, serving " + root);
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Path dir = root.resolve(host);
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getQuery();
            Matcher m;
            if (host.equals("api.modrinth.com")
                    && (m = Pattern.compile("/v2/project/([^/]+)/version").matcher(path)).matches()) {
                send(ex, 200, modrinthVersions(dir.resolve("v2/project/" + m.group(1)), param(query, "game_versions")));
            } else if (host.equals("api.adoptium.net")
                    && (m = Pattern.compile("/v3/assets/latest/(\\d+)/hotspot").matcher(path)).matches()) {
                // The public Adoptium endpoint filters by query parameters such as os,
                // architecture and image_type. This stub ignores the query and builds an archive
                // holding only a bin/java link to a local JDK.
                send(ex, 200, adoptiumAssets(dir, m.group(1)));
            } else {
                Path f = dir.resolve(path.substring(1)).normalize();
                if (f.startsWith(dir) && Files.isRegularFile(f)) send(ex, 200, Files.readAllBytes(f));
                else if (f.getFileName().toString().equals("checksums.txt") && Files.isDirectory(f.getParent()))
                    send(ex, 200, checksums(f.getParent()).getBytes(StandardCharsets.UTF_8));
                else send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One version for the folder named after the requested game version, one file entry per file in it. */
    static byte[] modrinthVersions(Path project, String gameVersions) throws IOException {
        // Unlike Modrinth, which also filters by loaders and returns many version objects whose
        // files carry hashes and sizes, this stub reads only game_versions, uses it as a single
        // folder name, and lists bare url, filename and primary=true entries.
        String wanted = gameVersions == null ? "" : gameVersions.replaceAll("[\\[\\]\"\\s]", "");
        Path folder = project.resolve(wanted);
        if (wanted.isEmpty() || !Files.isDirectory(folder)) return "[]".getBytes(StandardCharsets.UTF_8);
        List<String> files = new ArrayList<>();
        for (Path f : list(folder)) {
            files.add("{\"url\":\"https://api.modrinth.com/" + root.resolve("api.modrinth.com").relativize(f)
                    + "\",\"filename\":\"" + f.getFileName() + "\",\"primary\":true}");
        }
        return ("[{\"files\":[" + String.join(",", files) + "]}]").getBytes(StandardCharsets.UTF_8);
    }

    /** A JRE archive linking to this machine's JDK of that major, or [] when it has none. */
    static byte[] adoptiumAssets(Path dir, String major) throws Exception {
        Path jdk = null;
        try (Stream<Path> jvms = Files.list(Path.of("/usr/lib/jvm"))) {
            for (Path home : jvms.sorted().toList()) {
                Path release = home.resolve("release");
                if (!Files.isRegularFile(release) || !Files.isExecutable(home.resolve("bin/java"))) continue;
                Matcher v = Pattern.compile("JAVA_VERSION=\"(?:1\\.)?(\\d+)").matcher(Files.readString(release));
                if (v.find() && v.group(1).equals(major)) { jdk = home; break; }
            }
        }
        if (jdk == null) return "[]".getBytes(StandardCharsets.UTF_8);
        Path work = Files.createTempDirectory("stub-jre");
        Path bin = Files.createDirectories(work.resolve("jdk-" + major + "-jre/bin"));
        Files.createSymbolicLink(bin.resolve("java"), jdk.resolve("bin/java").toRealPath());
        String name = "jre-" + major + "-hotspot.tar.gz";
        Path archive = Files.createDirectories(dir.resolve("binary")).resolve(name);
        Process tar = new ProcessBuilder("tar", "-czf", archive.toString(), "-C", work.toString(), "jdk-" + major + "-jre")
                .inheritIO().start();
        if (tar.waitFor() != 0) throw new IOException("tar failed");
        return ("[{\"binary\":{\"package\":{\"link\":\"https://api.adoptium.net/binary/" + name + "\",\"name\":\""
                + name + "\",\"checksum\":\"" + sha256(archive) + "\"}}}]").getBytes(StandardCharsets.UTF_8);
    }

    /** What the host publishes beside its files: "<sha256>  <name>" for each other file in the folder. */
    static String checksums(Path folder) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Path f : list(folder)) sb.append(sha256(f)).append("  ").append(f.getFileName()).append('\n');
        return sb.toString();
    }

    static List<Path> list(Path folder) throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }

    static String sha256(Path f) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f)));
    }

    static String param(String query, String key) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            String[] p = kv.split("=", 2);
            if (p.length == 2 && p[0].equals(key)) return URLDecoder.decode(p[1], StandardCharsets.UTF_8);
        }
        return null;
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
