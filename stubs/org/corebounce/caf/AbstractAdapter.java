/* Stand-in for the host's org.corebounce.caf.AbstractAdapter: sets one field from the outside. */
package org.corebounce.caf;

public abstract class AbstractAdapter {
	/** Sets the field to the value (converted as FieldInfo.trySet does) and refreshes its views. */
	public abstract void trySet(Object value);
}
