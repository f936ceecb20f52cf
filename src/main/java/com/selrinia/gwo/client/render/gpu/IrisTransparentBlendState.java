/*
 * Temporarily changes the per-draw-buffer write masks, blend factors and blend equations so that
 * transparent geometry can be drawn into a framebuffer with several color targets, and then puts
 * the old state back. begin first records the state of each active draw buffer it will touch in an
 * AttachmentState. It then rewrites that state and returns the records inside a Scope, whose close
 * restores them, so callers wrap their draw in try-with-resources. The per-buffer calls come from
 * OpenGL 4.0 core or ARB_draw_buffers_blend, chosen by backendFor; if neither is available,
 * nothing is changed.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.render.IrisExtendRT;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;

import static org.lwjgl.opengl.GL11.GL_BLEND;
import static org.lwjgl.opengl.GL11.GL_COLOR_WRITEMASK;
import static org.lwjgl.opengl.GL11.GL_NONE;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_DST_RGB;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_ALPHA;
import static org.lwjgl.opengl.GL14.GL_BLEND_SRC_RGB;
import static org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_ALPHA;
import static org.lwjgl.opengl.GL20.GL_BLEND_EQUATION_RGB;
import static org.lwjgl.opengl.GL20.GL_DRAW_BUFFER0;
import static org.lwjgl.opengl.GL20.GL_MAX_DRAW_BUFFERS;
import static org.lwjgl.opengl.GL30.glColorMaski;
import static org.lwjgl.opengl.GL30.glDisablei;
import static org.lwjgl.opengl.GL30.glEnablei;
import static org.lwjgl.opengl.GL30.glGetBooleani_v;
import static org.lwjgl.opengl.GL30.glGetIntegeri;
import static org.lwjgl.opengl.GL30.glIsEnabledi;
import static org.lwjgl.opengl.GL40.glBlendEquationSeparatei;
import static org.lwjgl.opengl.GL40.glBlendFuncSeparatei;

final class IrisTransparentBlendState {
    /**
     * Raw GL enum values; BLEND_EQUATION is used for both RGB and alpha in every blend set here,
     * and ONE on all four factors is the emission setting.
     */
    private static final int BLEND_EQUATION = 32774;
    private static final int SRC_ALPHA = 770;
    private static final int ONE_MINUS_SRC_ALPHA = 771;
    private static final int ONE = 1;

    private IrisTransparentBlendState() {}

    /**
     * Sets emissionAttachment to -1, so only draw buffer 0 blends and every other active buffer
     * has all channel writes masked off.
     */
    static Scope begin() {
        return begin(false);
    }

    /**
     * When true, the attachment at IrisExtendRT.attachmentLayoutLocation keeps green, blue and
     * alpha writes instead of being fully masked.
     */
    static Scope begin(boolean preserveEmissionWrites) {
        return begin(preserveEmissionWrites, true, true);
    }

    /**
     * Records and changes only the emission attachment and leaves every other buffer alone;
     * transparent selects additive blending on it, otherwise blending is turned off while all four
     * channels stay writable.
     */
    static Scope beginEmissionOnly(boolean transparent) {
        return begin(true, false, transparent);
    }

    /**
     * All state is read before any of it is written, so the records hold the caller's values, not
     * values set here. Buffers whose draw buffer reads GL_NONE are neither recorded nor changed,
     * so close never touches them.
     */
    private static Scope begin(boolean preserveEmissionWrites, boolean writeTransparentColor, boolean transparent) {
        int emissionAttachment = preserveEmissionWrites ? IrisExtendRT.attachmentLayoutLocation : -1;
        // The capability check comes before any GL query, so a context without per-buffer blend
        // calls gets a no-op scope and no state is read.
        Backend backend = backendFor(GL.getCapabilities().OpenGL40, GL.getCapabilities().GL_ARB_draw_buffers_blend);
        if (backend == Backend.NONE) return Scope.noop();
        int colorAttachments = glGetInteger(GL_MAX_DRAW_BUFFERS);
        List<AttachmentState> states = new ArrayList<>(colorAttachments);
        for (int attachment = 0; attachment < colorAttachments; attachment++) {
            if (!writeTransparentColor && attachment != emissionAttachment) continue;
            if (glGetInteger(GL_DRAW_BUFFER0 + attachment) == GL_NONE) continue;
            ByteBuffer mask = BufferUtils.createByteBuffer(4);
            // The indexed mask comes back as four bytes (red, green, blue, alpha), where nonzero
            // means writable; each attachment gets its own buffer.
            glGetBooleani_v(GL_COLOR_WRITEMASK, attachment, mask);
            states.add(new AttachmentState(
                    attachment,
                    glIsEnabledi(GL_BLEND, attachment),
                    glGetIntegeri(GL_BLEND_SRC_RGB, attachment),
                    glGetIntegeri(GL_BLEND_DST_RGB, attachment),
                    glGetIntegeri(GL_BLEND_SRC_ALPHA, attachment),
                    glGetIntegeri(GL_BLEND_DST_ALPHA, attachment),
                    glGetIntegeri(GL_BLEND_EQUATION_RGB, attachment),
                    glGetIntegeri(GL_BLEND_EQUATION_ALPHA, attachment),
                    mask.get(0) != 0, mask.get(1) != 0, mask.get(2) != 0, mask.get(3) != 0));
        }
        for (AttachmentState state : states) {
            // Emission-only path: all four channels are unmasked whatever the caller had, then
            // blending is either additive or switched off.
            if (!writeTransparentColor) {
                glColorMaski(state.index(), true, true, true, true);
                if (transparent) {
                    glEnablei(GL_BLEND, state.index());
                    setBlendFunction(backend, state.index(), ONE, ONE, ONE, ONE);
                    setBlendEquation(backend, state.index(), BLEND_EQUATION, BLEND_EQUATION);
                } else {
                    glDisablei(GL_BLEND, state.index());
                }
                continue;
            }
            // Buffer 0 keeps its original mask and blends with factorsFor's factors.
            if (writesColor(state.index())) {
                BlendFactors factors = factorsFor(state.index());
                glEnablei(GL_BLEND, state.index());
                setBlendFunction(backend, state.index(), factors.sourceRgb(),
                        factors.destinationRgb(), factors.sourceAlpha(), factors.destinationAlpha());
                setBlendEquation(backend, state.index(), BLEND_EQUATION, BLEND_EQUATION);
            } else if (state.index() == emissionAttachment) {
                // Additive emission, leaving the red channel untouched.
                glColorMaski(state.index(), false, true, true, true);
                glEnablei(GL_BLEND, state.index());
                setBlendFunction(backend, state.index(), ONE, ONE, ONE, ONE);
                setBlendEquation(backend, state.index(), BLEND_EQUATION, BLEND_EQUATION);
            } else {
                // Other recorded buffers are fully masked, so the transparent draw leaves them
                // unchanged; close restores only their mask, because their blend state is never
                // altered here.
                glColorMaski(state.index(), false, false, false, false);
            }
        }
        return new Scope(backend, states, emissionAttachment);
    }

    /**
     * Core takes priority when both are reported: (true, true) gives CORE, (false, true) gives
     * ARB, (false, false) gives NONE.
     */
    static Backend backendFor(boolean openGl40, boolean arbDrawBuffersBlend) {
        if (openGl40) return Backend.CORE;
        if (arbDrawBuffersBlend) return Backend.ARB;
        return Backend.NONE;
    }

    /**
     * Returns the same factors for every attachment: color weighted by SRC_ALPHA and
     * ONE_MINUS_SRC_ALPHA, source alpha at ONE and destination alpha at ONE_MINUS_SRC_ALPHA.
     */
    static BlendFactors factorsFor(int attachment) {
        return new BlendFactors(SRC_ALPHA, ONE_MINUS_SRC_ALPHA, ONE, ONE_MINUS_SRC_ALPHA);
    }

    // Only the first draw buffer receives blended color.
    static boolean writesColor(int attachment) {
        return attachment == 0;
    }

    /**
     * Any backend other than CORE goes to the ARB entry point, so callers must filter out NONE
     * first, as begin and close do.
     */
    private static void setBlendFunction(Backend backend, int attachment,
                                          int sourceRgb, int destinationRgb,
                                          int sourceAlpha, int destinationAlpha) {
        if (backend == Backend.CORE) {
            glBlendFuncSeparatei(attachment, sourceRgb, destinationRgb, sourceAlpha, destinationAlpha);
        } else {
            ARBDrawBuffersBlend.glBlendFuncSeparateiARB(attachment, sourceRgb, destinationRgb,
                    sourceAlpha, destinationAlpha);
        }
    }

    private static void setBlendEquation(Backend backend, int attachment,
                                          int rgbEquation, int alphaEquation) {
        if (backend == Backend.CORE) {
            glBlendEquationSeparatei(attachment, rgbEquation, alphaEquation);
        } else {
            ARBDrawBuffersBlend.glBlendEquationSeparateiARB(attachment, rgbEquation, alphaEquation);
        }
    }

    enum Backend { CORE, ARB, NONE }

    record BlendFactors(int sourceRgb, int destinationRgb,
                        int sourceAlpha, int destinationAlpha) {}

    private record AttachmentState(
            int index, boolean enabled,
            int sourceRgb, int destinationRgb,
            int sourceAlpha, int destinationAlpha,
            int rgbEquation, int alphaEquation,
            boolean red, boolean green, boolean blue, boolean alpha) {}

    /**
     * Holds begin's records and restores them on close; a second close returns at once because of
     * the closed flag.
     */
    static final class Scope implements AutoCloseable {
        private final Backend backend;
        private final List<AttachmentState> states;
        private final int emissionAttachment;
        private boolean closed;

        private Scope(Backend backend, List<AttachmentState> states,
                      int emissionAttachment) {
            this.backend = backend;
            this.states = states;
            this.emissionAttachment = emissionAttachment;
        }

        private static Scope noop() {
            return new Scope(Backend.NONE, List.of(), -1);
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            // A no-op scope has the NONE backend and an empty list, so it returns before making
            // any GL call.
            if (backend == Backend.NONE) return;
            for (AttachmentState state : states) {
                // Masks are restored for every recorded buffer, including the fully masked ones,
                // before deciding whether blend state also needs restoring.
                glColorMaski(state.index(), state.red(), state.green(), state.blue(), state.alpha());
                // This test mirrors begin's branches: only buffer 0 and the emission attachment
                // had blend state changed, so changing which buffers begin blends means changing
                // this test too.
                if (!writesColor(state.index()) && state.index() != emissionAttachment) {
                    continue;
                }
                setBlendFunction(backend, state.index(), state.sourceRgb(), state.destinationRgb(),
                        state.sourceAlpha(), state.destinationAlpha());
                setBlendEquation(backend, state.index(), state.rgbEquation(), state.alphaEquation());
                // The enable flag is restored after the factors and equation, matching the
                // caller's recorded on/off state.
                if (state.enabled()) {
                    glEnablei(GL_BLEND, state.index());
                } else {
                    glDisablei(GL_BLEND, state.index());
                }
            }
        }
    }
}
