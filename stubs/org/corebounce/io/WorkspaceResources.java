/*
 * Stand-in for the host's org.corebounce.io.WorkspaceResources: converts between workspace paths,
 * files on disk and workspace resources.
 */
package org.corebounce.io;

import java.io.File;

import org.corebounce.threads.Exec;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public final class WorkspaceResources {
	private WorkspaceResources() {}

	public static IWorkspaceRoot getWorkspaceRoot() {
		return ResourcesPlugin.getWorkspace().getRoot();
	}

	public static File toFile(IResource resource) {
		return resource.getLocation().toFile();
	}

	/** The file on disk of a workspace path such as /demo/a.png; null when it must exist and does not. */
	public static File toFile(String workspacePath, boolean mustExist) {
		File file = getWorkspaceRoot().getLocation().append(workspacePath).toFile();
		return mustExist && !file.exists() ? null : file;
	}

	/** The workspace files at a location on disk: none when it lies outside the projects. */
	public static IFile[] toIFile(File file) {
		IFile iFile = getWorkspaceRoot().getFileForLocation(Path.fromOSString(file.getAbsolutePath()));
		return iFile == null ? new IFile[0] : new IFile[] { iFile };
	}

	/** The file at a workspace path; null when it must exist and does not. */
	public static IFile toIFile(String workspacePath, boolean mustExist) {
		IPath path = new Path(workspacePath);
		if (path.segmentCount() < 2)
			return null;
		IFile file = getWorkspaceRoot().getFile(path);
		return mustExist && !file.exists() ? null : file;
	}

	/** The workspace containers at a location on disk: none when it lies outside the workspace. */
	public static IContainer[] toIContainer(File folder) {
		IContainer container = getWorkspaceRoot().getContainerForLocation(Path.fromOSString(folder.getAbsolutePath()));
		return container == null ? new IContainer[0] : new IContainer[] { container };
	}

	/** The container at an absolute location on disk; null when it must exist and does not. */
	public static IContainer toIContainer(String location, boolean mustExist) {
		IContainer[] containers = toIContainer(new File(location));
		return containers.length == 0 || mustExist && !containers[0].exists() ? null : containers[0];
	}

	/** The existing file or container at a workspace path, or the file there when mustExist is false. */
	public static IResource toIResource(String workspacePath, boolean mustExist) {
		IPath path = new Path(workspacePath);
		IContainer container = getWorkspaceRoot().getContainer(path);
		if (container.exists())
			return container;
		IFile file = toIFile(workspacePath, mustExist);
		return file;
	}

	/**
	 * Makes changes on disk below the container known to the workspace. The workspace here reads
	 * the disk each time it is asked, so there is nothing to bring up to date.
	 */
	public static void refresh(IContainer container, Exec exec) {
	}
}
