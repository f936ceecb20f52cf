package com.selrinia.gwo.client.thirdperson;

import net.minecraft.world.entity.LivingEntity;

/**
 * The entity whose held or stowed item is being drawn right now on this thread. Item renderers
 * are not told who holds the stack, so the draw is wrapped in a scope that names the holder; see
 * mixin.ItemRendererMixin.
 */
public final class ThirdPersonRenderOwner {
    /**
     * Each thread has its own owner, so a draw on one thread never sees another thread's holder.
     */
    private static final ThreadLocal<LivingEntity> CURRENT = new ThreadLocal<>();

    private ThirdPersonRenderOwner() {
    }

    /**
     * Null outside an item draw for an entity, and inside a draw that has no entity.
     */
    public static LivingEntity currentEntity() {
        return CURRENT.get();
    }

    /**
     * Scopes nest: closing one gives back the owner that was current when it was entered, so an
     * item drawn for one entity inside another entity's draw does not leak its owner outward.
     */
    public static Scope enter(LivingEntity entity) {
        // The previous owner must be captured before set() overwrites it. It is restored only when
        // the returned scope is closed, for example by try-with-resources.
        Scope scope = new Scope(CURRENT.get());
        set(entity);
        return scope;
    }

    private static void set(LivingEntity entity) {
        // The thread-local entry is removed rather than kept as null, as the stowed-gun depth is
        // at zero.
        if (entity == null) {
            // After this, currentEntity() returns null, as it does outside any scope.
            CURRENT.remove();
        } else {
            CURRENT.set(entity);
        }
    }

    public static final class Scope implements AutoCloseable {
        private final LivingEntity previous;
        private boolean closed;

        private Scope(LivingEntity previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            // Closing twice is a no-op, so a second close cannot restore an owner twice.
            if (closed) {
                return;
            }
            // This is marked before restoring, so a close re-entered from inside set() also
            // returns at once.
            closed = true;
            set(previous);
        }
    }
}
