/*
 * Builds the gun's attachment module tree from the modules object, turning each object-valued
 * entry into a ModuleDefinition keyed by its entry name. Type, slot and anchor are resolved first,
 * because the slot default depends on the type and the anchor default depends on both. The
 * remaining fields come from shared value readers and from the state, visual, animation and optics
 * parsers. animationFps is used only by the event action parser, and the result is an immutable
 * map wrapped in a ModuleTree.
 */
package com.selrinia.gwo.content;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class GunModuleDefinitionParser {
    private GunModuleDefinitionParser() {}

    static GunDefinition.ModuleTree moduleTree(JsonObject json, float animationFps) {
        JsonObject object = GunJsonValues.object(json, "modules");
        Map<String, GunDefinition.ModuleDefinition> modules = new HashMap<>();
        object.entrySet().forEach(entry -> {
            // Entries that are not objects are skipped without error, so a module whose value is a
            // string or number just disappears from the tree.
            if (!entry.getValue().isJsonObject()) {
                return;
            }
            JsonObject module = entry.getValue().getAsJsonObject();
            // Untyped modules count as attachments; when slot or anchor_node is absent, null is
            // passed and AttachmentSlot supplies the default.
            String moduleType = GunJsonValues.string(module, "type", "attachment");
            String moduleSlot = AttachmentSlot.defaultSlot(
                moduleType, GunJsonValues.stringOrNull(module, "slot", null));
            String anchorNode = AttachmentSlot.defaultAnchor(
                moduleType, moduleSlot, GunJsonValues.stringOrNull(module, "anchor_node", null));
            // The states object is also the transform source when a module has no transform
            // object.
            Map<String, String> states = moduleStates(module);
            // The English display name falls back to display_name, which in turn falls back to the
            // module key. creative_id falls back to "id", else stays blank so that the global id is
            // the gun's namespace plus the key (CreativeContentIndex.globalAttachmentId).
            modules.put(entry.getKey(), new GunDefinition.ModuleDefinition(
                entry.getKey(),
                moduleType,
                moduleSlot,
                GunJsonValues.booleanValue(module, "default_installed", true),
                GunJsonValues.booleanValue(module, "embedded", false),
                GunJsonValues.string(module, "display_name", entry.getKey()),
                GunJsonValues.string(module, "display_name_en", GunJsonValues.string(module, "display_name", entry.getKey())),
                GunJsonValues.resource(module, "model"),
                GunJsonValues.resource(module, "texture"),
                GunJsonValues.resource(module, "normal"),
                GunJsonValues.resource(module, "specular"),
                GunJsonValues.resource(module, "emissive"),
                GunJsonValues.decimal(module, "emissive_strength", 0.0f, 0.0f, 16.0f),
                GunJsonValues.resource(module, "icon_texture"),
                GunJsonValues.resource(module, "reticle_texture"),
                GunVisualDefinitionParser.transparentNodes(module),
                anchorNode,
                GunJsonValues.stringList(module, "depends_on", List.of()),
                GunJsonValues.stringList(module, "conflicts_with", List.of()),
                GunJsonValues.stringList(module, "parent_slots", List.of()),
                GunJsonValues.stringList(module, "parent_types", List.of()),
                GunJsonValues.booleanValue(module, "exclusive_slot", true),
                states,
                moduleTransform(module),
                moduleProperties(module),
                GunAnimationDefinitionParser.parseEventActions(module, animationFps),
                GunJsonValues.string(module, "creative_id", GunJsonValues.string(module, "id", "")),
                GunJsonValues.integer(module, "creative_sort", 0, -1_000_000, 1_000_000),
                GunJsonValues.booleanValue(module, "creative_hidden", false),
                GunOpticsDefinitionParser.parseModuleModes(module)));
        });
        // Keys are unique because they come from JSON object entries, and Map.copyOf makes the
        // tree immutable.
        return new GunDefinition.ModuleTree(Map.copyOf(modules));
    }

    /**
     * The three maps hold the set, add and multiply modifiers, each read as a float map from
     * properties.
     */
    static GunDefinition.ModulePropertyModifiers moduleProperties(JsonObject json) {
        JsonObject object = GunJsonValues.object(json, "properties");
        return new GunDefinition.ModulePropertyModifiers(
            GunJsonValues.floatMap(object, "set"),
            GunJsonValues.floatMap(object, "add"),
            GunJsonValues.floatMap(object, "multiply"));
    }

    /**
     * Delegates to GunModuleStateParser; the result goes into the module record unchanged.
     */
    static Map<String, String> moduleStates(JsonObject json) {
        return GunModuleStateParser.parse(json);
    }

    /**
     * The transform is read from the "transform" object, or from "states" when a module has none,
     * with identity defaults. Scale must be positive, from 0.001 to 1000.
     */
    static GunDefinition.ModuleTransform moduleTransform(JsonObject json) {
        // When a module has a transform object, any translation, rotation or scale inside states
        // is ignored.
        JsonObject object = GunJsonValues.object(json, json.has("transform") ? "transform" : "states");
        return new GunDefinition.ModuleTransform(
            GunJsonValues.vector(object, "translation", new float[] {0.0f, 0.0f, 0.0f}),
            GunJsonValues.vector(object, "rotation", new float[] {0.0f, 0.0f, 0.0f}),
            GunJsonValues.decimal(object, "scale", 1.0f, 0.001f, 1000.0f));
    }
}
