/*
 * Handles a file dropped on a shape by running a TextureShapesCommand with the dropped file and
 * the face under the drop point.
 */
package com.esri.texture.preparation.texturing;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.texture.preparation.commands.TextureShapesCommand;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.views.dnd.IDropFileOnShapeHandler;

import java.util.Set;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.eclipse.core.resources.IFile;

public class DropFileOnShapeHandler implements IDropFileOnShapeHandler {

	UVWriter uvWriter = null;
	TexturingAttributesDialog dialog = null;
	
	public boolean handle(CEModel cem, Set<IDerivable> entities, C3DBufferGeometry.Face face, Object textureFile) {
		// A null entity set is rejected with false, but an empty set still runs the command.
		if (entities == null)
			return false;
		
		TextureShapesCommand processor = new TextureShapesCommand();
		// The dropped object is cast to IFile, so the caller must pass a workspace file.
		processor.execute((IFile) textureFile, face);
		return true;
	}
}
