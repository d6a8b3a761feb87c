package com.esri.texture.preparation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import com.procedural.cityengine.version.CEFolder;

/** Sets up what the host gives the plug-in: a display, a main shell and a workspace with a project "demo". */
public final class TestHost {
	private TestHost() {}

	public static Display display() {
		Display display = Display.getDefault();
		if (WorkbenchUtilities.getWorkbench() == null)
			WorkbenchUtilities.setMainShell(new Shell(display));
		return display;
	}

	/** A new workspace in a temporary folder whose current project is "demo". */
	public static File workspace() throws IOException {
		File root = Files.createTempDirectory("workspace").toFile();
		new File(root, "demo/assets").mkdirs();
		ResourcesPlugin.setWorkspaceLocation(root);
		CEFolder.setCurrentProject(WorkspaceResources.getWorkspaceRoot().getProject("demo"));
		return root;
	}

	/** Selects the workspace file in the navigator. */
	public static IFile select(String workspacePath) {
		IFile file = WorkspaceResources.getWorkspaceRoot().getFile(new Path(workspacePath));
		WorkbenchUtilities.getSelectionService().setSelection(new TreeSelection(new TreePath(new Object[] { file.getProject(), file })));
		return file;
	}

	/** The open dialog shell that shows a window of the type, or null. */
	public static Shell openShell(Class<?> windowType) {
		for (Shell shell : display().getShells())
			if (!shell.isDisposed() && shell.isVisible() && windowType.isInstance(shell.getData()))
				return shell;
		return null;
	}

	/** Runs the event loop until the condition holds or the time is up. */
	public static boolean waitFor(java.util.function.BooleanSupplier condition, long millis) {
		Display display = display();
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {});
				display.sleep();
			}
		}
		return true;
	}
}
