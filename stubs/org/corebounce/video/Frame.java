/*
 * Stand-in for the host's org.corebounce.video.Frame: an image held as bytes, rows stored bottom
 * up as a GL texture takes them (row 0 is the lowest row of the picture). dimI is the width, dimJ
 * the height; pixels holds dimJ rows of dimI pixels of pixelSize bytes each.
 */
package org.corebounce.video;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;

public class Frame {
	public final int dimI;
	public final int dimJ;
	public final int pixelSize;
	public final ByteBuffer pixels;

	protected Frame(int dimI, int dimJ, int pixelSize, byte[] pixels) {
		if (pixels.length != dimI * dimJ * pixelSize)
			throw new IllegalArgumentException(pixels.length + " bytes for " + dimI + "x" + dimJ + "x" + pixelSize);
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.pixelSize = pixelSize;
		this.pixels = ByteBuffer.wrap(pixels);
	}

	/** The picture as an RGB frame. */
	public static Frame newFrame(BufferedImage image) {
		int w = image.getWidth(), h = image.getHeight();
		byte[] bytes = new byte[3 * w * h];
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int rgb = image.getRGB(x, y);
				int o = 3 * ((h - 1 - y) * w + x);
				bytes[o] = (byte) (rgb >> 16);
				bytes[o + 1] = (byte) (rgb >> 8);
				bytes[o + 2] = (byte) rgb;
			}
		return new RGB8Frame(w, h, 1, bytes);
	}

	/** The red, green and blue of the pixel at column i of row j (row 0 at the bottom). */
	protected int rgb(int i, int j) {
		int o = pixelSize * (j * dimI + i);
		int r = pixels.get(o) & 0xFF;
		int g = pixelSize < 3 ? r : pixels.get(o + 1) & 0xFF;
		int b = pixelSize < 3 ? r : pixels.get(o + 2) & 0xFF;
		return r << 16 | g << 8 | b;
	}

	public BufferedImage toBufferedImage() {
		BufferedImage image = new BufferedImage(dimI, dimJ, BufferedImage.TYPE_INT_RGB);
		for (int j = 0; j < dimJ; j++)
			for (int i = 0; i < dimI; i++)
				image.setRGB(i, dimJ - 1 - j, rgb(i, j));
		return image;
	}

	public ImageData toImageData() {
		ImageData data = new ImageData(dimI, dimJ, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int j = 0; j < dimJ; j++)
			for (int i = 0; i < dimI; i++)
				data.setPixel(i, dimJ - 1 - j, rgb(i, j));
		return data;
	}

	/** A copy with the rows in reverse order. */
	public Frame flipJ() {
		int row = dimI * pixelSize;
		byte[] bytes = new byte[row * dimJ];
		for (int j = 0; j < dimJ; j++)
			pixels.get(j * row, bytes, (dimJ - 1 - j) * row, row);
		return new Frame(dimI, dimJ, pixelSize, bytes);
	}
}
