/*
 * Holds one launchable version: its directory name, JSON path and working directory are fixed at
 * construction, while kind and the parsed json stay public and mutable for later filling. toString
 * prints the id followed by the kind in brackets.
 */
package com.dorvatra.launcher.instance;

import com.dorvatra.launcher.launch.VersionJson;

import java.nio.file.Path;

/** 一个可启动的游戏实例（可来自原版、Fabric、Forge 或第三方整合包）。 */
public class GameInstance {
    public enum Kind { VANILLA, FABRIC, FORGE, OPTIFINE, UNKNOWN }

    public final String id;          // 版本目录名，如 1.20.4 / fabric-loader-...
    public final Path jsonPath;      // versions/<id>/<id>.json
    public final Path gameDir;       // 工作目录（= 包含 versions 的整合包根目录）
    public Kind kind = Kind.UNKNOWN; // 由扫描阶段填充
    public VersionJson json;         // 解析后的版本 JSON

    public GameInstance(String id, Path jsonPath, Path gameDir) {
        this.id = id;
        this.jsonPath = jsonPath;
        this.gameDir = gameDir;
    }

    @Override
    public String toString() {
        return id + "  [" + kind + "]";
    }
}
