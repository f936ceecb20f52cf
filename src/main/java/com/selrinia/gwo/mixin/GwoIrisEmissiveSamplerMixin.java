/*
 * Adds an extra dynamic sampler named GwoEmissiveSampler to each Iris ExtendedShader as it is
 * constructed. It intercepts the first argument of a BiConsumer.accept call in the constructor and
 * treats that argument as a SamplerHolder, then passes it on unchanged. Pseudo and require = 0 let
 * the mixin load without Iris and skip quietly when the call site is not found.
 */
package com.selrinia.gwo.mixin;

import com.selrinia.gwo.compat.IrisCompatLog;

import java.lang.reflect.Method;
import java.util.function.IntSupplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.programs.ExtendedShader", remap = false)
public abstract class GwoIrisEmissiveSamplerMixin {

    // Iris is optional, so the sampler holder is reached through reflection.
    @ModifyArg(
            method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Ljava/util/function/BiConsumer;accept(Ljava/lang/Object;Ljava/lang/Object;)V"),
            index = 0,
            require = 0
    )
    private Object gwo$registerEmission(Object samplerHolder) {
        try {
            Class<?> holderClass = Class.forName("net.irisshaders.iris.gl.sampler.SamplerHolder");
            Method addDynamicSampler = holderClass.getMethod("addDynamicSampler", IntSupplier.class, String[].class);
            // The supplier always returns 0, and the array carries the single sampler name.
            addDynamicSampler.invoke(samplerHolder, (IntSupplier) () -> 0, new String[]{ "GwoEmissiveSampler" });
        } catch (ReflectiveOperationException | LinkageError e) {
            // A failed lookup or call is logged once and does not stop shader construction,
            // because the holder is returned either way.
            IrisCompatLog.warnOnce("emissive sampler registration", e);
        }
        return samplerHolder;
    }
}
