/*
 * Runs action requests at once when possible and otherwise queues them for retry on later ticks. A
 * request calls its attempt immediately. Any result other than BLOCKED is returned and removes
 * pending entries for the same action and identity. A blocked request is queued with an expiry,
 * replacing any earlier entry for that pair, and the queue is capped per action by policy and
 * overall at twelve. Generations from one shared counter mark the newest request for each action
 * and identity, and tick uses them to discard superseded entries.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.runtime.ActionCatalog;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RuntimeInputBuffer {

    /**
     * Overall queue cap, enforced by dropping from the head, which holds the oldest entries.
     */
    private static final int MAX_ENTRIES = 12;

    @FunctionalInterface
    public interface Attempt {

        Outcome tryRun();
    }

    public enum Outcome {
        EXECUTED,
        BLOCKED,
        BUFFERED,
        DROP
    }

    private final Deque<Entry> entries = new ArrayDeque<>();
    private final Map<String, Long> latestGeneration = new HashMap<>();
    private long requestSequence;

    /**
     * Uses the action policy's window as the time-to-live. The action id is trimmed before lookup.
     */
    public Outcome request(String actionId, String identityId, Attempt attempt) {
        ActionCatalog action = ActionCatalog.require(normalize(actionId));
        ActionBufferPolicy.Policy policy = ActionBufferPolicy.forAction(action);
        return request(action.id(), identityId, policy.windowMs(), attempt);
    }

    public Outcome request(String actionId, String identityId, long ttlMs, Attempt attempt) {
        // A null attempt is dropped before any generation is recorded.
        if (attempt == null) {
            return Outcome.DROP;
        }

        String normalizedAction = normalize(actionId);
        String normalizedIdentity = normalize(identityId);

        ActionCatalog action = ActionCatalog.require(normalizedAction);
        ActionBufferPolicy.Policy policy = ActionBufferPolicy.forAction(action);
        String key = key(normalizedAction, normalizedIdentity);

        long generation = ++requestSequence;
        // The generation is recorded before the attempt runs, so any older queued entry for this
        // pair counts as superseded even when this request succeeds at once.
        latestGeneration.put(key, generation);

        Outcome first = attempt.tryRun();
        // EXECUTED, BUFFERED or DROP from the attempt itself is passed straight back.
        if (first != Outcome.BLOCKED) {
            entries.removeIf(entry -> entry.actionId().equals(normalizedAction)
                    && entry.identityId().equals(normalizedIdentity));
            return first;
        }
        // A policy allowing no queued entries drops a blocked request instead of buffering it.
        if (policy.maxQueued() == 0) {
            return Outcome.DROP;
        }

        entries.removeIf(entry -> entry.actionId().equals(normalizedAction)
                && entry.identityId().equals(normalizedIdentity));
        // The expiry is clamped to between 1 and 2000 ms from now. For example, a TTL of 0 becomes
        // 1 ms and a TTL of 5000 becomes 2000 ms.
        entries.addLast(new Entry(
                normalizedAction,
                normalizedIdentity,
                generation,
                System.currentTimeMillis() + Math.clamp(ttlMs, 1L, 2000L),
                attempt
        ));
        // The removeIf above already leaves at most one entry per pair, so this limit applies
        // across different identities of the same action.
        trimAction(normalizedAction, policy.maxQueued());

        while (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }

        return Outcome.BUFFERED;
    }

    /**
     * Walks the queue from oldest to newest. At most one entry executes per tick.
     */
    public void tick(String heldIdentityId) {
        long now = System.currentTimeMillis();
        String held = normalize(heldIdentityId);
        Iterator<Entry> iterator = entries.iterator();

        while (iterator.hasNext()) {
            Entry entry = iterator.next();

            // Expired entries are removed whatever the state of the other checks.
            if (now > entry.expiresAtMs()) {
                iterator.remove();
                continue;
            }

            // A newer request for the same action and identity supersedes this one
            long latest = latestGeneration.getOrDefault(
                    key(entry.actionId(), entry.identityId()),
                    -1L
            );
            if (entry.generation() != latest) {
                iterator.remove();
                continue;
            }

            // An entry with a blank identity runs whatever item is held. An entry bound to an
            // identity is discarded once another item is held.
            if (!entry.identityId().isBlank() && !entry.identityId().equals(held)) {
                iterator.remove();
                continue;
            }

            Outcome outcome = entry.attempt().tryRun();

            // A BLOCKED entry stays in the queue for the next tick. Any other outcome removes it.
            if (outcome != Outcome.BLOCKED) {
                iterator.remove();
            }

            // Stopping here leaves later entries untouched until the next tick.
            if (outcome == Outcome.EXECUTED) {
                break;
            }
        }
    }

    /**
     * A blank action or identity works as a wildcard; for example, cancel("", "x") removes every
     * entry and generation record for identity x.
     */
    public void cancel(String actionId, String identityId) {
        String normalizedAction = normalize(actionId);
        String normalizedIdentity = normalize(identityId);

        entries.removeIf(entry -> (normalizedAction.isBlank() || entry.actionId().equals(normalizedAction))
                && (normalizedIdentity.isBlank() || entry.identityId().equals(normalizedIdentity)));

        latestGeneration.entrySet().removeIf(entry -> {
            // The key is split at the NUL separator written by key(), which restores the action
            // and identity parts.
            int separator = entry.getKey().indexOf('\0');
            String queuedAction = separator < 0 ? entry.getKey() : entry.getKey().substring(0, separator);
            String queuedIdentity = separator < 0 ? "" : entry.getKey().substring(separator + 1);
            return (normalizedAction.isBlank() || queuedAction.equals(normalizedAction))
                    && (normalizedIdentity.isBlank() || queuedIdentity.equals(normalizedIdentity));
        });
    }

    public void clear() {
        entries.clear();
        latestGeneration.clear();
        // Resetting the counter is possible because the generation map is emptied with it, so no
        // stale generation remains to match a new one.
        requestSequence = 0L;
    }

    public int size() {
        return entries.size();
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }

    private static String key(String actionId, String identityId) {
        return actionId + "\0" + identityId;
    }

    // Drops the oldest entries of the action until at most maxQueued remain
    private void trimAction(String actionId, int maxQueued) {
        int count = 0;
        for (Entry entry : entries) {
            if (entry.actionId().equals(actionId)) {
                count++;
            }
        }
        // Entries are added at the tail, so the first match from the head is the oldest. For
        // example, three reload entries under maxQueued 2 lose the earliest one.
        while (count > maxQueued) {
            Iterator<Entry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().actionId().equals(actionId)) {
                    iterator.remove();
                    count--;
                    break;
                }
            }
        }
    }

    /**
     * A queued request: the normalized pair, the generation it had when queued, its absolute
     * expiry in epoch milliseconds, and the attempt to retry.
     */
    private record Entry(
            String actionId,
            String identityId,
            long generation,
            long expiresAtMs,
            Attempt attempt
    ) {
    }
}
