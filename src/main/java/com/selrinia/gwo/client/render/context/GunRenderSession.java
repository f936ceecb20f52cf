/*
 * Carries the inputs of one gun render pass as one immutable record: item, definition, texture,
 * baked model, animation data, pose sampler, status cache, module snapshot and plan, and both
 * render contexts. It routes bone-marker lookups to RenderGraphMarkerResolver using graphContext
 * and poseSampler. The plain and module-first variants are chosen by a flag, and the indexed
 * variants return the resolver's own marker type.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Bundles the state of one gun render pass so render code can pass it around
 * as a single value.
 */
public record GunRenderSession(
		ItemStack stack,
		GunDefinition definition,
		ResourceLocation texture,
		GltfModelCache.BakedGltfModel model,
		GunAnimationCache.AnimationSet animationSet,
		FirstPersonRenderContext firstPersonContext,
		PoseFrameView.Lease poseViewLease,
		AnimationPose animation,
		JmeBonePoseSampler poseSampler,
		GunRenderStatusCache statusCache,
		ClientModuleTreeCache.Snapshot moduleSnapshot,
		ModuleRenderPlan moduleRenderPlan,
		FirstPersonGunRenderContext graphContext,
		GunRenderContext renderContext) {
	/**
	 * Arguments are passed through in canonical-constructor order.
	 */
	public static GunRenderSession of(
			ItemStack stack,
			GunDefinition definition,
			ResourceLocation texture,
			GltfModelCache.BakedGltfModel model,
			GunAnimationCache.AnimationSet animationSet,
			FirstPersonRenderContext firstPersonContext,
			PoseFrameView.Lease poseViewLease,
			AnimationPose animation,
			JmeBonePoseSampler poseSampler,
			GunRenderStatusCache statusCache,
			ClientModuleTreeCache.Snapshot moduleSnapshot,
			ModuleRenderPlan moduleRenderPlan,
			FirstPersonGunRenderContext graphContext,
			GunRenderContext renderContext) {
		return new GunRenderSession(stack, definition, texture, model, animationSet, firstPersonContext,
				poseViewLease, animation, poseSampler, statusCache, moduleSnapshot, moduleRenderPlan, graphContext, renderContext);
	}

	/**
	 * Fills the animation set, snapshot and plan with empty placeholders and leaves the rest null;
	 * because definition and renderContext are null, valid() returns false for it.
	 */
	public static GunRenderSession empty() {
		return new GunRenderSession(null, null, null, null, GunAnimationCache.empty(), null, null, null, null, null,
				ClientModuleTreeCache.Snapshot.of("", List.of()), ModuleRenderPlan.EMPTY, null, null);
	}

	/**
	 * A model that is present but isEmpty() also makes the session invalid.
	 */
	public boolean valid() {
		return definition != null && model != null && !model.isEmpty() && renderContext != null;
	}

	public boolean firstPerson() {
		return firstPersonContext != null;
	}

	public ModuleRenderPlan.ResolvedMarker resolveMarker(
			String boneName,
			String preferredNodeId,
			boolean markerSpace) {
		return resolveMarker(boneName, preferredNodeId, markerSpace, false);
	}

	/**
	 * Differs from resolveMarker only in sending true, which selects
	 * RenderGraphMarkerResolver.resolveModuleFirst.
	 */
	public ModuleRenderPlan.ResolvedMarker resolveModuleFirstMarker(
			String boneName,
			String preferredNodeId,
			boolean markerSpace) {
		return resolveMarker(boneName, preferredNodeId, markerSpace, true);
	}

	/**
	 * Uses the indexed resolver path and returns RenderGraphMarkerResolver.ResolvedMarker instead
	 * of ModuleRenderPlan.ResolvedMarker.
	 */
	public RenderGraphMarkerResolver.ResolvedMarker resolveIndexedMarker(
			String boneName,
			String preferredNodeId,
			boolean markerSpace) {
		return resolveIndexedMarker(boneName, preferredNodeId, markerSpace, false);
	}

	public RenderGraphMarkerResolver.ResolvedMarker resolveIndexedModuleFirstMarker(
			String boneName,
			String preferredNodeId,
			boolean markerSpace) {
		return resolveIndexedMarker(boneName, preferredNodeId, markerSpace, true);
	}

	private ModuleRenderPlan.ResolvedMarker resolveMarker(
			String boneName,
			String preferredNodeId,
			boolean markerSpace,
			boolean moduleFirst) {
		// A null or blank bone name returns null without calling the resolver, so every public
		// marker method can return null.
		if (boneName == null || boneName.isBlank()) {
			return null;
		}
		return moduleFirst
				? RenderGraphMarkerResolver.resolveModuleFirst(graphContext(), poseSampler, boneName, preferredNodeId, markerSpace)
				: RenderGraphMarkerResolver.resolve(graphContext(), poseSampler, boneName, preferredNodeId, markerSpace);
	}

	private RenderGraphMarkerResolver.ResolvedMarker resolveIndexedMarker(
			String boneName,
			String preferredNodeId,
			boolean markerSpace,
			boolean moduleFirst) {
		// Same guard as the non-indexed path, so callers must handle null here as well.
		if (boneName == null || boneName.isBlank()) {
			return null;
		}
		return moduleFirst
				? RenderGraphMarkerResolver.resolveIndexedModuleFirst(graphContext(), poseSampler, boneName, preferredNodeId, markerSpace)
				: RenderGraphMarkerResolver.resolveIndexed(graphContext(), poseSampler, boneName, preferredNodeId, markerSpace);
	}

	/**
	 * Always takes the indexed, non-module-first lookup. It returns a copy of the marker's model
	 * matrix, so the caller may change it freely, or null when the marker is not found.
	 */
	public Matrix4f resolveMarkerMatrix(String boneName, String preferredNodeId, boolean markerSpace,
			ModuleTree.Unit unit) {
		RenderGraphMarkerResolver.ResolvedMarker graphResolved = resolveIndexedMarker(boneName, preferredNodeId, markerSpace);
		if (graphResolved != null) {
			return new Matrix4f(graphResolved.modelMatrix());
		}
		return null;
	}

}
