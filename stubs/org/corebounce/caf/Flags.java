/* Stand-in for the host's org.corebounce.caf.Flags: the field flags and member styles used here. */
package org.corebounce.caf;

public final class Flags {
	private Flags() {}

	public enum Flag {
		/** The field is shown but cannot be edited in the inspector. */
		GUI_READONLY,
		/** A workspace file; the value set on the field is the String[] of accepted extensions. */
		WS_FILE,
		/** The field is not offered to scripts. */
		NO_SCRIPTING,
		/** The value set on the field is an AbstractFixedListProvider giving the choices. */
		FIXED_LIST
	}

	public enum Style {
		/** The member is shown as a titled group of its own. */
		GROUP
	}
}
