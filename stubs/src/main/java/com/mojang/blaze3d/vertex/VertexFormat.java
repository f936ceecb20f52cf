// Stand-in for Minecraft's VertexFormat: the named elements of a vertex, their offsets and the vertex size.
package com.mojang.blaze3d.vertex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class VertexFormat {
    private final Map<String, VertexFormatElement> elements;
    private final Map<VertexFormatElement, Integer> offsets;
    private final int vertexSize;

    private VertexFormat(Map<String, VertexFormatElement> elements, Map<VertexFormatElement, Integer> offsets, int vertexSize) {
        this.elements = Collections.unmodifiableMap(elements);
        this.offsets = offsets;
        this.vertexSize = vertexSize;
    }

    public static Builder builder() { return new Builder(); }

    public int getVertexSize() { return vertexSize; }

    public Map<String, VertexFormatElement> getElementMapping() { return elements; }

    public boolean contains(VertexFormatElement element) { return offsets.containsKey(element); }

    /** The element's byte offset in a vertex, or -1 when the format hasn't it. */
    public int getOffset(VertexFormatElement element) { return offsets.getOrDefault(element, -1); }

    public static class Builder {
        private final Map<String, VertexFormatElement> elements = new LinkedHashMap<>();
        private final Map<VertexFormatElement, Integer> offsets = new LinkedHashMap<>();
        private int size;

        public Builder add(String name, VertexFormatElement element) {
            elements.put(name, element);
            offsets.put(element, size);
            size += element.byteSize();
            return this;
        }

        public Builder padding(int bytes) {
            size += bytes;
            return this;
        }

        public VertexFormat build() { return new VertexFormat(elements, offsets, size); }
    }

    public enum Mode {
        /**
         * LINES and LINE_STRIP carry the GL line modes 1 and 3 here, whereas Minecraft gives them
         * the triangle modes 4 and 5.
         */
        LINES(1, 2), LINE_STRIP(3, 2), DEBUG_LINES(1, 2), DEBUG_LINE_STRIP(3, 2), TRIANGLES(4, 3), TRIANGLE_STRIP(5, 3), TRIANGLE_FAN(6, 3), QUADS(4, 4);

        public final int asGLMode;
        public final int primitiveLength;

        Mode(int asGLMode, int primitiveLength) {
            this.asGLMode = asGLMode;
            this.primitiveLength = primitiveLength;
        }
    }

    public enum IndexType {
        SHORT(0x1403, 2), INT(0x1405, 4);

        public final int asGLType;
        public final int bytes;

        IndexType(int asGLType, int bytes) {
            this.asGLType = asGLType;
            this.bytes = bytes;
        }
    }
}
