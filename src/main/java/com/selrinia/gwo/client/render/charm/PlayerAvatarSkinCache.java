/*
 * Turns a module's avatar state into a skin texture, keeping one cache entry per player UUID. A
 * new entry starts with the default skin for that UUID and is switched to the fetched skin once
 * the profile lookup and skin load complete off the main thread. SkinRetryState allows one fetch
 * at a time per entry and delays retries after failures. clear drops every entry; results arriving
 * for a dropped entry are ignored because the map is checked by identity.
 */
package com.selrinia.gwo.client.render.charm;

import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.logging.LogUtils;
import com.selrinia.gwo.content.GunDefinition;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

public final class PlayerAvatarSkinCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Map<UUID, Entry> SKINS = new ConcurrentHashMap<>();

    private PlayerAvatarSkinCache() {
    }

    public static void clear() {
        SKINS.clear();
    }

    public static ResourceLocation texture(GunDefinition.ModuleDefinition module) {
        String rawUuid = module.states().getOrDefault("player_avatar_uuid", "").trim();
        String name = module.states().getOrDefault("player_avatar_name", "Player").trim();
        UUID resolvedUuid;
        try {
            // A missing or malformed UUID falls back to a name-based UUID built from
            // "OfflinePlayer:" and the name, which defaults to "Player".
            resolvedUuid = UUID.fromString(rawUuid);
        } catch (IllegalArgumentException ignored) {
            resolvedUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        UUID uuid = resolvedUuid;
        String resolvedName = name;
        Entry entry = SKINS.computeIfAbsent(
            uuid,
            key -> new Entry(DefaultPlayerSkin.get(key).texture())
        );
        // begin admits a fetch only when none is running, none has succeeded and any backoff has
        // passed, so per-frame calls normally just return the cached texture.
        if (entry.retry.begin(System.nanoTime() / 1_000_000L)) {
            Minecraft minecraft = Minecraft.getInstance();
            CompletableFuture.supplyAsync(() -> {
                try {
                    ProfileResult result = minecraft.getMinecraftSessionService().fetchProfile(uuid, true);
                    if (result != null && result.profile() != null) {
                        return result.profile();
                    }
                } catch (RuntimeException error) {
                    throw new CompletionException(error);
                }
                // An absent profile is treated as a failure so it goes through the same backoff as
                // an error.
                throw new IllegalStateException("Player profile is temporarily unavailable");
            }, Util.backgroundExecutor())
                .thenCompose(minecraft.getSkinManager()::getOrLoad)
                .thenAccept(skin -> minecraft.execute(() -> {
                    // If clear or a replacement removed this entry, the loaded skin is dropped
                    // instead of reviving a stale entry.
                    if (SKINS.get(uuid) != entry) {
                        return;
                    }
                    entry.texture = skin.texture();
                    entry.retry.succeeded();
                }))
                .exceptionally(error -> {
                    entry.retry.failed(System.nanoTime() / 1_000_000L);
                    LOGGER.warn("Unable to load player avatar skin {} ({})", resolvedName, uuid, error);
                    return null;
                });
        }
        return entry.texture;
    }

    private static final class Entry {
        private final SkinRetryState retry = new SkinRetryState();
        /**
         * volatile so a read on any thread sees the latest texture written after a load.
         */
        private volatile ResourceLocation texture;

        private Entry(ResourceLocation texture) {
            this.texture = texture;
        }
    }
}
