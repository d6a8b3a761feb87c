/*
 * Estimates the facade color set around the warped center, draws the estimate's region and color
 * swatch into a step image, and overlays the matching pixels. It then scans rows upward from the
 * start point over a 50 pixel column band, counting pixels whose color is in the set and tracking
 * the highest row with at least 20 matches. facadeBounds is then set to a fixed 10 by 10 rectangle
 * at (10,10); when no estimate is found, proc returns without touching it.
 */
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

public class FindFacadeGrow extends FindFacadeOp {

    private static final boolean DBG = false;

    protected ColorSetOperations.ColorSetEstimate cse = null;
    protected ColorSetOperations csOps = null;

    protected BufferedImage img = null;
    protected Point pStart = null;

    public FindFacadeGrow(Frame in) {
        this();
        setInFrame(in);
    }

    public FindFacadeGrow(BufferedImage in) {
        this();
        setInImage(in);
    }

    public FindFacadeGrow(final float[][][] in) {
        this();
        setInData(in);
    }

    public FindFacadeGrow() {
    }

    @Override
    protected void proc() {

        pStart = warpedCenter;

        img = histo.comixOut();

        csOps = new ColorSetOperations(histo);

        int windowSize = 50;
        cse = csOps.estimateColorSet(new ColorSetOperations.ColorSetEstimate.Inits(histo, pStart, windowSize, 20, 3,
                .1f, .75f));
        // Returns early without setting facadeBounds, so it keeps whatever value it had.
        if (cse == null) {
            return;
        }

        BufferedImage csImg = cse.colorSet.getImage(80, 80, true);

        Graphics2D g = img.createGraphics();
        g.setColor(Color.YELLOW);
        Rectangle wAux = cse.region;
        g.drawRect(wAux.x, wAux.y, wAux.width, wAux.height);
        g.drawString("Estimated ColorSet:", wAux.x, wAux.y - 2);
        g.drawImage(csImg, wAux.x, wAux.y - 100, null);
        g.dispose();

        addStepImage(img);
        addOverlayToLatestStepImage(
        histo.getIndexMapMaskImage(cse.colorSet.getColorPortionIndices()));

        // Column band of windowSize pixels centred on pStart.x: pStart.x 100 gives columns 75 to
        // 124.
        int x1 = pStart.x - windowSize / 2;
        int x2 = x1 + windowSize;
        int startY = pStart.y - windowSize / 2;

        IntList colorPortionIndices = cse.colorSet.getColorPortionIndices();
        int[] colorPortionIndexArray = (int[]) colorPortionIndices.toSimpleArray();
        // backIndexes maps a histogram color index to a value; a value below nrColorPortionIndices
        // counts as a set color in the scan.
        int[] backIndexes = Utils.backIndices(histo.getColorSet().size(),
                colorPortionIndices);
        int nrColorPortionIndices = colorPortionIndexArray.length;

        double limit = 20;
        int startDeltaMax = 20;
        int limitHigh = pStart.y;
        int count = 0;
        // walk upwards until no row within startDeltaMax rows has enough facade colors
        for (int y = pStart.y; y >= 0; y--) {
            // If the last row with enough matches is 250, the loop stops at y 229, the first row
            // where y + 20 < 250.
            if (y + startDeltaMax < limitHigh) {
                break;
            }

            count = 0;
            for (int x = x1; x < x2; x++) {
                int colorIndex = indexMap[x][y];
                int index = backIndexes[colorIndex];

                if (index < nrColorPortionIndices) {
                    count++;
                }
            }

            // At least 20 of the 50 band pixels must match for a row to raise limitHigh.
            if (count >= limit) {
                limitHigh = y;
            }

        }

        facadeBounds = new Rectangle(10, 10, 10, 10);
    }
}
