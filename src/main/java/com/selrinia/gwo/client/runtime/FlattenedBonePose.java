/*
 * Holds one frame's bone pose as parallel arrays indexed by flattened bone slot: a name, a global
 * matrix, a bind global matrix and a render status per slot. Each accessor bounds-checks its own
 * array, so a bad index yields null instead of throwing.
 */
package com.selrinia.gwo.client.runtime;

import org.joml.Matrix4f;

/**
 * 扁平化的骨骼姿态数据，携带每个骨骼的矩阵与
 * {@link RuntimeBoneRenderStatus}。
 */
public final class FlattenedBonePose {
    /** 空姿态。 */
    public static final FlattenedBonePose EMPTY =
            new FlattenedBonePose(new String[0], new Matrix4f[0], new Matrix4f[0], new RuntimeBoneRenderStatus[0]);

    /** 扁平有序骨骼名称，与矩阵/状态槽位对齐。 */
    private final String[] boneNames;
    /** 每骨骼全局矩阵。 */
    private final Matrix4f[] globals;
    /** 每骨骼绑定全局矩阵。 */
    private final Matrix4f[] bindGlobals;
    /** 每骨骼运行时渲染状态（{@link RuntimeBoneRenderStatus}）。 */
    private final RuntimeBoneRenderStatus[] statuses;

    /**
     * 创建扁平姿态快照。传入的数组不会被复制。
     */
    FlattenedBonePose(String[] boneNames, Matrix4f[] globals,
                             Matrix4f[] bindGlobals,
                             RuntimeBoneRenderStatus[] statuses) {
        // null 数组回退为空姿态的空数组。
        this.boneNames = boneNames == null ? EMPTY.boneNames : boneNames;
        // These fallbacks read EMPTY, which is assigned only after its own construction finishes;
        // building EMPTY passes non-null arrays, so the fallbacks never run while it is still
        // null.
        this.globals = globals == null ? EMPTY.globals : globals;
        this.bindGlobals = bindGlobals == null ? EMPTY.bindGlobals : bindGlobals;
        this.statuses = statuses == null ? EMPTY.statuses : statuses;
    }

    /** @return 扁平槽位数量（骨骼名称数组的长度）。 */
    public int size() { return boneNames.length; }

    /** 按扁平槽位索引返回骨骼名称，越界安全返回 {@code null}。 */
    public String boneName(int index) {
        // The array lengths are not checked against each other, so size() reflects only the names,
        // and a slot below size() can still return null from the other accessors.
        return index >= 0 && index < boneNames.length ? boneNames[index] : null;
    }

    /** 按扁平槽位索引返回全局矩阵，越界安全返回 {@code null}。 */
    public Matrix4f global(int index) {
        return index >= 0 && index < globals.length ? globals[index] : null;
    }

    /** 按扁平槽位索引返回绑定全局矩阵，越界安全返回 {@code null}。 */
    public Matrix4f bindGlobal(int index) {
        return index >= 0 && index < bindGlobals.length ? bindGlobals[index] : null;
    }

    /** 按扁平槽位索引返回运行时状态，越界安全返回 {@code null}。 */
    public RuntimeBoneRenderStatus status(int index) {
        return index >= 0 && index < statuses.length ? statuses[index] : null;
    }

    /**
     * 暴露每槽状态数组本身（不复制）。
     */
    public RuntimeBoneRenderStatus[] statuses() { return statuses; }
}
