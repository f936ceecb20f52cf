/*
 * One node of a module render tree, wrapping a render instance with a parent id, a parent bone
 * index and a local transform, and holding its children. The compact constructor replaces a null
 * parent id, transform or child list with an empty default, and it copies the transform so the
 * node does not share the caller's Matrix4f. Slot and type take the unit's own value, falling back
 * to the module definition when that value is null or blank.
 */
package com.selrinia.gwo.client.render.context;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.joml.Matrix4f;

public record ModuleRenderNode(
        ModuleRenderInstance instance,
        String parentNodeId,
        int parentBoneIndex,
        Matrix4f localTransform,
        List<ModuleRenderNode> children
) {
    public ModuleRenderNode {
        parentNodeId = parentNodeId == null ? "" : parentNodeId;
        localTransform = localTransform == null ? new Matrix4f() : new Matrix4f(localTransform);
        children = children == null ? List.of() : List.copyOf(children);
    }

    /**
     * Root form: empty parent id, parent bone index -1 and an identity transform.
     */
    public ModuleRenderNode(ModuleRenderInstance instance, List<ModuleRenderNode> children) {
        this(instance, "", -1, new Matrix4f(), children);
    }

    public String nodeId() {
        return instance == null || instance.unit() == null ? "" : instance.unit().nodeId();
    }

    public String slot() {
        if (instance == null || instance.unit() == null) {
            return "";
        }
        String slot = instance.unit().slotName();
        // A null instance or unit gives "", and so does a blank unit slot when the module
        // definition is also null.
        return slot == null || slot.isBlank() ? instance.module() == null ? "" : instance.module().slot() : slot;
    }

    public String type() {
        if (instance == null || instance.unit() == null) {
            return "";
        }
        String type = instance.unit().type();
        return type == null || type.isBlank() ? instance.module() == null ? "" : instance.module().type() : type;
    }

    /**
     * Pre-order walk that visits a node before its children, and the children in list order.
     */
    public void dfsTravel(Consumer<ModuleRenderNode> visitor) {
        if (visitor == null) {
            return;
        }
        visitor.accept(this);
        for (ModuleRenderNode child : children) {
            child.dfsTravel(visitor);
        }
    }

    public List<ModuleRenderNode> depthFirst() {
        ArrayList<ModuleRenderNode> nodes = new ArrayList<>();
        dfsTravel(nodes::add);
        return List.copyOf(nodes);
    }
}
