/* Stand-in for the host's renderer: org.corebounce.lib3d2.IC3DRenderHost, a view that shows a scene. */
package org.corebounce.lib3d2;

public interface IC3DRenderHost {
	C3DContext getC3DContext();

	/** Paints the view again. */
	void redraw();
}
