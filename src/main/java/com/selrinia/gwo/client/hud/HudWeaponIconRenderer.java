/*
 * Produces and caches HUD icons of a gun's model, keyed by its content id and module-tree
 * signature. On a cache miss, render waits until the same key has been asked for across a 100 ms
 * window, honours the warm-up gate and a 500 ms back-off after failure, then calls generate.
 * generate renders the model into a 512x256 offscreen target, measures its opaque pixel bounds and
 * bakes the result through the silhouette shader into a second, cached texture. draw then fits the
 * cropped bounds into the caller's box. clear defers itself to the render thread when called
 * elsewhere.
 */
package com.selrinia.gwo.client.hud;

import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.selrinia.gwo.client.GltfGunRenderer;
import com.selrinia.gwo.client.render.gpu.GwoShaders;
import com.selrinia.gwo.client.render.warmup.GwoRenderWarmup;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;

/**
 * Renders the modular gun model into an offscreen texture, passes it through
 * the silhouette shader and draws the cached result as a HUD icon.
 */
public final class HudWeaponIconRenderer {
    static final int TARGET_WIDTH = 512;
    static final int TARGET_HEIGHT = 256;
    static final int MAX_ENTRIES = 8;
    /**
     * A pixel counts as part of the model when its alpha byte is at least 160 of 255. Only such
     * pixels feed the crop bounds and the edge test.
     */
    private static final int SOLID_ALPHA = 160;
    private static final long STABLE_WINDOW_NANOS = 100_000_000L;
    private static final long RETRY_DELAY_NANOS = 500_000_000L;
    /**
     * Access-ordered, so every get moves an entry to the end and iteration starts at the least
     * recently used entry, which put evicts first.
     */
    private static final Map<Key, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true);

    /**
     * Key whose last generation failed, and the System.nanoTime value before which it is not
     * retried.
     */
    private static Key failedKey;
    private static long retryAfterNanos;
    /**
     * The one key currently waiting out the stable window, and when it was first requested.
     */
    private static Key pendingKey;
    private static long pendingSinceNanos;

    private HudWeaponIconRenderer() {
    }

    public static boolean render(GuiGraphics graphics, ItemStack stack, GunDefinition definition,
                                 GltfGunRenderer renderer, int x, int y, int maxWidth, int maxHeight) {
        // A false return means nothing was drawn. The silhouette shader must already be loaded
        // because baking the icon depends on it.
        if (graphics == null
                || stack == null
                || stack.isEmpty()
                || definition == null
                || renderer == null
                || !RenderSystem.isOnRenderThread()
                || GwoShaders.hudWeaponSilhouette() == null) {
            return false;
        }
        ClientModuleTreeCache.Snapshot snapshot = ClientModuleTreeCache.get(stack);
        Key key = new Key(contentKey(stack, definition), snapshot.signature());
        Entry entry = CACHE.get(key);
        if (entry == null) {
            if (!GwoRenderWarmup.allowHudIconRender(stack)) return false;
            long now = System.nanoTime();
            // Only generate once the same key has been requested for a stable window.
            if (!key.equals(pendingKey)) {
                pendingKey = key;
                pendingSinceNanos = now;
                return false;
            }
            if (now - pendingSinceNanos < STABLE_WINDOW_NANOS) return false;
            // After a failure pendingKey is kept, so once the 500 ms back-off has passed the next
            // call retries at once without another window. For example, a failure at t leads to a
            // retry on the first call at or after t + 500 ms.
            if (key.equals(failedKey) && now < retryAfterNanos) return false;
            // Submit queued GUI draws before the offscreen model generation.
            graphics.flush();
            entry = generate(stack, renderer);
            if (entry == null) {
                failedKey = key;
                retryAfterNanos = now + RETRY_DELAY_NANOS;
                return false;
            }
            failedKey = null;
            retryAfterNanos = 0L;
            pendingKey = null;
            pendingSinceNanos = 0L;
            put(key, entry);
        } else {
            // A hit resets the pending state so a later miss begins a fresh stable window.
            pendingKey = null;
            pendingSinceNanos = 0L;
        }
        draw(graphics, entry, x, y, maxWidth, maxHeight);
        return true;
    }

    public static void clear() {
        if (!RenderSystem.isOnRenderThread()) {
            // Cached entries own GL framebuffers that are destroyed on the render thread, so
            // off-thread calls queue the clear instead.
            RenderSystem.recordRenderCall(HudWeaponIconRenderer::clearOnRenderThread);
            return;
        }
        clearOnRenderThread();
    }

    /**
     * Uses the stack's content id when present, otherwise the definition's glTF model location.
     * The module signature in Key then separates different attachment layouts of the same model.
     */
    static String contentKey(ItemStack stack, GunDefinition definition) {
        ResourceLocation contentId = GunData.contentId(stack);
        if (contentId != null) return contentId.toString();
        return definition.gltfModel() == null ? "" : definition.gltfModel().toString();
    }

    private static Entry generate(ItemStack stack, GltfGunRenderer renderer) {
        // Framebuffer bindings and viewport are restored in finally, so the HUD pass continues on
        // its own target even when rendering throws.
        FramebufferViewportState previous = FramebufferViewportState.capture();
        TextureTarget source = null;
        try {
            // The source target has a depth buffer so the model's faces occlude each other. It is
            // destroyed at the end, and only the composite survives in the cache.
            source = new TextureTarget(TARGET_WIDTH, TARGET_HEIGHT, true, Minecraft.ON_OSX);
            source.setFilterMode(GL11.GL_LINEAR);
            source.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);

            // Shrink the model until its solid pixels no longer touch the target edge.
            float scale = 8.0F;
            Bounds bounds = null;
            // Up to four renders at scales 8, 5.44, about 3.70 and about 2.52. If the model still
            // touches the edge after the fourth, those last bounds are used anyway.
            for (int attempt = 0; attempt < 4; attempt++) {
                renderTarget(source, stack, renderer, scale);
                bounds = readSolidBounds(source);
                if (bounds == null || !bounds.touchesEdge()) break;
                scale *= 0.68F;
            }
            // No pixel reached the solid alpha threshold, so this counts as a failure and render
            // applies the retry delay.
            if (bounds == null) return null;
            TextureTarget composite = bakeComposite(source);
            // The 12-pixel margin is clamped to the target, leaving room around the silhouette
            // when the icon is cropped.
            return composite == null ? null : new Entry(composite, bounds.withMargin(12));
        } catch (RuntimeException ignoredFailure) {
            return null;
        } finally {
            if (source != null) source.destroyBuffers();
            previous.restore();
        }
    }

    /**
     * Draws the rendered source through the silhouette shader into a separate
     * texture that is kept in the cache.
     */
    private static TextureTarget bakeComposite(TextureTarget source) {
        ShaderInstance shader = GwoShaders.hudWeaponSilhouette();
        if (source == null || shader == null) return null;
        // The composite needs no depth buffer because it only receives one full-target quad.
        TextureTarget composite = new TextureTarget(TARGET_WIDTH, TARGET_HEIGHT, false, Minecraft.ON_OSX);
        composite.setFilterMode(GL11.GL_LINEAR);
        composite.setClearColor(0.0F, 0.0F, 0.0F, 0.0F);

        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        RenderSystem.backupProjectionMatrix();
        RenderSystem.getModelViewStack().pushMatrix();
        try {
            composite.clear(Minecraft.ON_OSX);
            composite.bindWrite(true);
            // With identity projection and model-view, the quad's corners at -1 and 1 are already
            // clip coordinates, so the quad covers the whole composite. UV (0,0) at (-1,-1) copies
            // the source without flipping.
            RenderSystem.setProjectionMatrix(new Matrix4f(), VertexSorting.DISTANCE_TO_ORIGIN);
            RenderSystem.getModelViewStack().identity();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            RenderSystem.setShader(() -> shader);
            RenderSystem.setShaderTexture(0, source.getColorTextureId());
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            Matrix4f identity = new Matrix4f();
            BufferBuilder builder = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
            builder.addVertex(identity, -1.0F, -1.0F, 0.0F).setUv(0.0F, 0.0F);
            builder.addVertex(identity, 1.0F, -1.0F, 0.0F).setUv(1.0F, 0.0F);
            builder.addVertex(identity, 1.0F, 1.0F, 0.0F).setUv(1.0F, 1.0F);
            builder.addVertex(identity, -1.0F, 1.0F, 0.0F).setUv(0.0F, 1.0F);
            BufferUploader.drawWithShader(builder.buildOrThrow());
            return composite;
        } catch (RuntimeException ignored) {
            // The half-built composite is freed here because only a returned composite is later
            // owned by the cache.
            composite.destroyBuffers();
            return null;
        } finally {
            // Saved bindings, viewport and capabilities are restored even on failure, so the GUI
            // pass is left as it was found.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    private static void renderTarget(TextureTarget target, ItemStack stack,
                                     GltfGunRenderer renderer, float scale) {
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int previousDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        RenderSystem.backupProjectionMatrix();
        RenderSystem.getModelViewStack().pushMatrix();
        try {
            target.clear(Minecraft.ON_OSX);
            target.bindWrite(true);
            // Orthographic projection spanning the target in pixels with y growing downward. The
            // wide z range of -1000 to 1000 keeps the scaled model from being clipped in depth.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(
                    0.0F, TARGET_WIDTH, TARGET_HEIGHT, 0.0F, -1000.0F, 1000.0F),
                    VertexSorting.DISTANCE_TO_ORIGIN);
            RenderSystem.getModelViewStack().identity();
            RenderSystem.applyModelViewMatrix();

            // Center the model, flip Y for the ortho projection and turn it half a revolution about Y.
            PoseStack poseStack = new PoseStack();
            // The pivot sits at the horizontal centre and at 53% of the height, which for 256 rows
            // is about 135.7 pixels from the top.
            poseStack.translate(TARGET_WIDTH * 0.5F, TARGET_HEIGHT * 0.53F, 0.0F);
            poseStack.scale(scale, -scale, scale);
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
            RenderSystem.enableDepthTest();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            MultiBufferSource.BufferSource buffers =
                    Minecraft.getInstance().renderBuffers().bufferSource();
            renderer.renderModifyScreen(stack, poseStack, buffers,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 1.0F);
            // Buffered geometry is flushed while the offscreen target is still bound. Moving this
            // after the finally would draw the model into the restored framebuffer instead.
            buffers.endBatch();
        } finally {
            RenderSystem.getModelViewStack().popMatrix();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.restoreProjectionMatrix();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, previousDraw);
            RenderSystem.viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
            if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
            if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
        }
    }

    private static Bounds readSolidBounds(TextureTarget target) {
        int previousRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        // Off-heap buffer of 512 * 256 * 4 = 524,288 bytes holding RGBA bytes, freed in finally.
        ByteBuffer pixels = MemoryUtil.memAlloc(TARGET_WIDTH * TARGET_HEIGHT * 4);
        try {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.frameBufferId);
            GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
            // glReadPixels returns rows from the bottom of the image, so py = 0 is the bottom row
            // and the bounds use the same bottom-up rows as texture V.
            GL11.glReadPixels(0, 0, TARGET_WIDTH, TARGET_HEIGHT,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
            int minX = TARGET_WIDTH, minY = TARGET_HEIGHT, maxX = -1, maxY = -1;
            for (int py = 0; py < TARGET_HEIGHT; py++) {
                int row = py * TARGET_WIDTH * 4;
                for (int px = 0; px < TARGET_WIDTH; px++) {
                    int alpha = pixels.get(row + px * 4 + 3) & 0xFF;
                    if (alpha >= SOLID_ALPHA) {
                        if (px < minX) minX = px;
                        if (py < minY) minY = py;
                        if (px > maxX) maxX = px;
                        if (py > maxY) maxY = py;
                    }
                }
            }
            // Null when no pixel is solid, since maxX then stays -1, below minX.
            return maxX >= minX && maxY >= minY ? new Bounds(minX, minY, maxX, maxY) : null;
        } finally {
            MemoryUtil.memFree(pixels);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousRead);
        }
    }

    private static void draw(GuiGraphics graphics, Entry entry, int x, int y, int maxWidth, int maxHeight) {
        Bounds bounds = entry.bounds();
        // Fits the cropped bounds into the box while keeping their aspect. Bounds of 300x100 give
        // aspect 3, so a 90x40 box draws 90x30 with 5 pixels above and below, and a 200x40 box
        // draws 120x40 starting 40 pixels in from the left.
        float aspect = (float) bounds.width() / Math.max(1, bounds.height());
        float drawWidth = maxWidth;
        float drawHeight = drawWidth / aspect;
        if (drawHeight > maxHeight) {
            drawHeight = maxHeight;
            drawWidth = drawHeight * aspect;
        }
        float left = x + (maxWidth - drawWidth) * 0.5F;
        float top = y + (maxHeight - drawHeight) * 0.5F;
        float right = left + drawWidth;
        float bottom = top + drawHeight;
        // Adding 1 to the max coordinates covers the whole last pixel. Because rows were read
        // bottom-up, the larger V value belongs at the screen top.
        float u0 = bounds.minX() / (float) TARGET_WIDTH;
        float u1 = (bounds.maxX() + 1.0F) / TARGET_WIDTH;
        float vBottom = bounds.minY() / (float) TARGET_HEIGHT;
        float vTop = (bounds.maxY() + 1.0F) / TARGET_HEIGHT;

        // Depth test, culling and blend are saved and restored so the icon draw does not alter
        // state for later HUD draws.
        boolean depth = GL11.glIsEnabled(GL11.GL_DEPTH_TEST);
        boolean cull = GL11.glIsEnabled(GL11.GL_CULL_FACE);
        boolean blend = GL11.glIsEnabled(GL11.GL_BLEND);
        RenderSystem.disableDepthTest();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.setShaderTexture(0, entry.target().getColorTextureId());
        Matrix4f matrix = graphics.pose().last().pose();

        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        drawQuad(matrix, left, top, right, bottom, u0, u1, vBottom, vTop);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);

        if (depth) RenderSystem.enableDepthTest(); else RenderSystem.disableDepthTest();
        if (cull) RenderSystem.enableCull(); else RenderSystem.disableCull();
        if (blend) RenderSystem.enableBlend(); else RenderSystem.disableBlend();
    }

    private static void drawQuad(Matrix4f matrix, float left, float top, float right, float bottom,
                                 float u0, float u1, float vBottom, float vTop) {
        BufferBuilder builder = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        builder.addVertex(matrix, left, top, 0).setUv(u0, vTop);
        builder.addVertex(matrix, left, bottom, 0).setUv(u0, vBottom);
        builder.addVertex(matrix, right, bottom, 0).setUv(u1, vBottom);
        builder.addVertex(matrix, right, top, 0).setUv(u1, vTop);
        BufferUploader.drawWithShader(builder.buildOrThrow());
    }

    private static void put(Key key, Entry entry) {
        CACHE.put(key, entry);
        // The new entry is the most recently used, so with more than eight entries the evicted one
        // is always an older entry, and its framebuffer is freed as it leaves.
        while (CACHE.size() > MAX_ENTRIES) {
            Map.Entry<Key, Entry> eldest = CACHE.entrySet().iterator().next();
            CACHE.remove(eldest.getKey());
            eldest.getValue().target().destroyBuffers();
        }
    }

    private static void clearOnRenderThread() {
        // Frees every cached framebuffer and resets failure and pending state, so the next miss
        // starts a fresh stable window.
        for (Entry entry : CACHE.values()) entry.target().destroyBuffers();
        CACHE.clear();
        failedKey = null;
        retryAfterNanos = 0L;
        pendingKey = null;
        pendingSinceNanos = 0L;
    }

    /**
     * Records compare by value, so two stacks with the same content id and module signature share
     * one icon.
     */
    private record Key(String contentId, String moduleSignature) {}

    private record Entry(TextureTarget target, Bounds bounds) {}

    private record FramebufferViewportState(
            int readFramebuffer,
            int drawFramebuffer,
            int x,
            int y,
            int width,
            int height) {
        static FramebufferViewportState capture() {
            int read = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
            int draw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
            int[] viewport = new int[4];
            GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
            return new FramebufferViewportState(read, draw,
                    viewport[0], viewport[1], viewport[2], viewport[3]);
        }

        void restore() {
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            RenderSystem.viewport(x, y, width, height);
        }
    }

    /**
     * Inclusive pixel coordinates, so width and height add one. touchesEdge is true when the box
     * is within three pixels of any side, such as minX 2 or maxX 509.
     */
    private record Bounds(int minX, int minY, int maxX, int maxY) {
        int width() { return maxX - minX + 1; }
        int height() { return maxY - minY + 1; }
        boolean touchesEdge() {
            return minX <= 2 || minY <= 2 || maxX >= TARGET_WIDTH - 3 || maxY >= TARGET_HEIGHT - 3;
        }
        Bounds withMargin(int margin) {
            return new Bounds(Math.max(0, minX - margin), Math.max(0, minY - margin),
                    Math.min(TARGET_WIDTH - 1, maxX + margin),
                    Math.min(TARGET_HEIGHT - 1, maxY + margin));
        }
    }
}
