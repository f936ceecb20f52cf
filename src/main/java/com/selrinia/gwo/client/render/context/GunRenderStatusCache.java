/*
 * Stores per-bone render statuses and transforms for one gun in arrays ordered by BoneIndexTable,
 * so a name lookup is one indexOf plus an array read. The public constructor gives the cache its
 * own transform and status arrays sized to the index, or none when the index is empty. wrap
 * instead shares or copies a caller's status array and has no transform slots. get prefers a
 * stored status's global matrix over a stored transform, passing either through
 * JmeBonePoseSampler.correctMarkerMatrix. Names missing from the index are ignored by put and
 * reported absent by lookups.
 */
package com.selrinia.gwo.client.render.context;

import com.selrinia.gwo.client.jme.JmeBonePoseSampler;

import java.util.Arrays;

import org.joml.Matrix4f;

public final class GunRenderStatusCache {
	private final BoneIndexTable boneIndex;
	private final Matrix4f[] indexedTransforms;
	private final com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus[] indexedStatuses;
	/**
	 * False only when the caller's array is shared; clear then leaves that array untouched so the
	 * caller keeps its statuses.
	 */
	private final boolean ownsIndexedStatuses;

	public GunRenderStatusCache(BoneIndexTable boneIndex) {
		this.boneIndex = boneIndex == null ? BoneIndexTable.EMPTY : boneIndex;
		// Arrays stay null for an empty index; every accessor checks for null before indexing.
		this.indexedTransforms = this.boneIndex.empty() ? null : new Matrix4f[this.boneIndex.size()];
		this.indexedStatuses = this.boneIndex.empty() ? null : new com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus[this.boneIndex.size()];
		this.ownsIndexedStatuses = true;
	}

	private GunRenderStatusCache(BoneIndexTable boneIndex, com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus[] indexedStatuses,
			boolean ownsIndexedStatuses) {
		this.boneIndex = boneIndex == null ? BoneIndexTable.EMPTY : boneIndex;
		this.indexedTransforms = null;
		this.indexedStatuses = indexedStatuses;
		this.ownsIndexedStatuses = ownsIndexedStatuses;
	}

	// Shares the caller's array when its length matches the index; otherwise copies into an owned array.
	public static GunRenderStatusCache wrap(BoneIndexTable boneIndex, com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus[] indexedStatuses) {
		BoneIndexTable resolvedIndex = boneIndex == null ? BoneIndexTable.EMPTY : boneIndex;
		// Empty input gives a fresh cache with its own status and transform arrays rather than a
		// wrapper.
		if (resolvedIndex.empty() || indexedStatuses == null || indexedStatuses.length == 0) {
			return new GunRenderStatusCache(resolvedIndex);
		}
		if (indexedStatuses.length == resolvedIndex.size()) {
			return new GunRenderStatusCache(resolvedIndex, indexedStatuses, false);
		}
		// On a length mismatch with an index of size 5, input of length 3 fills slots 0–2 and
		// leaves 3–4 null, and input of length 7 drops the last two. The copy is owned, so later
		// changes to the caller's array are not seen.
		com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus[] resized = new com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus[resolvedIndex.size()];
		System.arraycopy(indexedStatuses, 0, resized, 0, Math.min(indexedStatuses.length, resized.length));
		return new GunRenderStatusCache(resolvedIndex, resized, true);
	}

	public void put(String boneName, Matrix4f transform) {
		if (boneName == null || boneName.isBlank() || transform == null) {
			return;
		}
		// The matrix is copied so the caller can reuse its own instance; the copy is made even
		// when the name is not indexed and it is then discarded.
		Matrix4f copy = new Matrix4f(transform);
		int index = this.boneIndex.indexOf(boneName);
		if (index >= 0 && this.indexedTransforms != null) {
			this.indexedTransforms[index] = copy;
		}
	}

	public void put(String boneName, com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus status) {
		if (boneName == null || boneName.isBlank() || status == null) {
			return;
		}
		int index = this.boneIndex.indexOf(boneName);
		if (index >= 0 && this.indexedStatuses != null) {
			this.indexedStatuses[index] = status;
		}
	}

	/**
	 * Out-of-range indexes are ignored rather than thrown.
	 */
	public void put(int index, com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus status) {
		if (status == null || this.indexedStatuses == null || index < 0 || index >= this.indexedStatuses.length) {
			return;
		}
		this.indexedStatuses[index] = status;
	}

	/**
	 * When a bone has both a status and a transform, the status's global matrix wins.
	 */
	public Matrix4f get(String boneName) {
		com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus status = status(boneName);
		if (status != null) {
			return JmeBonePoseSampler.correctMarkerMatrix(status.global());
		}
		int index = this.boneIndex.indexOf(boneName);
		if (index < 0) {
			return null;
		}
		Matrix4f indexedTransform = this.indexedTransforms == null ? null : this.indexedTransforms[index];
		if (indexedTransform != null) {
			return JmeBonePoseSampler.correctMarkerMatrix(indexedTransform);
		}
		return null;
	}

	public com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus status(String boneName) {
		int index = this.boneIndex.indexOf(boneName);
		return index < 0 ? null : status(index);
	}

	public com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus status(int index) {
		if (this.indexedStatuses == null || index < 0 || index >= this.indexedStatuses.length) {
			return null;
		}
		com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus indexedStatus = this.indexedStatuses[index];
		if (indexedStatus != null) {
			return indexedStatus;
		}
		return null;
	}

	/**
	 * True if either the status slot or the transform slot holds a value.
	 */
	public boolean contains(String boneName) {
		int index = this.boneIndex.indexOf(boneName);
		return index >= 0
				&& ((this.indexedStatuses != null && this.indexedStatuses[index] != null)
				|| (this.indexedTransforms != null && this.indexedTransforms[index] != null));
	}

	/**
	 * Only owned status arrays are wiped; transforms are always cleared when present.
	 */
	public void clear() {
		if (this.indexedTransforms != null) {
			Arrays.fill(this.indexedTransforms, null);
		}
		if (this.ownsIndexedStatuses && this.indexedStatuses != null) {
			Arrays.fill(this.indexedStatuses, null);
		}
	}

	/**
	 * Copies min(statuses.length, slots) entries from index 0. Trailing slots keep their old
	 * values when the input is shorter, and on a shared array this writes into the caller's array.
	 */
	public void refresh(com.selrinia.gwo.client.runtime.RuntimeBoneRenderStatus[] statuses) {
		if (this.indexedStatuses == null || statuses == null) {
			return;
		}
		System.arraycopy(statuses, 0, this.indexedStatuses, 0, Math.min(statuses.length, this.indexedStatuses.length));
	}

}
