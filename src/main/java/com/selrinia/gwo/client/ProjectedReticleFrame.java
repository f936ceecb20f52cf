/*
 * Projects a scope's front and rear lens triangles and its reticle into normalized device
 * coordinates, smooths the reticle position over time, and publishes the result as an immutable
 * Snapshot. capture runs first and shares its filter state through static fields. render reads the
 * latest snapshot, drops it if older than 150 ms, and builds an alpha from the ADS fade, the edge
 * fade and a smoothed on-target visibility. It then draws the reticle through a stencil mask
 * covering only the overlap of both lenses, or as a plain GUI blit when there is no stencil
 * buffer. clear resets the timers so the next capture and render snap instead of easing.
 */
package com.selrinia.gwo.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.selrinia.gwo.client.camera.GunWeaponStatus;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;

/**
 * Holds only static state and cannot be instantiated, so all callers share a single reticle
 * filter.
 */
public final class ProjectedReticleFrame {
	/**
	 * capture writes this and render copies it once into a local, so a single render call never
	 * mixes fields from two captures.
	 */
	private static volatile Snapshot snapshot;

	/**
	 * Smoothed reticle position in NDC; filteredNanos is the time of the last capture, and zero
	 * means there is no earlier sample to blend from.
	 */
	private static float filteredReticleX;
	private static float filteredReticleY;
	private static long filteredNanos;
	/**
	 * Smoothed on-target visibility used by render; visibilityNanos plays the same role as
	 * filteredNanos for this filter.
	 */
	private static float filteredVisibility;
	private static long visibilityNanos;
	/**
	 * Texture of the last capture; a different texture makes the next capture snap rather than
	 * ease.
	 */
	private static ResourceLocation filteredTexture;
	/**
	 * True when the previous capture was below the ADS threshold, so the first visible capture
	 * after aiming starts at the target.
	 */
	private static boolean hiddenForAdsEntry;

	private ProjectedReticleFrame() {
	}

	/**
	 * Leaves the filtered values in place, but zeroing both timestamps makes the next capture and
	 * render take their targets directly, so the old values are never blended.
	 */
	public static void clear() {
		snapshot = null;
		filteredTexture = null;
		filteredNanos = 0L;
		visibilityNanos = 0L;
		hiddenForAdsEntry = false;
	}

	/**
	 * The polygon lists are flat vertex lists, three per triangle, which cameraMatrix maps into
	 * view space. Returns with nothing changed when a required argument is null or the front lens
	 * has fewer than three vertices.
	 */
	public static void capture(Matrix4f cameraMatrix, List<Vector3f> scopePolygon, List<Vector3f> exitLensPolygon, Matrix4f reticleTransform, Matrix4f reticleDepthTransform, ResourceLocation texture, float scale, float pupilDepth, float parallaxStrength, float pointStabilization, float reticleSpeed, float ads, int textureWidth, int textureHeight, int cropU, int cropV, int cropWidth, int cropHeight, float edgeSoftness, float adsThreshold, float emissiveStrength, float targetFocusContrast, float holographicStrength) {
		if (cameraMatrix == null || scopePolygon == null || scopePolygon.size() < 3 || reticleTransform == null || texture == null) {
			return;
		}
		Matrix4f projection = new Matrix4f(RenderSystem.getProjectionMatrix());
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		// Each list holds x,y pairs, six floats per projected triangle; the rear list is empty
		// when exitLensPolygon is null.
		ArrayList<Float> projectedLens = projectLens(scopePolygon, cameraMatrix, projection);
		ArrayList<Float> projectedRearLens = projectLens(exitLensPolygon, cameraMatrix, projection);
		// Only the front lens sets the bounding box that gives the lens center and radii.
		for (int i = 0; i + 1 < projectedLens.size(); i += 2) {
			float x = projectedLens.get(i);
			float y = projectedLens.get(i + 1);
			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minY = Math.min(minY, y);
			maxY = Math.max(maxY, y);
		}
		// The virtual reticle is the reticle origin projected directly. projectedReticle is a
		// point far along the optical axis, and either one may be null.
		Vector4f virtualReticle = project(reticleTransform.getTranslation(new Vector3f()), cameraMatrix, projection);
		Vector4f projectedReticle = projectedReticle(reticleTransform, reticleDepthTransform, cameraMatrix, projection, pupilDepth);
		Vector4f reticle = projectedReticle == null ? virtualReticle : projectedReticle;
		// No front triangle projected, so the box becomes a 0.1-wide square around the reticle,
		// giving radius 0.05 on each axis.
		if (!Float.isFinite(minX)) {
			if (reticle == null) {
				return;
			}
			minX = reticle.x - 0.05f;
			maxX = reticle.x + 0.05f;
			minY = reticle.y - 0.05f;
			maxY = reticle.y + 0.05f;
		}
		float cx = (minX + maxX) * 0.5f;
		float cy = (minY + maxY) * 0.5f;
		float stabilization = Mth.clamp(pointStabilization, 0f, 1f);
		// Blends from the virtual point to the far point by stabilization, e.g. virtual x 0.1, far
		// x 0.3 and stabilization 0.5 give 0.2.
		float positionedX = reticle == null ? cx : (virtualReticle == null ? reticle.x : Mth.lerp(stabilization, virtualReticle.x, reticle.x));
		float positionedY = reticle == null ? cy : (virtualReticle == null ? reticle.y : Mth.lerp(stabilization, virtualReticle.y, reticle.y));
		float parallax = Mth.clamp(parallaxStrength, 0f, 2f);
		// Parallax moves from the lens center toward the positioned point, and values above 1
		// overshoot: center 0, point 0.2 and parallax 2 give 0.4.
		float targetX = Mth.lerp(parallax, cx, positionedX);
		float targetY = Mth.lerp(parallax, cy, positionedY);
		// The 0.005 floor keeps render's division by the radii finite.
		float radiusX = Math.max(0.005f, (maxX - minX) * 0.5f);
		float radiusY = Math.max(0.005f, (maxY - minY) * 0.5f);
		long now = System.nanoTime();
		boolean fullyHidden = ads < adsThreshold;
		// Elapsed seconds since the last capture, capped at 0.1 so a long frame cannot jump the
		// filter.
		float dt = filteredNanos == 0L ? 0f : Math.min(0.1f, (now - filteredNanos) * 0.000000001f);
		// Snaps while hidden, on the first visible capture, on the first capture ever, after a gap
		// of over 250 ms, or when the texture changes.
		if (fullyHidden || hiddenForAdsEntry || filteredNanos == 0L || now - filteredNanos > 250_000_000L || !texture.equals(filteredTexture)) {
			filteredReticleX = targetX;
			filteredReticleY = targetY;
		} else {
			// Frame-rate independent exponential smoothing: speed 20 and dt 0.016 give alpha = 1 -
			// e^-0.32 ≈ 0.27 of the way to the target.
			float alpha = 1f - (float) Math.exp(-Math.max(1f, reticleSpeed) * dt);
			filteredReticleX = Mth.lerp(alpha, filteredReticleX, targetX);
			filteredReticleY = Mth.lerp(alpha, filteredReticleY, targetY);
		}
		hiddenForAdsEntry = fullyHidden;
		filteredNanos = now;
		filteredTexture = texture;
		targetX = filteredReticleX;
		targetY = filteredReticleY;
		// A NaN or infinity from the filter falls back to the lens center.
		if (!Float.isFinite(targetX) || !Float.isFinite(targetY)) {
			targetX = cx;
			targetY = cy;
		}
		float[] projectedLensArray = new float[projectedLens.size()];
		for (int i = 0; i < projectedLens.size(); i++) {
			projectedLensArray[i] = projectedLens.get(i);
		}
		float[] projectedRearLensArray = new float[projectedRearLens.size()];
		for (int i = 0; i < projectedRearLens.size(); i++) {
			projectedRearLensArray[i] = projectedRearLens.get(i);
		}
		// Clamps every tuning value into range. targetFocusContrast becomes glowStrength and
		// holographicStrength becomes glowScale.
		snapshot = new Snapshot(cx, cy, radiusX, radiusY, targetX, targetY, texture, projectedLensArray, projectedRearLensArray, Mth.clamp(scale, 0.05f, 8f), Math.max(1, textureWidth), Math.max(1, textureHeight), Math.max(0, cropU), Math.max(0, cropV), Math.max(1, cropWidth), Math.max(1, cropHeight), Mth.clamp(edgeSoftness, 0.01f, 1f), Mth.clamp(adsThreshold, 0f, 1f), Mth.clamp(emissiveStrength, 0f, 16f), Mth.clamp(targetFocusContrast, 0f, 4f), Mth.clamp(holographicStrength, 1f, 4f), now);
	}

	/**
	 * Draws nothing without a player, with a screen open, with the GUI hidden, outside first
	 * person, while the scope view is in use, or when the snapshot is missing or stale.
	 */
	public static void render(GuiGraphics graphics, Minecraft minecraft, float partialTick) {
		Snapshot value = snapshot;
		if (minecraft == null || minecraft.player == null || minecraft.screen != null || minecraft.options.hideGui || !minecraft.options.getCameraType().isFirstPerson()) {
			return;
		}
		if (GunWeaponStatus.INSTANCE.isUsingScope()) {
			return;
		}
		float ads = GunWeaponStatus.INSTANCE.aimingProgress(partialTick);
		if (value == null || System.nanoTime() - value.capturedNanos > 150_000_000L) {
			return;
		}
		// Position relative to the lens box; radial reaches 1 at the box edge on either axis.
		float normalizedX = (value.reticleX - value.centerX) / value.radiusX;
		float normalizedY = (value.reticleY - value.centerY) / value.radiusY;
		float radial = (float) Math.sqrt(normalizedX * normalizedX + normalizedY * normalizedY);
		float adsAmount = adsFade(ads, value.adsThreshold);
		float adsAlpha = adsAmount;
		// Full alpha up to softStart, then a smoothstep fade to zero at radial 1. With edgeFade
		// 0.25, softStart is 0.75, and radial 0.875 gives progress 0.5, so alpha is 0.5.
		float softStart = Math.max(0f, 1f - value.edgeFade);
		float edgeAlpha;
		if (radial <= softStart) {
			edgeAlpha = 1f;
		} else {
			float edgeProgress = Mth.clamp((radial - softStart) / Math.max(0.001f, 1f - softStart), 0f, 1f);
			edgeAlpha = 1f - edgeProgress;
			edgeAlpha = edgeAlpha * edgeAlpha * (3f - 2f * edgeAlpha);
		}
		float finalAlpha = adsAlpha * edgeAlpha;
		int guiWidth = graphics.guiWidth();
		int guiHeight = graphics.guiHeight();
		// Converts NDC to GUI units, flipping y because NDC y points up.
		float screenX = (value.reticleX * 0.5f + 0.5f) * guiWidth;
		float screenY = (0.5f - value.reticleY * 0.5f) * guiHeight;
		// Eight GUI units at scale 1, e.g. scale 1.5 gives 12.
		int size = Math.max(1, Math.round(8f * value.scale));
		// Visible only when the reticle point lies in a triangle of both lenses; an empty rear
		// lens list makes this false.
		boolean onTarget = insideTriangles(value.reticleX, value.reticleY, value.lensTriangles) && insideTriangles(value.reticleX, value.reticleY, value.rearLensTriangles);
		float targetVisibility = onTarget ? 1f : 0f;
		long now = System.nanoTime();
		float dt = visibilityNanos == 0L ? 0f : Math.min(0.1f, (now - visibilityNanos) * 0.000000001f);
		// Eases visibility toward 0 or 1 at rate 28 per second, and snaps on the first render or
		// after a 250 ms gap.
		float alpha = visibilityNanos == 0L || now - visibilityNanos > 250_000_000L ? targetVisibility : Mth.lerp(1f - (float) Math.exp(-28f * dt), filteredVisibility, targetVisibility);
		filteredVisibility = alpha;
		visibilityNanos = now;
		finalAlpha *= alpha;
		// Skips drawing when the combined alpha is 0.01 or less.
		if (finalAlpha <= 0.01f) {
			return;
		}
		renderDynamicReticle(graphics, value, screenX, screenY, size, finalAlpha);
	}

	/**
	 * Smoothstep from the threshold to 0.06 above it, capped at 1. With threshold 0.9 and ads
	 * 0.93, t is 0.5 and the result is 0.5. With threshold 1 the range shrinks to 0.999 through 1.
	 */
	static float adsFade(float ads, float adsThreshold) {
		float threshold = Mth.clamp(adsThreshold, 0.0F, 1.0F);
		float fadeStart = Math.min(threshold, 0.999F);
		float fadeEnd = Math.min(1.0F, Math.max(fadeStart + 0.001F, threshold + 0.06F));
		float alpha = Mth.clamp((ads - fadeStart) / Math.max(0.001F, fadeEnd - fadeStart), 0.0F, 1.0F);
		return alpha * alpha * (3.0F - 2.0F * alpha);
	}

	/**
	 * Without a stencil buffer, or with fewer than one triangle in either lens, it falls back to
	 * an unmasked GUI blit at z 200 with no glow.
	 */
	private static void renderDynamicReticle(GuiGraphics graphics, Snapshot value, float screenX, float screenY, int size, float alpha) {
		Minecraft minecraft = Minecraft.getInstance();
		RenderTarget target = minecraft.getMainRenderTarget();
		if (target == null || !target.isStencilEnabled() || value.lensTriangles.length < 6 || value.rearLensTriangles.length < 6) {
			renderReticleLayer(graphics, value, screenX, screenY, size, alpha, 200f);
			return;
		}

		// Clears the whole stencil buffer to 0 before building the lens mask.
		GL11.glEnable(GL11.GL_STENCIL_TEST);
		try {
			GL11.glStencilMask(0xFF);
			GL11.glClearStencil(0);
			GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);

			// Color and depth writes are off so the mask passes touch only the stencil.
			RenderSystem.colorMask(false, false, false, false);
			RenderSystem.depthMask(false);
			RenderSystem.disableDepthTest();

			// Pixels inside both the front and rear lens end up with stencil value 2.
			GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
			GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
			drawStencilTriangles(value.lensTriangles);

			// Because the test is EQUAL 1, a pixel covered by two overlapping rear triangles is
			// raised to 2 only once.
			GL11.glStencilFunc(GL11.GL_EQUAL, 1, 0xFF);
			GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_INCR);
			drawStencilTriangles(value.rearLensTriangles);

			RenderSystem.colorMask(true, true, true, true);
			// Stencil writes stop here, and both quads draw only where the value is 2.
			GL11.glStencilMask(0x00);
			GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
			GL11.glStencilFunc(GL11.GL_EQUAL, 2, 0xFF);
			// The glow quad draws first with additive blending, at glowScale times the size and
			// 0.35 times glowStrength alpha.
			if (value.glowStrength > 0.001f) {
				int glowSize = Math.max(1, Math.round(size * value.glowScale));
				drawReticleQuad(value, screenX, screenY, glowSize, alpha * value.glowStrength * 0.35f, true);
			}
			drawReticleQuad(value, screenX, screenY, size, alpha, false);
		} finally {
			// Runs even if drawing throws. It leaves blending disabled, depth test and depth
			// writes on, and the stencil test off.
			RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
			RenderSystem.colorMask(true, true, true, true);
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.disableBlend();
			GL11.glStencilMask(0xFF);
			GL11.glDisable(GL11.GL_STENCIL_TEST);
		}
	}

	/**
	 * The triangles are already in NDC, so the projection and model-view are set to identity and
	 * restored in finally.
	 */
	private static void drawStencilTriangles(float[] triangles) {
		RenderSystem.backupProjectionMatrix();
		RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
		RenderSystem.getModelViewStack().pushMatrix();
		RenderSystem.getModelViewStack().identity();
		RenderSystem.applyModelViewMatrix();
		RenderSystem.setShader(GameRenderer::getPositionShader);
		try {
			Matrix4f identity = new Matrix4f();
			BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION);
			// Reads x,y pairs; a trailing unpaired float is ignored.
			for (int i = 0; i + 1 < triangles.length; i += 2) {
				buffer.addVertex(identity, triangles[i], triangles[i + 1], 0f);
			}
			BufferUploader.drawWithShader(buffer.buildOrThrow());
		} finally {
			RenderSystem.getModelViewStack().popMatrix();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.restoreProjectionMatrix();
		}
	}

	/**
	 * Turns the GUI position back into NDC. The half extents of size over the screen size make the
	 * quad size GUI units wide, the same as the fallback blit.
	 */
	private static void drawReticleQuad(Snapshot value, float screenX, float screenY, int size, float alpha, boolean holographicLayer) {
		Minecraft minecraft = Minecraft.getInstance();
		float screenWidth = Math.max(1f, minecraft.getWindow().getGuiScaledWidth());
		float screenHeight = Math.max(1f, minecraft.getWindow().getGuiScaledHeight());
		float halfWidth = size / screenWidth;
		float halfHeight = size / screenHeight;
		float centerX = screenX / screenWidth * 2f - 1f;
		float centerY = 1f - screenY / screenHeight * 2f;
		// UVs come from the crop rectangle, e.g. crop u 16, width 32 on a 64-wide texture gives u
		// 0.25 to 0.75.
		float u0 = value.cropU / (float) value.textureWidth;
		float v0 = value.cropV / (float) value.textureHeight;
		float u1 = (value.cropU + value.cropWidth) / (float) value.textureWidth;
		float v1 = (value.cropV + value.cropHeight) / (float) value.textureHeight;
		RenderSystem.enableBlend();
		if (holographicLayer) {
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		} else {
			RenderSystem.defaultBlendFunc();
		}
		RenderSystem.backupProjectionMatrix();
		RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
		RenderSystem.getModelViewStack().pushMatrix();
		RenderSystem.getModelViewStack().identity();
		RenderSystem.applyModelViewMatrix();
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		RenderSystem.setShaderTexture(0, value.texture);
		// Equals 1 at emissiveStrength 1.5 and 0 at zero, rising toward about 1.29; the alpha is
		// then clamped to 1.
		float energyNormalization = (1f - (float) Math.exp(-value.emissiveStrength)) / (1f - (float) Math.exp(-1.5d));
		RenderSystem.setShaderColor(1f, 1f, 1f, Mth.clamp(alpha * energyNormalization, 0f, 1f));
		try {
			Matrix4f identity = new Matrix4f();
			BufferBuilder buffer = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
			// v1 goes on the lower edge because NDC y increases upward while texture v increases
			// downward.
			buffer.addVertex(identity, centerX - halfWidth, centerY - halfHeight, 0f).setUv(u0, v1);
			buffer.addVertex(identity, centerX + halfWidth, centerY - halfHeight, 0f).setUv(u1, v1);
			buffer.addVertex(identity, centerX + halfWidth, centerY + halfHeight, 0f).setUv(u1, v0);
			buffer.addVertex(identity, centerX - halfWidth, centerY + halfHeight, 0f).setUv(u0, v0);
			BufferUploader.drawWithShader(buffer.buildOrThrow());
		} finally {
			RenderSystem.getModelViewStack().popMatrix();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.restoreProjectionMatrix();
		}
	}

	/**
	 * Offsets by half the size so the quad is centered on the reticle point, then resets the color
	 * so later GUI draws are untinted.
	 */
	private static void renderReticleLayer(GuiGraphics graphics, Snapshot value, float screenX, float screenY, int size, float alpha, float z) {
		graphics.pose().pushPose();
		graphics.pose().translate(screenX - size * 0.5f, screenY - size * 0.5f, z);
		graphics.setColor(1f, 1f, 1f, Mth.clamp(alpha, 0f, 1f));
		graphics.blit(value.texture, 0, 0, size, size, value.cropU, value.cropV, value.cropWidth, value.cropHeight, value.textureWidth, value.textureHeight);
		graphics.setColor(1f, 1f, 1f, 1f);
		graphics.pose().popPose();
	}

	/**
	 * Uses the local x axis of the depth transform, or the reticle transform when that is null, as
	 * the optical axis. It aims a point focalDistance along it, e.g. pupilDepth 0.1 gives 102.4
	 * and small depths give at least 64. Returns null for a zero axis.
	 */
	private static Vector4f projectedReticle(Matrix4f reticleTransform, Matrix4f reticleDepthTransform, Matrix4f cameraMatrix, Matrix4f projection, float pupilDepth) {
		Matrix4f optical = new Matrix4f(cameraMatrix).mul(reticleDepthTransform == null ? reticleTransform : reticleDepthTransform);
		Vector3f axis = optical.transformDirection(new Vector3f(1f, 0f, 0f));
		if (axis.lengthSquared() < 0.00000001f) {
			return null;
		}
		axis.normalize();
		float focalDistance = Math.max(64f, pupilDepth * 1024f);
		Vector3f focused = optical.getTranslation(new Vector3f()).add(axis.mul(focalDistance, new Vector3f()));
		// The point is already in view space, so only the projection is applied.
		return projectView(focused, projection);
	}

	/**
	 * Drops a whole triangle when any of its vertices fails to project, and ignores leftover
	 * vertices past the last full triangle.
	 */
	private static ArrayList<Float> projectLens(List<Vector3f> polygon, Matrix4f cameraMatrix, Matrix4f projection) {
		ArrayList<Float> output = new ArrayList<>();
		if (polygon == null) {
			return output;
		}
		for (int i = 0; i + 2 < polygon.size(); i += 3) {
			Vector4f a = project(polygon.get(i), cameraMatrix, projection);
			Vector4f b = project(polygon.get(i + 1), cameraMatrix, projection);
			Vector4f c = project(polygon.get(i + 2), cameraMatrix, projection);
			if (a == null || b == null || c == null) {
				continue;
			}
			output.add(a.x);
			output.add(a.y);
			output.add(b.x);
			output.add(b.y);
			output.add(c.x);
			output.add(c.y);
		}
		return output;
	}

	/**
	 * A point is inside when its edge crosses do not have both signs, so points on an edge count
	 * as inside; the first matching triangle ends the search.
	 */
	private static boolean insideTriangles(float x, float y, float[] triangles) {
		if (triangles == null || triangles.length < 6) {
			return false;
		}
		for (int i = 0; i + 5 < triangles.length; i += 6) {
			float x0 = triangles[i];
			float y0 = triangles[i + 1];
			float x1 = triangles[i + 2];
			float y1 = triangles[i + 3];
			float x2 = triangles[i + 4];
			float y2 = triangles[i + 5];
			float d1 = cross(x, y, x0, y0, x1, y1);
			float d2 = cross(x, y, x1, y1, x2, y2);
			float d3 = cross(x, y, x2, y2, x0, y0);
			boolean hasNegative = d1 < 0f || d2 < 0f || d3 < 0f;
			boolean hasPositive = d1 > 0f || d2 > 0f || d3 > 0f;
			if (!hasNegative || !hasPositive) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Two-dimensional cross product of (p - b) and (a - b); its sign tells which side of edge a-b
	 * the point lies on.
	 */
	private static float cross(float px, float py, float ax, float ay, float bx, float by) {
		return (px - bx) * (ay - by) - (ax - bx) * (py - by);
	}

	/**
	 * Perspective divide; returns null when w is non-finite or near zero, or when the divided x or
	 * y is not finite.
	 */
	private static Vector4f projectView(Vector3f point, Matrix4f projection) {
		Vector4f clip = new Vector4f(point, 1f).mul(projection);
		if (!Float.isFinite(clip.w) || Math.abs(clip.w) < 0.000001f) {
			return null;
		}
		clip.div(clip.w);
		if (!Float.isFinite(clip.x) || !Float.isFinite(clip.y)) {
			return null;
		}
		return clip;
	}

	/**
	 * Same as projectView but first applies cameraMatrix to a model-space point.
	 */
	private static Vector4f project(Vector3f point, Matrix4f cameraMatrix, Matrix4f projection) {
		Vector4f clip = new Vector4f(point, 1f).mul(cameraMatrix).mul(projection);
		if (!Float.isFinite(clip.w) || Math.abs(clip.w) < 0.000001f) {
			return null;
		}
		clip.div(clip.w);
		if (!Float.isFinite(clip.x) || !Float.isFinite(clip.y)) {
			return null;
		}
		return clip;
	}

	/**
	 * Positions and triangles are in NDC. capturedNanos lets render drop snapshots older than 150
	 * ms.
	 */
	private record Snapshot(float centerX, float centerY, float radiusX, float radiusY, float reticleX, float reticleY, ResourceLocation texture, float[] lensTriangles, float[] rearLensTriangles, float scale, int textureWidth, int textureHeight, int cropU, int cropV, int cropWidth, int cropHeight, float edgeFade, float adsThreshold, float emissiveStrength, float glowStrength, float glowScale, long capturedNanos) {
	}
}
