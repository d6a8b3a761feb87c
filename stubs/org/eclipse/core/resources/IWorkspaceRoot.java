/* Stand-in for org.eclipse.core.resources.IWorkspaceRoot: the workspace root folder. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IWorkspaceRoot extends IContainer {
	/** The project of that name, whether it exists or not. */
	IProject getProject(String name);

	/** The file at a workspace path of at least two segments, whether it exists or not. */
	IFile getFile(IPath path);

	/** The folder, project or root at a workspace path, whether it exists or not. */
	IContainer getContainer(IPath path);

	/** The file at an absolute location on disk; null when the location is not inside a project. */
	IFile getFileForLocation(IPath location);

	/** The container at an absolute location on disk; null when it is outside the workspace. */
	IContainer getContainerForLocation(IPath location);
}
