/* Stand-in for org.eclipse.core.resources.IFolder: a folder in a project. */
package org.eclipse.core.resources;

public interface IFolder extends IContainer {
}
