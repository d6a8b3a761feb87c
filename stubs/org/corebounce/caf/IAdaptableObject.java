/* Stand-in for the host's org.corebounce.caf.IAdaptableObject: an object with attribute fields. */
package org.corebounce.caf;

public interface IAdaptableObject {
	/** The field at a path such as "Group.Field"; null when there is none. */
	FieldInfo getFieldInfo(String path);
}
