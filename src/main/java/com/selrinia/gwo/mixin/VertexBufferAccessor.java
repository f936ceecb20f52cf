/*
 * Exposes a VertexBuffer's stored mode field and its getIndexType method, so callers can read how
 * the buffer's data is drawn.
 */
package com.selrinia.gwo.mixin;

import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(VertexBuffer.class)
public interface VertexBufferAccessor {

    @Accessor("mode")
    VertexFormat.Mode gwo$getMode();

    @Invoker("getIndexType")
    VertexFormat.IndexType gwo$getIndexType();
}
