/*
 * Holds the inputs one first-person pose was built from, along with the pose template and render
 * objects built from them. Callers build a frame through one of the constructors and later pass
 * the next frame's inputs to matches before reusing it. Model and animation set are compared by
 * identity, the module snapshot by its signature, the base sample by its clip name, and the other
 * keys by value.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.client.runtime.PoseStructuralKey;
import com.selrinia.gwo.client.runtime.RuntimeAnimationSnapshot;
import com.selrinia.gwo.client.runtime.RuntimeBaseSample;

import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/* Cached first-person pose frame. */
public record FirstPersonPoseFrame(
	ResourceLocation contentId,
	int ammo,
	GltfModelCache.BakedGltfModel model,
	GunAnimationCache.AnimationSet animationSet,
	RuntimeBaseSample baseSample,
	RuntimeAnimationSnapshot animationSnapshot,
	PoseStructuralKey structuralKey,
	ResourceLocation fallbackTexture,
	AnimationPose poseTemplate,
	GunRenderObject renderObject,
	GunVisualState visualState,
	GunSlotVisibilityState slotVisibilityState,
	FirstPersonGunRenderContext firstPersonGunContext,
	ModuleRenderPlan moduleRenderPlan,
	ClientModuleTreeCache.Snapshot moduleSnapshot,
	String armProfileKey,
	String itemIdentity,
	String shaderPackState,
	Map<String, Boolean> visibilityCache
) {
	/**
	 * Shorter form that stores empty strings for item identity and shader pack state, and keeps
	 * the pose argument as the poseTemplate component.
	 */
	public FirstPersonPoseFrame(
		ResourceLocation contentId,
		int ammo,
		GltfModelCache.BakedGltfModel model,
		GunAnimationCache.AnimationSet animationSet,
		RuntimeBaseSample baseSample,
		RuntimeAnimationSnapshot animationSnapshot,
		PoseStructuralKey structuralKey,
		ResourceLocation fallbackTexture,
		AnimationPose pose,
		JmeBonePoseSampler poseSampler,
		GunRenderStatusCache statusCache,
		GunRenderObject renderObject,
		GunVisualState visualState,
		GunSlotVisibilityState slotVisibilityState,
		FirstPersonGunRenderContext firstPersonGunContext,
		ModuleRenderPlan moduleRenderPlan,
		ClientModuleTreeCache.Snapshot moduleSnapshot,
		String armProfileKey,
		Map<String, Boolean> visibilityCache
	) {
		this(
			contentId,
			ammo,
			model,
			animationSet,
			baseSample,
			animationSnapshot,
			structuralKey,
			fallbackTexture,
			pose,
			renderObject,
			visualState,
			slotVisibilityState,
			firstPersonGunContext,
			moduleRenderPlan,
			moduleSnapshot,
			armProfileKey,
			"",
			"",
			visibilityCache
		);
	}

	/**
	 * Full form that forwards every stored value to the canonical constructor, with the pose
	 * argument kept as poseTemplate.
	 */
	public FirstPersonPoseFrame(
		ResourceLocation contentId,
		int ammo,
		GltfModelCache.BakedGltfModel model,
		GunAnimationCache.AnimationSet animationSet,
		RuntimeBaseSample baseSample,
		RuntimeAnimationSnapshot animationSnapshot,
		PoseStructuralKey structuralKey,
		ResourceLocation fallbackTexture,
		AnimationPose pose,
		JmeBonePoseSampler poseSampler,
		GunRenderStatusCache statusCache,
		GunRenderObject renderObject,
		GunVisualState visualState,
		GunSlotVisibilityState slotVisibilityState,
		FirstPersonGunRenderContext firstPersonGunContext,
		ModuleRenderPlan moduleRenderPlan,
		ClientModuleTreeCache.Snapshot moduleSnapshot,
		String armProfileKey,
		String itemIdentity,
		String shaderPackState,
		Map<String, Boolean> visibilityCache
	) {
		this(
			contentId,
			ammo,
			model,
			animationSet,
			baseSample,
			animationSnapshot,
			structuralKey,
			fallbackTexture,
			pose,
			renderObject,
			visualState,
			slotVisibilityState,
			firstPersonGunContext,
			moduleRenderPlan,
			moduleSnapshot,
			armProfileKey,
			itemIdentity,
			shaderPackState,
			visibilityCache
		);
	}

	/**
	 * Decides whether a cached frame fits the next inputs. Both base samples must be non-null,
	 * because clipName is called on each of them.
	 */
	public boolean matches(
		ResourceLocation nextContentId,
		int nextAmmo,
		GltfModelCache.BakedGltfModel nextModel,
		GunAnimationCache.AnimationSet nextAnimationSet,
		RuntimeBaseSample nextBaseSample,
		PoseStructuralKey nextStructuralKey,
		ResourceLocation nextTexture,
		ClientModuleTreeCache.Snapshot nextModuleSnapshot,
		String nextArmProfileKey,
		String nextItemIdentity,
		String nextShaderPackState
	) {
		// Model and animation set must be the very same instances, while the other keys use
		// Objects.equals, so two nulls count as equal. For example, two distinct module snapshots
		// with the same signature still match, and null on both sides matches because null always
		// maps to one fixed signature.
		return Objects.equals(contentId, nextContentId)
			&& model == nextModel
			&& animationSet == nextAnimationSet
			&& Objects.equals(snapshotSignature(moduleSnapshot), snapshotSignature(nextModuleSnapshot))
			&& Objects.equals(baseSample.clipName(), nextBaseSample.clipName())
			&& Objects.equals(structuralKey, nextStructuralKey)
			&& Objects.equals(fallbackTexture, nextTexture)
			&& Objects.equals(armProfileKey, nextArmProfileKey)
			&& Objects.equals(itemIdentity, nextItemIdentity)
			&& Objects.equals(shaderPackState, nextShaderPackState);
	}

	/**
	 * Passes empty strings for item identity and shader pack state, the same values the shorter
	 * constructor stores, so frames built without those two states can still be compared.
	 */
	public boolean matches(
		ResourceLocation nextContentId,
		int nextAmmo,
		GltfModelCache.BakedGltfModel nextModel,
		GunAnimationCache.AnimationSet nextAnimationSet,
		RuntimeBaseSample nextBaseSample,
		PoseStructuralKey nextStructuralKey,
		ResourceLocation nextTexture,
		ClientModuleTreeCache.Snapshot nextModuleSnapshot,
		String nextArmProfileKey
	) {
		return matches(
			nextContentId,
			nextAmmo,
			nextModel,
			nextAnimationSet,
			nextBaseSample,
			nextStructuralKey,
			nextTexture,
			nextModuleSnapshot,
			nextArmProfileKey,
			"",
			""
		);
	}

	/**
	 * Turns a null snapshot into an empty signature, so the comparison in matches never
	 * dereferences null.
	 */
	private static String snapshotSignature(ClientModuleTreeCache.Snapshot snapshot) {
		return snapshot == null ? "" : snapshot.signature();
	}
}
