/*
 * Splits an image into square patches and runs a Hough transform on each, then assembles the
 * per-patch results into one image. The setters write into templateHough, which init also stores
 * in the inherited templateOp field. The two image methods read per-patch Hough ops from the
 * inherited nX-by-nY patchOps grid. setOrigImage must be called before getLinesImage, which crops
 * its patches from origImage.
 */
package com.esri.texture.preparation.rectify.image.op.transform;

import com.esri.texture.preparation.rectify.image.op.PatchImageOp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class PatchHough extends PatchImageOp {
	
	/**
	 * Holds all Hough settings made through this class; the patches' ops come from patchOps, not
	 * from this field.
	 */
	protected Hough templateHough = null;
	protected BufferedImage origImage = null;
	
	public PatchHough(int size) {
		init(size);
	}
	
	public PatchHough(Frame frameIn, int size) {
		this(size);
		setInFrame(frameIn);
	}
	
	public PatchHough(BufferedImage imageIn, int size) {
		this(size);
		setInImage(imageIn);
	}
	
	public PatchHough(float[][][] xyzIn, int size) {
		this(size);
		setInData(xyzIn);
	}
	
	/**
	 * Each constructor goes through here before any input is set, so the template exists when the
	 * setters are used.
	 */
	private void init(int size) {
		patchSize = size;
		templateHough = new Hough();
		templateOp = templateHough;
	}
	
	public void setOrigImage(BufferedImage orig) {
		origImage = orig;
	}
	
	public void setNFirstLines(int nLines) {
		templateHough.nLines = nLines;
	}
	
	public void setMaximaBaseThreshold(int leastMaximumLevel) {
		templateHough.baseThreshold = leastMaximumLevel;
	}
	
	/**
	 * Sets the first-lines detection mode; any mode other than subspaces (1) clears the subspace count.
	 */
	public void setFirstLinesMode(int mode) {
		templateHough.firstLinesMode = mode; 
		if (mode!=1) templateHough.nSubspaces = 0;
	}
	
	/**
	 * This is a shortcut that sets the subspace-related Hough settings;
	 * it also selects subspaces mode of first-lines detection.
	 */
	public void setupSubspaces(int nSubspaces, boolean firstSubspaceSplit, boolean halfSubspaces) {
		// A count below one falls back to mode 0 and leaves the other subspace settings untouched.
		if (nSubspaces<1) {
			setFirstLinesMode(0);
			return;
		}
		setFirstLinesMode(1);
		templateHough.nSubspaces = nSubspaces;
		templateHough.firstSubspaceSplit = firstSubspaceSplit;
		templateHough.halfSubspaces = halfSubspaces;
		templateHough.clearSubmaxima();
	}
	
	/**
	 * Returns Image with a selected Hough's sub-images composed together. 
	 * 
	 * @param which - Hough's sub-image number 	
	 * 
	 * @return Image with all patches' Hough transforms assembled in a row-column grid
	 */
	public BufferedImage getTransformImage(int which) {
		// Each grid cell is 4*patchSize+2 wide and 4*patchSize high; with patchSize 16 and nX 3
		// the image is 3*66 = 198 pixels wide.
		int frameWGap = 4*patchSize + 2;
		int frameHGap = 4*patchSize;
		int imageWidth = nX*frameWGap;
		int imageHeight = nY*frameHGap;
		BufferedImage image = new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		for (int ix=0; ix<nX; ix++) {
			for (int iy=0; iy<nY; iy++) {
				Hough h = (Hough) patchOps[ix][iy];
				BufferedImage cell = h.getTransformImage(which);
				g2.drawImage(cell, ix*frameWGap, iy*frameHGap, null);
			}
		}
		g2.dispose();		
		return image;
	}

	public BufferedImage getLinesImage() { 
		// The image has the full input size, so areas outside the patch grid show only origImage.
		BufferedImage image = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.drawImage(origImage, 0,0, null);
		for (int ix=0; ix<nX; ix++) {
			for (int iy=0; iy<nY; iy++) {
				int x = xIndent + ix*patchSize;
				int y = yIndent + iy*patchSize;
				// The patch is copied into its own image because getSubimage shares pixel data
				// with origImage.
				BufferedImage bi = new BufferedImage(patchSize, patchSize, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2bi = bi.createGraphics();
				g2bi.drawImage(origImage.getSubimage(x,y,patchSize,patchSize), 0,0, null);
				g2bi.dispose();
				Hough h = (Hough) patchOps[ix][iy];
				h.setOrigImage(bi);
				BufferedImage cell = h.getLinesImage();
				g2.drawImage(cell, x, y, null);
			}
		}
		g2.dispose();
		return image;
	}
}
