package com.esri.texture.preparation.ui;

import java.io.File;

import org.corebounce.io.WorkspaceResources;
import org.corebounce.ui.ICompositeExtension;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.dialogs.DialogTray;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * The WorkspaceImageFileDialog class is a variant of the WorkspaceFileDialog
 * that allows the user to browse the Eclipse Workspace by interacting with a
 * FileExplorer. It additionally provides a preview tray for viewing an
 * image if a valid image file is selected.
 */
public class WorkspaceImageFileDialog extends WorkspaceFileDialog
{
    private final static boolean DBG = false; // set to true for debug statements

    Image imageToSave = null; // if the dialog is SAVE_AS, this displays the image to save.
    protected Tray tray;

    public WorkspaceImageFileDialog(Shell parentShell, String title, IResource rootResource, IResource defaultResource, Image imageToSave, String... filterExtensions)
    {
        // This constructor always uses SWT.SAVE and shows imageToSave in the tray instead of the
        // selected file.
        super(parentShell, SWT.SAVE, title, rootResource, defaultResource, filterExtensions);
        this.imageToSave = imageToSave;
    }

    public WorkspaceImageFileDialog(Shell parentShell, int style, String title, IResource rootResource, IResource defaultResource, String... filterExtensions)
    {
        super(parentShell, style, title, rootResource, defaultResource,filterExtensions);
    }

    public WorkspaceImageFileDialog(Shell parentShell, int style, ICompositeExtension compositeExtension, String title, IResource rootResource, IResource defaultResource, String... filterExtensions)
    {
        super(parentShell, style, compositeExtension, title, rootResource, defaultResource, filterExtensions);
    }
    
    /**
     * Creates and returns the contents of this dialog's composite. It overrides the parent
     * WorkspaceFileDialog method so that it can insert the preview tray.
     * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
     */
    @Override
    protected Control createDialogArea(Composite parent)
    {
        Control superControl = super.createDialogArea(parent);
        
        // override the FileExplorer's layout data to set larger dimensions
        GridData gd = new GridData(GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL);
        // These size hints replace the explorer's own layout data and set the dialog's size.
        gd.widthHint = 700;
        gd.heightHint = 500;
        explorerUI.get().getControl().setLayoutData(gd);
        
        // insert the tray
        tray = new Tray();
        
        final IResource defaultSelection = getDefaultSelection();
        String selectionFullPath, selectionFilePath;
        selectionFullPath = TextUtilities.toString(WorkspaceResources.getWorkspaceRoot().getLocation())+ defaultSelection.toString().substring(1);
        selectionFilePath = defaultSelection.getRawLocation().toString();
        
        // With no image to save, a preview is shown only when the default selection is an existing
        // file on disk.
        if (imageToSave == null)
        {
            if (new File(selectionFilePath).isFile())
            {
                Image defaultImage = new Image(WorkbenchUtilities.getWorkbench().getDisplay(), selectionFilePath);
                tray.setImage(defaultImage);
                explorerUI.get().setSelection(new StructuredSelection(defaultSelection), true);
            }
        }
        else
            tray.setImage(imageToSave);
        
        // open the tray once the shell is activated
        getShell().addShellListener(new ShellListener() {

            @Override
            public void shellActivated(ShellEvent event)
            {
                // shellActivated runs on every activation, not only the first, so openTray throws
                // IllegalStateException whenever the tray is already open.
                try
                {
                    openTray(tray);
                    // The shell is packed again so it grows to make room for the opened tray.
                    getShell().pack();
                    // The default resource is selected when the tray is first opened.
                    explorerUI.get().setSelection(new StructuredSelection(defaultSelection), true);
                }
                catch (IllegalStateException e)
                {
                    // ignored, tray was already opened
                }
            }

            @Override
            public void shellClosed(ShellEvent event)
            {
            }

            @Override
            public void shellDeactivated(ShellEvent event)
            {
            }

            @Override
            public void shellDeiconified(ShellEvent event)
            {
            }

            @Override
            public void shellIconified(ShellEvent event)
            {
            }
            
        });
        
        return superControl;
    }
    
    /**
     * Respond to changes in the selection of a file explorer window.
     * A selected .jpg or .png file is shown in the preview tray.
     */
    @Override
    public void selectionChanged(SelectionChangedEvent event)
    {
        super.selectionChanged(event);
        // The tray is created only after super.createDialogArea builds the explorer, so selection
        // events can arrive while it is still null.
        if(tray == null) return;
        // This cast assumes the explorer always sends structured selections.
        Object selectedElement = ((IStructuredSelection)(event.getSelection())).getFirstElement();
        if (selectedElement == null) 
            return;
        if (!(selectedElement instanceof IFile))
            return;
        String fullIFilePath = TextUtilities.toString(((IFile)selectedElement).getFullPath());
        String lowerCaseIFilePath = fullIFilePath.toLowerCase();
        // The extension check ignores case and accepts only .jpg and .png; any other file leaves
        // the previous image in the tray.
        if (lowerCaseIFilePath.endsWith(".jpg") || lowerCaseIFilePath.endsWith(".png"))
        {
            // make an image from the selected file and put it in the tray
            IFile selectedFile = WorkspaceResources.toIFile(WorkspaceResources.toFile(fullIFilePath, true))[0];
            Image newImage = new Image(WorkbenchUtilities.getWorkbench().getDisplay(), WorkspaceResources.toFile(selectedFile).getAbsolutePath());
            tray.setImage(newImage);
        }
    }
                
    /**
     * A dialog tray that shows a preview of an image.
     */
    public class Tray extends DialogTray implements PaintListener
    {
        /**
         * Margin in pixels kept clear on each side of the preview.
         */
        final static int inset = 18;
        Image img;                  // the image to be inserted into the tray
        Composite content;          // the tray's composited content
        
        @Override
        protected Control createContents(Composite parent)
        {
            // The tray takes the width its content asks for, so the content asks for 200 x 200.
            content = new Composite(parent, SWT.NONE) {
                @Override
                public Point computeSize(int wHint, int hHint, boolean changed) {
                    return new Point(200, 200);
                }
            };
            content.setSize(200, 200);
            GridLayout layout = new GridLayout();
            content.setLayout(layout);
            content.addPaintListener(this);
            content.addDisposeListener(new DisposeListener() {
                @Override
                public void widgetDisposed(DisposeEvent e) {
                    disposeImage();
                }
            });
            content.redraw(); // in case the image was set before we created our content
            return content;
        }
        
        public void setImage(Image f)
        {
            // Before the tray is opened, content is null and the image is only stored;
            // createContents redraws it later.
            if(img != f)
                disposeImage();
            img = f;
            if(content != null)
                content.redraw();
        }
        
        private void disposeImage()
        {
            if(img != null && img != imageToSave && !img.isDisposed())
                img.dispose();
            img = null;
        }
        
        @Override
        public void paintControl(PaintEvent event)
        {
            if(img == null) return;
            Rectangle b = img.getBounds();
            
            // keep the image centered inside the canvas, preserving its aspect ratio
            Rectangle area = content.getClientArea();
            double canvasYXratio = (double)area.height / (double)area.width;
            double imageYXratio = (double)b.height / (double)b.width;
            int drawX = inset;
            int drawY = inset;
            int drawWidth, drawHeight;
            // The drawing area leaves inset pixels on every side, so a 300x200 canvas gives
            // 264x164.
            int canvasWidth = drawWidth = area.width - 2 * inset;
            int canvasHeight = drawHeight = area.height - 2 * inset;
            // The ratios decide which side limits the image. Example: a 300x200 canvas (ratio
            // 0.667) and a 400x100 image (ratio 0.25) fill the width, so drawHeight = 264 * 0.25 =
            // 66 and drawY = 18 + (164 - 66) / 2 = 67.
            if(canvasYXratio > imageYXratio)
            {
                // fill the width but adjust the height if we can
                drawHeight = (int)(drawWidth * imageYXratio);
                drawY += (canvasHeight - drawHeight) / 2;
            }
            else
            {
                // fill the height but adjust the width if we can
                drawWidth = (int)((double)drawHeight / imageYXratio);
                drawX += (canvasWidth - drawWidth) / 2;
            }
            
            // A canvas no larger than twice the inset, or a very thin image, gives a zero or
            // negative size, and nothing is drawn.
            if(drawWidth <= 0 || drawHeight <= 0) return;
            event.gc.drawImage(
                    img, 
                    0, 0, b.width, b.height,
                    drawX, drawY, drawWidth, drawHeight);
                    
        }
    }
}
