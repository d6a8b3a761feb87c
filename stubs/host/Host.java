/*
 * Stand-in for the host program: a short start that plays the host's part for one job. It sets
 * the workspace root folder (system property "workspace", default "example"), opens the display
 * and a main shell, starts the plug-in's Bundle-Activator, reads plugin.xml for the classes it
 * calls, loads them with a bundle class loader as the host's plug-in runtime does, runs the job given by the arguments and keeps the
 * SWT event loop running until the job's dialog closes.
 *
 *   crop <image>   the image becomes the navigator selection; the Crop Image handler's
 *                  updateElement says whether it is enabled; when it is, execute runs.
 *   texture <shapes.obj> [image] [shape:face ...]
 *                  the shapes of the OBJ file (see ObjShapes) become the current model and are
 *                  selected, or only the named faces (shape by name or index, face index, from
 *                  0); the image, when given, becomes the navigator selection; the Texture
 *                  Shapes handler runs.
 *   script <shapes.obj> <image>
 *                  as the host's script engine does for a script of the image's project: builds
 *                  the settings (plugin.xml's script type), sets their "texture file" to the
 *                  image's path in the project and calls the script methods of plugin.xml's
 *                  script interface with all shapes and the settings.
 *   drop <shapes.obj> <image> [shape] [face]
 *                  selects the shape (by name or index, first by default) as a user does before
 *                  dragging, then calls the drag and drop handlers that plugin.xml names as the 3D
 *                  view does while the image is dragged over the face (0 by default) and dropped
 *                  on it, and prints the highlighted faces.
 *
 * For the texture jobs the main shell shows the navigator (the files of the current project;
 * picking one selects it) and Undo and Redo. After each committed texture operation the host
 * prints, for each changed shape and face, the texture path and the (u,v) of each corner.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.corebounce.caf.IAdaptableObject;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.math.Vector3D;
import org.corebounce.operations.OperationManager;
import org.corebounce.script.ScriptMethod;
import org.corebounce.script.ScriptTypesRegistry;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.commands.IElementUpdater;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.ceui.views.CE3DView;
import com.procedural.ceui.views.dnd.IDragFileOverShapeHandler;
import com.procedural.ceui.views.dnd.IDropFileOnShapeHandler;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.coords.CoordSys;

public final class Host {
	static final String PLUGIN_PACKAGE = "com.esri.texture.preparation.";

	private final Display display;
	private final Shell mainShell;
	private final Document pluginXml;
	private final ClassLoader bundle;

	Host() throws Exception {
		ResourcesPlugin.setWorkspaceLocation(new File(System.getProperty("workspace", "example")));
		display = Display.getDefault();
		mainShell = new Shell(display);
		mainShell.setText("Host");
		WorkbenchUtilities.setMainShell(mainShell);
		try (InputStream in = Host.class.getResourceAsStream("/plugin.xml")) {
			pluginXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		BundleClassLoader loader = new BundleClassLoader(Host.class.getProtectionDomain().getCodeSource().getLocation(), Host.class.getClassLoader());
		bundle = loader;
		try (InputStream in = loader.findResource("META-INF/MANIFEST.MF").openStream()) {
			String activator = new Manifest(in).getMainAttributes().getValue("Bundle-Activator");
			bundle.loadClass(activator).getDeclaredConstructor().newInstance();
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || !List.of("crop", "texture", "script", "drop").contains(args[0])
				|| List.of("script", "drop").contains(args[0]) && args.length < 3) {
			System.err.println("usage: crop <image> | texture <shapes.obj> [image] [shape:face ...]"
					+ " | script <shapes.obj> <image> | drop <shapes.obj> <image> [shape] [face]");
			System.exit(2);
		}
		Host host = new Host();
		if (args[0].equals("crop"))
			host.crop(new File(args[1]));
		else if (args[0].equals("texture"))
			host.texture(args);
		else if (args[0].equals("script"))
			host.script(new File(args[1]), new File(args[2]));
		else
			host.drop(args);
		host.display.dispose();
		// the plug-in's timers keep threads alive; the host ends with its job
		System.exit(0);
	}

	/** The class of the extension element with the attribute value, loaded as the host's plug-in runtime does. */
	Object newExtension(String element, String attribute, String value) throws Exception {
		NodeList nodes = pluginXml.getElementsByTagName(element);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element e = (Element) nodes.item(i);
			if (value == null || value.equals(e.getAttribute(attribute)))
				return bundle.loadClass(e.getAttribute("class")).getDeclaredConstructor().newInstance();
		}
		throw new IllegalArgumentException("plugin.xml names no " + element + " for " + value);
	}

	/** The handler of the command, as plugin.xml names it. */
	IHandler handler(String commandId) throws Exception {
		return (IHandler) newExtension("handler", "commandId", commandId);
	}

	/** The workspace file at a location on disk, or exits when it lies outside the workspace. */
	static IFile workspaceFile(File file) {
		IFile[] files = WorkspaceResources.toIFile(file);
		if (files.length == 0) {
			System.err.println(file + " is not inside the workspace " + WorkspaceResources.getWorkspaceRoot().getLocation());
			System.exit(2);
		}
		return files[0];
	}

	/** Selects the resource in the navigator, as a tree path from its project. */
	static void selectInNavigator(IResource resource) {
		java.util.ArrayList<Object> segments = new java.util.ArrayList<>();
		for (IResource r = resource; r != null && r.getParent() != null; r = r.getParent())
			segments.add(0, r);
		WorkbenchUtilities.getSelectionService().setSelection(new TreeSelection(new TreePath(segments.toArray())));
	}

	/** Runs the handler as the host's menu does: updateElement, then execute when it is enabled. */
	boolean runCommand(IHandler handler) throws Exception {
		((IElementUpdater) handler).updateElement(null, Collections.emptyMap());
		System.out.println(handler.getClass().getSimpleName() + (handler.isEnabled() ? " is enabled" : " is disabled"));
		if (handler.isEnabled())
			handler.execute(new ExecutionEvent(null, Map.of(), new Event(), null));
		return handler.isEnabled();
	}

	/** Keeps the event loop running while a shell other than the main shell is open. */
	void loopWhileDialogsAreOpen() {
		while (!display.isDisposed()) {
			boolean open = false;
			for (Shell s : display.getShells())
				open |= s != mainShell && !s.isDisposed() && s.isVisible();
			if (!open)
				break;
			if (!display.readAndDispatch())
				display.sleep();
		}
	}

	/**
	 * Opens the model of the shapes in the OBJ file, with the image's project as the current
	 * project (else the OBJ file's, else "demo"), and selects the image in the navigator.
	 */
	CEModel openScene(File obj, File image) throws IOException {
		IFile imageFile = image == null ? null : workspaceFile(image);
		IFile[] objFiles = WorkspaceResources.toIFile(obj);
		IProject project = imageFile != null ? imageFile.getProject()
				: objFiles.length > 0 ? objFiles[0].getProject() : WorkspaceResources.getWorkspaceRoot().getProject("demo");
		CEFolder.setCurrentProject(project);
		CEModel model = new CEModel(new CoordSys("scene"), new Vector3D(0, 0, 0));
		for (CEGeometry shape : ObjShapes.read(obj))
			model.addShape(shape);
		CEModelProvider.getDefault().setCurrentModel(model);
		OperationManager.addListener(new ResultPrinter(model));
		if (imageFile != null)
			selectInNavigator(imageFile);
		return model;
	}

	/** Selects the faces named "shape:face" in the model, or all its shapes when none are named. */
	static void selectShapes(CEModel model, List<String> faces) {
		List<Object> selection = new ArrayList<>();
		for (String f : faces) {
			String[] shapeFace = f.split(":");
			CEGeometry shape = null;
			for (CEGeometry s : model.getShapes())
				if (s.getName().equals(shapeFace[0]))
					shape = s;
			if (shape == null)
				shape = model.getShapes().get(Integer.parseInt(shapeFace[0]));
			selection.add(shape.getFace(Integer.parseInt(shapeFace[1])));
		}
		if (faces.isEmpty())
			selection.addAll(model.getShapes());
		model.getSelectionProvider().setSelection(new StructuredSelection(selection));
	}

	void texture(String[] args) throws Exception {
		File image = args.length > 2 && !args[2].contains(":") ? new File(args[2]) : null;
		CEModel model = openScene(new File(args[1]), image);
		selectShapes(model, List.of(args).subList(image == null ? 2 : 3, args.length));
		showNavigator();
		if (runCommand(handler("com.esri.texture.preparation.commands.textureShapes")))
			loopWhileDialogsAreOpen();
	}

	/** Shows the main shell as the host's window: the navigator on the left, with Undo and Redo. */
	void showNavigator() throws CoreException {
		mainShell.setText("Navigator");
		mainShell.setLayout(new GridLayout(3, false));
		org.eclipse.swt.widgets.List list = new org.eclipse.swt.widgets.List(mainShell, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1);
		listData.widthHint = 280;
		list.setLayoutData(listData);
		new org.eclipse.swt.widgets.Label(mainShell, SWT.NONE).setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
		List<IFile> files = new ArrayList<>();
		addFiles(CEFolder.getCurrentProject(), files);
		for (IFile f : files)
			list.add(f.getFullPath().toString());
		// the list shows the navigator's selection, so focusing it selects nothing new
		list.setSelection(files.indexOf(SelectionUtilities.firstElement(WorkbenchUtilities.getSelectionService().getSelection(), IFile.class)));
		list.addListener(SWT.Selection, e -> selectInNavigator(files.get(list.getSelectionIndex())));
		Button undo = new Button(mainShell, SWT.PUSH), redo = new Button(mainShell, SWT.PUSH);
		undo.setText("Undo");
		redo.setText("Redo");
		undo.addListener(SWT.Selection, e -> OperationManager.undo());
		redo.addListener(SWT.Selection, e -> OperationManager.redo());
		mainShell.setBounds(display.getClientArea());
		mainShell.open();
	}

	private static void addFiles(IContainer container, List<IFile> files) throws CoreException {
		for (IResource r : container.members())
			if (r instanceof IFile)
				files.add((IFile) r);
			else
				addFiles((IContainer) r, files);
	}

	/** Prints, after each operation, the faces whose texture or uvs changed, by shape. */
	static final class ResultPrinter implements Consumer<CEModel> {
		private final Map<C3DBufferGeometry.Face, String> printed = new HashMap<>();

		ResultPrinter(CEModel model) {
			for (CEGeometry shape : model.getShapes())
				for (int f = 0; f < shape.getFaceCount(); f++)
					printed.put(shape.getFace(f), describe(shape, f));
		}

		@Override
		public void accept(CEModel model) {
			for (CEGeometry shape : model.getShapes()) {
				String header = "shape " + shape.getName();
				for (int f = 0; f < shape.getFaceCount(); f++) {
					String line = describe(shape, f);
					if (!line.equals(printed.put(shape.getFace(f), line))) {
						if (header != null)
							System.out.println(header);
						header = null;
						System.out.println(line);
					}
				}
			}
			System.out.flush();
		}

		/** The face's texture path and the (u,v) of each corner. */
		static String describe(CEGeometry shape, int f) {
			C3DBufferGeometry.Face face = shape.getFace(f);
			String texture = shape.getMaterial(f).getWSTexturePath();
			StringBuilder b = new StringBuilder("  face " + f + " " + (texture == null ? "(no texture)" : texture));
			for (int k = 0; k < face.getVertexCount(); k++) {
				if (shape.getIndices().length < 2) {
					b.append(" (-)");
					continue;
				}
				int uv = shape.getIndices()[1][face.getFirstEdgeIndex() + k];
				float[] uvs = shape.getVertexAttr()[1];
				b.append(String.format(Locale.ROOT, " (%.3f,%.3f)", uvs[2 * uv], uvs[2 * uv + 1]));
			}
			return b.toString();
		}
	}

	void script(File obj, File image) throws Exception {
		CEModel model = openScene(obj, image);
		IFile file = workspaceFile(image);
		ScriptTypesRegistry.setCurrentProject(file.getProject());
		Class<?> scriptInterface = newExtension("scriptInterface", null, null).getClass();
		for (Method method : scriptInterface.getMethods()) {
			if (method.getAnnotation(ScriptMethod.class) == null)
				continue;
			// the engine builds the settings from the script type that plugin.xml registers
			IAdaptableObject settings = (IAdaptableObject) newExtension("scriptType", null, null);
			settings.getFieldInfo("texture file").trySet(file.getProjectRelativePath().toString());
			System.out.println("calling " + method.getAnnotation(ScriptMethod.class).name() + " on " + model.getShapes());
			method.invoke(null, model.getShapes(), settings);
		}
	}

	void drop(String[] args) throws Exception {
		CEModel model = openScene(new File(args[1]), new File(args[2]));
		IFile file = workspaceFile(new File(args[2]));
		CEGeometry shape = model.getShapes().get(0);
		if (args.length > 3)
			for (CEGeometry s : model.getShapes())
				if (s.getName().equals(args[3]) || args[3].equals(String.valueOf(model.getShapes().indexOf(s))))
					shape = s;
		C3DBufferGeometry.Face face = shape.getFace(args.length > 4 ? Integer.parseInt(args[4]) : 0);
		model.getSelectionProvider().setSelection(new StructuredSelection(shape));
		showNavigator();

		CE3DView view = new CE3DView(model);
		Set<IDerivable> entities = new LinkedHashSet<>(List.of(shape));
		ArrayList<C3DBufferGeometry.Face> hover = new ArrayList<>();
		IDragFileOverShapeHandler drag = (IDragFileOverShapeHandler) newExtension("dragFileOverShape", null, null);
		drag.handle(view, entities, face, null, hover);
		System.out.println("dragging " + file.getFullPath() + " over " + shape.getName() + " " + face + " highlights:");
		for (C3DBufferGeometry.Face f : hover)
			System.out.println("  " + ((CEGeometry) f.getGeometry().getContainer()).getName() + " " + f);
		IDropFileOnShapeHandler dropHandler = (IDropFileOnShapeHandler) newExtension("dropFileOnShape", null, null);
		System.out.println("dropped: " + (dropHandler.handle(model, entities, face, file) ? "handled" : "not handled"));
		loopWhileDialogsAreOpen();
	}

	void crop(File image) throws Exception {
		IFile file = workspaceFile(image);
		CEFolder.setCurrentProject(file.getProject());
		selectInNavigator(file);
		if (runCommand(handler("com.esri.texture.preparation.commands.cropImage")))
			loopWhileDialogsAreOpen();
	}

	/**
	 * Stand-in for the host's bundle class loader: the plug-in's own classes are defined here,
	 * and resource names may start with "/", as bundle class loaders allow.
	 */
	static final class BundleClassLoader extends URLClassLoader {
		BundleClassLoader(URL pluginLocation, ClassLoader parent) {
			super(new URL[] { pluginLocation }, parent);
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith(PLUGIN_PACKAGE))
				return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name)) {
				Class<?> c = findLoadedClass(name);
				if (c == null)
					c = findClass(name);
				if (resolve)
					resolveClass(c);
				return c;
			}
		}

		@Override
		public URL getResource(String name) {
			return super.getResource(name.startsWith("/") ? name.substring(1) : name);
		}

		@Override
		public Enumeration<URL> getResources(String name) throws IOException {
			return super.getResources(name.startsWith("/") ? name.substring(1) : name);
		}
	}
}
