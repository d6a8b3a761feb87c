/*
 * Opens a crop-image wizard for the first file in the workbench selection. The command is enabled
 * only when that file's lower-cased extension is one of the still-image extensions. The command
 * holds one wizard and dialog at a time: a still-open earlier dialog is closed before a new pair
 * replaces it.
 */
package com.esri.texture.preparation.commands;

import com.esri.texture.preparation.ui.CropImageWizard;
import com.esri.texture.preparation.ui.CropImageWizardDialog;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.commands.CEAbstractCommand;

import java.util.Map;

import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.menus.UIElement;

public class CropImageCommand extends CEAbstractCommand {

    private CropImageWizard wizard;

    private WizardDialog dialog;

    @Override
    protected void execute(Event event, final CEModel model) {
        ISelectionService selectionService = WorkbenchUtilities.getSelectionService();
        IFile file = (IFile)SelectionUtilities.firstElement(selectionService.getSelection(), IFile.class);
        // Nothing happens when the selection holds no file.
        if (null == file) {
            return;
        }
        // Closing a live earlier dialog keeps at most one crop wizard on screen from this command;
        // a shell that is already disposed is left alone.
        if (dialog != null && dialog.getShell() != null && !dialog.getShell().isDisposed())
            dialog.close();
        wizard = new CropImageWizard(file);
        dialog = new CropImageWizardDialog(
                WorkbenchUtilities.getActiveWorkbenchWindow().getShell(), wizard);
        dialog.open();
    }

    @Override
    public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters) {
        ISelectionService selectionService = WorkbenchUtilities.getSelectionService();
        // A missing selection service is treated as no file, which leaves the command disabled.
        IFile file = (selectionService == null ? null : (IFile)SelectionUtilities.firstElement(
                selectionService.getSelection(), IFile.class));
        // The extension is lower-cased before the comparison, so photo.PNG is checked as png.
        setBaseEnabled(file != null && ArrayUtilities.containsEquals(StillFrameSource.getPixmapExtensions(),
                TextUtilities.getFileExtensionWithoutDot(file.getName()).toLowerCase()));
    }

    @Override
    protected boolean executeWithNullModel() {
        return true;
    }
}
