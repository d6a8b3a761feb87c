package com.esri.texture.preparation.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

import com.esri.texture.preparation.TestHost;

class CropImageWizardDialogTest {

	static IFile photo;

	static CropImageWizardDialog newDialog() {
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
		assertEquals(new Rectangle(40, 30, 700, 500), new Rectangle(bounds.x, bounds.y, bounds.width, bounds.height));
		second.close();
	}
}
