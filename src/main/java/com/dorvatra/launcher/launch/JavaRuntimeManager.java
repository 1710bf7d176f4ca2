/*
 * Supplies a Java runtime of a required major version, kept under runtimes/ in the game root with
 * one directory per version, OS and architecture. ensure first looks for an existing bin/java
 * there; otherwise it queries the Adoptium API for a JRE package, downloads it through
 * DownloadService, checks its SHA-256, unpacks it and looks again. Every failure path in ensure
 * logs and returns null instead of throwing, leaving the caller to use another Java. OS and
 * architecture are read once in the constructor and shape both the directory name and the API
 * query.
 */
package com.dorvatra.launcher.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 自动供给正确主版本的 Java 运行时：一键启动时若发现系统里缺少目标 Java，
 * 就从 Adoptium（Eclipse Temurin）拉一份对应版本的官方 JRE，解压到 runtimes/ 下复用，
 * 之后所有实例都直接用它。支持 Windows(.zip) / macOS / Linux(.tar.gz)，自动按本机架构选包。
 * 任何环节失败（断网等）都返回 null，由调用方回退到本机 Java，不会让启动流程崩掉。
 */
public class JavaRuntimeManager {

    private final DownloadService downloads;
    private final Path runtimesDir;
    private final String osName;
    private final String arch;
    private final boolean windows;

    public JavaRuntimeManager(DownloadService downloads, Path gameRoot) {
        this.downloads = downloads;
        this.runtimesDir = gameRoot.resolve("runtimes");
        // Any OS name without win, mac or darwin is treated as linux, and any architecture other
        // than aarch64 or arm64 as x64.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.contains("win")) osName = "windows";
        else if (os.contains("mac") || os.contains("darwin")) osName = "mac";
        else osName = "linux";
        this.windows = osName.equals("windows");
        String a = System.getProperty("os.arch", "");
        arch = (a.contains("aarch64") || a.contains("arm64")) ? "aarch64" : "x64";
    }

    /**
     * 确保存在主版本 = requiredMajor 的 Java 运行时，返回它的 home 目录（含 bin/java）；
     * 已就绪直接返回，否则在线下载；失败返回 null（调用方应回退本机 Java）。
     */
    public Path ensure(int requiredMajor, Consumer<String> log) {
        // For example Java 17 on 64-bit Linux uses runtimes/java-17-linux-x64; if that directory
        // already holds bin/java within five levels, it is returned with no network access.
        Path javaDir = runtimesDir.resolve("java-" + requiredMajor + "-" + osName + "-" + arch);
        Path existing = locateJava(javaDir);
        if (existing != null) {
            log.accept("[DorvaTra] Java " + requiredMajor + " 运行时已存在: " + existing);
            return existing;
        }
        try {
            log.accept("[DorvaTra] 正在自动下载 Java " + requiredMajor
                    + " 运行时 (Adoptium Temurin, " + osName + "/" + arch + ")…");
            JsonObject pkg = queryAdoptium(requiredMajor, arch, log);
            // Only aarch64 has a fallback; an x64 query that finds nothing goes straight to the
            // null return below.
            if (pkg == null && arch.equals("aarch64")) {
                // ARM 没构建就退到 x64（macOS Apple Silicon 上靠 Rosetta 跑）
                log.accept("[DorvaTra] 没有 " + arch + " 构建，回退到 x64"
                        + (osName.equals("mac") ? "（游戏本体需在 Rosetta 下运行）" : ""));
                pkg = queryAdoptium(requiredMajor, "x64", log);
            }
            if (pkg == null) {
                log.accept("[DorvaTra] Adoptium 上找不到 Java " + requiredMajor + " 的 JRE，将使用本机 Java");
                return null;
            }
            String link = pkg.get("link").getAsString();
            // The archive is saved under the package's name, or jre if none is given, and the
            // checksum is optional.
            String fileName = pkg.has("name") ? pkg.get("name").getAsString() : "jre";
            String sha256 = pkg.has("checksum") && !pkg.get("checksum").isJsonNull()
                    ? pkg.get("checksum").getAsString() : null;

            Files.createDirectories(runtimesDir);
            Path archive = runtimesDir.resolve(fileName);
            // 下载时不做 SHA1 校验，下完后用 SHA-256 自行校验
            downloads.fetch(link, archive, null, log);
            if (sha256 != null && !sha256Matches(archive, sha256)) {
                log.accept("[DorvaTra] ⚠ JRE 压缩包 SHA-256 不匹配，放弃使用（请重试或手动安装 Java）");
                // Deleting the mismatching archive makes the next call download it again.
                Files.deleteIfExists(archive);
                return null;
            }

            log.accept("[DorvaTra] 正在解压 " + fileName + "…");
            extract(archive, javaDir, log);
            // Only the unpacked tree is kept for reuse; the archive itself is removed.
            Files.deleteIfExists(archive);

            // The home is found by searching, since it lies under whatever top-level folder the
            // archive contains.
            Path home = locateJava(javaDir);
            if (home == null) {
                log.accept("[DorvaTra] 解压后未找到 bin/java，将使用本机 Java");
                return null;
            }
            log.accept("[DorvaTra] Java " + requiredMajor + " 就绪: " + home);
            return home;
        } catch (Exception e) {
            log.accept("[DorvaTra] 自动下载 Java 失败（" + e.getMessage() + "），将使用本机 Java");
            return null;
        }
    }

    /** 查 Adoptium 元数据，返回 JRE 包信息（link/checksum/name）。 */
    private JsonObject queryAdoptium(int major, String archName, Consumer<String> log)
            throws IOException, InterruptedException {
        // Asks for the latest hotspot JRE matching major, architecture and OS; the response is a
        // JSON array, and the first asset whose binary.package has a link is returned.
        String api = "https://api.adoptium.net/v3/assets/latest/" + major + "/hotspot"
                + "?architecture=" + archName + "&image_type=jre&os=" + osName + "&vendor=eclipse";
        Path tmp = Files.createTempFile("dorvatra-adoptium", ".json");
        // 空的临时文件会被 fetch 当作已存在而跳过下载，先删掉
        Files.deleteIfExists(tmp);
        // The API URL matches neither mirrored host, so it is requested as is; the body is read
        // and the temp file removed before parsing.
        downloads.fetch(api, tmp, null, log);
        String body = Files.readString(tmp);
        Files.deleteIfExists(tmp);
        JsonArray arr = JsonParser.parseString(body).getAsJsonArray();
        for (JsonElement el : arr) {
            JsonObject asset = el.getAsJsonObject();
            if (!asset.has("binary")) continue;
            JsonObject binary = asset.getAsJsonObject("binary");
            if (!binary.has("package")) continue;
            JsonObject pkg = binary.getAsJsonObject("package");
            if (pkg.has("link")) return pkg;
        }
        return null;
    }

    /** 在解压出的目录里找 bin/java[.exe]，返回其 home 目录（java 上两级）；找不到返回 null。 */
    private Path locateJava(Path javaDir) {
        // Searches at most five levels deep for a file named java (java.exe on Windows) whose
        // parent is bin, then goes two levels up: <top>/bin/java gives <top>, and
        // <top>/Contents/Home/bin/java, at depth five, gives <top>/Contents/Home. Walk errors
        // yield null.
        if (!Files.isDirectory(javaDir)) return null;
        String exe = windows ? "java.exe" : "java";
        try (Stream<Path> walk = Files.walk(javaDir, 5)) {
            return walk
                    .filter(p -> p.getFileName() != null && p.getFileName().toString().equals(exe))
                    .filter(p -> p.getParent() != null && p.getParent().getFileName().toString().equals("bin"))
                    .findFirst()
                    .map(Path::getParent)   // <home>/bin
                    .map(Path::getParent)   // <home>
                    .orElse(null);
        } catch (IOException e) {
            return null;
        }
    }

    /** 解压 zip 或 tar.gz 到 destDir。Windows 用内置 zip 解压；mac/linux 用系统 tar（保可执行权限）。 */
    private void extract(Path archive, Path destDir, Consumer<String> log)
            throws IOException, InterruptedException {
        // Created first so that tar -C and the zip entry paths both have an existing directory.
        Files.createDirectories(destDir);
        if (windows) {
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(archive))) {
                ZipEntry e;
                while ((e = zin.getNextEntry()) != null) {
                    // Entry names are resolved and normalized against destDir, and existing files
                    // are overwritten.
                    Path out = destDir.resolve(e.getName()).normalize();
                    if (!out.startsWith(destDir)) continue; // 防 zip-slip
                    if (e.isDirectory()) {
                        Files.createDirectories(out);
                    } else {
                        Files.createDirectories(out.getParent());
                        // Copying from the zip stream reads only up to the end of the current
                        // entry.
                        Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                        zin.closeEntry();
                    }
                }
            }
        } else {
            Process p = new ProcessBuilder("tar", "-xzf",
                    archive.toAbsolutePath().toString(), "-C", destDir.toAbsolutePath().toString())
                    .redirectErrorStream(true).start();
            // Output and errors are merged and read to the end before waitFor, so tar cannot stall
            // on a full pipe; the text is only used in the failure log.
            String out = new String(p.getInputStream().readAllBytes());
            int rc = p.waitFor();
            // A non-zero exit becomes an IOException, which ensure catches and turns into a null
            // return.
            if (rc != 0) {
                log.accept("[DorvaTra] tar 解压失败: " + out.trim());
                throw new IOException("tar exited " + rc);
            }
        }
    }

    /**
     * Same block hashing as the SHA-1 check, but any exception, including an unreadable file,
     * counts as a mismatch.
     */
    private static boolean sha256Matches(Path file, String expected) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString().equalsIgnoreCase(expected);
        } catch (Exception e) {
            return false;
        }
    }
}
