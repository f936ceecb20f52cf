/*
 * Caches content keys fetched by GwoOnlineKeyClient for 45 seconds, keyed by pack id and key id.
 * The map holds at most 32 keys, and the least recently used key is dropped first. Keys that
 * expire or are evicted have their arrays erased, and synchronized resolve serializes all cache
 * access.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class OnlineContentKeyProvider implements ContentKeyProvider {
    private static final long CACHE_NANOS = Duration.ofSeconds(45).toNanos();
    private static final int MAX_CACHE_ENTRIES = 32;
    private final GwoOnlineKeyClient client;
    /**
     * The true flag sets access order, so iteration starts at the least recently used key, which
     * trimCache removes.
     */
    private final Map<String, CachedKey> cache = new LinkedHashMap<>(16, 0.75f, true);

    OnlineContentKeyProvider(GwoOnlineKeyClient client) { this.client = client; }

    @Override public synchronized byte[] resolve(String packId, String keyId) throws IOException, GeneralSecurityException {
        // The NUL separator keeps distinct pairs apart: ("a","bc") and ("ab","c") give different
        // ids.
        long now = System.nanoTime(); String id = packId + "\0" + keyId;
        CachedKey cached = cache.get(id);
        // Returns the cached array itself, not a copy, so a caller that keeps the key must clone
        // it before this cache erases it.
        if (cached != null && cached.expiresAtNanos() > now) return cached.key();
        // An expired key is erased and removed before refetching.
        if (cached != null) { cache.remove(id); GwoPackCrypto.erase(cached.key()); }
        byte[] resolved = client.resolve(packId, keyId);
        cache.put(id, new CachedKey(resolved, now + CACHE_NANOS)); trimCache(); return resolved;
    }

    private void trimCache() {
        // Each pass removes and erases the eldest key until only 32 remain.
        while (cache.size() > MAX_CACHE_ENTRIES) {
            Iterator<Map.Entry<String, CachedKey>> iterator = cache.entrySet().iterator();
            Map.Entry<String, CachedKey> eldest = iterator.next(); iterator.remove(); GwoPackCrypto.erase(eldest.getValue().key());
        }
    }
    private record CachedKey(byte[] key, long expiresAtNanos) {}
}
