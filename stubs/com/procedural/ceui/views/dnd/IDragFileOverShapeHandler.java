/* Stand-in for the host's 3D view: asked while a file is dragged over a face, which faces to highlight. */
package com.procedural.ceui.views.dnd;

import java.util.ArrayList;
import java.util.Set;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.ceui.views.CE3DView;

public interface IDragFileOverShapeHandler {
	/**
	 * The entities are the dragged-over shapes, the face the one under the mouse; the faces to
	 * highlight go into hoverObjects. True when handled.
	 */
	boolean handle(CE3DView view, Set<IDerivable> entities, C3DBufferGeometry.Face face, Object mousePickResult,
			ArrayList<C3DBufferGeometry.Face> hoverObjects);
}
