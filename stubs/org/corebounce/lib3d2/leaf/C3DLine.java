/* Stand-in for the host's renderer: org.corebounce.lib3d2.leaf.C3DLine, a polyline in one colour. */
package org.corebounce.lib3d2.leaf;

import org.corebounce.lib3d2.C3DColor;
import org.corebounce.lib3d2.C3DNode;
import org.corebounce.math.Vector3Df;

public class C3DLine extends C3DNode {
	private final C3DColor color;
	private Vector3Df[] points = new Vector3Df[0];

	public C3DLine(C3DColor color) {
		this.color = color;
	}

	/** Sets the points of the line, copied. */
	public void set(Vector3Df... points) {
		Vector3Df[] copy = new Vector3Df[points.length];
		for (int i = 0; i < points.length; i++)
			copy[i] = new Vector3Df(points[i]);
		this.points = copy;
	}

	/** Copies of the points. */
	public Vector3Df[] getPoints() {
		Vector3Df[] copy = new Vector3Df[points.length];
		for (int i = 0; i < points.length; i++)
			copy[i] = new Vector3Df(points[i]);
		return copy;
	}

	public C3DColor getColor() {
		return color;
	}
}
