/*
 * Client-side singleton that tracks the held gun from tick to tick, and that render code reads
 * every frame. Each tick call takes the stack and definition and re-reads the gun's properties and
 * sight data only when the identity or modify id changes, or while a hybrid sight is active. It
 * then moves three aim progress values toward their targets and adds or removes a movement-speed
 * modifier for aiming. Render and animation code push sampled camera, muzzle and first-person
 * poses in through the update methods, and readers get copies, or null or zero when nothing valid
 * has been sampled. Shot and jump timestamps drive the muzzle-flash pulse and the player dynamic
 * factor. clear resets all of it, while clearCameraSample drops only the sampled bone positions.
 */
package com.selrinia.gwo.client.camera;

import com.selrinia.gwo.client.animation.AimAnimationTimeline;
import com.selrinia.gwo.client.animation.GunAnimationHandler;
import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.client.runtime.GunStateStructuralGeneration;
import com.selrinia.gwo.client.sight.HybridSightAnimator;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.ContentWeaponItem;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunViews;
import com.selrinia.gwo.modular.HybridSightState;
import com.selrinia.gwo.modular.IGunView;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.modular.fire.IGwoFireMode;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class GunWeaponStatus {
    /**
     * Every caller shares this one instance, because the constructor is private.
     */
    public static final GunWeaponStatus INSTANCE = new GunWeaponStatus();
    /**
     * Key of the transient movement-speed modifier. The apply path checks for it so the modifier
     * is added only once, and the remove path removes it by this key.
     */
    private static final ResourceLocation ADS_SPEED_ID
            = ResourceLocation.fromNamespaceAndPath("gwo", "ads_speed_modifier");

    /**
     * These vectors are changed in place with set or zero, and the getters return new copies, so
     * callers never hold the internal instances.
     */
    private final Vector3f cameraLocalOffset = new Vector3f();
    private final Vector3f muzzleLocalPosition = new Vector3f();
    private final Vector3f muzzleFlashPosition = new Vector3f();
    private final Vector3f visualFirstPersonGunLocalPosition = new Vector3f();
    private final Vector3f visualFirstPersonMuzzleLocalPosition = new Vector3f();
    private final Vector3f visualFirstPersonMuzzleLocalDirection = new Vector3f();

    private ResourceLocation contentId;
    private ItemStack itemStack = ItemStack.EMPTY;
    private GunDefinition definition;
    private String cameraNode;
    private boolean cameraValid;
    private boolean muzzleFlashPositionValid;
    private boolean muzzleFlashLightingEnabled;
    /**
     * Defaults that hold until configureMuzzleFlashLighting replaces them.
     */
    private float muzzleFlashLightIntensity = 2.5F;
    private float muzzleFlashLightRadius = 4.5F;
    private float muzzleFlashLightDurationSeconds = 0.1F;
    private boolean visualFirstPersonGunPositionValid;
    private boolean visualFirstPersonMuzzlePositionValid;
    private boolean holdingGun;
    private boolean aiming;
    private boolean opticAiming;
    /**
     * Set when gameplay aiming is on without optic aiming. It is cleared only once gameplay aiming
     * has ended and RuntimeGunState reports canted aim as not visible, or by clearGunState.
     */
    private boolean cantedPoseLifecycle;
    private boolean preservedOpticAdsBase;
    private boolean programmaticOpticAdsDepth;
    /**
     * These progress values start at 0 and only move toward 0 or 1, so they stay in [0,1]. Each
     * last* field holds the previous tick's value for partial-tick interpolation.
     */
    private float aimingProgress;
    private float lastAimingProgress;
    private float opticAimProgress;
    private float lastOpticAimProgress;
    private float worldAimProgress;
    private float lastWorldAimProgress;
    /**
     * Recomputed only on the tick when gameplay aiming flips, so it keeps the ads_up or ads_down
     * speed for the whole transition.
     */
    private float worldAimStepPerTick = 1.0F;
    private float cameraPositionMax = 16.0F;
    private String identityId;
    /**
     * Compared with the stack's modify id each tick, so an edit to the same gun still re-reads its
     * properties and sight.
     */
    private int modifyId;
    private final GunStateStructuralGeneration poseStateGeneration
            = new GunStateStructuralGeneration();
    /**
     * "none", in any case, and blank both mean no sight to isUsingScope and to the resolve
     * methods.
     */
    private String activeSightId = "none";
    private String reticleNode = "";
    private float sightZoom = 1.0F;
    private float scopeRate = 1.0F;
    private boolean hybridSight;
    private String hybridSightKey = "";
    private float hybridFovTransitionSeconds = 0.24F;
    private float hybridViewTransitionSeconds = 0.20F;
    private float recoilControl = 1.0F;
    private float impulse = 1.0F;
    private float agility = 1.0F;
    private float stability = 1.0F;
    private float weight = 1.0F;
    /**
     * Optic input from the previous tick, used to detect its rising and falling edges.
     */
    private boolean lastRightButtonAiming;
    private float aimingTransitionTo;
    private float aimingStepPerTick = 1.0F;
    /**
     * A value of 0 means never. secondsFromLastShoot and secondsFromLastJump then report 999.
     */
    private long lastShootMs;
    private long lastJumpMs;
    private boolean lastOnGround = true;
    /**
     * Counted in 5 ms steps by fireDelayMs, so the default of 20 gives 100 ms.
     */
    private int fireDelaySteps = 20;
    private int fireCount;

    private GunWeaponStatus() {
    }

    /**
     * Records a sampled camera bone and marks it valid until clearCameraSample. The aimingProgress
     * argument does not change the stored progress.
     */
    public void updateCamera(ResourceLocation contentId, String cameraNode, Vector3f localOffset,
                             float aimingProgress, float cameraPositionMax) {
        this.contentId = contentId;
        this.cameraNode = cameraNode;
        this.cameraLocalOffset.set(localOffset);
        this.cameraPositionMax = cameraPositionMax;
        this.cameraValid = true;
    }

    /**
     * The single-flag form uses the same value for both optic and gameplay aiming.
     */
    public void tick(LocalPlayer player, ItemStack stack, GunDefinition definition,
                     boolean rightButtonAiming) {
        tick(player, stack, definition, rightButtonAiming, rightButtonAiming);
    }

    public void tick(LocalPlayer player, ItemStack stack, GunDefinition definition,
                     boolean opticAiming, boolean gameplayAiming) {
        tick(player, stack, definition, opticAiming, gameplayAiming, false);
    }

    /**
     * Main per-tick update. Interpolation in the getters relies on this being called once per
     * client tick.
     */
    public void tick(LocalPlayer player, ItemStack stack, GunDefinition definition,
                     boolean opticAiming, boolean gameplayAiming, boolean directCantedHandoff) {
        // The previous values are snapshotted before anything moves, so the partial-tick getters
        // blend from the last tick to this one.
        this.lastAimingProgress = this.aimingProgress;
        this.lastOpticAimProgress = this.opticAimProgress;
        this.lastWorldAimProgress = this.worldAimProgress;
        // Without a content weapon, a content id or a definition, all gun state resets and the
        // speed modifier is removed.
        if (player == null || !(stack.getItem() instanceof ContentWeaponItem)
            || GunData.contentId(stack) == null || definition == null) {
            clearGunState(player);
            return;
        }

        this.itemStack = stack;
        this.definition = definition;
        this.contentId = GunData.contentId(stack);
        this.holdingGun = true;
        // The step is picked only when aiming changes, from ads_up when starting and ads_down when
        // ending.
        if (this.aiming != gameplayAiming) {
            this.worldAimStepPerTick = aimTransitionStep(definition, gameplayAiming);
        }
        this.aiming = gameplayAiming;
        this.opticAiming = opticAiming;
        if (gameplayAiming && !opticAiming) this.cantedPoseLifecycle = true;
        // The fire delay is rederived every tick from rpm, shot cooldown and automatic interval.
        this.fireDelaySteps = IGwoFireMode.configuredDelaySteps(
            definition.rpm(),
            definition.shotCooldownMs(),
            definition.automaticIntervalMs()
        );

        // 跳跃状态检测
        if (this.lastOnGround && !player.onGround()) {
            // A jump is recorded on the tick the player goes from on ground to off ground.
            // lastOnGround is then updated, so staying airborne does not mark it again.
            this.markJump();
        }
        this.lastOnGround = player.onGround();

        // With no view, identity, modify id and properties come straight from GunData.
        IGunView view = GunViews.view(stack);
        var newIdentity = view == null ? GunData.identityId(stack) : view.getIdentityId(stack);
        var newModify = view == null ? GunData.modifyId(stack) : view.getModifyId(stack);
        boolean identityChanged = !Objects.equals(newIdentity, this.identityId);
        // An identity change counts as a data change. A modify-id change alone re-reads the data
        // but keeps the canted optic flags.
        boolean dataChanged = identityChanged || newModify != this.modifyId;
        if (dataChanged) {
            if (identityChanged) {
                this.preservedOpticAdsBase = false;
                this.programmaticOpticAdsDepth = false;
            }
            // Drops the sampled first-person muzzle pose, so a pose from the previous
            // configuration is not reused.
            clearVisualFirstPersonMuzzlePosition();
            this.identityId = newIdentity;
            this.modifyId = newModify;
            updateProperties(stack, view);
            updateSight(stack, view);
        } else if (HybridSightState.active(stack, definition) != null) {
            updateSight(stack, view);
        }
        // The stack's custom data is fed to the generation counter every tick, so
        // poseStructuralStateGeneration can change without any identity change.
        poseStateGeneration.observe(
            stack,
            stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
        );

        // A direct canted handoff keeps the optic ADS base and pins the aim target at 1 without
        // picking a new step.
        if (directCantedHandoff) {
            this.preservedOpticAdsBase = true;
            this.programmaticOpticAdsDepth = opticAiming;
            this.aimingTransitionTo = 1F;
        } else if (this.preservedOpticAdsBase && !gameplayAiming) {
            this.preservedOpticAdsBase = false;
            this.programmaticOpticAdsDepth = false;
            startAimingTransition(definition, false);
        }
        // During a handoff the new optic input is only recorded, with no transition, so later
        // ticks do not see a stale edge.
        if (opticAiming != this.lastRightButtonAiming) {
            if (!directCantedHandoff) {
                this.programmaticOpticAdsDepth = false;
                startAimingTransition(definition, opticAiming);
            }
            this.lastRightButtonAiming = opticAiming;
        }

        // The flags are published before the progress values move, so RuntimeGunState sees this
        // tick's handoff state.
        RuntimeGunState.setCantedOpticHandoff(
            this.programmaticOpticAdsDepth, this.preservedOpticAdsBase);
        // The step is clamped at the target. For example, 0.9 toward 1 with a step of 0.25 gives
        // 1.0, not 1.15.
        this.aimingProgress = moveToward(
            this.aimingProgress, this.aimingTransitionTo, this.aimingStepPerTick);
        this.worldAimProgress = moveToward(
            this.worldAimProgress, gameplayAiming ? 1F : 0F, this.worldAimStepPerTick);
        this.opticAimProgress = moveToward(
            this.opticAimProgress, opticAiming ? 1F : 0F, this.aimingStepPerTick);
        if (!gameplayAiming && !RuntimeGunState.cantedAimVisible())
            this.cantedPoseLifecycle = false;
        // The modifier is added as soon as gameplay aiming starts. It is removed only once both
        // aim progress and canted aim progress fall below 0.5, so the slowdown lasts through the
        // first half of aiming out.
        if (gameplayAiming) {
            applyAdsMovementModifier(player);
        } else if (this.aimingProgress < 0.5F
            && RuntimeGunState.cantedAimProgress() < 0.5F) {
            removeAdsMovementModifier(player);
        }
    }

    /**
     * Re-reads the sight state of the held gun when the given stack has the same identity.
     */
    public void refreshHybridSight(ItemStack stack) {
        // Does nothing unless a gun with a definition is held and the stack is non-empty. The
        // identity is compared through GunData, not through the view.
        if (!this.holdingGun || this.definition == null || stack == null || stack.isEmpty()) {
            return;
        }
        if (!Objects.equals(this.identityId, GunData.identityId(stack))) {
            return;
        }
        updateSight(stack, GunViews.view(stack));
    }

    /**
     * Reads view values when a view exists, otherwise reads the properties tag with a fallback of
     * 1 for each missing key. Weight is floored at 0.1 on both paths.
     */
    private void updateProperties(ItemStack stack, IGunView view) {
        if (view != null) {
            this.impulse = view.getImpulse(stack);
            this.recoilControl = view.getRecoilControl(stack);
            this.stability = view.getStability(stack);
            this.agility = view.getAgility(stack);
            this.weight = Math.max(0.1F, view.getWeight(stack));
            return;
        }
        CompoundTag properties = GunData.propertiesTag(stack);
        this.impulse = property(properties, "impulse", 1F);
        this.recoilControl = property(properties, "recoil_control", 1F);
        this.stability = property(properties, "stability", 1F);
        this.agility = property(properties, "agility", 1F);
        this.weight = Math.max(0.1F, property(properties, "weight", 1F));
    }

    private void updateSight(ItemStack stack, IGunView view) {
        // Hybrid fields are reset first, so a sight that is no longer hybrid leaves no stale key
        // or timings.
        this.hybridSight = false;
        this.hybridSightKey = "";
        this.hybridFovTransitionSeconds = 0.24F;
        this.hybridViewTransitionSeconds = 0.20F;
        var rootStates = GunData.rootNodeTag(stack);
        if (view != null) {
            this.activeSightId = view.getUsingSightId(stack);
            // Stored zoom is floored at 1. When it is exactly 1, resolveSightZoom may fall back to
            // the module's configured sight_zoom.
            float storedZoom = rootStates.contains("sight_zoom")
                ? Math.max(1F, rootStates.getFloat("sight_zoom")) : 1F;
            this.sightZoom = resolveSightZoom(stack, activeSightId, storedZoom);
            this.scopeRate = resolveScopeRate(stack, activeSightId, view.getScopeRate(stack));
            this.reticleNode = view.getReticleNode(stack);
        } else {
            var states = rootStates;
            this.activeSightId = states.getString("using_sight");
            if (this.activeSightId.isBlank()) this.activeSightId = "none";
            this.reticleNode = states.getString("reticle_node");
            this.sightZoom = states.contains("sight_zoom")
                ? Math.max(1F, states.getFloat("sight_zoom")) : 1F;
            this.sightZoom = resolveSightZoom(stack, activeSightId, this.sightZoom);
            this.scopeRate = states.contains("scope_rate")
                ? Math.max(1F, states.getFloat("scope_rate")) : 1F;
            this.scopeRate = resolveScopeRate(stack, activeSightId, this.scopeRate);
        }

        HybridSightState.ActiveSight hybrid = HybridSightState.active(stack, definition);
        if (hybrid != null) {
            this.hybridSight = true;
            // The key changes whenever the gun identity, the sight node or the module changes.
            this.hybridSightKey = GunData.identityId(stack) + "|" + hybrid.unit().nodeId()
                + "|" + hybrid.module().id();
            this.hybridFovTransitionSeconds = HybridSightState.fovTransitionSeconds(hybrid.module());
            this.hybridViewTransitionSeconds = HybridSightState.viewTransitionSeconds(hybrid.module());

            HybridSightAnimator.Sample sample = HybridSightAnimator.sample(stack, hybrid);
            // Uses the SCOPE channel when the animator reports the optic ready, otherwise HOLO.
            boolean magnified = HybridSightAnimator.opticalReady(hybrid.module(), sample);
            var channel = magnified
                ? HybridSightState.Channel.SCOPE
                : HybridSightState.Channel.HOLO;
            float modeZoom = HybridSightState.zoom(hybrid.module(), channel);
            boolean magnifiedMode =
                HybridSightState.opticType(hybrid.module(), channel)
                    == GunDefinition.OpticModeType.MAGNIFIED;
            // Magnified modes put their zoom into scopeRate and leave sightZoom at 1, and other
            // modes do the reverse. For example, a magnified zoom of 4 gives scopeRate 4 and
            // sightZoom 1, so isUsingScope becomes true.
            this.scopeRate = magnifiedMode ? modeZoom : 1F;
            this.sightZoom = magnifiedMode ? 1F : modeZoom;
            this.reticleNode = HybridSightState.opticalState(
                hybrid.module(), "reticle_node", magnified, reticleNode);
        }
    }

    /**
     * Module definitions are consulted only when the stored zoom, after flooring, is 1 and a real
     * sight is active. The first installed unit whose node id or module id matches and whose
     * sight_zoom parses to a finite float wins, again floored at 1. Values that cannot be parsed
     * are skipped and the search goes on. For example, a stored 0.5 becomes 1 and triggers the
     * lookup, and a configured "0.8" returns 1.
     */
    private float resolveSightZoom(ItemStack stack, String activeSight, float storedZoom) {
        float zoom = Math.max(1F, storedZoom);
        if (zoom > 1F || definition == null || activeSight == null
                || activeSight.isBlank() || "none".equalsIgnoreCase(activeSight)) return zoom;
        for (ModuleTree.Unit unit : ModuleTree.read(GunData.modulesTag(stack))) {
            if (!SightIdMatcher.matches(activeSight, unit.nodeId())
                    && !SightIdMatcher.matches(activeSight, unit.moduleId())) continue;
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module == null) continue;
            String configured = module.states().get("sight_zoom");
            if (configured != null && !configured.isBlank()) {
                try {
                    float parsed = Float.parseFloat(configured);
                    if (Float.isFinite(parsed)) return Math.max(1F, parsed);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return zoom;
    }

    /**
     * Same lookup as resolveSightZoom, but for scope_rate. A stored rate above 1 always wins over
     * module states.
     */
    private float resolveScopeRate(ItemStack stack, String activeSight, float storedRate) {
        float rate = Math.max(1F, storedRate);
        if (rate > 1F || definition == null || activeSight == null || activeSight.isBlank()
                || "none".equalsIgnoreCase(activeSight)) return rate;
        for (ModuleTree.Unit unit : ModuleTree.read(GunData.modulesTag(stack))) {
            if (!SightIdMatcher.matches(activeSight, unit.nodeId())
                    && !SightIdMatcher.matches(activeSight, unit.moduleId())) continue;
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module == null) continue;
            String configured = module.states().get("scope_rate");
            if (configured != null && !configured.isBlank()) {
                try {
                    float parsed = Float.parseFloat(configured);
                    if (Float.isFinite(parsed)) return Math.max(1F, parsed);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return rate;
    }

    /**
     * The fallback applies only when the key is absent.
     */
    private static float property(CompoundTag tag, String key, float fallback) {
        return tag.contains(key) ? tag.getFloat(key) : fallback;
    }

    private void startAimingTransition(GunDefinition definition, boolean aiming) {
        // Starting to aim cancels any pending hip-fire settle, so it cannot fight the aim-in.
        if (aiming) GunAnimationHandler.INSTANCE.cancelHipFireSettleForAim();
        this.aimingTransitionTo = aiming ? 1F : 0F;
        this.aimingStepPerTick = aimTransitionStep(definition, aiming);
    }

    /**
     * Falls back to a duration of 0.25 s when there is no channel or its duration is not positive,
     * and to a speed of 1 when there is no channel. AimAnimationTimeline turns these into a
     * per-tick step.
     */
    private float aimTransitionStep(GunDefinition definition, boolean aiming) {
        GunDefinition.AnimationChannel channel =
            aimTransitionChannel(definition, aiming ? "ads_up" : "ads_down");
        float duration = channel == null || channel.duration() <= 0F
            ? 0.25F : channel.duration();
        float speed = channel == null ? 1F : channel.speed();
        return AimAnimationTimeline.progressPerTick(duration, speed);
    }

    /**
     * Moves at most maxDelta toward the target and never overshoots it.
     */
    private static float moveToward(float value, float target, float maxDelta) {
        if (value < target) return Math.min(target, value + maxDelta);
        if (value > target) return Math.max(target, value - maxDelta);
        return target;
    }

    /**
     * Returns null when there is no definition or no animation controller, which sends
     * aimTransitionStep to its defaults.
     */
    private static GunDefinition.AnimationChannel aimTransitionChannel(
            GunDefinition definition, String stateName) {
        return definition == null || definition.animationController() == null ? null
            : definition.animationController().channel(stateName);
    }

    /**
     * The modifier is added once per aim session with its value fixed at that moment, so property
     * changes while aiming take effect only after it is removed. ADD_MULTIPLIED_TOTAL scales total
     * speed by (1 + modifier).
     */
    private void applyAdsMovementModifier(LocalPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute == null) return;
        if (attribute.getModifier(ADS_SPEED_ID) != null) return;
        double modifier = calcAdsSpeedModifier();
        if (modifier == 0D) return;
        attribute.addTransientModifier(
                new AttributeModifier(
                        ADS_SPEED_ID,
                        modifier,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                )
        );
    }

    private void removeAdsMovementModifier(LocalPlayer player) {
        AttributeInstance attribute = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attribute != null) {
            attribute.removeModifier(ADS_SPEED_ID);
        }
    }

    /**
     * Always in [-0.4, 0]. For agility 1 and weight 1: score = 2.2 × 0.486 ≈ 1.069, then
     * pow(1.069, 0.66) ≈ 1.045, then -exp(-1.045) × 0.7 ≈ -0.246, about 25% slower. With weight 4
     * the raw value is about -0.46, which is clamped to -0.4.
     */
    private double calcAdsSpeedModifier() {
        final float k = 0.486F;
        final float p = 0.66F;
        final float s = 0.7F;
        final float baseline = 2.2F;
        float score = (agility * baseline / Math.max(0.1F, weight)) * k;
        score = (float) -Math.exp(-Math.pow(score, p)) * s;
        return Mth.clamp(score, -0.4F, 0.0F);
    }

    /**
     * This has no validity flag, so the getter returns zero until a position is set.
     */
    public void updateMuzzle(Vector3f localPosition) {
        this.muzzleLocalPosition.set(localPosition);
    }

    /**
     * The one-argument form always turns lighting on. The two-argument form keeps the old position
     * when given null but still sets the lighting flag.
     */
    public void updateMuzzleFlashPosition(Vector3f position) {
        this.muzzleFlashPosition.set(position);
        this.muzzleFlashPositionValid = true;
        this.muzzleFlashLightingEnabled = true;
    }

    public void updateMuzzleFlashPosition(Vector3f position, boolean lightingEnabled) {
        if (position != null) {
            this.muzzleFlashPosition.set(position);
            this.muzzleFlashPositionValid = true;
        }
        this.muzzleFlashLightingEnabled = lightingEnabled;
    }

    // 仅切换枪口闪光照明，不修改已记录的 muzzle position。
    public void updateMuzzleFlashLighting(boolean lightingEnabled) {
        this.muzzleFlashLightingEnabled = lightingEnabled;
    }

    // 应用枪口闪光光照参数；为 null 时使用默认值。
    public void configureMuzzleFlashLighting(GunDefinition.MuzzleFlashLight light) {
        var safe = light == null
            ? GunDefinition.MuzzleFlashLight.defaults()
            : light;
        this.muzzleFlashLightIntensity = safe.intensity();
        this.muzzleFlashLightRadius = safe.radius();
        // Converts milliseconds to seconds, so 100 ms becomes 0.1 s.
        this.muzzleFlashLightDurationSeconds = safe.durationMs() * 0.001F;
    }

    public void clearMuzzleFlashLighting() { this.muzzleFlashLightingEnabled = false; }

    public Vector3f muzzleFlashPosition() {
        return this.muzzleFlashPositionValid ? new Vector3f(this.muzzleFlashPosition) : null;
    }

    /**
     * The pulse is computed from the enabled flag, the time since markShoot, the configured
     * duration and the peak intensity.
     */
    public float muzzleFlashIntensity() {
        return MuzzleFlashLightPulse.intensity(
            this.muzzleFlashLightingEnabled,
            secondsFromLastShoot(),
            this.muzzleFlashLightDurationSeconds,
            this.muzzleFlashLightIntensity);
    }

    public float muzzleFlashRadius() { return this.muzzleFlashLightRadius; }

    /**
     * Stays valid until clearCameraSample.
     */
    public void updateVisualFirstPersonGunPosition(Vector3f localPosition) {
        this.visualFirstPersonGunLocalPosition.set(localPosition);
        this.visualFirstPersonGunPositionValid = true;
    }

    /// Stores the first-person muzzle position and normalized direction.
    /// Missing values or a near-zero direction leave the previous pose untouched.
    public void updateVisualFirstPersonMuzzlePose(Vector3f localPosition, Vector3f localDirection) {
        if (localPosition == null || localDirection == null || localDirection.lengthSquared() < 1.0E-8F) return;
        this.visualFirstPersonMuzzleLocalPosition.set(localPosition);
        this.visualFirstPersonMuzzleLocalDirection.set(localDirection).normalize();
        this.visualFirstPersonMuzzlePositionValid = true;
    }

    public boolean hasCamera() {
        return cameraValid;
    }

    public String cameraNode() {
        return cameraNode;
    }

    /**
     * Returns Vec3.ZERO while no camera sample is valid.
     */
    public Vec3 cameraLocalOffset() {
        if (!cameraValid) return Vec3.ZERO;
        return new Vec3(cameraLocalOffset.x, cameraLocalOffset.y, cameraLocalOffset.z);
    }

    public float cameraPositionMax() {
        return cameraPositionMax;
    }

    public float aimingProgress() {
        return aimingProgress;
    }

    /**
     * Partial tick is clamped to [0,1]. For example, last 0.5, current 0.75 and partial tick 0.5
     * give 0.625.
     */
    public float aimingProgress(float partialTick) {
        return Mth.lerp(Math.clamp(partialTick, 0F, 1F), lastAimingProgress, aimingProgress);
    }

    /// Progress of the transition from hip to optical aim.
    public float opticAimProgress() { return opticAimProgress; }

    public float worldAimProgress(float partialTick) {
        return Mth.lerp(Math.clamp(partialTick, 0F, 1F), lastWorldAimProgress, worldAimProgress);
    }

    public float opticAimProgress(float partialTick) {
        return Mth.lerp(Math.clamp(partialTick, 0F, 1F), lastOpticAimProgress, opticAimProgress);
    }

    public boolean isCantedPoseLifecycle() { return cantedPoseLifecycle; }

    // Set by a direct canted handoff; cleared when gameplay aiming ends or the gun identity changes.
    public boolean preservesOpticAdsBaseDuringCantedAim() { return preservedOpticAdsBase; }

    // 直接 canted 切换时是否由程序控制光学 ADS 深度。
    public boolean usesProgrammaticOpticAdsDepth() { return programmaticOpticAdsDepth; }

    /**
     * The generation counter is cleared whenever gun state is cleared.
     */
    public long poseStructuralStateGeneration() { return poseStateGeneration.generation(); }

    public boolean isHoldingGun() {
        return holdingGun;
    }

    public boolean isAiming() {
        return aiming;
    }

    public boolean isOpticAiming() { return this.opticAiming; }

    public ItemStack itemStack() {
        return itemStack;
    }

    public String identityId() {
        return identityId;
    }

    public GunDefinition definition() {
        return definition;
    }

    public String activeSightId() {
        return activeSightId;
    }

    public String reticleNode() {
        return reticleNode;
    }

    /**
     * A real sight id and a scope rate above 1 are both needed. Sight zoom alone does not count as
     * a scope.
     */
    public boolean isUsingScope() {
        return activeSightId != null
            && !activeSightId.isBlank()
            && !"none".equalsIgnoreCase(activeSightId)
            && scopeRate > 1F;
    }

    public float scopeRate() {
        return scopeRate;
    }

    public float sightZoom() {
        return sightZoom;
    }

    public boolean hasHybridSight() { return hybridSight; }

    public String hybridSightKey() { return hybridSightKey; }

    public float hybridFovTransitionSeconds() { return hybridFovTransitionSeconds; }

    public float hybridViewTransitionSeconds() { return hybridViewTransitionSeconds; }

    public float recoilControl() {
        return recoilControl;
    }

    public float impulse() {
        return impulse;
    }

    public float stability() {
        return stability;
    }

    public float agility() {
        return agility;
    }

    public float weight() {
        return weight;
    }

    public float fireIntervalSeconds() {
        // Derived only from shot cooldown, floored at 5 ms, with 0.1 s when no gun is held. It is
        // independent of fireDelaySteps.
        return definition == null ? 0.1F : Math.max(0.005F, definition.shotCooldownMs() * 0.001F);
    }

    public int fireDelaySteps() {
        // At least one step, even if the configured value is 0 or negative.
        return Math.max(1, fireDelaySteps);
    }

    public long fireDelayMs() {
        return fireDelaySteps() * 5L;
    }

    public int fireCount() {
        return fireCount;
    }

    public void incrementFireCount() {
        // Reset by stopFire and by clearing gun state.
        this.fireCount++;
    }

    public void stopFire() {
        this.fireCount = 0;
    }

    public float secondsFromLastShoot() {
        // Uses wall-clock time, so it keeps counting between ticks.
        return lastShootMs == 0L ? 999F : (System.currentTimeMillis() - lastShootMs) * 0.001F;
    }

    public float secondsFromLastJump() {
        return lastJumpMs == 0L ? 999F : (System.currentTimeMillis() - lastJumpMs) * 0.001F;
    }

    public void markShoot() {
        this.lastShootMs = System.currentTimeMillis();
    }

    public void markJump() {
        this.lastJumpMs = System.currentTimeMillis();
    }

    /**
     * 计算玩家动态影响系数：潜行时提高，疾跑时降低，
     * 跳跃后 0.7s 内叠加跳跃惩罚，最低为 0.4。
     */
    public float playerDynamicFactor() {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 1F;
        // With no jump recorded, lastJumpMs is 0 and no penalty applies. For example, crouching
        // 0.2 s after a jump gives 1.13 − (0.5 × 0.5) = 0.88. The 0.4 floor applies only while the
        // jump penalty is active.
        float factor = 1F;
        if (player.isCrouching()) factor += 0.13F;
        else if (player.isSprinting()) factor -= 0.05F;
        float jumpDist = (System.currentTimeMillis() - lastJumpMs) * 0.001F;
        if (jumpDist < 0.7F) factor = Math.max(factor - (0.7F - jumpDist) * 0.5F, 0.4F);
        return factor;
    }

    /**
     * Returns a copy, which is zero until updateMuzzle has been called.
     */
    public Vector3f muzzleLocalPosition() {
        return new Vector3f(muzzleLocalPosition);
    }

    /// First-person gun-local position; null until one has been sampled.
    public Vector3f visualFirstPersonGunLocalPosition() {
        return this.visualFirstPersonGunPositionValid
            ? new Vector3f(this.visualFirstPersonGunLocalPosition)
            : null;
    }

    /// First-person muzzle position; null when no valid muzzle pose has been sampled.
    public Vector3f visualFirstPersonMuzzleLocalPosition() {
        return this.visualFirstPersonMuzzlePositionValid
            ? new Vector3f(this.visualFirstPersonMuzzleLocalPosition)
            : null;
    }

    /// Normalized first-person muzzle direction; null when no valid muzzle pose has been sampled.
    public Vector3f visualFirstPersonMuzzleLocalDirection() {
        return this.visualFirstPersonMuzzlePositionValid
            ? new Vector3f(this.visualFirstPersonMuzzleLocalDirection)
            : null;
    }

    public ResourceLocation contentId() {
        return contentId;
    }

    /**
     * Uses the current client player so the speed modifier can be removed, then drops gun state,
     * the camera sample and the lighting flag.
     */
    public void clear() {
        LocalPlayer player = Minecraft.getInstance().player;
        clearGunState(player);
        clearCameraSample();
        clearMuzzleFlashLighting();
    }

    /**
     * 仅清除摄像机骨骼采样，保留武器状态。
     */
    public void clearCameraSample() {
        this.cameraLocalOffset.zero();
        this.muzzleLocalPosition.zero();
        this.muzzleFlashPosition.zero();
        this.visualFirstPersonGunLocalPosition.zero();
        this.cameraPositionMax = 16F;
        this.cameraValid = false;
        this.muzzleFlashPositionValid = false;
        this.visualFirstPersonGunPositionValid = false;
    }

    /**
     * Shot and jump times, camera samples, muzzle flash position and impulse, recoil control,
     * stability, agility and weight are left as they are. RuntimeGunState's handoff flags are
     * reset to match.
     */
    private void clearGunState(LocalPlayer player) {
        poseStateGeneration.clear();
        if (player != null) removeAdsMovementModifier(player);
        this.contentId = null;
        this.itemStack = ItemStack.EMPTY;
        this.definition = null;
        this.cameraNode = null;
        this.holdingGun = false;
        this.aiming = false;
        this.opticAiming = false;
        this.cantedPoseLifecycle = false;
        this.preservedOpticAdsBase = false;
        this.programmaticOpticAdsDepth = false;
        this.aimingProgress = 0F;
        this.lastAimingProgress = 0F;
        this.opticAimProgress = 0F;
        this.lastOpticAimProgress = 0F;
        this.lastWorldAimProgress = 0F;
        this.worldAimProgress = 0F;
        this.worldAimStepPerTick = 1F;
        this.lastRightButtonAiming = false;
        this.aimingTransitionTo = 0F;
        this.aimingStepPerTick = 1F;
        RuntimeGunState.setCantedOpticHandoff(false, false);
        this.fireDelaySteps = 20;
        this.fireCount = 0;
        this.identityId = null;
        this.modifyId = 0;
        clearVisualFirstPersonMuzzlePosition();
        this.activeSightId = "none";
        this.reticleNode = "";
        this.sightZoom = 1F;
        this.scopeRate = 1F;
        this.hybridSight = false;
        this.hybridSightKey = "";
        this.hybridFovTransitionSeconds = 0.24F;
        this.hybridViewTransitionSeconds = 0.20F;
        // Takes the player's current ground state, so equipping a gun in mid-air does not register
        // as a jump. With no player it assumes on ground.
        this.lastOnGround = player == null || player.onGround();
    }

    private void clearVisualFirstPersonMuzzlePosition() {
        this.visualFirstPersonMuzzleLocalPosition.zero();
        this.visualFirstPersonMuzzleLocalDirection.zero();
        this.visualFirstPersonMuzzlePositionValid = false;
    }
}
