/* Stand-in for the host's renderer: org.corebounce.lib3d2.C3DINode, an inner node of the scene graph that takes children. */
package org.corebounce.lib3d2;

public class C3DINode extends C3DNode {
	public void add(C3DNode child) {
		children.add(child);
	}
}
