package com.selrinia.gwo.client.jme;

import com.selrinia.gwo.shadowed.jme3.anim.Armature;
import com.selrinia.gwo.shadowed.jme3.anim.Joint;
import com.selrinia.gwo.shadowed.jme3.anim.SkinningControl;
import com.selrinia.gwo.shadowed.jme3.scene.Spatial;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;

/**
 * A loaded jME3 spatial with its skinning control, armature and bones,
 * indexed by bone name and id.
 */
public final class JmeRuntimeModel {
    
    /**
     * Holds a loaded spatial, its skinning control and armature, and bone records indexed by name
     * and id.
     */
    private final Spatial spatial;
    private final SkinningControl skinningControl;
    private final Armature armature;
    private final List<Bone> bones;
    private final Map<String, Bone> bonesByName;
    private final Map<Integer, Bone> bonesById;

    public JmeRuntimeModel(Spatial spatial, SkinningControl skinningControl, List<Bone> bones) {
        this.spatial = spatial;
        this.skinningControl = skinningControl;
        // The skinning control must be non-null; its armature is read once here.
        this.armature = skinningControl.getArmature();
        this.bones = List.copyOf(bones);
        Map<String, Bone> byName = new HashMap<>();
        Map<Integer, Bone> byId = new HashMap<>();
        for (Bone bone : bones) {
            // With duplicate names or ids the later bone in the list wins the lookup; the bones
            // list keeps them all.
            byName.put(bone.name(), bone);
            byId.put(bone.id(), bone);
        }
        // Immutable copies; copyOf rejects null keys, so every bone needs a non-null name.
        this.bonesByName = Map.copyOf(byName);
        this.bonesById = Map.copyOf(byId);
    }

    /** The loaded jME3 spatial. */
    public Spatial spatial() {
        return spatial;
    }

    /** The skinning control of the spatial. */
    public SkinningControl skinningControl() {
        return skinningControl;
    }

    /** The armature of the skinning control. */
    public Armature armature() {
        return armature;
    }

    /** Bones in the order they were given. */
    public List<Bone> bones() {
        return bones;
    }

    /** Bone by name, or null. */
    public Bone bone(String name) {
        return bonesByName.get(name);
    }

    /** Bone by id, or null. */
    public Bone bone(int id) {
        return bonesById.get(id);
    }

    /**
     * Live armature joint of the named bone, or null.
     */
    public Joint joint(String name) {
        Bone info = bone(name);
        return info == null ? null : joint(info.id());
    }

    public Joint joint(int id) {
        var joints = armature.getJointList();
        // The id is used as an index into the armature joint list; ids outside that range give
        // null.
        return id >= 0 && id < joints.size() ? joints.get(id) : null;
    }

    /** Copy of the bone's bind-local matrix, or null. */
    public Matrix4f bindLocal(String name) {
        Bone bone = bone(name);
        return bone == null ? null : new Matrix4f(bone.bindLocal());
    }

    /** Copy of the bone's bind-global matrix, or null. */
    public Matrix4f bindGlobal(String name) {
        Bone bone = bone(name);
        return bone == null ? null : new Matrix4f(bone.bindGlobal());
    }

    /** One bone; the constructor copies the given bind matrices. */
    public record Bone(
            int id,
            String name,
            String parentName,
            Matrix4f bindLocal,
            Matrix4f bindGlobal
    ) {
        public Bone {
            // Copies keep the record's matrices apart from the caller's, though the stored
            // matrices can still be changed through the accessors.
            bindLocal = new Matrix4f(bindLocal);
            bindGlobal = new Matrix4f(bindGlobal);
        }
    }
}
