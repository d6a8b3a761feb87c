/*
 * Stand-in for the host's com.procedural.cemodel.CEGeometry: a shape of the model, a polygon mesh
 * held in the arrays that IC3DGeometryContainer describes, with one material per material run.
 */
package com.procedural.cemodel;

import org.corebounce.lib3d2.buffers.C3DBufferGeometry;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.lib3d2.buffers.C3DMaterialUtilities;
import org.corebounce.lib3d2.buffers.IC3DGeometryContainer;
import org.eclipse.core.resources.IProject;

import com.esri.prt.clients.ce.IDerivable;
import com.procedural.cityengine.version.CEFolder;

public class CEGeometry implements IC3DGeometryContainer, IDerivable {

	/** A material; its texture path is a workspace path or one relative to the current project. */
	public static class Material {
		private final String texturePath;

		public Material(String texturePath) {
			this.texturePath = texturePath;
		}

		/** The workspace path of the texture, such as /demo/assets/a.png; null without texture. */
		public String getWSTexturePath() {
			IProject project = CEFolder.getCurrentProject();
			if (texturePath == null || texturePath.startsWith("/") || project == null)
				return texturePath;
			return project.getFullPath().append(texturePath).toString();
		}
	}

	private final String name;
	private float[][] vertexAttr;
	private int[][] indices;
	private int[][] faces;
	private Material[] materials;
	private final C3DBufferGeometry buffer = new C3DBufferGeometry(this);

	/**
	 * A shape without texture coordinates and with one untextured material: positions as xyz
	 * triples, the vertex of each face corner, the first corner of each face and the hole table.
	 */
	public CEGeometry(String name, float[] positions, int[] cornerVertices, int[] firstCorners, int[] holeTable) {
		this.name = name;
		vertexAttr = new float[][] { positions };
		indices = new int[][] { cornerVertices };
		faces = new int[][] { firstCorners, { 0 }, holeTable };
		materials = new Material[] { new Material(null) };
	}

	public String getName() {
		return name;
	}

	public int getFaceCount() {
		return faces[0].length;
	}

	public C3DBufferGeometry.Face getFace(int index) {
		return buffer.getFace(index);
	}

	public C3DBufferGeometry.Edge getEdge(int face, int corner) {
		return buffer.getFace(face).getEdge(corner);
	}

	/** The material of the face; null when the face lies before the first material run. */
	public Material getMaterial(int face) {
		int index = C3DMaterialUtilities.getMaterialIndex(faces[1], face);
		return index < 0 ? null : materials[index];
	}

	/** Takes over the state of the data; the arrays in it are shared from now on. */
	public void set(C3DGeometryData<Material> data) {
		vertexAttr = data.getVertexAttr().clone();
		indices = data.getIndices().clone();
		faces = data.getFaces().clone();
		materials = data.getMaterials();
	}

	@Override
	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	@Override
	public int[][] getIndices() {
		return indices;
	}

	@Override
	public int[][] getFaces() {
		return faces;
	}

	@Override
	public Material[] getMaterials() {
		return materials;
	}

	/** A shape is its own geometry container. */
	@Override
	public IC3DGeometryContainer getGeometryContainer() {
		return this;
	}

	@Override
	public String toString() {
		return name;
	}
}
