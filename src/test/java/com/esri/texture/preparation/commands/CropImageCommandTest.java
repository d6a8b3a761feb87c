/*
 * Drives the crop command end to end and checks when it is enabled. The first test writes a
 * synthetic facade photo, selects it in the navigator and runs the command. The wizard dialog
 * blocks execute, so the interaction is queued first on a display timer: it waits for the preview,
 * presses save and closes the shell. Results leave the timer through atomic references and are
 * checked once execute returns. The second test checks enabling by file extension and that nothing
 * opens without a selection.
 */
package com.esri.texture.preparation.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.video.Frame;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.esri.texture.preparation.TestHost;
import com.esri.texture.preparation.rectify.RectifyTest;
import com.esri.texture.preparation.ui.CropImageWizardDialog;
import com.esri.texture.preparation.ui.CropImageWizardPage;

class CropImageCommandTest {

	@Test
	void cropsTheSelectedPhotoAndSavesTheRectifiedImageBesideIt() throws Exception {
		Display display = TestHost.display();
		File root = TestHost.workspace();
		// The facade corners are given in pixels of the 640 x 480 photo in the order upper left,
		// upper right, lower right, lower left, forming a quadrilateral in perspective.
		ImageIO.write(RectifyTest.facadePhoto(new double[][] { { 150, 60 }, { 560, 20 }, { 580, 460 }, { 130, 420 } }), "png",
				new File(root, "demo/assets/facade.png"));
		TestHost.select("/demo/assets/facade.png");

		CropImageCommand command = new CropImageCommand();
		// isEnabled reflects the navigator selection as of the last updateElement, so the state is
		// refreshed before each check.
		command.updateElement(null, Map.of());
		assertTrue(command.isEnabled());

		AtomicReference<Frame> preview = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// This must be scheduled before execute, which does not return while the dialog is open.
		// The timer fires inside the dialog's own event loop.
		display.timerExec(100, () -> {
			try {
				Shell shell = TestHost.openShell(CropImageWizardDialog.class);
				CropImageWizardDialog dialog = (CropImageWizardDialog) shell.getData();
				CropImageWizardPage page = (CropImageWizardPage) dialog.getCurrentPage();
				// the preview shows the rectified crop once the first rectification has come in
				TestHost.waitFor(() -> page.getPreviewFrame().dimI > 1, 30000);
				TestHost.waitFor(() -> false, 500);
				preview.set(page.getPreviewFrame());
				TestHost.press(shell, CropImageWizardDialog.BTN_SAVE_ID);
			} catch (Throwable t) {
				// Any throwable is stored instead of thrown, because it would otherwise end inside
				// the event loop rather than in this test's assertions.
				failure.set(t);
			} finally {
				// Closing the shell even after a failure ends the modal loop, so execute returns
				// and the test does not hang.
				TestHost.openShell(CropImageWizardDialog.class).close();
			}
		});
		// the wizard dialog is modal: execute returns when it is closed
		command.execute(new ExecutionEvent(null, Map.of(), new Event(), null));

		assertEquals(null, failure.get());
		assertTrue(preview.get().dimI > 1);
		File saved = new File(root, "demo/assets/facade_cropped.png");
		assertTrue(saved.isFile());
		BufferedImage image = ImageIO.read(saved);
		// The saved file has the preview's size: dimI is its width and dimJ its height.
		assertEquals(preview.get().dimI, image.getWidth());
		assertEquals(preview.get().dimJ, image.getHeight());
		// the facade fills the crop: between its windows lies wall, not sky
		int rgb = image.getRGB(image.getWidth() * 58 / 100, image.getHeight() / 2);
		// At 58% across and half height the point lies between window columns (0.54 to 0.62) and
		// between rows (0.44 to 0.54). Wall (200,170,120) has more red than blue, while sky
		// (150,190,230), windows (40,50,70) and ground (90,90,90) do not.
		assertTrue((rgb >> 16 & 0xFF) > (rgb & 0xFF), "wall, not sky, in the crop");
	}

	@Test
	void isEnabledOnlyForImagesWhateverTheCaseOfTheirExtension() throws Exception {
		Display display = TestHost.display();
		TestHost.workspace();
		CropImageCommand command = new CropImageCommand();

		// The file is never written; selecting the path is enough, and the upper-case extension
		// still counts as an image.
		TestHost.select("/demo/assets/Photo.JPG");
		command.updateElement(null, Map.of());
		assertTrue(command.isEnabled());

		TestHost.select("/demo/notes.txt");
		command.updateElement(null, Map.of());
		assertFalse(command.isEnabled());

		// without a selected file the command is disabled and running it opens nothing
		WorkbenchUtilities.getSelectionService().setSelection(StructuredSelection.EMPTY);
		command.updateElement(null, Map.of());
		assertFalse(command.isEnabled());
		AtomicReference<Shell> opened = new AtomicReference<>();
		// After 2000 ms the timer records any crop dialog and closes it, so a wrongly opened modal
		// dialog cannot block the test.
		display.timerExec(2000, () -> {
			opened.set(TestHost.openShell(CropImageWizardDialog.class));
			if (opened.get() != null)
				opened.get().close();
		});
		command.execute(new ExecutionEvent(null, Map.of(), new Event(), null));
		// Dispatching events for 2100 ms lets the 2000 ms timer fire before the assertion reads
		// what it saw.
		TestHost.waitFor(() -> false, 2100);
		assertNull(opened.get());
	}
}
