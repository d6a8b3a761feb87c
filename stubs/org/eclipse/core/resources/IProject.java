/* Stand-in for org.eclipse.core.resources.IProject: a folder directly under the workspace root. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProject extends IContainer {
	/** A project is open when its folder exists. */
	boolean isOpen();

	/** Fails when the project's folder does not exist. */
	void open(IProgressMonitor monitor) throws CoreException;
}
