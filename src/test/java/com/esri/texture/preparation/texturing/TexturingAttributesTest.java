/*
 * Tests the file chooser opened from the attributes dialog and how a world file beside an image
 * changes the mapping modes. Pressing "Browse/pick..." returns only after the chooser closes, so
 * each chooser's clicks are queued on a display timer beforehand, and failures come back through
 * an atomic reference. The world-file tests build a UVWriter directly on the model and check its
 * default mode, the modes offered and whether the rotation field is enabled.
 */
package com.esri.texture.preparation.texturing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.caf.AbstractFixedListProvider;
import org.corebounce.caf.Flags;
import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

import com.esri.texture.preparation.TestHost;
import com.esri.texture.preparation.commands.TextureShapesCommand;
import com.esri.texture.preparation.texturing.TexturingAttributes.ChooseButton.ExtWSDialog;
import com.esri.texture.preparation.texturing.TexturingAttributes.TextureCoordiantesMappingGroup.Mode;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;

class TexturingAttributesTest {

	/** Picks the file in the chooser's explorer as a click does. */
	static void pick(ExtWSDialog chooser, String name) {
		// The predicate accepts any table, so this is the first table found under the chooser
		// shell.
		Table table = TestHost.find(chooser.getShell(), Table.class, t -> true);
		for (TableItem item : table.getItems())
			if (item.getText().equals(name)) {
				table.setSelection(item);
				Event click = new Event();
				// SWT's setSelection sends no event, so the selection event is sent by hand and
				// names the item, as a real click's event would.
				click.item = item;
				table.notifyListeners(SWT.Selection, click);
			}
	}

	static List<String> offeredModes(TexturingAttributes attrs) {
		// The offered modes are the string items of the mode field's fixed list, so they are
		// compared with Mode.toString.
		return List.of(((AbstractFixedListProvider) attrs.getFieldInfo(TexturingAttributes.F_TEX_COORD_MAP + "."
				+ TexturingAttributes.F_MODE).getFlags().get(Flags.Flag.FIXED_LIST)).getItems());
	}

	@Test
	void theChoosersPickBecomesTheImageFileAndAPickFromTheSelectionsTexturesWins() throws Exception {
		Display display = TestHost.display();
		TestHost.workspace();
		TestHost.image("/demo/assets/brick.png");
		TestHost.image("/demo/assets/stone.png");
		TestHost.image("/demo/assets/wood.png");
		TestHost.select("/demo/assets/brick.png");
		CEGeometry box = TestHost.box();
		TestHost.model(box);
		new TextureShapesCommand().execute(new ExecutionEvent(null, Map.of(), new Event(), null));
		Shell shell = TestHost.openShell(TexturingAttributesDialog.class);
		TexturingAttributesDialog dialog = (TexturingAttributesDialog) shell.getData();
		// Assigning first makes the box carry brick.png; the second chooser relies on this for its
		// list of the selection's textures.
		TestHost.press(shell, 2);

		AtomicReference<Throwable> failure = new AtomicReference<>();
		// the explorer's pick
		display.timerExec(200, () -> {
			try {
				ExtWSDialog chooser = (ExtWSDialog) TestHost.openShell(ExtWSDialog.class).getData();
				pick(chooser, "stone.png");
				// Button data 0 is the JFace OK id.
				TestHost.press(chooser.getShell(), 0);
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		TestHost.press(shell, "Browse/pick...");
		assertNull(failure.get());
		assertEquals("/demo/assets/stone.png", dialog.getAttribs().generalGroup.getFile());

		// the box carries brick.png now: picking it from the selection's textures beats the explorer
		display.timerExec(200, () -> {
			try {
				ExtWSDialog chooser = (ExtWSDialog) TestHost.openShell(ExtWSDialog.class).getData();
				pick(chooser, "wood.png");
				// The list holds only brick.png, the single texture the selected box carries.
				assertArrayEquals(new String[] { "/demo/assets/brick.png" }, chooser.imgPathsList.getItems());
				chooser.imgPathsList.setSelection(0);
				// This pick from the list comes after the explorer's pick of wood.png, and it
				// decides the file.
				chooser.imgPathsList.notifyListeners(SWT.Selection, new Event());
				TestHost.press(chooser.getShell(), 0);
			} catch (Throwable t) {
				failure.set(t);
			}
		});
		TestHost.press(shell, "Browse/pick...");
		assertNull(failure.get());
		assertEquals("/demo/assets/brick.png", dialog.getAttribs().generalGroup.getFile());
		dialog.close();
	}

	@Test
	void aWorldFileOffersProjectionWhichMapsTheRoofThroughTheImagesExtent() throws Exception {
		File root = TestHost.workspace();
		CEGeometry box = TestHost.box();
		CEModel model = TestHost.model(box);
		TestHost.image("/demo/assets/roof.png");
		// 8 x 8 pixels of 0.75 x 0.5 m: 6 m east from x = 0 and 4 m north from y = 0, like the box's roof
		Files.writeString(new File(root, "demo/assets/roof.pgw").toPath(), "0.75\n0\n0\n-0.5\n0.375\n3.75\n");
		// The world file's six lines give a pixel size of 0.75 east and −0.5 north and a first
		// pixel centre at (0.375, 3.75). Its outer corner is therefore (0.375 − 0.375, 3.75 +
		// 0.25) = (0, 4), and the 8 pixels span 6 m by 4 m.
		UVWriter writer = new UVWriter(model, WorkspaceResources.toIFile("/demo/assets/roof.png", true), null);

		// When a world file is present, the writer starts in projection mode.
		assertEquals(Mode.Projection, writer.attrs.texCoordMapGroup.mode);
		assertTrue(offeredModes(writer.attrs).contains(Mode.Projection.toString()));
		// The rotation field is disabled in projection mode.
		assertFalse(writer.attrs.getFieldInfo(TexturingAttributes.F_IMG_TRANSF + "." + TexturingAttributes.F_ORI_ROT).isEnabled());

		model.getSelectionProvider().setSelection(new StructuredSelection(box.getFace(4)));
		// Only roof face 4 is selected, so only it gets projected coordinates.
		writer.assign(true);
		// corners (0,3,0), (6,3,0), (6,3,-4), (0,3,-4): the last lies at the image's upper left
		float[][] uvs = TestHost.uvs(box, 4);
		// These work out as u = x / 6 and v = −z / 4 over the roof's corners, whose z runs from 0
		// to −4.
		float[][] expected = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
		for (int i = 0; i < 4; i++)
			assertArrayEquals(expected[i], uvs[i], 1e-5f);
	}

	@Test
	void withoutAWorldFileProjectionIsNotOffered() throws Exception {
		TestHost.workspace();
		UVWriter writer = new UVWriter(TestHost.model(TestHost.box()), TestHost.image("/demo/assets/roof.png"), null);
		// The image is the same, but without the .pgw the writer starts in stretch mode.
		assertEquals(Mode.Stretch, writer.attrs.texCoordMapGroup.mode);
		assertFalse(offeredModes(writer.attrs).contains(Mode.Projection.toString()));
		// Without projection, the rotation field stays enabled.
		assertTrue(writer.attrs.getFieldInfo(TexturingAttributes.F_IMG_TRANSF + "." + TexturingAttributes.F_ORI_ROT).isEnabled());
	}
}
