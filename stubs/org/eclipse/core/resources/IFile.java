/* Stand-in for org.eclipse.core.resources.IFile: a file in the workspace. */
package org.eclipse.core.resources;

public interface IFile extends IResource {
}
