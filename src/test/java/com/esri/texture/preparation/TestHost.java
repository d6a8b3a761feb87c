package com.esri.texture.preparation;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.math.Vector3D;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.coords.CoordSys;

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

	/** A box 6 wide (x), 3 high (y) and 4 deep (z): four walls (front, right, back, left) and a flat roof. */
	public static CEGeometry box() {
		float[] v = { 0, 0, 0, 6, 0, 0, 6, 0, -4, 0, 0, -4, 0, 3, 0, 6, 3, 0, 6, 3, -4, 0, 3, -4 };
		int[] corners = { 0, 1, 5, 4, 1, 2, 6, 5, 2, 3, 7, 6, 3, 0, 4, 7, 4, 5, 6, 7 };
		return new CEGeometry("box", v, corners, new int[] { 0, 4, 8, 12, 16 }, new int[] { -1 });
	}

	/** A wall 4 wide and 3 high with a window from (1, 1) to (3, 2): face 1 is a hole of face 0. */
	public static CEGeometry wallWithWindow() {
		float[] v = { 0, 0, 0, 4, 0, 0, 4, 3, 0, 0, 3, 0, 1, 1, 0, 1, 2, 0, 3, 2, 0, 3, 1, 0 };
		return new CEGeometry("wall", v, new int[] { 0, 1, 2, 3, 4, 5, 6, 7 }, new int[] { 0, 4 }, new int[] { 0, 1, 1, -1 });
	}

	/** The current model, holding the shapes, with them selected. */
	public static CEModel model(CEGeometry... shapes) {
		CEModel model = new CEModel(new CoordSys("scene"), new Vector3D(0, 0, 0));
		for (CEGeometry shape : shapes)
			model.addShape(shape);
		model.getSelectionProvider().setSelection(new StructuredSelection(shapes));
		CEModelProvider.getDefault().setCurrentModel(model);
		return model;
	}

	/** The (u, v) of each corner of the face. */
	public static float[][] uvs(CEGeometry shape, int face) {
		float[][] result = new float[shape.getFace(face).getVertexCount()][];
		for (int k = 0; k < result.length; k++) {
			int uv = shape.getIndices()[1][shape.getFace(face).getFirstEdgeIndex() + k];
			result[k] = new float[] { shape.getVertexAttr()[1][2 * uv], shape.getVertexAttr()[1][2 * uv + 1] };
		}
		return result;
	}

	/** Writes a small image file at the workspace path. */
	public static IFile image(String workspacePath) throws IOException {
		IFile file = WorkspaceResources.getWorkspaceRoot().getFile(new Path(workspacePath));
		WorkspaceResources.toFile(file).getParentFile().mkdirs();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png",
				WorkspaceResources.toFile(file));
		return file;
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

	/** The first widget of the type under the parent that the test accepts, or null. */
	public static <T extends Control> T find(Composite parent, Class<T> type, java.util.function.Predicate<T> test) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c) && test.test(type.cast(c)))
				return type.cast(c);
			if (c instanceof Composite) {
				T found = find((Composite) c, type, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Presses the dialog button with the id. */
	public static void press(Composite parent, int id) {
		find(parent, Button.class, b -> Integer.valueOf(id).equals(b.getData())).notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the button with the label. */
	public static void press(Composite parent, String label) {
		find(parent, Button.class, b -> label.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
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
