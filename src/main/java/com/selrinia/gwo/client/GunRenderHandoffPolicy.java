package com.selrinia.gwo.client;

/**
 * Pure decisions about which stack gets rendered while the main hand changes. Each one takes only
 * flags, so callers compute the state.
 */
final class GunRenderHandoffPolicy {
    private GunRenderHandoffPolicy() {}

    /**
     * A rendered GWO stack is stale when the actual main hand no longer holds a GWO item.
     */
    static boolean shouldSuppressStaleOutgoingGwo(boolean actualMainHandIsGwo, boolean renderedStackIsGwo) {
        return !actualMainHandIsGwo && renderedStackIsGwo;
    }

    /**
     * The actual main-hand stack replaces the rendered one only when both are GWO items of different
     * guns and the outgoing gun does not own the render.
     */
    static boolean shouldUseActualGwoStack(boolean actualMainHandIsGwo, boolean renderedStackIsGwo,
                                           boolean sameGunIdentity, boolean outgoingGunOwnsRender) {
        return actualMainHandIsGwo && renderedStackIsGwo && !sameGunIdentity && !outgoingGunOwnsRender;
    }

    /**
     * An empty rendered stack is suppressed while the actual main hand already holds a GWO item.
     */
    static boolean shouldSuppressCachedEmptyHand(boolean actualMainHandIsGwo, boolean renderedStackIsEmpty) {
        // This hides an empty rendered stack while a GWO item is already in the hand, so an empty
        // frame does not flash between items.
        return actualMainHandIsGwo && renderedStackIsEmpty;
    }
}
