/* Stand-in for the host's org.corebounce.caf.AbstractFixedListProvider: the choices of a FIXED_LIST field. */
package org.corebounce.caf;

public abstract class AbstractFixedListProvider {
	/** The labels offered; for an enum field each is the toString() of a constant. */
	public abstract String[] getItems();
}
