/*
 * Builds a read-only map from marker bone names to their indices in a bone table, then answers
 * lookups first by exact name and then by lower-cased name. from() reads the four tag indices and
 * the five index arrays in a fixed order, and stores each named bone under its own name and its
 * Locale.ROOT lower-case form.
 */
package com.selrinia.gwo.client.render.context;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Marker name lookup over a {@link BoneIndexTable}, by exact and lower-cased bone name. */
public final class RenderMarkerIndex
{
    public static final RenderMarkerIndex EMPTY = new RenderMarkerIndex(BoneIndexTable.EMPTY, Map.of());

    private final BoneIndexTable boneIndex;
    private final Map<String, Integer> markerIndices;

    private RenderMarkerIndex(BoneIndexTable boneIndex, Map<String, Integer> markerIndices)
    {
        this.boneIndex = boneIndex == null ? BoneIndexTable.EMPTY : boneIndex;
        this.markerIndices = markerIndices == null ? Map.of() : markerIndices;
    }

    public static RenderMarkerIndex from(BoneIndexTable boneIndex)
    {
        // A null or empty table yields the shared EMPTY instance, whose table is
        // BoneIndexTable.EMPTY and not the argument.
        if (boneIndex == null || boneIndex.empty()) return EMPTY;
        Map<String, Integer> markers = new LinkedHashMap<>();
        putMarker(markers, boneIndex, boneIndex.tagFlashIndex());
        putMarker(markers, boneIndex, boneIndex.tagBrassIndex());
        putMarker(markers, boneIndex, boneIndex.tagCameraIndex());
        putMarker(markers, boneIndex, boneIndex.tagViewIndex());
        putMarkers(markers, boneIndex, boneIndex.markerIndices());
        putMarkers(markers, boneIndex, boneIndex.attachmentIndices());
        putMarkers(markers, boneIndex, boneIndex.lensGlassIndices());
        putMarkers(markers, boneIndex, boneIndex.translucentIndices());
        putMarkers(markers, boneIndex, boneIndex.ammoIndices());
        // With no usable names the given table is still kept, so boneIndex() returns it.
        return markers.isEmpty() ? new RenderMarkerIndex(boneIndex, Map.of()) : new RenderMarkerIndex(boneIndex,
                Map.copyOf(markers));
    }

    private static void putMarkers(Map<String, Integer> markers, BoneIndexTable boneIndex, int[] indices)
    {
        for (int i : indices) putMarker(markers, boneIndex, i);
    }

    private static void putMarker(Map<String, Integer> markers, BoneIndexTable boneIndex, int index)
    {
        if (markers == null || boneIndex == null || index < 0) return;
        String name = boneIndex.name(index);
        if (name == null || name.isBlank()) return;
        // Later puts overwrite earlier ones, so a name seen twice keeps the last index in the
        // order of from(), and one bone's lower-cased key can replace another bone's exact key.
        markers.put(name, index);
        markers.put(normalize(name), index);
    }

    public BoneIndexTable boneIndex()
    {
        return this.boneIndex;
    }

    public boolean has(String markerName)
    {
        return indexOf(markerName) >= 0;
    }

    public int indexOf(String markerName)
    {
        if (markerName == null || markerName.isBlank()) return -1;
        Integer direct = markerIndices.get(markerName);
        if (direct != null) return direct;
        // Example: bone "Tag_Flash" at 3 is stored as "Tag_Flash"→3 and "tag_flash"→3; "TAG_FLASH"
        // misses the exact lookup, lower-cases to "tag_flash" and returns 3, while an unknown name
        // gives -1.
        return markerIndices.getOrDefault(normalize(markerName), -1);
    }

    public Map<String, Integer> markers()
    {
        return this.markerIndices;
    }

    private static String normalize(String value)
    {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
