/*
 * Drives CropImageWizardDialog over PNG files written into a fresh test workspace. newDialog
 * builds the dialog around the static photo, so each test sets photo first. One test saves bounds
 * in a first dialog and finds them in a second. The other records the rectified frames of a large
 * photo and checks that each rectification yields two frames, the smaller one first.
 */
package com.esri.texture.preparation.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.corebounce.video.Frame;
import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.esri.texture.preparation.TestHost;
import com.esri.texture.preparation.rectify.RectifyTest;

class CropImageWizardDialogTest {

	static IFile photo;

	static CropImageWizardDialog newDialog() {
		// create() builds the shell and pages without opening the dialog, and getShell and
		// getCurrentPage below rely on that.
		CropImageWizardDialog dialog = new CropImageWizardDialog(new Shell(TestHost.display()), new CropImageWizard(photo));
		dialog.create();
		return dialog;
	}

	@Test
	void reopensWithTheBoundsKeptInItsSettings() throws Exception {
		File root = TestHost.workspace();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", new File(root, "demo/assets/a.png"));
		photo = TestHost.select("/demo/assets/a.png");
		CropImageWizardDialog first = newDialog();
		first.saveBounds(new Rectangle(40, 30, 700, 500));
		first.close();

		CropImageWizardDialog second = newDialog();
		Rectangle bounds = second.getShell().getBounds();
		// The second dialog starts with the x, y, width and height the first one saved.
		assertEquals(new Rectangle(40, 30, 700, 500), new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height));
		second.close();
	}

	@Test
	void everyRectificationOfALargePhotoComesInDownScaledAndThenWhole() throws Exception {
		File root = TestHost.workspace();
		// so large that the down scaled job is still running when the full size job starts
		BufferedImage large = new BufferedImage(6 * RectifyTest.W, 6 * RectifyTest.H, BufferedImage.TYPE_INT_RGB);
		large.createGraphics().drawImage(RectifyTest.facadePhoto(new double[][] { { 150, 60 }, { 560, 20 }, { 580, 460 }, { 130, 420 } }),
				0, 0, large.getWidth(), large.getHeight(), null);
		ImageIO.write(large, "png", new File(root, "demo/assets/large.png"));
		photo = TestHost.select("/demo/assets/large.png");
		CropImageWizardDialog dialog = newDialog();
		CropImageWizardFrameViewer viewer = ((CropImageWizardPage) dialog.getCurrentPage()).rectiViewer;
		List<Frame> frames = new ArrayList<>();
		viewer.addRectifyListener(e -> frames.add(e.rectifiedFrame));
		// opening the dialog rectifies once, each drag of a handle once more
		for (int drag = 0; drag < 3; drag++) {
			if (drag > 0)
				viewer.rectify();
			// Waits with 20000 as the limit, then requires exactly two frames.
			TestHost.waitFor(() -> frames.size() == 2, 20000);
			assertEquals(2, frames.size());
			// The first frame's dimI lies above 1 and below the second's, so the down scaled frame
			// arrives before the whole one.
			assertTrue(frames.get(0).dimI > 1 && frames.get(0).dimI < frames.get(1).dimI, frames.get(0).dimI + " then " + frames.get(1).dimI);
			// Emptied so the next pass counts only its own frames.
			frames.clear();
		}
		dialog.close();
	}
}
