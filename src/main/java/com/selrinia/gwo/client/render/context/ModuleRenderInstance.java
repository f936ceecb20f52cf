/*
 * Immutable bundle of what drawing one module needs: the tree unit and its definition, the baked
 * and compiled glTF models, the modular model, texture, material and visual state.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.modular.ModuleTree;

import net.minecraft.resources.ResourceLocation;

public record ModuleRenderInstance(
        ModuleTree.Unit unit,
        GunDefinition.ModuleDefinition module,
        GltfModelCache.BakedGltfModel model,
        CompiledGltfRenderModel compiledModel,
        ModularRenderModel modularModel,
        ResourceLocation texture,
        GltfRenderMaterial material,
        ModuleVisualState visualState
) {
}
