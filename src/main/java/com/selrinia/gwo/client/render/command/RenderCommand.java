/*
 * Wraps one render action with the pass it belongs to and a source label. A lease-backed command
 * is built by `of` as a template that only borrows a pose-frame lease. `accept()` makes a copy
 * that retains its own lease, and the queue stores that copy. `execute()` on the copy hands the
 * owned lease to the consumer, and `close()` releases it. Executing a template that was never
 * accepted throws.
 */
package com.selrinia.gwo.client.render.command;

import com.selrinia.gwo.client.render.context.PoseFrameView;

import java.util.function.Consumer;

public final class RenderCommand implements AutoCloseable {
    private final RenderCommandPass pass;
    private final String source;
    private final Runnable action;
    /**
     * Borrowed lease of an unaccepted template. This object never retains or closes it.
     */
    private final PoseFrameView.Lease leaseSource;
    private final Consumer<PoseFrameView.Lease> leasedAction;
    private final boolean leaseRequired;
    /**
     * Set only on accepted copies, holding a retained lease. It is cleared on close, so a closed
     * accepted copy cannot be accepted again.
     */
    private PoseFrameView.Lease ownedLease;

    public RenderCommand(RenderCommandPass pass, String source, Runnable action) {
        this(pass, source, action, null, null, false, null);
    }

    private RenderCommand(
        RenderCommandPass pass,
        String source,
        Runnable action,
        PoseFrameView.Lease leaseSource,
        Consumer<PoseFrameView.Lease> leasedAction,
        boolean leaseRequired,
        PoseFrameView.Lease ownedLease
    ) {
        // Nulls and blanks fall back to OPAQUE, "unknown" and a no-op action, so the getters never
        // return null.
        this.pass = pass == null ? RenderCommandPass.OPAQUE : pass;
        this.source = source == null || source.isBlank() ? "unknown" : source;
        this.action = action == null ? () -> { } : action;
        this.leaseSource = leaseSource;
        this.leasedAction = leasedAction;
        this.leaseRequired = leaseRequired;
        this.ownedLease = ownedLease;
    }

    public static RenderCommand of(RenderCommandPass pass, String source) {
        return of(pass, source, () -> { });
    }

    public static RenderCommand of(RenderCommandPass pass, String source, Runnable action) {
        return new RenderCommand(pass, source, action);
    }

    public static RenderCommand of(
        RenderCommandPass pass,
        String source,
        PoseFrameView.Lease lease,
        Consumer<PoseFrameView.Lease> action
    ) {
        Consumer<PoseFrameView.Lease> safeAction = action == null ? ignored -> { } : action;
        // Without a lease the consumer is wrapped as a plain action that receives null, so accept
        // and execute need no lease.
        if (lease == null) {
            return of(pass, source, () -> safeAction.accept(null));
        }
        return new RenderCommand(pass, source, () -> { }, lease, safeAction, true, null);
    }

    /**
     * Always returns a new object. A lease-backed copy retains from the template's borrowed lease,
     * or from the owned one when an accepted copy is accepted again, so each copy must be closed
     * on its own.
     */
    RenderCommand accept() {
        if (!leaseRequired) {
            return new RenderCommand(pass, source, action, null, leasedAction, false, null);
        }
        PoseFrameView.Lease sourceLease = leaseSource != null ? leaseSource : ownedLease;
        if (sourceLease == null) {
            throw new IllegalStateException("Leased render command is closed");
        }
        PoseFrameView.Lease retained = sourceLease.retain();
        return new RenderCommand(pass, source, action, null, leasedAction, true, retained);
    }

    public RenderCommandPass pass() {
        return pass;
    }

    public String source() {
        return source;
    }

    public Runnable action() {
        return action;
    }

    public void execute() {
        // A leased consumer only runs on an accepted copy that still owns its lease. Templates and
        // closed copies throw here instead.
        if (leasedAction != null) {
            PoseFrameView.Lease lease = ownedLease;
            if (lease == null) {
                throw new IllegalStateException("Leased render command was not accepted");
            }
            leasedAction.accept(lease);
            return;
        }
        action.run();
    }

    @Override
    public void close() {
        PoseFrameView.Lease lease = ownedLease;
        if (lease == null) {
            return;
        }
        // The field is cleared before closing, so repeated close calls release the lease at most
        // once.
        ownedLease = null;
        lease.close();
    }
}
