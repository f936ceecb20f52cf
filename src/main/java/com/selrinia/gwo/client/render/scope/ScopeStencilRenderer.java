/*
 * Draws a model node's outline into the stencil buffer, then sets the stencil test so later draws
 * land only inside or only outside that outline. Callers turn a node into triangles in normalized
 * device coordinates (NDC) with projectVertices, can cull it with intersectsViewport, and pass it
 * in a Target to begin. begin returns a Pass holding the GL state it changes, which hold, suspend,
 * resume and end use to reapply the mode or restore that state. If the bound framebuffer has no
 * stencil, begin attaches a stencil renderbuffer for the pass, one per framebuffer id, kept in a
 * static map and sized to the main render target. end detaches it, and
 * clearAttachmentsOnRenderThread deletes them all.
 */
package com.selrinia.gwo.client.render.scope;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.model.bone.BoneMeshModel;
import com.selrinia.gwo.client.model.bone.BoneModelData;
import com.selrinia.gwo.client.model.bone.BoneVertex;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.compat.IrisCompat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Tags scope silhouettes in the stencil buffer and restricts later draws to inside or outside them. */
public final class ScopeStencilRenderer {
	/**
	 * Shared identity: the fallback bone transform and the vertex transform in draw; no code here
	 * changes it.
	 */
	private static final Matrix4f IDENTITY_MATRIX = new Matrix4f();
	/**
	 * Reused 4-byte buffer that receives the color write mask, one byte per channel.
	 */
	private static final ByteBuffer COLOR_MASK_BUFFER = BufferUtils.createByteBuffer(4);
	/**
	 * Keyed by GL framebuffer id; each entry holds a renderbuffer name and the size its storage
	 * was last allocated at.
	 */
	private static final Map<Integer, Attachment> ATTACHMENTS = new HashMap<>();

	private ScopeStencilRenderer() {}

	/**
	 * Skips zero-size targets and targets that already have stencil, so repeated calls do nothing
	 * once stencil is on.
	 */
	public static void prepareMainTarget(RenderTarget target) {
		if (target != null && target.width > 0 && target.height > 0 && !target.isStencilEnabled())
			target.enableStencil();
	}

	/**
	 * Returns flat x,y,z NDC triples that draw uses as a TRIANGLES list. Each vertex goes through
	 * its bone's bind-global matrix, then modelView, then projection, then the divide by w. The
	 * result is an empty array for null or blank input, or when no full triangle's worth of
	 * vertices is left.
	 */
	public static float[] projectVertices(GltfModelCache.BakedGltfModel model, String nodeName,
			Matrix4f modelView, Matrix4f projection) {
		if (model == null || model.boneMeshModel() == null || nodeName == null || nodeName.isBlank())
			return new float[0];

		GltfModelCache.NodePathMatch selection = model.nodePathMatch(nodeName);
		int vertexCount = 0;
		for (BoneMeshModel.Segment segment : selection.segments())
			vertexCount += segment.vertices().size();
		if (vertexCount < 3)
			return new float[0];

		float[] triangles = new float[vertexCount * 3];
		int offset = 0;
		Vector4f clipPosition = new Vector4f();
		for (BoneMeshModel.Segment segment : selection.segments()) {
			BoneModelData bone = model.boneMeshModel().bone(segment.boneId());
			// A segment whose bone is missing stays in model space.
			Matrix4f bindGlobal = bone == null ? IDENTITY_MATRIX : bone.bindGlobal();
			for (BoneVertex vertex : segment.vertices()) {
				// JOML's Vector4f.mul(m) sets v = m * v, so the chain computes projection *
				// modelView * bindGlobal * v.
				clipPosition.set(vertex.x(), vertex.y(), vertex.z(), 1.0f)
						.mul(bindGlobal)
						.mul(modelView)
						.mul(projection);
				// Drops vertices whose w is not finite or is within 1e-6 of zero, because the
				// divide would blow up; for example w = 5e-7 is dropped.
				if (!Float.isFinite(clipPosition.w) || Math.abs(clipPosition.w) < 0.000001f) continue;
				triangles[offset++] = clipPosition.x / clipPosition.w;
				triangles[offset++] = clipPosition.y / clipPosition.w;
				triangles[offset++] = clipPosition.z / clipPosition.w;
			}
		}
		if (offset < 9) return new float[0];
		// Trims the array when vertices were dropped; 6 vertices with one dropped gives 15 of 18
		// floats.
		return offset == triangles.length ? triangles : Arrays.copyOf(triangles, offset);
	}

	/**
	 * Bounding-box test on the finite x,y values against the [-1,1] square, widened by the margin.
	 * All non-finite points leave minX at +infinity, so the result is false.
	 */
	public static boolean intersectsViewport(float[] projectedVertices) {
		if (projectedVertices == null || projectedVertices.length < 9) return false;
		float minX = Float.POSITIVE_INFINITY;
		float minY = Float.POSITIVE_INFINITY;
		float maxX = Float.NEGATIVE_INFINITY;
		float maxY = Float.NEGATIVE_INFINITY;
		for (int i = 0; i + 2 < projectedVertices.length; i += 3) {
			float x = projectedVertices[i];
			float y = projectedVertices[i + 1];
			if (!Float.isFinite(x) || !Float.isFinite(y)) continue;
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxX = Math.max(maxX, x);
			maxY = Math.max(maxY, y);
		}
		// Small margin so triangles just past the viewport edge still count as visible.
		float margin = 0.05f;
		// Example: points with x from 1.03 to 2.0 count as visible because 1.03 <= 1.05; a minimum
		// of 1.06 would not.
		return minX <= 1.0f + margin && maxX >= -1.0f - margin
				&& minY <= 1.0f + margin && maxY >= -1.0f - margin;
	}

	/**
	 * Returns null without changing GL state when the target has no triangle, the default
	 * framebuffer is bound, the main target has no size, or a temporary stencil leaves the
	 * framebuffer incomplete. context must not be null, since it is flushed first.
	 */
	public static Pass begin(Target target, GunRenderContext context, boolean insideOcular) {
		if (target == null || target.projectedVertices() == null || target.projectedVertices().length < 9)
			return null;
		// Flush pending geometry before changing GL state.
		IrisCompat.flush(context.buffers());
		// Framebuffer 0 is the window's default framebuffer, so no renderbuffer can be attached to
		// it.
		int framebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
		if (framebuffer == 0) return null;
		boolean stencilEnabled = GL11.glIsEnabled(GL11.GL_STENCIL_TEST);
		boolean depthEnabled = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
		boolean cullEnabled = GL11.glIsEnabled(GL11.GL_CULL_FACE);
		boolean scissorEnabled = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
		boolean rasterizerDiscardEnabled = GL11.glIsEnabled(GL30.GL_RASTERIZER_DISCARD);
		// Records every piece of state the pass changes, so suspend and end can put it back
		// exactly.
		boolean depthMask = GL11.glGetBoolean(GL11.GL_DEPTH_WRITEMASK);
		COLOR_MASK_BUFFER.clear();
		GL11.glGetBooleanv(GL11.GL_COLOR_WRITEMASK, COLOR_MASK_BUFFER);
		boolean colorMaskR = COLOR_MASK_BUFFER.get(0) != 0;
		boolean colorMaskG = COLOR_MASK_BUFFER.get(1) != 0;
		boolean colorMaskB = COLOR_MASK_BUFFER.get(2) != 0;
		boolean colorMaskA = COLOR_MASK_BUFFER.get(3) != 0;
		int clearStencil = GL11.glGetInteger(GL11.GL_STENCIL_CLEAR_VALUE);
		int stencilWriteMask = GL11.glGetInteger(GL11.GL_STENCIL_WRITEMASK);
		int stencilFunc = GL11.glGetInteger(GL11.GL_STENCIL_FUNC);
		int stencilRef = GL11.glGetInteger(GL11.GL_STENCIL_REF);
		int stencilValueMask = GL11.glGetInteger(GL11.GL_STENCIL_VALUE_MASK);
		int stencilFail = GL11.glGetInteger(GL11.GL_STENCIL_FAIL);
		int stencilDepthFail = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_FAIL);
		int stencilDepthPass = GL11.glGetInteger(GL11.GL_STENCIL_PASS_DEPTH_PASS);
		boolean attachedStencil = false;
		int previousRenderbuffer = GL11.glGetInteger(GL30.GL_RENDERBUFFER_BINDING);

		// GL_NONE means nothing is attached at the stencil point.
		int stencilType = GL30.glGetFramebufferAttachmentParameteri(
				GL30.GL_DRAW_FRAMEBUFFER,
				GL30.GL_STENCIL_ATTACHMENT,
				GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE);
		if (stencilType == GL11.GL_NONE) {
			// The bound framebuffer has no stencil; attach a temporary stencil renderbuffer.
			RenderTarget mainTarget = Minecraft.getInstance().getMainRenderTarget();
			if (mainTarget == null || mainTarget.width <= 0 || mainTarget.height <= 0) return null;
			// One renderbuffer name per framebuffer id, reused across frames; width and height 0
			// force storage to be allocated on first use.
			Attachment attachment = ATTACHMENTS.computeIfAbsent(framebuffer,
					ignored -> new Attachment(GL30.glGenRenderbuffers(), 0, 0));
			GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, attachment.renderbuffer());
			// Storage follows the main target's size and is reallocated only when it changes, for
			// example after a resize from 1920x1080 to 1280x720.
			if (attachment.width() != mainTarget.width || attachment.height() != mainTarget.height) {
				GL30.glRenderbufferStorage(GL30.GL_RENDERBUFFER, GL30.GL_STENCIL_INDEX8,
						mainTarget.width, mainTarget.height);
				attachment = new Attachment(attachment.renderbuffer(), mainTarget.width, mainTarget.height);
				ATTACHMENTS.put(framebuffer, attachment);
			}
			GL30.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_STENCIL_ATTACHMENT,
					GL30.GL_RENDERBUFFER, attachment.renderbuffer());
			// Puts the caller's renderbuffer binding back before the status check, so it is
			// unchanged on both paths.
			GL30.glBindRenderbuffer(GL30.GL_RENDERBUFFER, previousRenderbuffer);
			if (GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER)
					!= GL30.GL_FRAMEBUFFER_COMPLETE) {
				// Detaches again so the framebuffer is left as it was found; the renderbuffer
				// stays in the map for reuse.
				GL30.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_STENCIL_ATTACHMENT,
						GL30.GL_RENDERBUFFER, 0);
				return null;
			}
			attachedStencil = true;
		}
		Pass pass = new Pass(framebuffer, attachedStencil,
				stencilEnabled, depthEnabled, cullEnabled, scissorEnabled, rasterizerDiscardEnabled,
				depthMask, colorMaskR, colorMaskG, colorMaskB, colorMaskA,
				clearStencil, stencilWriteMask, stencilFunc, stencilRef, stencilValueMask,
				stencilFail, stencilDepthFail, stencilDepthPass);

		// If any step throws, end restores the recorded state and detaches the stencil, then the
		// error is rethrown.
		try {
			GlStateManager._disableScissorTest();
			GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
			GL11.glEnable(GL11.GL_STENCIL_TEST);
			// Clears stencil to 0 with a full write mask; each fragment of the outline then writes
			// ref 1 through REPLACE on depth pass.
			GL11.glStencilMask(0xFF);
			GL11.glClearStencil(0);
			GL11.glClear(GL11.GL_STENCIL_BUFFER_BIT);
			GL11.glStencilFunc(GL11.GL_ALWAYS, 1, 0xFF);
			GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_REPLACE);
			// Only the stencil buffer is written while tagging the silhouette.
			RenderSystem.colorMask(false, false, false, false);
			RenderSystem.depthMask(false);
			// With depth testing off, every outline fragment reaches the depth-pass op, so hidden
			// parts are tagged too.
			RenderSystem.disableDepthTest();
			draw(target.projectedVertices());
			// Color and depth writes go back to the recorded values, so later draws differ only in
			// the stencil test.
			RenderSystem.colorMask(colorMaskR, colorMaskG, colorMaskB, colorMaskA);
			RenderSystem.depthMask(depthMask);
			if (depthEnabled) RenderSystem.enableDepthTest();
			else RenderSystem.disableDepthTest();
			// draw always leaves culling enabled, so the recorded setting is applied again here.
			if (cullEnabled) RenderSystem.enableCull();
			else RenderSystem.disableCull();
			if (scissorEnabled) GlStateManager._enableScissorTest();
			else GlStateManager._disableScissorTest();
			// Only enabling is needed, since discard was turned off above.
			if (rasterizerDiscardEnabled) GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
			applyMode(insideOcular);
			return pass;
		} catch (Throwable failure) {
			end(pass, context);
			throw failure;
		}
	}

	/** Reapplies the stencil mode without retagging. */
	public static void hold(Pass pass, GunRenderContext context, boolean insideOcular) {
		if (pass == null) return;
		IrisCompat.flush(context.buffers());
		restoreNonStencilState(pass);
		applyMode(insideOcular);
	}

	/**
	 * Temporarily restores the GL state saved at the start of the pass, keeping the tagged stencil
	 * and any attached stencil renderbuffer in place.
	 */
	public static void suspend(Pass pass, GunRenderContext context) {
		if (pass == null) return;
		IrisCompat.flush(context.buffers());
		restoreStencilState(pass);
		restoreNonStencilState(pass);
	}

	/** Reapplies the stencil mode after {@link #suspend}. Fails if a different framebuffer is bound. */
	public static boolean resume(Pass pass, GunRenderContext context, boolean insideOcular) {
		if (pass == null) return false;
		IrisCompat.flush(context.buffers());
		// With another framebuffer bound, the state suspend restored stays in place and false is
		// returned.
		if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) != pass.framebuffer()) return false;
		applyMode(insideOcular);
		return true;
	}

	/**
	 * A write mask of 0 keeps draws from changing the tags; true passes only where the stored
	 * value is 1, false only where it is not.
	 */
	public static void applyMode(boolean insideOcular) {
		GL11.glEnable(GL11.GL_STENCIL_TEST);
		GL11.glStencilMask(0x00);
		// Draw only inside the tagged silhouette, or only outside it.
		GL11.glStencilFunc(insideOcular ? GL11.GL_EQUAL : GL11.GL_NOTEQUAL, 1, 0xFF);
		GL11.glStencilOp(GL11.GL_KEEP, GL11.GL_KEEP, GL11.GL_KEEP);
	}

	/**
	 * Restores all recorded state, then detaches a temporary stencil; the renderbuffer stays in
	 * the map.
	 */
	public static void end(Pass pass, GunRenderContext context) {
		if (pass == null) return;
		IrisCompat.flush(context.buffers());
		restoreStencilState(pass);
		restoreNonStencilState(pass);
		if (pass.attachedStencil()) {
			int currentFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
			// Detaching works on the current draw binding, so the pass's framebuffer is bound for
			// it, then the previous binding returns.
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, pass.framebuffer());
			GL30.glFramebufferRenderbuffer(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_STENCIL_ATTACHMENT,
					GL30.GL_RENDERBUFFER, 0);
			GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, currentFramebuffer);
		}
	}

	/**
	 * GL objects must be deleted on the render thread, so calls from other threads are queued to
	 * run there.
	 */
	public static void clearAttachmentsOnRenderThread() {
		if (!RenderSystem.isOnRenderThread()) {
			RenderSystem.recordRenderCall(ScopeStencilRenderer::clearAttachmentsOnRenderThread);
			return;
		}
		for (Attachment attachment : ATTACHMENTS.values())
			if (attachment.renderbuffer() > 0)
				GL30.glDeleteRenderbuffers(attachment.renderbuffer());
		ATTACHMENTS.clear();
	}

	/**
	 * Vertices are already in NDC, so projection and model-view are set to identity and the
	 * position shader passes them through unchanged. Culling is off so triangles of either winding
	 * are tagged.
	 */
	private static void draw(float[] projectedVertices) {
		if (projectedVertices == null || projectedVertices.length < 9) return;
		RenderSystem.disableCull();
		RenderSystem.backupProjectionMatrix();
		RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
		RenderSystem.getModelViewStack().pushMatrix();
		RenderSystem.getModelViewStack().identity();
		RenderSystem.applyModelViewMatrix();
		RenderSystem.setShader(GameRenderer::getPositionShader);
		try {
			BufferBuilder builder = Tesselator.getInstance().begin(
					VertexFormat.Mode.TRIANGLES,
					DefaultVertexFormat.POSITION);
			for (int i = 0; i + 2 < projectedVertices.length; i += 3)
				builder.addVertex(IDENTITY_MATRIX, projectedVertices[i], projectedVertices[i + 1],
						projectedVertices[i + 2]);
			BufferUploader.drawWithShader(builder.buildOrThrow());
		} finally {
			RenderSystem.getModelViewStack().popMatrix();
			RenderSystem.applyModelViewMatrix();
			RenderSystem.restoreProjectionMatrix();
			RenderSystem.enableCull();
		}
	}

	/**
	 * Stencil and other state are restored separately, because hold restores only the other state.
	 */
	private static void restoreStencilState(Pass pass) {
		GL11.glStencilMask(pass.stencilWriteMask());
		GL11.glStencilFunc(pass.stencilFunc(), pass.stencilRef(), pass.stencilValueMask());
		GL11.glStencilOp(pass.stencilFail(), pass.stencilDepthFail(), pass.stencilDepthPass());
		GL11.glClearStencil(pass.clearStencil());
		if (pass.stencilEnabled()) GL11.glEnable(GL11.GL_STENCIL_TEST);
		else GL11.glDisable(GL11.GL_STENCIL_TEST);
	}

	private static void restoreNonStencilState(Pass pass) {
		RenderSystem.colorMask(pass.colorMaskR(), pass.colorMaskG(), pass.colorMaskB(), pass.colorMaskA());
		RenderSystem.depthMask(pass.depthMask());
		if (pass.depthEnabled()) RenderSystem.enableDepthTest();
		else RenderSystem.disableDepthTest();
		if (pass.cullEnabled()) RenderSystem.enableCull();
		else RenderSystem.disableCull();
		if (pass.scissorEnabled()) GlStateManager._enableScissorTest();
		else GlStateManager._disableScissorTest();
		if (pass.rasterizerDiscardEnabled()) GL11.glEnable(GL30.GL_RASTERIZER_DISCARD);
		else GL11.glDisable(GL30.GL_RASTERIZER_DISCARD);
	}

	public record Target(float[] projectedVertices, boolean hybrid) {}

	/**
	 * Immutable record of the recorded state, plus the framebuffer id and whether this pass
	 * attached a temporary stencil.
	 */
	public record Pass(int framebuffer, boolean attachedStencil,
			boolean stencilEnabled, boolean depthEnabled, boolean cullEnabled, boolean scissorEnabled,
			boolean rasterizerDiscardEnabled, boolean depthMask,
			boolean colorMaskR, boolean colorMaskG, boolean colorMaskB, boolean colorMaskA,
			int clearStencil, int stencilWriteMask, int stencilFunc, int stencilRef,
			int stencilValueMask, int stencilFail, int stencilDepthFail, int stencilDepthPass) {}

	/**
	 * Width and height are 0 until storage has been allocated.
	 */
	private record Attachment(int renderbuffer, int width, int height) {}
}
