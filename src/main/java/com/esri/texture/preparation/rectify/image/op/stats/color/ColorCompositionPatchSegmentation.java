/*
 * Lays a grid of equal square patches over the histogram's input image, gets a color set for each
 * patch and groups patches by the index of their color set's first entry. execute runs two steps
 * in order. computePatchColorSets fills csMap and imgColorSets, then cluster reads those to build
 * clusters, indexToCluster and clusterIndexMap. All results are left in public fields for callers
 * to read after execute.
 */
package com.esri.texture.preparation.rectify.image.op.stats.color;

import com.esri.texture.preparation.rectify.image.op.color.ColorSet;
import com.esri.texture.preparation.rectify.image.op.stats.HistogramTC;

import java.awt.Rectangle;
import java.util.ArrayList;

import org.corebounce.collections.SortedIntMap;

/**
Splits the image into square patches and clusters them by the index of their first color.
*/
public class ColorCompositionPatchSegmentation {
    /**
     * Pairs a patch's color set with its grid column xp and row yp; cluster uses these to fill
     * clusterIndexMap.
     */
    public class PatchColorSet {
        public ColorSet cs;
        public int xp;
        public int yp;
        public PatchColorSet(ColorSet cs, int xp, int yp) {
            this.cs = cs;
            this.xp = xp;
            this.yp = yp;
        }
    }
    
    private static final boolean DBG = false;
    
    private HistogramTC histo;
    
    /**
     * Grid layout from computePatchColorSets: patch side length, margins that center the grid, and
     * patch counts per axis.
     */
    public int patchSize, xIndent, yIndent, nX, nY;
    
    /**
     * Indexed [x][y]; imgColorSets holds the same patches with x in the outer loop.
     */
    public PatchColorSet[][] csMap;
    public ArrayList<PatchColorSet> imgColorSets;
    
    public ArrayList<ArrayList<PatchColorSet>> clusters;
    public SortedIntMap<ArrayList<PatchColorSet>> indexToCluster;
    /**
     * For each patch, the position of its cluster within clusters.
     */
    public int[][] clusterIndexMap;
    public int[][] segmentMap;
    
    public ColorCompositionPatchSegmentation(HistogramTC histo) {
        this();
        this.histo = histo;
    }
    
    protected ColorCompositionPatchSegmentation() {
        super();
    }
    
    public void execute() {
        computePatchColorSets();
        cluster();
    }
    
    private void computePatchColorSets() {
        int w = this.histo.getInWidth();
        int h = this.histo.getInHeight();
        
        // This local shadows the field and is copied to it after the search.
        int patchSize = 50;
        {
            // patch sizes 50 to 59: pick the one leaving the smallest remainder
            int lessIntr = Integer.MAX_VALUE;
            // Example for 640x480: size 53 leaves 4 + 3 = 7 pixels, the least of all sizes, giving
            // nX 12, nY 9, xIndent 2 and yIndent 1. Because the test is strict, a tie keeps the
            // smaller size. An image side under 50 gives zero patches on that axis.
            for (int size = 50; size < 60; size++) {
                int result = w / size;
                int resulty = h / size;
                int xIntrusion = w - (result * size);
                int yIntrusion = h - (resulty * size);
                int intrusion = xIntrusion + yIntrusion;
                if (intrusion < lessIntr) {
                    lessIntr = intrusion;
                    patchSize = size;
                    xIndent = xIntrusion / 2;
                    yIndent = yIntrusion / 2;
                    this.nX = result;
                    this.nY = resulty;
                }
            }
        }
        this.patchSize = patchSize;
        this.csMap = new PatchColorSet[this.nX][this.nY];
        this.imgColorSets = new ArrayList<ColorCompositionPatchSegmentation.PatchColorSet>();
        for (int x = 0; x < nX; x++) {
            for (int y = 0; y < nY; y++) {
                // Patches start at the indents, so leftover pixels are split between opposite
                // edges.
                Rectangle rect = new Rectangle(this.xIndent + x * patchSize, this.yIndent + y * patchSize, patchSize, patchSize);
                PatchColorSet cs;
                this.csMap[x][y] = cs = new PatchColorSet(this.histo.getColorSet(rect, 0.0), x, y);
                this.imgColorSets.add(cs);
            }
        }
    }
    
    private void cluster() {
        if (DBG) System.out.println("Start cluster for " + this);
        SortedIntMap<ArrayList<PatchColorSet>> indexToCluster = new SortedIntMap<ArrayList<PatchColorSet>>();
        ArrayList<PatchColorSet> colorSets = this.imgColorSets; // colors of image
        for (int i = 0; i < colorSets.size(); i++) {
            PatchColorSet pcs = colorSets.get(i);
            // Patches whose first color set entry has the same index share one cluster list.
            int index = pcs.cs.get(0).index;
            ArrayList<PatchColorSet> pcsArray;
            if ((pcsArray = indexToCluster.get(index)) == null) {
                indexToCluster.put(index, pcsArray = new ArrayList<>());
            }
            pcsArray.add(pcs);
        }
        if (DBG) System.out.println("Ended cluster for " + this);
        ArrayList<ArrayList<PatchColorSet>> clusters = new ArrayList<>();
        // Cluster positions follow the order of the map's values(), and clusterIndexMap stores
        // those positions.
        for (ArrayList<PatchColorSet> cluster: indexToCluster.values())
            clusters.add(cluster);
        this.clusters = clusters;
        this.indexToCluster = indexToCluster;
        this.clusterIndexMap = new int[nX][nY];
        
        for (int i = 0; i < clusters.size(); i++) {
            ArrayList<PatchColorSet> cluster = clusters.get(i);
            for (int j = 0; j < cluster.size(); j++) {
                PatchColorSet pcs = cluster.get(j);
                clusterIndexMap[pcs.xp][pcs.yp] = i;
            }
        }
        if (DBG) {
            // Prints one line per grid row (y in the outer loop) with one bracketed cluster
            // position per patch.
            for (int y = 0; y < nY; y++) {
                String result = "";
                for (int x = 0; x < nX; x++) {
                        result += "[" + clusterIndexMap[x][y] + "]";
                }
                System.out.println(result);
            }
        }
    }
    
}
