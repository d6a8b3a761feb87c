/*
 * Shows the crop wizard in a resizable dialog, adds a Save button, sends Finish and Save to the
 * page's save(), and remembers the window bounds in the plugin's dialog settings. Each shell move
 * or resize writes x, y, width and height into a section named after the class. On the next open,
 * getInitialLocation and getInitialSize read these values back, fall back to defaults when an
 * entry is missing or not a number, and clamp the result to the display's client area. Several
 * methods cast the wizard's starting page to CropImageWizardPage, so the wizard must start with
 * such a page.
 */
package com.esri.texture.preparation.ui;

import com.esri.texture.preparation.I18N;

import org.corebounce.ui.Activator;
import org.corebounce.util.Version;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CropImageWizardDialog extends WizardDialog {

	/**
	 * Subsection, inside the class-named settings section, that holds the four bounds entries.
	 */
	private final static String DIALOG_BOUNDS_KEY = "CropImageWizardBounds";
	private final static String X = "x";
	private final static String Y = "y";
	private final static String WIDTH = "width";
	private final static String HEIGHT = "height";
	/**
	 * Id given to createButton and matched in buttonPressed for the save-only action.
	 */
	public final static int BTN_SAVE_ID = 1024;

	/**
	 * Kept so the dialog can reach the starting page for saving and layout tweaks.
	 */
	protected CropImageWizard cropImageWizard;

	protected Button btnSave;
	protected Button btnSaveAndFinish;
	protected Button btnCancel;

	public CropImageWizardDialog(Shell shell, CropImageWizard wizard) {
		super(shell, wizard);
		// Must be set before the shell is created so the window can be resized, minimized and
		// maximized.
		int SHELL_STYLE = SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE;
		setShellStyle(SHELL_STYLE);
		this.cropImageWizard = wizard;
	} // constructor

	@Override
	protected Control createContents(Composite parent) {
		Control control = super.createContents(parent);
		// Registered after super.createContents, so every later move or resize overwrites the
		// stored bounds, and the values left at close win.
		getShell().addControlListener(new ControlListener() {
			@Override
			public void controlMoved(ControlEvent event) {
				Control c = (Control) event.widget;
				saveBounds(c.getBounds());
			} // controlMoved

			@Override
			public void controlResized(ControlEvent event) {
				Control c = (Control) event.widget;
				saveBounds(c.getBounds());
			} // controlResized
		});

		if (Version.getOS() == Version.OS.WINDOWS) {
			// On Windows this removes the page container's margins; the cast fails if that
			// container does not use PageContainerFillLayout.
			PageContainerFillLayout layout = (PageContainerFillLayout) cropImageWizard.getStartingPage().getControl().getParent().getLayout();
			layout.marginHeight = layout.marginWidth = 0;
		}

		getShell().setText(I18N.CROP_IMAGE.value());

		return control;
	} // createContents

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created before the standard wizard buttons, so Save comes first in the bar.
		btnSave = createButton(parent, BTN_SAVE_ID, I18N.SAVE.value(), false);
		super.createButtonsForButtonBar(parent);
		// Forces three columns of unequal width so each button sizes to its own label.
		GridLayout layout = (GridLayout) parent.getLayout();
		layout.makeColumnsEqualWidth = false;
		layout.numColumns = 3;
	} // createButtonsForButtonBar

	protected void setFocusToFinishButton() {
		// getButton gives null before the button bar exists, so call this only after the dialog is
		// created.
		Button finishButton = getButton(IDialogConstants.FINISH_ID);
		finishButton.setFocus();
	} // setFocusToFinishButton

	protected void selectFinishButton() {
		((CropImageWizardPage) cropImageWizard.getStartingPage()).save();
		okPressed();
	} // selectFinishButton

	void saveBounds(Rectangle bounds) {
		IDialogSettings settings = getDialogSettings();
		if (settings == null) return;

		// The section is created on the first save; later calls overwrite its four entries.
		IDialogSettings boundsSection = settings.getSection(DIALOG_BOUNDS_KEY);
		if (boundsSection == null) {
			boundsSection = new DialogSettings(DIALOG_BOUNDS_KEY);
			settings.addSection(boundsSection);
		}
		boundsSection.put(X, bounds.x);
		boundsSection.put(Y, bounds.y);
		boundsSection.put(WIDTH, bounds.width);
		boundsSection.put(HEIGHT, bounds.height);
	} // saveBounds

	protected Point getDefaultSize() {
		// Used whenever no saved width or height can be read.
		return new Point(1100, 800);
	} // getDefaultSize

	protected IDialogSettings getDialogSettings() {
		// Keyed by the runtime class name, so a subclass keeps its own bounds apart from this
		// class.
		IDialogSettings section = Activator.getDefault().getDialogSettings().getSection(getClass().getName());
		if (section == null)
			section = Activator.getDefault().getDialogSettings().addNewSection(getClass().getName());
		return section;
	} // getDialogSettings

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Point result = super.getInitialLocation(initialSize);
		IDialogSettings settings = getDialogSettings();
		IDialogSettings boundsSection = settings == null ? null : settings.getSection(DIALOG_BOUNDS_KEY);
		if (boundsSection != null) {
			try {
				// Each coordinate is read separately, so a missing or non-numeric entry keeps the
				// default placement for that axis only.
				result.x = boundsSection.getInt(X);
			} catch (NumberFormatException ignore) {
			}
			try {
				result.y = boundsSection.getInt(Y);
			} catch (NumberFormatException ignore) {
			}
		}

		Rectangle area = getShell().getDisplay().getClientArea();
		// Keeps at least 16 pixels of the top-left corner on screen. For example, with a client
		// area 1920 wide, a saved x of 2500 becomes 1904.
		result.x = Math.min(result.x, area.width - 16);
		result.y = Math.min(result.y, area.height - 16);
		return result;
	} // getInitialLocation

	@Override
	protected Point getInitialSize() {
		Point result = getDefaultSize();
		// Lets a subclass return null from getDefaultSize and fall back to JFace's computed size.
		if (result == null) result = super.getInitialSize();
		IDialogSettings settings = getDialogSettings();
		IDialogSettings boundsSection = settings == null ? null : settings.getSection(DIALOG_BOUNDS_KEY);
		int w, h;
		if (boundsSection == null) {
			w = result.x;
			h = result.y;
		} else {
			try {
				// getInt throws NumberFormatException both for a missing key and for text that is
				// not a number, so both cases fall back to the default.
				w = boundsSection.getInt(WIDTH);
			} catch (NumberFormatException ignore) {
				w = result.x;
			}
			try {
				h = boundsSection.getInt(HEIGHT);
			} catch (NumberFormatException ignore) {
				h = result.y;
			}
		}
		Rectangle area = getShell().getDisplay().getClientArea();
		// Keeps the dialog no larger than the screen. For example, a saved 2000x1200 on a 1366x768
		// client area opens at 1366x768.
		w = Math.min(w, area.width);
		h = Math.min(h, area.height);
		return new Point(w, h);
	} // getInitialSize

	@Override
	protected void buttonPressed(int buttonId) {
		// Replaces WizardDialog's dispatch: Finish saves and then closes, Save only saves and
		// keeps the dialog open, and any other id is ignored.
		switch (buttonId) {
		case IDialogConstants.FINISH_ID:
			((CropImageWizardPage) cropImageWizard.getStartingPage()).save();
			okPressed();
			break;
		case IDialogConstants.CANCEL_ID:
			cancelPressed();
			break;
		case BTN_SAVE_ID:
			((CropImageWizardPage) cropImageWizard.getStartingPage()).save();
			break;
		default:
			break;
		} // switch
	} // buttonPressed

} // CropImageWizardDialog
