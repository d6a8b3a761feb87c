/*
 * Builds a three-dimensional histogram of three-channel pixel data and splits it into dominant
 * colors. execute bins each pixel into a padded cube. If computeOnExec is set,
 * computeColorPortions then box-smooths the cube, scales its core maximum to one and climbs from
 * every cell, so each nonzero cell is labelled with the local peak it ascends to. Each peak
 * becomes a ColorPortion weighted by the smoothed mass of its cells, normalized to a total of one.
 * The chart, chartColorIndex, colorSet and indexSortedColorSet fields are shared state read by the
 * query, image and print methods, so those need computeColorPortions to have run first. synthezise
 * works the other way, rebuilding a smoothed, sum-normalized chart from a ColorSet at a new
 * resolution.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

import com.esri.texture.preparation.rectify.image.op.PatchableImageOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorPortion;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;

import org.corebounce.util.NumberUtilities;
import org.corebounce.video.Frame;

public class Histogram3D extends PatchableImageOp {
	
	private static final boolean DBG = false;
	
	public static final int DEF_CHART_SIZE = 32;
	
	
	/**
	 * Bins per channel in the core region. chartMaxIndex is derived from it only by its field
	 * initializer, so code that changes chartSize must also update chartMaxIndex, as synthezise
	 * does.
	 */
	protected int chartSize = DEF_CHART_SIZE;
	/**
	 * Cell weights indexed [first channel][second][third], with smoothIndent padding cells on
	 * every side of the core; smoothing replaces this array with new ones.
	 */
	protected double[][][] chart;
	
	/**
	 * Multiplier that maps a channel value in [0, 1] onto a bin from 0 to chartSize - 1.
	 */
	protected int chartMaxIndex = chartSize - 1;
	
	protected boolean computeOnExec = true;
	
	/**
	 * Half-width of the box filter and the number of smoothing passes; together they set the
	 * padding width in initCharts.
	 */
	protected int smoothRad = 1;
	protected int nSmoothes = 2;
	
	/**
	 * The next three values are recomputed by initCharts from chartSize, smoothRad and nSmoothes;
	 * smoothEndIndented is one past the last core index.
	 */
	protected int smoothChartSize = chartSize;
	protected int smoothIndent = 0;
	protected int smoothEndIndented = chartSize;
	
	/**
	 * Set once chartMaxToOne has run; getHistoImages checks it so that cell weights can serve as
	 * brightness values.
	 */
	protected boolean hasMaxOnOne = false;
	
	protected boolean isNormalized = false;
	
	
	/**
	 * For each cell, the 1-based index of the ColorPortion it climbs to; 0 means unassigned, which
	 * covers zero-weight cells.
	 */
	protected int[][][] chartColorIndex = null;
	
	protected int nPixels;
	
	protected ColorSet colorSet = null;
	
	/**
	 * Portions in the order their index was assigned, so the entry at position index - 1 has that
	 * index; getHistoImages looks entries up this way.
	 */
	protected ColorSet indexSortedColorSet = null;
	
	
	public Histogram3D (final float[][][] inData) {
		init();
		setInData(inData);
	}
	
	public Histogram3D (final Frame inFrame) {
		init();
		setInFrame(inFrame);
	}
	
	public Histogram3D (final BufferedImage inImage) {
		init();
		setInImage(inImage);
	}
	
	public Histogram3D () {
		init();
	}
	
	private void init () {
		
	}
	
	/**
	 * Copies only computeOnExec; the copy starts with the default chart size, the default
	 * smoothing settings and no chart or color data.
	 */
	@Override
	public PatchableImageOp copy () {
		Histogram3D copy = new Histogram3D();
		copy.computeOnExec = this.computeOnExec;
		return copy;
	}
	
	/**
	 * Padding is one radius wider than the total spread of all passes. With the defaults (32 bins,
	 * r = 1, 2 passes), the indent is 3 and the cube is 38 per side. Data starts in cells 3..34
	 * and spreads to 1..36, so cells 0 and 37 stay zero and the six-neighbour reads in climb stay
	 * in bounds.
	 */
	protected void initCharts () {
		smoothIndent = (nSmoothes + 1) * smoothRad;
		smoothChartSize = chartSize + 2 * smoothIndent;
		smoothEndIndented = chartSize + smoothIndent;
		chart = new double[smoothChartSize][][];
		for (int x = 0; x < smoothChartSize; x++) {
			chart[x] = new double[smoothChartSize][];
			for (int y = 0; y < smoothChartSize; y++) {
				chart[x][y] = new double[smoothChartSize];
			}
		}
	}
	
	public int getChartSize () {
		return chartSize;
	}
	
	/**
	 * Returns null in every case; its results are the chart and, when computeOnExec is set, the
	 * color set.
	 */
	@Override
	public float[][][] execute () {
		
		if (!readInData()) {
			return null;
		}
		
		initCharts();
		
		int xi;
		int yi;
		int zi;
		// Expects three planes indexed [channel][x][y] with values in [0, 1]; a value much outside
		// that range indexes past the padded cube.
		float[][] inData_0 = inData[0];
		float[][] inData_1 = inData[1];
		float[][] inData_2 = inData[2];
		float[] inData_0_x;
		float[] inData_1_x;
		float[] inData_2_x;
		for (int x = 0; x < inWidth; x++) {
			inData_0_x = inData_0[x];
			inData_1_x = inData_1[x];
			inData_2_x = inData_2[x];
			for (int y = 0; y < inHeight; y++) {
				// The value is rounded to the nearest bin and shifted past the padding. For
				// example, 0.5 * 31 + 0.5 = 16, which lands in cell 19 when the indent is 3.
				xi = ((int)(inData_0_x[y] * chartMaxIndex + 0.5f)) + smoothIndent;
				yi = ((int)(inData_1_x[y] * chartMaxIndex + 0.5f)) + smoothIndent;
				zi = ((int)(inData_2_x[y] * chartMaxIndex + 0.5f)) + smoothIndent;
				
				chart[xi][yi][zi] += 1;
			}
		}
		
		if (computeOnExec) computeColorPortions();
		
		outData = null;
		
		return null;
	}
	
	public int getSmoothChartSize () {
		return smoothChartSize;
	}
	
	public double[][][] getChart () {
		return chart;
	}
	
	public void setChart (double[][][] chart) {
		this.chart = chart;
	}
	
	/**
	 * Produces window sums, not averages, so each pass multiplies the total weight by (2r + 1)
	 * cubed; the later max-to-one or sum normalization cancels this scale.
	 */
	private void smooth () {
		
		int r = smoothRad;
		
		int r2 = 2 * r;
		double v;
		int actChartSize = smoothChartSize;
		double[][][] smoothedChart;
		double[][] chart_x_i_j;
		double[][] smoothedChart_x_i_j;
		double[] chart_x_i_j_k;
		double[] smoothedChart_x_i_j_k;
		// each pass applies sliding sums along the first, second and third axis in turn
		for (int nSs = 0; nSs < nSmoothes; nSs++) {
			// A new zero-filled array is allocated for each axis because the running sums read the
			// previous array while writing, and cells they never write must stay zero.
			smoothedChart = new double[actChartSize][][];
			for (int i = 0; i < actChartSize; i++) {
				smoothedChart[i] = new double[actChartSize][];
				for (int j = 0; j < actChartSize; j++) {
					smoothedChart[i][j] = new double[actChartSize];
				}
			}
			// The running sum is a window sum only while the first 2 * r cells of each line are
			// zero. The cell at i - r gets cells i - 2r through i, so for r = 1 cell p holds p-1 +
			// p + p+1. Data spreads r cells each way per axis per pass, which the padding absorbs.
			for (int j = 2 * r; j < actChartSize; j++) {
				for (int k = 2 * r; k < actChartSize; k++) {
					v = 0;
					for (int i = 2 * r; i < actChartSize; i++) {
						v += chart[i][j][k];
						smoothedChart[ i - r ][j][k] = v;
						v -= chart[i - r2][j][k];
					}
				}
			}
			chart = smoothedChart;
			smoothedChart = new double[actChartSize][][];
			for (int i = 0; i < actChartSize; i++) {
				smoothedChart[i] = new double[actChartSize][];
				for (int j = 0; j < actChartSize; j++) {
					smoothedChart[i][j] = new double[actChartSize];
				}
			}
			for (int i = 2 * r; i < actChartSize; i++) {
				chart_x_i_j = chart[i];
				smoothedChart_x_i_j = smoothedChart[i];
				for (int k = 2 * r; k < actChartSize; k++) {
					v = 0.0;
					for (int j = 2 * r; j < actChartSize; j++) {
						v += chart_x_i_j[j][k];
						smoothedChart_x_i_j[j - r][k] = v;
						v -= chart_x_i_j[j - r2][k];
					}
				}
			}
			chart = smoothedChart;
			smoothedChart = new double[actChartSize][][];
			for (int i = 0; i < actChartSize; i++) {
				smoothedChart[i] = new double[actChartSize][];
				for (int j = 0; j < actChartSize; j++) {
					smoothedChart[i][j] = new double[actChartSize];
				}
			}
			for (int i = 2 * r; i < actChartSize; i++) {
				chart_x_i_j = chart[i];
				smoothedChart_x_i_j = smoothedChart[i];
				for (int j = 2 * r; j < actChartSize; j++) {
					chart_x_i_j_k = chart_x_i_j[j];
					smoothedChart_x_i_j_k = smoothedChart_x_i_j[j];
					v = 0.0;
					for (int k = 2 * r; k < actChartSize; k++) {
						v += chart_x_i_j_k[k];
						smoothedChart_x_i_j_k[k - r] = v;
						v -= chart_x_i_j_k[k - r2];
					}
				}
			}
			chart = smoothedChart;
		}
	}
	
	protected void smoothAndMaxToOne () {
		
		smooth();
		
		chartMaxToOne();

	}

	public void smoothAndNormalize () {
		
		smooth();
		
		normalizeChart();

	}

	/**
	 * Sums every cell, padding included, because smoothing spreads weight into the padding.
	 */
	public double chartSum () {
		double sum = 0;
		for (int a0 = 0; a0 < smoothChartSize; a0++) {
			double[][] chart_a0 = chart[a0];
			for (int a1 = 0; a1 < smoothChartSize; a1++) {
				double[] chart_a0_a1 = chart_a0[a1];
				for (int a2 = 0; a2 < smoothChartSize; a2++) {
					sum += chart_a0_a1[a2];
				}
			}
		}
		return sum;
	}
	
	/**
	 * Scales all cells so they total one; an all-zero chart makes the sum zero and every cell NaN.
	 */
	public void normalizeChart () {
		
		double sum = chartSum();
		
		for (int a0 = 0; a0 < smoothChartSize; a0++) {
			double[][] chart_a0 = chart[a0];
			for (int a1 = 0; a1 < smoothChartSize; a1++) {
				double[] chart_a0_a1 = chart_a0[a1];
				for (int a2 = 0; a2 < smoothChartSize; a2++) {
					chart_a0_a1[a2] /= sum;
				}
			}
		}

		isNormalized = true;

	}

	/**
	 * Scans only the core region, so padding cells are not guaranteed to be at or below one after
	 * chartMaxToOne divides by this value.
	 */
	public double getChartMax () {
		
		double max = -Double.MAX_VALUE;
		for (int a0 = smoothIndent; a0 < smoothChartSize - smoothIndent; a0++) {
			double[][] chart_a0 = chart[a0];
			for (int a1 = smoothIndent; a1 < smoothChartSize - smoothIndent; a1++) {
				double[] chart_a0_a1 = chart_a0[a1];
				for (int a2 = smoothIndent; a2 < smoothChartSize - smoothIndent; a2++) {
					if (chart_a0_a1[a2] > max) {
						max = chart_a0_a1[a2];
					}
				}
			}
		}
		
		return max;
	}
	
	public void chartMaxToOne () {
		
		double max = getChartMax();
		
		for (int a0 = 0; a0 < smoothChartSize; a0++) {
			double[][] chart_a0 = chart[a0];
			for (int a1 = 0; a1 < smoothChartSize; a1++) {
				double[] chart_a0_a1 = chart_a0[a1];
				for (int a2 = 0; a2 < smoothChartSize; a2++) {
					chart_a0_a1[a2] /= max;
				}
			}
		}

		hasMaxOnOne = true;

	}

	/**
	 * The order matters: smoothing and scaling have to finish before the climbs read neighbour
	 * weights. Each climb reuses indices already assigned by earlier climbs.
	 */
	public void computeColorPortions () {
		smoothAndMaxToOne();
		this.chartColorIndex = new int[smoothChartSize][][];
		for (int i = 0; i < smoothChartSize; i++) {
			this.chartColorIndex[i] = new int[smoothChartSize][];
			for (int j = 0; j < smoothChartSize; j++) {
				this.chartColorIndex[i][j] = new int[smoothChartSize];
			}
		}
		colorSet = new ColorSet();
		for (int i = 0; i < smoothChartSize; i++) {
			for (int j = 0; j < smoothChartSize; j++) {
				for (int k = 0; k < smoothChartSize; k++) {
					climb(i, j, k);
				}
			}
		}
		colorSet.chartSize = this.chartSize;
		// Taken before the sort, while colorSet still holds portions in index order.
		indexSortedColorSet = new ColorSet(colorSet);
		// The sort only reorders colorSet; chartColorIndex and ColorPortion.index keep their
		// values, so lookups by index must search or use indexSortedColorSet.
		Collections.sort(colorSet.colorPortions);
		normalizeColorSet();
	}
	
	/**
	 * Just for check purpose
	 */
	protected void checkMultiMaxes () {
		for (int i = 0; i < colorSet.size() - 1; i++) {
			for (int j = i + 1; j < colorSet.size(); j++) {
				Color c1 = colorSet.get(i).color;
				Color c2 = colorSet.get(j).color;
				if (
						Math.abs(c1.getRed() - c2.getRed()) <= 1 &&
						Math.abs(c1.getGreen() - c2.getGreen()) <= 1 &&
						Math.abs(c1.getBlue() - c2.getBlue()) <= 1
				) {
				}
			}
		}
	}
	
	/**
	 * Follows the steepest ascent from the given cell to a local maximum or an
	 * already indexed cell and assigns all visited cells to that color.
	 */
	protected void climb (int i, int j, int k) {
		
		// Each cell joins exactly one path: a cell that is already assigned is never walked again,
		// and the walk stops on reaching one.
		if (chartColorIndex[i][j][k] > 0) return;
		// Weights are never negative, so a zero cell is never climbed onto from a neighbour and
		// stays unassigned.
		if (chart[i][j][k] == 0) return;
		
		ArrayList<Color> colorCells = new ArrayList<Color>();
		
		int found = 0;
		
		int colorIndex = 0;
		
		out:
		while (true) {
			double c = chart[i][j][k];
			// Color is used here only as an integer triple of cube coordinates; its constructor
			// accepts 0..255, so smoothChartSize must not exceed 256.
			Color actChartVal = new Color(i, j, k);
			colorCells.add(actChartVal);
			double[] cs = new double[] {
					chart[i - 1][j][k],
					chart[i + 1][j][k],
					chart[i][j - 1][k],
					chart[i][j + 1][k],
					chart[i][j][k - 1],
					chart[i][j][k + 1]
			};
			int maxIndex = -1;
			double m = c;
			found = 1;
			// A neighbour must be strictly greater to be chosen, so the path always rises and
			// cannot loop. On ties the first neighbour in the order -i, +i, -j, +j, -k, +k wins,
			// and a plateau counts as a peak.
			for (int ci = 0; ci < cs.length; ci++) {
				if (cs[ci] > m) {
					m = cs[ci];
					maxIndex = ci;
					found = 0;
				}
			}
			if (found != 0) {
				break out;
			}
			switch (maxIndex) {
			case 0:	i--; break;
			case 1:	i++; break;
			case 2:	j--; break;
			case 3:	j++; break;
			case 4:	k--; break;
			case 5:	k++; break;
			}
			// Reaching an assigned cell merges the whole path into that cell's portion; the
			// assigned cell itself is not added to the path again.
			if (chartColorIndex[i][j][k] > 0) {
				colorIndex = chartColorIndex[i][j][k];
				break out;
			}
		}
		
		ColorPortion colorPortion = null;
		
		// A new peak is stored in core bin coordinates. Its display color rescales the bins to
		// 0..255 (bin 16 of 32 gives 128) and keeps hue and saturation at full brightness.
		if (colorIndex == 0) {
			colorIndex = colorSet.size() + 1;
			Color actColor = new Color(
					i - smoothIndent, 
					j - smoothIndent, 
					k - smoothIndent
			);
			colorPortion = new ColorPortion(actColor, 0);
			float[] hsb = Color.RGBtoHSB(
				256 * actColor.getRed() / chartSize, 
				256 * actColor.getGreen() / chartSize, 
				256 * actColor.getBlue() / chartSize, 
				null
			);
			colorPortion.displayColor = new Color(Color.HSBtoRGB(hsb[0], hsb[1], 1));
			colorPortion.index = colorIndex;
			colorSet.add(colorPortion);
		}
		else {
			colorPortion = colorSet.get(colorIndex - 1);
		}
		// The portion receives the max-scaled weight of every cell on this path.
		for (int ci = 0; ci < colorCells.size(); ci++) {
			Color actColor = colorCells.get(ci);
			int r = actColor.getRed();
			int g = actColor.getGreen();
			int b = actColor.getBlue();
			chartColorIndex[r][g][b] = colorIndex;
			double cc = chart[r][g][b];
			colorPortion.portion += cc;
		}
	}
	
	/**
	 * Scales the portions to sum to one; an empty set is left unchanged.
	 */
	public void normalizeColorSet () {
		float colorSum = 0;
		for (int i = 0; i < colorSet.size(); i++) {
			ColorPortion cp = colorSet.get(i);
			colorSum += cp.portion;
		}
		for (int i = 0; i < colorSet.size(); i++) {
			ColorPortion cp = colorSet.get(i);
			cp.portion /= colorSum;
		}
	}
	
	public void setColorSet (ColorSet colorSet) {
		this.colorSet = colorSet;
	}
	
	public ColorSet getColorSet () {
		return colorSet;
	}
	
	public ColorSet getIndexSortedColorSet () {
		return indexSortedColorSet;
	}
	
	/**
	 * Takes portions in colorSet's current order until their running total reaches minSum,
	 * including the portion that crosses it. For example, portions 0.5, 0.3, 0.2 with minSum 0.7
	 * return the first two.
	 */
	public ColorSet getColorPortionsMinSum (float minSum) {
		ColorSet result = new ColorSet();
		float currentSum = 0;
		for (int i = 0; i < colorSet.size(); i++) {
			ColorPortion cp = colorSet.get(i);
			result.add(cp);
			currentSum += cp.portion;
			if (currentSum >= minSum) {
				break;
			}
		}
		return result;
	}
	
	public ColorSet getColorPortions (float minPortion) {
		ColorSet result = new ColorSet();
		for (int i = 0; i < colorSet.size(); i++) {
			ColorPortion cp = colorSet.get(i);
			if (cp.portion >= minPortion) {
				result.add(cp);
			}
		}
		return result;
	}
	
	/**
	 * ColorSet.distance measures in bins of this chart's size, so dist is in the same units.
	 */
	public boolean hasColor (Color color, double dist, float minPortion) {
		for (ColorPortion colorPortion : colorSet.colorPortions) {
			double d = ColorSet.distance(colorPortion.color, color, chartSize);
			if (d <= dist && colorPortion.portion >= minPortion) return true;
		}
		return false;
	}
	
	/**
	 * The result has a chart only: chartColorIndex and its color sets stay null until
	 * computeColorPortions is called on it.
	 */
	public static Histogram3D synthezise (
			ColorSet colorSet, 
			int actChartSize, 
			int smoothRad, 
			int nSmoothes
	) {
		
		Histogram3D histogram = new Histogram3D();
		
		histogram.chartSize = actChartSize;
		histogram.chartMaxIndex = actChartSize - 1;
		histogram.smoothRad = smoothRad;
		histogram.nSmoothes = nSmoothes;
		histogram.initCharts();
		
		int oldChartSize = colorSet.chartSize;
		
		for (int i = 0; i < colorSet.size(); i++) {
			
			ColorPortion cp = colorSet.get(i);
			
			// Bin coordinates are rescaled by truncating integer division. For example, red bin 20
			// from a 32-bin set becomes bin 10 at 16 bins, before the padding shift.
			int r = (cp.color.getRed() * actChartSize / oldChartSize) + histogram.smoothIndent;
			int g = (cp.color.getGreen() * actChartSize / oldChartSize) + histogram.smoothIndent;
			int b = (cp.color.getBlue() * actChartSize / oldChartSize) + histogram.smoothIndent;
			
			histogram.chart[r][g][b] += cp.portion;
			
		}
		
		histogram.smoothAndNormalize();
		
		return histogram;
		
	}
	
	/**
	 * Returns one image per cube slice along the given axis (0, 1 or 2), padding slices included.
	 * A non-null colorSet requires chartColorIndex and indexSortedColorSet from
	 * computeColorPortions.
	 */
	public ArrayList<BufferedImage> getHistoImages (int axis) {
		
		if (!hasMaxOnOne) chartMaxToOne();
		
		int mag = 2;
		int ind = 12;
		// Each cell is drawn as a 2 x 2 pixel square inside a 12-pixel margin; the defaults give a
		// 100-pixel square image.
		int imSize = mag * smoothChartSize + 2 * ind;
		
		BufferedImage actImage;
		Graphics2D g;
		Color cellColor;
		ArrayList<BufferedImage> images = new ArrayList<BufferedImage>();

		double v = 0;
		for (int i = 0; i < smoothChartSize; i++) {
			actImage = new BufferedImage(imSize, imSize, BufferedImage.TYPE_INT_RGB);
			g = (Graphics2D)actImage.createGraphics();
			cellColor = null;
			// The background shows the slice's own channel level, clamped for padding slices. Core
			// slice 16 of 32 gives (16 / 32) * 255 + 0.5, truncated to 128.
			int ci = i - smoothIndent;
			int cc = ci;
			if (ci < 0) cc = 0;
			if (ci >= chartSize) cc = chartSize - 1;
			int colorIntensity = (int)((float)cc / chartSize * 255 + 0.5f);
			switch (axis) {
			case 0:
				cellColor = new Color(colorIntensity, 0, 0);
				break;
			case 1:
				cellColor = new Color(0, colorIntensity, 0);
				break;
			case 2:
				cellColor = new Color(0, 0, colorIntensity);
				break;
			}
			g.setColor(cellColor);
			g.fillRect(0, 0, imSize, imSize);
			for (int j = 0; j < smoothChartSize; j++) {
				for (int k = 0; k < smoothChartSize; k++) {
					cellColor = null;
					if (colorSet != null) {
						int cci = 0;
						// Across all axes, the horizontal position j and the vertical position k
						// take the two remaining cube indices, so the three views are consistent
						// rotations. The vertical index is drawn from the bottom up.
						switch (axis) {
						case 0:
							v = chart[i][j][k];
							cci = chartColorIndex[i][j][k];
							break;
						case 1:
							v = chart[k][i][j];
							cci = chartColorIndex[k][i][j];
							break;
						case 2:
							v = chart[j][k][i];
							cci = chartColorIndex[j][k][i];
							break;
						}
						if (cci == 0) {
							cellColor = Color.BLACK;
						}
						else {
							cellColor = indexSortedColorSet.get(cci - 1).displayColor;
							float[] hsb = Color.RGBtoHSB(
									cellColor.getRed(), 
									cellColor.getGreen(), 
									cellColor.getBlue(), 
									null
							);
							// Brightness is the cell weight, which is at most one in the core
							// after chartMaxToOne; the hue marks which portion owns the cell.
							cellColor = new Color(Color.HSBtoRGB(hsb[0], hsb[1], (float)v));
						}
					}
					else {
						switch (axis) {
						case 0:
							v = chart[i][j][k];
							break;
						case 1:
							v = chart[k][i][j];
							break;
						case 2:
							v = chart[j][k][i];
							break;
						}
						int gray = (int)(v * 255 + 0.5);
						cellColor = new Color(gray, gray, gray);
					}
					g.setColor(cellColor);
					g.fillRect(
							ind + j * mag, 
							imSize - ind - (k + 1) * mag, 
							mag, 
							mag
					);
				}
			}
			g.setColor(new Color(150, 150, 0));
			// Outlines the core region, separating it from the padding.
			g.drawRect(
					ind + smoothIndent * mag - 1, 
					ind + smoothIndent * mag - 1, 
					mag * chartSize + 1, 
					mag * chartSize + 1
			);
			g.setColor(Color.WHITE);
			
			String axisName = axis == 0 ? "R" : axis == 1 ? "G" : "B";
			
			String iString = ci < 0 ? "<<" : ci >= chartSize ? ">>" : "" + ci;
			
			g.drawString("i" + axisName + ": " + iString, 1, 10);
			
			images.add(actImage);
		}
		
		return images;
	}

	public BufferedImage getColorPortionsImage (boolean asPie) {
		return getColorPortionsImage(inWidth, inHeight, asPie);
	}
	
	/**
	 * Stacks the portions in colorSet order, as arcs measured in degrees or as horizontal bands.
	 * It fills the area only when the portions sum to one, and truncating each angle or height to
	 * an int can leave thin gaps.
	 */
	public BufferedImage getColorPortionsImage (
			int w, 
			int h, 
			boolean asPie
	) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		float a0 = 0;
		float a1 = 0;
		for (int colorIndex = 0; colorIndex < colorSet.size(); colorIndex++) {
			ColorPortion colorPortion = colorSet.get(colorIndex);
			a1 = colorPortion.portion;
			int r = colorPortion.color.getRed();
			int gg = colorPortion.color.getGreen();
			int b = colorPortion.color.getBlue();
			r = 256 * r / chartSize;
			gg = 256 * gg / chartSize;
			b = 256 * b / chartSize;
			Color actColor = new Color(
					r, 
					gg, 
					b
			);
			g.setColor(actColor);
			if (asPie) {
				g.fillArc(0, 0, w, h, (int)(a0 * 360), (int)(a1 * 360));
			}
			else {
				g.fillRect(0, (int)(a0 * h), w, (int)(a1 * h));
			}
			a0 += a1;
		}
		if (asPie) {
			g.setColor(Color.WHITE);
			g.drawOval(0, 0, w, h);
		}
		
		g.dispose();
		
		return image;
	}

	/**
	 * Recolors each input pixel with its bin's peak color, using the same binning as execute. It
	 * requires computeColorPortions on the same input data.
	 */
	public BufferedImage comixOut () {
		
		BufferedImage image = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		int xi;
		int yi;
		int zi;
		int cci;
		
		int m = chartMaxIndex;
		float[][] mono_0 = inData[0];
		float[][] mono_1 = inData[1];
		float[][] mono_2 = inData[2];
		float[] mono_0_x;
		float[] mono_1_x;
		float[] mono_2_x;
		for (int x = 0; x < inWidth; x++) {
			mono_0_x = mono_0[x];
			mono_1_x = mono_1[x];
			mono_2_x = mono_2[x];
			for (int y = 0; y < inHeight; y++) {
				xi = ((int)(mono_0_x[y] * m + 0.5f)) + smoothIndent;
				yi = ((int)(mono_1_x[y] * m + 0.5f)) + smoothIndent;
				zi = ((int)(mono_2_x[y] * m + 0.5f)) + smoothIndent;
				cci = chartColorIndex[xi][yi][zi];
				Color cellColor = null;
				// Portion indices no longer match list positions after the sort, so the portion is
				// found by searching for its index.
				if (cci > 0) {
					cellColor = null;
					for (int i = 0; i < colorSet.size(); i++) {
						ColorPortion cp = colorSet.get(i);
						if (cp.index == cci) {
							cellColor = cp.color;
						}
					}
					assert cellColor != null;
					int r = cellColor.getRed();
					int g = cellColor.getGreen();
					int b = cellColor.getBlue();
					r = 256 * r / chartSize;
					g = 256 * g / chartSize;
					b = 256 * b / chartSize;
					cellColor = new Color(r, g, b);
				}
				else {
					// Green marks pixels whose bin has no assigned portion.
					cellColor = Color.GREEN;
				}
				int actRGB = cellColor.getRGB();
				image.setRGB(x, y, actRGB);
			}
		}
		
		return image;
	}
	
	/**
	 * Prints every index in a single run with no separators beyond the padded width and no line
	 * breaks.
	 */
	public void chartColorIndexOut () {
		if (chartColorIndex == null) return;
		for (int x = 0; x < chartColorIndex.length; x++) {
			for (int y = 0; y < chartColorIndex[0].length; y++) {
				for (int z = 0; z < chartColorIndex[0][0].length; z++) {
					System.out.print(String.format("%3d", chartColorIndex[x][y][z]));
				}
			}
		}
	}

	/**
	 * Prints every cell, padding included, with no line breaks.
	 */
	public void chartOut () {
		if (chart == null) return;
		for (int x = 0; x < chart.length; x++) {
			for (int y = 0; y < chart[0].length; y++) {
				for (int z = 0; z < chart[0][0].length; z++) {
					System.out.print(String.format("%5.10f", NumberUtilities.valueOf(chart[x][y][z])));
				}
			}
		}
	}

}
