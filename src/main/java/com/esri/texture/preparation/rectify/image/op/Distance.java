/*
 * Compares two equally shaped images. TYPE_DIFFERENCE keeps every band and stores the signed
 * per-band difference. The other types reduce the absolute band differences of each pixel to a
 * single band, using their minimum, maximum or p-norm. The inherited intervalType selects plain
 * subtraction (0) or circularDifference with period 1 (1).
 */
package com.esri.texture.preparation.rectify.image.op;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

/**
 * Distance class defines various kinds of distance operations on images
 * 
 * - Difference
 * - Min, Max
 * - 1, 2, ... p -norm distances
 *
 */
public class Distance extends BinaryImageOp {
	public static final int TYPE_DIFFERENCE = 0;
	public static final int TYPE_MIN_NORM = 1;
	public static final int TYPE_MAX_NORM = 2;
	public static final int TYPE_N_NORM = 3;
	protected int type = TYPE_DIFFERENCE;
	protected int normOrder = 2;
	
	public Distance(int theType) {
		super();
		type = theType;
	}

	public Distance(int theType, Frame iFrame, Frame iFrame2) {
		super(iFrame, iFrame2);
		type = theType;
	}

	public Distance(int theType, BufferedImage iImage, BufferedImage iImage2) {
		super(iImage, iImage2);
		type = theType;
	}

	public Distance(int theType, float[][][] iData, float[][][] iData2) {
		super(iData, iData2);
		type = theType;
	}

	/**
	 * Only TYPE_N_NORM reads this value. It defaults to 2.
	 */
	public void setNormOrder(int order) {
		normOrder = order;
	}
	
	@Override
	public float[][][] execute() {
		// When reading fails, the method returns outData as readInDatas left it; a shape mismatch
		// has already set it to null.
		if (!readInDatas()) 
			return outData;
		
		if (type == TYPE_DIFFERENCE) {
			newOutData(inBands, inWidth, inHeight);
			for (int b = 0; b < inBands; b++) {
				float[][] bData = inData[b];
				float[][] bData2 = inData2[b];
				float[][] outBData = outData[b];
				for (int x = 0; x < inWidth; x++) {
					float[] bDataX = bData[x];
					float[] bData2X = bData2[x];
					float[] outBDataX = outBData[x];
					for (int y = 0; y < inHeight; y++) {
						// An intervalType other than 0 or 1 leaves the sample as newOutData
						// created it.
						switch (intervalType) {
						case 0:
							outBDataX[y] = bDataX[y] - bData2X[y];
							break;
						case 1:
							outBDataX[y] = circularDifference(bDataX[y], bData2X[y], 1f);
						}
					}
				}
			}
		} else {
			newOutData(1, inWidth, inHeight);
			// One buffer is reused for every pixel, and each pixel overwrites all inBands entries
			// before they are reduced.
			float[] d = new float[inBands];
			for (int x = 0; x < inWidth; x++) {
				for (int y = 0; y < inHeight; y++) {
					//create d array from channel differences
					switch (intervalType) {
						case 0:
							for (int b = 0; b < inBands; b++)
								d[b] = Math.abs(inData[b][x][y] - inData2[b][x][y]);
							break;
						case 1:
							for (int b = 0; b < inBands; b++) {
								d[b] = Math.abs(circularDifference(inData[b][x][y], inData2[b][x][y], 1f));
							}
							break;
					}

					// A type matching none of the cases below stores 0 for every pixel.
					float dist = 0f;
					switch (type) {
					case TYPE_MIN_NORM:
						// Starting from MAX_VALUE lets the first band set the minimum. For
						// d={0.1,0.4,0.2}, MIN gives 0.1 and MAX gives 0.4.
						dist = Float.MAX_VALUE;
						for (int i = 0; i < inBands; i++) {
							dist = Math.min(dist, Math.abs(d[i]));
						}
						break;
					case TYPE_MAX_NORM:
						dist = - Float.MAX_VALUE;
						for (int i = 0; i < inBands; i++) {
							dist = Math.max(dist, Math.abs(d[i]));
						}
						break;
					case TYPE_N_NORM:
						dist = 0f;
						switch (normOrder) {
						// The 1-norm is the plain sum; for d={0.1,0.4,0.2} it is 0.7.
						case 1:
							for (int i = 0; i < inBands; i++) {
								dist += d[i];
							}
							break;
						// For d={0.1,0.4,0.2}, the sum of squares is 0.21, and its root is about
						// 0.458.
						case 2:
							for (int i = 0; i < inBands; i++) {
								float f = d[i];
								dist += f*f;
							}
							dist = (float) Math.sqrt(dist);
							break;
						case 3:
							for (int i = 0; i < inBands; i++) {
								float f = d[i];
								dist += f*f*f;
							}
							// The cube root uses a truncated decimal exponent, so the result is
							// close to, but not exactly, the true cube root.
							dist = (float) Math.pow(dist, 0.333333333);
							break;
						// Any other order raises each difference to normOrder and takes the
						// normOrder-th root of the sum.
						default:
							for (int i = 0; i < inBands; i++) {
								dist += (float) Math.pow(d[i], normOrder);
							}
							dist = (float) Math.pow(dist, 1.0f / normOrder);
						}
						break;
					}
					outData[0][x][y] = dist;
				}
			}
		}
		return outData;
	}

}
