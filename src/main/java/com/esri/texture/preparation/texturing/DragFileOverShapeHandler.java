/*
 * Works out which faces to highlight while a file is dragged over a face in the 3D view. The
 * geometries reachable from the given entities are gathered into a set. If the face under the
 * cursor belongs to one of them, the faces from UVWriter's coplanar grouping over that set become
 * the hover set, in both the view's context and the caller's list. Otherwise only the face itself
 * goes into the caller's list.
 */
package com.esri.texture.preparation.texturing;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CEGeometry;
import com.procedural.ceui.views.CE3DView;
import com.procedural.ceui.views.dnd.IDragFileOverShapeHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;

public class DragFileOverShapeHandler implements IDragFileOverShapeHandler {
	
	public boolean handle(final CE3DView view, Set<IDerivable> entities, C3DBufferGeometry.Face f, Object mousePickResult, ArrayList<C3DBufferGeometry.Face> hoverObjects) {
		
		// The face's container must be a CEGeometry for this cast; it is then looked up in the
		// collected set to pick the branch below.
		CEGeometry selectedGeometry = (CEGeometry) f.getGeometry().getContainer();
		// A HashSet collapses duplicates, so a geometry entity and another entity wrapping the
		// same geometry contribute it only once.
		Set<CEGeometry> geomSet = new HashSet<CEGeometry>();
        
		//collect CEGeometries
		for (IDerivable e : entities) {
			CEGeometry ceGeom = null;
			if (e instanceof CEGeometry) {
				ceGeom = (CEGeometry) e;
			} else {
				// Entities that are not geometries are resolved through their geometry container,
				// and containers of any other type are skipped.
				IC3DGeometryContainer geomContainer = e.getGeometryContainer();
				if (geomContainer instanceof CEGeometry)
					ceGeom = (CEGeometry) geomContainer;				
			}
			
			if (ceGeom != null) {
				geomSet.add(ceGeom);
			}	
		}
		
		// The caller's list is emptied first, so in either branch it holds only this call's
		// result.
		hoverObjects.clear();
		if (geomSet.contains(selectedGeometry)) {
			
			// Upright faces choose the facade mode and all others the roof mode, so the grouping
			// matches the kind of face under the cursor.
			TexturingAttributes.GeneralGroup.Mode mode = f.isUpright() ? TexturingAttributes.GeneralGroup.Mode.FACADES : TexturingAttributes.GeneralGroup.Mode.ROOFS;
			ArrayList<ArrayList<C3DBufferGeometry.Face>> groupSet = UVWriter.groupCoplanarFaces(geomSet, mode);

			// Flattens the groups into one list, since both hover targets take a flat list of
			// faces.
			ArrayList<C3DBufferGeometry.Face> hoverObjs = new ArrayList<C3DBufferGeometry.Face>();
			for (ArrayList<C3DBufferGeometry.Face> group : groupSet) {
				for (C3DBufferGeometry.Face m : group) {
					hoverObjs.add(m);
				}	
			}

			// Only this branch pushes the highlight into the view's context; the other branch
			// fills only the caller's list.
			view.getOnscreen().getC3DContext().setHoverObjects(hoverObjs);	
			hoverObjects.addAll(hoverObjs);
			return true;
		} else  {
			hoverObjects.add(f);
		}
		// True is returned in both branches.
		return true;
	}
}
