/*
 * Stand-in for org.eclipse.core.resources.ResourcesPlugin: the workspace over a folder on disk
 * that the host's start sets. Each project is a subfolder of that folder.
 */
package org.eclipse.core.resources;

import java.io.File;

public final class ResourcesPlugin {
	private static IWorkspace workspace;

	private ResourcesPlugin() {}

	/** Called by the host's start before anything reads the workspace. */
	public static void setWorkspaceLocation(File folder) {
		WorkspaceTree.Root root = new WorkspaceTree.Root(folder.getAbsoluteFile());
		workspace = () -> root;
	}

	public static IWorkspace getWorkspace() {
		if (workspace == null)
			throw new IllegalStateException("The workspace location is not set");
		return workspace;
	}
}
