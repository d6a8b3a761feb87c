/*
 * Reduces band data to one band: either the mean of every input band, or a copy of one chosen
 * band. The constructors only store the source and band choice; execute reads the input through
 * readInData, fills a one-band output of the same width and height, and returns it, or null when
 * no source is set.
 */
package com.esri.texture.preparation.rectify.image.op;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

/**
 * Converts a color image to one of its primary color bands (or
 * to the gray scale version: average of the three bands).
 */
public class Grayscale extends ImageOp {
  
  public static final int ALL = 0;
  public static final int RED = 1;
  public static final int GREEN = 2;
  public static final int BLUE = 3;
  
  protected int band = ALL;
  
  public Grayscale () {
  }
  
  public Grayscale (int band) {
    this.band = band;
  }
  
  public Grayscale (Frame inFrame) {
    setInFrame (inFrame);
  }
  
  public Grayscale (Frame inFrame, int band) {
    this (inFrame);
    this.band = band;
  }
  
  public Grayscale (BufferedImage inImage) {
    setInImage (inImage);
  }
  
  public Grayscale (BufferedImage inImage, int band) {
    this (inImage);
    this.band = band;
  }
  
  public Grayscale (float[][][] inData) {
    setInData (inData);
  }
  
  public Grayscale (float[][][] inData, int band) {
    this (inData);
    this.band = band;
  }
  
  public void setBand (int band) {
    this.band = band;
  }
  
  public float[][][] execute () {
    if (readInData ()) {
      newOutData (1, inWidth, inHeight);
      float[][] outBandData = outData[0];
      if (band == ALL) {
      for (int x = 0; x < inWidth; x++) {
        for (int y = 0; y < inHeight; y++) {
          float g = 0.0F;
          for (int iband = 0; iband < inBands; iband++) {
            g += inData[iband][x][y];
          }
          // Divides by inBands rather than a fixed three, so every input band counts; e.g. values
          // 0.2, 0.4 and 0.9 average to 0.5.
          outBandData[x][y] = g / inBands;
        }
      }
      }
      else {
        // The band constants start at 1 for RED, so band - 1 picks the input band; GREEN reads
        // inData[1].
        float[][] inBandData = inData[band - 1];
        for (int x = 0; x < inWidth; x++) {
          float[] inBandRowData = inBandData[x];
          float[] outBandRowData = outBandData[x];
          for (int y = 0; y < inHeight; y++) {
            outBandRowData[y] = inBandRowData[y];
          }
        }
      }
      return outData;
    }
    else {
      return null;
    }
  }
  
}
