/*
 * Queues and replays first-person gun effects: spent shells, muzzle flashes, tracer muzzle
 * snapshots and whole shot events. Request methods first check that the camera is in first person,
 * clearing all effect state when it is not or when the view has just flipped, then push tasks into
 * the shared static FX_TASKS queue. During the gun render, capturePending turns pending shots for
 * the current gun into events that carry poses, then drains the staged tasks from HIGHEST to
 * LOWEST and spawns their effects. renderMuzzleFlash drains tracer tasks, resolves the live muzzle
 * pose, updates the muzzle light state in GunWeaponStatus and draws the flash. All state is
 * static, and the drain calls reuse the same preallocated lists.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.camera.GunWeaponStatus;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.render.context.FirstPersonGunRenderContext;
import com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks;
import com.selrinia.gwo.client.render.delayed.FirstPersonFxTaskQueue;
import com.selrinia.gwo.client.render.delayed.PendingShotFxEvent;
import com.selrinia.gwo.client.render.delayed.ShotFxEvent;
import com.selrinia.gwo.client.render.delayed.Stage;
import com.selrinia.gwo.client.render.entity.FirstPersonTracerSnapshotManager;
import com.selrinia.gwo.client.render.fx.WeaponHeatEffects;
import com.selrinia.gwo.client.render.fx.bulletshell.BulletShellHandler;
import com.selrinia.gwo.client.render.fx.bulletshell.BulletShellRenderer;
import com.selrinia.gwo.client.render.fx.muzzleFlash.FirstPersonMuzzleFlashRenderer;
import com.selrinia.gwo.client.render.fx.muzzleFlash.MuzzleEffectResolver;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class FirstPersonShellRenderer {
	private static final int MAX_SHELLS = 20;
	private static final int MAX_PENDING_MUZZLE = 12;
	private static final int MAX_PENDING_SHOTS = 20;
	private static final long SHOT_EJECT_DEDUPE_MS = 500L;
	/**
	 * Bounded by the three limits above (shells, pending muzzle flashes, pending shots); every
	 * request, capture and render path reads or drains this one queue.
	 */
	private static final com.selrinia.gwo.client.render.delayed.FirstPersonFxTaskQueue FX_TASKS = new com.selrinia.gwo.client.render.delayed.FirstPersonFxTaskQueue(
			MAX_SHELLS, MAX_PENDING_MUZZLE, MAX_PENDING_SHOTS);
	/**
	 * Uses the 500 ms window to decide whether animation-driven ejects and flashes should be
	 * dropped once a shot has been queued.
	 */
	private static final ShellEjectDeduper SHELL_DEDUPER = new ShellEjectDeduper(
			SHOT_EJECT_DEDUPE_MS);
	/**
	 * These lists are reused by every drain so no list is allocated per frame; MAX_SHELLS is only
	 * their starting capacity.
	 */
	private static final List<com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Task> TRACER_DRAIN_BUFFER = new ArrayList<>(
			MAX_SHELLS);
	private static final List<com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Task> STAGE_DRAIN_BUFFER = new ArrayList<>(
			MAX_SHELLS);
	private static final List<PendingShotFxEvent> PENDING_SHOT_BUFFER = new ArrayList<>(MAX_SHELLS);

	/**
	 * incrementAndGet makes the first id 1, so real fire-event ids are always positive, and
	 * recordTracer ignores ids of 0 or less.
	 */
	private static final AtomicLong SOURCE_FIRE_EVENT_SEQUENCE = new AtomicLong();
	private static final FirstPersonFxViewGate VIEW_GATE = new FirstPersonFxViewGate();

	private FirstPersonShellRenderer() {
	}

	/**
	 * The deduper receives the current time and the count of queued SHOT tasks and can veto the
	 * shell; a captured SHOT task already throws its own shell in captureFireEvent.
	 */
	public static void requestEject() {
		if (!acceptsCurrentView())
			return;
		if (!SHELL_DEDUPER.allowAnimationEject(System.currentTimeMillis(),
				FX_TASKS.count(com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Type.SHOT)))
			return;
		FX_TASKS.requestAnimationShell();
	}

	/**
	 * Skips the deduper, but adds nothing while an ANIMATION_SHELL task is still queued, so this
	 * path keeps at most one of them pending.
	 */
	public static void requestMechanicalEject() {
		if (!acceptsCurrentView())
			return;
		if (FX_TASKS.count(
				com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Type.ANIMATION_SHELL) > 0)
			return;
		FX_TASKS.requestAnimationShell();
	}

	/**
	 * Same gate as requestEject, but it queues a MUZZLE task.
	 */
	public static void requestMuzzleFlash() {
		if (!acceptsCurrentView())
			return;
		if (!SHELL_DEDUPER.allowAnimationEject(System.currentTimeMillis(),
				FX_TASKS.count(com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Type.SHOT)))
			return;
		FX_TASKS.requestMuzzle();
	}

	public static void requestShotEffects(ItemStack stack, GunDefinition definition, long sourceFireEventId,
			Vec3 direction, Vec3 rayEndpoint, boolean includeTracer) {
		// Runs before the view check, so heat effects still update when the camera is not in first
		// person.
		WeaponHeatEffects.shot(WeaponHeatEffects.localOwner(), stack, definition, sourceFireEventId);
		if (!acceptsCurrentView())
			return;
		// Long.MIN_VALUE when no level is loaded.
		long gameTime = clientGameTime();
		GunDefinition.MuzzleEffectSettings settings = MuzzleEffectResolver.effectiveSettings(stack, definition);
		boolean shotQueued = FX_TASKS.requestPendingShot(
				new PendingShotFxEvent(sourceGunId(stack), sourceFireEventId,
						gameTime, direction, rayEndpoint, settings, GunData.loadedAmmoType(stack), includeTracer));
		// Only an accepted shot updates the deduper, so a shot rejected by the queue does not
		// suppress later animation ejects.
		if (shotQueued)
			SHELL_DEDUPER.onShotRequested(System.currentTimeMillis(), gameTime);
	}

	static long nextSourceFireEventId() {
		return SOURCE_FIRE_EVENT_SEQUENCE.incrementAndGet();
	}

	/**
	 * Marks a shot and switches the muzzle light on or off from the light flag of the effective
	 * emission settings.
	 */
	static void refreshShotLighting(ItemStack stack, GunDefinition definition) {
		GunWeaponStatus.INSTANCE.markShoot();
		GunDefinition.MuzzleEffectSettings settings = MuzzleEffectResolver.effectiveSettings(stack, definition);
		GunWeaponStatus.INSTANCE.updateMuzzleFlashLighting(shouldEnableMuzzleFlashLighting(settings));
	}

	static boolean shouldEnableMuzzleFlashLighting(GunDefinition.MuzzleEffectSettings settings) {
		return MuzzleEffectResolver.emission(settings).light();
	}

	static boolean shouldRequestMuzzlePoseRefresh(boolean shotQueued) {
		return !shotQueued;
	}

	/**
	 * Also resets the view gate, so the next view update counts as a first sighting and clears
	 * nothing.
	 */
	public static void clear() {
		clearEffects();
		VIEW_GATE.reset();
	}

	/**
	 * Clears effects only on a real change of view; the first call after a reset never clears.
	 */
	public static void updateCameraView(boolean firstPerson) {
		if (VIEW_GATE.update(firstPerson)) {
			clearEffects();
		}
	}

	/**
	 * Every request made outside first person clears all effects again, so nothing builds up in
	 * the other camera views.
	 */
	private static boolean acceptsCurrentView() {
		Minecraft minecraft = Minecraft.getInstance();
		boolean firstPerson = minecraft.options.getCameraType().isFirstPerson();
		updateCameraView(firstPerson);
		if (firstPerson)
			return true;
		clearEffects();
		return false;
	}

	/**
	 * Resets the task queue, tracer muzzle snapshots, deduper, shell cache, live shells and live
	 * flashes together, so no renderer keeps effects that the queue has forgotten.
	 */
	private static void clearEffects() {
		FX_TASKS.clear();
		FirstPersonTracerSnapshotManager.clear();
		SHELL_DEDUPER.clear();
		BulletShellHandler.clearCache();
		BulletShellRenderer.clear();
		FirstPersonMuzzleFlashRenderer.clear();
	}

	private static long clientGameTime() {
		Minecraft minecraft = Minecraft.getInstance();
		return minecraft.level == null ? Long.MIN_VALUE : minecraft.level.getGameTime();
	}

	/**
	 * A null or empty stack, or a missing identity, gives "", and pending shots are drained by
	 * this id; a shot queued with "" only matches a session whose stack also yields "".
	 */
	private static String sourceGunId(ItemStack stack) {
		if (stack == null || stack.isEmpty())
			return "";
		String identity = GunData.identityId(stack);
		return identity == null ? "" : identity;
	}

	public static void capturePending(ItemStack stack, GltfModelCache.BakedGltfModel baked,
			GunDefinition definition, AnimationPose pose, JmeBonePoseSampler poseSampler,
			PoseStack poseStack, ResourceLocation texture) {
		capturePending(stack, baked, definition, pose, poseSampler, poseStack, texture, null);
	}

	/**
	 * Pending shots are resolved and enqueued before any stage is drained, and the stages then run
	 * in fixed priority order. Passing null buffers is fine here because capture only spawns
	 * effects and draws nothing.
	 */
	public static void capturePending(ItemStack stack, GltfModelCache.BakedGltfModel baked,
			GunDefinition definition, AnimationPose pose, JmeBonePoseSampler poseSampler,
			PoseStack poseStack, ResourceLocation texture, FirstPersonGunRenderContext graphContext) {
		FxRenderSession session = FxRenderSession.of(stack, definition, poseSampler, poseStack, null, graphContext);
		resolvePendingShots(session);
		captureStagePending(Stage.HIGHEST, session);
		captureStagePending(Stage.HIGH, session);
		captureStagePending(Stage.NORMAL, session);
		captureStagePending(Stage.LOW, session);
		captureStagePending(Stage.LOWEST, session);
	}

	private static void resolvePendingShots(FxRenderSession session) {
		// Each drained shot gets a muzzle pose sampled with the settings captured when it was
		// requested, plus the current brass pose, and goes back into the queue as a resolved shot.
		for (PendingShotFxEvent pending : FX_TASKS.drainPendingForGun(session.sourceGunId(), PENDING_SHOT_BUFFER)) {
			FX_TASKS.enqueueResolvedShot(session.resolve(pending));
		}
	}

	public static void captureCurrentMuzzleLight(ItemStack stack, GunDefinition definition,
			JmeBonePoseSampler poseSampler, PoseStack poseStack,
			FirstPersonGunRenderContext graphContext) {

		// The returned effect is discarded; the call exists only for its side effects on the
		// visual muzzle pose and muzzle lighting in GunWeaponStatus.
		FxRenderSession.of(stack, definition, poseSampler, poseStack, null, graphContext).resolveMuzzleEffect();
	}

	public static void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
		BulletShellRenderer.renderInFirstPerson(poseStack, buffers, packedLight);
	}

	public static void renderMuzzleFlash(GunDefinition definition, JmeBonePoseSampler poseSampler,
			PoseStack poseStack, MultiBufferSource buffers) {
		renderMuzzleFlash(ItemStack.EMPTY, definition, poseSampler, poseStack, buffers);
	}

	/**
	 * A null PoseStack gives a null gun pose, which is passed on to the resolver.
	 */
	public static void renderMuzzleFlash(ItemStack stack, GunDefinition definition,
			JmeBonePoseSampler poseSampler, PoseStack poseStack, MultiBufferSource buffers) {
		Matrix4f gunPose = poseStack == null ? null : poseStack.last().pose();
		renderMuzzleFlash(stack, definition, poseSampler, gunPose, buffers);
	}

	public static void renderMuzzleFlash(GunDefinition definition, JmeBonePoseSampler poseSampler,
			Matrix4f gunPose, MultiBufferSource buffers) {
		renderMuzzleFlash(ItemStack.EMPTY, definition, poseSampler, gunPose, buffers);
	}

	public static void renderMuzzleFlash(ItemStack stack, GunDefinition definition,
			JmeBonePoseSampler poseSampler, Matrix4f gunPose, MultiBufferSource buffers) {
		renderMuzzleFlash(stack, definition, poseSampler, gunPose, buffers, null);
	}

	public static void renderMuzzleFlash(ItemStack stack, GunDefinition definition,
			JmeBonePoseSampler poseSampler, Matrix4f gunPose, MultiBufferSource buffers,
			FirstPersonGunRenderContext graphContext) {
		renderMuzzleFlash(stack, definition, poseSampler, gunPose, buffers, graphContext, LightTexture.FULL_BRIGHT);
	}

	/**
	 * Overloads that leave out the stack, context or light end up here with ItemStack.EMPTY, a
	 * null context and LightTexture.FULL_BRIGHT.
	 */
	public static void renderMuzzleFlash(ItemStack stack, GunDefinition definition,
			JmeBonePoseSampler poseSampler, Matrix4f gunPose, MultiBufferSource buffers,
			FirstPersonGunRenderContext graphContext, int packedLight) {
		FxRenderSession session = FxRenderSession.of(stack, definition, poseSampler, gunPose, buffers, graphContext);
		// Tracers are drained before the flash is drawn, so each records the muzzle pose of this
		// frame.
		recordPendingTracers(session);
		MuzzleEffectResolver.MuzzleEffect effect = session.resolveMuzzleEffect();
		GunDefinition.MuzzleEffectSettings settings = effect.settings();
		MuzzleEffectResolver.MuzzleEmission emission = MuzzleEffectResolver.emission(settings);
		float flameAlpha = emission.flameAlpha();
		float smokeAlpha = emission.smokeAlpha();
		GunWeaponStatus weaponStatus = GunWeaponStatus.INSTANCE;
		if (weaponStatus.isUsingScope()) {
			// While the scope is in use, the flame and smoke alphas are both scaled by a
			// visibility factor computed from aiming progress with the bounds 0.5 and 0.92.
			float directFx = MagnifiedScopeOptics.directFxVisibility(weaponStatus.aimingProgress(), 0.5F, 0.92F);
			flameAlpha *= directFx;
			smokeAlpha *= directFx;
		}
		// A hidden effect passes a null pose to the renderer instead of skipping the call.
		FirstPersonMuzzleFlashRenderer.render(effect.visible() ? effect.pose() : null, buffers, settings, flameAlpha,
				smokeAlpha, packedLight);
	}

	private static void recordPendingTracers(FxRenderSession session) {
		List<DelayedFirstPersonFxTasks.Task> tracers = FX_TASKS
				.drain(DelayedFirstPersonFxTasks.Type.TRACER, TRACER_DRAIN_BUFFER);
		for (DelayedFirstPersonFxTasks.Task tracer : tracers) {
			session.recordTracer(tracer);
		}
	}

	private static Vec3 matrixTranslation(Matrix4f pose) {
		if (pose == null)
			return null;
		Vector3f translation = pose.getTranslation(new Vector3f());
		return new Vec3(translation.x(), translation.y(), translation.z());
	}

	/**
	 * The local +X axis is taken as the muzzle's forward direction; a near-zero result (squared
	 * length below 1e-8) returns null rather than being normalized.
	 */
	private static Vec3 matrixDirection(Matrix4f pose) {
		if (pose == null)
			return null;
		Vector3f direction = pose.transformDirection(new Vector3f(1.0F, 0F, 0F));
		if (direction.lengthSquared() < 1e-08F)
			return null;
		return new Vec3(direction.x(), direction.y(), direction.z()).normalize();
	}

	/**
	 * The direction only has to be non-degenerate; the result is always the same fixed offset (0,
	 * -0.15, -0.35).
	 */
	private static Vec3 firstPersonMuzzle(Vec3 direction) {
		if (direction == null || direction.lengthSqr() < 1e-06)
			return null;
		return new Vec3(0.0, -0.15, -0.35);
	}

	/**
	 * Stores the raw pose's translation and its +X direction, not normalized, as the visual
	 * first-person muzzle pose.
	 */
	private static void captureVisualMuzzlePosition(
			MuzzleEffectResolver.MuzzleEffect effect) {
		if (effect == null || effect.rawPose() == null)
			return;
		Matrix4f pose = effect.rawPose();
		Vector3f translation = pose.getTranslation(new Vector3f());
		Vector3f direction = pose.transformDirection(new Vector3f(
				1.0F, 0F, 0F));
		GunWeaponStatus.INSTANCE.updateVisualFirstPersonMuzzlePose(translation, direction);
	}

	/**
	 * Returns early when the stage is empty.
	 */
	private static void captureStagePending(Stage stage, FxRenderSession session) {
		List<com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Task> tasks = FX_TASKS.drain(stage,
				STAGE_DRAIN_BUFFER);
		if (tasks.isEmpty())
			return;
		for (com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Task task : tasks) {
			captureTask(task, session);
		}
	}

	private static void captureTask(
			com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Task task, FxRenderSession session) {
		// SHELL and ANIMATION_SHELL both throw a shell from the current live pose; any other type
		// is ignored.
		switch (task.type()) {
			case SHOT -> session.captureFireEvent(task);
			case MUZZLE -> session.queueMuzzleFlash();
			case TRACER -> session.recordTracer(task);
			case SHELL, ANIMATION_SHELL -> session.throwShell();
			default -> {
			}
		}
	}

	/**
	 * Uses the settings carried by the resolved effect. A hidden effect turns off muzzle lighting;
	 * otherwise the light is placed at the raw pose, and its flag is true when the settings are
	 * null or show a visible flame.
	 */
	private static MuzzleEffectResolver.MuzzleEffect resolveMuzzleEffect(
			ItemStack stack, GunDefinition definition, JmeBonePoseSampler poseSampler,
			Matrix4f gunPose, FirstPersonGunRenderContext graphContext) {
		MuzzleEffectResolver.MuzzleEffect effect = MuzzleEffectResolver.resolve(
				stack, definition, poseSampler, graphContext, gunPose);
		captureVisualMuzzlePosition(effect);
		GunDefinition.MuzzleEffectSettings settings = effect.settings();
		if (!effect.visible()) {
			GunWeaponStatus.INSTANCE.clearMuzzleFlashLighting();
			return effect;
		}
		GunWeaponStatus.INSTANCE.configureMuzzleFlashLighting(settings == null ? null : settings.visual().flameLight());
		GunWeaponStatus.INSTANCE.updateMuzzleFlashPosition(
				MuzzleEffectResolver.muzzleLightPosition(effect.rawPose()), settings == null || settings.hasVisibleFlame());
		return effect;
	}

	/**
	 * Shot-time variant: the captured settings drive both the resolve and the light, and the light
	 * flag comes from the emission's light() rather than hasVisibleFlame().
	 */
	private static MuzzleEffectResolver.MuzzleEffect resolveMuzzleEffect(
			ItemStack stack, GunDefinition definition, JmeBonePoseSampler poseSampler,
			Matrix4f gunPose, FirstPersonGunRenderContext graphContext,
			GunDefinition.MuzzleEffectSettings capturedSettings) {
		MuzzleEffectResolver.MuzzleEffect effect = MuzzleEffectResolver.resolve(
				stack, definition, poseSampler, graphContext, gunPose, capturedSettings);
		captureVisualMuzzlePosition(effect);
		if (!effect.visible()) {
			GunWeaponStatus.INSTANCE.clearMuzzleFlashLighting();
			return effect;
		}
		GunWeaponStatus.INSTANCE.configureMuzzleFlashLighting(
				capturedSettings == null ? null : capturedSettings.visual().flameLight());
		GunWeaponStatus.INSTANCE.updateMuzzleFlashPosition(
				MuzzleEffectResolver.muzzleLightPosition(effect.rawPose()),
				MuzzleEffectResolver.emission(capturedSettings).light());
		return effect;
	}

	static Vector3f muzzleLightPosition(Matrix4f rawMuzzlePose) {
		return MuzzleEffectResolver.muzzleLightPosition(rawMuzzlePose);
	}

	static Matrix4f tracerMuzzlePose(
			MuzzleEffectResolver.MuzzleEffect effect) {
		return effect == null ? null : effect.rawPose();
	}

	/**
	 * Bundles one frame's render inputs. Only the PoseStack factory keeps a poseStack; the
	 * Matrix4f factory leaves it null, so throwShell and the brass-pose resolve then receive null.
	 */
	private record FxRenderSession(
			ItemStack stack,
			GunDefinition definition,
			JmeBonePoseSampler poseSampler,
			PoseStack poseStack,
			Matrix4f gunPose,
			MultiBufferSource buffers,
			FirstPersonGunRenderContext graphContext) {

		static FxRenderSession of(ItemStack stack, GunDefinition definition,
				JmeBonePoseSampler poseSampler, PoseStack poseStack,
				MultiBufferSource buffers, FirstPersonGunRenderContext graphContext) {
			Matrix4f pose = poseStack == null ? null : poseStack.last().pose();
			return new FxRenderSession(stack, definition, poseSampler, poseStack, pose, buffers, graphContext);
		}

		static FxRenderSession of(ItemStack stack, GunDefinition definition,
				JmeBonePoseSampler poseSampler, Matrix4f gunPose,
				MultiBufferSource buffers, FirstPersonGunRenderContext graphContext) {
			return new FxRenderSession(stack, definition, poseSampler, null, gunPose, buffers, graphContext);
		}

		void throwShell() {

			com.selrinia.gwo.client.render.fx.bulletshell.BulletShellHandler.throwShell(stack, definition, poseSampler,
					poseStack, graphContext);
		}

		/**
		 * Unlike the no-argument variant, this throws from the ammo id and brass pose captured
		 * when the shot was resolved, not from the live pose.
		 */
		void throwShell(ShotFxEvent event) {
			com.selrinia.gwo.client.render.fx.bulletshell.BulletShellHandler.throwShell(stack, definition,
					event == null ? null : event.firedAmmoId(), event == null ? null : event.brassPose());
		}

		void queueMuzzleFlash() {
			MuzzleEffectResolver.MuzzleEffect effect = resolveMuzzleEffect();
			queueMuzzleFlash(effect);
		}

		/**
		 * Pushes a flash only when the effect is visible and emits flame or smoke.
		 */
		void queueMuzzleFlash(MuzzleEffectResolver.MuzzleEffect effect) {

			MuzzleEffectResolver.MuzzleEmission emission = MuzzleEffectResolver.emission(effect.settings());
			if (effect.visible() && (emission.flame() || emission.smoke())) {
				FirstPersonMuzzleFlashRenderer.push(effect.pose(), effect.settings());
			}
		}

		/**
		 * Combines the muzzle raw pose and brass pose sampled now into the ShotFxEvent that the
		 * staged drain later replays.
		 */
		ShotFxEvent resolve(PendingShotFxEvent pending) {
			MuzzleEffectResolver.MuzzleEffect effect = FirstPersonShellRenderer.resolveMuzzleEffect(
					stack, definition, poseSampler, gunPose, graphContext, pending.muzzleSettings());
			Matrix4f brassPose = com.selrinia.gwo.client.render.fx.bulletshell.BulletShellHandler.resolveInitialPose(
					stack, definition, poseSampler, poseStack, graphContext);
			return pending.resolve(effect.rawPose(), brassPose);
		}

		String sourceGunId() {
			return FirstPersonShellRenderer.sourceGunId(stack);
		}

		/**
		 * Replays a resolved shot from its snapshot: flash pose and settings, muzzle lighting, a
		 * shell unless the definition's shell effect has ejectOnFire false, a link every time, and
		 * a tracer only if includeTracer is set. The tracer uses the snapshot effect, not the live
		 * pose.
		 */
		void captureFireEvent(com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Task shot) {
			ShotFxEvent resolved = shot == null ? null : shot.event();
			if (resolved == null)
				return;
			GunWeaponStatus.INSTANCE.markShoot();
			MuzzleEffectResolver.MuzzleEffect effect = MuzzleEffectResolver.fromSnapshot(
					resolved.flashPose(), resolved.muzzleSettings());
			GunWeaponStatus.INSTANCE
					.updateMuzzleFlashLighting(MuzzleEffectResolver.emission(resolved.muzzleSettings()).light());
			queueMuzzleFlash(effect);

			if (definition == null || definition.shellEffect() == null || definition.shellEffect().ejectOnFire()) {
				throwShell(resolved);
			}
			com.selrinia.gwo.client.render.fx.bulletshell.BulletShellHandler.throwLink(stack, definition, poseSampler,
					poseStack, graphContext);
			if (resolved.includeTracer()) {
				recordTracer(resolved, effect);
			}
		}

		/**
		 * A bare tracer task takes the muzzle pose of this frame.
		 */
		void recordTracer(com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Task tracer) {
			recordTracer(tracer, resolveMuzzleEffect());
		}

		void recordTracer(com.selrinia.gwo.client.render.delayed.DelayedFirstPersonFxTasks.Task tracer,
				MuzzleEffectResolver.MuzzleEffect effect) {
			ShotFxEvent event = tracer == null ? null : tracer.event();
			if (event == null) {
				// For a task without an event, builds a placeholder from an empty gun id, 0L and
				// Long.MIN_VALUE, keeping only the task's direction.
				event = ShotFxEvent.of("", 0L, Long.MIN_VALUE,
						tracer == null ? null : tracer.direction());
			}
			recordTracer(event, effect);
		}

		void recordTracer(ShotFxEvent resolved, MuzzleEffectResolver.MuzzleEffect effect) {
			// Ids of 0 or less are ignored; real ids from nextSourceFireEventId start at 1.
			if (resolved == null || resolved.sourceFireEventId() <= 0L)
				return;
			Vec3 fallbackDirection = resolved == null ? null : resolved.direction();
			Matrix4f currentMuzzlePose = resolved == null ? null : resolved.flashPose();
			// The event's own flash pose takes precedence; the given effect's raw pose is only the
			// fallback.
			if (currentMuzzlePose == null)
				currentMuzzlePose = tracerMuzzlePose(effect);
			Vec3 muzzle = matrixTranslation(currentMuzzlePose);
			Vec3 muzzleDirection = matrixDirection(currentMuzzlePose);
			// With no muzzle position but a known direction, the fixed first-person offset is used
			// instead; the muzzle direction can stay null.
			if (muzzle == null && fallbackDirection != null)
				muzzle = firstPersonMuzzle(fallbackDirection);
			FirstPersonTracerSnapshotManager.captureMuzzle(resolved.sourceFireEventId(), muzzle,
					muzzleDirection);
		}

		MuzzleEffectResolver.MuzzleEffect resolveMuzzleEffect() {
			return FirstPersonShellRenderer.resolveMuzzleEffect(
					stack, definition, poseSampler, gunPose, graphContext);
		}
	}

}
