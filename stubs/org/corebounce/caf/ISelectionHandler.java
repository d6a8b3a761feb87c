/* Stand-in for the host's org.corebounce.caf.ISelectionHandler: what a field's push button does. */
package org.corebounce.caf;

import org.eclipse.swt.widgets.Control;

public interface ISelectionHandler {
	/** Called when the button is pressed; path is the field's full path in target. */
	void handleSelection(Control caller, IAdaptableObject target, String path);
}
