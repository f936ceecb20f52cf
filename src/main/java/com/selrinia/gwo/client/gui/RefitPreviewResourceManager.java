/*
 * Spreads preview asset loading over ticks so a refit page does not load every model and texture
 * at once. prepare replaces all pending work. The gun model and the current page's modules go into
 * one model queue, and the next page's modules go into a second. Each tick then loads at most one
 * model, taking the current page first, and up to two textures. Queued and warmed sets stop any
 * asset from being queued twice, and failed model locations are kept for failedModel. prepare and
 * tick do nothing after close.
 */
package com.selrinia.gwo.client.gui;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

final class RefitPreviewResourceManager implements AutoCloseable {
    /**
     * Per-tick budgets and queue caps. Once a cap is reached, further entries are dropped rather
     * than waiting.
     */
    static final int MODELS_PER_FRAME = 1;
    static final int TEXTURES_PER_FRAME = 2;
    static final int MAX_QUEUED_MODELS = 24;
    static final int MAX_QUEUED_TEXTURES = 64;

    @FunctionalInterface
    interface ModelLoader {
        boolean load(ResourceLocation location, boolean gunModel);
    }

    @FunctionalInterface
    interface TextureLoader {
        boolean load(ResourceLocation location);
    }

    private final ArrayDeque<ModelTask> currentModels = new ArrayDeque<>();
    private final ArrayDeque<ModelTask> nextModels = new ArrayDeque<>();
    private final ArrayDeque<ResourceLocation> textures = new ArrayDeque<>();
    /**
     * The queued sets mirror what is waiting in the deques. The warmed sets hold successful loads
     * and survive prepare, so finished assets are never queued again.
     */
    private final Set<ModelTask> queuedModels = new HashSet<>();
    private final Set<ModelTask> warmedModels = new HashSet<>();
    private final Set<ResourceLocation> queuedTextures = new HashSet<>();
    private final Set<ResourceLocation> warmedTextures = new HashSet<>();
    /**
     * Stored by location alone, for gun and module models alike. An entry stays until close, even
     * if a later retry succeeds.
     */
    private final Set<ResourceLocation> failedModels = new HashSet<>();
    private final ModelLoader modelLoader;
    private final TextureLoader textureLoader;
    private boolean closed;

    RefitPreviewResourceManager() {
        // A model counts as loaded only when the cache returns a non-empty model, and gun models
        // go through getGun. A texture counts once the texture manager has been asked for it, and
        // it fails only when there is no client instance.
        this((location, gun) -> {
            GltfModelCache.BakedGltfModel model = gun ? GltfModelCache.getGun(location) : GltfModelCache.get(location);
            return model != null && !model.isEmpty();
        }, location -> {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft == null) {
                return false;
            }
            minecraft.getTextureManager().getTexture(location);
            return true;
        });
    }

    RefitPreviewResourceManager(ModelLoader modelLoader, TextureLoader textureLoader) {
        this.modelLoader = modelLoader;
        this.textureLoader = textureLoader;
    }

    void prepare(ResourceLocation gunModel, List<GunDefinition.ModuleDefinition> currentPage,
                 List<GunDefinition.ModuleDefinition> nextPage) {
        if (closed) {
            return;
        }
        // The previous page's pending work is dropped so the newest page takes priority, while the
        // warmed and failed sets are kept.
        clearPending();
        // The gun model goes first into the current-page queue, so it loads on the first tick
        // after prepare.
        enqueueModel(new ModelTask(gunModel, true), currentModels);
        enqueueModules(currentPage, currentModels);
        enqueueModules(nextPage, nextModels);
    }

    void tick() {
        if (closed) {
            return;
        }
        for (int i = 0; i < MODELS_PER_FRAME; i++) {
            ModelTask task = pollModel();
            if (task == null) {
                break;
            }
            // The task leaves the queued set before loading. A failed load is not warmed either,
            // so a later prepare can queue it again.
            queuedModels.remove(task);
            if (modelLoader.load(task.location(), task.gunModel())) {
                warmedModels.add(task);
            } else {
                failedModels.add(task.location());
            }
        }
        for (int i = 0; i < TEXTURES_PER_FRAME; i++) {
            ResourceLocation texture = textures.pollFirst();
            if (texture == null) {
                break;
            }
            queuedTextures.remove(texture);
            // Textures that fail to load are neither warmed nor recorded, so a later prepare
            // queues them again.
            if (textureLoader.load(texture)) {
                warmedTextures.add(texture);
            }
        }
    }

    boolean failedModel(ResourceLocation location) {
        return location != null && failedModels.contains(location);
    }

    int queuedModelCount() {
        return currentModels.size() + nextModels.size();
    }

    int queuedTextureCount() {
        return textures.size();
    }

    private void enqueueModules(List<GunDefinition.ModuleDefinition> modules, ArrayDeque<ModelTask> models) {
        if (modules == null) {
            return;
        }
        for (GunDefinition.ModuleDefinition module : modules) {
            if (module == null) {
                continue;
            }
            enqueueModel(new ModelTask(module.model(), false), models);
            enqueueTexture(module.iconTexture());
            enqueueTexture(module.texture());
            enqueueTexture(module.normal());
            enqueueTexture(module.specular());
            enqueueTexture(module.emissive());
        }
    }

    private void enqueueModel(ModelTask task, ArrayDeque<ModelTask> models) {
        // The cap counts tasks still waiting, so with 24 queued the 25th is dropped. Because
        // prepare clears pending work first, the gun model always fits.
        if (task.location() == null || queuedModels.size() >= MAX_QUEUED_MODELS
                || queuedModels.contains(task) || warmedModels.contains(task)) {
            return;
        }
        queuedModels.add(task);
        models.addLast(task);
    }

    private void enqueueTexture(ResourceLocation location) {
        if (location == null || queuedTextures.size() >= MAX_QUEUED_TEXTURES
                || queuedTextures.contains(location) || warmedTextures.contains(location)) {
            return;
        }
        queuedTextures.add(location);
        textures.addLast(location);
    }

    private ModelTask pollModel() {
        // The next page's models wait until the current page's queue is empty.
        ModelTask current = currentModels.pollFirst();
        return current != null ? current : nextModels.pollFirst();
    }

    private void clearPending() {
        currentModels.clear();
        nextModels.clear();
        textures.clear();
        queuedModels.clear();
        queuedTextures.clear();
    }

    @Override
    public void close() {
        closed = true;
        // Unlike prepare, close also forgets the warmed and failed assets.
        clearPending();
        warmedModels.clear();
        warmedTextures.clear();
        failedModels.clear();
    }

    record ModelTask(ResourceLocation location, boolean gunModel) {
    }
}
