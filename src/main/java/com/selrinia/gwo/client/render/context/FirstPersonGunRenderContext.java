/*
 * Bundles everything one first-person gun draw needs. The compact constructor replaces each null
 * component with a default, so later code need not check for null. When no render graph is given,
 * it builds a FirstPersonRenderGraph from the same models, plan, states and arms node, plus the
 * shared FirstPersonFxGraphNode. The secondary constructors start either from a modular model,
 * whose compiled model becomes the gun model, or from a bare compiled model with
 * ModularRenderModel.EMPTY. Each one adds a fresh arms node and command queue. collectArmsCommands
 * queues arms draw commands at most once per context.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.render.command.RenderCommand;
import com.selrinia.gwo.client.render.command.RenderCommandPass;
import com.selrinia.gwo.client.render.command.RenderCommandQueue;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;

import java.util.List;
import java.util.function.Consumer;

public record FirstPersonGunRenderContext(
        ModularRenderModel modularModel,
        CompiledGltfRenderModel gunModel,
        ModuleRenderPlan moduleRenderPlan,
        ClientModuleTreeCache.Snapshot moduleSnapshot,
        GunVisualState visualState,
        GunSlotVisibilityState slotVisibilityState,
        ArmsRenderNode armsRenderNode,
        FirstPersonRenderGraph renderGraph,
        GunRenderObject.RenderObjectIdentity renderObjectIdentity,
        RenderCommandQueue commandQueue
) {
    public FirstPersonGunRenderContext {
        modularModel = modularModel == null ? ModularRenderModel.EMPTY : modularModel;
        // This reads modularModel after it has been defaulted, so the order of these assignments
        // matters; with both null, the gun model becomes ModularRenderModel.EMPTY.compiledModel().
        gunModel = gunModel == null ? modularModel.compiledModel() : gunModel;
        moduleRenderPlan = moduleRenderPlan == null ? ModuleRenderPlan.EMPTY : moduleRenderPlan;
        // The default snapshot has an empty id and no modules.
        moduleSnapshot = moduleSnapshot == null ? ClientModuleTreeCache.Snapshot.of("", List.of()) : moduleSnapshot;
        visualState = visualState == null ? GunVisualState.EMPTY : visualState;
        slotVisibilityState = slotVisibilityState == null ? GunSlotVisibilityState.EMPTY : slotVisibilityState;
        armsRenderNode = armsRenderNode == null ? new ArmsRenderNode() : armsRenderNode;
        // The graph is built from the values defaulted above, so every component it takes must
        // already be non-null here.
        renderGraph = renderGraph == null
                ? new FirstPersonRenderGraph(
                        modularModel,
                        gunModel,
                        moduleRenderPlan,
                        visualState,
                        slotVisibilityState,
                        armsRenderNode,
                        FirstPersonFxGraphNode.INSTANCE
                )
                : renderGraph;
        renderObjectIdentity = renderObjectIdentity == null
                ? GunRenderObject.EMPTY_IDENTITY
                : renderObjectIdentity;
        // Each context gets its own new queue unless one is passed in, so commands from different
        // contexts do not mix.
        commandQueue = commandQueue == null ? new RenderCommandQueue() : commandQueue;
    }

    public FirstPersonGunRenderContext(
            ModularRenderModel modularModel,
            ModuleRenderPlan moduleRenderPlan,
            ClientModuleTreeCache.Snapshot moduleSnapshot,
            GunVisualState visualState,
            GunSlotVisibilityState slotVisibilityState
    ) {
        this(
                modularModel,
                moduleRenderPlan,
                moduleSnapshot,
                visualState,
                slotVisibilityState,
                GunRenderObject.EMPTY_IDENTITY
        );
    }

    public FirstPersonGunRenderContext(
            ModularRenderModel modularModel,
            ModuleRenderPlan moduleRenderPlan,
            ClientModuleTreeCache.Snapshot moduleSnapshot,
            GunVisualState visualState,
            GunSlotVisibilityState slotVisibilityState,
            GunRenderObject.RenderObjectIdentity renderObjectIdentity
    ) {
        this(
                modularModel,
                modularModel == null ? CompiledGltfRenderModel.EMPTY : modularModel.compiledModel(),
                moduleRenderPlan,
                moduleSnapshot,
                visualState,
                slotVisibilityState,
                new ArmsRenderNode(),
                null,
                renderObjectIdentity,
                new RenderCommandQueue()
        );
    }

    public FirstPersonGunRenderContext(
            CompiledGltfRenderModel gunModel,
            ModuleRenderPlan moduleRenderPlan,
            ClientModuleTreeCache.Snapshot moduleSnapshot,
            GunVisualState visualState,
            GunSlotVisibilityState slotVisibilityState
    ) {
        this(
                ModularRenderModel.EMPTY,
                gunModel,
                moduleRenderPlan,
                moduleSnapshot,
                visualState,
                slotVisibilityState,
                new ArmsRenderNode(),
                null,
                GunRenderObject.EMPTY_IDENTITY,
                new RenderCommandQueue()
        );
    }

    public FirstPersonGunRenderContext(
            CompiledGltfRenderModel gunModel,
            ModuleRenderPlan moduleRenderPlan,
            ClientModuleTreeCache.Snapshot moduleSnapshot,
            GunVisualState visualState,
            GunSlotVisibilityState slotVisibilityState,
            ArmsRenderNode armsRenderNode
    ) {
        this(
                ModularRenderModel.EMPTY,
                gunModel,
                moduleRenderPlan,
                moduleSnapshot,
                visualState,
                slotVisibilityState,
                armsRenderNode,
                null,
                GunRenderObject.EMPTY_IDENTITY,
                new RenderCommandQueue()
        );
    }

    public boolean hasModules() {
        return renderGraph.hasModules();
    }

    public boolean collectArmsCommand(Runnable action) {
        // Queues only the opaque arms command; no transparent command is added.
        return collectArmsCommands(false, action, null);
    }

    public boolean collectArmsCommands(
            boolean hasTransparentPass,
            Runnable opaqueAction,
            Runnable transparentAction
    ) {
        // No pose lease is attached to the queued commands.
        return collectArmsCommands(null, hasTransparentPass, opaqueAction, transparentAction);
    }

    public boolean collectArmsCommands(
            PoseFrameView.Lease poseViewLease,
            boolean hasTransparentPass,
            Runnable opaqueAction,
            Runnable transparentAction
    ) {
        return collectArmsCommands(
                poseViewLease,
                hasTransparentPass,
                ignored -> opaqueAction.run(),
                ignored -> transparentAction.run()
        );
    }

    public boolean collectArmsCommands(
            PoseFrameView.Lease poseViewLease,
            boolean hasTransparentPass,
            Consumer<PoseFrameView.Lease> opaqueAction,
            Consumer<PoseFrameView.Lease> transparentAction
    ) {
        // The duplicate check looks only for an opaque command with source "arms": a first call
        // with a transparent pass queues two commands and returns true, and any later call returns
        // false and queues nothing, whatever its flags.
        boolean alreadyCollected = commandQueue.commands(RenderCommandPass.OPAQUE).stream()
                .anyMatch(command -> "arms".equals(command.source()));
        if (alreadyCollected) {
            return false;
        }
        // The opaque command is queued before the transparent one, so within the queue they keep
        // this order.
        commandQueue.add(RenderCommand.of(RenderCommandPass.OPAQUE, "arms", poseViewLease, opaqueAction));
        if (hasTransparentPass) {
            commandQueue.add(RenderCommand.of(
                    RenderCommandPass.TRANSPARENT,
                    "arms_transparent",
                    poseViewLease,
                    transparentAction
            ));
        }
        return true;
    }
}
