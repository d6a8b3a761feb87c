/*
 * Hosts a wizard page for cropping an image: the user picks a workspace image, crops it in an
 * interactive viewer on the left, sees the result in a preview on the right, and saves it. load()
 * reads a still frame from the chosen file and hands it to a busy-cursor run(). run() puts it in
 * the crop viewer and triggers rectification. The viewer then calls rectified(), which stores the
 * cropped frame as preFrame and fits the preview's scale to it. Resizing the preview recomputes
 * that fit. save() writes preFrame, flipped along J, to the path in the save text field.
 */
package com.esri.texture.preparation.ui;

import com.esri.texture.preparation.Activator;
import com.esri.texture.preparation.I18N;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;
import java.io.IOException;
import java.util.Timer;

import org.corebounce.frame.inspector.FrameViewer;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.preferences.C3DDefaultPreferences;
import org.corebounce.lib3d2.preferences.IC3DPreferencesCallback;
import org.corebounce.lib3d2.state.C3DCameras;
import org.corebounce.lib3d2.trans.C3DScale;
import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.threads.Exec;
import org.corebounce.ui.SWTUtilities;
import org.corebounce.ui.WorkspaceFileDialog;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IFrameSink;
import org.corebounce.video.RGB8Frame;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Acts as three callbacks at once: a RectifyListener fed by the crop viewer, a ControlListener on
 * the preview viewer, and the Runnable that load() passes to BusyIndicator.
 */
final public class CropImageWizardPage extends WizardPage implements CropImageWizardFrameViewer.RectifyListener, ControlListener, Runnable {

	private static final Log log = Activator.getDefault().log;

	// -------------------------------------------------------------------------------- static private		

	private static final String NO_IMAGE_OPEN_TEXT = I18N.NO_IMAGE.value();
	/**
	 * Shown in the save field while no input image is loaded, since saving needs an opened image
	 * first.
	 */
	private static final String NO_IMAGE_SAVE_DIR_TEXT = I18N.NO_DESTINATION_DIRECTORY_SET.value();
	@SuppressWarnings("unused")
	private static final String NO_IMAGE_SAVE_TEXT = I18N.NO_SAVE_NAME_SET.value();
	/**
	 * Inserted just before the extension of the input path to propose a save name, e.g.
	 * "/p/assets/a.jpg" becomes "/p/assets/a_cropped.jpg".
	 */
	private static final String SAVE_NAME_PROPOSITION_SUFFIX = "_cropped";

	// -------------------------------------------------------------------------------- private

	final static float scaleAugment = 1.5f;

	private static final boolean useSepearateOutDirectory = false;

	// -------------------------------------------------------------------------------- input file				
	
	public IFile inFile = null;
	private String inRelDirPath;			// workspace-relative path to input file directory
	@SuppressWarnings("unused")
	private String inFileName;
	
	// -------------------------------------------------------------------------------- save path

	private String saveRelDirPath;				// directory of saved file
	@SuppressWarnings("unused")
	private String saveFileName;

	// -------------------------------------------------------------------------------- panel layout

	private Composite content;
	
    Text openText;
	private Button openButton;
	private final int openButtonWidth = 80;

	// -------------------------------------------------------------------------------- save directory panel

	private Text savePathText;
    private boolean saveDirIsSet;
	private Button setSavePathButton;
	private final String setSavePathButtonText = I18N.DESTINATION_IMAGE.value();

	// -------------------------------------------------------------------------------- save file name panel
	
	@SuppressWarnings("unused")
	private Text saveNameText;
	@SuppressWarnings("unused")
	private Button useGuessButton;	
	@SuppressWarnings("unused")
	private final String useGuessButtonText = I18N.GUESS.value();		// propose save name	

	// -------------------------------------------------------------------------------- edit panels layout
	
	private Composite editContent;
	
	// -------------------------------------------------------------------------------- edit panels

	private C3DCameras.Camera rectiCamera;
	/**
	 * Uncropped frame read from inFile; run() hands it to the crop viewer.
	 */
	private Frame rectiFrame;
	CropImageWizardFrameViewer rectiViewer;
	
	private C3DCameras.Camera preCamera;
	/**
	 * Latest cropped frame from rectified(); this is what save() writes and getPreviewFrame()
	 * returns.
	 */
	private Frame preFrame;
	/**
	 * Height-to-width ratio of preFrame (dimJ / dimI), e.g. 300 / 400 = 0.75.
	 */
	private float preFrameRatio;
	FrameViewer preViewer;
	/**
	 * Negative until the first resize, when calcPreMaxPanelSize fixes it at 15 scale units; it is
	 * not changed afterwards.
	 */
	private float preMaxPanelWidth = -1;		// scale units
	/**
	 * Derived from preMaxPanelWidth and the preview's pixel aspect on each resize.
	 */
	private float preMaxPanelHeight;			

	/**
	 * Created at the end of createControl and cancelled in dispose().
	 */
	private Timer setFrameTimer;	
	/**
	 * While false, rectified() ignores incoming frames and the preview keeps its current frame.
	 */
	boolean setFrameReady = true;
	
	// -------------------------------------------------------------------------------- public

	public CropImageWizardPage(String pageName, CropImageWizardFrameViewer rectiViewer) {
		// A viewer passed in here is re-parented into the page by createControl instead of a new
		// one being built.
		super(pageName, I18N.CROP_IMAGE.value(), null);
		this.rectiViewer = rectiViewer;
	}

	/**
	 * Without a viewer, createControl creates its own CropImageWizardFrameViewer.
	 */
	public CropImageWizardPage(String pageName) {
		super(pageName, I18N.CROP_IMAGE.value(), null);
	}

	public CropImageWizardPage(String pageName, String title, ImageDescriptor titleImage) {
		super(pageName, title, titleImage);	
	}
	
	/**
	 * Builds a top row with the open and save controls, and below it an edit area split between
	 * the crop viewer and the preview. It then calls load(), so an inFile set before this call is
	 * shown at once.
	 */
	@Override
	public void createControl(Composite parent) {
		// Shared width hint for the open and save text fields, so both rows size alike.
		final int rectifyTextHint = 300;
		
		// -------------------------------------------------------------------------------- content
		
		content = new Composite(parent, SWT.NONE);		
		GridLayout contentLayout = new GridLayout();
		contentLayout.verticalSpacing = 0;
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		content.setLayout(contentLayout);
				
		// The page control is set before the children are built, so the wizard owns the composite
		// even if a later step fails.
		setControl(content);
		
		// -------------------------------------------------------------------------------- panels

		Composite panels = new Composite(content, SWT.NONE);
		GridData panelsData = new GridData(GridData.FILL_HORIZONTAL);
		panels.setLayoutData(panelsData);		
		FillLayout panelsLayout = new FillLayout();
		panels.setLayout(panelsLayout);
		
		// -------------------------------------------------------------------------------- open panel

		Composite openPanel = new Composite(panels, SWT.NONE);
		GridLayout openPanelLayout = new GridLayout();

		openPanelLayout.verticalSpacing = 0;
		openPanelLayout.marginHeight = 0;
		openPanelLayout.marginWidth = 0;
		openPanelLayout.marginLeft = 0;
		
		openPanel.setLayout(openPanelLayout);
		
		Composite openRow = new Composite(openPanel, SWT.NONE);
		GridData openRowData = new GridData(GridData.FILL_HORIZONTAL);
		openRow.setLayoutData(openRowData);
		GridLayout openRowLayout = new GridLayout(3, false);
		openRowLayout.verticalSpacing = 7;
		openRowLayout.marginHeight = 7;			
		openRowLayout.marginWidth = 7;			
		openRow.setLayout(openRowLayout);
		
		// -------------------------------------------------------------------------------- open panel: buttons
		
		openButton = new Button(openRow, SWT.PUSH);
		openButton.setText(I18N.SOURCE_IMAGE.value());
		
		GridData openButtonData = new GridData();
		openButtonData.horizontalIndent = 0;
		openButtonData.verticalIndent = 0;
		openButton.setLayoutData(openButtonData);
		
		openButton.addSelectionListener(new SelectionListener() {
            @Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

            @Override
			public void widgetSelected(SelectionEvent event) {
				open();
			}
		});
		
		// -------------------------------------------------------------------------------- open panel: text

		openText = new Text(openRow, SWT.BORDER);
		// Placeholder only; load() always replaces it with the image path or the no-image message.
		openText.setText("openText");
		openText.setEditable(false);
		
		GridData openTextData = new GridData(GridData.FILL_HORIZONTAL);
		openTextData.horizontalIndent = 0;
		openTextData.verticalIndent = 0;
		openTextData.widthHint = rectifyTextHint;
		openText.setLayoutData(openTextData);

		// -------------------------------------------------------------------------------- save panel

		Composite savePanel = new Composite(panels, SWT.NONE);
		GridLayout savePanelLayout = new GridLayout();
		
		savePanelLayout.verticalSpacing = 0;
		savePanelLayout.marginHeight = 0;
		savePanelLayout.marginWidth = 0;
		savePanelLayout.marginLeft = 0;
		
		savePanel.setLayout(savePanelLayout);
		
		Composite saveRow = new Composite(savePanel, SWT.NONE);
		GridData saveRowData = new GridData(GridData.FILL_HORIZONTAL);
		saveRow.setLayoutData(saveRowData);
		GridLayout saveRowLayout = new GridLayout(3, false);
		saveRowLayout.verticalSpacing = 7;
		saveRowLayout.marginHeight = 7;			
		saveRowLayout.marginWidth = 7;		
		saveRow.setLayout(saveRowLayout);
		
		// -------------------------------------------------------------------------------- save panel: directory button

		setSavePathButton = new Button(saveRow, SWT.PUSH);
		setSavePathButton.setText(setSavePathButtonText);
		
		GridData setSavePathButtonData = new GridData();
		setSavePathButtonData.horizontalIndent = 0;
		setSavePathButtonData.verticalIndent = 0;
		setSavePathButton.setLayoutData(setSavePathButtonData);
		
		setSavePathButton.addSelectionListener(new SelectionListener() {
            @Override
			public void widgetDefaultSelected(SelectionEvent event) {
				widgetSelected(event);
			}

            @Override
			public void widgetSelected(SelectionEvent event) {
				setSavePath();
			}
		});
		
		// -------------------------------------------------------------------------------- save panel: directory text

		savePathText = new Text(saveRow, SWT.BORDER);
		// Placeholder; load() replaces it with a proposed save path or the no-destination message,
		// and save() reads whatever the user edits here.
		savePathText.setText("saveDirText");
		savePathText.setEditable(true);
		
		GridData savePathTextData = new GridData(GridData.FILL_HORIZONTAL);
		savePathTextData.horizontalIndent = 0;
		savePathTextData.verticalIndent = 0;
		savePathTextData.widthHint = rectifyTextHint;
		savePathText.setLayoutData(savePathTextData);

        // Starts unset for each newly built page.
        saveDirIsSet =  false;
		
		// -------------------------------------------------------------------------------- edit panels
		
		Composite editArea = new Composite(content, SWT.NONE);
		GridData editAreaData = new GridData(GridData.FILL_BOTH);
		editArea.setLayoutData(editAreaData);
		FillLayout editAreaLayout = new FillLayout();
		editAreaLayout.marginHeight = 0;
		editArea.setLayout(editAreaLayout);		
		
		editArea.setBackground(SWTUtilities.WHITE);
		
		editContent = new Composite(editArea, SWT.NONE);		
		editContent.setBackground(SWTUtilities.GRAY);
		
		// left and right panel
		FillLayout editContentLayout = new FillLayout();
		editContentLayout.spacing = 1;
		editContent.setLayout(editContentLayout);

		editContent.setLayout(editContentLayout);
		
		// -------------------------------------------------------------------------------- display rectified frame
		
		C3DDefaultPreferences preferences = new C3DDefaultPreferences(IDUtilities.id(FrameViewer.class));
		
		// ----- container for border
		
		Composite rectiPanel = new Composite(editContent, SWT.NONE);
		rectiPanel.setBackground(SWTUtilities.GRAY);		
		GridLayout rectiPanelLayout = new GridLayout(1, false);
		rectiPanelLayout.marginWidth = 0;
		rectiPanelLayout.marginHeight = 0;	
		rectiPanel.setLayout(rectiPanelLayout);		
		
		// A 1x1 frame is needed because the viewers require a frame at construction; load()
		// replaces it once an image is read.
		rectiFrame = new RGB8Frame(1, 1);		// dummy first frame only for display setup
		// Reuses the viewer from the constructor when one was supplied, otherwise creates it
		// inside rectiPanel.
		if(rectiViewer == null){
			rectiViewer = new CropImageWizardFrameViewer(rectiPanel, rectiFrame, SWTUtilities.BLACK, preferences); 
		}
		else{
			rectiViewer.setParent(rectiPanel);
		}
		GridData rectiData = new GridData(GridData.FILL_BOTH);
		rectiViewer.setLayoutData(rectiData);
		// Without this registration rectified() never runs and the preview would not follow the
		// crop.
		rectiViewer.addRectifyListener(this);
		rectiViewer.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
			public void mouseEnter(MouseEvent e) {					
				rectiViewer.setFocus();
			}

            // Moving the pointer out of the viewer hands focus back to the dialog's finish button.
            @Override
			public void mouseExit(MouseEvent e) {
				((CropImageWizardDialog) getContainer()).setFocusToFinishButton();
			}		
		});
		
		rectiViewer.addKeyListener(new KeyAdapter() {
		      public void keyPressed(KeyEvent e) {
		    	  // Enter pressed inside the crop viewer acts like pressing the dialog's finish
		    	  // button.
		    	  if(e.character == SWT.CR){
		    		  ((CropImageWizardDialog) getContainer()).selectFinishButton();
		    	  }
		      }
		    });

		// -------------------------------------------------------------------------------- display preview
		
		// ----- container for border
		
		Composite prePanel = new Composite(editContent, SWT.NONE);
		prePanel.setBackground(SWTUtilities.GRAY);		
		GridLayout prePanelLayout = new GridLayout(1, false);
		prePanelLayout.marginWidth = 0;
		prePanelLayout.marginHeight = 0;					
		prePanel.setLayout(prePanelLayout);		

		// The preview starts on the same dummy frame and is replaced by the first rectified event.
		preFrame = rectiFrame;		// initial frame
		preViewer = new AugmentedScaleFrameViewer(prePanel, preFrame, SWTUtilities.BLACK, preferences);
		GridData preData = new GridData(GridData.FILL_BOTH);
		preViewer.setLayoutData(preData);	
		// Preview resizes drive controlResized, which refits the preview scale.
		preViewer.addControlListener(this);
		
		preViewer.addMouseTrackListener(new MouseTrackAdapter() {
            @Override
			public void mouseEnter(MouseEvent e) {					
				preViewer.setFocus();
			}

            @Override
			public void mouseExit(MouseEvent e) {
				((CropImageWizardDialog) getContainer()).setFocusToFinishButton();
			}		
		});
		
		preViewer.addKeyListener(new KeyAdapter() {
		      public void keyPressed(KeyEvent e) {
		    	  if(e.character == SWT.CR){
		    		  ((CropImageWizardDialog) getContainer()).selectFinishButton();
		    	  } 		    	  
		      }
		    });		
		
		// -------------------------------------------------------------------------------- load first image if one is set

		inRelDirPath = null;
		// With inFile still null this only shows the no-image state and disables saving.
		load();
		setFrameTimer = new Timer();
	}

	@Override
	public void dispose() {
		// The timer is null if createControl never ran, hence the check.
		if (setFrameTimer != null) setFrameTimer.cancel();
		super.dispose();
	}

	public void setOpenEnabled(boolean enable) {
	
		openButton.setEnabled(enable);
		openText.setEnabled(enable);
	}	
	
	public void setSaveEnabled(boolean enable) {
		
		setSavePathButton.setEnabled(enable);
		savePathText.setEnabled(enable);
	}	

	public String getSavePathText(){
		return savePathText.getText();
	}
	
	/**
	 * Requires a non-null inFile. For "/p/assets/a.jpg" it sets inRelDirPath to the parent's full
	 * path "/p/assets" and inFileName to "a.jpg".
	 */
	private void splitRelFilePath(){
		
		IPath inRelPath = inFile.getParent().getFullPath();
		inRelDirPath = TextUtilities.toString(inRelPath);
		inFileName = inFile.getName();
	}

	private void setSaveRelDirPath(String relPath){
		
		File dir = new File(TextUtilities.toString(WorkspaceResources.getWorkspaceRoot().getLocation()) + relPath);
		if(!dir.exists()) dir.mkdirs();
		saveRelDirPath = relPath;		
		savePathText.setText(relPath);
		savePathText.setToolTipText(relPath);
		savePathText.setSelection(relPath.length() - 1);
	}
	
	public void setSaveTextProposition(String s){
		
		saveFileName = s;
		savePathText.setText(saveFileName); 
		savePathText.setToolTipText(saveFileName);
	}
	
	/**
	 * Overwrites inFileName with the full workspace path and builds the proposal from it. The path
	 * must contain a '.', and the last one found marks where the suffix goes.
	 */
	void setSaveTextProposition(){
		
		inFileName = TextUtilities.toString(inFile.getFullPath());
		
		int n = inFileName.lastIndexOf('.');
		
		// E.g. "/p/img.v2.png": n points at the final dot, giving "/p/img.v2_cropped.png".
		saveFileName = inFileName.substring(0, n) +  SAVE_NAME_PROPOSITION_SUFFIX + inFileName.substring(n);	
		
		// workspace-relative path to saved image
		
		savePathText.setText(saveFileName);
		savePathText.setToolTipText(saveFileName); 
	}		

	/**
	 * Lets the user pick an image, preselecting the current one if any, then reloads the page from
	 * the new choice.
	 */
	void open() {

		// -------------------------------------------------------------------------------- select workspace path name
		
		IResource wroot = ResourcesPlugin.getWorkspace().getRoot();
		String wrootPathName = TextUtilities.toString(wroot.getLocation());
		
		IFile dflt = null;
		if(inFile != null) {

			// Drops the first character of the resource's string form and prefixes the workspace
			// root location to form an absolute path.
			String filename = inFile.toString().substring(1);
			
			filename = wrootPathName + filename;

			// That absolute path is resolved against the current project's assets folder to get
			// the dialog's default selection.
			dflt = CEProjectFolders.resolveFile(CEFolder.ASSETS, CEFolder.getCurrentProject(), filename, true);				
		}
	
		
		WorkspaceFileDialog d = new WorkspaceImageFileDialog(getShell(), 
				SWT.SINGLE, 
				I18N.OPEN_IMAGE_FILE.value(), 
				wroot, 
				dflt,
				StillFrameSource.getPixmapExtensions());
		
		d.open();
		
		// A cancelled dialog or a chosen folder fails the instanceof test, so the previous image
		// and state stay untouched.
		IResource t = (IResource) d.getSingleResult();
		if(!(t instanceof IFile)) return;		
		else inFile = (IFile) t;	
		load();
	}
	
	/**
	 * Refreshes the whole page from inFile: the field texts, the enabled state of the save
	 * controls, the displayed frame and the proposed save name.
	 */
	private void load() {
		
		// -------------------------------------------------------------------------------- load full image overwriting any previous load

		try {
			
			// The wizard must be hosted in a CropImageWizardDialog, or this cast throws. Because
			// createControl calls load(), the wizard must already be attached by then.
			CropImageWizardDialog container = (CropImageWizardDialog) getWizard().getContainer();
			
			// With no input, both the destination button and the dialog's save button are
			// disabled, so saving cannot start.
			if(inFile == null) {

				// no save without open first				
				
				openText.setText(NO_IMAGE_OPEN_TEXT);
				openText.setToolTipText(NO_IMAGE_OPEN_TEXT);
				
				savePathText.setText(NO_IMAGE_SAVE_DIR_TEXT);
					
				setSavePathButton.setEnabled(false);					

				container.btnSave.setEnabled(false);
				
				return;	
			} 

			setSavePathButton.setEnabled(true);
			
			container.btnSave.setEnabled(true);			
			
			// -------------------------------------------------------------------------------- valid image known: load candidate image
			
			openText.setText(TextUtilities.toString(inFile.getFullPath()));
			openText.selectAll();
			openText.setToolTipText(openText.getText());
			
			// The try-with-resources closes the source even when reading fails. On IOException
			// rectiFrame keeps its previous frame and loading goes on with it.
			try (StillFrameSource pv = new StillFrameSource()) {
			
				pv.open(WorkspaceResources.toFile(inFile));
				rectiFrame = pv.getFrame(0.5);
			}
			catch(IOException e) { log.warning(e); }

			// Display rectifyFrame under a busy cursor; rectify() fires the rectify event.
					
			BusyIndicator.showWhile(Display.getDefault(), this);
			
			// -------------------------------------------------------------------------------- process input file paths

			splitRelFilePath();
			
			if(!saveDirIsSet) {
			}
			
			// -------------------------------------------------------------------------------- set save text proposition
			
			setSaveTextProposition();

			
		} finally {
			
		}
	}
	
	/**
	 * Runs on the calling UI thread under BusyIndicator. It loads rectiFrame into the crop viewer,
	 * resets both viewers' cameras to default preferences and triggers the crop.
	 */
	@Override
	public void run() {
		
		rectiViewer.setFrame(rectiFrame);
		rectiViewer.setCamera(new C3DDefaultPreferences(IDUtilities.id(FrameViewer.class)));
		rectiViewer.rectify();	
		
		preViewer.setCamera(new C3DDefaultPreferences(IDUtilities.id(FrameViewer.class)));
	}	
	
	
	/**
	 * Writes preFrame to the path currently in the save field. Nothing is written if no sink
	 * matches the path, and any failure is logged rather than thrown.
	 */
	public void save() {
		
		try {
			
			String tmpSaveFileName = savePathText.getText();
			
			if (!tmpSaveFileName.endsWith("/")) tmpSaveFileName = tmpSaveFileName + "/";
			
			File tmpFile = WorkspaceResources.toFile(tmpSaveFileName, false);
			
			try (IFrameSink sink = FrameSourceSinkRegistry.newSink(tmpFile)) {
				
				if (sink != null) {
					// The frame is flipped along J before writing, matching the image setSavePath
					// shows in its dialog.
					sink.setFrame(preFrame.flipJ());
				} else {
					return;
				}
			}
			
			// The workspace containers holding the new file are refreshed asynchronously so the
			// workspace picks up the file.
			IContainer[] containers = WorkspaceResources.toIContainer(tmpFile.getParentFile());		
			
			for(IContainer container : containers) {
				
				WorkspaceResources.refresh(container, Exec.ASYNC);
			}
		}
		catch (Throwable t)	{
			
			log.warning(t);
		}
	}
	
	/**
	 * Opens a save dialog starting in the destination folder, preselecting the file named in the
	 * save field and showing the frame to be written. Choosing OK stores the chosen path in the
	 * field and saves at once.
	 */
	void setSavePath() {
		
		IContainer path = WorkspaceResources.toIContainer(TextUtilities.toString(WorkspaceResources.getWorkspaceRoot().getLocation()) + saveRelDirPath, true);
		java.io.File ffile = WorkspaceResources.toFile(savePathText.getText(), false);
		IFile ipath = ffile != null ? WorkspaceResources.toIFile(ffile)[0] : null;		
		
		// Built from the current preview frame so the dialog can show what will be saved, which is
		// the frame flipped along J as save() writes it.
		Image preFrameImage = new Image(getShell().getDisplay(), preFrame.flipJ().toImageData());	
		
		WorkspaceImageFileDialog saveDialog = new WorkspaceImageFileDialog(
				getShell(),
				I18N.SAVE_CROPPED_IMAGE.value(),
				path,
				ipath,
				preFrameImage,
				StillFrameSource.getPixmapExtensions());			

		int result = saveDialog.open();
		// The SWT image is released as soon as the dialog returns, whatever the result.
		preFrameImage.dispose();
		if(result == Window.OK) {

			IPath t = saveDialog.getResult();
			
			savePathText.setText(t.toString());
			
			save();
		}
	}

	/**
	 * Takes each newly cropped frame as the preview and the frame to save, then refits the preview
	 * scale to the frame's proportions.
	 */
	@Override
	public void rectified(CropImageWizardFrameViewer.RectifyEvent event) {
			
		if(setFrameReady){
			
			preViewer.setFrame(event.rectifiedFrame);
			preFrame = event.rectifiedFrame;
			preFrameRatio = (float) preFrame.dimJ / preFrame.dimI;

			calcAndSetPrePanelScale();
		}
	}
		
	public Frame getPreviewFrame(){		
		
		return preFrame;
	}

	/**
	 * Fits the frame's aspect into the maximum panel box. With width 15 and height 7.5 (panelRatio
	 * 0.5), a frame ratio of 0.75 is taller, so y = 7.5 and x = 10. A ratio of 0.25 gives x = 15
	 * and y = 3.75.
	 */
	private void calcAndSetPrePanelScale(){
	
		C3DScale preScale = preViewer.getScale();
		
		float panelRatio = preMaxPanelHeight / preMaxPanelWidth;
		
		if(preFrameRatio > panelRatio) {
		
			preScale.y(preMaxPanelHeight);
			preScale.x(preMaxPanelHeight / preFrameRatio);
			
		} else {
			
			preScale.x(preMaxPanelWidth);
			preScale.y(preMaxPanelWidth * preFrameRatio);
		}
	
		preViewer.redraw();		
	}
	
	/**
	 * Keeps the crop handles in step with the new layout, then recomputes the panel box before
	 * refitting the preview.
	 */
	@Override
	public void controlResized(ControlEvent e) {
		
		rectiViewer.updateHandles();

		calcPreMaxPanelSize();
		calcAndSetPrePanelScale();
	}

	@Override
	public void controlMoved(ControlEvent e) {
	}
	
	/**
	 * The width stays fixed in scale units and the height follows the preview's pixel aspect. E.g.
	 * 600x300 pixels gives a ratio of 0.5 and a height of 7.5. A zero-width viewer gives an
	 * infinite or NaN ratio, since this is float division.
	 */
	private void calcPreMaxPanelSize(){

		Point s = preViewer.getSize();
		float ratio = (float) s.y / s.x;
		
		if(preMaxPanelWidth < 0){

			preMaxPanelWidth = 15.0f;
		}
		
		preMaxPanelHeight = preMaxPanelWidth * ratio;		
	}
	
	/**
	 * A FrameViewer used for the preview, with a static scale helper that stretches the J axis.
	 */
	private static class AugmentedScaleFrameViewer extends FrameViewer {

		/**
		 * x and z are fixed at 15, and y is dimJ / dimI * 1.5 * 10. E.g. a frame 400 wide and 200
		 * high gives y = 0.5 * 15 = 7.5.
		 */
		protected static C3DScale calcScale(Frame frame) {
			
			return new C3DScale(
					15.0f,
					(float) frame.dimJ / frame.dimI * scaleAugment * 10.0f,
					15.0f
					); 
		}		
		
		/**
		 * Passes everything to FrameViewer unchanged.
		 */
		public AugmentedScaleFrameViewer(Composite parent, Frame frame, Color backdrop, IC3DPreferencesCallback preferences) {
			super(parent, frame, backdrop, preferences);
		}		
	}
}
