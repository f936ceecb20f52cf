/*
 * Per-thread nesting counter that is non-zero while a stowed gun renders. enter raises the
 * counter, and the returned Scope lowers it once.
 */
package com.selrinia.gwo.client.thirdperson;

public final class StowedGunRenderContext {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private StowedGunRenderContext() {
    }

    public static boolean active() { return DEPTH.get() > 0; }

    public static Scope enter() {
        DEPTH.set(DEPTH.get() + 1);
        return new Scope();
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {
        }

        @Override
        public void close() {
            // Closing a scope twice is ignored, so one scope never lowers the depth for another.
            // At zero the thread's value is removed and reads back as 0.
            if (closed) {
                return;
            }
            closed = true;
            int depth = DEPTH.get() - 1;
            if (depth <= 0) {
                DEPTH.remove();
            } else {
                DEPTH.set(depth);
            }
        }
    }
}
