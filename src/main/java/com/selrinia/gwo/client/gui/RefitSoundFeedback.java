/*
 * Decides which refit sound, if any, each UI event should produce, with null meaning silence. OPEN
 * plays at most once, and close makes the complete, hover and open calls silent. HOVER plays only
 * when the hovered token changes. Module and ammo completions must match the latest submitted
 * request id, so stale or uncommitted results stay silent.
 */
package com.selrinia.gwo.client.gui;

final class RefitSoundFeedback {
    private boolean opened;
    private boolean closed;
    private String hovered = "";
    private long moduleRequest;
    private RefitSoundEvent moduleEvent;
    private long ammoRequest;

    RefitSoundEvent open() {
        if (opened || closed) {
            return null;
        }
        opened = true;
        return RefitSoundEvent.OPEN;
    }

    RefitSoundEvent close() {
        if (closed) {
            return null;
        }
        closed = true;
        moduleEvent = null;
        ammoRequest = 0L;
        return RefitSoundEvent.BACK;
    }

    RefitSoundEvent hover(String token) {
        if (closed || hovered.equals(token)) {
            return null;
        }
        hovered = token;
        // Moving to an empty token resets the state silently, so returning to the same element
        // plays HOVER again.
        return token.isEmpty() ? null : RefitSoundEvent.HOVER;
    }

    void submitModules(long request, RefitSoundEvent event) {
        moduleRequest = request;
        moduleEvent = event;
    }

    RefitSoundEvent completeModules(long request, boolean committed) {
        // A completion for an older request returns null and leaves the pending event in place for
        // the current request.
        if (closed || request != moduleRequest) {
            return null;
        }
        RefitSoundEvent event = moduleEvent;
        moduleEvent = null;
        return committed ? event : null;
    }

    void submitAmmo(long request) {
        ammoRequest = request;
    }

    RefitSoundEvent completeAmmo(long request, boolean committed) {
        // Zero marks that no ammo request is pending, so a request id of 0 never plays AMMO.
        if (closed || ammoRequest == 0L || request != ammoRequest) {
            return null;
        }
        ammoRequest = 0L;
        return committed ? RefitSoundEvent.AMMO : null;
    }
}
