/*
 * Estimates which colors of a histogram's color index map form the local color set around a
 * starting pixel, and can merge colors of a search space that keep occurring side by side.
 * ColorOccurrences walks outward from the start in one of four directions inside a band, recording
 * the step at which each color index first appears and how many new indexes show up per step.
 * Smoothing those counts and stopping where they drop below a fraction of the first peak gives a
 * stop distance and the colors seen before it. estimateColorSet runs this in all four directions,
 * combines the resulting color lists, and weights the survivors by their pixel counts in a square
 * sized by the upward stop distance. findPlasterColorSet then repeatedly merges pairs of
 * significant colors through unify, which builds a new histogram each time. The drawing methods
 * paint the band and the raw and smoothed counts onto a BufferedImage.
 */
package com.esri.texture.preparation.rectify.image.op.facade.algo;

import com.esri.texture.preparation.rectify.image.op.LogicOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorPortion;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet;
import com.esri.texture.preparation.rectify.image.op.color.Colors;
import com.esri.texture.preparation.rectify.image.op.morph.Dilate;
import com.esri.texture.preparation.rectify.image.op.morph.Erode;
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
import java.util.Arrays;
import java.util.Collections;

import org.corebounce.collections.DoubleList;
import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.math.MathUtilities;

/*
 *******************************************************************************
 * ColorSetOperations deal with analyses of occurrences of colors and color sets
 * in the color index map of a histogram. Searches can be directed left, right,
 * upwards and downwards. The first local maximum of the smoothed occurrence
 * counts is used for the color set estimation.
 *******************************************************************************
 */
public class ColorSetOperations {

    private static final boolean DBG =
        false;

    /* search directions of the occurrence acquisition */
    public static final int DIR_NONE = 0;
    public static final int DIR_LEFT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_UP = 3;
    public static final int DIR_DOWN = 4;

    public static int OVERLAP_RATIO_FROM_UNION = 0;
    public static int OVERLAP_RATIO_FROM_EACH = 1;
    public static int OVERLAP_RATIO_FROM_ONE = 2;

    /**
     * Histogram whose color index map (indexed [x][y]) and color set are read by every instance
     * method and by each ColorOccurrences; it is only assigned in the constructor, unlike
     * est.inits.searchSpace.
     */
    HistogramTC histo;

    public ColorSetOperations(HistogramTC histo) {
        this.histo = histo;

        init();
    }

    private void init() {
    }

    /**
     * Occurrences are computed immediately
     */
    public ColorOccurrences getColorOccurrences(
            Point startingPoint,  /* startingPoint of occurrence search */
            int direction,
            int searchWidth       /* width of the searched band */
    ) {
        // The band is searchWidth wide, centered on startingPoint across the direction of travel;
        // with no restriction, every color stays in firstOccs.
        return new ColorOccurrences(
                startingPoint, direction, searchWidth,
                true /* computeNow */
        );
    }

    /**
     * Occurrences are computed immediately
     */
    public ColorOccurrences getColorOccurrences(
        Point startingPoint,  /* startingPoint of occurrence search */
        int direction,
        int searchWidth,      /* width of the searched band */
        ColorRestriction colorRestriction
    ) {
        // A null colorRestriction behaves like the overload above and keeps every color in
        // firstOccs.
        return new ColorOccurrences(
            startingPoint, direction, searchWidth, colorRestriction,
            true /* computeNow */
        );
    }

    public ColorSetEstimate estimateColorSet(ColorSetEstimate.Inits inits)
    {
        ColorSetEstimate ret = new ColorSetEstimate(inits);

        Point startingPoint = inits.pStart;
        int searchWidth = inits.searchWidth;

        // Returns null unless the searchWidth square centered on the start fits inside the image,
        // leaving at least one pixel free on the right and bottom; e.g. width 100, x 50 and
        // searchWidth 10 need 45 >= 0 and 55 < 100. compute applies the same test, so the four
        // searches below always get filled maps.
        if (startingPoint.x - searchWidth/2 < 0 ||
            startingPoint.x - searchWidth/2 + searchWidth >=
            this.histo.getInWidth() ||
            startingPoint.y - searchWidth/2 < 0 ||
            startingPoint.y - searchWidth/2 + searchWidth >=
            this.histo.getInHeight()) {
            return null;
        }

        IntList allSharedColors = null;

        ColorOccurrences upOccs, downOccs, leftOccs, rightOccs;
        int smoothRad, nSmoothes;

        IntList upColors, downColors, leftColors, rightColors,
                intersectUD, intersectLR;
        float stopRatio;

        smoothRad = inits.smoothRad;
        nSmoothes = inits.nSmoothes;
        stopRatio = inits.stopRatio;

        // Each of the four searches keeps its own stopDist; only the upward one is read later.
        upOccs = getColorOccurrences(startingPoint, DIR_UP, searchWidth,
            inits.colorRestriction);

        upColors = upOccs.estimateFirstNewColors(
                smoothRad, nSmoothes, stopRatio);

        downOccs = getColorOccurrences(startingPoint, DIR_DOWN, searchWidth,
            inits.colorRestriction);
        downColors = downOccs.estimateFirstNewColors(
                smoothRad, nSmoothes, stopRatio);

        leftOccs = getColorOccurrences(startingPoint, DIR_LEFT, searchWidth,
            inits.colorRestriction);
        leftColors =
                leftOccs.estimateFirstNewColors(
                        smoothRad, nSmoothes, stopRatio);

        rightOccs = getColorOccurrences(startingPoint, DIR_RIGHT,
                searchWidth, inits.colorRestriction);
        rightColors =
                rightOccs.estimateFirstNewColors(
                        smoothRad, nSmoothes, stopRatio);

        // Up is paired with down and left with right through Utils.intersected, and the two
        // results are joined with Utils.united.
        intersectUD = Utils.intersected(upColors, downColors);
        intersectLR = Utils.intersected(leftColors, rightColors);
        allSharedColors = Utils.united(intersectUD, intersectLR);

        // Only the upward stop distance sizes the square; e.g. start (50,40) with stopDist 6 gives
        // columns 44 to 55 and rows 34 to 45, a 12 by 12 square.
        int stopDist = upOccs.stopDist;
        ret.stopDist = stopDist;
        ret.region = new Rectangle(
                startingPoint.x - stopDist,
                startingPoint.y - stopDist,
                2 * stopDist,
                2 * stopDist
        );

        // countOccurrences clips ret.region in place, so afterwards ret.region holds the clipped
        // square; counts line up with allSharedColors by position.
        int[] indentedSharedCounts =
            countOccurrences(allSharedColors, ret.region);

        float ratio;

        // This is the unclipped square's area, 4*6*6 = 144 for stopDist 6, even when clipping
        // shrank ret.region; 36 matching pixels then give a raw portion of 0.25 before
        // normalization.
        int areaSize = 4*stopDist*stopDist;

        ColorSet cSet = new ColorSet();
        cSet.chartSize = this.histo.getChartSize();
        ColorSet globalCSet = histo.getColorSet();
        int index;
        ColorPortion cp;

        for (int i=0; i<allSharedColors.size(); i++) {
            index = allSharedColors.get(i);

            ratio = (float)indentedSharedCounts[i] / (float)areaSize;

            // A new ColorPortion is built from the global entry with this index, and its portion
            // is replaced by the local ratio.
            cp = new ColorPortion(
                globalCSet.getByColorPortionIndex(index));
            cp.portion = ratio;
            cSet.add(cp);
        }

        // Normalization comes before sorting, so the subsets below see normalized portions in
        // ColorPortion's natural order.
        cSet.normalizePortions();
        Collections.sort(cSet.colorPortions);

        // Filtered first by inits.minSum and then by inits.minRatioToMax, which is 0 unless it was
        // set on inits; the second result becomes the estimate's color set.
        ColorSet cSetMinSum = cSet.getMinSumSubset(inits.minSum);

        ColorSet cSetMinRatio =
            cSetMinSum.getMinRatioToMaxSubset(inits.minRatioToMax);

        ret.colorSet = cSetMinRatio;

        return ret;
    }

    /**
     * counts the occurrences of each color within the region;
     * the region is clipped so that it lies completely inside the image
     */
    public int[] countOccurrences(IntList colors, Rectangle region)
    {
        // counts[i] belongs to colors.get(i); each color takes its own full pass over the clipped
        // region, so the cost is the number of colors times the region's area.
        int[] counts = new int[colors.size()];
        int[][] cImgMap = this.histo.getColorIndexMap();
        int index;

        int x0, x1, y0, y1;

        // Clipping keeps the half-open ranges [x0,x1) and [y0,y1) inside the map; e.g. region x -3
        // with width 10 in a 100-wide image becomes x0 0 and x1 7.
        x0 = region.x;
        if (x0 < 0) x0 = 0;

        x1 = region.x + region.width;
        if (x1 > histo.getInWidth()) {
            x1 = histo.getInWidth();
        }

        y0 = region.y;
        if (y0 < 0) y0 = 0;

        y1 = region.y + region.height;
        if (y1 > histo.getInHeight()) {
            y1 = histo.getInHeight();
        }

        for (int i=0; i<colors.size(); i++) {
            index = colors.get(i);
            for (int x=x0; x<x1; x++) {
                for (int y=y0; y<y1; y++) {
                    if (cImgMap[x][y] == index) {
                        counts[i]++;
                    }
                }
            }
        }

        // The caller's Rectangle is overwritten with the clipped bounds, which is how est.region
        // reaches findPlasterColorSet already clipped.
        region.x = x0;
        region.y = y0;
        region.width = x1-x0;
        region.height = y1-y0;

        return counts;
    }

    /**
     * Unifies pairs of significant colors of the search space whose
     * neighbourhood ratio within est.region reaches the threshold.
     */
    public ColorSetEstimate findPlasterColorSet(ColorSetEstimate est)
    {
        // A pair is merged once its ratio reaches this value.
        double threshold = 0.5;
        // Works on est.inits.searchSpace rather than the outer histo, and on est.region, so est
        // must have its region set, as estimateColorSet does.
        HistogramTC searchSpace = est.inits.searchSpace;
        ColorSet cSet = searchSpace.getColorSet();
        Rectangle region = est.region;

        /* only the leading colors with at least this portion take part */
        double minPortion = 0.05;
        // Scans from the front and stops at the first color below minPortion, so lastSignificant
        // is the position of the last color in the leading run; e.g. portions 0.4, 0.3, 0.1, 0.04,
        // 0.2 give 2. If the first color is already below, it stays -1 and no pair is tested.
        int lastSignificant = -1;
        for (int j = 0; j < cSet.size() && cSet.get(j).portion >= minPortion; j++) {
            lastSignificant = j;
        }

        /* color index -> color index it has been unified into */
        SortedIntMap<Integer> unifiedInto = new SortedIntMap<Integer>();
        for (int j = 0; j < cSet.size(); j++) {
            int index = cSet.get(j).index;
            unifiedInto.put(index, index);
        }

        // ratios[j][jj] caches the ratio of the pair at set positions j and jj; -1 marks a pair
        // not yet computed.
        double[][] ratios = new double[cSet.size()][cSet.size()];
        for (int j = 0; j < cSet.size(); j++) {
            Arrays.fill(ratios[j], -1);
        }

        int iterations = 0;
        int nChanges;
        // After a merge each pass restarts at the first pair, and the loop ends after a pass that
        // merges nothing. Every merge lowers lastSignificant and pairs need it to be at least 1,
        // so at most its starting value of merges happen.
        do {
            nChanges = 0;
            // Read again on each pass because searchSpace may have been replaced by a unified
            // histogram whose color set no longer holds the removed color.
            ColorSet currentCSet = searchSpace.getColorSet();
            for (int j = 0; j < lastSignificant; j++) {
                int xj = currentCSet.get(j).index;

                // jj starts after j, so no color is paired with itself.
                for (int jj = j + 1; jj <= lastSignificant; jj++) {
                    int xjj = currentCSet.get(jj).index;
                    double ratioEach = ratios[j][jj];

                    if (ratioEach < 0) {
                        // Inside region, the first color's mask is dilated with mode 2 and fw 1
                        // before it meets the second color's undilated mask.
                        float[][] maskIntersect =
                                getNeighbourHoodMask(searchSpace, region,
                                        xj, xjj, 2, 1, 0);
                        float[][][] maskArrays = new float[][][]{ maskIntersect };

                        // The numerator is the MaskOp count of that combined mask; the denominator
                        // comes from LogicOp 19 applied to the mask and to its erosion, made with
                        // arguments 3 and 2.
                        int count = new MaskOp(maskIntersect).count();

                        Erode erode = new Erode(maskArrays, 3, 2);
                        LogicOp logicOp = new LogicOp(19, maskArrays, erode.execute());

                        ratioEach = (double) count / new MaskOp(logicOp.execute()).count();
                        ratios[j][jj] = ratioEach;
                    }

                    // lastSignificant drops by one because a significant color leaves the set.
                    // Every cached ratio is reset because the positions after the removed color
                    // shift. Both loops are left so the next pass starts again from the first
                    // pair.
                    if (ratioEach >= threshold) {
                        // searchSpace is rebound to the unified histogram, which is handed back
                        // through est.inits.searchSpace at the end.
                        searchSpace = unify(searchSpace, xj, xjj);
                        unifiedInto.put(xjj, xj);
                        nChanges = 1;
                        lastSignificant--;
                        for (int k = 0; k < ratios.length; k++) {
                            Arrays.fill(ratios[k], -1);
                        }
                        break;
                    }
                }
                // Passes the inner break on, so the do-while starts a new pass.
                if (nChanges != 0) {
                    break;
                }
            }
        } while (nChanges != 0);

        // The unified histogram replaces the search space; its index map already sends each
        // merged index to its survivor.
        est.inits.searchSpace = searchSpace;
        return est;
    }

    /* intersection of the (optionally dilated) masks of two color indexes */
    public static float[][] getNeighbourHoodMask(
            HistogramTC histo,
            Rectangle r,
            int index0, int index1,
            int mode,
            int fwFilterPx0,
            int fwFilterPx1) {
        // Both masks cover rectangle r. Each is dilated only when its fw value is above 0, with
        // Dilate given 2*fw+1 (3 for fw 1) and the mode.
        float[][] mask0 = histo.getIndexMask(r, index0);
        float[][] mask1 = histo.getIndexMask(r, index1);

        float[][][] maskArrays0 = new float[][][]{ mask0 };
        float[][][] maskArrays1 = new float[][][]{ mask1 };

        if (fwFilterPx0 > 0) {
            maskArrays0 =
                    (new Dilate(maskArrays0, 2*fwFilterPx0+1, mode)).execute();
        }

        if (fwFilterPx1 > 0) {
            maskArrays1 =
                    (new Dilate(maskArrays1, 2*fwFilterPx1+1, mode)).execute();
        }

        // LogicOp 11 combines the two single-layer arrays, and the first layer of its result is
        // returned.
        float[][][] logicResult =
                (new LogicOp(11,
                        maskArrays0, maskArrays1)).execute();

        float[][] andedResult = logicResult[0];

        return andedResult;
    }

    public static float[][] getNeighbourHoodMask(
        HistogramTC histo,
        int index0, int index1,
        int mode,
        int fwFilterPx0,
        int fwFilterPx1) {
        // Same steps as the overload above, but the masks come from getIndexMask without a
        // rectangle.
        float[][] mask0 = histo.getIndexMask(index0);
        float[][] mask1 = histo.getIndexMask(index1);

        float[][][] maskArrays0 = new float[][][]{ mask0 };
        float[][][] maskArrays1 = new float[][][]{ mask1 };

        if (fwFilterPx0 > 0) {
            maskArrays0 =
                (new Dilate(maskArrays0, 2*fwFilterPx0+1, mode)).execute();
        }

        if (fwFilterPx1 > 0) {
            maskArrays1 =
                (new Dilate(maskArrays1, 2*fwFilterPx1+1, mode)).execute();
        }

        float[][][] logicResult =
            (new LogicOp(11,
                maskArrays0, maskArrays1)).execute();

        float[][] andedResult = logicResult[0];

        return andedResult;
    }

    /**
     * returns a new HistogramTC in which removeIndex is merged
     * into survivedIndex
     */
    public HistogramTC unify(HistogramTC h, int survivedIndex, int removeIndex) {
        // h itself is left unchanged: the index map is written into a new array, and the color set
        // into a new ColorSet built from h's.
        HistogramTC histo2 = new HistogramTC();

        int[][] uBiMap = h.getColorIndexMap();
        int x, y, xMax, yMax;
        // The height is read from uBiMap[0], so the map needs at least one column.
        xMax = uBiMap.length;
        yMax = uBiMap[0].length;

        // matrix with the same dim as uBiMap
        int[][] unifiedMap = new int[xMax][yMax];

        for (x = 0; x < xMax; x++) {
            for (y = 0; y < yMax; y++) {
                // Every pixel holding removeIndex takes survivedIndex, so removeIndex no longer
                // occurs in the new map.
                if (uBiMap[x][y] == removeIndex) {
                    unifiedMap[x][y] = survivedIndex;
                } else {
                    unifiedMap[x][y] = uBiMap[x][y];
                }
            }
        }

        histo2.setColorIndexMap(unifiedMap);
        ColorSet histo2CS = new ColorSet(h.getColorSet());

        // Both portions are looked up in the new set before the removed one is dropped; survivedCP
        // absorbs removeCP through uniteWith.
        ColorPortion survivedCP =
                histo2CS.getByColorPortionIndex(survivedIndex);

        ColorPortion removeCP =
                histo2CS.getByColorPortionIndex(removeIndex);

        survivedCP.uniteWith(removeCP);
        histo2CS.remove(removeCP);
        histo2.setColorSet(histo2CS);

        return histo2;
    }

    public HistogramTC unifyByOverlap(
        int committer, int receiver,
        double minOverlap, int overlapVersion)
    {
        return null;
    }

    /**
     * The initializing parameters
     * and the resulting sample are
     * bundled together in this class.
     */
    public static class ColorSetEstimate {
        /**
         * This is the caller's own Inits object, so findPlasterColorSet's replacement of
         * inits.searchSpace is seen by anyone else holding it.
         */
        public ColorSetEstimate.Inits inits;
        /**
         * colorSet, region and stopDist are filled by estimateColorSet, and region is the square
         * after clipping to the image.
         */
        public ColorSet colorSet;
        public Rectangle region;
        public int stopDist; // from startingPoint

        public ColorSetEstimate(Inits inits) {
            this.inits = inits;
        }

        /**
         * initialization parameters for
         * the color set estimation
         */
        public static class Inits {
            /**
             * Read only by findPlasterColorSet, which replaces it with the unified histogram;
             * estimateColorSet uses the outer histo instead.
             */
            public HistogramTC searchSpace;
            public Point pStart;
            public int searchWidth;
            public int smoothRad;
            public int nSmoothes;
            public float stopRatio;
            public float minSum;
            /**
             * The constructor sets neither field; assign them directly, where 0 and null are the
             * defaults.
             */
            public float minRatioToMax = 0;
            public ColorRestriction colorRestriction = null;

            /**
             * pStart and searchWidth must keep the search square inside the outer histogram, or
             * estimateColorSet returns null.
             */
            public Inits(HistogramTC hIn, Point pStart, int searchWidth,
                    int smoothRad, int nSmoothes, float stopRatio, float minSum) {
                this.searchSpace = hIn;
                this.pStart = pStart;
                this.searchWidth = searchWidth;
                this.nSmoothes = nSmoothes;
                this.smoothRad = smoothRad;
                this.stopRatio = stopRatio;
                this.minSum = minSum;
            }
        }
    }

    /**
     * colors and radii are paired by position: color i restricts every color within radii.get(i)
     * of it.
     */
    public static class ColorRestriction {
        private ArrayList<Color> colors;
        private DoubleList radii;

        protected ColorRestriction() {
            this.colors = new ArrayList<Color>();
            this.radii = new DoubleList();
        }

        public ColorRestriction(
                Color color, double radius) {

            this();

            colors.add(color);
            radii.add(radius);
        }

        /**
         * Keeps the caller's list itself and gives every color the same radius.
         */
        public ColorRestriction(
            ArrayList<Color> colors, double equalRadius) {
            this.colors = colors;
            this.radii = new DoubleList();

            for (int i=0; i<colors.size(); i++) {
                this.radii.add(equalRadius);
            }
        }

        /**
         * Both lists are kept by reference, and the longer one is trimmed from its end to the
         * shorter one's size, which changes the caller's lists; e.g. 3 colors and 5 radii lose the
         * radii at positions 4 and 3.
         */
        public ColorRestriction(
                ArrayList<Color> colors, DoubleList radii) {

            this.colors = colors;

            this.radii = radii;

            if (this.radii.size() > this.colors.size()) {
                for (int i=this.radii.size()-1; i>=this.colors.size(); i--) {
                    this.radii.remove(i);
                }
            } else
                if (this.colors.size() > this.radii.size()) {
                    for (int i=this.colors.size()-1; i>=this.radii.size(); i--) {
                        this.colors.remove(i);
                    }
                }
        }

        /**
         * A color is restricted when Colors.distance to any listed color is at most that color's
         * radius; the first hit returns, and an empty list restricts nothing.
         */
        public boolean isRestricted(Color color) {
            for (int i=0; i<colors.size(); i++) {
                if (Colors.distance(colors.get(i), color) <= radii.get(i))
                    return true;
            }

            return false;
        }

        /**
         * One line per pair, with the radius rounded to 3 fraction digits.
         */
        public String toString() {
            String s = "ColorRestriction{\n";

            for (int i=0; i<colors.size(); i++) {
                s += ("  " + colors.get(i));
                s += (" | " +
                    MathUtilities.roundToNthFractionDigit(radii.get(i), 3)
                    + "\n");
            }

            s += "}\n";
            return s;
        }
    }

    /**
     * color occurrences along one direction within a band of searchWidth
     */
    public class ColorOccurrences {
        /**
         * An inner class, so compute and the drawing methods read the enclosing instance's histo;
         * instances are created through a ColorSetOperations.
         */
        public Point startingPoint;
        public int direction, searchWidth;
        public ColorRestriction restriction = null;
        /**
         * firstOccs maps each color index to the step where it first appears, and lastOccs maps it
         * to the last step where it appears; firstOccsArray[i] counts the colors first seen at
         * step i. All three stay null if compute fails its bounds check.
         */
        public SortedIntMap<Integer> firstOccs = null,
                lastOccs = null;
        public float[] firstOccsArray = null;
        public ColorOccurrences.SmoothResult smoothedFirstOccs = null;
        /**
         * Stays -1 until estimateFirstNewColors runs.
         */
        public int stopDist = -1;


        /**
         * With computeNow false, compute must run before estimateFirstNewColors, which otherwise
         * returns null, and before the drawing methods.
         */
        public ColorOccurrences(Point startingPoint,
                int direction, int searchWidth,
                ColorRestriction restriction,
                boolean computeNow)
        {
            this.startingPoint = startingPoint;
            this.direction = direction;
            this.searchWidth = searchWidth;
            this.restriction = restriction;

            if (computeNow) {
                compute();
            }
        }

        public ColorOccurrences(Point startingPoint,
                int direction, int searchWidth,
                boolean computeNow) {
            this(startingPoint, direction, searchWidth, null, computeNow);
        }

        public void compute() {
            // Reset first, so a failed bounds check leaves null fields rather than the results of
            // an earlier run.
            this.firstOccs = null;
            this.lastOccs = null;
            this.firstOccsArray = null;

            int searchW = this.searchWidth;
            int x = this.startingPoint.x, y = this.startingPoint.y;

            int searchWMin, searchWMax,
                    searchHMin, searchHMax;

            // The band spans searchW rows or columns starting searchW/2 before the start; e.g. y
            // 50 and width 10 give rows 45 to 54.
            searchWMin = x - searchW/2;
            searchWMax = searchWMin + searchW;
            searchHMin = y - searchW/2;
            searchHMax = searchHMin + searchW;

            // Same bounds rule as estimateColorSet; on failure the method returns with all three
            // results null.
            if (searchWMin < 0
                    || searchWMax >= histo.getInWidth()
                    || searchHMin < 0
                    || searchHMax >= histo.getInHeight())
            {
                return;
            }

            int count = 0;

            /* currIndex, distance */
            SortedIntMap<Integer> firstIndexNames =
                    new SortedIntMap<Integer>();
            SortedIntMap<Integer> lastIndexNames =
                    new SortedIntMap<Integer>();

            float[] firstOccsArray = null;

            int[][] cImgMap = histo.getColorIndexMap();
            ColorSet globalCSet = histo.getColorSet();
            int currIndex;

            // Step i is the distance from the start along the direction, and step 0 is the start's
            // own row or column. The array has one entry per step up to the image border, e.g. 60
            // steps for DIR_RIGHT with width 100 and x 40. DIR_NONE or any other value matches no
            // case, leaving firstOccsArray null and both maps empty.
            switch (this.direction) {
                case DIR_LEFT:
                    firstOccsArray = new float[x + 1];
                    for (int i = 0; i <= x; i++) {
                        for (int j = searchHMin; j < searchHMax; j++) {
                            currIndex = cImgMap[x - i][j];

                            // Only a color's first sighting is counted, so before any restriction
                            // the sum of firstOccsArray equals the number of distinct colors in
                            // the band.
                            if (firstIndexNames.containsKey(currIndex) == false) {
                                firstIndexNames.put(currIndex, i);
                                firstOccsArray[i]++;
                            }

                            // Overwritten at each later sighting, and steps only grow, so lastOccs
                            // ends up with the farthest step.
                            lastIndexNames.put(currIndex, i);
                        }
                    }

                    break;

                case DIR_RIGHT:
                    firstOccsArray = new float[histo.getInWidth() - x];
                    for (int i = 0;
                         i < histo.getInWidth() - x;
                         i++) {

                        for (int j = searchHMin; j < searchHMax; j++) {
                            currIndex = cImgMap[x + i][j];

                            if (firstIndexNames.containsKey(currIndex) == false) {
                                firstIndexNames.put(currIndex, i);
                                firstOccsArray[i]++;
                            }

                            lastIndexNames.put(currIndex, i);
                        }
                    }
                    break;

                case DIR_UP:
                    firstOccsArray = new float[y + 1];

                    for (int i = 0; i <= y; i++) {
                        for (int j = searchWMin; j < searchWMax; j++) {
                            currIndex = cImgMap[j][y - i];

                            if (firstIndexNames.containsKey(currIndex) == false) {
                                firstIndexNames.put(currIndex, i);
                                firstOccsArray[i]++;
                            }

                            lastIndexNames.put(currIndex, i);
                        }
                    }

                    break;

                case DIR_DOWN:
                    firstOccsArray = new float[histo.getInHeight() - y];

                    for (int i = 0; i < histo.getInHeight() - y; i++) {

                        for (int j = searchWMin; j < searchWMax; j++) {
                            currIndex = cImgMap[j][y + i];

                            if (firstIndexNames.containsKey(currIndex) == false) {
                                firstIndexNames.put(currIndex, i);
                                firstOccsArray[i]++;
                            }

                            lastIndexNames.put(currIndex, i);
                        }
                    }

                    break;
            }

            // Restricted colors are removed from firstOccs only; firstOccsArray and lastOccs still
            // count them, so the smoothed curve and the stop distance ignore the restriction.
            // Colors are looked up by index in getRealColors().
            if (this.restriction != null) {
                ColorSet globalCSet2 = globalCSet.getRealColors();
                Color colorAtIndex;
                int[] keys = firstIndexNames.keySet();

                for (int k : keys) {
                    colorAtIndex = globalCSet2.getByColorPortionIndex(k).color;

                    if (this.restriction.isRestricted(colorAtIndex)) {
                        firstIndexNames.remove(k);
                    }
                }
            }

            this.firstOccs = firstIndexNames;
            this.lastOccs = lastIndexNames;
            this.firstOccsArray = firstOccsArray;
        }

        /**
         * returns the colors first occurring before the stop distance;
         * the stop distance is stored in stopDist
         */
        public IntList estimateFirstNewColors(int smoothW, int times,
                                              float stopRatio) {
            // Null when compute failed its bounds check or has not run.
            if (this.firstOccs == null) return null;

            // Also stores smoothedFirstOccs, which drawSmoothedFirstOccs reads later.
            smoothFirstOccs(smoothW, times);
            float[] smoothedArray = smoothedFirstOccs.smoothedArray;

            Utils.IndexedFloat deltaDisk;
            int stopDist;

            /* detect the first local maxima */
            deltaDisk = Utils.getFirstLocalMax(smoothedArray);

            // E.g. a first peak of 4.0 at index 12 with stopRatio 0.25 gives a stopValue of 1.0;
            // if index 20 is the first value below it and the indent is 3, stopDist becomes 17.
            float stopValue = deltaDisk.value * stopRatio;
            stopDist = 0;

            /* then find the first under drop */
            for (int i=deltaDisk.index; i<smoothedArray.length; i++) {
                if (smoothedArray[i] < stopValue) {
                    // The indent is subtracted to map the smoothed position back to a step. If
                    // nothing drops below stopValue, stopDist stays 0 and no color qualifies,
                    // because first steps are never negative.
                    stopDist = i - this.smoothedFirstOccs.smoothIndent;
                    break;
                }
            }

            IntList sharedColors = new IntList();

            int currIndex;
            for (int i : firstOccs.keySet()) {
                currIndex = i;

                int min = this.firstOccs.get(currIndex);

                // Strictly before stopDist: with stopDist 17, a color first seen at step 16 is
                // kept and one seen at step 17 is not.
                if (min < stopDist) {
                    sharedColors.add(currIndex);
                }
            }

            // Stored so that estimateColorSet can size its region from the upward search.
            this.stopDist = stopDist;

            return sharedColors;
        }

        /**
         * The indent is read from Utils right after smoothing and kept with the array;
         * estimateFirstNewColors and drawSmoothedFirstOccs offset positions by it.
         */
        public SmoothResult smoothFirstOccs(int fwSmooth, int times) {
            float[] smoothedArray = Utils.smooth(this.firstOccsArray, fwSmooth, times);
            int indent = Utils.getSmoothIndent();

            this.smoothedFirstOccs =
                new SmoothResult(smoothedArray, fwSmooth, times, indent);

            return this.smoothedFirstOccs;
        }

        /**
         * Draws one line per step, 20 pixels per newly seen color, outward from the band edge:
         * above the band for left, below it for right, to its right for up and to its left for
         * down. Needs firstOccsArray from compute.
         */
        public void drawFirstOccs(BufferedImage bi) {
            Graphics2D bi2D = bi.createGraphics();
            bi2D.setColor(Color.GREEN.brighter().brighter());

            int x = this.startingPoint.x, y = this.startingPoint.y;
            int x0, y0;

            switch (this.direction) {
                case DIR_LEFT:
                    y0 = y - this.searchWidth/2;
                    for (int i=x; i>=0; i--) {
                        // Column i is step x-i, matching how compute walked leftwards.
                        bi2D.drawLine(i, y0, i, y0 - 20 * (int) this.firstOccsArray[x-i]);
                    }

                    break;

                case DIR_RIGHT:
                    y0 = y + this.searchWidth/2;
                    for (int i=x; i<histo.getInWidth(); i++) {
                        bi2D.drawLine(i, y0, i, y0 + 20 * (int) this.firstOccsArray[i-x]);
                    }

                    break;

                case DIR_UP:
                    x0 = x + this.searchWidth/2;

                    for (int i=y; i>=0; i--) {
                        bi2D.drawLine(x0, i, x0 + 20 * (int) this.firstOccsArray[y-i], i);
                    }

                    break;

                case DIR_DOWN:
                    x0 = x - this.searchWidth/2;

                    for (int i=y; i<histo.getInHeight(); i++) {
                        bi2D.drawLine(x0, i, x0 - 20 * (int) this.firstOccsArray[i-y], i);
                    }

                    break;
            }
        }

        /**
         * Draws the band's two long edges from the start to the image border, then a circle 5
         * pixels across at the start with a 3-pixel stroke; the stroke is set after the lines, so
         * only the circle uses it.
         */
        public void drawSearchArea(BufferedImage bi) {
            Graphics2D bi2D = bi.createGraphics();
            bi2D.setColor(Color.YELLOW.brighter().brighter());

            int x = this.startingPoint.x,
                xMin, xMax;
            xMin = x - this.searchWidth/2;
            xMax = xMin + searchWidth;

            int y = this.startingPoint.y,
                yMin, yMax;
            yMin = y - this.searchWidth/2;
            yMax = yMin + searchWidth;

            switch (this.direction) {
                case DIR_LEFT:
                    bi2D.drawLine(x, yMin, 0, yMin);
                    bi2D.drawLine(x, yMax, 0, yMax);

                    break;

                case DIR_RIGHT:
                    bi2D.drawLine(x, yMin, histo.getInWidth(), yMin);
                    bi2D.drawLine(x, yMax, histo.getInWidth(), yMax);

                    break;

                case DIR_UP:
                    bi2D.drawLine(xMin, y, xMin, 0);
                    bi2D.drawLine(xMax, y, xMax, 0);

                    break;

                case DIR_DOWN:
                    bi2D.drawLine(xMin, y, xMin, histo.getInHeight());
                    bi2D.drawLine(xMax, y, xMax, histo.getInHeight());

                    break;
            }

            bi2D.setColor(Color.MAGENTA);
            bi2D.setStroke(new BasicStroke(3));
            bi2D.drawOval(x - 2, y - 2, 5, 5);
        }

        /**
         * Needs smoothFirstOccs to have run, since it reads smoothedFirstOccs. Draws the smoothed
         * counts as a polyline scaled by 200, with array index 0 placed indent steps behind the
         * start so the curve lines up with the bars of drawFirstOccs.
         */
        public void drawSmoothedFirstOccs(BufferedImage bi) {
            ColorOccurrences.SmoothResult sr = this.smoothedFirstOccs;
                float[] a = sr.smoothedArray;
                int indent = sr.smoothIndent;

            Graphics2D bi2D = bi.createGraphics();
            bi2D.setColor(Color.CYAN.brighter().brighter());

            int x = this.startingPoint.x, y = this.startingPoint.y;
            int x0, y0, yi, xi, xj, yj;

            switch (this.direction) {
                case DIR_LEFT:
                    y0 = y - this.searchWidth/2;

                    // xj and yj hold the previous point and each segment joins it to the current
                    // one; the first segment starts on the band edge at the shifted position.
                    for (xi=x + indent, xj=x+indent, yj=y-this.searchWidth/2;
                         xi>=0;
                         xi--) {

                        yi = y0 - (int) (200*a[x + indent-xi]);
                        bi2D.drawLine(xj, yj, xi, yi);

                        yj = yi;
                        xj = xi;
                    }

                    break;

                case DIR_RIGHT:
                    y0 = y + this.searchWidth/2;

                    for (xi=x-indent, xj=x-indent, yj=y+searchWidth/2;
                         xi<histo.getInWidth();
                         xi++) {

                        yi = y0 + (int) (200*a[xi-(x - indent)]);
                        bi2D.drawLine(xj, yj, xi, yi);

                        yj = yi;
                        xj = xi;
                    }

                    break;

                case DIR_UP:
                    x0 = x + this.searchWidth/2;

                    for (xi=x0, yi = y+indent, xj=x0, yj=y+indent;
                         yi>=0;
                         yi--) {

                        xi = x0 + (int) (200*a[y + indent-yi]);
                        bi2D.drawLine(xj, yj, xi, yi);

                        xj = xi;
                        yj = yi;
                    }

                    break;

                case DIR_DOWN:
                    x0 = x - this.searchWidth/2;

                    for (xi=x0, yi = y-indent, xj=x0, yj=y-indent;
                         yi<histo.getInHeight();
                         yi++) {

                        xi = x0 - (int) (200*a[yi-(y - indent)]);
                        bi2D.drawLine(xj, yj, xi, yi);

                        xj = xi;
                        yj = yi;
                    }

                    break;
            }
        }

        /**
         * result of smoothing the first occurrence counts
         */
        public class SmoothResult {
            /**
             * smoothedArray and smoothIndent are package-visible and read directly by the
             * enclosing ColorOccurrences; smoothIndent is the shift between smoothed positions and
             * steps.
             */
            float[] smoothedArray;
            public int smoothRad, nSmoothes;
            int smoothIndent;

            public SmoothResult(float[] smoothedArray,
                                int smoothRad, int nSmoothes, int smoothIndent) {
                this.smoothedArray = smoothedArray;
                this.smoothRad = smoothRad;
                this.nSmoothes = nSmoothes;
                this.smoothIndent = smoothIndent;
            }

            public String toString() {
                StringBuilder s = new StringBuilder("SmoothResult{");
                s.append("  smoothRad: " + this.smoothRad);
                s.append(", nSmoothes: " + this.nSmoothes);
                s.append("\n               smoothArray.length: " + this.smoothedArray.length);
                s.append(", smoothIndent: " + this.smoothIndent);
                s.append("  }");

                return s.toString();
            }
        }
    }
}
