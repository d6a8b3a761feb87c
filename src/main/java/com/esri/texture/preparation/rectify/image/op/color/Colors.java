/*
 * Gives the Euclidean distance between two colors over raw 0..255 RGB channels, ignoring alpha.
 */
package com.esri.texture.preparation.rectify.image.op.color;

import java.awt.Color;

public class Colors {
	
	public static double distance(Color c0, Color c1){
		int dr = c1.getRed()-c0.getRed();
		int dg = c1.getGreen()-c0.getGreen();
		int db = c1.getBlue()-c0.getBlue();
		
		return Math.sqrt((dr*dr + dg*dg + db*db));
	}
	
}
