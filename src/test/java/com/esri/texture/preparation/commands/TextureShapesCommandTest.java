/*
 * Runs the texture-shapes command on a box in a fresh workspace and checks the attributes dialog
 * it opens, which stays open after execute returns. Assign stretches the image onto each wall, and
 * undo removes it. A single selected face that already carries the dialog's image takes field
 * changes at once, and the dialog follows the navigator's file. With no image selected, a UV test
 * image is written and used instead. The after-each hook closes any dialog still open, so the next
 * test's openShell cannot find a stale one.
 */
package com.esri.texture.preparation.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Map;

import org.corebounce.operations.OperationManager;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.esri.texture.preparation.TestHost;
import com.esri.texture.preparation.texturing.TexturingAttributes;
import com.esri.texture.preparation.texturing.TexturingAttributesDialog;
import com.procedural.cemodel.CEGeometry;

class TextureShapesCommandTest {

	@AfterEach
	void closeDialog() {
		Shell shell = TestHost.openShell(TexturingAttributesDialog.class);
		if (shell != null)
			((TexturingAttributesDialog) shell.getData()).close();
	}

	/**
	 * execute returns while the dialog is still showing, so its shell can be looked up at once; if
	 * no dialog opened, openShell returns null and getData throws.
	 */
	static TexturingAttributesDialog run() {
		new TextureShapesCommand().execute(new ExecutionEvent(null, Map.of(), new Event(), null));
		return (TexturingAttributesDialog) TestHost.openShell(TexturingAttributesDialog.class).getData();
	}

	static void pressAssign(TexturingAttributesDialog dialog) {
		// These tests treat the dialog button whose data is the id 2 as assign.
		TestHost.press(dialog.getShell(), 2);
	}

	@Test
	void assignGivesEachWallOfTheSelectedBoxTheImageStretchedAndUndoTakesItBack() throws Exception {
		TestHost.display();
		TestHost.workspace();
		TestHost.image("/demo/assets/brick.png");
		TestHost.select("/demo/assets/brick.png");
		CEGeometry box = TestHost.box();
		TestHost.model(box);

		TexturingAttributesDialog dialog = run();
		assertEquals("/demo/assets/brick.png", dialog.getAttribs().generalGroup.getFile());
		pressAssign(dialog);

		for (int wall = 0; wall < 4; wall++) {
			assertEquals("/demo/assets/brick.png", box.getMaterial(wall).getWSTexturePath());
			// Each wall lists its corners from lower left counterclockwise, for example the front
			// wall 0, 1, 5, 4, so a stretch gives them (0,0), (1,0), (1,1), (0,1) in that order.
			assertArrayEquals(new float[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } }, TestHost.uvs(box, wall));
		}
		// Undo must report success, and it also removes the coordinates: only the vertex index
		// array is left, and the material loses its path.
		assertTrue(OperationManager.undo());
		assertEquals(1, box.getIndices().length, "no texture coordinates after undo");
		assertEquals(null, box.getMaterial(0).getWSTexturePath());
	}

	@Test
	void followsTheNavigatorAndReassignsASingleTexturedFaceAtOnce() throws Exception {
		TestHost.display();
		TestHost.workspace();
		TestHost.image("/demo/assets/brick.png");
		TestHost.image("/demo/assets/stone.png");
		TestHost.select("/demo/assets/brick.png");
		CEGeometry box = TestHost.box();
		// Narrows the selection from the whole box that model() set to face 0 alone.
		TestHost.model(box).getSelectionProvider().setSelection(new StructuredSelection(box.getFace(0)));

		TexturingAttributesDialog dialog = run();
		pressAssign(dialog);
		// Corner 1 of face 0 is (6,0,0), the right end of the wall, so it gets u = 1 after the
		// stretch.
		assertArrayEquals(new float[] { 1, 0 }, TestHost.uvs(box, 0)[1]);
		// the face carries the dialog's image, so a changed field is assigned at once
		dialog.getAttribs().getFieldInfo(TexturingAttributes.F_TEX_COORD_MAP + "." + TexturingAttributes.F_STR_HOR_REPS).trySet("2");
		// Two horizontal repetitions double u: corner 1 goes from (1,0) to (2,0) with no button
		// pressed.
		assertArrayEquals(new float[] { 2, 0 }, TestHost.uvs(box, 0)[1]);

		TestHost.select("/demo/assets/stone.png");
		// A new navigator selection becomes the dialog's file while the dialog stays open.
		assertEquals("/demo/assets/stone.png", dialog.getAttribs().generalGroup.getFile());
	}

	@Test
	void withoutAnImageItWritesAUvTestImageAndAssignsIt() throws Exception {
		TestHost.display();
		File root = TestHost.workspace();
		// Clearing the navigator leaves no image to offer, which makes the dialog fall back to
		// writing demo/maps/uvtest.png.
		WorkbenchUtilities.getSelectionService().setSelection(StructuredSelection.EMPTY);
		CEGeometry box = TestHost.box();
		TestHost.model(box);

		TexturingAttributesDialog dialog = run();
		assertTrue(new File(root, "demo/maps/uvtest.png").isFile());
		assertEquals("/demo/maps/uvtest.png", dialog.getAttribs().generalGroup.getFile());
		pressAssign(dialog);
		assertEquals("/demo/maps/uvtest.png", box.getMaterial(0).getWSTexturePath());
	}
}
