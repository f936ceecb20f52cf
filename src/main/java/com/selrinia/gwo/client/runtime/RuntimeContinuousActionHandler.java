/*
 * Tracks actions that run with no fixed end, with one entry per action and identity pair. Each
 * update call becomes lifecycle snapshots sent to RuntimeActionSync and an active flag sent to the
 * state sink. An active update starts or updates the pair's entry, and an inactive one completes
 * and removes it. Before either, any entry of the same action under another identity is completed
 * with phase "exit", so at most one identity per action stays tracked. Finite actions are rejected
 * with an exception.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.runtime.ActionCatalog;
import com.selrinia.gwo.runtime.RuntimeActionPhase;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class RuntimeContinuousActionHandler {

    @FunctionalInterface
    public interface StateSink {

        /**
         * progressMillis is already clamped to the range 0 to 1000.
         */
        void update(ActionCatalog action, boolean active, int progressMillis);
    }

    private final Map<String, Entry> entries = new HashMap<>();
    private final StateSink stateSink;
    /**
     * Source of entry generations. It is reset to zero by clear, so instance ids such as "aim@1"
     * can repeat after a clear.
     */
    private long instanceSequence;

    public RuntimeContinuousActionHandler() {
        this((action, active, progress) -> {
        });
    }

    /**
     * A null sink is replaced by a no-op, so later calls need no null checks.
     */
    public RuntimeContinuousActionHandler(StateSink stateSink) {
        this.stateSink = stateSink == null
                ? (action, active, progress) -> {
                }
                : stateSink;
    }

    public void update(
            String actionId,
            String identityId,
            String state,
            String phase,
            float progress,
            boolean active
    ) {
        // A null or blank action id is ignored, and neither the sink nor sync is told anything.
        if (actionId == null || actionId.isBlank()) {
            return;
        }

        ActionCatalog action = ActionCatalog.require(actionId);
        if (action.finite()) {
            throw new IllegalArgumentException(
                    "Finite action cannot be advanced by the continuous handler: "
                            + actionId
            );
        }

        String normalizedIdentity = identityId == null ? "" : identityId;
        // A null identity counts as empty; for example, action "aim" with identity null gives the
        // key "aim|".
        String key = actionId + "|" + normalizedIdentity;

        // Entries of the same action under another identity are closed out
        Iterator<Map.Entry<String, Entry>> staleIterator = entries.entrySet().iterator();
        while (staleIterator.hasNext()) {
            Map.Entry<String, Entry> candidate = staleIterator.next();
            if (!candidate.getKey().equals(key)
                    && candidate.getValue().actionId.equals(actionId)) {
                Entry stale = candidate.getValue();
                publish(
                        stale,
                        stale.state,
                        "exit",
                        stale.progress,
                        RuntimeGunTaskHandler.LifecycleStatus.COMPLETED
                );
                staleIterator.remove();
            }
        }

        Entry existing = entries.get(key);
        // Progress is scaled to thousandths and clamped. For example, 0.4567 becomes 457, 1.3
        // becomes 1000 and -0.2 becomes 0.
        int progressMillis = Math.clamp(Math.round(progress * 1000F), 0, 1000);

        // The sink hears about an inactive update even when no entry existed for the key.
        if (!active) {
            if (existing != null) {
                publish(
                        existing,
                        state,
                        phase,
                        progressMillis,
                        RuntimeGunTaskHandler.LifecycleStatus.COMPLETED
                );
                entries.remove(key);
            }
            stateSink.update(action, false, progressMillis);
            return;
        }

        // The sink is told the action is active before any lifecycle snapshot goes out.
        stateSink.update(action, true, progressMillis);

        if (existing == null) {
            // The generation comes from the counter before the entry is created, so a first start
            // under "aim" gives the instance id "aim@1".
            long generation = ++instanceSequence;
            Entry created = new Entry(actionId + "@" + generation, normalizedIdentity, actionId, generation);
            entries.put(key, created);
            publish(
                    created,
                    state,
                    phase,
                    progressMillis,
                    RuntimeGunTaskHandler.LifecycleStatus.STARTED
            );
            return;
        }

        // Republish only on a state or phase change or a new 25-step progress bucket
        if (!(state == null ? existing.actionId : state).equals(existing.state)
                || !(phase == null ? RuntimeActionPhase.ACTION.id() : phase).equals(existing.phase)
                || progressMillis / 25 != existing.progress / 25) {
            publish(
                    existing,
                    state,
                    phase,
                    progressMillis,
                    RuntimeGunTaskHandler.LifecycleStatus.UPDATED
            );
        }
    }

    public void clear() {
        stateSink.update(ActionCatalog.AIM, false, 0);
        stateSink.update(ActionCatalog.SPRINT, false, 0);
        stateSink.update(ActionCatalog.WEAPON_ALT_MODE, false, 0);
        stateSink.update(ActionCatalog.CHARGE, false, 0);
        stateSink.update(ActionCatalog.POSE, false, 0);
        entries.clear();
        instanceSequence = 0L;
    }

    /**
     * The entry's fields are set before the snapshot is built, so later change checks compare
     * against exactly what was last published.
     */
    private void publish(
            Entry entry,
            String state,
            String phase,
            int progress,
            RuntimeGunTaskHandler.LifecycleStatus status
    ) {
        entry.state = state == null ? entry.actionId : state;
        entry.phase = phase == null ? RuntimeActionPhase.ACTION.id() : phase;
        entry.progress = progress;

        RuntimeActionSync.INSTANCE.onLifecycle(new RuntimeGunTaskHandler.LifecycleSnapshot(
                entry.instanceId,
                entry.identityId,
                entry.actionId,
                entry.state,
                entry.phase,
                progress,
                entry.generation,
                status
        ));
    }

    /**
     * One tracked pair: fixed identity fields, plus the last state, phase and progress that were
     * published.
     */
    private static final class Entry {

        private final String instanceId;
        private final String identityId;
        private final String actionId;
        private final long generation;
        private String state = "";
        private String phase = "";
        private int progress;

        private Entry(String instanceId, String identityId, String actionId, long generation) {
            this.instanceId = instanceId;
            this.identityId = identityId;
            this.actionId = actionId;
            this.generation = generation;
        }
    }
}
