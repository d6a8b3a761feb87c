/*
 * Checks the script entry point that textures shapes. Given settings of the texturing-attributes
 * type, every shape passed in gets the project image with stretched coordinates. Given anything
 * else, here a bare path string, the shape is left as it was. Each test first builds a fresh
 * temporary workspace and model through TestHost.
 */
package com.esri.texture.preparation;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.corebounce.script.ScriptTypesRegistry;
import org.eclipse.jface.viewers.StructuredSelection;
import org.junit.jupiter.api.Test;

import com.esri.texture.preparation.texturing.TexturingAttributesScript;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cityengine.version.CEFolder;

class ScriptInterfaceTextureTest {

	@Test
	void everyShapeGivenGetsTheTextureStretched() throws Exception {
		TestHost.workspace();
		TestHost.image("/demo/assets/brick.png");
		CEGeometry box = TestHost.box(), wall = TestHost.wallWithWindow();
		// The selection that TestHost.model sets is cleared, so only the array handed to the tool
		// can decide which shapes are textured.
		TestHost.model(box, wall).getSelectionProvider().setSelection(StructuredSelection.EMPTY);
		// Ties the script registry to the "demo" project that workspace() made current; the
		// relative texture path set below belongs to that project.
		ScriptTypesRegistry.setCurrentProject(CEFolder.getCurrentProject());
		TexturingAttributesScript settings = new TexturingAttributesScript();
		// as a script sets it: a path in the script's project
		settings.getFieldInfo("texture file").trySet("assets/brick.png");

		ScriptInterfaceTexture.textureShapeTool(new Object[] { box, wall }, settings);

		for (CEGeometry shape : new CEGeometry[] { box, wall }) {
			// The script gave the project-relative "assets/brick.png", but the material stores the
			// workspace-absolute path.
			assertEquals("/demo/assets/brick.png", shape.getMaterial(0).getWSTexturePath());
			float[][] uvs = TestHost.uvs(shape, 0);
			// Face 0 of the box runs (0,0,0), (6,0,0), (6,3,0), (0,3,0), and of the wall (0,0),
			// (4,0), (4,3), (0,3). When corner 0 gets (0,0) and corner 2 gets (1,1), the image
			// spans the whole face.
			assertArrayEquals(new float[] { 0, 0 }, uvs[0], 1e-5f);
			assertArrayEquals(new float[] { 1, 1 }, uvs[2], 1e-5f);
		}
	}

	@Test
	void settingsOfAnotherTypeChangeNothing() throws Exception {
		TestHost.workspace();
		CEGeometry box = TestHost.box();
		TestHost.model(box);
		ScriptInterfaceTexture.textureShapeTool(box, "assets/brick.png");
		// A single index array means the shape still has only vertex indices and no
		// texture-coordinate indices.
		assertEquals(1, box.getIndices().length);
		assertEquals(null, box.getMaterial(0).getWSTexturePath());
	}
}
