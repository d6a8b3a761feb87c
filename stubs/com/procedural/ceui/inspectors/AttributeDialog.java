/*
 * Stand-in for the host's com.procedural.ceui.inspectors.AttributeDialog: a modeless title-area
 * dialog showing an Inspector over attributes, with a Close button.
 */
package com.procedural.ceui.inspectors;

import com.procedural.cemodel.CEModel;

import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.inspectors.Inspector;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class AttributeDialog extends TitleAreaDialog {
	protected final CEModel cem;
	protected final String title;
	protected final String message;
	protected IStorableAdaptableObject attributes;
	protected IStorableAdaptableObject shapeConfiguration;
	protected int previousSettings;
	protected boolean usePresets;
	/** The inspector of the open dialog; null before it is built and after it closes. */
	protected AtomicReference<Inspector> inspectorUI = new AtomicReference<>();

	public AttributeDialog(Shell parent, CEModel cem, String title, String message,
			IStorableAdaptableObject attributes, IStorableAdaptableObject shapeConfiguration) {
		super(parent);
		this.cem = cem;
		this.title = title;
		this.message = message;
		this.attributes = attributes;
		this.shapeConfiguration = shapeConfiguration;
		setShellStyle(SWT.DIALOG_TRIM | SWT.RESIZE | SWT.MODELESS);
		setBlockOnOpen(false);
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	/** A Composite with a GridLayout holding the Inspector over the attributes. */
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		Inspector inspector = new Inspector(area, SWT.NONE, (AdaptableHelper) attributes);
		inspector.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		inspectorUI.set(inspector);
		setTitle(title);
		setMessage(message);
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	/** Closes on CLOSE_ID; other ids are left to subclasses. */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID)
			close();
	}

	@Override
	public boolean close() {
		boolean closed = super.close();
		if (closed)
			inspectorUI.set(null);
		return closed;
	}
}
