/*
 * Detects straight lines in the first band of an image with a Hough transform: each positive pixel
 * votes, for every angle step from -dTheta to PI, into an accumulator of angle rows by
 * signed-distance columns. execute must run first to fill the accumulator. The getters then lazily
 * find local maxima, rescale them by line length, sort them and cache the strongest nLines, either
 * over all angles or per angular subspace, optionally halved by which side of the image center a
 * line passes. These cached selections feed the polar straights, the accumulator picture and the
 * drawn-line overlay. setNFirstLines and setupSubspaces drop the selections, and execute drops
 * every cache.
 */
package com.esri.texture.preparation.rectify.image.op.transform;

import com.esri.texture.preparation.rectify.geom2D.Line;
import com.esri.texture.preparation.rectify.geom2D.PolarStraight2D;
import com.esri.texture.preparation.rectify.image.op.PatchableImageOp;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;

import org.corebounce.video.Frame;

public class Hough extends PatchableImageOp {

	/**
	 * Default count of strongest maxima kept, applied to the whole space or to each subspace set.
	 */
	public static final int DEFAULT_N_LINES = 100;

	/**
	 * Picks maxima over the whole angle range; setupSubspaces falls back to it when given fewer
	 * than one subspace.
	 */
	public static final int FIRST_LINES_ENTIRE = 0;

	public static final int FIRST_LINES_PER_SUBSPACE = 1;

	protected static final float PI = (float) Math.PI;

	/**
	 * Draw codes for getTransformImage: accumulator only, selected maxima as coloured dots, or
	 * every maximum as a single pixel.
	 */
	public static final int DRAW_PS_ONLY = 0;

	public static final int DRAW_NFIRST_MAXIMA = 1;

	public static final int DRAW_ALL_MAXIMA = 2;

	/**
	 * Angle steps over [0, PI) and distance columns; four times the larger image side.
	 */
	protected int pSize;

	/**
	 * Offset added to signed distances; half of pSize exceeds the image diagonal, so every vote
	 * lands inside the array.
	 */
	protected int pBase;

	protected int pScalar;

	protected float dTheta;

	/**
	 * Indexed [row][distance column], where row = angle step + 1; rows 0 and pSize+1 hold angles
	 * -dTheta and PI so edge maxima have neighbours on both sides.
	 */
	protected int[][] paramSpace;

	/**
	 * Indexed by accumulator row like paramSpace and filled only by transform, so splitting
	 * subspaces into halves needs a transform first.
	 */
	float[] sinTheta;

	float[] cosTheta;

	protected BufferedImage transformImage;

	/**
	 * Background for getLinesImage; when null, one is built from the input data.
	 */
	protected BufferedImage origImage;

	protected int nLines;

	/**
	 * Sorted ascending by rescaled value, so the strongest maxima sit at the end.
	 */
	protected ArrayList<Max> maxima = null;

	/**
	 * Compared with raw vote counts, before rescaling.
	 */
	protected int baseThreshold = 2;

	protected int firstLinesMode = FIRST_LINES_ENTIRE;

	/**
	 * The last nLines entries of maxima, strongest last.
	 */
	protected ArrayList<Max> nFirstMaxima = null;

	protected ArrayList<Line> lines;

	protected int nSubspaces = 0;

	/**
	 * Shifts subspace borders by half a subspace, so subspace 0 wraps around angle 0/PI.
	 */
	protected boolean firstSubspaceSplit;

	/**
	 * Splits each subspace into lines passing above or at/below the image center.
	 */
	protected boolean halfSubspaces;

	protected ArrayList<Max>[] subspaceMaxima = null;

	/**
	 * Indexed [subspace][0 = above center, 1 = at or below].
	 */
	protected ArrayList<Max>[][] halfSubspaceMaxima = null;

	/**
	 * With halves, the first nSubspaces entries are the above-center sets and the next nSubspaces
	 * the others.
	 */
	protected ArrayList<Max>[] nFirstSubmaxima = null;

	public Hough() {
		init();
	}

	public Hough(Frame srcFr) {
		this();
		setInFrame(srcFr);
	}

	public Hough(BufferedImage srcImg) {
		this();
		setInImage(srcImg);
	}

	public Hough(float[][][] srcData) {
		this();
		setInData(srcData);
	}

	private void init() {
		origImage = null;
		nLines = DEFAULT_N_LINES;
		setFirstLinesMode(FIRST_LINES_ENTIRE);
		clearMaxima();
	}

	@Override
	public Hough copy() {
		// Only settings are carried over; the copy has no accumulator, tables or maxima and must
		// execute before any getter.
		Hough tf = new Hough();

		tf.origImage = null;

		tf.nLines = nLines;
		tf.baseThreshold = baseThreshold;
		tf.firstLinesMode = firstLinesMode;
		tf.clearMaxima();

		tf.nSubspaces = nSubspaces;
		tf.firstSubspaceSplit = firstSubspaceSplit;
		tf.halfSubspaces = halfSubspaces;
		tf.clearSubmaxima();

		return tf;
	}

	protected void clearMaxima() {
		maxima = null;
		subspaceMaxima = null;
		halfSubspaceMaxima = null;

		nFirstMaxima = null;
		nFirstSubmaxima = null;
	}

	public void setOrigFrame(Frame frm) {
		origImage = frm.toBufferedImage();
	}

	public void setOrigImage(BufferedImage img) {
		origImage = img;
	}

	public int getBase() {
		return pBase;
	}

	public double getDTheta() {
		return dTheta;
	}

	@Override
	public float[][][] execute() {
		// Yields no output data; results are read through the getters. Clearing maxima after the
		// transform keeps selections from earlier input from being reused.
		outData = null;
		if (!readInData())
			return null;
		initParamSpace(inWidth, inHeight);
		transform();
		clearMaxima();
		return null;
	}

	protected void initParamSpace(int width, int height) {
		// For a 100x50 input: pScalar 100, pSize 400, pBase 200, dTheta PI/400; distances stay
		// within about ±112, well inside ±200.
		pScalar = Math.max(width, height);

		pSize = 4 * pScalar;
		pBase = pSize / 2;
		dTheta = PI / pSize;

		paramSpace = new int[pSize + 2][pSize];
		for (int i = 0; i < pSize + 2; i++)
			Arrays.fill(paramSpace[i], 0);
	}

	protected void transform() {
		sinTheta = new float[pSize + 2];
		cosTheta = new float[pSize + 2];
		for (int t = -1; t < pSize + 1; t++) {
			float theta = t * dTheta;
			sinTheta[t + 1] = (float) Math.sin(theta);
			cosTheta[t + 1] = (float) Math.cos(theta);
		}

		// Only band 0 votes, and every pixel above zero adds exactly one vote per angle whatever
		// its value.
		float[][] band = inData[0];
		for (int x = 0; x < inWidth; x++) {
			float[] col = band[x];
			for (int y = 0; y < inHeight; y++) {
				if (col[y] > 0.f) {
					for (int t = -1; t < pSize + 1; t++) {
						// E.g. pixel (10, 20) at angle 0 (row 1) with pBase 200 votes into column
						// round(10 + 200) = 210.
						int r = Math.round((x) * cosTheta[t + 1] + y
								* sinTheta[t + 1] + pBase);
						paramSpace[t + 1][r]++;
					}
				}
			}
		}

	}

	public void setNFirstLines(int n) {
		// Keeps the retrieved maxima, so only the cheap selection is redone.
		nLines = n;
		nFirstMaxima = null;
		nFirstSubmaxima = null;
	}

	/**
	 * Set the minimum threshold for each maximum to qualify
	 */
	public void setMaximaBaseThreshold(int newBaseThreshold) {
		// Read only when maxima are retrieved, which happens after execute clears them, so a
		// change takes effect after the next execute.
		baseThreshold = newBaseThreshold;
	}

	public void setFirstLinesMode(int mode) {
		firstLinesMode = mode;
		// Leaving per-subspace mode zeroes nSubspaces, which is what makes
		// drawTransformImageMaxima draw the whole space.
		if (firstLinesMode != Hough.FIRST_LINES_PER_SUBSPACE) {
			nSubspaces = 0;
		}
	}

	public int getFirstLinesMode() {
		return firstLinesMode;
	}

	public ArrayList<PolarStraight2D> getStraights() {
		chooseFirstMaxima();
		ArrayList<PolarStraight2D> straights = new ArrayList<PolarStraight2D>();

		for (int i = 0; i < nFirstMaxima.size(); i++) {
			Max max = nFirstMaxima.get(i);
			int r = max.r - pBase;
			// Row 1 is angle 0, so one is subtracted before scaling: row 201 with pSize 400 gives
			// PI/2.
			double theta = ((int) max.t - 1) * dTheta;
			straights.add(new PolarStraight2D(theta, r));
		}

		return straights;
	}

	public ArrayList<PolarStraight2D>[] getSubStraights() {
		chooseFirstSubmaxima();

		final int N = nFirstSubmaxima.length;

		ArrayList<PolarStraight2D>[] straightsSets = new ArrayList[N];

		for (int i = 0; i < N; i++) {
			straightsSets[i] = new ArrayList<PolarStraight2D>();

			for (int j = 0; j < nFirstSubmaxima[i].size(); j++) {

				Max max = nFirstSubmaxima[i].get(j);
				int r = max.r - pBase;
				double theta = ((int) max.t - 1) * dTheta;

				final PolarStraight2D straight = new PolarStraight2D(theta, r);
				straightsSets[i].add(straight);
			}
		}

		return straightsSets;
	}

	public void chooseFirstMaxima() {
		// Cached until clearMaxima or setNFirstLines resets it.
		if (nFirstMaxima != null)
			return;

		if (maxima == null)
			retrieveMaxima();

		nFirstMaxima = new ArrayList<Max>();

		// nLines is lowered for good to the number of maxima found, which getLinesImage relies on
		// when looping over nLines.
		if (nLines > maxima.size())
			nLines = maxima.size();

		// The list is ascending, so this takes the nLines strongest.
		for (int i = maxima.size() - nLines; i < maxima.size(); i++)
			nFirstMaxima.add(maxima.get(i));
	}

	protected void retrieveMaxima() {
		maxima = new ArrayList<Max>();
		// Steps 0..pSize-1 cover [0, PI); distances skip the first and last column so max can read
		// both neighbours.
		for (int t = 0; t < pSize; t++) {
			for (int r = 1; r < pSize - 1; r++) {
				Max max = max(t, r);
				if (max != null)
					maxima.add(max);
			}
		}
		// Rescaling runs before sorting so the ranking uses the normalized values.
		ratioRankMaxima();
		Max[] cMaxima = new Max[maxima.size()];
		maxima.toArray(cMaxima);
		Arrays.sort(cMaxima);
		maxima = new ArrayList<Max>();
		for (int i = 0; i < cMaxima.length; i++) {
			maxima.add(cMaxima[i]);
		}
	}

	/**
	 * Takes an unshifted angle step and returns a Max holding the row index. Cells tied with a
	 * neighbour are not rejected, so a flat plateau yields several maxima.
	 */
	public Max max(int t, int r) {
		t++;

		int val = paramSpace[t][r];
		if (val < baseThreshold)
			return null;

		for (int u = t - 1; u <= t + 1; u++) {
			int[] col = paramSpace[u];
			for (int s = r - 1; s <= r + 1; s++) {
				if (col[s] > val)
					return null;
			}
		}

		return new Max(t, r, val);
	}

	protected void ratioRankMaxima() {
		// Divides each vote count by the length of a line at that angle across the image, relative
		// to the shorter side, so long diagonals do not win merely by crossing more pixels.
		final int W = inWidth;
		final int H = inHeight;

		final int W2 = W * W;
		final int H2 = H * H;

		// Angle past which a line crosses the full width rather than the full height; for 100x50
		// it is about 1.107 rad.
		final double tdeg90 = Math.PI / 2 - Math.atan2(H, W);
		final int base = ((double) H / W < 1.) ? H : W;

		for (int i = 0; i < maxima.size(); i++) {
			Max max = maxima.get(i);
			final double t = (max.t - 1) * dTheta;
			double r2t = 0;
			if (t > tdeg90 && t < Math.PI - tdeg90) {
				// Lines near horizontal: length from width W, sqrt(W^2 + (W cot t)^2).
				int x = (int) (Math.tan(Math.PI / 2 - t) * W);
				r2t = Math.sqrt(W2 + x * x);
			} else {
				// Lines near vertical: length from height H, sqrt(H^2 + (H tan t)^2).
				int y = (int) (Math.tan(t) * H);
				r2t = Math.sqrt(H2 + y * y);
			}
			// Truncates to int; for 100x50, angle 0 gives divisor 50/50 = 1 and angle PI/2 gives
			// 100/50 = 2, halving the votes.
			max.value /= r2t / base;
		}
	}

	public void setupSubspaces(int n, boolean fromLeft, boolean split) {
		// Fewer than one subspace falls back to whole-space selection and leaves the other
		// subspace settings as they were.
		if (n < 1) {
			setFirstLinesMode(Hough.FIRST_LINES_ENTIRE);
			return;
		}
		setFirstLinesMode(Hough.FIRST_LINES_PER_SUBSPACE);
		nSubspaces = n;
		firstSubspaceSplit = fromLeft;
		halfSubspaces = split;

		clearSubmaxima();
	}

	protected void clearSubmaxima() {
		subspaceMaxima = null;
		halfSubspaceMaxima = null;
		nFirstSubmaxima = null;
	}

	public void chooseFirstSubmaxima() {
		if (nFirstSubmaxima != null)
			return;

		if (maxima == null)
			retrieveMaxima();

		// Twice as many sets when each subspace is halved.
		nFirstSubmaxima = new ArrayList[halfSubspaces ? 2 * nSubspaces
				: nSubspaces];
		subspaceAssignMaxima();

		if (halfSubspaces) {
			// Outer loop over halves and inner over subspaces, giving the ordering described for
			// nFirstSubmaxima.
			for (int j = 0, k = 0; j < 2; j++) {
				for (int i = 0; i < nSubspaces; i++) {

					nFirstSubmaxima[k] = new ArrayList<Max>();

					int l = halfSubspaceMaxima[i][j].size();

					// Unlike chooseFirstMaxima, nLines is not lowered here; each set just takes at
					// most its own size.
					int fn = nLines <= l ? nLines : l;

					for (int m = l - fn; m < l; m++) {
						Max max = halfSubspaceMaxima[i][j].get(m);
						nFirstSubmaxima[k].add(max);
					}

					k++;
				}
			}
		} else {
			for (int i = 0; i < nSubspaces; i++) {

				nFirstSubmaxima[i] = new ArrayList<Max>();

				int l = subspaceMaxima[i].size();

				int fn = nLines <= l ? nLines : l;

				for (int m = l - fn; m < l; m++) {
					Max max = subspaceMaxima[i].get(m);
					nFirstSubmaxima[i].add(max);
				}
			}
		}
	}

	protected void subspaceAssignMaxima() {
		// Cached until clearSubmaxima or clearMaxima; lists keep the ascending order of maxima
		// since they are filled in that order.
		if (subspaceMaxima != null)
			return;

		subspaceMaxima = new ArrayList[nSubspaces];

		double subspaceSize = Math.PI / nSubspaces;
		double halfSubpace = subspaceSize / 2;

		for (int i = 0; i < nSubspaces; i++)
			subspaceMaxima[i] = new ArrayList<Max>();

		for (int i = 0; i < maxima.size(); i++) {
			Max max = maxima.get(i);

			double angle = (max.t - 1) * dTheta;
			// With 4 subspaces (PI/4 each), angles 0.1 and 3.0 shift to 0.49 and 0.25 (after
			// wrapping), both landing in subspace 0.
			if (firstSubspaceSplit) {
				angle += halfSubpace;
				if (angle >= Math.PI)
					angle -= Math.PI;
			}
			int subspaceIndex = (int) (angle / subspaceSize);
			subspaceMaxima[subspaceIndex].add(max);
		}

		if (halfSubspaces) {
			// Integer center of the input; a line's side is judged by comparing its distance with
			// that of the parallel line through this point.
			int w2 = inWidth / 2;
			int h2 = inHeight / 2;

			halfSubspaceMaxima = new ArrayList[nSubspaces][2];
			halfSubspaceMaxima[0][0] = new ArrayList<Max>();
			halfSubspaceMaxima[0][1] = new ArrayList<Max>();
			if (firstSubspaceSplit) {
				for (int j = 0; j < subspaceMaxima[0].size(); j++) {
					Max max = subspaceMaxima[0].get(j);
					final int t = max.t;
					double angle = (t - 1) * dTheta;
					// cosTheta and sinTheta are indexed by row, matching max.t.
					double lowRho = w2 * cosTheta[t] + h2 * sinTheta[t];
					// Lines near PI describe the same lines as angles near 0 with negated
					// distance, so the comparison is inverted there to keep each side of the
					// center in one half.
					boolean flip = ((double) (max.r - pBase) > lowRho) ^ (angle > Math.PI / 2);
					if (flip) {
						halfSubspaceMaxima[0][0].add(max);
					} else {
						halfSubspaceMaxima[0][1].add(max);
					}
				}
			} else {
				for (int j = 0; j < subspaceMaxima[0].size(); j++) {
					Max max = subspaceMaxima[0].get(j);
					final int t = max.t;
					if ((double) (max.r - pBase) > w2 * cosTheta[t] + h2 * sinTheta[t]) {
						halfSubspaceMaxima[0][0].add(max);
					} else {
						halfSubspaceMaxima[0][1].add(max);
					}
				}
			}
			for (int i = 1; i < nSubspaces; i++) {
				halfSubspaceMaxima[i][0] = new ArrayList<Max>();
				halfSubspaceMaxima[i][1] = new ArrayList<Max>();
				for (int j = 0; j < subspaceMaxima[i].size(); j++) {
					Max max = subspaceMaxima[i].get(j);
					final int t = max.t;
					if ((double) (max.r - pBase) > w2 * cosTheta[t] + h2 * sinTheta[t]) {
						halfSubspaceMaxima[i][0].add(max);
					} else {
						halfSubspaceMaxima[i][1].add(max);
					}
				}
			}
		}
	}

	/**
	 * Covers the padding rows too.
	 */
	protected int[] getParamSpaceRange() {
		int min = Integer.MAX_VALUE;
		int max = Integer.MIN_VALUE;
		final int width = paramSpace.length;
		final int height = paramSpace[0].length;

		final int[][] paramSpace = this.paramSpace;
		for (int i = 0; i < width; i++) {
			final int[] col = paramSpace[i];
			for (int j = 0; j < height; j++) {
				if (col[j] < min)
					min = col[j];
				if (col[j] > max)
					max = col[j];
			}
		}
		return new int[] { min, max };
	}

	public Frame getTransformFrame(int drawCode) {
		return Frame.newFrame(getTransformImage(drawCode));
	}

	public BufferedImage getTransformImage(int drawCode) {
		int[] range = getParamSpaceRange();
		int min = range[0];
		int max = range[1];

		// Angle rows become x (pSize + 2 columns) and distance columns become y.
		transformImage = new BufferedImage(pSize + 2, pSize, BufferedImage.TYPE_INT_RGB);
		WritableRaster wr = transformImage.getRaster();

		float w = max - min;

		for (int i = 0; i < pSize + 2; i++) {
			final int[] col = paramSpace[i];
			for (int j = 0; j < pSize; j++) {
				// Maps min to 0 and max to 255; if every cell is equal, 0/0 gives NaN, which casts
				// to level 0.
				int level = (int) (255 * (col[j] - min) / w);
				wr.setSample(i, j, 0, level);
				wr.setSample(i, j, 1, level);
				wr.setSample(i, j, 2, level);
			}
		}

		if (drawCode != DRAW_PS_ONLY)
			drawTransformImageMaxima(drawCode == DRAW_NFIRST_MAXIMA);

		return transformImage;
	}

	protected void drawTransformImageMaxima(boolean drawTransparently) {
		// nSubspaces is zero unless per-subspace mode was set up with at least one subspace.
		if (nSubspaces < 1) {
			chooseFirstMaxima();

			if (drawTransparently) {
				Graphics2D g = transformImage.createGraphics();
				g.setColor(new Color(0, 127, 0));
				g.setStroke(new BasicStroke(2.5f));
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				int n = nFirstMaxima.size();
				for (int i = 0; i < n; i++) {
					Max max = nFirstMaxima.get(i);
					// The strongest (last) maximum gets hue 0; weaker ones shift along the hue
					// circle.
					g.setColor(new Color(Color.HSBtoRGB(((float) n - 1 - i)
							/ nLines, 1.f, 1.f)));
					// Row index t equals the image column, so dots sit on their cells, extending
					// right and down.
					g.fillOval(max.t, max.r - 1, 4, 4);
				}
				g.dispose();
			} else {

				WritableRaster wr = transformImage.getRaster();
				int[] col = new int[] { 255, 0, 0 };
				for (int i = 0; i < maxima.size(); i++) {
					Max max = maxima.get(i);
					// Single red pixel per maximum, with no selection applied.
					wr.setPixel(max.t, max.r, col);
				}
			}
		} else {
			drawTransformImageSubmaxima(drawTransparently);
		}
	}

	protected void drawTransformImageSubmaxima(boolean drawTransparently) {

		Graphics2D g = transformImage.createGraphics();
		g.setColor(new Color(0, 127, 0));
		for (int i = 0; i < nSubspaces; i++) {
			// Border of subspace i in image columns, shifted half a subspace when borders are
			// split.
			int x = pSize * i / nSubspaces;
			if (firstSubspaceSplit)
				x += pSize / nSubspaces / 2;
			g.drawLine(x, 0, x, pSize);
		}

		WritableRaster wr = transformImage.getRaster();

		if (halfSubspaces) {
			int w2 = inWidth / 2;
			int h2 = inHeight / 2;

			int[] split = new int[] { 0, 127, 0 };
			// Traces the distance of the line through the image center at each angle, the curve
			// separating the two halves.
			for (int t = -1; t < pSize + 1; t++) {
				int r = (int) Math.round(w2 * Math.cos(t * dTheta) + h2
						* Math.sin(t * dTheta))
						+ pBase;
				wr.setPixel(t + 1, r, split);
			}
		}

		chooseFirstSubmaxima();

		if (drawTransparently) {

			g.setStroke(new BasicStroke(2.5f));
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);

			int subspaceCount = nFirstSubmaxima.length;
			for (int i = 0; i < subspaceCount; i++) {
				// One evenly spaced hue per selected set.
				g.setColor(new Color(Color.HSBtoRGB(((float) i) / subspaceCount, 1.f, 1.f)));
				for (int j = 0; j < nFirstSubmaxima[i].size(); j++) {
					Max max = nFirstSubmaxima[i].get(j);
					g.fillOval(max.t, max.r - 1, 4, 4);
				}
			}
		} else {
			if (halfSubspaces) {
				for (int j = 0, k = 0; j < 2; j++) {
					for (int i = 0; i < nSubspaces; i++) {
						// Hue k/(2n) gives each of the 2n half-sets its own hue.
						Color col = new Color(Color.HSBtoRGB(((float) k)
								/ nSubspaces / 2, 1.f, 1.f));
						int[] samples = new int[] { col.getRed(),
								col.getGreen(), col.getBlue() };

						for (int m = 0; m < halfSubspaceMaxima[i][j].size(); m++) {
							Max max = halfSubspaceMaxima[i][j].get(m);
							wr.setPixel(max.t, max.r, samples);
						}
						k++;
					}
				}
			} else {

				for (int i = 0; i < nSubspaces; i++) {
					// Hue i/(2n) spreads the sets over half the hue circle.
					Color col = new Color(Color.HSBtoRGB(((float) i)
							/ nSubspaces / 2, 1.f, 1.f));
					int[] samples = new int[] { col.getRed(), col.getGreen(),
							col.getBlue() };

					for (int j = 0; j < subspaceMaxima[i].size(); j++) {
						Max max = subspaceMaxima[i].get(j);
						wr.setPixel(max.t, max.r, samples);
					}
				}
			}
		}
		g.dispose();
	}

	public BufferedImage getLinesImage() {
		if (origImage == null)
			origImage = getImage(inData, true);
		WritableRaster wr = origImage.copyData(null);
		BufferedImage so = new BufferedImage(origImage.getColorModel(), wr,
				false, null);
		Graphics2D g = (Graphics2D) so.getGraphics();

		if (firstLinesMode == FIRST_LINES_PER_SUBSPACE) {
			ArrayList<Line>[] subLines = getSubspaceLines();
			for (int i = 0; i < subLines.length; i++) {
				float hue = ((float) i) / subLines.length;

				int n = subLines[i].size();
				for (int j = 0; j < n; j++) {
					Line line = subLines[i].get(j);
					// Weakest drawn dimmest: with 3 lines j = 0, 1, 2 give 0.5, 0.75, 1.0; a
					// single line gets 1.
					float lum = n > 1 ? 0.5f * j / (n - 1f) + 0.5f : 1f;
					g.setColor(new Color(Color.HSBtoRGB(hue, lum, lum)));
					g.drawLine(line.x1, line.y1, line.x2, line.y2);
				}
			}
		} else {
			ArrayList<Line> lines = getFirstLines();
			// Safe to loop to nLines because getFirstLines, through chooseFirstMaxima, lowered it
			// to the list size.
			for (int i = 0; i < nLines; i++) {
				Line line = lines.get(i);
				g.setColor(new Color(Color.HSBtoRGB(
						((float) nLines - 1 - i) / nLines, 1.f, 1.f)));
				g.drawLine(line.x1, line.y1, line.x2, line.y2);
			}
		}
		g.dispose();

		return so;
	}

	protected ArrayList<Line> getFirstLines() {
		chooseFirstMaxima();
		// Also kept in the lines field.
		lines = new ArrayList<Line>();
		for (int i = 0; i < nFirstMaxima.size(); i++) {
			Max max = nFirstMaxima.get(i);
			int r = max.r - pBase;
			float theta = (max.t - 1) * dTheta;

			int x1, x2, y1, y2;

			// From x cos(theta) + y sin(theta) = r: y = -cot(theta) x + r / sin(theta). Angle step
			// 0 (row 1) is handled as a vertical line at x = r, since sin would be zero.
			if (max.t != 1) {
				// E.g. angle PI/2 with r = 20: slope is about 0 and intercept 20, a horizontal
				// line at y = 20.
				float slope = -1f / (float) Math.tan(theta);
				float intercept = r / (float) Math.sin(theta);

				x1 = 0;
				x2 = inWidth;
				y1 = (int) intercept;
				y2 = (int) (slope * (inWidth - 1) + intercept);
			} else {
				x1 = r;
				y1 = 0;
				x2 = x1;
				y2 = inHeight;
			}
			lines.add(new Line(x1, y1, x2, y2));
		}
		return lines;
	}

	protected ArrayList<Line>[] getSubspaceLines() {
		chooseFirstSubmaxima();

		int subspaces = nFirstSubmaxima.length;

		ArrayList<Line>[] subLines = new ArrayList[subspaces];

		for (int i = 0; i < subspaces; i++) {
			subLines[i] = new ArrayList<Line>();
			for (int j = 0; j < nFirstSubmaxima[i].size(); j++) {
				Max max = nFirstSubmaxima[i].get(j);
				int r = max.r - pBase;
				double theta = (max.t - 1) * dTheta;

				int x1, x2, y1, y2;

				// Same conversion as getFirstLines, with row 1 (angle 0) drawn as a vertical line
				// at x = r.
				if (max.t != 1) {
					float slope = -1f / (float) Math.tan(theta);
					float intercept = r / (float) Math.sin(theta);

					x1 = 0;
					x2 = inWidth;
					y1 = (int) intercept;
					y2 = (int) (slope * (inWidth - 1) + intercept);
				} else {
					x1 = r;
					y1 = 0;
					x2 = x1;
					y2 = inHeight;
				}
				subLines[i].add(new Line(x1, y1, x2, y2));
			}
		}

		return subLines;
	}

	/**
	 * An accumulator peak: t is the row index (angle step + 1), r the shifted distance column,
	 * value the vote count, rescaled by ratioRankMaxima.
	 */
	protected static class Max implements Comparable<Max> {
		public int t, r;
		public int value;

		public Max(int t, int r, int value) {
			this.t = t;
			this.r = r;
			this.value = value;
		}

		@Override
		public int compareTo(Max obj) {
			// Orders by value alone, ascending.
			return value - obj.value;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Max))
				return false;
			// Two maxima with equal values count as equal whatever their position; hashCode
			// follows the same rule.
			return compareTo((Max) obj) == 0;
		}

		@Override
		public int hashCode() {
			return value;
		}

		@Override
		public String toString() {
			return new StringBuilder("Max@( ").append(t).append(", ")
					.append(r).append(" ): ").append(value).toString();
		}

	}
}
