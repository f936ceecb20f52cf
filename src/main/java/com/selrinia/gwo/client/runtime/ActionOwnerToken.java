/*
 * Identifies the action instance that owns a piece of work by its action, generation and hand.
 * When no id is given, a string id is built from those three values.
 */
package com.selrinia.gwo.client.runtime;

import com.selrinia.gwo.runtime.ActionCatalog;

public record ActionOwnerToken(
        ActionCatalog action,
        long generation,
        int hand,
        String id
) {
    public ActionOwnerToken {
        if (action == null) {
            throw new IllegalArgumentException("Action owner requires an action");
        }
        // Generation is floored at 1 and hand at 0, so negative inputs never reach the record's
        // fields.
        generation = Math.max(1L, generation);
        hand = Math.max(0, hand);
        id = id == null || id.isBlank() ? ownerId(action, generation, hand) : id;
    }

    public static ActionOwnerToken create(String actionId, long generation) {
        return create(actionId, generation, 0);
    }

    public static ActionOwnerToken create(String actionId, long generation, int hand) {
        ActionCatalog action = ActionCatalog.require(actionId);
        return new ActionOwnerToken(action, generation, hand, ownerId(action, generation, hand));
    }

    private static String ownerId(ActionCatalog action, long generation, int hand) {
        // An action with id a, generation 3 and hand 0 gives "a#3"; with hand 2 it gives
        // "a#3@hand2".
        return action.id() + "#" + generation + (hand == 0 ? "" : "@hand" + hand);
    }
}
