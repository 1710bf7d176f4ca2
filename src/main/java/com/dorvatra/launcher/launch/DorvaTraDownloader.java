/*
 * Chooses a client edition from the version id, puts the matching client jar into the instance's
 * mods directory, and then checks the result against a remote SHA-256 list. For the newer edition
 * it also asks Modrinth for a Fabric API build that matches the game version, and downloads it. A
 * file that is already present is never downloaded again. A failure while choosing or downloading
 * is thrown to the caller. The checksum step only logs, and it never throws.
 */
package com.dorvatra.launcher.launch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvatra.launcher.instance.GameInstance;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 根据实例板块把对应的 DorvaTra 客户端 jar 放进 mods 目录。
 *
 *   1.8.9 Edge   → dorvatra-edge-1.8.9.jar
 *   1.21.11      → dorvatra-fabric-1.0.0.jar + Fabric API
 *
 * 完整性由同目录 checksums.txt 校验。
 */
public class DorvaTraDownloader {

    /**
     * The jar names and "checksums.txt" are appended to this root as they are, so it must end with
     * a slash.
     */
    public static final String BASE = "https://files.example/downloads/";
    public static final String EDGE_JAR   = "dorvatra-edge-1.8.9.jar";
    public static final String FABRIC_JAR = "dorvatra-fabric-1.0.0.jar";

    private final DownloadService downloads;

    public DorvaTraDownloader(DownloadService downloads) { this.downloads = downloads; }

    /** 当前实例应该用哪个 DorvaTra 板块；返回 "edge" / "fabric" / null（不是我们支持的版本） */
    public static String editionFor(VersionJson json) {
        // A null id becomes "" and the method returns null. The ids are matched by substring, so
        // "1.8.9-OptiFine" gives "edge" and "fabric-loader-0.16.9-1.21.11" gives "fabric".
        String id = json.id == null ? "" : json.id;
        if (id.contains("1.8.9")) return "edge";
        if (id.contains("1.21.11")) return "fabric";
        return null;
    }

    /**
     * The mods directory is created before the edition check, so an unsupported id still leaves an
     * empty mods/ behind it. The IOException is thrown before any download starts.
     */
    public void downloadInto(GameInstance inst, VersionJson json, Consumer<String> log)
            throws IOException, InterruptedException {
        Path modsDir = inst.gameDir.resolve("mods");
        Files.createDirectories(modsDir);
        String edition = editionFor(json);
        if ("edge".equals(edition)) {
            fetchMod(EDGE_JAR, modsDir, log);
            log.accept("[DorvaTra] Edge 1.8.9 就绪。OptiFine 非必需 —— 需要的话自行放入 mods/ 即可兼容。");
        } else if ("fabric".equals(edition)) {
            fetchMod(FABRIC_JAR, modsDir, log);
            fetchFabricApi(json.id, modsDir, log);
        } else {
            throw new IOException("实例不是 1.8.9 / 1.21.11，没有对应的 DorvaTra 客户端: " + json.id);
        }
        // This runs after either branch, so it covers jars downloaded just now and jars left from
        // earlier runs.
        verifyChecksums(modsDir, log);
    }

    // ───────────────── 具体下载 ─────────────────

    private void fetchMod(String name, Path modsDir, Consumer<String> log)
            throws IOException, InterruptedException {
        Path dst = modsDir.resolve(name);
        // Only the presence of the file is tested here. Its content is compared later, in
        // verifyChecksums.
        if (Files.isRegularFile(dst)) {
            log.accept("[DorvaTra] 已存在 " + name + "，跳过（删掉 mods/ 里的同名文件可强制更新）");
            return;
        }
        // No expected hash is passed to fetch. The contents are checked afterwards against
        // checksums.txt.
        downloads.fetch(BASE + name, dst, null, log);
        log.accept("[DorvaTra] 已下载 " + name + " → " + dst);
    }

    /**
     * Matches two or three dot-separated numbers, such as "1.21" or "1.21.11".
     */
    private static final Pattern MC_VERSION = Pattern.compile("\\d+\\.\\d+(?:\\.\\d+)?");

    private void fetchFabricApi(String mcVersionId, Path modsDir, Consumer<String> log)
            throws IOException, InterruptedException {
        // Every match overwrites mcVer, so the last one wins. For "fabric-loader-0.16.9-1.21.11"
        // the matches are "0.16.9" and then "1.21.11", giving "1.21.11".
        Matcher m = MC_VERSION.matcher(mcVersionId == null ? "" : mcVersionId);
        // 取最后一个版本号：fabric-loader-<loader 版本>-<MC 版本>
        String mcVer = null;
        while (m.find()) mcVer = m.group();
        if (mcVer == null) {
            log.accept("[DorvaTra] 无法从实例 id 解析 MC 版本，跳过 Fabric API（请手动放置）");
            return;
        }
        // The game_versions and loaders filters are JSON arrays, such as ["1.21.11"] and
        // ["fabric"], and they are percent-encoded into the query string.
        String q = "https://api.modrinth.com/v2/project/fabric-api/version?game_versions="
                + URLEncoder.encode("[\"" + mcVer + "\"]", StandardCharsets.UTF_8)
                + "&loaders=" + URLEncoder.encode("[\"fabric\"]", StandardCharsets.UTF_8);
        Path json = Files.createTempFile("dorvatra-fabric-api", ".json");
        // 空的临时文件会被 fetch 当作已存在而跳过下载，先删掉
        Files.deleteIfExists(json);
        downloads.fetch(q, json, null, log);
        // The response must be a top-level JSON array, or Gson throws here. Only the first version
        // object in it is used.
        JsonArray tree = JsonParser.parseString(Files.readString(json)).getAsJsonArray();
        if (tree.size() == 0) {
            log.accept("[DorvaTra] Modrinth 上没有 " + mcVer + " 的 Fabric API，请手动下载");
            return;
        }
        String url = null, filename = null;
        // The first file that has a url becomes the fallback. A file flagged primary replaces it
        // and stops the loop. Given [a, b(primary)], b is picked. Given [a, c], a is kept.
        for (JsonElement f : tree.get(0).getAsJsonObject().getAsJsonArray("files")) {
            JsonObject obj = f.getAsJsonObject();
            if (!obj.has("url")) continue;
            boolean primary = obj.has("primary") && obj.get("primary").isJsonPrimitive() && obj.get("primary").getAsBoolean();
            if (url == null || primary) {
                url = obj.get("url").getAsString();
                filename = obj.has("filename") ? obj.get("filename").getAsString() : "fabric-api.jar";
            }
            if (primary) break;
        }
        if (url == null) {
            log.accept("[DorvaTra] Modrinth 响应中没有可用文件，跳过 Fabric API");
            return;
        }
        // The filename comes from the response, or "fabric-api.jar" when that key is absent.
        // Presence of a file with that name is the only skip test.
        Path dst = modsDir.resolve(filename);
        if (!Files.isRegularFile(dst)) {
            downloads.fetch(url, dst, null, log);
            log.accept("[DorvaTra] 已下载 Fabric API → " + dst);
        } else {
            log.accept("[DorvaTra] Fabric API 已存在，跳过");
        }
    }

    /**
     * The whole body is inside one try, so a failure to download, read or hash is logged and never
     * reaches downloadInto.
     */
    private void verifyChecksums(Path modsDir, Consumer<String> log) {
        try {
            Path f = Files.createTempFile("dorvatra-checksums", ".txt");
            Files.deleteIfExists(f);
            downloads.fetch(BASE + "checksums.txt", f, null, log);
            int checked = 0;
            String[] lines = Files.readString(f).split("\\r?\\n");
            for (String line : lines) {
                String[] p = line.trim().split("\\s+");
                // A blank line splits to a single empty token, and a line with extra tokens gives
                // more than two parts, so both are skipped.
                if (p.length != 2) continue;
                Path target = modsDir.resolve(p[1]);
                // An entry for a jar that is not in this mods directory is skipped and not
                // counted, for example the other edition's jar.
                if (!Files.isRegularFile(target)) continue;
                checked++;
                if (!sha256Matches(target, p[0])) {
                    log.accept("[DorvaTra] ⚠ SHA-256 不匹配: " + p[1] + " —— 建议删除后重新下载");
                }
            }
            if (checked > 0) log.accept("[DorvaTra] 已校验 " + checked + " 个文件的 SHA-256");
        } catch (Exception e) {
            log.accept("[DorvaTra] 校验和清单不可用，跳过（" + e.getMessage() + "）");
        }
    }

    /**
     * The file is streamed in 8 KiB blocks. Any I/O or digest exception counts as a mismatch.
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
            // Each byte becomes two lowercase hex digits, 64 characters in all. The comparison
            // ignores case, so an uppercase digest in the list still matches.
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString().equalsIgnoreCase(expected);
        } catch (Exception e) { return false; }
    }
}
