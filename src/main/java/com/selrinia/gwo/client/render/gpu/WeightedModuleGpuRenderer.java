/*
 * Adapts a module render instance to renderMeshes. A mesh is selected when the visibility test
 * passes for its own name, a joint is hidden when the test fails for that joint and mesh, and
 * joint poses come from the module pose.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.GltfModelCache.BakedGltfModel;
import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.client.render.context.ModuleBonePose;
import com.selrinia.gwo.client.render.context.ModuleRenderInstance;

/** Draws one placed module's skinned meshes through the weighted mesh renderer. */
public final class WeightedModuleGpuRenderer {

	private WeightedModuleGpuRenderer() {
	}

	public static boolean render(ModuleRenderInstance instance, GunRenderContext context,
			ModuleBonePose pose, boolean modifyScreen,
			BufferedGltfModelRenderer.BoneSegmentVisibility visible) {
		BakedGltfModel model = instance.model();
		return WeightedGltfMeshRenderer.renderMeshes(model, context, instance.material(),
				instance.texture(), name -> visible.visible(name, name),
				node -> pose != null ? pose.global(node) : model.nodeInfo(node).globalTransform(),
				(bone, mesh) -> !visible.visible(bone, mesh), modifyScreen);
	}
}
