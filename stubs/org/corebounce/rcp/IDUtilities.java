/* Stand-in for the host's org.corebounce.rcp.IDUtilities: ids derived from classes. */
package org.corebounce.rcp;

public final class IDUtilities {
	private IDUtilities() {}

	/** The id of the bundle or component of a class: its package name. */
	public static String id(Class<?> type) {
		return type.getPackageName();
	}
}
