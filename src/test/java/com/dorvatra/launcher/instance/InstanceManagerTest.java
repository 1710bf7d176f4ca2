/*
 * Checks that InstanceManager.scan turns each versions/<id> folder holding <id>.json into an
 * instance of the right kind, and that resolveChain merges a child version over the version it
 * inherits from.
 */
package com.dorvatra.launcher.instance;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvatra.launcher.launch.VersionJson;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceManagerTest {

    @TempDir Path root;

    /**
     * Writes versions/<id>/<id>.json under the temp root, the layout scan looks for.
     */
    private void version(String id, String json) throws Exception {
        Path dir = Files.createDirectories(root.resolve("versions/" + id));
        Files.writeString(dir.resolve(id + ".json"), json);
    }

    @Test
    void scanKindsAndChainMerge() throws Exception {
        version("1.20.1", """
                {"id":"1.20.1","mainClass":"net.minecraft.client.main.Main","libraries":[{"name":"a:vanilla:1"}],
                 "arguments":{"game":["--username"],"jvm":["-cp"]}}""");
        version("fabric-loader-0.16.9-1.20.1", """
                {"id":"fabric-loader-0.16.9-1.20.1","inheritsFrom":"1.20.1","libraries":[{"name":"net.fabricmc:fabric-loader:0.16.9"}],
                 "mainClass":"net.fabricmc.loader.impl.launch.knot.KnotClient","arguments":{"game":["--fabric"],"jvm":[{"value":["-Dx=1"]}]}}""");
        version("1.20.1-forge-47.2.0", "{\"inheritsFrom\":\"1.20.1\"}");
        // The parent named here is never written, so the expected OPTIFINE kind can come only from
        // that name, and scan must not need the parent on disk.
        version("my-pack", "{\"inheritsFrom\":\"1.8.9-OptiFine_HD_U_M5\"}");
        // This folder has no JSON and must be skipped, so four instances are expected, not five.
        Files.createDirectories(root.resolve("versions/no-json"));

        InstanceManager im = new InstanceManager(root);
        List<GameInstance> found = im.scan();
        // The expected list is in plain string order of id. Each toString is the id, two spaces,
        // then the kind in brackets.
        assertEquals(List.of("1.20.1  [VANILLA]", "1.20.1-forge-47.2.0  [FORGE]",
                "fabric-loader-0.16.9-1.20.1  [FABRIC]", "my-pack  [OPTIFINE]"),
                found.stream().map(GameInstance::toString).toList());

        // Index 2 is the Fabric profile in that order.
        VersionJson merged = im.resolveChain(found.get(2));
        assertEquals("net.fabricmc.loader.impl.launch.knot.KnotClient", merged.mainClass);
        // Game arguments come parent first, then the child's.
        assertEquals(List.of("--username", "--fabric"), VersionJson.flattenArgs(merged.arguments.game, "linux", "64"));
        // The child's jvm entry is an object with a value list and no rules, which flattenArgs is
        // expected to expand as an unconditional argument.
        assertEquals(List.of("-cp", "-Dx=1"), VersionJson.flattenArgs(merged.arguments.jvm, "linux", "64"));
        // Libraries go the other way round: the child's come first, then the parent's.
        assertEquals(List.of("net.fabricmc:fabric-loader:0.16.9", "a:vanilla:1"),
                merged.libraries.stream().map(l -> l.name).toList());
    }
}
