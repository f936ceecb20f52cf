/*
 * Stores and reads a gun's or attachment's state in the item stack's custom data component: its
 * content id, ammo and chamber flags, fire mode, firing intervals, and a module tree with per-node
 * states and computed properties. Writers go through CustomData.update, which edits a copy of the
 * tag and sets it back on the stack, while readers use data(), which returns the live tag. Module
 * edits run in a fixed order: the module list is repaired, properties are recalculated from it,
 * the derived capacity is clamped into the ammo fields, node states are rebuilt from module
 * definitions, and the root node's state is copied to the top level of gwo_states. Edits to
 * modules, properties, states or ammo call notifyChanged, which sets a changed flag and advances
 * gwo_modify_id, while the applyAuthoritative methods write server values without advancing it.
 */
package com.selrinia.gwo.item;

import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.CreativeContentIndex;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.modular.GunProperties;
import com.selrinia.gwo.modular.GunPropertyRevision;
import com.selrinia.gwo.modular.ModuleTree;
import com.selrinia.gwo.modular.ModuleTreeEditor;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

public final class GunData {
    /**
     * Per-thread record used by repairModuleData(ItemStack): when matches reports the same stack,
     * definition, root node id and module list as last time, the repair pass is skipped; being
     * thread-local, no thread sees another thread's record.
     */
    private static final ThreadLocal<ModuleRepairCache> MODULE_REPAIRS = ThreadLocal.withInitial(ModuleRepairCache::new);
    private static final String CONTENT_ID = "ContentId";
    private static final String MODULE_ID = "ModuleId";
    private static final String ATTACHMENT_ID = "AttachmentId";
    private static final String AMMO = "Ammo";
    private static final String CAPACITY = "Capacity";
    private static final String MODE = "FireMode";
    private static final String AUTO_INTERVAL = "AutoInterval";
    private static final String AUTO_INTERVAL_MS = "AutoIntervalMs";
    private static final String LASER_ENABLED = "LaserEnabled";
    private static final String TACTICAL_STANCE_ENABLED = "TacticalStanceEnabled";
    private static final String LOADED_AMMO_ID = "LoadedAmmoId";
    private static final String SELECTED_AMMO_ID = "SelectedAmmoId";
    private static final String CHAMBER_LOADED = "ChamberLoaded";
    private static final String CYCLE_REQUIRED = "CycleRequired";
    private static final String CYCLE_READY_AT_MS = "CycleReadyAtMs";

    private GunData() {
    }

    /**
     * Builds a fresh gun stack: empty magazine, empty chamber, no pending bolt cycle, the first
     * listed fire mode, and the default ammo as both loaded and selected type when the definition
     * names one. ensureModuleData runs last inside the same update because it clamps and mirrors
     * the AMMO and CAPACITY values written just before it. The definition's fire mode list must
     * not be empty, since getFirst is used here and again in ensureModuleData.
     */
    public static void initialize(ItemStack stack, ResourceLocation id, GunDefinition definition) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(CONTENT_ID, id.toString());
            tag.putInt(AMMO, 0);
            tag.putInt(CAPACITY, definition.magazineSize());
            tag.putInt(MODE, definition.fireModes().getFirst().ordinal());
            tag.putInt(AUTO_INTERVAL, definition.automaticIntervalTicks());
            tag.putInt(AUTO_INTERVAL_MS, definition.automaticIntervalMs());
            tag.putBoolean(CHAMBER_LOADED, false);
            tag.putBoolean(CYCLE_REQUIRED, false);
            tag.putLong(CYCLE_READY_AT_MS, 0L);
            ResourceLocation defaultAmmo = definition.ammoSettings().defaultAmmo();
            if (defaultAmmo != null) {
                tag.putString(LOADED_AMMO_ID, defaultAmmo.toString());
                tag.putString(SELECTED_AMMO_ID, defaultAmmo.toString());
            }
            ensureModuleData(tag, id, definition);
        });
        // Name and model data are separate components, so they are set after the custom data
        // update completes.
        stack.set(DataComponents.CUSTOM_NAME, localizedName(id, definition.displayName().getString()));
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(definition.modelData()));
    }

    /**
     * Used for plain content items: only the content id goes into custom data, with no ammo, mode
     * or module fields.
     */
    public static void initializeContentItem(ItemStack stack, ResourceLocation id, String displayName, int modelData) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(CONTENT_ID, id.toString()));
        stack.set(DataComponents.CUSTOM_NAME, localizedName(id, displayName));
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(modelData));
    }

    /**
     * The stack keeps the owning gun's content id plus the module id and the precomputed global
     * attachment id, so attachmentId can answer without a registry lookup. No model data is set
     * here.
     */
    public static void initializeAttachmentItem(ItemStack stack, ResourceLocation id, GunDefinition.ModuleDefinition module) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(CONTENT_ID, id.toString());
            tag.putString(MODULE_ID, module.id());
            tag.putString(ATTACHMENT_ID, CreativeContentIndex.globalAttachmentId(id, module));
        });
        // tryParse can return null for a global id that is not a valid resource location;
        // localizedName then falls back to a plain literal name.
        ResourceLocation attachmentId = ResourceLocation.tryParse(CreativeContentIndex.globalAttachmentId(id, module));
        stack.set(DataComponents.CUSTOM_NAME, localizedName(attachmentId, module.displayName()));
    }

    /**
     * Replaces a literal custom name with the translatable one when it still equals
     * the definition's display name. Customized names are never overwritten; the
     * stored id data decides whether the stack is an attachment, a gun or ammo.
     */
    public static void migrateLocalizedName(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        Component current = stack.get(DataComponents.CUSTOM_NAME);
        if (current == null) {
            return;
        }
        ResourceLocation id = contentId(stack);
        if (id == null) {
            return;
        }
        // A non-blank module id marks an attachment stack, so the gun and ammo lookups below are
        // never reached for it, even when the name does not match.
        String moduleId = moduleId(stack);
        if (!moduleId.isBlank()) {
            GunDefinition gun = WeaponContentRegistry.get(id);
            GunDefinition.ModuleDefinition module = gun == null || gun.moduleTree() == null
                    ? null
                    : gun.moduleTree().modules().get(moduleId);
            // Only a name that still equals the module's literal display name is replaced, so a
            // renamed attachment keeps its name.
            if (module != null && current.equals(Component.literal(module.displayName()))) {
                ResourceLocation attachmentId = ResourceLocation.tryParse(CreativeContentIndex.globalAttachmentId(id, module));
                stack.set(DataComponents.CUSTOM_NAME, localizedName(attachmentId, module.displayName()));
            }
            return;
        }
        GunDefinition gun = WeaponContentRegistry.get(id);
        if (gun != null) {
            // Guns compare against the definition's display name component as it is, not against a
            // literal built from its string as the other two branches do.
            if (current.equals(gun.displayName())) {
                stack.set(DataComponents.CUSTOM_NAME, localizedName(id, gun.displayName().getString()));
            }
            return;
        }
        AmmoDefinition ammo = AmmoContentRegistry.get(id);
        if (ammo != null && current.equals(Component.literal(ammo.displayName().getString()))) {
            stack.set(DataComponents.CUSTOM_NAME, localizedName(id, ammo.displayName().getString()));
        }
    }

    /**
     * Returns null both when no id is stored and when the stored string does not parse.
     */
    public static ResourceLocation contentId(ItemStack stack) {
        String value = data(stack).getString(CONTENT_ID);
        return value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    /**
     * Empty string when the stack carries no module id, which is how gun stacks are told apart
     * from attachment stacks.
     */
    public static String moduleId(ItemStack stack) {
        return data(stack).getString(MODULE_ID);
    }

    /**
     * The stored attachment id wins. Otherwise the id is rebuilt from the content id and module id
     * through the weapon registry, and the result is an empty string when the gun or module is
     * unknown.
     */
    public static String attachmentId(ItemStack stack) {
        CompoundTag tag = data(stack);
        String configured = tag.getString(ATTACHMENT_ID);
        if (!configured.isBlank()) {
            return configured;
        }
        ResourceLocation contentId = contentId(stack);
        String moduleId = tag.getString(MODULE_ID);
        GunDefinition definition = contentId == null ? null : WeaponContentRegistry.get(contentId);
        GunDefinition.ModuleDefinition module = definition == null || definition.moduleTree() == null
                ? null
                : definition.moduleTree().modules().get(moduleId);
        return module == null ? "" : CreativeContentIndex.globalAttachmentId(contentId, module);
    }

    /**
     * When the stack yields an attachment id, the two global ids are compared ignoring case. Only
     * when none can be found does it fall back to an exact match of both content id and module id.
     */
    public static boolean matchesAttachment(ItemStack stack, ResourceLocation targetContentId,
                                            GunDefinition.ModuleDefinition targetModule) {
        if (stack == null || stack.isEmpty() || targetModule == null) {
            return false;
        }
        String targetAttachmentId = CreativeContentIndex.globalAttachmentId(targetContentId, targetModule);
        String stackAttachmentId = attachmentId(stack);
        if (!stackAttachmentId.isBlank()) {
            return targetAttachmentId.equalsIgnoreCase(stackAttachmentId);
        }
        return targetContentId != null
                && targetContentId.equals(contentId(stack))
                && targetModule.id().equals(moduleId(stack));
    }

    /**
     * A null id never matches, even for a stack with no content id.
     */
    public static boolean matchesContent(ItemStack stack, ResourceLocation id) {
        return id != null && id.equals(contentId(stack));
    }

    /**
     * Null when no ammo type is stored or the string does not parse; the same holds for
     * selectedAmmoType.
     */
    public static ResourceLocation loadedAmmoType(ItemStack stack) {
        String value = data(stack).getString(LOADED_AMMO_ID);
        return value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    public static ResourceLocation selectedAmmoType(ItemStack stack) {
        String value = data(stack).getString(SELECTED_AMMO_ID);
        return value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    /**
     * Loading a type also makes it the selected type, while setSelectedAmmoType changes only the
     * selection. Neither advances the modify id.
     */
    public static void setLoadedAmmoType(ItemStack stack, ResourceLocation ammoId) {
        if (stack == null || stack.isEmpty() || ammoId == null) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(LOADED_AMMO_ID, ammoId.toString());
            tag.putString(SELECTED_AMMO_ID, ammoId.toString());
        });
    }

    public static void setSelectedAmmoType(ItemStack stack, ResourceLocation ammoId) {
        if (stack == null || stack.isEmpty() || ammoId == null) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putString(SELECTED_AMMO_ID, ammoId.toString()));
    }

    /**
     * Capacity is read from the top-level field, but first the stored properties are checked
     * against the current definition. When they are stale they are recalculated, which also
     * rewrites CAPACITY through applyDerivedProperties. The tag is fetched again because the
     * update sets a new tag on the stack and the old reference still holds the previous values.
     * The result is at least 1 even when nothing is stored.
     */
    public static int capacity(ItemStack stack) {
        CompoundTag tag = data(stack);
        CompoundTag properties = tag.getCompound("gwo_properties");
        if (propertiesStale(stack, properties)) {
            recalculateProperties(stack, WeaponContentRegistry.get(contentId(stack)));
            tag = data(stack);
        }
        return Math.max(1, tag.getInt(CAPACITY));
    }

    public static int ammo(ItemStack stack) {
        // Stored ammo is clamped into range on read: 40 stored with a capacity of 30 reads as 30,
        // and a negative value reads as 0.
        return Math.clamp(data(stack).getInt(AMMO), 0, capacity(stack));
    }

    public static void setAmmo(ItemStack stack, int ammo) {
        // Capacity is read before the update so that any stale-property recalculation has finished
        // and is not overwritten by this update's copy of the tag.
        int safeCapacity = capacity(stack);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // When no chamber flag has been written yet, the chamber counts as loaded whenever the
            // stored ammo was above zero.
            boolean chamberWasLoaded = tag.contains(CHAMBER_LOADED, 1)
                    ? tag.getBoolean(CHAMBER_LOADED)
                    : tag.getInt(AMMO) > 0;
            // Example: with capacity 8, setAmmo(12) stores 8 and keeps the chamber state, while
            // setAmmo(0) stores 0, clears the chamber, and cancels any pending bolt cycle and its
            // ready time.
            int safeAmmo = Math.clamp(ammo, 0, safeCapacity);
            tag.putInt(AMMO, safeAmmo);
            tag.putBoolean(CHAMBER_LOADED, chamberWasLoaded && safeAmmo > 0);
            if (safeAmmo <= 0) {
                tag.putBoolean(CYCLE_REQUIRED, false);
                tag.putLong(CYCLE_READY_AT_MS, 0L);
            }
            // Mirrors the new ammo into gwo_states and advances the modify id.
            writeAmmoState(tag);
        });
    }

    public static boolean chamberLoaded(ItemStack stack) {
        CompoundTag tag = data(stack);
        // Same fallback as setAmmo: with no stored flag, any ammo above zero counts as a loaded
        // chamber.
        return tag.contains(CHAMBER_LOADED, 1) ? tag.getBoolean(CHAMBER_LOADED) : ammo(stack) > 0;
    }

    public static boolean cycleRequired(ItemStack stack) {
        return data(stack).getBoolean(CYCLE_REQUIRED);
    }

    /**
     * Chamber and cycling flags are stored as top-level tags, outside {@code gwo_states}.
     */
    public static void setChamberState(ItemStack stack, boolean chamberLoaded, boolean cycleRequired) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // The chamber can only be marked loaded while the stored ammo is above zero; a request
            // to load an empty gun stores false.
            tag.putBoolean(CHAMBER_LOADED, chamberLoaded && tag.getInt(AMMO) > 0);
            tag.putBoolean(CYCLE_REQUIRED, cycleRequired);
            // Clearing the cycle requirement also drops its ready time, so a later cycle does not
            // start from an old deadline.
            if (!cycleRequired) {
                tag.putLong(CYCLE_READY_AT_MS, 0L);
            }
            writeAmmoState(tag);
        });
    }

    public static long cycleReadyAtMs(ItemStack stack) {
        // A missing or negative stored value reads as 0.
        return Math.max(0L, data(stack).getLong(CYCLE_READY_AT_MS));
    }

    public static void setCycleReadyAtMs(ItemStack stack, long readyAtMs) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        // Negative times are stored as 0. This write does not advance the modify id.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong(CYCLE_READY_AT_MS, Math.max(0L, readyAtMs)));
    }

    /**
     * Rounds held outside the chamber. Example: 6 rounds with a loaded chamber gives 5, and 0
     * rounds gives 0 rather than -1.
     */
    public static int tubeAmmo(ItemStack stack) {
        return Math.max(0, ammo(stack) - (chamberLoaded(stack) ? 1 : 0));
    }

    public static FireMode mode(ItemStack stack) {
        // The stored ordinal is clamped, so a value past the end of FireMode selects the last mode
        // and a negative one selects the first.
        int id = Math.clamp(data(stack).getInt(MODE), 0, FireMode.values().length - 1);
        return FireMode.values()[id];
    }

    public static long transformationReadyAtMs(ItemStack stack) {
        // 0 when the stack has never been transformed.
        return data(stack).getLong("gwo_transform_ready_at");
    }

    /**
     * The old definition and id are read before the custom data changes, because the update
     * replaces the content id. The name is switched to the target's name only if it still equals
     * the old gun's default name, either in its literal or its translatable form. The model data
     * is always switched.
     */
    public static void applyTransformation(ItemStack stack, ResourceLocation targetId, GunDefinition target,
                                           long readyAtMs) {
        GunDefinition old = WeaponContentRegistry.get(contentId(stack));
        ResourceLocation oldId = contentId(stack);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> applyTransformationData(tag, targetId, target, readyAtMs));
        Component currentName = stack.get(DataComponents.CUSTOM_NAME);
        if (old != null && (old.displayName().equals(currentName) || localizedName(oldId, old.displayName().getString()).equals(currentName))) {
            stack.set(DataComponents.CUSTOM_NAME, localizedName(targetId, target.displayName().getString()));
        }
        stack.set(DataComponents.CUSTOM_MODEL_DATA, new CustomModelData(target.modelData()));
    }

    /**
     * Builds a translatable item name keyed by the content id, falling back to the
     * given literal text.
     */
    private static Component localizedName(ResourceLocation id, String fallback) {
        if (id == null) {
            return Component.literal(fallback);
        }
        return Component.translatableWithFallback("item." + id.getNamespace() + "." + id.getPath(), fallback);
    }

    /**
     * Package-private so the transformation can be applied to a bare tag. The installed modules
     * are kept and re-evaluated against the target definition. The fire mode resets to the
     * target's first mode, because the old ordinal may not be offered by the new gun.
     */
    static void applyTransformationData(CompoundTag tag, ResourceLocation targetId, GunDefinition target, long readyAtMs) {
        tag.putString(CONTENT_ID, targetId.toString());
        tag.putLong("gwo_transform_ready_at", readyAtMs);
        tag.putInt(MODE, target.fireModes().getFirst().ordinal());
        CompoundTag properties = GunProperties.recalculate(target, tag.getList("gwo_modules", 10));
        tag.put("gwo_properties", properties);
        applyDerivedProperties(tag, properties);
        refreshModuleStates(tag, target);
        notifyChanged(tag);
    }

    /**
     * Steps to the next mode in the definition's list and wraps around. Example: with three modes
     * and the current one at index 2, (2 + 1) % 3 selects index 0. A current mode that is not in
     * the list gives indexOf -1 and so selects the first mode. The list must not be empty.
     */
    public static FireMode cycleMode(ItemStack stack, GunDefinition definition) {
        List<FireMode> modes = definition.fireModes();
        int current = modes.indexOf(mode(stack));
        FireMode next = modes.get((current + 1) % modes.size());
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt(MODE, next.ordinal());
            // The lower-case mode name is also written into gwo_states so state consumers see the
            // mode without reading the ordinal.
            states(tag).putString("fire_mode", next.name().toLowerCase(java.util.Locale.ROOT));
            notifyChanged(tag);
        });
        return next;
    }

    public static boolean laserEnabled(ItemStack stack) {
        CompoundTag tag = data(stack);
        // Lasers default to on; only an explicit false stored on the stack disables them.
        return !tag.contains(LASER_ENABLED, 1) || tag.getBoolean(LASER_ENABLED);
    }

    public static void setLaserEnabled(ItemStack stack, boolean enabled) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putBoolean(LASER_ENABLED, enabled));
    }

    public static boolean tacticalStanceEnabled(ItemStack stack) {
        // False for a null or empty stack and for a stack that never stored the flag.
        return stack != null && !stack.isEmpty() && data(stack).getBoolean(TACTICAL_STANCE_ENABLED);
    }

    public static void setTacticalStanceEnabled(ItemStack stack, boolean enabled) {
        writeTacticalStance(stack, enabled, true);
    }

    /**
     * Applies a server-authoritative stance switch without advancing the modifyId.
     */
    public static void applyAuthoritativeTacticalStance(ItemStack stack, boolean enabled) {
        writeTacticalStance(stack, enabled, false);
    }

    /**
     * Writes the stance flag in three places: the top-level field, the top level of gwo_states,
     * and the root node's state compound when a root node id is stored. Only the changed flag
     * decides whether notifyChanged runs.
     */
    private static void writeTacticalStance(ItemStack stack, boolean enabled, boolean changed) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putBoolean(TACTICAL_STANCE_ENABLED, enabled);
            CompoundTag stateData = states(tag);
            stateData.putBoolean("tactical_stance", enabled);
            String rootNodeId = tag.getString("gwo_root_node_id");
            if (!rootNodeId.isBlank()) {
                // A root node compound that does not exist yet is created here, so the stance is
                // recorded even before module states were built.
                CompoundTag root = stateData.contains(rootNodeId, 10)
                        ? stateData.getCompound(rootNodeId)
                        : new CompoundTag();
                root.putBoolean("tactical_stance", enabled);
                stateData.put(rootNodeId, root);
            }
            if (changed) {
                notifyChanged(tag);
            }
        });
    }

    public static int automaticInterval(ItemStack stack) {
        // Interval in ticks, at least 1.
        return Math.max(1, data(stack).getInt(AUTO_INTERVAL));
    }

    /**
     * Lookup order: a positive stored millisecond value, then the definition's value, then the
     * tick interval converted at 50 ms per tick. Example: a stored AUTO_INTERVAL of 3 ticks with
     * no stored milliseconds and no definition gives 150 ms.
     */
    public static int automaticIntervalMs(ItemStack stack, GunDefinition definition) {
        int value = data(stack).getInt(AUTO_INTERVAL_MS);
        if (value > 0) {
            return value;
        }
        if (definition != null) {
            return definition.automaticIntervalMs();
        }
        return Math.max(1, automaticInterval(stack)) * 50;
    }

    private static CompoundTag data(ItemStack stack) {
        // getUnsafe hands out the component's own tag without copying it, so values read here must
        // not be modified; the public accessors return copies where they expose whole tags.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
    }

    public static CompoundTag copyData(ItemStack stack) {
        return data(stack).copy();
    }

    /**
     * Replaces the local custom data with a copy of the server's snapshot.
     */
    public static void fullSyncFromServer(ItemStack stack, CompoundTag data) {
        // The incoming tag is copied so later edits to the caller's tag do not reach the stack.
        CustomData.set(DataComponents.CUSTOM_DATA, stack, data.copy());
    }

    /**
     * Fills the missing ammo types from the stack's current values and delegates to the next
     * overload, which in turn keeps the current chamber and cycle flags.
     */
    public static void applyAuthoritativeState(ItemStack stack, int ammo, int capacity, int modeOrdinal, int modifyId) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        applyAuthoritativeState(stack, ammo, capacity, modeOrdinal, modifyId,
                loadedAmmoType(stack), selectedAmmoType(stack));
    }

    public static void applyAuthoritativeState(ItemStack stack, int ammo, int capacity, int modeOrdinal,
                                               int modifyId, ResourceLocation loadedAmmoId,
                                               ResourceLocation selectedAmmoId) {
        applyAuthoritativeState(stack, ammo, capacity, modeOrdinal, modifyId, loadedAmmoId, selectedAmmoId,
                chamberLoaded(stack), cycleRequired(stack));
    }

    /**
     * Applies the server's full authoritative ammunition state, including the chamber
     * flag and the bolt-cycle flag.
     */
    public static void applyAuthoritativeState(ItemStack stack, int ammo, int capacity, int modeOrdinal,
                                               int modifyId, ResourceLocation loadedAmmoId,
                                               ResourceLocation selectedAmmoId, boolean chamberLoaded,
                                               boolean cycleRequired) {
        // Negative ammo or a capacity below 1 rejects the whole update, leaving the stack
        // untouched.
        if (stack == null || stack.isEmpty() || ammo < 0 || capacity < 1) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            int safeCapacity = Math.max(1, capacity);
            int safeAmmo = Math.clamp(ammo, 0, safeCapacity);
            int safeMode = Math.clamp(modeOrdinal, 0, FireMode.values().length - 1);
            tag.putInt(CAPACITY, safeCapacity);
            tag.putInt(AMMO, safeAmmo);
            tag.putInt(MODE, safeMode);
            // The server's modify id is stored directly, at least 0, and notifyChanged is not
            // called, so the local counter matches the server's and is not bumped past it.
            tag.putInt("gwo_modify_id", Math.max(0, modifyId));
            // A null ammo id removes the stored field instead of keeping the old one.
            putOptionalResourceLocation(tag, LOADED_AMMO_ID, loadedAmmoId);
            putOptionalResourceLocation(tag, SELECTED_AMMO_ID, selectedAmmoId);
            tag.putBoolean(CHAMBER_LOADED, chamberLoaded && safeAmmo > 0);
            tag.putBoolean(CYCLE_REQUIRED, cycleRequired);
            if (!cycleRequired) {
                tag.putLong(CYCLE_READY_AT_MS, 0L);
            }
            CompoundTag states = states(tag);
            String rootNodeId = tag.getString("gwo_root_node_id");
            // The root node's compound is reused when present and created otherwise. It is only
            // put back when a root node id exists, while the top-level copies below are always
            // written.
            CompoundTag root = !rootNodeId.isBlank() && states.contains(rootNodeId, 10)
                    ? states.getCompound(rootNodeId)
                    : new CompoundTag();
            root.putInt("ammo", safeAmmo);
            root.putInt("capacity", safeCapacity);
            root.putString("fire_mode", FireMode.values()[safeMode].name().toLowerCase(java.util.Locale.ROOT));
            if (!rootNodeId.isBlank()) {
                states.put(rootNodeId, root);
            }
            states.putInt("ammo", safeAmmo);
            states.putInt("capacity", safeCapacity);
            states.putString("fire_mode", FireMode.values()[safeMode].name().toLowerCase(java.util.Locale.ROOT));
        });
    }

    /**
     * Null removes the key, so stored ammo types follow the server even when it has none.
     */
    private static void putOptionalResourceLocation(CompoundTag tag, String key, ResourceLocation value) {
        if (value == null) {
            tag.remove(key);
        } else {
            tag.putString(key, value.toString());
        }
    }

    public static long dataDate(ItemStack stack) {
        // Time in epoch milliseconds, set when ensureModuleData builds the module data, or 0 when
        // never set.
        return data(stack).getLong("gwo_module_date");
    }

    public static void setDataDate(ItemStack stack, long date) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong("gwo_module_date", date));
    }

    /**
     * Falls back to the content id string when no root node id is stored, and to an empty string
     * when neither exists.
     */
    public static String rootNodeId(ItemStack stack) {
        CompoundTag tag = data(stack);
        String value = tag.getString("gwo_root_node_id");
        if (!value.isBlank()) {
            return value;
        }
        ResourceLocation id = contentId(stack);
        return id == null ? "" : id.toString();
    }

    public static CompoundTag rootNodeTag(ItemStack stack) {
        return nodeStatesTag(stack, rootNodeId(stack));
    }

    /**
     * Returns a copy of the node's compound when it exists. For a blank or unknown node id it
     * returns a copy of the whole gwo_states compound instead.
     */
    public static CompoundTag nodeStatesTag(ItemStack stack, String nodeId) {
        CompoundTag states = statesTag(stack);
        if (!nodeId.isBlank() && states.contains(nodeId, 10)) {
            return states.getCompound(nodeId).copy();
        }
        return states.copy();
    }

    /**
     * Repairs missing default modules on the stack first, so callers always receive a completed
     * tree. The returned list is a copy.
     */
    public static ListTag modulesTag(ItemStack stack) {
        repairModuleData(stack);
        CompoundTag tag = data(stack);
        return tag.getList("gwo_modules", 10).copy();
    }

    /**
     * Stale only when the gun definition is known and the stored properties either have a schema
     * below 5 or were computed for a different definition revision. An absent properties compound
     * reads as schema 0 and is always stale for a known gun.
     */
    private static boolean propertiesStale(ItemStack stack, CompoundTag properties) {
        GunDefinition definition = WeaponContentRegistry.get(contentId(stack));
        return definition != null
                && (properties.getInt("gwo_property_schema") < 5
                || !properties.getString("gwo_property_content").equals(GunPropertyRevision.of(definition)));
    }

    /**
     * A stale result is recalculated and also written back to the stack. A current result is
     * returned as a copy.
     */
    public static CompoundTag propertiesTag(ItemStack stack) {
        CompoundTag properties = data(stack).getCompound("gwo_properties");
        if (propertiesStale(stack, properties)) {
            return recalculateProperties(stack, WeaponContentRegistry.get(contentId(stack)));
        }
        return properties.copy();
    }

    public static CompoundTag statesTag(ItemStack stack) {
        return data(stack).getCompound("gwo_states").copy();
    }

    public static void setModulesTag(ItemStack stack, ListTag modules) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            // Compared before the write, so an identical list only advances the modify id, while a
            // different one also advances gwo_module_tree_revision.
            boolean modulesChanged = !tag.getList("gwo_modules", 10).equals(modules);
            tag.put("gwo_modules", modules.copy());
            ResourceLocation id = contentId(stack);
            // Without a registered definition, the modules are stored but properties and node
            // states are left as they were.
            GunDefinition definition = id == null ? null : WeaponContentRegistry.get(id);
            if (definition != null) {
                CompoundTag properties = GunProperties.recalculate(definition, modules);
                tag.put("gwo_properties", properties);
                applyDerivedProperties(tag, properties);
                refreshModuleStates(tag, definition);
            }
            if (modulesChanged) {
                notifyModuleTreeChanged(tag);
            } else {
                notifyChanged(tag);
            }
        });
    }

    /**
     * Same as setModulesTag, but the supplied states are installed first, so refreshModuleStates
     * rebuilds on top of them. A null states argument keeps the current states.
     */
    public static void setModulesAndStatesTag(ItemStack stack, ListTag modules, CompoundTag states) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            boolean modulesChanged = !tag.getList("gwo_modules", 10).equals(modules);
            tag.put("gwo_modules", modules.copy());
            if (states != null) {
                tag.put("gwo_states", states.copy());
            }
            ResourceLocation id = contentId(stack);
            GunDefinition definition = id == null ? null : WeaponContentRegistry.get(id);
            if (definition != null) {
                CompoundTag properties = GunProperties.recalculate(definition, modules);
                tag.put("gwo_properties", properties);
                applyDerivedProperties(tag, properties);
                refreshModuleStates(tag, definition);
            }
            if (modulesChanged) {
                notifyModuleTreeChanged(tag);
            } else {
                notifyChanged(tag);
            }
        });
    }

    /**
     * Stores the properties as given; unlike the module setters, it does not apply the derived
     * capacity to the ammo fields.
     */
    public static void setPropertiesTag(ItemStack stack, CompoundTag properties) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.put("gwo_properties", properties.copy());
            notifyChanged(tag);
        });
    }

    public static void setStatesTag(ItemStack stack, CompoundTag states) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.put("gwo_states", states.copy());
            notifyChanged(tag);
        });
    }

    /**
     * Falls back to the root node id, and from there to the content id, when no identity is
     * stored.
     */
    public static String identityId(ItemStack stack) {
        CompoundTag tag = data(stack);
        String value = tag.getString("gwo_identity_id");
        return value.isBlank() ? GunData.rootNodeId(stack) : value;
    }

    /**
     * Gives a preview stack its own random identity, derived from the existing one,
     * and resets its modify id so it is not mistaken for another stack.
     */
    public static void isolatePreviewIdentity(ItemStack stack) {
        // Ensures a root node id is stored first, because the new identity is derived from it when
        // no identity exists yet.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            String rootNodeId = tag.getString("gwo_root_node_id");
            if (rootNodeId.isBlank()) {
                ResourceLocation id = contentId(stack);
                rootNodeId = id == null ? "" : id.toString();
                if (!rootNodeId.isBlank()) {
                    tag.putString("gwo_root_node_id", rootNodeId);
                }
            }
            String baseIdentity = tag.getString("gwo_identity_id");
            if (baseIdentity.isBlank()) {
                baseIdentity = rootNodeId.isBlank() ? "preview" : rootNodeId;
            }
            // Each call appends a new random suffix to the current identity, so a second call
            // builds on the already-suffixed value. The modify id is reset to 0 without
            // notifyChanged.
            tag.putString("gwo_identity_id", baseIdentity + "#preview#" + UUID.randomUUID());
            tag.putInt("gwo_modify_id", 0);
        });
    }

    public static int modifyId(ItemStack stack) {
        return data(stack).getInt("gwo_modify_id");
    }

    public static int moduleTreeRevision(ItemStack stack) {
        // Missing or negative values read as 0.
        return Math.max(0, data(stack).getInt("gwo_module_tree_revision"));
    }

    /**
     * notifyChanged runs after the write and adds one, so setModifyId(7) leaves 8 stored.
     */
    public static void setModifyId(ItemStack stack, int modifyId) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt("gwo_modify_id", modifyId);
            notifyChanged(tag);
        });
    }

    public static void notifyDataChanged(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, GunData::notifyChanged);
    }

    public static void notifyModuleTreeChanged(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return;
        }
        CustomData.update(DataComponents.CUSTOM_DATA, stack, GunData::notifyModuleTreeChanged);
    }

    public static boolean dataChanged(ItemStack stack) {
        // Set true by notifyChanged; no method in this class writes it back to false.
        return data(stack).getBoolean("gwo_data_changed");
    }

    /**
     * Fills in a fresh gun's module data on the tag being built. The root node id is always the
     * content id. The identity, modify id and tree revision are only created when missing. A
     * default module list is built only when none exists, then repaired, after which properties
     * and node states are derived from the final list.
     */
    private static void ensureModuleData(CompoundTag tag, ResourceLocation id, GunDefinition definition) {
        String rootNodeId = id.toString();
        tag.putString("gwo_root_node_id", rootNodeId);
        tag.putLong("gwo_module_date", System.currentTimeMillis());
        if (!tag.contains("gwo_identity_id")) {
            tag.putString("gwo_identity_id", rootNodeId + "#" + UUID.randomUUID());
        }
        if (!tag.contains("gwo_modify_id")) {
            tag.putInt("gwo_modify_id", 0);
        }
        if (!tag.contains("gwo_module_tree_revision", Tag.TAG_INT)) {
            tag.putInt("gwo_module_tree_revision", 0);
        }
        if (!tag.contains("gwo_modules", Tag.TAG_LIST)) {
            ListTag modules = new ListTag();
            // Unit 0 is the gun itself: it uses the content id as both node id and module id, has
            // no parent, and sits in the ROOT slot with type gun.
            modules.add(new ModuleTree.Unit(0, rootNodeId, id.toString(), "", "ROOT", "gun", "", 0.0F, false, new CompoundTag()).toTag());
            // A one-element array serves as the counter because the lambda below cannot reassign a
            // local variable. Modules get orders 1, 2, 3 and so on, in the iteration order of the
            // definition's module map.
            int[] order = {1};
            definition.moduleTree().modules().values().stream()
                    .filter(GunDefinition.ModuleDefinition::defaultInstalled)
                    .forEach(module -> modules.add(new ModuleTree.Unit(order[0]++,
                            rootNodeId + "/" + module.id(), module.id(), rootNodeId,
                            module.slot() == null ? "" : module.slot(),
                            module.type() == null || module.type().isBlank() ? "attachment" : module.type(),
                            module.anchorNode() == null ? "" : module.anchorNode(),
                            0.0F, false, new CompoundTag()).toTag()));
            tag.put("gwo_modules", modules);
            // A newly built tree starts at revision 1.
            tag.putInt("gwo_module_tree_revision", 1);
        }
        // Restore missing default modules before properties and states are computed.
        repairModuleData(tag, definition, rootNodeId);
        CompoundTag properties = GunProperties.recalculate(definition, tag.getList("gwo_modules", 10));
        tag.put("gwo_properties", properties);
        applyDerivedProperties(tag, properties);
        CompoundTag states = states(tag);
        CompoundTag root = states.contains(rootNodeId, 10) ? states.getCompound(rootNodeId) : new CompoundTag();
        root.putString("node_id", rootNodeId);
        root.putString("module_id", id.toString());
        // Existing non-blank references are kept. Otherwise the sight defaults to "__none__" and
        // the ammo source and both arm holds default to the root node.
        root.putString("using_sight", root.getString("using_sight").isBlank() ? "__none__" : root.getString("using_sight"));
        root.putString("using_ammo_source", root.getString("using_ammo_source").isBlank() ? rootNodeId : root.getString("using_ammo_source"));
        root.putString("left_arm_hold", root.getString("left_arm_hold").isBlank() ? rootNodeId : root.getString("left_arm_hold"));
        root.putString("right_arm_hold", root.getString("right_arm_hold").isBlank() ? rootNodeId : root.getString("right_arm_hold"));
        // Unlike refreshModuleStates, this resets the fire mode to the first listed mode and
        // clears the stuck flag.
        root.putString("fire_mode", definition.fireModes().getFirst().name().toLowerCase(java.util.Locale.ROOT));
        root.putBoolean("stuck", false);
        // The sight-derived values are dropped so that only a module still marked as a sight can
        // set them again in the loop below.
        root.remove("sight_zoom");
        root.remove("scope_rate");
        root.remove("ads_z_compensation");
        root.remove("reticle_node");
        states.put(rootNodeId, root);
        // The loop includes the root unit itself. Its compound is the same one just stored, and
        // applyModuleStates adds to the root only for modules found in the definition.
        for (Tag moduleTag : tag.getList("gwo_modules", 10)) {
            CompoundTag unit = (CompoundTag) moduleTag;
            String nodeId = unit.getString("node_id");
            CompoundTag node = states.contains(nodeId, 10) ? states.getCompound(nodeId) : new CompoundTag();
            node.putString("node_id", nodeId);
            node.putString("module_id", unit.getString("module_id"));
            applyModuleStates(definition, root, unit, node);
            states.put(nodeId, node);
        }
        // Copies the finished root state to the top of gwo_states, then mirrors ammo and capacity,
        // which also advances the modify id.
        mirrorRootState(tag);
        writeAmmoState(tag);
    }

    /**
     * Stack-level repair, run before module lists are handed out. It stops early for stacks
     * without a known gun or module list, and when the per-thread record shows this exact stack,
     * definition, root id and module list were already checked. Only a tree that actually changes
     * is written back; either way the resulting state is recorded so the next call with the same
     * data can skip the work.
     */
    private static void repairModuleData(ItemStack stack) {
        ResourceLocation id = contentId(stack);
        if (id == null) return;
        GunDefinition definition = WeaponContentRegistry.get(id);
        if (definition == null) return;

        CompoundTag current = data(stack);
        String currentRootNodeId = current.getString("gwo_root_node_id");
        if (currentRootNodeId.isBlank()) {
            currentRootNodeId = id.toString();
        }
        if (!current.contains("gwo_modules", Tag.TAG_LIST)) return;

        ListTag currentModules = current.getList("gwo_modules", 10);
        ModuleRepairCache repairs = MODULE_REPAIRS.get();
        if (repairs.matches(stack, definition, currentRootNodeId, currentModules)) return;

        List<ModuleTree.Unit> before = ModuleTree.read(currentModules);
        List<ModuleTree.Unit> repaired = ModuleTreeEditor.repairDefaultModules(
                before,
                definition.moduleTree().modules(),
                currentRootNodeId
        );
        if (sameModuleTree(before, repaired)) {
            repairs.remember(stack, definition, currentRootNodeId, currentModules);
            return;
        }

        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            String rootNodeId = tag.getString("gwo_root_node_id");
            if (rootNodeId.isBlank()) {
                rootNodeId = id.toString();
                tag.putString("gwo_root_node_id", rootNodeId);
            }
            repairModuleData(tag, definition, rootNodeId);
        });

        // Re-read after the update, because the stack now holds a new tag and the recorded list
        // must be the repaired one.
        CompoundTag updated = data(stack);
        repairs.remember(stack, definition, updated.getString("gwo_root_node_id"),
                updated.getList("gwo_modules", 10));
    }

    /**
     * Tag-level repair: asks ModuleTreeEditor to restore default modules, and on any change
     * carries node states over from the old tree to the new one before storing both. Storing the
     * tree advances its revision and the modify id. A tree that comes back unchanged is left
     * alone, with no counter bumped.
     */
    private static void repairModuleData(CompoundTag tag, GunDefinition definition, String rootNodeId) {
        if (definition == null || rootNodeId == null || rootNodeId.isBlank()
                || !tag.contains("gwo_modules", Tag.TAG_LIST)) {
            return;
        }
        List<ModuleTree.Unit> before = ModuleTree.read(tag.getList("gwo_modules", 10));
        List<ModuleTree.Unit> repaired = ModuleTreeEditor.repairDefaultModules(
                before,
                definition.moduleTree().modules(),
                rootNodeId
        );
        if (sameModuleTree(before, repaired)) {
            return;
        }
        CompoundTag migratedStates = ModuleTreeEditor.migrateStates(states(tag), before, repaired);
        tag.put("gwo_modules", ModuleTree.write(repaired));
        tag.put("gwo_states", migratedStates);
        notifyModuleTreeChanged(tag);
    }

    /**
     * Two trees count as equal only when they have the same length and each position has the same
     * node id, parent id, module id and slot name. Other unit fields are not compared, and the
     * same units in a different order count as different.
     */
    private static boolean sameModuleTree(List<ModuleTree.Unit> left, List<ModuleTree.Unit> right) {
        if (left.size() != right.size()) return false;
        for (int i = 0; i < left.size(); i++) {
            ModuleTree.Unit a = left.get(i);
            ModuleTree.Unit b = right.get(i);
            if (!a.nodeId().equals(b.nodeId())
                    || !a.parentId().equals(b.parentId())
                    || !a.moduleId().equals(b.moduleId())
                    || !a.slotName().equals(b.slotName())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Creates an empty gwo_states on the given tag when it is missing, so it must only be called
     * on a tag that is being edited.
     */
    private static CompoundTag states(CompoundTag tag) {
        if (!tag.contains("gwo_states", 10)) tag.put("gwo_states", new CompoundTag());
        return tag.getCompound("gwo_states");
    }

    /**
     * Copies every state string the module definition declares onto the node. Only a unit in a
     * slot named "sight" (any case) whose module sets use_as_sight or default_sight to true also
     * becomes the root's active sight and supplies zoom, scope rate, ADS compensation and reticle
     * node. When several modules qualify, the last one in list order wins.
     */
    private static void applyModuleStates(GunDefinition definition, CompoundTag root, CompoundTag unit, CompoundTag node) {
        if (definition == null || unit == null || node == null) return;
        String moduleId = unit.getString("module_id");
        GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(moduleId);
        if (module == null) return;
        module.states().forEach(node::putString);
        String slot = unit.getString("slot");
        boolean sight = "sight".equalsIgnoreCase(slot);
        if (!sight || (!booleanState(module, "use_as_sight", false) && !booleanState(module, "default_sight", false))) {
            return;
        }
        String nodeId = unit.getString("node_id");
        if (!nodeId.isBlank()) root.putString("using_sight", nodeId);
        putFloatState(root, module, "sight_zoom");
        putFloatState(root, module, "scope_rate");
        putFloatState(root, module, "ads_z_compensation");
        putStringState(root, module, "reticle_node");
    }

    /**
     * Re-applies the definition's module states to every installed node and resets
     * root references (sight, ammunition source, arm holds) that point at nodes no
     * longer installed.
     */
    private static void refreshModuleStates(CompoundTag tag, GunDefinition definition) {
        if (definition == null) return;
        String rootNodeId = tag.getString("gwo_root_node_id");
        if (rootNodeId.isBlank()) return;
        CompoundTag states = states(tag);
        CompoundTag root = states.contains(rootNodeId, Tag.TAG_COMPOUND)
                ? states.getCompound(rootNodeId) : new CompoundTag();
        root.putString("node_id", rootNodeId);
        root.putString("module_id", tag.getString(CONTENT_ID));
        if (root.getString("using_sight").isBlank()) {
            root.putString("using_sight", "__none__");
        }
        if (root.getString("using_ammo_source").isBlank()) {
            root.putString("using_ammo_source", rootNodeId);
        }
        if (root.getString("left_arm_hold").isBlank()) {
            root.putString("left_arm_hold", rootNodeId);
        }
        if (root.getString("right_arm_hold").isBlank()) {
            root.putString("right_arm_hold", rootNodeId);
        }
        root.remove("sight_zoom");
        root.remove("scope_rate");
        root.remove("ads_z_compensation");
        root.remove("reticle_node");
        states.put(rootNodeId, root);

        // Collects every node id still in the module list, plus the root, so that references to
        // removed nodes can be found once the loop finishes.
        java.util.Set<String> installedNodes = new java.util.HashSet<>();
        installedNodes.add(rootNodeId);
        for (Tag moduleTag : tag.getList("gwo_modules", Tag.TAG_COMPOUND)) {
            CompoundTag unit = (CompoundTag) moduleTag;
            String nodeId = unit.getString("node_id");
            installedNodes.add(nodeId);
            CompoundTag node = states.contains(nodeId, Tag.TAG_COMPOUND)
                    ? states.getCompound(nodeId) : new CompoundTag();
            node.putString("node_id", nodeId);
            node.putString("module_id", unit.getString("module_id"));
            applyModuleStates(definition, root, unit, node);
            states.put(nodeId, node);
        }
        // Example: a using_sight of "gun/scope" becomes "__none__" after the scope is removed, and
        // a left_arm_hold pointing at a removed grip falls back to the root node.
        resetMissingNodeReference(root, "using_sight", "__none__", installedNodes);
        resetMissingNodeReference(root, "using_ammo_source", rootNodeId, installedNodes);
        resetMissingNodeReference(root, "left_arm_hold", rootNodeId, installedNodes);
        resetMissingNodeReference(root, "right_arm_hold", rootNodeId, installedNodes);
        mirrorRootState(tag);
        writeAmmoState(tag);
    }

    /**
     * Blank values and the "__none__" marker are left as they are; only a reference to a node that
     * is not installed is replaced.
     */
    private static void resetMissingNodeReference(CompoundTag root, String key, String fallback,
                                                  java.util.Set<String> installedNodes) {
        String value = root.getString(key);
        if (!value.isBlank() && !"__none__".equals(value) && !installedNodes.contains(value)) {
            root.putString(key, fallback);
        }
    }

    /**
     * A missing or blank value gives the fallback. Any other value is true only when it reads
     * "true", ignoring case.
     */
    private static boolean booleanState(GunDefinition.ModuleDefinition module, String key, boolean fallback) {
        String value = module.states().get(key);
        return value == null || value.isBlank() ? fallback : Boolean.parseBoolean(value);
    }

    private static void putFloatState(CompoundTag target, GunDefinition.ModuleDefinition module, String key) {
        String value = module.states().get(key);
        if (value == null || value.isBlank()) return;
        // A value that does not parse as a float is skipped and leaves the target unchanged.
        try {
            target.putFloat(key, Float.parseFloat(value));
        } catch (NumberFormatException ignored) {
        }
    }

    private static void putStringState(CompoundTag target, GunDefinition.ModuleDefinition module, String key) {
        String value = module.states().get(key);
        if (value == null || value.isBlank()) return;
        target.putString(key, value);
    }

    /**
     * Clamps ammo to the stored capacity, counting capacity as at least 1. Example: AMMO 40 with
     * CAPACITY 30 writes 30 to both the root node and the top level of gwo_states. Every call
     * advances the modify id.
     */
    private static void writeAmmoState(CompoundTag tag) {
        CompoundTag states = states(tag);
        String rootNodeId = tag.getString("gwo_root_node_id");
        CompoundTag root = states.contains(rootNodeId, 10) ? states.getCompound(rootNodeId) : new CompoundTag();
        int ammo = Math.clamp(tag.getInt(AMMO), 0, Math.max(1, tag.getInt(CAPACITY)));
        int capacity = Math.max(1, tag.getInt(CAPACITY));
        root.putInt("ammo", ammo);
        root.putInt("capacity", capacity);
        states.put(rootNodeId, root);
        states.putInt("ammo", ammo);
        states.putInt("capacity", capacity);
        notifyChanged(tag);
    }

    /**
     * Recalculates properties from the repaired module list, stores them and applies the derived
     * capacity, returning the uncopied result to the caller.
     */
    public static CompoundTag recalculateProperties(ItemStack stack, GunDefinition definition) {
        CompoundTag properties = GunProperties.recalculate(definition, modulesTag(stack));
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.put("gwo_properties", properties.copy());
            applyDerivedProperties(tag, properties);
            notifyChanged(tag);
        });
        return properties;
    }

    /**
     * Only a "capacity" property changes the top-level fields. The float is rounded and kept at
     * least 1, so 30.4 becomes 30 and 0.3 becomes 1. Ammo is clamped to the new capacity, and a
     * gun left empty loses its chamber and pending cycle state.
     */
    private static void applyDerivedProperties(CompoundTag tag, CompoundTag properties) {
        if (properties == null || properties.isEmpty()) {
            return;
        }
        if (properties.contains("capacity")) {
            int capacity = Math.max(1, Math.round(properties.getFloat("capacity")));
            tag.putInt(CAPACITY, capacity);
            tag.putInt(AMMO, Math.clamp(tag.getInt(AMMO), 0, capacity));
            if (tag.getInt(AMMO) <= 0) {
                tag.putBoolean(CHAMBER_LOADED, false);
                tag.putBoolean(CYCLE_REQUIRED, false);
                tag.putLong(CYCLE_READY_AT_MS, 0L);
            }
            writeAmmoState(tag);
        }
    }

    /**
     * Each key of the root node's state overwrites the same key at the top of gwo_states.
     * Top-level keys the root does not have are left in place.
     */
    private static void mirrorRootState(CompoundTag tag) {
        CompoundTag states = states(tag);
        String rootNodeId = tag.getString("gwo_root_node_id");
        if (rootNodeId.isBlank() || !states.contains(rootNodeId, 10)) {
            return;
        }
        CompoundTag root = states.getCompound(rootNodeId);
        for (String key : root.getAllKeys()) {
            Tag value = root.get(key);
            if (value != null) {
                states.put(key, value.copy());
            }
        }
    }

    /**
     * Every call raises the change flag and adds one to the modify id. Methods that chain several
     * writers, such as setModulesTag, can therefore advance it more than once in a single update.
     */
    private static void notifyChanged(CompoundTag tag) {
        tag.putBoolean("gwo_data_changed", true);
        tag.putInt("gwo_modify_id", tag.getInt("gwo_modify_id") + 1);
    }

    /**
     * Advances the module tree revision in addition to the regular change counter.
     */
    private static void notifyModuleTreeChanged(CompoundTag tag) {
        // The revision is floored at 0 before incrementing, so a missing or negative value becomes
        // 1.
        tag.putInt("gwo_module_tree_revision", Math.max(0, tag.getInt("gwo_module_tree_revision")) + 1);
        notifyChanged(tag);
    }

}
