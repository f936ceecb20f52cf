/*
 * Runs per-frame rope physics for charm bone chains on gun modules and hands the posed bone
 * matrices back to the renderer. sample filters each call by display context, settings and owner
 * distance, then keys a State by owner, gun identity, node and channel. It advances that state's
 * CharmPhysicsChain with a fixed-step accumulator at most once per render frame. The static maps
 * hold states, resolved settings and warnings already logged. syncLevel drops every state when the
 * level object changes, and prune evicts states left unused for RETAIN_FRAMES frames.
 */
package com.selrinia.gwo.client.render.charm;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.runtime.RuntimeBonePoseCache;
import com.selrinia.gwo.client.thirdperson.StowedGunRenderContext;
import com.selrinia.gwo.client.thirdperson.ThirdPersonRenderOwner;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;

public final class CharmPhysicsManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Physics advances in steps of 1/120 s whatever the frame rate. With MAX_SUBSTEPS = 8, at most
     * 8/120 ≈ 0.067 s is simulated per update, and the accumulator clamp in update drops any
     * backlog beyond that.
     */
    private static final float FIXED_STEP = 1.0F / 120.0F;
    private static final int MAX_SUBSTEPS = 8;
    /**
     * A state unused for more than 300 render frames is removed on the next prune pass that runs.
     */
    private static final long RETAIN_FRAMES = 300L;
    private static final Map<Key, State> STATES = new HashMap<>();
    private static final CharmPhysicsSettingsCache SETTINGS = new CharmPhysicsSettingsCache();
    /**
     * Holds the module id, root bone and bone list of configurations already warned about, so each
     * invalid chain is logged once until clear.
     */
    private static final Set<String> INVALID_CONFIG_WARNINGS = new HashSet<>();
    /**
     * The level seen last, compared by identity in syncLevel.
     */
    private static Object cachedLevel;
    /**
     * Long.MIN_VALUE means no prune has run since the last reset, which forces the next prune call
     * to do a pass.
     */
    private static long lastPruneFrame = Long.MIN_VALUE;

    private CharmPhysicsManager() {
    }

    /**
     * Returns the chain's global bone matrices for this frame, or an empty map when physics does
     * not apply. That covers a refit preview, any null argument, disabled settings, an unsupported
     * display context, a channel switched off, a bone chain that does not match the model, a
     * missing or too distant third-person owner, a failed chain build, or a driver matrix that
     * cannot be inverted.
     */
    public static Map<String, Matrix4f> sample(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            GltfModelCache.BakedGltfModel model,
            Matrix4f graphPose,
            GunRenderContext context,
            boolean refitPreview
    ) {
        if (refitPreview || unit == null || module == null || model == null || graphPose == null || context == null) {
            return Map.of();
        }
        // Module states are merged with the gun definition's charm collision states. The cache
        // hands back the same settings object while its inputs are unchanged.
        CharmPhysicsSettings settings = SETTINGS.resolve(
                module.states(),
                context.definition() == null ? Map.of() : context.definition().charmCollisionStates()
        );
        if (!settings.enabled()) {
            return Map.of();
        }
        Channel channel = channel(context.displayContext());
        if (channel == null || !enabledFor(settings, channel)) {
            return Map.of();
        }
        if (!settings.validFor(model)) {
            warnInvalid(module, settings, model);
            return Map.of();
        }

        // A level change clears all states before the lookup, so no chain carries motion from one
        // level into another.
        Minecraft minecraft = Minecraft.getInstance();
        syncLevel(minecraft.level);
        // First person is always driven by the local player. Third person needs
        // ThirdPersonRenderOwner's current entity and gives up when there is none.
        LivingEntity owner = channel == Channel.FIRST_PERSON
                ? minecraft.player
                : ThirdPersonRenderOwner.currentEntity();
        if (channel != Channel.FIRST_PERSON && owner == null) {
            return Map.of();
        }
        if (owner != null && channel != Channel.FIRST_PERSON) {
            double maximum = settings.maxRenderDistance();
            // Squared distances are compared, so the default maxRenderDistance of 32 rejects
            // owners whose squared distance to the camera exceeds 1024.
            if (minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(owner.position()) > maximum * maximum) {
                return Map.of();
            }
        }

        // A gun without an identity maps to the empty string. Such guns with the same owner, node
        // and channel therefore share one state.
        UUID ownerId = owner == null ? null : owner.getUUID();
        String identity = GunData.identityId(context.stack());
        Key key = new Key(
                ownerId,
                identity == null ? "" : identity,
                unit.nodeId() == null ? module.id() : unit.nodeId(),
                channel
        );
        State state = STATES.get(key);
        // The state is rebuilt when the model instance differs by identity or the settings differ
        // by value, which discards its simulated motion.
        if (state == null || state.model != model || !state.settings.equals(settings)) {
            state = createState(model, settings);
            if (state == null) {
                return Map.of();
            }
            STATES.put(key, state);
        }

        // The frame index lets several sample calls in one render frame share a single simulation
        // update; only the first call of a frame runs update.
        long frame = RuntimeBonePoseCache.frameIndex();
        Matrix4f driver = driver(channel, owner, graphPose, context);
        Matrix4f collisionMotion = collisionMotion(unit, module, settings, graphPose, context);
        // A driver with |determinant| ≤ 1e-8 yields an empty map without touching the state.
        if (driver == null || Math.abs(driver.determinant()) <= 1.0e-8F) {
            return Map.of();
        }
        if (state.lastFrame != frame) {
            update(state, driver, collisionMotion, owner, frame, minecraft.isPaused());
        }
        // Marks the state as used in this frame so prune keeps it.
        state.lastUsedFrame = frame;
        prune(frame);
        return state.chain.globals(driver, state.interpolationAlpha);
    }

    public static void clear() {
        SETTINGS.clear();
        STATES.clear();
        INVALID_CONFIG_WARNINGS.clear();
        cachedLevel = null;
        lastPruneFrame = Long.MIN_VALUE;
    }

    /**
     * The bind list holds the root bone first, then each dynamic bone in chain order, so bind
     * index i + 1 belongs to bones().get(i). An IllegalArgumentException while building the chain
     * is logged and yields null, so nothing is stored for the key.
     */
    private static State createState(GltfModelCache.BakedGltfModel model, CharmPhysicsSettings settings) {
        try {
            List<Matrix4f> binds = new ArrayList<>();
            binds.add(new Matrix4f(model.nodeInfo(settings.rootBone()).globalTransform()));
            for (String bone : settings.bones()) {
                binds.add(new Matrix4f(model.nodeInfo(bone).globalTransform()));
            }
            return new State(model, settings, new CharmPhysicsChain(settings, settings.bones(), binds));
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Disabling invalid charm physics chain: {}", exception.getMessage());
            return null;
        }
    }

    /**
     * Advances one state by the wall-clock time since its last update. A pause, a frame-index jump
     * backwards or by more than 4, an elapsed time that is not finite, is negative or exceeds 0.25
     * s, or a reset requested by the chain snaps the chain to the driver instead of simulating.
     * Example: 20 ms elapsed with nothing accumulated runs 2 steps of 16.7 ms and leaves 3.3 ms,
     * so interpolationAlpha becomes about 0.4.
     */
    private static void update(
            State state,
            Matrix4f driver,
            Matrix4f collisionMotion,
            LivingEntity owner,
            long frame,
            boolean paused
    ) {
        long now = System.nanoTime();
        boolean resumed = state.lastFrame != Long.MIN_VALUE
                && (frame < state.lastFrame || frame - state.lastFrame > 4L);
        // A lastNanos of 0 marks a fresh state, whose first update sees zero elapsed time.
        float elapsed = state.lastNanos == 0L ? 0.0F : (now - state.lastNanos) / 1_000_000_000.0F;
        boolean invalidTime = !Float.isFinite(elapsed) || elapsed < 0.0F || elapsed > 0.25F;
        if (paused || resumed || invalidTime || state.chain.requiresReset(driver)) {
            state.chain.reset(driver, collisionMotion);
            state.accumulator = 0.0F;
            // An alpha of 1 means no partial step is pending after the reset.
            state.interpolationAlpha = 1.0F;
        } else {
            state.chain.beginDriverFrame(driver, collisionMotion);
            // The chain is told about the new driver before any step runs, even when too little
            // time has built up for a step.
            state.accumulator = Math.min(state.accumulator + elapsed, FIXED_STEP * MAX_SUBSTEPS);
            int iterations = constraintIterations(state.settings, owner);
            for (int substeps = 0; state.accumulator >= FIXED_STEP && substeps < MAX_SUBSTEPS; substeps++) {
                state.chain.step(FIXED_STEP, iterations);
                state.accumulator -= FIXED_STEP;
            }
            // The time left over, below one step, becomes a fraction of a step between 0 and 1.
            state.interpolationAlpha = Math.min(1.0F, state.accumulator / FIXED_STEP);
        }
        state.lastFrame = frame;
        state.lastNanos = now;
    }

    /**
     * Owners farther than 16 blocks from the camera (squared distance above 256) get at most 2
     * constraint iterations per step. A null owner uses the configured count unchanged.
     */
    private static int constraintIterations(CharmPhysicsSettings settings, LivingEntity owner) {
        if (owner == null) {
            return settings.constraintIterations();
        }
        Minecraft minecraft = Minecraft.getInstance();
        double distanceSquared = minecraft.gameRenderer.getMainCamera().getPosition().distanceToSqr(owner.position());
        return distanceSquared > 256.0D
                ? Math.min(2, settings.constraintIterations())
                : settings.constraintIterations();
    }

    /**
     * In first person the driver is the current pose-stack matrix times the graph pose. In third
     * person it is a world transform built from the owner's interpolated position and body yaw,
     * times the graph pose.
     */
    private static Matrix4f driver(Channel channel, LivingEntity owner, Matrix4f graphPose, GunRenderContext context) {
        if (channel == Channel.FIRST_PERSON) {
            return new Matrix4f(context.poseStack().last().pose()).mul(graphPose);
        }
        if (owner == null) {
            return null;
        }
        // The partial tick is clamped to [0, 1] so the lerps never extrapolate beyond the previous
        // or current tick.
        float partial = Mth.clamp(context.partialTick(), 0.0F, 1.0F);
        float x = (float) Mth.lerp(partial, owner.xo, owner.getX());
        float y = (float) Mth.lerp(partial, owner.yo, owner.getY());
        float z = (float) Mth.lerp(partial, owner.zo, owner.getZ());
        float bodyYaw = Mth.rotLerp(partial, owner.yBodyRotO, owner.yBodyRot);
        return new Matrix4f()
                .translation(x, y, z)
                .rotate(new Quaternionf().rotationY((float) Math.toRadians(-bodyYaw)))
                .mul(graphPose);
    }

    /**
     * Falls back to identity, meaning no collider motion, in three cases. These are: no anchor
     * bone is named, a bind or current pose is missing, or a matrix that must be inverted (graph
     * pose, current anchor, bind bone) is near-singular.
     */
    private static Matrix4f collisionMotion(
            ModuleTree.Unit unit,
            GunDefinition.ModuleDefinition module,
            CharmPhysicsSettings settings,
            Matrix4f graphPose,
            GunRenderContext context
    ) {
        String boneName = settings.collisionAnchorBone();
        if (boneName == null || boneName.isBlank()) {
            return new Matrix4f();
        }
        // The unit's anchor node overrides the module's when it is not blank.
        String anchorName = unit.anchorNode() == null || unit.anchorNode().isBlank()
                ? module.anchorNode()
                : unit.anchorNode();
        GltfModelCache.NodeInfo bindBoneInfo = context.model().nodeInfo(boneName);
        GltfModelCache.NodeInfo bindAnchorInfo = context.model().nodeInfo(anchorName);
        Matrix4f currentBone = context.statusCache().get(boneName);
        Matrix4f currentAnchor = context.statusCache().get(anchorName);
        if (bindBoneInfo == null || bindAnchorInfo == null || currentBone == null || currentAnchor == null
                || Math.abs(graphPose.determinant()) <= 1.0e-8F
                || Math.abs(currentAnchor.determinant()) <= 1.0e-8F
                || Math.abs(bindBoneInfo.globalTransform().determinant()) <= 1.0e-8F) {
            return new Matrix4f();
        }

        Matrix4f bindBone = JmeBonePoseSampler.correctMarkerMatrix(bindBoneInfo.globalTransform());
        Matrix4f bindAnchor = JmeBonePoseSampler.correctMarkerMatrix(bindAnchorInfo.globalTransform());
        // Movement of the collision anchor bone away from its bind pose, expressed in the module's graph space.
        Matrix4f moduleTransform = new Matrix4f(currentAnchor).invert().mul(graphPose);
        // bindGraphPose is where the module would sit with its anchor at the bind pose. The
        // result, graphPose⁻¹ · currentBone · bindBone⁻¹ · bindGraphPose, is identity when the
        // current bone and anchor equal their corrected bind poses.
        Matrix4f bindGraphPose = new Matrix4f(bindAnchor).mul(moduleTransform);
        return new Matrix4f(graphPose).invert()
                .mul(currentBone)
                .mul(new Matrix4f(bindBone).invert())
                .mul(bindGraphPose);
    }

    /**
     * Only first- and third-person hand contexts get physics; every other display context returns
     * null, and sample then returns an empty map. Third-person hands split on whether a stowed
     * render is active.
     */
    private static Channel channel(ItemDisplayContext context) {
        if (context == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND) {
            return Channel.FIRST_PERSON;
        }
        if (context == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
            return StowedGunRenderContext.active()
                    ? Channel.THIRD_PERSON_STOWED
                    : Channel.THIRD_PERSON_HAND;
        }
        return null;
    }

    private static boolean enabledFor(CharmPhysicsSettings settings, Channel channel) {
        return switch (channel) {
            case FIRST_PERSON -> settings.firstPerson();
            case THIRD_PERSON_HAND -> settings.thirdPerson();
            case THIRD_PERSON_STOWED -> settings.stowed();
        };
    }

    /**
     * Logs the first broken parent link, checked the same way as validFor, once per module, root
     * and bone list. With an empty bone list nothing is logged, yet the key is still recorded.
     */
    private static void warnInvalid(
            GunDefinition.ModuleDefinition module,
            CharmPhysicsSettings settings,
            GltfModelCache.BakedGltfModel model
    ) {
        String key = module.id() + "|" + settings.rootBone() + "|" + settings.bones();
        if (!INVALID_CONFIG_WARNINGS.add(key)) {
            return;
        }
        String parent = settings.rootBone();
        for (String bone : settings.bones()) {
            GltfModelCache.NodeInfo info = model.nodeInfo(bone);
            if (model.nodeInfo(parent) == null || info == null || !parent.equals(info.parent())) {
                LOGGER.warn(
                        "Disabling charm physics for {}: expected direct bone chain {} -> {}, actual parent is {}",
                        module.id(),
                        parent,
                        bone,
                        info == null ? "<missing>" : info.parent()
                );
                return;
            }
            parent = bone;
        }
    }

    /**
     * Levels are compared by identity. Any new level, including null, clears all states and makes
     * the next prune call run.
     */
    private static void syncLevel(Object level) {
        if (cachedLevel == level) {
            return;
        }
        STATES.clear();
        cachedLevel = level;
        lastPruneFrame = Long.MIN_VALUE;
    }

    /**
     * Pruning runs at most once every 60 frames. A frame index lower than the last prune's forces
     * a pass, and states whose lastUsedFrame lies ahead of the current frame are dropped too.
     * Example: at frame 1000, a state last used at 699 is removed (gap 301 > 300) while one used
     * at 700 stays.
     */
    private static void prune(long frame) {
        if (lastPruneFrame != Long.MIN_VALUE
                && frame >= lastPruneFrame
                && frame - lastPruneFrame < 60L) {
            return;
        }
        lastPruneFrame = frame;
        STATES.values().removeIf(state -> frame < state.lastUsedFrame
                || frame - state.lastUsedFrame > RETAIN_FRAMES);
    }

    private enum Channel {
        FIRST_PERSON,
        THIRD_PERSON_HAND,
        THIRD_PERSON_STOWED
    }

    /**
     * One simulation exists per owner, gun identity, node and channel, so a gun seen both in hand
     * and stowed keeps separate motion.
     */
    private record Key(UUID ownerId, String gunIdentity, String nodeId, Channel channel) {
    }

    /**
     * Mutable simulation for one key. model and settings record what the chain was built from, and
     * sample compares them to decide when to rebuild.
     */
    private static final class State {
        private final GltfModelCache.BakedGltfModel model;
        private final CharmPhysicsSettings settings;
        private final CharmPhysicsChain chain;
        /**
         * Stays at Long.MIN_VALUE until the first update, so that update is not treated as a
         * resume after a gap.
         */
        private long lastFrame = Long.MIN_VALUE;
        private long lastUsedFrame = Long.MIN_VALUE;
        private long lastNanos;
        private float accumulator;
        private float interpolationAlpha = 1.0F;

        private State(GltfModelCache.BakedGltfModel model, CharmPhysicsSettings settings, CharmPhysicsChain chain) {
            this.model = model;
            this.settings = settings;
            this.chain = chain;
        }
    }
}
