/*
 * Draws a compiled first-person weapon scene directly, in opaque, transparent, magnified-scope and
 * effect stages. The render entry first checks that the frame, its scene and the direct renderer
 * can handle it, then runs the stages inside guard and emission-sweep scopes. Work that depends on
 * the caller, such as finding the scope stencil target and drawing module specials, goes through
 * Support. A scope stencil pass is opened before the stages and ended in a finally block, and the
 * laser is drawn either once or split into an ordinary part and a scope part.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.render.direct.CompiledWeaponScene;
import com.selrinia.gwo.client.render.direct.DirectRendererGuard;
import com.selrinia.gwo.client.render.direct.FirstPersonFrameData;
import com.selrinia.gwo.client.render.fx.LaserModuleRenderer;
import com.selrinia.gwo.client.render.gpu.EmissionSweep;
import com.selrinia.gwo.client.render.gpu.GwoFirstPersonDirectRenderer;
import com.selrinia.gwo.client.render.gpu.WeightedGltfMeshRenderer;
import com.selrinia.gwo.client.render.scope.ScopeStencilRenderer;
import com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus;

import java.util.function.Function;

import org.joml.Matrix4f;

/* Coordinates direct first-person scene rendering. */
public final class FirstPersonRenderCoordinator {
	private FirstPersonRenderCoordinator() {
	}

	public static void render(GunRenderSession session, FirstPersonFrameData frame, Support support) {
		// The guard scope opens before any check, so it is also closed on the early return.
		try (DirectRendererGuard.Scope ignored = DirectRendererGuard.begin()) {
			if (frame == null || !directSceneSpecialsSupported(session, frame.scene()) || !GwoFirstPersonDirectRenderer.available(frame)) {
				return;
			}
			try (EmissionSweep.Scope sweep = EmissionSweep.begin(session.renderContext())) {
				renderDirectFrame(session, frame, support);
			}
		}
	}

	/**
	 * Returns false for a null or empty scene, and true when there is no module plan to check.
	 * Otherwise every module model whose instance has player_avatar_enabled set to true needs a
	 * matching PLAYER_AVATAR special, and one missing special rejects the whole scene.
	 */
	private static boolean directSceneSpecialsSupported(GunRenderSession session, CompiledWeaponScene scene) {
		if (scene == null || scene.empty()) {
			return false;
		}
		if (session == null || session.moduleRenderPlan() == null) {
			return true;
		}
		for (CompiledWeaponScene.ModelDescriptor descriptor : scene.models()) {
			if (descriptor.source() != CompiledWeaponScene.SourceKind.MODULE) {
				continue;
			}
			ModuleRenderInstance instance = session.moduleRenderPlan().instance(descriptor.nodeId());
			// Skips modules that have no plan instance, and modules whose state is absent or does
			// not parse as true.
			if (instance == null || !Boolean.parseBoolean(instance.module().states().getOrDefault("player_avatar_enabled", "false"))) {
				continue;
			}
			// A module with the player avatar enabled needs its head special compiled into the scene.
			boolean headCompiled = false;
			for (CompiledWeaponScene.SpecialDrawDescriptor special : scene.specialDraws()) {
				if (special.modelIndex() == descriptor.index() && special.kind() == CompiledWeaponScene.SpecialKind.PLAYER_AVATAR) {
					headCompiled = true;
					break;
				}
			}
			if (!headCompiled) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The stencil pass starts outside the try, so the finally ends it on every return path.
	 * Nothing is drawn when there is no direct scope or it refuses opaque work. The transparent,
	 * scope and effect stages also need renderTransparent.
	 */
	private static void renderDirectFrame(GunRenderSession session, FirstPersonFrameData frame, Support support) {
		GunRenderContext context = session.renderContext();
		ScopeStencilRenderer.Target target = support.resolveScopeStencilTarget(context, frame);
		ScopeStencilRenderer.Pass stencil = ScopeStencilRenderer.begin(target, context, false);
		try (GwoFirstPersonDirectRenderer.DirectFrameScope direct = GwoFirstPersonDirectRenderer.beginFrame(frame)) {
			if (direct == null || !direct.renderOpaque()) {
				return;
			}
			if (WeightedGltfMeshRenderer.hasOpaque(context)) {
				direct.barrier();
				WeightedGltfMeshRenderer.renderOpaque(
					context,
					context.renderObject().material(),
					bone -> {
						RuntimeBoneRenderStatus status = context.statusCache().status(bone);
						return status != null && !status.visible();
					});
			}
			support.renderModuleSpecials(session, frame, direct);
			if (!direct.renderTransparent()) {
				return;
			}
			direct.barrier();
			for (GunVisualState.TransparentEntry entry : context.visualState().transparentEntries()) {
				WeightedGltfMeshRenderer.render(context, entry, bone -> {
					RuntimeBoneRenderStatus status = context.statusCache().status(bone);
					return status != null && !status.visible();
				});
			}
			support.renderWeightedModuleTransparents(session, frame, direct);
			// The stencil mode is switched only if a stencil pass actually began.
			if (stencil != null) {
				ScopeStencilRenderer.applyMode(false);
			}
			Function<String, Matrix4f> rootResolver = support.moduleRootResolver(context);
			for (ModuleRenderNode node : session.moduleRenderPlan().transparentRenderNodes()) {
				support.renderMagnifiedScopeNode(node, session.moduleRenderPlan(), context, rootResolver);
			}
			// A resolved target splits the laser. While effects draw, the stencil is suspended and
			// ordinary first-person lasers are suppressed, and the finally clears the suppression
			// even if an effect throws.
			boolean splitScopeLaser = target != null;
			if (splitScopeLaser && stencil != null) {
				ScopeStencilRenderer.suspend(stencil, context);
			}
			LaserModuleRenderer.suppressOrdinaryFirstPerson(splitScopeLaser);
			try {
				session.firstPersonContext().renderFirstPersonFx();
			} finally {
				LaserModuleRenderer.suppressOrdinaryFirstPerson(false);
			}
			if (splitScopeLaser) {
				// With no stencil pass, or one that fails to resume, only the ordinary laser is
				// drawn. Otherwise the ordinary laser is drawn, the stencil is held, and then the
				// scope laser is drawn.
				if (stencil == null || !ScopeStencilRenderer.resume(stencil, context, false)) {
					session.firstPersonContext().renderFirstPersonLaser();
				} else {
					session.firstPersonContext().renderFirstPersonLaser();
					ScopeStencilRenderer.hold(stencil, context, true);
					session.firstPersonContext().renderFirstPersonScopeLaser();
				}
			}
		} finally {
			ScopeStencilRenderer.end(stencil, context);
		}
	}

	/**
	 * Hooks the coordinator calls in this order during a frame: target lookup before the stencil
	 * begins, module specials after the opaque mesh, weighted module transparents after the
	 * transparent entries, then the root resolver and magnified scope nodes. The weighted
	 * transparent hook does nothing unless overridden.
	 */
	public interface Support {
		ScopeStencilRenderer.Target resolveScopeStencilTarget(GunRenderContext context, FirstPersonFrameData frame);

		void renderModuleSpecials(
			GunRenderSession session,
			FirstPersonFrameData frame,
			GwoFirstPersonDirectRenderer.DirectFrameScope direct
		);

		default void renderWeightedModuleTransparents(
			GunRenderSession session,
			FirstPersonFrameData frame,
			GwoFirstPersonDirectRenderer.DirectFrameScope direct
		) {
		}

		Function<String, Matrix4f> moduleRootResolver(GunRenderContext context);

		void renderMagnifiedScopeNode(
			ModuleRenderNode node,
			ModuleRenderPlan plan,
			GunRenderContext context,
			Function<String, Matrix4f> rootResolver
		);
	}
}
