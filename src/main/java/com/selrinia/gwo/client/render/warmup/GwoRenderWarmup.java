/*
 * Schedules client-side warmup of glTF guns so their textures, shaders, models, animations, sounds
 * and draw paths are prepared before they are shown. Callers pass a held, inspected or hotbar
 * stack. requestStack turns it into a key, then either reuses a Residency or creates one and fills
 * the shared RenderWarmupQueue with prefixed tasks through buildQueue. tick() must run each frame
 * to drain that queue within a time budget, and tasks set the ready flags that
 * allowFirstPersonRender and allowHudIconRender read. Residencies are charged a fixed size, and
 * the oldest-accessed ones are evicted when the configured budget is exceeded.
 */
package com.selrinia.gwo.client.render.warmup;

import com.mojang.logging.LogUtils;
import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.animation.GunAnimationCache;
import com.selrinia.gwo.client.animation.GunAnimationSetCache;
import com.selrinia.gwo.client.arm.IndependentArmHandlerModel;
import com.selrinia.gwo.client.render.GwoRenderPass;
import com.selrinia.gwo.client.render.fx.FabulousMergeDepthShader;
import com.selrinia.gwo.client.render.fx.IrisGunPostShader;
import com.selrinia.gwo.client.render.fx.MuzzleFlashEnvShader;
import com.selrinia.gwo.client.render.fx.bulletshell.BulletShellDisplay;
import com.selrinia.gwo.client.render.fx.bulletshell.BulletShellModel;
import com.selrinia.gwo.client.render.gpu.BufferedGltfModelRenderer;
import com.selrinia.gwo.client.render.gpu.GltfRenderMaterial;
import com.selrinia.gwo.client.render.gpu.GwoShaders;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.compat.IrisCompat;
import com.selrinia.gwo.config.GwoClientConfig;
import com.selrinia.gwo.content.AmmoContentRegistry;
import com.selrinia.gwo.content.AmmoDefinition;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.content.WeaponContentRegistry;
import com.selrinia.gwo.item.GunData;
import com.selrinia.gwo.modular.GunAmmoResolver;
import com.selrinia.gwo.modular.ModuleTree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.slf4j.Logger;

public final class GwoRenderWarmup {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Fallback per-frame budget of 2 ms, used by frameBudgetNanos when the configured value is
     * zero or negative.
     */
    private static final long DEFAULT_FRAME_BUDGET_NANOS = 2_000_000L;
    /**
     * Base texture for gun and module draws whose definition names no albedo texture.
     */
    private static final ResourceLocation WHITE_TEXTURE = ResourceLocation.withDefaultNamespace("textures/misc/white.png");
    /**
     * Flat 48 MiB charged per residency; memory accounting counts residencies rather than
     * measuring them, so 5 residencies estimate 240 MiB.
     */
    private static final long ESTIMATED_WEAPON_BYTES = 48L * 1024L * 1024L;

    /**
     * Single queue shared by all residencies; each task name starts with its residency's prefix so
     * a whole weapon's tasks can be cancelled or promoted together.
     */
    private static final RenderWarmupQueue QUEUE = new RenderWarmupQueue();
    /**
     * Maps a stack's custom data, definition and settings bits to a residency, letting repeat
     * requests skip the snapshot lookup and key building; it is invalidated wherever a residency
     * is dropped.
     */
    private static final WarmupRequestCache<Residency> REQUESTS = new WarmupRequestCache<>(16);
    /**
     * Keys of failures already logged, so each warning is printed once; clear() leaves this set
     * intact.
     */
    private static final Set<String> WARNED_FAILURES = new LinkedHashSet<>();
    /**
     * Residencies by warmup key. The access-order flag reorders entries on get, but eviction
     * chooses victims by lastAccess, not by this iteration order.
     */
    private static final Map<String, Residency> RESIDENCIES = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Preload futures per texture, kept so a texture's load is started once and then polled across
     * ticks.
     */
    private static final Map<ResourceLocation, CompletableFuture<Void>> TEXTURE_PRELOADS = new LinkedHashMap<>();
    /**
     * Earliest System.nanoTime at which a failed texture may be attempted again.
     */
    private static final Map<ResourceLocation, Long> TEXTURE_RETRY_AT = new LinkedHashMap<>();
    /**
     * Failure count per texture; the third failure is rethrown instead of scheduled for retry.
     */
    private static final Map<ResourceLocation, Integer> TEXTURE_FAILURES = new LinkedHashMap<>();
    /**
     * Key of the held gun, or empty; excluded from eviction on admission and kept pinned by
     * trimResidencies.
     */
    private static String currentKey = "";
    /**
     * Key of the stack passed to requestTarget, or empty; protected from eviction like currentKey.
     */
    private static String targetKey = "";
    /**
     * Prefix and priority read by enqueue; buildQueue sets both before adding any task, and they
     * stay set for the two readiness tasks requestStack adds right after it.
     */
    private static String enqueuePrefix = "";
    private static RenderWarmupQueue.Priority requestPriority = RenderWarmupQueue.Priority.NORMAL;
    /**
     * Ticks still to wait before tick() drains the queue; set only when a new residency is
     * admitted into an empty queue.
     */
    private static int delayTicks;
    /**
     * Counter stamped into lastAccess on every request; a higher value means more recently
     * requested.
     */
    private static long accessSequence;

    private GwoRenderWarmup() {
    }

    /**
     * Registers the held gun as pinned and critical. If the inspected target is the same weapon,
     * targetKey is cleared so only currentKey refers to it.
     */
    public static void requestCurrentGun(ItemStack stack) {
        if (!renderWarmupEnabled() || !GwoClientConfig.WARMUP_CURRENT_GUN.get()) {
            return;
        }
        currentKey = requestStack(stack, RenderWarmupQueue.Priority.CRITICAL, true);
        if (currentKey.equals(targetKey)) {
            targetKey = "";
        }
    }

    /**
     * Returns false only while a glTF gun's residency is not yet fully warmed; empty stacks,
     * non-glTF items and disabled warmup always render. Each call also requests the stack at
     * critical, pinned priority, so a gun first seen here starts warming at once and stays blocked
     * until its final ready task runs.
     */
    public static boolean allowFirstPersonRender(ItemStack stack) {
        if (!renderWarmupEnabled() || !GwoClientConfig.WARMUP_CURRENT_GUN.get()) {
            return true;
        }
        String key = requestStack(stack, RenderWarmupQueue.Priority.CRITICAL, true);
        if (key.isBlank()) {
            return true;
        }
        currentKey = key;
        Residency residency = RESIDENCIES.get(key);
        return residency != null && residency.ready;
    }

    /**
     * Gates the HUD icon on modifyScreenReady instead of ready, so the icon can appear once the
     * modify-screen requirements finish even while lower-priority tasks remain. Unlike first
     * person, it ignores WARMUP_CURRENT_GUN.
     */
    public static boolean allowHudIconRender(ItemStack stack) {
        if (!renderWarmupEnabled()) {
            return true;
        }
        String key = requestStack(stack, RenderWarmupQueue.Priority.CRITICAL, true);
        if (key.isBlank()) {
            return true;
        }
        Residency residency = RESIDENCIES.get(key);
        return residency != null && residency.modifyScreenReady;
    }

    /**
     * Warms the inspected stack at critical, pinned priority and remembers its key so budget
     * eviction skips it.
     */
    public static void requestTarget(ItemStack stack) {
        if (!renderWarmupEnabled()) {
            return;
        }
        targetKey = requestStack(stack, RenderWarmupQueue.Priority.CRITICAL, true);
    }

    public static void clearTarget() {
        targetKey = "";
    }

    /**
     * Keeps the selected slot critical and pinned, then walks the other hotbar slots outward from
     * it. Already-resident guns are touched (NORMAL at distance one, LOW farther out). At most one
     * new gun is admitted per call, and only when the selected gun is ready and no unpinned
     * residency is still warming. Finally pins are recomputed and the residencies trimmed to
     * budget.
     */
    public static void requestHotbar(LocalPlayer player) {
        if (!renderWarmupEnabled() || player == null) {
            return;
        }
        Inventory inventory = player.getInventory();
        int selected = inventory.selected;
        Set<String> hotbarKeys = new LinkedHashSet<>();
        String selectedKey = requestStack(inventory.getItem(selected), RenderWarmupQueue.Priority.CRITICAL, true);
        if (!selectedKey.isBlank()) {
            hotbarKeys.add(selectedKey);
        }
        // A blank selected key counts as ready, so an empty or non-glTF selection does not block
        // hotbar admission.
        boolean currentReady = selectedKey.isBlank() || (RESIDENCIES.get(selectedKey) != null && RESIDENCIES.get(selectedKey).ready);
        // An unfinished unpinned residency means a predictive warmup is still in progress, which
        // holds back admitting another.
        boolean predictiveBusy = RESIDENCIES.values().stream().anyMatch(residency -> !residency.ready && !residency.pinned);
        boolean mayAdmit = GwoClientConfig.WARMUP_HOTBAR_GUNS.get() && currentReady && !predictiveBusy;
        // Distances 1 to 4 in both directions, wrapped mod 9, cover all eight other slots: with
        // slot 0 selected the order is 1, 8, 2, 7, 3, 6, 4, 5.
        for (int distance = 1; distance <= 4; distance++) {
            for (int offset : new int[]{distance, -distance}) {
                ItemStack stack = inventory.getItem(Math.floorMod(selected + offset, 9));
                // keyForStack only computes the key, so a non-resident gun can be checked without
                // being admitted.
                String key = keyForStack(stack);
                if (key.isBlank()) {
                    continue;
                }
                hotbarKeys.add(key);
                Residency existing = RESIDENCIES.get(key);
                if (existing != null) {
                    requestStack(stack, distance == 1 ? RenderWarmupQueue.Priority.NORMAL : RenderWarmupQueue.Priority.LOW, false);
                } else if (mayAdmit) {
                    requestStack(stack, distance == 1 ? RenderWarmupQueue.Priority.NORMAL : RenderWarmupQueue.Priority.LOW, false);
                    // The single admission is spent here, so hotbar warmup grows by one weapon per
                    // call.
                    mayAdmit = false;
                }
            }
        }
        trimResidencies(hotbarKeys);
    }

    /**
     * Computes the same key requestStack would, without touching the request cache or the queue;
     * blank for empty stacks and guns without a glTF model.
     */
    private static String keyForStack(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        ResourceLocation contentId = GunData.contentId(stack);
        GunDefinition definition = contentId == null ? null : WeaponContentRegistry.get(contentId);
        if (definition == null || definition.gltfModel() == null) {
            return "";
        }
        return warmupKey(contentId, ClientModuleTreeCache.get(stack));
    }

    /**
     * Resolves a stack to its warmup key, reusing or creating a Residency. Blank is returned for
     * empty stacks and guns without a glTF model, and every caller treats blank as nothing to wait
     * for. A new residency gets its full task list plus two final tasks that raise
     * modifyScreenReady and ready.
     */
    private static String requestStack(
            ItemStack stack,
            RenderWarmupQueue.Priority priority,
            boolean pinned
    ) {
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        ResourceLocation contentId = GunData.contentId(stack);
        GunDefinition definition = contentId == null ? null : WeaponContentRegistry.get(contentId);
        if (definition == null || definition.gltfModel() == null) {
            return "";
        }
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        int settings = requestSettings();
        // Fast path: identical custom data, definition and settings bits map straight to a
        // residency without rebuilding the module snapshot.
        Residency cached = REQUESTS.get(data, definition, settings);
        if (cached != null) {
            touch(cached, priority, pinned);
            return cached.key;
        }
        ClientModuleTreeCache.Snapshot snapshot = ClientModuleTreeCache.get(stack);
        String key = warmupKey(contentId, snapshot);
        Residency existing = RESIDENCIES.get(key);
        // A residency under this key that holds a different definition object is dropped, along
        // with its queued tasks and request-cache entry, and is rebuilt below.
        if (existing != null
                && existing.definition != definition) {
            QUEUE.cancelPrefix(existing.prefix);
            REQUESTS.invalidate(existing);
            RESIDENCIES.remove(key);
            existing = null;
        }
        if (existing != null) {
            touch(existing, priority, pinned);
            REQUESTS.put(data, definition, settings, existing);
            return key;
        }
        // Only unpinned, predictive requests make room first: with a 256 MiB budget and 5
        // residencies (240 MiB), one more would reach 288 MiB, so the oldest unprotected one is
        // evicted. Pinned requests are admitted even over budget.
        if (!pinned && projectedResidentBytes() + ESTIMATED_WEAPON_BYTES > residencyBudgetBytes()) {
            evictOldestLogicalResidency(protectedResidencyKeys(currentKey, targetKey));
        }
        // Sampled before anything is queued, so the start delay applies only when warmup begins
        // from an idle queue.
        boolean queueWasIdle = QUEUE.pending() == 0;
        // Hex of the key's hash, for example a hash of -1 gives "weapon.ffffffff."; every task of
        // this residency is named with it.
        String prefix = "weapon." + Integer.toUnsignedString(key.hashCode(), 16) + ".";
        Residency residency = new Residency(
                key,
                contentId,
                definition,
                prefix,
                ++accessSequence,
                pinned,
                priority
        );
        RESIDENCIES.put(key, residency);
        REQUESTS.put(data, definition, settings, residency);
        Minecraft.getInstance();
        if (queueWasIdle) {
            delayTicks = startDelayTicks();
        }
        // buildQueue receives a copy of the stack, used to resolve the selected ammunition.
        buildQueue(stack.copy(), definition, snapshot, residency, prefix, priority);
        // Retries until none of the recorded modify-screen task names is still pending in the
        // queue, then marks the residency ready for the HUD icon.
        enqueue(priority, "hud.ready", timedReady(() -> {
            if (QUEUE.pendingAny(residency.modifyScreenRequirements)) {
                return false;
            }
            residency.modifyScreenReady = true;
            return true;
        }));
        // Enqueued last under the same prefix and request priority; when it runs, the residency
        // becomes ready for first-person rendering.
        enqueue(priority, "ready", timed(() -> residency.ready = true));
        return key;
    }

    /**
     * Refreshes recency and can only add pinning, never remove it. Queued tasks are promoted only
     * when the new priority has a smaller ordinal than any requested before; a less urgent request
     * never demotes them.
     */
    private static void touch(
            Residency existing,
            RenderWarmupQueue.Priority priority,
            boolean pinned
    ) {
        existing.lastAccess = ++accessSequence;
        existing.pinned |= pinned;
        if (priority.ordinal() < existing.requestedPriority.ordinal()) {
            QUEUE.promotePrefix(existing.prefix, priority);
            existing.requestedPriority = priority;
        }
    }

    /**
     * Packs the four settings that change the task list into bits: shader pack 1, optional
     * attachments 2, sounds 4, fx 8. For example, optional and fx on without a shader pack gives 2
     * | 8 = 10.
     */
    private static int requestSettings() {
        return (IrisCompat.isShaderPackInUse() ? 1 : 0)
                | (GwoClientConfig.WARMUP_OPTIONAL_ATTACHMENTS.get() ? 1 << 1 : 0)
                | (GwoClientConfig.WARMUP_SOUNDS.get() ? 1 << 2 : 0)
                | (GwoClientConfig.WARMUP_FX.get() ? 1 << 3 : 0);
    }

    /**
     * Collects the non-blank current and target keys into the exclusion set passed to eviction.
     */
    static Set<String> protectedResidencyKeys(String current, String target) {
        Set<String> keys = new LinkedHashSet<>(2);
        if (current != null && !current.isBlank()) {
            keys.add(current);
        }
        if (target != null && !target.isBlank()) {
            keys.add(target);
        }
        return keys;
    }

    /**
     * Drains queued tasks within the frame budget. Turning warmup off clears all state; an empty
     * queue or a running start delay returns before any GL query is made.
     */
    public static void tick() {
        if (!renderWarmupEnabled()) {
            clear();
            return;
        }
        if (QUEUE.pending() <= 0) {
            return;
        }
        if (delayTicks > 0) {
            delayTicks--;
            return;
        }
        // Draw and read framebuffers and the viewport are captured here and rebound in the finally
        // block, so bindings left by warmup draws are undone even when a task throws.
        int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
        int[] viewport = new int[4];
        GL11.glGetIntegerv(GL11.GL_VIEWPORT, viewport);
        try {
            QUEUE.tick(frameBudgetNanos());
        } finally {
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, drawFramebuffer);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, readFramebuffer);
            GL11.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        }
    }

    /**
     * Drops all queued tasks, residencies, request-cache entries and texture state; logged
     * warnings and the access counter persist.
     */
    public static void clear() {
        currentKey = "";
        targetKey = "";
        enqueuePrefix = "";
        delayTicks = 0;
        QUEUE.clear();
        RESIDENCIES.clear();
        REQUESTS.clear();
        TEXTURE_PRELOADS.clear();
        TEXTURE_RETRY_AT.clear();
        TEXTURE_FAILURES.clear();
    }

    public static List<String> debugLines() {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("warmup.gun: " + (currentKey.isBlank() ? "none" : currentKey));
        lines.add("warmup.config: enabled=" + renderWarmupEnabled()
                + " current=" + GwoClientConfig.WARMUP_CURRENT_GUN.get()
                + " hotbar=" + GwoClientConfig.WARMUP_HOTBAR_GUNS.get()
                + " optional=" + GwoClientConfig.WARMUP_OPTIONAL_ATTACHMENTS.get()
                + " sounds=" + GwoClientConfig.WARMUP_SOUNDS.get()
                + " fx=" + GwoClientConfig.WARMUP_FX.get());
        // Budget is shown in milliseconds, e.g. 2,000,000 ns prints 2.000 ms.
        lines.add(String.format(Locale.ROOT,
                "warmup.timing: delay=%d budget=%.3f ms",
                delayTicks,
                frameBudgetNanos() / 1_000_000.0));
        // Estimate is residency count times 48 MiB, shown in MiB against the configured budget.
        lines.add("warmup.residency: ready="
                + RESIDENCIES.values().stream().filter(value -> value.ready).count()
                + "/" + RESIDENCIES.size()
                + " estimate=" + (projectedResidentBytes() / (1024L * 1024L))
                + "/" + GwoClientConfig.WARMUP_CACHE_BUDGET_MB.get() + " MiB");
        lines.addAll(QUEUE.debugLines());
        return lines;
    }

    /**
     * Requests model loads, then enqueues this residency's tasks. Tasks the HUD icon waits on go
     * through enqueueModifyScreenRequirement; FX, optional attachments and sounds are added only
     * when their config flags are on. enqueue may raise each listed priority to the request
     * priority.
     */
    private static void buildQueue(
            ItemStack stack,
            GunDefinition definition,
            ClientModuleTreeCache.Snapshot snapshot,
            Residency residency,
            String prefix,
            RenderWarmupQueue.Priority priority
    ) {
        // Must be set before any enqueue call below, because enqueue reads these statics to name
        // and rank each task.
        enqueuePrefix = prefix;
        requestPriority = priority;
        // Models are requested up front so the model tasks below can poll them with getIfReady,
        // retrying while the result is null.
        prepareModels(definition, snapshot);
        enqueueModifyScreenRequirement(residency, RenderWarmupQueue.Priority.CRITICAL, "shader.core",
                timed(GwoRenderWarmup::warmupShaders));
        // Textures of the gun and its installed modules gate the HUD flag; each task retries until
        // warmupTexture reports success.
        for (ResourceLocation texture : collectCurrentTextures(definition, snapshot)) {
            enqueueModifyScreenRequirement(residency, RenderWarmupQueue.Priority.CRITICAL,
                    "texture." + texture.getPath(), timedReady(() -> warmupTexture(texture)));
        }
        if (GwoClientConfig.WARMUP_FX.get()) {
            for (ResourceLocation texture : collectFxTextures(definition)) {
                enqueue(RenderWarmupQueue.Priority.NORMAL, "texture.fx." + texture.getPath(),
                        timedReady(() -> warmupTexture(texture)));
            }
        }
        if (GwoClientConfig.WARMUP_OPTIONAL_ATTACHMENTS.get()) {
            for (ResourceLocation texture : collectOptionalTextures(definition, snapshot)) {
                enqueue(RenderWarmupQueue.Priority.LOW, "texture.optional." + texture.getPath(),
                        timedReady(() -> warmupTexture(texture)));
            }
        }
        enqueueModifyScreenRequirement(residency, RenderWarmupQueue.Priority.CRITICAL, "model.gun",
                timedReady(() -> warmupGunModel(definition)));
        if (!definition.animationSources().isEmpty()) {
            enqueue(RenderWarmupQueue.Priority.CRITICAL, "model.animations",
                    timedReady(() -> warmupGunAnimations(definition)));
        }
        if (definition.armSettings().enabled() && definition.armSettings().model() != null) {
            enqueue(RenderWarmupQueue.Priority.NORMAL, "model.arms", timedReady(() -> warmupArmModel(definition)));
        }
        if (GwoClientConfig.WARMUP_FX.get()) {
            ResourceLocation ammoId = GunAmmoResolver.selectedAmmo(stack, definition);
            enqueueAmmoFx(definition, ammoId, ammoId == null ? null : AmmoContentRegistry.get(ammoId));
        }
        // Each installed unit's module model gates the HUD flag; units whose id is not in the
        // definition, or modules without a model, are skipped.
        for (ModuleTree.Unit unit : snapshot.units()) {
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module != null && module.model() != null) {
                enqueueModifyScreenRequirement(residency, RenderWarmupQueue.Priority.CRITICAL,
                        "model.module." + module.id(), timedReady(() -> warmupModuleModel(module)));
            }
        }
        if (GwoClientConfig.WARMUP_OPTIONAL_ATTACHMENTS.get()) {
            for (GunDefinition.ModuleDefinition module : optionalModules(definition, snapshot)) {
                if (module.model() != null) {
                    enqueue(RenderWarmupQueue.Priority.LOW, "model.optional." + module.id(),
                            timedReady(() -> warmupModuleModel(module)));
                }
            }
        }
        if (GwoClientConfig.WARMUP_SOUNDS.get()) {
            for (ResourceLocation sound : collectSounds(definition)) {
                enqueue(RenderWarmupQueue.Priority.LOW, "sound." + sound.getPath(), timed(() -> warmupSound(sound)));
            }
        }
        // Draw warmups follow the model tasks; each draw task retries until its model is cached.
        enqueueGunSceneDraws(definition, residency);
        for (ModuleTree.Unit unit : snapshot.units()) {
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module != null && module.model() != null) {
                enqueueModuleSceneDraws(RenderWarmupQueue.Priority.CRITICAL, module, definition, residency);
            }
        }
        // Optional modules get LOW draws with no residency, so their refit draw does not gate the
        // HUD flag.
        if (GwoClientConfig.WARMUP_OPTIONAL_ATTACHMENTS.get()) {
            for (GunDefinition.ModuleDefinition module : optionalModules(definition, snapshot)) {
                if (module.model() != null) {
                    enqueueModuleSceneDraws(RenderWarmupQueue.Priority.LOW, module, definition, null);
                }
            }
        }
    }

    /**
     * Gun material textures, icon and every installed module's textures, deduplicated in insertion
     * order; null entries are dropped by add.
     */
    private static Set<ResourceLocation> collectCurrentTextures(
            GunDefinition definition,
            ClientModuleTreeCache.Snapshot snapshot
    ) {
        LinkedHashSet<ResourceLocation> textures = new LinkedHashSet<>();
        add(textures, definition.gltfTexture());
        add(textures, definition.gltfNormalTexture());
        add(textures, definition.gltfSpecularTexture());
        add(textures, definition.gltfRoughnessTexture());
        add(textures, definition.gltfMetallicTexture());
        add(textures, definition.gltfEmissiveTexture());
        add(textures, definition.iconTexture());
        for (ModuleTree.Unit unit : snapshot.units()) {
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module != null) {
                addModuleTextures(textures, module);
            }
        }
        return textures;
    }

    /**
     * Shared muzzle flash, smoke and bullet textures, the gun's own muzzle visuals when it has a
     * muzzle effect, and the model textures of every registered ammunition, not only the selected
     * one.
     */
    private static Set<ResourceLocation> collectFxTextures(GunDefinition definition) {
        LinkedHashSet<ResourceLocation> textures = new LinkedHashSet<>();
        add(textures, ResourceLocation.fromNamespaceAndPath("gwo", "textures/fx/muzzle_flash/common.png"));
        add(textures, ResourceLocation.fromNamespaceAndPath("gwo", "textures/fx/muzzle_flash/suppressor.png"));
        add(textures, ResourceLocation.fromNamespaceAndPath("gwo", "textures/fx/muzzle_smoke/common_0.png"));
        if (definition.muzzleEffect() != null) {
            GunDefinition.MuzzleVisualSettings visual = definition.muzzleEffect().visual();
            add(textures, visual.flameFrontTexture());
            add(textures, visual.flameSideTexture());
            for (GunDefinition.MuzzleFlashLayer layer : visual.flameLayers()) {
                add(textures, layer.texture());
            }
            add(textures, visual.smokePuffTexture());
            add(textures, visual.smokeSustainedTexture());
        }
        add(textures, ResourceLocation.fromNamespaceAndPath("gwo", "textures/entity/basic_bullet.png"));
        for (AmmoDefinition ammunition : AmmoContentRegistry.definitions().values()) {
            if (ammunition != null && ammunition.models() != null) {
                addAmmoModelTextures(textures, ammunition.models().cartridge());
                addAmmoModelTextures(textures, ammunition.models().casing());
                addAmmoModelTextures(textures, ammunition.models().projectile());
            }
        }
        return textures;
    }

    /**
     * Adds a model's six material textures, skipping nulls; a null model adds nothing.
     */
    private static void addAmmoModelTextures(Set<ResourceLocation> textures, AmmoDefinition.ModelSettings model) {
        if (model == null) {
            return;
        }
        add(textures, model.texture());
        add(textures, model.normal());
        add(textures, model.specular());
        add(textures, model.roughness());
        add(textures, model.metallic());
        add(textures, model.emissive());
    }

    private static Set<ResourceLocation> collectOptionalTextures(
            GunDefinition definition,
            ClientModuleTreeCache.Snapshot snapshot
    ) {
        LinkedHashSet<ResourceLocation> textures = new LinkedHashSet<>();
        for (GunDefinition.ModuleDefinition module : optionalModules(definition, snapshot)) {
            addModuleTextures(textures, module);
        }
        return textures;
    }

    /**
     * Reticle and reflection textures come from string states parsed by resource; blank or
     * unparsable values yield null and are skipped. When optic modes are present, both the holo
     * and the scope mode are read.
     */
    private static void addModuleTextures(Set<ResourceLocation> textures, GunDefinition.ModuleDefinition module) {
        add(textures, module.texture());
        add(textures, module.normal());
        add(textures, module.specular());
        add(textures, module.emissive());
        add(textures, module.iconTexture());
        add(textures, resource(module.states().get("reticle_texture")));
        add(textures, resource(module.states().get("scope_reflection_texture")));
        if (module.opticModes() != null) {
            for (GunDefinition.OpticModeDefinition mode : List.of(module.opticModes().holo(), module.opticModes().scope())) {
                add(textures, resource(mode.states().get("reticle_texture")));
                add(textures, resource(mode.states().get("scope_reflection_texture")));
            }
        }
    }

    /**
     * Gathers the gun's fixed sound events, sounds named by animation commands, and, for every
     * module in the tree whether installed or not, the state-named fire sounds and event-action
     * sounds.
     */
    private static Set<ResourceLocation> collectSounds(GunDefinition definition) {
        LinkedHashSet<ResourceLocation> sounds = new LinkedHashSet<>();
        if (definition == null) {
            return sounds;
        }
        add(sounds, definition.soundEvents().fire());
        add(sounds, definition.soundEvents().fireAds());
        add(sounds, definition.soundEvents().fireAuto());
        add(sounds, definition.soundEvents().fireAutoAds());
        add(sounds, definition.soundEvents().fireLast());
        add(sounds, definition.soundEvents().fireLastAds());
        add(sounds, definition.soundEvents().fireInterrupt());
        add(sounds, definition.soundEvents().dryFire());
        add(sounds, definition.soundEvents().dryFireAds());
        definition.animationCommands().values().forEach(commands ->
                commands.forEach(command -> add(sounds, command.sound())));
        definition.moduleTree().modules().values().forEach(module -> {
            add(sounds, resource(module.states().get("fire_sound")));
            add(sounds, resource(module.states().get("fire_ads_sound")));
            add(sounds, resource(module.states().get("fire_auto_sound")));
            add(sounds, resource(module.states().get("fire_auto_ads_sound")));
            add(sounds, resource(module.states().get("fire_last_sound")));
            add(sounds, resource(module.states().get("fire_last_ads_sound")));
            add(sounds, resource(module.states().get("fire_interrupt_sound")));
            add(sounds, resource(module.states().get("dry_fire_sound")));
            add(sounds, resource(module.states().get("dry_fire_ads_sound")));
            module.eventActions().values().forEach(commands ->
                    commands.forEach(command -> add(sounds, command.sound())));
        });
        return sounds;
    }

    /**
     * Throws when the bone UBO shader is not ready. The exception leaves the task, which timed
     * wraps without catching, so it reaches RenderWarmupQueue. The other three shaders are
     * initialised only when not already OK.
     */
    private static void warmupShaders() {
        if (!GwoShaders.ready()) {
            warnOnce("shader.core.not_ready.bone_ubo",
                    "gwo render warmup failed because the bone UBO shader is not ready");
            throw new IllegalStateException("GWO bone UBO shader is not ready");
        }
        if (!MuzzleFlashEnvShader.isOK()) {
            MuzzleFlashEnvShader.init();
        }
        if (!FabulousMergeDepthShader.isOK()) {
            FabulousMergeDepthShader.init();
        }
        if (!IrisGunPostShader.isOK()) {
            IrisGunPostShader.init();
        }
    }

    /**
     * Returns true when the texture is loaded or null, and false to be retried. A preload is
     * started once and polled; a finished preload that resolves to the missing-texture placeholder
     * counts as a failure. Each failure releases the texture and backs off one second. Failures at
     * t, t+1 s and t+2 s give retry, retry, then a rethrown exception.
     */
    private static boolean warmupTexture(ResourceLocation texture) {
        if (texture == null) {
            return true;
        }
        // Inside the one-second backoff window the task just reports not ready.
        if (System.nanoTime() < TEXTURE_RETRY_AT.getOrDefault(texture, 0L)) {
            return false;
        }
        try {
            CompletableFuture<Void> preload = TEXTURE_PRELOADS.computeIfAbsent(
                    texture,
                    id -> Minecraft.getInstance().getTextureManager().preload(id, Util.backgroundExecutor())
            );
            if (!preload.isDone()) {
                return false;
            }
            // join rethrows a failed preload as an unchecked CompletionException, which the catch
            // below counts like any other failure.
            preload.join();
            if (Minecraft.getInstance().getTextureManager().getTexture(texture, null)
                    == MissingTextureAtlasSprite.getTexture()) {
                throw new IllegalStateException("Texture preload produced a missing placeholder: " + texture);
            }
            TEXTURE_RETRY_AT.remove(texture);
            TEXTURE_FAILURES.remove(texture);
            return true;
        } catch (RuntimeException exception) {
            warnOnce("texture." + texture, "gwo render warmup failed texture {}", texture, exception);
            // The future is dropped and the texture released so the next attempt starts a fresh
            // preload.
            TEXTURE_PRELOADS.remove(texture);
            Minecraft.getInstance().getTextureManager().release(texture);
            int failures = TEXTURE_FAILURES.merge(texture, 1, Integer::sum);
            if (failures < 3) {
                TEXTURE_RETRY_AT.put(texture, System.nanoTime() + 1_000_000_000L);
                return false;
            }
            TEXTURE_RETRY_AT.remove(texture);
            TEXTURE_FAILURES.remove(texture);
            throw exception;
        }
    }

    /**
     * Only checks that the sound event is registered; a missing one is logged once and does not
     * block the queue.
     */
    private static void warmupSound(ResourceLocation sound) {
        if (sound == null) {
            return;
        }
        if (Minecraft.getInstance().getSoundManager().getSoundEvent(sound) == null) {
            warnOnce("sound." + sound, "gwo render warmup could not find sound {}", sound);
        }
    }

    /**
     * Returns false while the gun model is still loading, so the task is retried. Once loaded it
     * completes, and an empty model is logged once rather than retried.
     */
    private static boolean warmupGunModel(GunDefinition definition) {
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGunIfReady(definition.gltfModel());
        if (model == null) {
            return false;
        }
        if (model == null || model.isEmpty()) {
            warnOnce("model.gun." + definition.gltfModel(),
                    "gwo render warmup could not load gun model {}", definition.gltfModel());
        }
        return true;
    }

    /**
     * Needs both the baked gun model and the animation sources before resolving the animation set;
     * an empty result is logged once but still completes the task.
     */
    private static boolean warmupGunAnimations(GunDefinition definition) {
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGunIfReady(definition.gltfModel());
        if (model == null || !GunAnimationSetCache.sourcesReady(definition)) {
            return false;
        }
        if (GunAnimationSetCache.resolveIfReady(model, definition).orElseThrow().isEmpty()) {
            warnOnce("model.animations." + definition.gltfModel(),
                    "gwo render warmup could not load gun animations for {}", definition.gltfModel());
        }
        return true;
    }

    /**
     * Once the arm model is loaded and non-empty it is passed to IndependentArmHandlerModel.get;
     * an empty model is logged and the task still completes.
     */
    private static boolean warmupArmModel(GunDefinition definition) {
        GltfModelCache.BakedGltfModel arms = GltfModelCache.getIfReady(definition.armSettings().model());
        if (arms == null) {
            return false;
        }
        if (arms != null && !arms.isEmpty()) {
            IndependentArmHandlerModel.get(arms);
        } else {
            warnOnce("model.arms." + definition.armSettings().model(),
                    "gwo render warmup could not load arm model {}", definition.armSettings().model());
        }
        return true;
    }

    private static boolean warmupModuleModel(GunDefinition.ModuleDefinition module) {
        GltfModelCache.BakedGltfModel model = GltfModelCache.getIfReady(module.model());
        if (model == null) {
            return false;
        }
        if (model == null || model.isEmpty()) {
            warnOnce("model.module." + module.id(),
                    "gwo render warmup could not load module model {} for {}",
                    module.model(), module.id());
        }
        return true;
    }

    /**
     * Requests the shell model before polling it, since prepareModels does not cover ammunition
     * models.
     */
    private static boolean warmupShellModel(BulletShellDisplay shell) {
        GltfModelCache.prepare(shell.modelId);
        GltfModelCache.BakedGltfModel model = GltfModelCache.getIfReady(shell.modelId);
        if (model == null) {
            return false;
        }
        BulletShellModel.get(shell.modelId);
        if (model == null || model.isEmpty()) {
            warnOnce("model.shell." + shell.modelId,
                    "gwo render warmup could not load shell model {}", shell.modelId);
        }
        return true;
    }

    /**
     * Absent or non-renderable settings complete at once; otherwise the model is requested and
     * polled like the others.
     */
    private static boolean warmupAmmoModel(AmmoDefinition.ModelSettings settings, String kind) {
        if (settings == null || !settings.renderable()) {
            return true;
        }
        GltfModelCache.prepare(settings.model());
        GltfModelCache.BakedGltfModel model = GltfModelCache.getIfReady(settings.model());
        if (model == null) {
            return false;
        }
        if (model == null || model.isEmpty()) {
            warnOnce("model.ammo." + kind + "." + settings.model(),
                    "gwo render warmup could not load ammunition {} model {}",
                    kind, settings.model());
        }
        return true;
    }

    /**
     * Queues NORMAL load and draw tasks for the selected ammunition's renderable cartridge, casing
     * and projectile, plus a link model task when the gun has one. Nothing is queued without an
     * ammo id and its visual models.
     */
    private static void enqueueAmmoFx(
            GunDefinition gun,
            ResourceLocation ammoId,
            AmmoDefinition ammunition
    ) {
        AmmoDefinition.VisualModels visuals = ammunition == null ? null : ammunition.models();
        if (ammoId == null || visuals == null) {
            return;
        }
        // Task-name form of the id: "ns:rifle" becomes "ns.rifle".
        String key = ammoId.toString().replace(':', '.');
        AmmoDefinition.ModelSettings cartridge = visuals.cartridge();
        if (cartridge != null && cartridge.renderable()) {
            enqueue(RenderWarmupQueue.Priority.NORMAL, "model.ammo.cartridge." + key,
                    timedReady(() -> warmupAmmoModel(cartridge, "cartridge")));
            enqueue(RenderWarmupQueue.Priority.NORMAL, "draw.ammo.cartridge." + key,
                    timedReady(() -> warmupAmmoDraw(cartridge, "cartridge")));
        }
        AmmoDefinition.ModelSettings casing = visuals.casing();
        if (casing != null && casing.renderable()) {
            BulletShellDisplay shell = BulletShellDisplay.from(gun, ammunition);
            enqueue(RenderWarmupQueue.Priority.NORMAL, "model.ammo.casing." + key,
                    timedReady(() -> warmupShellModel(shell)));
            enqueue(RenderWarmupQueue.Priority.NORMAL, "draw.ammo.casing." + key,
                    timedReady(() -> warmupShellDraw(shell)));
        }
        AmmoDefinition.ModelSettings projectile = visuals.projectile();
        // The link comes from the gun alone; its task retries until getIfReady returns a model,
        // then calls BulletShellModel.get with the gun's link source bone.
        BulletShellDisplay link = BulletShellDisplay.link(gun);
        if (link != null) {
            enqueue(RenderWarmupQueue.Priority.NORMAL, "model.link." + key, timedReady(() -> {
                if (GltfModelCache.getIfReady(link.modelId) == null) {
                    return false;
                }
                BulletShellModel.get(link.modelId, gun.linkEffect().sourceBone());
                return true;
            }));
        }
        if (projectile != null && projectile.renderable()) {
            enqueue(RenderWarmupQueue.Priority.NORMAL, "model.ammo.projectile." + key,
                    timedReady(() -> warmupAmmoModel(projectile, "projectile")));
            enqueue(RenderWarmupQueue.Priority.NORMAL, "draw.ammo.projectile." + key,
                    timedReady(() -> warmupAmmoDraw(projectile, "projectile")));
        }
    }

    /**
     * Draws the loaded ammunition model once with its full material; an empty model is logged and
     * not drawn but still counts as done.
     */
    private static boolean warmupAmmoDraw(AmmoDefinition.ModelSettings settings, String kind) {
        if (settings == null || !settings.renderable()) {
            return true;
        }
        GltfModelCache.BakedGltfModel model = GltfModelCache.getIfReady(settings.model());
        if (model == null) {
            return false;
        }
        if (model == null || model.isEmpty()) {
            warnOnce("model.ammo." + kind + "." + settings.model(),
                    "gwo render warmup could not load ammunition {} model {}",
                    kind, settings.model());
            return true;
        }
        BufferedGltfModelRenderer.warmup(model, new GltfRenderMaterial(
                settings.texture(),
                settings.normal(),
                settings.specular(),
                settings.roughness(),
                settings.metallic(),
                settings.emissive(),
                settings.specularStrength(),
                settings.roughnessValue(),
                settings.metallicValue(),
                settings.emissiveStrength()
        ));
        return true;
    }

    /**
     * First-person draw is CRITICAL, world and GUI draws are NORMAL, and only the refit draw for
     * the modify screen gates the HUD flag.
     */
    private static void enqueueGunSceneDraws(GunDefinition definition, Residency residency) {
        enqueue(RenderWarmupQueue.Priority.CRITICAL, "draw.gun.first_person",
                timedReady(() -> warmupGunDraw(definition, GwoRenderPass.FIRST_PERSON)));
        enqueue(RenderWarmupQueue.Priority.NORMAL, "draw.gun.world",
                timedReady(() -> warmupGunDraw(definition, GwoRenderPass.WORLD_ITEM)));
        enqueue(RenderWarmupQueue.Priority.NORMAL, "draw.gun.gui",
                timedReady(() -> warmupGunDraw(definition, GwoRenderPass.GUI_ITEM)));
        enqueueModifyScreenRequirement(residency, RenderWarmupQueue.Priority.NORMAL, "draw.gun.refit",
                timedReady(() -> warmupGunDraw(definition, GwoRenderPass.MODIFY_SCREEN)));
    }

    /**
     * With a null residency the refit draw is queued plainly, so it is not counted toward
     * modify-screen readiness.
     */
    private static void enqueueModuleSceneDraws(
            RenderWarmupQueue.Priority priority,
            GunDefinition.ModuleDefinition module,
            GunDefinition definition,
            Residency residency
    ) {
        enqueue(priority, "draw.module.first_person." + module.id(),
                timedReady(() -> warmupModuleDraw(module, definition, GwoRenderPass.FIRST_PERSON)));
        enqueue(priority, "draw.module.world." + module.id(),
                timedReady(() -> warmupModuleDraw(module, definition, GwoRenderPass.WORLD_ITEM)));
        enqueue(priority, "draw.module.gui." + module.id(),
                timedReady(() -> warmupModuleDraw(module, definition, GwoRenderPass.GUI_ITEM)));
        if (residency == null) {
            enqueue(priority, "draw.module.refit." + module.id(),
                    timedReady(() -> warmupModuleDraw(module, definition, GwoRenderPass.MODIFY_SCREEN)));
        } else {
            enqueueModifyScreenRequirement(residency, priority, "draw.module.refit." + module.id(),
                    timedReady(() -> warmupModuleDraw(module, definition, GwoRenderPass.MODIFY_SCREEN)));
        }
    }

    /**
     * Temporarily switches the renderer's pass, warms the gun with its base material, then with
     * one transparent variant per node whose alpha is above zero; variants that compare equal are
     * warmed once through the set. The previous pass is restored in finally.
     */
    private static boolean warmupGunDraw(GunDefinition definition, GwoRenderPass pass) {
        GltfModelCache.BakedGltfModel model = GltfModelCache.getGunIfReady(definition.gltfModel());
        if (model == null) {
            return false;
        }
        if (model != null && !model.isEmpty()) {
            GwoRenderPass previous = BufferedGltfModelRenderer.renderPass();
            BufferedGltfModelRenderer.setRenderPass(pass);
            try {
                // A gun without an albedo texture is warmed with WHITE_TEXTURE.
                GltfRenderMaterial material = new GltfRenderMaterial(
                definition.gltfTexture() == null ? WHITE_TEXTURE : definition.gltfTexture(),
                definition.gltfNormalTexture(),
                definition.gltfSpecularTexture(),
                definition.gltfRoughnessTexture(),
                definition.gltfMetallicTexture(),
                definition.gltfEmissiveTexture(),
                definition.gltfSpecularStrength(),
                definition.gltfRoughnessValue(),
                definition.gltfMetallicValue(),
                definition.gltfEmissiveStrength()
                );
                BufferedGltfModelRenderer.warmup(model, material);
                Set<GltfRenderMaterial> transparentMaterials = new LinkedHashSet<>();
                for (GunDefinition.TransparentNodeSettings settings : definition.transparentNodes().values()) {
                    if (settings.alpha() > 0.0F) {
                        transparentMaterials.add(material.withTransparency(
                        settings.alpha(), settings.depthWrite(), settings.depthTest(), settings.doubleSided()));
                    }
                }
                transparentMaterials.forEach(variant -> BufferedGltfModelRenderer.warmup(model, variant));
                return true;
            } finally {
                BufferedGltfModelRenderer.setRenderPass(previous);
            }
        }
        // Reached only for an empty model, which is logged once and treated as done.
        warnOnce("model.gun." + definition.gltfModel(),
                "gwo render warmup could not load gun model {}", definition.gltfModel());
        return true;
    }

    /**
     * Same pattern as warmupGunDraw for a module; its texture falls back to the gun's albedo, then
     * to white.
     */
    private static boolean warmupModuleDraw(
            GunDefinition.ModuleDefinition module,
            GunDefinition definition,
            GwoRenderPass pass
    ) {
        GltfModelCache.BakedGltfModel model = GltfModelCache.getIfReady(module.model());
        if (model == null) {
            return false;
        }
        if (model != null && !model.isEmpty()) {
            ResourceLocation texture = module.texture() == null
                    ? (definition.gltfTexture() == null ? WHITE_TEXTURE : definition.gltfTexture())
                    : module.texture();
            // In the same argument order as the gun material, modules get no roughness or metallic
            // maps, specular strength 0.35, roughness value 0.55 and metallic value 0.
            GltfRenderMaterial material = new GltfRenderMaterial(
                    texture, module.normal(), module.specular(), null, null,
                    module.emissive(), 0.35F, 0.55F, 0.0F, module.emissiveStrength());
            GwoRenderPass previous = BufferedGltfModelRenderer.renderPass();
            BufferedGltfModelRenderer.setRenderPass(pass);
            try {
                BufferedGltfModelRenderer.warmup(model, material);
                Set<GltfRenderMaterial> transparentMaterials = new LinkedHashSet<>();
                for (GunDefinition.TransparentNodeSettings settings : module.transparentNodes().values()) {
                    if (settings.alpha() > 0.0F) {
                        transparentMaterials.add(material.withTransparency(
                        settings.alpha(), settings.depthWrite(), settings.depthTest(), settings.doubleSided()));
                    }
                }
                transparentMaterials.forEach(variant -> BufferedGltfModelRenderer.warmup(model, variant));
                return true;
            } finally {
                BufferedGltfModelRenderer.setRenderPass(previous);
            }
        }
        warnOnce("model.module." + module.id(),
                "gwo render warmup could not load module model {} for {}",
                module.model(), module.id());
        return true;
    }

    /**
     * BulletShellModel.get is called as soon as the model is loaded, empty or not; only a
     * non-empty model is drawn.
     */
    private static boolean warmupShellDraw(BulletShellDisplay shell) {
        GltfModelCache.BakedGltfModel model = GltfModelCache.getIfReady(shell.modelId);
        if (model == null) {
            return false;
        }
        BulletShellModel.get(shell.modelId);
        if (model != null && !model.isEmpty()) {
            BufferedGltfModelRenderer.warmup(model, new GltfRenderMaterial(
                    shell.texture, shell.normal, shell.specular, shell.roughness,
                    shell.metallic, shell.emissive, shell.specularStrength,
                    shell.roughnessValue, shell.metallicValue, shell.emissiveStrength
            ));
            return true;
        }
        warnOnce("model.shell." + shell.modelId,
                "gwo render warmup could not load shell model {}", shell.modelId);
        return true;
    }

    /**
     * Logs once per key for the whole session, since clear() does not reset WARNED_FAILURES.
     */
    private static void warnOnce(String key, String message, Object... args) {
        if (WARNED_FAILURES.add(key)) {
            LOGGER.warn(message, args);
        }
    }

    /**
     * Keeps whichever of the task's priority and the current request's priority has the smaller
     * ordinal, the same ordering touch treats as more urgent.
     */
    private static void enqueue(
            RenderWarmupQueue.Priority priority,
            String name,
            RenderWarmupQueue.WarmupTask task
    ) {
        RenderWarmupQueue.Priority effective = priority.ordinal() < requestPriority.ordinal()
                ? priority
                : requestPriority;
        QUEUE.enqueue(effective, enqueuePrefix + name, task);
    }

    /**
     * Records the full prefixed name before queuing, so the hud.ready task can ask the queue
     * whether any of these names is still pending.
     */
    private static void enqueueModifyScreenRequirement(
            Residency residency,
            RenderWarmupQueue.Priority priority,
            String name,
            RenderWarmupQueue.WarmupTask task
    ) {
        residency.modifyScreenRequirements.add(residency.prefix + name);
        enqueue(priority, name, task);
    }

    /**
     * Requests each model the tasks will poll: gun, animation sources, arms when enabled,
     * installed modules and, when configured, optional modules.
     */
    private static void prepareModels(GunDefinition definition, ClientModuleTreeCache.Snapshot snapshot) {
        GltfModelCache.prepareGun(definition.gltfModel());
        GunAnimationSetCache.prepareSources(definition);
        if (definition.armSettings().enabled() && definition.armSettings().model() != null) {
            GltfModelCache.prepare(definition.armSettings().model());
        }
        for (ModuleTree.Unit unit : snapshot.units()) {
            GunDefinition.ModuleDefinition module = definition.moduleTree().modules().get(unit.moduleId());
            if (module != null && module.model() != null) {
                GltfModelCache.prepare(module.model());
            }
        }
        if (GwoClientConfig.WARMUP_OPTIONAL_ATTACHMENTS.get()) {
            for (GunDefinition.ModuleDefinition module : optionalModules(definition, snapshot)) {
                if (module.model() != null) {
                    GltfModelCache.prepare(module.model());
                }
            }
        }
    }

    /**
     * Fixed estimate, e.g. 3 residencies give 144 MiB.
     */
    private static long projectedResidentBytes() {
        return RESIDENCIES.size() * ESTIMATED_WEAPON_BYTES;
    }

    private static long residencyBudgetBytes() {
        return GwoClientConfig.WARMUP_CACHE_BUDGET_MB.get() * 1024L * 1024L;
    }

    /**
     * Recomputes pinning from scratch, so guns that left the hotbar and are neither current nor
     * target lose their pin. Then it evicts the oldest unpinned residencies outside the hotbar
     * until the estimate fits or nothing more can go.
     */
    private static void trimResidencies(Set<String> hotbarKeys) {
        RESIDENCIES.values().forEach(residency -> residency.pinned =
                hotbarKeys.contains(residency.key)
                        || residency.key.equals(currentKey)
                        || residency.key.equals(targetKey));
        while (projectedResidentBytes() > residencyBudgetBytes()
                && evictOldestLogicalResidency(hotbarKeys)) {
        }
    }

    /**
     * Picks the unpinned, unprotected residency with the smallest lastAccess, cancels its queued
     * tasks and forgets it in both maps; returns false when every residency is pinned or
     * protected.
     */
    private static boolean evictOldestLogicalResidency(Set<String> protectedKeys) {
        Residency victim = RESIDENCIES.values().stream()
                .filter(residency -> !residency.pinned && !protectedKeys.contains(residency.key))
                .min(Comparator.comparingLong(residency -> residency.lastAccess))
                .orElse(null);
        if (victim == null) {
            return false;
        }
        QUEUE.cancelPrefix(victim.prefix);
        RESIDENCIES.remove(victim.key);
        REQUESTS.invalidate(victim);
        return true;
    }

    private static boolean renderWarmupEnabled() {
        return GwoClientConfig.RENDER_WARMUP.get();
    }

    /**
     * Negative config values are clamped to zero.
     */
    private static int startDelayTicks() {
        return Math.max(0, GwoClientConfig.WARMUP_DELAY_TICKS.get());
    }

    /**
     * Converts milliseconds to nanoseconds: 0.5 ms gives 500,000 ns. Zero or negative falls back
     * to 2 ms, and a tiny positive value that rounds to 0 becomes 1 ns.
     */
    private static long frameBudgetNanos() {
        double budgetMs = GwoClientConfig.WARMUP_BUDGET_MS_PER_FRAME.get();
        if (budgetMs <= 0.0D) {
            return DEFAULT_FRAME_BUDGET_NANOS;
        }
        return Math.max(1L, Math.round(budgetMs * 1_000_000.0D));
    }

    /**
     * Wraps a side effect as a task that always reports done with its elapsed time, so the queue
     * can charge it against the frame budget.
     */
    private static RenderWarmupQueue.WarmupTask timed(Runnable runnable) {
        return () -> {
            long started = System.nanoTime();
            runnable.run();
            return RenderWarmupQueue.TaskResult.done(System.nanoTime() - started);
        };
    }

    /**
     * Wraps a poll as a task: true reports done, false asks the queue to retry, both carrying the
     * elapsed nanoseconds.
     */
    private static RenderWarmupQueue.WarmupTask timedReady(BooleanSupplier supplier) {
        return () -> {
            long started = System.nanoTime();
            boolean ready = supplier.getAsBoolean();
            long elapsed = System.nanoTime() - started;
            return ready
                    ? RenderWarmupQueue.TaskResult.done(elapsed)
                    : RenderWarmupQueue.TaskResult.retry(elapsed);
        };
    }

    private static void add(Set<ResourceLocation> values, ResourceLocation value) {
        if (value != null) {
            values.add(value);
        }
    }

    /**
     * Null for null, blank or unparsable strings, which add then ignores.
     */
    private static ResourceLocation resource(String value) {
        return value == null || value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    /**
     * Every module in the definition's tree whose id is not among the snapshot's installed units;
     * empty when the tree has no modules.
     */
    private static List<GunDefinition.ModuleDefinition> optionalModules(
            GunDefinition definition,
            ClientModuleTreeCache.Snapshot snapshot
    ) {
        if (definition == null || definition.moduleTree().modules().isEmpty()) {
            return List.of();
        }
        Set<String> installed = new LinkedHashSet<>();
        if (snapshot != null) {
            for (ModuleTree.Unit unit : snapshot.units()) {
                installed.add(unit.moduleId());
            }
        }
        return definition.moduleTree().modules().values().stream()
                .filter(module -> !installed.contains(module.id()))
                .toList();
    }

    /**
     * Serialises the installed layout as the root node id followed by
     * "|node:module:parent:slot:anchor" per unit, e.g. root "r" with one unit n1, m1, parent r,
     * slot barrel, anchor a gives "r|n1:m1:r:barrel:a". An empty or null snapshot gives "".
     */
    static String moduleSignature(ClientModuleTreeCache.Snapshot snapshot) {
        if (snapshot == null || snapshot.units().isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder(snapshot.rootNodeId());
        for (ModuleTree.Unit unit : snapshot.units()) {
            builder.append('|')
                    .append(unit.nodeId()).append(':')
                    .append(unit.moduleId()).append(':')
                    .append(unit.parentId()).append(':')
                    .append(unit.slotName()).append(':')
                    .append(unit.anchorNode());
        }
        return builder.toString();
    }

    /**
     * Combines gun id, module layout and the same four settings encoded by requestSettings, so
     * toggling any of them produces a new key and a separate residency.
     */
    private static String warmupKey(ResourceLocation contentId, ClientModuleTreeCache.Snapshot snapshot) {
        return contentId
                + "|" + moduleSignature(snapshot)
                + "|iris=" + IrisCompat.isShaderPackInUse()
                + "|optional=" + GwoClientConfig.WARMUP_OPTIONAL_ATTACHMENTS.get()
                + "|sounds=" + GwoClientConfig.WARMUP_SOUNDS.get()
                + "|fx=" + GwoClientConfig.WARMUP_FX.get();
    }

    /**
     * Per-key warmup state shared by the request methods, the queued tasks and eviction.
     */
    private static final class Residency {
        private final String key;
        private final ResourceLocation gun;
        private final GunDefinition definition;
        /**
         * Most urgent priority requested so far; touch only ever moves it to a smaller ordinal.
         */
        private RenderWarmupQueue.Priority requestedPriority;
        private final String prefix;
        /**
         * Value of accessSequence at the latest request; eviction removes the smallest first.
         */
        private long lastAccess;
        /**
         * Shields the residency from eviction; trimResidencies recomputes it, touch only sets it.
         */
        private boolean pinned;
        /**
         * Set only by the final ready task; allowFirstPersonRender and hotbar admission read it.
         */
        private boolean ready;
        /**
         * Set only by the hud.ready task once every modify-screen requirement has left the queue.
         */
        private boolean modifyScreenReady;
        /**
         * Full prefixed task names that must finish before modifyScreenReady can be set.
         */
        private final Set<String> modifyScreenRequirements = new LinkedHashSet<>();

        private Residency(
                String key,
                ResourceLocation gun,
                GunDefinition definition,
                String prefix,
                long lastAccess,
                boolean pinned,
                RenderWarmupQueue.Priority priority
        ) {
            this.key = key;
            this.gun = gun;
            this.definition = definition;
            this.requestedPriority = priority;
            this.prefix = prefix;
            this.lastAccess = lastAccess;
            this.pinned = pinned;
        }
    }
}
