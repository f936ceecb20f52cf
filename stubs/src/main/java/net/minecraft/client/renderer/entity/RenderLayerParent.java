// Stand-in for Minecraft's RenderLayerParent: a renderer that render layers draw on top of.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public interface RenderLayerParent<T extends Entity, M> {
    M getModel();
}
