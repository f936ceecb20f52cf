/*
 * Exposes an action owner token to code on the current thread only while a callback runs.
 * Afterwards it restores whatever token was set before, so nested run calls unwind correctly and
 * current() returns the innermost token.
 */
package com.selrinia.gwo.client.runtime;

public final class ActionOwnerContext {
    private static final ThreadLocal<ActionOwnerToken> CURRENT = new ThreadLocal<>();

    private ActionOwnerContext() {
    }

    public static ActionOwnerToken current() {
        return CURRENT.get();
    }

    public static void run(ActionOwnerToken token, Runnable callback) {
        if (callback == null) {
            return;
        }
        ActionOwnerToken previous = CURRENT.get();
        try {
            // A null token clears the slot for the callback instead of inheriting the outer owner.
            if (token == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(token);
            }
            callback.run();
        } finally {
            if (previous == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(previous);
            }
        }
    }
}
