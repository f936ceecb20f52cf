/*
 * Loads weapon animation clips from an external file, read through the resource manager or from
 * external content packs. JSON sources go to the Bedrock parser, and everything else is decoded as
 * a binary glTF. In a binary glTF, the JSON chunk describes nodes, accessors and buffer views, and
 * the binary chunk holds the float keyframe data. Each glTF animation becomes a clip whose
 * per-bone translation, rotation and scale tracks are built from its channels, with identity
 * fallbacks for tracks a bone does not animate.
 */
package com.selrinia.gwo.client.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.selrinia.gwo.content.ExternalContentPacks;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

public final class ExternalGltfAnimationLoader {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Expected first little-endian word of the GLB header; the word after it must be version 2.
	 */
	private static final int GLB_MAGIC = 0x46546C67;
	/**
	 * Chunk type codes, compared with each chunk's second header word to pick out the JSON and
	 * binary chunks.
	 */
	private static final int JSON_CHUNK = 0x4E4F534A;
	private static final int BIN_CHUNK = 0x004E4942;
	/**
	 * glTF componentType for 32-bit floats, the only accessor type accepted.
	 */
	private static final int FLOAT_COMPONENT = 5126;

	private ExternalGltfAnimationLoader() {
	}

	/**
	 * Never throws: a null location, a source that cannot be found, or any read or parse failure
	 * yields the empty animation set, and failures are logged.
	 */
	public static GunAnimationCache.AnimationSet load(ResourceLocation location) {
		if (location == null) {
			return GunAnimationCache.empty();
		}
		try {
			byte[] bytes = readResource(location);
			return bytes == null ? GunAnimationCache.empty() : parse(bytes, location.toString());
		} catch (Exception exception) {
			LOGGER.error("Failed to read external glTF animations from {}", location, exception);
			return GunAnimationCache.empty();
		}
	}

	/**
	 * Unlike the resource form, this lets IO and parse exceptions reach the caller.
	 */
	static GunAnimationCache.AnimationSet load(Path path) throws IOException {
		return parse(Files.readAllBytes(path), path.toString());
	}

	private static byte[] readResource(ResourceLocation location) throws IOException {
		Minecraft minecraft = Minecraft.getInstance();
		// The resource manager is tried first; when it is unavailable or lacks the file, the same
		// path under assets/<namespace>/ is looked up in the external content packs.
		if (minecraft != null && minecraft.getResourceManager() != null) {
			Resource resource = minecraft.getResourceManager().getResource(location).orElse(null);
			if (resource != null) {
				try (InputStream stream = resource.open()) {
					return stream.readAllBytes();
				}
			}
		}
		String resourcePath = "assets/" + location.getNamespace() + "/" + location.getPath();
		byte[] fromExternalPack = ExternalContentPacks.readPackFile(resourcePath);
		if (fromExternalPack != null) {
			return fromExternalPack;
		}
		LOGGER.warn("Could not find external glTF animation source {}", location);
		return null;
	}

	private static GunAnimationCache.AnimationSet parse(byte[] bytes, String source) {
		// The format is chosen only by the source name's ending, so a .json source never goes
		// through GLB decoding.
		if (source.endsWith(".json")) {
			return BedrockAnimationLoader.parse(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
		}
		Glb glb = decodeGlb(bytes, source);
		JsonObject document = JsonParser.parseString(glb.json()).getAsJsonObject();
		JsonArray nodes = array(document, "nodes");
		JsonArray accessors = array(document, "accessors");
		JsonArray views = array(document, "bufferViews");
		JsonArray animations = array(document, "animations");
		Map<String, GunAnimationCache.Clip> clips = new HashMap<>();
		for (int clipIndex = 0; clipIndex < animations.size(); clipIndex++) {
			JsonObject animationObject = animations.get(clipIndex).getAsJsonObject();
			// Unnamed animations are keyed animation_<index>, and a later animation with a name
			// already used replaces the earlier one in the map.
			String clipName = string(animationObject, "name", "animation_" + clipIndex);
			GunAnimationCache.Clip clip = clip(animationObject, nodes, accessors, views, glb.binary(), source);
			if (clip != null) {
				clips.put(clipName, clip);
			}
		}
		LOGGER.info("Loaded {} external glTF animation clip(s) from {}", clips.size(), source);
		// Clips without any usable bone channel are dropped, and a file with none left gives the
		// empty set.
		return clips.isEmpty() ? GunAnimationCache.empty() : new GunAnimationCache.AnimationSet(Map.copyOf(clips));
	}

	private static GunAnimationCache.Clip clip(
			JsonObject animation,
			JsonArray nodes,
			JsonArray accessors,
			JsonArray views,
			byte[] binary,
			String source
	) {
		JsonArray samplers = array(animation, "samplers");
		JsonArray channels = array(animation, "channels");
		Map<String, BoneBuilder> builders = new HashMap<>();
		float length = 0F;
		// Channels with a bad sampler or node index, an unnamed node or an unsupported path are
		// skipped, but a malformed accessor layout throws and fails the whole file.
		for (int channelIndex = 0; channelIndex < channels.size(); channelIndex++) {
			JsonObject channel = channels.get(channelIndex).getAsJsonObject();
			int samplerIndex = integer(channel, "sampler", -1);
			if (samplerIndex < 0 || samplerIndex >= samplers.size()) {
				continue;
			}
			JsonObject target = object(channel, "target");
			int nodeIndex = integer(target, "node", -1);
			if (nodeIndex < 0 || nodeIndex >= nodes.size()) {
				continue;
			}
			String bone = string(nodes.get(nodeIndex).getAsJsonObject(), "name", "");
			String path = string(target, "path", "");
			if (bone.isBlank() || !("translation".equals(path) || "rotation".equals(path) || "scale".equals(path))) {
				continue;
			}
			JsonObject sampler = samplers.get(samplerIndex).getAsJsonObject();
			int input = integer(sampler, "input", -1);
			int output = integer(sampler, "output", -1);
			if (input < 0 || output < 0 || input >= accessors.size() || output >= accessors.size()) {
				continue;
			}
			AccessorData times = accessor(accessors.get(input).getAsJsonObject(), views, binary, source);
			AccessorData values = accessor(accessors.get(output).getAsJsonObject(), views, binary, source);
			if (times.components() != 1) {
				throw new IllegalArgumentException("Animation time accessor must be SCALAR in " + source);
			}
			// Rotations are quaternions with 4 components; translation and scale use 3.
			int expectedComponents = "rotation".equals(path) ? 4 : 3;
			if (values.components() != expectedComponents) {
				throw new IllegalArgumentException("Animation " + path + " accessor has " + values.components()
						+ " components in " + source);
			}
			// CUBICSPLINE outputs store an in-tangent, a value and an out-tangent per key, and
			// only the middle value is kept. For a cubic rotation the stride is 12 floats, so key
			// 2 reads from index 2 * 12 + 4 = 28.
			boolean cubic = "CUBICSPLINE".equalsIgnoreCase(string(sampler, "interpolation", "LINEAR"));
			int stride = cubic ? values.components() * 3 : values.components();
			int valueOffset = cubic ? values.components() : 0;
			// Keys run to the shorter of the time and value lists, so a mismatched count cannot
			// read past the values array.
			int keyCount = Math.min(times.count(), values.values().length / stride);
			TreeMap<Float, float[]> keyframes = new TreeMap<>();
			for (int keyIndex = 0; keyIndex < keyCount; keyIndex++) {
				float time = times.values()[keyIndex];
				float[] value = new float[values.components()];
				System.arraycopy(values.values(), keyIndex * stride + valueOffset, value, 0, values.components());
				// Keys with equal times collapse to the last one, and the clip length is the
				// latest key time over every channel.
				keyframes.put(time, value);
				length = Math.max(length, time);
			}
			if (keyframes.isEmpty()) {
				continue;
			}
			GunAnimationCache.Track track = new GunAnimationCache.Track(keyframes);
			BoneBuilder builder = builders.computeIfAbsent(bone, ignored -> new BoneBuilder());
			// A second channel for the same bone and path replaces the earlier track.
			switch (path) {
				case "translation" -> builder.position = track;
				case "rotation" -> builder.rotation = track;
				case "scale" -> builder.scale = track;
			}
		}
		Map<String, GunAnimationCache.BoneAnimation> bones = new HashMap<>();
		builders.forEach((name, builder) -> bones.put(name, builder.build()));
		return bones.isEmpty() ? null : new GunAnimationCache.Clip(length, true, Map.copyOf(bones));
	}

	/**
	 * Reads a float accessor into a flat array of count times components values, following
	 * byteStride and both byte offsets.
	 */
	private static AccessorData accessor(JsonObject accessor, JsonArray views, byte[] binary, String source) {
		if (integer(accessor, "componentType", -1) != FLOAT_COMPONENT) {
			throw new IllegalArgumentException("Only FLOAT animation accessors are supported in " + source);
		}
		int viewIndex = integer(accessor, "bufferView", -1);
		if (viewIndex < 0 || viewIndex >= views.size()) {
			throw new IllegalArgumentException("Animation accessor has no valid bufferView in " + source);
		}
		JsonObject view = views.get(viewIndex).getAsJsonObject();
		// Only buffer 0, the GLB's embedded binary chunk, is supported; a missing buffer field
		// counts as 0.
		if (integer(view, "buffer", 0) != 0) {
			throw new IllegalArgumentException("Animation-only GLB must use its binary buffer in " + source);
		}
		int components = components(string(accessor, "type", ""));
		int count = integer(accessor, "count", 0);
		int offset = integer(view, "byteOffset", 0) + integer(accessor, "byteOffset", 0);
		// Without byteStride, elements are tightly packed with one float per component.
		int stride = integer(view, "byteStride", components * Float.BYTES);
		if (components <= 0 || count < 0 || stride < components * Float.BYTES) {
			throw new IllegalArgumentException("Invalid animation accessor layout in " + source);
		}
		// The end of the last element is computed in long, so large counts or strides cannot
		// overflow int. With offset 8, count 3, stride 16 and 3 components, the end is 8 + 2 * 16
		// + 12 = 52, which must fit inside the binary chunk.
		long end = count == 0 ? offset : offset + (long) (count - 1) * stride + (long) components * Float.BYTES;
		if (offset < 0 || end > binary.length) {
			throw new IllegalArgumentException("Animation accessor exceeds the GLB buffer in " + source);
		}
		ByteBuffer buffer = ByteBuffer.wrap(binary).order(ByteOrder.LITTLE_ENDIAN);
		float[] values = new float[count * components];
		for (int element = 0; element < count; element++) {
			int start = offset + element * stride;
			for (int component = 0; component < components; component++) {
				values[element * components + component] = buffer.getFloat(start + component * Float.BYTES);
			}
		}
		return new AccessorData(count, components, values);
	}

	private static Glb decodeGlb(byte[] bytes, String source) {
		// 20 bytes covers the 12-byte file header plus one 8-byte chunk header.
		if (bytes == null || bytes.length < 20) {
			throw new IllegalArgumentException("Invalid GLB " + source);
		}
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (buffer.getInt() != GLB_MAGIC || buffer.getInt() != 2) {
			throw new IllegalArgumentException("External animation source is not a glTF 2.0 GLB: " + source);
		}
		int length = buffer.getInt();
		if (length > bytes.length) {
			throw new IllegalArgumentException("Truncated GLB " + source);
		}
		String json = null;
		byte[] binary = null;
		// Chunks are read until fewer than 8 bytes remain. Chunks of other types are skipped, and
		// a repeated JSON or binary chunk replaces the earlier one.
		while (buffer.remaining() >= 8) {
			int chunkLength = buffer.getInt();
			int chunkType = buffer.getInt();
			if (chunkLength < 0 || chunkLength > buffer.remaining()) {
				throw new IllegalArgumentException("Invalid GLB chunk " + source);
			}
			byte[] chunk = new byte[chunkLength];
			buffer.get(chunk);
			if (chunkType == JSON_CHUNK) {
				// Trimming removes the padding spaces glTF allows at the end of the JSON chunk.
				json = new String(chunk, StandardCharsets.UTF_8).trim();
			}
			if (chunkType == BIN_CHUNK) {
				binary = chunk;
			}
		}
		if (json == null || binary == null) {
			throw new IllegalArgumentException("GLB lacks JSON or BIN chunk " + source);
		}
		return new Glb(json, binary);
	}

	/**
	 * Unknown type names give 0, which the accessor check rejects as an invalid layout.
	 */
	private static int components(String type) {
		return switch (type) {
			case "SCALAR" -> 1;
			case "VEC2" -> 2;
			case "VEC3" -> 3;
			case "VEC4" -> 4;
			case "MAT4" -> 16;
			default -> 0;
		};
	}

	/**
	 * These helpers return the fallback when a field is absent. array and object also return it
	 * for a field of the wrong kind, while integer and string leave Gson to throw.
	 */
	private static JsonArray array(JsonObject object, String name) {
		return object.has(name) && object.get(name).isJsonArray() ? object.getAsJsonArray(name) : new JsonArray();
	}

	private static JsonObject object(JsonObject object, String name) {
		return object.has(name) && object.get(name).isJsonObject() ? object.getAsJsonObject(name) : new JsonObject();
	}

	private static int integer(JsonObject object, String name, int fallback) {
		return object.has(name) ? object.get(name).getAsInt() : fallback;
	}

	private static String string(JsonObject object, String name, String fallback) {
		return object.has(name) ? object.get(name).getAsString() : fallback;
	}

	private record Glb(String json, byte[] binary) {
	}

	private record AccessorData(int count, int components, float[] values) {
	}

	/**
	 * Collects whichever tracks a bone's channels supplied. build fills the rest with single-key
	 * identity tracks and passes flags saying which tracks were authored.
	 */
	private static final class BoneBuilder {
		private static final GunAnimationCache.Track POSITION_FALLBACK =
				track(new float[] {0F, 0F, 0F});
		private static final GunAnimationCache.Track ROTATION_FALLBACK =
				track(new float[] {0F, 0F, 0F, 1F});
		private static final GunAnimationCache.Track SCALE_FALLBACK =
				track(new float[] {1F, 1F, 1F});

		private GunAnimationCache.Track position;
		private GunAnimationCache.Track rotation;
		private GunAnimationCache.Track scale;

		private GunAnimationCache.BoneAnimation build() {
			return new GunAnimationCache.BoneAnimation(
					position == null ? POSITION_FALLBACK : position,
					rotation == null ? ROTATION_FALLBACK : rotation,
					scale == null ? SCALE_FALLBACK : scale,
					position != null,
					rotation != null,
					scale != null
			);
		}

		/**
		 * Builds a one-key track at time 0 holding the given value.
		 */
		private static GunAnimationCache.Track track(float[] values) {
			return new GunAnimationCache.Track(new TreeMap<>(Map.of(0F, values)));
		}
	}
}
