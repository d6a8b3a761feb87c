/*
 * Stand-in for the host's org.corebounce.lib3d2.buffers.IC3DGeometryContainer: the arrays of a
 * polygon mesh. getIndices()[0] holds the vertex index of each face corner and [1] its uv index;
 * getVertexAttr()[0] holds xyz triples and [1] uv pairs; getFaces()[0] holds the first corner of
 * each face, [1] the first face of each material run, [2] the hole table (see
 * IC3DGeometryContainerUtils.HoleHelper). The arrays are the container's own, not copies.
 */
package org.corebounce.lib3d2.buffers;

public interface IC3DGeometryContainer {
	float[][] getVertexAttr();

	int[][] getIndices();

	int[][] getFaces();

	/** One material per material run of getFaces()[1]. */
	Object[] getMaterials();
}
