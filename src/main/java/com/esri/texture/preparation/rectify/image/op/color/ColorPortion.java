/*
 * Holds one colour with the share of the image it covers, an optional index and an optional
 * display colour. Ordering, equality and hashing all follow the static sortOrder, which is shared
 * by every instance, so it must be set before sorting, comparing or hashing. uniteWith merges two
 * entries into one whose colour is the portion-weighted mean.
 */
package com.esri.texture.preparation.rectify.image.op.color;

import java.awt.Color;

import org.corebounce.util.NumberUtilities;

public class ColorPortion implements Comparable<ColorPortion>
{
  public static final int SO_LARGEST_PORTION_FIRST  = 0;
  public static final int SO_SMALLEST_PORTION_FIRST = 1;
  public static final int SO_SMALLEST_INDEX_FIRST   = 2;
  
  public Color color;
  public float portion;
  public Color displayColor = null;
  public int index = -1;
  /**
   * Shared by every instance; changing it changes compareTo, equals and hashCode for all objects
   * at once.
   */
  public static int sortOrder = SO_LARGEST_PORTION_FIRST;

  public ColorPortion(Color color, float portion, int index)
  {
    this.color = color;
    this.portion = portion;
    this.index = index;
  }
  
  public ColorPortion(Color color, float portion)
  {
    this.color = color;
    this.portion = portion;
  }

  /**
   * Builds new Color objects from the RGB values, so the copy does not share Color instances with
   * the original.
   */
  public ColorPortion(ColorPortion origin)
  {
    this.color = new Color(origin.color.getRGB());
    this.portion = origin.portion;
    this.displayColor = origin.displayColor != null ? new Color(origin.displayColor.getRGB()) : null;
    this.index = origin.index;
  }

  @Override
  public int compareTo(ColorPortion anotherInstance)
  {
    // Any sortOrder other than the three constants makes every pair compare as 0.
    switch (sortOrder)
    {
      case SO_LARGEST_PORTION_FIRST:
        if (this.portion > anotherInstance.portion)
          return -1;
        else if (this.portion < anotherInstance.portion)
          return 1;
        else 
          return 0;
      case SO_SMALLEST_PORTION_FIRST:
        if (this.portion < anotherInstance.portion)
          return -1;
        else if (this.portion > anotherInstance.portion)
          return 1;
        else 
          return 0;
      case SO_SMALLEST_INDEX_FIRST:
        if (this.index < anotherInstance.index)
          return -1;
        else if (this.index > anotherInstance.index)
          return 1;
        else
          return 0;
    }
    
    return 0;
  }
  
  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof ColorPortion)
    {
      if ( this.compareTo((ColorPortion) obj) == 0)
        return true;
    }
    return false;
  }
  
  @Override
  public int hashCode()
  {
    // Keeps hashCode consistent with equals: the index under index order, otherwise the portion
    // scaled by 1000.
    if (sortOrder == SO_SMALLEST_INDEX_FIRST)
      return index;
    return (int)(portion * 1000);
  }

  /**
   * Portion-weighted colour mean: (255,0,0) at 0.25 united with (0,0,255) at 0.75 gives portion
   * 1.0 and colour (64,0,191). Two zero portions give NaN channels, which Math.round turns into 0.
   * The index and display colour are left unchanged.
   */
  public void uniteWith(ColorPortion colorToUnite)
  {
    float newPortion = this.portion + colorToUnite.portion;
    
    int r = Math.round( (this.portion * this.color.getRed() + colorToUnite.portion * colorToUnite.color.getRed() ) / newPortion);
    int g = Math.round( (this.portion * this.color.getGreen() + colorToUnite.portion * colorToUnite.color.getGreen() ) / newPortion);
    int b = Math.round( (this.portion * this.color.getBlue() + colorToUnite.portion * colorToUnite.color.getBlue() ) / newPortion);
    
    this.color = new Color(r,g,b);
    this.portion = newPortion;
  }
  
  @Override
  public String toString()
  {
    return "ColorPortion{ " + String.format("%5.2f", NumberUtilities.valueOf(portion)) + " of ( " + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + " ) [index="+ index +"] }";
  }
}
