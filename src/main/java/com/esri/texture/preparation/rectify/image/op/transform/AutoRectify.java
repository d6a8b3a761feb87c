/*
 * Straightens a perspective-distorted image automatically. It shrinks a copy of the input to about
 * 160,000 pixels, median-filters it, extracts edges and searches for straight lines with a Hough
 * transform. From those lines it finds two horizon vanishing points and builds a perspective
 * frame. It then warps the full-size image through that frame. computeOuterFrame does the
 * detection and stores the result in pOuterFrame. execute reuses that frame or runs detection
 * first, then sizes and runs the warp. getOpImages reads every stage object, so it needs both
 * steps to have succeeded on this instance.
 */
package com.esri.texture.preparation.rectify.image.op.transform;

import com.esri.texture.preparation.rectify.geom2D.PolarStraight2D;
import com.esri.texture.preparation.rectify.geom2D.op.PerspectiveFrame;
import com.esri.texture.preparation.rectify.geom2D.op.VanishingPoints;
import com.esri.texture.preparation.rectify.image.op.ImageOp;
import com.esri.texture.preparation.rectify.image.op.Rank;
import com.esri.texture.preparation.rectify.image.op.edge.HSBEdges;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.corebounce.img.ImageScaler;
import org.corebounce.math.Vector2D;
import org.corebounce.video.Frame;

public class AutoRectify extends ImageOp {
	/**
	 * Target pixel count of the detection copy: 400 * 400 = 160,000.
	 */
	public static final int SCALED_NUM_PIXELS = 400 * 400;
	/**
	 * Upper bound for either output side; execute also limits each side to twice the larger input
	 * side.
	 */
	public static final int MAX_OUTPUT_SIDE_LENGTH = 4096;
	
	/**
	 * Scaled copy used only for line and vanishing-point detection; the sizes stay -1 until
	 * scaledInImage runs.
	 */
	protected float inDataScaled[][][] = null;
	protected BufferedImage inImageScaled = null;
	int inWidthScaled = -1, inHeightScaled = -1;
	
	private int downScale = 1;
	/**
	 * A negative value means the output takes the frame's own size; otherwise it is the requested
	 * output area in pixels.
	 */
	private int outAreaPreset = -1;

	public Rank median;
	public HSBEdges hsbEdges;
	public Hough hough;
	public VanishingPoints vps;
	/**
	 * Stays null until detection succeeds or copyWithOuterFrame sets it; a non-null frame makes
	 * execute skip detection.
	 */
	public PerspectiveFrame pOuterFrame = null;	
	public PerspectiveWarp warp;
		
	public AutoRectify() {
	    super();
		this.normalizeOutData = false;
	}
	
	public AutoRectify(Frame realTimeFrame) {
		this();
		this.setInFrame(realTimeFrame);
	}

	public AutoRectify(BufferedImage inImage) {
		this();
		this.setInImage(inImage);
	    this.inWidth = inImage.getWidth();
	    this.inHeight = inImage.getHeight();
	}
	
	public AutoRectify(float inData[][][]) {
		this();
		this.setInData(inData);
	}
	
	protected void scaledInImage() {
		if (inImage == null) return;
		
		inWidth  = this.inImage.getWidth();
		inHeight = this.inImage.getHeight();
		
		// The factor keeps the aspect ratio while hitting the target area: 1600x1200 gives
		// sqrt(160000 / 1920000) ≈ 0.2887, so the copy is 461x346. Inputs smaller than the target
		// are scaled up.
		double factor = Math.sqrt((double)SCALED_NUM_PIXELS / (inWidth * inHeight));
		inWidthScaled  = (int)(inWidth  * factor);
		inHeightScaled = (int)(inHeight * factor);
		
		boolean useFastScaling = true;
		if (useFastScaling)
			inImageScaled = ImageScaler.getScaledInstance(inImage, inWidthScaled, inHeightScaled, RenderingHints.VALUE_INTERPOLATION_BILINEAR, false);
		else {
			inImageScaled = new BufferedImage(inWidthScaled, inHeightScaled, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = inImageScaled.createGraphics();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.drawImage(inImage, 0, 0, inWidth, inHeight, null);
			g2.dispose();
		}
		
		// The float array read from the copy feeds the filter chain.
		inDataScaled = readImage(inImageScaled);
	}
	
	public PerspectiveFrame computeOuterFrame() {
		// A frame source takes priority over inData; if neither is set, an inImage set earlier is
		// used as it is.
		if (this.inFrame != null) {
			this.setInImage(inFrame.toBufferedImage());
		}
		else if (this.inData != null) {
			this.inImage = this.getImage(inData, true);
		}
		
		if (inImage == null) {
			this.outData = null;
			return null;
		}
		
		scaledInImage();		
		
		// rank 0: median filter
		median = new Rank(inDataScaled, 0, 3, 2);
		hsbEdges = new HSBEdges(median.execute());
		hough = new Hough(hsbEdges.execute());
		hough.setNFirstLines(25);
		hough.setupSubspaces(2, true, true);
		hough.execute();
		
		// Lines from all Hough subspaces are merged into one list before the vanishing-point
		// search.
		ArrayList<PolarStraight2D>[] subspaceLines = hough.getSubStraights();
		ArrayList<PolarStraight2D> straights = new ArrayList<PolarStraight2D>();
		for (int ss = 0; ss < subspaceLines.length; ss++)
			for (int i = 0; i < subspaceLines[ss].size(); i++)
				straights.add(subspaceLines[ss].get(i));
		
		vps = new VanishingPoints(inWidthScaled, inHeightScaled, straights);
		ArrayList<VanishingPoints.Cell> horizonVPs = vps.execute();
		
		// Fallback for too few vanishing points: a synthetic set of 40 lines, eight per step i
		// from 0 to 4, at angles 0, π/2, 0.3π, 0.25π and 0.2π, with offsets shifted by i/5. If
		// that still yields fewer than two points, the method returns null.
		if (horizonVPs.size() < 2) {
			// default special case
			ArrayList<PolarStraight2D> defaultStraights = new ArrayList<PolarStraight2D>();
			int nUnits = 5;
			for (int i = 0; i < nUnits; i++) {
				defaultStraights.add(new PolarStraight2D(0.0, -1.0 + 1.0 * i / nUnits));
				defaultStraights.add(new PolarStraight2D(0.0,  0.0 + 1.0 * i / nUnits));
				defaultStraights.add(new PolarStraight2D(0.0,  1.0 + 1.0 * i / nUnits));
				
				defaultStraights.add(new PolarStraight2D(Math.PI / 2, 0.0 + 1.0 * i / nUnits));
				defaultStraights.add(new PolarStraight2D(Math.PI / 2, 10.0 + 1.0 * i / nUnits));
				
				defaultStraights.add(new PolarStraight2D(Math.PI * 0.3, 5.0 + 1.0 * i / nUnits));
				defaultStraights.add(new PolarStraight2D(Math.PI * 0.25, 4.0 + 1.0 * i / nUnits));
				defaultStraights.add(new PolarStraight2D(Math.PI * 0.2, 3.0 + 1.0 * i / nUnits));
			}
			vps = new VanishingPoints(inWidthScaled, inHeightScaled, defaultStraights);
			horizonVPs = vps.execute();
			if (horizonVPs.size() < 2) {
				this.outData = null;
				return null;
			}
		}
		
		// The frame is built in scaled coordinates. Its relative vertices are read before the
		// image size changes and reapplied afterwards, so the frame fits the full-size image.
		pOuterFrame = new PerspectiveFrame(horizonVPs, inWidthScaled, inHeightScaled, 1);
		pOuterFrame.execute();
		Vector2D relVerts[] = pOuterFrame.getRelativeFrameVerts();
		// update the frame to original image size
		pOuterFrame.setImageWidth(inWidth);
		pOuterFrame.setImageHeight(inHeight);
		pOuterFrame.updateFrame(relVerts);
		
		return pOuterFrame;
	}
	
	public PerspectiveFrame getOuterFrame() {
		return pOuterFrame;
	}
	
	public void setDownScale(int downScale) {
		this.downScale = downScale;
	}
	
	public void setOutSizePresetArea(int outSizePresetArea) {
		this.outAreaPreset = outSizePresetArea;
	}
	
	public void stop() {
		// Forwards to the running warp; it does nothing before execute has created one.
		if (this.warp != null)
			this.warp.stop();		
	}
	
	public float[][][] execute() {
		// Detection runs only once per instance; later calls reuse the stored frame.
		if (pOuterFrame == null)
			computeOuterFrame();
		
		if (pOuterFrame == null) {
			this.outData = null;
			return null;
		}
			
		Vector2D relVerts[] = pOuterFrame.getRelativeFrameVerts();
		
		this.warp = new PerspectiveWarp(this.inImage);
		warp.setDownScale(downScale);
		
		// default out size
		java.awt.Point outSize;
		if (outAreaPreset < 0)
			outSize = pOuterFrame.computeFrameSize();
		else {
			// Width is sqrt(area)/r and height is sqrt(area)*r, with r = sqrt(frame ratio), so the
			// area matches and height/width equals the frame ratio. For example, area 1,000,000
			// with ratio 4 gives 500x2000.
			double ratio = Math.sqrt(pOuterFrame.computeFrameRatio());
			double outRatioSE = ratio;
			double outRatioNW = 1 / ratio;
			double outAreaSqrt = Math.sqrt(outAreaPreset);
			outSize = new Point((int)(outRatioNW * outAreaSqrt), (int)(outRatioSE * outAreaSqrt));
		}
		
		// For example, a 1600x1200 input gives min(4096, 3200) = 3200.
		int maxOutSideLength = Math.min(MAX_OUTPUT_SIDE_LENGTH, 2 * Math.max(this.inWidth, this.inHeight));
		
		// Clamps the longer side to the limit and scales the other side by the same factor. For
		// example, 2000x5000 with a limit of 3200 becomes 1280x3200.
		if (outSize.x > maxOutSideLength || outSize.y > maxOutSideLength) {
			if (outSize.x > outSize.y) {
				double scale = (double)maxOutSideLength / outSize.x;
				outSize.x = maxOutSideLength;
				outSize.y = (int)(scale * outSize.y);
			}
			else {
				double scale = (double)maxOutSideLength / outSize.y;
				outSize.y = maxOutSideLength;
				outSize.x = (int)(scale * outSize.x);
			}
		}
			
		warp.setOutSize(outSize);
		warp.setOutScalar(2f);
		warp.setRelativeFrameVerts(relVerts);
		
		this.outData = warp.execute();
		// The output dimensions are taken from the warp rather than from outSize.
		this.outWidth = warp.getOutWidth();
		this.outHeight = warp.getOutHeight();
		
		return this.outData;
	}
	
	/**
	 * Requires a detected frame. The copy gets the same input image and a frame rebuilt from the
	 * relative vertices at full input size, so its execute warps without detecting again.
	 */
	public AutoRectify copyWithOuterFrame() {
		Vector2D relVerts[] = pOuterFrame.getRelativeFrameVerts();
		AutoRectify autoRec = new AutoRectify(this.inImage);
		autoRec.inWidthScaled = this.inWidthScaled;
		autoRec.inHeightScaled = this.inHeightScaled;
		autoRec.pOuterFrame = new PerspectiveFrame(relVerts, this.inWidth, this.inHeight, 1);
		return autoRec;
	}
	
	public BufferedImage getInImageScaled() {
		return inImageScaled;
	}
	
	/**
	 * The order matches getOpImageNames.
	 */
	public BufferedImage[] getOpImages() {
		ArrayList<BufferedImage> list = new ArrayList<BufferedImage>();
		list.add(median.getOutImage());
		list.add(this.hsbEdges.getOutImage());
		list.add(this.hough.getTransformImage(1));
		list.add(this.hough.getLinesImage());
		list.add(this.vps.getCellsImage(this.inImageScaled, 10, 2, 3));
		list.add(this.pOuterFrame.getOuterFrameImage(this.inImageScaled));
		list.add(this.warp.getOutImage());
		BufferedImage images[] = new BufferedImage[list.size()];
		for (int i = 0; i < list.size(); i++)
			images[i] = list.get(i);		
		return images;
	}
	
	public String[] getOpImageNames() {
		ArrayList<String> list = new ArrayList<String>();
		// Each label takes the list size before its own add, numbering the entries 0 to 6 to match
		// the image positions.
		list.add("AR " + list.size() + ": Median");
		list.add("AR " + list.size() + ": HSBEdges");
		list.add("AR " + list.size() + ": Hough Transform");
		list.add("AR " + list.size() + ": Hough Lines");
		list.add("AR " + list.size() + ": Vanishing Points - Cells Image");
		list.add("AR " + list.size() + ": Outer Perspective Frame");
		list.add("AR " + list.size() + ": Warped");
		String names[] = new String[list.size()];
		for (int i = 0; i < list.size(); i++)
			names[i] = list.get(i);
		return names;
	}
}
