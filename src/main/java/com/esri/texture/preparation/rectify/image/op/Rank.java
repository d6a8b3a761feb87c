/*
 * Runs a rank filter over a window around each pixel: values under a boolean focus mask are
 * collected, sorted, and the median, smallest or greatest is chosen. Each constructor stores the
 * input and builds the mask, either through the superclass from size and focusType or as a circle
 * from a radius, then counts mask cells to size the shared samples buffer and fix iRank. execute
 * runs exec nRepetitions times, feeding each result back in as input. exec sends pixels whose
 * window fits fully inside to execInnerSample and clipped edge pixels to execBorderSample.
 */
package com.esri.texture.preparation.rectify.image.op;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.corebounce.video.Frame;

public class Rank extends FocusOp {
	
	public final static int MEDIAN = 0;
	public final static int SMALLEST = 1;
	public final static int GREATEST = 2;
	
	protected int rankingType;
	protected double truncRate = 0.2;
	
	protected int size;
	
	/**
	 * nSamples counts true mask cells, samples is one scratch buffer of that length reused for
	 * every pixel, and iRank is the sorted index returned for inner pixels.
	 */
	protected int nSamples;
	protected float[] samples;
	protected int iRank;

	protected int nRepetitions = 1;

	public Rank(int rankingType, int size, int focusType) {
		this.rankingType = rankingType;
		this.size = size;
		this.focusType = focusType;
		
		setupFocus();
	}
	
	public Rank(int rankingType, double radius) {
		this.rankingType = rankingType;
		// Radius 2.5 gives size 6 and radius 2 gives size 5; focusType 1 marks the circular mask
		// built by setupFocus(radius).
		this.size = (int)(2.0*radius + 1.0);
		this.focusType = 1;
		
		setupFocus(radius);
	}
	
	public Rank(Frame inFrame, int rankingType, int size, int focusType) {
		setInFrame(inFrame);
		this.rankingType = rankingType;
		this.size = size;
		this.focusType = focusType;
		
		setupFocus();
	}
	
	public Rank(Frame inFrame, int rankingType, double radius) {
		setInFrame(inFrame);
		this.rankingType = rankingType;
		this.size = (int)(2.0*radius + 1.0);
		this.focusType = 1;
		
		setupFocus(radius);
	}
	
	public Rank(BufferedImage inImage, int rankingType, int size, int focusType) {
		setInImage(inImage);
		this.rankingType = rankingType;
		this.size = size;
		this.focusType = focusType;
		
		setupFocus();
	}
	
	public Rank(BufferedImage inImage, int rankingType, double radius) {
		setInImage(inImage);
		this.rankingType = rankingType;
		this.size = (int)(2.0*radius + 1.0);
		this.focusType = 1;
		
		setupFocus(radius);
	}
	
	public Rank(float[][][] inData, int rankingType, int size, int focusType) {
		setInData(inData);
		this.rankingType = rankingType;
		this.size = size;
		this.focusType = focusType;
		
		setupFocus();
	}
	
	public Rank(float[][][] inData, int rankingType, float radius) {
		setInData(inData);
		this.rankingType = rankingType;
		this.size = (int)(2.0f*radius + 1.0f);
		this.focusType = 1;
		
		setupFocus(radius);
	}
	
	protected void setupFocus(double radius) {
		focus = new boolean[size][size];
		
		nSamples = 0;
		for(int y=0; y<size; y++) {
			for(int x=0; x<size; x++) {
				boolean inside = false;
				switch(focusType) {
					case 1:
						int dx = x - origX;
						int dy = y - origY;
						// A cell counts only when its distance from (origX, origY) is strictly
						// below radius, so cells lying exactly on the radius are left out.
						inside = Math.sqrt(dx*dx + dy*dy) < radius;
						break;
				}
				focus[x][y] = inside;
				if(inside) nSamples++;
			}
		}
		samples = new float[nSamples];
		
		switch(rankingType) {
			case MEDIAN:
				// Nine samples give index 4, the true median; eight samples also give 4, the upper
				// of the two middle values.
				iRank = nSamples / 2;
				break;
			case SMALLEST:
				iRank = 0;
				break;
			case GREATEST:
				iRank = nSamples - 1;
				break;
			default:
				iRank = nSamples / 2;
		}
	}
	
	protected void setupFocus() {
		// The superclass builds focus first, so the count below and the samples buffer match that
		// mask.
		super.setupFocus(size, focusType);
		
		nSamples = 0;
		for(int y=0; y<size; y++)
			for(int x=0; x<size; x++)
				if(focus[x][y]) nSamples++;
		samples = new float[nSamples];
		
		switch(rankingType) {
			case MEDIAN:
				iRank = nSamples / 2;
				break;
			case SMALLEST:
				iRank = 0;
				break;
			case GREATEST:
				iRank = nSamples - 1;
				break;
			default:
				iRank = nSamples / 2;
		}
	}
	
	public void setNumRepetitions(int nRepetitions) {
		this.nRepetitions = nRepetitions;
	}
	
	public void setTruncationRate(double truncRate) {
		this.truncRate = truncRate;
	}
	
	@Override
	public float[][][] execute() {
		if(readInData()) {
			
			// Each pass but the last becomes the next input, so n repetitions apply the filter n
			// times; zero or a negative count still runs once.
			for(int i=0; i<nRepetitions - 1; i++) {
				setInData(exec());
			}
			exec();
			
			// Output is marked normalized only when it exists and the input was normalized.
			outDataNormalized = (outData != null && inDataNormalized);
			return outData;
		}
		else return null;
	}
	
	protected float[][][] exec() {
		if(focus == null) {
			clearOutData();
			return null;
		}
		
		newOutData(inBands, inWidth, inHeight);
		
		// xEnd is the first column whose window would pass the right edge: width 10, sizeX 5 and
		// origX 2 give 8, and x = 7 covers columns 5 to 9.
		int xEnd = inWidth - sizeX + origX + 1;
		int yEnd = inHeight - sizeY + origY + 1;
		for(int band=0; band<inBands; band++) {
			float[][] outColumns = outData[band];
			
			// Columns left of origX or from xEnd on, and rows above origY or from yEnd on, have
			// clipped windows and take the border path.
			for(int x=0; x<origX; x++) {
				float[] outColumn = outColumns[x];
				for(int y=0; y<inHeight; y++)
					outColumn[y] = execBorderSample(x, y, band);
			}
			for(int x=origX; x<xEnd; x++) {
				float[] outColumn = outColumns[x];
				
				for(int y=0; y<origY; y++)
					outColumn[y] = execBorderSample(x, y, band);
				
				for(int y=origY; y<yEnd; y++)
					outColumn[y] = execInnerSample(x, y, band);
				
				for(int y=yEnd; y<inHeight; y++)
					outColumn[y] = execBorderSample(x, y, band);
			}
			for(int x=xEnd; x<inWidth; x++) {
				float[] outColumn = outColumns[x];
				for(int y=0; y<inHeight; y++)
					outColumn[y] = execBorderSample(x, y, band);
			}
		}
		return outData;
	}
	
	@Override
	protected float execInnerSample(int x, int y, int band) {
		int x0 = x - origX;
		int y0 = y - origY;

		int k = 0;
		float[][] inColumns = inData[band];
		// The window lies fully inside, so exactly nSamples values are written and the whole
		// buffer can be sorted.
		for(int xi=0; xi<sizeX; xi++) {
			boolean[] focusColumn = focus[xi];
			float[] inColumn = inColumns[x0 + xi];
			for(int yi=0; yi<sizeY; yi++) {
				if(focusColumn[yi])
					samples[k++] = inColumn[y0 + yi];
			}
		}
		Arrays.sort(samples);
		
		return samples[iRank];
	}

	@Override
	protected float execBorderSample(int x, int y, int band) {
		int x0 = x - origX;
		int y0 = y - origY;
		
		// Offsets are clipped to the image: x0 = -2 gives xi0 = 2, skipping the two mask columns
		// left of the edge.
		int xi0 = 0;
		if(x0 < 0) xi0 = -x0;
		
		int xi1 = sizeX;
		if(x0 + sizeX > inWidth) xi1 = inWidth - x0;

		int yi0 = 0;
		if(y0 < 0) yi0 = -y0;
		
		int yi1 = sizeY;
		if(y0 + sizeY > inHeight) yi1 = inHeight - y0;
		
		boolean[][] focus = this.focus;
		float[] samples = this.samples;
		int count = 0;
		float[][] inColumns = inData[band];
		for(int xi=xi0; xi<xi1; xi++) {
			boolean[] focusColumn = focus[xi];
			float[] inColumn = inColumns[x0 + xi];
			for(int yi=yi0; yi<yi1; yi++) {
				if(focusColumn[yi]) samples[count++] = inColumn[y0 + yi];
			}
		}
		
		// Only the first count entries are sorted, so values left past count by earlier pixels are
		// ignored.
		Arrays.sort(samples, 0, count);
		
		// The index is recomputed from count because a clipped window holds fewer samples than
		// nSamples; five samples give median index 2.
		switch(rankingType) {
			case MEDIAN:
				return samples[count / 2];
			case SMALLEST:
				return samples[0];
			case GREATEST:
				return samples[count - 1];
		}
		
		return -1f;
	}
	
}
