package com.selrinia.gwo.client.render.context;

import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public record GunRenderContext(
	ItemStack stack,
	GunDefinition definition,
	GltfModelCache.BakedGltfModel model,
	ItemDisplayContext displayContext,
	AnimationPose pose,
	GunAnimationCache.AnimationSet animationSet,
	JmeBonePoseSampler poseSampler,
	ResourceLocation texture,
	GunRenderStatusCache statusCache,
	GunRenderObject renderObject,
	GunVisualState visualState,
	GunSlotVisibilityState slotVisibilityState,
	FirstPersonGunRenderContext firstPersonGunContext,
	Map<String, Boolean> visibilityCache,
	ClientModuleTreeCache.Snapshot moduleSnapshot,
	ModuleRenderPlan moduleRenderPlan,
	PoseStack poseStack,
	MultiBufferSource buffers,
	int packedLight,
	int packedOverlay,
	float partialTick
) {
	/**
	 * Same test as GunDisplayContext.isFirstPerson.
	 */
	public boolean firstPerson() {
		return displayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
			|| displayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
	}

	/**
	 * Builds a new session on each call, passing this context back in. The first-person callbacks
	 * and the pose lease are null here, and the packed light, overlay, pose stack and buffers are
	 * reached only through the context.
	 */
	public GunRenderSession session() {
		return session(null, null);
	}

	/**
	 * First-person form: the renderer passes the frame's callbacks and pose lease.
	 */
	public GunRenderSession session(FirstPersonRenderContext firstPersonContext, PoseFrameView.Lease poseViewLease) {
		return GunRenderSession.of(
			stack,
			definition,
			texture,
			model,
			animationSet,
			firstPersonContext,
			poseViewLease,
			pose,
			poseSampler,
			statusCache,
			moduleSnapshot,
			moduleRenderPlan,
			firstPersonGunContext,
			this
		);
	}
}
