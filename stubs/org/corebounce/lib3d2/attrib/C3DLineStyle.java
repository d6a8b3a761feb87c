/* Stand-in for the host's renderer: org.corebounce.lib3d2.attrib.C3DLineStyle, the line width of the lines below it. */
package org.corebounce.lib3d2.attrib;

import org.corebounce.lib3d2.C3DINode;

public class C3DLineStyle extends C3DINode {
	public enum WidthMode {
		ABSOLUTE
	}

	private final float width;

	/** The only mode is ABSOLUTE: width is in pixels. */
	public C3DLineStyle(float width, WidthMode mode) {
		this.width = width;
	}

	public float getWidth() {
		return width;
	}
}
