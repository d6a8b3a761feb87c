/*
 * Stand-in for the host's org.corebounce.ui.ICompositeExtension: extra controls that a caller
 * adds below a dialog's own contents.
 */
package org.corebounce.ui;

import org.eclipse.swt.widgets.Composite;

public interface ICompositeExtension {
	/** Builds the extra controls in the given composite (which has a GridLayout). */
	void createContents(Composite parent);
}
