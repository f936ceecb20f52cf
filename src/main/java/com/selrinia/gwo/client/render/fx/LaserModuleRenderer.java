/*
 * Draws the beam and dot of every module in a gun's render plan that has enabled laser settings,
 * either in first person, in a scope overlay pass, or as a third-person capture. Every entry point
 * goes through render. It asks the shared canted-laser session whether lasers show, then builds a
 * per-plan calibration once (settings plus a zeroed direction from bind poses) and reuses it. Each
 * frame it composes the current base pose with the module's live node pose and emitter node. The
 * resulting matrix and an owner/gun/slot effect id go to LaserEffectRenderer. A thread-local flag
 * can switch off only the ordinary first-person pass.
 */
package com.selrinia.gwo.client.render.fx;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.RuntimeGunState;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.GunRenderSession;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleRenderPlan;
import com.selrinia.gwo.content.AxisDirection;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.ModuleStateValues;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Renders the beams and dots of the laser modules installed on a gun. */
public final class LaserModuleRenderer {
    /**
     * Starts false on every thread. Only renderFirstPerson reads it, so the scope overlay and
     * third-person capture still draw while it is set.
     */
    private static final ThreadLocal<Boolean> SUPPRESS_ORDINARY_FIRST_PERSON = ThreadLocal.withInitial(() -> false);
    /**
     * One session shared by all guns. Its answer, from the gun identity, the view, the stored
     * laser flag and the canted aim target, gates every render and decides the next toggle state.
     */
    private static final CantedLaserSession CANTED_LASER_SESSION = new CantedLaserSession();
    /**
     * Keyed by plan; the WeakHashMap lets an entry go once its plan is no longer strongly
     * reachable. A plan is calibrated once, so later changes to its module states are not re-read
     * for that same plan.
     */
    private static final java.util.Map<ModuleRenderPlan, java.util.Map<String, CalibratedLaser>> CALIBRATIONS =
        new java.util.WeakHashMap<>();

    private LaserModuleRenderer() {}

    public static void renderFirstPerson(GunRenderSession session) {
        // The flag is per thread, so suppressing here has no effect on passes drawn from other
        // threads.
        if (SUPPRESS_ORDINARY_FIRST_PERSON.get()) return;
        render(session, true, false, null, null);
    }

    /**
     * Renders the first-person laser for the scope overlay, using the supplied
     * gun pose instead of the current pose stack.
     */
    public static void renderFirstPersonScopeOverlay(GunRenderSession session,
                                                     Matrix4f firstPersonGunPose) {
        // The supplied pose replaces the pose stack's top as the base of every emitter matrix.
        render(session, true, true, null, firstPersonGunPose);
    }

    /**
     * The value stays set on this thread until it is set again.
     */
    public static void suppressOrdinaryFirstPerson(boolean suppressed) {
        SUPPRESS_ORDINARY_FIRST_PERSON.set(suppressed);
    }

    public static void captureThirdPerson(GunRenderSession session, UUID ownerId) {
        // The owner given here goes into the effect id and is passed on to renderThirdPerson.
        render(session, false, false, ownerId, null);
    }

    private static void render(GunRenderSession session, boolean firstPerson, boolean scopeOverlay,
                               UUID ownerId, Matrix4f firstPersonPoseOverride) {
        // Any missing context, plan or stack makes the call draw nothing.
        if (session == null || session.renderContext() == null || session.moduleRenderPlan() == null) return;
        if (session.stack() == null || !CANTED_LASER_SESSION.active(
                GunData.identityId(session.stack()), firstPerson,
                GunData.laserEnabled(session.stack()), RuntimeGunState.cantedAimTarget())) {
            return;
        }
        GunRenderContext context = session.renderContext();
        // The first call for a plan runs calibrate from bind poses; later frames reuse the stored
        // settings and directions.
        java.util.Map<String, CalibratedLaser> calibrated = CALIBRATIONS.computeIfAbsent(
            session.moduleRenderPlan(), ignored -> calibrate(session));
        // Resolves anchors from live animated poses in the status cache and hands back a copy, so
        // resolveNodePose cannot change the cached matrix.
        var rootResolver = (java.util.function.Function<String, Matrix4f>) anchor -> {
            Matrix4f pose = context.statusCache().get(anchor);
            return pose == null ? null : new Matrix4f(pose);
        };
        for (ModuleRenderInstance instance : session.moduleRenderPlan().instances()) {
            // Modules without enabled laser settings have no entry and are skipped.
            CalibratedLaser laser = calibrated.get(instance.unit().nodeId());
            LaserSettings settings = laser == null ? null : laser.settings();
            if (settings == null) continue;
            if (firstPerson && !settings.firstPerson()) continue;
            if (!firstPerson && !settings.thirdPerson()) continue;
            ModuleRenderPlan.ResolvedNodePose modulePose = session.moduleRenderPlan().resolveNodePose(
                instance.unit().nodeId(), rootResolver);
            // The emitter node's transform within the module's own compiled model.
            Matrix4f localEmitter = instance.modularModel().compiledModel().nodeGlobal(settings.emitterNode());
            if (modulePose == null || localEmitter == null) continue;
            // Applied right to left: the emitter's local transform, then the module node pose,
            // then the view or override base.
            Matrix4f emitterPose = new Matrix4f(
                firstPersonPoseOverride != null ? firstPersonPoseOverride
                    : context.poseStack().last().pose())
                .mul(modulePose.matrix()).mul(localEmitter);
            // First-person passes give no owner, so the local player's id is used, or "local" when
            // there is no player.
            UUID physicalOwnerId = ownerId;
            if (physicalOwnerId == null && net.minecraft.client.Minecraft.getInstance().player != null) {
                physicalOwnerId = net.minecraft.client.Minecraft.getInstance().player.getUUID();
            }
            String owner = physicalOwnerId == null ? "local" : physicalOwnerId.toString();
            String identity = session.stack() == null ? "" : GunData.identityId(session.stack());
            // For example "<uuid>:<gunId>:<nodeId>:<moduleId>", which keeps effects apart per
            // owner, gun and module slot.
            String effectId = owner + ":" + identity + ":" + instance.unit().nodeId()
                + ":" + instance.unit().moduleId();
            if (firstPerson) {
                if (scopeOverlay) {
                    LaserEffectRenderer.renderFirstPersonScopeOverlay(effectId, emitterPose,
                        context.buffers(), settings.color(), settings.range(), settings.beamWidth(),
                        settings.beamAlpha(), settings.dotSize(), settings.dotAlpha(),
                        laser.direction());
                } else {
                    LaserEffectRenderer.renderFirstPerson(effectId, emitterPose, context.buffers(),
                        settings.color(), settings.range(), settings.beamWidth(), settings.beamAlpha(),
                        settings.dotSize(), settings.dotAlpha(), laser.direction());
                }
            } else {
                // Passes the caller's ownerId as given, not the local-player fallback used in the
                // id.
                LaserEffectRenderer.renderThirdPerson(effectId, emitterPose, context.buffers(),
                    ownerId, settings.color(), settings.range(), settings.beamWidth(), settings.beamAlpha(),
                    settings.dotSize(), settings.dotAlpha(), laser.direction());
            }
        }
    }

    /**
     * Resolves nodes with the model's bind-pose global transforms rather than animated poses, so
     * the zeroed direction does not move with animation. Each laser module's node id maps to its
     * settings and direction.
     */
    private static java.util.Map<String, CalibratedLaser> calibrate(GunRenderSession session) {
        java.util.Map<String, CalibratedLaser> result = new java.util.HashMap<>();
        var bindResolver = (java.util.function.Function<String, Matrix4f>) name -> {
            GltfModelCache.NodeInfo node = session.model().nodeInfo(name);
            return node == null ? null : new Matrix4f(node.globalTransform());
        };
        ModuleRenderPlan plan = session.moduleRenderPlan();
        for (ModuleRenderInstance instance : plan.instances()) {
            LaserSettings settings = LaserSettings.from(instance.module());
            if (settings == null) continue;
            Matrix4f emitter = instance.modularModel().compiledModel().nodeGlobal(settings.emitterNode());
            ModuleRenderPlan.ResolvedNodePose pose = plan.resolveNodePose(instance.unit().nodeId(), bindResolver);
            java.util.Map<String, String> states = instance.module().states();
            // The zero reference marker defaults to "tag_flash" and is looked up module first.
            ModuleRenderPlan.ResolvedMarker reference = plan.resolveMarkerModuleFirst(
                states.getOrDefault("laser_zero_reference_node", "tag_flash"), "", false, bindResolver);
            // Uses the emitter in gun space (module pose times emitter), a reference axis
            // defaulting to "+x", and a zero distance defaulting to 25. A missing pose or marker
            // makes LaserZeroing return the plain forward axis.
            Vector3f direction = LaserZeroing.direction(
                pose == null || emitter == null ? null : new Matrix4f(pose.matrix()).mul(emitter),
                reference == null ? null : reference.matrix(), settings.forwardAxis(),
                LaserSettings.axis(states.getOrDefault("laser_zero_reference_axis", "+x")),
                ModuleStateValues.decimal(states, "laser_zero_distance", 25.0F),
                session.definition().gltfScale());
            // Stored even when the direction fell back to the forward axis, so the module still
            // draws.
            result.put(instance.unit().nodeId(), new CalibratedLaser(settings, direction));
        }
        return result;
    }

    private record CalibratedLaser(LaserSettings settings, Vector3f direction) {}

    /**
     * Null or empty stacks give false; otherwise the session picks the next persistent laser
     * state.
     */
    public static boolean nextLaserEnabled(ItemStack stack) {
        return stack != null && !stack.isEmpty()
            && CANTED_LASER_SESSION.nextPersistentState(GunData.identityId(stack),
            GunData.laserEnabled(stack), RuntimeGunState.cantedAimTarget());
    }

    /**
     * Reads the installed module tree from the stack and returns true at the first unit whose
     * definition yields laser settings. Unknown module ids give null and count as no laser.
     */
    public static boolean hasInstalledLaser(ItemStack stack, GunDefinition definition) {
        if (stack == null || stack.isEmpty() || definition == null) return false;
        for (ModuleTree.Unit unit : ModuleTree.read(GunData.modulesTag(stack))) {
            if (LaserSettings.from(definition.moduleTree().modules().get(unit.moduleId())) != null) return true;
        }
        return false;
    }

    /**
     * Render settings parsed from a module's string states, each with a default when absent.
     */
    record LaserSettings(String emitterNode, int color, float range, float beamWidth,
                         float beamAlpha, float dotSize, float dotAlpha,
                         boolean firstPerson, boolean thirdPerson, Vector3f forwardAxis) {
        static LaserSettings from(GunDefinition.ModuleDefinition module) {
            // Null unless the type is "laser" in any letter case and laser_enabled is true.
            if (module == null || !"laser".equalsIgnoreCase(module.type())) return null;
            java.util.Map<String, String> states = module.states();
            if (!ModuleStateValues.bool(states, "laser_enabled", false)) return null;
            return new LaserSettings(
                states.getOrDefault("laser_emitter_node", "tag_laser"),
                color(states.get("laser_color"), 0xFFFF2020),
                ModuleStateValues.decimal(states, "laser_range", 64.0F),
                ModuleStateValues.decimal(states, "laser_beam_width", 0.006F),
                ModuleStateValues.decimal(states, "laser_beam_alpha", 0.28F),
                ModuleStateValues.decimal(states, "laser_dot_size", 0.018F),
                ModuleStateValues.decimal(states, "laser_dot_alpha", 0.95F),
                ModuleStateValues.bool(states, "laser_first_person", true),
                ModuleStateValues.bool(states, "laser_third_person", true),
                axis(states.get("laser_forward_axis")));
        }

        static Vector3f axis(String configured) {
            AxisDirection axis = AxisDirection.parse(
                configured == null ? "+x" : configured, "laser.forward_axis");
            return new Vector3f(axis.x(), axis.y(), axis.z());
        }

        /**
         * Accepts an optional "#" and then an optional "0x"/"0X" prefix. Input that is not valid
         * hex, is blank, or has more than 16 digits falls back.
         */
        static int color(String configured, int fallback) {
            if (configured == null || configured.isBlank()) return fallback;
            String value = configured.trim();
            try {
                if (value.startsWith("#")) value = value.substring(1);
                if (value.startsWith("0x") || value.startsWith("0X")) value = value.substring(2);
                long parsed = Long.parseLong(value, 16);
                // Six or fewer digits get full alpha: "FF8000" gives 0xFFFF8000, and "F00" gives
                // 0xFF000F00 with no shorthand expansion. Eight digits keep their own alpha, so
                // "80FF0000" gives alpha 0x80. Longer values keep only their low 32 bits.
                return (int) (value.length() <= 6 ? 0xFF000000L | parsed : parsed);
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }
}
