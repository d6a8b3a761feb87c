/* Stand-in for org.eclipse.core.resources.IWorkspace. */
package org.eclipse.core.resources;

public interface IWorkspace {
	IWorkspaceRoot getRoot();
}
