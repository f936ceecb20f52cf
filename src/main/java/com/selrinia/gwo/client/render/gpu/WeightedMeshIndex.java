/*
 * Deduplicates triangle corners into an index list. Two corners merge only when they are the same
 * Vertex instance and have identical prepared bytes, and each unique vertex records the first
 * corner that produced it.
 */
package com.selrinia.gwo.client.render.gpu;

import com.selrinia.gwo.client.GltfModelCache.Vertex;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class WeightedMeshIndex {

	record Result(List<Vertex> vertices, int[] sourceCorners, int[] indices) {}

	/**
	 * preparedData must hold corners.size() * stride bytes. For example, corners v0, v1, v0 with
	 * equal bytes give vertices [v0, v1], sources [0, 1] and indices [0, 1, 0].
	 */
	static Result build(List<Vertex> corners,
						ByteBuffer preparedData, int stride) {
		Map<Key, Integer> unique = new HashMap<>();
		List<Vertex> vertices = new ArrayList<>();
			List<Integer> sources = new ArrayList<>();
		int[] indices = new int[corners.size()];
		for (int i = 0; i < corners.size(); i++) {
			byte[] prepared = new byte[stride];
			preparedData.get(i * stride, prepared);
			Key key = new Key(corners.get(i), prepared);
			Integer index = unique.get(key);
			if (index == null) {
				index = vertices.size();
				unique.put(key, index);
				vertices.add(corners.get(i));
					sources.add(i);
			}
			indices[i] = index;
		}
			return new Result(List.copyOf(vertices),
					sources.stream().mapToInt(Integer::intValue).toArray(), indices);
	}

	/**
	 * Default record equality compares arrays by reference, so hashCode and equals use vertex
	 * identity plus array contents.
	 */
	private record Key(Vertex vertex, byte[] prepared) {

		@Override
		public int hashCode() {
			return 31 * System.identityHashCode(vertex) + Arrays.hashCode(prepared);
		}

		@Override
		public boolean equals(Object object) {
			return object instanceof Key key && vertex == key.vertex
					&& Arrays.equals(prepared, key.prepared);
		}
	}
}
