/*
 * Converts a three-band colour image, indexed [band][x][y], into hue, saturation or brightness
 * planes, or into an HSB or pure-hue RGB image. execute reads the input, allocates one or three
 * output bands by type, then runs the matching static HSB method on each pixel. Those methods read
 * HSB's shared static brightness type, so results depend on its value at the time execute runs.
 */
package com.esri.texture.preparation.rectify.image.op.color;

import com.esri.texture.preparation.rectify.image.op.ImageOp;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class HSBConvert extends ImageOp {
	
	public static final int RGB_TO_HUE = 0;
	public static final int RGB_TO_SAT = 1;
	public static final int RGB_TO_BRI = 2;
	public static final int RGB_TO_HSB = 3;
	public static final int RGB_TO_HUE_RGB = 4;
	
	protected int type;

	public HSBConvert(int type) {
		this.type = type;
    }

	public HSBConvert(Frame f, int type) {
		this(type);
		setInFrame(f);
	}

	public HSBConvert(BufferedImage bufImg, int type) {
		this(type);
		setInImage(bufImg);
	}

	public HSBConvert(float[][][] inData, int type) {
		this(type);
		setInData(inData);
	}

	@Override
	public float[][][] execute() {
		// When no input can be read, outData is also set to null, so a result from an earlier run
		// is not returned.
		if (!readInData()) {
			outData = null;
			return outData;
		}
		// single-band outputs for hue, saturation and brightness, three bands otherwise
		if (type < RGB_TO_HSB) {
			newOutData(1, inWidth, inHeight);
		} else {
			newOutData(3, inWidth, inHeight);
		}
		switch (type) {
		case RGB_TO_HUE: {
			float[][] band = outData[0];
			for (int x = 0; x < inWidth; x++) {
				final float[] line = band[x];
				for (int y = 0; y < inHeight; y++)
					line[y] = HSB.toHue(
					        inData[0][ x ][ y ],
					        inData[1][ x ][ y ],
					        inData[2][ x ][ y ]);
			}
		} break;
		case RGB_TO_SAT: {
			float[][] band = outData[0];
			for (int x = 0; x < inWidth; x++) {
				final float[] line = band[x];
				for (int y = 0; y < inHeight; y++)
					line[y] = HSB.toSat( 
					        inData[0][ x ][ y ],
					        inData[1][ x ][ y ],
					        inData[2][ x ][ y ]);
			}
		} break;
		case RGB_TO_BRI: {
			float[][] band = outData[0];
			for (int x = 0; x < inWidth; x++) {
				final float[] line = band[x];
				for (int y = 0; y < inHeight; y++)
					line[y] = HSB.toBri(
					        inData[0][ x ][ y ],
					        inData[1][ x ][ y ],
					        inData[2][ x ][ y ]);
			}
		} break;
		// Bands come out as hue, saturation and brightness, each in 0-1, taken straight from the
		// float overload with no 0-255 scaling.
		case RGB_TO_HSB: {
			for (int x = 0; x < inWidth; x++) {
				for (int y = 0; y < inHeight; y++) {
					float[] hsb = HSB.toHSB(
							        inData[ 0 ][ x ][ y ],
							        inData[ 1 ][ x ][ y ],
							        inData[ 2 ][ x ][ y ]);
					for(int b=0; b<3; b++) {
						outData[b][x][y] = hsb[b];
					}
				}
			}
		} break;
		// Each pixel becomes its hue at full saturation and brightness; in max mode (0.5, 0.25,
		// 0.25) has hue 0 and maps to (1, 0, 0).
		case RGB_TO_HUE_RGB: {
			for (int x = 0; x < inWidth; x++) {
				for (int y = 0; y < inHeight; y++) {
					float[] hsb = HSB.toHueRGB(
							        inData[ 0 ][ x ][ y ],
							        inData[ 1 ][ x ][ y ],
							        inData[ 2 ][ x ][ y ]);
					for(int b=0; b<3; b++) {
						outData[b][x][y] = hsb[b];
					}
				}
			}
		} break;
		}
		return outData;
	}
}
