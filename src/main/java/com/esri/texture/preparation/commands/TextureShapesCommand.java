/*
 * Opens the shape texturing dialog with a texture image and applies texture coordinates through a
 * UVWriter. The image is chosen in order: an existing image file in the selection, then the file
 * in the dialog's settings, then the ESRI.lib project's General/uvtest.png or its first image
 * asset, then a map file named uvtest.png, which is written from a built-in frame when absent. The
 * writer and dialog are static, so all command instances share them. While the dialog's shell
 * exists, later calls retarget that writer instead of building a new one.
 */
package com.esri.texture.preparation.commands;

import com.esri.texture.preparation.Activator;
import com.esri.texture.preparation.texturing.TexturingAttributes;
import com.esri.texture.preparation.texturing.TexturingAttributesDialog;
import com.esri.texture.preparation.texturing.UVWriter;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.commands.CEAbstractCommand;
import com.procedural.ceui.views.Navigator;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CELibProjectNature;
import com.procedural.lang.cga.CEProjectFolders;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.misc.C3DAssets;
import org.corebounce.rcp.Log;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.util.Version;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSink;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPartReference;

public class TextureShapesCommand extends CEAbstractCommand {

    /**
     * This runs at class load; getDefault creates the plugin itself if the platform has not done
     * so yet.
     */
    private static final Log log = Activator.getDefault().log;

    /**
     * The writer is shared with dialog below, and both are replaced together whenever no dialog
     * shell exists.
     */
    static UVWriter uvWriter = null;

    static TexturingAttributesDialog dialog = null;

    public void execute(IFile file, C3DBufferGeometry.Face face) {
        execute(getModel(), file, face);
    }

    /**
     * Searches depth-first in member order and returns the first file with a still-image
     * extension, skipping .prvw folders. A CoreException makes only the container that threw it
     * yield null.
     */
    private IFile getFirstImageFile(IContainer container) {
        try {
            for (IResource resource : container.members()) {
                if (resource instanceof IFile
                        && TextUtilities.hasFileExtension(resource.getName(), StillFrameSource.getPixmapExtensions())) {
                    return (IFile)resource;
                } else if (resource instanceof IContainer) {
                    IContainer child = (IContainer)resource;
                    if (!child.getName().equals(".prvw")) {
                        IFile childFile = getFirstImageFile(child);
                        if (childFile != null) {
                            return childFile;
                        }
                    }
                }
            }
        } catch (CoreException e) {
        }
        return null;
    }

    @Override
    protected void execute(Event event, final CEModel model) {
        IFile file = null;
        IFile selectedFile = TexturingAttributes.getFileFromSelection(
                WorkbenchUtilities.getSelectionService().getSelection());
        if (selectedFile != null && selectedFile.exists()
                && TextUtilities.hasFileExtension(selectedFile, StillFrameSource.getPixmapExtensions())) {
            file = selectedFile;
        }
        // The dialog's own file is consulted only once a writer exists; a path that maps to no
        // existing file is discarded.
        if (null != uvWriter) {
            if (file == null || !file.exists()) {
                file = WorkspaceResources.toIFile(dialog.getAttribs().generalGroup.getFile(), true);
                if (file != null && !file.exists()) {
                    file = null;
                }
            }
        }
        if (file == null || !file.exists()) {
            IWorkspaceRoot root = WorkspaceResources.getWorkspaceRoot();
            // Next fallback is the library project's uvtest.png, then its first image under the
            // assets folder.
            IProject lib = root.getProject("ESRI.lib");
            if (null != lib) {
                try {
                    if (!lib.isOpen()) {
                        lib.open(null);
                    }
                    file = CEProjectFolders.resolveFile(CEFolder.ASSETS, lib, "General/uvtest.png", false);
                    if (file == null || !file.exists()) {
                        file = getFirstImageFile(CEProjectFolders.getContainer(CEFolder.ASSETS, lib, false));
                    }
                } catch (Throwable t) {
                    // A failure here is logged without a dialog and keeps whatever file was found
                    // so far, so the steps below still run.
                    log.severeNoDialog(t);
                }
            }
            if (file == null) {
                file = CELibProjectNature.getMapFile("uvtest.png");
            }

            // An absent image is generated; if it cannot be written, the command stops without
            // opening the dialog.
            if (!file.exists()) {
                if (!createUvTestFile(file)) {
                    return;
                }
            }
        }
        execute(model, file, null);
    }

    private boolean createUvTestFile(IFile file) {
        try {
            // The registry picks a sink for the file's path, and null means none was available,
            // which reports failure; try-with-resources closes the sink after the frame is set.
            try (IFrameSink sink = FrameSourceSinkRegistry.newSink(WorkspaceResources.toFile(file))) {
                if (sink != null) {
                    sink.setFrame(C3DAssets.Frames.UVTEST.getFrame());
                    return true;
                }
                return false;
            }
        } catch (Throwable t1) {
            log.warning(t1);
            return false;
        }
    }

    private static void execute(CEModel model, IFile file, C3DBufferGeometry.Face face) {
        // The dialog counts as open while its shell exists; a closed dialog falls to the else
        // branch and gets a fresh writer and dialog.
        boolean open = dialog != null && dialog.getShell() != null;

        if (open) {
            // Reuses the live writer with the new texture path and hover face, and assigns at once
            // only when a face was given.
            uvWriter.attrs.setTextureFilePath(file);
            uvWriter.hoverFace = face;
            if (null != uvWriter.hoverFace) {
                uvWriter.assign(true);
            }
            if (dialog.getShell() == null) {
                dialog.open();
            }
        } else {
            uvWriter = new UVWriter(model, file, face);
            if (uvWriter.hoverFace != null) {
                uvWriter.assign(true);
            }

            Navigator nav = null;

            // On macOS the Navigator view is found by its part name and handed to the dialog;
            // elsewhere nav stays null.
            if (Version.getOS() == Version.OS.MACOSX) {
                for (IWorkbenchPartReference ref : WorkbenchUtilities.getAllParts()) {
                    if ("Navigator".equals(ref.getPartName())) {
                        nav = (Navigator)ref.getPart(false);
                        break;
                    }
                }
            }

            dialog = new TexturingAttributesDialog(WorkbenchUtilities.getActiveShell(true), model, uvWriter.getAttributes(),
                    new TexturingAttributes(), nav, true, file);
            dialog.open();
        }
    }
}
