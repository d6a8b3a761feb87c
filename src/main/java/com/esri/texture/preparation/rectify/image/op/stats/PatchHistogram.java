/*
 * Splits an image's bands into a grid of square patches, each analysed by its own Histogram copied
 * from one template histogram, and reads per-patch histograms, peaks and colour summaries back
 * out. Setters forward to the template, which is also installed as the superclass's templateOp.
 * createMRLayerStack builds a multi-resolution stack: level 0 is computed from pixels, and each
 * coarser level is made by deriveDoubleSizePatches, which sums 2x2 blocks of value charts instead
 * of re-reading pixels. Every grid in the stack is then smoothed and has its peaks computed, so
 * smooth and computePeeks must run before the peak getters or getPatchInfoAt are used. The image
 * methods tile per-patch diagrams or lay out a side-by-side comparison of two patches.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

import com.esri.texture.preparation.rectify.image.op.PatchImageOp;
import com.esri.texture.preparation.rectify.image.op.PatchableImageOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IntList;
import org.corebounce.util.NumberUtilities;
import org.corebounce.video.Frame;

public class PatchHistogram extends PatchImageOp {
	
	private static final boolean DBG = false;
	
	/**
	 * Holds the histogram settings for the whole grid; it is the same object as templateOp, and
	 * deriveDoubleSizePatches copies it for every new patch.
	 */
	protected Histogram templateHisto;

	/**
	 * Kept equal to the template's type by setHistoType; getPatchInfoAt labels bands R,G,B when it
	 * is 0 and H,S,B otherwise.
	 */
	protected int histoType;
	/**
	 * Set to true once smooth or computePeeks has run over every patch, and never reset to false.
	 */
	protected boolean smoothed = false;
	protected boolean computedPeeks = false;
	
	/**
	 * Set to 1 by createMRLayerStack on the grids whose patches begin one previous-level patch
	 * further along that axis than grid 00.
	 */
	protected int xPatchOffset = 0;
	protected int yPatchOffset = 0;

	/**
	 * Caps how many peaks per band getPatchInfoAt lists.
	 */
	public static int DEFAULT_N_INFO_PORTIONS = 4;

	public PatchHistogram(int patchSize) {
		init(patchSize);
	}
	
	public PatchHistogram(Frame frame, int patchSize) {
		this(patchSize);
		setInFrame(frame);
	}

	public PatchHistogram(BufferedImage inImage, int patchSize) {
		this(patchSize);
		setInImage(inImage);
	}
	
	public PatchHistogram(float[][][] inData, int patchSize) {
		this(patchSize);
		setInData(inData);
	}
	
	/**
	 * Reads histoType from the fresh template so that the field and the template agree from the
	 * start.
	 */
	private void init(int patchSize) {
		this.patchSize = patchSize;
		templateHisto = new Histogram();
		templateOp = templateHisto;
		histoType = templateHisto.histoType;
	}
	
	public void setHistoType(int histoType) {
		templateHisto.setHistoType(histoType);
		this.histoType = histoType;
	}
	
	public int getHistoType() {
		return histoType;
	}
	
	public void setIgnoreBlack(boolean ignoreBlack) {
		templateHisto.setIgnoreBlack(ignoreBlack);
	}
	
	public void setNCharts(int nCharts) {
		templateHisto.setNCharts(nCharts);
	}

	public int getNCharts() {
		return templateHisto.getNCharts();
	}
	
	/**
	 * Indexed as patchOps[xp][yp], i.e. patch column first; the cast fails if the slot holds
	 * anything but a Histogram.
	 */
	public Histogram getHistogram(int xp, int yp) {
		return (Histogram) patchOps[xp][yp];
	}
	
	@Override
	public float[][][] execute() {
		// Marking executed before running lets a later setNSmoothes push its value into the patch
		// histograms.
		executed = true;
		return super.execute();
	}
	
	/**
	 * Returns the patch histogram's own valCharts array, so writing to it changes that patch's
	 * data.
	 */
	public float[][] getValCharts(int xp, int yp) {
		return ((Histogram) patchOps[xp][yp]).valCharts;
	}
	
	public int getXPatchOffset() {
		return xPatchOffset;
	}
	
	public int getYPatchOffset() {
		return yPatchOffset;
	}
	
	public static PatchHistogram[][] createMRLayerStack(float[][][] inData, int level0PatchSize, int minPatchSize) {
		
		// The first array index of a band is treated as x throughout (deriveDoubleSizePatches
		// reads patchData[inX][inY]), so h here counts positions along the patch x axis.
		int h = inData[0].length;
		int w = inData[0][0].length;
		
		// Whole level-0 patches per axis, rounded down to even; e.g. h=1000 and patch size 64 give
		// 1000/64=15, so rNX=14 and xIndent=(1000-896)/2=52, centring the grid.
		int rNX = h / level0PatchSize / 2 * 2;
		int rNY = w / level0PatchSize / 2 * 2;
		int xIndent = (h - rNX * level0PatchSize) / 2;
		int yIndent = (w - rNY * level0PatchSize) / 2;
		
		PatchHistogram stPatchOp = new PatchHistogram(inData, level0PatchSize);
		stPatchOp.setupPatches(xIndent, yIndent);
		// HSB histograms
		stPatchOp.setHistoType(1);
		stPatchOp.execute();
		
		// Number of halvings from level0PatchSize down to minPatchSize, truncated; e.g. 64/8 gives
		// 3 coarser levels, while 64/10 gives 2.
		int N_LEVELS = (int) ( Math.log( ((double) level0PatchSize / minPatchSize) ) / Math.log(2) );
		
		int ax = rNX;
		int ay = rNY;
		PatchHistogram prevLayerPatchOp = stPatchOp;
		// Level 0 fills only slot 0, so the other three slots stay null there. Each higher level
		// that is built holds four grids, shifted by zero or one patch in each axis.
		PatchHistogram[][] layersPatchOps = new PatchHistogram[N_LEVELS+1][4];
		layersPatchOps[0][0] = stPatchOp;
		
		int nBuiltLevels = 0;
		// Stops early when the previous grid has fewer than two patches on an axis, since a 2x2
		// block could not be formed.
		for (int l=0; l<N_LEVELS && ax>=2 && ay>=2; l++) {
			int t;
			// Whether half of the patch count is odd; grid 00 then starts at patch 1 so its blocks
			// sit centred: ax=14 gives t=7, grid 00 covers patches 1..12 with one left over at
			// each end, while ax=12 gives t=6 and grid 00 covers 0..11.
			boolean oddNX = (t=ax / 2) / 2 * 2 != t;
			boolean oddNY = (t=ay / 2) / 2 * 2 != t;
			PatchHistogram levelPatchOp00 = prevLayerPatchOp.deriveDoubleSizePatches(oddNX, oddNY);
			PatchHistogram levelPatchOp10 = prevLayerPatchOp.deriveDoubleSizePatches(!oddNX, oddNY);
			PatchHistogram levelPatchOp01 = prevLayerPatchOp.deriveDoubleSizePatches(oddNX, !oddNY);
			PatchHistogram levelPatchOp11 = prevLayerPatchOp.deriveDoubleSizePatches(!oddNX, !oddNY);
			levelPatchOp10.xPatchOffset = 1;
			levelPatchOp01.yPatchOffset = 1;
			levelPatchOp11.xPatchOffset = 1;
			levelPatchOp11.yPatchOffset = 1;
			layersPatchOps[l+1][0] = levelPatchOp00;
			layersPatchOps[l+1][1] = levelPatchOp10;
			layersPatchOps[l+1][2] = levelPatchOp01;
			layersPatchOps[l+1][3] = levelPatchOp11;
			
			// Only the centred grid 00 feeds the next level, and its patch counts bound the next
			// loop test.
			prevLayerPatchOp = levelPatchOp00;
			ax = levelPatchOp00.nX;
			ay = levelPatchOp00.nY;
			nBuiltLevels = l + 1;
		}
		// Levels not built because the grid ran out of patches are cut off.
		layersPatchOps = Arrays.copyOf(layersPatchOps, nBuiltLevels + 1);
		
		// Level 0 leaves slots 1 to 3 empty, hence the null check; smoothing count is set before
		// smooth, and smoothing comes before peak detection.
		for (int l=0; l<layersPatchOps.length; l++) {
			PatchHistogram[] layerPatchOps = layersPatchOps[l];
			for (int i=0; i<layerPatchOps.length; i++) {
				PatchHistogram patchOp = layerPatchOps[i];
				if (patchOp != null) {
					patchOp.setNSmoothes(3);
					patchOp.smooth();
					patchOp.computePeeks();
				}
			}
		}
		
		return layersPatchOps;
	}
	
	public PatchHistogram deriveDoubleSizePatches() {
		return deriveDoubleSizePatches(false, false);
	}
	
	/**
	 * Builds a grid with twice the patch size by adding up the value charts of each 2x2 block of
	 * this grid's patches, starting at patch 1 on an axis whose flag is true; a trailing patch
	 * that cannot complete a block is dropped, e.g. nX=7 from index 0 gives 3 patches over 0..5.
	 */
	public PatchHistogram deriveDoubleSizePatches(boolean atOddX, boolean atOddY) {
		
		PatchHistogram pStatsOp = this;
		
		int newPatchSize =  patchSize * 2;
		
		int xIndex = (atOddX) ? 1 : 0;
		int yIndex = (atOddY) ? 1 : 0;
		int newNX = (nX - xIndex) / 2;
		int newNY = (nY - yIndex) / 2;
		
		// Chart count and length come from the first patch used, so every patch must share that
		// chart shape and nX must exceed xIndex.
		float[][] valCharts = pStatsOp.getValCharts(xIndex, yIndex);
		int nCharts = valCharts.length;
		int n = valCharts[0].length;
		
		PatchHistogram dpStatsOp = new PatchHistogram(newPatchSize);
		dpStatsOp.templateHisto = (Histogram) pStatsOp.templateHisto.copy();
		dpStatsOp.templateOp = dpStatsOp.templateHisto;
		dpStatsOp.histoType = pStatsOp.histoType;
		// Flagged as executed because the histograms are filled from summed charts here, not by
		// running on pixels; this also lets setNSmoothes reach the patches.
		dpStatsOp.executed = true;
		// The band arrays are shared with this grid, not copied.
		dpStatsOp.inData = pStatsOp.inData;
		dpStatsOp.inBands = pStatsOp.inBands;
		dpStatsOp.inWidth = pStatsOp.inWidth;
		dpStatsOp.inHeight = pStatsOp.inHeight;
		
		dpStatsOp.nX = newNX;
		dpStatsOp.nY = newNY;
		dpStatsOp.xIndent = pStatsOp.xIndent;
		// Starting at the odd patch moves the pixel origin by one patch of the old size.
		if (atOddX) dpStatsOp.xIndent += pStatsOp.patchSize;
		dpStatsOp.yIndent = pStatsOp.yIndent;
		if (atOddY) dpStatsOp.yIndent += pStatsOp.patchSize;
		
		dpStatsOp.nPatchPixels = newPatchSize * newPatchSize;
		
		dpStatsOp.patchOps = new PatchableImageOp[newNX][newNY];
		
		for (int x=0; x<newNX; x++) {
			for (int y=0; y<newNY; y++) {
				float[][] newValCharts = new float[nCharts][n];
				for (int i=0; i<nCharts; i++) Arrays.fill(newValCharts[i], 0);
				// Adds child patches (xIndex+2x+i, yIndex+2y+j); e.g. x=1 with xIndex=1 sums
				// columns 3 and 4.
				for (int i=0; i<2; i++) {
					for (int j=0; j<2; j++) {
						float[][] subValCharts = pStatsOp.getValCharts(xIndex+(2*x)+i, yIndex+(2*y)+j);
						for (int c=0; c<nCharts; c++) {
							float[] valChart = subValCharts[c];
							float[] newValChart = newValCharts[c];
							for (int k=0; k<n; k++) newValChart[k] += valChart[k];
						}
					}
				}
				
				Histogram histogram = (Histogram) pStatsOp.templateHisto.copy();
				histogram.setValCharts(newValCharts);
				histogram.xp = x;
				histogram.yp = y;
				// Total is the full area of the doubled patch, four times the old patch area.
				histogram.totalPixels = newPatchSize*newPatchSize;
				
				dpStatsOp.patchOps[x][y] = histogram;
			}
		}
		
		// Copies each new patch's pixels out of the full bands into fresh arrays so the patch
		// histogram carries its own input, which getComparisonInfoImage later draws and feeds to
		// Histogram3D.
		for (int px=0; px<dpStatsOp.nX; px++) {
			int inX = dpStatsOp.xIndent + px * newPatchSize;
			for (int py=0; py<dpStatsOp.nY; py++){
				int inY = dpStatsOp.yIndent + py * newPatchSize;
				float[][][] inData = new float[dpStatsOp.inBands][][];
				for (int b=0; b<dpStatsOp.inBands; b++){
					float[][] patchData = pStatsOp.inData[b];
					float[][] psd = inData[b] = new float[newPatchSize][newPatchSize];
					for (int x=0; x<newPatchSize; x++) {
						float[] pdx = patchData[inX+x];
						float[] psdx = psd[x];
						for (int y=0; y<newPatchSize; y++) psdx[y] = pdx[inY+y];
					}
				}
				Histogram histogram = dpStatsOp.getHistogram(px, py);
				histogram.setInData(inData);
			}
		}
		
		return dpStatsOp;
	}
	
	public void setSmoothSize(int smoothSize) {
		templateHisto.setSmoothSize(smoothSize);
	}
	
	/**
	 * Before execute only the template changes; afterwards each existing patch histogram is
	 * updated too.
	 */
	public void setNSmoothes(int nSmoothes) {
		templateHisto.setNSmoothes(nSmoothes);
		if (executed) {
			for (int x=0; x<nX; x++) {
				for (int y=0; y<nY; y++) {
					Histogram histogram = (Histogram) patchOps[x][y];
					histogram.setNSmoothes(nSmoothes);
				}
			}
		}
	}
	
	/**
	 * Walks the full nX by nY grid, so patchOps must already be filled by execute or
	 * deriveDoubleSizePatches.
	 */
	public void smooth() {
		for (int x=0; x<nX; x++) {
			for (int y=0; y<nY; y++) {
				Histogram histogram = (Histogram) patchOps[x][y];
				histogram.smooth();
			}
		}
		smoothed = true;
	}
	
	public boolean isSmoothed() {
		return smoothed;
	}
	
	public void computePeeks() {
		for (int x=0; x<nX; x++) {
			for (int y=0; y<nY; y++) {
				Histogram histogram = (Histogram) patchOps[x][y];
				histogram.computePeeks();
			}
		}
		computedPeeks = true;
	}
	
	public boolean arePeeksComputed() {
		return computedPeeks;
	}
	
	/**
	 * Peak sums, positions and separators are only filled once computePeeks has run on the
	 * patches.
	 */
	public FloatList[] getPeekSums(int xPatch, int yPatch) {
		return ((Histogram) patchOps[xPatch][yPatch]).peekSum;
	}
	
	public IntList[] getPeekPositions(int xPatch, int yPatch) {
		return ((Histogram) patchOps[xPatch][yPatch]).peekPos;
	}
	
	public IntList[] getSeparatorPositions(int xPatch, int yPatch) {
		return ((Histogram) patchOps[xPatch][yPatch]).sepPos;
	}
	
	public ColorInfo getColorInfo(int xPatch, int yPatch) {
		return ((Histogram) patchOps[xPatch][yPatch]).retrieveColorInfo();
	}
	
	public float getSimilarity(int patchX1, int patchY1, int patchX2, int patchY2, int minPartPixels) {
		return getSimilarity(getColorInfo(patchX1, patchY1), getColorInfo(patchX2, patchY2), minPartPixels);
	}
	
	public static float getSimilarity(ColorInfo cInfo1, ColorInfo cInfo2, int minPartPixels) {
		return cInfo1.getSimilarity(cInfo2, minPartPixels);
	}
	
	public BufferedImage getHistosImage(int xPatch, int yPatch, int h) {
		return ((Histogram) patchOps[xPatch][yPatch]).getHistoImage(h);
	}
	
	/**
	 * Tile size comes from patch (0,0), so all patches are assumed to draw at that size; tiles are
	 * separated by 1-pixel gaps showing the fill colour, e.g. nX=3 with 100-pixel tiles gives
	 * 3*101-1=302.
	 */
	public BufferedImage getHistosImage(int h) {
		Histogram histogram00 = (Histogram) patchOps[0][0];
		int singleHistoImageW = histogram00.smoothHistoSize + 2*histogram00.diagramInset;
		int singleHistoImageH = inBands * (h + 2*histogram00.diagramInset);
		int imgW = nX * (singleHistoImageW + 1) - 1;
		int imgH = nY * (singleHistoImageH + 1) - 1;
		BufferedImage image = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(200, 200, 127));
		graphics.fillRect(0, 0, imgW, imgH);
		for (int xPatch=0; xPatch<nX; xPatch++) {
			for (int yPatch=0; yPatch<nY; yPatch++) {
				BufferedImage histoImage = ((Histogram) patchOps[xPatch][yPatch]).getHistoImage(h);
				graphics.drawImage(histoImage, xPatch*(singleHistoImageW+1), yPatch*(singleHistoImageH+1), null);
			}
		}
		graphics.dispose();
		return image;
	}
	
	public BufferedImage getHistosImage(int h, int histoH) {
		Histogram histogram00 = (Histogram) patchOps[0][0];
		int singleHistoImageW = histogram00.smoothHistoSize + 2*histogram00.diagramInset;
		// Unlike the variant above, the canvas is not filled first, so the 1-pixel gaps keep the
		// black that a new TYPE_INT_RGB image starts with.
		int singleHistoImageH = histoH + 2*histogram00.diagramInset;
		int imgW = nX * (singleHistoImageW + 1) - 1;
		int imgH = nY * (singleHistoImageH + 1) - 1;
		BufferedImage image = new BufferedImage(imgW, imgH, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		for (int xPatch=0; xPatch<nX; xPatch++) {
			for (int yPatch=0; yPatch<nY; yPatch++) {
				BufferedImage histoImage = ((Histogram) patchOps[xPatch][yPatch]).getHistoImage(h, histoH);
				graphics.drawImage(histoImage, xPatch*(singleHistoImageW+1), yPatch*(singleHistoImageH+1), null);
			}
		}
		graphics.dispose();
		return image;
	}
	
	public BufferedImage getMainColorsImage() {
		// Each patch draws its main-colour block at its own pixel position; the indent margins and
		// any area outside the grid stay black.
		BufferedImage image = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		for (int xPatch=0; xPatch<nX; xPatch++) {
			for (int yPatch=0; yPatch<nY; yPatch++) {
				BufferedImage mcImage = ((Histogram) patchOps[xPatch][yPatch]).getMainColorsImage(patchSize, xPatch+", "+yPatch);
				graphics.drawImage(mcImage, xPatch*patchSize+xIndent, yPatch*patchSize+yIndent, null);
			}
		}
		graphics.dispose();
		return image;
	}
	
	
	@Override
	public String getPatchInfoAt(int inX, int inY) {
		// Integer division truncates toward zero, so a pixel just inside the indent (e.g.
		// inX=xIndent-1 with patchSize 64) still yields patch 0; the inX >= xIndent test rejects
		// it.
		int xPatch = (inX-xIndent) / patchSize;
		int yPatch = (inY-yIndent) / patchSize;
		if (inX >= xIndent && inY >= yIndent && xPatch >= 0 && xPatch < nX && yPatch >= 0 && yPatch < nY) {
			Histogram histogram = (Histogram) patchOps[xPatch][yPatch];
			int histoType = histogram.getHistoType();
			FloatList[] peekSums = histogram.getPeekSums();
			IntList[] peekPositions = histogram.getPeekPositions();
			String[] bandInfos = new String[3];
			// Three bands are assumed; each peak becomes a portion equal to its summed count
			// divided by the patch's pixel count.
			for (int b=0; b<3; b++) {
				int nPeeks = peekSums[b].size();
				ColorInfo.BandPortion[] portions = new ColorInfo.BandPortion[nPeeks];
				for (int i=0; i<nPeeks; i++) {
					portions[i] = new ColorInfo.BandPortion(peekPositions[b].get(i), peekSums[b].get(i) / nPatchPixels);
				}
				Arrays.sort(portions);
				bandInfos[b] = "";
				// largest portions first
				for (int i=0; i<nPeeks && i<DEFAULT_N_INFO_PORTIONS; i++) {
					ColorInfo.BandPortion portion = portions[nPeeks-1-i];
					// Each entry shows the portion to three decimals followed by the peak's band
					// value in brackets.
					bandInfos[b] += "   " + String.format("%5.3f", NumberUtilities.valueOf(portion.portion));
					bandInfos[b] += "[ " + String.format("%3d", Integer.valueOf(portion.value)) + " ]";
				}
			}
			String[] bandNames = histoType == 0 ? new String[] {"R", "G", "B"} : new String[] {"H", "S", "B"};
			String info = "( " + xPatch + ", " + yPatch + " )\n";
			for (int b=0; b<3; b++) {
				info += bandNames[b] + " - " + bandInfos[b] + "\n";
			}
			return info;
		}
		else return "";
	}
	
	@Override
	public BufferedImage getComparisonInfoImage(int xPatch1, int yPatch1, int xPatch2, int yPatch2) {
		return getComparisonInfoImage((Histogram) getOpAt(xPatch1, yPatch1), (Histogram) getOpAt(xPatch2, yPatch2));
	}
	
	protected BufferedImage getComparisonInfoImage(Histogram histogram1, Histogram histogram2) {
		// Returns null when either patch has no histogram.
		if (histogram1 != null && histogram2 != null) {
			
			int mainColorImgSize = 100;
			
			BufferedImage pImage1 = getImage(histogram1.getInData(), false);
			BufferedImage histoImage1 = histogram1.getHistoImage(200);
			BufferedImage mainColorsImg1 = histogram1.getMainColorsImage(mainColorImgSize);
			ColorInfo colorInfo1 = histogram1.retrieveColorInfo();
			
			BufferedImage pImage2 = getImage(histogram2.getInData(), false);
			BufferedImage histoImage2 = histogram2.getHistoImage(200);
			ColorInfo colorInfo2 = histogram2.retrieveColorInfo();
			
			Histogram3D patchHisto3D1  = new Histogram3D(histogram1.getInData());
			patchHisto3D1.execute();
			ArrayList histoImages1 = patchHisto3D1.getHistoImages(0);
			int h3DImgSize = ((BufferedImage) histoImages1.get(0)).getWidth();
			// 3D histogram images are stacked down columns up to 600 pixels tall; e.g. 100-pixel
			// images give 6 per column, so 14 images need (14-1)/6+1=3 columns.
			int h3DImgsPerRow = 600/h3DImgSize;
			int nRowsH3DImages = (histoImages1.size()-1)/h3DImgsPerRow + 1;
			
			Histogram3D patchHisto3D2  = new Histogram3D(histogram2.getInData());
			patchHisto3D2.execute();
			BufferedImage hsbColorPortImg2 = patchHisto3D2.getColorPortionsImage(mainColorImgSize, mainColorImgSize, true);
			ArrayList histoImages2 = patchHisto3D2.getHistoImages(0);
			int h3DImgSize2 = ((BufferedImage) histoImages2.get(0)).getWidth();
			int h3DImgsPerRow2 = 600/h3DImgSize2;
			int nRowsH3DImages2 = (histoImages2.size()-1)/h3DImgsPerRow2 + 1;
			
			float similarity = colorInfo1.getSimilarity(colorInfo2, 4);
			
			ColorInfo.HSBSimilarityInfo hsbSimInf = colorInfo1.getHSBSimilarityInfo();
			
			int indentX = 5;
			int indentY1 = indentX + 20;
			int indentY2 = indentY1 + mainColorImgSize + indentX;
			int histoImageW = 300;
			
			//h3DImg
			int canvasX0 = indentX;
			// Canvas columns from left to right: histogram 1, its 3D images, the 300-pixel-wide
			// middle column of patch and colour images, the 3D images of patch 2, then histogram
			// 2.
			int canvasX1 = canvasX0 + histoImage1.getWidth() + indentX;
			int canvasX2 = canvasX1 + nRowsH3DImages * (h3DImgSize + indentX);
			int canvasX3 = canvasX2 + histoImageW + indentX;
			int canvasX4 = canvasX3 + nRowsH3DImages2 * (h3DImgSize2 + indentX);
			int canvasX5 = canvasX4 + histoImage1.getWidth() + indentX;
			
			int cW = canvasX5;
			// Canvas height is taken from the first histogram image only.
			int cH = indentY1 + histoImage1.getHeight() + indentX;
			BufferedImage image = new BufferedImage(cW, cH, BufferedImage.TYPE_INT_RGB);
			
			Graphics2D graphics = image.createGraphics();
			
			graphics.drawString("( " + histogram1.xp + ", " + histogram1.yp + " )", canvasX0, indentY1-indentX);
			graphics.drawString("( " + histogram2.xp + ", " + histogram2.yp + " )", canvasX4, indentY1-indentX);
			graphics.drawImage(histoImage1, canvasX0, indentY1, null);
			
			//h3DImg
			for (int i=0; i<histoImages1.size(); i++) {
				// Despite its name, row is the column index here, and the remainder gives the
				// vertical slot within that column.
				int row = i / h3DImgsPerRow;
				Image h3DImg = (Image) histoImages1.get(i);
				graphics.drawImage(h3DImg, canvasX1 + row * (h3DImgSize+indentX), indentY1 + (i - row*h3DImgsPerRow) * (h3DImgSize+indentX), null);
			}
			// Both patch images are scaled to 100x100, patch 1 at the left edge of the middle
			// column and patch 2 at its right edge.
			graphics.drawImage(pImage1, canvasX2, indentY1, mainColorImgSize, mainColorImgSize, null);
			graphics.drawImage(pImage2, canvasX2+histoImageW-mainColorImgSize, indentY1, mainColorImgSize, mainColorImgSize, null);
			graphics.drawImage(mainColorsImg1, canvasX2, indentY2, null);
			graphics.drawImage(hsbColorPortImg2, canvasX2+histoImageW-mainColorImgSize, indentY2, null);
			
			//h3DImg
			for (int i=0; i<histoImages2.size(); i++) {
				int row = i / h3DImgsPerRow2;
				Image h3DImg = (Image) histoImages2.get(i);
				graphics.drawImage(h3DImg, canvasX3 + row * (h3DImgSize2+indentX), indentY1 + (i - row*h3DImgsPerRow2) * (h3DImgSize2+indentX), null);
			}
			graphics.drawImage(histoImage2, canvasX4, indentY1, null);
			
			// Lines within one group of values are 15 pixels apart, and groups are separated by 20
			// pixels.
			int labelIndent = 15;
			int h = 20;
			
			// Labels start below the two 100-pixel image rows of the middle column, e.g. 130 +
			// 2*105 + 15 = 355 with the values set above.
			int labelY = indentY2 + 2*(indentX + mainColorImgSize) + labelIndent;
			graphics.setColor(new Color(150, 150, 120));
			
			graphics.drawString("satMean1: " + hsbSimInf.satMean1, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("satMean2: " + hsbSimInf.satMean2, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("meanSatMean: " + hsbSimInf.meanSatMean, canvasX2, labelY);
			labelY += h;
			
			graphics.drawString("satDist: " + hsbSimInf.satDist, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("satCorr: " + hsbSimInf.satCorr, canvasX2, labelY);
			labelY += h;
			
			graphics.drawString("hueTolD: " + hsbSimInf.hueTolD, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("hueTol: " + hsbSimInf.hueTol, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("hueCorr1: " + hsbSimInf.hueCorr1, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("hueCorr2: " + hsbSimInf.hueCorr2, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("hueCorrMean: " + hsbSimInf.hueCorrMean, canvasX2, labelY);
			labelY += h;
			
			graphics.drawString("briMean1: " + hsbSimInf.briMean1, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("briMean2: " + hsbSimInf.briMean2, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("briDist: " + hsbSimInf.briDist, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("briCorr: " + hsbSimInf.briCorr, canvasX2, labelY);
			labelY += h;
			
			graphics.drawString("hueSatCorr: " + hsbSimInf.hueSatCorr, canvasX2, labelY);
			labelY += labelIndent;
			graphics.drawString("hueSatBriCorr: " + hsbSimInf.hueSatBriCorr, canvasX2, labelY);
			labelY += h;
			
			graphics.drawString("similarity: " + similarity, canvasX2, labelY);
			
			return image;
		}
		else return null;
	}
	
}
