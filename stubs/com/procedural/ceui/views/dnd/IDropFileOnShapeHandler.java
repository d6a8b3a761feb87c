/* Stand-in for the host's 3D view: called when a file is dropped on a face. */
package com.procedural.ceui.views.dnd;

import java.util.Set;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CEModel;

public interface IDropFileOnShapeHandler {
	/** The file is the dropped workspace file. True when handled. */
	boolean handle(CEModel model, Set<IDerivable> entities, C3DBufferGeometry.Face face, Object file);
}
