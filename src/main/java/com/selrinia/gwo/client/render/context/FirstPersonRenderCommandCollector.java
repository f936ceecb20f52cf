/*
 * Queues the first-person draw commands for one frame in a fixed order: opaque main and module
 * draws, then arm draws when asked, then transparent main and module draws, and finally effects.
 * Each command carries the same frame lease and the caller's action for that step.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.render.command.RenderCommand;
import com.selrinia.gwo.client.render.command.RenderCommandPass;
import com.selrinia.gwo.client.render.command.RenderCommandQueue;

import java.util.function.Consumer;

/* Ordered first-person command collection. */
public final class FirstPersonRenderCommandCollector {
	private FirstPersonRenderCommandCollector() {
	}

	public static void collect(
		RenderCommandQueue commandQueue,
		FirstPersonGunRenderContext graphContext,
		PoseFrameView.Lease frameLease,
		boolean includeArms,
		boolean armsTransparent,
		Consumer<PoseFrameView.Lease> mainOpaque,
		Consumer<PoseFrameView.Lease> modulesOpaque,
		Consumer<PoseFrameView.Lease> armsOpaque,
		Consumer<PoseFrameView.Lease> armsTransparentAction,
		Consumer<PoseFrameView.Lease> mainTransparent,
		Consumer<PoseFrameView.Lease> moduleTransparent,
		Consumer<PoseFrameView.Lease> fx
	) {
		commandQueue.add(RenderCommand.of(RenderCommandPass.OPAQUE, "main", frameLease, mainOpaque));
		commandQueue.add(RenderCommand.of(RenderCommandPass.OPAQUE, "modules", frameLease, modulesOpaque));
		// Without a graph context, the arms go in as a single opaque command. With a context, the
		// arm actions and the armsTransparent flag are handed to its collectArmsCommands instead.
		if (includeArms) {
			if (graphContext == null) {
				commandQueue.add(RenderCommand.of(RenderCommandPass.OPAQUE, "arms", frameLease, armsOpaque));
			} else {
				graphContext.collectArmsCommands(frameLease, armsTransparent, armsOpaque, armsTransparentAction);
			}
		}
		// Transparent commands are added after every opaque command the collector itself queues.
		commandQueue.add(RenderCommand.of(RenderCommandPass.TRANSPARENT, "main_transparent", frameLease, mainTransparent));
		commandQueue.add(RenderCommand.of(RenderCommandPass.TRANSPARENT, "module_transparent", frameLease, moduleTransparent));
		commandQueue.add(RenderCommand.of(RenderCommandPass.FX, "first_person_fx", frameLease, fx));
	}
}
