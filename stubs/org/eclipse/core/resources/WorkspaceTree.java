/*
 * Stand-in for the Eclipse workspace's resource handles: files and folders on disk under the
 * workspace root folder, named by their workspace paths.
 */
package org.eclipse.core.resources;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Resource handles over files and folders on disk, each named by a workspace path and resolved
 * against the root folder. The root builds projects, folders and files on request, and a handle
 * may name something that does not exist.
 */
final class WorkspaceTree {
	private WorkspaceTree() {}

	abstract static class Resource implements IResource {
		final Root root;
		final IPath path;

		Resource(Root root, IPath path) {
			this.root = root;
			this.path = path.makeAbsolute();
		}

		abstract char typeLetter();

		/** The root that this resource lies under. */
		Root tree() {
			return root;
		}

		@Override
		public String getName() {
			return path.segmentCount() == 0 ? "" : path.lastSegment();
		}

		@Override
		public IPath getFullPath() {
			return path;
		}

		@Override
		public IPath getProjectRelativePath() {
			return path.segmentCount() < 2 ? Path.EMPTY : path.removeFirstSegments(1).makeRelative();
		}

		@Override
		public IPath getLocation() {
			return Path.fromOSString(file().getAbsolutePath());
		}

		@Override
		public IPath getRawLocation() {
			return getLocation();
		}

		File file() {
			return new File(tree().folder, path.toOSString());
		}

		@Override
		public IContainer getParent() {
			return path.segmentCount() == 0 ? null : tree().getContainer(path.removeLastSegments(1));
		}

		@Override
		public IProject getProject() {
			return path.segmentCount() == 0 ? null : tree().getProject(path.segment(0));
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Resource && ((Resource) o).typeLetter() == typeLetter() && ((Resource) o).path.equals(path)
					&& ((Resource) o).tree().folder.equals(tree().folder);
		}

		@Override
		public int hashCode() {
			return path.hashCode();
		}

		@Override
		public String toString() {
			return typeLetter() + path.toString();
		}
	}

	static final class FileResource extends Resource implements IFile {
		FileResource(Root root, IPath path) {
			super(root, path);
		}

		@Override
		char typeLetter() {
			return 'L';
		}

		/**
		 * Reads the disk on each call, unlike Eclipse, which answers from its resource tree and
		 * only sees disk changes after a refresh.
		 */
		@Override
		public boolean exists() {
			return file().isFile();
		}
	}

	abstract static class Container extends Resource implements IContainer {
		Container(Root root, IPath path) {
			super(root, path);
		}

		@Override
		public boolean exists() {
			return file().isDirectory();
		}

		@Override
		public IResource[] members() throws CoreException {
			File[] children = file().listFiles();
			if (children == null)
				throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.resources", this + " does not exist"));
			Arrays.sort(children);
			List<IResource> members = new ArrayList<>();
			for (File child : children) {
				IPath childPath = path.append(child.getName());
				members.add(child.isDirectory() ? tree().getContainer(childPath) : new FileResource(tree(), childPath));
			}
			return members.toArray(new IResource[0]);
		}
	}

	static final class Folder extends Container implements IFolder {
		Folder(Root root, IPath path) {
			super(root, path);
		}

		@Override
		char typeLetter() {
			return 'F';
		}
	}

	static final class Project extends Container implements IProject {
		Project(Root root, IPath path) {
			super(root, path);
		}

		@Override
		char typeLetter() {
			return 'P';
		}

		/**
		 * Any existing project folder counts as open here, unlike Eclipse, which keeps a separate
		 * open or closed state and whose open() opens a closed project rather than only checking
		 * that it exists.
		 */
		@Override
		public boolean isOpen() {
			return exists();
		}

		@Override
		public void open(IProgressMonitor monitor) throws CoreException {
			if (!exists())
				throw new CoreException(new Status(IStatus.ERROR, "org.eclipse.core.resources", "Project " + getName() + " does not exist"));
		}
	}

	static final class Root extends Container implements IWorkspaceRoot {
		final File folder;

		Root(File folder) {
			super(null, Path.ROOT);
			this.folder = folder;
		}

		@Override
		Root tree() {
			return this;
		}

		@Override
		File file() {
			return folder;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Root && ((Root) o).folder.equals(folder);
		}

		@Override
		public int hashCode() {
			return folder.hashCode();
		}

		@Override
		char typeLetter() {
			return 'R';
		}

		@Override
		public IProject getProject(String name) {
			return new Project(this, Path.ROOT.append(name));
		}

		@Override
		public IFile getFile(IPath path) {
			return new FileResource(this, path);
		}

		@Override
		public IContainer getContainer(IPath path) {
			switch (path.segmentCount()) {
			case 0:
				return this;
			case 1:
				return getProject(path.segment(0));
			default:
				return new Folder(this, path);
			}
		}

		/** The workspace path of a location on disk; null outside the workspace. */
		private IPath toWorkspacePath(IPath location) {
			IPath rootLocation = getLocation();
			if (!rootLocation.isPrefixOf(location))
				return null;
			return location.removeFirstSegments(rootLocation.segmentCount()).makeAbsolute().setDevice(null);
		}

		@Override
		public IFile getFileForLocation(IPath location) {
			IPath p = toWorkspacePath(location);
			return p == null || p.segmentCount() < 2 ? null : getFile(p);
		}

		@Override
		public IContainer getContainerForLocation(IPath location) {
			IPath p = toWorkspacePath(location);
			return p == null ? null : getContainer(p);
		}
	}
}
