/*
 * Provides edge helpers: an edge's midpoint, its direction vector, and the edge of a face whose
 * midpoint lies lowest on the y axis. Instance methods look up edges by face and edge index in the
 * wrapped CEGeometry and delegate to the static helpers.
 */
package com.esri.texture.preparation.texturing;

import com.procedural.cemodel.CEGeometry;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.math.Vector3Df;

/**
 * Edge operations for geometry objects
 */
public class GeometryOperator {
	
	CEGeometry ceGeom;
	
	public GeometryOperator(CEGeometry ceGeom) {
		this.ceGeom = ceGeom;
	}
	
	public static Vector3Df getCenter(C3DBufferGeometry.Edge e) {
		// The midpoint is (p0 + p1) * 0.5; for example, (0,0,0) and (2,4,0) give (1,2,0).
		return e.getVertex(0).getPosition(null).add(e.getVertex(1).getPosition(null)).mul(0.5f);
	}

	public Vector3Df getEdgeCenter(int faceIdx, int edgeIdx) {
		return getCenter(ceGeom.getEdge(faceIdx, edgeIdx));
	}

	public static Vector3Df getDirVect(C3DBufferGeometry.Edge e) {
		Vector3Df p1 = e.getVertex(0).getPosition(null);
		Vector3Df p2 = e.getVertex(1).getPosition(null);
		// The direction runs from vertex 0 to vertex 1 and is left unscaled, so its length equals
		// the edge length.
		return p2.sub(p1);
	}

	public Vector3Df getEdgeDirVect(int faceIdx, int edgeIdx) {
		return getDirVect(ceGeom.getEdge(faceIdx, edgeIdx));
	}

	public C3DBufferGeometry.Edge getLowestEdge(int faceIdx) {

		int edgeCount = ceGeom.getFace(faceIdx).getEdgeCount();

		int lowestEdgeIdx = 0;
		// Starting at Float.MAX_VALUE lets the first edge win. The strict comparison keeps the
		// earlier edge on ties, and a face with no edges falls back to edge index 0.
		float lowestEdgeY = Float.MAX_VALUE;

		for (int i = 0; i < edgeCount; i++) {
			Vector3Df edgeCenter = getCenter(ceGeom.getEdge(faceIdx, i));

			if (edgeCenter.c[1] < lowestEdgeY) {
				lowestEdgeY = edgeCenter.c[1];
				lowestEdgeIdx = i;
			}
		}

		return ceGeom.getEdge(faceIdx, lowestEdgeIdx);
	}

	public Vector3Df getLowestEdgeDirVect(int faceIdx) {
		return getDirVect(getLowestEdge(faceIdx));
	}

}
