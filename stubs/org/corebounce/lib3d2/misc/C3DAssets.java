/* Stand-in for the host's renderer assets org.corebounce.lib3d2.misc.C3DAssets. */
package org.corebounce.lib3d2.misc;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public final class C3DAssets {
	private C3DAssets() {}

	public enum Frames {
		/**
		 * A UV test pattern: 8 x 8 squares whose red grows with u and green with v, in a
		 * checkerboard, each labelled with its column and row counted from the lower left.
		 */
		UVTEST;

		public Frame getFrame() {
			int size = 512, n = 8, cell = size / n;
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
			for (int col = 0; col < n; col++)
				for (int row = 0; row < n; row++) {
					int shade = (col + row) % 2 == 0 ? 255 : 180;
					g.setColor(new Color(shade * col / (n - 1), shade * row / (n - 1), shade / 2));
					int x = col * cell, y = size - (row + 1) * cell;
					g.fillRect(x, y, cell, cell);
					g.setColor(Color.WHITE);
					g.drawString(col + "," + row, x + 8, y + cell / 2 + 6);
				}
			g.dispose();
			return Frame.newFrame(image);
		}
	}
}
