/*
 * Chooses the material for a gun render. It prefers the material carried by the first-person
 * modular model, asking it for the variant that matches whether a shader pack is active. Otherwise
 * it builds a material from the gun definition's glTF maps and factors, with the context texture
 * as the base map.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.content.GunDefinition;

import net.minecraft.resources.ResourceLocation;

public final class GunRenderMaterialResolver {

	private GunRenderMaterialResolver() {
	}

	public static GltfRenderMaterial resolve(GunRenderContext context, boolean shaderPackInUse) {
		FirstPersonGunRenderContext firstPerson = context.firstPersonGunContext();
		// A null first-person context is replaced by ModularRenderModel.EMPTY, so the material
		// check below needs no separate null branch.
		ModularRenderModel renderModel = firstPerson == null ? ModularRenderModel.EMPTY : firstPerson.modularModel();
		if (renderModel.material() != null) {
			return renderModel.material(shaderPackInUse);
		}
		return fromDefinition(context.definition(), context.texture());
	}

	public static GltfRenderMaterial fromDefinition(GunDefinition definition,
			ResourceLocation texture) {
		// Arguments follow the GltfRenderMaterial constructor order: base texture, then the
		// normal, specular, roughness, metallic and emissive maps, then the four scalar factors in
		// that same order.
		return new GltfRenderMaterial(
				texture,
				definition.gltfNormalTexture(),
				definition.gltfSpecularTexture(),
				definition.gltfRoughnessTexture(),
				definition.gltfMetallicTexture(),
				definition.gltfEmissiveTexture(),
				definition.gltfSpecularStrength(),
				definition.gltfRoughnessValue(),
				definition.gltfMetallicValue(),
				definition.gltfEmissiveStrength());
	}
}
