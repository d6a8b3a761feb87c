package com.esri.texture.preparation.rectify.image.op;

/**
 * Abstract base class for _Focused_ Operations
 *
 * Analogous to ConvolveOp, FocusOp is a logical operation on a local
 * constellation of pixels.
 * 
 * The focus is a square boolean mask of the given size, with symmetric
 * forms like square, circle, cross, x, cross+x, h-line, v-line and diamond.
 *
 */
public abstract class FocusOp extends ImageOp {
	/**
	 * These values index focChars.
	 */
	public static final int FOC_SQUARE = 0;
	public static final int FOC_CIRCLE = 1;
	public static final int FOC_CROSS = 2;
	public static final int FOC_X = 3;
	public static final int FOC_HYB_CROSS_X = 4;
	public static final int FOC_HLINE = 5;
	public static final int FOC_VLINE = 6;
	public static final int FOC_DIAMOND = 7;
	
	protected static final char[] focChars = 
	{ 's',	//FOC_SQUARE
		'o',	//FOC_CIRCLE
		'+',	//FOC_CROSS
		'x',	//FOC_X  
		'*',	//FOC_HYB_CROSS_X
		'-',	//FOC_HLINE
		'|',	//FOC_VLINE
		'd',	//FOC_DIAMOND
	};
	
	protected boolean[][] focus = null;
	protected int focusType;
	protected int sizeX;
	protected int sizeY;
	protected int origX;
	protected int origY;

	/**
	 * An unknown char keeps the current type. The mask is rebuilt with the current sizeX.
	 */
	public void setFocus(char focusChar) {
		for (int i = 0; i < focChars.length; i++) {
			if (focChars[i] == focusChar)
				focusType = i;
		}
		setupFocus(sizeX, focusType);
	}
	
	protected void setupFocus(int size, int type) {
		// The origin is size/2: size 5 gives 2, the center, while even size 4 also gives 2, right
		// of center.
		sizeY = sizeX = size;
		origX = sizeX / 2;
		origY = sizeY / 2;
		focusType = type;
		focus = new boolean[sizeX][sizeY];
		// For the circle, size 5 gives radius 2.5: it keeps distance 2 and sqrt(5)≈2.24 but drops
		// the corners at sqrt(8)≈2.83.
		double rad2 = size / 2.0;
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				boolean in = false;
				switch (focusType) {
				case FOC_SQUARE:
					in = true;
					break;
				case FOC_CIRCLE:
					int xd = x - origX;
					int yd = y - origY;
					in = Math.sqrt(xd*xd+yd*yd) < rad2;
					break;
				case FOC_CROSS:
					in = (x == origX) || (y == origY);
					break;
				case FOC_X:
					in = (x == y) || (x == (size - y - 1));
					break;
				case FOC_HYB_CROSS_X:
					in = (x == origX) || (y == origY)
							|| (x == y) || (x == (size - y - 1));
					break;
				case FOC_HLINE:
					in = y == origY;
					break;
				case FOC_VLINE:
					in = x == origX;
					break;
				case FOC_DIAMOND:
					in = Math.abs(x - origX) + Math.abs(y - origY) <= origX;
				}
				focus[x][y] = in;
			}
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.esri.texture.preparation.rectify.image.op.ImageOp#execute()
	 */
	@Override
	public float[][][] execute() {
		// Only single-band input is handled; anything else yields null.
		if (!readInData() || inBands > 1) {
			outData = null;
			return null;
		}
		
		newOutData(1, inWidth, inHeight);
		// xb is the first column whose mask would run past the right edge; e.g. width 10, size 3
		// and origin 1 give xb=9, so inner columns 1..8 read 0..9.
		int xb = inWidth - sizeX + origX + 1;
		int yb = inHeight - sizeY + origY + 1;
		for (int b = 0; b < inBands; b++) {
			float[][] outB = outData[b];
			// Border bands are split off so execInnerSample runs only where the whole mask lies
			// inside the image.
			for (int x = 0; x < origX; x++) {
				float[] xB = outB[x];
				for (int y = 0; y < inHeight; y++) {
					xB[y] = execBorderSample(x, y, b);
				}
			}
			for (int x = origX; x < xb; x++) {
				float[] xB = outB[x];
				for (int y = 0; y < origY; y++) {
					xB[y] = execBorderSample(x, y, b);
				}
				for (int y = origY; y < yb; y++) {
					xB[y] = execInnerSample(x, y, b);
				}
				for (int y = yb; y < inHeight; y++) {
					xB[y] = execBorderSample(x, y, b);
				}
			}
			for (int x = xb; x < inWidth; x++) {
				float[] xB = outB[x];
				for (int y = 0; y < inHeight; y++) {
					xB[y] = execBorderSample(x, y, b);
				}
			}
		}
		
		return outData;
	}

	/**
	 * Computes an inner individual sample of outData.
	 * 
	 * Border samples not included
	 * 
	 * @param x, y, b coordinates of inData
	 * @return
	 */
	protected abstract float execInnerSample(int x, int y, int b);

	/**
	 * Computes a border sample of outData
	 * 
	 * 
	 * @param x, y, b x, y, b coordinates of outData sample
	 * @return
	 */
	protected abstract float execBorderSample(int x, int y, int b);
	
	@Override
	public String toString() {
		String result = "FocusOp:\n";
		for (int y = 0; y < sizeY; y++) {
			for (int x = 0; x < sizeX; x++) {
				// The origin prints as '+' whether or not the mask includes it.
				if ((x == origX) && (y == origY)) {
					result += " +";
				} else {
					result += focus[x][y] ? " o" : " .";
				}
			}
			result +="\n";
		}
		return result;
	}
}
