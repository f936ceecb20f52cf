/*
 * Tracks, per thread, whether a DIRECT first-person frame and a pass inside it are open, so
 * rendering code can reject nested frames or passes and fail loudly if the legacy submission chain
 * runs during a frame. begin stores a fresh FrameState in a ThreadLocal and returns a Scope whose
 * close removes it. beginPass flags that state's pass as open and returns a PassScope whose close
 * clears the flag. Scopes must nest: begin, beginPass, pass close, then frame close.
 */
package com.selrinia.gwo.client.render.direct;

public final class DirectRendererGuard {
    private static final ThreadLocal<FrameState> ACTIVE_FRAME = new ThreadLocal<>();

    private DirectRendererGuard() {}

    public static Scope begin() {
        // Only one frame per thread: a second begin before the first Scope closes throws and keeps
        // the existing state.
        if (ACTIVE_FRAME.get() != null) {
            throw new IllegalStateException("A first-person renderer frame is already active");
        }
        ACTIVE_FRAME.set(new FrameState());
        return new Scope();
    }

    /**
     * Throws whenever a frame is open on this thread, whether or not a pass is; outside a frame it
     * returns silently.
     */
    public static void assertLegacySubmissionAllowed(String source) {
        FrameState state = ACTIVE_FRAME.get();
        if (state == null) {
            return;
        }
        throw new IllegalStateException(
                "DIRECT first-person renderer entered the legacy submission chain: "
                        + safeSource(source)
        );
    }

    public static boolean active() {
        return ACTIVE_FRAME.get() != null;
    }

    public static PassScope beginPass() {
        FrameState state = ACTIVE_FRAME.get();
        if (state == null) {
            throw new IllegalStateException("A DIRECT pass requires an active DIRECT frame");
        }
        if (state.passOpen) {
            throw new IllegalStateException("A DIRECT first-person pass is already active");
        }
        state.passOpen = true;
        return new PassScope(state);
    }

    private static String safeSource(String source) {
        return source == null || source.isBlank() ? "unknown" : source;
    }

    private static final class FrameState {
        private boolean passOpen;
    }

    public static final class Scope implements AutoCloseable {
        private boolean closed;

        private Scope() {}

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            FrameState state = ACTIVE_FRAME.get();
            // Removes the ThreadLocal before throwing, so a leaked pass still ends the frame and
            // the next begin on this thread can succeed.
            if (state != null && state.passOpen) {
                ACTIVE_FRAME.remove();
                throw new IllegalStateException(
                        "DIRECT first-person pass was not closed before frame exit"
                );
            }
            ACTIVE_FRAME.remove();
        }
    }

    public static final class PassScope implements AutoCloseable {
        private final FrameState owner;
        private boolean closed;

        private PassScope(FrameState owner) {
            this.owner = owner;
        }

        @Override
        public void close() {
            if (closed) {
                return;
            }
            closed = true;
            FrameState current = ACTIVE_FRAME.get();
            // Identity check: once the owning frame has ended or a newer one has begun, close
            // throws and leaves the flag untouched.
            if (current != owner) {
                throw new IllegalStateException(
                        "DIRECT pass closed outside its owning frame"
                );
            }
            owner.passOpen = false;
        }
    }
}
