/*
 * Stand-in for the host's org.corebounce.ui.WorkspaceFileDialog: a dialog that browses the
 * workspace with a FileExplorer and a file-name field and hands back the picked file. With
 * SWT.SAVE it is a save dialog (any name typed in the field, the file need not exist); otherwise
 * an open dialog (an existing file with one of the extensions).
 */
package org.corebounce.ui;

import java.util.concurrent.atomic.AtomicReference;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TrayDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WorkspaceFileDialog extends TrayDialog implements ISelectionChangedListener {
	/** The explorer, set in createDialogArea. */
	protected final AtomicReference<FileExplorer> explorerUI = new AtomicReference<>();
	/** The file-name Text, set in createDialogArea. */
	protected final AtomicReference<Control> fileUI = new AtomicReference<>();

	private final boolean save;
	private final ICompositeExtension extension;
	private final String title;
	private final IContainer root;
	private final IResource defaultResource;
	private final String[] extensions;
	private IFile result;

	public WorkspaceFileDialog(Shell parentShell, int style, String title, IResource root, IResource defaultResource, String... extensions) {
		this(parentShell, style, null, title, root, defaultResource, extensions);
	}

	/**
	 * A null root means the workspace root, a null default resource none. The extension, when
	 * given, adds its controls below the file-name field.
	 */
	public WorkspaceFileDialog(Shell parentShell, int style, ICompositeExtension extension, String title, IResource root, IResource defaultResource, String... extensions) {
		super(parentShell);
		this.save = (style & SWT.SAVE) != 0;
		this.extension = extension;
		this.title = title;
		if (root == null)
			this.root = WorkspaceResources.getWorkspaceRoot();
		else
			this.root = root instanceof IContainer ? (IContainer) root : root.getParent();
		this.defaultResource = defaultResource;
		this.extensions = extensions == null ? new String[0] : extensions;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/** The default resource, or the root when none was given. */
	protected IResource getDefaultSelection() {
		return defaultResource != null ? defaultResource : root;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		result = null;
		getShell().setText(title == null ? "" : title);
		Composite area = (Composite) super.createDialogArea(parent);

		FileExplorer explorer = new FileExplorer(area, root, extensions);
		explorerUI.set(explorer);

		Composite row = new Composite(area, SWT.NONE);
		GridLayout rowLayout = new GridLayout(2, false);
		rowLayout.marginWidth = rowLayout.marginHeight = 0;
		row.setLayout(rowLayout);
		row.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(row, SWT.NONE).setText("File name:");
		Text text = new Text(row, SWT.SINGLE | SWT.BORDER);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		fileUI.set(text);
		// Only typing re-checks OK here: a name set by code (a selection, a subclass) leaves it.
		text.addModifyListener(e -> {
			if (text.isFocusControl())
				updateOkButton();
		});

		explorer.addSelectionChangedListener(this);
		explorer.addOpenListener(event -> {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (element instanceof IFile && !save && getButton(IDialogConstants.OK_ID).isEnabled())
				okPressed();
		});
		explorer.setSelection(new StructuredSelection(getDefaultSelection()), true);
		if (defaultResource instanceof IFile)
			text.setText(defaultResource.getName());

		if (extension != null) {
			Composite extra = new Composite(area, SWT.NONE);
			GridLayout extraLayout = new GridLayout();
			extraLayout.marginWidth = extraLayout.marginHeight = 0;
			extra.setLayout(extraLayout);
			extra.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			extension.createContents(extra);
		}
		return area;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		updateOkButton();
	}

	/** A selected file puts its name into the file-name field. */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (element instanceof IFile && fileUI.get() != null)
			((Text) fileUI.get()).setText(((IFile) element).getName());
		updateOkButton();
	}

	@Override
	protected void okPressed() {
		result = pickedFile();
		super.okPressed();
	}

	/** The picked file (an IFile, in save mode perhaps not existing); null after Cancel. */
	public IResource getSingleResult() {
		return result;
	}

	/** The workspace path of the picked file, e.g. /demo/assets/a.png; null after Cancel. */
	public IPath getResult() {
		IResource picked = getSingleResult();
		return picked == null ? null : picked.getFullPath();
	}

	/**
	 * The file named in the field in the explorer's folder: in save mode any name with one of the
	 * extensions, in open mode an existing such file; null when there is none.
	 */
	private IFile pickedFile() {
		FileExplorer explorer = explorerUI.get();
		if (explorer == null || fileUI.get() == null)
			return null;
		String name = ((Text) fileUI.get()).getText().trim();
		IPath folder = explorer.getFolder().getFullPath();
		if (name.isEmpty() || name.contains("/") || name.contains("\\") || folder.segmentCount() == 0)
			return null;
		if (extensions.length > 0 && !TextUtilities.hasFileExtension(name, extensions))
			return null;
		IFile file = WorkspaceResources.getWorkspaceRoot().getFile(folder.append(name));
		return save || file.exists() ? file : null;
	}

	private void updateOkButton() {
		Button ok = getButton(IDialogConstants.OK_ID);
		if (ok != null)
			ok.setEnabled(pickedFile() != null);
	}
}
