/*
 * Converts Bedrock-style animation JSON into GunAnimationCache clips. Features it cannot evaluate,
 * such as the listed clip fields, relative_to, loop expressions and unknown lerp modes, are
 * rejected with IllegalArgumentException. Each bone channel becomes a Curve of keyframes wrapped
 * in a BedrockTrack that samples on demand: positions are divided by 16 and added to a base,
 * rotations are added to a base and turned into quaternions, and scales are multiplied by a base.
 * parse uses zero bases (unit scale), and bind swaps in each matching glTF node's local transform,
 * so animations layer on the model's own pose.
 */
package com.selrinia.gwo.client.animation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.jme.BedrockGeometryLoader;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Parses the practical Minecraft/Bedrock dialect into GWO's reusable clip model. */
public final class BedrockAnimationLoader {
  private BedrockAnimationLoader() {}

  public static GunAnimationCache.AnimationSet parse(JsonObject document) {
    if (!document.has("animations")) throw new IllegalArgumentException("Missing Bedrock animations object");
    Map<String, GunAnimationCache.Clip> clips = new LinkedHashMap<>();
    for (Map.Entry<String, JsonElement> entry : document.getAsJsonObject("animations").entrySet()) {
      JsonObject clip = entry.getValue().getAsJsonObject();
      // These fields throw instead of being ignored, so a clip never silently plays differently
      // than authored.
      for (String unsupported : List.of("anim_time_update", "blend_weight", "start_delay", "loop_delay")) {
        if (clip.has(unsupported)) throw new IllegalArgumentException("Unsupported Bedrock animation field: " + unsupported);
      }
      Map<String, GunAnimationCache.BoneAnimation> bones = new LinkedHashMap<>();
      // A missing length defaults to 0 and is later raised to the last keyframe time. A negative
      // or non-finite length throws.
      float length = clip.has("animation_length") ? clip.get("animation_length").getAsFloat() : 0.0f;
      if (!Float.isFinite(length) || length < 0.0f) throw new IllegalArgumentException("Invalid animation length");
      if (clip.has("bones")) {
        for (Map.Entry<String, JsonElement> boneEntry : clip.getAsJsonObject("bones").entrySet()) {
          JsonObject bone = boneEntry.getValue().getAsJsonObject();
          if (bone.has("relative_to")) {
            throw new IllegalArgumentException("relative_to animation requires baking");
          }
          // An absent channel becomes a single constant key (0 for position and rotation, 1 for
          // scale). The has() flags keep track of which channels were actually authored.
          Curve position = new Curve(bone.get("position"), 0.0f);
          Curve rotation = new Curve(bone.get("rotation"), 0.0f);
          Curve scale = new Curve(bone.get("scale"), 1.0f);
          // Example: animation_length 0.5 with a rotation key at 0.75 gives a clip length of 0.75.
          length = Math.max(length, Math.max(position.end(), Math.max(rotation.end(), scale.end())));
          bones.put(boneEntry.getKey(), new GunAnimationCache.BoneAnimation(
              new BedrockTrack(position, 0, new Vector3f()),
              new BedrockTrack(rotation, 1, new Vector3f()),
              new BedrockTrack(scale, 2, new Vector3f(1.0f)),
              bone.has("position"), bone.has("rotation"), bone.has("scale")));
        }
      }
      JsonElement loop = clip.get("loop");
      // Only boolean true loops. The string "hold_on_last_frame" is accepted but does not loop,
      // other strings throw, and numbers or non-primitive values count as not looping.
      boolean looping = loop != null && loop.isJsonPrimitive() && loop.getAsJsonPrimitive().isBoolean() && loop.getAsBoolean();
      if (loop != null && loop.isJsonPrimitive() && loop.getAsJsonPrimitive().isString()
          && !loop.getAsString().equals("hold_on_last_frame")) {
        throw new IllegalArgumentException("Unsupported Bedrock loop expression");
      }
      clips.put(entry.getKey(), new GunAnimationCache.Clip(length, looping, Map.copyOf(bones)));
    }
    return new GunAnimationCache.AnimationSet(Map.copyOf(clips));
  }

  /** Makes absolute Bedrock channels additive with glTF's asset-specific bake pose. */
  public static GunAnimationCache.AnimationSet bind(
      GunAnimationCache.AnimationSet set, GltfModelCache.BakedGltfModel model) {
    // Only bones that have a matching glTF node and Bedrock tracks are rebased; all other bones
    // are copied unchanged.
    Map<String, GunAnimationCache.Clip> clips = new LinkedHashMap<>();
    for (Map.Entry<String, GunAnimationCache.Clip> entry : set.clips().entrySet()) {
      Map<String, GunAnimationCache.BoneAnimation> bones = new LinkedHashMap<>();
      for (Map.Entry<String, GunAnimationCache.BoneAnimation> bone : entry.getValue().bones().entrySet()) {
        GltfModelCache.NodeInfo info = model.nodeInfo(bone.getKey());
        GunAnimationCache.BoneAnimation animation = bone.getValue();
        if (info == null || !(animation.position() instanceof BedrockTrack)) {
          bones.put(bone.getKey(), animation);
          continue;
        }
        Vector3f p = info.localTransform().getTranslation(new Vector3f());
        // The node rotation is converted to ZYX Euler angles and then from radians to degrees,
        // matching the units the rotation curve is added to.
        Vector3f r = info.localTransform().getUnnormalizedRotation(new Quaternionf())
            .normalize().getEulerAnglesZYX(new Vector3f()).mul((float) (180.0 / Math.PI));
        Vector3f s = info.localTransform().getScale(new Vector3f());
        bones.put(bone.getKey(), new GunAnimationCache.BoneAnimation(
            ((BedrockTrack) animation.position()).withBase(p),
            ((BedrockTrack) animation.rotation()).withBase(r),
            ((BedrockTrack) animation.scale()).withBase(s),
            animation.positionAnimated(), animation.rotationAnimated(), animation.scaleAnimated()));
      }
      GunAnimationCache.Clip clip = entry.getValue();
      clips.put(entry.getKey(), new GunAnimationCache.Clip(clip.length(), clip.loop(), Map.copyOf(bones)));
    }
    return new GunAnimationCache.AnimationSet(Map.copyOf(clips));
  }

  /**
   * pre is the value arriving at a key and post the value leaving it, which allows a jump at a
   * single time.
   */
  private record Key(Vector3f pre, Vector3f post, String interpolation) {}

  private static final class Curve {
    private final NavigableMap<Float, Key> keys = new TreeMap<>();

    /**
     * A bare value, or an object carrying pre or post, becomes one key at time 0. Otherwise every
     * object key is parsed as a time, and a non-numeric key throws NumberFormatException.
     */
    Curve(JsonElement value, float fallback) {
      if (value == null || !value.isJsonObject() || value.getAsJsonObject().has("post")
          || value.getAsJsonObject().has("pre")) {
        keys.put(0.0f, value == null ? new Key(new Vector3f(fallback), new Vector3f(fallback), "linear") : key(value));
      } else {
        for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
          float time = Float.parseFloat(entry.getKey());
          if (!Float.isFinite(time) || time < 0.0f) throw new IllegalArgumentException("Invalid keyframe time");
          keys.put(time, key(entry.getValue()));
        }
      }
      // An empty keyframe object such as {} reaches this check and throws.
      if (keys.isEmpty()) throw new IllegalArgumentException("Empty Bedrock animation track");
    }

    /**
     * A non-object value serves as both pre and post. An object with only pre or only post copies
     * that value to the other side.
     */
    private Key key(JsonElement value) {
      if (!value.isJsonObject()) {
        Vector3f v = BedrockGeometryLoader.vector(value, 0.0f);
        return new Key(v, new Vector3f(v), "linear");
      }
      JsonObject object = value.getAsJsonObject();
      JsonElement pre = object.has("pre") ? object.get("pre") : object.get("post");
      JsonElement post = object.has("post") ? object.get("post") : pre;
      if (pre == null) throw new IllegalArgumentException("Keyframe requires pre or post");
      String mode = object.has("lerp_mode") ? object.get("lerp_mode").getAsString() : "linear";
      if (!Set.of("linear", "catmullrom", "step").contains(mode)) {
        throw new IllegalArgumentException("Unsupported interpolation: " + mode);
      }
      return new Key(BedrockGeometryLoader.vector(pre, 0.0f), BedrockGeometryLoader.vector(post, 0.0f), mode);
    }

    float end() { return keys.lastKey(); }

    /**
     * Before the first key, the first pre is held. On an exact key, past the last key, or after a
     * step key, a's post is held. Otherwise a linear blend runs between a.post and b.pre; for
     * example, a post of 0 at 0 and a pre of 10 at 1 give 2.5 at time 0.25.
     */
    Vector3f sample(float time) {
      Map.Entry<Float, Key> a = keys.floorEntry(time);
      if (a == null) return new Vector3f(keys.firstEntry().getValue().pre());
      Map.Entry<Float, Key> b = keys.higherEntry(time);
      if (b == null || time == a.getKey() || a.getValue().interpolation().equals("step")) {
        return new Vector3f(a.getValue().post());
      }
      float t = (time - a.getKey()) / (b.getKey() - a.getKey());
      Vector3f p1 = a.getValue().post();
      Vector3f p2 = b.getValue().pre();
      if (!a.getValue().interpolation().equals("catmullrom") && !b.getValue().interpolation().equals("catmullrom")) {
        return new Vector3f(p1).lerp(p2, t);
      }
      // Catmull-Rom is used if either endpoint asks for it. Missing outer neighbours are replaced
      // by the segment's own endpoints.
      Map.Entry<Float, Key> before = keys.lowerEntry(a.getKey());
      Map.Entry<Float, Key> after = keys.higherEntry(b.getKey());
      Vector3f p0 = before == null ? p1 : before.getValue().post();
      Vector3f p3 = after == null ? p2 : after.getValue().pre();
      Vector3f result = new Vector3f();
      for (int i = 0; i < 3; i++) {
        float v0 = p0.get(i), v1 = p1.get(i), v2 = p2.get(i), v3 = p3.get(i);
        result.setComponent(i, 0.5f * ((2.0f * v1) + (-v0 + v2) * t
            + (2.0f * v0 - 5.0f * v1 + 4.0f * v2 - v3) * t * t
            + (-v0 + 3.0f * v1 - 3.0f * v2 + v3) * t * t * t));
      }
      return result;
    }
  }

  /**
   * The super constructor gets a placeholder single zero key, and real values always come from the
   * curve. Channel 0 is position, 1 is rotation and 2 is scale.
   */
  private static final class BedrockTrack extends GunAnimationCache.Track {
    private final Curve curve; private final int channel; private final Vector3f base;

    BedrockTrack(Curve curve, int channel, Vector3f base) {
      super(new TreeMap<>(Map.of(0.0f, new float[] {0.0f, 0.0f, 0.0f})));
      this.curve = curve; this.channel = channel; this.base = new Vector3f(base);
    }

    BedrockTrack withBase(Vector3f base) { return new BedrockTrack(curve, channel, base); }

    /**
     * Rotation samples are already quaternions, so no further conversion is needed.
     */
    @Override protected GunAnimationCache.Track asQuaternionTrack() { return this; }
    @Override public boolean timeVarying() { return curve.keys.size() > 1; }

    @Override
    public float[] sample(float time) {
      // Rotation writes four components (x, y, z, w), while the other channels write three.
      float[] value = new float[channel == 1 ? 4 : 3];
      sampleInto(time, value);
      return value;
    }

    @Override
    public void sampleInto(float time, float[] target) {
      // curve.sample always returns a fresh vector, so mutating it below leaves the stored keys
      // untouched.
      Vector3f v = curve.sample(time);
      if (channel == 1) {
        Quaternionf q = BedrockGeometryLoader.rotation(v.add(base));
        target[0] = q.x; target[1] = q.y; target[2] = q.z; target[3] = q.w;
      } else {
        // Example: a position of 8 with a base of 0.25 gives 8 / 16 + 0.25 = 0.75. Scale is
        // multiplied component-wise by the base.
        if (channel == 0) v.div(16.0f).add(base); else v.mul(base);
        target[0] = v.x; target[1] = v.y; target[2] = v.z;
      }
    }

    @Override
    public TreeMap<Float, float[]> keyframes() {
      TreeMap<Float, float[]> result = new TreeMap<>();
      curve.keys.keySet().forEach(t -> result.put(t, sample(t)));
      return result;
    }
  }

}
