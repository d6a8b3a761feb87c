/*
 * Tests the handlers for dragging and dropping a file over a 3D view. Dragging over a face of a
 * shape in the dragged entity set puts all of that shape's faces in the view's hover list. A face
 * of a shape outside the set is hovered alone. Dropping an image on a shape textures each of its
 * faces with stretched coordinates and opens the attributes dialog. With no entities the drop is
 * not handled and adds no coordinates.
 */
package com.esri.texture.preparation.texturing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Set;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.texture.preparation.TestHost;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.views.CE3DView;

class DragAndDropTest {

	@Test
	void draggingHighlightsTheShapesFacesAndDroppingTexturesThemAndOpensTheTool() throws Exception {
		TestHost.display();
		TestHost.workspace();
		IFile brick = TestHost.image("/demo/assets/brick.png");
		CEGeometry box = TestHost.box();
		CEModel model = TestHost.model(box);
		CE3DView view = new CE3DView(model);
		Set<IDerivable> entities = Set.of(box);

		ArrayList<C3DBufferGeometry.Face> hover = new ArrayList<>();
		assertTrue(new DragFileOverShapeHandler().handle(view, entities, box.getFace(0), null, hover));
		// The box has five faces: four walls and the roof.
		assertEquals(5, hover.size());
		// The handler filled the same list that the view's context now reports as hovered.
		assertEquals(hover, view.getOnscreen().getC3DContext().getHoverObjects());

		assertTrue(new DropFileOnShapeHandler().handle(model, entities, box.getFace(0), brick));
		for (int face = 0; face < 5; face++) {
			assertEquals("/demo/assets/brick.png", box.getMaterial(face).getWSTexturePath());
			// Corner 2 of each face is opposite corner 0, and (1,1) there shows the image is
			// stretched over the face.
			assertArrayEquals(new float[] { 1, 1 }, TestHost.uvs(box, face)[2], 1e-5f);
		}
		TexturingAttributesDialog dialog = (TexturingAttributesDialog) TestHost.openShell(TexturingAttributesDialog.class).getData();
		assertEquals("/demo/assets/brick.png", dialog.getAttribs().generalGroup.getFile());
		// The dialog is closed so a later openShell does not find it.
		dialog.close();
	}

	@Test
	void aFaceOutsideTheDraggedShapesHighlightsAloneAndNoEntitiesMeansNotHandled() throws Exception {
		TestHost.workspace();
		CEGeometry box = TestHost.box(), wall = TestHost.wallWithWindow();
		CEModel model = TestHost.model(box, wall);
		ArrayList<C3DBufferGeometry.Face> hover = new ArrayList<>();
		// The wall is not in the dragged set, so only the face under the pointer is hovered.
		assertTrue(new DragFileOverShapeHandler().handle(new CE3DView(model), Set.of(box), wall.getFace(0), null, hover));
		assertEquals(1, hover.size());
		assertEquals(wall.getFace(0), hover.get(0));

		model.getSelectionProvider().setSelection(new StructuredSelection(box));
		// With null entities the handler returns false, even though the box is selected in the
		// model.
		assertFalse(new DropFileOnShapeHandler().handle(model, null, box.getFace(0), TestHost.image("/demo/assets/brick.png")));
		// A single index array means the drop added no texture-coordinate indices.
		assertEquals(1, box.getIndices().length);
	}
}
