/*
 * Wraps a vanilla Font so text inside a scaled refit canvas draws at a whole-number glyph scale on
 * whole pixels, while layout code keeps working in logical units. wrap builds the subclass from
 * the FontAccessor's font set. beginCanvas records the canvas scale and its rounded glyph scale,
 * and endCanvas switches the adjustment off. While a canvas is active, widths are converted from
 * physical to logical units, substring-by-width limits are converted back, and every draw call
 * gets a corrected pose matrix. Outside a canvas, values pass through unchanged.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.mixin.FontAccessor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class RefitPixelFont extends Font {
    /**
     * These scales are shared by every call made between beginCanvas and endCanvas, and they are
     * ignored whenever canvasActive is false.
     */
    private float canvasScale = 1.0f;
    private float glyphScale = 1.0f;
    private boolean canvasActive;

    private RefitPixelFont(FontAccessor accessor) {
        super(accessor::gwo$getFontSet, false);
    }

    static Font wrap(Font font) {
        // An already wrapped font is returned as is, so wrapping never nests. A font without the
        // accessor comes back unwrapped, and the canvas calls then do nothing.
        if (font instanceof RefitPixelFont) {
            return font;
        }
        return font instanceof FontAccessor accessor ? new RefitPixelFont(accessor) : font;
    }

    static void beginCanvas(Font font, float canvasScale) {
        if (!(font instanceof RefitPixelFont pixel)) {
            return;
        }
        // Clamping keeps logicalWidth and physicalWidth from dividing by zero or by a negative
        // scale.
        pixel.canvasScale = Math.max(0.001f, canvasScale);
        pixel.glyphScale = integerGlyphScale(pixel.canvasScale);
        pixel.canvasActive = true;
    }

    static void endCanvas(Font font) {
        if (font instanceof RefitPixelFont pixel) {
            pixel.canvasActive = false;
        }
    }

    static float integerGlyphScale(float virtualScale) {
        // Rounds to the nearest whole number but never below 1: 2.4 gives 2, 2.6 gives 3, 0.3
        // gives 1.
        return Math.max(1.0f, Math.round(Math.max(0.001f, virtualScale)));
    }

    static int logicalWidth(int physicalWidth, float canvasScale) {
        float safeCanvasScale = Math.max(0.001f, canvasScale);
        // Glyphs are drawn at the rounded scale, so physical width grows by
        // glyphScale/canvasScale, and ceil keeps the result from falling short. For width 50 at
        // canvas 2.5, the glyph scale is 3 and 50*3/2.5 gives 60.
        return (int) Math.ceil(physicalWidth * integerGlyphScale(safeCanvasScale) / safeCanvasScale);
    }

    @Override
    public int width(String text) {
        int raw = super.width(text);
        return canvasActive ? logicalWidth(raw, canvasScale) : raw;
    }

    @Override
    public int width(FormattedText text) {
        int raw = super.width(text);
        return canvasActive ? logicalWidth(raw, canvasScale) : raw;
    }

    @Override
    public int width(FormattedCharSequence text) {
        int raw = super.width(text);
        return canvasActive ? logicalWidth(raw, canvasScale) : raw;
    }

    @Override
    public String plainSubstrByWidth(String text, int width) {
        return super.plainSubstrByWidth(text, physicalWidth(width));
    }

    @Override
    public String plainSubstrByWidth(String text, int width, boolean fromEnd) {
        return super.plainSubstrByWidth(text, physicalWidth(width), fromEnd);
    }

    @Override
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, Font.DisplayMode display, int background, int packedLight) {
        return super.drawInBatch(text, x, y, color, shadow, pixelMatrix(matrix, x, y), buffers, display, background, packedLight);
    }

    @Override
    public int drawInBatch(String text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, Font.DisplayMode display, int background, int packedLight, boolean seeThrough) {
        return super.drawInBatch(text, x, y, color, shadow, pixelMatrix(matrix, x, y), buffers, display, background, packedLight, seeThrough);
    }

    @Override
    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, Font.DisplayMode display, int background, int packedLight) {
        return super.drawInBatch(text, x, y, color, shadow, pixelMatrix(matrix, x, y), buffers, display, background, packedLight);
    }

    @Override
    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean shadow, Matrix4f matrix,
            MultiBufferSource buffers, Font.DisplayMode display, int background, int packedLight) {
        return super.drawInBatch(text, x, y, color, shadow, pixelMatrix(matrix, x, y), buffers, display, background, packedLight);
    }

    private int physicalWidth(int logicalWidth) {
        if (!canvasActive) {
            return logicalWidth;
        }
        // Inverse of logicalWidth, floored so the cut text fits. Logical 60 at canvas 2.5 and
        // glyph scale 3 gives 60*2.5/3 = 50.
        return Math.max(0, (int) Math.floor(logicalWidth * canvasScale / glyphScale));
    }

    private Matrix4f pixelMatrix(Matrix4f source, float x, float y) {
        if (!canvasActive) {
            return source;
        }
        // Snap the pose to an integer glyph scale and anchor the string's origin on a physical pixel.
        Vector3f sourceOrigin = source.transformPosition(x, y, 0.0f, new Vector3f());
        // In JOML, m00, m01 and m02 are the image of the x axis, so this length is the pose's
        // current horizontal scale.
        float pose = (float) Math.sqrt(source.m00() * source.m00()
                + source.m01() * source.m01()
                + source.m02() * source.m02());
        // Ratio that brings the pose scale to the nearest whole number; a pose of 2.5 gives 3/2.5
        // = 1.2.
        float poseCorrection = integerGlyphScale(pose) / Math.max(0.001f, pose);
        Matrix4f matrix = new Matrix4f(source);
        // Only the x and y basis columns are rescaled, so depth and translation are left alone.
        matrix.m00(matrix.m00() * poseCorrection);
        matrix.m01(matrix.m01() * poseCorrection);
        matrix.m02(matrix.m02() * poseCorrection);
        matrix.m10(matrix.m10() * poseCorrection);
        matrix.m11(matrix.m11() * poseCorrection);
        matrix.m12(matrix.m12() * poseCorrection);
        // Rescaling moves where (x, y) lands, so the translation is shifted to put that point on
        // the rounded position of where it was before.
        Vector3f poseOrigin = matrix.transformPosition(x, y, 0.0f, new Vector3f());
        matrix.m30(matrix.m30() + Math.round(sourceOrigin.x) - poseOrigin.x);
        matrix.m31(matrix.m31() + Math.round(sourceOrigin.y) - poseOrigin.y);
        return matrix;
    }
}
