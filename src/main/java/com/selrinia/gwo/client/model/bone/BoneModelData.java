/*
 * Holds one bone's bind pose, its inverse bind matrices, its child links, and the bind-space
 * vertices pushed into it during conversion. Matrices are copied when stored and again on every
 * read, so callers cannot change the stored matrices. Vertices and children are also returned as
 * immutable copies, while the internal lists only grow through pushVertex and addChild.
 */
package com.selrinia.gwo.client.model.bone;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class BoneModelData {
    private final int id;
    private final String name;
    private final String parentName;
    private final Matrix4f bindLocal;
    private final Matrix4f bindGlobal;
    private final Matrix4f inverseBindGlobal;
    private final Matrix3f inverseBindNormal;
    private final List<BoneVertex> vertices = new ArrayList<>();
    private final Map<String, BoneModelData> children = new LinkedHashMap<>();
    private BoneModelData parent;

    public BoneModelData(int id, String name, String parentName, Matrix4f bindLocal, Matrix4f bindGlobal) {
        this.id = id;
        this.name = name;
        this.parentName = parentName;
        this.bindLocal = new Matrix4f(bindLocal);
        this.bindGlobal = new Matrix4f(bindGlobal);
        // The inverse is computed once here, and pushVertex in the converter reads it for every
        // vertex.
        this.inverseBindGlobal = new Matrix4f(bindGlobal).invert();
        this.inverseBindNormal = new Matrix3f();
        // JOML's normal() stores the inverse transpose of the upper 3x3, which keeps normals
        // perpendicular to surfaces under non-uniform scale.
        this.inverseBindGlobal.normal(this.inverseBindNormal);
    }

    public int id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String parentName() {
        return parentName;
    }

    public Matrix4f bindLocal() {
        return new Matrix4f(bindLocal);
    }

    public Matrix4f bindGlobal() {
        return new Matrix4f(bindGlobal);
    }

    public Matrix4f inverseBindGlobal() {
        return new Matrix4f(inverseBindGlobal);
    }

    public Matrix3f inverseBindNormal() {
        return new Matrix3f(inverseBindNormal);
    }

    public BoneModelData parent() {
        return parent;
    }

    public void addChild(BoneModelData child) {
        // Children are keyed by name, so a second child with the same name replaces the first in
        // the map. Insertion order is kept, and depthFirst follows it.
        children.put(child.name(), child);
        child.parent = this;
    }

    public Map<String, BoneModelData> children() {
        return Map.copyOf(children);
    }

    /**
     * Each call copies the whole list, so repeated calls cost time linear in the vertex count.
     */
    public List<BoneVertex> vertices() {
        return List.copyOf(vertices);
    }

    public void pushVertex(float x, float y, float z, float u, float v,
            float nx, float ny, float nz, int sourceIndex, String meshName) {
        vertices.add(new BoneVertex(x, y, z, u, v, nx, ny, nz, sourceIndex, meshName));
    }

    /**
     * Pre-order: a bone is visited before its children, and recursion depth equals tree depth.
     */
    public void depthFirst(Visitor visitor) {
        visitor.visit(this);
        for (BoneModelData child : children.values()) {
            child.depthFirst(visitor);
        }
    }

    public interface Visitor {
        void visit(BoneModelData bone);
    }
}
