/*
 * Draws a sequence of samples as a connected polyline onto an image, starting at a given point.
 * Each sample index moves one pixel along the chosen direction, and the scaled sample value shifts
 * the point at right angles to it. The shorter overloads supply the default yellow colour and a
 * 1-pixel stroke, then delegate to the full version. The image is drawn on in place and also
 * returned.
 */
package com.esri.texture.preparation.rectify.image;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

public class PaintUtils {
	private static final boolean DBG = false;

	public static final int LEFT_RIGHT = 0;
	public static final int TOP_DOWN = 1;
	public static final int RIGHT_LEFT = 2;
	public static final int BOTTOM_UP = 3;

	public static final Color colorFG = Color.YELLOW;

//src: samples to draw, point: start point of drawing, dir: drawing direction (LEFT_RIGHT, TOP_DOWN, RIGHT_LEFT, BOTTOM_UP), scl: scaling
	public static BufferedImage drawCurve(BufferedImage bi, Color c, float lw,
			float[] src, float scl, int dir, Point point) {
// Each call makes its own Graphics2D and disposes it at the end, so colour and stroke settings
// never carry over to other drawing on the image.
Graphics2D g2 = bi.createGraphics();

		g2.setColor(c);
		g2.setStroke(new BasicStroke(lw));

		int x0 = point.x;
		int y0 = point.y;
		int px = x0; //prev drawn point
		int py = y0;

		// A dir value other than the four constants draws nothing. For the four constants, src
		// must hold at least one sample, because src[0] is read before the loop.
		switch (dir) {
		case LEFT_RIGHT:
			// The previous point is moved to the first sample's position, so the first drawLine
			// has zero length. For point (10,50), src[0]=2 and scl=3, py becomes 44 and the first
			// segment runs from (10,44) to (10,44).
			py -= (int) (src[0] * scl);
			for (int i = 0; i < src.length; i++) {
				int x = x0 + i;
				// Image y grows downward, so subtracting the scaled value plots larger samples
				// higher on the image.
				int y = y0 - (int) (src[i] * scl);
				g2.drawLine(px, py, x, y);
px = x;
py = y;
			}

			break;
		case TOP_DOWN:
			// In TOP_DOWN, positive samples are offset to the right of x0, while the index
			// advances downward.
			px += (int) (src[0] * scl);
			for (int i = 0; i < src.length; i++) {
				int x = x0 + (int) (src[i] * scl);
				int y = y0 + i;
				g2.drawLine(px, py, x, y);
px = x;
py = y;
			}

			break;
		case RIGHT_LEFT:
			py += (int) (src[0] * scl);
			for (int i = 0; i < src.length; i++) {
				int x = x0 - i;
				int y = y0 + (int) (src[i] * scl);
				g2.drawLine(px, py, x, y);
px = x;
py = y;
			}

			break;
		case BOTTOM_UP:
			px -= (int) (src[0] * scl);
			for (int i = 0; i < src.length; i++) {
				int x = x0 - (int) (src[i] * scl);
				int y = y0 - i;
				g2.drawLine(px, py, x, y);
px = x;
py = y;
			}

			break;
		}

		g2.dispose();
		
		return bi;
	}

	public static BufferedImage drawCurve(BufferedImage bi, Color c,
			float[] src, float scl, int dir, Point point) {
		return drawCurve(bi, c, 1, src, scl, dir, point);
	}

	public static BufferedImage drawCurve(BufferedImage bi, float lw,
			float[] src, float scl, int dir, Point point) {
		return drawCurve(bi, colorFG, lw, src, scl, dir, point);
	}
	
	public static BufferedImage drawCurve(BufferedImage bi,
			float[] src, float scl, int dir, Point point) {
		return drawCurve(bi, colorFG, 1, src, scl, dir, point);
	}
	
}
