/*
 * Groups the parts of a first-person weapon render and hands the drawing to the arms node and the
 * effects node. It also looks up marker transforms by name, either from the model's own bones or
 * from the module plan, in an order the caller chooses. Null parts are replaced by empty defaults,
 * so the methods use every component without checking it.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.jme.JmeBonePoseSampler;

import java.util.function.Function;

import org.joml.Matrix4f;

public record FirstPersonRenderGraph(
	ModularRenderModel modularModel,
	CompiledGltfRenderModel gunModel,
	ModuleRenderPlan moduleRenderPlan,
	GunVisualState visualState,
	GunSlotVisibilityState slotVisibilityState,
	ArmsRenderNode armsRenderNode,
	FirstPersonFxGraphNode fxGraphNode
) {
	/**
	 * Shared all-empty graph; its arms node is a fresh instance created once.
	 */
	public static final FirstPersonRenderGraph EMPTY = new FirstPersonRenderGraph(
		ModularRenderModel.EMPTY,
		CompiledGltfRenderModel.EMPTY,
		ModuleRenderPlan.EMPTY,
		GunVisualState.EMPTY,
		GunSlotVisibilityState.EMPTY,
		new ArmsRenderNode(),
		FirstPersonFxGraphNode.INSTANCE
	);

	/**
	 * Each null component falls back to its empty value, or to a new arms node.
	 */
	public FirstPersonRenderGraph {
		modularModel = modularModel == null ? ModularRenderModel.EMPTY : modularModel;
		gunModel = gunModel == null ? CompiledGltfRenderModel.EMPTY : gunModel;
		moduleRenderPlan = moduleRenderPlan == null ? ModuleRenderPlan.EMPTY : moduleRenderPlan;
		visualState = visualState == null ? GunVisualState.EMPTY : visualState;
		slotVisibilityState = slotVisibilityState == null ? GunSlotVisibilityState.EMPTY : slotVisibilityState;
		armsRenderNode = armsRenderNode == null ? new ArmsRenderNode() : armsRenderNode;
		fxGraphNode = fxGraphNode == null ? FirstPersonFxGraphNode.INSTANCE : fxGraphNode;
	}

	/**
	 * Form without a modular model, which uses the empty modular model.
	 */
	public FirstPersonRenderGraph(
		CompiledGltfRenderModel gunModel,
		ModuleRenderPlan moduleRenderPlan,
		GunVisualState visualState,
		GunSlotVisibilityState slotVisibilityState,
		ArmsRenderNode armsRenderNode,
		FirstPersonFxGraphNode fxGraphNode
	) {
		this(ModularRenderModel.EMPTY, gunModel, moduleRenderPlan, visualState, slotVisibilityState, armsRenderNode, fxGraphNode);
	}

	public boolean hasModules() {
		return !moduleRenderPlan.empty();
	}

	public boolean recordFirstPerson(GunRenderSession session) {
		return this.armsRenderNode.record(session);
	}

	public void captureFirstPersonFx(GunRenderSession session) {
		this.fxGraphNode.capture(session);
	}

	/**
	 * Draws the arms node first, then the effects node with the given gun pose.
	 */
	public void renderFirstPerson(GunRenderSession session, Matrix4f firstPersonGunPose) {
		renderOpaque(session);
		renderFirstPersonFx(session, firstPersonGunPose);
	}

	public void renderOpaque(GunRenderSession session) {
		this.armsRenderNode.render(session);
	}

	/**
	 * Same arms draw as renderOpaque.
	 */
	public void renderFirstPersonArms(GunRenderSession session) {
		renderOpaque(session);
	}

	public void renderFirstPersonFx(GunRenderSession session, Matrix4f firstPersonGunPose) {
		this.fxGraphNode.render(session, firstPersonGunPose);
	}

	/**
	 * Tries the model's own bones before the module plan.
	 */
	public ModuleRenderPlan.ResolvedMarker resolveMarker(
		JmeBonePoseSampler sampler,
		String boneName,
		String preferredNodeId,
		boolean markerSpace
	) {
		return resolveMarkerInternal(sampler, boneName, preferredNodeId, markerSpace, false);
	}

	/**
	 * Tries the module plan before the model's own bones, so a module marker wins over a root bone
	 * of the same name.
	 */
	public ModuleRenderPlan.ResolvedMarker resolveMarkerModuleFirst(
		JmeBonePoseSampler sampler,
		String boneName,
		String preferredNodeId,
		boolean markerSpace
	) {
		return resolveMarkerInternal(sampler, boneName, preferredNodeId, markerSpace, true);
	}

	/**
	 * Returns null for a null or blank name, or when no source yields a transform. Module markers
	 * are always resolved in marker space, while the direct lookup follows markerSpace. For
	 * example, with moduleFirst false and a root bone found, the plan is never consulted. With
	 * moduleFirst true, the plan goes first, and the direct lookup runs only if the plan is empty
	 * or finds nothing.
	 */
	private ModuleRenderPlan.ResolvedMarker resolveMarkerInternal(
		JmeBonePoseSampler sampler,
		String boneName,
		String preferredNodeId,
		boolean markerSpace,
		boolean moduleFirst
	) {
		if ((boneName == null) || boneName.isBlank()) {
			return profileMarkerOutcome(null);
		}
		Function<String, Matrix4f> moduleAnchorResolver = RenderGraphMarkerResolver.rootResolver(modularModel, sampler, true);
		Function<String, Matrix4f> directRootResolver = RenderGraphMarkerResolver.rootResolver(modularModel, sampler, markerSpace);
		if (!moduleFirst) {
			Matrix4f root = directRootResolver.apply(boneName);
			if (root != null) {
				return profileMarkerOutcome(new ModuleRenderPlan.ResolvedMarker(boneName, null, null, root, true, rootBoneIndex(boneName)));
			}
		}
		if (!moduleRenderPlan.empty()) {
			ModuleRenderPlan.ResolvedMarker resolved = moduleRenderPlan.resolveModuleMarkerOnly(boneName, preferredNodeId, markerSpace, moduleAnchorResolver);
			if (resolved != null) {
				return profileMarkerOutcome(resolved);
			}
		}
		Matrix4f root = directRootResolver.apply(boneName);
		return profileMarkerOutcome(root == null ? null : new ModuleRenderPlan.ResolvedMarker(boneName, null, null, root, true, rootBoneIndex(boneName)));
	}

	private static ModuleRenderPlan.ResolvedMarker profileMarkerOutcome(ModuleRenderPlan.ResolvedMarker resolved) {
		return resolved;
	}

	/**
	 * Prefers the marker index and falls back to the bone index when the marker index gives a
	 * negative position; a null or blank name gives -1.
	 */
	private int rootBoneIndex(String boneName) {
		if ((boneName == null) || boneName.isBlank()) {
			return -1;
		}
		int markerIndex = modularModel.markerIndex().indexOf(boneName);
		return markerIndex >= 0 ? markerIndex : modularModel.boneIndex().indexOf(boneName);
	}
}
