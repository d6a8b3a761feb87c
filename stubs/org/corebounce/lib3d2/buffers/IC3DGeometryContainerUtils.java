/* Stand-in for the host's org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils. */
package org.corebounce.lib3d2.buffers;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.collections.IntList;

public final class IC3DGeometryContainerUtils {
	private IC3DGeometryContainerUtils() {}

	/**
	 * Reads a hole table: runs of "outer face, number of holes, the hole faces", ended by -1. The
	 * table {-1} has no holes.
	 */
	public static class HoleHelper {
		private final Map<Integer, IntList> holes = new HashMap<>();
		private final Map<Integer, Integer> outers = new HashMap<>();

		public HoleHelper(int[] holeTable) {
			for (int i = 0; i < holeTable.length && holeTable[i] >= 0; i += 2 + holeTable[i + 1]) {
				IntList list = new IntList();
				for (int k = 0; k < holeTable[i + 1]; k++) {
					list.add(holeTable[i + 2 + k]);
					outers.put(holeTable[i + 2 + k], holeTable[i]);
				}
				holes.put(holeTable[i], list);
			}
		}

		public boolean hasHoles() {
			return !outers.isEmpty();
		}

		/** The holes of an outer face; null when it has none. */
		public IntList getHoles(int face) {
			return holes.get(face);
		}

		/** The outer face of a hole; -1 when the face is no hole. */
		public int getParentOuter(int face) {
			return outers.getOrDefault(face, -1);
		}
	}
}
