/*
 * Resolves 32-byte asset keys through a resolver and keeps them in a bounded, access-ordered cache
 * that only hands out copies. Lookups for the same id share one of 64 striped locks, so a missing
 * key is fetched by one thread while others with that id wait and then hit the cache. Across all
 * threads at most four resolver calls run at once, granted in fair order. Transient failures are
 * retried for up to three attempts with a growing delay, and interruption is turned into an
 * InterruptedIOException with the thread's interrupt flag restored.
 */
package com.selrinia.gwo.content.secure;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

final class AssetKeyRequestCache {
    /** Resolved asset keys are cached in access order; evicted entries are erased. */
    private final SelectiveZipArchive.AssetKeyResolver resolver;
    /**
     * Access order (the third argument true) moves an entry to the end on each get, so the first
     * entry in iteration is the least recently used one.
     */
    private final Map<String, byte[]> keys = new LinkedHashMap<>(32, .75F, true);
    /**
     * Lock striping: ids whose hashes fall in different slots can fetch at the same time.
     */
    private final Object[] locks = new Object[64];
    /**
     * Fair, so waiting resolver calls are admitted in arrival order.
     */
    private final Semaphore requests = new Semaphore(4, true);
    private final int capacity;
    /**
     * Passed to Thread.sleep, so it is in milliseconds; attempt 0 waits retryDelay and attempt 1
     * waits twice that.
     */
    private final long retryDelay;

    AssetKeyRequestCache(SelectiveZipArchive.AssetKeyResolver resolver, int capacity, long retryDelay) {
        this.resolver = resolver;
        this.capacity = capacity;
        this.retryDelay = retryDelay;
        for (int i = 0; i < locks.length; i++) locks[i] = new Object();
    }

    byte[] resolve(String pack, String keyId, String assetPath)
            throws IOException, GeneralSecurityException {
        // NUL separators keep ("a","bc") and ("ab","c") from forming the same id.
        String id = pack + '\0' + keyId + '\0' + assetPath;
        // Masking the sign bit keeps the index non-negative; a hash of -5 becomes 2147483643, and
        // 2147483643 % 64 = 59.
        synchronized (locks[(id.hashCode() & Integer.MAX_VALUE) % locks.length]) {
            synchronized (keys) {
                byte[] key = keys.get(id);
                // A copy is returned so that a caller erasing its array does not zero the cached
                // key.
                if (key != null) return key.clone();
            }
            // The remote request runs under the stripe lock but outside the keys lock, so cache
            // hits for other stripes are not blocked while it waits.
            byte[] key = request(pack, keyId, assetPath);
            // Only 32-byte keys are cached; anything else is erased and reported as an
            // IOException.
            if (key == null || key.length != 32) {
                GwoPackCrypto.erase(key);
                throw new IOException("Invalid protected asset key: " + assetPath);
            }
            synchronized (keys) {
                keys.put(id, key);
                // Evicts from the least-recently-used end until the size is within capacity, and
                // zeroes each evicted key.
                while (keys.size() > capacity) {
                    Iterator<Map.Entry<String, byte[]>> iterator = keys.entrySet().iterator();
                    Map.Entry<String, byte[]> eldest = iterator.next();
                    iterator.remove();
                    GwoPackCrypto.erase(eldest.getValue());
                }
                return key.clone();
            }
        }
    }

    private byte[] request(String pack, String keyId, String assetPath)
            throws IOException, GeneralSecurityException {
        // Attempts 0, 1 and 2 are made; a transient failure on attempt 2 is rethrown to the
        // caller.
        for (int attempt = 0;; attempt++) {
            try {
                requests.acquire();
                try {
                    return resolver.resolve(pack, keyId, assetPath);
                } finally {
                    // Released in finally so that a throwing resolver does not permanently take
                    // one of the four permits.
                    requests.release();
                }
            } catch (GwoOnlineKeyClient.TransientFailure error) {
                // Only TransientFailure is retried; other exceptions from the resolver pass
                // straight out.
                if (attempt >= 2) throw error;
                try {
                    Thread.sleep(retryDelay * (attempt + 1));
                } catch (InterruptedException interrupted) {
                    throw interrupted(interrupted);
                }
            } catch (InterruptedException interrupted) {
                throw interrupted(interrupted);
            }
        }
    }

    private static InterruptedIOException interrupted(InterruptedException cause) {
        // Restores the interrupt flag that catching InterruptedException cleared, so code further
        // up still sees the interruption.
        Thread.currentThread().interrupt();
        InterruptedIOException error = new InterruptedIOException("Protected asset request interrupted");
        error.initCause(cause);
        return error;
    }
}
