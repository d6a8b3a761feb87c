/*
 * Stand-in for the Eclipse workspace's org.eclipse.core.resources.IResource (the workspace runs
 * only inside the host's OSGi runtime). Resources here are files and folders on disk under the
 * workspace root folder; toString() is the type letter and the full path, e.g. "L/demo/a.png".
 */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

public interface IResource {
	String getName();

	/** The path in the workspace, e.g. /demo/assets/a.png. */
	IPath getFullPath();

	/** The path relative to the resource's project, e.g. assets/a.png. */
	IPath getProjectRelativePath();

	/** The absolute path on disk. */
	IPath getLocation();

	/** The same as getLocation: there are no linked resources here. */
	IPath getRawLocation();

	boolean exists();

	/** The folder, project or root that holds this resource; null for the root. */
	IContainer getParent();

	/** The project this resource lies in; null for the root. */
	IProject getProject();
}
