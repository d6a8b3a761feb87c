/*
 * Holds the settings of a texturing tool in three adaptable groups: the image file, the image
 * transformation and the texture coordinate mapping. Each group is registered under a group name,
 * and fields are addressed as group name + "." + field name through getFieldInfo. Almost every
 * setter stores its value and then calls autoAssign, which asks the attached UVWriter to assign
 * when it is ready for the current file. Mode, rotation and file changes also recompute which
 * fields are enabled and visible. The workbench selection listener and the Browse/pick button both
 * feed a workspace image path into the General group. setUVWriter must be called first, because
 * the enable, visibility and assign steps do nothing while uvWriter is null.
 */
package com.esri.texture.preparation.texturing;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.texture.preparation.I18N;
import com.esri.texture.preparation.ui.WorkspaceImageFileDialog;
import com.procedural.cemodel.CEAbstractAlgoAttributes;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cityengine.version.CEFolder;
import com.procedural.lang.cga.CEProjectFolders;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.corebounce.adapters.AdaptableHelper;
import org.corebounce.adapters.ObjectAdapterFactory;
import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AbstractFixedListProvider;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.caf.IPathResolver;
import org.corebounce.caf.ISelectionHandler;
import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.ui.FileExplorer;
import org.corebounce.ui.ICompositeExtension;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.ui.WorkbenchUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.StillFrameSource;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Owns the three groups and receives workbench selection changes, so a single texture file
 * selected in a tree view becomes the image file.
 */
public class TexturingAttributes extends CEAbstractAlgoAttributes implements ISelectionListener {

	/**
	 * Registers the three groups under their group names. It also lists the six numeric mapping
	 * fields, which are exactly the sub-paths that setTextAttribute parses.
	 */
	public TexturingAttributes() {
		add(generalGroup, this, F_GENERAL, Flags.Style.GROUP);
		add(imgTransfGroup, this, F_IMG_TRANSF, Flags.Style.GROUP);
		add(texCoordMapGroup, this, F_TEX_COORD_MAP, Flags.Style.GROUP);
		textInfoNames.add(F_STR_HOR_REPS);
		textInfoNames.add(F_STR_VER_REPS);
		textInfoNames.add(F_DIM_WIDTH);
		textInfoNames.add(F_DIM_HEIGHT);
		textInfoNames.add(F_TILES_HOR);
		textInfoNames.add(F_TILES_VER);
	}

	/**
	 * Holds the workspace path of the texture image and refreshes the writer's georeference
	 * whenever that path changes.
	 */
	public static class GeneralGroup extends AdaptableHelper {
		public enum Mode {
			/**
			 * Each toString returns its label, so lists show the label rather than the constant
			 * name.
			 */
			FACADES("Assign to Facades"), ROOFS("Assign to Roofs"), GROUND("Assign to Ground");

			private String label;

			private Mode(String label) {
				this.label = label;
			}

			@Override
			public String toString() {
				return label;
			}
		}

		public String file = "";
		/**
		 * GUI_READONLY keeps the text field from being edited in place, so the path changes only
		 * through ChooseButton or through the code below.
		 */
		@AdaptableField(name = F_FILE, tooltip = F_FILE, prefix = "00", flags = { Flags.Flag.GUI_READONLY,
				Flags.Flag.WS_FILE }, button = ChooseButton.class)
		public String getFile() {
			return file;
		}

		@AdaptableField(name = F_FILE)
		public void setFile(String file) {
			this.file = file;
			// The georeference is read again only when a writer is attached, and visibility is
			// updated afterwards because whether the Projection mode is offered depends on
			// uvWriter.georefBounds.
			if (attr.uvWriter != null) {
				attr.uvWriter.readGeoreference();
				attr.updateVisible();
			}
		}

		/**
		 * The file relative to the current project, as a material names its texture, or its
		 * workspace path when it lies in another project.
		 */
		public String getProjectRelativeFile() {
			// If the path cannot be resolved in the current project, the stored string is returned
			// unchanged.
			IFile f = CEProjectFolders.resolveFile(null, CEFolder.getCurrentProject(), file, false);
			return f == null ? file : CEProjectFolders.toString(null, CEFolder.getCurrentProject(), f);
		}

		private TexturingAttributes attr;

		public GeneralGroup(TexturingAttributes attr) {
			// Limits the WS_FILE flag to the pixmap extensions; ChooseButton.handleSelection reads
			// them back from this flag as the dialog's file filter.
			getFieldInfo(F_FILE).set(Flags.Flag.WS_FILE, StillFrameSource.getPixmapExtensions());
			this.attr = attr;
		}
	}

	public static class DimensionGroup {

	}

	public static class TilesGroup {

	}

	public static class StretchGroup {
	}

	/**
	 * Holds how the image is oriented before mapping; every setter ends with autoAssign so the
	 * mapping is reapplied at once.
	 */
	public static class ImageTransformationGroup extends AdaptableHelper {
		public enum AlignmentRef {
			GLOBAL("Global"), LOCAL("Local");

			private String label;

			private AlignmentRef(String label) {
				this.label = label;
			}

			@Override
			public String toString() {
				return label;
			}
		}

		public enum Rotation {
			/**
			 * The declaration order is significant, because setRotation derives the angle as
			 * ordinal * 90. Reordering these constants would change the angle each fixed rotation
			 * produces.
			 */
			ROT_0("None"), ROT_90("90° counter clock wise"), ROT_180("180°"), ROT_270("90° clock wise"), ROT_ARB(
					"Arbitrary");

			private String label;

			private Rotation(String label) {
				this.label = label;
			}

			@Override
			public String toString() {
				return label;
			}
		}

		/**
		 * GLOBAL alignment, no rotation and no flips are the defaults for a freshly created group.
		 */
		public AlignmentRef alignmentRef = AlignmentRef.GLOBAL;
		public Rotation rotation = Rotation.ROT_0;
		public float arbiRotDeg = 0;
		public boolean flipHor = false;
		public boolean flipVer = false;

		@AdaptableField(name = F_ORI_ALIGNMENT, tooltip = F_ORI_ALIGNMENT, prefix = "00")
		public AlignmentRef getAlignmentRef() {
			return alignmentRef;
		}

		@AdaptableField(name = F_ORI_ALIGNMENT)
		public void setAlignmentRef(AlignmentRef alignmentRef) {
			this.alignmentRef = alignmentRef;
			attr.autoAssign();
		}

		@AdaptableField(name = F_ORI_ROT, tooltip = F_ORI_ROT, prefix = "01")
		public Rotation getRotation() {
			return rotation;
		}

		@AdaptableField(name = F_ORI_ROT)
		public void setRotation(Rotation rotation) {
			this.rotation = rotation;
			if (this.rotation != Rotation.ROT_ARB) {
				// For example, ROT_180 has ordinal 2, which gives 180f. Choosing ROT_ARB leaves
				// the previous angle in place as the starting value.
				arbiRotDeg = this.rotation.ordinal() * 90f;
				FieldInfo angleField = attr.getFieldInfo(F_IMG_TRANSF + "." + F_ORI_ARB_ROT);
				if (angleField != null) {
					// arbiRotDeg was written directly, which bypasses the field layer. Re-applying
					// the field's current value through trySet routes it through that layer again;
					// the null check covers a path with no field.
					angleField.trySet(angleField.get());
				}
			}
			attr.updateEnabled();
			attr.autoAssign();
		}

		/**
		 * The arbitrary angle accepts values from -180 to +180 degrees.
		 */
		@AdaptableField(name = F_ORI_ARB_ROT, tooltip = F_ORI_ARB_ROT_TT, prefix = "02", min = -180, max = +180)
		public float getArbiRotDeg() {
			return arbiRotDeg;
		}

		@AdaptableField(name = F_ORI_ARB_ROT, tooltip = F_ORI_ARB_ROT_TT)
		public void setArbiRotDeg(float arbiRotDeg) {
			this.arbiRotDeg = arbiRotDeg;
			attr.autoAssign();
		}

		@AdaptableField(name = F_ORI_FLIP_HOR, tooltip = F_ORI_FLIP_HOR, prefix = "03")
		public boolean getFlipHor() {
			return flipHor;
		}

		@AdaptableField(name = F_ORI_FLIP_HOR)
		public void setFlipHor(boolean flipHor) {
			this.flipHor = flipHor;
			attr.autoAssign();
		}

		@AdaptableField(name = F_ORI_FLIP_VER, tooltip = F_ORI_FLIP_VER, prefix = "04")
		public boolean getFlipVer() {
			return flipVer;
		}

		@AdaptableField(name = F_ORI_FLIP_VER)
		public void setFlipVer(boolean flipVer) {
			this.flipVer = flipVer;
			attr.autoAssign();
		}

		private TexturingAttributes attr;

		public ImageTransformationGroup(TexturingAttributes attr) {
			this.attr = attr;
		}
	}

	/**
	 * Holds how texture coordinates are generated: the mode, plus the parameters that matter only
	 * in certain modes.
	 */
	public static class TextureCoordiantesMappingGroup extends AdaptableHelper {
		public enum Alignment {
			BL("Bottom left corner"), BR("Bottom right corner"), TR("Top right corner"), TL("Top left corner");

			private String label;

			private Alignment(String label) {
				this.label = label;
			}

			@Override
			public String toString() {
				return label;
			}
		}

		/**
		 * Projection must stay the last constant, because the fixed list built in updateVisible
		 * drops the last value when no georeference exists.
		 */
		public enum Mode {
			Leave("Keep current mapping"), Stretch("Stretch to polygon"), Dimension("Dimension"), Projection(
					"Projection"), ;

			private String label;

			private Mode(String label) {
				this.label = label;
			}

			@Override
			public String toString() {
				return label;
			}
		}

		/**
		 * Stretch matches DEFAULT_TEXTURING_MODE; one repetition each way and a 30 by 30 dimension
		 * are the starting values.
		 */
		public Mode mode = Mode.Stretch;
		public Alignment alignment = Alignment.BL;
		public float horRepeats = 1;
		public float verRepeats = 1;
		public float dimWidth = 30;
		public boolean dimWidthSnaps = false;
		public float dimHeight = 30;
		public boolean dimHeightSnaps = false;
		public int tilesHor = 1;
		public int tilesVer = 1;

		@AdaptableField(name = F_MODE, tooltip = "Choose the general texturing type.", prefix = "04")
		public Mode getMode() {
			return mode;
		}

		@AdaptableField(name = F_MODE)
		public void setMode(Mode mode) {
			// A mode change decides which parameter fields apply, so the enabled and visible
			// states are recomputed before the new mapping is assigned.
			this.mode = mode;
			attr.updateEnabled();
			attr.updateVisible();
			attr.autoAssign();
		}

		@AdaptableField(name = F_ORI_ALIGN, tooltip = F_ORI_ALIGN, prefix = "06")
		public Alignment getAlignment() {
			return alignment;
		}

		@AdaptableField(name = F_ORI_ALIGN)
		public void setAlignment(Alignment alignment) {
			this.alignment = alignment;
			attr.autoAssign();
		}

		/**
		 * Repetitions range from 0 to 100 and are shown only in Stretch mode.
		 */
		@AdaptableField(name = F_STR_HOR_REPS, tooltip = "Horizontal repetitions. Incompatible with arbitrary rotations.", prefix = "10", min = 0, max = 100)
		public float getHorRepeats() {
			return horRepeats;
		}

		@AdaptableField(name = F_STR_HOR_REPS)
		public void setHorRepeats(float horRepeats) {
			this.horRepeats = horRepeats;
			attr.autoAssign();
		}

		@AdaptableField(name = F_STR_VER_REPS, tooltip = "Vertical repetitions. Incompatible with arbitrary rotations.", prefix = "11", min = 0, max = 100)
		public float getVerRepeats() {
			return verRepeats;
		}

		@AdaptableField(name = F_STR_VER_REPS)
		public void setVerRepeats(float verRepeats) {
			this.verRepeats = verRepeats;
			attr.autoAssign();
		}

		/**
		 * The absolute width must lie between 0.1 and 1000 and is shown only in Dimension mode.
		 */
		@AdaptableField(name = F_DIM_WIDTH, tooltip = F_DIM_WIDTH, prefix = "12", min = 0.1, max = 1000.0)
		public float getDimWidth() {
			return dimWidth;
		}

		@AdaptableField(name = F_DIM_WIDTH)
		public void setDimWidth(float dimWidth) {
			this.dimWidth = dimWidth;
			attr.autoAssign();
		}

		@AdaptableField(name = F_DIM_WIDTH_SNAPS, tooltip = F_DIM_WIDTH_SNAPS, prefix = "13")
		public boolean getDimWidthSnaps() {
			return dimWidthSnaps;
		}

		@AdaptableField(name = F_DIM_WIDTH_SNAPS)
		public void setDimWidthSnaps(boolean dimWidthSnaps) {
			this.dimWidthSnaps = dimWidthSnaps;
			attr.autoAssign();
		}

		@AdaptableField(name = F_DIM_HEIGHT, tooltip = F_DIM_HEIGHT, prefix = "14", min = 0.1, max = 1000.0)
		public float getDimHeight() {
			return dimHeight;
		}

		@AdaptableField(name = F_DIM_HEIGHT)
		public void setDimHeight(float dimHeight) {
			this.dimHeight = dimHeight;
			attr.autoAssign();
		}

		@AdaptableField(name = F_DIM_HEIGHT_SNAPS, tooltip = F_DIM_HEIGHT_SNAPS, prefix = "15")
		public boolean getDimHeightSnaps() {
			return dimHeightSnaps;
		}

		@AdaptableField(name = F_DIM_HEIGHT_SNAPS)
		public void setDimHeightSnaps(boolean dimHeightSnaps) {
			this.dimHeightSnaps = dimHeightSnaps;
			attr.autoAssign();
		}

		/**
		 * The tile counts are excluded from scripting, and updateVisible always hides them while a
		 * writer is attached.
		 */
		@AdaptableField(name = F_TILES_HOR, tooltip = F_TILES_HOR, prefix = "16", min = 0.0, max = 1000.0, flags = Flags.Flag.NO_SCRIPTING)
		public int getTilesHor() {
			return tilesHor;
		}

		@AdaptableField(name = F_TILES_HOR, flags = Flags.Flag.NO_SCRIPTING)
		public void setTilesHor(int tilesHor) {
			this.tilesHor = tilesHor;
			attr.autoAssign();
		}

		@AdaptableField(name = F_TILES_VER, tooltip = F_TILES_VER, prefix = "17", min = 0.0, max = 1000.0, flags = Flags.Flag.NO_SCRIPTING)
		public int getTilesVer() {
			return tilesVer;
		}

		@AdaptableField(name = F_TILES_VER, flags = Flags.Flag.NO_SCRIPTING)
		public void setTilesVer(int tilesVer) {
			this.tilesVer = tilesVer;
			attr.autoAssign();
		}

		private TexturingAttributes attr;

		public TextureCoordiantesMappingGroup(TexturingAttributes attr) {
			this.attr = attr;
		}
	}

	/**
	 * Matches the initial value of TextureCoordiantesMappingGroup.mode.
	 */
	public static final TextureCoordiantesMappingGroup.Mode DEFAULT_TEXTURING_MODE = TextureCoordiantesMappingGroup.Mode.Stretch;

	/**
	 * These strings serve both as labels and as path segments. The leading spaces are part of the
	 * name, so field paths must be built from these constants rather than retyped text.
	 */
	public static final String F_GENERAL = "  General";
	public static final String F_IMG_TRANSF = " Image Transformation";
	public static final String F_TEX_COORD_MAP = "Texture Coordinates Mapping";

	public static final String F_FILE = "Image File";

	public static final String F_ORI_ALIGNMENT = "Orientation alignment";
	public static final String F_ORI_ROT = "Rotation";
	public static final String F_ORI_ARB_ROT = "Arbitrary Rotation";
	public static final String F_ORI_ARB_ROT_TT = "The Arbitrary Rotation is measured in degrees. It is incompatible with setNumberOfHorizontal or Vertical tiles.";
	public static final String F_ORI_FLIP_HOR = "Flip horizontally";
	public static final String F_ORI_FLIP_VER = "Flip vertically";

	public static final String F_MODE = "Mode";
	public static final String F_ORI_ALIGN = "Align to";
	public static final String F_STR_HOR_REPS = "Horizontal repetitions";
	public static final String F_STR_VER_REPS = "Vertical repetitions";

	public static final String F_DIM_WIDTH = "Absolute texture width";
	public static final String F_DIM_WIDTH_SNAPS = "Snap horizontally to bounds";
	public static final String F_DIM_HEIGHT = "Absolute texture height";
	public static final String F_DIM_HEIGHT_SNAPS = "Snap vertically to bounds";

	public static final String F_TILES_HOR = "Number of horizontal tiles";
	public static final String F_TILES_VER = "Number of vertical tiles";

	/**
	 * Each group keeps a back-reference to this object, which lets its setters trigger autoAssign
	 * and the update methods.
	 */
	public GeneralGroup generalGroup = new GeneralGroup(this);
	public ImageTransformationGroup imgTransfGroup = new ImageTransformationGroup(this);
	public TextureCoordiantesMappingGroup texCoordMapGroup = new TextureCoordiantesMappingGroup(this);

	/**
	 * Filled by the constructor with the field names that setTextAttribute can parse from text.
	 */
	public ArrayList<String> textInfoNames = new ArrayList<String>();

	/**
	 * Stays null until setUVWriter is called. While it is null, updateEnabled, updateVisible and
	 * autoAssign do nothing, and setFile skips reading the georeference.
	 */
	UVWriter uvWriter = null;

	public void setUVWriter(UVWriter uvWriter) {
		this.uvWriter = uvWriter;
	}

	public UVWriter getUVWriter() {
		return uvWriter;
	}

	/**
	 * Ignores a null file or a file without a pixmap extension. Otherwise it stores the file's
	 * path and then runs the same follow-up steps that setFile would.
	 */
	public void setTextureFilePath(IFile selectionFile) {

		if (selectionFile == null
				|| !TextUtilities.hasFileExtension(selectionFile, StillFrameSource.getPixmapExtensions())) {
			return;
		}
		// Formats the file relative to the assets folder for the active editor. A result without a
		// leading "/" is resolved inside the current project's assets, and the first character of
		// that file's string form is dropped.
		String wsTexturePath = CEProjectFolders.toString(CEFolder.ASSETS, WorkbenchUtilities.getActiveEditor(),
				selectionFile);
		// Writing the field directly skips setFile's side effects, so the steps below perform them
		// explicitly.
		generalGroup.file = wsTexturePath.startsWith("/") ? wsTexturePath
				: CEProjectFolders.resolveFile(CEFolder.ASSETS, CEFolder.getCurrentProject(), wsTexturePath, false)
						.toString().substring(1);

		FieldInfo fileField = getFieldInfo(F_GENERAL + "." + F_FILE);
		if (fileField != null) {
			fileField.trySet(fileField.get());
		}

		if (uvWriter != null) {
			// The georeference is read before the mode is re-applied and the fields are updated,
			// because those steps test uvWriter.georefBounds.
			uvWriter.readGeoreference();
		}
		FieldInfo modeField = getFieldInfo(F_TEX_COORD_MAP + "." + F_MODE);
		if (modeField != null) {
			// Re-applies the current mode through its FieldInfo so the mode passes through the
			// field layer with the newly read georeference in place.
			modeField.trySet(modeField.get());
		}
		updateEnabled();
		updateVisible();
	}

	/**
	 * Returns false only when no field exists under fullPath. Otherwise it returns true, even when
	 * the sub-path is not one of the six parsed names and nothing changes. Values are written
	 * straight into the group, so no autoAssign runs; unparsable text makes parseFloat or parseInt
	 * throw NumberFormatException.
	 */
	public boolean setTextAttribute(String fullPath, String stringValue) {
		FieldInfo field = getFieldInfo(fullPath);
		if (field == null) {
			return false;
		}
		// Despite its name, this index is that of the first '.'. Group names contain no dot, so
		// that '.' splits the group from the field name.
		int secondDotIndex = fullPath.indexOf('.');
		if (fullPath.substring(0, secondDotIndex).equals(F_TEX_COORD_MAP)) {
			String subPath = fullPath.substring(secondDotIndex + 1);
			if (subPath.equals(F_STR_HOR_REPS)) {
				// For example, "Texture Coordinates Mapping.Horizontal repetitions" with "2.5"
				// sets horRepeats to 2.5f.
				texCoordMapGroup.horRepeats = Float.parseFloat(stringValue);
			} else if (subPath.equals(F_STR_VER_REPS)) {
				texCoordMapGroup.verRepeats = Float.parseFloat(stringValue);
			} else if (subPath.equals(F_DIM_WIDTH)) {
				texCoordMapGroup.dimWidth = Float.parseFloat(stringValue);
			} else if (subPath.equals(F_DIM_HEIGHT)) {
				texCoordMapGroup.dimHeight = Float.parseFloat(stringValue);
			} else if (subPath.equals(F_TILES_HOR)) {
				texCoordMapGroup.tilesHor = Integer.parseInt(stringValue);
			} else if (subPath.equals(F_TILES_VER)) {
				texCoordMapGroup.tilesVer = Integer.parseInt(stringValue);
			}
		}
		return true;
	}

	/**
	 * With a georeference present and Projection mode chosen, all rotation and flip fields are
	 * disabled. Otherwise the arbitrary angle is enabled only for ROT_ARB.
	 */
	void updateEnabled() {
		if (uvWriter != null) {
			final boolean isGeoRefProj = (uvWriter.georefBounds != null)
					&& (texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Projection);
			setEnabled(F_IMG_TRANSF + "." + F_ORI_ROT, !isGeoRefProj);
			setEnabled(F_IMG_TRANSF + "." + F_ORI_ARB_ROT,
					!isGeoRefProj && imgTransfGroup.rotation == ImageTransformationGroup.Rotation.ROT_ARB);
			setEnabled(F_IMG_TRANSF + "." + F_ORI_FLIP_HOR, !isGeoRefProj);
			setEnabled(F_IMG_TRANSF + "." + F_ORI_FLIP_VER, !isGeoRefProj);
		}
	}

	/**
	 * Shows each parameter only in the modes that use it. Both alignments appear in Stretch and
	 * Dimension, the repetitions only in Stretch, the dimension fields only in Dimension, and the
	 * tile counts never. In Leave mode, or when Projection is chosen with a georeference, every
	 * one of them is hidden.
	 */
	void updateVisible() {
		if (uvWriter != null) {
			final boolean isGeoRefProj = (uvWriter.georefBounds != null)
					&& (texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Projection);
			setVisible(F_IMG_TRANSF + "." + F_ORI_ALIGNMENT, !isGeoRefProj && (texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Stretch
					|| texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Dimension));
			setVisible(F_TEX_COORD_MAP + "." + F_ORI_ALIGN, !isGeoRefProj && (texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Stretch
					|| texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Dimension));
			setVisible(F_TEX_COORD_MAP + "." + F_STR_HOR_REPS,
					!isGeoRefProj && texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Stretch);
			setVisible(F_TEX_COORD_MAP + "." + F_STR_VER_REPS,
					!isGeoRefProj && texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Stretch);
			setVisible(F_TEX_COORD_MAP + "." + F_DIM_WIDTH,
					!isGeoRefProj && texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Dimension);
			setVisible(F_TEX_COORD_MAP + "." + F_DIM_WIDTH_SNAPS,
					!isGeoRefProj && texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Dimension);
			setVisible(F_TEX_COORD_MAP + "." + F_DIM_HEIGHT,
					!isGeoRefProj && texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Dimension);
			setVisible(F_TEX_COORD_MAP + "." + F_DIM_HEIGHT_SNAPS,
					!isGeoRefProj && texCoordMapGroup.mode == TextureCoordiantesMappingGroup.Mode.Dimension);
			setVisible(F_TEX_COORD_MAP + "." + F_TILES_HOR, false);
			setVisible(F_TEX_COORD_MAP + "." + F_TILES_VER, false);

			// the Projection mode is only offered when a georeference is present
			getFieldInfo(F_TEX_COORD_MAP + "." + F_MODE).set(Flags.Flag.FIXED_LIST, new AbstractFixedListProvider() {
				@Override
				public String[] getItems() {
					// With four modes and no georeference this yields three items, Leave, Stretch
					// and Dimension, taken in declaration order. With a georeference all four are
					// listed.
					final String[] items = new String[TextureCoordiantesMappingGroup.Mode.values().length
							- (uvWriter.georefBounds == null ? 1 : 0)];
					for (int i = 0; i < items.length; i++) {
						items[i] = TextureCoordiantesMappingGroup.Mode.values()[i].toString();
					}
					return items;
				}
			});

			// The dialog registered through setRefresh is redrawn so the new visibility takes
			// effect; with no dialog set, this step is skipped.
			if (refresh != null) {
				refresh.refresh();
			}
		}
	}

	@Override
	public void setWizardDialog(WizardDialog dialog) {
		super.setWizardDialog(dialog);
		
	}

	/**
	 * Returns null unless the selection is a tree selection whose first element is an IFile; any
	 * other elements are ignored.
	 */
	public static IFile getFileFromSelection(ISelection selection) {
		IFile selectionFile = null;
		if (selection instanceof ITreeSelection) {
			final Object element = ((ITreeSelection) selection).getFirstElement();
			if (element instanceof IFile) {
				selectionFile = (IFile) element;
			}
		}
		return selectionFile;
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		IFile selectionFile = getFileFromSelection(selection);		
		if (selectionFile != null) {
			String wsTexturePath = CEProjectFolders.toString(CEFolder.ASSETS, WorkbenchUtilities.getActiveEditor(),
					selectionFile);
			wsTexturePath = wsTexturePath.startsWith("/") ? wsTexturePath
					: CEProjectFolders.resolveFile(CEFolder.ASSETS, CEFolder.getCurrentProject(), wsTexturePath, false)
							.toString().substring(1);
			if (wsTexturePath.equals(this.generalGroup.file)) {
				return;
			}
			
			setTextureFilePath(selectionFile);
		}
	}

	/**
	 * Assigns only when a writer is attached and reports that it is ready for the current file;
	 * the true argument is passed to every assignment triggered from a setter.
	 */
	public void autoAssign() {
		if (uvWriter != null && uvWriter.getIsReadyForAutoAssign(generalGroup.file)) {
			uvWriter.assign(true);
		}
	}

	public static String sceneSelectedTexturePath = null;

	/**
	 * The button handler behind the image file field. It opens the extended workspace dialog and
	 * writes the chosen path back through the field's adapter.
	 */
	public static class ChooseButton implements ISelectionHandler {
		Composite parent;

		/**
		 * Adds a list of the textures used by the current scene selection. A non-null extSelWSFile
		 * means the pick came from that list, and handleSelection gives it precedence over the
		 * explorer's result.
		 */
		public static class ExtWSDialog extends WorkspaceImageFileDialog implements FocusListener, SelectionListener {
			ChooseButton btnChoose = null;
			List imgPathsList;

			public String extSelWSFile = null;

			public static class ExtBuilder implements ICompositeExtension {
				public ExtWSDialog dialog;

				/**
				 * If the first selected element is a buffer face, only that face's material
				 * texture is returned, giving zero or one path. Otherwise derivables are gathered,
				 * whether selected directly or obtained from selected sources, and the texture
				 * paths of all materials on their CEGeometry containers are returned once each,
				 * without nulls.
				 */
				private static ArrayList<String> getSelectionImgPaths() {

					ArrayList<String> wsTexturePaths = new ArrayList<String>();
					
					Object elemIn3DBuffer = null;

					Object cfdaElem = null;

					Set<Object> selection = SelectionUtilities.elements(
							CEModelProvider.getDefault().getCurrentModel().getSelectionProvider().getSelection(), true);
					// selected triangles (C3DBuffer)
					if (selection.size() > 0 && selection.iterator().next() instanceof C3DBufferGeometry.Face) {
						// Only the first element of the selection set is inspected in this case.
						C3DBufferGeometry.Face selectedFace = (C3DBufferGeometry.Face)selection.iterator().next();
						if(selectedFace.getGeometry().getContainer() instanceof CEGeometry) {
							CEGeometry geom = ((CEGeometry)selectedFace.getGeometry().getContainer());
							String wsTexturePath = geom.getMaterial(selectedFace.getIndex()).getWSTexturePath();
							if(wsTexturePath != null) {
								wsTexturePaths.add(wsTexturePath);
							}
						}
						return wsTexturePaths;
					}
					// selected derivables (CGA scene)
					IdentityHashSet<IDerivable> derivables = new IdentityHashSet<IDerivable>();
					for (Object elem : selection) {
						if (elem instanceof IDerivable) {
							// The identity set counts a derivable once, even when it is both
							// selected and produced by a selected source.
							derivables.add((IDerivable) elem);
						}
						if (elem instanceof IDerivableSource) {
							CollectionUtilities.addAll(derivables, ((IDerivableSource) elem).getDerivables(false));
						}
					}

					// Collect the geometries of the derivables and use them to gather the paths
					final Set<CEGeometry> geomsAll = new HashSet<>();
					for (final IDerivable d : derivables) {
						// A derivable that is itself a geometry container is used directly;
						// otherwise its own container is asked for.
						final IC3DGeometryContainer geomCont = d instanceof IC3DGeometryContainer
								? (IC3DGeometryContainer) d : d.getGeometryContainer();
						if (geomCont != null && geomCont instanceof CEGeometry) {
							geomsAll.add((CEGeometry) geomCont);
						}
					}
					// the texture paths of all materials are listed
					final Set<String> paths = new HashSet<>();
					for (final CEGeometry geom : geomsAll) {
						for (final CEGeometry.Material mat : geom.getMaterials()) {
							paths.add(mat.getWSTexturePath());
						}
					}
					// The set may hold a single null for materials without a texture, and that
					// entry is skipped here.
					for (String path : paths) {
						if (path != null) {
							wsTexturePaths.add(path);
						}
					}

					return wsTexturePaths;
				}

				@Override
				public void createContents(Composite parent) {
					// create a user interface panel with the extension dialog

					dialog.btnChoose.parent = parent;

					ArrayList<String> imgPaths = getSelectionImgPaths();
					if (imgPaths.size() == 0)
						return;
					Group top = new Group(parent, SWT.BORDER);
					top.setText(I18N.TEXTURES_FROM_SELECTION.value());
					GridData gd = new GridData(GridData.FILL_HORIZONTAL);
					// The group has a fixed height of 100, and the scrolled composite scrolls
					// longer lists within it.
					gd.heightHint = 100;
					top.setLayoutData(gd);
					FillLayout l = new FillLayout();
					l.marginWidth = 8;
					l.marginHeight = 6;
					top.setLayout(l);
					ScrolledComposite sc = new ScrolledComposite(top, SWT.H_SCROLL | SWT.V_SCROLL);
					dialog.imgPathsList = new List(sc, SWT.NONE);
					dialog.imgPathsList.setBackground(top.getBackground());
					dialog.imgPathsList.addSelectionListener(dialog);

					String[] imgs = imgPaths.toArray(new String[0]);

					// The paths come from hash sets with no defined order, so sorting them gives a
					// stable alphabetical list.
					Arrays.sort(imgs);

					for (String imgPth : imgs) {
						dialog.imgPathsList.add(imgPth);
					}
					// The list is sized to its preferred size so the ScrolledComposite can scroll
					// over the whole content.
					Point p = dialog.imgPathsList.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					dialog.imgPathsList.setSize(p);

					sc.setContent(dialog.imgPathsList);

				}

			}

			/**
			 * The extension must be an ExtBuilder, or the cast throws ClassCastException. The
			 * builder receives this dialog so that createContents can reach btnChoose and
			 * imgPathsList.
			 */
			public ExtWSDialog(ChooseButton parent, Shell parentShell, int options, ICompositeExtension extension,
					String title, IResource defaultResource, IResource initResource, String... fileExtensions) {
				super(parentShell, options, extension, title, defaultResource, initResource, fileExtensions);
				this.btnChoose = parent;
				((ExtBuilder) extension).dialog = this;
			}

			@Override
			protected Control createDialogArea(Composite parent) {
				Control c = super.createDialogArea(parent);

				((FileExplorer) explorerUI.get()).getTableViewer().getTable().addFocusListener(this);

				if (imgPathsList != null) {
					imgPathsList.addFocusListener(this);
				}

				return c;
			}

			/**
			 * Takes the first selected entry as the result and puts its last path segment in the
			 * file name field; for example, "/p/assets/wall.jpg" gives "wall.jpg". It then loads
			 * the image into the tray for preview.
			 */
			public void widgetSelected(SelectionEvent e) {
				String selection = ((List) e.getSource()).getSelection()[0];
				extSelWSFile = selection;
				((Text) fileUI.get())
						.setText(selection.substring(selection.lastIndexOf("/") + 1));
				File f = WorkspaceResources.toFile(extSelWSFile, true);
				IFile ifile = WorkspaceResources.toIFile(f)[0];
				Image texIm = new Image(WorkbenchUtilities.getWorkbench().getDisplay(),
						WorkspaceResources.toFile(ifile).getAbsolutePath());

				tray.setImage(texIm);
			}

			/**
			 * A default selection, such as a double-click, is handled the same way as a plain
			 * selection.
			 */
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				super.selectionChanged(event);
			}

			/**
			 * Focusing the explorer table clears the list selection, selects the first row when
			 * none is selected, and resets extSelWSFile so the result comes from the explorer.
			 * Focusing the list clears the table, selects the first entry when needed, takes it as
			 * the result and enables the OK button.
			 */
			public void focusGained(FocusEvent e) {
				Object obj = e.getSource();
				if (obj == ((FileExplorer) explorerUI.get()).getTableViewer().getTable()) {
					if (imgPathsList != null) {
						imgPathsList.deselectAll();
						if (((Table) obj).getSelectionIndex() < 0) {
							((Table) obj).setSelection(0);
						}
						extSelWSFile = null;
					}
				} else if (obj == imgPathsList) {
					((FileExplorer) explorerUI.get()).getTableViewer().getTable().deselectAll();
					if (imgPathsList.getSelectionIndex() < 0) {
						imgPathsList.setSelection(0);
					}
					extSelWSFile = imgPathsList.getSelection()[0];
					// enable the OK button
					this.getButton(0).setEnabled(true);

				}
			}

			public void focusLost(FocusEvent e) {
			}

		}

		ExtWSDialog wsDialog = null;

		/**
		 * Opens the dialog at the field's current file. When the dialog returns 0, a pick from the
		 * texture list wins over the explorer's single result, and the result is written through
		 * the field's adapter. A null result clears the field to an empty string, while cancelling
		 * leaves the field unchanged.
		 */
		public void handleSelection(Control caller, IAdaptableObject target, String path) {
			IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
			IResource curIfile = ObjectAdapterFactory.getResource(target, path);

			// The first character of the resource's string form is dropped before it is converted
			// to a file.
			File fTex = WorkspaceResources.toFile(curIfile.toString().substring(1), true);

			IFile defIfile = WorkspaceResources.toIFile(fTex)[0];

			AbstractAdapter adapter = target.getFieldInfo(path).getAdapter();
			Object parent;

			if (!curIfile.exists()) {
				parent = (target instanceof IPathResolver) ? ((IPathResolver) target).defaultContainer()
						: WorkspaceResources.getWorkspaceRoot();
			}
			ExtWSDialog.ExtBuilder builder = new ExtWSDialog.ExtBuilder();
			// These are the pixmap extensions that the GeneralGroup constructor stored in the
			// WS_FILE flag.
			String[] fileExtensions = (String[]) target.getFieldInfo(path).getFlags().get(Flags.Flag.WS_FILE);
			wsDialog = new ExtWSDialog(this, caller.getShell(), 4, builder,
					"Select texture", wsRoot, defIfile, fileExtensions);

			if (wsDialog.open() == 0) {

				IResource result = (wsDialog.extSelWSFile != null)
						? WorkspaceResources.toIResource(wsDialog.extSelWSFile, true)
						: (IResource) wsDialog.getSingleResult();

				if (result != null) {
					// An IPathResolver target formats the resource itself; any other target
					// receives the resource's full workspace path as text.
					adapter.trySet((target instanceof IPathResolver) ? ((IPathResolver) target).toString(result)
							: TextUtilities.toString(result.getFullPath()));
				} else {
					adapter.trySet("");
				}
			}
		}

		@Override
		public String toString() {
			return "Browse/pick...";
		}
	}

	/**
	 * Stays null until setRefresh is called, and updateVisible refreshes it only when it is set.
	 */
	TexturingAttributesDialog refresh;

	public void setRefresh(TexturingAttributesDialog attrsDialog) {
		refresh = attrsDialog;
	}

}
