/*
 * Maps an ordered list of bone names to their positions and precomputes role lookups over them.
 * The constructor first builds a name-to-index map, then resolves six fixed tag names to indices
 * (-1 when absent). It collects ascending index arrays for prefix-based roles and turns four of
 * them into per-position boolean arrays, so a role check by index is a single array read.
 * Instances come from from, which drops null and blank names and returns the shared EMPTY for null
 * or empty input.
 */
package com.selrinia.gwo.client.render.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public final class BoneIndexTable {
    /**
     * Shared instance with no names: every index lookup gives -1, every index array is empty and
     * every role check is false.
     */
    public static final BoneIndexTable EMPTY = new BoneIndexTable(List.of());

    private final List<String> names;
    /**
     * Holds the first position of each name, because putIfAbsent keeps the earliest one; for ["a",
     * "b", "a"] the name "a" maps to 0.
     */
    private final Map<String, Integer> indices;
    private final int tagFlashIndex;
    private final int tagBrassIndex;
    private final int tagCameraIndex;
    private final int tagViewIndex;
    private final int tagAlignGunIndex;
    private final int tagWeaponFocusIndex;
    private final int[] attachmentIndices;
    private final int[] markerIndices;
    private final int[] lensGlassIndices;
    private final int[] translucentIndices;
    private final int[] ammoIndices;
    private final boolean[] attachmentFlags;
    private final boolean[] lensGlassFlags;
    private final boolean[] translucentFlags;
    private final boolean[] ammoFlags;

    private BoneIndexTable(List<String> names) {
        this.names = List.copyOf(names);
        this.indices = new HashMap<>();
        for (int i = 0; i < this.names.size(); i++) {
            String name = this.names.get(i);
            // Null or blank names get no map entry, so indexOf can never return their positions.
            if (name != null && !name.isBlank()) {
                this.indices.putIfAbsent(name, i);
            }
        }
        // These lookups read the map, so they must run after the loop above has filled it.
        this.tagFlashIndex = indexOf("tag_flash");
        this.tagBrassIndex = indexOf("tag_brass");
        this.tagCameraIndex = indexOf("tag_camera");
        this.tagViewIndex = indexOf("tag_view");
        this.tagAlignGunIndex = indexOf("tag_align_gun");
        this.tagWeaponFocusIndex = indexOf("tag_weapon_focus");
        this.attachmentIndices = collectIndices(name -> name.startsWith("tag_") && name.endsWith("_attach"));
        // Every name starting with "tag_" lands here, attachment bones included;
        // "tag_scope_attach" appears in both this array and attachmentIndices.
        this.markerIndices = collectIndices(name -> name.startsWith("tag_"));
        this.lensGlassIndices = collectIndices(name -> name.startsWith("lens_glass"));
        this.translucentIndices = collectIndices(name -> name.startsWith("translucentModel"));
        this.ammoIndices = collectIndices(name -> name.startsWith("j_ammo_"));
        // The flag arrays are built from the index arrays above, so they must come after them;
        // each is as long as the name list.
        this.attachmentFlags = flags(attachmentIndices);
        this.lensGlassFlags = flags(lensGlassIndices);
        this.translucentFlags = flags(translucentIndices);
        this.ammoFlags = flags(ammoIndices);
    }

    public static BoneIndexTable from(Iterable<String> names) {
        if (names == null) {
            return EMPTY;
        }
        List<String> resolved = new ArrayList<>();
        for (String name : names) {
            if (name != null && !name.isBlank()) {
                resolved.add(name);
            }
        }
        // Filtering keeps input order, so positions count only the kept names; for ["a", null,
        // "b"] the name "b" gets index 1.
        return resolved.isEmpty() ? EMPTY : new BoneIndexTable(resolved);
    }

    public int indexOf(String name) {
        if (name == null || name.isBlank()) {
            return -1;
        }
        return indices.getOrDefault(name, -1);
    }

    public boolean contains(String name) {
        return indexOf(name) >= 0;
    }

    public String name(int index) {
        // Out-of-range positions, including -1 from indexOf, give null rather than an exception.
        return index >= 0 && index < names.size() ? names.get(index) : null;
    }

    public List<String> names() {
        return names;
    }

    public int tagFlashIndex() {
        return tagFlashIndex;
    }

    public int tagBrassIndex() {
        return tagBrassIndex;
    }

    public int tagCameraIndex() {
        return tagCameraIndex;
    }

    public int tagViewIndex() {
        return tagViewIndex;
    }

    public int tagAlignGunIndex() {
        return tagAlignGunIndex;
    }

    public int tagWeaponFocusIndex() {
        return tagWeaponFocusIndex;
    }

    public int[] attachmentIndices() {
        // The array is cloned, so a caller that edits the result leaves this table's array
        // unchanged.
        return attachmentIndices.clone();
    }

    public int[] markerIndices() {
        return markerIndices.clone();
    }

    public int[] lensGlassIndices() {
        return lensGlassIndices.clone();
    }

    public int[] translucentIndices() {
        return translucentIndices.clone();
    }

    public int[] ammoIndices() {
        return ammoIndices.clone();
    }

    public boolean attachment(int index) {
        return flagged(attachmentFlags, index);
    }

    public boolean lensGlass(int index) {
        return flagged(lensGlassFlags, index);
    }

    public boolean translucent(int index) {
        return flagged(translucentFlags, index);
    }

    public boolean ammo(int index) {
        return flagged(ammoFlags, index);
    }

    public int size() {
        return names.size();
    }

    public boolean empty() {
        return names.isEmpty();
    }

    /**
     * Scans names in order, so the returned positions are ascending and unique.
     */
    private int[] collectIndices(Predicate<String> predicate) {
        List<Integer> matched = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            if (name != null && predicate.test(name)) {
                matched.add(i);
            }
        }
        int[] result = new int[matched.size()];
        for (int i = 0; i < matched.size(); i++) {
            result[i] = matched.get(i);
        }
        return result;
    }

    private boolean[] flags(int[] roleIndices) {
        boolean[] flags = new boolean[names.size()];
        for (int index : roleIndices) {
            if (index >= 0 && index < flags.length) {
                flags[index] = true;
            }
        }
        return flags;
    }

    private static boolean flagged(boolean[] flags, int index) {
        // A negative or too-large index gives false, so a result of indexOf can be passed straight
        // to the role checks.
        return index >= 0 && index < flags.length && flags[index];
    }
}
