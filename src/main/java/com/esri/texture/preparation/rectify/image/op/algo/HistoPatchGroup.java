/*
 * Groups the patches of a grid laid over an image into one region grown from a seed patch, either
 * by histogram similarity to a reference patch or by overlapping leading hue values, and then
 * scores the region's shape. The group is itself the list of member HistoPatch objects taken from
 * the layer's patch grid. add stamps each patch with this group and its index, and the growth
 * loops read that stamp to skip patches that are already members. After growth, computeTopRow and
 * computeBlockness fill the scores that compareTo orders groups by, and the overlay methods draw
 * the members over the source image.
 */
package com.esri.texture.preparation.rectify.image.op.algo;

import com.esri.texture.preparation.rectify.image.op.color.ColorInfo;
import com.esri.texture.preparation.rectify.image.op.color.ColorInfo.BandPortion;
import com.esri.texture.preparation.rectify.image.op.morph.Close;
import com.esri.texture.preparation.rectify.image.op.morph.Open;
import com.esri.texture.preparation.rectify.image.op.stats.Histogram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.corebounce.collections.FloatList;
import org.corebounce.collections.IntList;
import org.corebounce.util.IntPair;

/**
 * Being an ArrayList, equals and hashCode come from the list contents, so two groups holding equal
 * patches in the same order are equal.
 */
public class HistoPatchGroup extends ArrayList<HistoPatch> implements Comparable<HistoPatchGroup> {
	
    private static final boolean DBG = false;
    private static final long serialVersionUID = 1L;
    /**
     * Values for comparisonType, selecting which score compareTo uses.
     */
    public static final int T_COMPARE_SIZE = 0;
    public static final int T_COMPARE_TOP_ROW_SCORE = 1;
    public static final int T_COMPARE_BLOCKNESS = 2;
    /**
     * Values for similarityRefType: SRT_NEIGHBOR compares a candidate with the patch it was
     * reached from, while both group modes compare it with refPatch as it currently stands.
     */
    public static final int SRT_NEIGHBOR = 0;
    public static final int SRT_GROUP_MEDIAN = 1;
    public static final int SRT_GROUP_MEAN = 2;
    /**
     * Values for the gt argument of grow.
     */
    public static final int GM_COLORINFO_SIMILARITY = 0;
    public static final int GM_COLOR_COMPONENTS = 1;
    /**
     * Source of grid size, patch histograms, the patch grid and the pixel geometry used for
     * drawing.
     */
    PatchHistoGroupLayer groupsLayer;
    /**
     * Grid of patches indexed [xp][yp], fetched from the layer at the start of each growth.
     */
    protected HistoPatch[][] layerPatches;
    /**
     * Index stamped into every added patch; growth treats a patch whose iGroup equals it as
     * already taken.
     */
    int iGroup = -1;
    /**
     * Set only by the second constructor, which leaves iGroup at -1.
     */
    IntList iGroups = null;
    // histogram type
    int histoType;
    // number of patches in x
    int nX;
    // number of patches in y
    int nY;
    /**
     * Neighbourhood radius in patches: the scan box uses its truncated value and the disc test the
     * exact value, so 1.5 admits the 8 surrounding patches (diagonal distance 1.414) but nothing
     * at distance 2.
     */
    float growRadius = 1.5f;
    /**
     * Minimum getSimilarity result a neighbour must reach to join during colour-info growth.
     */
    float growMinSimilarity = 0.80f;
    /**
     * Reference for the group similarity modes; set to the seed by growColorInfoSimilarity, or to
     * a built patch by computeMedianRefPatch or computeMeanRefPatch.
     */
    HistoPatch refPatch = null;
    int similarityRefType = SRT_GROUP_MEDIAN;
    int comparisonType = T_COMPARE_SIZE;
    /**
     * Set by computeTopRow: the number of columns whose topmost member lies on the most common
     * topmost row, minus all other occupied columns; -1 until computed.
     */
    int topRowScore = -1;
    /**
     * Leftmost and rightmost grid column whose topmost member lies on the top row, set by
     * computeTopRow.
     */
    int xpLeft = -1, xpRight = -1;
    int topYP = -1;
    /**
     * Per column, counted from the leftmost member column, the smallest yp of any member, or
     * Integer.MAX_VALUE for a column without members.
     */
    int[] ypTopMost = null;
    ArrayList<HistoPatch> topRowPatches = null;
    /**
     * Band 0 entries with a portion below this fraction end a patch's hue list; see getHueComps.
     */
    float minHuePortion = 0.05f;
    /**
     * Two hue values overlap when they differ by less than this.
     */
    int hueTol = 8;
    /**
     * Leading hue values of the seed; every candidate in hue growth is compared against these.
     */
    IntList hueCompSet = new IntList();
    boolean verboseComputeTopRow = false;
    /**
     * Source image kept from the last overlay call or from setOrigImage.
     */
    protected BufferedImage origImage;
	protected BufferedImage overlayImage;
	protected BufferedImage overlayedImage;
	/**
	 * Member count per grid row (horSum, length nY) and per column (verSum, length nX).
	 */
	int[] horSum;
	int[] verSum;
	/**
	 * First differences of those sums, one longer than the sums: index 0 is the rise into the
	 * first entry and the last index the drop after the final one.
	 */
	int[] horDiff;
	int[] verDiff;
	/**
	 * Upper-quartile non-zero count, used as the block threshold for rows and for columns.
	 */
	int horMedian, verMedian;
	/**
	 * Block bounds in patch units, end-exclusive; width and height are their differences.
	 */
	int blockTop, blockBottom;
	int blockLeft, blockRight;
	int blockWidth, blockHeight;
	float topStepRatio;
	float bottomStepRatio;
	float leftStepRatio;
	float rightStepRatio;
	/**
	 * blockArea = blockWidth * blockHeight, nInside = members inside the block, insideBlockRatio =
	 * nInside / blockArea.
	 */
	int blockArea;
	int nInside;
	float insideBlockRatio;
	/**
	 * nInside * insideBlockRatio; -1 until computeBlockness runs.
	 */
	float blockness = -1;
	
	/**
	 * indicates how the block interval range (top, bottom, left, right)
	 * is computed from horSum, verSum.  The values are:
	 *	0: range where the sum is at least half of the upper-quartile non-zero sum
	 */
	protected int biType = 0;
	
    /**
     * Reads histogram type and grid size from the layer, so the layer must not be null.
     */
    public HistoPatchGroup(PatchHistoGroupLayer pgl, int iGroup) {
        groupsLayer = pgl;
        this.iGroup = iGroup;
        init();
    }

    /**
     * Patches added to a group built this way are stamped with -1, the same value releaseMembers
     * writes into freed patches.
     */
    public HistoPatchGroup(PatchHistoGroupLayer pgl, IntList iGroups) {
        groupsLayer = pgl;
        this.iGroups = iGroups;
        init();
    }

    private void init() {
        histoType = groupsLayer.getHistoType();
        nX = groupsLayer.getNX();
        nY = groupsLayer.getNY();
    }

    /**
     * Builds a new group with index iGroup holding the patches of all given groups in order,
     * skipping any the new list already contains; returns null if the groups do not share one
     * layer and needs at least one group. Because add re-stamps every patch, the source groups
     * keep patches whose group fields now point at the merged group.
     */
    public static HistoPatchGroup merge(HistoPatchGroup[] groups, int iGroup) {
        PatchHistoGroupLayer groupsLayer = groups[0].groupsLayer;
        for (int k = 1; k < groups.length; k++) {
            if (groups[k].groupsLayer != groupsLayer) {
                return null;
            }
        }
        HistoPatchGroup ret = new HistoPatchGroup(groupsLayer, iGroup);
        for (int k = 0; k < groups.length; k++) {
            HistoPatchGroup group = groups[k];
            for (int p = 0; p < group.size(); p++) {
                HistoPatch patch = groups[k].get(p);
                if (!ret.contains(patch)) {
                    ret.add(patch);
                }
            }
        }
        return ret;
    }

    @Override
    public boolean add(HistoPatch patch) {
        // Always returns true and overwrites the patch's group fields, so a patch belongs to
        // whichever group added it last.
        super.add(patch);
        patch.iGroup = iGroup;
        patch.group = this;
        return true;
    }

    /**
     * Linear search by grid position, not by object identity.
     */
    public boolean contains(int xp, int yp) {
        for (int k = 0; k < size(); k++) {
            HistoPatch patch = get(k);
            if (patch.xp == xp && patch.yp == yp) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first member at this grid position, or null; the overlay calls it four times per
     * drawn member, so drawing is quadratic in group size.
     */
    public HistoPatch getPatch(int xp, int yp) {
        for (int k = 0; k < size(); k++) {
            HistoPatch patch = get(k);
            if (patch.xp == xp && patch.yp == yp) {
                return patch;
            }
        }
        return null;
    }

    public void setComparisonType(int ct) {
        comparisonType = ct;
    }

    /**
     * Only this group's comparisonType is read, never the argument's. By size, larger groups sort
     * first (size 5 against 3 returns -1); by top-row score, lower scores come first; by
     * blockness, higher first, using the sign of the float difference so fractional gaps still
     * count.
     */
    public int compareTo(HistoPatchGroup group) {
        switch (comparisonType) {
            case T_COMPARE_SIZE:
                int sz = size();
                int szGroup = group.size();
                if (sz < szGroup) {
                    return 1;
                }
                if (sz > szGroup) {
                    return -1;
                }
                return 0;
            case T_COMPARE_TOP_ROW_SCORE:
                return topRowScore - group.topRowScore;
            case T_COMPARE_BLOCKNESS:
                return (int) Math.signum(group.blockness - blockness);
        }
        return 0;
    }

    public void setGrowRadius(float growRadius) {
        this.growRadius = growRadius;
    }

    public void setGrowMinSimilarity(float growMinSimilarity) {
        this.growMinSimilarity = growMinSimilarity;
    }

    /**
     * Dispatches on gt; an unknown value does nothing.
     */
    public void grow(HistoPatch patch, int gt) {
        switch (gt) {
            case GM_COLORINFO_SIMILARITY:
                growColorInfoSimilarity(patch);
                break;
            case GM_COLOR_COMPONENTS:
                growHueComps(patch);
                break;
        }
    }

    /**
     * Frees the current members and starts a fresh colour growth; the seed is a new HistoPatch
     * built from the layer's histogram at (x, y), not the entry in the layer's patch grid.
     */
    public void growColorInfoSimilarity(int x, int y) {
        releaseMembers();
        growColorInfoSimilarity(new HistoPatch((Histogram) groupsLayer.getOp(x, y)));
    }

    /** Empties the group and frees the patches it still owns, so that a new growth can take them. */
    private void releaseMembers() {
        // Only patches still pointing at this group are reset; a patch since taken by another
        // group keeps that group's stamp.
        for (int k = 0; k < size(); k++) {
            HistoPatch member = get(k);
            if (member.group == this) {
                member.iGroup = -1;
                member.group = null;
            }
        }
        clear();
    }

    /**
     * Breadth-first flood fill over the patch grid: each round scans the disc of growRadius around
     * every patch found in the previous round and adds each neighbour that is not already stamped
     * with iGroup and reaches growMinSimilarity. The seed becomes refPatch, replacing any median
     * or mean reference. Stamping on add is what ends the loop, since a stamped patch is never
     * added again.
     */
    public void growColorInfoSimilarity(HistoPatch patch) {
        // Builds the layer's patch grid lazily on first use.
        if (groupsLayer.getPatches() == null) {
            groupsLayer.buildPatches();
        }
        layerPatches = groupsLayer.getPatches();
        add(patch);
        setRefPatch(patch);
        ArrayList<HistoPatch> growPatches = new ArrayList(), nextGrowPatches;
        growPatches.add(patch);
        while (growPatches.size() > 0) {
            nextGrowPatches = new ArrayList();
            for (int k = 0; k < growPatches.size(); k++) {
                patch = growPatches.get(k);
                HistoPatch neighbor = null;
                // Clamp the scan box to the grid; the disc test below trims its corners.
                int x0 = patch.xp - (int) growRadius;
                if (x0 < 0) {
                    x0 = 0;
                }
                int y0 = patch.yp - (int) growRadius;
                if (y0 < 0) {
                    y0 = 0;
                }
                int x1 = patch.xp + (int) growRadius;
                if (x1 >= nX) {
                    x1 = nX - 1;
                }
                int y1 = patch.yp + (int) growRadius;
                if (y1 >= nY) {
                    y1 = nY - 1;
                }
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        float dx = x - patch.xp;
                        float dy = y - patch.yp;
                        // With radius 1.5, offset (1,1) has distance 1.414 and passes. With radius
                        // 1.0 the box is still plus or minus 1, but only offset (0,0) has distance
                        // below 1, so nothing new grows.
                        if (Math.sqrt(dx * dx + dy * dy) >= growRadius) {
                            continue;
                        }
                        neighbor = layerPatches[x][y];
                        HistoPatch refPatch = null;
                        // SRT_NEIGHBOR chains similarity from patch to patch, so the region can
                        // drift gradually; the group modes measure every candidate against the one
                        // refPatch.
                        switch (similarityRefType) {
                            case SRT_NEIGHBOR:
                                refPatch = patch;
                                break;
                            case SRT_GROUP_MEDIAN:
                            case SRT_GROUP_MEAN:
                                refPatch = this.refPatch;
                                break;
                        }
                        assert (refPatch != null);
                        float similarity = refPatch.getSimilarity(neighbor, 4);
                        // Members are skipped here, including the current patch itself at offset
                        // (0,0).
                        if (neighbor.iGroup == iGroup) {
                            continue;
                        }
                        if (similarity < growMinSimilarity) {
                            continue;
                        }
                        add(neighbor);
                        nextGrowPatches.add(neighbor);
                    }
                }
            }
            growPatches = nextGrowPatches;
        }
    }   

    /**
     * Collects band 0 values in list order and stops at the first entry whose portion is below
     * minHuePortion, so later entries are ignored even if larger: with 0.05 and portions 0.6, 0.3,
     * 0.04, 0.06 only the first two values are kept.
     */
    protected IntList getHueComps(HistoPatch patch) {
        ArrayList<BandPortion>[] ap = patch.retrieveColorInfo().bandPortions;
        IntList ret = new IntList();
        for (int k = 0; k < ap[0].size(); k++) {
            BandPortion bp = ap[0].get(k);
            if (bp.portion < minHuePortion) {
                break;
            }
            ret.add(bp.value);
        }
        return ret;
    }

    /**
     * Frees the current members and starts hue growth from a new patch built from the layer's
     * histogram at (x, y).
     */
    public void growHueComps(int x, int y) {
        releaseMembers();
        growHueComps(new HistoPatch((Histogram) groupsLayer.getOp(x, y)));
    }

    /**
     * Same flood fill as colour growth, but a neighbour joins when any of its leading hues lies
     * within hueTol of any seed hue. The seed's hues stay fixed for the whole growth, and refPatch
     * is not touched.
     */
    public void growHueComps(HistoPatch patch) {
        if (groupsLayer.getPatches() == null) {
            groupsLayer.buildPatches();
        }
        layerPatches = groupsLayer.getPatches();
        hueCompSet = getHueComps(patch);
        add(patch);
        ArrayList<HistoPatch> growPatches = new ArrayList(), nextGrowPatches;
        growPatches.add(patch);
        while (growPatches.size() > 0) {
            nextGrowPatches = new ArrayList();
            for (int k = 0; k < growPatches.size(); k++) {
                patch = growPatches.get(k);
                HistoPatch neighbor = null;
                int x0 = patch.xp - (int) growRadius;
                if (x0 < 0) {
                    x0 = 0;
                }
                int y0 = patch.yp - (int) growRadius;
                if (y0 < 0) {
                    y0 = 0;
                }
                int x1 = patch.xp + (int) growRadius;
                if (x1 >= nX) {
                    x1 = nX - 1;
                }
                int y1 = patch.yp + (int) growRadius;
                if (y1 >= nY) {
                    y1 = nY - 1;
                }
                for (int x = x0; x <= x1; x++) {
                    for (int y = y0; y <= y1; y++) {
                        float dx = x - patch.xp;
                        float dy = y - patch.yp;
                        if (Math.sqrt(dx * dx + dy * dy) >= growRadius) {
                            continue;
                        }
                        neighbor = layerPatches[x][y];
                        IntList hueNeighbor = getHueComps(neighbor);
                        int nOverlaps = 0;
                        // Counts every close pair: seed hues {20, 100} and neighbour hues {25}
                        // with hueTol 8 give one overlap, since the difference 5 is below 8; only
                        // a count of zero blocks joining.
                        for (int k0 = 0; k0 < hueCompSet.size(); k0++) {
                            for (int k1 = 0; k1 < hueNeighbor.size(); k1++) {
                                if(Math.abs(hueCompSet.get(k0) - hueNeighbor.get(k1)) < hueTol) {
                                    nOverlaps++;
                                }
                            }
                        }
                        if (neighbor.iGroup == iGroup) {
                            continue;
                        }
                        if (nOverlaps <= 0) {
                            continue;
                        }
                        add(neighbor);
                        nextGrowPatches.add(neighbor);
                    }
                }
            }
            growPatches = nextGrowPatches;
        }
    }    

    /**
     * For each column the group spans, finds the topmost member row, takes the most frequent of
     * those rows as the top row, and scores how many columns agree with it minus how many don't.
     * It also records the left and right columns that reach that row. The group needs at least one
     * member, since the counter list is read at its last index.
     */
    public void computeTopRow() {
        if (verboseComputeTopRow) {
        }
        int xpMin = Integer.MAX_VALUE, xpMax = Integer.MIN_VALUE;
        for (int k = 0; k < size(); k++) {
            HistoPatch patch = get(k);
            if (verboseComputeTopRow) {
            }
            if (patch.xp < xpMin) {
                xpMin = patch.xp;
            }
            if (patch.xp > xpMax) {
                xpMax = patch.xp;
            }
        }
        // Makes the range inclusive: member columns 3 to 5 give xpRange 3.
        xpMax += 1;
        int xpRange = xpMax - xpMin;
        if (verboseComputeTopRow) {
        }
        ypTopMost = new int[xpRange];
        for (int k = 0; k < xpRange; k++) {
            ypTopMost[k] = Integer.MAX_VALUE;
        }
        for (int k = 0; k < size(); k++) {
            HistoPatch patch = get(k);
            if (patch.yp < ypTopMost[patch.xp - xpMin]) {
                ypTopMost[patch.xp - xpMin] = patch.yp;
            }
        }
        if (verboseComputeTopRow) {
            for (int k = 0; k < xpRange; k++) {
                System.out.print(" " + ypTopMost[k]);
            }
        }
        // Pairs of (row, number of columns whose topmost member is on that row), kept in
        // first-seen order until the sort.
        ArrayList<IntPair> ypCounters = new ArrayList();
        IntList ypList = new IntList();
        for (int k = 0; k < xpRange; k++) {
            if (ypTopMost[k] == Integer.MAX_VALUE) {
                continue;
            }
            int iYPCounter = ypList.indexOf(ypTopMost[k]);
            if (iYPCounter < 0) {
                ypList.add(ypTopMost[k]);
                ypCounters.add(new IntPair(ypTopMost[k], 0));
                iYPCounter = ypList.size() - 1;
            }
            ypCounters.get(iYPCounter).i2++;
        }
        // Ascending by count, so the last pair is the most common topmost row; Collections.sort is
        // stable, so among tied rows the one seen last ends up last and is chosen.
        Collections.sort(ypCounters, new Comparator<IntPair>() {
            public int compare(IntPair ip0, IntPair ip1) {
                return ip0.i2 - ip1.i2;
            }
        });
        IntPair ypCtr = ypCounters.get(ypCounters.size() - 1);
        int yptTop = ypCtr.i1;
        int nTopYP = ypCtr.i2;
        int score = -1;
        int nOther = 0;
        for (int k = 0; k < ypCounters.size() - 1; k++) {
            ypCtr = ypCounters.get(k);
            nOther += ypCtr.i2;
        }
        // Topmost rows 2, 2, 2, 3, 5 give top row 2 with count 3, other columns 2, score 1.
        score = nTopYP - nOther;
        // find leftmost top
        for (int k = 0; k < xpRange; k++) {
            if (ypTopMost[k] == yptTop) {
                xpLeft = xpMin + k;
                break;
            }
        }
        // find rightmost top
        for (int k = xpRange - 1; k >= 0; k--) {
            if (ypTopMost[k] == yptTop) {
                xpRight = xpMin + k;
                break;
            }
        }
        topRowScore = score;
        topYP = yptTop;
    }

    /**
     * Stamps the reference with this group's index, so a grid patch used as reference counts as a
     * member during growth.
     */
    public void setRefPatch(HistoPatch patch) {
        refPatch = patch;
        refPatch.iGroup = iGroup;
    }

    /**
     * Sums the band portions of all members into three 256-bin charts indexed by each entry's
     * value, then smooths three times and finds peaks; entry values must lie in 0 to 255.
     */
    protected Histogram computeGroupHisto() {
        float[][] histo = new float[3][256];
        for (int k = 0; k < size(); k++) {
            HistoPatch patch = get(k);
            ArrayList<BandPortion>[] ap = patch.retrieveColorInfo().bandPortions;
            for (int b = 0; b < 3; b++) {
                ArrayList<BandPortion> bp = ap[b];
                float[] hb = histo[b];
                for (int k1 = 0; k1 < bp.size(); k1++) {
                    BandPortion bp1 = bp.get(k1);
                    hb[bp1.value] += bp1.portion;
                }
            }
        }
        Histogram ret = new Histogram();
        ret.setValCharts(histo);
        ret.setHistoType(histoType);
        ret.setNSmoothes(3);
        ret.smooth();
        ret.computePeeks();
        return ret;
    }

    /**
     * Builds a reference whose colour info holds, per band and per interval between the group
     * histogram's separators, the median value and median portion of the members' entries in that
     * interval. Missing entries count as zeros, so a value present in few patches gets a zero
     * median and is dropped. Replaces refPatch and normalises its portions.
     */
    public void computeMedianRefPatch() {
        Histogram histo = computeGroupHisto();
        IntList[] separatorPositions = histo.getSeparatorPositions();
        ArrayList<BandPortion> median[] = new ArrayList[3];
        for (int b = 0; b < 3; b++) {
            IntList bps = separatorPositions[b];
            int[] bpa = new int[bps.size()];
            for (int k = 0; k < bpa.length; k++) {
                bpa[k] = bps.get(k);
            }
            int nSeparators = bpa.length;
            int nBands = nSeparators - 1;
            IntList[] bandVals = new IntList[nBands];
            FloatList[] bandPortions = new FloatList[nBands];
            for (int k = 0; k < nBands; k++) {
                bandVals[k] = new IntList();
                bandPortions[k] = new FloatList();
            }
            for (int k = 0; k < size(); k++) {
                HistoPatch patch0 = get(k);
                ArrayList<BandPortion> bp = patch0.retrieveColorInfo().bandPortions[b];
                for (int kb = 0; kb < bp.size(); kb++) {
                    int v = bp.get(kb).value;
                    float pv = bp.get(kb).portion;
                    boolean found = false;
                    int kbNext;
                    // Finds the first separator above v. A value below the first separator, or at
                    // or above the last, lands in interval 0. For separators 0, 80, 160, 256 and v
                    // = 100 the loop stops at kbNext 2, giving interval 1.
                    for (kbNext = 1; kbNext < nSeparators; kbNext++) {
                        if (v < bpa[kbNext]) {
                            found = true;
                            break;
                        }
                    }
                    int kbDest = 0;
                    if (found) {
                        kbDest = kbNext - 1;
                    }
                    bandVals[kbDest].add(v);
                    bandPortions[kbDest].add(pv);
                }
            }
            median[b] = new ArrayList();
            for (int k = 0; k < bandVals.length; k++) {
                IntList bandVal = bandVals[k];
                // Pads to one slot per member: with 5 members and values 40 and 60 in an interval,
                // vals sorts to 0, 0, 0, 40, 60 and the median at index 2 is 0. The portions pad
                // the same way, so the entry is removed below. An interval that gathered more
                // entries than there are members uses only the first size() of them.
                int nMedianSource = size();
                int nMedianEntries = bandVal.size();
                if (nMedianEntries > nMedianSource) {
                    nMedianEntries = nMedianSource;
                }
                int nZeros = nMedianSource - nMedianEntries;
                int[] vals = new int[nMedianSource];
                for (int k1 = 0; k1 < nZeros; k1++) {
                    vals[k1] = 0;
                }
                for (int k1 = 0; k1 < nMedianEntries; k1++) {
                    vals[nZeros + k1] = bandVal.get(k1);
                }
                // Values and portions are sorted separately, so the median value and the median
                // portion may come from different patches.
                Arrays.sort(vals);
                int median0 = vals[vals.length / 2];
                FloatList portionsList = bandPortions[k];
                float[] portions = new float[nMedianSource];
                for (int k1 = 0; k1 < nZeros; k1++) {
                    portions[k1] = 0;
                }
                for (int k1 = 0; k1 < nMedianEntries; k1++) {
                    portions[nZeros + k1] = portionsList.get(k1);
                }
                Arrays.sort(portions);
                float medianPortion = portions[portions.length / 2];
                median[b].add(new BandPortion(median0, medianPortion));
            }
            // Walks backwards so removals don't shift indices still to be visited.
            for (int k = median[b].size() - 1; k >= 0; k--) {
                if (median[b].get(k).portion == 0) {
                    median[b].remove(k);
                }
            }
        }
        HistoPatch medianPatch = new HistoPatch(histo);
        medianPatch.group = this;
        medianPatch.setColorInfo(new ColorInfo(histoType, median));
        setRefPatch(medianPatch);
        normalizeRefPatch();
    }

    /**
     * Builds a reference whose band entries pair each group-histogram peak position with its peak
     * sum, then normalises them.
     */
    public void computeMeanRefPatch() {
        Histogram histo = computeGroupHisto();
        FloatList[] peekSums = histo.getPeekSums();
        IntList[] peekPositions = histo.getPeekPositions();
        ArrayList<BandPortion> mean[] = new ArrayList[3];
        for (int b = 0; b < 3; b++) {
            int nBands = peekSums[b].size();
            mean[b] = new ArrayList();
            for (int k = 0; k < nBands; k++) {
                mean[b].add(new BandPortion(peekPositions[b].get(k), peekSums[b].get(k)));
            }
        }
        HistoPatch meanPatch = new HistoPatch(histo);
        meanPatch.group = this;
        meanPatch.setColorInfo(new ColorInfo(histoType, mean));
        setRefPatch(meanPatch);
        normalizeRefPatch();
    }

    /**
     * Scales each band's portions in refPatch, in place, to sum to 1; a band whose portions sum to
     * 0 gets NaN portions.
     */
    protected void normalizeRefPatch() {
        for (int b = 0; b < 3; b++) {
            ArrayList<BandPortion> bp = refPatch.retrieveColorInfo().bandPortions[b];
            float sum = 0;
            for (int k = 0; k < bp.size(); k++) {
                BandPortion bp1 = bp.get(k);
                sum += bp1.portion;
            }
            for (int k = 0; k < bp.size(); k++) {
                BandPortion bp1 = bp.get(k);
                bp1.portion /= sum;
            }
        }
    }

	public void setOrigImage(BufferedImage origImg) {
		origImage = origImg;
	}

	/**
	 * Composes a new RGB image in three layers: the source image, then the translucent member
	 * overlay, then the ring around the first member. Sets origImage, overlayImage and
	 * overlayedImage, which drawStartingPatch reads.
	 */
	public BufferedImage getOverlayedImage(BufferedImage origImage, boolean showMainColors) {
		this.origImage = origImage;
		// initialize the image to overlay with the original image
		overlayedImage = new BufferedImage(origImage.getWidth(), 
				origImage.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = overlayedImage.createGraphics();
		g2d.drawImage(origImage, 0, 0, null);
		overlayImage = getOverlayImage(showMainColors);
		g2d.drawImage(overlayImage, 0, 0, null);
		// Draws on overlayedImage through its own Graphics2D, so it must come after overlayImage
		// is set.
		drawStartingPatch();
		g2d.dispose();
		return overlayedImage;
	}

	/**
	 * Circles the first member, the seed after a growth, with a 3-pixel dark green ring; it does
	 * nothing before an overlay exists and needs a non-empty group.
	 */
	public void drawStartingPatch() {
		if(overlayImage == null) {
			return;
		}
		BasicStroke spotStroke = new BasicStroke(3);
		Color spotColor = Color.GREEN.darker();
		Graphics2D g2d = overlayedImage.createGraphics();
		HistoPatch startingPatch = (HistoPatch) get(0);
		int patchSize = groupsLayer.getPatchSize();
		// Pixel origin = indent + index * patchSize; indent 4, patch size 16 and xp 3 give x0 52.
		int x0 = groupsLayer.getXIndent() + 
				startingPatch.xp * patchSize;
		int y0 = groupsLayer.getYIndent() + 
				startingPatch.yp * patchSize;
		g2d.setStroke(spotStroke);
		g2d.setColor(spotColor);
		g2d.drawOval(x0, y0, patchSize, patchSize);
		g2d.dispose();
	}

	/**
	 * Starts from a fully transparent ARGB image the size of the layer input, then per member
	 * paints either its main colours or a flat green square and raises alpha over it. Members with
	 * isIn get a thick outline on each side whose neighbour is off-grid, absent from the group or
	 * not isIn, so only the region's outer edge is traced; other members get a thin red cross.
	 */
	public BufferedImage getOverlayImage(boolean showMainPatchColors) {
		int inWidth = groupsLayer.getInWidth();
		int inHeight = groupsLayer.getInHeight();
		BufferedImage image = new BufferedImage(inWidth, inHeight,
				BufferedImage.TYPE_INT_ARGB);
		WritableRaster ar = image.getAlphaRaster();
		int x, y;
		// Main colours are drawn more opaque (192 of 255) than the flat fill (160).
		int alphaFill = showMainPatchColors ? 192 : 160;
		int alpha;
		int patchSize = groupsLayer.getPatchSize();
		int nx = groupsLayer.getNX();
		int ny = groupsLayer.getNY();
		int xIndent = groupsLayer.getXIndent();
		int yIndent = groupsLayer.getYIndent();
	    // Sets alpha to 0 everywhere so pixels outside members stay fully transparent.
	    for(x = 0; x < inWidth; x++) {
	    	for(y = 0; y < inHeight; y++) {
		    	alpha = 0;
		    	ar.setSample(x, y, 0, alpha);		    		    	
		    }
		}
		Graphics2D g2d = image.createGraphics();
		BasicStroke inlierStroke = new BasicStroke(3);
		BasicStroke discardedStroke = new BasicStroke(1);
		Color patchBarrierColor = new Color(100, 255, 100);
		Color inlierColor = new Color(100, 223, 125);
		Color discarderColor = new Color(223, 100, 100);
		HistoPatch patch;
		int xp, yp;
		// patch pixels in range [x0, x1) and [y0, y1)
		int x0, y0, x1, y1, xa, ya;
		for(int k = 0; k < size(); k++) {
			patch = get(k);
			x0 = patch.xp * patchSize + xIndent;
			y0 = patch.yp * patchSize + yIndent;
			// x1 and y1 are the last pixel of the patch, not one past it.
			x1 = x0 + patchSize - 1;
			y1 = y0 + patchSize - 1;
			if(showMainPatchColors) {
				BufferedImage img = patch.getMainColorsImage(patchSize);
				g2d.drawImage(img, x0, y0, null);
			}
			else {
				g2d.setColor(patchBarrierColor);				
				g2d.fillRect(x0, y0, patchSize - 1, patchSize - 1);
			}
			// Alpha is raised only for xa < x1 and ya < y1, the same patchSize - 1 square that
			// fillRect covers.
			for(xa = x0; xa < x1; xa++) {
				for(ya = y0; ya < y1; ya++) {
					ar.setSample(xa, ya, 0, alphaFill);
				}
			}
			if(patch.isIn) {
				g2d.setColor(inlierColor);
				g2d.setStroke(inlierStroke);
				xp = patch.xp;
				yp = patch.yp;
				HistoPatch neighbor = getPatch(xp - 1, yp);
				if(xp == 0 || neighbor == null || !neighbor.isIn) {
					g2d.drawLine(x0, y0, x0, y1);
				}
				neighbor = getPatch(xp, yp - 1);
				if(yp == 0 || neighbor == null || !neighbor.isIn) {
					g2d.drawLine(x0, y0, x1, y0);
				}
				neighbor = getPatch(xp + 1, yp);
				if(xp == nx - 1 || neighbor == null || !neighbor.isIn) {
					g2d.drawLine(x1, y0, x1, y1);
				}
				neighbor = getPatch(xp, yp + 1);
				if(yp == ny - 1 || neighbor == null || !neighbor.isIn) {
					g2d.drawLine(x0, y1, x1, y1);
				}
			}
			else {
				g2d.setColor(discarderColor);
				g2d.setStroke(discardedStroke);
				g2d.drawLine(x0, y0, x1, y1);
				g2d.drawLine(x0, y1, x1, y0);
			}
		}
		g2d.dispose();
		overlayImage = image;		
	    return image;
	}

	/**
	 * Fills horSum and verSum; every member must lie inside the nX by nY grid.
	 */
	protected void computeMarginalSums() {
		computeMarginalSum(true);
		computeMarginalSum(false);
	}

	/**
	 * hor true counts members per row yp (length nY), false per column xp (length nX); each member
	 * adds 1, so two members at one position count twice.
	 */
	protected int[] computeMarginalSum(boolean hor) {
		int[] sum = null;
		if(hor) {
			sum = new int[nY];
			for(int k = 0; k < size(); k++) {
				sum[get(k).yp]++;
			}
			horSum = sum;
		} else {
			sum = new int[nX];
			for(int k = 0; k < size(); k++) {
				sum[get(k).xp]++;
			}
			verSum = sum;
		}
		return sum;
	}

	/**
	 * Turns the row and column sums into an end-exclusive block and derives its size. If either
	 * interval is null it returns null and leaves the previous bounds unchanged.
	 * computeMarginalSums must run first.
	 */
	protected int[] computeBlockIntervals() {
		int[] horIntervals = getBlockInterval(true);
		int[] verIntervals = getBlockInterval(false);
		if(horIntervals == null || verIntervals == null) {
			return null;
		}
		blockTop = horIntervals[0];
		blockBottom = horIntervals[1];
		blockLeft = verIntervals[0];
		blockRight = verIntervals[1];
		if(iGroup == 13) {
		}
		blockWidth = blockRight - blockLeft;
		blockHeight = blockBottom - blockTop;
		blockArea = blockWidth * blockHeight;
		return new int[] { blockTop, blockBottom, blockLeft, blockRight };
	}
	
	/**
	 * Sums 0, 2, 3, 0 give diff 0, 2, 1, -3, 0: one entry longer than the sums, ending with the
	 * negated last sum.
	 */
	protected int[] computeDiff(boolean hor) {
		int[] sum = hor ? horSum : verSum;
		int[] diff = new int[sum.length + 1];
		diff[0] = sum[0];
		for(int k = 0; k < sum.length - 1; k++) {
			diff[k + 1] = sum[k + 1] - sum[k];
		}
		diff[diff.length - 1] = -sum[sum.length - 1];
		if(hor) {
			horDiff = diff;
		} else {
			verDiff = diff;
		}
		return diff;
	}
	
	/**
	 * Interval taken from the differences: start at the largest rise (the first if tied), end at
	 * the largest drop (the last if tied, because of <=); null unless the rise comes before the
	 * drop.
	 */
	protected int[] getBlockInterval_1(boolean hor) {
		int[] diff = computeDiff(hor);
		int minDiff = Integer.MAX_VALUE, maxDiff = Integer.MIN_VALUE;
		int iMinDiff = -1, iMaxDiff = -1;
		for(int k = 0; k < diff.length; k++) {
			if(diff[k] <= minDiff) {
				minDiff = diff[k];
				iMinDiff = k;
			}
			if(diff[k] > maxDiff) {
				maxDiff = diff[k];
				iMaxDiff = k;
			}
		}
		if(iMaxDiff < iMinDiff) {
			return new int[] { iMaxDiff, iMinDiff };
		}
		return null;
	}
	/**
	 * Returns start and end coordinates of the block.
	 * Start and end are specified such that start <= x < end.
	 */
	public int[] getBlockInterval(boolean hor) {
		// Only biType 0 is handled; any other value returns null, which makes
		// computeBlockIntervals return null.
		switch(biType) {
			case 0:
				return getBI_0(hor);
			default:
		}
		return null;
	}
	
	/**
	 * Needs at least one positive entry. Sums 0, 1, 4, 5, 4, 0 give non-zero sorted 1, 4, 4, 5,
	 * index 4 * 3 / 4 = 3, value 5, and threshold 5 / 2 = 2 by integer division, so the interval
	 * is [2, 5). When the quartile value is 1 the threshold is 0 and the whole axis qualifies.
	 */
	protected int[] getBI_0(boolean hor) {
		int[] sum = hor ? horSum : verSum;
		IntList nzSum = new IntList();
		int sz, medSum;
		for(int k = 0; k < sum.length; k++) {
			if(sum[k] <= 0) {
				continue;
			}
			nzSum.add(sum[k]);
		}
		sz = nzSum.size();
		int[] nzSa = new int[sz];
		for(int k = 0; k < sz; k++) {
			nzSa[k] = nzSum.get(k);
		}
		Arrays.sort(nzSa);
		medSum = nzSa[sz * 3 / 4];
		if(hor) {
			horMedian = medSum;
		} else  {
			verMedian = medSum;
		}
		int k;
		if(iGroup == 13) {
		}
		int iStart = -1;
		for(k = 0; k < sum.length; k++) {
			if(sum[k] >= medSum / 2) {
				iStart = k;
				break;
			}
		}
		int iEnd = - 1;
		for(k = sum.length - 1; k >= 0; k--) {
			if(sum[k] >= medSum / 2) {
				iEnd = k + 1;
				break;
			}
		}
		return new int[] { iStart, iEnd };
	}
	
	/**
	 * In patch units, from the last computeBlockIntervals.
	 */
	public Rectangle getBlockBounds() {
		return new Rectangle(blockLeft, blockTop, blockWidth, blockHeight);
	}

	/**
	 * Tests against the end-exclusive block bounds.
	 */
	protected boolean isInside(HistoPatch patch) {
		if(patch.xp >= blockLeft
		&& patch.xp < blockRight
		&& patch.yp >= blockTop
		&& patch.yp < blockBottom) {
			return true;
		}
		return false;
	}

	protected int computeNInsidePatches() {
		nInside = 0;
		for(int k = 0; k < size(); k++) {
			if(isInside(get(k))) {
				nInside++;
			}
		}
		return nInside;
	}

	/**
	 * Divides by blockArea in float, so a zero area gives infinity or NaN.
	 */
	protected float computeInsideBlockRatio() {
		computeNInsidePatches();
		insideBlockRatio = ((float)nInside) / blockArea;
		return insideBlockRatio;
	}

	/**
	 * Blockness = nInside squared / blockArea: 12 members inside a 4 by 4 block give 12 * 0.75 =
	 * 9. Sums and bounds are rebuilt on every call.
	 */
	public void computeBlockness() {
		computeMarginalSums();
		computeBlockIntervals();
		computeInsideBlockRatio();
		blockness = (float)nInside;
		blockness *= insideBlockRatio;
	}
	
	public float getBlockness() {
		return blockness;
	}
	
	/**
	 * Binary mask shaped [1][nX][nY] with 1 at each member position, the form the morphology
	 * operators below take.
	 */
	public float[][][] getBlockImageData() {
		float[][][] imageData = new float[1][nX][nY];
		float[][] bandData = imageData[0];
		int x, y;
		for(x = 0; x < nX; x++) {
			float[] bandLine = bandData[x];
			for(y = 0; y < nY; y++) {
				bandLine[y] = 0;
			}
		}
		HistoPatch patch;
		for(int k = 0; k < size(); k++) {
			patch = get(k);
			bandData[patch.xp][patch.yp] = 1;
		}
		return imageData;
	}
	
	/**
	 * Closes the member mask and then opens it, and builds a new group with the same index from
	 * patches made with the no-argument constructor, with only xp and yp set, at each cell left
	 * positive.
	 */
	public HistoPatchGroup getMorphedBlockGroup() {
		float[][][] data = getBlockImageData();
		Close closer = new Close(data, 5, 0);
		data = closer.execute();
		Open opener = new Open(data, 3, 0);
		data = opener.execute();
		HistoPatchGroup blockGroup = new HistoPatchGroup(groupsLayer, iGroup);
		float[][] band = data[0];
		for(int x = 0; x < nX; x++) {
			float[] xBand = band[x];
			for(int y = 0; y < nY; y++) {
				if(xBand[y] <= 0) {
					continue;
				}
				HistoPatch patch = new HistoPatch();
				patch.xp = x;
				patch.yp = y;
				blockGroup.add(patch);
			}
		}
		return blockGroup;
	}
	
    @Override
    public String toString() {
        // Debug summary; the layer is shown only as null or not null.
        String str = "HistoPatchGroup:\n";
        str = str + "\n  size: " + size();
        str = str + "  groupsLayer: " + (groupsLayer == null ? "null" : "not null");
        str = str + "\n  iGroup: " + iGroup;
        str = str + "\n  histoType: " + histoType;
        str = str + "\n  nX: " + nX + ", nY: " + nY;
        return str;
    }
	
}
