/*
 * Holds parsed gun animation data and samples it at a given time. An AnimationSet maps clip names
 * to Clips, each Clip maps bone names to BoneAnimations, and each BoneAnimation keeps separate
 * position, rotation and scale Tracks of time-sorted keyframes. Sampling a bone first maps the
 * requested time into the clip's range, then each track finds the keyframes around that time and
 * either interpolates linearly or slerps four-component values. The sample path returns
 * BoneTransform records, while the boneInto/sampleInto path writes into a caller-owned
 * MutableBoneTransform. Tracks keep a search cursor that every sample updates, so reading a Track
 * also changes it.
 */
package com.selrinia.gwo.client.animation;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.joml.Quaternionf;

public final class GunAnimationCache {
    /**
     * A shared set with no clips, so both of its lookups return null for any name.
     */
    private static final AnimationSet EMPTY = new AnimationSet(Map.of());

    private GunAnimationCache() {
    }

    public static AnimationSet empty() {
        return EMPTY;
    }

    public record AnimationSet(Map<String, Clip> clips) {
        /**
         * Falls back to the "idle" clip when the name is null or has no clip, and returns null
         * only when neither exists; for example, clip("reload") on a set holding only "idle" and
         * "fire" returns the idle clip.
         */
        public Clip clip(String name) {
            if (name != null && this.clips.containsKey(name)) {
                return this.clips.get(name);
            }
            if (this.clips.containsKey("idle")) {
                return this.clips.get("idle");
            }
            return null;
        }

        /**
         * Never falls back to idle, so callers can tell a missing clip apart from the idle one.
         */
        public Clip exactClip(String name) {
            if (name != null && this.clips.containsKey(name)) {
                return this.clips.get(name);
            }
            return null;
        }

        public boolean isEmpty() {
            return this.clips.isEmpty();
        }
    }

    public record Clip(float length, boolean loop, Map<String, BoneAnimation> bones) {
        /**
         * Copying into a LinkedHashMap keeps the caller's iteration order, and the unmodifiable
         * wrapper blocks edits through this record; a null map makes construction throw.
         */
        public Clip {
            bones = Collections.unmodifiableMap(new LinkedHashMap<>(bones));
        }

        /**
         * Bones this clip does not animate sample as the shared IDENTITY transform, whose three
         * animated flags are all false.
         */
        public BoneTransform bone(String name, float timeSeconds) {
            BoneAnimation animation = this.bones.get(name);
            return animation == null ? BoneTransform.IDENTITY : animation.sample(this.sampleTime(timeSeconds));
        }

        public BoneTransform bone(String name, float timeSeconds, boolean loopOverride) {
            BoneAnimation animation = this.bones.get(name);
            return animation == null ? BoneTransform.IDENTITY : animation.sample(this.sampleTime(timeSeconds, loopOverride));
        }

        /**
         * Uses the clip's own loop flag; see the four-argument overload for the return value.
         */
        public boolean boneInto(String name, float timeSeconds, MutableBoneTransform target) {
            return this.boneInto(name, timeSeconds, target, this.loop);
        }

        /**
         * Resets the target on a miss so values from a previously sampled bone are not left
         * behind; returns false in that case and true after sampling.
         */
        public boolean boneInto(String name, float timeSeconds, MutableBoneTransform target, boolean loopOverride) {
            BoneAnimation animation = this.bones.get(name);
            if (animation == null) {
                target.identity();
                return false;
            }
            animation.sampleInto(this.sampleTime(timeSeconds, loopOverride), target);
            return true;
        }

        private float sampleTime(float timeSeconds) {
            return this.sampleTime(timeSeconds, this.loop);
        }

        /**
         * A non-positive length pins sampling to time 0. Looping uses Java's float remainder: with
         * length 2.0, time 5.5 gives 1.5, but time -0.5 stays -0.5, which the tracks then treat as
         * before the first keyframe. Non-looping clamps only the upper end, so 5.5 gives 2.0 while
         * negative times pass through unchanged.
         */
        private float sampleTime(float timeSeconds, boolean loopOverride) {
            if (this.length <= 0.0F) {
                return 0.0F;
            }
            if (loopOverride) {
                return timeSeconds % this.length;
            }
            return Math.min(timeSeconds, this.length);
        }
    }

    public record BoneAnimation(
            Track position,
            Track rotation,
            Track scale,
            boolean positionAnimated,
            boolean rotationAnimated,
            boolean scaleAnimated
    ) {
        /**
         * Rotation keyframes are normalized once here, at construction, so sampling can skip
         * per-call normalization; a rotation not flagged as animated is kept as given.
         */
        public BoneAnimation {
            if (rotationAnimated && rotation != null) {
                rotation = rotation.asQuaternionTrack();
            }
        }

        /**
         * Samples all three tracks whatever the animated flags say, so each track must be non-null
         * and hold at least one keyframe. When no interpolation is needed, the returned arrays can
         * be the track's own keyframe arrays rather than new ones.
         */
        public BoneTransform sample(float timeSeconds) {
            return new BoneTransform(
                    this.position.sample(timeSeconds),
                    this.rotation.sample(timeSeconds),
                    this.scale.sample(timeSeconds),
                    this.positionAnimated,
                    this.rotationAnimated,
                    this.scaleAnimated
            );
        }

        /**
         * Channels not flagged as animated get identity values (zero position, the unit
         * quaternion, unit scale) instead of being sampled, so their tracks may be null here,
         * unlike in sample. The flags are copied so the target records which channels came from
         * the animation.
         */
        public void sampleInto(float timeSeconds, MutableBoneTransform target) {
            if (this.positionAnimated) this.position.sampleInto(timeSeconds, target.position);
            else { target.position[0] = 0f; target.position[1] = 0f; target.position[2] = 0f; }

            if (this.rotationAnimated) this.rotation.sampleInto(timeSeconds, target.rotation);
            else { target.rotation[0] = 0f; target.rotation[1] = 0f; target.rotation[2] = 0f; target.rotation[3] = 1f; }

            if (this.scaleAnimated) this.scale.sampleInto(timeSeconds, target.scale);
            else { target.scale[0] = 1f; target.scale[1] = 1f; target.scale[2] = 1f; }

            target.positionAnimated = this.positionAnimated;
            target.rotationAnimated = this.rotationAnimated;
            target.scaleAnimated = this.scaleAnimated;
        }

        /**
         * True only when an animated, non-null channel has keyframes whose values differ; a bone
         * whose keyframes all hold the same values counts as static even when it has several
         * keyframes.
         */
        public boolean timeVarying() {
            return this.positionAnimated && this.position != null && this.position.timeVarying()
                    || this.rotationAnimated && this.rotation != null && this.rotation.timeVarying()
                    || this.scaleAnimated && this.scale != null && this.scale.timeVarying();
        }
    }

    /**
     * Flattens the TreeMap's time-sorted keyframes into parallel times and values arrays for index
     * search. The lastIndex field is written on each sample, so sampling mutates the track.
     */
    public static class Track {
        private final TreeMap<Float, float[]> keyframes;
        private final float[] times;
        private final float[][] values;
        private final boolean normalizedQuaternionValues;
        private final boolean timeVarying;
        private int lastIndex;

        public Track(TreeMap<Float, float[]> keyframes) {
            this(keyframes, false);
        }

        /**
         * The arrays are filled in the map's ascending key order, and the value arrays are shared
         * with the map rather than cloned.
         */
        private Track(TreeMap<Float, float[]> keyframes, boolean normalizedQuaternionValues) {
            this.keyframes = keyframes;
            this.normalizedQuaternionValues = normalizedQuaternionValues;
            this.times = new float[keyframes.size()];
            this.values = new float[keyframes.size()][];
            int index = 0;
            for (Map.Entry<Float, float[]> entry : keyframes.entrySet()) {
                this.times[index] = entry.getKey();
                this.values[index] = entry.getValue();
                index++;
            }
            this.timeVarying = valuesVary(this.values);
        }


        /**
         * Builds a new track with every keyframe scaled to unit length, for example (0, 0, 0, 2)
         * to (0, 0, 0, 1), and marks it so that sampling skips normalizing again. If any keyframe
         * is null, has fewer than four components, or has a length that is non-finite or at most
         * 1e-6, the whole track is returned unchanged rather than partly normalized. Empty or
         * already-normalized tracks are returned as they are.
         */
        protected Track asQuaternionTrack() {
            if (this.normalizedQuaternionValues || this.keyframes.isEmpty()) {
                return this;
            }
            TreeMap<Float, float[]> normalized = new TreeMap<>();
            for (Map.Entry<Float, float[]> entry : this.keyframes.entrySet()) {
                float[] source = entry.getValue();
                if (source == null || source.length < 4) {
                    return this;
                }
                float length = (float) Math.sqrt(
                        source[0] * source[0]
                                + source[1] * source[1]
                                + source[2] * source[2]
                                + source[3] * source[3]
                );
                if (!Float.isFinite(length) || length <= 0.000001F) {
                    return this;
                }
                float[] value = source.clone();
                value[0] /= length;
                value[1] /= length;
                value[2] /= length;
                value[3] /= length;
                normalized.put(entry.getKey(), value);
            }
            return new Track(normalized, true);
        }

        public TreeMap<Float, float[]> keyframes() {
            return this.keyframes;
        }

        public boolean timeVarying() {
            return this.timeVarying;
        }

        /**
         * Compares every keyframe against the first one by bit pattern, so 0.0 and -0.0 count as
         * different. Zero or one keyframe never varies, and a null array or a length mismatch
         * counts as variation.
         */
        private static boolean valuesVary(float[][] values) {
            if (values == null || values.length <= 1) return false;
            float[] first = values[0];
            for (int i = 1; i < values.length; i++) {
                float[] next = values[i];
                if (first == next) continue;
                if (first == null || next == null || first.length != next.length) return true;
                for (int component = 0; component < first.length; component++) {
                    if (Float.floatToIntBits(first[component]) != Float.floatToIntBits(next[component])) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Before the first keyframe this returns the first value, and at or after the last
         * keyframe it returns the last value, both as the stored array itself. Between keyframes,
         * amount is the fraction of the gap: with keys at 0 and 1, time 0.25 gives 0.25. Pairs
         * where both arrays have at least four components are treated as quaternions and slerped
         * through JOML. Shorter arrays are interpolated component by component, and the result is
         * cut to the shorter length.
         */
        public float[] sample(float timeSeconds) {
            int floor = this.floorIndex(timeSeconds);
            if (floor < 0) {
                return this.values[0];
            }
            int ceil = floor + 1;
            // The equal-times check keeps the division below from dividing by zero.
            if (ceil >= this.times.length || this.times[floor] == this.times[ceil]) {
                return this.values[floor];
            }
            float amount = (timeSeconds - this.times[floor]) / (this.times[ceil] - this.times[floor]);
            float[] a = this.values[floor];
            float[] b = this.values[ceil];
            if (a.length >= 4 && b.length >= 4) {
                Quaternionf rotation = new Quaternionf(a[0], a[1], a[2], a[3]);
                Quaternionf next = new Quaternionf(b[0], b[1], b[2], b[3]);
                if (!this.normalizedQuaternionValues) {
                    rotation.normalize();
                    next.normalize();
                }
                rotation.slerp(next, amount);
                return new float[]{rotation.x, rotation.y, rotation.z, rotation.w};
            }
            int components = Math.min(a.length, b.length);
            float[] result = new float[components];
            for (int i = 0; i < components; i++) {
                result[i] = lerp(a[i], b[i], amount);
            }
            return result;
        }

        /**
         * Makes the same keyframe choice as sample but writes into the target. Held values copy
         * only as many components as both arrays have, so any extra target components keep their
         * previous contents. The slerp path also needs at least four components in the target.
         */
        public void sampleInto(float timeSeconds, float[] target) {
            int floor = this.floorIndex(timeSeconds);
            if (floor < 0) {
                float[] value = this.values[0];
                System.arraycopy(value, 0, target, 0, Math.min(value.length, target.length));
                return;
            }
            int ceil = floor + 1;
            if (ceil >= this.times.length || this.times[floor] == this.times[ceil]) {
                float[] value = this.values[floor];
                System.arraycopy(value, 0, target, 0, Math.min(value.length, target.length));
                return;
            }
            float amount = (timeSeconds - this.times[floor]) / (this.times[ceil] - this.times[floor]);
            float[] a = this.values[floor];
            float[] b = this.values[ceil];
            if (a.length >= 4 && b.length >= 4 && target.length >= 4) {
                slerp(a, b, amount, target, this.normalizedQuaternionValues);
                return;
            }
            int components = Math.min(Math.min(a.length, b.length), target.length);
            for (int i = 0; i < components; i++) {
                target[i] = lerp(a[i], b[i], amount);
            }
        }

        /**
         * Returns the index of the last keyframe whose time is at or below timeSeconds, or -1 when
         * the track is empty or the time comes before the first key. For example, with times {0,
         * 0.5, 1.0}: time 0.7 gives 1, time 1.2 gives 2, and time -0.1 gives -1. When playback
         * advances steadily, the cached lastIndex usually matches the interval directly; otherwise
         * the search walks forward or backward from it.
         */
        private int floorIndex(float timeSeconds) {
            if (this.times.length == 0) return -1;
            if (timeSeconds < this.times[0]) {
                this.lastIndex = 0;
                return -1;
            }
            int last = this.times.length - 1;
            if (timeSeconds >= this.times[last]) {
                this.lastIndex = last;
                return last;
            }
            // Start searching from the previously found index.
            int cursor = Math.min(Math.max(this.lastIndex, 0), last - 1);
            if (this.times[cursor] <= timeSeconds && timeSeconds < this.times[cursor + 1]) return cursor;
            // The earlier checks guarantee times[0] <= timeSeconds < times[last], so either walk
            // stops on a floor index between 0 and last - 1.
            if (timeSeconds >= this.times[cursor]) {
                while (cursor + 1 < this.times.length && timeSeconds >= this.times[cursor + 1]) cursor++;
            } else {
                while (cursor > 0 && timeSeconds < this.times[cursor]) cursor--;
                if (this.times[cursor] > timeSeconds) { this.lastIndex = 0; return -1; }
            }
            this.lastIndex = Math.min(cursor, last);
            return cursor;
        }

        private static float lerp(float a, float b, float amount) {
            return a + (b - a) * amount;
        }

        /**
         * Unless the inputs are already normalized, both are normalized first; lengths at or below
         * 1e-6 are left as they are. The result is renormalized at the end. For example, a = (0,
         * 0, 0, 1) and b = (0, 0.7071, 0, 0.7071) at amount 0.5 give dot 0.7071 and theta pi/4,
         * both scales about 0.5412, and a result of about (0, 0.3827, 0, 0.9239), half of b's
         * 90-degree turn about Y.
         */
        private static void slerp(
                float[] a,
                float[] b,
                float amount,
                float[] target,
                boolean normalizedInputs
        ) {
            float ax = a[0];
            float ay = a[1];
            float az = a[2];
            float aw = a[3];
            float bx = b[0];
            float by = b[1];
            float bz = b[2];
            float bw = b[3];

            if (!normalizedInputs) {
                float aLen = (float) Math.sqrt(ax * ax + ay * ay + az * az + aw * aw);
                if (aLen > 0.000001F) {
                    ax /= aLen;
                    ay /= aLen;
                    az /= aLen;
                    aw /= aLen;
                }

                float bLen = (float) Math.sqrt(bx * bx + by * by + bz * bz + bw * bw);
                if (bLen > 0.000001F) {
                    bx /= bLen;
                    by /= bLen;
                    bz /= bLen;
                    bw /= bLen;
                }
            }

            float dot = ax * bx + ay * by + az * bz + aw * bw;

            // q and -q encode the same rotation, so negating b when the dot product is negative
            // makes the blend take the shorter arc.
            if (dot < 0.0F) {
                dot = -dot;
                bx = -bx;
                by = -by;
                bz = -bz;
                bw = -bw;
            }

            float scale0;
            float scale1;

            // When 1 - dot is at most 1e-5, sin(theta) is close to zero, so plain linear weights
            // replace the division by it.
            if (1.0F - dot > 0.00001F) {
                // Math.min keeps acos from receiving a dot slightly above 1 after rounding, which
                // would return NaN.
                double theta = Math.acos(Math.min(1.0F, dot));
                double sinTheta = Math.sin(theta);

                scale0 = (float) (Math.sin((1.0F - amount) * theta) / sinTheta);
                scale1 = (float) (Math.sin(amount * theta) / sinTheta);
            } else {
                // Nearly identical quaternions. Linear interpolation is safe here.
                scale0 = 1.0F - amount;
                scale1 = amount;
            }

            target[0] = scale0 * ax + scale1 * bx;
            target[1] = scale0 * ay + scale1 * by;
            target[2] = scale0 * az + scale1 * bz;
            target[3] = scale0 * aw + scale1 * bw;

            float len = (float) Math.sqrt(
                    target[0] * target[0]
                            + target[1] * target[1]
                            + target[2] * target[2]
                            + target[3] * target[3]
            );


            if (len > 0.000001F) {
                target[0] /= len;
                target[1] /= len;
                target[2] /= len;
                target[3] /= len;
            }
        }
    }

    /**
     * isIdentity judges only the flags, not the values, so a transform with any animated flag set
     * counts as non-identity even if its values happen to be neutral.
     */
    public record BoneTransform(
            float[] position,
            float[] rotation,
            float[] scale,
            boolean positionAnimated,
            boolean rotationAnimated,
            boolean scaleAnimated
    ) {
        /**
         * One instance is returned for every missing-bone lookup in Clip.bone.
         */
        private static final BoneTransform IDENTITY = new BoneTransform(
                new float[]{0.0F, 0.0F, 0.0F},
                new float[]{0.0F, 0.0F, 0.0F, 1.0F},
                new float[]{1.0F, 1.0F, 1.0F},
                false,
                false,
                false
        );

        public boolean isIdentity() {
            return !this.positionAnimated && !this.rotationAnimated && !this.scaleAnimated;
        }
    }

    /**
     * A reusable output buffer for boneInto. The array fields are final, so their references never
     * change and callers can keep hold of them across samples; identity() restores the neutral
     * pose and clears the flags.
     */
    public static final class MutableBoneTransform {
        public final float[] position = {0.0F, 0.0F, 0.0F};
        public final float[] rotation = {0.0F, 0.0F, 0.0F, 1.0F};
        public final float[] scale = {1.0F, 1.0F, 1.0F};
        public boolean positionAnimated;
        public boolean rotationAnimated;
        public boolean scaleAnimated;

        public void identity() {
            this.position[0] = 0f; this.position[1] = 0f; this.position[2] = 0f;
            this.rotation[0] = 0f; this.rotation[1] = 0f; this.rotation[2] = 0f; this.rotation[3] = 1f;
            this.scale[0] = 1f; this.scale[1] = 1f; this.scale[2] = 1f;
            this.positionAnimated = false;
            this.rotationAnimated = false;
            this.scaleAnimated = false;
        }
    }
}
