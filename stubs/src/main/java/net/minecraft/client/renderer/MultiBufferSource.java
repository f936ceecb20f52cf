// Stand-in for Minecraft's MultiBufferSource: a vertex consumer per render type.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /**
     * The byte buffer argument is ignored here, unlike Minecraft.
     */
    static BufferSource immediate(com.mojang.blaze3d.vertex.ByteBufferBuilder buffer) { return new BufferSource(); }

    /** Collects the vertices of each render type until endBatch draws (here: drops) them. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> builders = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return builders.computeIfAbsent(type, t -> new BufferBuilder(t.mode(), t.format()));
        }

        public void endBatch() { builders.clear(); }

        public void endBatch(RenderType type) { builders.remove(type); }
    }
}
