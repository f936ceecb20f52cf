/*
 * Shares GunRenderObject instances between renders, keyed by gun id, module signature, item
 * identity, baked model, fallback texture, arm profile, shader-pack state and a reload counter.
 * get looks the key up under the map lock and, on a miss, runs onBuild, builds outside the lock,
 * then stores the result. clear empties the map and bumps the counter, so objects built before a
 * resource reload can no longer be returned.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.GltfModelCache;
import com.selrinia.gwo.client.runtime.ClientModuleTreeCache;
import com.selrinia.gwo.content.GunDefinition;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

public final class GunRenderObjectCache {
	private static final int MAX_ENTRIES = 64;
	/**
	 * Part of every key; it is changed only by clear, which increments it.
	 */
	private static long resourceReloadVersion;
	/**
	 * With access order set to true and removeEldestEntry, the map acts as an LRU cache: inserting
	 * a 65th entry drops the least recently used one. Plain get also reorders entries, so reads
	 * need the lock too.
	 */
	private static final Map<Key, GunRenderObject> CACHE = new LinkedHashMap<>(16, 0.75F, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Key, GunRenderObject> eldest) {
			return size() > MAX_ENTRIES;
		}
	};

	private GunRenderObjectCache() {
	}

	public static GunRenderObject get(
			GunDefinition definition,
			ClientModuleTreeCache.Snapshot moduleSnapshot,
			GltfModelCache.BakedGltfModel model,
			ResourceLocation fallbackTexture,
			Runnable onBuild) {
		return get(definition, moduleSnapshot, model, fallbackTexture, "", onBuild);
	}

	public static GunRenderObject get(
			GunDefinition definition,
			ClientModuleTreeCache.Snapshot moduleSnapshot,
			GltfModelCache.BakedGltfModel model,
			ResourceLocation fallbackTexture,
			String armProfileKey,
			Runnable onBuild) {
		return get(definition, moduleSnapshot, model, fallbackTexture, armProfileKey, "", "", onBuild);
	}

	public static GunRenderObject get(
			GunDefinition definition,
			ClientModuleTreeCache.Snapshot moduleSnapshot,
			GltfModelCache.BakedGltfModel model,
			ResourceLocation fallbackTexture,
			String armProfileKey,
			String itemIdentity,
			String shaderPackState,
			Runnable onBuild) {
		// The cache is not touched and onBuild does not run; the shared empty object is returned.
		if (definition == null || model == null) {
			return GunRenderObject.empty();
		}
		ClientModuleTreeCache.Snapshot snapshot = moduleSnapshot == null ? ClientModuleTreeCache.Snapshot.of("", List.of()) : moduleSnapshot;
		GunRenderObject.RenderObjectIdentity identity = new GunRenderObject.RenderObjectIdentity(
				GunRenderObject.gunId(definition, snapshot),
				snapshot.signature(),
				itemIdentity,
				resourceReloadVersion,
				armProfileKey,
				shaderPackState);
		// The model and fallback texture join the identity fields, so the same gun with a
		// different baked model or texture gets its own entry.
		Key key = new Key(identity.gunId(), identity.moduleSignature(), identity.itemIdentity(), model, fallbackTexture,
				identity.armProfileKey(), identity.shaderPackState(), identity.resourceReloadVersion());
		synchronized (CACHE) {
			GunRenderObject cached = CACHE.get(key);
			if (cached != null) {
				return cached;
			}
		}
		// The lock is released between lookup and build, so two threads that miss the same key can
		// both run onBuild and build; the later put replaces the earlier entry.
		if (onBuild != null) {
			onBuild.run();
		}
		GunRenderObject built = GunRenderObject.build(definition, snapshot, model, fallbackTexture, armProfileKey, identity);
		synchronized (CACHE) {
			CACHE.put(key, built);
		}
		return built;
	}

	public static void clear() {
		synchronized (CACHE) {
			CACHE.clear();
			resourceReloadVersion++;
		}
	}

	/**
	 * Kept separate from RenderObjectIdentity because it also compares the model and texture. Null
	 * strings become "", and a null model or module signature throws.
	 */
	private record Key(
			String gunId,
			String moduleSignature,
			String itemIdentity,
			GltfModelCache.BakedGltfModel model,
			ResourceLocation fallbackTexture,
			String armProfileKey,
			String shaderPackState,
			long resourceReloadVersion) {
		private Key {
			gunId = gunId == null ? "" : gunId;
			Objects.requireNonNull(moduleSignature, "moduleSignature");
			itemIdentity = itemIdentity == null ? "" : itemIdentity;
			Objects.requireNonNull(model, "model");
			armProfileKey = armProfileKey == null ? "" : armProfileKey;
			shaderPackState = shaderPackState == null ? "" : shaderPackState;
		}
	}
}
