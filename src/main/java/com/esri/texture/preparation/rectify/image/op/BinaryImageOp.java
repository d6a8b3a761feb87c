/*
 * Adds a second input to ImageOp so that subclasses can combine two images sample by sample. Each
 * input can be given as a Frame, a BufferedImage, or a float[bands][width][height] array. Setting
 * a frame or an image only clears the ready flag. Setting array data records its dimensions and
 * marks it ready at once. In execute, subclasses call readInDatas, which converts both inputs and
 * requires them to match in band count, width and height.
 */
package com.esri.texture.preparation.rectify.image.op;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public abstract class BinaryImageOp extends ImageOp {
	/* second input data members for binary operations */
	protected Frame inFrame2 = null;
	protected BufferedImage inImage2 = null;
	protected int inBands2 = 0;
	protected int inWidth2 = 0;
	protected int inHeight2 = 0;
	protected float[][][] inData2 = null;
	protected boolean inData2Normalized = true;
	protected boolean inData2Ready = false;
	
	protected BinaryImageOp() {
		super();
	}

	public BinaryImageOp(Frame iFrame, Frame iFrame2) {
		super();
		setInFrame(iFrame);
		setInFrame2(iFrame2);
	}
	
	public BinaryImageOp(BufferedImage iImage, BufferedImage iImage2) {
		super();
		setInImage(iImage);
		setInImage2(iImage2);
	}

	public BinaryImageOp(float[][][] iData, float[][][] iData2) {
		super();
		setInData(iData);
		setInData2(iData2);
	}

	public void setInFrames(Frame iFrame, Frame iFrame2) {
		setInFrame(iFrame);
		setInFrame2(iFrame2);
	}
	
	public void setInImages(BufferedImage iImage, BufferedImage iImage2) {
		setInImage(iImage);
		setInImage2(iImage2);
	}

	public void setInDatas(float[][][] iData, float[][][] iData2) {
		setInData(iData);
		setInData2(iData2);
	}
	
	@Override
	public void setSources(Frame[] theFrame) {
		// A null array is ignored. Otherwise the array needs at least two entries, and only
		// indices 0 and 1 are used.
		if (theFrame == null) return;
		
		setInFrame(theFrame[0]);
		setInFrame2(theFrame[1]);
	}
	
	@Override
	public void setSources(BufferedImage[] theImage) {
		if (theImage == null) return;
		
		setInImage(theImage[0]);
		setInImage2(theImage[1]);
	}
	
	@Override
	public void setSources(float[][][][] theData) {
		if (theData == null) return;
		
		setInData(theData[0]);
		setInData2(theData[1]);
	}

	public void setInFrame2(Frame iFrame2) {
		this.inFrame2 = iFrame2;
		// Clearing the flag makes readInData2 convert the stored frame or image again on the next
		// read. An earlier frame is not cleared, and readInData2 prefers the frame over the image.
		inData2Ready = false;
	}
	
	public void setInImage2(BufferedImage iImage2) {
		this.inImage2 = iImage2;
		inData2Ready = false;
	}
	
	public void setInData2(float[][][] iData2) {
		this.inData2 = iData2;
		// With null data, the earlier dimensions and ready flag are left as they were.
		if (inData2 == null) return;
		
		inBands2 = iData2.length;
		// The dimensions come from band 0 and column 0, so the array must be non-empty in its
		// first two levels.
		inWidth2 = iData2[0].length;
		inHeight2 = iData2[0][0].length;
		inData2Ready = true;
	}

	protected boolean readInDatas() {
		// Both inputs are read before the check, so the second is converted even if the first is
		// missing.
		readInData();
		readInData2();
		if (!(inDataReady && inData2Ready) || !checkInDataCoherence()) {
			return false;
		}
		return true;
	}

	protected boolean readInData2() {
		if (inData2Ready) return true;
		if (inFrame2 != null) {
			setInData2(readFrame(inFrame2));
			inData2Ready = true;
			return true;
		}
		if (inImage2 != null) {
			setInData2(readImage(inImage2));
			inData2Ready = true;
			return true;
		}
		inData2Ready = false;
		return false;		
	}
	
	/*
	 * Check input data for coherence.
	 */
	protected boolean checkInDataCoherence() {
		// Only the shapes are compared; the normalization flags are not. On a mismatch the output
		// is dropped, so execute in a subclass returns null.
		boolean isCoherent 
			= ((inBands == inBands2) && (inWidth == inWidth2) && (inHeight == inHeight2));
		if (!isCoherent) {
			outDataNormalized = false;
			outData = null;
		}
		return isCoherent;
	}

	/**
	 * Perform operation on input data(s).
	 */
	@Override
	public abstract float[][][] execute();
	
	/**
	 * Returns true if input data2 is normalized
	 * @return boolean value indicating whether inData2 is normalized
	 */
	public boolean isInData2Normalized() {
		return inData2Normalized;
	}

	public void normalizeInData2() {
		if (inData2 == null) {
			inData2Normalized = false;
			return;
		}
		// Single-band data goes through gray normalization, and anything else through colour
		// normalization.
		if (inBands2 == 1) {
			normalizeGrayData(inData2, null);
		} else {
			normalizeColorData(inData2, null, true);
		}
		inData2Normalized = true;
	}
}
