/*
 * Estimates a facade rectangle from per-colour masks of the input image. proc takes corner
 * coordinates from WarpedCorners and intersects two corner lines to get size limits. It then
 * finds, for each of the first 20 histogram colours, a row where that colour forms a bar. Those
 * rows vote for the top edge, the bars' peak and trough positions vote for the left and right
 * edges, and a colour patch grown downward gives the bottom.
 */
package com.esri.texture.preparation.rectify.image.op.facade;

import com.esri.texture.preparation.rectify.geom2D.Straight2D;
import com.esri.texture.preparation.rectify.image.op.ImageOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet;
import com.esri.texture.preparation.rectify.image.op.stats.HistogramTC;
import com.esri.texture.preparation.rectify.image.op.stats.Utils;
import com.esri.texture.preparation.rectify.image.op.stats.Utils.IndexedFloat;
import com.esri.texture.preparation.rectify.image.op.transform.WarpedCorners;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.math.Vector2D;
import org.corebounce.video.Frame;

public class FacadeCrop extends ImageOp {
    
    protected Rectangle bounds = null;
    
    /**
     * Cleared at the start of each proc; while it is set, getFacadeBounds returns null rather than
     * bounds, and bounds itself stays null until proc completes.
     */
    protected boolean procAborted = false;
    
    public FacadeCrop(Frame in) {
        this();
        setInFrame(in);
    }
    
    public FacadeCrop(BufferedImage in) {
        this();
        setInImage(in);
    }

    public FacadeCrop(float[][][] in) {
        this();
        setInData(in);
    }
    
    protected FacadeCrop() {
        
    }
    
    @Override
    public float[][][] execute() {
        outData = null;
        // Stops with null if the input cannot be read; the facade result goes to bounds, not to
        // the returned array.
        if (!readInData()) return null;
        inImage = getImage(inData, false);
        proc();
        return outData;
    }
    
    public void proc() {
        procAborted = false;
        // step 0 - guess corners
        WarpedCorners corners = new WarpedCorners(inImage);
        corners.execute();
        int[] coords = corners.getCornerCoords();
        // intersection of the two lines through the corner pairs
        Straight2D top = new Straight2D(new Vector2D(coords[0], coords[1]), 
                                 new Vector2D(coords[6], coords[7]), false);
        Straight2D bot = new Straight2D(new Vector2D(coords[2], coords[3]), 
                                 new Vector2D(coords[4], coords[5]), false);
        Vector2D junction = top.cut(bot);
        // The junction's two components serve as minWidth, which bar peaks must fall below, and
        // maxWidth, which limits the accepted row index.
        int minWidth = (int)junction.c[0];
        int maxWidth = (int)junction.c[1];
        // This is an integer average: for example, 10 and 21 give 15.
        int leftInset = (coords[1] + coords[3]) / 2;
        
        // step 1 - colour histogram and per-colour masks
        HistogramTC tcOp = new HistogramTC(inImage);
        tcOp.execute();
        ColorSet colorSet = tcOp.getColorSet();
        // colorSet.get(i) runs for i up to 19, so the set must hold at least 20 colours.
        int colorCount = 20, barInset = 20, sumV = 30, barV = 10, 
                lumpV = 10, cWinS = 2 * lumpV, specV = 10;
        float sumPerc = .5f, barPerc = .5f, lumpPerc = .5f, specPerc = .5f;
        IndexedFloat barIdx;
        IntList colorList = new IntList();
        IndexedFloat colorMatch[] = new IndexedFloat[colorCount];
        float outlineHor[] = new float[inHeight];
        int colorWidth[] = new int[colorCount];
        int colorHeight[] = new int[colorCount];
        for (int i = 0; i < colorCount; i++) {
            float mat[][] = tcOp.getIndexMask(colorSet.get(i).index);
            float[] sums = Utils.sumHorizontally(mat);
            sums = Utils.diff(sums, sumV);
            // Read right after diff and used to shift each found index back onto mask rows.
            int delay = Utils.getDiffDelay();
            ArrayList<IndexedFloat> iList = Utils.getLocalMaxesValueSorted(sums, sumPerc);
            for (IndexedFloat iFloat : iList) {
                iFloat.index -= delay;
            }
            // The sort order is set only around each sort and removed at once, so later
            // IndexedFloat sorts use the default.
            Utils.IndexedFloat.setTempSortOrder(3);
            Collections.sort(iList);
            Utils.IndexedFloat.removeTempSortOrder();
            boolean hit = false;
            // bWidth and bHeight are reset per candidate row, so an empty max or min list
            // leaves the default value.
            int bWidth = inWidth, bHeight = -1;
            barIdx = null;
            for (int j = 0; j < iList.size(); j++) {
                IndexedFloat iFloat = iList.get(j);
                bWidth = inWidth;
                bHeight = -1;
                // Around the candidate row, band sums are differenced; the first peak after
                // sorting gives bWidth and the first trough gives bHeight, both shifted by one
                // delay.
                float[] horBar = Utils.getHorBandSums(mat, iFloat.index, sumV);
                horBar = Utils.diff(horBar, barV);
                delay = Utils.getDiffDelay();
                ArrayList<IndexedFloat> wList = Utils.getLocalMaxesValueSorted(horBar, barPerc);
                if (wList.size() > 0) {
                    for (IndexedFloat iFloat1 : wList) {
                        iFloat1.index -= delay;
                    }
                    Utils.IndexedFloat.setTempSortOrder(3);
                    Collections.sort(wList);
                    Utils.IndexedFloat.removeTempSortOrder();
                    bWidth = wList.get(0).index;
                }
                wList = Utils.getLocalMinsValueSorted(horBar, barPerc);
                if (wList.size() > 0) {
                    for (IndexedFloat iFloat1 : wList) {
                        iFloat1.index -= delay;
                    }
                    Utils.IndexedFloat.setTempSortOrder(2);
                    Collections.sort(wList);
                    Utils.IndexedFloat.removeTempSortOrder();
                    bHeight = wList.get(0).index;
                }
                // Accepts the first row whose peak is below minWidth, whose trough is at or past
                // it, and which lies barInset past leftInset; for example, minWidth 200, bWidth
                // 150, bHeight 250 and leftInset 15 accept rows from 35.
                if (bWidth < minWidth && bHeight >= minWidth) {
                    if (iFloat.index >= leftInset + barInset) {
                        hit = true;
                        barIdx = iFloat;
                        break;
                    }
                }
            }
            // After the break, bWidth and bHeight still hold the accepted row's values; outlineHor
            // counts how many colours chose each row.
            if (barIdx != null && hit && barIdx.index >= 0 && barIdx.index < maxWidth) {
                colorList.add(i);
                outlineHor[barIdx.index] += 1.0f;
                colorMatch[i] = barIdx;
                colorWidth[i] = bWidth;
                colorHeight[i] = bHeight;
            }
        }
        // Lumping merges nearby row votes, and the first peak after sorting becomes the facade
        // top; get(0) throws IndexOutOfBoundsException if there is no peak.
        float outlineHorCea[] = Utils.lump(outlineHor, lumpV);
        int delay = Utils.getLumpDelay();
        ArrayList<IndexedFloat> iList = Utils.getLocalMaxesValueSorted(outlineHorCea, lumpPerc);
        for (IndexedFloat iFloat1 : iList) {
            iFloat1.index -= delay;
        }
        Utils.IndexedFloat.setTempSortOrder(3);
        Collections.sort(iList);
        Utils.IndexedFloat.removeTempSortOrder();
        IndexedFloat outlineMax = iList.get(0);
        float barWidthSums[] = new float[inWidth];
        float barHeightSums[] = new float[inWidth];
        for (int i = 0; i < colorList.size(); i++) {
            int lst = colorList.get(i);
            IndexedFloat barIdx2 = colorMatch[lst];
            // Only colours whose bar row lies within cWinS (20) rows of the top vote their peak
            // and trough x positions.
            if (Math.abs(outlineMax.index - barIdx2.index) >= cWinS) continue;
            barWidthSums[colorWidth[lst]] += 1.0f;
            barHeightSums[colorHeight[lst]] += 1.0f;
        }
        barWidthSums = Utils.lump(barWidthSums, specV);
        barHeightSums = Utils.lump(barHeightSums, specV);
        
        // The delay read after the second lump is applied to both lists.
        delay = Utils.getLumpDelay();
        iList = Utils.getLocalMaxesValueSorted(barWidthSums, specPerc);
        for (IndexedFloat iFloat1 : iList) {
            iFloat1.index -= delay;
        }
        Utils.IndexedFloat.setTempSortOrder(3);
        Collections.sort(iList);
        Utils.IndexedFloat.removeTempSortOrder();
        ArrayList<IndexedFloat> hList = Utils.getLocalMaxesValueSorted(barHeightSums, specPerc);
        for (IndexedFloat iFloat1 : hList) {
            iFloat1.index -= delay;
        }
        Utils.IndexedFloat.setTempSortOrder(2);
        Collections.sort(hList);
        Utils.IndexedFloat.removeTempSortOrder();
        
        int oTop = outlineMax.index;
        int oLeft = iList.get(0).index;
        int oRight = hList.get(0).index;
        // A patch half as wide as the left-to-right span is centred between them, starting at the
        // top row; for example, oLeft 100 and oRight 300 give semiPatch 50, x from 150 to 250 and
        // y from oTop to oTop + 100.
        int semiPatch = (oRight - oLeft) / 4;
        int xs = oLeft + (oRight - oLeft) / 2;
        int xl = xs - semiPatch;
        int xr = xs + semiPatch;
        int yt = oTop;
        int yb = oTop + 2 * semiPatch;
        if (yb >= inHeight) yb = inHeight -1;
        int foundFract = 100;
        // foundSpace is the patch area, so colours covering under 1% of it are dropped: semiPatch
        // 50 gives 10000 and a threshold of 100 pixels.
        int foundSpace = 4 * semiPatch * semiPatch;
        int foundThres = foundSpace / foundFract;
        // cd holds each pixel's colour index, indexed [x][y].
        int cd[][] = tcOp.getColorIndexMap();
        SortedIntMap hist = new SortedIntMap();
        Utils.IndexedFloat.setTempSortOrder(3);
        for (int x = xl; x < xr; x++) {
            for (int y = yt; y < yb; y++) {
                Integer i = (Integer) hist.get(cd[x][y]);
                if (i == null) i = 0;
                hist.put(cd[x][y], i + 1);
            }
        }
        Utils.IndexedFloat.removeTempSortOrder();
        int colorIndices[] = (int[]) hist.keySet();
        IntList indiceList = new IntList();
        for (int i = 0; i < colorIndices.length; i++) {
            if (((Integer) hist.get(colorIndices[i])) >= foundThres) indiceList.add(colorIndices[i]);
        }
        int outlineMinXOnColor[] = new int[colorSet.size() + 1];
        // Entries start at yb, so maxV below is never less than yb.
        Arrays.fill(outlineMinXOnColor, yb);
        int edgeThres = semiPatch / 2;
        int bAreaThreshold = semiPatch * 1;
        // Rows below the patch are scanned while at least semiPatch patch-column pixels carry a
        // kept colour and one colour remains; a colour is dropped after more than edgeThres rows
        // unseen, for example 25 rows when semiPatch is 50.
        for (int y = yb; y < inHeight; y++) {
            int linePix = 0;
            for (int x = xl; x < xr; x++) {
                final int indice = cd[x][y];
                if (indiceList.contains(indice)) {
                    // remember the row where this indice was last seen
                    outlineMinXOnColor[indice] = y;
                    linePix++;
                }
            }
            for (int j = indiceList.size() - 1; j >= 0; j--) {
                if (outlineMinXOnColor[indiceList.get(j)] < y - edgeThres) indiceList.remove(j);
            }
            if (linePix >= bAreaThreshold && indiceList.size() != 0) continue;
            else break;
        }
        // The largest row index any kept colour reached marks the facade's far edge.
        int maxV = -1;
        for (int v : outlineMinXOnColor) {
            if (v > maxV) maxV = v;
        }
        // With inHeight 600, maxV 400 and oTop 150, the rectangle starts at y 199 and is 250 high.
        bounds = new Rectangle(oLeft, inHeight - maxV - 1, oRight - oLeft, maxV - oTop); // flip y back to screen coordinates
    }

    public Rectangle getFacadeBounds() {
        if (procAborted) return null;
        else return bounds;
    }
}
