/*
 * Stand-in for the host's org.corebounce.ui.WorkbenchUtilities: the workbench of the stand-in
 * host, which is its display, its main shell and the navigator's selection.
 */
package org.corebounce.ui;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPartReference;

import com.procedural.cityengine.version.CEFolder;

public final class WorkbenchUtilities {
	private static Workbench workbench;
	private static final NavigatorSelection selection = new NavigatorSelection();

	private WorkbenchUtilities() {}

	/** The workbench window: the display and main shell of the host. */
	public static final class Workbench implements IShellProvider {
		private final Shell shell;

		private Workbench(Shell shell) {
			this.shell = shell;
		}

		public Display getDisplay() {
			return shell.getDisplay();
		}

		@Override
		public Shell getShell() {
			return shell;
		}
	}

	/** Called by the host's start with its main shell. */
	public static void setMainShell(Shell shell) {
		workbench = new Workbench(shell);
	}

	public static Workbench getWorkbench() {
		return workbench;
	}

	public static Workbench getActiveWorkbenchWindow() {
		return workbench;
	}

	/** The active shell of the display, or the main shell when none is active and orMain is set. */
	public static Shell getActiveShell(boolean orMain) {
		Shell active = workbench.getDisplay().getActiveShell();
		return active == null && orMain ? workbench.getShell() : active;
	}

	/** The navigator's selection. */
	public static NavigatorSelection getSelectionService() {
		return selection;
	}

	/** The scene editor of the host, which stands for the scene of the current project. */
	public static IProject getActiveEditor() {
		return CEFolder.getCurrentProject();
	}

	/** The host shows no workbench parts. */
	public static IWorkbenchPartReference[] getAllParts() {
		return new IWorkbenchPartReference[0];
	}
}
