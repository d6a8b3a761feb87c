/* Stand-in for the host's org.corebounce.ui.LeadStructuredSelection: a selection whose first element leads. */
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.viewers.StructuredSelection;

public class LeadStructuredSelection extends StructuredSelection {
	public LeadStructuredSelection(Collection<?> elements) {
		super(new ArrayList<>(elements));
	}
}
