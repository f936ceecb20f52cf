/*
 * Serves as a reusable, pool-owned view of one first-person frame's pose, pose sampler, status
 * cache and current PoseUpdate. The pool sets it up with initialize, and update or captureUpdate
 * refresh it, but only while it has no open lease. lease hands out Lease handles, and each one
 * counts toward leaseCount until it is closed once. Retaining and closing check the pool's owner
 * thread. Once the count returns to zero the view is available again.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.runtime.PoseStructureCoordinator;
import com.selrinia.gwo.client.runtime.RuntimeAnimationSnapshot;
import com.selrinia.gwo.client.runtime.RuntimeBaseSample;
import com.selrinia.gwo.content.GunDefinition;

import java.util.Map;

/**
 * Pooled frame-transient handle for the first-person pose path.
 * Holds reusable handles to collaborator objects together with the
 * PoseUpdate for the active frame. The referenced pose, sampler and
 * status cache remain owned by their collaborators.
 */
public final class PoseFrameView {
    private final PoseFrameViewPool pool;
    private FirstPersonPoseFrame owner;
    private AnimationPose pose;
    private JmeBonePoseSampler poseSampler;
    private GunRenderStatusCache statusCache;
    private PoseUpdate update;

    /**
     * Holds the number of open Lease handles; every mutator throws while it is non-zero.
     */
    private int leaseCount;

    PoseFrameView(PoseFrameViewPool pool) {
        this.pool = pool;
    }

    void initialize(FirstPersonPoseFrame owner, AnimationPose pose,
                    JmeBonePoseSampler poseSampler, GunRenderStatusCache statusCache,
                    PoseUpdate update) {
        // Rebinding is refused while leased, so readers never see another owner's objects.
        if (leaseCount != 0) throw new IllegalStateException(
                "Cannot overwrite a leased pose frame view");
        this.owner = owner;
        this.pose = pose;
        this.poseSampler = poseSampler;
        this.statusCache = statusCache;
        this.update = update;
    }

    /**
     * Applies the update to the pose first and then to the sampler, if there is one. The status
     * cache refreshes from the sampler's flattened statuses only when a sampler exists, and the
     * new update is stored last.
     */
    void update(PoseUpdate update, GunDefinition definition, RuntimeBaseSample base,
                RuntimeAnimationSnapshot snapshot) {
        if (leaseCount != 0) throw new IllegalStateException(
                "Cannot update a leased pose frame view");
        pose.update(update);
        if (poseSampler != null) {
            if (poseSampler.persistentRuntimeBacked()) {
                poseSampler.updatePersistent(update);
            } else {
                // This isolated path reads owner.animationSet(), so it needs an owner that
                // initialize has bound.
                poseSampler.updateIsolated(pose, definition, owner.animationSet(),
                        base, snapshot);
            }
            statusCache.refresh(poseSampler.flattened().statuses());
        }
        this.update = update;
    }

    PoseUpdate captureUpdate(RuntimeAnimationSnapshot snapshot, RuntimeBaseSample base,
                             float aim, float recoil, float actionProgress,
                             Map<String, String> variables) {
        if (leaseCount != 0) throw new IllegalStateException(
                "Cannot update a leased pose frame view");
        // The previous update is passed in and replaced by whatever captureForSlot returns.
        update = PoseUpdate.captureForSlot(update, snapshot, base, aim, recoil,
                actionProgress, variables);
        return update;
    }

    /** Refills the already-bound update from the given coordinator. */
    PoseUpdate captureUpdate(PoseStructureCoordinator coordinator, RuntimeBaseSample base,
                             float aim, float recoil, float actionProgress,
                             Map<String, String> variables) {
        if (leaseCount != 0)
            throw new IllegalStateException("Cannot update a leased pose frame view");
        // This runs in two steps: refreshBound sizes the update to the coordinator's layer count,
        // then the coordinator writes layers through that update's layerWriter. The second result
        // becomes the stored update.
        update = PoseUpdate.refreshBound(
                update, coordinator.layerCount(), base, aim, recoil, actionProgress, variables);
        update = coordinator.refreshInto(
                update, base, aim, recoil, actionProgress, variables, update.layerWriter());
        return update;
    }

    /**
     * Compares by identity, not equals.
     */
    boolean reusableFor(FirstPersonPoseFrame owner) {
        return this.owner == owner;
    }

    /**
     * Does not check the thread itself; Lease.retain does that before calling here.
     */
    Lease lease() {
        leaseCount++;
        return new Lease(this);
    }

    /**
     * Throws instead of letting the count go negative, which would make available report wrongly.
     */
    private void release() {
        pool.assertOwnerThread();
        if (leaseCount <= 0) throw new IllegalStateException(
                "Pose frame view lease underflow");
        leaseCount--;
    }

    boolean available() { return leaseCount == 0; }

    /** Nested, close-once ownership handle. */
    public static final class Lease implements AutoCloseable {
        /**
         * Set to null on close, so every accessor then throws through requireOpen.
         */
        private PoseFrameView view;

        private Lease(PoseFrameView view) {
            this.view = view;
        }

        /**
         * Returns a new, separate Lease that must be closed on its own; lease plus retain gives a
         * count of 2.
         */
        public Lease retain() {
            PoseFrameView current = requireOpen();
            current.pool.assertOwnerThread();
            return current.lease();
        }

        public PoseFrameView view() { return requireOpen(); }

        public FirstPersonPoseFrame owner() {
            return requireOpen().owner;
        }

        public AnimationPose pose() { return requireOpen().pose; }

        public JmeBonePoseSampler poseSampler() {
            return requireOpen().poseSampler;
        }

        public GunRenderStatusCache statusCache() {
            return requireOpen().statusCache;
        }

        public PoseUpdate update() { return requireOpen().update; }

        private PoseFrameView requireOpen() {
            if (view == null) throw new IllegalStateException(
                    "Pose frame view lease is closed");
            return view;
        }

        @Override
        public void close() {
            // Closing is idempotent: only the first close of a Lease decrements, so closing both
            // leases from the example above returns the count to 0.
            PoseFrameView current = view;
            if (current == null) return;
            current.pool.assertOwnerThread();
            view = null;
            current.release();
        }
    }
}
