/*
 * Fetches single files to disk, reusing an existing file when its SHA-1 matches and otherwise
 * trying candidate URLs in order. fetch asks buildCandidates for the URL list, downloads each
 * through a temporary sibling file and verifies the hash after every attempt; it returns true or
 * throws, never false. The mirror choice given at construction only changes URLs on the libraries
 * and resources hosts.
 */
package com.dorvatra.launcher.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.function.Consumer;

/**
 * 资源下载服务：
 *  - 按 SHA1 校验已存在文件，校验失败/不存在则重新下载。
 *  - 支持镜像优先级：BMCLAPI 优先（国内加速），失败回退官方源。
 */
public class DownloadService {

    private static final String BMCLAPI_MAVEN = "https://bmclapi2.bangbang93.com/maven";
    private static final String BMCLAPI_RES   = "https://bmclapi2.bangbang93.com/assets";

    /** 镜像策略：BMCLAPI 优先（国内加速），失败回退官方。 */
    public enum Mirror { OFFICIAL, BMCLAPI_FIRST }

    private final Mirror mirror;

    public DownloadService(Mirror mirror) {
        this.mirror = mirror;
    }

    /**
     * 取得指定文件：若本地已存在且 SHA1 匹配则跳过，否则依镜像顺序下载并校验。
     * @param officialUrl 官方地址
     * @param dest        目标路径
     * @param sha1        期望 SHA1（null 表示不校验）
     */
    public boolean fetch(String officialUrl, Path dest, String sha1, Consumer<String> log) throws IOException {
        // 已存在且 SHA1 正确 → 跳过
        if (Files.isRegularFile(dest)) {
            // A null or empty hash means no check, so any existing file is kept as is.
            if (sha1 == null || sha1.isEmpty() || sha1Matches(dest, sha1)) {
                return true;
            }
            log.accept("Checksum mismatch, redownloading: " + dest.getFileName());
        }
        Files.createDirectories(dest.getParent());

        String[] urls = buildCandidates(officialUrl);
        // Holds the most recent network error; it is thrown in preference to the generic message,
        // so a failure on the mirror followed by a bad checksum from the official host still
        // surfaces the mirror's IOException.
        IOException last = null;
        for (String url : urls) {
            try {
                download(url, dest);
                if (sha1 == null || sha1.isEmpty() || sha1Matches(dest, sha1)) {
                    return true;
                }
                log.accept("Bad checksum from " + url + ", trying next mirror");
            } catch (IOException e) {
                last = e;
                log.accept("Download failed from " + url + ": " + e.getMessage());
            }
        }
        if (last != null) throw last;
        // Reached only when every candidate downloaded but failed the hash check.
        throw new IOException("All mirrors failed for " + officialUrl);
    }

    /** 构建候选 URL 列表。 */
    private String[] buildCandidates(String officialUrl) {
        if (mirror == Mirror.OFFICIAL) {
            return new String[]{officialUrl};
        }
        // 把官方主机前缀映射到 BMCLAPI（简化映射：按域名前缀替换）
        String prefixLibraries = "https://libraries.minecraft.net/";
        String prefixResources = "https://resources.download.minecraft.net/";
        boolean isLib = officialUrl.startsWith(prefixLibraries);
        boolean isRes = officialUrl.startsWith(prefixResources);
        // The path after the host prefix is kept, so a libraries URL ending in org/x/y.jar becomes
        // the Maven mirror base plus /org/x/y.jar, which is tried before the official URL.
        if (isLib) {
            String mirrorUrl = BMCLAPI_MAVEN + "/" + officialUrl.substring(prefixLibraries.length());
            return new String[]{mirrorUrl, officialUrl};
        }
        if (isRes) {
            String mirrorUrl = BMCLAPI_RES + "/" + officialUrl.substring(prefixResources.length());
            return new String[]{mirrorUrl, officialUrl};
        }
        // Other hosts, such as API queries, get no mirror even in BMCLAPI_FIRST mode.
        return new String[]{officialUrl};
    }

    private static void download(String url, Path dest) throws IOException {
        URLConnection conn = URI.create(url).toURL().openConnection();
        // Connect timeout is 10 seconds; the read timeout of 30 seconds applies to each wait for
        // data.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(30_000);
        try (InputStream in = conn.getInputStream()) {
            // Data goes to <name>.ztmp first and is moved over dest only after the copy completes,
            // so an interrupted transfer does not overwrite dest.
            Path tmp = dest.resolveSibling(dest.getFileName() + ".ztmp");
            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
            Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Hashes the file in 8 KB blocks, formats the digest as lowercase hex and compares
     * case-insensitively; a missing SHA-1 provider counts as a mismatch, while read errors
     * propagate to the caller.
     */
    public static boolean sha1Matches(Path file, String expected) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString().equalsIgnoreCase(expected);
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
