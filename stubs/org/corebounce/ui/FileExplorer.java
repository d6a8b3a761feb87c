/*
 * Stand-in for the host's org.corebounce.ui.FileExplorer: a list of one workspace folder at a
 * time (a ".." row to go up, the sub-folders, then the files with the given extensions), shown in
 * a JFace TableViewer under a label naming the folder. Double-clicking a folder enters it.
 */
package org.corebounce.ui;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class FileExplorer {
	private final IContainer root;
	private final String[] extensions;
	private final Composite control;
	private final Label folderLabel;
	private final TableViewer viewer;
	private IContainer folder;

	/** Lists the root folder; no extensions means all files are listed. */
	public FileExplorer(Composite parent, IContainer root, String... extensions) {
		this.root = root;
		this.extensions = extensions == null ? new String[0] : extensions;
		control = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = layout.marginHeight = 0;
		control.setLayout(layout);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 400;
		gd.heightHint = 300;
		control.setLayoutData(gd);
		folderLabel = new Label(control, SWT.NONE);
		folderLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		viewer = new TableViewer(control, SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		viewer.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element.equals(folder.getParent()))
					return "..";
				return element instanceof IContainer ? ((IResource) element).getName() + "/" : ((IResource) element).getName();
			}
		});
		viewer.addOpenListener(event -> {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (element instanceof IContainer) {
				IContainer from = folder;
				setFolder((IContainer) element);
				if (element.equals(from.getParent()))
					viewer.setSelection(new StructuredSelection(from), true);
			}
		});
		setFolder(root);
	}

	/** The composite holding the folder label and the table. */
	public Control getControl() {
		return control;
	}

	public TableViewer getTableViewer() {
		return viewer;
	}

	/** The folder listed now. */
	public IContainer getFolder() {
		return folder;
	}

	/** Lists the folder, or the root when the folder does not exist or lies outside the root. */
	public void setFolder(IContainer container) {
		folder = isInside(container) && container.exists() ? container : root;
		String path = TextUtilities.toString(folder.getFullPath());
		folderLabel.setText(path);
		folderLabel.setToolTipText(path);
		viewer.setInput(rows());
	}

	/** Lists the parent folder of the selected resource and selects it there. */
	public void setSelection(ISelection selection, boolean reveal) {
		Object element = selection instanceof IStructuredSelection ? ((IStructuredSelection) selection).getFirstElement() : null;
		if (!(element instanceof IResource))
			return;
		IContainer parent = ((IResource) element).getParent();
		if (parent == null || !isInside(parent)) {
			setFolder(root);
			return;
		}
		setFolder(parent);
		viewer.setSelection(new StructuredSelection(element), reveal);
	}

	/**
	 * Listeners hear selections whose first element is the selected IResource, or the parent
	 * IContainer for the ".." row.
	 */
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.addSelectionChangedListener(listener);
	}

	/** Listeners hear double-clicks (and Enter) on rows; folders are entered here already. */
	public void addOpenListener(IOpenListener listener) {
		viewer.addOpenListener(listener);
	}

	private boolean isInside(IContainer container) {
		return container != null && root.getFullPath().isPrefixOf(container.getFullPath());
	}

	private Object[] rows() {
		List<Object> rows = new ArrayList<>();
		if (!folder.equals(root) && folder.getParent() != null)
			rows.add(folder.getParent());
		List<IResource> files = new ArrayList<>();
		try {
			for (IResource member : folder.members()) {
				if (member.getName().startsWith("."))
					continue;
				if (member instanceof IContainer)
					rows.add(member);
				else if (member instanceof IFile && !(folder instanceof IWorkspaceRoot)
						&& (extensions.length == 0 || TextUtilities.hasFileExtension(member.getName(), extensions)))
					files.add(member);
			}
		}
		catch (CoreException e) {
			// an unreadable folder lists no members
		}
		rows.addAll(files);
		return rows.toArray();
	}
}
