/*
 * Tests rectification geometry and image operations on synthetic input. facadePhoto draws a facade
 * in perspective by mapping rectangles of the unit square through the same projective formula as
 * PerspectiveWarp.squareToQuad, so the tests know exactly where the facade corners lie. The guess
 * test rectifies the photo, finds the facade rectangle in the result and maps its corners back
 * with unwarp, expecting the drawn corners within 5 pixels. Other tests cover line cuts, segment
 * distance, frame updates and vanishing points, the mirror symmetry of frame size, and corner
 * finding.
 */
package com.esri.texture.preparation.rectify;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import org.corebounce.math.Vector2D;
import org.junit.jupiter.api.Test;

import com.esri.texture.preparation.rectify.geom2D.AngleVector2D;
import com.esri.texture.preparation.rectify.geom2D.Segment2D;
import com.esri.texture.preparation.rectify.geom2D.Straight2D;
import com.esri.texture.preparation.rectify.geom2D.op.PerspectiveFrame;
import com.esri.texture.preparation.rectify.image.op.facade.FindFacadeEstimateSetMorph;
import com.esri.texture.preparation.rectify.image.op.transform.AutoRectify;
import com.esri.texture.preparation.rectify.image.op.transform.WarpedCorners;

public class RectifyTest {

	/**
	 * Relative coordinates times W and H give pixels of every photo drawn here.
	 */
	public static final int W = 640, H = 480;

	/** Point (s, t) of the unit square mapped projectively onto the quad q (UL, UR, LR, LL). */
	static double[] onQuad(double[][] q, double s, double t) {
		// For a parallelogram dx3 = dy3 = 0, so g = h = 0 and w = 1 and the map is affine. For
		// example, the frontal quad (60,40), (580,40), (580,440), (60,440) maps (0.5, 0.5) to
		// (520·0.5 + 60, 400·0.5 + 40) = (320, 240).
		double dx1 = q[1][0] - q[2][0], dx2 = q[3][0] - q[2][0], dx3 = q[0][0] - q[1][0] + q[2][0] - q[3][0];
		double dy1 = q[1][1] - q[2][1], dy2 = q[3][1] - q[2][1], dy3 = q[0][1] - q[1][1] + q[2][1] - q[3][1];
		// det is the cross product of the edges from the lower right corner; it is zero when the
		// upper right, lower right and lower left corners are collinear, and then g and h divide
		// by zero.
		double det = dx1 * dy2 - dx2 * dy1, g = (dx3 * dy2 - dx2 * dy3) / det, h = (dx1 * dy3 - dx3 * dy1) / det;
		double w = g * s + h * t + 1;
		return new double[] { ((q[1][0] - q[0][0] + g * q[1][0]) * s + (q[3][0] - q[0][0] + h * q[3][0]) * t + q[0][0]) / w,
				((q[1][1] - q[0][1] + g * q[1][1]) * s + (q[3][1] - q[0][1] + h * q[3][1]) * t + q[0][1]) / w };
	}

	/**
	 * A projective map keeps lines straight, so mapping just the four corners of a sub-rectangle
	 * gives its exact image; the corners are rounded to whole pixels.
	 */
	static Polygon part(double[][] q, double s0, double t0, double s1, double t1) {
		Polygon p = new Polygon();
		for (double[] st : new double[][] { { s0, t0 }, { s1, t0 }, { s1, t1 }, { s0, t1 } }) {
			double[] xy = onQuad(q, st[0], st[1]);
			p.addPoint((int) Math.round(xy[0]), (int) Math.round(xy[1]));
		}
		return p;
	}

	/** A photo of a facade with 5 x 4 windows whose corners are at q, on sky and ground. */
	public static BufferedImage facadePhoto(double[][] q) {
		BufferedImage img = new BufferedImage(W, H, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// Each fill paints over the earlier ones: sky first, then ground on the lower quarter from
		// y = 360, then the facade, then its windows.
		g.setColor(new Color(150, 190, 230));
		g.fillRect(0, 0, W, H);
		g.setColor(new Color(90, 90, 90));
		g.fillRect(0, H * 3 / 4, W, H / 4);
		g.setColor(new Color(200, 170, 120));
		g.fill(part(q, 0, 0, 1, 1));
		g.setColor(new Color(40, 50, 70));
		// The window columns start at s = 0.08 in steps of 0.18 and are 0.10 wide; the rows start
		// at t = 0.08 in steps of 0.23 and are 0.13 tall. Both the last column and the last row
		// end at 0.90, leaving a wall margin on every side.
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 4; j++)
				g.fill(part(q, 0.08 + i * 0.18, 0.08 + j * 0.23, 0.18 + i * 0.18, 0.21 + j * 0.23));
		g.dispose();
		return img;
	}

	@Test
	void guessFindsTheFacadeOfAPhotoTakenInPerspective() {
		double[][] corners = { { 150, 60 }, { 560, 20 }, { 580, 460 }, { 130, 420 } };
		AutoRectify autoRect = new AutoRectify(facadePhoto(corners));

		// The frame found around the facade must be convex before it can be warped.
		PerspectiveFrame outer = autoRect.computeOuterFrame();
		assertNotNull(outer);
		assertTrue(outer.isConvex());
		assertNotNull(autoRect.execute());
		BufferedImage rectified = autoRect.getOutImage();
		assertEquals(autoRect.getOutWidth(), rectified.getWidth());

		// The facade is a rectangle in the rectified image: its corners map back onto the photo's.
		FindFacadeEstimateSetMorph finder = new FindFacadeEstimateSetMorph(rectified);
		finder.execute();
		Rectangle r = finder.getFacadeBounds();
		// Bounds corners are listed upper left, upper right, lower right, lower left, matching the
		// order of the corners array.
		int[][] found = { { r.x, r.y }, { r.x + r.width, r.y }, { r.x + r.width, r.y + r.height }, { r.x, r.y + r.height } };
		for (int i = 0; i < 4; i++) {
			// unwarp takes pixels at the warp's current output size and returns relative photo
			// coordinates, which are scaled by W and H to compare with the drawn corners.
			float[] rel = autoRect.warp.unwarp(found[i][0], found[i][1]);
			assertEquals(corners[i][0], rel[0] * W, 5, "x of corner " + i);
			assertEquals(corners[i][1], rel[1] * H, 5, "y of corner " + i);
		}
	}

	@Test
	void findsTheBoundsOfAFrontalFacade() {
		FindFacadeEstimateSetMorph finder = new FindFacadeEstimateSetMorph(
				facadePhoto(new double[][] { { 60, 40 }, { 580, 40 }, { 580, 440 }, { 60, 440 } }));
		finder.execute();
		Rectangle r = finder.getFacadeBounds();
		// With no perspective the bounds must match the drawn facade within 3 pixels on each edge.
		assertEquals(60, r.x, 3);
		assertEquals(40, r.y, 3);
		assertEquals(580, r.x + r.width, 3);
		assertEquals(440, r.y + r.height, 3);
	}

	@Test
	void straightsCutWhereTheyCrossAndParallelsNever() {
		Straight2D diagonal = new Straight2D(new Vector2D(0, 0), new Vector2D(4, 4), false);
		Straight2D vertical = new Straight2D(new Vector2D(3, -1), new Vector2D(0, 2), true);
		// With true the second vector is a direction: the line through (3,-1) along (0,2) is x =
		// 3, and it meets the diagonal y = x at (3, 3).
		Vector2D cut = diagonal.cut(vertical);
		assertEquals(3, cut.c[0], 1e-9);
		assertEquals(3, cut.c[1], 1e-9);
		// Opposite directions are parallel too.
		assertNull(vertical.cut(new Straight2D(new Vector2D(7, 0), new Vector2D(0, -5), true)));
	}

	@Test
	void segmentDistanceIsPerpendicularAlongItAndToTheNearerEndBeyond() {
		Segment2D s = new Segment2D(new Vector2D(0, 0), new Vector2D(10, 0));
		// (4,3) projects inside the segment, so the distance is its height, 3.
		assertEquals(3, s.distance(new Vector2D(4, 3)), 1e-9);
		// (13,4) lies beyond the end (10,0): sqrt(3² + 4²) = 5.
		assertEquals(5, s.distance(new Vector2D(13, 4)), 1e-9);
		// (-3,-4) lies before the start (0,0): sqrt(9 + 16) = 5.
		assertEquals(5, s.distance(new Vector2D(-3, -4)), 1e-9);
	}

	@Test
	void updatedFrameKeepsItsCornersAndHasTheirVanishingPoints() {
		Vector2D[] square = { new Vector2D(0.1, 0.1), new Vector2D(0.9, 0.1), new Vector2D(0.9, 0.9), new Vector2D(0.1, 0.9) };
		PerspectiveFrame frame = new PerspectiveFrame(square, 400, 300, PerspectiveFrame.OUTER_FRAME);
		// A trapezoid whose sides meet above the image; top and bottom stay parallel.
		Vector2D[] trapezoid = { new Vector2D(0.2, 0.1), new Vector2D(0.8, 0.1), new Vector2D(0.9, 0.9), new Vector2D(0.1, 0.9) };
		// The frame was built as a square of 400 x 300 pixels and is then updated in place to the
		// trapezoid.
		frame.updateFrame(trapezoid);

		Vector2D[] rel = frame.getRelativeFrameVerts();
		for (int i = 0; i < 4; i++) {
			assertEquals(trapezoid[i].c[0], rel[i].c[0], 1e-9);
			assertEquals(trapezoid[i].c[1], rel[i].c[1], 1e-9);
		}
		// The first vanishing point belongs to the top and bottom edges; both are horizontal, so
		// there is no point and the angle is 0.
		AngleVector2D[] vps = frame.getRelativeVPs();
		assertNull(vps[0].v);
		assertEquals(0, vps[0].angle, 1e-9);
		assertEquals(0.5, vps[1].v.c[0], 1e-9);
		// The left side rises 0.8 per 0.1 to the right and the right side 0.8 per 0.1 to the left,
		// so they meet at x = 0.5, four such steps up: y = 0.9 − 4·0.8 = −2.3. That lies straight
		// up in y-down coordinates, hence an angle of −π/2.
		assertEquals(-2.3, vps[1].v.c[1], 1e-9);
		assertEquals(-Math.PI / 2, vps[1].angle, 1e-9);
	}

	static Point frameSize(double[][] q) {
		Vector2D[] rel = new Vector2D[4];
		for (int i = 0; i < 4; i++)
			rel[i] = new Vector2D(q[i][0] / W, q[i][1] / H);
		// The pixel corners are divided by W and H, since PerspectiveFrame takes relative
		// vertices.
		return new PerspectiveFrame(rel, W, H, PerspectiveFrame.OUTER_FRAME).computeFrameSize();
	}

	@Test
	void aFrameAndItsMirrorImageGetTheSameSize() {
		double[][] frame = { { 100, 100 }, { 500, 40 }, { 520, 440 }, { 120, 380 } };
		double[][] mirrored = { { 140, 40 }, { 540, 100 }, { 520, 380 }, { 120, 440 } };
		// The mirror is x → 640 − x with the left and right corners swapped, for example (100,100)
		// becomes the upper right (540,100), so computeFrameSize must not depend on which side is
		// nearer.
		assertEquals(frameSize(frame), frameSize(mirrored));
	}

	@Test
	void warpedCornersFindContentBelowTheFirstDiagonals() {
		BufferedImage img = new BufferedImage(10, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		// Only rows 20 to 39 are white; the upper half stays black.
		g.fillRect(0, 20, 10, 20);
		g.dispose();
		WarpedCorners corners = new WarpedCorners(img);
		corners.execute();
		// The expected coordinates are x, y pairs for upper left, upper right, lower left and
		// lower right. They are the corner pixels of the white block, both ends inclusive.
		assertArrayEquals(new int[] { 0, 20, 9, 20, 0, 39, 9, 39 }, corners.getCornerCoords());
	}
}
