/*
 * Loads one gun from JSON into a GunDefinition record. The record holds combat numbers, fire
 * modes, model and texture references, display transforms, an animation state machine, reload
 * timing and visual effects. fromJson first reads a few root values (weapon type, fire modes,
 * skeleton, animation fps, magazine size). It then passes the same JsonObject, along with some of
 * those values, to per-topic parser classes, checks the melee and coordinate-axis rules, and hands
 * every result positionally to the canonical constructor. Many nested records normalise their
 * input in compact constructors, and their helper methods answer runtime lookups such as sound
 * choice, hip-to-aim blending, bone masks and reload timing.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selrinia.gwo.client.runtime.PoseWeightCurve;
import com.selrinia.gwo.item.FireMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Fully data-driven gun definition.
 * <p>
 * Each gun JSON resource defines its own display name, magazine size and
 * allowed fire modes.
 */
public record GunDefinition(
        Component displayName,
        WeaponType weaponType,
        int modelData,
        int magazineSize,
        AmmoSettings ammoSettings,
        float damage,
        int projectilesPerShot,
        double range,
        BallisticSettings ballistics,
        InaccuracySettings inaccuracy,
        int shotCooldownTicks,
        int shotCooldownMs,
        int burstCount,
        int burstIntervalTicks,
        int automaticIntervalTicks,
        int automaticIntervalMs,
        int rpm,
        MechanicsSettings mechanics,
        int chargeMinTicks,
        int chargeMaxTicks,
        float chargeDamageBonus,
        List<FireMode> fireModes,
        ResourceLocation gltfModel,
        List<ResourceLocation> animationSources,
        ResourceLocation gltfTexture,
        ResourceLocation gltfNormalTexture,
        ResourceLocation gltfSpecularTexture,
        ResourceLocation gltfRoughnessTexture,
        ResourceLocation gltfMetallicTexture,
        ResourceLocation gltfEmissiveTexture,
        float gltfSpecularStrength,
        float gltfRoughnessValue,
        float gltfMetallicValue,
        float gltfEmissiveStrength,
        ResourceLocation iconTexture,
        ResourceLocation hudWeaponIcon,
        SoundEventSettings soundEvents,
        Map<String, String> animationClips,
        Map<String, String> animationEvents,
        Map<String, String> pairedAimActions,
        AnimationMachine animationMachine,
        SkeletonSettings skeleton,
        AimReferenceSettings aimReference,
        CantedAimSettings cantedAim,
        CoordinateSystem coordinateSystem,
        AxisDirection modelForwardAxis,
        float gltfScale,
        float[] gltfTranslation,
        float[] gltfRotation,
        DisplayTransform firstPersonTransform,
        DisplayTransform groundTransform,
        DisplayTransform fixedTransform,
        DisplayTransform modifyScreenTransform,
        DisplayTransform sprintingTransform,
        ThirdPersonPoseSettings thirdPersonPose,
        OffhandStowedSettings offhandStowed,
        boolean firstPersonArms,
        ArmSettings armSettings,
        CameraSettings cameraSettings,
        WeaponSwaySettings weaponSwaySettings,
        RecoilSettings recoilSettings,
        MeleeSettings melee,
        AnimationController animationController,
        PoseGraphSettings poseGraph,
        ReloadBones reloadBones,
        Map<String, List<AnimationCommand>> animationCommands,
        Map<String, List<ReloadPhase>> reloadPhases,
        Map<String, Map<String, List<AnimationCommand>>> reloadPhaseRules,
        FireAnimationSettings fireAnimation,
        ModuleTree moduleTree,
        ShellEffectSettings shellEffect,
        LinkEffectSettings linkEffect,
        MuzzleEffectSettings muzzleEffect,
        TracerEffectSettings tracerEffect,
        Map<String, TransparentNodeSettings> transparentNodes,
        GunBoneVisibility gunBoneVisibility,
        AnimationVisibility animationVisibility,
        Map<String, String> charmCollisionStates,
        Map<String, String> ammoSlotStates,
        PerRoundReloadSettings perRoundReload,
        PerRoundReloadSettings cycleAction,
    String creativeCategory, int creativeSort, boolean creativeHidden, TransformationSettings transformation, EnergyEffects energyEffects
) {

    // Validation failures here throw IllegalArgumentException, so one bad resource aborts this
    // call rather than yielding a partial definition. Order matters. Skeleton is parsed before the
    // display parser that takes it, animation_fps and magazine_size are read before the reload
    // parser, mechanics comes before melee, and the coordinate check runs before construction.
    // Values that several parsers need are read once here, so every parser sees the same number.
    public static GunDefinition fromJson(JsonObject json) {
        String name = GunJsonValues.requiredString(json, "display_name");
        // A missing weapon_type becomes firearm. WeaponType.parse also treats a blank value as
        // firearm and accepts gun and melee_weapon as aliases, so only other spellings throw.
        WeaponType weaponType = WeaponType.parse(GunJsonValues.string(json, "weapon_type", "firearm"));
        List<FireMode> modes = GunMechanicsDefinitionParser.fireModes(json, "fire_modes");
        // The fire mode list stored on the record is never empty. A firearm without modes fails to
        // load, while a melee weapon falls back to a single SEMI entry.
        if (modes.isEmpty()) {
            if (weaponType == WeaponType.FIREARM)
                throw new IllegalArgumentException("fire_modes cannot be empty for a firearm");
            modes = List.of(FireMode.SEMI);
        }
        SkeletonSettings skeleton = GunVisualDefinitionParser.skeletonSettings(json);
        // animation_fps is read once and handed to the reload, animation and module parsers, so
        // all their frame-based timings are converted with the same rate.
        float animationFps = GunJsonValues.decimal(json, "animation_fps", 30.0F, 1.0F, 240.0F);
        // magazine_size is needed by the reload parser as well as stored on the record, so it is
        // read before reload parsing.
        int magazineSize = GunJsonValues.integer(json, "magazine_size", 30, 1, 1000);
        // The display parser receives the skeleton settings, which is why skeleton parsing has to
        // come first.
        GunDisplayDefinitionParser.Settings display = GunDisplayDefinitionParser.parse(json, skeleton);
        GunAmmoDefinitionParser.Settings ammo = GunAmmoDefinitionParser.parse(json);
        GunOpticsDefinitionParser.Settings optics = GunOpticsDefinitionParser.parse(json);
        GunReloadDefinitionParser.Settings reload = GunReloadDefinitionParser.parse(json, animationFps, magazineSize);
        GunAnimationMachineParser.Settings animationMachine = GunAnimationMachineParser.parse(json);
        GunAnimationDefinitionParser.Settings animation = GunAnimationDefinitionParser.parse(json, animationFps);
        // The coordinate system defaults to blender_gun. CoordinateSystem.parse trims and
        // lowercases the value, and any name other than the two known ones throws.
        CoordinateSystem coordinateSystem = CoordinateSystem.parse(
                GunJsonValues.string(json, "coordinate_system", "blender_gun"));
        // model_forward_axis defaults to x. The key name is passed along to AxisDirection.parse
        // together with the value.
        AxisDirection modelForwardAxis = AxisDirection.parse(
                GunJsonValues.string(json, "model_forward_axis", "x"), "model_forward_axis");
        // The coordinate system and forward axis are checked as a pair before the record is built,
        // so an invalid combination stops loading.
        GunVisualDefinitionParser.validateCoordinateAxes(coordinateSystem, modelForwardAxis);
        MechanicsSettings mechanics = GunMechanicsDefinitionParser.mechanicsSettings(json);
        // Melee settings are derived with the already parsed mechanics as input, so mechanics must
        // be parsed first.
        MeleeSettings melee = GunMechanicsDefinitionParser.meleeSettings(json, mechanics);
        // A melee-type weapon must have melee enabled and a combo stored under the action id melee
        // in the parsed combos map. Either gap throws, so later code can rely on that combo
        // existing for melee weapons.
        if (weaponType == WeaponType.MELEE) {
            if (!melee.enabled())
                throw new IllegalArgumentException("weapon_type melee requires melee.enabled=true");
            if (melee.combo("melee") == null)
                throw new IllegalArgumentException("weapon_type melee requires melee.combos.primary");
        }
        // Shot interval in game ticks (50 ms each), rounded up and at least one tick.
        int fireIntervalTicks = Math.max(1, (int) Math.ceil(mechanics.fireIntervalMs() / 50.0));
        // Arguments are positional and must follow the record component order exactly.
        // fireIntervalTicks fills both shotCooldownTicks and automaticIntervalTicks, and
        // fireIntervalMs fills both millisecond slots, so each pair always matches for JSON-loaded
        // guns. Example: 120 ms gives 2.4 ticks, rounded up to 3; 0 ms gives 0, lifted to 1.
        // burst_interval_ticks, by contrast, is read directly from JSON.
        return new GunDefinition(
                Component.literal(name),
                weaponType,
                GunJsonValues.integer(json, "model_data", 0, 0, Integer.MAX_VALUE),
                magazineSize,
                ammo.ammo(),
                GunJsonValues.decimal(json, "damage", 8.0F, 0.1F, 1000.0F),
                GunJsonValues.integer(json, "projectiles_per_shot", 1, 1, 64),
                GunJsonValues.decimal(json, "range", 96.0F, 1.0F, 512.0F),
                ammo.ballistics(),
                ammo.inaccuracy(),
                fireIntervalTicks,
                mechanics.fireIntervalMs(),
                GunJsonValues.integer(json, "burst_count", 3, 1, 20),
                GunJsonValues.integer(json, "burst_interval_ticks", 2, 1, 100),
                fireIntervalTicks,
                mechanics.fireIntervalMs(),
                mechanics.rpm(),
                mechanics,
                GunJsonValues.integer(json, "charge_min_ticks", 8, 1, 200),
                GunJsonValues.integer(json, "charge_max_ticks", 30, 1, 400),
                GunJsonValues.decimal(json, "charge_damage_bonus", 15.0F, 0.0F, 1000.0F),
                List.copyOf(modes),
                json.has("gltf_model") ? ResourceLocation.tryParse(json.get("gltf_model").getAsString()) : null,
                GunJsonValues.resourceList(json, "animation_sources"),
                GunJsonValues.resource(json, "texture"),
                GunJsonValues.resource(json, "normal"),
                GunJsonValues.resource(json, "specular"),
                GunJsonValues.resource(json, "roughness"),
                GunJsonValues.resource(json, "metallic"),
                GunJsonValues.resource(json, "emissive"),
                GunJsonValues.decimal(json, "specular_strength", 0.35F, 0.0F, 16.0F),
                GunJsonValues.decimal(json, "roughness_value", 0.55F, 0.02F, 1.0F),
                GunJsonValues.decimal(json, "metallic_value", 0.0F, 0.0F, 1.0F),
                GunJsonValues.decimal(json, "emissive_strength", 0.0F, 0.0F, 16.0F),
                GunJsonValues.resource(json, "icon_texture"),
                GunVisualDefinitionParser.hudWeaponIcon(json),
                GunEffectDefinitionParser.soundEventSettings(json),
                animationMachine.clips(),
                animationMachine.events(),
                animationMachine.pairedAimActions(),
                animationMachine.machine(),
                skeleton,
                optics.aimReference(),
                optics.cantedAim(),
                coordinateSystem,
                modelForwardAxis,
                GunJsonValues.decimal(json, "gltf_scale", 1.0F, 0.001F, 1000.0F),
                GunJsonValues.vector(json, "gltf_translation", new float[]{0.0F, 0.0F, 0.0F}),
                GunJsonValues.vector(json, "gltf_rotation", new float[]{0.0F, 0.0F, 0.0F}),
                display.firstPerson(),
                display.ground(),
                display.fixed(),
                display.modifyScreen(),
                display.sprinting(),
                display.thirdPerson(),
                display.offhandStowed(),
                GunJsonValues.booleanValue(json, "first_person_arms", false),
                GunVisualDefinitionParser.armSettings(json),
                GunVisualDefinitionParser.cameraSettings(json),
                GunVisualDefinitionParser.weaponSwaySettings(json),
                GunRecoilDefinitionParser.parse(json),
                melee,
                animation.controller(),
                animation.poseGraph(),
                reload.bones(),
                animation.commands(),
                reload.phases(),
                reload.phaseRules(),
                animation.fireAnimation(),
                GunModuleDefinitionParser.moduleTree(json, animationFps),
                GunEffectDefinitionParser.shellEffectSettings(json),
                GunEffectDefinitionParser.linkEffectSettings(json),
                GunEffectDefinitionParser.muzzleEffectSettings(json),
                GunEffectDefinitionParser.tracerEffectSettings(json),
                GunVisualDefinitionParser.transparentNodes(json),
                GunVisualDefinitionParser.gunBoneVisibility(json),
                GunVisualDefinitionParser.animationVisibility(json),
                GunModuleStateParser.parseCharmCollisionStates(json),
                GunModuleStateParser.parseAmmoSlotStates(json),
                reload.perRound(),
                reload.cycleAction(),
                GunJsonValues.string(json, "creative_category",
                        weaponType == WeaponType.MELEE ? "melee" : "assault_rifle"),
                GunJsonValues.integer(json, "creative_sort", 0, -1_000_000, 1_000_000),
                GunJsonValues.booleanValue(json, "creative_hidden", false),
                TransformationSettings.parse(json),
                EnergyEffects.parse(json));
    }

    // Energy-weapon extras read from the energy_fx object. parse stores 0 when impact_color is
    // absent, so 0 is what readers see for an unconfigured colour.
    public record EnergyEffects(int impactColor, boolean inspectSweep, HeatEffects heat) {
        /**
         * Two-argument form for callers without heat data; it plugs in HeatEffects.DISABLED.
         */
        public EnergyEffects(int impactColor, boolean inspectSweep) {
            this(impactColor, inspectSweep, HeatEffects.DISABLED);
        }
        static EnergyEffects parse(JsonObject root) {
            // Both energy_fx and its nested heat object are fetched through GunJsonValues.object,
            // and every value read from them here has a fallback.
            JsonObject fx = GunJsonValues.object(root, "energy_fx");
            Integer configuredColor = GunJsonValues.packedColorOrNull(fx, "impact_color");
            return new EnergyEffects(configuredColor == null ? 0 : configuredColor,
                    GunJsonValues.booleanValue(fx, "inspect_sweep", false),
                    HeatEffects.parse(GunJsonValues.object(fx, "heat")));
        }
    }

    // Heat tuning values plus a list of anchor names. The compact constructor stores the anchors
    // as an unmodifiable list, and parse limits them to eight distinct non-blank names.
    public record HeatEffects(boolean enabled, List<String> anchors, float perShot,
                              float coolPerSecond, float coldEmission, float hotEmission,
                              float sparkSize, float smokeSize, boolean redShift) {
        /**
         * Eight-argument form that leaves redShift false.
         */
        public HeatEffects(boolean enabled, List<String> anchors, float perShot,
                           float coolPerSecond, float coldEmission, float hotEmission,
                           float sparkSize, float smokeSize) {
            this(enabled, anchors, perShot, coolPerSecond, coldEmission, hotEmission,
                    sparkSize, smokeSize, false);
        }
        /**
         * Shared inactive instance with enabled false and no anchors. Its numbers equal the
         * fallbacks parse uses for an empty heat object.
         */
        public static final HeatEffects DISABLED = new HeatEffects(false, List.of(),
                0.09F, 0.12F, 1.0F, 2.4F, 0.002F, 0.018F);
        /**
         * List.copyOf rejects a null list or null entries and leaves the record holding an
         * unmodifiable list.
         */
        public HeatEffects { anchors = List.copyOf(anchors); }
        static HeatEffects parse(JsonObject json) {
            ArrayList<String> configuredAnchors = new ArrayList<>();
            if (json.has("anchors")) {
                for (JsonElement anchor : json.getAsJsonArray("anchors")) {
                    String value = anchor.getAsString();
                    // Blank names, repeats and anything past the eighth kept name are skipped
                    // without error. Example: ["a", "", "a", "b"] keeps ["a", "b"]. The linear
                    // contains scan stays cheap because the list never exceeds eight entries.
                    if (!value.isBlank() && !configuredAnchors.contains(value) && configuredAnchors.size() < 8)
                        configuredAnchors.add(value);
                }
            }
            // Heat stays off unless enabled is set explicitly, even when anchors are listed.
            return new HeatEffects(GunJsonValues.booleanValue(json, "enabled", false), configuredAnchors,
                    GunJsonValues.decimal(json, "per_shot", 0.09F, 0.001F, 1.0F),
                    GunJsonValues.decimal(json, "cool_per_second", 0.12F, 0.01F, 5.0F),
                    GunJsonValues.decimal(json, "cold_emission", 1.0F, 0.0F, 8.0F),
                    GunJsonValues.decimal(json, "hot_emission", 2.4F, 0.0F, 8.0F),
                    GunJsonValues.decimal(json, "spark_size", 0.002F, 0.0001F, 0.02F),
                    GunJsonValues.decimal(json, "smoke_size", 0.018F, 0.001F, 0.1F),
                    GunJsonValues.booleanValue(json, "red_shift", false));
        }
    }

    // Optional item transformation. target is a resource id and state a required non-blank name;
    // durationMs falls back to 1400 and displayRoot to tag_weapon.
    public record TransformationSettings(ResourceLocation target, String state, int durationMs, String displayRoot) {
        static TransformationSettings parse(JsonObject root) {
            // A gun without a transformation object gets null, so readers of transformation() must
            // handle null.
            if (!root.has("transformation")) return null;
            JsonObject json = root.getAsJsonObject("transformation");
            // ResourceLocation.parse throws on a malformed id, unlike the tryParse used for
            // gltf_model, so a bad target fails loading.
            ResourceLocation target = ResourceLocation.parse(GunJsonValues.requiredString(json, "target"));
            String state = GunJsonValues.requiredString(json, "state");
            // A whitespace-only state is rejected with its own message.
            if (state.isBlank()) throw new IllegalArgumentException("transformation.state cannot be blank");
            return new TransformationSettings(target, state,
                    GunJsonValues.integer(json, "duration_ms", 1400, 100, 10_000),
                    GunJsonValues.string(json, "display_root", "tag_weapon"));
        }
    }

    // Firing cadence plus per-action commit delays in milliseconds. The compact constructor turns
    // a null map into an empty one and otherwise makes an unmodifiable copy, which rejects null
    // keys or values.
    public record MechanicsSettings(int rpm, int fireIntervalMs, Map<String, Integer> actionCommitMs) {
        public MechanicsSettings {
            actionCommitMs = actionCommitMs == null ? Map.of() : Map.copyOf(actionCommitMs);
        }
        /**
         * Returns the configured delay for actionId, else the fallback, and never a value below
         * zero. Example: with {reload=350}, commitDelayMs("reload", 100) is 350 and
         * commitDelayMs("inspect", 100) is 100. commitDelayMs("inspect", -20) is 0, and a
         * configured negative is also lifted to 0.
         */
        public int commitDelayMs(String actionId, int fallback) {
            return Math.max(0, actionCommitMs.getOrDefault(actionId, Math.max(0, fallback)));
        }
    }

    // Maps a logical animation name to the clip name from the animation machine. Unmapped names
    // pass through unchanged, so a clip named like its logical action needs no entry.
    public String animationClip(String logicalName) {
        return animationClips.getOrDefault(logicalName, logicalName);
    }

    // Unlike animationClip there is no fallback: an animation without a configured event yields
    // null.
    public String animationEvent(String animationId) {
        return animationEvents.get(animationId);
    }

    // Per-context placement of the model, with optional refit camera and ammo preview settings.
    public record DisplayTransform(
            float[] translation, float[] rotation, float scale,
            String anchorNode, String cameraNode, boolean useCameraTransform,
            RefitCameraSettings previewCamera, RefitAmmoSettings ammoPreview) {
        /**
         * Fills the ammo preview with RefitAmmoSettings.DEFAULT.
         */
        public DisplayTransform(float[] translation, float[] rotation, float scale,
                String anchorNode, String cameraNode, boolean useCameraTransform,
                RefitCameraSettings previewCamera) {
            this(translation, rotation, scale, anchorNode, cameraNode, useCameraTransform,
                    previewCamera, RefitAmmoSettings.DEFAULT);
        }
        /**
         * Fills the preview camera with RefitCameraSettings.DEFAULT and then, through the
         * constructor above, the ammo preview default.
         */
        public DisplayTransform(float[] translation, float[] rotation, float scale,
                String anchorNode, String cameraNode, boolean useCameraTransform) {
            this(translation, rotation, scale, anchorNode, cameraNode, useCameraTransform,
                    RefitCameraSettings.DEFAULT);
        }
    }

    public record ThirdPersonPoseSettings(
            boolean enabled,
            float raiseSpeed,
            float lowerSpeed,
            int shootHoldTicks,
            float sprintLowerWeight,
            ThirdPersonArmPose rightArm,
            ThirdPersonArmPose leftArm,
            ThirdPersonGunPose gun
    ) {
    }

    public record OffhandStowedSettings(
            boolean enabled,
            float[] translation,
            float[] rotation,
            float modelRoll,
            float scale,
            float maxRenderDistance,
            boolean castShadow) {
    }

    public record ThirdPersonArmPose(
            float[] loweredRotation,
            float[] raisedRotation
    ) {
    }

    public record ThirdPersonGunPose(
            DisplayTransform lowered,
            DisplayTransform raised
    ) {
    }

    // Sound ids for each firing situation, plus remoteOverrides, which maps a sound id to a
    // replacement returned by remote. The fire and dryFire methods fall back toward the plain
    // variants when the specialised slots are null.
    public record SoundEventSettings(
            ResourceLocation fire,
            ResourceLocation fireAds,
            ResourceLocation fireAuto,
            ResourceLocation fireAutoAds,
            ResourceLocation fireLast,
            ResourceLocation fireLastAds,
            ResourceLocation fireInterrupt,
            ResourceLocation dryFire,
            ResourceLocation dryFireAds,
            Map<ResourceLocation, ResourceLocation> remoteOverrides
    ) {
        /**
         * Without remote overrides an empty map is supplied, so remote never looks up in null.
         */
        public SoundEventSettings(ResourceLocation fire, ResourceLocation fireAds,
                ResourceLocation fireAuto, ResourceLocation fireAutoAds, ResourceLocation fireLast,
                ResourceLocation fireLastAds, ResourceLocation fireInterrupt,
                ResourceLocation dryFire, ResourceLocation dryFireAds) {
            this(fire, fireAds, fireAuto, fireAutoAds, fireLast, fireLastAds, fireInterrupt,
                    dryFire, dryFireAds, Map.of());
        }
        /**
         * Leaves dryFireAds null, so dryFire(true) returns the plain dry-fire sound.
         */
        public SoundEventSettings(ResourceLocation fire, ResourceLocation fireAds,
                ResourceLocation fireAuto, ResourceLocation fireAutoAds, ResourceLocation fireLast,
                ResourceLocation fireLastAds, ResourceLocation fireInterrupt,
                ResourceLocation dryFire) {
            this(
                    fire, fireAds, fireAuto, fireAutoAds, fireLast, fireLastAds, fireInterrupt,
                    dryFire, null);
        }
        /**
         * Leaves both automatic sounds null, so automatic fire uses the normal fire or fireAds
         * choice.
         */
        public SoundEventSettings(ResourceLocation fire, ResourceLocation fireAds,
                ResourceLocation fireLast, ResourceLocation fireLastAds,
                ResourceLocation fireInterrupt, ResourceLocation dryFire) {
            this(
                    fire, fireAds, null, null, fireLast, fireLastAds, fireInterrupt,
                    dryFire, null);
        }
        /**
         * Same as the six-argument form but also leaves fireInterrupt null.
         */
        public SoundEventSettings(ResourceLocation fire, ResourceLocation fireAds,
                ResourceLocation fireLast, ResourceLocation fireLastAds, ResourceLocation dryFire) {
            this(
                    fire, fireAds, null, null, fireLast, fireLastAds, null, dryFire, null);
        }

        /**
         * Substitutes the mapped override for the given sound, or returns the sound itself when
         * none is mapped. A null input returns null without touching the map.
         */
        public ResourceLocation remote(ResourceLocation sound) {
            return sound == null ? null : remoteOverrides.getOrDefault(sound, sound);
        }
        /**
         * Aiming picks dryFireAds only when it is set; otherwise both cases play dryFire.
         */
        public ResourceLocation dryFire(boolean aiming) {
            return aiming && dryFireAds != null ? dryFireAds : dryFire;
        }

        /**
         * Shorthand for a non-automatic shot.
         */
        public ResourceLocation fire(boolean lastRound, boolean aiming) {
            return fire(lastRound, aiming, false);
        }
        /**
         * Priority is last round, then automatic, then normal. A last-round aimed shot with no
         * fireLastAds uses fireLast, or fire if that is null too, and never fireAds. An automatic
         * shot uses fireAutoAds when aiming and set, else fireAuto. If both are absent it drops
         * through to the normal rule: fireAds when aiming and set, else fire. Example: automatic
         * and aiming with only fire and fireAds set gives fireAds.
         */
        public ResourceLocation fire(boolean lastRound, boolean aiming, boolean automatic) {
            if (lastRound) {
                if (aiming && fireLastAds != null) return fireLastAds;
                return fireLast != null ? fireLast : fire;
            }
            if (automatic) {
                if (aiming && fireAutoAds != null) return fireAutoAds;
                if (fireAuto != null) return fireAuto;
            }
            return aiming && fireAds != null ? fireAds : fire;
        }
    }

    public record SkeletonSettings(
            String rootBone,
            String cameraBone,
            String muzzleBone,
            String brassBone,
            String shellBone,
            String leftHandBone,
            String rightHandBone
    ) {
    }

    public record AimReferenceSettings(
            boolean enabled,
            String alignNode,
            String focusNode
    ) {
    }

    public record CantedAimSettings(
            boolean enabled,
            String poseNode,
            String pivotNode,
            float[] translation,
            float[] rotation,
            float response,
            float damping,
            float fovMultiplier
    ) {
    }

    // Each constant carries the lowercase id that parse accepts for it.
    public enum CoordinateSystem {
        BLENDER_GUN("blender_gun"),
        BLENDER("blender");

        private final String id;
        CoordinateSystem(String id) { this.id = id; }
        public String id() { return id; }

        /**
         * Input is trimmed and lowercased, so " Blender " resolves to BLENDER. Null becomes an
         * empty string and is rejected with the same message as an unknown name.
         */
        static CoordinateSystem parse(String value) {
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            return switch (normalized) {
                case "blender_gun" -> BLENDER_GUN;
                case "blender" -> BLENDER;
                default -> throw new IllegalArgumentException(
                        "coordinate_system must be blender_gun or blender");
            };
        }
    }

    public record ShellEffectSettings(
            boolean enabled, boolean ejectOnFire, String anchorBone, float lifeSeconds,
            float[] velocity, float gravity, float front, float up,
            float upRandomDeg, float frontRandomDeg, float shellVelocity,
            float velocityRandom, float rotatePitchRandomOffset, float rotateYawRandomOffset,
            float rotateYawSpeed, float rotateYawSpeedRandom, float rotatePitchSpeed,
            float rotatePitchSpeedRandom
    ) {
    }

    public record LinkEffectSettings(
            ShellEffectSettings motion, AmmoDefinition.ModelSettings appearance,
            float[] translation, String sourceBone, String directionAnchorBone
    ) {
    }

    // Particle settings for muzzle flame and smoke, plus texture-based visual settings that are
    // never null after construction.
    public record MuzzleEffectSettings(
            boolean enabled,
            boolean flameEnabled,
            boolean smokeEnabled,
            int flameParticles,
            int smokeParticles,
            float flameSpeed,
            float smokeSpeed,
            float spread,
            float scale,
            float flameScale,
            float smokeScale,
            float flameAlpha,
            float smokeAlpha,
            MuzzleVisualSettings visual
    ) {
        /**
         * Thirteen-argument form that supplies the shared default visual settings.
         */
        public MuzzleEffectSettings(boolean enabled, boolean flameEnabled,
                boolean smokeEnabled, int flameParticles, int smokeParticles,
                float flameSpeed, float smokeSpeed, float spread,
                float scale, float flameScale, float smokeScale,
                float flameAlpha, float smokeAlpha) {
            this(enabled, flameEnabled, smokeEnabled, flameParticles, smokeParticles,
                    flameSpeed, smokeSpeed, spread, scale, flameScale, smokeScale,
                    flameAlpha, smokeAlpha, MuzzleVisualSettings.defaults());
        }

        /**
         * A null visual is replaced by the shared defaults. This covers both the shorter
         * constructor and direct canonical calls.
         */
        public MuzzleEffectSettings {
            visual = visual == null ? MuzzleVisualSettings.defaults() : visual;
        }

        /**
         * A flame counts as visible only when the effect is enabled, the flame flag is set, the
         * particle count is above 0 and alpha is above 0. Any zero or disabled value hides it.
         */
        public boolean hasVisibleFlame() {
            return enabled && flameEnabled && flameParticles > 0 && flameAlpha > 0.0F;
        }

        /**
         * Copy with new on/off flags. Every tuning value and the visual settings carry over
         * unchanged, so callers can mute parts of an effect without rebuilding its numbers.
         */
        public MuzzleEffectSettings withVisibility(
                boolean enabled, boolean flameEnabled, boolean smokeEnabled) {
            return new MuzzleEffectSettings(enabled, flameEnabled, smokeEnabled,
                    flameParticles, smokeParticles, flameSpeed, smokeSpeed, spread,
                    scale, flameScale, smokeScale, flameAlpha, smokeAlpha, visual);
        }
    }

    // Texture-sheet flame and smoke settings, each sheet given by columns, rows, frame count, fps
    // and a duration in milliseconds. flameLayers, flameLight and flameLod are never null after
    // construction.
    public record MuzzleVisualSettings(
            ResourceLocation flameFrontTexture,
            ResourceLocation flameSideTexture,
            int flameColumns,
            int flameRows,
            int flameFrames,
            float flameFps,
            int flameDurationMs,
            float flameFrontScale,
            float flameSideScale,
            ResourceLocation smokePuffTexture,
            int smokePuffColumns,
            int smokePuffRows,
            int smokePuffFrames,
            float smokePuffFps,
            int smokePuffDurationMs,
            ResourceLocation smokeSustainedTexture,
            int smokeSustainedColumns,
            int smokeSustainedRows,
            int smokeSustainedFrames,
            float smokeSustainedFps,
            int smokeSustainedDurationMs,
            float smokeDensityPerShot,
            float smokeMaxDensity,
            int smokeSustainedShots,
            float smokeRenderScale,
            int smokeMaxParticlesFirstPerson,
            float smokeDrag,
            float smokeBuoyancy,
            List<MuzzleFlashLayer> flameLayers,
            MuzzleFlashLight flameLight,
            MuzzleFlashLod flameLod) {
        /**
         * Shared default with no textures and no layers, using the default light and
         * level-of-detail settings. It is built through the canonical constructor like any other
         * instance.
         */
        private static final MuzzleVisualSettings DEFAULTS = new MuzzleVisualSettings(
                null, null, 4, 2, 8, 160.0F, 50, 1.0F, 1.0F,
                null, 4, 4, 16, 45.0F, 360, null, 8, 8, 64,
                75.0F, 820, 0.28F, 1.0F, 3, 3.5F, 8, 2.8F, 0.16F,
                List.of(), MuzzleFlashLight.defaults(), MuzzleFlashLod.defaults());

        /**
         * Form without layered flames. It supplies an empty layer list and the shared light and
         * level-of-detail defaults.
         */
        public MuzzleVisualSettings(
                ResourceLocation flameFrontTexture,
                ResourceLocation flameSideTexture,
                int flameColumns,
                int flameRows,
                int flameFrames,
                float flameFps,
                int flameDurationMs,
                float flameFrontScale,
                float flameSideScale,
                ResourceLocation smokePuffTexture,
                int smokePuffColumns,
                int smokePuffRows,
                int smokePuffFrames,
                float smokePuffFps,
                int smokePuffDurationMs,
                ResourceLocation smokeSustainedTexture,
                int smokeSustainedColumns,
                int smokeSustainedRows,
                int smokeSustainedFrames,
                float smokeSustainedFps,
                int smokeSustainedDurationMs,
                float smokeDensityPerShot,
                float smokeMaxDensity,
                int smokeSustainedShots,
                float smokeRenderScale,
                int smokeMaxParticlesFirstPerson,
                float smokeDrag,
                float smokeBuoyancy) {
            this(flameFrontTexture, flameSideTexture, flameColumns, flameRows,
                    flameFrames, flameFps, flameDurationMs, flameFrontScale,
                    flameSideScale, smokePuffTexture, smokePuffColumns, smokePuffRows,
                    smokePuffFrames, smokePuffFps, smokePuffDurationMs,
                    smokeSustainedTexture, smokeSustainedColumns, smokeSustainedRows,
                    smokeSustainedFrames, smokeSustainedFps, smokeSustainedDurationMs,
                    smokeDensityPerShot, smokeMaxDensity, smokeSustainedShots,
                    smokeRenderScale, smokeMaxParticlesFirstPerson, smokeDrag,
                    smokeBuoyancy, List.of(), MuzzleFlashLight.defaults(), MuzzleFlashLod.defaults());
        }

        /**
         * Nulls become an empty list or the shared defaults, and a supplied layer list is copied.
         * The methods below can therefore iterate and dereference without checks.
         */
        public MuzzleVisualSettings {
            flameLayers = flameLayers == null ? List.of() : List.copyOf(flameLayers);
            flameLight = flameLight == null ? MuzzleFlashLight.defaults() : flameLight;
            flameLod = flameLod == null ? MuzzleFlashLod.defaults() : flameLod;
        }

        /**
         * Returns the single shared instance rather than building a new record on each call.
         */
        public static MuzzleVisualSettings defaults() {
            return DEFAULTS;
        }

        /**
         * True when either flame texture or at least one layer is configured, so the default
         * settings report false.
         */
        public boolean hasSequencedFlame() {
            return !flameLayers.isEmpty() || flameFrontTexture != null || flameSideTexture != null;
        }

        /**
         * Longest flame time in milliseconds: the base flameDurationMs or the latest layer end
         * (startMs + durationMs), whichever is larger. Example: base 50 with layers ending at
         * 20+60 and 0+40 gives 80.
         */
        public int maxFlameDurationMs() {
            int duration = flameDurationMs;
            for (MuzzleFlashLayer layer : flameLayers) {
                duration = Math.max(duration, layer.startMs() + layer.durationMs());
            }
            return duration;
        }

        /**
         * Stateful smoke depends only on a puff texture being set; a sustained smoke texture alone
         * does not enable it.
         */
        public boolean hasStatefulSmoke() {
            return smokePuffTexture != null;
        }
    }

    public enum MuzzleFlashLayerType {
        ENERGY_PULSE,
        AXIAL_CORE,
        RADIAL_SIDE,
        FRONT;

        /**
         * Names are trimmed and lowercased. Unknown names, and null, throw with the raw value in
         * the message.
         */
        static MuzzleFlashLayerType parse(String value) {
            String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            return switch (normalized) {
                case "energy_pulse" -> ENERGY_PULSE;
                case "axial_core" -> AXIAL_CORE;
                case "radial_side" -> RADIAL_SIDE;
                case "front" -> FRONT;
                default -> throw new IllegalArgumentException(
                        "unknown muzzle flash layer type " + value);
            };
        }
    }

    // One timed layer of a muzzle flash. The compact constructor keeps planes, chance and lodTier
    // in range and gives a missing name or type a default.
    public record MuzzleFlashLayer(
            String name,
            MuzzleFlashLayerType type,
            ResourceLocation texture,
            int columns,
            int rows,
            int frames,
            float fps,
            int startMs,
            int durationMs,
            float width,
            float length,
            float offset,
            int planes,
            boolean randomRoll,
            boolean frameBlend,
            boolean randomFrame,
            float chance,
            float alpha,
            int lodTier,
            int color) {

        /**
         * Nineteen-argument form that fills color with the packed constant passed here.
         */
        public MuzzleFlashLayer(
                String name, MuzzleFlashLayerType type, ResourceLocation texture,
                int columns, int rows, int frames, float fps, int startMs,
                int durationMs, float width, float length, float offset, int planes,
                boolean randomRoll, boolean frameBlend, boolean randomFrame,
                float chance, float alpha, int lodTier) {
            this(name, type, texture, columns, rows, frames, fps, startMs, durationMs,
                    width, length, offset, planes, randomRoll, frameBlend, randomFrame,
                    chance, alpha, lodTier, 0xFFFFFFFF);
        }

        /**
         * Example: planes 0 becomes 1, planes 9 becomes 6, chance 1.5 becomes 1 and lodTier 3
         * becomes 2. A null type becomes FRONT and a null name an empty string.
         */
        public MuzzleFlashLayer {
            name = name == null ? "" : name;
            type = type == null ? MuzzleFlashLayerType.FRONT : type;
            planes = Math.clamp(planes, 1, 6);
            chance = Math.clamp(chance, 0.0F, 1.0F);
            lodTier = Math.clamp(lodTier, 0, 2);
        }
    }

    // Light pulse settings for a flash; the shared default is intensity 2.5, radius 4.5 and 100
    // ms.
    public record MuzzleFlashLight(
            float intensity, float radius, int durationMs) {
        private static final MuzzleFlashLight DEFAULTS = new MuzzleFlashLight(2.5F, 4.5F, 100);

        public static MuzzleFlashLight defaults() {
            return DEFAULTS;
        }
    }

    // Three distance thresholds; the shared default is 12, 32 and 64.
    public record MuzzleFlashLod(
            float fullDistance,
            float mediumDistance,
            float maxDistance) {
        private static final MuzzleFlashLod DEFAULTS = new MuzzleFlashLod(12.0F, 32.0F, 64.0F);

        public static MuzzleFlashLod defaults() {
            return DEFAULTS;
        }
    }

    // colorOverride is a boxed Integer, so it may be null.
    public record TracerEffectSettings(
            boolean enabled,
            float sizeMultiplier,
            float lengthMultiplier,
            Integer colorOverride
    ) {
    }

    public record TransparentNodeSettings(
            float alpha,
            boolean depthWrite,
            boolean depthTest,
            boolean doubleSided,
            ResourceLocation texture,
            ResourceLocation emissive,
            float emissiveStrength
    ) {
        /**
         * Four-argument form with no texture or emissive map and zero emissive strength.
         */
        public TransparentNodeSettings(float alpha, boolean depthWrite,
                                        boolean depthTest, boolean doubleSided) {
            this(alpha, depthWrite, depthTest, doubleSided, null, null, 0.0F);
        }
    }

    public record GunBoneVisibility(
            boolean enabled,
            Map<String, GunBoneSlotVisibility> slotRules
    ) {
    }

    public record GunBoneSlotVisibility(
            List<String> emptyShow,
            List<String> emptyHide,
            List<String> occupiedShow,
            List<String> occupiedHide
    ) {
    }

    public record ArmSettings(
            boolean enabled,
            ResourceLocation model,
            String leftHolderBone,
            String rightHolderBone,
            Map<String, ArmPose> poses
    ) {
    }

    public record ArmPose(
            String leftHolderBone,
            String rightHolderBone,
            String leftActionFollowBone,
            String rightActionFollowBone,
            float blendTicks
    ) {
    }

    public record CameraSettings(
            boolean enabled,
            float modelFov,
            float aimFovMultiplier,
            float aimSensitivityMultiplier,
            float aimTransitionSpeed,
            float cameraPositionScale,
            float cameraPositionMax
    ) {
    }

    // Hip and aim sway profiles; profile blends between them by aiming progress.
    public record WeaponSwaySettings(
            boolean enabled,
            WeaponSwayProfile hip,
            WeaponSwayProfile ads
    ) {
        /**
         * aimingProgress is clamped to 0..1 and passed through smoothstep (3t² − 2t³) before the
         * per-field linear blend, so the change eases in and out. Example: 0.25 gives 0.25·0.25·(3
         * − 0.5) = 0.15625, 0.5 stays 0.5 and 1 gives the ads values. Unlike
         * RecoilSettings.profile, a new record is built even at the ends.
         */
        public WeaponSwayProfile profile(float aimingProgress) {
            float amount = Math.clamp(aimingProgress, 0.0F, 1.0F);
            amount = amount * amount * (3.0F - 2.0F * amount);
            return WeaponSwayProfile.lerp(hip, ads, amount);
        }
    }

    public record WeaponSwayProfile(
            float inputGain,
            float deadzoneDegrees,
            float maxAngleDegrees,
            float stiffness,
            float damping,
            float edgeDamping,
            float locationGain,
            float rollGain
    ) {
        /**
         * Linear per-field interpolation. progress is clamped again, so values outside 0..1 cannot
         * extrapolate past either profile.
         */
        public static WeaponSwayProfile lerp(
                WeaponSwayProfile from,
                WeaponSwayProfile to,
                float progress
        ) {
            float amount = Math.clamp(progress, 0.0F, 1.0F);
            return new WeaponSwayProfile(
                    mix(from.inputGain, to.inputGain, amount),
                    mix(from.deadzoneDegrees, to.deadzoneDegrees, amount),
                    mix(from.maxAngleDegrees, to.maxAngleDegrees, amount),
                    mix(from.stiffness, to.stiffness, amount),
                    mix(from.damping, to.damping, amount),
                    mix(from.edgeDamping, to.edgeDamping, amount),
                    mix(from.locationGain, to.locationGain, amount),
                    mix(from.rollGain, to.rollGain, amount)
            );
        }

        private static float mix(float from, float to, float amount) {
            return from + (to - from) * amount;
        }
    }

    // Recoil tuning for hip fire and aiming. blendStart and blendEnd set the window of aiming
    // progress over which one profile turns into the other.
    public record RecoilSettings(
            boolean enabled,
            boolean autoRecovery,
            float blendStart,
            float blendEnd,
            String blendCurve,
            int recoveryDelayMs,
            int recoveryDurationMs,
            RecoilProfile hip,
            RecoilProfile ads
    ) {
        /**
         * Maps aiming progress into the blendStart..blendEnd window, clamps the result to 0..1,
         * then applies smoothstep unless blendCurve is exactly linear. Any other curve name,
         * including null, gets smoothstep. Example: start 0.2, end 0.8 and progress 0.35 give
         * 0.25, then 0.15625 after smoothstep; progress 0.1 gives 0.
         */
        public float blend(float aimingProgress) {
            float value = Math.clamp(
                    (aimingProgress - blendStart) / (blendEnd - blendStart),
                    0.0F,
                    1.0F
            );
            return "linear".equals(blendCurve)
                    ? value
                    : value * value * (3.0F - 2.0F * value);
        }

        /**
         * At the ends the stored hip or ads profile is returned directly, without building a new
         * record; only intermediate amounts are interpolated.
         */
        public RecoilProfile profile(float aimingProgress) {
            float amount = blend(aimingProgress);
            if (amount <= 0.0F) return hip;
            if (amount >= 1.0F) return ads;
            return RecoilProfile.lerp(hip, ads, amount);
        }
    }

    public record RecoilProfile(
            float impulseZ,
            float leverArmY,
            float randomPitch,
            float randomYaw,
            float randomStart,
            float randomXChangeRate,
            float randomYChangeRate,
            float modelBack,
            float modelRotate,
            float rootTranslationScale,
            float springStiffness,
            float springDampingKick,
            float springDampingReturn,
            float cameraImpactScale,
            float cameraDirectImpulseScale,
            float cameraRandomScale,
            float cameraShakeRoll,
            float cameraShakeScale,
            float cameraControlSpeed,
            float heatRecovery,
            float stableShots,
            float defaultStable,
            float modelPitchDegrees,
            float sustainedVerticalFraction
    ) {
        /**
         * Applies the same clamped linear blend as WeaponSwayProfile.lerp to every recoil field.
         */
        public static RecoilProfile lerp(
                RecoilProfile from,
                RecoilProfile to,
                float progress
        ) {
            float value = Math.clamp(progress, 0.0F, 1.0F);
            return new RecoilProfile(
                    mix(from.impulseZ, to.impulseZ, value),
                    mix(from.leverArmY, to.leverArmY, value),
                    mix(from.randomPitch, to.randomPitch, value),
                    mix(from.randomYaw, to.randomYaw, value),
                    mix(from.randomStart, to.randomStart, value),
                    mix(from.randomXChangeRate, to.randomXChangeRate, value),
                    mix(from.randomYChangeRate, to.randomYChangeRate, value),
                    mix(from.modelBack, to.modelBack, value),
                    mix(from.modelRotate, to.modelRotate, value),
                    mix(from.rootTranslationScale, to.rootTranslationScale, value),
                    mix(from.springStiffness, to.springStiffness, value),
                    mix(from.springDampingKick, to.springDampingKick, value),
                    mix(from.springDampingReturn, to.springDampingReturn, value),
                    mix(from.cameraImpactScale, to.cameraImpactScale, value),
                    mix(from.cameraDirectImpulseScale, to.cameraDirectImpulseScale, value),
                    mix(from.cameraRandomScale, to.cameraRandomScale, value),
                    mix(from.cameraShakeRoll, to.cameraShakeRoll, value),
                    mix(from.cameraShakeScale, to.cameraShakeScale, value),
                    mix(from.cameraControlSpeed, to.cameraControlSpeed, value),
                    mix(from.heatRecovery, to.heatRecovery, value),
                    mix(from.stableShots, to.stableShots, value),
                    mix(from.defaultStable, to.defaultStable, value),
                    mix(from.modelPitchDegrees, to.modelPitchDegrees, value),
                    mix(from.sustainedVerticalFraction, to.sustainedVerticalFraction, value)
            );
        }

        private static float mix(float from, float to, float value) {
            return from + (to - from) * value;
        }
    }

    public record InaccuracySettings(float stand, float move, float sneak,
                                     float lie, float aim) {}

    // Projectile flight and damage settings. The compact constructor guarantees a bodyDamage value
    // and a non-empty damageCurve.
    public record BallisticSettings(
            float muzzleVelocity,
            float gravity,
            float drag,
            float waterDrag,
            float lifeSeconds,
            float hitboxInflation,
            float headshotMultiplier,
            float headshotHeightFraction,
            BodyDamageSettings bodyDamage,
            List<DamageCurvePoint> damageCurve,
            EntityPenetrationSettings penetration
    ) {
        /**
         * Missing body damage becomes chest 1.0, abdomen 0.9, arms 0.75 and legs 0.7. A null or
         * empty curve becomes one point at distance 0 with multiplier 1, so any lookup has at
         * least one point. A supplied curve is copied in the given order.
         */
        public BallisticSettings {
            bodyDamage = bodyDamage == null
                    ? new BodyDamageSettings(1.0F, 0.9F, 0.75F, 0.7F)
                    : bodyDamage;
            damageCurve = damageCurve == null || damageCurve.isEmpty()
                    ? List.of(new DamageCurvePoint(0.0F, 1.0F))
                    : List.copyOf(damageCurve);
        }
    }

    public record BodyDamageSettings(
            float chest, float abdomen, float arms, float legs) {}

    public record DamageCurvePoint(
            float distance,
            float multiplier,
            Map<String, Float> locationMultipliers
    ) {
        /**
         * Two-argument form with no per-location multipliers.
         */
        public DamageCurvePoint(float distance, float multiplier) {
            this(distance, multiplier, Map.of());
        }

        /**
         * Map.copyOf rejects a null map, so canonical callers must pass a map; the two-argument
         * form supplies an empty one.
         */
        public DamageCurvePoint {
            locationMultipliers = Map.copyOf(locationMultipliers);
        }
    }

    public record EntityPenetrationSettings(
            int maxEntityHits,
            float speedRetention,
            float damageRetention
    ) {}

    // Two weapon kinds; fromJson applies different fire mode and melee rules to each.
    public enum WeaponType {
        FIREARM,
        MELEE;

        /**
         * Input is trimmed and lowercased. Blank or null counts as firearm, gun and melee_weapon
         * are aliases, and anything else throws.
         */
        static WeaponType parse(String value) {
            return switch (value == null ? "" : value.trim().toLowerCase(Locale.ROOT)) {
                case "firearm", "gun", "" -> FIREARM;
                case "melee", "melee_weapon" -> MELEE;
                default -> throw new IllegalArgumentException(
                        "weapon_type must be firearm or melee");
            };
        }
    }

    // Base melee numbers plus combos keyed by action id.
    public record MeleeSettings(boolean enabled, float damage, float range, float angle, float knockback,
                                float impactTime, float chainOpenTime, float duration,
                                Map<String, MeleeCombo> combos) {
        /**
         * combos is never null: null becomes an empty map, otherwise an unmodifiable copy is
         * stored.
         */
        public MeleeSettings { combos = combos == null ? Map.of() : Map.copyOf(combos); }

        /**
         * Form without combos, so combo and attack always return null for it.
         */
        public MeleeSettings(boolean enabled, float damage, float range, float angle, float knockback,
                             float impactTime, float chainOpenTime, float duration) {
            this(enabled, damage, range, angle, knockback, impactTime, chainOpenTime, duration, Map.of());
        }

        /**
         * Returns null when no combo is stored under actionId.
         */
        public MeleeCombo combo(String actionId) { return combos.get(actionId); }

        /**
         * Resolves in two steps: the combo for the action, then the first attack in it whose
         * animation name equals the given one. Returns null when either step finds nothing.
         */
        public MeleeAttack attack(String actionId, String animation) {
            MeleeCombo combo = combo(actionId);
            return combo == null ? null : combo.attack(animation);
        }
    }

    public record MeleeCombo(String mode, long resetMs, List<MeleeAttack> attacks) {
        /**
         * mode defaults to ordered, a negative resetMs becomes 0, and the attack list is never
         * null.
         */
        public MeleeCombo {
            mode = mode == null ? "ordered" : mode;
            resetMs = Math.max(0L, resetMs);
            attacks = attacks == null ? List.of() : List.copyOf(attacks);
        }

        /**
         * Linear search returning the first attack with an equal animation name. With duplicate
         * names, later entries are never returned, and a null animation returns null.
         */
        public MeleeAttack attack(String animation) {
            if (animation == null) return null;
            return attacks.stream().filter(value -> animation.equals(value.animation()))
                    .findFirst().orElse(null);
        }
    }

    /** Timing and combat profile for one authored animation variant. */
    public record MeleeAttack(String animation, float duration, float impactTime, float chainOpenTime,
                              float damageMultiplier, float rangeMultiplier, float angleMultiplier,
                              float knockbackMultiplier) {}

    // Same weapon-type test that fromJson uses for its melee rules.
    public boolean isMeleeWeapon() { return weaponType == WeaponType.MELEE; }

    public record AnimationController(
            Map<String, AnimationChannel> channels
    ) {
        /**
         * Returns null for a state without a channel.
         */
        public AnimationChannel channel(String state) {
            return channels.get(state);
        }
    }

    public record PoseGraphSettings(
            String baseClip,
            String defaultBlend,
            Map<String, PoseGraphLayer> layers
    ) {
    }

    // One pose graph layer: its channel or channels, blend mode, priority, bone masks, state
    // conditions and a weight that depends on action progress.
    public record PoseGraphLayer(
            String channel,
            List<String> channels,
            String blend,
            int priority,
            boolean enabled,
            List<String> boneMask,
            List<String> excludeBoneMask,
            Map<String, String> conditions,
            int[] actionProgressWeight,
            String weightCurve
    ) {
        /**
         * Form without weightCurve; it uses smoothstep.
         */
        public PoseGraphLayer(
                String channel,
                List<String> channels,
                String blend,
                int priority,
                boolean enabled,
                List<String> boneMask,
                List<String> excludeBoneMask,
                Map<String, String> conditions,
                int[] actionProgressWeight
        ) {
            this(channel, channels, blend, priority, enabled, boneMask,
                    excludeBoneMask, conditions, actionProgressWeight, "smoothstep");
        }

        /**
         * Exclusions are checked first, so an excluded bone stays unaffected even when the include
         * mask also matches it. An empty include mask then means every remaining bone is affected.
         * Example: boneMask [arm] with exclude [arm_l] affects arm_r but not arm_l_hand. A null or
         * blank bone name is never affected.
         */
        public boolean affects(String boneName) {
            if (boneName == null || boneName.isBlank()) return false;
            for (String excluded : excludeBoneMask) {
                if (matchesMask(boneName, excluded)) return false;
            }
            if (boneMask.isEmpty()) return true;
            for (String included : boneMask) {
                if (matchesMask(boneName, included)) return true;
            }
            return false;
        }

        /**
         * Prefix match. Null or blank masks match nothing, so a blank entry in either list neither
         * includes nor excludes every bone.
         */
        private static boolean matchesMask(String boneName, String mask) {
            return mask != null && !mask.isBlank()
                    && (boneName.equals(mask) || boneName.startsWith(mask));
        }

        /**
         * Every condition must hold; an empty condition map always matches. Keys missing from
         * states read as null.
         */
        public boolean matches(Map<String, String> states) {
            for (var condition : conditions.entrySet()) {
                if (!matchesCondition(states.get(condition.getKey()), condition.getValue()))
                    return false;
            }
            return true;
        }

        /**
         * Condition syntax: null expects the key absent; * expects a non-blank value; ! expects
         * absent or blank; !x expects a value that is present and differs from x; anything else
         * needs an exact match. Example: ammo=!empty matches ammo=full but fails for ammo=empty
         * and when ammo is missing.
         */
        private static boolean matchesCondition(String actual, String expected) {
            if (expected == null) return actual == null;
            if ("*".equals(expected)) return actual != null && !actual.isBlank();
            if ("!".equals(expected)) return actual == null || actual.isBlank();
            if (expected.startsWith("!") && expected.length() > 1)
                return actual != null && !actual.equals(expected.substring(1));
            return expected.equals(actual);
        }

        /**
         * Weight from four points (start, fullStart, fullEnd, end) on a 0..1000 scale. It is 0
         * outside the points, 1 on the plateau, and the named curve applied to a linear ramp on
         * either side. Each point is clamped to at least the one before, so the points never
         * decrease. With no array or fewer than four entries the layer always weighs 1.
         */
        public float actionProgressWeight(int actionProgress) {
            if (actionProgressWeight == null || actionProgressWeight.length < 4) return 1.0F;
            int start = Math.clamp(actionProgressWeight[0], 0, 1000);
            int fullStart = Math.clamp(actionProgressWeight[1], start, 1000);
            int fullEnd = Math.clamp(actionProgressWeight[2], fullStart, 1000);
            int end = Math.clamp(actionProgressWeight[3], fullEnd, 1000);
            int progress = Math.clamp(actionProgress, 0, 1000);
            // Example with points 100, 300, 700, 900: progress 50 or 950 gives 0 and 500 gives 1.
            // Progress 200 gives the curve at (200 − 100) / 200 = 0.5, and 800 gives the curve at
            // (900 − 800) / 200 = 0.5.
            if (progress < start || progress > end) return 0.0F;
            if (progress >= fullStart && progress <= fullEnd) return 1.0F;
            if (progress < fullStart) {
                // A zero-width ramp skips the division and uses full weight.
                float value = fullStart == start ? 1.0F
                        : (progress - start) / (float)(fullStart - start);
                // The layer's weightCurve name is resolved through PoseWeightCurve.require, with
                // the channel name in the context text.
                return PoseWeightCurve.require(weightCurve,
                        "pose_graph layer " + channel).apply(value);
            }
            float value = end == fullEnd ? 1.0F
                    : (end - progress) / (float)(end - fullEnd);
            return PoseWeightCurve.require(weightCurve,
                    "pose_graph layer " + channel).apply(value);
        }
    }

    // One animation state: its clip, timing, looping, bone mask, state conditions, follow bones
    // and recoil arm mode.
    public record AnimationChannel(
            String clip,
            String layer,
            float fadeIn,
            float fadeOut,
            boolean loop,
            java.util.List<String> boneMask,
            boolean lockFire,
            float duration,
            float speed,
            boolean keepLastFrame,
            float sampleTime,
            Map<String, String> stateConditions,
            boolean suppressAimAdditive,
            boolean suppressEmptyAdditive,
            float clipStartTime,
            float clipEndTime,
            String nextState,
            String blend,
            String followSourceBone,
            java.util.List<String> followTargetBones,
            boolean preserveAmmoPose,
            String recoilArmMode
    ) {
        /**
         * recoilArmMode defaults to auto and must be auto, follow or authored; any other value
         * throws while the channel is built.
         */
        public AnimationChannel {
            recoilArmMode = recoilArmMode == null ? "auto" : recoilArmMode;
            if (!java.util.List.of("auto", "follow", "authored").contains(recoilArmMode))
                throw new IllegalArgumentException(
                        "recoil_arm_mode must be auto, follow, or authored");
        }

        /**
         * Form without recoilArmMode; it uses auto.
         */
        public AnimationChannel(
                String clip,
                String layer,
                float fadeIn,
                float fadeOut,
                boolean loop,
                java.util.List<String> boneMask,
                boolean lockFire,
                float duration,
                float speed,
                boolean keepLastFrame,
                float sampleTime,
                Map<String, String> stateConditions,
                boolean suppressAimAdditive,
                boolean suppressEmptyAdditive,
                float clipStartTime,
                float clipEndTime,
                String nextState,
                String blend,
                String followSourceBone,
                java.util.List<String> followTargetBones,
                boolean preserveAmmoPose
        ) {
            this(clip, layer, fadeIn, fadeOut, loop, boneMask, lockFire,
                    duration, speed, keepLastFrame, sampleTime, stateConditions,
                    suppressAimAdditive, suppressEmptyAdditive, clipStartTime, clipEndTime, nextState,
                    blend, followSourceBone, followTargetBones, preserveAmmoPose, "auto");
        }

        /**
         * Form without preserveAmmoPose; it uses false.
         */
        public AnimationChannel(
                String clip,
                String layer,
                float fadeIn,
                float fadeOut,
                boolean loop,
                java.util.List<String> boneMask,
                boolean lockFire,
                float duration,
                float speed,
                boolean keepLastFrame,
                float sampleTime,
                Map<String, String> stateConditions,
                boolean suppressAimAdditive,
                boolean suppressEmptyAdditive,
                float clipStartTime,
                float clipEndTime,
                String nextState,
                String blend,
                String followSourceBone,
                java.util.List<String> followTargetBones
        ) {
            this(clip, layer, fadeIn, fadeOut, loop, boneMask, lockFire,
                    duration, speed, keepLastFrame, sampleTime, stateConditions,
                    suppressAimAdditive, suppressEmptyAdditive, clipStartTime, clipEndTime, nextState,
                    blend, followSourceBone, followTargetBones, false);
        }

        /**
         * Shortest form. It uses a clip range of 0.0 to -1.0, an empty next state, an empty blend
         * and follow bone, and no follow targets.
         */
        public AnimationChannel(
                String clip,
                String layer,
                float fadeIn,
                float fadeOut,
                boolean loop,
                java.util.List<String> boneMask,
                boolean lockFire,
                float duration,
                float speed,
                boolean keepLastFrame,
                float sampleTime,
                Map<String, String> stateConditions,
                boolean suppressAimAdditive,
                boolean suppressEmptyAdditive
        ) {
            this(clip, layer, fadeIn, fadeOut, loop, boneMask, lockFire,
                    duration, speed, keepLastFrame, sampleTime, stateConditions,
                    suppressAimAdditive, suppressEmptyAdditive, 0.0F, -1.0F, "", "", "", java.util.List.of());
        }

        /**
         * Form without follow settings: empty source bone and no target bones.
         */
        public AnimationChannel(
                String clip,
                String layer,
                float fadeIn,
                float fadeOut,
                boolean loop,
                java.util.List<String> boneMask,
                boolean lockFire,
                float duration,
                float speed,
                boolean keepLastFrame,
                float sampleTime,
                Map<String, String> stateConditions,
                boolean suppressAimAdditive,
                boolean suppressEmptyAdditive,
                float clipStartTime,
                float clipEndTime,
                String nextState,
                String blend
        ) {
            this(clip, layer, fadeIn, fadeOut, loop, boneMask, lockFire,
                    duration, speed, keepLastFrame, sampleTime, stateConditions,
                    suppressAimAdditive, suppressEmptyAdditive, clipStartTime, clipEndTime, nextState,
                    blend, "", java.util.List.of());
        }

        /**
         * Prefix match over boneMask; an empty mask means every bone. Unlike
         * PoseGraphLayer.affects there are no exclusions and no blank-name checks.
         */
        public boolean affects(String boneName) {
            if (boneMask.isEmpty()) return true;
            for (String prefix : boneMask) {
                if (boneName.equals(prefix) || boneName.startsWith(prefix)) return true;
            }
            return false;
        }

        /**
         * Conditions need exact equality with the state value, and a missing key never matches.
         * There is no wildcard or negation syntax here, unlike PoseGraphLayer.matches.
         */
        public boolean matches(Map<String, String> states) {
            for (var condition : stateConditions.entrySet()) {
                if (!condition.getValue().equals(states.get(condition.getKey()))) return false;
            }
            return true;
        }
    }

    public record AnimationCommand(
            float time,
            String type,
            List<String> args,
            String bone,
            ResourceLocation sound,
            String leftHolderBone,
            String rightHolderBone,
            float blendTicks,
            float duration,
            String raw
    ) {
    }

    public record ReloadBones(
            String magazineInGun,
            String magazineHandOld,
            String magazineHandNew
    ) {
    }

    public record ReloadPhase(
            String name,
            float time
    ) {}


    /** Complete authored cycle-action timeline; cock and reload actions share this runtime. */
    public record PerRoundReloadSettings(boolean enabled, int tubeCapacity, int chamberCapacity,
                                         Map<String, String> clips, Map<String, Integer> frameLengths,
                                         float animationFps, int rechamberDelayMs, int insertSoundFrame,
                                         int insertCommitFrame, int startCommitFrame,
                                         int emptyChamberStartCommitFrame, int emptyStartCommitFrame,
                                         int rechamberEjectFrame, int rechamberCommitFrame,
                                         int insertCommitMs, int startCommitMs,
                                         int emptyChamberStartCommitMs, int emptyStartCommitMs,
                                         int rechamberEjectMs, int rechamberCommitMs,
                                         String shellPoseClip) {
        public static final List<String> REQUIRED_CLIPS = List.of(
                "start", "insert", "end", "end_rechamber",
                "empty_chamber_start", "empty_start", "empty_chamber_end", "rechamber");

        /**
         * Maps become unmodifiable copies or empty maps, and a null shell pose clip becomes empty.
         * fps is held at 1 or more so the millisecond conversions below never divide by zero.
         */
        public PerRoundReloadSettings {
            clips = clips == null ? Map.of() : Map.copyOf(clips);
            frameLengths = frameLengths == null ? Map.of() : Map.copyOf(frameLengths);
            animationFps = Math.max(1.0F, animationFps);
            shellPoseClip = shellPoseClip == null ? "" : shellPoseClip;
        }

        /**
         * Inactive settings with no clips, zero capacities and timings, and 30 fps.
         */
        public static PerRoundReloadSettings disabled() {
            return new PerRoundReloadSettings(false, 0, 0, Map.of(), Map.of(), 30.0F,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, "");
        }

        /**
         * Only the four start and insert phases have commit frames; any other phase, including
         * null, returns -1. Example: commitFrame("insert") returns insertCommitFrame and
         * commitFrame("end") returns -1.
         */
        public int commitFrame(String phase) {
            return switch (phase == null ? "" : phase) {
                case "start" -> startCommitFrame;
                case "insert" -> insertCommitFrame;
                case "empty_chamber_start" -> emptyChamberStartCommitFrame;
                case "empty_start" -> emptyStartCommitFrame;
                default -> -1;
            };
        }

        /**
         * Millisecond counterpart of commitFrame, with the same four phases and -1 for the rest.
         */
        public long commitDelayMs(String phase) {
            return switch (phase == null ? "" : phase) {
                case "start" -> startCommitMs;
                case "insert" -> insertCommitMs;
                case "empty_chamber_start" -> emptyChamberStartCommitMs;
                case "empty_start" -> emptyStartCommitMs;
                default -> -1L;
            };
        }

        /**
         * Configured clip for the phase, or the phase name itself when none is mapped.
         */
        public String clip(String phase) {
            return clips.getOrDefault(phase, phase == null ? "" : phase);
        }

        /**
         * Frame count for a phase, defaulting to 1 and never below 1.
         */
        public int frameLength(String phase) {
            return Math.max(1, frameLengths.getOrDefault(phase, 1));
        }

        /**
         * Duration from frames: frames × 1000 / fps, rounded, and at least 1 ms. Example: 15
         * frames at 30 fps gives 500 ms, and 1 frame at 240 fps gives 4.17, rounded to 4.
         */
        public long fallbackDurationMs(String phase) {
            return Math.max(1L, Math.round(frameLength(phase) * 1000.0F / animationFps));
        }

        /**
         * Offset of a frame in milliseconds, with negative frames treated as 0. Example: frame 12
         * at 30 fps gives 400 ms.
         */
        public long frameTimeMs(int frame) {
            return Math.max(0L, Math.round(Math.max(0, frame) * 1000.0F / animationFps));
        }
    }
    public record AnimationStateRule(
            String state,
            int priority,
            Map<String, String> conditions,
            float transition
    ) {
        /**
         * Null state and conditions become empty, and transition is clamped to 0..1.
         */
        public AnimationStateRule {
            state = state == null ? "" : state;
            conditions = conditions == null ? Map.of() : Map.copyOf(conditions);
            transition = Math.clamp(transition, 0.0F, 1.0F);
        }
    }

    public record AnimationMachine(
            int version,
            Map<String, AnimationMachineAction> actions,
            List<AnimationInterruptRule> interrupts
    ) {
        /**
         * Only version 2 is accepted; any other version throws. A null actions map or interrupts
         * list becomes empty, otherwise an unmodifiable copy is stored.
         */
        public AnimationMachine {
            if (version != 2)
                throw new IllegalArgumentException(
                        "Unsupported animation_machine version: " + version
                                + "; migrate the content pack to version 2");
            actions = actions == null ? Map.of() : Map.copyOf(actions);
            interrupts = interrupts == null ? List.of() : List.copyOf(interrupts);
        }
        /**
         * A valid version 2 machine with no actions or interrupts.
         */
        public static AnimationMachine empty() {
            return new AnimationMachine(2, Map.of(), List.of());
        }
        /**
         * A null or unknown id yields null.
         */
        public AnimationMachineAction action(String actionId) {
            return actionId == null ? null : actions.get(actionId);
        }
        /**
         * Variants for an action, or an empty list for an unknown action.
         */
        public List<AnimationStateRule> variants(String actionId) {
            AnimationMachineAction action = action(actionId);
            return action == null ? List.of() : action.variants();
        }
        /**
         * Resolves a state name in order: the action's state for this phase, then the action's
         * default state, then the fallback, then an empty string. Blank values count as missing at
         * each step. Example: with phaseStates {start=reload_start} and default reload, phase
         * start gives reload_start and phase end gives reload; an unknown action gives the
         * fallback.
         */
        public String phaseState(String actionId, String phase, String fallback) {
            AnimationMachineAction action = action(actionId);
            if (action == null) return fallback == null ? "" : fallback;
            String value = action.phaseStates().get(phase);
            if (value == null || value.isBlank()) value = action.defaultState();
            return value == null || value.isBlank() ? fallback == null ? "" : fallback : value;
        }
    }

    public record AnimationMachineAction(
            String type,
            boolean visual,
            String defaultState,
            Map<String, String> phaseStates,
            Map<String, String> statePhases,
            List<AnimationStateRule> variants,
            List<AnimationMachineSequence> sequences,
            List<AnimationMachineEvent> events,
            String preFireMode,
            int firstShotDelayMs) {
        /**
         * firstShotDelayMs must lie in -1..60000. This range check runs before any defaulting.
         */
        public AnimationMachineAction {
            if (firstShotDelayMs < -1 || firstShotDelayMs > 60_000)
                throw new IllegalArgumentException("first_shot_delay_ms must be -1..60000");
            // A missing preFireMode means presentation; only presentation, per_trigger and
            // per_shot are accepted.
            preFireMode = preFireMode == null ? "presentation" : preFireMode;
            if (!List.of("presentation", "per_trigger", "per_shot").contains(preFireMode))
                throw new IllegalArgumentException("Unsupported pre_fire_mode: " + preFireMode);
            // type defaults to finite, and the collections become unmodifiable or empty before the
            // gated-fire check reads sequences.
            type = type == null || type.isBlank() ? "finite" : type;
            defaultState = defaultState == null ? "" : defaultState;
            phaseStates = phaseStates == null ? Map.of() : Map.copyOf(phaseStates);
            statePhases = statePhases == null ? Map.of() : Map.copyOf(statePhases);
            variants = variants == null ? List.of() : List.copyOf(variants);
            sequences = sequences == null ? List.of() : List.copyOf(sequences);
            events = events == null ? List.of() : List.copyOf(events);
            // Any mode other than presentation gates fire behind a sequence. At least one sequence
            // must exist, and every sequence needs two or more steps: the first in state fire_pre
            // and the second carrying marker shot. Because a step's marker defaults to its state,
            // a second step in state shot with no marker passes.
            if (!"presentation".equals(preFireMode) && (sequences.isEmpty() || sequences.stream().anyMatch(sequence ->
                    sequence.steps().size() < 2
                            || !"fire_pre".equals(sequence.steps().getFirst().state())
                            || !"shot".equals(sequence.steps().get(1).marker()))))
                throw new IllegalArgumentException("Gated fire needs fire_pre followed by a shot-marked step");
        }
    }

    public record AnimationMachineSequence(
            int priority,
            Map<String, String> conditions,
            List<AnimationMachineStep> steps
    ) {
        /**
         * Null conditions and steps become empty; supplied values become unmodifiable copies.
         */
        public AnimationMachineSequence {
            conditions = conditions == null ? Map.of() : Map.copyOf(conditions);
            steps = steps == null ? List.of() : List.copyOf(steps);
        }
    }

    public record AnimationMachineStep(String state, String marker, String phase) {
        /**
         * Two-argument form that assigns the phase action.
         */
        public AnimationMachineStep(String state, String marker) { this(state, marker, "action"); }
        /**
         * A null state becomes empty. A missing or blank marker takes the state name, and a
         * missing or blank phase becomes action.
         */
        public AnimationMachineStep {
            state = state == null ? "" : state;
            marker = marker == null || marker.isBlank() ? state : marker;
            phase = phase == null || phase.isBlank() ? "action" : phase;
        }
    }

    public record AnimationMachineEvent(
            String type,
            String marker,
            int offsetMs,
            Map<String, String> conditions
    ) {
        /**
         * A null type becomes empty, a missing or blank marker becomes action, and negative
         * offsets become 0.
         */
        public AnimationMachineEvent {
            type = type == null ? "" : type;
            marker = marker == null || marker.isBlank() ? "action" : marker;
            offsetMs = Math.max(0, offsetMs);
            conditions = conditions == null ? Map.of() : Map.copyOf(conditions);
        }
    }

    public record AnimationInterruptRule(
            String active,
            String incoming,
            String decision,
            float minProgress,
            float maxProgress,
            List<String> phases,
            int priority,
            float transition,
            String reason) {
        /**
         * Blank or missing active and incoming names become the wildcard *, decision becomes
         * default, and reason is trimmed.
         */
        public AnimationInterruptRule {
            active = active == null || active.isBlank() ? "*" : active;
            incoming = incoming == null || incoming.isBlank() ? "*" : incoming;
            decision = decision == null || decision.isBlank() ? "default" : decision;
            minProgress = Math.clamp(minProgress, 0.0F, 1.0F);
            // maxProgress uses minProgress as its floor, so the window never inverts. Example: min
            // 0.8 and max 0.3 give a window of 0.8..0.8, and min -0.5 first becomes 0.
            maxProgress = Math.clamp(maxProgress, minProgress, 1.0F);
            phases = phases == null ? List.of() : List.copyOf(phases);
            transition = Math.clamp(transition, 0.0F, 1.0F);
            reason = reason == null ? "" : reason.trim();
        }
    }

    public record FireAnimationSettings(
            String mode,
            String clip,
            float fps,
            int preStartFrame,
            int preEndFrame,
            int fireStartFrame,
            int fireEndFrame,
            int postStartFrame,
            int postEndFrame,
            int fireFrame,
            float preEnd,
            float fireTime,
            float postStart
    ) {
        /**
         * mode is matched case-insensitively, and staged_clips and three_clip are treated alike.
         */
        public boolean stagedClips() {
            return "staged_clips".equalsIgnoreCase(mode)
                    || "three_clip".equalsIgnoreCase(mode);
        }
    }

    public record ModuleTree(Map<String, ModuleDefinition> modules) {
        /**
         * A tree with no modules counts as disabled.
         */
        public boolean enabled() {
            return !modules.isEmpty();
        }
    }

    public record AmmoSettings(
            ResourceLocation defaultAmmo,
            List<ResourceLocation> accepted,
            List<ResourceLocation> acceptedFamilies
    ) {
        /**
         * Both accepted lists are never null after construction; null becomes an empty list.
         */
        public AmmoSettings {
            accepted = accepted == null ? List.of() : List.copyOf(accepted);
            acceptedFamilies = acceptedFamilies == null ? List.of() : List.copyOf(acceptedFamilies);
        }

        /**
         * True when any ammo source is set: a default ammo id, or a non-empty accepted or
         * accepted-family list.
         */
        public boolean configured() {
            return defaultAmmo != null || !accepted.isEmpty() || !acceptedFamilies.isEmpty();
        }
    }

    public record ModuleDefinition(
            String id,
            String type,
            String slot,
            boolean defaultInstalled,
            boolean embedded,
            String displayName,
            String displayNameEn,
            ResourceLocation model,
            ResourceLocation texture,
            ResourceLocation normal,
            ResourceLocation specular,
            ResourceLocation emissive,
            float emissiveStrength,
            ResourceLocation iconTexture,
            ResourceLocation reticleTexture,
            Map<String, TransparentNodeSettings> transparentNodes,
            String anchorNode,
            List<String> dependsOn,
            List<String> conflictsWith,
            List<String> parentSlots,
            List<String> parentTypes,
            boolean exclusiveSlot,
            Map<String, String> states,
            ModuleTransform transform,
            ModulePropertyModifiers properties,
            Map<String, List<AnimationCommand>> eventActions,
            String creativeId,
            int creativeSort,
            boolean creativeHidden,
            OpticModes opticModes
    ) {
        /**
         * Shorter form with no emissive map and zero emissive strength. The creative id equals id,
         * sort is 0, the module is not hidden, and there are no optic modes.
         */
        public ModuleDefinition(
                String id,
                String type,
                String slot,
                boolean defaultInstalled,
                boolean embedded,
                String displayName,
                String displayNameEn,
                ResourceLocation model,
                ResourceLocation texture,
                ResourceLocation normal,
                ResourceLocation specular,
                ResourceLocation iconTexture,
                ResourceLocation reticleTexture,
                Map<String, TransparentNodeSettings> transparentNodes,
                String anchorNode,
                List<String> dependsOn,
                List<String> conflictsWith,
                List<String> parentSlots,
                List<String> parentTypes,
                boolean exclusiveSlot,
                Map<String, String> states,
                ModuleTransform transform,
                ModulePropertyModifiers properties,
                Map<String, List<AnimationCommand>> eventActions
        ) {
            this(id, type, slot, defaultInstalled, embedded, displayName, displayNameEn,
                    model, texture, normal, specular, null, 0.0F, iconTexture,
                    reticleTexture, transparentNodes, anchorNode, dependsOn, conflictsWith,
                    parentSlots, parentTypes, exclusiveSlot, states,
                    transform, properties, eventActions, id, 0, false, null);
        }
        /**
         * Same defaults as the shorter form, but with optic modes supplied.
         */
        public ModuleDefinition(
                String id,
                String type,
                String slot,
                boolean defaultInstalled,
                boolean embedded,
                String displayName,
                String displayNameEn,
                ResourceLocation model,
                ResourceLocation texture,
                ResourceLocation normal,
                ResourceLocation specular,
                ResourceLocation iconTexture,
                ResourceLocation reticleTexture,
                Map<String, TransparentNodeSettings> transparentNodes,
                String anchorNode,
                List<String> dependsOn,
                List<String> conflictsWith,
                List<String> parentSlots,
                List<String> parentTypes,
                boolean exclusiveSlot,
                Map<String, String> states,
                ModuleTransform transform,
                ModulePropertyModifiers properties,
                Map<String, List<AnimationCommand>> eventActions,
                OpticModes opticModes
        ) {
            this(id, type, slot, defaultInstalled, embedded, displayName, displayNameEn,
                    model, texture, normal, specular, null, 0.0F, iconTexture,
                    reticleTexture, transparentNodes, anchorNode, dependsOn, conflictsWith,
                    parentSlots, parentTypes, exclusiveSlot, states,
                    transform, properties, eventActions, id, 0, false, opticModes);
        }
        /**
         * Same emissive defaults, with explicit creative fields and no optic modes.
         */
        public ModuleDefinition(
                String id,
                String type,
                String slot,
                boolean defaultInstalled,
                boolean embedded,
                String displayName,
                String displayNameEn,
                ResourceLocation model,
                ResourceLocation texture,
                ResourceLocation normal,
                ResourceLocation specular,
                ResourceLocation iconTexture,
                ResourceLocation reticleTexture,
                Map<String, TransparentNodeSettings> transparentNodes,
                String anchorNode,
                List<String> dependsOn,
                List<String> conflictsWith,
                List<String> parentSlots,
                List<String> parentTypes,
                boolean exclusiveSlot,
                Map<String, String> states,
                ModuleTransform transform,
                ModulePropertyModifiers properties,
                Map<String, List<AnimationCommand>> eventActions,
                String creativeId,
                int creativeSort,
                boolean creativeHidden
        ) {
            this(id, type, slot, defaultInstalled, embedded, displayName, displayNameEn,
                    model, texture, normal, specular, null, 0.0F, iconTexture,
                    reticleTexture, transparentNodes, anchorNode, dependsOn, conflictsWith,
                    parentSlots, parentTypes, exclusiveSlot, states,
                    transform, properties, eventActions, creativeId, creativeSort,
                    creativeHidden, null);
        }
    }

    public enum OpticModeType {
        REFLEX,
        MAGNIFIED;

        /**
         * Case-insensitive match against the enum names after trimming. Null or unknown values
         * throw, naming the given path in the message.
         */
        static OpticModeType parse(String value, String path) {
            if (value != null) {
                for (OpticModeType type : values()) {
                    if (type.name().equalsIgnoreCase(value.trim())) return type;
                }
            }
            throw new IllegalArgumentException(path + " must be reflex or magnified");
        }
    }

    public enum OpticLayout {
        FLIP,
        STACKED;

        /**
         * Same matching rule as OpticModeType.parse.
         */
        static OpticLayout parse(String value, String path) {
            if (value != null) {
                for (OpticLayout layout : values()) {
                    if (layout.name().equalsIgnoreCase(value.trim())) return layout;
                }
            }
            throw new IllegalArgumentException(path + " must be flip or stacked");
        }
    }

    public record OpticModeDefinition(String id, OpticModeType type, float zoom,
                                      Map<String, String> states) {
        /**
         * Nulls become empty or REFLEX, and zoom is clamped to 1..64, so 0.5 becomes 1.
         */
        public OpticModeDefinition {
            id = id == null ? "" : id;
            type = type == null ? OpticModeType.REFLEX : type;
            zoom = Math.clamp(zoom, 1.0F, 64.0F);
            states = states == null ? Map.of() : Map.copyOf(states);
        }

        /**
         * Configured state under key, or the fallback when it is missing or blank.
         */
        public String state(String key, String fallback) {
            String configured = states.get(key);
            return configured == null || configured.isBlank() ? fallback : configured;
        }
    }

    public record OpticSwitchDefinition(OpticLayout layout, String flipBone, String flipAxis,
                                        float flipDegrees, float transitionSeconds,
                                        float fovTransitionSeconds, float viewTransitionSeconds,
                                        float opticalCommitWeight, String curve) {
        /**
         * Defaults are a FLIP layout, the +x axis and the ease_out_cubic curve. Degrees stay
         * within ±360, the three durations within 0.01..2 seconds and opticalCommitWeight within
         * 0.5..1, so a zero transition becomes 0.01.
         */
        public OpticSwitchDefinition {
            layout = layout == null ? OpticLayout.FLIP : layout;
            flipBone = flipBone == null ? "" : flipBone;
            flipAxis = flipAxis == null || flipAxis.isBlank() ? "+x" : flipAxis;
            flipDegrees = Math.clamp(flipDegrees, -360.0F, 360.0F);
            transitionSeconds = Math.clamp(transitionSeconds, 0.01F, 2.0F);
            fovTransitionSeconds = Math.clamp(fovTransitionSeconds, 0.01F, 2.0F);
            viewTransitionSeconds = Math.clamp(viewTransitionSeconds, 0.01F, 2.0F);
            opticalCommitWeight = Math.clamp(opticalCommitWeight, 0.5F, 1.0F);
            curve = curve == null || curve.isBlank() ? "ease_out_cubic" : curve;
        }
    }

    public record OpticModes(String defaultMode, OpticModeDefinition holo,
                             OpticModeDefinition scope, OpticSwitchDefinition switching) {
        /**
         * Explicit canonical constructor. defaultMode is normalised before the check, and all
         * three definitions must be present or construction throws.
         */
        public OpticModes(String defaultMode, OpticModeDefinition holo, OpticModeDefinition scope,
                          OpticSwitchDefinition switching) {
            // Only scope, in any case, selects scope; any other value, including null, becomes
            // holo.
            defaultMode = "scope".equalsIgnoreCase(defaultMode) ? "scope" : "holo";
            if (holo == null || scope == null || switching == null)
                throw new IllegalArgumentException("optic modes require holo, scope and switch definitions");
            this.defaultMode = defaultMode;
            this.holo = holo;
            this.scope = scope;
            this.switching = switching;
        }

        /**
         * Same rule as defaultMode: scope in any case returns the scope mode, and everything else
         * returns the holo mode.
         */
        public OpticModeDefinition mode(String id) {
            return "scope".equalsIgnoreCase(id) ? scope : holo;
        }
    }

    public record ModuleTransform(float[] translation, float[] rotation, float scale) {}

    public record ModulePropertyModifiers(
            Map<String, Float> set,
            Map<String, Float> add,
            Map<String, Float> multiply
    ) {
        /**
         * True when none of the set, add or multiply maps holds an entry.
         */
        public boolean empty() {
            return set.isEmpty() && add.isEmpty() && multiply.isEmpty();
        }
    }

    public record AnimationVisibility(
            boolean enabled,
            List<String> hideBonePrefixes,
            List<String> hideBones,
            List<String> firstPersonOnlyBones,
            float hideBoneMoveDistance,
            float hidePositionDistance,
            float maxTriangleEdge,
            float maxEdgeStretch,
            String ammoBonePrefix,
            int ammoBoneStartIndex,
            boolean rigidBoneRendering,
            boolean skipMixedBoneTriangles,
            boolean scaleHiddenBonesToZero
    ) {
        /**
         * A bone matches when it is listed by exact name or starts with any configured prefix;
         * null or blank names never match. Example: prefix ammo_ matches ammo_3.
         */
        public boolean matchesBone(String boneName) {
            if (boneName == null || boneName.isBlank()) return false;
            if (hideBones.contains(boneName)) return true;
            for (String prefix : hideBonePrefixes) {
                if (boneName.startsWith(prefix)) return true;
            }
            return false;
        }
    }

}
