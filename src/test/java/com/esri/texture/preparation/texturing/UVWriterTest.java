/*
 * Checks UVWriter on small shapes from TestHost. Before each test a fresh workspace, box, model
 * and writer are built. A test then sets fields of writer.attrs or the model's selection, calls
 * assign(true) and reads back a face's per-corner texture coordinates through TestHost.uvs.
 * Settings on writer.attrs persist across assign calls within a test, so some tests stack them
 * step by step. The static helpers groupCoplanarFaces and writeMaterialToGeometryData are called
 * directly.
 */
package com.esri.texture.preparation.texturing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Set;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.esri.texture.preparation.TestHost;
import com.esri.texture.preparation.texturing.TexturingAttributes.TextureCoordiantesMappingGroup.Mode;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;

class UVWriterTest {
	CEGeometry box;
	CEModel model;
	UVWriter writer;

	@BeforeEach
	void setUp() throws Exception {
		// Rebuilt before every test, so attribute and selection changes made in one test are not
		// carried to the next through these fields.
		TestHost.workspace();
		box = TestHost.box();
		model = TestHost.model(box);
		writer = new UVWriter(model, TestHost.image("/demo/assets/brick.png"), null);
	}

	/**
	 * Lengths are compared first so a missing corner fails before indexing; then each corner is
	 * compared within 1e-5, and a failure names the corner's index.
	 */
	static void assertUvs(float[][] expected, float[][] actual) {
		assertEquals(expected.length, actual.length);
		for (int i = 0; i < expected.length; i++)
			assertArrayEquals(expected[i], actual[i], 1e-5f, "corner " + i);
	}

	/**
	 * Starting from the extreme floats, the loop leaves the smallest and largest u; for
	 * {{0,0},{2,0},{2,1}} it returns {0, 2}.
	 */
	static float[] uRange(float[][] uvs) {
		float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
		for (float[] uv : uvs) {
			min = Math.min(min, uv[0]);
			max = Math.max(max, uv[0]);
		}
		return new float[] { min, max };
	}

	@Test
	void coplanarFacesGroupTogetherAndOthersApart() {
		// the box's front wall and a face in its plane beside it, a little behind
		float[] v = { 0, 0, 0, 6, 0, 0, 6, 3, 0, 0, 3, 0, 7, 0, -1, 9, 0, -1, 9, 3, -1, 7, 3, -1, 0, 0, -6, 0, 3, -6 };
		// There are ten vertices. Face 0 uses vertices 0-3 in z = 0, face 1 uses vertices 4-7 in z
		// = -1, and face 2 uses vertices 3, 9, 8 and 0 in x = 0; their first corners are 0, 4 and
		// 8.
		CEGeometry shape = new CEGeometry("s", v, new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 3, 9, 8, 0 }, new int[] { 0, 4, 8 },
				new int[] { -1 });
		ArrayList<ArrayList<C3DBufferGeometry.Face>> groups = UVWriter.groupCoplanarFaces(Set.of(shape),
				TexturingAttributes.GeneralGroup.Mode.FACADES);
		// Faces 0 and 1 both wind with their normal along +z and lie one unit apart, and FACADES
		// mode puts them in the first group; face 2, at right angles, is alone in the second.
		assertEquals(2, groups.size());
		assertEquals(2, groups.get(0).size());
		assertEquals(2, groups.get(1).get(0).getIndex());
		// Grouping from face 2 finds no other face in its plane.
		assertEquals(1, UVWriter.groupCoplanarFaces(shape, shape.getFace(2)).size());
	}

	@Test
	void aNewMaterialTakesTheRangesOfItsFacesAndKeepsTheOthersRuns() {
		C3DGeometryData<CEGeometry.Material> data = new C3DGeometryData<>(box);
		CEGeometry.Material brick = new CEGeometry.Material("assets/brick.png");
		// faces 1 and 3 get the new material; faces 0, 2 and 4 keep the old one
		UVWriter.writeMaterialToGeometryData(box, brick, new int[] { 1, 1, 3, 3 }, data);
		// The new and old materials alternate, so a material run starts at each of the five faces.
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4 }, data.getFaces()[1]);
		assertEquals(brick, data.getMaterials()[1]);
		// Faces 0 and 2 share the same old material object.
		assertEquals(data.getMaterials()[0], data.getMaterials()[2]);
		// The relative "assets/brick.png" resolves against the current project into this workspace
		// path.
		assertEquals("/demo/assets/brick.png", data.getMaterials()[3].getWSTexturePath());
	}

	@Test
	void dimensionTilesTheWallByTheTextureSizeAndSnapsToWholeTiles() {
		writer.attrs.texCoordMapGroup.mode = Mode.Dimension;
		writer.attrs.texCoordMapGroup.dimWidth = 3;
		writer.assign(true);
		// u spans the wall's width divided by dimWidth: 2 for a dimWidth of 3, so the wall is 6
		// wide.
		assertArrayEquals(new float[] { 0, 2 }, uRange(TestHost.uvs(box, 0)), 1e-5f);

		writer.attrs.texCoordMapGroup.dimWidth = 2.5f;
		writer.assign(true);
		// 6 / 2.5 = 2.4 tiles, ending on a partial tile.
		assertArrayEquals(new float[] { 0, 2.4f }, uRange(TestHost.uvs(box, 0)), 1e-5f);
		writer.attrs.texCoordMapGroup.dimWidthSnaps = true;
		writer.assign(true);
		// With snapping on, 2.4 becomes the whole number 2.
		assertArrayEquals(new float[] { 0, 2 }, uRange(TestHost.uvs(box, 0)), 1e-5f);
	}

	@Test
	void flippingAndRotatingTurnTheImageOnTheWall() {
		writer.attrs.imgTransfGroup.flipHor = true;
		writer.assign(true);
		// u runs backwards along the wall, which a repeating texture shows mirrored
		assertUvs(new float[][] { { 0, 0 }, { -1, 0 }, { -1, 1 }, { 0, 1 } }, TestHost.uvs(box, 0));
		writer.attrs.imgTransfGroup.flipHor = false;
		writer.attrs.imgTransfGroup.setRotation(TexturingAttributes.ImageTransformationGroup.Rotation.ROT_90);
		writer.assign(true);
		float[][] uvs = TestHost.uvs(box, 0);
		// a quarter turn: the wall's bottom edge runs along v
		assertEquals(uvs[0][0], uvs[1][0], 1e-5f);
		assertEquals(1, Math.abs(uvs[1][1] - uvs[0][1]), 1e-5f);
	}

	@Test
	void keepingTheMappingSetsTheMaterialButNotTheUvs() {
		writer.assign(true);
		float[][] before = TestHost.uvs(box, 0);
		writer.attrs.texCoordMapGroup.mode = Mode.Leave;
		writer.attrs.generalGroup.file = "/demo/assets/other.png";
		writer.assign(true);
		assertUvs(before, TestHost.uvs(box, 0));
		// Leave still puts the new texture file on the material.
		assertEquals("/demo/assets/other.png", box.getMaterial(0).getWSTexturePath());
	}

	@Test
	void holeFacesTakeTheUvsOfTheirOuterFace() {
		CEGeometry wall = TestHost.wallWithWindow();
		// Only the outer face is selected, yet the hole's face 1 is written too.
		model.getSelectionProvider().setSelection(new StructuredSelection(wall.getFace(0)));
		writer.assign(true);
		assertUvs(new float[][] { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } }, TestHost.uvs(wall, 0));
		// The hole takes the outer face's mapping: u runs from 0.25 to 0.75 and v from one third
		// to two thirds, with the corners wound opposite to the outer face.
		assertUvs(new float[][] { { 0.25f, 1 / 3f }, { 0.25f, 2 / 3f }, { 0.75f, 2 / 3f }, { 0.75f, 1 / 3f } }, TestHost.uvs(wall, 1));
	}

	@Test
	void keepingTheMappingOnAFaceWithAHoleKeepsItsUvsAndTheHoles() {
		CEGeometry wall = TestHost.wallWithWindow();
		model.getSelectionProvider().setSelection(new StructuredSelection(wall.getFace(0)));
		writer.assign(true);
		float[][] face = TestHost.uvs(wall, 0), hole = TestHost.uvs(wall, 1);
		writer.attrs.texCoordMapGroup.mode = Mode.Leave;
		writer.attrs.generalGroup.file = "/demo/assets/other.png";
		writer.assign(true);
		// the faces branch, then the whole shape
		model.getSelectionProvider().setSelection(new StructuredSelection(wall));
		writer.assign(true);
		assertUvs(face, TestHost.uvs(wall, 0));
		assertUvs(hole, TestHost.uvs(wall, 1));
		assertEquals("/demo/assets/other.png", wall.getMaterial(0).getWSTexturePath());
	}

	@Test
	void nothingSelectedChangesNothing() {
		model.getSelectionProvider().setSelection(StructuredSelection.EMPTY);
		writer.assign(true);
		// The box still holds only the one index array its constructor set, so assign wrote
		// nothing to it.
		assertEquals(1, box.getIndices().length);
	}
}
