/*
 * Describes an image's colour as three bands (hue/saturation/brightness or red/green/blue), each a
 * list of value/portion pairs, and scores how alike two such descriptions are. The constructor
 * re-sorts each band's list so the largest portion comes first, and the largest-portion and
 * value-equality tests rely on that order. getSimilarity dispatches on a type constant; the HSB
 * measure combines per-band mean values with a hue correspondence from getBandCorrespondence/bc1,
 * and keeps its intermediate values in hsbSimInfo for getHSBSimilarityInfo to read afterwards.
 * getImage renders the bands as stacked coloured bars.
 */
package com.esri.texture.preparation.rectify.image.op.color;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

public class ColorInfo
{
  private static final boolean DBG = false;
  
  /* correspondence types */
  public static final int ST_SUM_VALUE_EQUALITIES    = 0;
  public static final int ST_LARGEST_PORTION         = 1;
  public static final int ST_MINIMAL_PORTIONS_SUM    = 2;
  public static final int ST_SUM_BAND_DISTANCES      = 3;
  public static final int ST_HSB                     = 4;

  /* colortypes */
  public static final int RGB   = 0;
  public static final int HSB   = 1;
  
  /**
   * Either RGB or HSB; only getImage reads it, to decide how each band's values are painted.
   */
  public int colorType;

  /**
   * Requires an array of at least three lists. The lists passed in are reordered in place and kept
   * by reference, not copied.
   */
  public ColorInfo(int colorType, ArrayList<BandPortion>[] bandPortions)
  {
    this.colorType = colorType;
    this.bandPortions = bandPortions;
    
    for (int b=0; b<3; b++)
    {
      int len = bandPortions[b].size();
      BandPortion[] arr = new BandPortion[len];
      for (int i=0; i<len; i++)
        arr[i] = (BandPortion)bandPortions[b].get(i);

      //sort arr (highest comes first)
      Arrays.sort(arr);
      // Writing the sorted array back from its end reverses it, so index 0 holds the largest
      // portion; equal portions keep no defined value order.
      for (int i=0; i<len; i++)
        bandPortions[b].set(i, arr[len-1 - i]);
    }
  }

  /**
   * Set by the five-argument overload and passed on by getHSBSimilarity; the correspondence
   * methods shown never read it.
   */
  boolean debugOut = false;
  
  /**
   * Stores the flag on this instance only, not on ci, then delegates to the four-argument
   * overload.
   */
  public float getBandCorrespondence(int bandNum, ColorInfo ci, int tolerance, 
      boolean src2DstOnly, boolean debugOut)
  {
    this.debugOut = debugOut;
    return getBandCorrespondence(bandNum, ci, tolerance, src2DstOnly);
  }
  
  public float getBandCorrespondence(int bandNum, ColorInfo ci, int tolerance, 
      boolean src2DstOnly)
  {
    // With bcVariant at its initial 1 this returns bc1's best-match score; any other value falls
    // through to the all-pairs sum below, where every pair within tolerance adds to the result.
    switch (bcVariant)
    {
      case 1: return bc1(bandNum, ci, tolerance, src2DstOnly);
    }

    // Counts only calls that take the all-pairs path.
    exeCount++;
    
    float bc = 0;
    
    ArrayList band = this.bandPortions[bandNum];
    for (int i=0; i<band.size(); i++)
    {
      BandPortion bp1 = (BandPortion) band.get(i);
      int band1Value = bp1.value;
      float band1Portion = bp1.portion;
      
      ArrayList band2 = ci.bandPortions[bandNum];
      
      for (int j=0; j<band2.size(); j++)
      {
        BandPortion bp2 = (BandPortion) band2.get(j);
        int band2Value = bp2.value;
        float band2Portion = bp2.portion;
        
        int diff;
        // Circular distance on the 0..255 hue wheel: for values 250 and 5, diff = 245, which
        // exceeds 128 and becomes 256 - 245 = 11.
        if (src2DstOnly) {
          diff = band1Value - band2Value;
          if (diff < 0)
            diff = 256 + diff;
          
          if (diff > 128)
            diff = 256 - diff; //we want to count hue in different directiosns, e.g. 1 there and 1 here as equality
        }
        else {
          diff = Math.abs(band1Value - band2Value);
        }
        // Pairs up to twice the tolerance count, with a weight falling linearly to zero at
        // 2*tolerance: tolerance 10 and diff 11 give min(portion1, portion2) * (1 - 11/20) = 0.45
        // * the smaller portion.
        if (diff <= 2*tolerance) {
          bc += Math.min(band1Portion, band2Portion) * (1f - (float) diff / tolerance / 2f);
        }
      }
    }
    
    return bc;
  }

  //for each portion of this band only the best matching portion of the other band counts
  protected float bc1(int bandNum, ColorInfo ci, int tolerance, boolean src2DstOnly)
  {
    // The sum runs over this band's entries only, so bc1(a, b) generally differs from bc1(b, a);
    // getHSBSimilarity calls it both ways and averages.
    float bc = 0;
    
    ArrayList band = this.bandPortions[bandNum];
    for (int i=0; i<band.size(); i++)
    {
      BandPortion bp1 = (BandPortion) band.get(i);
      int band1Value = bp1.value;
      float band1Portion = bp1.portion;
      
      ArrayList band2 = ci.bandPortions[bandNum];
      float maxBC = 0;
      for (int j=0; j<band2.size(); j++)
      {
        BandPortion bp2 = (BandPortion) band2.get(j);
        
        int band2Value = bp2.value;
        float band2Portion = bp2.portion;
        
        int diff;
        
        if (src2DstOnly) {
          diff = band1Value - band2Value;
          if (diff < 0)
            diff = 256 + diff;
          
          if (diff > 128)
            diff = 256 - diff; //we want to count hue in different directiosns, e.g. 1 there and 1 here as equality
        }
        else {
          diff = Math.abs(band1Value - band2Value);
        }
        
        if (diff <= 2*tolerance ) {
          float bci = Math.min(band1Portion, band2Portion) * (1f - (float) diff / tolerance / 2f);
          if (bci > maxBC)
            maxBC = bci;
        }
      }
      // An entry with no partner within 2*tolerance adds 0.
      bc += maxBC;
    }
    
    return bc;
  }

  /**
   * Portion-weighted mean of the band's values: value 100 at portion 0.25 and 200 at portion 0.75
   * give 25 + 150 = 175.
   */
  public int getBandMeanValue(int bandNum)
  {
    float meanValue = 0;
    
    ArrayList band = this.bandPortions[bandNum];
    for (int i=0; i<band.size(); i++)
    {
      BandPortion bp = (BandPortion) band.get(i);
      meanValue += bp.value * bp.portion;
    }
    
    // Adding 0.5 before truncating rounds a non-negative mean to the nearest integer.
    return (int) (meanValue + 0.5f);
  }

  
  /* color info params */
  public ArrayList<BandPortion>[] bandPortions; //sorted by portion, largest first

  
  /**
   * Unknown type constants return -1; the two types handled by getMinimalPortionsSumSimilarity and
   * getSumBandDistancesSimilarity return 0.
   */
  public float getSimilarity(ColorInfo ci, int similarityType)
  {
    float sim = -1;
    
    switch (similarityType)
    {
      case ST_SUM_VALUE_EQUALITIES  : sim = getSumValueEqualitiesSimilarity(ci); break;
      case ST_SUM_BAND_DISTANCES    : sim = getSumBandDistancesSimilarity(ci); break;
      case ST_LARGEST_PORTION       : sim = getLargestPortionSimilarity(ci); break;
      case ST_MINIMAL_PORTIONS_SUM  : sim = getMinimalPortionsSumSimilarity(ci); break;
      case ST_HSB                   : sim = getHSBSimilarity(ci); break;
    }
    
    return sim;
  }
  
  protected float getSumValueEqualitiesSimilarity(ColorInfo ci)
  {
    //look for similar bands in all bands
    //similarity is counted as sum of value equalities
    //TODO: it is for efficiency only and should use lower overall detalization in portions for images for deciding whether to compute detailed portions

    boolean similar = true;
    // Values within 15 count as equal, and each band must gather at least 0.20 of matched portion.
    int valueEqualityTolerance = 15;
    double sumEqualPortionsThreshold = 0.20;
    
    int arrayLen=3;

    int[] sumEqualPortionsInd = new int[arrayLen];
    double[] sumEqualPortions = new double[arrayLen];
    
    for (int i=0; i<arrayLen; i++)
    {
      sumEqualPortionsInd[i] = 0;
      sumEqualPortions[i] = 0;
      
      ArrayList band1 = this.bandPortions[i];
      ArrayList band2 = ci.bandPortions[i];
      
      for (int j=0; j<band1.size(); j++)
      {
        int di1 = ((BandPortion) band1.get(j)).value;
        
        // Only the first partner in band2's largest-portion-first order that lies within tolerance
        // is counted, because of the break.
        for (int k=0; k<band2.size(); k++)
        {
          int di2 = ((BandPortion) band2.get(k)).value;
          if (Math.abs(di1 - di2) <= valueEqualityTolerance)
          {
            sumEqualPortionsInd[i] ++;
            sumEqualPortions[i] += Math.min(((BandPortion) band1.get(j)).portion, ((BandPortion) band2.get(k)).portion);
            break;
          }
        }
      }
      
      // The non-short-circuit & still evaluates every band; the result is 1 only if all three
      // bands pass, otherwise 0.
      similar = similar & (sumEqualPortions[i] >= sumEqualPortionsThreshold);
    }
    
    return similar ? 1 : 0;
  }

  /**
   * Compares only the largest-portion entry of each band: hue within 10 on the circular scale,
   * saturation within 20, brightness within 100. Returns 1 or 0.
   */
  protected float getLargestPortionSimilarity(ColorInfo ci)
  {
    //Stricter equality criterion. Check if largest portions are similar.
    
    boolean similar = true;
    
    // get(0) requires each band of both objects to hold at least one entry; an empty list throws
    // IndexOutOfBoundsException.
    int hue1 = ((BandPortion)bandPortions[0].get(0)).value;
    int hue2 = ((BandPortion)ci.bandPortions[0].get(0)).value;
    int hueDiffTolerance = 10;
    
    int hueDiff = hue1 - hue2;
    if (hueDiff < 0)
      hueDiff = 256 + hueDiff;
    
    if (hueDiff > 128)
      hueDiff = 256 - hueDiff; //we want to count hue in different directiosns, e.g. 1 there and 1 here as equality
    
    //ok, now saturation 
    int satDiffTolerance = 20; //less then size of near-red
    
    int sat1 = ((BandPortion)bandPortions[1].get(0)).value;
    int sat2 = ((BandPortion)ci.bandPortions[1].get(0)).value;
    
    int satDiff = Math.abs(sat1 - sat2);
    
    //distance of hue and saturation in cartesian coordinates; not used for the result
    double hue = 2 * Math.PI * hue1 / 255d;
    double hue2Rad = 2 * Math.PI * hue2 / 255d;
    
    double sat = sat1 / 255f;
    double sat2Rad = sat2 / 255f;
    
    double x = sat * Math.cos(hue);
    double y = sat * Math.sin(hue);
    
    double x2 = sat2Rad * Math.cos(hue2Rad);
    double y2 = sat2Rad * Math.sin(hue2Rad);
    
    double dx = x - x2;
    double dy = y - y2;
    
    double diff = Math.sqrt(dx*dx + dy*dy);
    
    double diffTolerance = 0.20;
    
    similar = similar & 
              (hueDiff <= hueDiffTolerance) & 
              (satDiff <= satDiffTolerance) &
              (Math.abs(((BandPortion)bandPortions[2].get(0)).value - ((BandPortion)ci.bandPortions[2].get(0)).value) <= 100);
    
    return similar ? 1 : 0;
  }

  /**
   * Returns 0 for any input.
   */
  protected float getMinimalPortionsSumSimilarity(ColorInfo ci)
  {
    return 0;
  }

  /**
   * Returns 0 for any input.
   */
  protected float getSumBandDistancesSimilarity(ColorInfo ci)
  {
    return 0;
  }

  /**
   * Null until getHSBSimilarity has run, then replaced by each further call.
   */
  protected HSBSimilarityInfo hsbSimInfo = null;
  public HSBSimilarityInfo getHSBSimilarityInfo()
  {
    return hsbSimInfo; //this is the info of the last similarity measured by the method hsb.
  }

  /**
   * Plain record of the intermediate and final values from one getHSBSimilarity call, named after
   * the local variables they copy.
   */
  public static class HSBSimilarityInfo
  {
    public int satMean1;
    public int satMean2;
    public int meanSatMean;
    public double hueTolD;
    public int hueTol;
    public float hueCorr1;
    public float hueCorr2;
    public float hueCorrMean;
    
    public int satDist;
    public double satCorr;
    
    public int briMean1;
    public int briMean2;
    public int briDist;
    public double briCorr;
    
    public double hueSatCorr;
    public double hueSatBriCorr;
  }

  
  /**
   * Widens an angular hue tolerance as saturation drops: 2*atan2(tan(t/2), s). For t = PI/10, s =
   * 1 gives PI/10 back, s = 0.5 gives about 0.614 rad, and s = 0 gives PI.
   */
  protected double computeHueTolerance(double hueTolR, float saturation)
  {
    double x = Math.tan(hueTolR/2d);
    double y = Math.atan2(x, saturation);
    double hueTolerance = 2*y;
    
    return hueTolerance;
  }
  
  protected float getHSBSimilarity(ColorInfo ci)
  {
    /* Algo:
     *   1. determine deterioration caused by hue similarity
     *   2. determine deterioration caused by saturation
     *   3. determine deterioration caused by brightness
     */
    
    /* 
     * Consider correspondence along hue axis and a fixed hue tolerance.
     * How tolerance along hue axis looks like depends on saturation.
     * So, we will consider correspondence to be between 1-st and 2-nd images along the hue axis,
     * take the mean of two correspondence values and correct it according to the saturation value.
     */
    
    //check hue similarity
    int satM1 = getBandMeanValue(1);
    int satM2 = ci.getBandMeanValue(1);
    
    // Integer division, so a mean of 200 and 151 is 175.
    int satMean = (satM1 + satM2) / 2;
    
    double saturation = satMean / 255f;
    
    //compute hue tolerance depending on hue and saturation
    double thR = Math.PI / 10; //hue tolerance in radians
    double thtr = computeHueTolerance(thR, (float)saturation);
    
    // Maps radians onto the 0..255 hue scale, where PI is 128: full saturation gives (0.1)*128 =
    // 12, saturation 0.5 gives 25, and zero saturation gives 128.
    int htt = (int) ( (thtr / Math.PI) * 128 ); //scale to the 0..255 hue value range
    
    // Each direction scores one band's entries against the other band, and averaging the two makes
    // the hue term symmetric.
    float hueCorr1 = getBandCorrespondence(0, ci, htt, true, debugOut);
    float hueCorr2 = ci.getBandCorrespondence(0, this, htt, true, debugOut);
    
    float hueCorrMean = (hueCorr1 + hueCorr2)/2;
    
    float satThreshold = 0.8f;
    
    int satDiff = Math.abs(satM1 - satM2);
    // Linear penalty on mean saturation difference: a difference of 50 gives 1 - 50/255 of about
    // 0.80.
    double satCorr = 1 - satDiff / 255d;
    
    double hueSatCorr = hueCorrMean * satCorr;
    
    double briThreshold = 0.8;
    
    int briM1 = this.getBandMeanValue(2);
    int briM2 = ci.getBandMeanValue(2);
    
    int briDiff = Math.abs(briM1 - briM2);
    double briCorr = 1 - briDiff / 255d;
    
    double satWeight = 0.6;

    // Hue correspondence scaled by two factors in 0..1, so the result can never exceed
    // hueCorrMean.
    double hueSatBriCorr = hueSatCorr * briCorr;
    
    //--------------------------------------------
    hsbSimInfo = new HSBSimilarityInfo();
    
    hsbSimInfo.satMean1 = satM1;
    hsbSimInfo.satMean2 = satM2;
    hsbSimInfo.meanSatMean = satMean;
    hsbSimInfo.hueTolD = thtr;
    hsbSimInfo.hueTol = htt;
    hsbSimInfo.hueCorr1 = hueCorr1;
    hsbSimInfo.hueCorr2 = hueCorr2;
    hsbSimInfo.hueCorrMean = hueCorrMean;
    hsbSimInfo.satDist = satDiff;
    hsbSimInfo.satCorr = satCorr;
    hsbSimInfo.briMean1 = briM1;
    hsbSimInfo.briMean2 = briM2;
    hsbSimInfo.briDist = briDiff;
    hsbSimInfo.briCorr = briCorr;
    hsbSimInfo.hueSatCorr = hueSatCorr;
    hsbSimInfo.hueSatBriCorr = hueSatBriCorr;
    
    return (float) hueSatBriCorr;
  }
  
  /**
   * Creates image by colour info.
   * @param size size of square image
   * @return colour info represented as image
   */
  public BufferedImage getImage(int size)
  {
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();

    // Each band gets a column (size-1)/3 pixels wide: size 100 gives 33, so columns start at x =
    // 0, 33 and 66.
    int sectWidth = (size-1)/3;
    
    for (int b=0; b<3; b++)
    {
      ArrayList arr = bandPortions[b];
      int len = arr.size();
      
      double sumPortion = 0;
      for (int i=0; i<len; i++)
      {
        BandPortion bp = (BandPortion) arr.get(i);
        // Cumulative portions set the bar bounds; for size 100 and a first portion of 0.5, y1 = 0
        // and y2 = (int)49.5 = 49.
        int y1 = (int) (sumPortion * (size - 1));
        sumPortion += bp.portion;
        int y2 = (int) (sumPortion * (size - 1));
        
        int x = b * sectWidth;
        // Image y runs downward, so bars stack upward from the bottom edge, the largest portion
        // lowest.
        int y = size - y2;
        int w = sectWidth;
        int h = y2 - y1;
        
        int value = bp.value;
        
        Color color = null;
        switch (colorType)
        {
          case RGB:
          {
            switch (b)
            {
              // Color requires each value to lie in 0..255, or it throws IllegalArgumentException.
              case 0: color = new Color(value, 0, 0);break;
              case 1: color = new Color(0, value, 0);break;
              case 2: color = new Color(0, 0, value);break;
            } break; 
          } 
          
          case HSB: 
          {
            float hue=0, saturation=0, brightness=0;
            
            // Hue entries are drawn fully saturated and bright; saturation and brightness entries
            // are drawn as greys whose brightness is the value, since saturation stays 0.
            if (b == 0) {
              hue = value / 255f;
              saturation = 1f;
              brightness = 1f;
            }
            else {
              brightness = value / 255f;
            }
            color = new Color( Color.HSBtoRGB(hue, saturation, brightness) );
            
            break;
          }
        }
        
        g.setColor(color);
        g.fillRect(x, y, w, h);
      }
    }
    
    g.dispose();
    
    return image;
  }

/**
 * One entry of a band: a value, usually 0..255, with the share of the image it covers.
 */
public static class BandPortion implements Comparable<BandPortion> 
{
  public int value;
  public float portion;
  public BandPortion(int value, float portion)
  {
    this.value = value;
    this.portion = portion;
  }
  
  /**
   * Ascending by portion only, so entries with the same portion but different values compare as 0.
   */
  public int compareTo(BandPortion anotherInstance)
  {
    if (this.portion < anotherInstance.portion)
      return -1;
    else if (this.portion > anotherInstance.portion)
      return 1;
    else 
      return 0;
  }
  
  /**
   * Equality follows compareTo, so it depends on the portion alone, and hashCode matches by
   * hashing only the portion.
   */
  public boolean equals(Object obj)
  {
    if (obj instanceof BandPortion)
    {
      if ( this.compareTo((BandPortion) obj) == 0)
        return true;
    }
    return false;
  }
  
  public int hashCode()
  {
    return (int)(portion * 1000);
  }
  
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("BandPortion{ ").append(value).append(", ").append(portion).append(" }");
    return sb.toString();
  }
}

  /**
   * Counter of all-pairs correspondence calls.
   */
  int exeCount = 0;
  
  /**
   * Selects the correspondence method used by getBandCorrespondence; 1 routes to bc1.
   */
  int bcVariant = 1;
  
  /**
   * One line per entry, as band index, value and portion, in the stored largest-first order.
   */
  public String toString()
  {
    String lineEnd = "\n";
    String str = "ColorInfo:" + lineEnd;
    for (int b=0; b<3; b++)
      for (int i=0; i<bandPortions[b].size(); i++)
      {
        BandPortion bp = (BandPortion) bandPortions[b].get(i);
        str += "  " + b + " - " + bp.value + ", " + bp.portion + lineEnd;
      }
    return str;
  }

}
