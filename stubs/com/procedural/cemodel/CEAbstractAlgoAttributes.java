/* Stand-in for the host's com.procedural.cemodel.CEAbstractAlgoAttributes: the base of a tool's attributes. */
package com.procedural.cemodel;

import org.corebounce.adapters.AdaptableHelper;
import org.eclipse.jface.wizard.WizardDialog;

public abstract class CEAbstractAlgoAttributes extends AdaptableHelper {
	/** The wizard the attributes are edited in, if any. */
	protected WizardDialog wizardDialog;

	public void setWizardDialog(WizardDialog dialog) {
		wizardDialog = dialog;
	}
}
