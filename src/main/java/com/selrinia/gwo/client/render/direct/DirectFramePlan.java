/*
 * Resolves, for one compiled weapon scene, the module instance behind each model and the module
 * transparent entry behind each transparent draw. Both results are arrays indexed like the scene's
 * own arrays. The lookups return null for an index that is out of range or was left unresolved.
 */
package com.selrinia.gwo.client.render.direct;

import com.selrinia.gwo.client.render.context.ModuleRenderInstance;
import com.selrinia.gwo.client.render.context.ModuleRenderPlan;
import com.selrinia.gwo.client.render.context.ModuleVisualState;

import java.util.Set;

/**
 * Per-model plan and per-transparent-draw entries resolved from a compiled scene and its module plan.
 */
public final class DirectFramePlan {
    /**
     * Used for a null or empty scene. Every lookup on it returns null, and its slot set is empty.
     */
    public static final DirectFramePlan EMPTY = new DirectFramePlan(new ModelPlan[0],
            new ModuleVisualState.TransparentEntry[0], Set.of());

    /**
     * moduleInstanceIndex is -1 for non-module models and when no module plan was given. Otherwise
     * it is whatever the plan reports for the model's node id.
     */
    public record ModelPlan(
            int modelIndex,
            int moduleInstanceIndex,
            ModuleRenderInstance instance,
            boolean magazine,
            boolean playerAvatar) {}

    private final ModelPlan[] models;
    private final ModuleVisualState.TransparentEntry[] transparentEntries;
    private final Set<String> occupiedSlots;

    private DirectFramePlan(ModelPlan[] models,
                            ModuleVisualState.TransparentEntry[] transparentEntries,
                            Set<String> occupiedSlots) {
        this.models = models;
        this.transparentEntries = transparentEntries;
        this.occupiedSlots = occupiedSlots == null ? Set.of() : occupiedSlots;
    }

    public static DirectFramePlan compile(CompiledWeaponScene scene,
                                          ModuleRenderPlan modules,
                                          Set<String> occupiedSlots) {
        if (scene == null || scene.empty()) return EMPTY;
        ModelPlan[] models = new ModelPlan[scene.models().length];
        // Each slot is filled at the descriptor's own index, which the scene builder makes equal
        // to its array position.
        for (CompiledWeaponScene.ModelDescriptor descriptor : scene.models()) {
            int instanceIndex = descriptor.source() == CompiledWeaponScene.SourceKind.MODULE && modules != null
                    ? modules.instanceIndex(descriptor.nodeId()) : -1;
            ModuleRenderInstance instance = modules == null ? null : modules.instance(instanceIndex);
            // A model counts as a magazine when the module type, the module slot or the unit's
            // slot name equals magazine in any letter case.
            boolean magazine = instance != null && (equalsMagazine(instance.module().type())
                    || equalsMagazine(instance.module().slot())
                    || equalsMagazine(instance.unit().slotName()));
            // The avatar flag is on only when the module's player_avatar_enabled state parses as
            // true, ignoring case. A missing state defaults to false.
            boolean avatar = instance != null && Boolean.parseBoolean(instance.module().states()
                    .getOrDefault("player_avatar_enabled", "false"));
            models[descriptor.index()] = new ModelPlan(descriptor.index(), instanceIndex,
                    instance, magazine, avatar);
        }
        ModuleVisualState.TransparentEntry[] transparent =
                new ModuleVisualState.TransparentEntry[scene.transparentDraws().length];
        // A draw whose model is out of range, or has no instance or no visual state, keeps a null
        // entry.
        for (CompiledWeaponScene.DrawDescriptor draw : scene.transparentDraws()) {
            if (draw.modelIndex() < 0 || draw.modelIndex() >= models.length) continue;
            ModelPlan model = models[draw.modelIndex()];
            ModuleRenderInstance instance = model == null ? null : model.instance();
            if (instance == null || instance.visualState() == null) continue;
            for (ModuleVisualState.TransparentEntry entry : instance.visualState().transparentEntries()) {
                // An entry matches when either its node names or its matched mesh names equal the
                // draw's, and the first match wins. The draw's mesh set may be a rigid-only subset
                // of the entry's, in which case only the node names can make the match.
                if (!entry.nodeNames().equals(draw.nodeNames())
                        && !entry.matchedMeshNames().equals(draw.matchedMeshNames())) {
                    continue;
                }
                transparent[draw.index()] = entry;
                break;
            }
        }
        // occupiedSlots is copied, so later changes to the caller's set don't reach the plan.
        return new DirectFramePlan(models, transparent, occupiedSlots == null ? Set.of()
                : Set.copyOf(occupiedSlots));
    }

    private static boolean equalsMagazine(String value) {
        return "magazine".equalsIgnoreCase(value);
    }

    public ModelPlan model(int modelIndex) {
        return modelIndex >= 0 && modelIndex < models.length ? models[modelIndex] : null;
    }

    public ModuleVisualState.TransparentEntry transparentEntry(int drawIndex) {
        return drawIndex >= 0 && drawIndex < transparentEntries.length
                ? transparentEntries[drawIndex] : null;
    }

    public Set<String> occupiedSlots() { return occupiedSlots; }
}
