/*
 * Builds a PatchHistoGroupLayer from the input, sized from the shorter image side, and runs each
 * layer's execute, computeGroups and morph in order. execute returns no data: results are read
 * after it through getters that index into the layers list, each array getter giving one entry per
 * layer in layer order. The list is rebuilt on every execute, so getters show only the latest run.
 */
package com.esri.texture.preparation.rectify.image.op.algo;

import com.esri.texture.preparation.rectify.image.op.ImageOp;
import com.esri.texture.preparation.rectify.image.op.stats.PatchHistogram;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.corebounce.video.Frame;

// multi resolution algorithm
public class MRAHistoAlgo extends ImageOp {
	
	/**
	 * An 800 by 600 image with tiling 8 gives a main patch size of 75.
	 */
	protected int initImageTiling = 8; //main tiles along the shorter image side
	protected ArrayList<PatchHistoGroupLayer> layers;

	public MRAHistoAlgo() {
		init();
	}
	
	public MRAHistoAlgo(Frame inFrame) {
		this();
		setInFrame(inFrame);
	}
	
	public MRAHistoAlgo(BufferedImage inImage) {
		this();
		setInImage(inImage);
	}
	
	public MRAHistoAlgo(float[][][] inData) {
		this();
		setInData(inData);
	}
	
	private void init() {
		layers = new ArrayList<>();
	}
	
	protected void addLayer(PatchHistoGroupLayer layer) {
		// iLayer is set before adding, so it equals the layer's position in the list.
		layer.iLayer = layers.size();
		layers.add(layer);
	}
	
	protected void executeLayers() {
		for(int i=0; i<layers.size(); i++) {
			PatchHistoGroupLayer layer = layers.get(i);
			layer.execute();
			// Groups are computed only after the layer has run, and morph works on those groups.
			layer.computeGroups();
			layer.morph();
		}
	}
	
	@Override
	public float[][][] execute() {
		// outData is cleared and never set here, so every path returns null.
		outData = null;
		
		// A frame takes precedence over inData, and a newly set image over data read from an
		// earlier one. inData is turned into an image because the layer is given both the data
		// and the image.
		if(inFrame != null) {
			setInImage(inFrame.toBufferedImage());
		}
		else if(inData != null && inDataReady) {
			inImage = getImage(inData, true);
		}
		if(inImage == null) return null;
		
		// Its result is ignored; width and height are then taken from inImage.
		readInData();
		
		inWidth = inImage.getWidth();
		inHeight = inImage.getHeight();
		
		int mainPatchSize = Math.min(inWidth, inHeight)/initImageTiling;
		
		// Continuing the example, the layer gets 75 / 4 = 18.
		PatchHistoGroupLayer layer = new PatchHistoGroupLayer(inData, mainPatchSize / 4);
		
		layer.setInDataImage(inImage);
		
		layer.setHistoType(1);
		layer.setNeighborRadius(5);
		layer.setSimilarityType(4);
		layer.setSimilarityRefType(1);
		
		// Layers from an earlier call are cleared, so only layers built from the current input
		// are run.
		layers.clear();
		addLayer(layer);
		
		executeLayers();
		
		return null;
	}
	
	public void computeBlocks() {
		// Not part of executeLayers, so blocks exist only after this is called explicitly,
		// following execute.
		for(int i=0; i<layers.size(); i++) {
			layers.get(i).computeBlocks();
		}
	}
	
	public BufferedImage getDebugGroupHistoImage() {
		// Reads the last layer; before any execute the list is empty, index -1 is used and get
		// throws IndexOutOfBoundsException.
		return layers.get(layers.size() - 1).getMaxGroupHistoImage();
	}
	
	public PatchHistogram getPatchHisto(int layerIndex) {
		return layers.get(layerIndex);
	}
	
	public PatchHistogram[] getPatchHistos() {
		PatchHistogram[] patchHistos = new PatchHistogram[layers.size()];
		for(int i=0; i<patchHistos.length; i++) patchHistos[i] = layers.get(i);

		return patchHistos;
	}
	
	public BufferedImage getHistosImage(int layerIndex, int patchOffset, int rowCount, int maxTotalPatches) {
		// layerIndex must be below the number of layers, which is 1 after execute.
		return layers.get(layerIndex).getHistosImage(patchOffset, rowCount, maxTotalPatches);
	}
	
	public BufferedImage[] getHistosImages(int patchOffset, int rowCount, int maxTotalPatches) {
		BufferedImage[] histosImages = new BufferedImage[layers.size()];

		for(int i=0; i<layers.size(); i++)
			histosImages[i] = layers.get(i).getHistosImage(patchOffset, rowCount, maxTotalPatches);
		
		return histosImages;
	}
	
	public BufferedImage getHistosImage(int layerIndex, int nPatches) {
		return layers.get(layerIndex).getHistosImage(nPatches);
	}
	
	public BufferedImage[] getHistosImages(int nPatches) {
		BufferedImage[] histosImages = new BufferedImage[layers.size()];

		for(int i=0; i<layers.size(); i++)
			histosImages[i] = layers.get(i).getHistosImage(nPatches);
		
		return histosImages;
	}

	public BufferedImage[] getMainColorsImages() {
		BufferedImage[] mainColorsImage = new BufferedImage[layers.size()];
		for(int i=0; i<mainColorsImage.length; i++)	
			mainColorsImage[i] = layers.get(i).getMainColorsImage();
		return mainColorsImage;
	}
	
	public BufferedImage[] getGroupsImages(boolean contour) {
		BufferedImage[] groupsImages = new BufferedImage[layers.size()];
		for(int i=0; i<groupsImages.length; i++)
			groupsImages[i] = layers.get(i).getGroupsImage(contour);
		return groupsImages;
	}
	
	public BufferedImage[] getMorphTestImages() {
		BufferedImage[] morphTestImages = new BufferedImage[layers.size()];
		for(int i=0; i<morphTestImages.length; i++)
			morphTestImages[i] = layers.get(i).getMorphTestImage();
		return morphTestImages;
	}
	
	public BufferedImage[] getMorphedGroupsImages() {
		BufferedImage[] morphedGroupsImages = new BufferedImage[layers.size()];
		for(int i=0; i<morphedGroupsImages.length; i++)
			morphedGroupsImages[i] = layers.get(i).getMorphedGroupsImage();
		return morphedGroupsImages;
	}
	
	public BufferedImage[] getGroupBlocksImages() {
		BufferedImage[] groupBlocksImages = new BufferedImage[layers.size()];
		for(int i=0; i<groupBlocksImages.length; i++)
			groupBlocksImages[i] = layers.get(i).getGroupBlocksImage();
		return groupBlocksImages;
	}
	
	public int[] getPatchSizes() {
		int[] patchSizes = new int[layers.size()];
		for(int i=0; i<patchSizes.length; i++) patchSizes[i] = layers.get(i).getPatchSize();

		return patchSizes;
	}
	
}
