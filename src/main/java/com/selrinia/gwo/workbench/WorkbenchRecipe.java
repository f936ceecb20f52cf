package com.selrinia.gwo.workbench;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.CreativeContentIndex;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.GunData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * One gunsmith recipe, read from a pack's recipes/gunsmith/*.json:
 * <pre>
 * {"result_type": "ammo",           // "ammo", "firearm" or "attachment"
 *  "result_id": "gwo:9mm",          // ammo id, weapon id, or attachment global id
 *  "count": 16,                     // optional, 1; 1..64, and exactly 1 unless ammo
 *  "ticks": 200,                    // optional, 100; 1..32000
 *  "category": "ammo",              // optional, the result_type; the screen tab
 *  "inputs": [{"id": "minecraft:iron_ingot", "count": 2}]}  // item ids, count 1..4096
 * </pre>
 * The same JSON is sent to the client, which rebuilds the recipe with {@link #fromJson(String)}.
 */
public record WorkbenchRecipe(String json, String resultType, ResourceLocation resultId, int count, int ticks,
                              String category, List<Input> inputs) {
    /**
     * Used to validate both result_type and category.
     */
    private static final List<String> TYPES = List.of("ammo", "firearm", "attachment");
    /** Hotbar and main inventory; armor and offhand are never used as materials. */
    private static final int MATERIAL_SLOTS = 36;

    /** One material: an item id and the amount taken per batch. */
    public record Input(ResourceLocation id, int count) {
        public ItemStack display() {
            return new ItemStack(BuiltInRegistries.ITEM.get(id));
        }

        public boolean matches(ItemStack stack) {
            // Empty stacks never match, and only the item id is compared, so components on the
            // stack do not matter.
            return !stack.isEmpty() && id.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        }
    }

    public static WorkbenchRecipe fromJson(String json) {
        return fromJson(JsonParser.parseString(json).getAsJsonObject());
    }

    /** Throws IllegalArgumentException, or a Gson exception for a wrongly typed field. */
    public static WorkbenchRecipe fromJson(JsonObject object) {
        // The stored compact JSON is what is sent to clients, and it takes part in record
        // equality.
        String json = object.toString();
        // The menu payload writes the JSON with an 8192-character limit.
        if (json.length() > 8192) {
            throw new IllegalArgumentException("recipe JSON exceeds 8192 characters");
        }
        String type = string(object, "result_type", "");
        if (!TYPES.contains(type)) {
            throw new IllegalArgumentException("unknown result_type '" + type + "'");
        }
        ResourceLocation id = resource(object, "result_id");
        // Only ammo may yield more than one item; a firearm or attachment with count 2 is
        // rejected.
        int count = integer(object, "count", 1, 1, type.equals("ammo") ? 64 : 1);
        int ticks = integer(object, "ticks", 100, 1, 32_000);
        // Without a category, the recipe sits on the tab of its result type.
        String category = string(object, "category", type);
        if (!TYPES.contains(category)) {
            throw new IllegalArgumentException("unknown category '" + category + "'");
        }
        // A missing inputs field, a non-array value and an empty array are all rejected.
        if (!object.has("inputs") || !object.get("inputs").isJsonArray() || object.getAsJsonArray("inputs").isEmpty()) {
            throw new IllegalArgumentException("inputs must be a non-empty array");
        }
        List<Input> inputs = new ArrayList<>();
        for (JsonElement element : object.getAsJsonArray("inputs")) {
            JsonObject entry = element.getAsJsonObject();
            Input input = new Input(resource(entry, "id"), integer(entry, "count", 1, 1, 4096));
            // An unknown id resolves to air, whose stack is empty.
            if (!BuiltInRegistries.ITEM.containsKey(input.id()) || input.display().isEmpty()) {
                throw new IllegalArgumentException("unknown input item " + input.id());
            }
            inputs.add(input);
        }
        // Record equality includes the raw JSON, so the same recipe written with its keys in
        // another order counts as a different recipe for WorkbenchRecipes.current.
        return new WorkbenchRecipe(json, type, id, count, ticks, category, List.copyOf(inputs));
    }

    /**
     * A new stack on every call, so callers may change its count. Throws IllegalStateException
     * when the result content is not loaded.
     */
    public ItemStack result() {
        switch (resultType) {
            case "ammo" -> {
                AmmoDefinition definition = AmmoContentRegistry.get(resultId);
                if (definition == null) {
                    throw new IllegalStateException("unknown ammo " + resultId);
                }
                ItemStack stack = new ItemStack(item("ammo"), count);
                GunData.initializeContentItem(stack, resultId, definition.displayName().getString(),
                        definition.modelData());
                return stack;
            }
            case "firearm" -> {
                GunDefinition definition = WeaponContentRegistry.get(resultId);
                if (definition == null) {
                    throw new IllegalStateException("unknown weapon " + resultId);
                }
                // count is always 1 here, as fromJson enforces for non-ammo recipes.
                ItemStack stack = new ItemStack(item(weaponItem(resultId, definition)), count);
                GunData.initialize(stack, resultId, definition);
                return stack;
            }
            default -> {
                CreativeContentIndex.AttachmentEntry entry = attachment(resultId);
                if (entry == null) {
                    throw new IllegalStateException("unknown attachment " + resultId);
                }
                ItemStack stack = new ItemStack(item("attachment"), count);
                GunData.initializeAttachmentItem(stack, entry.contentId(), entry.module());
                return stack;
            }
        }
    }

    /**
     * How many items to take from each of the first 36 inventory slots for the given batches, or
     * null when the materials fall short.
     */
    public int[] allocation(Inventory inventory, int batches) {
        // Zero or negative batches are answered the same as a shortfall.
        if (batches < 1) {
            return null;
        }
        // Guards inventories with fewer than 36 slots.
        int slots = Math.min(MATERIAL_SLOTS, inventory.getContainerSize());
        int[] stock = new int[slots];
        int[] need = new int[inputs.size()];
        boolean[][] matches = new boolean[slots][inputs.size()];
        for (int j = 0; j < need.length; j++) {
            // For example, 2 per batch over 3 batches needs 6.
            need[j] = inputs.get(j).count() * batches;
        }
        for (int i = 0; i < slots; i++) {
            ItemStack stack = inventory.getItem(i);
            // An empty slot contributes 0.
            stock[i] = stack.getCount();
            for (int j = 0; j < need.length; j++) {
                // A slot may match several inputs when two inputs name the same item; the plan
                // decides which input it feeds.
                matches[i][j] = inputs.get(j).matches(stack);
            }
        }
        return MaterialAllocation.plan(stock, need, matches);
    }

    /** The loaded attachment whose global id equals the given id, or null. */
    static CreativeContentIndex.AttachmentEntry attachment(ResourceLocation id) {
        // The first entry with that global id wins, and every call scans the whole index.
        return CreativeContentIndex.current().attachments().stream()
                .filter(entry -> entry.globalId().equals(id.toString()))
                .findFirst()
                .orElse(null);
    }

    /** Same choice as GwoMod.weaponStack: melee, transforming, or the gun's category item. */
    private static String weaponItem(ResourceLocation id, GunDefinition definition) {
        if (WeaponContentRegistry.melee(id) != null) {
            return "melee_weapon";
        }
        if (definition.transformation() != null) {
            return "transforming_gun";
        }
        return CreativeContentIndex.gunCategory(definition.creativeCategory());
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("gwo", path));
    }

    private static String string(JsonObject object, String key, String fallback) {
        // Values are trimmed, so " ammo " is accepted as ammo.
        return object.has(key) ? object.get(key).getAsString().trim() : fallback;
    }

    private static ResourceLocation resource(JsonObject object, String key) {
        String value = string(object, key, "");
        // An empty or blank value is reported as missing without trying to parse it.
        ResourceLocation id = value.isEmpty() ? null : ResourceLocation.tryParse(value);
        if (id == null) {
            throw new IllegalArgumentException("missing or malformed " + key + " '" + value + "'");
        }
        return id;
    }

    private static int integer(JsonObject object, String key, int fallback, int min, int max) {
        int value = object.has(key) ? object.get(key).getAsInt() : fallback;
        if (value < min || value > max) {
            throw new IllegalArgumentException(key + " " + value + " is outside " + min + ".." + max);
        }
        return value;
    }
}
