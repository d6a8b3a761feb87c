/* Stand-in for the host's script engine registry: the project of the script that runs. */
package org.corebounce.script;

import org.eclipse.core.resources.IProject;

public final class ScriptTypesRegistry {
	private static IProject currentProject;

	private ScriptTypesRegistry() {}

	/** Called by the engine when it starts a script of the project. */
	public static void setCurrentProject(IProject project) {
		currentProject = project;
	}

	public static IProject getCurrentProject() {
		return currentProject;
	}
}
