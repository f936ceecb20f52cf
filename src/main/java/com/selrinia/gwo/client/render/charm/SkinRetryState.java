package com.selrinia.gwo.client.render.charm;

/**
 * Gate for one cache entry: begin admits one attempt at a time until success, and each failure
 * pushes back the earliest next start.
 */
final class SkinRetryState {
    private boolean loading;
    private boolean complete;
    private int failures;
    private long retryAt;

    synchronized boolean begin(long now) {
        if (loading || complete || now < retryAt) {
            return false;
        }
        loading = true;
        return true;
    }

    synchronized void succeeded() {
        loading = false;
        complete = true;
    }

    synchronized void failed(long now) {
        loading = false;
        // Exponential backoff, capped at five minutes
        long delay = Math.min(300_000L, 5_000L << Math.min(failures++, 6));
        retryAt = now + delay;
    }
}
