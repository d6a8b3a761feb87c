/* Stand-in for the host's renderer: org.corebounce.lib3d2.trans.C3DScale, a node that scales its children. */
package org.corebounce.lib3d2.trans;

import org.corebounce.lib3d2.C3DNode;

/**
 * Stores x, y and z scale factors, but nothing in this stub applies them to its children.
 */
public class C3DScale extends C3DNode {
	private float x, y, z;

	public C3DScale(float x, float y, float z) {
		this(x, y, z, new C3DNode[0]);
	}

	public C3DScale(float x, float y, float z, C3DNode[] children) {
		super(children);
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float z() {
		return z;
	}

	public void x(float x) {
		this.x = x;
	}

	public void y(float y) {
		this.y = y;
	}

	public void z(float z) {
		this.z = z;
	}
}
