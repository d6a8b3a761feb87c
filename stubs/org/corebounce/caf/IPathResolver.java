/* Stand-in for the host's org.corebounce.caf.IPathResolver: turns workspace resources into field values. */
package org.corebounce.caf;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;

public interface IPathResolver {
	IContainer defaultContainer();

	String toString(IResource resource);
}
