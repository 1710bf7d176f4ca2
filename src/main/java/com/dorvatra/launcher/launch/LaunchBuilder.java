/*
 * Turns an instance and its merged version JSON into a running JVM process. launch first fetches
 * the libraries and keeps those whose files exist. It then appends the client jar, extracts the
 * native jars into a per-instance directory, and builds an offline session. Finally it assembles
 * java, memory, library-path and classpath flags, then the JVM arguments from the JSON, the main
 * class and the game arguments, with placeholders filled from the session and the paths. osName
 * and osArch are fixed at construction and drive every rule check and the choice of natives. pipe
 * is separate: it reads the started process's merged output line by line.
 */
package com.dorvatra.launcher.launch;

import com.dorvatra.launcher.instance.GameInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 把一个 {@link GameInstance} 变成一个可启动的 {@link Process}：
 * 校验/下载库与 jar → 解压 native → 拼 JVM 与游戏参数 → 启动。
 */
public class LaunchBuilder {

    private final DownloadService downloads;
    private final AuthService auth;
    /**
     * One of "windows", "osx" or "linux". It is matched against rule os names and natives keys,
     * and it names the natives directory.
     */
    private final String osName;
    private final String osArch;

    public LaunchBuilder(DownloadService downloads, AuthService auth) {
        this.downloads = downloads;
        this.auth = auth;
        String os = System.getProperty("os.name", "").toLowerCase();
        // "Windows 11" gives "windows", "Mac OS X" gives "osx", and any other name, including an
        // empty one, falls back to "linux".
        this.osName = os.contains("win") ? "windows" : (os.contains("mac") || os.contains("darwin") ? "osx" : "linux");
        // "amd64" and "aarch64" contain "64" and give "64". "x86" gives "32". This value also
        // fills ${arch} in natives classifiers.
        this.osArch = System.getProperty("os.arch", "").contains("64") ? "64" : "32";
    }

    public Process launch(GameInstance inst, VersionJson json, Path javaBin, int maxMb,
                          String username, Consumer<String> log) throws IOException, InterruptedException {
        // For ".../versions/1.8.9/1.8.9.json" this is ".../versions", the directory that holds
        // every version's folder.
        Path versionsDir = inst.jsonPath.getParent().getParent();
        Path librariesDir = inst.gameDir.resolve("libraries");
        Path assetsDir = inst.gameDir.resolve("assets");

        log.accept("[DorvaTra] 正在校验依赖库 (" + json.libraries.size() + " 项)…");
        // Only libraries whose files exist end up here, in first-seen order. The client jar is
        // appended after them.
        List<Path> classpath = resolveLibraries(json, librariesDir, log);

        // 客户端 jar：优先 jar 字段，其次同名 jar
        String jarId = json.jar != null ? json.jar : inst.id;
        // If the merged JSON has jar "1.21.11", an instance named "fabric-loader-x-1.21.11" loads
        // versions/1.21.11/1.21.11.jar. Without a jar field the instance's own id is used.
        Path clientJar = versionsDir.resolve(jarId + "/" + jarId + ".jar");
        if (!Files.isRegularFile(clientJar)) {
            throw new IOException("缺少客户端 jar: " + clientJar
                    + "\n请先用官方启动器下载该版本资源，或在设置中检查 .minecraft 目录。");
        }
        classpath.add(clientJar);

        // The natives directory is keyed by the instance id and the OS, so instances do not
        // overwrite each other's native files.
        Path nativesDir = versionsDir.resolve(inst.id + "/natives-" + osName);
        log.accept("[DorvaTra] 正在解压 natives…");
        extractNatives(json, librariesDir, nativesDir, log);

        // The session's name, uuid and token feed both the placeholder substitution and the
        // default game arguments.
        AuthService.Session sess = auth.offline(username);

        // 组装命令行
        List<String> cmd = new ArrayList<>();
        cmd.add(javaBin.resolve("bin/java").toString());
        cmd.add("-Xmx" + maxMb + "M");
        // Xms is capped at 512 MB but never exceeds Xmx. maxMb 4096 gives -Xms512M, and maxMb 256
        // gives -Xms256M.
        cmd.add("-Xms" + Math.min(512, maxMb) + "M");
        // The natives path is given both as the JVM library path and as LWJGL's own property.
        cmd.add("-Djava.library.path=" + nativesDir.toAbsolutePath());
        cmd.add("-Dorg.lwjgl.librarypath=" + nativesDir.toAbsolutePath());
        String cp = joinClasspath(classpath);
        cmd.add("-cp");
        cmd.add(cp);

        // JVM 参数（来自 json.arguments.jvm，含规则过滤）
        if (json.arguments != null && !json.arguments.jvm.isEmpty()) {
            for (String a : VersionJson.flattenArgs(json.arguments.jvm, osName, osArch)) {
                // substitute's map has no ${classpath} or ${natives_directory}, so these two are
                // replaced afterwards with the same values used in the flags above.
                cmd.add(substitute(a, inst, json, sess, assetsDir).replace("${classpath}", cp)
                        .replace("${natives_directory}", nativesDir.toAbsolutePath().toString()));
            }
        }

        // The main class must follow every JVM option. Everything after it is passed to the game.
        cmd.add(json.mainClass);
        cmd.addAll(buildGameArgs(json, inst, sess, assetsDir));

        log.accept("[DorvaTra] 启动: " + json.mainClass + " (内存 " + maxMb + "MB)");
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // The game runs with the instance directory as its working directory, so relative paths
        // such as mods/ resolve inside it.
        pb.directory(inst.gameDir.toFile());
        // stderr is merged into stdout, so pipe sees both streams through getInputStream.
        pb.redirectErrorStream(true);
        return pb.start();
    }

    /** 把进程输出按行回调给 UI */
    public static void pipe(Process p, Consumer<String> out) {
        // 按字符读：多字节字符跨 4096 块边界时不会被拆开解码
        try (Reader in = new InputStreamReader(p.getInputStream())) {
            char[] buf = new char[4096];
            StringBuilder acc = new StringBuilder();
            int n;
            while ((n = in.read(buf)) > 0) {
                acc.append(buf, 0, n);
                int idx;
                while ((idx = acc.indexOf("\n")) >= 0) {
                    // Each text up to "\n" is emitted with any "\r" removed, so CRLF output gives
                    // the same lines as LF.
                    out.accept(acc.substring(0, idx).replace("\r", ""));
                    acc.delete(0, idx + 1);
                }
            }
            // A final line without a trailing newline is still delivered once the stream ends.
            if (acc.length() > 0) out.accept(acc.toString());
        } catch (IOException ignored) {}
    }

    // ───────────────── 库解析 ─────────────────

    private List<Path> resolveLibraries(VersionJson json, Path librariesDir, Consumer<String> log)
            throws IOException, InterruptedException {
        // The set drops duplicate paths and keeps the first position. After mergeChain, the
        // child's libraries come before the parent's.
        Set<Path> needed = new LinkedHashSet<>();
        for (VersionJson.Library lib : json.libraries) {
            // Libraries whose rules reject this OS and arch are neither downloaded nor added.
            if (!lib.allowedOn(osName, osArch)) continue;
            Path target = libraryTarget(lib, librariesDir);
            String url = libraryUrl(lib);
            if (url != null) {
                // When a URL is known, the fetch is handed the artifact's SHA-1 if there is one,
                // and null otherwise.
                downloads.fetch(url, target, sha1Of(lib), log);
            } else if (!Files.isRegularFile(target)) {
                // 没有下载地址且本地不存在时只提示，不中断启动
                log.accept("[DorvaTra] 跳过无下载地址的库: " + lib.name + " (请确认已安装该 loader 的完整文件)");
            }
            // Presence is checked after the fetch, so a library whose file never appeared is left
            // off the classpath.
            if (Files.isRegularFile(target)) needed.add(target);
        }
        return new ArrayList<>(needed);
    }

    private static String sha1Of(VersionJson.Library lib) {
        // Only the main artifact carries a hash here. Classifier hashes are used in
        // extractNatives.
        if (lib.downloads != null && lib.downloads.artifact != null) return lib.downloads.artifact.sha1;
        return null;
    }

    private static Path libraryTarget(VersionJson.Library lib, Path librariesDir) {
        // Target path priority is the artifact path, then the library's own path, then a Maven
        // path derived from the name.
        if (lib.downloads != null && lib.downloads.artifact != null && lib.downloads.artifact.path != null) {
            return librariesDir.resolve(lib.downloads.artifact.path);
        }
        if (lib.path != null) return librariesDir.resolve(lib.path);
        // 用 name 转 maven 路径
        String[] p = lib.name.split(":");
        // "org.ow2.asm:asm:9.6" gives org/ow2/asm/asm/9.6/asm-9.6.jar. A name with fewer than
        // three colon-separated parts throws ArrayIndexOutOfBoundsException.
        String group = p[0].replace('.', '/');
        // A fourth part is a classifier. "g:a:1:natives-linux" gives a-1-natives-linux.jar.
        String classifier = p.length > 3 ? "-" + p[3] : "";
        return librariesDir.resolve(group + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + classifier + ".jar");
    }

    private static String libraryUrl(VersionJson.Library lib) {
        if (lib.downloads != null && lib.downloads.artifact != null && lib.downloads.artifact.url != null
                && !lib.downloads.artifact.url.isEmpty()) return lib.downloads.artifact.url;
        if (lib.url != null) {
            // 仓库根 + name 转 maven 路径
            String base = lib.url.endsWith("/") ? lib.url : lib.url + "/";
            // Resolving against an empty Path yields a relative Maven path. Backslashes from
            // Windows separators are turned into '/' so that it forms a URL path.
            return base + libraryTarget(lib, Path.of("")).toString().replace('\\', '/');
        }
        return null;
    }

    // ───────────────── natives ─────────────────

    private void extractNatives(VersionJson json, Path librariesDir, Path nativesDir, Consumer<String> log) throws IOException {
        // The directory is created even when no library has natives.
        Files.createDirectories(nativesDir);
        for (VersionJson.Library lib : json.libraries) {
            // Only libraries with a natives map that are allowed on this OS and arch are
            // processed.
            if (!lib.allowedOn(osName, osArch) || lib.natives == null) continue;
            String classifier = lib.natives.get(osName);
            if (classifier == null) continue;
            // With osArch "64", a classifier such as "natives-windows-${arch}" becomes
            // "natives-windows-64".
            classifier = classifier.replace("${arch}", osArch);
            Path jar;
            if (lib.downloads != null && lib.downloads.classifiers != null
                    && lib.downloads.classifiers.containsKey(classifier)) {
                // The classifier entry's path is resolved under the libraries directory.
                VersionJson.Library.ChecksummedFile f = lib.downloads.classifiers.get(classifier);
                jar = librariesDir.resolve(f.path);
                // native jar 只在 classifiers 里给出下载地址（resolveLibraries 不取它），在这里按 SHA1 校验/下载
                if (f.url != null && !f.url.isEmpty()) downloads.fetch(f.url, jar, f.sha1, log);
            } else {
                // Without a classifier entry, the jar is expected at the Maven path with
                // "-<classifier>" added, and it is never downloaded.
                String[] p = lib.name.split(":");
                String group = p[0].replace('.', '/');
                jar = librariesDir.resolve(group + "/" + p[1] + "/" + p[2] + "/" + p[1] + "-" + p[2] + "-" + classifier + ".jar");
            }
            // A native jar that is still missing is skipped without a message.
            if (!Files.isRegularFile(jar)) continue;
            try (ZipFile zf = new ZipFile(jar.toFile())) {
                Enumeration<? extends ZipEntry> en = zf.entries();
                while (en.hasMoreElements()) {
                    ZipEntry e = en.nextElement();
                    // Directory entries and any entry whose name contains META-INF are not
                    // extracted.
                    if (e.isDirectory() || e.getName().contains("META-INF")) continue;
                    Path dst = nativesDir.resolve(e.getName());
                    try (InputStream in = zf.getInputStream(e)) {
                        Files.createDirectories(dst.getParent());
                        // Existing files are overwritten, so a repeated launch refreshes the
                        // extracted natives.
                        Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    // ───────────────── 游戏参数 ─────────────────

    private List<String> buildGameArgs(VersionJson json, GameInstance inst, AuthService.Session s, Path assetsDir) {
        List<String> a = new ArrayList<>();
        if (json.minecraftArguments != null) {
            // The legacy single-string arguments are split on single spaces, and each token is
            // substituted on its own. This form takes precedence over arguments.game.
            for (String t : json.minecraftArguments.split(" ")) a.add(substitute(t, inst, json, s, assetsDir));
        } else if (json.arguments != null) {
            for (String t : VersionJson.flattenArgs(json.arguments.game, osName, osArch)) {
                a.add(substitute(t, inst, json, s, assetsDir));
            }
        }
        // These defaults fill in anything the version JSON left out. A key that is already present
        // keeps the JSON's value, and nothing is duplicated.
        appendIfMissing(a, "--username", s.username());
        appendIfMissing(a, "--version", inst.id);
        appendIfMissing(a, "--gameDir", inst.gameDir.toAbsolutePath().toString());
        appendIfMissing(a, "--assetsDir", assetsDir.toAbsolutePath().toString());
        if (json.assetIndex != null) appendIfMissing(a, "--assetIndex", json.assetIndex.id);
        appendIfMissing(a, "--uuid", s.uuid());
        appendIfMissing(a, "--accessToken", s.accessToken());
        appendIfMissing(a, "--userType", "legacy");
        appendIfMissing(a, "--versionType", "DorvaTra");
        return a;
    }

    private static void appendIfMissing(List<String> a, String key, String value) {
        // The whole list is searched, so the key counts as present wherever it appears, including
        // as a value.
        if (!a.contains(key)) { a.add(key); a.add(value); }
    }

    /**
     * Builds a fresh placeholder map on every call and replaces each placeholder found in s.
     * Unknown placeholders are left untouched.
     */
    private String substitute(String s, GameInstance inst, VersionJson json, AuthService.Session sess, Path assetsDir) {
        Map<String, String> vars = new HashMap<>();
        vars.put("${auth_player_name}", sess.username());
        vars.put("${auth_uuid}", sess.uuid());
        vars.put("${auth_access_token}", sess.accessToken());
        // With token "t" and uuid "u" this becomes "token:t:u".
        vars.put("${auth_session}", "token:" + sess.accessToken() + ":" + sess.uuid());
        vars.put("${auth_xuid}", "0");
        vars.put("${clientid}", "dorvatra");
        vars.put("${user_type}", "legacy");
        vars.put("${version_name}", inst.id);
        vars.put("${version_type}", "DorvaTra");
        vars.put("${game_directory}", inst.gameDir.toAbsolutePath().toString());
        vars.put("${assets_root}", assetsDir.toAbsolutePath().toString());
        vars.put("${assets_index_name}", json.assetIndex != null ? json.assetIndex.id : "legacy");
        vars.put("${game_assets}", inst.gameDir.toAbsolutePath().resolve("assets/virtual/legacy").toString());
        vars.put("${user_properties}", "{}");
        vars.put("${resolution_width}", "854");
        vars.put("${resolution_height}", "480");
        vars.put("${launcher_name}", "DorvaTra");
        vars.put("${launcher_version}", "1.0.0");
        String out = s;
        // Each entry is a plain literal replace, so one argument can contain several placeholders,
        // as in "--width ${resolution_width}".
        for (var e : vars.entrySet()) out = out.contains(e.getKey()) ? out.replace(e.getKey(), e.getValue()) : out;
        return out;
    }

    private static String joinClasspath(List<Path> paths) {
        StringBuilder sb = new StringBuilder();
        for (Path p : paths) {
            // Uses the platform separator, ':' on Unix-like systems and ';' on Windows. Every
            // entry is made absolute, so the classpath does not depend on the working directory.
            if (sb.length() > 0) sb.append(System.getProperty("path.separator"));
            sb.append(p.toAbsolutePath());
        }
        return sb.toString();
    }
}
