/*
 * Turns client-requested fire event ids into ids that strictly increase for each shooter and gun
 * pair. Each scope remembers the last id it gave out. A requested id is kept if it is above that
 * value and not too far ahead; otherwise the next id in sequence is used. Scopes are held in
 * access order, and the least recently used ones are evicted past a cap so memory stays bounded.
 * Every method that reads or changes the map is synchronized on the instance.
 */
package com.selrinia.gwo.network;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CanonicalFireEventIds {
    private static final int DEFAULT_MAX_SCOPES = 1024;
    /**
     * The largest jump above the last id that a request may make and still be kept as is.
     */
    private static final long MAX_REQUEST_AHEAD = 1_000_000L;

    private final int maxScopes;
    private final Map<Scope, Long> latestByScope;

    public CanonicalFireEventIds() {
        this(DEFAULT_MAX_SCOPES);
    }

    CanonicalFireEventIds(int maxScopes) {
        this.maxScopes = Math.max(1, maxScopes);
        // The true flag orders iteration from least to most recently accessed, which eviction
        // relies on.
        this.latestByScope = new LinkedHashMap<>(16, 0.75F, true);
    }

    public synchronized long canonicalize(int shooterId, String gunIdentity, long requestedId) {
        return canonicalize(Integer.toString(shooterId), gunIdentity, requestedId);
    }

    public synchronized long canonicalize(String shooterScope, String gunIdentity, long requestedId) {
        // A missing shooter or gun gives -1, which the sequence never produces because every
        // stored and returned id is at least 1.
        if (shooterScope == null || shooterScope.isBlank() || gunIdentity == null || gunIdentity.isBlank()) {
            return -1L;
        }
        Scope scope = new Scope(shooterScope, gunIdentity);
        long latest = latestByScope.getOrDefault(scope, 0L);
        long next = safeNext(latest);
        // Clamped so that adding the window cannot overflow near Long.MAX_VALUE.
        long maxAccepted = latest > Long.MAX_VALUE - MAX_REQUEST_AHEAD
                ? Long.MAX_VALUE
                : latest + MAX_REQUEST_AHEAD;
        // With latest 10, a request of 15 is kept, while a request of 10, or of 2,000,000 (beyond
        // 1,000,010), becomes 11; Long.MAX_VALUE itself is never kept.
        long canonical = requestedId > latest && requestedId <= maxAccepted && requestedId < Long.MAX_VALUE
                ? requestedId
                : next;
        latestByScope.put(scope, canonical);
        // Runs after the put, so a new scope can push out the least recently used one.
        evictOldestScopes();
        return canonical;
    }

    public synchronized void removeShooter(String shooterScope) {
        if (shooterScope == null || shooterScope.isBlank()) {
            return;
        }
        latestByScope.keySet().removeIf(scope -> shooterScope.equals(scope.shooterScope()));
    }

    synchronized int scopeCount() {
        return latestByScope.size();
    }

    public synchronized void clear() {
        latestByScope.clear();
    }

    private static long safeNext(long latest) {
        // A fresh scope starts at 1; once latest reaches Long.MAX_VALUE - 1, the sequence wraps
        // back to 1.
        return latest > 0L && latest < Long.MAX_VALUE - 1L ? latest + 1L : 1L;
    }

    private void evictOldestScopes() {
        // Removes from the front, the least recently used end, until the size is back at
        // maxScopes.
        while (latestByScope.size() > maxScopes) {
            Iterator<Scope> iterator = latestByScope.keySet().iterator();
            iterator.next();
            iterator.remove();
        }
    }

    private record Scope(String shooterScope, String gunIdentity) {
    }
}
