/*
 * Holds one bone's render data: its current global matrix, the model's bind global matrix, a
 * normal matrix derived from the global, and a visibility flag. The getters return the internal
 * mutable matrices, not copies.
 */
package com.selrinia.gwo.client.runtime;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RuntimeBoneRenderStatus {

    private final String boneName;

    private final Matrix4f global = new Matrix4f();
    private final Matrix4f bindGlobal = new Matrix4f();
    private final Matrix3f normal = new Matrix3f();

    private boolean visible = true;

    public RuntimeBoneRenderStatus(String boneName) {
        this.boneName = boneName;
    }

    public String boneName() {
        return boneName;
    }

    public Matrix4f global() {
        return global;
    }

    public Matrix4f bindGlobal() {
        return bindGlobal;
    }

    public Matrix3f normal() {
        return normal;
    }

    public boolean visible() {
        return visible;
    }

    /**
     * Values are copied into the owned matrices. The normal matrix is the inverse transpose of the
     * upper-left 3x3 of localGlobal, which keeps normals correct under non-uniform scale.
     */
    public void update(Matrix4f localGlobal, Matrix4f modelBindGlobal, boolean modelVisible) {
        global.set(localGlobal);
        bindGlobal.set(modelBindGlobal);
        normal.set(localGlobal).normal();
        visible = modelVisible;
    }
}
