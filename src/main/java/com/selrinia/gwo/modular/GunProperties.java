/*
 * Builds a gun's calculated property tag. It starts from definition base values, adds the
 * ballistics keys and the schema version, then applies each installed module in tree order. For
 * every unit, the content-defined set, add and multiply modifiers run first, then any registered
 * `IModular` code for that id. The final tag is stamped with `GunPropertyRevision`'s hash of the
 * definition, so a stored tag can be compared against the current content.
 */
package com.selrinia.gwo.modular;

import com.selrinia.gwo.content.GunDefinition;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Immutable runtime property snapshot calculated from a gun definition and its
 * installed modules.  Module modifiers are accumulated on top of the base values
 * taken from the definition.
 */
public record GunProperties(float damage, float standInaccuracy, float moveInaccuracy, float sneakInaccuracy,
                            float lieInaccuracy, float aimInaccuracy, int capacity,
                            float weight, float recoilControl, float stability, float agility,
                            float aimingSpeed, float impulse, float faultRate) {
    /**
     * Written into every recalculated tag together with the version number.
     */
    public static final String PROPERTY_SCHEMA_KEY = "gwo_property_schema";
    public static final int PROPERTY_SCHEMA_VERSION = 5;
    /**
     * This pseudo-key is expanded to all five state keys in `INACCURACY_KEYS` rather than stored
     * itself.
     */
    private static final String INACCURACY_ALL = "inaccuracy_all";
    private static final String[] INACCURACY_KEYS = {
            "inaccuracy_stand", "inaccuracy_move", "inaccuracy_sneak", "inaccuracy_lie", "inaccuracy_aim"
    };

    @FunctionalInterface
    private interface ModifierOperation {
        void apply(PropertyAccumulator accumulator, String key, float value);
    }

    /**
     * Weight, recoil control, stability, agility, aiming speed and impulse start at 1 and fault
     * rate at 0. No modules are applied here; `GunPropertyRevision` also hashes this unmodified
     * tag.
     */
    public static GunProperties fromDefinition(GunDefinition definition) {
        var inaccuracy = definition.inaccuracy();
        return new GunProperties(
                definition.damage(),
                inaccuracy.stand(),
                inaccuracy.move(),
                inaccuracy.sneak(),
                inaccuracy.lie(),
                inaccuracy.aim(),
                definition.magazineSize(),
                1F,
                1F,
                1F,
                1F,
                1F,
                1F,
                0F);
    }

    /**
     * The ballistics keys are written into the base before accumulation, so module modifiers can
     * target them too. Within each unit, content modifiers are applied before the registered
     * module's `modifyProperties`.
     */
    public static CompoundTag recalculate(GunDefinition definition, ListTag modules) {
        CompoundTag base = fromDefinition(definition).toTag();
        var ballistics = definition.ballistics();
        base.putInt(PROPERTY_SCHEMA_KEY, PROPERTY_SCHEMA_VERSION);
        base.putFloat("range", (float) definition.range());
        base.putFloat("muzzle_velocity", ballistics.muzzleVelocity());
        base.putFloat("bullet_gravity", ballistics.gravity());
        base.putFloat("bullet_drag", ballistics.drag());
        base.putFloat("bullet_water_drag", ballistics.waterDrag());
        base.putFloat("bullet_life_seconds", ballistics.lifeSeconds());
        base.putFloat("headshot_multiplier", ballistics.headshotMultiplier());
        base.putFloat("bullet_hitbox_inflation", ballistics.hitboxInflation());
        PropertyAccumulator accumulator = PropertyAccumulator.of(base);
        for (ModuleTree.Unit unit : ModuleTree.read(modules)) {
            applyContentModuleProperties(definition, accumulator, unit);
            // The module id is parsed as a resource location, and only ids found in
            // `ModuleRegister` get the extra code-driven pass.
            ResourceLocation id = ResourceLocation.tryParse(unit.moduleId());
            IModular module = ModuleRegister.get(id);
            if (module != null) module.modifyProperties(accumulator, unit);
        }
        CompoundTag result = accumulator.toTag();
        result.putString(GunPropertyRevision.KEY, GunPropertyRevision.of(definition));
        return result;
    }

    private static void applyContentModuleProperties(GunDefinition definition, PropertyAccumulator accumulator,
                                                     ModuleTree.Unit unit) {
        if (definition == null || unit == null) return;
        GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
        // Modules absent from the definition's tree, or with no or empty property modifiers,
        // contribute nothing here.
        if (module == null || module.properties() == null || (module.properties().empty())) return;
        // All set modifiers of a module run before its add modifiers, which run before its
        // multiply modifiers, whatever order the maps hold.
        applyInaccuracyAllFirst(module.properties().set(), accumulator, GunProperties::applySet);
        applyInaccuracyAllFirst(module.properties().add(), accumulator, GunProperties::applyAdd);
        applyInaccuracyAllFirst(module.properties().multiply(), accumulator, GunProperties::applyMultiply);
    }

    /**
     * The `inaccuracy_all` entry is applied before the specific keys in the same group. A state
     * key such as `inaccuracy_aim` in that group therefore acts after it. Remaining entries follow
     * the map's own iteration order.
     */
    private static void applyInaccuracyAllFirst(Map<String, Float> modifiers, PropertyAccumulator accumulator,
                                                ModifierOperation operation) {
        Float all = modifiers.get(INACCURACY_ALL);
        if (all != null) operation.apply(accumulator, INACCURACY_ALL, all);
        modifiers.forEach((key, value) -> {
            if (!INACCURACY_ALL.equals(key)) operation.apply(accumulator, key, value);
        });
    }

    /**
     * The three operations share one shape: `inaccuracy_all` fans out to each of the five state
     * keys, and every other key is passed through unchanged.
     */
    private static void applySet(PropertyAccumulator accumulator, String key, float value) {
        if (INACCURACY_ALL.equals(key)) {
            for (String stateKey : INACCURACY_KEYS) accumulator.set(stateKey, value);
        } else {
            accumulator.set(key, value);
        }
    }

    private static void applyAdd(PropertyAccumulator accumulator, String key, float value) {
        if (INACCURACY_ALL.equals(key)) {
            for (String stateKey : INACCURACY_KEYS) accumulator.add(stateKey, value);
        } else {
            accumulator.add(key, value);
        }
    }

    private static void applyMultiply(PropertyAccumulator accumulator, String key, float value) {
        if (INACCURACY_ALL.equals(key)) {
            for (String stateKey : INACCURACY_KEYS) accumulator.multiply(stateKey, value);
        } else {
            accumulator.multiply(key, value);
        }
    }

    /**
     * Capacity is stored as a float like every other field. The inaccuracy key names match
     * `INACCURACY_KEYS` and the keys `GunSpreadSystem` reads.
     */
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        tag.putFloat("damage", damage);
        tag.putFloat("inaccuracy_stand", standInaccuracy);
        tag.putFloat("inaccuracy_move", moveInaccuracy);
        tag.putFloat("inaccuracy_sneak", sneakInaccuracy);
        tag.putFloat("inaccuracy_lie", lieInaccuracy);
        tag.putFloat("inaccuracy_aim", aimInaccuracy);
        tag.putFloat("capacity", capacity);
        tag.putFloat("weight", weight);
        tag.putFloat("recoil_control", recoilControl);
        tag.putFloat("stability", stability);
        tag.putFloat("agility", agility);
        tag.putFloat("aiming_speed", aimingSpeed);
        tag.putFloat("impulse", impulse);
        tag.putFloat("fault_rate", faultRate);
        return tag;
    }
}
