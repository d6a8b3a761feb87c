package com.esri.texture.preparation.rectify.image.op.facade;

import com.esri.texture.preparation.rectify.image.op.ImageOp;
import com.esri.texture.preparation.rectify.image.op.stats.HistogramTC;
import com.esri.texture.preparation.rectify.image.op.transform.WarpedCorners;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

/**
 * Base for facade finders. execute builds the color histogram, the index map and the warped
 * center, then calls proc. Subclasses set facadeBounds and may record step images.
 */
public abstract class FindFacadeOp extends ImageOp {

	protected HistogramTC histo;

	protected int[][] indexMap;

	protected Point warpedCenter;

	private ArrayList<BufferedImage> stepImages = new ArrayList<>();
	private ArrayList<ArrayList<BufferedImage>> stepOverlays = new ArrayList<>();
	private ArrayList<String> stepNames = new ArrayList<>();

	protected Rectangle facadeBounds = null;

	protected boolean debugOut = false;

	@Override
	public float[][][] execute() {

		// Returns null unless proc sets outData.
		outData = null;
		if (!readInData()) {
			return null;
		}

		if (inImage == null) {
			// An image is derived from inData when only data was given, since WarpedCorners works
			// on an image.
			inImage = getImage(inData, false);
		}

		histo = new HistogramTC(inData);
		histo.execute();
		indexMap = histo.getColorIndexMap();

		WarpedCorners wc = new WarpedCorners(inImage);
		wc.execute();

		warpedCenter = wc.getWarpedImageCenter();
		if (warpedCenter != null) {
			// Cleared so that bounds from an earlier run do not survive a proc that sets none.
			// Without a warped center, proc is skipped and facadeBounds is left as it was.
			facadeBounds = null;
			proc();
		}

		return outData;
	}

	protected abstract void proc();

	public Rectangle getFacadeBounds() {
		return facadeBounds;
	}

	/**
	 * Needs execute to have run and facadeBounds to be set.
	 */
	public BufferedImage getOutBoundsComix() {

		BufferedImage img = histo.comixOut();
		final Graphics2D gfx = img.createGraphics();
		gfx.setColor(Color.MAGENTA);
		gfx.setStroke(new BasicStroke(3));

		gfx.drawRect(facadeBounds.x, facadeBounds.y, facadeBounds.width, facadeBounds.height);

		return img;
	}

	/**
	 * Needs facadeBounds to be set.
	 */
	public BufferedImage getOutBoundsImage() {

		if (inImage == null) {
			inImage = getImage(inData, false);
		}

		// copy inImage into an RGB image for marking the bounds
		BufferedImage img = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = img.createGraphics();
		g2d.drawImage(inImage, 0, 0, null);

		g2d.setColor(Color.MAGENTA);
		g2d.setStroke(new BasicStroke(3));
		g2d.drawRect(facadeBounds.x, facadeBounds.y, facadeBounds.width, facadeBounds.height);

		return img;
	}

	/**
	 * Add image as a step for documentation.
	 * 
	 * @param img
	 *            Image to add as a step
	 */
	public void addStepImage(BufferedImage img) {
		// stepImages and stepOverlays grow together, so overlay list i belongs to step image i.
		stepImages.add(img);
		// add space for overlays
		stepOverlays.add(new ArrayList<BufferedImage>());
	}

	/**
	 * Add an image with a named option
	 * 
	 * @param img
	 *            Step image to add
	 * @param name
	 *            Label for step image.
	 */
	public void addStepImage(BufferedImage img, String name) {
		// give earlier steps added without a name a placeholder name
		while (stepImages.size() > stepNames.size()) {
			// Pads the names so that name i belongs to step image i.
			stepNames.add("< Unnamed >");
		}
		addStepImage(img);
		stepNames.add(name);
	}

	public ArrayList<BufferedImage> getStepImages() {
		// Returns the internal list, not a copy.
		return stepImages;
	}

	/**
	 * Add to last step image an overlay image It does not check for size
	 * compatibility.
	 * 
	 * @param img
	 *            Step Image to add
	 */
	public void addOverlayToLatestStepImage(BufferedImage img) {
		// Needs at least one step image to have been added.
		stepOverlays.get(stepOverlays.size() - 1).add(img);
	}

	public ArrayList<ArrayList<BufferedImage>> getStepOverlays() {
		return stepOverlays;
	}

	/**
	 * get step names if set. It may contain less entries than stepImages if not
	 * all stepImages had names added in.
	 * 
	 * @return step names
	 */
	public ArrayList<String> getStepNames() {
		return stepNames;
	}
}
