package com.selrinia.gwo.workbench;

import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.ExternalContentPacks;
import com.selrinia.gwo.content.WeaponContentRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/**
 * Holds the gunsmith recipes of every content pack, in pack order, and swaps the whole list at
 * once. Registered after the weapon and ammo registries, so it applies after their content.
 */
public final class WorkbenchRecipes extends SimplePreparableReloadListener<List<WorkbenchRecipe>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Always an immutable list. */
    private static volatile List<WorkbenchRecipe> recipes = List.of();

    /** Loaded recipes whose result content is currently loaded. */
    public static List<WorkbenchRecipe> usable() {
        // Filtered on every call, so a recipe hidden at install shows up once its content loads,
        // with no further reload.
        return recipes.stream().filter(WorkbenchRecipes::known).toList();
    }

    /** Whether an equal recipe is still loaded, so a menu opened before a reload goes stale. */
    public static boolean current(WorkbenchRecipe recipe) {
        // Uses record equality, including the raw JSON, so an edited recipe does not count as
        // current.
        return recipes.contains(recipe);
    }

    public static int reload() throws IOException {
        // Unlike prepare, a scan failure propagates to the caller here, and the previous list
        // stays installed because install is never reached.
        List<WorkbenchRecipe> loaded = parse(ExternalContentPacks.scanWorkbenchRecipes());
        install(loaded);
        LOGGER.info("Reloaded {} gwo workbench recipes", loaded.size());
        return loaded.size();
    }

    @Override
    protected List<WorkbenchRecipe> prepare(ResourceManager manager, ProfilerFiller profiler) {
        try {
            // A scan failure is logged and the previous recipes are kept.
            return parse(ExternalContentPacks.scanWorkbenchRecipes());
        } catch (Exception exception) {
            LOGGER.error("Failed to reload gwo workbench recipes", exception);
            // apply then installs the current list again, so it stays unchanged.
            return recipes;
        }
    }

    @Override
    protected void apply(List<WorkbenchRecipe> loaded, ResourceManager manager, ProfilerFiller profiler) {
        install(loaded);
        LOGGER.info("Loaded {} gwo workbench recipes", loaded.size());
    }

    /** Keys name the source as packFile/path; an invalid recipe is logged and skipped. */
    private static List<WorkbenchRecipe> parse(Map<String, JsonObject> files) {
        List<WorkbenchRecipe> loaded = new ArrayList<>();
        // A bad file only drops itself; the other recipes still load.
        files.forEach((source, json) -> {
            try {
                loaded.add(WorkbenchRecipe.fromJson(json));
            } catch (Exception exception) {
                LOGGER.error("Skipping invalid workbench recipe {}: {}", source, exception.getMessage());
            }
        });
        return List.copyOf(loaded);
    }

    /**
     * Recipes whose result is not loaded are kept but stay hidden from the menu until it is.
     */
    private static void install(List<WorkbenchRecipe> loaded) {
        for (WorkbenchRecipe recipe : loaded) {
            if (!known(recipe)) {
                LOGGER.warn("Workbench recipe for unknown {} {} is hidden", recipe.resultType(), recipe.resultId());
            }
        }
        // A single assignment, so readers see either the old list or the new one, never a mix.
        recipes = loaded;
    }

    private static boolean known(WorkbenchRecipe recipe) {
        return switch (recipe.resultType()) {
            case "ammo" -> AmmoContentRegistry.get(recipe.resultId()) != null;
            case "firearm" -> WeaponContentRegistry.get(recipe.resultId()) != null;
            default -> WorkbenchRecipe.attachment(recipe.resultId()) != null;
        };
    }
}
