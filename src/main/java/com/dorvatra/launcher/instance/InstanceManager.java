/*
 * Finds launchable versions under one game root and builds the full version description for one of
 * them. scan lists each versions/<id> directory that holds an <id>.json, guesses its kind and
 * sorts the results. resolveChain walks inheritsFrom links from that JSON to its ancestors and
 * folds them together, so the root passed to the constructor fixes where both methods look.
 */
package com.dorvatra.launcher.instance;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvatra.launcher.launch.VersionJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

/**
 * 管理"实例"的扫描。一个根目录（.minecraft 或整合包根）下有 versions/ 目录，
 * 每个子目录含同名 json 即一个可启动的版本/实例。这层能同时覆盖原版、Fabric、Forge 整合包
 * （整合包通常本就是自包含的 .minecraft + versions/<整合包名>/xxx.json）。
 */
public class InstanceManager {

    private final Path gameRoot;

    public InstanceManager(Path gameRoot) {
        this.gameRoot = gameRoot;
    }

    public Path getGameRoot() {
        return gameRoot;
    }

    /** 扫描 versions/，返回所有检测到的实例（按版本 id 排序）。 */
    public List<GameInstance> scan() {
        List<GameInstance> result = new ArrayList<>();
        Path versions = gameRoot.resolve("versions");
        // A root without versions/ yields an empty list rather than an error.
        if (!Files.isDirectory(versions)) return result;

        // Directories without a same-named JSON file are skipped; if listing fails partway, the
        // instances collected so far are still sorted and returned.
        try (Stream<Path> dirs = Files.list(versions)) {
            dirs.filter(Files::isDirectory).forEach(dir -> {
                String id = dir.getFileName().toString();
                Path json = dir.resolve(id + ".json");
                if (Files.isRegularFile(json)) {
                    GameInstance inst = new GameInstance(id, json, gameRoot);
                    inst.kind = detectKind(id, json);
                    result.add(inst);
                }
            });
        } catch (IOException ignored) {
            // 忽略，返回已收集的部分
        }
        // Sorting ignores case, so 1.20.4 comes before Fabric-x because digits order before
        // letters.
        result.sort((a, b) -> a.id.compareToIgnoreCase(b.id));
        return result;
    }

    /**
     * A JSON with inheritsFrom is classed from its content: any mention of fabricloader or
     * net.fabricmc gives FABRIC, a parent name containing optifine gives OPTIFINE, and anything
     * else gives FORGE. Without inheritsFrom, or when the file cannot be read or parsed, the
     * directory name decides in the order fabric, forge, optifine, with VANILLA left over; a plain
     * 1.20.4 JSON is therefore VANILLA.
     */
    private static GameInstance.Kind detectKind(String id, Path json) {
        String lower = id.toLowerCase(Locale.ROOT);
        try {
            JsonObject obj =
                    JsonParser.parseString(Files.readString(json)).getAsJsonObject();
            if (obj.has("inheritsFrom")) {
                String parent = obj.get("inheritsFrom").getAsString().toLowerCase(Locale.ROOT);
                String text = obj.toString();
                if (text.contains("fabricloader") || text.contains("net.fabricmc")) return GameInstance.Kind.FABRIC;
                if (parent.contains("optifine")) return GameInstance.Kind.OPTIFINE;
                return GameInstance.Kind.FORGE;
            }
        } catch (Exception ignored) {}
        if (lower.contains("fabric")) return GameInstance.Kind.FABRIC;
        if (lower.contains("forge")) return GameInstance.Kind.FORGE;
        if (lower.contains("optifine")) return GameInstance.Kind.OPTIFINE;
        return GameInstance.Kind.VANILLA;
    }

    /**
     * 解析版本继承链，返回合并后的完整 VersionJson（用于下库、拼命令行）。
     */
    public VersionJson resolveChain(GameInstance inst) throws IOException {
        Gson gson = new Gson();
        List<VersionJson> chain = new ArrayList<>();
        VersionJson leaf = gson.fromJson(Files.readString(inst.jsonPath), VersionJson.class);
        chain.add(leaf);
        VersionJson cur = leaf;
        int guard = 0;
        // Follows at most eight parent links, so a cycle cannot loop forever; each parent is read
        // from versions/<parent>/<parent>.json beside the child's directory, and a missing one
        // aborts with IOException.
        while (cur.inheritsFrom != null && guard++ < 8) {
            // Parents live in their own version directory: versions/<parent>/<parent>.json.
            Path parentJson = inst.jsonPath.getParent().resolveSibling(cur.inheritsFrom)
                    .resolve(cur.inheritsFrom + ".json");
            if (!Files.isRegularFile(parentJson)) {
                throw new IOException("Missing parent version: " + cur.inheritsFrom);
            }
            cur = gson.fromJson(Files.readString(parentJson), VersionJson.class);
            chain.add(cur);
        }
        // chain.get(last) 是链尾（最基础），逐层向上合并
        VersionJson merged = chain.get(chain.size() - 1);
        // The chain runs leaf first and base last; merging starts from the base and passes each
        // child with the merged result, so for [leaf, p1, base] the calls are mergeChain(p1, base)
        // and then mergeChain(leaf, that result).
        for (int i = chain.size() - 2; i >= 0; i--) {
            merged = VersionJson.mergeChain(chain.get(i), merged);
        }
        return merged;
    }
}
