/* Stand-in for the host's renderer: org.corebounce.lib3d2.C3DNode, a node of the scene graph and its children. */
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class C3DNode {
	protected final List<C3DNode> children = new ArrayList<>();

	public C3DNode(C3DNode... children) {
		this.children.addAll(Arrays.asList(children));
	}

	public C3DNode getChild(int i) {
		return children.get(i);
	}

	public int getChildrenCount() {
		return children.size();
	}
}
