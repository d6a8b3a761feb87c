/*
 * Locates the first non-black pixel nearest each corner of an image and crosses the two diagonals
 * between those pixels to estimate the centre of the warped content. setImage caches the raster,
 * band count and size that every scan reads. procInput, called by execute, fills cornerCoords,
 * which getCornerCoords and getWarpedImageCenter then read, so one of those two must run before
 * getWarpedImageCenter. getNonBlackCorners is a narrower check that only looks at the 2x2 block in
 * each corner.
 */
package com.esri.texture.preparation.rectify.image.op.transform;

import com.esri.texture.preparation.rectify.geom2D.Straight2D;
import com.esri.texture.preparation.rectify.image.op.ImageOp;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import org.corebounce.math.Vector2D;

public class WarpedCorners extends ImageOp {
	
	BufferedImage image;
	Raster imData;
	int nBands;
	
	/**
	 * Stays null until procInput runs; afterwards it holds x,y pairs for upper-left, upper-right,
	 * lower-left and lower-right, with -1 where no pixel was found.
	 */
	int[] cornerCoords = null;
	
	public WarpedCorners(BufferedImage bufferedImage) {
		setImage(bufferedImage);
	}
	
	//---------------------------------------------------------------------
	
	public BufferedImage[] getSources() {
		BufferedImage[] srcs = {image};
		return srcs;
	}
	
	@Override
	public void setSources(BufferedImage[] srcs) {
		setImage(srcs[0]);
	}

	//---------------------------------------------------------------------
	
	public void setImage(BufferedImage inImage) {
		image = inImage;
	
		// A null image returns early and keeps the raster and sizes of the previous image.
		if (image == null) {
			return;
		}
		
		imData = image.getRaster();
		nBands = imData.getNumBands();
		inWidth  = image.getWidth();
		inHeight = image.getHeight();
	}
	
	//---------------------------------------------------------------------
	
	protected int[] getNonBlackCorners() {
		// Pairs here are ordered upper-left, upper-right, lower-right, lower-left, which is not
		// the order procInput uses. Each corner tests only a 2x2 block, and a pixel counts when
		// any band sample is above zero. For example, if (0,0) is black and (0,1) is not, the
		// upper-left pair is (0,1); a fully black block leaves -1.
		int[] corners = new int[2 * 4];
		
		// upper left
		int x = -1;
		int y = -1;
		for (int i = 0; i < 2 && x < 0; i++) {
			for (int j = 0; j < 2; j++) {
				int contains = 0;
				for (int b = 0; b < nBands; b++) {
					contains |= imData.getSample(i, j, b) > 0 ? 1 : 0;
				}

				if (contains != 0) {
					x = i;
					y = j;
					break;
				}
			}
		}
		corners[0] = x;
		corners[1] = y;

		// upper right
		int xE = -1;
		int yE = -1;
		for (int i = inWidth - 1; i >= inWidth - 2 && xE < 0; i--) {
			for (int j = 0; j < 2; j++) {
				int contains = 0;
				for (int b = 0; b < nBands; b++) {
					contains |= imData.getSample(i, j, b) > 0 ? 1 : 0;
				}

				if (contains != 0) {
					xE = i;
					yE = j;
					break;
				}
			}
		}
		corners[2] = xE;
		corners[3] = yE;
		
		// lower right
		int xSE = -1;
		int ySE = -1;
		for (int i = inWidth - 1; i >= inWidth - 2 && xSE < 0; i--) {
			for (int j = inHeight - 1; j >= inHeight - 2 ; j--) {
				int contains = 0;
				for (int b = 0; b < nBands; b++) {
					contains |= imData.getSample(i, j, b) > 0 ? 1 : 0;
				}

				if (contains != 0) {
					xSE = i;
					ySE = j;
					break;
				}
			}
		}
		corners[4] = xSE;
		corners[5] = ySE;

		// lower left
		int xSW = -1;
		int ySW = -1;
		for (int i = 0; i < 2 && xSW < 0; i++) {
			for (int j = inHeight - 1; j >= inHeight - 2 ; j--) {
				int contains = 0;
				for (int b = 0; b < nBands; b++) {
					contains |= imData.getSample(i, j, b) > 0 ? 1 : 0;
				}
				if (contains != 0) {
					xSW = i;
					ySW = j;
					break;
				}
			}
		}
		corners[6] = xSW;
		corners[7] = ySW;

		
		return corners;
	}
	
//----------------------------------------------------------------------
	
@Override
public float[][][] execute() {
	// The scan runs only to fill cornerCoords; nothing is returned.
	procInput();
	
	return null;
}

//----------------------------------------------------------------------

	public BufferedImage procInput() {
	
		BufferedImage output = null;
		
		int xA = -1;
		int yA = -1;
		int xB = -1;
		int yB = -1;
		int xC = -1;
		int yC = -1;
		int xD = -1;
		int yD = -1;

		
		/* Upper left corner  A.
		 * This strategy makes no assumption about the shape or alignment of
		 * the input image, i.e. it does not require that the input image was 
		 * at least partially rectangular.
		 */
		int w = imData.getWidth();
		int h = imData.getHeight();
		
		
		// A
		int contains = 0;
		// Walks anti-diagonals i+j=row outward from the corner, and the col bounds keep i and j
		// inside the raster. For w=3 and h=2 the visits are (0,0), (1,0), (0,1), (2,0), (1,1),
		// (2,1). The first hit has the smallest x+y, with ties going to the smaller y.
		out: for (int row = 0; row < w + h - 1; row++) {	
			for (int col = Math.max(0, row - w + 1); col <= row && col < h; col++) {
				int i = row - col;
				int j = col;

				for (int b = 0; b < nBands; b++) {
					contains |= imData.getSample(i, j, b) > 0 ? 1 : 0;
				}

				if (contains != 0) {
					xA = i;
					yA = j;
					break out;
				}
			}
		}
		
		
		// B
		contains = 0;
		out: for (int row = 0; row < w + h - 1; row++) {
			for (int col = Math.max(0, row - w + 1); col <= row && col < h; col++) {
				// Same walk mirrored in x, starting from the top-right pixel.
				int i = w - 1 - row + col;
				int j = col;

				for (int b = 0; b < nBands; b++) {
					contains |= imData.getSample(i, j, b) > 0 ? 1 : 0;
				}

				if (contains != 0) {
					xB = i;
					yB = j;
					break out;
				}
			}
		}
		
		
		// C
		contains = 0;
		out: for (int row = 0; row < w + h - 1; row++) {
			for (int col = Math.max(0, row - w + 1); col <= row && col < h; col++) {
				int i = row - col;
				// Same walk mirrored in y, starting from the bottom-left pixel.
				int j = h - 1 - col;

				for (int b = 0; b < nBands; b++) {
					contains |= imData.getSample(i, j, b) > 0 ? 1 : 0;
				}

				if (contains != 0) {
					xC = i;
					yC = j;
					break out;
				}
			}
		}
		
		
		// D
	    contains = 0;
		out: for (int row = 0; row < w + h - 1; row++) {
			for (int col = Math.max(0, row - w + 1); col <= row && col < h; col++) {
				// Mirrored in both axes, starting from the bottom-right pixel.
				int i = w - 1 - row + col;
				int j = h - 1 - col;

				for (int b = 0; b < nBands; b++) {
					contains |= imData.getSample(i, j, b) > 0 ? 1 : 0;
				}

				if (contains != 0) {
					xD = i;
					yD = j;
					break out;
				}
			}
		}
		
		cornerCoords = new int[] {xA, yA, xB, yB, xC, yC, xD, yD};
		
		return output;
	}
	
//----------------------------------------------------------------------

	public int[] getCornerCoords() {
		return cornerCoords;
	}

//----------------------------------------------------------------------
	
	public Point getWarpedImageCenter() {
		int[] corners = getCornerCoords();
		
		// The diagonals join upper-left to lower-right and upper-right to lower-left, following
		// the order in which procInput stores the corners.
		Straight2D DiagA = new Straight2D(new Vector2D(corners[0], corners[1]), new Vector2D(corners[6], corners[7]), false);
		Straight2D DiagB = new Straight2D(new Vector2D(corners[2], corners[3]), new Vector2D(corners[4], corners[5]), false);
		
		Vector2D pCut = DiagA.cut(DiagB);
		
		if (pCut == null)
			return null;
		
		// The casts truncate toward zero, so the point rounds down for positive coordinates.
		int x = (int) pCut.c[0];
		int y = (int) pCut.c[1];

		return new Point(x, y);
	}

//----------------------------------------------------------------------
}
