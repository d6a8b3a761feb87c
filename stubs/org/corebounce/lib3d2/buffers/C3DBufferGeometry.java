/*
 * Stand-in for the host's org.corebounce.lib3d2.buffers.C3DBufferGeometry: faces, edges and
 * vertices read from the arrays of a geometry container (layout in IC3DGeometryContainer), with
 * what the texturing asks of them computed on the mesh.
 */
package org.corebounce.lib3d2.buffers;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.math.Vector3Df;

public class C3DBufferGeometry {
	private final IC3DGeometryContainer container;

	public C3DBufferGeometry(IC3DGeometryContainer container) {
		this.container = container;
	}

	public IC3DGeometryContainer getContainer() {
		return container;
	}

	public Face getFace(int index) {
		return new Face(index);
	}

	/** A vertex of the mesh. */
	public class Vertex {
		private final int index;

		Vertex(int index) {
			this.index = index;
		}

		public Vector3Df getPosition(Vector3Df result) {
			float[] xyz = container.getVertexAttr()[0];
			result = result == null ? new Vector3Df() : result;
			return result.set(xyz[3 * index], xyz[3 * index + 1], xyz[3 * index + 2]);
		}
	}

	/** The edge from one corner of a face to the next. */
	public class Edge {
		private final Vertex from, to;

		Edge(Vertex from, Vertex to) {
			this.from = from;
			this.to = to;
		}

		/** Vertex 0 is where the edge starts, vertex 1 where it ends. */
		public Vertex getVertex(int i) {
			return i == 0 ? from : to;
		}
	}

	/** A face: a polygon of corners getFirstEdgeIndex() .. getFirstEdgeIndex() + getVertexCount() - 1. */
	public class Face {
		private final int index;

		Face(int index) {
			this.index = index;
		}

		public C3DBufferGeometry getGeometry() {
			return C3DBufferGeometry.this;
		}

		public int getIndex() {
			return index;
		}

		public int getFirstEdgeIndex() {
			return container.getFaces()[0][index];
		}

		public int getVertexCount() {
			int[] firstCorners = container.getFaces()[0];
			int end = index + 1 < firstCorners.length ? firstCorners[index + 1] : container.getIndices()[0].length;
			return end - getFirstEdgeIndex();
		}

		public int getEdgeCount() {
			return getVertexCount();
		}

		public Vertex getVertex(int corner) {
			return new Vertex(container.getIndices()[0][getFirstEdgeIndex() + corner]);
		}

		public Edge getEdge(int corner) {
			return new Edge(getVertex(corner), getVertex((corner + 1) % getVertexCount()));
		}

		public List<Vector3Df> getVerticesList() {
			List<Vector3Df> list = new ArrayList<>();
			for (int i = 0; i < getVertexCount(); i++)
				list.add(getVertex(i).getPosition(null));
			return list;
		}

		public Vector3Df getCenterPosition() {
			Vector3Df sum = new Vector3Df();
			for (Vector3Df p : getVerticesList())
				sum.add(p, sum);
			return sum.mulEq(1f / getVertexCount());
		}

		/** The unit normal of the polygon by Newell's method; zero for a degenerate face. */
		public Vector3Df getNormal() {
			List<Vector3Df> v = getVerticesList();
			Vector3Df n = new Vector3Df();
			for (int i = 0; i < v.size(); i++) {
				float[] a = v.get(i).c, b = v.get((i + 1) % v.size()).c;
				n.c[0] += (a[1] - b[1]) * (a[2] + b[2]);
				n.c[1] += (a[2] - b[2]) * (a[0] + b[0]);
				n.c[2] += (a[0] - b[0]) * (a[1] + b[1]);
			}
			return n.normalize();
		}

		/** Whether the normal is horizontal, within one degree, as on a wall. */
		public boolean isUpright() {
			return Math.abs(getNormal().c[1]) <= Math.sin(Math.toRadians(1));
		}

		/**
		 * Whether the other face faces the same way within the angle (radians) and its centre lies
		 * within the offset of this face's plane.
		 */
		public boolean isCoplanar(Face other, float angleTolerance, float offsetTolerance) {
			Vector3Df n = getNormal();
			if (n.length() == 0 || other.getNormal().angle(n) > angleTolerance)
				return false;
			return Math.abs(other.getCenterPosition().sub(getCenterPosition()).dot(n)) <= offsetTolerance;
		}

		/**
		 * The texture coordinate (u, v, 0) that the face's own uvs give to a position in its plane:
		 * the affine map through three corners, the given corner and its neighbours, or with -1 the
		 * corner whose neighbours span the largest triangle.
		 */
		public Vector3Df extrapolateTexcoord(Vector3Df position, Vector3Df result, int corner) {
			int n = getVertexCount();
			List<Vector3Df> v = getVerticesList();
			if (corner < 0) {
				float best = -1;
				for (int k = 0; k < n; k++) {
					float area = v.get((k + 1) % n).sub(v.get(k)).cross(v.get((k + n - 1) % n).sub(v.get(k)), null).length();
					if (area > best) {
						best = area;
						corner = k;
					}
				}
			}
			int[] corners = { corner, (corner + 1) % n, (corner + n - 1) % n };
			float[] uvs = container.getVertexAttr()[1];
			int[] uvIndices = container.getIndices()[1];
			Vector3Df origin = v.get(corners[0]);
			Vector3Df e1 = v.get(corners[1]).sub(origin), e2 = v.get(corners[2]).sub(origin);
			// position - origin = s e1 + t e2, solved in the plane with the Gram matrix
			Vector3Df p = position.sub(origin);
			float a = e1.dot(e1), b = e1.dot(e2), c = e2.dot(e2), d = p.dot(e1), e = p.dot(e2);
			float det = a * c - b * b;
			float s = (d * c - e * b) / det, t = (e * a - d * b) / det;
			result = result == null ? new Vector3Df() : result;
			for (int i = 0; i < 2; i++) {
				float uv0 = uvs[2 * uvIndices[getFirstEdgeIndex() + corners[0]] + i];
				float uv1 = uvs[2 * uvIndices[getFirstEdgeIndex() + corners[1]] + i];
				float uv2 = uvs[2 * uvIndices[getFirstEdgeIndex() + corners[2]] + i];
				result.c[i] = uv0 + s * (uv1 - uv0) + t * (uv2 - uv0);
			}
			result.c[2] = 0;
			return result;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Face && ((Face) o).getGeometry() == getGeometry() && ((Face) o).index == index;
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(getGeometry()) * 31 + index;
		}

		@Override
		public String toString() {
			return "face " + index;
		}
	}
}
