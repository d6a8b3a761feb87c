/*
 * Turns one-band data into a mask: a pixel lying inside any [low, high] pair of thresholds becomes
 * 1, or keeps its value when binaryOut is off, and every other pixel becomes 0. Thresholds are
 * either given directly or derived automatically; in CUT_PEAK mode a 512-bin histogram of the
 * input yields limits around its peak, and the kept ranges are those outside that peak. The
 * histogram from that step is stored for display.
 */
package com.esri.texture.preparation.rectify.image.op;

import com.esri.texture.preparation.rectify.image.op.stats.Histogram;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class Threshold extends ImageOp {
	
	public final static int NONE = 0;
	public final static int CUT_PEAK = 1;
	public final static int CUT_SMALL = 2; //TODO make something here
	public final static int CUT_GREAT = 3; //TODO make something here
	public final static int LEAVE_PEAK = 4;
	public final static int LEAVE_SMALL = 5; //TODO make something here
	public final static int LEAVE_GREAT = 6; //TODO make something here
	
	/**
	 * Read as pairs [low, high]; an odd last value is ignored.
	 */
	protected float[] thresholds = null;
	protected boolean binaryOut = true;

	protected int autoThresType;
	protected float autoThresRatio;
	protected Histogram autoThresHisto = null;
	
	public Threshold(float[] thresholds) {
		autoThresType = NONE;
		this.thresholds = thresholds;
	}
	
	public Threshold(int autoThresType, float autoThresRatio) {
		this.autoThresType = autoThresType;
		this.autoThresRatio = autoThresRatio;
	}
	
	public Threshold(Frame inFrame, float[] thresholds) {
		setInFrame(inFrame);
		autoThresType = NONE;
		this.thresholds = thresholds;
	}
	
	public Threshold(Frame inFrame, int autoThresType, float autoThresRatio) {
		setInFrame(inFrame);
		this.autoThresType = autoThresType;
		this.autoThresRatio = autoThresRatio;
	}
	
	public Threshold(BufferedImage inImage, float[] thresholds) {
		setInImage(inImage);
		autoThresType = NONE;
		this.thresholds = thresholds;
	}
	
	public Threshold(BufferedImage inImage, int autoThresType, float autoThresRatio) {
		setInImage(inImage);
		this.autoThresType = autoThresType;
		this.autoThresRatio = autoThresRatio;
	}
	
	public Threshold(float[][][] inData, float[] thresholds) {
		setInData(inData);
		autoThresType = NONE;
		this.thresholds = thresholds;
	}
	
	public Threshold(float[][][] inData, int autoThresType, float autoThresRatio) {
		setInData(inData);
		this.autoThresType = autoThresType;
		this.autoThresRatio = autoThresRatio;
	}
	
	public void setBinaryOut(boolean binaryOut) {
		this.binaryOut = binaryOut;
	}
	
	protected float[] autoThresholds() {
		// Only CUT_PEAK yields thresholds; every other type gives null, which execute turns into
		// an empty list so that all output is 0.
		switch(autoThresType) {
			case CUT_PEAK:
				return cutPeakThresholds(autoThresRatio);
			case LEAVE_PEAK:
				return null;
			default:
				return null;
		}
	}
	
	protected float[] cutPeakThresholds(float ratio) {
		int histoSize = 512;
		// Built from inData, so it depends on readInData having run; kept in autoThresHisto so
		// getAutoThresholdHistoImage can draw it.
		autoThresHisto = new Histogram(histoSize, inData);
		autoThresHisto.setNormalizeMode(1);
		autoThresHisto.execute();
		
		int maxI = autoThresHisto.getMaxI(0);
		int[] ratioLimits = autoThresHisto.getRatioLimits(0, maxI, ratio);
		
		// The limits are widened by one bin each side and clamped to bins 0 to 511.
		int t0 = ratioLimits[0] - 1;
		if(t0 < 0) t0 = 0;
		int t1 = ratioLimits[1] + 1;
		if(t1 > histoSize - 1) t1 = histoSize - 1;
		
		// Limits [100, 200] become bins 99 and 201, so x0 is about 0.193 and x1 about 0.393,
		// giving {0, 0.193, 0.393, 1}, which keeps both sides of the peak.
		float x0 = (float)t0 / histoSize;
		float x1 = (float)t1 / histoSize;
		
		float[] thresholds;
		// When the cut range starts at 0 only the part above it is kept, and when it is empty the
		// full range 0 to 1 is kept.
		if(x0 <= 0f) {
			thresholds = new float[]{x1, 1.0f};
		}
		else if(x0 >= x1) {
			thresholds = new float[]{0.0f, 1.0f};
		}
		else if(x1 >= 1.0f) {
			thresholds = new float[]{0.0f, x0};
		}
		else {
			thresholds = new float[]{0.0f, x0, x1, 1.0f};
		}
		return thresholds;
	}
	
	public BufferedImage getAutoThresholdHistoImage() {
		return autoThresHisto == null? null : autoThresHisto.getHistoImage(200);
	}
	
	@Override
	public float[][][] execute() {
		if(!readInData()) return null;
		// Multi-band input returns null and produces no output.
		if(inBands > 1) return null;

		float[] thresholds = this.thresholds != null? this.thresholds : autoThresholds();
		if(thresholds == null) thresholds = new float[0];
		
		newOutData(1, inWidth, inHeight);
		float[][] inColumns = inData[0];
		float[][] outColumns = outData[0];
		for(int x=0; x<inWidth; x++) {
			float[] inColumn = inColumns[x];
			float[] outColumn = outColumns[x];
			for(int y=0; y<inHeight; y++) {
				float value = inColumn[y];
				boolean found = false;
				
				for(int i=0; i<thresholds.length/2; i++) {
					// Both bounds are inclusive: with {0, 0.3, 0.6, 1}, 0.3 and 0.7 map to 1 while
					// 0.45 maps to 0.
					if(value >= thresholds[2*i] && value <= thresholds[2*i + 1]) {
						outColumn[y] = binaryOut? 1.0f : value;
						found = true;
						break;
					}
				}
				
				if(!found) outColumn[y] = 0.0f;
			}
		}
		return outData;
	}
	
}
