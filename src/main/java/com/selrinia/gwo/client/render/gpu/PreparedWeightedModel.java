/*
 * Prepares skinned glTF meshes for GPU skinning. The constructor gathers, per skin, the joints
 * that carry a positive weight in any deforming mesh, builds one WeightedPosePalette per skin,
 * then builds one Mesh per deforming mesh tied to its skin's palette. Each Mesh deduplicates its
 * triangle corners and uploads the unique vertices as a static entity-format VertexBuffer. It also
 * fills an input buffer plus VAO, which a skinning pass reads to write skinned position, normal
 * and tangent into an output buffer. updateVisibility rebuilds the element buffer with triangles
 * free of hidden joints, and bindOutput points a shader at the output buffer for drawing.
 */
package com.selrinia.gwo.client.render.gpu;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.selrinia.gwo.client.GltfModelCache;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.lwjgl.BufferUtils;
import org.lwjgl.system.MemoryUtil;

import static org.lwjgl.opengl.GL11.GL_FLOAT;
import static org.lwjgl.opengl.GL11.glGetInteger;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_ARRAY_BUFFER_BINDING;
import static org.lwjgl.opengl.GL15.GL_DYNAMIC_DRAW;
import static org.lwjgl.opengl.GL15.GL_ELEMENT_ARRAY_BUFFER;
import static org.lwjgl.opengl.GL15.GL_STATIC_DRAW;
import static org.lwjgl.opengl.GL15.GL_STREAM_DRAW;
import static org.lwjgl.opengl.GL15.glBindBuffer;
import static org.lwjgl.opengl.GL15.glBufferData;
import static org.lwjgl.opengl.GL15.glDeleteBuffers;
import static org.lwjgl.opengl.GL15.glGenBuffers;
import static org.lwjgl.opengl.GL20.glEnableVertexAttribArray;
import static org.lwjgl.opengl.GL20.glVertexAttribPointer;
import static org.lwjgl.opengl.GL30.GL_VERTEX_ARRAY_BINDING;
import static org.lwjgl.opengl.GL30.glBindVertexArray;
import static org.lwjgl.opengl.GL30.glDeleteVertexArrays;
import static org.lwjgl.opengl.GL30.glGenVertexArrays;

/**
 * Owns the palettes and meshes; if the constructor throws, meshes built so far are closed before
 * the exception propagates.
 */
final class PreparedWeightedModel implements AutoCloseable {
    /**
     * One palette per skin index, in the order skins are first met in the mesh list.
     */
    final List<WeightedPosePalette> palettes = new ArrayList<>();
    final List<Mesh> meshes = new ArrayList<>();

    PreparedWeightedModel(GltfModelCache.BakedGltfModel model) {
        try {
            // Maps a skin index to its used joints; linked sets drop duplicates and keep
            // first-seen order, which becomes the palette slot order.
            Map<Integer, LinkedHashSet<Integer>> used = new LinkedHashMap<>();
            for (var mesh : model.nodeMeshes()) if (WeightedGltfMeshRenderer.deforms(mesh)) {
                var joints = used.computeIfAbsent(mesh.skinIndex(), ignored -> new LinkedHashSet<>());
                // A joint counts as used only when a corner gives it a weight above zero, so
                // zero-weight slots never add joints.
                for (var triangle : mesh.triangles()) for (var vertex : List.of(triangle.a(), triangle.b(), triangle.c()))
                    for (int i = 0; i < 4; i++) if (vertex.weights()[i] > 0.0F) joints.add(vertex.joints()[i]);
            }
            Map<Integer, WeightedPosePalette> bySkin = new HashMap<>();
            used.forEach((skinIndex, jointSet) -> {
                // More than 256 distinct used joints in one skin rejects the whole model; the
                // catch below then closes any built meshes and rethrows.
                if (jointSet.size() > 256) throw new IllegalArgumentException("Skin exceeds 256 used joints");
                WeightedPosePalette palette = new WeightedPosePalette(model.skin(skinIndex),
                    jointSet.stream().mapToInt(Integer::intValue).toArray());
                palettes.add(palette); bySkin.put(skinIndex, palette);
            });
            // A second pass is needed because every palette must exist before meshes map their
            // joints to palette slots.
            for (var mesh : model.nodeMeshes()) if (WeightedGltfMeshRenderer.deforms(mesh))
                meshes.add(new Mesh(mesh, bySkin.get(mesh.skinIndex())));
        } catch (RuntimeException failure) { close(); throw failure; }
    }

    /**
     * Only meshes hold GL resources here; palettes are left as they are.
     */
    @Override public void close() { meshes.forEach(Mesh::close); meshes.clear(); }

    static final class Mesh implements AutoCloseable {
        final String name;
        final WeightedPosePalette palette;
        /**
         * Holds the deduplicated vertices in the entity format; its VAO is where the element
         * buffer and output attributes are attached for drawing.
         */
        final VertexBuffer vertices = new VertexBuffer(VertexBuffer.Usage.STATIC);
        /**
         * Unique vertices addressed by the values in indices; their order matches the rows of the
         * input and output buffers.
         */
        final List<GltfModelCache.Vertex> source;
        final int[] indices;
        /**
         * Scratch buffer sized for all indices, refilled with the visible subset on each
         * visibility change.
         */
        final IntBuffer visibleIndices;
        /**
         * Bits are skin joint indices, not palette slots; hidden is the set the element buffer
         * reflects, nextHidden the set computed by the current call.
         */
        final BitSet hidden = new BitSet();
        final BitSet nextHidden = new BitSet();
        /**
         * input holds per-vertex skinning inputs read through vao, output receives skinned data,
         * elements holds visible indices, and count is how many of them are drawn.
         */
        int input, vao, output, elements, count;
        /**
         * Palette generation last skinned into output; the renderer skips the skinning pass when
         * it equals the palette's current generation.
         */
        long generation = -1L;
        /**
         * Forces the first updateVisibility to upload indices even when nothing is hidden.
         */
        boolean visibilityInitialized;

        Mesh(GltfModelCache.NodeMesh mesh, WeightedPosePalette palette) {
            name = mesh.nodeName(); this.palette = palette;
            // Flattens triangles into corners, three per triangle, so corner k belongs to triangle
            // k / 3.
            List<GltfModelCache.Vertex> corners = new ArrayList<>(mesh.triangles().size() * 3);
            for (var triangle : mesh.triangles()) { corners.add(triangle.a()); corners.add(triangle.b()); corners.add(triangle.c()); }

            // The previous array buffer and VAO bindings are restored in finally, whether building
            // succeeds or fails.
            int oldArray = glGetInteger(GL_ARRAY_BUFFER_BINDING), oldVao = glGetInteger(GL_VERTEX_ARRAY_BINDING);
            try (ByteBufferBuilder bytes = new ByteBufferBuilder(Math.max(256, corners.size() * 64))) {
                BufferBuilder builder = new BufferBuilder(bytes, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.NEW_ENTITY);
                for (var v : corners) builder.addVertex(v.position().x, v.position().y, v.position().z)
                    .setColor(255, 255, 255, 255).setUv(v.uv().x, v.uv().y).setOverlay(0).setLight(0)
                    .setNormal(v.normal().x, v.normal().y, v.normal().z);
                try (MeshData expanded = builder.buildOrThrow()) {
                    VertexFormat format = expanded.drawState().format();
                    // Native byte order makes tangent floats and shorts decode as the builder
                    // wrote them.
                    ByteBuffer raw = expanded.vertexBuffer().order(ByteOrder.nativeOrder());
                    int stride = format.getVertexSize();
                    // Zero the padding byte that follows the packed normal in each vertex.
                    if (format == DefaultVertexFormat.NEW_ENTITY && stride == 36)
                        for (int i = 0; i < corners.size(); i++) raw.put(i * stride + 35, (byte) 0);
                    // Merges equal corners; sourceCorners()[i] names the corner whose bytes stand
                    // for unique vertex i, used both to copy vertex data and to read tangents.
                    WeightedMeshIndex.Result indexed = WeightedMeshIndex.build(corners, raw, stride);
                    source = indexed.vertices(); indices = indexed.indices();
                    visibleIndices = BufferUtils.createIntBuffer(indices.length);
                    // Copies each unique vertex's stride bytes into a contiguous block, e.g. with
                    // stride 36, unique vertex 2 taken from corner 7 copies bytes 252 to 287 to
                    // offset 72.
                    try (ByteBufferBuilder compact = new ByteBufferBuilder(source.size() * stride)) {
                        long address = compact.reserve(source.size() * stride);
                        for (int i = 0; i < source.size(); i++) MemoryUtil.memCopy(
                            MemoryUtil.memAddress(raw) + (long) indexed.sourceCorners()[i] * stride,
                            address + (long) i * stride, stride);
                        // Vertex and index counts are both the unique-vertex count.
                        vertices.bind();
                        vertices.upload(new MeshData(compact.build(),
                            new MeshData.DrawState(format, source.size(), source.size(),
                                VertexFormat.Mode.TRIANGLES, VertexFormat.IndexType.INT)));
                    }

                    // Maps a skin joint index to its position in the palette, the slot number the
                    // skinning pass uses.
                    Map<Integer, Integer> slots = new HashMap<>();
                    for (int i = 0; i < palette.joints.length; i++) slots.put(palette.joints[i], i);
                    // When the format has no at_tangent element, every tangent becomes (1, 0, 0,
                    // 1).
                    var tangent = format.getElementMapping().get("at_tangent");
                    // 18 floats per vertex: position 3, normal 3, tangent 4, joint slots 4,
                    // weights 4, giving the 72-byte stride below.
                    FloatBuffer inputData = BufferUtils.createFloatBuffer(source.size() * 18);
                    for (int i = 0; i < source.size(); i++) {
                        var v = source.get(i);
                        inputData.put(v.position().x).put(v.position().y).put(v.position().z)
                            .put(v.normal().x).put(v.normal().y).put(v.normal().z);
                        int offset = indexed.sourceCorners()[i] * stride;
                        for (int component = 0; component < 4; component++) inputData.put(tangent == null
                            ? component == 0 || component == 3 ? 1F : 0F
                            : tangentComponent(raw, offset + format.getOffset(tangent), tangent, component));
                        // Joint slots are stored as floats; joints absent from the palette fall
                        // back to slot 0.
                        for (int j = 0; j < 4; j++) inputData.put(slots.getOrDefault(v.joints()[j], 0));
                        for (int j = 0; j < 4; j++) inputData.put(v.weights()[j]);
                    }
                    inputData.flip();
                    // The VAO is bound before the attribute pointers are set so they are recorded
                    // in it.
                    input = glGenBuffers(); vao = glGenVertexArrays(); glBindVertexArray(vao);
                    glBindBuffer(GL_ARRAY_BUFFER, input); glBufferData(GL_ARRAY_BUFFER, inputData, GL_STATIC_DRAW);
                    // Attributes 0 to 4 take 3, 3, 4, 4 and 4 floats at byte offsets 0, 12, 24, 40
                    // and 56.
                    int[] sizes = {3, 3, 4, 4, 4}; int offsetBytes = 0;
                    for (int i = 0; i < sizes.length; i++) {
                        glEnableVertexAttribArray(i); glVertexAttribPointer(i, sizes[i], GL_FLOAT, false, 72, offsetBytes);
                        offsetBytes += sizes[i] * Float.BYTES;
                    }
                    // Output is sized for 10 floats per unique vertex (position, normal, tangent),
                    // 40 bytes each, and stays unfilled until skinning writes it.
                    output = glGenBuffers(); glBindBuffer(GL_ARRAY_BUFFER, output);
                    glBufferData(GL_ARRAY_BUFFER, (long) source.size() * 40L, GL_STREAM_DRAW);
                    // Created empty; updateVisibility fills it.
                    elements = glGenBuffers();
                }
            } catch (RuntimeException failure) { close(); throw failure; }
            finally { glBindVertexArray(oldVao); glBindBuffer(GL_ARRAY_BUFFER, oldArray); }
        }

        /**
         * Reads tangent component i at offset; signed shorts and bytes are divided by 32767 and
         * 127 with the lowest value clamped, e.g. short -32768 gives -1 rather than about
         * -1.00003.
         */
        private static float tangentComponent(ByteBuffer data, int offset, VertexFormatElement element, int i) {
            return switch (element.type()) {
                case FLOAT -> data.getFloat(offset + i * 4);
                case SHORT -> Math.max(-1F, data.getShort(offset + i * 2) / 32767F);
                case BYTE -> Math.max(-1F, data.get(offset + i) / 127F);
                default -> throw new IllegalArgumentException("Unsupported tangent format " + element);
            };
        }

        /**
         * hiddenBone receives the skin's joint name and the mesh name; the element buffer is
         * rebuilt only when the resulting hidden set changes.
         */
        void updateVisibility(BiPredicate<String, String> hiddenBone) {
            nextHidden.clear();
            for (int joint : palette.joints) if (hiddenBone.test(palette.skin.joints().get(joint), name)) nextHidden.set(joint);
            // After the first call, an unchanged hidden set leaves the uploaded indices as they
            // are.
            if (visibilityInitialized && hidden.equals(nextHidden)) return;
            hidden.clear(); hidden.or(nextHidden); visibleIndices.clear();
            // A triangle is kept only if none of its three vertices is weighted by a hidden joint.
            for (int i = 0; i < indices.length; i += 3)
                if (!isHidden(source.get(indices[i])) && !isHidden(source.get(indices[i + 1])) && !isHidden(source.get(indices[i + 2])))
                    visibleIndices.put(indices[i]).put(indices[i + 1]).put(indices[i + 2]);
            // count is the number of indices kept, a multiple of three; zero makes the renderer
            // skip this mesh.
            visibleIndices.flip(); count = visibleIndices.remaining();
            // Binding the VertexBuffer's VAO first makes the element buffer binding part of that
            // VAO.
            vertices.bind();
            glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, elements);
            glBufferData(GL_ELEMENT_ARRAY_BUFFER, visibleIndices, GL_DYNAMIC_DRAW);
            visibilityInitialized = true;
        }

        /**
         * A vertex is hidden when any joint with a positive weight on it is in the hidden set;
         * zero-weight slots are ignored.
         */
        private boolean isHidden(GltfModelCache.Vertex v) {
            for (int i = 0; i < 4; i++) if (v.weights()[i] > 0F && hidden.get(v.joints()[i])) return true;
            return false;
        }

        /**
         * Points the shader's position, normal and tangent locations at the skinned output inside
         * the VertexBuffer's VAO, so a draw uses skinned data with the visible indices.
         */
        void bindOutput(int position, int normal, int tangent) {
            vertices.bind(); glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, elements); glBindBuffer(GL_ARRAY_BUFFER, output);
            attribute(position, 3, 0); attribute(normal, 3, 12); attribute(tangent, 4, 24);
        }

        /**
         * A negative location means the shader lacks that attribute, so it is skipped; 40 is the
         * output stride.
         */
        private void attribute(int location, int size, int offset) {
            if (location < 0) return;
            glEnableVertexAttribArray(location);
            glVertexAttribPointer(location, size, GL_FLOAT, false, 40, offset);
        }

        /**
         * Each GL name is deleted only when nonzero, so a mesh whose constructor failed partway
         * can still be closed.
         */
        @Override public void close() {
            vertices.close();
            if (vao != 0) glDeleteVertexArrays(vao); if (input != 0) glDeleteBuffers(input);
            if (output != 0) glDeleteBuffers(output); if (elements != 0) glDeleteBuffers(elements);
        }
    }
}
