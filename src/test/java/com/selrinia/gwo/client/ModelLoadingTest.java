/*
 * Checks that gun models named by content-pack definitions load through GltfModelCache and that
 * their animation clips sample to bone poses. Setup points gwo.gamedir at a temporary folder and
 * writes a pack there with two gun definitions, a GLB built in code, and a Bedrock geometry with
 * its animation. It then reloads WeaponContentRegistry inline and creates a client with no
 * resource packs. Each test looks a definition up by id, passes its gltfModel to
 * GltfModelCache.getGun and inspects the baked model or its clips. Both caches are cleared after
 * each test so that models held from one test's pack don't serve the next.
 */
package com.selrinia.gwo.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.animation.GunAnimationSetCache;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

class ModelLoadingTest {
    @TempDir Path gameDir;

    @BeforeEach
    void startClient() throws IOException {
        // The pack is written under this folder and the registry reload below is expected to find
        // it there, so the property is set before either step.
        System.setProperty("gwo.gamedir", gameDir.toString());
        // Gun files under weapons/firearms are looked up by file name: rifle.json is later fetched
        // as id("rifle"), that is gwo:rifle.
        Path pack = gameDir.resolve("gwo/models_pack");
        // The model location gwo:models/rifle.glb matches the file written at
        // assets/gwo/models/rifle.glb in this same pack.
        write(pack.resolve("weapons/firearms/rifle.json"), """
            {"display_name": "Rifle", "fire_modes": ["semi"], "mechanics": {"rpm": 600, "fire_interval_ms": 100},
             "gltf_model": "gwo:models/rifle.glb"}""");
        // This gun uses a Bedrock .geo.json as its model and names a separate animation file in
        // animation_sources; the third test relies on both.
        write(pack.resolve("weapons/firearms/target_gun.json"), """
            {"display_name": "Target", "fire_modes": ["semi"], "mechanics": {"rpm": 600, "fire_interval_ms": 100},
             "gltf_model": "gwo:models/target.geo.json", "animation_sources": ["gwo:animations/target.animation.json"]}""");
        Files.createDirectories(pack.resolve("assets/gwo/models"));
        // The GLB holds one skinned triangle with joints bone_a and bone_b and a "fire" clip; see
        // skinnedGlb.
        Files.write(pack.resolve("assets/gwo/models/rifle.glb"), skinnedGlb());
        // Two bones: board is a child of base and pivots at y = 2, and the third test asks for its
        // node info by the name "board".
        write(pack.resolve("assets/gwo/models/target.geo.json"), """
            {"format_version": "1.12.0", "minecraft:geometry": [{"description": {"identifier": "geometry.target",
              "texture_width": 16, "texture_height": 16},
             "bones": [{"name": "base", "pivot": [0, 0, 0], "cubes": [{"origin": [-4, 0, -1], "size": [8, 2, 2], "uv": [0, 0]}]},
                       {"name": "board", "parent": "base", "pivot": [0, 2, 0], "cubes": [{"origin": [-4, 2, 0], "size": [8, 12, 1], "uv": [0, 4]}]}]}]}""");
        // The "fall" clip turns board from 0 to -90 degrees about X over one second, so time 0.5
        // lies halfway, at -45 degrees.
        write(pack.resolve("assets/gwo/animations/target.animation.json"), """
            {"format_version": "1.8.0", "animations": {"fall": {"animation_length": 1.0,
             "bones": {"board": {"rotation": {"0.0": [0, 0, 0], "1.0": [-90, 0, 0]}}}}}}""");
        // A barrier that hands back an already completed future lets the reload pass straight from
        // preparation to apply.
        PreparableReloadListener.PreparationBarrier barrier = CompletableFuture::completedFuture;
        // An anonymous class with an empty body compiles only if every ProfilerFiller method has a
        // default.
        ProfilerFiller profiler = new ProfilerFiller() {};
        // Both executors run each task on this thread, so join returns only once the registry
        // holds both guns, before any test reads it.
        new WeaponContentRegistry().reload(barrier, null, profiler, profiler, Runnable::run, Runnable::run).join();
        // A client with no resource packs of its own: models are found in the content packs.
        new Minecraft(new MultiPackResourceManager(PackType.CLIENT_RESOURCES, List.of()));
    }

    @AfterEach
    void clearCaches() {
        // These caches are static, so without clearing them a model baked from one test's
        // temporary pack would still be held when the next test runs.
        GltfModelCache.clear();
        GunAnimationSetCache.clear();
    }

    static void write(Path file, String text) throws IOException {
        // Files.writeString does not create missing folders, so the parents are made first.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /**
     * Every id in these tests is in the gwo namespace, e.g. id("models/missing.glb") gives
     * gwo:models/missing.glb.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("gwo", path);
    }

    @Test
    void packGunModelLoadsAndBakesThroughTheCacheAndAMissingModelIsReported() {
        GunDefinition rifle = WeaponContentRegistry.get(id("rifle"));
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGun(rifle.gltfModel());
        assertFalse(model.isEmpty());
        assertFalse(model.triangles().isEmpty());
        List<String> names = new java.util.ArrayList<>();
        // nodeNames is consumed through forEach and copied into a list so that containsAll can be
        // used on it.
        model.nodeNames().forEach(names::add);
        // The collected names are the failure message, so a failing run shows which nodes were
        // actually baked.
        assertTrue(names.containsAll(List.of("bone_a", "bone_b")), names.toString());
        // Index 0 is the only entry in the GLB's skins array.
        assertNotNull(model.skin(0));

        // A location with no file behind it must give an empty model; the test fails if getGun
        // throws instead.
        assertTrue(GltfModelCache.getGun(id("models/missing.glb")).isEmpty());
    }

    @Test
    void embeddedClipGivesDifferentBonePosesAtTwoTimes() {
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGun(WeaponContentRegistry.get(id("rifle")).gltfModel());
        // "fire" is the animation name inside the GLB, read from the model itself rather than from
        // the gun definition.
        GunAnimationCache.Clip clip = model.embeddedAnimations().clip("fire");
        assertNotNull(clip);
        // bone_b's keyframes are y = 1 at time 0 and y = 2 at time 1, interpolated LINEAR, so time
        // 0.5 lies between them and must sample a different y.
        GunAnimationCache.BoneTransform start = clip.bone("bone_b", 0.0F);
        GunAnimationCache.BoneTransform end = clip.bone("bone_b", 0.5F);
        assertNotEquals(start.position()[1], end.position()[1], 1.0E-4);
    }

    @Test
    void bedrockGeometryAndAnimationGiveTheBonePoseAtATime() {
        GunDefinition target = WeaponContentRegistry.get(id("target_gun"));
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGun(target.gltfModel());
        assertFalse(model.isEmpty());
        assertNotNull(model.nodeInfo("board"));
        // The clip set is resolved from both the model and the definition, whose animation_sources
        // names the file that holds "fall".
        GunAnimationCache.Clip fall = GunAnimationSetCache.resolve(model, target).clip("fall");
        assertNotNull(fall);
        float[] half = fall.bone("board", 0.5F).rotation();
        float[] done = fall.bone("board", 1.0F).rotation();
        // Quaternions (x, y, z, w) about the X axis: 45 and 90 degrees down.
        assertTrue(Math.abs(Math.abs(half[0]) - (float) Math.sin(Math.toRadians(22.5))) < 1.0E-3, java.util.Arrays.toString(half));
        assertTrue(Math.abs(Math.abs(done[0]) - (float) Math.sin(Math.toRadians(45))) < 1.0E-3, java.util.Arrays.toString(done));
    }

    /** A GLB with one skinned triangle, two joints (bone_a, child bone_b) and a clip "fire" moving bone_b up. */
    static byte[] skinnedGlb() throws IOException {
        // Views laid out back to back: positions 36 bytes at 0, normals 36 at 36, uvs 24 at 72,
        // indices 8 at 96, joints 12 at 104, weights 48 at 116, inverse binds 128 at 164, times 8
        // at 292, filling all 300 bytes.
        ByteBuffer bin = ByteBuffer.allocate(300).order(ByteOrder.LITTLE_ENDIAN);
        for (float f : new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}) bin.putFloat(f);      // 0: positions
        for (int i = 0; i < 3; i++) bin.putFloat(0).putFloat(0).putFloat(1);          // 36: normals
        for (float f : new float[] {0, 0, 1, 0, 0, 1}) bin.putFloat(f);               // 72: uvs
        // The fourth short is padding: the index view declares 6 bytes but 8 are written, so the
        // views after it start at 104 and 116 and stay on 4-byte offsets.
        bin.putShort((short) 0).putShort((short) 1).putShort((short) 2).putShort((short) 0); // 96: indices
        // Each vertex uses joints 0 and 1, which index the skin's joints [1, 2], that is bone_a
        // and bone_b, each with weight 0.5 below.
        for (int i = 0; i < 3; i++) bin.put((byte) 0).put((byte) 1).put((byte) 0).put((byte) 0); // 104: joints
        for (int i = 0; i < 3; i++) bin.putFloat(0.5F).putFloat(0.5F).putFloat(0).putFloat(0); // 116: weights
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        // glTF matrices are column-major, so the -1 at element 13 is a y translation that undoes
        // bone_b's bind translation of [0, 1, 0].
        float[] inverseB = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, -1, 0, 1};
        for (float f : identity) bin.putFloat(f);                                      // 164: inverse binds
        for (float f : inverseB) bin.putFloat(f);
        bin.putFloat(0).putFloat(1);                                                   // 292: times
        // The y = 1 and y = 2 keyframe translations go in a second buffer and are copied after the
        // first 300 bytes, giving the 324-byte binary that buffers[0] declares.
        ByteBuffer tail = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        tail.putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(2).putFloat(0);  // 300: translations
        byte[] binary = new byte[324];
        System.arraycopy(bin.array(), 0, binary, 0, 300);
        System.arraycopy(tail.array(), 0, binary, 300, 24);
        // componentType 5126, 5123 and 5121 are glTF's codes for float, unsigned short and
        // unsigned byte, matching how each view was written above.
        String json = """
            {"asset": {"version": "2.0"}, "scene": 0, "scenes": [{"nodes": [0, 1]}],
             "nodes": [{"name": "body", "mesh": 0, "skin": 0}, {"name": "bone_a", "children": [2]},
                       {"name": "bone_b", "translation": [0, 1, 0]}],
             "meshes": [{"primitives": [{"attributes": {"POSITION": 0, "NORMAL": 1, "TEXCOORD_0": 2, "JOINTS_0": 4, "WEIGHTS_0": 5},
                        "indices": 3}]}],
             "skins": [{"joints": [1, 2], "inverseBindMatrices": 6}],
             "animations": [{"name": "fire", "channels": [{"sampler": 0, "target": {"node": 2, "path": "translation"}}],
                            "samplers": [{"input": 7, "output": 8, "interpolation": "LINEAR"}]}],
             "buffers": [{"byteLength": 324}],
             "bufferViews": [{"buffer": 0, "byteOffset": 0, "byteLength": 36}, {"buffer": 0, "byteOffset": 36, "byteLength": 36},
                             {"buffer": 0, "byteOffset": 72, "byteLength": 24}, {"buffer": 0, "byteOffset": 96, "byteLength": 6},
                             {"buffer": 0, "byteOffset": 104, "byteLength": 12}, {"buffer": 0, "byteOffset": 116, "byteLength": 48},
                             {"buffer": 0, "byteOffset": 164, "byteLength": 128}, {"buffer": 0, "byteOffset": 292, "byteLength": 8},
                             {"buffer": 0, "byteOffset": 300, "byteLength": 24}],
             "accessors": [{"bufferView": 0, "componentType": 5126, "count": 3, "type": "VEC3", "min": [0, 0, 0], "max": [1, 1, 0]},
                           {"bufferView": 1, "componentType": 5126, "count": 3, "type": "VEC3"},
                           {"bufferView": 2, "componentType": 5126, "count": 3, "type": "VEC2"},
                           {"bufferView": 3, "componentType": 5123, "count": 3, "type": "SCALAR"},
                           {"bufferView": 4, "componentType": 5121, "count": 3, "type": "VEC4"},
                           {"bufferView": 5, "componentType": 5126, "count": 3, "type": "VEC4"},
                           {"bufferView": 6, "componentType": 5126, "count": 2, "type": "MAT4"},
                           {"bufferView": 7, "componentType": 5126, "count": 2, "type": "SCALAR", "min": [0], "max": [1]},
                           {"bufferView": 8, "componentType": 5126, "count": 2, "type": "VEC3"}]}""";
        byte[] jsonBytes = json.getBytes(StandardCharsets.UTF_8);
        // A GLB chunk length must be a multiple of 4, so the JSON length is rounded up, e.g. 1001
        // bytes becomes 1004.
        int jsonLength = (jsonBytes.length + 3) & ~3;
        // Total size is a 12-byte header, an 8-byte chunk header with the padded JSON, and an
        // 8-byte chunk header with the 324-byte binary.
        ByteBuffer glb = ByteBuffer.allocate(12 + 8 + jsonLength + 8 + binary.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the GLB magic, container version 2 and the total file length, here the
        // buffer's capacity.
        glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity());
        glb.putInt(jsonLength).putInt(0x4E4F534A).put(jsonBytes);
        // The spec pads the JSON chunk with spaces so that it remains valid JSON.
        for (int i = jsonBytes.length; i < jsonLength; i++) glb.put((byte) ' ');
        // The binary chunk needs no padding, since 324 is already a multiple of 4.
        glb.putInt(binary.length).putInt(0x004E4942).put(binary);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(glb.array());
        return out.toByteArray();
    }
}
