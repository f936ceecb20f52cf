/*
 * Checks a gun content definition against its models and animation data and gathers warnings
 * instead of throwing. The public validate entry first runs gun-level checks: transparent nodes,
 * skeleton bones, aim reference, canted aim, slot visibility rules, animation machine references,
 * mechanical commit timing and sound commands. Only when a module tree exists and is enabled does
 * it then check each module's parent, anchors, assets and transparent nodes. Node names come from
 * a ModelNameResolver; an unresolved model makes bone and node-list checks skip that model, while
 * presence lookups treat it as not containing the node. Every helper appends to one shared list in
 * call order, and Warning.fatal classifies entries by message prefix.
 */
package com.selrinia.gwo.content;

import com.selrinia.gwo.content.GunDefinition.AimReferenceSettings;
import com.selrinia.gwo.content.GunDefinition.AnimationChannel;
import com.selrinia.gwo.content.GunDefinition.AnimationMachine;
import com.selrinia.gwo.content.GunDefinition.AnimationMachineAction;
import com.selrinia.gwo.content.GunDefinition.AnimationMachineEvent;
import com.selrinia.gwo.content.GunDefinition.AnimationMachineSequence;
import com.selrinia.gwo.content.GunDefinition.AnimationMachineStep;
import com.selrinia.gwo.content.GunDefinition.CantedAimSettings;
import com.selrinia.gwo.content.GunDefinition.ModuleDefinition;
import com.selrinia.gwo.content.GunDefinition.TransparentNodeSettings;
import com.selrinia.gwo.modular.ModuleAttachmentRules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

public final class ContentPackValidator {
    /**
     * Holds only static helpers; every input arrives as an argument and nothing is shared between
     * calls.
     */
    private ContentPackValidator() {
    }

    /**
     * Uses a resolver that never resolves names, so no check that needs a model's node list can
     * warn; only structural and animation checks remain, plus the blank aim_reference node checks.
     */
    public static List<Warning> validate(ResourceLocation contentId, GunDefinition definition) {
        return validate(contentId, definition, model -> Optional.empty());
    }

    public static List<Warning> validate(ResourceLocation contentId, GunDefinition definition, ModelNameResolver modelNameResolver) {
        List<Warning> warnings = new ArrayList<>();
        // A null definition yields an empty, mutable list rather than an exception.
        if (definition == null) {
            return warnings;
        }

        validateTransparentNodes(contentId, "gun " + safe(contentId), definition.gltfModel(), definition.transparentNodes(), modelNameResolver, warnings);
        validateGunBones(contentId, definition, modelNameResolver, warnings);
        validateAimReference(contentId, definition, modelNameResolver, warnings);
        validateCantedAim(contentId, definition, modelNameResolver, warnings);
        validateGunBoneSlotRules(contentId, definition, modelNameResolver, warnings);
        // Of this check and the next, warnings whose text begins with animation_machine.,
        // animation_controller. or mechanics.action_commit_ms. are the ones Warning.fatal reports;
        // melee-combo and module override warnings are not, and sound-command warnings from the
        // check after them never are.
        validateAnimationMachineReferences(contentId, definition, warnings);
        validateMechanicalTiming(contentId, definition, warnings);
        validateAnimationSounds(contentId, definition, warnings);

        // Module-level checks need both a present tree and its enabled flag; a disabled tree still
        // gets its reload overrides checked by validateMechanicalTiming.
        if (definition.moduleTree() == null || !definition.moduleTree().enabled()) {
            return warnings;
        }

        for (ModuleDefinition module : definition.moduleTree().modules().values()) {
            validateParent(contentId, definition, module, warnings);
            validateAnchor(contentId, module, warnings);
            validateAnchorExists(contentId, definition, module, modelNameResolver, warnings);
            // An absent or blank model_anchor_node state skips this check; otherwise the node must
            // exist in the module's own model, not the gun's.
            String modelAnchor = module.states().getOrDefault("model_anchor_node", "");
            if (!modelAnchor.isBlank()) {
                validateModelBone(contentId, "model anchor", modelAnchor, "module " + module.id(), module.model(), modelNameResolver, warnings);
            }
            validateAssets(contentId, module, warnings);
            validateTransparentNodes(contentId, "module " + module.id(), module.model(), module.transparentNodes(), modelNameResolver, warnings);
        }

        return warnings;
    }

    /**
     * Requires a mechanics.action_commit_ms entry for each declared mechanical action. A missing
     * mechanics block is treated as an empty map, so every required key then warns. Action-based
     * requirements are skipped when no animation machine is declared.
     */
    private static void validateMechanicalTiming(ResourceLocation contentId, GunDefinition definition, List<Warning> warnings) {
        // The empty map here makes every required key below count as missing.
        Map<String, Integer> commits = definition.mechanics() == null ? Map.of() : definition.mechanics().actionCommitMs();
        AnimationMachine machine = definition.animationMachine();
        // When per-round reload is enabled, a declared reload action does not require the reload
        // and reload_empty keys.
        boolean perRound = definition.perRoundReload() != null && definition.perRoundReload().enabled();
        // A reload action requires two keys, reload and reload_empty, even though only one action
        // name is checked.
        if (!perRound && machine != null && machine.action("reload") != null) {
            requireMechanicalCommit(contentId, "reload", commits, warnings);
            requireMechanicalCommit(contentId, "reload_empty", commits, warnings);
        }
        if (machine != null && machine.action("fast_reload") != null) {
            requireMechanicalCommit(contentId, "fast_reload", commits, warnings);
        }
        // Melee weapons skip this; for other guns, any one of the three melee actions requires the
        // single shared melee key.
        if (!definition.isMeleeWeapon() && machine != null && (machine.action("melee") != null || machine.action("melee_heavy") != null
                || machine.action("melee_sprint") != null) && !commits.containsKey("melee")) {
            warnings.add(new Warning(safe(contentId), "mechanics.action_commit_ms.melee is required by the declared melee action family in " + safe(contentId)));
        }
        // Only the tree's presence is tested here, not its enabled flag.
        if (definition.moduleTree() == null) {
            return;
        }
        for (ModuleDefinition module : definition.moduleTree().modules().values()) {
            for (var state : module.states().entrySet()) {
                // The prefix test also accepts longer keys, such as
                // animation_override.reload_empty or animation_override.aim_reload_fast.
                if (!state.getKey().startsWith("animation_override.reload") && !state.getKey().startsWith("animation_override.aim_reload")) {
                    continue;
                }
                String override = state.getValue();
                // For the key animation_override.reload_empty with value custom_reload, logical is
                // reload_empty and override is custom_reload; a commit entry under either name, or
                // any fast_reload entry, is enough to suppress the warning.
                String logical = state.getKey().substring("animation_override.".length());
                if (!commits.containsKey(override) && !commits.containsKey(logical) && !commits.containsKey("fast_reload")) {
                    // Keyed by the module id, and the text starts with "module", so Warning.fatal
                    // does not treat it as fatal.
                    warnings.add(new Warning(module.id(), "module " + module.id()
                            + " overrides reload state " + override
                            + " but no matching mechanics.action_commit_ms entry exists in " + safe(contentId)));
                }
            }
        }
    }

    /**
     * Adds one warning per missing key, and its message prefix makes that warning fatal.
     */
    private static void requireMechanicalCommit(ResourceLocation contentId, String key,
                                                Map<String, Integer> commits, List<Warning> warnings) {
        if (!commits.containsKey(key)) {
            warnings.add(new Warning(safe(contentId), "mechanics.action_commit_ms." + key
                    + " is required by animation_machine.actions.reload in " + safe(contentId)));
        }
    }

    private static void validateAnimationSounds(ResourceLocation contentId, GunDefinition definition, List<Warning> warnings) {
        // The index in each message is the command's position within that state's list, so two bad
        // commands under one state give two warnings.
        definition.animationCommands().forEach((state, commands) -> {
            for (int index = 0; index < commands.size(); index++) {
                var command = commands.get(index);
                // Only commands typed exactly "sound" are inspected, and only the presence of a
                // resolved sound resource is checked.
                if ("sound".equals(command.type()) && command.sound() == null) {
                    warnings.add(new Warning(safe(contentId), "animation_commands." + state + "[" + index
                            + "] is a sound command without a valid sound resource in " + safe(contentId)));
                }
            }
        });
    }

    private static void validateAnimationMachineReferences(ResourceLocation contentId, GunDefinition definition, List<Warning> warnings) {
        AnimationMachine machine = definition.animationMachine();
        // With no machine or no actions, the melee combo and controller next_state checks below
        // are skipped as well.
        if (machine == null || machine.actions().isEmpty()) {
            return;
        }
        // Known states combine clip names, controller channel names and each channel's non-blank
        // clip, so a state counts if it is reachable by any of these routes.
        Set<String> knownStates = new HashSet<>(definition.animationClips().keySet());
        knownStates.addAll(definition.animationController().channels().keySet());
        for (AnimationChannel channel : definition.animationController().channels().values()) {
            if (!safe(channel.clip()).isBlank()) {
                knownStates.add(channel.clip());
            }
        }
        machine.actions().forEach((actionId, action) -> {
            // Non-visual actions skip every state reference but still have their event markers
            // checked.
            if (!action.visual()) {
                validateAnimationEventMarkers(contentId, actionId, action, warnings);
                return;
            }
            validateAnimationStateReference(contentId, knownStates, actionId, "default_state", action.defaultState(), warnings);
            action.phaseStates().forEach((phase, state) -> validateAnimationStateReference(contentId, knownStates, actionId, "phase_states." + phase, state, warnings));
            for (int index = 0; index < action.variants().size(); index++) {
                validateAnimationStateReference(contentId, knownStates, actionId, "variants[" + index + "].state", action.variants().get(index).state(), warnings);
            }
            for (int sequenceIndex = 0; sequenceIndex < action.sequences().size(); sequenceIndex++) {
                List<AnimationMachineStep> steps = action.sequences().get(sequenceIndex).steps();
                for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
                    validateAnimationStateReference(contentId, knownStates, actionId, "sequences[" + sequenceIndex + "].steps[" + stepIndex + "].state", steps.get(stepIndex).state(), warnings);
                }
            }
            validateAnimationEventMarkers(contentId, actionId, action, warnings);
        });
        // Combos are checked only for melee weapons with a melee block, and each combo id must
        // also name an animation_machine action.
        if (definition.isMeleeWeapon() && definition.melee() != null) {
            definition.melee().combos().forEach((actionId, combo) -> {
                if (machine.action(actionId) == null) {
                    warnings.add(new Warning(safe(contentId), "melee combo " + actionId + " has no matching animation_machine action in " + safe(contentId)));
                }
                for (int index = 0; index < combo.attacks().size(); index++) {
                    // Attack animations are reported under the combo id in the action slot of the
                    // message, which gives them the animation_machine. prefix that Warning.fatal
                    // treats as fatal.
                    validateAnimationStateReference(contentId, knownStates, actionId, "combo.attacks[" + index + "].animation", combo.attacks().get(index).animation(), warnings);
                }
            });
        }
        definition.animationController().channels().forEach((state, channel) -> {
            // A channel's next_state must be a known state; a blank or null next_state is skipped.
            if (!safe(channel.nextState()).isBlank() && !knownStates.contains(channel.nextState())) {
                warnings.add(new Warning(safe(contentId), "animation_controller.channels." + state
                        + ".next_state references missing animation state " + channel.nextState()
                        + " in " + safe(contentId)));
            }
        });
    }

    /**
     * Collects every marker an event could refer to and warns, by position, for each event whose
     * marker is absent from that set.
     */
    private static void validateAnimationEventMarkers(ResourceLocation contentId, String actionId,
                                                      AnimationMachineAction action, List<Warning> warnings) {
        if (action.events().isEmpty()) {
            return;
        }
        // The marker names "action" and "shot" are accepted for every action, whether or not a
        // sequence declares them.
        Set<String> markers = new HashSet<>(Set.of("action", "shot"));
        // Without sequences, only a non-blank default state is added; once any sequence exists,
        // the default state no longer counts unless a step also uses it. For example, with a
        // single step whose marker is bolt and whose state is reload_a, events marked bolt,
        // reload_a or shot pass, but one marked mag warns.
        if (action.sequences().isEmpty()) {
            if (!safe(action.defaultState()).isBlank()) {
                markers.add(action.defaultState());
            }
        } else {
            for (AnimationMachineSequence sequence : action.sequences()) {
                for (AnimationMachineStep step : sequence.steps()) {
                    markers.add(step.marker());
                    markers.add(step.state());
                }
            }
        }
        for (int index = 0; index < action.events().size(); index++) {
            AnimationMachineEvent event = action.events().get(index);
            if (!markers.contains(event.marker())) {
                warnings.add(new Warning(safe(contentId), "animation_machine.actions." + actionId
                        + ".events[" + index + "].marker references missing sequence marker "
                        + event.marker() + " in " + safe(contentId)));
            }
        }
    }

    /**
     * Blank or null state names are skipped; other names must match a known state exactly,
     * including case.
     */
    private static void validateAnimationStateReference(ResourceLocation contentId, Set<String> knownStates,
                                                        String actionId, String field, String state,
                                                        List<Warning> warnings) {
        if (!safe(state).isBlank() && !knownStates.contains(state)) {
            warnings.add(new Warning(safe(contentId), "animation_machine.actions." + actionId
                    + "." + field + " references missing animation state " + state + " in " + safe(contentId)));
        }
    }

    /**
     * Modules with neither parent types nor parent slots declared are not checked. Those that
     * target the gun ("gun" type or ROOT slot) are top-level and need no module parent. For the
     * rest, some other module must pass canAttachTo, and one of those compatible modules must have
     * a model; only the first failure is reported.
     */
    private static void validateParent(ResourceLocation contentId, GunDefinition definition, ModuleDefinition module, List<Warning> warnings) {
        if (module.parentSlots().isEmpty() && module.parentTypes().isEmpty()) {
            return;
        }
        if (matches(module.parentTypes(), "gun") || matches(module.parentSlots(), "ROOT")) {
            return;
        }

        boolean hasCompatibleParent = definition.moduleTree().modules().values().stream()
                .anyMatch(parent -> parent != module && canAttachTo(module, parent));
        if (!hasCompatibleParent) {
            warnings.add(new Warning(module.id(), "module " + module.id() + " has no compatible parent in " + safe(contentId)));
            return;
        }
        boolean hasRenderableParent = definition.moduleTree().modules().values().stream()
                .anyMatch(parent -> parent != module && canAttachTo(module, parent) && parent.model() != null);
        if (!hasRenderableParent) {
            warnings.add(new Warning(module.id(), "module " + module.id()
                    + " has compatible parent metadata, but no compatible parent module declares a model in " + safe(contentId)
                    + "; nested anchor " + safe(module.anchorNode()) + " cannot be preflighted"));
        }
    }

    /**
     * Every module that declares parent types or slots needs an anchor_node. Top-level and nested
     * attachments get different messages, and modules that declare neither are not checked.
     */
    private static void validateAnchor(ResourceLocation contentId, ModuleDefinition module, List<Warning> warnings) {
        if (module.parentSlots().isEmpty() && module.parentTypes().isEmpty()) {
            return;
        }
        if (matches(module.parentTypes(), "gun") || matches(module.parentSlots(), "ROOT")) {
            if (safe(module.anchorNode()).isBlank()) {
                warnings.add(new Warning(module.id(), "module " + module.id() + " attaches to gun but has no anchor_node in " + safe(contentId)));
            }
            return;
        }

        if (safe(module.anchorNode()).isBlank()) {
            warnings.add(new Warning(module.id(), "module " + module.id() + " is a nested attachment but has no anchor_node in " + safe(contentId)));
        }
    }

    private static void validateAssets(ResourceLocation contentId, ModuleDefinition module, List<Warning> warnings) {
        // Embedded modules skip the model and texture checks; only a default-installed embedded
        // module is checked for a slot.
        if (module.embedded()) {
            validateEmbeddedAssets(contentId, module, warnings);
            return;
        }

        if (module.model() == null) {
            warnings.add(new Warning(module.id(), "module " + module.id() + " has no model configured in " + safe(contentId)));
        }
        // Texture and slot are only checked for default-installed modules; the model check above
        // applies to every non-embedded module.
        if (module.defaultInstalled()) {
            if (module.texture() == null) {
                warnings.add(new Warning(module.id(), "default module " + module.id() + " has no texture configured in " + safe(contentId) + "; it will fall back to the gun texture"));
            }
            if (safe(module.slot()).isBlank()) {
                warnings.add(new Warning(module.id(), "default module " + module.id() + " has no slot configured in " + safe(contentId)));
            }
        }
    }

    private static void validateEmbeddedAssets(ResourceLocation contentId, ModuleDefinition module, List<Warning> warnings) {
        if (module.defaultInstalled() && safe(module.slot()).isBlank()) {
            warnings.add(new Warning(module.id(), "default embedded module " + module.id() + " has no slot configured in " + safe(contentId)));
        }
    }

    /**
     * Each configured transparent node name must match a path segment of some name in the owner's
     * model. No model, no configured nodes or an unresolved model skips the check.
     */
    private static void validateTransparentNodes(ResourceLocation contentId,
                                                 String owner,
                                                 ResourceLocation model,
                                                 Map<String, TransparentNodeSettings> transparentNodes,
                                                 ModelNameResolver modelNameResolver,
                                                 List<Warning> warnings) {
        if (model == null || transparentNodes.isEmpty()) {
            return;
        }

        var names = modelNameResolver.names(model);
        if (names.isEmpty()) {
            return;
        }

        for (String nodeName : transparentNodes.keySet()) {
            boolean matched = names.get().stream().anyMatch(modelName -> matchesPathSegment(modelName, nodeName));
            if (!matched) {
                warnings.add(new Warning(safe(contentId), "transparent node " + nodeName
                        + " is configured for " + owner + ", but no matching mesh/node was found in model " + safe(model)));
            }
        }
    }

    /**
     * Checks the skeleton's camera, muzzle and brass bones against the gun model; blank bone names
     * are skipped inside validateRequiredBone, so an unset bone never warns.
     */
    private static void validateGunBones(ResourceLocation contentId,
                                         GunDefinition definition,
                                         ModelNameResolver modelNameResolver,
                                         List<Warning> warnings) {
        if (definition.gltfModel() == null) {
            return;
        }
        var names = modelNameResolver.names(definition.gltfModel());
        if (names.isEmpty()) {
            return;
        }
        validateRequiredBone(contentId, names.get(), "camera", definition.skeleton().cameraBone(), "gun " + safe(contentId), definition.gltfModel(), warnings);
        validateRequiredBone(contentId, names.get(), "muzzle", definition.skeleton().muzzleBone(), "gun " + safe(contentId), definition.gltfModel(), warnings);
        validateRequiredBone(contentId, names.get(), "brass", definition.skeleton().brassBone(), "gun " + safe(contentId), definition.gltfModel(), warnings);
        GunDefinition.DisplayTransform firstPerson = definition.firstPersonTransform();
        // The first-person camera and anchor nodes are only required when the first-person
        // transform uses the camera transform.
        if (firstPerson != null && firstPerson.useCameraTransform()) {
            validateRequiredBone(contentId, names.get(), "first_person camera_node", firstPerson.cameraNode(), "gun " + safe(contentId), definition.gltfModel(), warnings);
            validateRequiredBone(contentId, names.get(), "first_person anchor_node", firstPerson.anchorNode(), "gun " + safe(contentId), definition.gltfModel(), warnings);
        }
    }

    /**
     * Blank node names are reported first, and both are reported when both are blank. Otherwise
     * each node is looked up in the gun model and then in every module model.
     */
    private static void validateAimReference(ResourceLocation contentId,
                                             GunDefinition definition,
                                             ModelNameResolver modelNameResolver,
                                             List<Warning> warnings) {
        AimReferenceSettings reference = definition.aimReference();
        if (reference == null || !reference.enabled() || definition.gltfModel() == null) {
            return;
        }
        if (safe(reference.alignNode()).isBlank() || safe(reference.focusNode()).isBlank()) {
            if (safe(reference.alignNode()).isBlank()) {
                warnings.add(new Warning(safe(contentId), "gun " + safe(contentId) + " enables aim_reference but align_node is blank"));
            }
            if (safe(reference.focusNode()).isBlank()) {
                warnings.add(new Warning(safe(contentId), "gun " + safe(contentId) + " enables aim_reference but focus_node is blank"));
            }
            return;
        }
        boolean hasAlign = aimReferenceNodeExists(definition, modelNameResolver, reference.alignNode());
        boolean hasFocus = aimReferenceNodeExists(definition, modelNameResolver, reference.focusNode());
        // If neither node is found anywhere, nothing is reported; this is also the outcome when no
        // model names resolve. Only a half-present pair warns.
        if (!hasAlign && !hasFocus) {
            return;
        }
        if (!hasAlign) {
            warnings.add(new Warning(safe(contentId), "gun " + safe(contentId) + " has aim_reference focus_node " + safe(reference.focusNode())
                    + " but align_node " + safe(reference.alignNode()) + " is missing"));
        }
        if (!hasFocus) {
            warnings.add(new Warning(safe(contentId), "gun " + safe(contentId) + " has aim_reference align_node " + safe(reference.alignNode())
                    + " but focus_node " + safe(reference.focusNode()) + " is missing"));
        }
    }

    /**
     * Returns on the first model that contains the node, checking the gun model before module
     * models in the order of the module map.
     */
    private static boolean aimReferenceNodeExists(GunDefinition definition,
                                                  ModelNameResolver modelNameResolver,
                                                  String nodeName) {
        if (modelContainsNode(definition.gltfModel(), nodeName, modelNameResolver)) {
            return true;
        }
        // Module lookup is skipped when no module tree is defined.
        if (definition.moduleTree() == null) {
            return false;
        }
        for (ModuleDefinition module : definition.moduleTree().modules().values()) {
            if (module.model() != null && modelContainsNode(module.model(), nodeName, modelNameResolver)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires the pose and pivot nodes in the gun model itself; module models are not searched,
     * unlike the aim reference lookup.
     */
    private static void validateCantedAim(ResourceLocation contentId,
                                          GunDefinition definition,
                                          ModelNameResolver modelNameResolver,
                                          List<Warning> warnings) {
        CantedAimSettings settings = definition.cantedAim();
        if (settings == null || !settings.enabled() || definition.gltfModel() == null) {
            return;
        }
        var names = modelNameResolver.names(definition.gltfModel());
        if (names.isEmpty()) {
            return;
        }
        validateRequiredBone(contentId, names.get(), "canted_aim pose_node", settings.poseNode(), "gun " + safe(contentId), definition.gltfModel(), warnings);
        validateRequiredBone(contentId, names.get(), "canted_aim pivot_node", settings.pivotNode(), "gun " + safe(contentId), definition.gltfModel(), warnings);
    }

    /**
     * A null model or unresolved names both count as not containing the node, so callers cannot
     * tell these cases from a real absence.
     */
    private static boolean modelContainsNode(ResourceLocation model, String nodeName, ModelNameResolver modelNameResolver) {
        if (model == null) {
            return false;
        }
        var names = modelNameResolver.names(model);
        return names.isPresent() && names.get().stream().anyMatch(modelName -> matchesPathSegment(modelName, nodeName));
    }

    private static void validateGunBoneSlotRules(ResourceLocation contentId,
                                                 GunDefinition definition,
                                                 ModelNameResolver modelNameResolver,
                                                 List<Warning> warnings) {
        // Skipped unless there is a gun model, an enabled visibility block and at least one slot
        // rule.
        if (definition.gltfModel() == null || definition.gunBoneVisibility() == null || !definition.gunBoneVisibility().enabled() || definition.gunBoneVisibility().slotRules().isEmpty()) {
            return;
        }
        var names = modelNameResolver.names(definition.gltfModel());
        if (names.isEmpty()) {
            return;
        }
        // Each slot's four lists are checked in a fixed order: empty_show, empty_hide,
        // occupied_show, then occupied_hide.
        definition.gunBoneVisibility().slotRules().forEach((slot, rule) -> {
            validateSlotRuleList(contentId, names.get(), slot, "empty_show", rule.emptyShow(), definition.gltfModel(), warnings);
            validateSlotRuleList(contentId, names.get(), slot, "empty_hide", rule.emptyHide(), definition.gltfModel(), warnings);
            validateSlotRuleList(contentId, names.get(), slot, "occupied_show", rule.occupiedShow(), definition.gltfModel(), warnings);
            validateSlotRuleList(contentId, names.get(), slot, "occupied_hide", rule.occupiedHide(), definition.gltfModel(), warnings);
        });
    }

    private static void validateSlotRuleList(ResourceLocation contentId,
                                             Set<String> names,
                                             String slot,
                                             String ruleName,
                                             List<String> rules,
                                             ResourceLocation model,
                                             List<Warning> warnings) {
        // Blank entries are ignored, and each other entry that matches no path segment gets its
        // own warning.
        for (String boneRule : rules) {
            if (safe(boneRule).isBlank()) {
                continue;
            }
            boolean matched = names.stream().anyMatch(modelName -> matchesPathSegment(modelName, boneRule));
            if (!matched) {
                warnings.add(new Warning(safe(contentId), "slot visibility rule " + safe(slot) + "." + ruleName
                        + " references " + safe(boneRule) + ", but no matching mesh/node was found in model " + safe(model)));
            }
        }
    }

    private static void validateAnchorExists(ResourceLocation contentId,
                                             GunDefinition definition,
                                             ModuleDefinition module,
                                             ModelNameResolver modelNameResolver,
                                             List<Warning> warnings) {
        // Anchors are checked against the gun model for top-level modules and against compatible
        // parent models for nested ones.
        String anchorNode = safe(module.anchorNode());
        if (anchorNode.isBlank()) {
            return;
        }

        if (matches(module.parentTypes(), "gun") || matches(module.parentSlots(), "ROOT")) {
            // When the gun model lacks the anchor, or its names do not resolve, the code looks for
            // another default-installed module whose model has the anchor. The first such provider
            // decides the result: every module in the provider's slot, including the provider but
            // excluding this module and any module in conflict with it either way, must also have
            // the anchor. The gun-model check is then skipped.
            if (!modelContainsNode(definition.gltfModel(), anchorNode, modelNameResolver)) {
                for (ModuleDefinition provider : definition.moduleTree().modules().values()) {
                    if (provider == module || !provider.defaultInstalled() || !modelContainsNode(provider.model(), anchorNode, modelNameResolver)) {
                        continue;
                    }
                    for (ModuleDefinition replacement : definition.moduleTree().modules().values()) {
                        // A provider without a slot has no replacements to check.
                        if (provider.slot() != null && provider.slot().equals(replacement.slot()) && replacement != module
                                && !module.conflictsWith().contains(replacement.id()) && !replacement.conflictsWith().contains(module.id())) {
                            validateModelBone(contentId, "fallback anchor", anchorNode,
                                    "module " + module.id() + " on provider " + replacement.id(), replacement.model(), modelNameResolver, warnings);
                        }
                    }
                    return;
                }
            }
            // Reached when the gun model has the anchor or no provider supplies it; an unresolved
            // gun model then produces no warning.
            validateModelBone(contentId, "anchor", anchorNode, "module " + module.id(), definition.gltfModel(), modelNameResolver, warnings);
            return;
        }

        // Each compatible parent with a model is checked separately, so a missing anchor can give
        // one warning per parent.
        for (ModuleDefinition parent : definition.moduleTree().modules().values()) {
            if (parent == module || !canAttachTo(module, parent) || parent.model() == null) {
                continue;
            }
            // A parent whose follow_gun_animation state parses as true (case-insensitive) is
            // exempt only when the gun model also has the anchor; otherwise the parent's own model
            // must contain it.
            if (!Boolean.parseBoolean(parent.states().getOrDefault("follow_gun_animation", "false"))
                    || !modelContainsNode(definition.gltfModel(), anchorNode, modelNameResolver)) {
                validateModelBone(contentId, "nested anchor", anchorNode,
                        "module " + module.id() + " on parent " + parent.id(), parent.model(), modelNameResolver, warnings);
            }
        }
    }

    /**
     * Resolves the model's names and passes them to validateRequiredBone; a null model or
     * unresolved names skip the check silently.
     */
    private static void validateModelBone(ResourceLocation contentId,
                                          String role,
                                          String boneName,
                                          String owner,
                                          ResourceLocation model,
                                          ModelNameResolver modelNameResolver,
                                          List<Warning> warnings) {
        if (model == null) {
            return;
        }

        var names = modelNameResolver.names(model);
        if (names.isEmpty()) {
            return;
        }

        validateRequiredBone(contentId, names.get(), role, boneName, owner, model, warnings);
    }

    /**
     * Warns when a non-blank bone name matches no path segment of any name in the set; the warning
     * is keyed by the content id even when the owner is a module.
     */
    private static void validateRequiredBone(ResourceLocation contentId,
                                             Set<String> names,
                                             String role,
                                             String boneName,
                                             String owner,
                                             ResourceLocation model,
                                             List<Warning> warnings) {
        if (safe(boneName).isBlank()) {
            return;
        }
        boolean matched = names.stream().anyMatch(modelName -> matchesPathSegment(modelName, boneName));
        if (!matched) {
            warnings.add(new Warning(safe(contentId), owner + " requires " + role + " bone " + safe(boneName)
                    + ", but no matching mesh/node was found in model " + safe(model)));
        }
    }

    /**
     * An empty parent type or slot list accepts any parent. Conflicts are checked in both
     * directions, and ModuleAttachmentRules.permitsParent must also agree.
     */
    private static boolean canAttachTo(ModuleDefinition module, ModuleDefinition parent) {
        boolean typeMatches = module.parentTypes().isEmpty() || matches(module.parentTypes(), parent.type());
        boolean slotMatches = module.parentSlots().isEmpty() || matches(module.parentSlots(), parent.slot());
        return typeMatches
                && slotMatches
                && !module.conflictsWith().contains(parent.id())
                && !parent.conflictsWith().contains(module.id())
                && ModuleAttachmentRules.permitsParent(module, parent.id(), parent);
    }

    /**
     * Case-insensitive comparison under Locale.ROOT, with "*" matching anything. For example,
     * ["Gun"] matches "gun", and a null actual becomes "", so it only matches "*" or a null or
     * empty entry.
     */
    private static boolean matches(List<String> values, String actual) {
        String safeActual = safe(actual).toLowerCase(Locale.ROOT);
        for (String value : values) {
            if ("*".equals(value) || safe(value).toLowerCase(Locale.ROOT).equals(safeActual)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns null into "" so that messages and blank checks never see null.
     */
    private static String safe(Object value) {
        return value == null ? "" : value.toString();
    }

    /**
     * Splits the model name on "/" and compares each segment exactly and case-sensitively. For
     * example, root/upper/muzzle matches muzzle but not Muzzle, and a node name that itself
     * contains "/" can never match.
     */
    private static boolean matchesPathSegment(String modelName, String nodeName) {
        if (modelName == null || modelName.isBlank() || nodeName == null || nodeName.isBlank()) {
            return false;
        }
        for (String segment : modelName.split("/")) {
            if (segment.equals(nodeName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty Optional means the model's names are unknown, which callers treat as "skip" or "not
     * found" instead of "missing".
     */
    public interface ModelNameResolver {
        Optional<Set<String>> names(ResourceLocation model);
    }

    /**
     * moduleId holds the module id for parent, anchor, asset and reload override warnings, and the
     * safe content id for all others.
     */
    public record Warning(String moduleId, String message) {
        /**
         * Fatal status depends only on the message prefix; warnings with a null message are never
         * fatal.
         */
        public boolean fatal() {
            return message != null && (message.startsWith("animation_machine.")
                    || message.startsWith("animation_controller.")
                    || message.startsWith("mechanics.action_commit_ms."));
        }
    }
}
