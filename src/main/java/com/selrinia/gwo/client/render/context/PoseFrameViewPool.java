/*
 * Lends out reusable PoseFrameView slots for first-person pose frames and prepares each slot
 * before handing back its lease. Every acquire path picks a slot the same way: an available view
 * already reusable for the owner, then any available view, then a newly appended one. A reusable
 * slot only receives the new PoseUpdate. Any other slot is rebuilt from the owner's pose template,
 * a bone sampler and a render status cache. The first call binds the pool to its thread, and later
 * calls from any other thread fail.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.animation.AnimationPose;
import com.selrinia.gwo.client.jme.JmeBonePoseSampler;
import com.selrinia.gwo.client.runtime.FlattenedBonePose;
import com.selrinia.gwo.client.runtime.PoseStructureCoordinator;
import com.selrinia.gwo.client.runtime.RuntimeAnimationSnapshot;
import com.selrinia.gwo.client.runtime.RuntimeBaseSample;
import com.selrinia.gwo.content.GunDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class PoseFrameViewPool {
    /**
     * Entries are only appended, when no view reports itself available, and nothing here removes
     * them, so the list grows to the largest number of views handed out at the same moment.
     */
    private final List<PoseFrameView> views = new ArrayList<>();
    /**
     * Null until the first assertOwnerThread call records the calling thread; it is never cleared
     * afterwards.
     */
    private Thread ownerThread;

    /**
     * Passes no gun definition, so when the owner has a model the slot gets an isolated sampler;
     * base and snapshot come from the owner.
     */
    public PoseFrameView.Lease acquire(FirstPersonPoseFrame owner, PoseUpdate update) {
        return acquire(owner, update, null, owner.baseSample(), owner.animationSnapshot());
    }

    public PoseFrameView.Lease acquire(
        FirstPersonPoseFrame owner,
        PoseUpdate update,
        GunDefinition definition,
        RuntimeBaseSample base,
        RuntimeAnimationSnapshot snapshot
    ) {
        if (owner == null) {
            throw new IllegalArgumentException("owner");
        }
        if (update == null) {
            throw new IllegalArgumentException("update");
        }
        // Runs before the views list is read, because ArrayList has no synchronisation of its own
        // and the pool relies on single-thread use.
        assertOwnerThread();
        // Preference order: the first available view reusable for this owner, else the first
        // available view of any owner, else a new one. For example, with [A in use, B available
        // for another owner, C available for this owner], C is chosen.
        PoseFrameView slot = views.stream()
            .filter(PoseFrameView::available)
            .filter(view -> view.reusableFor(owner))
            .findFirst()
            .or(() -> views.stream().filter(PoseFrameView::available).findFirst())
            .orElseGet(() -> {
                PoseFrameView created = new PoseFrameView(this);
                views.add(created);
                return created;
            });
        // A reused slot keeps its pose, sampler and status cache and only takes in the update; any
        // other slot is rebuilt for the new owner.
        if (slot.reusableFor(owner)) {
            slot.update(update, definition, base, snapshot);
        } else {
            AnimationPose pose = owner.poseTemplate().fork();
            pose.update(update);
            // No model gives no sampler. No definition gives an isolated sampler over the forked
            // pose. Otherwise the persistent runtime sampler is driven by the definition,
            // animation set, base and snapshot.
            JmeBonePoseSampler sampler = owner.model() == null
                ? null
                : definition == null
                    ? JmeBonePoseSampler.createIsolated(owner.model(), pose)
                    : JmeBonePoseSampler.createPersistentRuntime(
                        owner.model(), definition, owner.animationSet(), base, snapshot);
            BoneIndexTable boneIndex = owner.renderObject() == null
                ? BoneIndexTable.EMPTY
                : owner.renderObject().modularModel().boneIndex();
            // With a sampler, the cache is built over the sampler's flattened statuses; without
            // one, a fresh cache over the bone index table is used.
            GunRenderStatusCache status = sampler == null
                ? new GunRenderStatusCache(boneIndex)
                : statusCache(boneIndex, sampler.flattened());
            slot.initialize(owner, pose, sampler, status, update);
        }
        return slot.lease();
    }

    public PoseFrameView.Lease acquireDynamic(
        FirstPersonPoseFrame owner,
        GunDefinition definition,
        RuntimeBaseSample base,
        RuntimeAnimationSnapshot snapshot,
        float aim,
        float recoil,
        float actionProgress,
        Map<String, String> variables
    ) {
        // Unlike acquire, a null snapshot is rejected here, because the update is captured from
        // it.
        if (owner == null || snapshot == null) {
            throw new IllegalArgumentException("owner/snapshot");
        }
        assertOwnerThread();
        PoseFrameView slot = selectSlot(owner);
        // The update is captured through the chosen slot before the reuse check, so both branches
        // receive the same PoseUpdate instance.
        PoseUpdate update = slot.captureUpdate(snapshot, base, aim, recoil, actionProgress, variables);
        if (slot.reusableFor(owner)) {
            slot.update(update, definition, base, snapshot);
        } else {
            initialize(slot, owner, update, definition, base, snapshot);
        }
        return slot.lease();
    }

    /**
     * Like the snapshot variant, but captures the layer data through the
     * given structure coordinator.
     */
    public PoseFrameView.Lease acquireDynamic(
        FirstPersonPoseFrame owner,
        GunDefinition definition,
        RuntimeBaseSample base,
        RuntimeAnimationSnapshot snapshot,
        PoseStructureCoordinator coordinator,
        float aim,
        float recoil,
        float actionProgress,
        Map<String, String> variables
    ) {
        if (owner == null || snapshot == null || coordinator == null) {
            throw new IllegalArgumentException("owner/snapshot/coordinator");
        }
        assertOwnerThread();
        PoseFrameView slot = selectSlot(owner);
        // Layer data comes from the coordinator, but the snapshot is still passed on, where it
        // drives the persistent runtime sampler.
        PoseUpdate update = slot.captureUpdate(coordinator, base, aim, recoil, actionProgress, variables);
        if (slot.reusableFor(owner)) {
            slot.update(update, definition, base, snapshot);
        } else {
            initialize(slot, owner, update, definition, base, snapshot);
        }
        return slot.lease();
    }

    /**
     * Single pass over the views: it returns at once on an available view reusable for the owner,
     * remembers the first other available view, and appends a new view only when nothing is
     * available.
     */
    private PoseFrameView selectSlot(FirstPersonPoseFrame owner) {
        PoseFrameView available = null;
        for (int i = 0; i < views.size(); i++) {
            PoseFrameView view = views.get(i);
            if (!view.available()) {
                continue;
            }
            if (view.reusableFor(owner)) {
                return view;
            }
            if (available == null) {
                available = view;
            }
        }
        if (available != null) {
            return available;
        }
        PoseFrameView created = new PoseFrameView(this);
        views.add(created);
        return created;
    }

    /**
     * Rebuild path shared by both acquireDynamic overloads; it performs the same steps as the
     * rebuild branch inside acquire.
     */
    private void initialize(
        PoseFrameView slot,
        FirstPersonPoseFrame owner,
        PoseUpdate update,
        GunDefinition definition,
        RuntimeBaseSample base,
        RuntimeAnimationSnapshot snapshot
    ) {
        AnimationPose pose = owner.poseTemplate().fork();
        pose.update(update);
        JmeBonePoseSampler sampler = owner.model() == null
            ? null
            : definition == null
                ? JmeBonePoseSampler.createIsolated(owner.model(), pose)
                : JmeBonePoseSampler.createPersistentRuntime(
                    owner.model(), definition, owner.animationSet(), base, snapshot);
        BoneIndexTable boneIndex = owner.renderObject() == null
            ? BoneIndexTable.EMPTY
            : owner.renderObject().modularModel().boneIndex();
        GunRenderStatusCache status = sampler == null
            ? new GunRenderStatusCache(boneIndex)
            : statusCache(boneIndex, sampler.flattened());
        slot.initialize(owner, pose, sampler, status, update);
    }

    /**
     * Builds the status cache from the sampler's flattened statuses so the cache and the sampler
     * read the same status data.
     */
    private static GunRenderStatusCache statusCache(
        BoneIndexTable boneIndex, FlattenedBonePose flattened
    ) {
        return GunRenderStatusCache.wrap(boneIndex, flattened.statuses());
    }

    /**
     * Binds on the first call; any later call from a different thread throws
     * IllegalStateException.
     */
    void assertOwnerThread() {
        Thread current = Thread.currentThread();
        if (ownerThread != null
            && ownerThread != current) {
            throw new IllegalStateException("Pose frame views must remain render-thread confined");
        }
        if (ownerThread == null) {
            ownerThread = current;
        }
    }
}
