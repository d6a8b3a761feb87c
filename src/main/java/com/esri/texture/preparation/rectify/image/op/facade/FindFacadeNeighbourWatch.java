/*
 * Estimates a color set around the warped image center, then uses its first two color portion
 * indices to build neighbourhood masks, once over the whole index map and once inside the
 * estimated region. Each mask is rendered over the histogram's comic image, and both are recorded
 * as step images. proc runs only from FindFacadeOp.execute, which fills histo, indexMap and
 * warpedCenter beforehand.
 */
package com.esri.texture.preparation.rectify.image.op.facade;

import com.esri.texture.preparation.rectify.image.op.facade.algo.ColorSetOperations;
import com.esri.texture.preparation.rectify.image.op.stats.HistogramTC;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.corebounce.collections.IntList;
import org.corebounce.video.Frame;

public class FindFacadeNeighbourWatch extends FindFacadeOp {

	protected ColorSetOperations.ColorSetEstimate cse = null;
	protected ColorSetOperations csOps = null;
	protected Point pStart = null;

	public FindFacadeNeighbourWatch(Frame inFrame) {
		this();
		setInFrame(inFrame);
	}

	public FindFacadeNeighbourWatch(BufferedImage inImage) {
		this();
		setInImage(inImage);
	}

	public FindFacadeNeighbourWatch(float[][][] inData) {
		this();
		setInData(inData);
	}

	public FindFacadeNeighbourWatch() {
	}

	@Override
	protected void proc() {

		// FindFacadeOp.execute calls proc only when warpedCenter is non-null, so pStart is never
		// null here.
		pStart = warpedCenter;

		csOps = new ColorSetOperations(histo);
		cse = csOps.estimateColorSet(new ColorSetOperations.ColorSetEstimate.Inits(histo, pStart, 50, 20, 3, 0.1f, 0.75f));
		// If no color set can be estimated, no step images are added and facadeBounds stays null,
		// as execute left it.
		if (cse == null) {
			return;
		}

		BufferedImage img = histo.comixOut();

		// step01 holds the whole-image mask drawn over the comic image, with the color set strip
		// and its label at the top-left.
		BufferedImage step01 = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D step01g = step01.createGraphics();
		step01g.drawImage(img, 0, 0, null);
		BufferedImage csdetailStrip = cse.colorSet.getImage(100, 80, true);
		step01g.drawString("Estimated ColorSet:", 20, 20);
		step01g.drawImage(csdetailStrip, 30, 40, null);

		IntList pis = cse.colorSet.getColorPortionIndices();
		// Only the first two portion indices of the estimated set feed the masks, so the set needs
		// at least two entries.
		final int pi_0 = pis.get(0);
		final int pi_1 = pis.get(1);

		float[][] nhm = ColorSetOperations.getNeighbourHoodMask(histo, pi_0, pi_1, 2, 1, 0);
		BufferedImage filt = HistogramTC.getIndexMapMaskImage(nhm);

		step01g.drawImage(filt, 0, 0, null);
		step01g.dispose();
		addStepImage(step01);

		// Unlike the first mask, this one is limited to cse.region, so its image is drawn at the
		// region's origin.
		float[][] nhm_specific = ColorSetOperations.getNeighbourHoodMask(histo, cse.region, pi_0, pi_1, 2, 1, 0);
		BufferedImage filt_spec = HistogramTC.getIndexMapMaskImage(nhm_specific);
		BufferedImage step02 = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D step02g = step02.createGraphics();
		step02g.drawImage(img, 0, 0, null);
		step02g.drawImage(filt_spec, cse.region.x, cse.region.y, null);

		step02g.setColor(Color.YELLOW);
		step02g.drawRect(cse.region.x, cse.region.y, cse.region.width, cse.region.height);
		step02g.drawString("Estimated ColorSet:", cse.region.x, cse.region.y - 2);
		step02g.drawImage(csdetailStrip, cse.region.x, cse.region.y - 100, null);

		step02g.dispose();
		addStepImage(step02);

		facadeBounds = new Rectangle(10, 10, 10, 10);

	}
}
