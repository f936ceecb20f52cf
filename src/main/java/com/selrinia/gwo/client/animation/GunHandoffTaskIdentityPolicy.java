package com.selrinia.gwo.client.animation;

/** Decides whether a handoff task should be cancelled because its expected weapon is no longer selected. */
public final class GunHandoffTaskIdentityPolicy {

    private GunHandoffTaskIdentityPolicy() {}

    public static boolean shouldCancel(String actionId,
                                       String expectedIdentity,
                                       String selectedIdentity,
                                       String renderLockedIdentity) {
        // A task with no expected identity is never cancelled.
        if (expectedIdentity == null || expectedIdentity.isBlank()) {
            return false;
        }
        // A "drop" task survives while its weapon is still being rendered through the holster
        // lock, even if another weapon is already selected.
        if ("drop".equals(actionId)
                && expectedIdentity.equals(renderLockedIdentity)) {
            return false;
        }
        return !expectedIdentity.equals(selectedIdentity);
    }
}
