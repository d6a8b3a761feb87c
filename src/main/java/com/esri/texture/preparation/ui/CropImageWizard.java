/*
 * Holds one CropImageWizardPage in a JFace wizard: either a page the caller built, or one made
 * here for a given input file with a translated title and drag instructions. Finishing always
 * succeeds and does no work of its own.
 */
package com.esri.texture.preparation.ui;

import com.esri.texture.preparation.I18N;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.Wizard;

public class CropImageWizard extends Wizard {

	private CropImageWizardPage page;

	public CropImageWizard(CropImageWizardPage page) {
		super();
		addPage(page);
	} // constructor

	/**
	 * Builds and sets up the page itself, storing it in the field. The other constructor only
	 * registers the caller's page.
	 */
	public CropImageWizard(IFile inFile) {
		super();
		this.page = new CropImageWizardPage(I18N.CROP_IMAGE.value());
		this.page.inFile = inFile;
		this.page.setTitle(I18N.CROP_IMAGE.value());
		this.page.setMessage(I18N.DRAG_THE_LINES_EDGES_AND_POINTS_TO_ADJUST_THE_CROP_AREA_ON_THE_ORIGINAL_IMAGE_ON_THE_LEFT.value());
		addPage(this.page);
	} // constructor

	@Override
	public boolean performFinish() {
		return true;
	} // performFinish

} // CropImageWizard
