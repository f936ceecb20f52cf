/*
 * Tracks heat per owner and gun on the client and turns it into an emission scale and red shift
 * for emissive textures. shot adds heat to a WeaponHeatState, heat samples the cooled value, and
 * begin loads one gun's heated textures and values into static fields. The Scope it returns puts
 * back the previous values, so nested scopes unwind when closed in reverse order. redShift and
 * emission are queried per texture during drawing. Time is game ticks plus partial tick over 20,
 * in seconds. All states are dropped when the client level object changes.
 */
package com.selrinia.gwo.client.render.fx;

import com.selrinia.gwo.client.render.context.GunRenderContext;
import com.selrinia.gwo.content.GunDefinition;
import com.selrinia.gwo.item.GunData;

import java.util.LinkedHashMap;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

/** Client-only registry that keeps one heat state per owner and gun. */
public final class WeaponHeatEffects {
    private record Key(UUID owner, String gun) {}
    /**
     * Access ordered: get and computeIfAbsent move an entry to the end, so the first key is the
     * least recently used one.
     */
    private static final LinkedHashMap<Key, WeaponHeatState> STATES =
        new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Compared by identity with the current level to spot a world change.
     */
    private static Object level;
    private static net.minecraft.resources.ResourceLocation texture;
    private static float multiplier = 1.0F;
    private static float redShift;
    private static java.util.Set<net.minecraft.resources.ResourceLocation> surfaceTextures = java.util.Set.of();

    /**
     * Also resets every state when the level changes. Returns 0 when there is no level.
     */
    private static double time(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (level != mc.level) {
            STATES.clear();
            level = mc.level;
        }
        return mc.level == null ? 0.0 : (mc.level.getGameTime() + partialTick) / 20.0;
    }

    /**
     * Also clears the renderer's smoke trails. Scope values are left as they are.
     */
    public static void clear() {
        STATES.clear();
        level = null;
        WeaponHeatRenderer.clear();
    }

    public static void shot(UUID owner, ItemStack stack, GunDefinition definition, long event) {
        // Called before the checks so a level change resets states even for ignored shots.
        double now = time(0.0F);
        if (owner == null || definition == null || !definition.energyEffects().heat().enabled()) return;
        String id = GunData.identityId(stack);
        if (id.isBlank()) return;
        GunDefinition.HeatEffects config = definition.energyEffects().heat();
        WeaponHeatState state = STATES.computeIfAbsent(new Key(owner, id), ignored -> new WeaponHeatState());
        // The state drops duplicate event ids. After adding, the least recently used entries are
        // evicted until at most 128 remain.
        state.shot(event, now, config.perShot(), config.coolPerSecond());
        while (STATES.size() > 128) STATES.remove(STATES.keySet().iterator().next());
    }

    public static float heat(GunRenderContext context, UUID owner) {
        double now = time(context.partialTick());
        if (owner == null || !context.definition().energyEffects().heat().enabled()) return 0.0F;
        // A lookup also marks the entry as recently used.
        WeaponHeatState state = STATES.get(new Key(owner, GunData.identityId(context.stack())));
        return state == null ? 0.0F
            : state.sample(now, context.definition().energyEffects().heat().coolPerSecond());
    }

    public static UUID localOwner() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? null : player.getUUID();
    }

    /**
     * Resets to neutral first, so with no owner or heat disabled every texture gets multiplier 1
     * and no shift. For example, cold 0.5, hot 2.0 and heat 0.4 give 0.5 + 1.5 × 0.4 = 1.1.
     */
    public static Scope begin(GunRenderContext context, UUID owner) {
        net.minecraft.resources.ResourceLocation previousTexture = texture;
        float previousMultiplier = multiplier;
        float previousShift = redShift;
        redShift = 0.0F;
        java.util.Set<net.minecraft.resources.ResourceLocation> previousSurfaces = surfaceTextures;
        surfaceTextures = java.util.Set.of();
        texture = null;
        multiplier = 1.0F;
        GunDefinition.HeatEffects config = context.definition().energyEffects().heat();
        if (owner != null && config.enabled()) {
            texture = context.definition().gltfEmissiveTexture();
            // Also covers emissive textures of transparent nodes that have both a texture and an
            // emissive.
            surfaceTextures = context.definition().transparentNodes().values().stream()
                .filter(node -> node.texture() != null && node.emissive() != null)
                .map(node -> node.emissive())
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
            float visualHeat = heat(context, owner);
            redShift = config.redShift() ? visualHeat : 0.0F;
            multiplier = config.coldEmission() + (config.hotEmission()
                - config.coldEmission()) * visualHeat;
        }
        return () -> {
            texture = previousTexture;
            multiplier = previousMultiplier;
            surfaceTextures = previousSurfaces;
            redShift = previousShift;
        };
    }

    /**
     * Only the current scope's textures are shifted; others get 0.
     */
    public static float redShift(net.minecraft.resources.ResourceLocation emissive) {
        return emissive != null && (emissive.equals(texture) || surfaceTextures.contains(emissive))
            ? redShift : 0.0F;
    }

    /**
     * Only the current scope's textures are scaled; others get 1.
     */
    public static float emission(net.minecraft.resources.ResourceLocation emissive) {
        return emissive != null && (emissive.equals(texture) || surfaceTextures.contains(emissive))
            ? multiplier : 1.0F;
    }

    /**
     * Narrows close to throw no checked exception, so try-with-resources needs no catch.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private WeaponHeatEffects() {}
}
