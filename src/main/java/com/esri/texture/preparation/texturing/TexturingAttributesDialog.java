/*
 * Non-blocking dialog that shows the texturing attributes inspector and an Assign button, which
 * applies textures through the attributes' UVWriter. The constructor gives the attributes a
 * back-reference for refresh callbacks. createDialogArea wraps the inspector in a scrolled
 * composite, sizes its groups, optionally subscribes the attributes to workbench post-selection
 * events and raises the UVWriter's auto-assign flag; close removes that subscription under the
 * same flag. Hovering over Assign highlights the faces it would affect in every attached view, and
 * leaving the button clears the highlight.
 */
package com.esri.texture.preparation.texturing;

import com.esri.texture.preparation.I18N;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;
import com.procedural.ceui.inspectors.AttributeDialog;
import com.procedural.ceui.views.Navigator;

import java.util.ArrayList;
import java.util.Set;

import org.corebounce.adapters.IStorableAdaptableObject;
import org.corebounce.inspectors.Inspector;
import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.C3DScene;
import org.corebounce.lib3d2.IC3DRenderHost;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.ui.WorkbenchUtilities;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * Modeless (non UI-blocking) dialog for defining image attributes
 * used in CityEngine TextureAttributes processing.
 */
final public class TexturingAttributesDialog extends AttributeDialog {

	/**
	 * When true, the attributes object follows the workbench selection from createDialogArea until
	 * close.
	 */
	private boolean usAsSelectionListener;

	/**
	 * Create an AttributeDialog to apply image assignments to the geometries selected in the IWorkbenchWindow.
	 * 
	 * @param parentShell
	 * @param cem
	 * @param model
	 * @param shapeConfiguration
	 * @param navi
	 * @param usAsSelectionListener
	 * @param parameters
	 */
	public TexturingAttributesDialog(Shell parentShell, CEModel cem, 
			IStorableAdaptableObject model, 
			IStorableAdaptableObject shapeConfiguration, 
			Navigator navi, 
			boolean usAsSelectionListener,
			Object parameters) {
		super(parentShell, cem, 
				I18N.SHAPE_TEXTURING_TOOL.value(),
				I18N.ASSIGN_TEXTURE_IMAGES.value(),
				model, shapeConfiguration);

		setShellStyle(SWT.BORDER | SWT.CLOSE | SWT.RESIZE);
		// Opening without blocking lets the user keep selecting shapes while the dialog is shown.
		setBlockOnOpen(false);
		
		this.usAsSelectionListener = usAsSelectionListener;
		
		TexturingAttributes ta = getAttribs();
		// Attribute changes can then call refresh on this dialog to update the inspector.
		ta.setRefresh(this);
	}

	public TexturingAttributes getAttribs() {
		// The attributes field is filled by the superclass, and this cast requires it to hold a
		// TexturingAttributes.
		return (TexturingAttributes) attributes; 
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// The inherited preset fields are cleared before the superclass builds the inspector area.
		previousSettings = -1;
		usePresets = false;

		// wrap Inspector with scrollable composite
		ScrolledComposite wrapper = new ScrolledComposite(parent, 
				SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
		Composite dlg = (Composite) super.createDialogArea(wrapper);
		// set layout to grid with single column
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		// apply layout
		dlg.setLayout(layout);
		// set wrapper to scroller
		wrapper.setContent(dlg);
		// set expand
		wrapper.setExpandHorizontal(true);
		wrapper.setExpandVertical(true);		
		// The minimum size is the content's natural size, so scroll bars appear once the dialog is
		// shrunk below it.
		wrapper.setMinSize(dlg.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// add data layout
		GridData data = new GridData(GridData.FILL_BOTH);
		wrapper.setLayoutData(data);
				
		if (usAsSelectionListener)
			WorkbenchUtilities.getSelectionService().addPostSelectionListener(getAttribs());
		
		//set hints for expandable Inspector part of the dialog with UV Mapping
		Control[] children = inspectorUI.get().getChildren();
		// The inspector's first child must be a Composite whose children are all Groups; each
		// group is set to span three grid columns.
		if (children.length > 0) {
			//layout in wrapper, layout children of the wrapper
			Composite tempComp = (Composite) children[0];
			children = tempComp.getChildren();
			for (Control ct: children) {
				Group grp = (Group) ct;
				//layout with span 3
				GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
				// The mapping group is found by its visible title, so renaming that title drops
				// its fixed 155-pixel height hint.
				if ("Texture Coordinates Mapping".equals(grp.getText())) {
					//set height hint of Group with UV Mapping
					//to accommodate the map size
					gridData.heightHint = 155;
				}
				ct.setLayoutData(gridData);
			}
		}
		
		// The auto-assign flag is raised only after the whole dialog area, including the
		// inspector, has been built.
		getAttribs().uvWriter.autoAssignReady = true;
		return wrapper;
	}

	private Button btnAssign;

	/**
	 * This id is passed to createButton and matched in buttonPressed, buttonEntered and
	 * buttonExited.
	 */
	private final static int ASSIGN_ID = 2;
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		btnAssign = createButton(parent, ASSIGN_ID,
				I18N.ASSIGN.value(), true);
		
		btnAssign.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) { buttonEntered(ASSIGN_ID); }
			public void mouseExit(MouseEvent e) { buttonExited(ASSIGN_ID); }
		});
		
		super.createButtonsForButtonBar(parent);

		// Making Assign the default button lets Enter trigger it.
		parent.getShell().setDefaultButton(btnAssign);
	}
	
	protected Point getDefaultSize() {
		return new Point(800, 600);
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// The superclass handles its own buttons first; every id then reaches the switch, which
		// acts only on ASSIGN_ID.
		super.buttonPressed(buttonId);
		
		UVWriter uvWriter = getAttribs().getUVWriter();
		switch (buttonId) {
		case ASSIGN_ID:
			uvWriter.assign(true);
			break;
		}
	}

	protected void buttonEntered(int buttonId) {
		UVWriter uvWriter = getAttribs().getUVWriter();
		// The selection type decides what gets highlighted: nothing for NONE, the selected faces
		// for FACE, and otherwise every face of each selected CEGeometry.
		UVWriter.SelectionType st = uvWriter.readSelection();
		C3DScene scene = uvWriter.model.getUI().getScene();

		switch (buttonId) {
		case ASSIGN_ID:
	        Set<IC3DRenderHost> views = scene.getAttachedRenderHosts();
	        for (IC3DRenderHost view : views) {
	        	C3DContext context = view.getC3DContext();
				if (st == UVWriter.SelectionType.NONE) {
					context.setHoverObject(null);
				} else if (st == UVWriter.SelectionType.FACE) {
					context.setHoverObjects(uvWriter.currentFaceSelection);
				} else {
					ArrayList<C3DBufferGeometry.Face> fs = new ArrayList<C3DBufferGeometry.Face>();
					// Selected containers that are not CEGeometry add no faces.
					for (IC3DGeometryContainer m : uvWriter.currentGeometriesSelection) {
						if (m instanceof CEGeometry) {
							CEGeometry g = (CEGeometry) m;
							for (int i = 0 ; i < g.getFaceCount(); i++) {
								fs.add(g.getFace(i));
							}
						}
					}
					context.setHoverObjects(fs);
				}
			}
	        // Views are redrawn after every context has been updated, so the highlight shows at
	        // once.
	        scene.redrawViews();
			break;
		}
	}

	protected void buttonExited(int buttonId) {
		switch (buttonId) {
		case ASSIGN_ID:
			{
				TexturingAttributes attribs = getAttribs();
				UVWriter uvWriter = attribs.getUVWriter();
				C3DScene scene = uvWriter.model.getUI().getScene();
				
		        Set<IC3DRenderHost> views = scene.getAttachedRenderHosts();
		        for (IC3DRenderHost view : views) {
		        	C3DContext context = view.getC3DContext();
		        	// Clears the hover highlight in every attached view, undoing what
		        	// buttonEntered set.
		        	context.setHoverObject(null);
				}
		        scene.redrawViews();
			}
			break;
		}
	}

	@Override
	public int open() {
		return super.open();
	}

	@Override
	public boolean close() {
		boolean result = super.close();
		
		// The listener added in createDialogArea is removed under the same flag, after the
		// superclass has closed the dialog.
		if (usAsSelectionListener)
			WorkbenchUtilities.getSelectionService().removePostSelectionListener(getAttribs());
		
		return result;
	}

	public void refresh() {
		Inspector insp = inspectorUI.get();
		// Skipped when the inspector reference is null.
		if (insp != null)
			insp.update();
	}
}
