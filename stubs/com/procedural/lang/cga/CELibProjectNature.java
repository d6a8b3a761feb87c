/* Stand-in for the host's com.procedural.lang.cga.CELibProjectNature. */
package com.procedural.lang.cga;

import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IFile;

import com.procedural.cityengine.version.CEFolder;

public final class CELibProjectNature {
	private CELibProjectNature() {}

	/** The map file of that name: in the "maps" folder of the current project, whether it exists or not. */
	public static IFile getMapFile(String name) {
		return WorkspaceResources.getWorkspaceRoot().getFile(CEFolder.getCurrentProject().getFullPath().append("maps").append(name));
	}
}
