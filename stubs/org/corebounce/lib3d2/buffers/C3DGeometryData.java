/*
 * Stand-in for the host's org.corebounce.lib3d2.buffers.C3DGeometryData: a copy of the state of a
 * mesh, as a geometry container. The arrays of arrays are its own; the arrays in them are shared
 * with the source until deepCopyArrays.
 */
package org.corebounce.lib3d2.buffers;

public class C3DGeometryData<M> implements IC3DGeometryContainer {
	private float[][] vertexAttr;
	private int[][] indices;
	private int[][] faces;
	private M[] materials;

	@SuppressWarnings("unchecked")
	public C3DGeometryData(IC3DGeometryContainer source) {
		set(source.getVertexAttr(), source.getIndices(), source.getFaces(), (M[]) source.getMaterials());
	}

	/** Copies every array, so that nothing is shared with the source any more. */
	public void deepCopyArrays() {
		for (int i = 0; i < vertexAttr.length; i++)
			vertexAttr[i] = vertexAttr[i].clone();
		for (int i = 0; i < indices.length; i++)
			indices[i] = indices[i].clone();
		for (int i = 0; i < faces.length; i++)
			faces[i] = faces[i].clone();
		materials = materials.clone();
	}

	public void set(float[][] vertexAttr, int[][] indices, int[][] faces, M[] materials) {
		this.vertexAttr = vertexAttr.clone();
		this.indices = indices.clone();
		this.faces = faces.clone();
		this.materials = materials;
	}

	/** Sets the first face of each material run and the run's materials. */
	public void setMaterialsAndFaces(int[] materialRuns, M[] materials) {
		faces[1] = materialRuns;
		this.materials = materials;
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
	public M[] getMaterials() {
		return materials;
	}
}
