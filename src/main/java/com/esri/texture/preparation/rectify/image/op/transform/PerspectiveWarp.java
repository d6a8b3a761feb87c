package com.esri.texture.preparation.rectify.image.op.transform;

import com.esri.texture.preparation.rectify.image.op.ImageOp;

import java.awt.Point;
import java.awt.image.BufferedImage;

import org.corebounce.math.Vector2D;

/**
 * Projective warp: the quadrilateral given by four relative vertices of the input image (0..1,
 * y down, in the order upper left, upper right, lower right, lower left) is mapped onto the
 * output rectangle. Output pixels that fall outside the input stay black.
 */
public class PerspectiveWarp extends ImageOp {

	private Point outSize;
	private int downScale = 1;
	/** Samples per output pixel side; 2 averages 2 x 2 samples for each output pixel. */
	private float outScalar = 1f;
	private Vector2D[] relVerts;
	private volatile boolean stopped = false;

	/** Coefficients a..h of the map from the unit square to the relative vertices. */
	private double[] squareToQuad;

	public PerspectiveWarp(BufferedImage inImage) {
		super(inImage);
	}

	/** The output size at full scale, in pixels. */
	public void setOutSize(Point outSize) {
		this.outSize = outSize;
	}

	/** A down scale of n makes the output n times smaller on each side, for quick previews. */
	public void setDownScale(int downScale) {
		this.downScale = Math.max(1, downScale);
	}

	public void setOutScalar(float outScalar) {
		this.outScalar = outScalar;
	}

	public void setRelativeFrameVerts(Vector2D[] relVerts) {
		this.relVerts = relVerts;
		squareToQuad = null;
	}

	/** Ends a running execute, or else the next one, which then returns null. */
	public void stop() {
		stopped = true;
	}

	@Override
	public float[][][] execute() {
		if (relVerts == null || outSize == null || !readInData()) {
			outData = null;
			return null;
		}
		int width = Math.max(1, outSize.x / downScale);
		int height = Math.max(1, outSize.y / downScale);
		newOutData(inBands, width, height);

		int samples = Math.max(1, Math.round(outScalar));
		float weight = 1f / (samples * samples);
		float[] pixel = new float[inBands];
		for (int x = 0; x < width; x++) {
			if (stopped) {
				// The stop ends this one run; the warp can run again afterwards.
				stopped = false;
				outData = null;
				return null;
			}
			for (int y = 0; y < height; y++) {
				for (int i = 0; i < samples; i++) {
					for (int j = 0; j < samples; j++) {
						float[] rel = unwarp(x + (i + 0.5f) / samples, y + (j + 0.5f) / samples);
						sample(rel[0] * inWidth - 0.5f, rel[1] * inHeight - 0.5f, pixel);
						for (int b = 0; b < inBands; b++)
							outData[b][x][y] += weight * pixel[b];
					}
				}
			}
		}
		return outData;
	}

	/** Bilinear sample of the input at pixel position (x, y); black outside the image. */
	private void sample(float x, float y, float[] pixel) {
		int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
		float fx = x - x0, fy = y - y0;
		for (int b = 0; b < inBands; b++) {
			float[][] band = inData[b];
			pixel[b] = (1 - fx) * ((1 - fy) * value(band, x0, y0) + fy * value(band, x0, y0 + 1))
					+ fx * ((1 - fy) * value(band, x0 + 1, y0) + fy * value(band, x0 + 1, y0 + 1));
		}
	}

	private float value(float[][] band, int x, int y) {
		return x < 0 || y < 0 || x >= inWidth || y >= inHeight ? 0f : band[x][y];
	}

	/**
	 * Maps a point of the output, in pixels from its upper left corner at the current output size,
	 * back to relative (0..1) coordinates of the input image.
	 */
	public float[] unwarp(float x, float y) {
		if (squareToQuad == null)
			squareToQuad = squareToQuad(relVerts);
		int width = Math.max(1, outSize.x / downScale);
		int height = Math.max(1, outSize.y / downScale);
		double s = (double) x / width, t = (double) y / height;
		double[] m = squareToQuad;
		double w = m[6] * s + m[7] * t + 1;
		return new float[] { (float) ((m[0] * s + m[1] * t + m[2]) / w), (float) ((m[3] * s + m[4] * t + m[5]) / w) };
	}

	/**
	 * The projective map taking (0,0), (1,0), (1,1), (0,1) to the four vertices, as a, b, c, d, e,
	 * f, g, h of x = (a s + b t + c) / (g s + h t + 1), y = (d s + e t + f) / (g s + h t + 1).
	 */
	private static double[] squareToQuad(Vector2D[] v) {
		double x0 = v[0].c[0], y0 = v[0].c[1], x1 = v[1].c[0], y1 = v[1].c[1];
		double x2 = v[2].c[0], y2 = v[2].c[1], x3 = v[3].c[0], y3 = v[3].c[1];
		double dx1 = x1 - x2, dx2 = x3 - x2, dx3 = x0 - x1 + x2 - x3;
		double dy1 = y1 - y2, dy2 = y3 - y2, dy3 = y0 - y1 + y2 - y3;
		double det = dx1 * dy2 - dx2 * dy1;
		double g = (dx3 * dy2 - dx2 * dy3) / det;
		double h = (dx1 * dy3 - dx3 * dy1) / det;
		return new double[] { x1 - x0 + g * x1, x3 - x0 + h * x3, x0, y1 - y0 + g * y1, y3 - y0 + h * y3, y0, g, h };
	}
}
