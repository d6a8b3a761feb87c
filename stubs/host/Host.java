/*
 * Stand-in for the host program: a short start that plays the host's part for one job. It sets
 * the workspace root folder (system property "workspace", default "example"), opens the display
 * and a main shell, starts the plug-in's Bundle-Activator, reads plugin.xml for the classes it
 * calls, loads them with a bundle class loader as the host's plug-in runtime does, runs the job given by the arguments and keeps the
 * SWT event loop running until the job's dialog closes.
 *
 *   crop <image>   the image becomes the navigator selection; the Crop Image handler's
 *                  updateElement says whether it is enabled; when it is, execute runs.
 */
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilderFactory;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.IHandler;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.commands.IElementUpdater;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.procedural.cityengine.version.CEFolder;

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
		if (args.length < 2 || !args[0].equals("crop")) {
			System.err.println("usage: crop <image>");
			System.exit(2);
		}
		Host host = new Host();
		host.crop(new File(args[1]));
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
