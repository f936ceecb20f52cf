/*
 * Decides whether a laser shows. In first person, a temporary enable adds to the persistent
 * setting after the gun becomes canted while that setting is off; third person uses only the
 * persistent setting.
 */
package com.selrinia.gwo.client.render.fx;

final class CantedLaserSession {
    private String identity = "";
    private boolean canted;
    private boolean temporaryEnabled;

    boolean active(String gunIdentity, boolean firstPerson, boolean persistentEnabled, boolean cantedTarget) {
        if (!firstPerson) {
            return persistentEnabled;
        }

        update(gunIdentity, persistentEnabled, cantedTarget);
        return persistentEnabled || temporaryEnabled;
    }

    /**
     * Returns the opposite of what is currently visible as the new persistent state, and clears
     * the temporary enable.
     */
    boolean nextPersistentState(String gunIdentity, boolean persistentEnabled, boolean cantedTarget) {
        update(gunIdentity, persistentEnabled, cantedTarget);

        boolean visible = persistentEnabled || temporaryEnabled;
        temporaryEnabled = false;
        return !visible;
    }

    /**
     * A new gun identity resets all state; the temporary enable is set only on the transition into
     * canted.
     */
    private void update(String gunIdentity, boolean persistentEnabled, boolean cantedTarget) {
        String nextIdentity = gunIdentity == null ? "" : gunIdentity;
        if (!identity.equals(nextIdentity)) {
            identity = nextIdentity;
            canted = false;
            temporaryEnabled = false;
        }

        if (!cantedTarget) {
            canted = false;
            temporaryEnabled = false;
            return;
        }

        if (!canted) {
            canted = true;
            temporaryEnabled = !persistentEnabled;
        } else if (persistentEnabled) {
            temporaryEnabled = false;
        }
    }
}
