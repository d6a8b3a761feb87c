/*
 * Holds one input and one output raster as float[band][x][y] arrays and converts them to and from
 * Frame byte buffers and BufferedImage rasters, dividing 8-bit samples by 255 on the way in and
 * scaling back with rounding on the way out. A subclass implements execute by calling readInData
 * or readInDataAndNormalize, then sizing outData with newOutData and filling it. readInData
 * converts whichever source was set, a Frame before a BufferedImage, and caches the result until a
 * setter or clear call resets inDataReady. getOutFrame and getOutImage rescale outData in place to
 * [0,1] when normalizeOutData is set, then pack it. The static helpers getFrame and getImage route
 * through the single shared instance auxImgOp.
 */
package com.esri.texture.preparation.rectify.image.op;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.nio.ByteBuffer;

import org.corebounce.video.Frame;
import org.corebounce.video.RGB8Frame;

/**
 * The basic template methods obtain either the input image or the output
 * image
 *   as a set of pixel bands represented by float[band][x][y],
 *   assuming this so far as the most convenient representation
 *     for most of the operations.
 */
public abstract class ImageOp {
  
  /**
   * When data bands are to be interpreted as having infinite intervals,
   *  you will be careful when managing them.
   * Pixel values can go anywhere from -Inf to +Inf.
   */
  public static final int INTV_INFINITE = 0;
  /**
   * When data bands are to be interpreted as having a circular-type range,
   *  where the pixel values wrap around from the top to the lowest values
   *    to the top again (like -180° and 180° hue in HSL coordinates)
   */
  public static final int INTV_CIRCULAR = 1;
  
  /**
   * Computes a difference like when subtracting pixels in an HSL system
   * where the angle component values range from -180° to 180° with
   *   the realistic assumption that the difference between say 175° and -175°
   *     is in fact 10° than +350°
   * (which would be the case if the range of values is sought to be clamped
   *   to 0° to 360°)
   */
  public static float circularDifference (float p1, float p2, float range) {
    // The result lies in [-range/2, range/2); e.g. p1 = 175, p2 = -175, range = 360 gives 350,
    // which is >= 180, so 350 - 360 = -10. A single shift is applied, so this holds while |p1 -
    // p2| stays under one and a half ranges.
    float dif = p1 - p2;
    if (dif < -range / 2) {
      dif += range;
    }
    else if (dif >= range / 2) {
      dif -= range;
    }
    return dif;
  }
  
  /**
   * @see circularDifference (float,float,float)
   */
  public static int circularDifference (int p1, int p2, int range) {
    // Integer twin of the float version; range / 2 uses integer division, so for range 360 the
    // result lies in [-180, 180).
    int dif = p1 - p2;
    if (dif < -range / 2) {
      dif += range;
    }
    else if (dif >= range / 2) {
      dif -= range;
    }
    return dif;
  }
  
  /**
   * Computes a distance like when subtracting pixels and then getting the 
   *   absolute value
   * as in an HSL system where the angle component values range from -180° 
   *   to 180° with the realistic assumption that the difference between say 
   *     175° and -175°
   * is in fact 10° than +350° (which would be the case if the range of values 
   *   is sought to be clamped to 0° to 360°)
   * (does not necessarily comply with metric space conditions which would 
   *   say values must be in the range 0° to 180°
   */
  public static float circularDistance (float p1, float p2, float range) {
    // Folds the absolute difference back past the midpoint: 175 and -175 with range 360 give 350,
    // then 360 - 350 = 10. For differences up to one range, the result lies in [0, range/2].
    float dist = p1 - p2;
    if (dist < 0) {
      dist = -dist;
    }
    if (dist > range / 2) {
      dist = range - dist;
    }
    return dist;
  }
  
  /**
   * @see circularDistance (float,float,float)
   */
  public static int circularDistance (int p1, int p2, int range) {
    // Integer twin of the float version; with an odd range the fold point truncates, e.g. range 5
    // folds a distance of 3 to 2 and 4 to 1.
    int dist = p1 - p2;
    if (dist < 0) {
      dist = -dist;
    }
    if (dist > range / 2) {
      dist = range - dist;
    }
    return dist;
  }
  
  /**
   * Shared instance used by the static helpers (such as getFrame() and
   *   getImage()) to turn band data into frames and images.
   */
  protected static ImageOp auxImgOp = new ImageOp () {
    // Never runs an operation. Each getFrame or getImage call overwrites its outData, and getImage
    // also sets normalizeOutData, so those calls share state: a getImage(..., false) leaves
    // normalization off for a later getFrame.
    public float[][][] execute () {
      return null;
    }
  }
  ;
  protected String name;
  
  protected Frame inFrame = null;
  protected BufferedImage inImage = null;
  protected int inBands = 0;
  protected int inWidth = 0;
  protected int inHeight = 0;
  /**
   * inBands, inWidth and inHeight are derived from this array by setInData.
   */
  protected float[][][] inData = null;
  protected boolean inDataNormalized = true;
  /**
   * True once inData matches the current source; setInFrame, setInImage and the clear methods
   * reset it, so the next readInData converts again.
   */
  protected boolean inDataReady = false;
  protected int outBands = 0;
  protected int outWidth = 0;
  protected int outHeight = 0;
  protected float[][][] outData = null;
  protected boolean outDataNormalized = false;
  /**
   * When true, getOutFrame and getOutImage rescale outData in place to [0,1] before converting,
   * and set outDataNormalized.
   */
  protected boolean normalizeOutData = true;
  
  protected int intervalType = INTV_INFINITE;
  
  /**
   * Tested by readInDataAndNormalize against the input's min and max. ALLWAYS always rescales,
   * TOO_VAST rescales when values leave [0,1], TOO_NARROW when they do not reach both 0 and 1,
   * TOO_HIGH when max > 1, and TOO_LOW when min < 0.
   */
  protected static final int NORMALIZE_NEVER = 0;
  protected static final int NORMALIZE_ALLWAYS = 1;
  protected static final int NORMALIZE_TOO_VAST = 2;
  protected static final int NORMALIZE_TOO_NARROW = 3;
  protected static final int NORMALIZE_TOO_HIGH = 4;
  protected static final int NORMALIZE_TOO_LOW = 5;
  
  protected int normalizeMode = NORMALIZE_NEVER;
  
  protected static final float EPSILON = 1/10000F;
  protected static final float SUB_256 = 255.9744F;
  
  public ImageOp () {
    init ();
  }
  
  protected ImageOp (Frame inFrame) {
    setInFrame (inFrame);
    init ();
  }
  
  protected ImageOp (BufferedImage inImage) {
    setInImage (inImage);
    init ();
  }
  
  protected ImageOp (float[][][] inData) {
    setInData (inData);
    init ();
  }
  
  private void init () {
    name = getClass ().getSimpleName ();
  }
  
  public void setName (String name) {
    this.name = name;
  }
  
  public String getName () {
    return name;
  }
  
  public void setInFrame (Frame inFrame) {
    this.inFrame = inFrame;
    inDataReady = false;
  }
  
  public void setInImage (BufferedImage inImage) {
    this.inImage = inImage;
    inDataReady = false;
  }
  
  public void setInData (float[][][] inData) {
    // The array is kept by reference, so in-place normalization changes the caller's array. A null
    // argument returns before the sizes or the ready flag change.
    this.inData = inData;
    if (this.inData == null) {
      return;
    }
    inBands = inData.length;
    // Sizes come from inData[0] and inData[0][0], so there must be at least one band and one
    // column, and all bands and columns must share those lengths.
    inWidth = inData[0].length;
    inHeight = inData[0][0].length;
    inDataReady = true;
  }
  
  public boolean getInDataReady () {
    return inDataReady;
  }
  
  public void setSources (Frame[] inFrames) {
    // Only the first element is used; a null array leaves the current source unchanged.
    if (inFrames == null) {
      return;
    }
    setInFrame (inFrames[0]);
  }
  
  public void setSources (BufferedImage[] inImages) {
    if (inImages == null) {
      return;
    }
    setInImage (inImages[0]);
  }
  
  public void setSources (float[][][][] inDatas) {
    if (inDatas == null) {
      return;
    }
    setInData (inDatas[0]);
  }
  
  public void setIntervalType (int intervalType) {
    this.intervalType = intervalType;
  }
  
  public void clearInFrame () {
    // Only the frame reference is dropped; inData stays, but once it is no longer marked ready,
    // the next readInData reads inImage instead or returns false.
    inFrame = null;
    inDataNormalized = false;
    inDataReady = false;
  }
  
  public void clearInImage () {
    inImage = null;
    inDataNormalized = false;
    inDataReady = false;
  }
  
  public void clearInData () {
    inData = null;
    inDataNormalized = false;
    inDataReady = false;
  }
  
  public void clearOutData () {
    outData = null;
    outDataNormalized = false;
  }
  
  public Frame getInFrame () {
    return inFrame;
  }
  
  public BufferedImage getInImage () {
    return inImage;
  }
  
  public float[][][] getInData () {
    return inData;
  }
  
  public float[][][] getOutData () {
    return outData;
  }
  
  public int getInBands () {
    return inBands;
  }
  
  public int getOutBands () {
    return outBands;
  }
  
  public boolean getInDataNormalized () {
    return inDataNormalized;
  }
  
  public boolean getOutDataNormalized () {
    return outDataNormalized;
  }
  
  public int getInWidth () {
    return inWidth;
  }
  
  public int getInHeight () {
    return inHeight;
  }
  
  public int getOutWidth () {
    return outWidth;
  }
  
  public int getOutHeight () {
    return outHeight;
  }
  
  public void setNormalizeMode (int normalizeMode) {
    this.normalizeMode = normalizeMode;
  }
  
  public int getNormalizeMode () {
    return normalizeMode;
  }
  
  /**
   * Reads the input, then rescales it in place to [0,1] when the mode's test on the min/max pair
   * holds; e.g. with NORMALIZE_TOO_HIGH, a range of [0, 2] is rescaled so 1.0 becomes 0.5, while
   * [0.2, 0.8] is left as is.
   */
  public boolean readInDataAndNormalize () {
    if (normalizeMode == NORMALIZE_NEVER) {
      return readInData ();
    }
    else {
      if (!readInData ()) return false;
      
      // Every true return from readInData leaves inDataReady set, so this range is computed from
      // inData rather than being null.
      float[] range = getInDataRange ();
      float rmin = range[0];
      float rmax = range[1];
      boolean normalize = false;
      switch (normalizeMode) {
        case NORMALIZE_ALLWAYS:
          normalize = true;
          break;
        case NORMALIZE_TOO_VAST:
          normalize = (rmin < 0 || rmax > 1);
          break;
        case NORMALIZE_TOO_NARROW:
          normalize = (rmin > 0 || rmax < 1);
          break;
        case NORMALIZE_TOO_HIGH:
          normalize = (rmax > 1);
          break;
        case NORMALIZE_TOO_LOW:
          normalize = (rmin < 0);
          break;
      }
      if (normalize) {
        // Passing the range already found spares normalizeData a second min/max pass.
        normalizeData (inData, range);
      }
      
      return true;
    }
  }
  
  /**
   * Conversion happens once: ready data returns at once, otherwise a Frame source wins over a
   * BufferedImage. Both paths mark the data as normalized, since samples are divided by 255.
   */
  public boolean readInData () {
    if (inDataReady) {
      return true;
    }
    if (inFrame != null) {
      readInFrame ();
      inDataNormalized = true;
      inDataReady = true;
      return true;
    }
    else if (inImage != null) {
      readInImage ();
      inDataNormalized = true;
      inDataReady = true;
      return true;
    }
    else {
      inDataReady = false;
      return false;
    }
  }
  
  /**
   * Reads the buffer from position zero, pixelSize bytes per pixel; & 0xFF treats each byte as
   * unsigned, so byte -1 becomes 255 and then 1.0.
   */
  public static float[][][] readFrame (Frame inFrame) {
    int bandCount = inFrame.pixelSize;
    int inWidth = inFrame.dimI;
    int inHeight = inFrame.dimJ;
    ByteBuffer inFramePixels = inFrame.pixels;
    float[][][] inData;
    inFramePixels.rewind ();
    inData = new float[bandCount][inWidth][inHeight];
    for (int y = inHeight; --y >= 0; ) {
      // Frame rows are stored bottom up, so the first row of bytes lands at y = inHeight - 1; x
      // runs within each row and bands are innermost.
      for (int x = 0; x < inWidth; x++) {
        for (int k = 0; k < bandCount; k++) {
          inData[k][x][y] = (float)(inFramePixels.get() & 0xFF) / 255;
        }
      }
    }
    return inData;
  }
  
  protected void readInFrame () {
    setInData (readFrame (inFrame));
  }
  
  public static float[][][] readImage (BufferedImage inImage) {
    if (inImage == null) {
      return null;
    }
    float[][][] inData;
    // getData returns a copy of the whole raster, so later changes to the image do not reach
    // inData; an 8-bit sample of 51 becomes 0.2.
    Raster inRaster = inImage.getData ();
    int bandCount = inRaster.getNumBands ();
    int inWidth = inRaster.getWidth ();
    int inHeight = inRaster.getHeight ();
    inData = new float[bandCount][inWidth][inHeight];
    for (int k = 0; k < bandCount; k++) {
      float[][] inBandData = inData[k];
      for (int x = 0; x < inWidth; x++) {
        float[] inBandRowData = inBandData[x];
        for (int y = 0; y < inHeight; y++) {
          inBandRowData[y] = (float)inRaster.getSample (x, y, k) / 255;
        }
      }
    }
    return inData;
  }
  
  protected void readInImage () {
    setInData (readImage (inImage));
  }
  
  /**
   * The three size fields are set even when bandCount is 0 and outData becomes null.
   */
  protected void newOutData (int bandCount, int width, int height) {
    outBands = bandCount;
    outWidth = width;
    outHeight = height;
    if (bandCount == 0) {
      outData = null;
    }
    else {
      outData = new float[bandCount][width][height];
    }
  }
  
  public abstract float[][][] execute ();
  
  /**
   * Sizes come from the first band and column, as in setInData; the array is stored by reference,
   * so output normalization rewrites it.
   */
  public void setOutData (float[][][] outData) {
    this.outData = outData;
    if (this.outData == null) {
      return;
    }
    outBands = outData.length;
    outWidth = outData[0].length;
    outHeight = outData[0][0].length;
  }
  
  public static BufferedImage flipVertically (BufferedImage outImage) {
    BufferedImage finalOutImage = new BufferedImage (outImage.getWidth (), outImage.getHeight (), BufferedImage.TYPE_INT_RGB);
    // Scaling by -1 and then translating by the height maps row y to row h - 1 - y, so for h = 4,
    // row 0 lands on row 3. The filter with a null destination creates the result image.
    AffineTransform at = AffineTransform.getScaleInstance (1, -1);
    at.translate (0, -outImage.getHeight (null));
    AffineTransformOp atop = new AffineTransformOp (at, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
    finalOutImage = atop.filter (outImage, null);
    return finalOutImage;
  }
  
  /**
   * Computes the minimum and maximum pixel values over all bands.
   * @param data band data as [band][x][y]
   * @return a 2-element array with the minimum at 0 and maximum at 1
   */
  public static float[] getDataRange (float[][][] data) {
    int bandCount = data.length;
    int width = data[0].length;
    int height = data[0][0].length;
    
    // Seeded with the extreme floats so the first sample replaces both bounds; every band is
    // scanned, including any beyond the first three.
    float pmin = Float.MAX_VALUE;
    float pmax = -Float.MAX_VALUE;
    
    for (int band = 0; band < bandCount; band++) {
      float[][] bandData = data[band];
      for (int x = 0; x < width; x++) {
        float[] bandRowData = bandData[x];
        for (int y = 0; y < height; y++) {
          if (bandRowData[y] < pmin) {
            pmin = bandRowData[y];
          }
          if (bandRowData[y] > pmax) {
            pmax = bandRowData[y];
          }
        }
      }
    }
    
    return new float[] {
      pmin, pmax
    };
  }
  
  public float[] getInDataRange () {
    // Returns null until readInData or setInData has made the input ready.
    if (inDataReady) {
      return getDataRange (inData);
    }
    return null;
  }
  
  public float[] getOutDataRange () {
    if (outData != null) {
      return getDataRange (outData);
    }
    return null;
  }
  
  public void normalizeInData () {
    if (inData == null) {
      inDataNormalized = false;
      return;
    }
    // Passing null forces a fresh min/max scan; the rescale overwrites inData itself.
    normalizeData (inData, null);
    inDataNormalized = true;
  }
  
  public void normalizeOutData () {
    if (outData == null) {
      outDataNormalized = false;
      return;
    }
    normalizeData (outData, null);
    outDataNormalized = true;
  }
  
  protected static void normalizeData (float[][][] data, float[] dataRange) {
    if (data == null) {
      return;
    }
    // One band is rescaled by its own range. More bands go to normalizeColorData with one shared
    // range, which keeps the relative levels between channels.
    if (data.length == 1) {
      normalizeGrayData (data, dataRange);
    }
    else {
      normalizeColorData (data, dataRange, true);
    }
  }
  
  protected static void normalizeGrayData (float[][][] data, float[] dataRange) {
    int width = data[0].length;
    int height = data[0][0].length;
    if (dataRange == null) {
      dataRange = getDataRange (data);
    }
    float pmin = dataRange[0];
    float pmax = dataRange[1];
    float[][] bandData = data[0];
    // Maps [pmin, pmax] onto [0,1]: with pmin 2 and pmax 6, the value 4 becomes 0.5. A flat band
    // keeps divisor 1, so every value becomes 0 instead of dividing by zero.
    float collapsedRange = pmax - pmin;
    if (collapsedRange == 0) {
      collapsedRange = 1;
    }
    for (int x = 0; x < width; x++) {
      float[] bandRowData = bandData[x];
      for (int y = 0; y < height; y++) {
        bandRowData[y] = (bandRowData[y] - pmin) / collapsedRange;
      }
    }
  }
  
  /**
   * Only bands 0 to 2 are rescaled, so the data needs at least three bands. When components are
   * normalized together, the shared range from getDataRange spans all bands; otherwise each of the
   * three gets its own min and max.
   */
  protected static void normalizeColorData (float[][][] data, float[] dataRange, boolean normalizeComponentsTogether) {
    int width = data[0].length;
    int height = data[0][0].length;
    
    float[] tmin = new float[3];
    float[] tmax = new float[3];
    
    float pmin = Float.MAX_VALUE;
    float pmax = -Float.MAX_VALUE;
    
    if (!normalizeComponentsTogether) {
      for (int channel = 0; channel < 3; channel++) {
        tmin[channel] = Float.MAX_VALUE;
        tmax[channel] = -Float.MAX_VALUE;
        float[][] bandData = data[channel];
        for (int x = 0; x < width; x++) {
          float[] bandRowData = bandData[x];
          for (int y = 0; y < height; y++) {
            float p = bandRowData[y];
            if (p < tmin[channel]) {
              tmin[channel] = p;
            }
            if (p > tmax[channel]) {
              tmax[channel] = p;
            }
          }
        }
      }
    }
    else {
      if (dataRange == null) {
        dataRange = getDataRange (data);
      }
      pmin = dataRange[0];
      pmax = dataRange[1];
    }
    // For each channel, subtracts its own or the shared minimum and divides by that span; a flat
    // span is replaced by 1, as in normalizeGrayData.
    for (int channel = 0; channel < 3; channel++) {
      float wmin = normalizeComponentsTogether ? pmin : tmin[channel];
      float collapsedRange = normalizeComponentsTogether ? pmax - pmin : tmax[channel] - tmin[channel];
      if (collapsedRange == 0) {
        collapsedRange = 1;
      }
      float[][] bandData = data[channel];
      for (int x = 0; x < width; x++) {
        float[] bandRowData = bandData[x];
        for (int y = 0; y < height; y++) {
          bandRowData[y] = (bandRowData[y] - wmin) / collapsedRange;
        }
      }
    }
  }
  
  /**
   * Returns a new array weighting data0 by alpha and data1 by 1 - alpha, e.g. alpha 0.25 with 0.8
   * and 0.4 gives 0.2 + 0.3 = 0.5. Null inputs, or a band count, width or height that differ
   * (checked on the first band and column), give null.
   */
  public static float[][][] alphaBlendData (float[][][] data0, float[][][] data1, float alpha) {
    if (data0 == null || data1 == null) {
      return null;
    }
    int bandCount = data0.length;
    if (bandCount != data1.length) {
      return null;
    }
    int width = data0[0].length;
    if (width != data1[0].length) {
      return null;
    }
    int height = data0[0][0].length;
    if (height != data1[0][0].length) {
      return null;
    }
    
    float oneMinusAlpha = 1 - alpha;
    
    float[][][] dataF = new float[bandCount][width][height];
    for (int iband = 0; iband < bandCount; iband++) {
      float[][] dataF0 = data0[iband];
      float[][] dataF1 = data1[iband];
      float[][] dataFF = dataF[iband];
      for (int x = 0; x < width; x++) {
        float[] dataF0Row = dataF0[x];
        float[] dataF1Row = dataF1[x];
        float[] dataFFRow = dataFF[x];
        for (int y = 0; y < height; y++) {
          dataFFRow[y] = alpha * dataF0Row[y] + oneMinusAlpha * dataF1Row[y];
        }
      }
    }
    return dataF;
  }
  
  /**
   * Loads outData into the shared auxImgOp and converts it: one band becomes a gray RGB frame, and
   * more bands use the first three. Normalization follows whatever normalizeOutData the shared
   * instance last held, and it rescales the caller's array in place.
   */
  public static Frame getFrame (float[][][] outData) {
    if (outData == null) {
      return null;
    }
    auxImgOp.setOutData (outData);
    if (outData.length == 1) {
      return auxImgOp.getGrayOutFrame ();
    }
    else {
      return auxImgOp.getColorOutFrame ();
    }
  }
  
  public Frame getOutFrame () {
    if (outData == null) {
      return null;
    }
    if (outBands == 1) {
      return getGrayOutFrame ();
    }
    else {
      return getColorOutFrame ();
    }
  }
  
  /**
   * Packs bands 0 to 2 into interleaved RGB bytes: row y starts at y * 3 * outWidth, pixel x at 3
   * * x, channel k at offset k. Adding 0.5 before the cast rounds, so 0.5 gives 128; values above
   * 127 become negative bytes with the same unsigned bits.
   */
  protected RGB8Frame getColorOutFrame () {
    if (normalizeOutData) normalizeOutData ();
    
    byte[] pixels = new byte[3 * outWidth * outHeight];
    int dimStride = 3 * outWidth;
    for (int channel = 0; channel < 3; channel++) {
      float[][] bandData = outData[channel];
      for (int x = 0; x < outWidth; x++) {
        float[] bandRowData = bandData[x];
        for (int y = 0; y < outHeight; y++) {
          pixels[y * dimStride + 3 * x + channel] = (byte)(bandRowData[y] * 255f + 0.5F);
        }
      }
    }
    return new RGB8Frame (outWidth, outHeight, 1, pixels);
  }
  
  protected Frame getGrayOutFrame () {
    if (normalizeOutData) normalizeOutData ();
    
    // The frame still holds three bytes per pixel, laid out as in getColorOutFrame.
    byte[] pixels = new byte[3 * outWidth * outHeight];
    int dimStride = 3 * outWidth;
    // the single gray band is copied into all three RGB channels
    float[][] bandData = outData[0];
    for (int channel = 0; channel < 3; channel++) {
      for (int x = 0; x < outWidth; x++) {
        float[] bandRowData = bandData[x];
        for (int y = 0; y < outHeight; y++) {
          pixels[y * dimStride + 3 * x + channel] = (byte)(bandRowData[y] * 255f + 0.5F);
        }
      }
    }
    return new RGB8Frame (outWidth, outHeight, 1, pixels);
  }
  
  /**
   * Like getFrame, but also sets the shared instance's normalizeOutData, which stays in force for
   * later getFrame and getImage calls.
   */
  public static BufferedImage getImage (float[][][] outData, boolean normalize) {
    if (outData == null) {
      return null;
    }
    auxImgOp.setOutData (outData);
    auxImgOp.normalizeOutData = normalize;
    if (outData.length == 1) {
      return auxImgOp.getGrayOutImage ();
    }
    else {
      return auxImgOp.getColorOutImage ();
    }
  }
  
  public BufferedImage getOutImage () {
    if (outData == null) {
      return null;
    }
    if (outBands == 1) {
      return getGrayOutImage ();
    }
    else {
      return getColorOutImage ();
    }
  }
  
  /**
   * Writes bands 0 to 2 into the raster's red, green and blue samples with the same rounding as
   * the frame path; 1.0 gives 255.5, truncated to 255.
   */
  protected BufferedImage getColorOutImage () {
    if (normalizeOutData) normalizeOutData ();
    
    BufferedImage outImage = new BufferedImage (outWidth, outHeight, BufferedImage.TYPE_INT_RGB);
    WritableRaster rgbRaster = outImage.getRaster ();
    for (int k = 0; k < 3; k++) {
      float[][] inBandData = outData[k];
      for (int x = 0; x < outWidth; x++) {
        float[] inBandRowData = inBandData[x];
        for (int y = 0; y < outHeight; y++) {
          rgbRaster.setSample (x, y, k, (int)(inBandRowData[y] * 255f + 0.5F));
        }
      }
    }
    return outImage;
  }
  
  /**
   * The single band goes into an 8-bit gray image, rounded like the color path, so 0.2 gives 51.
   */
  protected BufferedImage getGrayOutImage () {
    if (normalizeOutData) normalizeOutData ();
    
    BufferedImage outImage = new BufferedImage (outWidth, outHeight, BufferedImage.TYPE_BYTE_GRAY);
    WritableRaster grayRaster = outImage.getRaster ();
    float[][] inBandData = outData[0];
    for (int x = 0; x < outWidth; x++) {
      float[] inBandRowData = inBandData[x];
      for (int y = 0; y < outHeight; y++) {
        grayRaster.setSample (x, y, 0, (int)(inBandRowData[y] * 255f + 0.5F));
      }
    }
    return outImage;
  }
  
  public BufferedImage[] getOpImages () {
    // Returns an empty array here, as getOpImageNames does, so the two lists stay the same length.
    return new BufferedImage[0];
  }
  
  public String[] getOpImageNames () {
    return new String[0];
  }
  
}
