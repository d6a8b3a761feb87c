/* Stand-in for the host's org.corebounce.adapters.IStorableAdaptableObject: attributes a dialog edits. */
package org.corebounce.adapters;

import org.corebounce.caf.IAdaptableObject;

public interface IStorableAdaptableObject extends IAdaptableObject {
}
