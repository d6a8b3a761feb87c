package com.esri.texture.preparation.rectify.image.op.facade;

import com.esri.texture.preparation.rectify.image.op.facade.algo.ColorSetOperations;
import com.esri.texture.preparation.rectify.image.op.stats.Utils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.corebounce.collections.IntList;
import org.corebounce.video.Frame;

/**
 * 
 * Going by analogy of a wall of bricks with mortar between them, with factories
 * being of concrete, start from a point, grow the collection of relation color
 * indices (filtered were the distance of the brick's center wasn't within a
 * specific range of color dominance below the mortar), until you encounter
 * mortar. On mortar, revert direction and push Fixing a window of portion size,
 * we push in that direction as long as we have sufficient amount of bricks
 * continuous to motion direction
 * 
 */
public class FindFacadeGrowAndPush extends FindFacadeOp {
	private static final boolean DBG = false;

	protected ColorSetOperations.ColorSetEstimate cse = null;
	protected ColorSetOperations csOps = null;
	protected BufferedImage img = null;

	protected Point pStart = null;

	// y of top of facade
	protected int yTop;

	public FindFacadeGrowAndPush(Frame inFrame) {
		this();
		setInFrame(inFrame);
	}

	public FindFacadeGrowAndPush(BufferedImage inImage) {
		this();
		setInImage(inImage);
	}

	public FindFacadeGrowAndPush(float[][][] inData) {
		this();
		setInData(inData);
	}

	public FindFacadeGrowAndPush() {
	}

	@Override
	protected void proc() {

		pStart = warpedCenter;

		img = histo.comixOut();

		csOps = new ColorSetOperations(histo);

		cse = csOps.estimateColorSet(new ColorSetOperations.ColorSetEstimate.Inits(histo, pStart, 50, 20, 3, 0.1f, 0.5f));
		if (cse == null) {
			return;
		}

		boolean grown = true;
		boolean pushed = true;
		// Each pass grows, then pushes; the loop ends as soon as either step reports no progress.
		while (grown && pushed) {
			grown = grow();
			pushed = push();
		}

		facadeBounds = new Rectangle(100, yTop, 300, 300);

	}

	/**
	 * Given a start point and a color set estimate, grow within limits of
	 * estimate range.
	 * 
	 * @return Flag indicating growAction or not.
	 */
	protected boolean grow() {
		growUp();
		return true;
	}

	/**
	 * From the start point, scan rows going up within a box around its x
	 * position. Each row containing enough portions of the estimated color set
	 * moves the top of the facade up to that row.
	 * 
	 * @return Always true
	 */
	protected boolean growUp() {

		BufferedImage csdetailStrip = cse.colorSet.getImage(100, 80, true);

		// Marks the estimated region and its color strip on the comix image, which is recorded as
		// a step image at the end.
		Graphics2D img_g2d = img.createGraphics();
		img_g2d.setColor(Color.YELLOW);
		img_g2d.drawRect(cse.region.x, cse.region.y, cse.region.width, cse.region.height);
		img_g2d.drawString("Estimated ColorSet:", cse.region.x, cse.region.y - 2);
		img_g2d.drawImage(csdetailStrip, cse.region.x, cse.region.y - 100, null);

		img_g2d.dispose();

		IntList cse_pis = cse.colorSet.getColorPortionIndices();
		int[] cse_pis_simple = (int[]) cse_pis.toSimpleArray();

		// A pixel counts as part of the estimated set when its back index is below the number of
		// set portion indices.
		int[] backIndices = Utils.backIndices(histo.getColorSet().size(), cse_pis);

		int cse_pis_numElems = cse_pis_simple.length;
		for (int u = 0; u < cse_pis_simple.length; ++u) {
		}

		double minCount = 20;
		int wSize = 20;
		int hw = 25;

		// Columns run from pStart.x-25 to pStart.x+24 (the max is exclusive), so each row has 50
		// pixels.
		int box_x_min = pStart.x - hw;
		int box_x_max = pStart.x + hw;

		int box_y_actual = pStart.y;
		int box_y_test = pStart.y;
		// Scans upward while inside the image and no more than wSize rows above the last accepted
		// row. For example, after accepting row 300 the scan stops below row 280, so a gap of 20
		// rows without a match ends it.
		while (box_y_test >= 0 && box_y_test + wSize >= box_y_actual) {

			int inCount = 0;
			for (int x = box_x_min; x < box_x_max; ++x) {
				// indexMap is indexed as [x][y].
				int pIdx = indexMap[x][box_y_test];
				int colorSetIdx = backIndices[pIdx];
				if (colorSetIdx < cse_pis_numElems) {
					++inCount;
					System.out.print(".");
				}
			}
			// A row qualifies when at least 20 of its 50 pixels fall in the set, which is 40%.
			if (inCount >= minCount) {
				box_y_actual = box_y_test;
			}
			--box_y_test; // Go on y being constant, moving up.
		}

		// This is the highest qualifying row; if no row above the start qualifies, it stays at
		// pStart.y.
		yTop = box_y_actual;

		addStepImage(img);

		return true;
	}

	/**
	 * Push step; does nothing yet.
	 * 
	 * @return Always false
	 */
	protected boolean push() {
		return false;
	}

}
