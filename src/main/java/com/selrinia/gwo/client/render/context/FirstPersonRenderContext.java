package com.selrinia.gwo.client.render.context;

/**
 * First-person callbacks a {@link GunRenderSession} carries for one frame. The renderer that
 * builds the session supplies them, so {@link FirstPersonRenderCoordinator} can draw the effects
 * and lasers at its own points in the scope stencil sequence. A session without one is not a
 * first-person session.
 */
public interface FirstPersonRenderContext {
    /**
     * Shells, muzzle flash, barrel heat and the ordinary laser, drawn at the frame's gun pose.
     */
    void renderFirstPersonFx();

    /**
     * The plain laser, drawn on its own when the scope stencil splits it out of the effects.
     */
    void renderFirstPersonLaser();

    /**
     * The laser as seen through the scope, drawn while the stencil holds the inside of the ocular.
     */
    void renderFirstPersonScopeLaser();
}
