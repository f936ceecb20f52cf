/*
 * An immutable view of converted bones with lookups by name and id, plus a flat vertex layout.
 * Bones are laid out in ascending id order, and within each bone the vertices are grouped by mesh
 * name in the order each name first appears. Each group becomes a Segment covering a half-open
 * range [vertexStart, vertexEnd), and vertexCount is the total across all segments.
 */
package com.selrinia.gwo.client.model.bone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BoneMeshModel {
    private final BoneModelData root;
    private final List<BoneModelData> bonesByIndex;
    private final Map<String, BoneModelData> bonesByName;
    private final Map<Integer, BoneModelData> bonesById;
    private final List<Segment> renderableSegments;
    private final int vertexCount;

    public BoneMeshModel(BoneModelData root, List<BoneModelData> bones) {
        this.root = root;
        // Sorting by id makes the layout the same whatever order the bone list arrives in.
        this.bonesByIndex = bones.stream()
                .sorted(Comparator.comparingInt(BoneModelData::id))
                .toList();

        Map<String, BoneModelData> byName = new HashMap<>();
        Map<Integer, BoneModelData> byId = new HashMap<>();
        List<Segment> segments = new ArrayList<>();
        int offset = 0;
        for (BoneModelData bone : bonesByIndex) {
            // If two bones share a name, the one with the higher id replaces the other in the name
            // lookup. Names must be non-null because Map.copyOf rejects null keys.
            byName.put(bone.name(), bone);
            byId.put(bone.id(), bone);
            Map<String, List<BoneVertex>> grouped = new LinkedHashMap<>();
            for (BoneVertex vertex : bone.vertices()) {
                // Vertices with no mesh name are grouped under the empty string.
                String key = vertex.meshName() == null ? "" : vertex.meshName();
                grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(vertex);
            }
            for (Map.Entry<String, List<BoneVertex>> entry : grouped.entrySet()) {
                int start = offset;
                // For example, bone 0 with three "A" vertices and two "B" vertices, then bone 1
                // with four "A" vertices, gives [0,3), [3,5) and [5,9), with vertexCount 9.
                offset += entry.getValue().size();
                if (offset > start) {
                    segments.add(new Segment(bone.id(), bone.name(), entry.getKey(),
                            start, offset, List.copyOf(entry.getValue())));
                }
            }
        }
        this.bonesByName = Map.copyOf(byName);
        this.bonesById = Map.copyOf(byId);
        this.renderableSegments = List.copyOf(segments);
        this.vertexCount = offset;
    }

    public BoneModelData root() {
        return root;
    }

    public List<BoneModelData> bonesByIndex() {
        return bonesByIndex;
    }

    public BoneModelData bone(String name) {
        return bonesByName.get(name);
    }

    public BoneModelData bone(int id) {
        return bonesById.get(id);
    }

    public List<Segment> renderableSegments() {
        return renderableSegments;
    }

    public int vertexCount() {
        return vertexCount;
    }

    public boolean isEmpty() {
        return vertexCount == 0 || renderableSegments.isEmpty();
    }

    /**
     * vertexEnd is exclusive, and vertices holds exactly vertexCount entries in layout order.
     */
    public record Segment(int boneId, String boneName, String meshName, int vertexStart,
            int vertexEnd, List<BoneVertex> vertices) {
        public int vertexCount() {
            return vertexEnd - vertexStart;
        }
    }
}
