/*
 * Keeps increasing request counters so that stale or repeated action messages are dropped. On the
 * server, the highest request id accepted is kept per player, action and gun identity, and any id
 * that is not higher is refused. On the client, the newest request id sent is kept per gun
 * identity. A response is accepted only if it answers exactly that request and is newer than the
 * last response accepted for the same action and identity. Each map is guarded by synchronizing on
 * itself.
 */
package com.selrinia.gwo.network;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class ActionRequestSequences {
    /**
     * Keyed by "uuid|action|identity", holding the highest accepted id.
     */
    private static final Map<String, Long> SERVER_REQUEST_SEQUENCES = new HashMap<>();
    /**
     * Maps a gun identity id to the highest request id the client has marked as sent.
     */
    private static final Map<String, Long> CLIENT_REQUEST_SEQUENCES = new HashMap<>();
    /**
     * Keyed by "action|identity", holding the last accepted response id.
     */
    private static final Map<String, Long> CLIENT_RESPONSE_SEQUENCES = new HashMap<>();

    private ActionRequestSequences() {
    }

    static boolean acceptClientResponse(String action, String identityId, long requestId) {
        if (action == null || action.isBlank() || identityId == null || identityId.isBlank() || requestId <= 0L) {
            return false;
        }
        String key = action + "|" + identityId;
        synchronized (CLIENT_REQUEST_SEQUENCES) {
            // Only the latest marked request counts: after marking 5 and then 7, a response to 5
            // is refused. An unmarked identity compares against 0, which no positive id matches.
            if (requestId != CLIENT_REQUEST_SEQUENCES.getOrDefault(identityId, 0L)) {
                return false;
            }
        }
        synchronized (CLIENT_RESPONSE_SEQUENCES) {
            // Blocks a repeated response to the same request: the first response to 7 stores 7,
            // and a second one fails requestId <= previous.
            long previous = CLIENT_RESPONSE_SEQUENCES.getOrDefault(key, 0L);
            if (requestId <= previous) {
                return false;
            }
            CLIENT_RESPONSE_SEQUENCES.put(key, requestId);
            return true;
        }
    }

    static void markClientRequest(String identityId, long requestId) {
        if (identityId != null && !identityId.isBlank() && requestId > 0L) {
            synchronized (CLIENT_REQUEST_SEQUENCES) {
                // Merging with max means an older id marked after a newer one leaves the newer id
                // in place.
                CLIENT_REQUEST_SEQUENCES.merge(identityId, requestId, Math::max);
            }
        }
    }

    static boolean acceptServerRequest(UUID playerId, String action, String identityId, long requestId) {
        if (playerId == null || action == null || action.isBlank() || identityId == null
                || identityId.isBlank() || requestId <= 0L) {
            return false;
        }
        // Counters are separate per action, so after accepting 3 for one action, id 1 for another
        // action on the same gun is still accepted.
        String key = playerId + "|" + action + "|" + identityId;
        synchronized (SERVER_REQUEST_SEQUENCES) {
            long previous = SERVER_REQUEST_SEQUENCES.getOrDefault(key, 0L);
            if (requestId <= previous) {
                return false;
            }
            SERVER_REQUEST_SEQUENCES.put(key, requestId);
            return true;
        }
    }

    static void clearServerRequestSequences() {
        synchronized (SERVER_REQUEST_SEQUENCES) {
            SERVER_REQUEST_SEQUENCES.clear();
        }
    }

    static void clearServerRequestSequences(UUID playerId) {
        if (playerId == null) {
            return;
        }
        // The trailing bar keeps this prefix from matching a key that merely starts with the same
        // characters; every server key begins with the player's UUID.
        String prefix = playerId + "|";
        synchronized (SERVER_REQUEST_SEQUENCES) {
            SERVER_REQUEST_SEQUENCES.keySet().removeIf(key -> key.startsWith(prefix));
        }
    }

    /**
     * Clears both client maps, each under its own lock.
     */
    static void clearClientResponseSequences() {
        synchronized (CLIENT_REQUEST_SEQUENCES) {
            CLIENT_REQUEST_SEQUENCES.clear();
        }
        synchronized (CLIENT_RESPONSE_SEQUENCES) {
            CLIENT_RESPONSE_SEQUENCES.clear();
        }
    }
}
