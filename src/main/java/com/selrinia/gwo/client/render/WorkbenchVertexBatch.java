/*
 * Offers a fast path that writes workbench quads straight into Sodium's VertexBufferWriter,
 * resolved by reflection once at class load. discover looks up tryOf and push as method handles
 * with the writer typed as Object, and gives up with null if the class is absent, linking fails,
 * or NEW_ENTITY vertices are not the 36 bytes the packing assumes. Callers get a writer per
 * consumer from writer and pass it to draw only when it is non-null; draw fills stack memory in
 * chunks and pushes each chunk.
 */
package com.selrinia.gwo.client.render;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.selrinia.gwo.compat.IrisCompat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.function.Function;

import org.lwjgl.system.MemoryStack;

/**
 * Gravador em lote da Sodium com reflexão estática e recursos compatíveis verificados uma única vez.
 */
final class WorkbenchVertexBatch {
    /**
     * Handles take Object in place of the writer class, so this code links without Sodium present.
     */
    private record Api(MethodHandle tryOf, MethodHandle push) {}

    private static final Api API = discover();

    private static Api discover() {
        try {
            Class<?> writer = Class.forName("net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle find = lookup.findStatic(writer, "tryOf",
                            MethodType.methodType(writer, VertexConsumer.class, VertexFormat.class))
                    .asType(MethodType.methodType(Object.class, VertexConsumer.class, VertexFormat.class));
            MethodHandle push = lookup.findVirtual(writer, "push",
                            MethodType.methodType(void.class, MemoryStack.class, long.class, int.class, VertexFormat.class))
                    .asType(MethodType.methodType(void.class, Object.class, MemoryStack.class, long.class, int.class, VertexFormat.class));
            // The 36-byte vertex matches the 144 bytes per quad (4 × 36) used in draw.
            return DefaultVertexFormat.NEW_ENTITY.getVertexSize() == 36 ? new Api(find, push) : null;
        } catch (ReflectiveOperationException | LinkageError unavailable) {
            return null;
        }
    }

    /**
     * Returns whatever tryOf returns; the caller treats null as no bulk support.
     */
    static Object writer(VertexConsumer consumer) {
        // A rota em lote só é usada quando não há shader pack ativo.
        if (API == null || IrisCompat.isShaderPackInUse()) return null;
        try {
            // invokeExact needs the exact types that asType produced in discover: (VertexConsumer,
            // VertexFormat) returning Object.
            return API.tryOf.invokeExact(consumer, DefaultVertexFormat.NEW_ENTITY);
        } catch (Throwable failure) {
            throw new IllegalStateException("Unable to query bulk vertex consumer", failure);
        }
    }
    static <T> void draw(Object writer, List<T> quads, Function<T, CompiledQuad> compiled,
                         PoseStack.Pose pose,
                         int overlay, int light) {
        // Escreve até 256 quads por vez (4 vértices de 36 bytes cada) na pilha e as envia em lote.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Sized for one chunk only and reused: 10 quads take 1440 bytes, 600 quads take 36864
            // bytes filled as 256, 256 and 88; zero quads allocate nothing and skip the loop.
            // Closing the stack frees it.
            long memory = stack.nmalloc(4, Math.min(256, quads.size()) * 144);
            for (int first = 0; first < quads.size(); first += 256) {
                int count = Math.min(256, quads.size() - first);
                for (int i = 0; i < count; i++) {
                    // Quad i starts at byte i * 144, computed as long to match the address width.
                    compiled.apply(quads.get(first + i)).writeVertices(pose, memory + i * 144L, overlay, light);
                }
                // Four vertices per quad in the chunk.
                API.push.invokeExact(writer, stack, memory, count * 4, DefaultVertexFormat.NEW_ENTITY);
            }
        }
        catch (Throwable failure) { throw new IllegalStateException("Unable to submit workbench vertex batch", failure); }
    }

}
