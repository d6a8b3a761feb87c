/* Stand-in for the host's com.procedural.lang.cga.CEProjectFolders: finds files in a project's folders. */
package com.procedural.lang.cga;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

import com.procedural.cityengine.version.CEFolder;

public final class CEProjectFolders {
	private CEProjectFolders() {}

	/** The workspace path of the folder in the project; the project itself when folder is null. */
	private static IPath folderPath(CEFolder folder, IProject project) {
		IPath path = project.getFullPath();
		return folder == null ? path : path.append(folder.folderName);
	}

	/** The folder in the project; null when it must exist and does not. */
	public static IContainer getContainer(CEFolder folder, IProject project, boolean mustExist) {
		IContainer container = WorkspaceResources.getWorkspaceRoot().getContainer(folderPath(folder, project));
		return mustExist && !container.exists() ? null : container;
	}

	/**
	 * The file that a path names: an absolute location on disk, a workspace path starting with
	 * "/", or a path relative to the folder in the project (the project itself when folder is
	 * null). Null when it must exist and does not, or when the path names no workspace file.
	 */
	public static IFile resolveFile(CEFolder folder, IProject project, String path, boolean mustExist) {
		IWorkspaceRoot root = WorkspaceResources.getWorkspaceRoot();
		IPath p = new Path(path);
		IFile file;
		if (root.getLocation().isPrefixOf(p))
			file = root.getFileForLocation(p);
		else if (p.isAbsolute())
			file = p.segmentCount() < 2 ? null : root.getFile(p);
		else
			file = root.getFile(folderPath(folder, project).append(p));
		return file == null || mustExist && !file.exists() ? null : file;
	}

	/**
	 * The path of the file relative to the folder in the editor's project when it lies there,
	 * else its workspace path.
	 */
	public static String toString(CEFolder folder, IProject editorProject, IFile file) {
		IPath base = folderPath(folder, editorProject);
		IPath path = file.getFullPath();
		return base.isPrefixOf(path) ? path.removeFirstSegments(base.segmentCount()).makeRelative().toString() : path.toString();
	}
}
