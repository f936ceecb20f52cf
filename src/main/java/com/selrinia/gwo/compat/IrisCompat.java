package com.selrinia.gwo.compat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.AbstractTexture;

import org.joml.Matrix4f;

/**
 * Optional Iris integration, reached only through Iris's public API (net.irisshaders.iris.api.v0)
 * by reflection, so the mod runs without Iris. Every answer is what Iris reports: with Iris absent
 * there is no shader pack and no shadow pass.
 */
public final class IrisCompat {
    /** Null when Iris is not installed or its API could not be reached. */
    private static final Api API = Api.find();

    private IrisCompat() {
    }

    public static boolean isShaderPackInUse() {
        // With Iris absent, or its query failing, the answer is false, so callers take the path
        // without a shader pack.
        return API != null && API.ask(API.shaderPackInUse, "shader pack query");
    }

    public static boolean isRenderingShadowPass() {
        return API != null && API.ask(API.renderingShadowPass, "shadow pass query");
    }

    /**
     * The projection to draw with; the public API exposes no shadow projection of its own, so the
     * given one stands for the shadow pass too.
     */
    public static Matrix4f shadowProjectionMatrix(Matrix4f projection) {
        return projection;
    }

    /**
     * Draws everything batched in the buffer source so far, so GL state changed next does not
     * apply to geometry queued before it. Sources that are not a BufferSource are left alone.
     */
    public static void flush(MultiBufferSource buffers) {
        // endBatch() draws and clears every buffered render type. A source that is not a
        // BufferSource keeps its queued geometry.
        if (buffers instanceof MultiBufferSource.BufferSource source) source.endBatch();
    }

    /** The public API loads and binds a texture's PBR maps itself; nothing is left to do here. */
    public static void preparePreloadedTexturePbr(AbstractTexture texture) {
    }

    /** See preparePreloadedTexturePbr: the shader pack binds the PBR maps of the bound texture. */
    public static void bindPbrTextures(AbstractTexture texture) {
    }

    /** See preparePreloadedTexturePbr. */
    public static void bindNeutralPbrTextures() {
    }

    /** Handles to the public Iris API, bound to its instance. */
    private record Api(MethodHandle shaderPackInUse, MethodHandle renderingShadowPass) {
        static Api find() {
            try {
                Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                // invoke() rather than invokeExact() is used here, because the result is taken as
                // Object rather than the exact IrisApi type.
                Object instance = lookup.findStatic(api, "getInstance", MethodType.methodType(api)).invoke();
                // A null instance is handled as if Iris were absent.
                if (instance == null) return null;
                MethodType query = MethodType.methodType(boolean.class);
                return new Api(
                        lookup.findVirtual(api, "isShaderPackInUse", query).bindTo(instance),
                        lookup.findVirtual(api, "isRenderingShadowPass", query).bindTo(instance));
            } catch (ClassNotFoundException absent) {
                return null;
            } catch (Throwable failure) {
                // Any other failure is logged once, and the integration then stays off for the
                // rest of the session, since API is final.
                IrisCompatLog.warnOnce("Iris API lookup", failure);
                return null;
            }
        }

        boolean ask(MethodHandle query, String what) {
            try {
                // invokeExact needs the exact (boolean) cast. Casting to Boolean or Object would
                // throw WrongMethodTypeException each time.
                return (boolean) query.invokeExact();
            } catch (Throwable failure) {
                IrisCompatLog.warnOnce(what, failure);
                return false;
            }
        }
    }
}
