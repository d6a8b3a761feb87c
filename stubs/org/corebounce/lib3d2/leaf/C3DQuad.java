/* Stand-in for the host's renderer: org.corebounce.lib3d2.leaf.C3DQuad, the outline of four points in one colour. */
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.math.Vector3Df;

public class C3DQuad extends C3DNode {
	private final Vector3Df[] points = new Vector3Df[4];
	private final boolean closed;
	private final C3DColor color;

	/** points: four x, y, z triples; closed: the last point is joined to the first. */
	public C3DQuad(float[][] points, boolean closed, C3DColor color) {
		for (int i = 0; i < 4; i++)
			this.points[i] = new Vector3Df(points[i]);
		this.closed = closed;
		this.color = color;
	}

	public void setPoint(int i, Vector3Df p) {
		points[i] = new Vector3Df(p);
	}

	public void setPoint(int i, float x, float y, float z) {
		points[i] = new Vector3Df(x, y, z);
	}

	/** Copies of the points. */
	public Vector3Df[] getPoints() {
		Vector3Df[] copy = new Vector3Df[4];
		for (int i = 0; i < 4; i++)
			copy[i] = new Vector3Df(points[i]);
		return copy;
	}

	public boolean isClosed() {
		return closed;
	}

	public C3DColor getColor() {
		return color;
	}
}
