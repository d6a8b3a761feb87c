/*
 * Finds a facade rectangle by estimating the set of facade colors around the warped center and
 * turning pixels of that set into a mask. The mask is smoothed with close, open and close, then
 * four edges are found from differenced mask profiles. Top and bottom come from row profiles over
 * the estimate's columns, above and below the start point; left and right come from one column
 * profile over the estimate's rows, split at the start point's x. proc writes facadeBounds, or
 * null when no color set is found, and with dbgOut set it also records step images and overlays.
 */
package com.esri.texture.preparation.rectify.image.op.facade;

import com.esri.texture.preparation.rectify.image.PaintUtils;
import com.esri.texture.preparation.rectify.image.op.facade.algo.ColorSetOperations;
import com.esri.texture.preparation.rectify.image.op.morph.Close;
import com.esri.texture.preparation.rectify.image.op.morph.Open;
import com.esri.texture.preparation.rectify.image.op.stats.HistogramTC;
import com.esri.texture.preparation.rectify.image.op.stats.MaskOp;
import com.esri.texture.preparation.rectify.image.op.stats.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.corebounce.collections.IntList;
import org.corebounce.video.Frame;

public class FindFacadeEstimateSetMorph extends FindFacadeOp {

    private static final boolean DBG = false;

    /**
     * Set by proc; its region bounds every search band and its colorSet defines the mask.
     */
    protected ColorSetOperations.ColorSetEstimate cse = null;
    protected ColorSetOperations csOps = null;
    protected Point pStart = null;
    /**
     * Debug drawing switch; while true, proc paints the estimate, mask, profiles and chosen edges
     * into step images, and the Graphics g is only created in these branches.
     */
    boolean dbgOut = true;

    protected BufferedImage img = null;

    public FindFacadeEstimateSetMorph(Frame in) {
        this();
        setInFrame(in);
    }

    public FindFacadeEstimateSetMorph(BufferedImage in) {
        this();
        setInImage(in);
    }

    public FindFacadeEstimateSetMorph(final float[][][] in) {
        this();
        setInData(in);
    }

    public FindFacadeEstimateSetMorph() {
    }

    /**
     * Reads warpedCenter, histo, inWidth and inHeight from the base class, so those must be set
     * before it runs; every edge search works on the same smoothed mask.
     */
    @Override
    protected void proc() {

        pStart = warpedCenter;

        if (dbgOut) {
            img = histo.comixOut();
        }

        csOps = new ColorSetOperations(histo);

        // Tuning values handed to the color set estimate: a 50 pixel window around the start point
        // and variance bounds of 0.1 and 0.75.
        int windowSize = 50;
        int restrictionRadius = windowSize / 2;
        int postAdjSizeRatio = 20;
        int nrHits = 3;
        float minVariance = .1f;
        float maxVariance = .75f;
        float mismatch = .33f;

        ColorSetOperations.ColorSetEstimate.Inits inits = new ColorSetOperations.ColorSetEstimate.Inits(histo, pStart,
                windowSize, postAdjSizeRatio, nrHits, minVariance, maxVariance);

        // minRatioToMax is a field of Inits rather than a constructor argument, so it is set after
        // construction.
        inits.minRatioToMax = mismatch;
        cse = csOps.estimateColorSet(inits);

        // Without an estimate there is no region or color set to search with, so the bounds are
        // cleared and all later steps are skipped.
        if (cse == null) {
            facadeBounds = null;
            return;
        }

        Graphics2D g = null;

        if (dbgOut) {
            BufferedImage csImg = cse.colorSet.getImage(80, 80, true);
            g = img.createGraphics();
            g.setColor(Color.YELLOW);
            Rectangle wAux = cse.region;
            g.drawRect(wAux.x, wAux.y, wAux.width, wAux.height);
            g.drawString("Estimated ColorSet:", wAux.x, wAux.y - 2);
            g.drawImage(csImg, wAux.x, wAux.y - 100, null);
            g.dispose();
        }

        IntList set = cse.colorSet.getColorPortionIndices();

        // The mask marks pixels whose histogram index is in the estimated set; it is the only
        // input to the edge search below.
        float[][] mask = histo.getIndexMask(set);

        if (dbgOut) {
            addStepImage(img);
            addOverlayToLatestStepImage(histo.getIndexMapMaskImage(set));
        }

        // Closing with a large 20 by 6 extent fills gaps, then a small open removes specks and a
        // final close rejoins areas, so the profiles follow the facade area rather than single
        // pixels.
        float[][][] data = { mask };
        int morphExt1 = 20;
        int morphExt2 = 6;
        data = new Close(data, morphExt1, morphExt2).execute();
        data = new Open(data, 3, 5).execute();
        data = new Close(data, 5, 5).execute();

        BufferedImage tmp = null;

        if (dbgOut) {
            tmp = HistogramTC.getIndexMapMaskImage(data[0]);
            addOverlayToLatestStepImage(tmp);
        }

        // The top band keeps the estimate's columns but spans rows 0 to pStart.y, so the top edge
        // can only be found above the start point.
        Rectangle upper = new Rectangle(cse.region);
        upper.height = pStart.y;
        upper.y = 0;

        if (dbgOut) {
            assert null != tmp;
            g = tmp.createGraphics();
            g.setColor(Color.YELLOW);
            g.drawRect(upper.x, upper.y, upper.width, upper.height);
        }

        float dl = 3f;
        // Row profile of the top band, differenced by Utils.diff with 3; its index is used as a
        // row number.
        float[] diff = Utils.diff(new MaskOp(data).getSubMaskOp(upper)
                .sumHorizontally(), dl);

        int delay = Utils.getDiffDelay();
        // Entries up to and including the diff delay are cleared so the start of the profile
        // cannot become the maximum.
        for (int i = 0; i <= delay; i++) {
            diff[i] = 0;
        }

        Utils.IndexedFloat maxD = Utils.getMax(diff);
        // The peak index is shifted back by the delay to give a mask row: a peak at 40 with delay
        // 2 puts the top edge at row 38.
        maxD.index -= delay;

        if (dbgOut) {
            Point location = new Point(pStart.x, -delay);
            PaintUtils.drawCurve(tmp, Color.GREEN, 3f, diff, 1f, 1, location);
            assert null != g;
            g.setStroke(new BasicStroke(3));
            g.setColor(Color.GREEN);
            g.drawLine(upper.x, maxD.index, upper.x + upper.width, maxD.index);
        }

        int upperPos = maxD.index;

        // The side band keeps the estimate's rows but spans the full width, so column profile
        // indices are image x coordinates.
        Rectangle left = new Rectangle(cse.region);
        left.width = inWidth;
        left.x = 0;

        if (dbgOut) {
            assert null != g;
            g.setStroke(new BasicStroke(1));
            g.setColor(Color.ORANGE);
            g.drawRect(left.x, left.y, left.width, left.height);
        }

        MaskOp subM = new MaskOp(data).getSubMaskOp(left);

        if (dbgOut) {
        }
        float[] vals = subM.sumVertically();

        if (dbgOut) {
        }

        float dlLeft = 3f;
        float[] leftDiff = Utils.diff(vals, dlLeft);

        int delayLeft = Utils.getDiffDelay();

        if (dbgOut) {
        }

        // Clearing delayLeft + 3 entries at each end keeps border effects of the differencing out
        // of both extreme searches.
        for (int i = 0; i <= delayLeft + 2; i++) {
            leftDiff[i] = 0;
        }

        for (int i = leftDiff.length - delayLeft - 2; i < leftDiff.length; i++) {
            leftDiff[i] = 0;
        }

        if (dbgOut) {
            Point location = new Point(-delayLeft, pStart.y);
            PaintUtils
            .drawCurve(tmp, Color.RED, 3f, leftDiff, 1f, 0, location);
        }

        // Left edge: local maxima with the 0.6 setting from delayLeft up to delayLeft + pStart.x,
        // which lie left of the start point once moved back by delayLeft; the largest one gives
        // leftPos.
        ArrayList<Utils.IndexedFloat> localMaxes = Utils.getLocalMaxes(leftDiff,
                delayLeft, delayLeft + pStart.x, .6f);
        Utils.offsetIndices(localMaxes, -delayLeft);
        Utils.IndexedFloat selectedLocalMax = Utils.getMax(localMaxes);

        if (dbgOut) {
            assert null != g;
            g.setColor(Color.ORANGE);
            g.setStroke(new BasicStroke(1));
            for (Utils.IndexedFloat x : localMaxes) {
                g.drawLine(x.index, left.y, x.index, left.y + left.height);
            }
            g.setStroke(new BasicStroke(3));
            g.setColor(Color.GREEN);
            g.drawLine(selectedLocalMax.index, left.y, selectedLocalMax.index,
                    left.y + left.height);
        }

        int leftPos = selectedLocalMax.index;

        // Right edge: local minima from delayLeft + pStart.x onward, shifted back the same way;
        // the smallest one gives rightPos.
        ArrayList<Utils.IndexedFloat> localMins = Utils.getLocalMins(leftDiff,
                delayLeft + pStart.x, inWidth - pStart.x, .6f);
        Utils.offsetIndices(localMins, -delayLeft);
        Utils.IndexedFloat selectedLocalMin = Utils.getMin(localMins);

        if (dbgOut) {
            assert null != g;
            g.setColor(Color.ORANGE);
            g.setStroke(new BasicStroke(1));
            for (Utils.IndexedFloat x : localMins) {
                g.drawLine(x.index, left.y, x.index, left.y + left.height);
            }
            g.setStroke(new BasicStroke(3));
            g.setColor(Color.GREEN);
            g.drawLine(selectedLocalMin.index, left.y, selectedLocalMin.index,
                    left.y + left.height);
        }

        int rightPos = selectedLocalMin.index;

        // The bottom band keeps the estimate's columns and runs from pStart.y to the image bottom,
        // so its profile indices count from pStart.y.
        Rectangle bottom = new Rectangle(cse.region);
        bottom.height = inHeight - pStart.y;
        bottom.y = pStart.y;

        if (dbgOut) {
            assert null != tmp;
            g.dispose();
            g = tmp.createGraphics();
            g.setColor(Color.CYAN);
            g.drawRect(bottom.x, bottom.y, bottom.width, bottom.height);
        }

        vals = new MaskOp(data).getSubMaskOp(bottom).sumHorizontally();

        float dlBottom = 3f;
        float[] downRampDiff = Utils.diff(vals, dlBottom);

        int downRampDelay = Utils.getDiffDelay();

        // The last downRampDelay + 1 entries are cleared so the end of the image cannot produce
        // the minimum.
        for (int i = vals.length - 1 - downRampDelay; i < vals.length; i++) {
            downRampDiff[i] = 0;
        }

        if (dbgOut) {
            Point location = new Point(pStart.x, pStart.y - downRampDelay);
            PaintUtils.drawCurve(tmp, Color.BLUE, 3f, downRampDiff, 1f, 1,
                    location);
        }

        Utils.IndexedFloat minD = Utils.getMin(downRampDiff);
        // Converts back to an image row: with pStart.y 200, delay 2 and a minimum at index 30, the
        // bottom edge is row 228.
        minD.index += pStart.y - downRampDelay;

        if (dbgOut) {
            assert null != g;
            g.setStroke(new BasicStroke(3));
            g.setColor(Color.GREEN);
            g.drawLine(bottom.x, minD.index, bottom.x + bottom.width, minD.index);
        }

        int lowerPos = minD.index;

        if (dbgOut) {
            assert null != g;
            g.dispose();
        }

        // Width and height are the differences between the edge positions found above, in image
        // coordinates.
        facadeBounds = new Rectangle(leftPos, upperPos, rightPos - leftPos,
                lowerPos - upperPos);
    }
}
