/*
 * Draws one ammo cartridge model into a GUI screen, centred on a reticle point or on a fallback
 * rectangle. render reads the cartridge settings from the ammo definition and recomputes the
 * mesh's bounding-box centre only when a different batch object arrives. It then builds a pose
 * that moves to the preview position, scales with Y flipped, turns the model half a turn about Y
 * and shifts its centre to the origin. A finally block restores the previous render pass, switches
 * blend and depth test off and pops the pose, even if the draw throws.
 */
package com.selrinia.gwo.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.ammo.AmmoCartridgeBatchModel;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.RefitAmmoSettings;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

final class RefitAmmoPreview {
	/**
	 * Batch whose vertices produced center, compared by identity so the full vertex scan runs once
	 * per model instance rather than every frame.
	 */
	private AmmoCartridgeBatchModel centeredModel;
	/**
	 * Midpoint of the cartridge mesh's axis-aligned bounds, in unscaled model units.
	 */
	private Vector3f center = new Vector3f();

	boolean render(
			GuiGraphics graphics,
			AmmoDefinition definition,
			RefitAttachmentDetailLayout.Rect fallbackBounds,
			Vector3f reticleSize,
			Vector3f reticleCenter,
			RefitAmmoSettings rendererSettings
	) {
		AmmoDefinition.ModelSettings settings =
				definition == null || definition.models() == null ? null : definition.models().cartridge();
		AmmoCartridgeBatchModel batch = AmmoCartridgeBatchModel.get(settings, 1);
		// A zero, negative, NaN or infinite scale returns false before any pose or render state is
		// touched.
		if (batch == null || !batch.valid() || !Float.isFinite(settings.scale()) || settings.scale() <= 0.0F) {
			return false;
		}
		if (reticleSize == null) {
			return false;
		}
		if (batch != centeredModel) {
			updateCenter(batch);
		}
		// Submits GUI geometry queued so far before the model is drawn through the shared buffer
		// source.
		graphics.flush();
		PoseStack pose = graphics.pose();
		MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
		GwoRenderPass previousPass = BufferedGltfModelRenderer.renderPass();
		pose.pushPose();
		try {
			Vector3f renderCenter = previewPosition(reticleCenter, fallbackBounds, rendererSettings);
			pose.translate(renderCenter.x, renderCenter.y, renderCenter.z);
			// The negative Y factor turns the model's upward Y into screen coordinates, where Y
			// grows downward.
			pose.scale(reticleSize.x, -reticleSize.y, reticleSize.z);
			pose.mulPose(new Quaternionf().rotationY((float) Math.PI));
			// This is the last pose step, so it acts first on vertices: the scaled mesh centre
			// goes to the origin before the half turn and reticle scaling, e.g. centre (0, 0.5, 0)
			// at scale 2 shifts by -1 in Y.
			pose.translate(
					-center.x * settings.scale(),
					-center.y * settings.scale(),
					-center.z * settings.scale()
			);
			RenderSystem.enableDepthTest();
			RenderSystem.enableBlend();
			BufferedGltfModelRenderer.setRenderPass(GwoRenderPass.MODIFY_SCREEN);
			// One identity instance matrix is passed because all placement is already in the pose;
			// endBatch right after flushes the vertices while the MODIFY_SCREEN pass is still set.
			boolean rendered = batch.render(List.of(new Matrix4f()), pose.last(), buffers, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY);
			buffers.endBatch();
			return rendered;
		} finally {
			BufferedGltfModelRenderer.setRenderPass(previousPass);
			RenderSystem.disableBlend();
			RenderSystem.disableDepthTest();
			pose.popPose();
		}
	}

	/**
	 * With a reticle centre the offsets are added to it directly; without one, the fallback
	 * rectangle's centre is used and raised by 80. Z is always 360 plus the z offset, e.g.
	 * fallback centre (200, 150) with offsets (10, 0, 5) gives (210, 70, 365).
	 */
	static Vector3f previewPosition(
			Vector3f reticleCenter,
			RefitAttachmentDetailLayout.Rect fallbackBounds,
			RefitAmmoSettings rendererSettings
	) {
		return reticleCenter == null
				? new Vector3f(
						fallbackBounds.centerX() + rendererSettings.x(),
						fallbackBounds.centerY() + rendererSettings.y() - 80.0F,
						360.0F + rendererSettings.z()
				)
				: new Vector3f(
						reticleCenter.x + rendererSettings.x(),
						reticleCenter.y + rendererSettings.y(),
						360.0F + rendererSettings.z()
				);
	}

	/**
	 * Walks every vertex of every renderable segment, widening min and max component-wise from
	 * infinities.
	 */
	private void updateCenter(AmmoCartridgeBatchModel batch) {
		Vector3f min = new Vector3f(Float.POSITIVE_INFINITY);
		Vector3f max = new Vector3f(Float.NEGATIVE_INFINITY);
		Vector3f point = new Vector3f();
		for (BoneMeshModel.Segment segment : batch.directBoneMesh().renderableSegments()) {
			for (BoneVertex v : segment.vertices()) {
				point.set(v.x(), v.y(), v.z());
				min.min(point);
				max.max(point);
			}
		}
		// Midpoint of the bounds, e.g. min (-1, 0, -1) and max (1, 4, 1) give (0, 2, 0).
		center = new Vector3f(min).add(max).mul(0.5F);
		centeredModel = batch;
	}
}
