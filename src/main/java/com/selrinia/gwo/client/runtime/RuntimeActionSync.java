/*
 * Forwards local action lifecycle snapshots to the server and keeps the latest accepted state of
 * other entities' actions. onLifecycle drops snapshots with blank ids, raise and drop actions, and
 * calls made while there is no connection. It also throttles UPDATED per instance and stamps each
 * payload with a rising sequence number. accept cancels a local instance that the server rejected,
 * and it fills or clears the remote cache from other entities' snapshots.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.network.ModPayloads;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Sends local action lifecycle changes to the server and caches remote action states.
 */
public final class RuntimeActionSync implements RuntimeGunTaskHandler.LifecycleListener {
    public static final RuntimeActionSync INSTANCE = new RuntimeActionSync();

    private static final long UPDATE_INTERVAL_MS = 100L;
    /**
     * Last send time per instance id; only UPDATED reads it, and entries are removed on completion
     * or cancel.
     */
    private final Map<String, Long> lastUpdateMs = new HashMap<>();
    private final Map<String, ModPayloads.ActionStateSnapshotPayload> remote = new HashMap<>();
    private long sequence;

    private RuntimeActionSync() {
    }

    @Override
    public void onLifecycle(RuntimeGunTaskHandler.LifecycleSnapshot snapshot) {
        if (snapshot == null || snapshot.identityId().isBlank() || snapshot.instanceId().isBlank()) {
            return;
        }
        if (!shouldSynchronize(snapshot.actionId())) {
            return;
        }
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only UPDATED is throttled; MARKER also maps to code 1 but always goes out. Every send
        // stamps the time, so an UPDATED within 100 ms of STARTED is dropped, for example a start
        // at 1000 followed by an update at 1060.
        if (snapshot.status() == RuntimeGunTaskHandler.LifecycleStatus.UPDATED
                && now - lastUpdateMs.getOrDefault(snapshot.instanceId(), 0L) < UPDATE_INTERVAL_MS) {
            return;
        }
        lastUpdateMs.put(snapshot.instanceId(), now);
        // Wire status codes: 0 started, 1 updated, 2 paused, 3 resumed, 4 completed, 5 canceled.
        int statusCode = switch (snapshot.status()) {
            case STARTED -> 0;
            case MARKER, UPDATED -> 1;
            case PAUSED -> 2;
            case RESUMED -> 3;
            case COMPLETED -> 4;
            case CANCELED -> 5;
        };
        PacketDistributor.sendToServer(new ModPayloads.ActionStatePayload(snapshot.identityId(),
                snapshot.instanceId(), nextSequence(), snapshot.actionId(), snapshot.state(), snapshot.phase(),
                snapshot.progress(), statusCode));
        if (statusCode == 4 || statusCode == 5) {
            lastUpdateMs.remove(snapshot.instanceId());
        }
    }

    /**
     * A null id is synchronized, because only the exact strings raise and drop are excluded.
     */
    static boolean shouldSynchronize(String actionId) {
        return !"raise".equals(actionId) && !"drop".equals(actionId);
    }

    public void accept(ModPayloads.ActionStateSnapshotPayload snapshot) {
        if (snapshot == null) {
            return;
        }
        LocalPlayer localPlayer = Minecraft.getInstance().player;
        // The local player's own states are never cached, and an accepted one is simply ignored.
        if (localPlayer != null && snapshot.entityId() == localPlayer.getId()) {
            if (!snapshot.accepted()) {
                RuntimeGunClient.INSTANCE.tasks().cancelInstance(snapshot.instanceId());
            }
            return;
        }
        // Terminal codes remove the entry whatever the accepted flag says; a rejected non-terminal
        // snapshot leaves any earlier entry in place.
        if (snapshot.status() == 4 || snapshot.status() == 5) {
            remote.remove(remoteKey(snapshot.entityId(), snapshot.actionId()));
        } else if (snapshot.accepted()) {
            remote.put(remoteKey(snapshot.entityId(), snapshot.actionId()), snapshot);
        }
    }

    /**
     * Returns null when nothing is cached for that entity and action.
     */
    public ModPayloads.ActionStateSnapshotPayload remoteState(int entityId, String actionId) {
        return remote.get(remoteKey(entityId, actionId));
    }

    private static String remoteKey(int entityId, String actionId) {
        return entityId + "|" + (actionId == null ? "" : actionId);
    }

    /**
     * The counter is not reset by clear, so numbers keep rising for the life of INSTANCE.
     */
    long nextSequence() {
        return ++sequence;
    }

    public void clear() {
        lastUpdateMs.clear();
        remote.clear();
    }
}
