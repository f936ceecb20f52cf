// Stand-in for Minecraft's RenderType: a named vertex format, primitive mode and state set. The
// entity render types are made once per texture, as the game memoizes them.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public class RenderType extends RenderStateShard {
    private static final Map<String, RenderType> ENTITY_TYPES = new ConcurrentHashMap<>();
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;

    protected RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize) {
        super(name);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
    }

    /**
     * Ignores affectsCrumbling, sortOnUpload and the state, so a type made here carries no GL
     * state; the game builds a composite type from them.
     */
    public static RenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new RenderType(name, format, mode, bufferSize);
    }

    private static RenderType entity(String kind, ResourceLocation texture) {
        return ENTITY_TYPES.computeIfAbsent(kind + "[" + texture + "]",
                name -> new RenderType(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536));
    }

    public static RenderType entityCutout(ResourceLocation texture) { return entity("entity_cutout", texture); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return entity("entity_translucent", texture); }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return entity("entity_translucent_emissive", texture); }

    public static RenderType eyes(ResourceLocation texture) { return entity("eyes", texture); }

    /**
     * Ignores u and v, so all energy swirls on one texture share a type; the game makes the
     * texture scroll by them.
     */
    public static RenderType energySwirl(ResourceLocation texture, float u, float v) { return entity("energy_swirl", texture); }

    /** Applies this type's GL state (nothing to apply without GL). */
    public void setupRenderState() {}

    public void clearRenderState() {}

    public VertexFormat format() { return format; }

    public VertexFormat.Mode mode() { return mode; }

    public int bufferSize() { return bufferSize; }

    public static final class CompositeState {
        private CompositeState() {}

        public static CompositeStateBuilder builder() { return new CompositeStateBuilder(); }

        public static final class CompositeStateBuilder {
            public CompositeStateBuilder setShaderState(ShaderStateShard shard) { return this; }

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard shard) { return this; }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard shard) { return this; }

            public CompositeStateBuilder setCullState(CullStateShard shard) { return this; }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard shard) { return this; }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard shard) { return this; }

            public CompositeStateBuilder setLightmapState(LightmapStateShard shard) { return this; }

            public CompositeStateBuilder setOverlayState(OverlayStateShard shard) { return this; }

            public CompositeStateBuilder setLayeringState(LayeringStateShard shard) { return this; }

            /**
             * Keeps none of the set shards or the outline flag.
             */
            public CompositeState createCompositeState(boolean outline) { return new CompositeState(); }
        }
    }
}
