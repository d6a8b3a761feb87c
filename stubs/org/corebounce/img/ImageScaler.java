/* Stand-in for the host's org.corebounce.img.ImageScaler: resizes images with Java2D. */
package org.corebounce.img;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public final class ImageScaler {
	private ImageScaler() {}

	/**
	 * The image drawn at the given size with the interpolation hint (a RenderingHints
	 * VALUE_INTERPOLATION_* value). With higherQuality, a shrink goes in steps of at most a half.
	 */
	public static BufferedImage getScaledInstance(BufferedImage image, int width, int height, Object hint, boolean higherQuality) {
		width = Math.max(1, width);
		height = Math.max(1, height);
		BufferedImage result = image;
		int w = image.getWidth(), h = image.getHeight();
		do {
			w = higherQuality ? Math.max(width, w / 2) : width;
			h = higherQuality ? Math.max(height, h / 2) : height;
			BufferedImage next = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = next.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
			g.drawImage(result, 0, 0, w, h, null);
			g.dispose();
			result = next;
		} while (w != width || h != height);
		return result;
	}

	/** The image shrunk, keeping its aspect, to at most maxArea pixels. */
	public static BufferedImage getScaledInstance(BufferedImage image, int maxArea) {
		double area = (double) image.getWidth() * image.getHeight();
		if (area <= maxArea)
			return image;
		double f = Math.sqrt(maxArea / area);
		return getScaledInstance(image, (int) (image.getWidth() * f), (int) (image.getHeight() * f),
				RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
	}
}
