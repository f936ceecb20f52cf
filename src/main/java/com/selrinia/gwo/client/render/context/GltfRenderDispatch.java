/*
 * Picks the render path for a glTF model: try the buffered renderer, then the strict runtime-only
 * check, and only then run the CPU fallback, reporting which route was taken.
 */
package com.selrinia.gwo.client.render.context;

import java.util.function.BooleanSupplier;

/* Route selectors for buffered and CPU model renderers. */
public final class GltfRenderDispatch {
	public enum MainRoute {
		BUFFERED,
		STRICT_RUNTIME_ONLY,
		CPU_FALLBACK
	}

	public interface MainDriver {
		boolean renderBuffered();

		boolean strictRuntimeOnly();

		void renderCpuFallback();
	}

	private GltfRenderDispatch() {
	}

	/**
	 * Stops at the first call that returns true, so the CPU fallback runs only when both earlier
	 * calls return false.
	 */
	public static MainRoute dispatchMain(MainDriver driver) {
		if (driver.renderBuffered()) {
			return MainRoute.BUFFERED;
		}
		if (driver.strictRuntimeOnly()) {
			return MainRoute.STRICT_RUNTIME_ONLY;
		}
		driver.renderCpuFallback();
		return MainRoute.CPU_FALLBACK;
	}

	/**
	 * A bone model always uses the bone renderer. Otherwise the skin renderer runs only with rigid
	 * bone rendering and a skin; in every other case nothing is called and false is returned.
	 */
	public static boolean dispatchBuffered(
		boolean boneModel,
		boolean rigidBoneRendering,
		boolean hasSkin,
		BooleanSupplier boneRenderer,
		BooleanSupplier skinRenderer
	) {
		if (boneModel) {
			return boneRenderer.getAsBoolean();
		}
		if ((rigidBoneRendering && hasSkin)) {
			return skinRenderer.getAsBoolean();
		}
		return false;
	}
}
