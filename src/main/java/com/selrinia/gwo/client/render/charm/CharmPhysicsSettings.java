/*
 * Parses a gun module's string state map into an immutable set of charm physics parameters.
 * fromStates reads the charm_physics_* keys, applies defaults and clamps each number into its
 * range. It splits comma-separated bone lists, radii and vectors, and builds colliders and probes
 * from indexed key groups, dropping malformed entries without error. validFor then checks that the
 * root and listed bones form a direct parent-to-child chain in a given model. The collider and
 * probe records copy their vectors, so later changes to the parsed vectors do not reach them.
 */
package com.selrinia.gwo.client.render.charm;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.content.ModuleStateValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joml.Vector3f;

/**
 * The record stores its list arguments as given; fromStates always passes unmodifiable lists.
 */
public record CharmPhysicsSettings(boolean enabled, String rootBone, List<String> bones,
                                   float gravity, float velocityDamping, float linearInertia,
                                   float angularInertia, int constraintIterations,
                                   float maxAngleDegrees, float distanceCompliance,
                                   float bendCompliance, float terminalMass,
                                   float collisionFriction, float collisionRestitution,
                                   boolean firstPerson, boolean thirdPerson, boolean stowed,
                                   float maxRenderDistance, float resetDistance,
                                   String collisionAnchorBone, List<Float> collisionRadii,
                                   List<CharmPhysicsSettings.Collider> colliders,
                                   List<CharmPhysicsSettings.Probe> collisionProbes) {
    /**
     * Shorter form that fills in distanceCompliance 0.000002, bendCompliance 0.0005, terminalMass
     * 2.5, collisionFriction 0.45 and collisionRestitution 0.05, the same defaults fromStates
     * uses.
     */
    public CharmPhysicsSettings(
            boolean enabled,
            String rootBone,
            List<String> bones,
            float gravity,
            float velocityDamping,
            float linearInertia,
            float angularInertia,
            int constraintIterations,
            float maxAngleDegrees,
            boolean firstPerson,
            boolean thirdPerson,
            boolean stowed,
            float maxRenderDistance,
            float resetDistance,
            String collisionAnchorBone,
            List<Float> collisionRadii,
            List<Collider> colliders,
            List<Probe> collisionProbes
    ) {
        this(enabled, rootBone, bones, gravity, velocityDamping, linearInertia, angularInertia,
                constraintIterations, maxAngleDegrees, 0.000002F, 0.0005F, 2.5F, 0.45F, 0.05F,
                firstPerson, thirdPerson, stowed, maxRenderDistance, resetDistance,
                collisionAnchorBone, collisionRadii, colliders, collisionProbes);
    }

    public static CharmPhysicsSettings fromStates(Map<String, String> states) {
        Map<String, String> safe = states == null ? Map.of() : states;
        // Bone names are split on commas, trimmed, and stripped of blanks and repeats with their
        // order kept, so "a, b,,a" gives [a, b].
        String rawBones = safe.getOrDefault("charm_physics_bones", "");
        List<String> bones = Arrays.stream(rawBones.split(","))
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .distinct()
                .toList();
        return new CharmPhysicsSettings(
                ModuleStateValues.bool(safe, "charm_physics_enabled", false),
                safe.getOrDefault("charm_physics_root_bone", "tag_cosmetic").trim(),
                bones,
                ModuleStateValues.decimal(safe, "charm_physics_gravity", 1.0F),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_velocity_damping", 0.10F), 0.0F, 0.99F),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_linear_inertia", 0.75F), 0.0F, 1.0F),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_angular_inertia", 0.85F), 0.0F, 1.0F),
                Math.max(1, Math.min(8, ModuleStateValues.integer(safe, "charm_physics_constraint_iterations", 3))),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_max_angle", 58.0F), 1.0F, 179.0F),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_distance_compliance", 0.000002F), 0.0F, 1.0F),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_bend_compliance", 0.0005F), 0.0F, 1.0F),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_terminal_mass", 2.5F), 0.1F, 100.0F),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_collision_friction", 0.45F), 0.0F, 1.0F),
                clamp(ModuleStateValues.decimal(safe, "charm_physics_collision_restitution", 0.05F), 0.0F, 1.0F),
                ModuleStateValues.bool(safe, "charm_physics_first_person", true),
                ModuleStateValues.bool(safe, "charm_physics_third_person", true),
                ModuleStateValues.bool(safe, "charm_physics_stowed", true),
                Math.max(1.0F, ModuleStateValues.decimal(safe, "charm_physics_max_render_distance", 32.0F)),
                Math.max(0.1F, ModuleStateValues.decimal(safe, "charm_physics_reset_distance", 1.5F)),
                safe.getOrDefault("charm_physics_collision_anchor_bone", "").trim(),
                decimals(safe.getOrDefault("charm_physics_collision_radii", "")),
                colliders(safe),
                probes(safe, bones));
    }

    /**
     * Each bone must have the previous one as its direct parent, the root counting for the first.
     * For root tag_cosmetic and bones [a, b], a's parent must be tag_cosmetic and b's parent a.
     */
    public boolean validFor(GltfModelCache.BakedGltfModel model) {
        if (!enabled || model == null || rootBone == null || rootBone.isBlank() || bones.isEmpty()) {
            return false;
        }
        String parent = rootBone;
        if (model.nodeInfo(parent) == null) {
            return false;
        }
        for (String bone : bones) {
            GltfModelCache.NodeInfo info = model.nodeInfo(bone);
            if (info == null || !parent.equals(info.parent())) {
                return false;
            }
            parent = bone;
        }
        return true;
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Radii are indexed by dynamic bone. An index past the list or negative gives 0, so radii
     * "0.02,0.03" with three bones leaves bone 2 at radius 0.
     */
    public float collisionRadius(int dynamicBoneIndex) {
        return dynamicBoneIndex >= 0 && dynamicBoneIndex < collisionRadii.size()
                ? Math.max(0.0F, collisionRadii.get(dynamicBoneIndex))
                : 0.0F;
    }

    /**
     * Reads charm_physics_collider_count, then charm_physics_collider_<i>_type and that type's
     * fields for each index. An unknown type, a missing vector, a capsule with ends within 1e-4 of
     * each other, or a box whose min is not strictly below max on every axis is skipped. The
     * result can therefore be shorter than the count. Radii default to 0.1 and never go below
     * 0.001.
     */
    private static List<Collider> colliders(Map<String, String> states) {
        int count = Math.max(0, ModuleStateValues.integer(states, "charm_physics_collider_count", 0));
        ArrayList<Collider> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String prefix = "charm_physics_collider_" + index + "_";
            String type = states.getOrDefault(prefix + "type", "").trim().toLowerCase(Locale.ROOT);
            Collider collider = switch (type) {
                case "sphere" -> {
                    Vector3f center = vector(states.get(prefix + "center"));
                    float radius = Math.max(0.001F, ModuleStateValues.decimal(states, prefix + "radius", 0.1F));
                    yield center == null ? null : new Sphere(center, radius);
                }
                case "capsule" -> {
                    Vector3f from = vector(states.get(prefix + "from"));
                    Vector3f to = vector(states.get(prefix + "to"));
                    float radius = Math.max(0.001F, ModuleStateValues.decimal(states, prefix + "radius", 0.1F));
                    yield from == null || to == null || from.distanceSquared(to) <= 1.0e-8F
                            ? null
                            : new Capsule(from, to, radius);
                }
                case "box" -> {
                    Vector3f min = vector(states.get(prefix + "min"));
                    Vector3f max = vector(states.get(prefix + "max"));
                    yield min == null || max == null || min.x >= max.x || min.y >= max.y || min.z >= max.z
                            ? null
                            : new Box(min, max);
                }
                case "plane" -> {
                    Vector3f normal = vector(states.get(prefix + "normal"));
                    // The normal is normalized only when its length is above 1e-4; a zero vector
                    // is kept as parsed.
                    if (normal != null && normal.lengthSquared() > 1.0e-8F) {
                        normal.normalize();
                    }
                    Vector3f point = vector(states.get(prefix + "point"));
                    yield normal == null || point == null ? null : new Plane(point, normal);
                }
                default -> null;
            };
            if (collider != null) {
                result.add(collider);
            }
        }
        return List.copyOf(result);
    }

    /**
     * A probe is kept only if it names one of the dynamic bones and has a valid offset, so a probe
     * on the root bone or on an unknown name is dropped.
     */
    private static List<Probe> probes(Map<String, String> states, List<String> bones) {
        int count = Math.max(0, ModuleStateValues.integer(states, "charm_physics_probe_count", 0));
        ArrayList<Probe> result = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            String prefix = "charm_physics_probe_" + index + "_";
            String bone = states.getOrDefault(prefix + "bone", "").trim();
            Vector3f offset = vector(states.get(prefix + "offset"));
            float radius = Math.max(0.001F, ModuleStateValues.decimal(states, prefix + "radius", 0.1F));
            if (bones.contains(bone) && offset != null) {
                result.add(new Probe(bone, offset, radius));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Parts that fail to parse or are not finite are skipped and negatives become 0: "0.1,x,-2"
     * gives [0.1, 0.0]. A skipped part shifts the radii of all later bones down one index.
     */
    private static List<Float> decimals(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        ArrayList<Float> result = new ArrayList<>();
        for (String part : value.split(",")) {
            try {
                float parsed = Float.parseFloat(part.trim());
                if (Float.isFinite(parsed)) {
                    result.add(Math.max(0.0F, parsed));
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return List.copyOf(result);
    }

    /**
     * Accepts exactly three comma-separated finite floats such as "0, 1.5, -2"; anything else
     * returns null.
     */
    private static Vector3f vector(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String[] parts = value.split(",");
        if (parts.length != 3) {
            return null;
        }
        try {
            float x = Float.parseFloat(parts[0].trim());
            float y = Float.parseFloat(parts[1].trim());
            float z = Float.parseFloat(parts[2].trim());
            return Float.isFinite(x) && Float.isFinite(y) && Float.isFinite(z)
                    ? new Vector3f(x, y, z)
                    : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Being sealed lets a pattern switch over colliders cover all four shapes without a default
     * branch.
     */
    public sealed interface Collider permits Plane, Sphere, Capsule, Box {
    }

    public record Plane(Vector3f point, Vector3f normal) implements Collider {
        public Plane {
            point = new Vector3f(point);
            normal = new Vector3f(normal);
        }
    }

    public record Sphere(Vector3f center, float radius) implements Collider {
        public Sphere {
            center = new Vector3f(center);
        }
    }

    public record Capsule(Vector3f from, Vector3f to, float radius) implements Collider {
        public Capsule {
            from = new Vector3f(from);
            to = new Vector3f(to);
        }
    }

    public record Box(Vector3f min, Vector3f max) implements Collider {
        public Box {
            min = new Vector3f(min);
            max = new Vector3f(max);
        }
    }

    public record Probe(String bone, Vector3f offset, float radius) {
        public Probe {
            offset = new Vector3f(offset);
        }
    }
}
