// Stand-in for Minecraft's ShaderInstance: a core shader named by shaders/core/<name>.json. The
// definition must exist in the resource packs; no GL program is compiled here, so the program id
// is 0 (GL's "no program") and the matrix uniforms are absent.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance implements AutoCloseable {
    public final Uniform MODEL_VIEW_MATRIX = null;
    public final Uniform PROJECTION_MATRIX = null;
    private final ResourceLocation name;
    private final VertexFormat format;

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name;
        this.format = format;
        ResourceLocation definition = ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "shaders/core/" + name.getPath() + ".json");
        try (InputStream input = resources.open(definition)) {
            input.readAllBytes();
        }
    }

    /**
     * Any name gets a uniform here; the game gives null for a name the shader doesn't declare.
     */
    private final java.util.Map<String, Uniform> uniforms = new java.util.HashMap<>();

    public int getId() { return 0; }

    /** The named uniform (kept for reading back; nothing is uploaded without GL). */
    public Uniform getUniform(String name) { return uniforms.computeIfAbsent(name, ignored -> new Uniform()); }

    public void setDefaultUniforms(VertexFormat.Mode mode, org.joml.Matrix4f modelView, org.joml.Matrix4f projection, com.mojang.blaze3d.platform.Window window) {
        getUniform("ModelViewMat").set(modelView);
        getUniform("ProjMat").set(projection);
    }

    public String getName() { return name.toString(); }

    public VertexFormat getVertexFormat() { return format; }

    public void apply() {}

    public void clear() {}

    @Override
    public void close() {}
}
