/* Stand-in for org.eclipse.core.resources.IContainer: a folder, project or the workspace root. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IContainer extends IResource {
	/** The files and folders in this container, sorted by name. */
	IResource[] members() throws CoreException;
}
