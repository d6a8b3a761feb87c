/*
 * Computes texture coordinates and a texture material for selected geometries or faces, and
 * commits the result as an undoable operation. assign reads the selection and splits each target
 * geometry's faces into groups, either one face per group or coplanar sets. It then maps each
 * group's vertices by plane projection in applyUVs or along per-group tile axes in
 * applyDimOrStretchUVs. The resulting TextureInfo is merged with the geometry's positions and a
 * material appended over the covered faces by setTextureToGeometryData, and extrapolateHoleUVs
 * then extends uvs onto touching hole faces. The before and after data go into a SetTextureState,
 * which commitSetTexture hands to the operation manager on COMMIT, or applies as after data on DO
 * and REDO and as before data on UNDO.
 */
package com.esri.texture.preparation.texturing;

import com.esri.prt.clients.ce.IDerivable;
import com.esri.prt.clients.ce.IDerivableSource;
import com.esri.texture.preparation.rectify.geom3D.Straight3Df;
import com.esri.texture.preparation.rectify.geom3D.Vectors;
import com.esri.texture.preparation.texturing.TexturingAttributes.GeneralGroup;
import com.esri.texture.preparation.texturing.TexturingAttributes.ImageTransformationGroup.AlignmentRef;
import com.esri.texture.preparation.texturing.TexturingAttributes.ImageTransformationGroup.Rotation;
import com.esri.texture.preparation.texturing.TexturingAttributes.TextureCoordiantesMappingGroup;
import com.esri.texture.preparation.texturing.TexturingAttributes.TextureCoordiantesMappingGroup.Alignment;
import com.esri.texture.preparation.texturing.TexturingAttributes.TextureCoordiantesMappingGroup.Mode;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEGeometry.Material;
import com.procedural.cemodel.CEModel;
import com.procedural.coords.CoordSys;
import com.procedural.coords.MetaDataParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.opengl.GL4;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.IdentityHashSet;
import org.corebounce.collections.IntList;
import org.corebounce.io.WorkspaceResources;
import org.corebounce.lib3d2.attrib.C3DTexture;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DBufferGeometry.Face;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.corebounce.lib3d2.misc.C3DGLTexture.C3DGLTextureHandle;
import org.corebounce.math.Vector2Df;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.operations.OperationManager;
import org.corebounce.operations.OperationManager.OP;
import org.corebounce.ui.SelectionUtilities;
import org.corebounce.video.Frame;
import org.corebounce.video.FrameSourceSinkRegistry;
import org.corebounce.video.IMetaDataFrameSource;
import org.eclipse.core.resources.IFile;

/**
 * A class that writes uvs for a given texture and commits them as a SetTextureState.
 *
 */
public class UVWriter {

	/**
	 * The offset tolerance treated as coplanarity.
	 */
  public static final float COPLANARITY_OFFSET_TOLERANCE = 5.0f;
	/**
	 * The angular tolerance treated as coplanarity. In degree.
	 */
  public static final float COPLANARITY_ANGLE_TOLERANCE_DEGREE = 2.0f;

	/**
	 * Scene model that supplies the selection provider, the scene coordinate system used for
	 * georeferencing, the origin transform for Projection uvs, and the target of committed
	 * operations.
	 */
	final CEModel model;
	/**
	 * Local settings that help to calculate texturecoordinates.
	 */
	public TexturingAttributes attrs;

	/**
	 * Null unless readGeoreference succeeded. setBounds fills five slots; applyUVs reads [0] and
	 * [1] as the world x and z of the texture's origin, and divides by [2] and [3] so that one
	 * texture spans that extent.
	 */
	double georefBounds[] = null;
	/**
	 * Checked first by getIsReadyForAutoAssign; while it is false, that method returns false
	 * without reading the selection.
	 */
	boolean autoAssignReady = false;

	/**
	 * The current "selection"
	 */
	Set<IC3DGeometryContainer> currentGeometriesSelection = null;
	/**
	 * Faces picked by readSelection, all from the geometry of the first face met; null whenever
	 * the selection was read as geometries.
	 */
	List<C3DBufferGeometry.Face> currentFaceSelection = null;

	/**
	 * The face that is currently hovered
	 */
	public C3DBufferGeometry.Face hoverFace = null;

	/**
	 * Result of the last readSelection call; NONE until the first call.
	 */
	SelectionType selType = SelectionType.NONE;
	/**
	 * Faces coplanar with the hover face, as found by groupCoplanarFaces; stays null when no hover
	 * face was given and groupCoplanarFaces(Face) has not been called.
	 */
	ArrayList<C3DBufferGeometry.Face> multiFaceSelection;

	/**
	 * The texture file must be set on the attributes before init runs, because init reads the
	 * georeference from that file.
	 */
	public UVWriter(CEModel model, IFile textureFile, C3DBufferGeometry.Face hoverFace) {
		this.model = model;
		this.hoverFace = hoverFace;
		this.attrs = new TexturingAttributes();

		this.attrs.setTextureFilePath(textureFile);

		init();
	}

	/**
	 * Registers this writer with the attributes, then sets the mode before updateEnabled and
	 * updateVisible run so both see the final mode. When a hover face is given, its coplanar faces
	 * are precomputed last.
	 */
	private void init() {
		attrs.setUVWriter(this);
		// The texture's georeference decides the first mode, and the mode the fields offered.
		readGeoreference();

		if (georefBounds == null) {
			attrs.texCoordMapGroup.mode = TexturingAttributes.DEFAULT_TEXTURING_MODE;
		} else {
			attrs.texCoordMapGroup.mode = TexturingAttributes.TextureCoordiantesMappingGroup.Mode.Projection;
		}
		attrs.updateEnabled();
		attrs.updateVisible();

		if (hoverFace != null) {
			this.multiFaceSelection = groupCoplanarFaces(
					(CEGeometry) hoverFace.getGeometry().getContainer(), hoverFace);
		}
	}

	/**
	 * Sets a new TexturingAttributes instance and registers this writer with it.
	 *
	 * @param attrs the new attributes
	 */
	public void setAttributes(TexturingAttributes attrs) {
		// georefBounds is not re-read here, so it still reflects the previous attributes' texture
		// until readGeoreference is called.
		this.attrs = attrs;
		attrs.setUVWriter(this);
	}

	public TexturingAttributes getAttributes() {
		return attrs;
	}

	/**
	 * Reads the georeference info and stores it in {@link #georefBounds}.
	 */
	public void readGeoreference() {
		// Cleared first, so any exit or exception below leaves the writer without bounds rather
		// than with the previous file's bounds.
		georefBounds = null;
		try {
			File file = WorkspaceResources.toFile(this.attrs.generalGroup.getFile(),
					false);

			// try-with-resources closes the source on every path; a null resource is allowed
			// there, and the check below then skips the body.
			try (IMetaDataFrameSource source = (IMetaDataFrameSource) FrameSourceSinkRegistry
					.newSource(file)) {
				if (source != null) {
					Map<String, Object> mdf = source.getMetadata();
					// Bounds are computed only when both the texture's metadata and the scene
					// carry a coordinate system.
					if (MetaDataParser.hasCS(mdf) && model.hasSceneCS()) {
						CoordSys frameCS = MetaDataParser.getCS(file, source.getMetadata(), model.getSceneCS(null));
						try {
							// Filled into a local array first, so georefBounds never holds a
							// partly written result.
							double[] bounds = new double[5];
							new MetaDataParser(mdf, frameCS, model.getSceneCS(frameCS)).setBounds(bounds);

							this.georefBounds = bounds;
						} catch (Throwable t) {
							// bounds stay unset
						}
					}
				}
			}
		} catch (CEModel.UserDoesntWantACoordinateSystemException e) {
			// ignore
		} catch (Exception e) {
			// Any other exception is printed and leaves georefBounds null, while
			// UserDoesntWantACoordinateSystemException is dropped without output.
			e.printStackTrace();
		}
	}

	/**
	 * Reads the new {@link #currentFaceSelection} and {@link #currentGeometriesSelection}
	 */
	public SelectionType readSelection() {
		IdentityHashSet<IDerivable> sel = new IdentityHashSet<IDerivable>();

		Set<Object> selElements = SelectionUtilities.elements(
				model.getSelectionProvider().getSelection(), true);

		// Faces take priority: if any face is selected, the result is FACE and geometries are
		// ignored. Only faces that share the geometry of the first face met in the set's iteration
		// order are kept, so a face selection spanning two geometries keeps one geometry's faces.
		currentFaceSelection = new ArrayList<>();

		for (Object next : selElements) {
			if (next instanceof C3DBufferGeometry.Face) {
				C3DBufferGeometry.Face face = (C3DBufferGeometry.Face) next;

				if (currentFaceSelection.isEmpty()
						|| currentFaceSelection.get(0).getGeometry() == face.getGeometry()) {
					currentFaceSelection.add(face);
				}
			}
		}

		// With no face selected, this collects directly selected derivables plus those offered by
		// derivable sources, then maps each one to its geometry container; a derivable that is
		// itself a container counts as its own.
		if (currentFaceSelection.isEmpty()) {
			for (Object next : selElements) {
				if (next instanceof IDerivable)
					sel.add((IDerivable) next);
				if (next instanceof IDerivableSource)
					CollectionUtilities.addAll(sel,
							((IDerivableSource) next).getDerivables(false));
			}

			Set<IC3DGeometryContainer> selectedGeometries = new HashSet<>();

			for (IDerivable next : sel) {
				IC3DGeometryContainer geometryContainer = null;

				if (next instanceof IC3DGeometryContainer)
					geometryContainer = (IC3DGeometryContainer) next;
				else
					geometryContainer = next.getGeometryContainer();

				if (geometryContainer != null)
					selectedGeometries.add(geometryContainer);
			}

			// Empty rather than null when nothing maps to a container; the result is then NONE,
			// and assign commits an operation holding no geometries.
			currentGeometriesSelection = selectedGeometries;

			currentFaceSelection = null;

			selType = selectedGeometries.size() > 0 ? SelectionType.GEOMETRY
					: SelectionType.NONE;

		} else {
			// After either branch exactly one of the two selection fields is non-null.
			currentGeometriesSelection = null;
			selType = SelectionType.FACE;
		}

		return selType;
	}

	/**
	 * @return a set of the selected CEGeometries. This may be an empty set, but not null;
	 */
	public Set<CEGeometry> getGeometriesSelection() {
		// Needs a prior readSelection that did not yield FACE: before any call, or after a face
		// selection, currentGeometriesSelection is null and the loop throws NullPointerException.
		// Containers that are not CEGeometry are left out.
		Set<CEGeometry> ret = new HashSet<CEGeometry>();

		for (IC3DGeometryContainer next : currentGeometriesSelection) {
			if (!(next instanceof CEGeometry))
				continue;
			ret.add((CEGeometry) next);
		}

		return ret;
	}

	/**
	 * Assigns Texture UV coordinates to the current selection and creates a
	 * {@link SetTextureState} with the new state of that geometry.
	 *
	 * @param groupCoplanar whether coplanar faces of a selected geometry share one uv mapping
	 */
	public void assign(boolean groupCoplanar) {
		// Refreshes the selection fields; since exactly one is non-null afterwards, exactly one
		// branch below runs.
		readSelection();

		ArrayList<CEGeometry> geoms = new ArrayList<>();
		ArrayList<C3DGeometryData<CEGeometry.Material>> postDatas = new ArrayList<>();
		ArrayList<C3DGeometryData<CEGeometry.Material>> preDatas = new ArrayList<>();

		if (currentGeometriesSelection != null) {
			for (IC3DGeometryContainer next : currentGeometriesSelection) {
				if (!(next instanceof CEGeometry))
					continue;
				CEGeometry geometry = (CEGeometry) next;

				ArrayList<ArrayList<C3DBufferGeometry.Face>> faceGroups;

				// The before state is taken from the geometry ahead of any uv work;
				// SetTextureState.undo sets it back onto the geometry.
				preDatas.add(new C3DGeometryData<>(geometry));
				preDatas.get(preDatas.size() - 1).deepCopyArrays();

				// Without grouping, every face is its own group with its own origin, axes and
				// extents. With grouping, coplanar faces share one frame, so their uvs line up
				// across face borders.
				if (!groupCoplanar) {
					faceGroups = new ArrayList<>();
					for (int i = 0; i < geometry.getFaceCount(); i++) {

						ArrayList<C3DBufferGeometry.Face> l = new ArrayList<>();
						l.add(geometry.getFace(i));

						faceGroups.add(l);
					}
				} else {
					HashSet<CEGeometry> geoms2 = new HashSet<>();
					geoms2.add(geometry);

					// Only this geometry is passed, so groups never mix faces of different
					// geometries.
					faceGroups = groupCoplanarFaces(
							geoms2, GeneralGroup.Mode.FACADES);

				}
				TextureInfo texInfo = null;
				// Modes other than Projection, Stretch and Dimension leave texInfo null, and the
				// geometry keeps its uvs, those of its holes included.
				if (attrs.texCoordMapGroup.mode == Mode.Projection) {
					texInfo = applyUVs(GeneralGroup.Mode.FACADES, geometry, faceGroups);
				} else if (attrs.texCoordMapGroup.mode == Mode.Stretch
						|| attrs.texCoordMapGroup.mode == Mode.Dimension) {
					texInfo = applyDimOrStretchUVs(geometry, faceGroups);
				}
				// The material is built from the project-relative texture path and applied to
				// every grouped face, even when texInfo is null.
				CEGeometry.Material newMat = new CEGeometry.Material(
						attrs.generalGroup.getProjectRelativeFile());
				int[] faceIndRanges = computeMaterialIndices(faceGroups);

				geoms.add(geometry);
				// extrapolateHoleUVs has to run on the data built here: it reads the new material
				// ranges from it to skip holes whose outer face has no texture, and writes its
				// extended uv array into it.
				postDatas.add(setTextureToGeometryData(geometry, newMat, faceIndRanges, texInfo));

				extrapolateHoleUVs(postDatas.get(postDatas.size() - 1), faceGroups, texInfo);
			}
		} else if (currentFaceSelection != null) {

			// A face selection always comes from one geometry (see readSelection), so the first
			// face's container stands for all of them. Each selected face becomes its own group,
			// so coplanar grouping is not used on this path.
			CEGeometry geometry = (CEGeometry) currentFaceSelection.get(0).getGeometry()
					.getContainer();

			preDatas.add(new C3DGeometryData<>(geometry));
			preDatas.get(preDatas.size() - 1).deepCopyArrays();

			ArrayList<ArrayList<C3DBufferGeometry.Face>> faceGroups = new ArrayList<>();
			int grpCount = currentFaceSelection.size();
			for (int i = 0; i < grpCount; i++) {
				ArrayList<C3DBufferGeometry.Face> l = new ArrayList<>();
				l.add(currentFaceSelection.get(i));

				faceGroups.add(l);
			}

			TextureInfo texInfo = null;

			if (attrs.texCoordMapGroup.mode == Mode.Projection) {
				texInfo = applyUVs(GeneralGroup.Mode.FACADES, geometry, faceGroups);
			} else if (attrs.texCoordMapGroup.mode == Mode.Stretch
								|| attrs.texCoordMapGroup.mode == Mode.Dimension) {
				texInfo = applyDimOrStretchUVs(geometry, faceGroups);
			}

			CEGeometry.Material newMat = new CEGeometry.Material(
					attrs.generalGroup.getProjectRelativeFile());
			int[] faceIndRanges = computeMaterialIndices(faceGroups);

			geoms.add(geometry);
			postDatas.add(setTextureToGeometryData(geometry, newMat, faceIndRanges, texInfo));

			extrapolateHoleUVs(postDatas.get(postDatas.size() - 1), faceGroups, texInfo);
		}

		// The three lists are filled in step, so index i of each refers to the same geometry.
		SetTextureState setTextureOp = new SetTextureState(geoms, preDatas, postDatas);
		UVWriter.commitSetTexture(OP.COMMIT, model, setTextureOp);
		// hoverFace is cleared after each assignment; multiFaceSelection keeps its last value.
		this.hoverFace = null;
	}

	/**
	 * Linear scan over all groups; true if any grouped face has the given index.
	 */
	private static boolean containsFaceIdx(ArrayList<ArrayList<C3DBufferGeometry.Face>> faceGroups,
																				 int faceInd) {
		for (int i = 0; i < faceGroups.size(); i++) {
			List<C3DBufferGeometry.Face> faces = faceGroups.get(i);
			for (int j = 0; j < faces.size(); j++)
				if (faces.get(j).getIndex() == faceInd)
					return true;
		}
		return false;
	}

	/**
	 * Extends uvs onto holes that touch the textured faces. For each grouped face, its own holes
	 * are collected. If the face is itself a hole whose parent outer face is textured, the parent
	 * (when not grouped) and the parent's other holes are collected too. Each collected face gets
	 * uvs extrapolated from the grouped face's mapping, and newly created slots are appended to
	 * texInfo.uvs and written into geomData.
	 */
	private void extrapolateHoleUVs(C3DGeometryData<CEGeometry.Material> geomData,
																	ArrayList<ArrayList<C3DBufferGeometry.Face>> faceGroups, TextureInfo texInfo) {
		/*
		 *  set Holes as empty faces to retrieve correct information
		 */
		if (texInfo == null) // no uvs were computed, so the holes keep theirs
			return;
		C3DBufferGeometry bufGeom = new C3DBufferGeometry(geomData);

		// Face array slot 2 holds the hole description; data with only two face arrays has no
		// holes.
		if (bufGeom.getContainer().getFaces().length <= 2)
			return;

		int[] holeFaces = bufGeom.getContainer().getFaces()[2];

		IC3DGeometryContainerUtils.HoleHelper holeHelper = new IC3DGeometryContainerUtils.HoleHelper(holeFaces);

		// The hole array is swapped for a single -1 marker while faces are looked up, and restored
		// before the end; no return lies between, so the data gets its hole array back.
		bufGeom.getContainer().getFaces()[2] = new int[]{-1};

		ArrayList<Vector2Df> addedUVs = new ArrayList<>();

		if (holeHelper.hasHoles()) {
			for (int i = 0; i < faceGroups.size(); i++) {
				List<C3DBufferGeometry.Face> faces = faceGroups.get(i);
				for (int j = 0; j < faces.size(); j++) {
					C3DBufferGeometry.Face geomFace = bufGeom
							.getFace(faces.get(j).getIndex());
					IntList holes = holeHelper.getHoles(geomFace.getIndex());

					HashSet<Integer> setFaceInd = new HashSet<>();

					if (holes != null)
						for (int k = 0; k < holes.size(); k++)
							setFaceInd.add(holes.get(k));

					// A parent outer index other than -1 means this grouped face is itself a hole.
					int parOuter = holeHelper.getParentOuter(geomFace.getIndex());
					if (parOuter != -1) {
						// The lookup uses the new data's material ranges, so a parent covered by
						// the material just assigned counts as textured. A parent with no material
						// or no texture path skips this face entirely, including its own holes
						// collected above.
						int matIdx = C3DMaterialUtilities.getMaterialIndex(geomData.getFaces()[1], parOuter);
						if (matIdx == -1 || geomData.getMaterials()[matIdx].getWSTexturePath() == null)
							continue;

						// A grouped parent already has computed uvs, so only an ungrouped parent
						// is extrapolated.
						if (!containsFaceIdx(faceGroups, parOuter))
							setFaceInd.add(parOuter);

						IntList outerHoles = holeHelper.getHoles(parOuter);

						// Sibling holes of the same parent are filled too, but not this face
						// itself.
						for (int k = 0; k < outerHoles.size(); k++)
							if (outerHoles.get(k) != geomFace.getIndex())
								setFaceInd.add(outerHoles.get(k));
					}

					for (Integer next : setFaceInd) {
						extrapolateTexcoordsToFace(texInfo, addedUVs, geomFace, bufGeom.getFace(next));
					}
				}
			}
		}

		bufGeom.getContainer().getFaces()[2] = holeFaces;

		// Nothing was appended when there were no holes or every touched corner had a slot other
		// than 0, which was overwritten in place.
		if (addedUVs.size() <= 0)
			return;

		float[] uvs = texInfo.uvs;
		// New uvs are appended after the old ones, matching the indices handed out in
		// extrapolateTexcoordsToFace. Example: 5 old slots (length 10) and 2 added give indices 5
		// and 6 and an array of length 14.
		texInfo.uvs = new float[texInfo.uvs.length + addedUVs.size() * 2];
		System.arraycopy(uvs, 0, texInfo.uvs, 0, uvs.length);

		for (int i = 0; i < addedUVs.size(); i++) {
			texInfo.uvs[uvs.length + i * 2] = addedUVs.get(i).c[0];
			texInfo.uvs[uvs.length + i * 2 + 1] = addedUVs.get(i).c[1];
		}

		// Writes the grown array into the committed data; the index edits are already in
		// texInfo.uvInds.
		geomData.getVertexAttr()[1] = texInfo.uvs;
	}

	/**
	 * Gives each corner of geomFaceNext a uv extrapolated from geomFace's texturing at that
	 * corner's position. A corner with index 0 gets a new index, equal to the current slot count
	 * plus the number queued so far, and its uv is queued in addedUVs; any other index has its
	 * stored uv overwritten in place. Example: with 6 slots and 2 queued, the next new corner gets
	 * index 8.
	 */
	private void extrapolateTexcoordsToFace(TextureInfo texInfo,
																					ArrayList<Vector2Df> addedUVs, C3DBufferGeometry.Face geomFace,
																					C3DBufferGeometry.Face geomFaceNext) {
		for (int i = 0; i < geomFaceNext.getVertexCount(); i++) {
			Vector3Df uv = geomFace.extrapolateTexcoord(
					geomFaceNext.getVertex(i).getPosition(null), null, -1);

			int uvInd = texInfo.uvInds[geomFaceNext.getFirstEdgeIndex() + i];

			if (uvInd == 0) {
				texInfo.uvInds[geomFaceNext.getFirstEdgeIndex() + i] = texInfo.uvs.length / 2
						+ addedUVs.size();
				addedUVs.add(new Vector2Df(uv.c[0], uv.c[1]));
			} else {
				texInfo.uvs[uvInd * 2] = uv.c[0];
				texInfo.uvs[uvInd * 2 + 1] = uv.c[1];
			}
		}
	}

	/**
	 * Groups the coplanar faces to the given face
	 *
	 * @param face
	 */
	public ArrayList<C3DBufferGeometry.Face> groupCoplanarFaces(C3DBufferGeometry.Face face) {
		// Stores the result in multiFaceSelection as well as returning it.
		multiFaceSelection = groupCoplanarFaces(
				(CEGeometry) face.getGeometry().getContainer(), face);
		return multiFaceSelection;
	}

	/**
	 * Groups the coplanar faces to the given face within the given geometry
	 *
	 * @param geometry the input geometry. Only the given face is compared to the other faces,
	 * 	not other faces within this geometry.
	 * @param face the face the other faces are compared with.
	 */
	public static ArrayList<C3DBufferGeometry.Face> groupCoplanarFaces(CEGeometry geometry,
																																		 C3DBufferGeometry.Face face) {

		// COPLANARITY_ANGLE_TOLERANCE_DEGREE in radians, about 0.0349.
		float angleTolerance = (float) (COPLANARITY_ANGLE_TOLERANCE_DEGREE * Math.PI / 180);
		float offsetTolerance = COPLANARITY_OFFSET_TOLERANCE;

		// Every face of the geometry is tested against the reference face only, including the
		// reference face when isCoplanar accepts it, so members need not be coplanar with each
		// other within the tolerance.
		ArrayList<C3DBufferGeometry.Face> ret = new ArrayList<>();

		int faceCount = geometry.getFaceCount();

		for (int i = 0; i < faceCount; i++) {
			C3DBufferGeometry.Face curr = geometry.getFace(i);
			if (face.isCoplanar(curr, angleTolerance, offsetTolerance)) {
				ret.add(curr);
			}
		}

		return ret;
	}

	/**
	 * Groups each coplanar group of faces within all the given geometries.
	 *
	 * @param geoms input geometries for grouping
	 * @param mode the grouping mode (currently not used)
	 */
	public static ArrayList<ArrayList<C3DBufferGeometry.Face>> groupCoplanarFaces(Set<CEGeometry> geoms,
																																								GeneralGroup.Mode mode) {

		// Same tolerances as the single-face variant.
		float angleTolerance = (float) (COPLANARITY_ANGLE_TOLERANCE_DEGREE * Math.PI / 180);
		float offsetTolerance = COPLANARITY_OFFSET_TOLERANCE;

		ArrayList<ArrayList<C3DBufferGeometry.Face>> ret = new ArrayList<>();

		// Greedy grouping: each face joins the first group whose first face it is coplanar with,
		// and otherwise starts a new group. Only a group's first face is compared, so the result
		// depends on face order. ret is shared across geometries, so with several geometries a
		// face may join a group started in an earlier one.
		for (CEGeometry nextG : geoms) {
			final int faceCount = nextG.getFaceCount();

			int idx = 0;
			C3DBufferGeometry.Face firstFace = null;
			if (idx < faceCount)
				firstFace = nextG.getFace(idx);

			// A geometry without faces adds no group.
			if (firstFace == null)
				continue;

			ret.add(new ArrayList<>());
			ret.get(ret.size() - 1).add(firstFace);

			for (int i = idx + 1; i < faceCount; i++) {
				C3DBufferGeometry.Face curr = nextG.getFace(i);
				// does a coplanar group of faces exist? if yes, add current an existing group..
				C3DBufferGeometry.Face existingCoplanarFace = null;
				for (int k = 0; k < ret.size(); k++) {
					if (ret.get(k).get(0)
							.isCoplanar(curr, angleTolerance, offsetTolerance)) {
						existingCoplanarFace = curr;
						ret.get(k).add(existingCoplanarFace);
						break;
					}
				}

				if (existingCoplanarFace == null) {
					// new coplanar group..
					ArrayList<C3DBufferGeometry.Face> newList = new ArrayList<>();
					newList.add(curr);
					ret.add(newList);
				}
			}
		}

		return ret;
	}

	
	/**
	 * Computes the Materialindices from a list of grouped faces
	 * @param groups
	 * @return pairs of first and last face index for each run of consecutive face indices
	 */
	private static int[] computeMaterialIndices(ArrayList<ArrayList<C3DBufferGeometry.Face>> groups) {
		// Collects all grouped face indices, sorts them, and emits a first/last pair for each run
		// of consecutive indices. Example: faces 4, 1, 2, 7, 5 sort to 1, 2, 4, 5, 7 and give 1,
		// 2, 4, 5, 7, 7. No groups give an empty array, and a face listed twice splits its run, so
		// 3, 3 gives 3, 3, 3, 3.
		int faceCount = 0;
		for (ArrayList next : groups)
			faceCount += next.size();

		int[] allIndices = new int[faceCount];
		faceCount = 0;

		for (ArrayList<C3DBufferGeometry.Face> next : groups) {
			for (C3DBufferGeometry.Face next2 : next)
				allIndices[faceCount++] = next2.getIndex();
		}

		// Sorting is what allows runs to be found by comparing neighbours.
		Arrays.sort(allIndices);

		IntList newIndices = new IntList();

		for (int i = 0; i < allIndices.length; i++) {
			int first = allIndices[i];

			// Moves i to the end of the run; the for loop's increment then moves it to the next
			// run's start.
			while (i < allIndices.length - 1 && allIndices[i] + 1 == allIndices[i + 1])
				i++;

			int last = allIndices[i];

			newIndices.add(first);
			newIndices.add(last);

		}

		return (int[]) newIndices.toSimpleArray();
	}

	/**
	 * Computes new texturecoordinates for the geometry using the given parameters
	 * from the {@link TexturingAttributes}.
	 * @param geometry
	 * @param groups the grouped faces to apply the textures.
	 * 
	 * @return a {@link TextureInfo} mapping the new uvs.
	 */
	private TextureInfo applyDimOrStretchUVs(CEGeometry geometry, ArrayList<ArrayList<Face>> groups) {
		// Stretch and Dimension mapping. Each group gets its own frame: the origin is the first
		// vertex of its first face's lowest edge, u runs along a horizontal or lowest-edge
		// direction, and v runs along normal × u. Vertices are projected to find the extents, the
		// origin moves to the aligned corner, and a tile size follows from the repeat count. The
		// tile axes are then rotated and optionally mirrored, and the vertices are projected again
		// onto them.
		TextureCoordiantesMappingGroup.Mode texMode = attrs.texCoordMapGroup.getMode();
		GeometryOperator op = new GeometryOperator(geometry);

		float[][] geomUVs = geometry.getVertexAttr();

		int[][] allInds = geometry.getIndices();
		// Position index per face corner; uvInds runs parallel to it.
		int[] vertInds = allInds[0];

		boolean hasTexCoords = allInds.length > 1;

		int nextId = 0;

		int uvInds[] = null;
		float uvs[] = null;

		// Old uvs are kept and new ones appended, so faces outside the groups keep their
		// texturing; nextId starts at the old slot count, so 5 old slots make the first new uv
		// index 5. Without texcoords, every corner points at a single placeholder slot 0 holding
		// (0, 0).
		if (hasTexCoords) {
			uvInds = Arrays.copyOf(allInds[1],
					allInds[1].length);
			uvs = geomUVs[1];
			nextId = uvs.length / 2;
		} else {
			uvInds = new int[vertInds.length];
			uvs = new float[]{0.0f, 0.0f};
			nextId = uvs.length / 2;
		}
		ArrayList<Vector2Df> newUvs = new ArrayList<>();

		for (int i = 0; i < groups.size(); i++) {
			ArrayList<Face> nextGroup = groups.get(i);
			
			Face anyFace = nextGroup.get(0);
			
			Vector3Df searchDir = new Vector3Df(0.0f, 1.0f, 0.0f);
			// The frame is anchored at the first face's lowest edge, not at the lowest face found
			// next.
			Vector3Df orig = op.getLowestEdge(anyFace.getIndex()).getVertex(0)
					.getPosition(null);

			// find the lowest face within this group of faces;
			// it determines the direction of the u-coordinates for local alignment
			int botFaceIdx = -1;
			float f = Float.MAX_VALUE;
			for (int j = 0; j < nextGroup.size(); j++) {
				Vector3Df in = nextGroup.get(j).getCenterPosition();

				if (in.c[1] < f) {
					f = in.c[1];
					botFaceIdx = j;
				}
			}

			Face lowestFace = nextGroup.get(botFaceIdx);
			Vector3Df refDirU;
			// Global alignment keeps u horizontal, since up × normal is horizontal for a tilted or
			// vertical face. For a face pointing straight up or down, that cross product nearly
			// vanishes, so the lowest face's lowest-edge direction is used instead.
			if (attrs.imgTransfGroup.alignmentRef == AlignmentRef.GLOBAL) {
				refDirU = searchDir.cross(anyFace.getNormal(), null);

				if (refDirU.length() < 0.0001f)
					refDirU = (op.getLowestEdgeDirVect(lowestFace.getIndex()))
							.normalize();
				else
					refDirU.normalize();
			} else {
				refDirU = op.getLowestEdgeDirVect(lowestFace.getIndex()).normalize();
			}

			Vector3Df uDir = refDirU;
			Vector3Df normal = anyFace.getNormal();
			
			// A zero normal is replaced by the x axis so that vDir can still be formed; refDirU
			// was already computed from the original normal.
			if (normal.length() == 0)
				normal.set(1, 0, 0);
			
			Vector3Df vDir = normal.cross(uDir, null);

			float uMin = Float.MAX_VALUE;
			float vMin = Float.MAX_VALUE;
			
			float uMax = -Float.MAX_VALUE;
			float vMax = -Float.MAX_VALUE;

			// make uvw span the UV-Coordinates for each face and compute also
			// their min/max extents..
			Vector2Df uvsByGroup[][] = new Vector2Df[nextGroup.size()][];
			// First pass, used only for the extents uMin..uMax and vMin..vMax; these uvs are
			// recomputed once the tile axes are known.
			for (int j = 0; j < nextGroup.size(); j++) {
				final Face currFace = nextGroup.get(j);

				final List<Vector3Df> currVerts = currFace.getVerticesList();
				
				int vertCount = currFace.getVertexCount();
				uvsByGroup[j] = new Vector2Df[vertCount];

				for (int k = 0; k < vertCount; k++) {
					Vector3Df currVert = currVerts.get(k);
					
					currVert = currVert.sub(orig);

					final float u = currVert.directionalComponent(uDir);
					final float v = currVert.directionalComponent(vDir);

					uvsByGroup[j][k] = new Vector2Df(u, v);
					
					if (u < uMin) uMin = u;
					if (u > uMax) uMax = u;
					
					if (v < vMin) vMin = v;
					if (v > vMax) vMax = v;
				}
			}

			boolean mirrHor = attrs.imgTransfGroup.flipHor;
			boolean mirrVer = attrs.imgTransfGroup.flipVer;
			float arbitraryRot = Vectors
					.toRad(attrs.imgTransfGroup.arbiRotDeg);
			
			// Moves the origin to the corner named by the alignment: BL and TL take uMin and the
			// others uMax; BL and BR take vMin and the others vMax.
			Alignment align = attrs.texCoordMapGroup.alignment;
			if (align == Alignment.BL || align == Alignment.TL) {
				orig = orig.add(uDir.mul(uMin));
			} else {
				orig = orig.add(uDir.mul(uMax));
			}
			if (align == Alignment.BL || align == Alignment.BR) {
				orig = orig.add(vDir.mul(vMin));
			} else {
				orig = orig.add(vDir.mul(vMax));
			}

			float uMRange = uMax - uMin;
			float vMRange = vMax - vMin;


			float repHor;
			float repVer;

			// Stretch takes the repeat counts as given. Dimension divides the extent by the tile
			// size, and snapping rounds to the nearest whole count, never below 1. Example: an
			// extent of 10.4 with dimWidth 3 gives 3.47, snapped to 3; an extent of 2 gives 0.67,
			// snapped to 1.
			if (texMode == Mode.Stretch) {
				repHor = attrs.texCoordMapGroup.horRepeats;
				repVer = attrs.texCoordMapGroup.verRepeats;
			} else {

				repHor = uMRange / attrs.texCoordMapGroup.dimWidth;
				repVer = vMRange / attrs.texCoordMapGroup.dimHeight;

				if (attrs.texCoordMapGroup.dimWidthSnaps) {
					if (repHor >= 1.0f)
						repHor = (int) (repHor + 0.5f);
					else
						repHor = 1.0f;
				}
				if (attrs.texCoordMapGroup.dimHeightSnaps) {
					if (repVer >= 1.0f)
						repVer = (int) (repVer + 0.5f);
					else
						repVer = 1.0f;
				}
			}

			// The step is the world length of one tile, extent over repeats, so 10.4 over 3 gives
			// about 3.47; a repeat count of 0 gives a non-finite step.
			float horStep = uMRange / repHor;
			float verStep = vMRange / repVer;

			Vector3Df horVect = (uDir.mul(horStep)), verVect = (vDir.mul(verStep));

			// uvLine is the line through the origin along the face normal, and both tile vectors
			// are rotated about it by arbiRotDeg converted to radians.
			Straight3Df uvLine = new Straight3Df(
					new Vector3Df(0.0f, 0.0f, 0.0f), normal, true);
			Vector3Df eb0, eb1;

			eb0 = uvLine.rotatedPoint(horVect, arbitraryRot);
			eb1 = uvLine.rotatedPoint(verVect, arbitraryRot);

			// preserve the texture aspect ratio towards the original
			if (texMode == Mode.Stretch) {
				// ratio is tile height over tile width. Each rotated tile vector is split into u
				// and v parts, u is scaled by ratio to make the tile square, the vector is set to
				// length lv, and u is scaled back, so the rotation keeps the tile's proportions.
				float lh = horVect.length(), lv = verVect.length();
				float ratio = lv / lh;

				// eb0 preserve length
				float leb0U = eb0.directionalComponent(uDir);
				float leb0V = eb0.directionalComponent(vDir);
				Vector2Df leb0 = new Vector2Df(leb0U, leb0V);

				//transform back to square, than adjust the aspect ratio of the length
				leb0.c[0] *= ratio;
				leb0.toLength(lv);
				leb0.c[0] /= ratio;

				// eb1 preserve length
				float leb1U = eb1.directionalComponent(uDir);
				float leb1V = eb1.directionalComponent(vDir);
				Vector2Df leb1 = new Vector2Df(leb1U, leb1V);

				leb1.c[0] *= ratio;
				leb1.toLength(lv);
				leb1.c[0] /= ratio;

				eb0 = uDir.mul(leb0.c[0]).add(vDir.mul(leb0.c[1]));
				eb1 = uDir.mul(leb1.c[0]).add(vDir.mul(leb1.c[1]));
			}

			// Negating a tile axis makes uvs run the other way along it.
			if (mirrHor)
				eb0.negate(eb0);
			if (mirrVer)
				eb1.negate(eb1);

			// Second pass: the final uvs are measured along the tile vectors from the aligned
			// origin, replacing the first-pass arrays.
			for (int j = 0; j < nextGroup.size(); j++) {
				final Face currFace = nextGroup.get(j);
				List<Vector3Df> vertices = currFace.getVerticesList();

				uvsByGroup[j] = new Vector2Df[currFace.getVertexCount()];

				for (int k = 0; k < currFace.getVertexCount(); k++) {

					Vector3Df vert = vertices.get(k);

					Vector3Df vertPOnPlane = vert.sub(orig);

					float u = vertPOnPlane.directionalComponent(eb0);
					float v = vertPOnPlane.directionalComponent(eb1);
					uvsByGroup[j][k] = new Vector2Df(u, v);
				}
			}
			
			// now comes the actual texture assignment which is done for each face..
			IntList foundVerts = new IntList();
			IntList foundUVInds = new IntList();

			// now compute the new uvs..
			for (int j = 0; j < uvsByGroup.length; j++) {
				Vector2Df texCoords[] = uvsByGroup[j];
				final Face curr = nextGroup.get(j);

				final int firstEdge = curr.getFirstEdgeIndex();

				final int vCount = curr.getVertexCount();

				for (int k = 0; k < vCount; k++) {
					Vector2Df tc = texCoords[k];

					int currVert = vertInds[firstEdge + k];

					// The first corner using a vertex allocates slot nextId and queues its uv, and
					// later corners reuse that slot. Example: a quad and a triangle sharing two
					// vertices allocate 4 + 1 slots.
					if (!foundVerts.contains(currVert)) {
						foundVerts.add(currVert);
						foundUVInds.add(nextId);

						newUvs.add(tc);

						uvInds[firstEdge + k] = nextId;
						nextId++;
					} else {
						uvInds[firstEdge + k] = foundUVInds
								.get(foundVerts.indexOf(currVert));
					}
				}
			}
		}

		// Old slots keep their indices and new ones follow in allocation order, matching the
		// nextId values assigned above.
		float[] allUVs = new float[uvs.length + 2 * newUvs.size()];

		System.arraycopy(uvs, 0, allUVs, 0, uvs.length);
		for (int i = 0; i < newUvs.size(); i++) {
			Vector2Df uv = newUvs.get(i);
			allUVs[uvs.length + i * 2] = uv.c[0];
			allUVs[uvs.length + i * 2 + 1] = uv.c[1];
		}

		TextureInfo texInf = new TextureInfo(uvInds, allUVs);

		// Slots no corner references any more, such as a regrouped face's former uvs, are dropped
		// and the indices compacted.
		texInf.cleanup();
		return texInf;
	}

	/**
	 * Computes new texturecoordinates for the geometry using the given parameters
	 * from the {@link TexturingAttributes}.
	 * 
	 * @param mode the grouping mode (currently not used)
	 * @param geometry
	 * @param groups the grouped faces to apply the textures.
	 * 
	 * @return a {@link TextureInfo} mapping the new uvs.
	 */
	private TextureInfo applyUVs(GeneralGroup.Mode mode, CEGeometry geometry, 
			ArrayList<ArrayList<C3DBufferGeometry.Face>> groups) {

		// Projection mapping, reached from assign in Projection mode. Groups are set up as in
		// applyDimOrStretchUVs, but the axes are then replaced by world x for u and negative z for
		// v, so every face is mapped by its x and z whatever its orientation. With a georeference,
		// the uvs are placed by the texture's origin and extent; without one, they are scene-unit
		// distances from the group's minimum corner.
		TextureCoordiantesMappingGroup.Mode texMode = attrs.texCoordMapGroup.getMode();

		GeometryOperator op = new GeometryOperator(geometry);

		float[][] geomUVs = geometry.getVertexAttr();

		int[][] allInds = geometry.getIndices();
		int[] vertInds = allInds[0];

		boolean hasTexCoords = allInds.length > 1;

		int uvCount = 0;

		int uvInds[] = null;
		float uvs[] = null;

		// Same slot layout as in applyDimOrStretchUVs: old uvs kept, uvCount starting at the old
		// slot count, and a placeholder slot 0 when the geometry had none.
		if (hasTexCoords) {
			uvInds = Arrays.copyOf(allInds[1],
					allInds[1].length);
			uvs = geomUVs[1];
			uvCount = uvs.length / 2;
		} else {
			uvInds = new int[vertInds.length];
			uvs = new float[]{0.0f, 0.0f};
			uvCount = uvs.length / 2;
		}

		ArrayList<Vector2Df> newUvs = new ArrayList<>();

		for (int i = 0; i < groups.size(); i++) {
			ArrayList<Face> nextGroup = groups.get(i);

			Face anyFace = nextGroup.get(0);

			Vector3Df orig = op.getLowestEdge(anyFace.getIndex()).getVertex(0)
					.getPosition(null);

			// the lowest face of the group defines the u-direction for local alignment
			int botFaceIdx = -1;
			float f = Float.MAX_VALUE;
			for (int j = 0; j < nextGroup.size(); j++) {
				Vector3Df in = nextGroup.get(j).getCenterPosition();

				if (in.c[1] < f) {
					f = in.c[1];
					botFaceIdx = j;
				}
			}

			Face lowestFace = nextGroup.get(botFaceIdx);
			Vector3Df refDirU;
			if (attrs.imgTransfGroup.alignmentRef == AlignmentRef.GLOBAL)
				refDirU = new Vector3Df(0.0f, 1.0f, 0.0f)
						.cross(anyFace.getNormal(), null);
			else
				refDirU = op.getLowestEdgeDirVect(lowestFace.getIndex()).normalize();

			Vector3Df uDir = refDirU;
			Vector3Df normal = anyFace.getNormal();
			Vector3Df vDir = normal.cross(uDir, null);

			// Replaces the face-based axes computed above.
			if (texMode == Mode.Projection) {
				uDir = new Vector3Df(1.0f, 0.0f, 0.0f);
				vDir = new Vector3Df(0.0f, 0.0f, -1.0f);
				normal = new Vector3Df(0.0f, 1.0f, 0.0f);
			}

			float uMin = Float.MAX_VALUE;
			float vMin = Float.MAX_VALUE;
			float uMax = -Float.MAX_VALUE;
			float vMax = -Float.MAX_VALUE;

			// make uvw span the UV-Coordinates for each face and compute also their min/max extents..
			Vector2Df uvsByGroup[][] = new Vector2Df[nextGroup.size()][];
			// Projects each vertex, relative to the group origin, onto the axes and tracks the
			// extents; in Projection mode these values are the uvs that get shifted and scaled
			// below.
			for (int j = 0; j < nextGroup.size(); j++) {
				final Face currFace = nextGroup.get(j);

				final List<Vector3Df> currVerts = currFace.getVerticesList();
				int vertCount = currFace.getVertexCount();
				Vector2Df[] faceUvs = uvsByGroup[j] = new Vector2Df[vertCount];

				for (int k = 0; k < vertCount; k++) {
					Vector3Df currVert = currVerts.get(k);

					currVert = currVert.sub(orig);

					final float u = currVert.directionalComponent(uDir);
					final float v = currVert.directionalComponent(vDir);

					faceUvs[k] = new Vector2Df(u, v);

					if (u < uMin) uMin = u;
					if (u > uMax) uMax = u;

					if (v < vMin) vMin = v;
					if (v > vMax) vMax = v;
				}
			}

			boolean mirrHor = attrs.imgTransfGroup.flipHor;
			boolean mirrVer = attrs.imgTransfGroup.flipVer;
			Rotation rotation = attrs.imgTransfGroup.rotation;
			Alignment align = attrs.texCoordMapGroup.alignment;

			// Defaults to the group's minimum corner, which Projection without a georeference
			// subtracts in the final step.
			Vector2Df minUV = new Vector2Df(uMin, vMin);
			float uRange = (uMax - uMin);
			float vRange = (vMax - vMin);
			
			// horChanged is true for odd rotation ordinals, for which the horizontal and vertical
			// ranges swap.
			boolean horChanged = (rotation.ordinal() & 0x1) == 1;

			float horRange = horChanged ? vRange : uRange;
			float verRange = horChanged ? uRange : vRange;

			if (texMode != Mode.Projection) {
				for (int j = 0; j < nextGroup.size(); j++) {
					int vertCount = nextGroup.get(j).getVertexCount();

					Vector2Df[] faceUvs = uvsByGroup[j];

					for (int k = 0; k < vertCount; k++) {
						Vector2Df texCoords = faceUvs[k];
						texCoords.subEq(minUV);
					}
				}
				
				minUV = new Vector2Df(0.0f, 0.0f);
				
				for (int j = 0; j < nextGroup.size(); j++) {
					int vertCount = nextGroup.get(j).getVertexCount();

					Vector2Df[] faceUvs = uvsByGroup[j];

					for (int k = 0; k < vertCount; k++) {
						Vector2Df texCoords = faceUvs[k];

						switch (rotation) {
						case ROT_0:
							break;
						case ROT_90:
							float t = texCoords.c[0];
							texCoords.c[0] = texCoords.c[1];
							texCoords.c[1] = uRange - t;
							break;
						case ROT_180:
							texCoords.c[0] *= -1;
							texCoords.c[0] += uRange;
							texCoords.c[1] *= -1;
							texCoords.c[1] += vRange;
							break;
						case ROT_270:
							t = texCoords.c[1];
							texCoords.c[1] = texCoords.c[0];
							texCoords.c[0] = vRange - t;
							break;
						}
					}
				}

				
				for (int j = 0; j < nextGroup.size(); j++) {
					int vertCount = nextGroup.get(j).getVertexCount();
					
					Vector2Df[] faceUvs = uvsByGroup[j];
					for (int k = 0; k < vertCount; k++) {
					  Vector2Df texCoords = faceUvs[k];
						if (mirrHor)
							texCoords.c[0] = horRange - texCoords.c[0];
						if (mirrVer)
							texCoords.c[1] = verRange - texCoords.c[1];
					}
				}
			}

			// scale and translate uvs for custom alignment and scale
			Vector2Df scale = new Vector2Df(1.0f, 1.0f);
			Vector2Df translate = new Vector2Df(0.0f, 0.0f);

			if (texMode == TextureCoordiantesMappingGroup.Mode.Stretch) {
				float hReps = attrs.texCoordMapGroup.horRepeats;
				float vReps = attrs.texCoordMapGroup.verRepeats;

				float u = (int) hReps;
				float v = (int) vReps;

				float uRemain = hReps - u;
				float vRemain = vReps - v;

				
				int diffAl = align.ordinal();
				int diffRot = rotation.ordinal();
			  int t = 4 + diffRot - diffAl;
			  
				boolean fromRBX = ((t / 2) & 0x1) == 1;

				t = 5 + diffRot - diffAl;
				boolean fromRBY = ((t / 2) & 0x1) == 1;

				fromRBX ^= mirrHor;
				fromRBY ^= mirrVer;

				float translateX = horChanged ? -vRemain : -uRemain;
				float translateY = horChanged ? -uRemain : -vRemain;
				
				translate = new Vector2Df(fromRBX ? translateX : 0, fromRBY ? translateY : 0);

				float scaleX = 1.0f;
				float scaleY = 1.0f;
				
				// the rotation aligns the correct axis with the calculated UV axis
				if (horChanged) {
					scaleX = vReps / horRange;
					scaleY = hReps / verRange;
				} 
				else {
					scaleX = hReps / horRange;
					scaleY = vReps / verRange;
				}
				
				scale = new Vector2Df(scaleX, scaleY);
			} 
			else if (texMode == Mode.Dimension) {
				
				float hSize = attrs.texCoordMapGroup.dimWidth;
				float vSize = attrs.texCoordMapGroup.dimHeight;

				boolean snapHor = attrs.texCoordMapGroup.dimWidthSnaps;
				boolean snapVer = attrs.texCoordMapGroup.dimHeightSnaps;

				float reps[] = new float[2];

				float hSpan = horChanged ? horRange / vSize : horRange / hSize;
				reps[0] = hSpan;

				float vSpan = horChanged ? verRange / hSize : verRange / vSize;
				reps[1] = vSpan;

				if (horChanged) {
					boolean temp = snapHor;
					snapHor = snapVer;
					snapVer = temp;
				}

				if (snapHor) {
					if (reps[0] >= 1)
						reps[0] = (int) (reps[0] + 0.5f);
					else
						reps[0] = 1;
					
					hSpan = horRange / reps[0];
				}
				if (snapVer) {
					if (reps[1] >= 1)
						reps[1] = (int) (reps[1] + 0.5f);
					else
						reps[1] = 1;
					vSpan = verRange / reps[1];
				}

				float scaleX = 1.0f;
				float scaleY = 1.0f;
				
				if (true) {
					
					scaleX = reps[0] / horRange;
					scaleY = reps[1] / verRange;
					scale = new Vector2Df(scaleX, scaleY);

					float u = (int) reps[0];
					float v = (int) reps[1];
					float uRemain = reps[0] - u;
					float vRemain = reps[1] - v;

					int diffAl = align.ordinal();
					int diffRot = rotation.ordinal();
					int fromRBX = (4 + diffRot - diffAl) / 2;
					int fromRBY = (5 + diffRot - diffAl) / 2;

					fromRBX = fromRBX & 1;
					fromRBY = fromRBY & 1;

					
				  boolean rhc = fromRBX == 1;
				  rhc ^= mirrHor;
				  
					boolean rvc = fromRBY == 1;
					rvc ^= mirrVer;

					float translateX = horChanged ? -vRemain : -uRemain;
					float translateY = horChanged ? -uRemain : -vRemain;
					translate = new Vector2Df(rhc ? translateX : 0, rvc ? translateY : 0);
				}
			} 
			else if (texMode == Mode.Projection) {	
				// minUV becomes the georeferenced origin, converted to render coordinates and
				// flattened to (x, -z). Subtracting and re-adding minUV leaves trans equal to
				// (orig.x, -orig.z), which shifts the origin-relative coordinates to plane x and
				// -z. The final step subtracts minUV and scales by 1 / georefBounds[2] and 1 /
				// georefBounds[3], so with georefBounds[2] of 200, a vertex 50 units along x from
				// the texture origin gets u 0.25.
				if (this.georefBounds != null) {

					Vector3Df origV3 = model.getOrigin().wc2render(
							new Vector3D(georefBounds[0], 0.0, georefBounds[1]));

					minUV = new Vector2Df(origV3.c[0], -origV3.c[2]);

					Vector2Df trans = new Vector2Df(orig.c[0], -orig.c[2]).sub(minUV, null);
					trans.add(minUV, trans);

					scale = new Vector2Df((float) (1 / georefBounds[2]),
							(float) (1 / georefBounds[3]));
					translate = new Vector2Df(0, 0);

					for (int j = 0; j < nextGroup.size(); j++) {
						Vector2Df faceUvs[] = uvsByGroup[j];
						for (int k = 0; k < nextGroup.get(j).getVertexCount(); k++) {
							faceUvs[k].add(trans, faceUvs[k]);
						}
					}
				}
			}
			
			// Same per-group vertex sharing as in applyDimOrStretchUVs.
			IntList foundVerts = new IntList();
			IntList foundUVInds = new IntList();

			// now compute the new uvs..
			for (int j = 0; j < uvsByGroup.length; j++) {
				Vector2Df texCoords[] = uvsByGroup[j];
				final Face curr = nextGroup.get(j);

				final int firstEdge = curr.getFirstEdgeIndex();
				final int vCount = curr.getVertexCount();

				for (int k = 0; k < vCount; k++) {
				  Vector2Df tc = texCoords[k];

					int currVert = vertInds[firstEdge + k];

					if (!foundVerts.contains(currVert)) {
						foundVerts.add(currVert);
						foundUVInds.add(uvCount);

						// The affine step (subtract minUV, multiply by scale, add translate) runs
						// once per new slot, when it is allocated; tc changes in place, and reused
						// corners point at the already transformed slot.
						tc.subEq(minUV).mulEq(scale).addEq(translate);

						newUvs.add(tc);

						uvInds[firstEdge + k] = uvCount;
						uvCount++;
					} 
					else {
						uvInds[firstEdge + k] = foundUVInds.get(foundVerts
								.indexOf(currVert));
					}
				}
			}
		}

		float[] allUVs = new float[uvs.length + 2 * newUvs.size()];

		System.arraycopy(uvs, 0, allUVs, 0, uvs.length);
		for (int i = 0; i < newUvs.size(); i++) {
			Vector2Df uv = newUvs.get(i);
			allUVs[uvs.length + i * 2] = uv.c[0];
			allUVs[uvs.length + i * 2 + 1] = uv.c[1];
		}

		TextureInfo texInf = new TextureInfo(uvInds, allUVs);

		texInf.cleanup();
		return texInf;
	}


	/**
	 * A debug material that shows the texture of a given frame.
	 */
	public static class DBGFrameMaterial extends Material {
		/**
		 * Source of the texture, which is built on the first getTextureHandle call.
		 */
		private Frame frame;
		/**
		 * Null until getTextureHandle runs; dispose dereferences it, so dispose only works after a
		 * handle was requested.
		 */
		private C3DGLTextureHandle handle;
		private static final String DEBUG_TEXTURE_PATH = "spass";
		public DBGFrameMaterial(Frame frame) {
			// No file path is given to the base material; getWSTexturePath is overridden instead.
			super("");
			this.frame = frame;
		}

		public void dispose(GL4 gl4) {
			this.handle.dispose(gl4);
		}
		
		/**
		 * Builds the handle on the first call and returns the same handle afterwards.
		 */
		public C3DGLTextureHandle getTextureHandle() {
			if (handle == null)
				handle = new C3DTexture(frame).getHandle();
			return handle;
		}

		@Override
		public String getWSTexturePath() {
			// The texture path is the fixed DEBUG_TEXTURE_PATH constant, not a file.
			return DEBUG_TEXTURE_PATH;
		}
		
		public String getWSTexturePathShortened() {
			return DEBUG_TEXTURE_PATH;
		}
	}
	
	/**
	 * An operation state that handles all relevant objects that are changed within
	 * a set texture operation. The state holds the data of the geometries before
	 * and after the change, so that this state can be used to perform undo and redo
	 * operations on the geometries.
	 *
	 */
	public static class SetTextureState {
		/**
		 * Parallel lists: entry i of preDatas and postDatas is the data of geoms entry i before
		 * and after texturing.
		 */
		private ArrayList<CEGeometry> geoms;
		private ArrayList<C3DGeometryData<CEGeometry.Material>> preDatas;
		private ArrayList<C3DGeometryData<CEGeometry.Material>> postDatas;

		
		public SetTextureState(ArrayList<CEGeometry> geoms,
				ArrayList<C3DGeometryData<CEGeometry.Material>> preDatas,
				ArrayList<C3DGeometryData<CEGeometry.Material>> postDatas) {
			this.geoms = geoms;
			this.preDatas = preDatas;
			this.postDatas = postDatas;
		}

		/**
		 * Sets each geometry back to its before data; preDatas must have at least as many entries
		 * as geoms.
		 */
		public void undo() {
			for (int i = 0; i < geoms.size(); i++) {
				final C3DGeometryData<CEGeometry.Material> buf = preDatas.get(i);
				geoms.get(i).set(buf);
				buf.deepCopyArrays();
			}
		}
		public void redo() {
			for (int i = 0; i < geoms.size(); i++) {
				final C3DGeometryData<CEGeometry.Material> buf = postDatas.get(i);
				geoms.get(i).set(buf);
				buf.deepCopyArrays();
			}
		}
	}

	/**
	 * Holds information about the current texturing as result from {@link UVWriter#applyUVs(GeneralGroup.Mode, CEGeometry, ArrayList)}.
	 *
	 */
	private static class TextureInfo {
		/**
		 * uv slot per face corner, aligned with the geometry's position index array.
		 */
		int[] uvInds;
		/**
		 * Flat (u, v) pairs, with slot i at 2i and 2i + 1.
		 */
		float[] uvs;

		public TextureInfo(int[] uvInds, float[] uvs) {
			this.uvInds = uvInds;
			this.uvs = uvs;
		}

		/**
		 * Throws away unused texture coordinates with additional remapping of {@link #uvInds}
		 */
		public
		void cleanup() {
			// Collects the slots that are actually referenced.
			HashSet<Integer> uvndsOccupied = new HashSet<>();
			for (int i = 0; i < this.uvInds.length; i++) {
				uvndsOccupied.add(uvInds[i]);
			}

			Integer[] occIds = new Integer[uvndsOccupied.size()];
			uvndsOccupied.toArray(occIds);

			int[] sortedOccupiedIds = new int[occIds.length];

			for (int i = 0; i < occIds.length; i++) {
				sortedOccupiedIds[i] = occIds[i];
			}
			Arrays.sort(sortedOccupiedIds);

			ArrayList<Vector2Df> tcs = new ArrayList<Vector2Df>();

			for (int i : sortedOccupiedIds) {
				float x = uvs[i * 2];
				float y = uvs[i * 2 + 1];
				tcs.add(new Vector2Df(x, y));
			}

			// Lookup table from old slot to new slot, sized by the highest referenced slot; an
			// empty uvInds leaves no slot and the -1 index here throws
			// ArrayIndexOutOfBoundsException.
			int[] newIndices = new int[sortedOccupiedIds[sortedOccupiedIds.length - 1] + 1];

			int remapped = 0;
			int lastOcc = -1;
			// remapped counts the unreferenced slots below the current one, and each referenced
			// slot moves down by that count. Example: referenced slots 0, 3, 5 map to 0, 1, 2,
			// since 2 and then 3 gaps lie below 3 and 5.
			for (int i = 0; i < sortedOccupiedIds.length; i++) {
				int occId = sortedOccupiedIds[i];
				remapped += occId - lastOcc - 1;
				newIndices[occId] = occId - remapped;
				lastOcc = occId;
			}

			for (int i = 0; i < uvInds.length; i++) {
				int oldId = uvInds[i];

				uvInds[i] = newIndices[oldId];
			}

			// tcs was filled in ascending slot order, which is exactly the new compact index
			// order.
			uvs = new float[sortedOccupiedIds.length * 2];

			for (int i = 0; i < tcs.size(); i++) {
				Vector2Df next = tcs.get(i);
				uvs[2 * i] = next.c[0];
				uvs[2 * i + 1] = next.c[1];
			}
		}

		@Override
		public String toString() {
			String ret = "TextureInfo{\n";
			// Reads uvInds[0] unconditionally, so it needs at least one index.
			ret += "  uvInds:  " + uvInds[0];
			for (int i = 1; i < uvInds.length; i++) {
				ret += ", " + uvInds[i];
			}
			ret += "\n  uvs:\n";
			for (int i = 0; i < (uvs.length / 2); i++) {
				ret += "    ( " + uvs[2 * i] + ", " + uvs[2 * i + 1] + " )\n";
			}
			ret += "}\n";
			return ret;
		}

	}

	/**
	 * NONE also results when selected items have no geometry container.
	 */
	enum SelectionType {
		NONE, FACE, GEOMETRY
	}
	
	/**
	 * Creates and commits a {@link SetTextureState} that assigns the given material and
	 * texture coordinates to a single face.
	 */
	public static void writeFaceTexture(CEModel model, 
			Face face, Material newMat, Vector2Df[] texCoords) {
		// Single-face counterpart of assign. texCoords gives one uv per corner in the face's
		// corner order and needs at least getVertexCount entries. No grouping, hole extrapolation
		// or georeference is involved.
		final CEGeometry nextG = (CEGeometry) face.getGeometry().getContainer();
		
		ArrayList<C3DGeometryData<CEGeometry.Material>> preDatas = new ArrayList<>();		
		preDatas.add(new C3DGeometryData<>(nextG));
		// The before data is captured ahead of any change, for undo.
		preDatas.get(0).deepCopyArrays();

		float[][] geomUVs = nextG.getVertexAttr();

		int[][] allInds = nextG.getIndices();
		int[] vertInds = allInds[0];

		boolean hasTexCoords = allInds.length > 1;

		int uvCount = 0;

		int uvInds[] = null;
		float uvs[] = null;

		// Same slot layout as in applyUVs: old uvs kept, new ones appended from the old slot
		// count.
		if (hasTexCoords) {
			uvInds = Arrays.copyOf(allInds[1],
					allInds[1].length);
			uvs = geomUVs[1];
			uvCount = uvs.length / 2;
		} else {
			uvInds = new int[vertInds.length];
			uvs = new float[]{0.0f, 0.0f};
			uvCount = uvs.length / 2;
		}

		ArrayList<Vector2Df> newUvs = new ArrayList<>();

		IntList foundVerts = new IntList();
		IntList foundUVInds = new IntList();

		final int firstEdge = face.getFirstEdgeIndex();
		final int vCount = face.getVertexCount();

		for (int k = 0; k < vCount; k++) {
			Vector2Df tc = texCoords[k];

			int currVert = vertInds[firstEdge + k];

			// A corner repeating an earlier vertex reuses that corner's slot, so the vertex keeps
			// the uv given first.
			if (!foundVerts.contains(currVert)) {
				foundVerts.add(currVert);
				foundUVInds.add(uvCount);

				newUvs.add(tc);

				uvInds[firstEdge + k] = uvCount;
				uvCount++;
			} 
			else {
				uvInds[firstEdge + k] = foundUVInds.get(foundVerts.indexOf(currVert));
			}
		}
		
		float[] allUVs = new float[uvs.length + 2 * newUvs.size()];

		System.arraycopy(uvs, 0, allUVs, 0, uvs.length);
		for (int i = 0; i < newUvs.size(); i++) {
			Vector2Df uv = newUvs.get(i);
			allUVs[uvs.length + i * 2] = uv.c[0];
			allUVs[uvs.length + i * 2 + 1] = uv.c[1];
		}

		TextureInfo texInf = new TextureInfo(uvInds, allUVs);
		// Removes the face's previous slots if no other corner still referenced them.
		texInf.cleanup();

		// One range covering just this face, in the first/last pair format that
		// writeMaterialToGeometryData reads.
		int[] faceIndex = new int[] { face.getIndex(), face.getIndex() };		
		ArrayList<CEGeometry> geoms = new ArrayList<>();
		geoms.add(nextG);		
		
		ArrayList<C3DGeometryData<CEGeometry.Material>> postDatas = new ArrayList<>();
		postDatas.add(UVWriter.setTextureToGeometryData(nextG, newMat, faceIndex, texInf));
		
		SetTextureState setTextureOp = new SetTextureState(geoms, preDatas, postDatas);
		UVWriter.commitSetTexture(OP.COMMIT, model, setTextureOp);
	}

	/**
	 * This method writes the geometry's texture coordinates and material state
	 * into a new data structure.
	 *
	 * @param nextG     the geometry that provides  the vertexdata + new
	 *                  materialindices and geometry faces
	 * @param newMat    the (possibly null) new material
	 * @param faceIndex the face index ranges (first/last pairs) receiving the new material
	 * @param texInf    texture data and indices
	 * @return the new, written data
	 */
	public static C3DGeometryData<CEGeometry.Material> setTextureToGeometryData(
			CEGeometry nextG, CEGeometry.Material newMat, int[] faceIndex,
			TextureInfo texInf) {
		if (nextG == null)
			return null;
		// The result starts from the geometry's current state. The material is written into it
		// before set is called, so ret.getFaces() and ret.getMaterials() below carry the new
		// material ranges.
		C3DGeometryData<CEGeometry.Material> ret = new C3DGeometryData<CEGeometry.Material>(nextG);
		if (newMat != null)
			writeMaterialToGeometryData(nextG, newMat, faceIndex, ret);

		int[][] newIndices = nextG.getIndices();

		// With new uvs, the index and attribute arrays are rebuilt with exactly two entries each:
		// positions from the geometry and uvs from texInf. Further entries the geometry held are
		// not carried over. Without texInf, the geometry's own arrays go in unchanged.
		if (texInf != null) {
			int[] vertInds = newIndices[0];
			newIndices = new int[2][];
			newIndices[0] = vertInds;
			newIndices[1] = texInf.uvInds;
		}

		float[][] newVertAttr = nextG.getVertexAttr();

		if (texInf != null) {
			float oldPos[] = newVertAttr[0];
			newVertAttr = new float[2][];
			newVertAttr[0] = oldPos;
			newVertAttr[1] = texInf.uvs;
		}

		ret.set(newVertAttr, newIndices, ret.getFaces(), ret.getMaterials());
		return ret;
	}

	/**
	 * Writes a new material into the given dataStruct
	 *
	 * @param nextG        provides the faceIndices to specify faces beeing
	 *                     covered with the new material
	 * @param newMat       the new material
	 * @param faceIndRange the already calculated face-ranges
	 * @param dataStruct   the data structure into which the new material data is
	 *                     stored
	 */
	public static void writeMaterialToGeometryData(CEGeometry nextG,
																								 CEGeometry.Material newMat, int[] faceIndRange,
																								 C3DGeometryData<CEGeometry.Material> dataStruct) {
		// compute new materials and materials indices..

		int[] newMatInds = new int[nextG.getFaceCount()];

		// store material index in newMatInds
		int[] matInds = nextG.getFaces()[1];
		// matInds holds the first face index of each material run; this expands it to one material
		// index per face, each run ending where the next begins or at the face count. Example:
		// starts 0, 3 with 5 faces give 0, 0, 0, 1, 1.
		for (int i = 0; i < matInds.length; i++) {
			int ind0 = matInds[i];
			int ind1 = (i < matInds.length - 1) ? (matInds[i + 1])
					: newMatInds.length;
			if (ind1 > newMatInds.length)
				ind1 = newMatInds.length;

			for (int j = ind0; j < ind1; j++) {
				newMatInds[j] = i;
			}
		}

		// The new material gets index matCount, the slot appended at the end of newMats; faces in
		// each first/last range, both ends inclusive, switch to it.
		int matCount = matInds.length;

		// store material index from new material in newMatInds (if a face is in the given range)
		for (int i = 0; i < faceIndRange.length / 2; i++) {
			int ind0 = faceIndRange[2 * i];
			int ind1 = faceIndRange[2 * i + 1];
			for (int k = ind0; k <= ind1; k++)
				newMatInds[k] = matCount;
		}

		Material[] mats = nextG.getMaterials();
		CEGeometry.Material[] newMats = new CEGeometry.Material[mats.length + 1];
		System.arraycopy(mats, 0, newMats, 0, mats.length);

		// add new material..
		newMats[newMats.length - 1] = newMat;

		IntList faceIndRanges = new IntList();
		ArrayList<Material> materials = new ArrayList<>();

		// Run-length encodes newMatInds back into a start index and a material per run. Example:
		// 0, 0, 2, 1, 1 gives starts 0, 2, 3 with old material 0, the new one and old material 1.
		// A material whose faces were all overwritten drops out, and one material may appear in
		// several runs.
		int k = 0;
		while (k < newMatInds.length) {
			faceIndRanges.add(k);
			int currentMatIdx = newMatInds[k];
			materials.add(newMats[currentMatIdx]);

			boolean split = newMatInds[k] == currentMatIdx;
			boolean c1 = k < newMatInds.length;

			// advance to the first face with a different material
			while (split && c1) {
				c1 = k < newMatInds.length - 1;
				k++;
				split = c1 && newMatInds[k] == currentMatIdx;
			}
		}

		dataStruct.setMaterialsAndFaces((int[]) faceIndRanges.toSimpleArray(),
				materials
						.toArray(new CEGeometry.Material[materials.size()]));
	}


	/**
	 * COMMIT passes the state to the operation manager along with the model; DO and REDO set the
	 * after data on the geometries, and UNDO sets the before data.
	 */
	public static void commitSetTexture(OP op, CEModel model, SetTextureState s) {
		switch(op) {
		case COMMIT:
			OperationManager.execute(null, model, new Object[] { s });
			break;
		case DO:
		case REDO:
			s.redo();
			break;
		case UNDO:
			s.undo();
			break;
		}
	}

	/**
	 * Sigals whether submitting autmatic written texture-UVs for the current
	 * selection is possible.
	 *
	 * @return true if exactly one face is selected and its texture path equals the given path
	 */
	public boolean getIsReadyForAutoAssign(String path) {
		if (!autoAssignReady)
			return false;

		// Reading the selection here also replaces the selection fields and selType.
		readSelection();

		if (currentFaceSelection == null
				|| currentFaceSelection.size() != 1
				|| !(currentFaceSelection.get(0).getGeometry().getContainer() instanceof CEGeometry))
			return false;

		Face f = this.currentFaceSelection.get(0);
		CEGeometry geom = ((CEGeometry) f.getGeometry().getContainer());

		// The selected face's current material must already carry exactly the given texture path;
		// any other path, or none, gives false.
		if (!path.equals(
				geom.getMaterial(f.getIndex()).getWSTexturePath())) {
			return false;
		}
		
		return true;
	}
}
