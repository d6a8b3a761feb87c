/* Stand-in for the host's com.procedural.cityengine.version.CEFolder: the standard folders of a project. */
package com.procedural.cityengine.version;

import org.eclipse.core.resources.IProject;

public enum CEFolder {
	ASSETS("assets");

	private static IProject currentProject;

	/** The folder's name inside a project. */
	public final String folderName;

	CEFolder(String folderName) {
		this.folderName = folderName;
	}

	/** Called by the host's start with the project of the scene it opens. */
	public static void setCurrentProject(IProject project) {
		currentProject = project;
	}

	/** The project of the scene that is open. */
	public static IProject getCurrentProject() {
		return currentProject;
	}
}
