package com.esri.texture.preparation.rectify.image.op.stats;

import com.esri.texture.preparation.I18N;
import com.esri.texture.preparation.rectify.image.op.PatchableImageOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IntList;
import org.corebounce.util.NumberUtilities;
import org.corebounce.video.Frame;

/**
 * Histogram of an image or part of an image.
 * 
 */
public class Histogram extends PatchableImageOp {
  @SuppressWarnings("hiding")
  private static final boolean DBG = false;
  /** RGB histogram type. */
  public static final int T_RGB_HISTO = 0;
  /** HSB histogram type. */
  public static final int T_HSB_HISTO = 1;
  /** The histogram type. */
  protected int histoType;
  /**
   * Width times height, counted once per band. Used as the denominator of every portion.
   */
  protected int totalPixels;
  // computing the charts
  /** The number of computed charts per input image band. */
  protected int nCharts = 256;
  /** Internal variable for better spreading. */
  protected float subNCharts = nCharts * 0.9999f;
  /** The output charts. */
  protected float[][] valCharts;
  protected boolean ignoreBlack = false;
  // smoothing the charts
  /** Size of the smoothing. */
  protected int smoothSize;
  protected int nSmoothes;
  protected int smoothIndent;
  /**
   * Equals nCharts plus twice smoothIndent, and is the length of every chart row after smooth().
   */
  protected int smoothHistoSize;
  // peeks and separators
  protected FloatList[] peekSum = null;
  protected IntList[] peekPos = null;
  protected IntList[] sepPos = null;
  // main color as composition of the last image computed
  protected ColorInfo colorInfo = null;
  /**
   * When true, the main colours image is drawn from colorInfo instead of from the peaks.
   */
  protected boolean hasExternalColorInfo = false;
  // output histogram
  // offset in display image
  protected int diagramInset;
  // height in image
  protected int diagramHeight;
  
  /** Chart size for the three dimensional hue portion histogram. */
  int satBriChartsSize = 16;
  /**
   * Keeps a saturation or brightness of 1.0 inside cell 15 of the 16 cells.
   */
  float subSatBriChartsSize = satBriChartsSize - 0.001f;
  /** List of [satBriChartsSize][satBriChartsSize] float arrays */
  ArrayList<float[][]> satBriCharts = null;
  /** Hue values of the sat-bri charts in their order. */
  IntList orderedHueVals = null;
  
  /** Number of smoothings executed on the sat-bri charts. */
  int nSatBriSmoothes = 3;
  /** Smoothing size. */
  protected int satBriSmoothSize = 5;
  // TODO satBriInset not used
  /** Chart offset for the smoothing. */
  protected int satBriInset = 0;
  /** Size of the smoothed chart. */
  protected int satBriSmoothChartSize = satBriChartsSize;
  /** Pixel size of a single chart in the output image. */
  int satBriChartPixelSize = 3;
  
  /** Constructor. */
  public Histogram() {
    init(nCharts);
  }
  
  /**
   * Constructor with number of charts.
   * 
   * @param nCharts number of charts
   */
  public Histogram(int nCharts) {
    init(nCharts);
  }
  
  /**
   * Constructor with frame data.
   * 
   * @param nCharts number of charts
   * @param frame the frame with the pixel data
   */
  public Histogram(int nCharts, Frame frame) {
    this(nCharts);
    this.setInFrame(frame);
  }
  
  /**
   * Constructor with image data.
   * 
   * @param nCharts number of charts
   * @param image the image with the pixel data
   */
  public Histogram(int nCharts, BufferedImage image) {
    this(nCharts);
    this.setInImage(image);
  }
  
  /**
   * Constructor with pixel data.
   * 
   * @param nCharts number of charts
   * @param data the result values
   */
  public Histogram(int nCharts, float[][][] data) {
    this(nCharts);
    this.setInData(data);
  }
  
  /**
   * Initializes the functions with the number of charts.
   * 
   * @param nCharts number of charts
   */
  private void init(int nCharts) {
    this.nCharts = nCharts;
    this.subNCharts = nCharts * 0.9999f;
    
    histoType = T_RGB_HISTO;
    xp = -1;
    yp = -1;
    setSmoothSize(10);
    nSmoothes = 0;
    smoothIndent = 0;
    smoothHistoSize = nCharts;
    
    diagramInset = 5;
    diagramHeight = 200;
  }
  
  @Override
  public PatchableImageOp copy() {
    // Copies configuration only. Input data, charts, peaks, smoothing size and color info are not
    // carried over.
    Histogram op = new Histogram(nCharts);
    op.setNCharts(nCharts);
    op.setHistoType(histoType);
    op.setIgnoreBlack(ignoreBlack);
    op.setNSmoothes(nSmoothes);
    return op;
  }
  
  public int getTotalPixels() {
    return totalPixels;
  }
  
  public float getSubNCharts() {
    return subNCharts;
  }
  
  public int getSmoothSize() {
    return smoothSize;
  }
  
  public int getSmoothIndent() {
    return smoothIndent;
  }
  
  public int getSmoothHistoSize() {
    return smoothHistoSize;
  }
  
  public boolean getHasExternalColorInfo() {
    return hasExternalColorInfo;
  }
  
  public int getDiagramInset() {
    return diagramInset;
  }
  
  public int getDiagramHeight() {
    return diagramHeight;
  }
  
  @Override
  public float[][][] execute() {
    outData = null;
    if (!readInDataAndNormalize()) {
      return null;
    }
    
    // initialize output data, the output data is inBands x nCharts
    initValCharts();
    
    // fill the histogram charts
    totalPixels = inWidth * inHeight;
    compute();
    
    // smooth the charts
    if (nSmoothes > 0) {
      smooth();
    }
    
    // The result stays in valCharts and is read through getValCharts, not through the return
    // value.
    return null;
  }
  
  /** Computes the histogram charts. */
  protected void compute() {
    int band;
    // The band-major loop is used only for RGB with ignoreBlack off. All other combinations go
    // through the per-pixel loop below.
    if (!ignoreBlack && histoType == T_RGB_HISTO) {
      for (band = 0; band < inBands; band++) {
        float[][] dat = inData[band];
        for (int x = 0; x < inWidth; x++) {
          float[] datx = dat[x];
          for (int y = 0; y < inHeight; y++) {
            // Values must lie in [0, 1]. The 0.9999 factor maps 1.0 to the last chart instead of
            // past the end. With 256 charts, 1.0 * 255.9744 gives bin 255.
            int v = (int) (datx[y] * subNCharts);
            valCharts[band][v] += 1;
          }
        }
      }
      return;
    }
    for (int x = 0; x < inWidth; x++) {
      for (int y = 0; y < inHeight; y++) {
        if (ignoreBlack && isBlack(x, y)) {
          continue;
        }
        switch (histoType) {
        // the input data of the value charts is mapped to [0-255]
          case T_RGB_HISTO:
            for (band = 0; band < inBands; band++) {
              int v = (int) (inData[band][x][y] * subNCharts);
              valCharts[band][v]++;
            }
            break;
          case T_HSB_HISTO:
            // HSB needs at least three input bands. Each pixel adds exactly one count to each of
            // the h, s and b charts.
            float[] hsb = Color.RGBtoHSB(//
                    (int) (inData[0][x][y] * 255.9744f), //
                    (int) (inData[1][x][y] * 255.9744f), //
                    (int) (inData[2][x][y] * 255.9744f), //
                    // IMPRV strange magic number!
                    null);
            
            int h = (int) (hsb[0] * subNCharts);
            int s = (int) (hsb[1] * subNCharts);
            int b = (int) (hsb[2] * subNCharts);
            
            valCharts[0][h] += 1d;
            valCharts[1][s] += 1d;
            valCharts[2][b] += 1d;
            break;
        }
      }
    }
  }
  
  private boolean isBlack(int x, int y) {
    int n = Math.min(inBands, 3);
    for (int band = 0; band < n; band++) {
      if (inData[band][x][y] != 0) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Sets the type of computation.
   * 
   * @param histoType the histogram type
   */
  public void setHistoType(int histoType) {
    this.histoType = histoType;
  }
  
  public int getHistoType() {
    return histoType;
  }
  
  /**
   * Sets the number of charts used for the generation of the histogram.
   * 
   * @param nv the number of charts
   */
  public void setNCharts(int nv) {
    this.nCharts = nv;
    this.subNCharts = nCharts * 0.9999f;
  }
  
  public int getNCharts() {
    return nCharts;
  }
  
  /**
  * Sets the ignore black flag.
  * @param ib the ignore black flag
  */
  public void setIgnoreBlack(boolean ib) {
    this.ignoreBlack = ib;
  }
  
  public boolean getIgnoreBlack() {
    return ignoreBlack;
  }
  
  /**
   * Initializes output data, the output data is inBands x nCharts data
   * filled with 0s.
   */
  private void initValCharts() {
    if (inData == null) {
      return;
    }
    valCharts = new float[inBands][nCharts];
    for (int i = 0; i < inBands; i++) {
      for (int x = 0; x < nCharts; x++) {
        valCharts[i][x] = 0.0f;
      }
    }
  }
  
  /**
   * Stores values for histogram charts.
   * 
   * @param d the values
   */
  public void setValCharts(float[][] d) {
    // Given charts are treated as unsmoothed and unpadded. Every row must have the length of d[0].
    valCharts = d;
    inBands = d.length;
    setNCharts(d[0].length);
    
    nSmoothes = 0;
    smoothIndent = 0;
    smoothHistoSize = nCharts;
  }
  
  /**
   * Retrieves the chart values.
   * 
   * @return the value [nCharts] array
   */
  public float[][] getValCharts() {
    return valCharts;
  }
  
  /**
  * Sets the size to use in smoothing.
  * @param v the smoothing to use
  */
  public void setSmoothSize(int v) {
    // The window must be odd so it has a centre bin, so 10 becomes 11.
    if (v % 2 == 0) {
      v++;
    }
    smoothSize = v;
  }
  
  /**
   * Sets the number of smoothing.
   * 
   * @param n the number
   */
  public void setNSmoothes(int n) {
    nSmoothes = n;
  }
  
  public int getNSmoothes() {
    return nSmoothes;
  }
  
  /**
  * smoothes the histogram charts
  * smoothSize is 2k+1 and number of smoothes is bs
  * need at least bs+1 margin left and right
  */
  public void smooth() {
    int smoothSizeK = smoothSize / 2;
    // Each pass spreads non-zero values by smoothSizeK bins on each side. The padding leaves room
    // for every pass plus one. For example, nSmoothes 2 and smoothSize 11 give k 5, indent 15 and
    // smoothHistoSize 256 + 30 = 286.
    smoothIndent = (nSmoothes + 1) * smoothSizeK;
    smoothHistoSize = nCharts + 2 * smoothIndent;
    
    float[][] vt = new float[inBands][smoothHistoSize];
    // padding / indentation
    int i;
    for (int cb = 0; cb < inBands; cb++) {
      float[] ot = new float[smoothHistoSize];
      // first
      for (i = 0; i < smoothIndent; i++) {
        ot[i] = 0;
      }
      float[] tt = valCharts[cb];
      for (i = 0; i < nCharts; i++) {
        ot[smoothIndent + i] = tt[i];
      }
      // last
      for (i = 0; i < smoothIndent; i++) {
        ot[smoothIndent + nCharts + i] = 0;
      }
      
      vt[cb] = ot;
    }
    // From here on, original bin i sits at index smoothIndent + i. Every later reader of valCharts
    // must add or subtract smoothIndent.
    valCharts = vt;
    
    for (int s = 0; s < nSmoothes; s++) {
      vt = new float[inBands][smoothHistoSize];
      for (int cb = 0; cb < inBands; cb++) {
        // Hue wraps around, so its window is taken modulo nCharts. Only the nCharts central
        // entries are written, and the padding stays zero.
        if ((histoType == T_HSB_HISTO) && (cb <= 0)) {
          for (i = 0; i < nCharts; i++) {
            float p = 0;
            for (int j = i - smoothSizeK; j <= i + smoothSizeK; j++) {
              int j1 = j;
              if (j < 0) {
                j1 = j + nCharts;
              } else if (j >= nCharts) {
                j1 = j - nCharts;
              }
              p += valCharts[0][smoothIndent + j1];
            }
            vt[0][smoothIndent + i] = p / smoothSize;
          }
        } else {
          // Other bands use a plain box average over the padded range. The first and last
          // smoothSizeK entries stay zero, and the padding keeps the chart sum unchanged.
          for (i = smoothSizeK; i < smoothHistoSize - smoothSizeK; i++) {
            float p = 0;
            for (int j = i - smoothSizeK; j <= i + smoothSizeK; j++) {
              p += valCharts[cb][j];
            }
            vt[cb][i] = p / smoothSize;
          }
        }
      }// cb
      valCharts = vt;
    }// s
  }
  
  /**
  * computes peeks and separators of the smoothed histo charts
  */
  public void computePeeks() {
    peekSum = new FloatList[inBands];
    peekPos = new IntList[inBands];
    sepPos = new IntList[inBands];
    
    int p = 0;
    for (int i = 0; i < inBands; i++) {
      float[] tmpF = valCharts[i];
      IntList peeks = new IntList();
      FloatList peekS = new FloatList();
      IntList seps = new IntList();
      
      float pSum = 0;
      boolean fallingSlope = false;
      seps.add(0);
      if (tmpF[1] < tmpF[0]) {
        peeks.add(0);
        fallingSlope = true; // 1st peek = hue 0
      }
      pSum += tmpF[0];
      for (p = 2; p < smoothHistoSize; p++) {
        if (tmpF[p] < tmpF[p - 1]) {
          if (!fallingSlope) {
            peeks.add(p - 1);
            fallingSlope = true;
          }
          pSum += tmpF[p - 1];
        } else {
          if (fallingSlope) {
            seps.add(p - 1);
            fallingSlope = false;
            // The separator bin's value is split half and half between the two neighbouring
            // regions. For bins 4, 2, 6 with the separator at 2, the left region gets 4 + 1 and
            // the right region starts with 1.
            peekS.add(pSum + tmpF[p - 1] / 2);
            pSum = tmpF[p - 1] / 2;
          } else {
            pSum += tmpF[p - 1];
          }
        }
      }
      peekS.add(pSum + tmpF[smoothHistoSize - 1]);
      seps.add(smoothHistoSize - 1);
      
      // in the last line if values rise towards to the end
      if ((seps.size() - peeks.size()) > 1) {
        seps.remove(seps.size() - 1);
        peekS.remove(peekS.size() - 1);
      }
      
      for (p = 0; p < peeks.size(); p++) {
        peeks.set(p, peeks.get(p) - smoothIndent);
      }
      for (p = 0; p < seps.size(); p++) {
        seps.set(p, seps.get(p) - smoothIndent);
      }
      
      // concatenate last peek and first peek for H histo
      if (histoType == T_HSB_HISTO && i == 0) {
        int pSize = peeks.size();
        if (pSize > 1) {
          if (seps.get(seps.size() - 1) == nCharts) { // checked for red
            if (peeks.get(pSize - 1) == (nCharts - 1)) {
              // first and last old hue [255] = new hue [0]
              peekS.set(0, peekS.get(0) + peekS.get(pSize - 1));
              peekS.remove(pSize - 1);
              peeks.remove(pSize - 1);
              seps.remove(seps.size() - 1);
            } else if (valCharts[i][smoothIndent] < //
                    valCharts[i][smoothIndent + nCharts - 1]) {
              // first and last old hue [255] = new hue [0]
              peekS.set(pSize - 1, peekS.get(pSize - 1) + peekS.get(0));
              peekS.remove(0);
              peeks.remove(0);
              seps.remove(seps.size() - 1);
            }
          }
        }
      }
      
      peekSum[i] = peekS;
      peekPos[i] = peeks;
      sepPos[i] = seps;
    }
  }
  
  /**
   * Retrieves an array of peek sums for each band.
   * 
   * @return an array of FloatLists for every band
   */
  public FloatList[] getPeekSums() {
    return peekSum;
  }
  
  /**
   * Retrieves an array of peek positions for each band.
   * 
   * @return an array of IntLists for every band
   */
  public IntList[] getPeekPositions() {
    return peekPos;
  }
  
  /**
   * Retrieves an array of separators positions for each band.
   * 
   * @return an array of IntLists for every band
   */
  public IntList[] getSeparatorPositions() {
    return sepPos;
  }
  
  /**
  * computes the image main colors  and their portion in the last analized image
  */
  protected ColorInfo computeColorInfo() {
    if (peekSum == null) {
      return null;
    }
    // Reads exactly three bands. Portions are peak sums divided by totalPixels.
    ArrayList<ColorInfo.BandPortion>[] lv = new ArrayList[3];
    
    for (int b = 0; b < 3; b++) {
      int n = peekPos[b].size();
      
      ArrayList<ColorInfo.BandPortion> bv = new ArrayList<>();
      for (int p = 0; p < n; p++) {
        float sp = peekSum[b].get(p) / totalPixels;
        int v = peekPos[b].get(p);
        ColorInfo.BandPortion bp = new ColorInfo.BandPortion(v, sp);
        bv.add(bp);
      }
      lv[b] = bv;
    }
    hasExternalColorInfo = false;
    colorInfo = new ColorInfo(histoType, lv);
    return colorInfo;
  }
  
  public ColorInfo getColorInfo() {
    return colorInfo;
  }
  
  /**
  * Retrieves the color info of the analyzed image
  * @return the color info
  */
  public ColorInfo retrieveColorInfo() {
    // Computed once and then cached. A color info set from outside is returned as it is.
    if (colorInfo == null) {
      computeColorInfo();
    }
    return colorInfo;
  }
  
  /**
   * Sets the colorInfo property and toggles the hasExternalColorInfo flag.
   * 
   * @param colorInfo the new color info
   */
  public void setColorInfo(ColorInfo colorInfo) {
    this.colorInfo = colorInfo;
    hasExternalColorInfo = true;
  }
  
  /**
   * Sets the smoothing size of the sat-bri charts.
   * 
   * @param v size
   */
  public void setSatBriSmoothSize(int v) {
    if (v % 2 == 0) {
      v++;
    }
    satBriSmoothSize = v;
  }
  
  /**
   * Groups the colors (reconstructs image colors) from hue portions.
   */
  public void reconstructColorsFromHue() {
    // Needs computePeeks first, with at least two hue separators and one more separator than
    // peaks. Hue is quantised to 256 steps here, so it only lines up with the separator positions
    // when nCharts is 256.
    IntList seps = sepPos[0];
    int redInset = seps.get(seps.size() - 1);
    int redOffset = seps.get(1);
    
    IntList peeks = peekPos[0];
    int firstPeek = peeks.get(0);
    int lastPeek = peeks.get(peeks.size() - 1);
    
    // The red region wraps: it covers hues at or above the last separator and below the second
    // one.
    boolean isRed = firstPeek < redOffset;
    
    int lh = peeks.size();
    // must be sorted!
    int[] vc = new int[lh];
    vc[0] = isRed ? firstPeek : lastPeek;
    
    satBriCharts = new ArrayList<>();
    
    // color with hue in red, red = 0
    float[][] m = new float[satBriChartsSize][satBriChartsSize];
    // inData is indexed [band][x][y], so y runs over the width and x over the height here.
    for (int y = 0; y < inWidth; y++) {
      for (int x = 0; x < inHeight; x++) {
        float[] hsb = Color.RGBtoHSB(//
                (int) (inData[0][y][x] * 255.9744f), //
                (int) (inData[1][y][x] * 255.9744f), //
                (int) (inData[2][y][x] * 255.9744f), //
                null);
        int h = (int) (hsb[0] * 255.9744f);
        System.out.print(String.format("%4d", h));
        
        // if within red portion
        if ((h >= redInset) || (h < redOffset)) {
          int s = (int) (hsb[1] * subSatBriChartsSize);
          int b = (int) (hsb[2] * subSatBriChartsSize);
          m[s][b] += 1;
        }
      }
    }
    satBriCharts.add(m);
    
    int i = isRed ? 1 : 0;
    for (int p = 1; p < lh; p++) {
      vc[p] = (i) + p;
      int hInset = seps.get(p);
      int hOffset = seps.get(p + 1);
      
      m = new float[satBriChartsSize][satBriChartsSize];
      for (int y = 0; y < inWidth; y++) {
        for (int x = 0; x < inHeight; x++) {
          float[] hsb = Color.RGBtoHSB(//
                  (int) (inData[0][y][x] * 255.9744f), //
                  (int) (inData[1][y][x] * 255.9744f), //
                  (int) (inData[2][y][x] * 255.9744f), //
                  null);
          int h = (int) (hsb[0] * 255.9744f);
          if ((h < hInset) || (h >= hOffset)) {
            continue;
          }
          int s = (int) (hsb[1] * 15.999f); // [0-15]
          int b = (int) (hsb[2] * 15.999f);
          m[s][b] += 1;
        }
      }
      satBriCharts.add(m);
    }
    
    // order the charts by their hue portion
    orderSatBriChartsByHuePortion();
    
    for (int j = 0; j < satBriCharts.size(); j++) {
      satBriCharts.set(j, smoothSatBriCharts(satBriCharts.get(j)));
    }
  }
  
  /**
   * Chart j must belong to peak j of the hue band. Charts are reordered to follow the order of the
   * hue band portions in the color info. A chart whose peak is not found there is dropped.
   */
  protected void orderSatBriChartsByHuePortion() {
    ColorInfo cInfo = retrieveColorInfo();
    orderedHueVals = new IntList();
    ArrayList<ColorInfo.BandPortion> lp = cInfo.bandPortions[0];
    
    IntList vals = peekPos[0];
    int i;
    
    // List of Indexes to peeks
    IntList sortedVals = new IntList();
    for (int j = 0; j < lp.size(); j++) {
      int v = lp.get(j).value;
      for (i = 0; i < vals.size(); i++) {
        if (vals.get(i) == v) {
          sortedVals.add(i);
          orderedHueVals.add(v);
          break;
        }
      }
    }
    ArrayList<float[][]> al = new ArrayList<>();
    for (int k = 0; k < sortedVals.size(); k++) {
      al.add(satBriCharts.get(sortedVals.get(k)));
    }
    satBriCharts = al;
  }
  
  /**
   * The window radius is one less than satBriSmoothSize / 2. With size 5, k is 1, the indent is (3
   * + 1) * 1 = 4 and the smoothed chart is 16 + 8 = 24 cells wide. The first loop smooths along x
   * and the second along y.
   */
  protected float[][] smoothSatBriCharts(float[][] m) {
    for (int y = 0; y < m[0].length; y++) {
      for (int x = 0; x < m.length; x++) {
        System.out.print(String.format("%6.1f", NumberUtilities.valueOf(m[x][y])));
      }
    }
    float[][] mx = null;
    int smoothSizeK = this.satBriSmoothSize / 2;
    smoothSizeK--;
    int smoothIndent = (nSatBriSmoothes + 1) * smoothSizeK;
    satBriSmoothChartSize = satBriChartsSize + 2 * smoothIndent;
    float[][] ms = new float[satBriSmoothChartSize][satBriSmoothChartSize];
    // padding / indentation
    for (int y = 0; y < satBriChartsSize; y++) {
      for (int x = 0; x < satBriChartsSize; x++) {
        ms[smoothIndent + x][smoothIndent + y] = m[x][y];
      }
    }
    mx = new float[satBriSmoothChartSize][satBriSmoothChartSize];
    int k1 = smoothSizeK;
    int k2 = satBriSmoothChartSize - smoothSizeK;
    for (int cs = 0; cs < nSatBriSmoothes; cs++) {
      for (int y = smoothIndent; y < satBriSmoothChartSize - smoothIndent; y++) {
        for (int x = k1; x < k2; x++) {
          float v = 0;
          for (int k = x - smoothSizeK; k <= x + smoothSizeK; k++) {
            v += ms[k][y];
          }
          mx[x][y] = v / satBriSmoothSize;
        }
      }
      ms = mx;
      mx = new float[satBriSmoothChartSize][satBriSmoothChartSize];
    }
    for (int cs = 0; cs < nSatBriSmoothes; cs++) {
      for (int x = k1; x < k2; x++) {
        for (int y = k1; y < k2; y++) {
          float v = 0;
          for (int k = y - smoothSizeK; k <= y + smoothSizeK; k++) {
            v += ms[x][k];
          }
          mx[x][y] = v / satBriSmoothSize;
        }
      }
      ms = mx;
      mx = new float[satBriSmoothChartSize][satBriSmoothChartSize];
    }
    return ms;
  }
  
  /**
   * Scans satBriSmoothChartSize cells, so pass only charts that have already been smoothed.
   */
  public float getSatBriChartMax(float[][] m) {
    float r = -Float.MAX_VALUE;
    for (int y = 0; y < satBriSmoothChartSize; y++) {
      float[] mi = m[y];
      for (int x = 0; x < satBriSmoothChartSize; x++) {
        if (r < mi[x]) {
          r = mi[x];
        }
      }
    }
    return r;
  }
  
  public ArrayList<BufferedImage> getFirstNHuePortionsImages(int n) {
    if (satBriCharts.size() < n) {
      n = satBriCharts.size();
    }
    ArrayList<BufferedImage> al = new ArrayList<>();
    for (int k = 0; k < n; k++) {
      al.add(getSatBriImage(k));
    }
    return al;
  }
  
  public BufferedImage getSatBriImage(int k) {
    int cz = satBriChartPixelSize; // each chart is cz x cz pixel
    int b = 3;// +- 3 Frame Threshold
    // Side length is cells times pixel size plus a frame on both sides. For a 24-cell chart this
    // gives 24 * 3 + 6 = 78 pixels.
    int sz = satBriSmoothChartSize * cz + 2 * b;
    BufferedImage bi = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = bi.createGraphics();
    float h = orderedHueVals.get(k) / 255f;
    g2.setColor(new Color(Color.HSBtoRGB(h, 1, 1)));
    g2.setStroke(new BasicStroke(2));
    g2.drawRect(1, 1, sz - 2, sz - 2);
    
    float[][] m = satBriCharts.get(k);
    float mx = getSatBriChartMax(m);
    for (int x = 0; x < satBriSmoothChartSize; x++) {
      for (int y = 0; y < satBriSmoothChartSize; y++) {
        // Scales so the largest cell becomes 255, and adding 0.5 rounds to the nearest grey level.
        int gs = (int) (255 * m[x][y] / mx + 0.5f);
        g2.setColor(new Color(gs, gs, gs));
        g2.fillRect(b + x * cz, b + y * cz, cz, cz);
      }
    }
    g2.dispose();
    return bi;
  }
  
  /**
   * Retrieves the maximum value of a band.
   * 
   * @param band the color band
   * @return the maximum value
   */
  public float getMax(int band) {
    float max = -Float.MAX_VALUE;
    float[] charts = valCharts[band];
    for (int i = 0; i < smoothHistoSize; i++) {
      float d = charts[i];
      if (d > max) {
        max = d;
      }
    }
    return max;
  }
  
  /**
  * projects histo down to a range 'max'
  */
  protected float[] getHistoFloats(int band, float max) {
    float[] iArr = new float[smoothHistoSize];
    float mx = getMax(band);
    float[] d = valCharts[band];
    for (int i = 0; i < smoothHistoSize; i++) {
      // Scales so the highest bin equals max. For an all-zero chart 0 / 0 gives NaN, which the int
      // cast in getHistoInts turns into 0.
      iArr[i] = d[i] * max / mx;
    }
    return iArr;
  }
  
  protected int[] getHistoInts(int band, int max) {
    int[] iArr = new int[smoothHistoSize];
    float[] fArr = getHistoFloats(band, max);
    for (int i = 0; i < smoothHistoSize; i++) {
      iArr[i] = (int) (fArr[i] + .49999);
    }
    return iArr;
  }
  
  public Frame getHistoFrame(int max) {
    BufferedImage image = getHistoImage(max);
    return Frame.newFrame(image);
  }
  
  public Frame getHistoFrame(int band, int max) {
    BufferedImage image = getHistoImage(band, max);
    return Frame.newFrame(image);
  }
  
  public BufferedImage getHistoImage(int max) {
    BufferedImage[] bia = new BufferedImage[inBands];
    for (int band = 0; band < inBands; band++) {
      bia[band] = getHistoImage(band, max);
    }
    int bw = bia[0].getWidth(), bh = bia[0].getHeight(), h = bh * inBands;
    BufferedImage image = new BufferedImage(bw, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    for (int band = 0; band < inBands; band++) {
      BufferedImage bi = bia[band];
      g.drawImage(bi, 0, band * bh, null);
    }
    g.dispose();
    return image;
  }
  
  public BufferedImage getHistoImage(int band, int max) {
    int cBand = band == 0 ? 1 : 0;
    BufferedImage image = new BufferedImage(smoothHistoSize + 2
            * diagramInset, max + 2 * diagramInset,
            BufferedImage.TYPE_INT_RGB);
    int[] iArr = getHistoInts(band, max);
    Graphics2D g = (Graphics2D) image.getGraphics();
    int yo = max + diagramInset;
    float v = 0;
    if ((histoType != T_RGB_HISTO) && band <= 0) {
      for (int i = 0; i < smoothHistoSize; i++) {
        // Hue bars are coloured by their hue, while the padding is drawn white.
        if ((i >= smoothIndent) && (i <= (smoothIndent + nCharts))) {
          g.setColor(new Color(Color.HSBtoRGB((i - smoothIndent)
                  / (float) nCharts, 1, 1)));
        } else {
          g.setColor(Color.WHITE);
        }
        g.drawLine(i + diagramInset, yo, i + diagramInset, yo - iArr[i]);
        v += valCharts[band][i];
      }
    } else {
      g.setColor(Color.WHITE);
      for (int i = 0; i < smoothHistoSize; i++) {
        g.drawLine(i + diagramInset, yo, i + diagramInset, yo - iArr[i]);
        v += valCharts[band][i];
      }
    }
    g.setColor(Color.LIGHT_GRAY);
    g.drawString(I18N.CHARTSUM_TOTALPIXELS_chartSum_totalPixels.value(v, totalPixels), 0, 12);
    
    if (peekSum != null) {
      FloatList pS = peekSum[band];
      IntList p = peekPos[band];
      IntList s = sepPos[band];
      
      g.setColor(new Color(150, 150, 255));
      float mx = -Float.MAX_VALUE;
      float pSum = 0;
      for (int i = 0; i < pS.size(); i++) {
        pSum += pS.get(i);
        if (pS.get(i) > mx) {
          mx = pS.get(i);
        }
      }
      if (Math.abs(pSum - totalPixels) > 1f) {
      }
      g.setColor(Color.GRAY);
      
      g.drawString(new StringBuilder("totalSum: ").append((int) pSum).toString(), 0, 24); //$NON-NLS-1$
      g.drawString(new StringBuilder("pSum [").append(pS.size()).append("]: ").toString(), 0, 36); //$NON-NLS-1$ //$NON-NLS-2$
      for (int i = 0; i < pS.size(); i++) {
        g.drawString(String.format("%6.1f", NumberUtilities.valueOf(pS.get(i))), //$NON-NLS-1$
                (60 + i * 30), 36);
      }
      
      g.drawString(new StringBuilder("pPos [").append(p.size()).append("]: ").toString(), 0, 50); //$NON-NLS-1$ //$NON-NLS-2$
      for (int i = 0; i < p.size(); i++) {
        g.drawString(String.format("%5f", NumberUtilities.valueOf(p.get(i))), //$NON-NLS-1$
                (60 + i * 30), 48);
      }
      g.drawString(new StringBuilder("sPos [").append(s.size()).append("]: ").toString(), 0, 66); //$NON-NLS-1$ //$NON-NLS-2$
      for (int i = 0; i < s.size(); i++) {
        g.drawString(String.format("%5f", NumberUtilities.valueOf(s.get(i))), (60 + i * 30), 62); //$NON-NLS-1$
      }
      
      g.setColor(Color.GREEN);
      for (int i = 0; i < p.size(); i++) {
        // Peak and separator positions are relative, so they are shifted back into padded
        // coordinates for drawing.
        int pi = p.get(i) + smoothIndent;
        g.drawLine(diagramInset + pi - 1, yo + 3, diagramInset + pi - 1, yo + 2);
        g.drawLine(diagramInset + pi, yo + 3, diagramInset + pi, yo + 2);
        g.drawLine(diagramInset + pi + 1, yo + 3, diagramInset + pi + 1, yo + 2);
      }
      g.setColor(Color.RED);
      for (int i = 0; i < s.size(); i++) {
        int si = s.get(i) + smoothIndent;
        g.drawLine(diagramInset + si - 1, yo + 5, diagramInset + si - 1, yo + 4);
        g.drawLine(diagramInset + si, yo + 5, diagramInset + si, yo + 4);
        g.drawLine(diagramInset + si + 1, yo + 5, diagramInset + si + 1, yo + 4);
      }
    }
    // paint indent
    g.setColor(new Color(127, 127, 255, 127));
    g.drawLine(diagramInset + smoothIndent - 1, diagramInset, //
            diagramInset + smoothIndent - 1, diagramHeight + diagramInset);
    g.drawLine(diagramInset + smoothIndent + nCharts, diagramInset, //
            diagramInset + smoothIndent + nCharts, diagramHeight + diagramInset);
    
    g.dispose();
    return image;
  }
  
  /**
  * returns the position of the maximum of 'band' relative to the smoothing indent
  */
  public int getMaxI(int band) {
    float max = -Float.MAX_VALUE;
    int ismax = -1;
    for (int i = 0; i < smoothHistoSize; i++) {
      if (valCharts[band][i] > max) {
        max = valCharts[band][i];
        ismax = i;
      }
    }
    return ismax - smoothIndent;
  }
  
  /**
   * Retrieves the [from, to] limits for a specified band. Returns <code>null</code> if the number of smoothes is larger than 0.
   * 
   * @param band the color band
   * @param maxI the center of the interval
   * @param ratio the destination histogram ratio
   * @return an int[2] array contains the lower and higher limits with maxI in the middle
   */
  public int[] getRatioLimits(int band, int maxI, float ratio) {
    // Only valid on unsmoothed charts. The window grows by one bin on each side and is clipped to
    // the chart until it holds at least ratio of all pixels. At worst it covers the whole chart.
    if (nSmoothes > 0) {
      return null;
    }
    float pSum = 0;
    int from;
    int to = from = -1;
    for (int r = 0; r < nCharts; r++) {
      from = maxI - r;
      if (from < 0) {
        from = 0;
      }
      to = maxI + r;
      if (to > (nCharts - 1)) {
        to = nCharts - 1;
      }
      
      float s = 0;
      for (int x = from; x <= to; x++) {
        s += valCharts[band][x + smoothIndent];
      }
      
      float portion = s / totalPixels;
      if (portion >= ratio) {
        break;
      }
    }
    return new int[] { from, to };
  }
  
  // TODO bandImage for ColorImage
  public BufferedImage getMainColorsImage(int sz) {
    return getMainColorsImage(sz, ""); //$NON-NLS-1$
  }
  
  public BufferedImage getMainColorsImage(int sz, String msg) {
    BufferedImage image;
    if (!hasExternalColorInfo) {
      image = new BufferedImage(sz, sz, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      
      // Draws three columns, one per band, each (sz - 1) / 3 wide, with peak shares stacked from
      // the bottom. For sz 100 each column is 33 pixels wide.
      int bw = (sz - 1) / 3;
      for (int b = 0; b < 3; b++) {
        int n = peekSum[b].size();
        double ps1 = 0;
        for (int i = 0; i < n; i++) {
          // Both ends come from the running sum, so neighbouring segments meet without rounding
          // gaps.
          int o1 = (int) (ps1 * (sz - 1));
          ps1 += peekSum[b].get(i) / totalPixels;
          int o2 = (int) (ps1 * (sz - 1));
          
          int x = b * bw;
          int y = sz - o2;
          int h = o2 - o1;
          
          // Used directly as a 0..255 colour component. Peak positions outside that range make the
          // Color constructor throw IllegalArgumentException.
          int v = peekPos[b].get(i); // both hsb and rgb histo
          Color c = null;
          
          switch (histoType) {
          // the color bands can be: red, green, blue
            case 0:
              switch (b) {
                case 0:
                  c = new Color(v, 0, 0);
                  break;
                case 1:
                  c = new Color(0, v, 0);
                  break;
                case 2:
                  c = new Color(0, 0, v);
                  break;
              }// end switch
              break;
            
            // the color bands can be: hue, saturation, brigthness
            case 1:
              
              float fv;
              float f_1 = 0;
              float f_2 = 0;
              float f_3 = 0;
              
              switch (b) {
                case 0:
                  // h value is mapped to [0-1] and s, v is 1
                  fv = v / 255f;
                  f_1 = fv;
                  f_2 = 1f;
                  f_3 = 1f;
                  break;
                case 1:
                case 2:
                  fv = 0f;
                  f_1 = fv;
                  f_2 = fv;
                  f_3 = v / 255f;
                  break;
              }
              
              c = new Color(Color.HSBtoRGB(f_1, f_2, f_3));
              break;
          }// end switch
          g.setColor(c);
          g.fillRect(x, y, bw, h);
        }
      }
      g.dispose();
    } else {
      image = colorInfo.getImage(sz);
    }
    // The message is drawn only on images at least 25 pixels wide and only when it is non-empty.
    if (sz >= 25) {
      if (msg != null && !"".equals(msg)) { //$NON-NLS-1$
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.drawString(msg, 2, 12);
        g.dispose();
      }
    }
    return image;
  }
}
