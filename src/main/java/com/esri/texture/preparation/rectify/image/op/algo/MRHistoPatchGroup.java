/*
 * Holds, for each level of a multi-resolution stack of patch-histogram layers, up to four groups
 * of histogram patches, one per sub-layer. It grows those groups level by level by projecting a
 * patch's image area onto the next list level and adding the patches found there. Patches are
 * built from the histograms of the PatchHistoGroupLayer grids, kept in HistoPatchGroup objects
 * stored in this list, and found again by grid position. List levels and stack levels run in
 * opposite directions: list level iLayer is stack entry stackDepth - 1 - iLayer. Similarity grids
 * between neighbouring stack levels are computed once on demand and then drawn into diagnostic
 * images, alongside per-group overlay images and a text dump.
 */
package com.esri.texture.preparation.rectify.image.op.algo;

import com.esri.texture.preparation.rectify.image.op.stats.Histogram;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;

import org.corebounce.util.NumberUtilities;

/**
 * A multi resolution structure of HistoPatchGroup objects.
 */
public class MRHistoPatchGroup extends ArrayList<HistoPatchGroup[]> {
    private static final boolean DBG = false;

    private static final long serialVersionUID = 1L;
    /**
     * Passed as the group index to every HistoPatchGroup this object creates; stays -1 until a
     * caller sets it.
     */
    public int iGroup = -1;
    int stackDepth;
    /**
     * Indexed [stack level][sub-layer]; read through getStackSubLayer, which reverses the level
     * order, except in the similarity code, which indexes it by stack level directly.
     */
    PatchHistoGroupLayer[][] mrLayerStack;

    /**
     * Outer index is the lower stack level L of each compared pair, inner index the sub-layer of
     * level L + 1; null until the first similarity image is requested.
     */
    ArrayList<ArrayList<float[][]>> biLayerSimilarities = null;

    HistoPatch refPatch = null;

    /**
     * Controls whether toString lists every patch's grid position after each count.
     */
    private boolean patchInfoOut = true;

    /**
     * Creates one empty four-slot array per stack level, so get(iLayer) is valid for every level
     * from the start while each slot stays null until a group is created for it.
     */
    public MRHistoPatchGroup(PatchHistoGroupLayer[][] mrLayerStack) {
        this.mrLayerStack = mrLayerStack;
        this.stackDepth = mrLayerStack.length;

        for (int i = 0; i < stackDepth; i++) {
            add(new HistoPatchGroup[4]);
        }
    }

    public boolean add(HistoPatchGroup[] group) {
        return super.add(group);
    }

    /**
     * Returns null for an out-of-range level or sub-layer; otherwise builds a group over the
     * matching stack layer and stores it in the slot, replacing and dropping any group already
     * there.
     */
    public HistoPatchGroup newSubLayerGroup(int iLayer, int iSubLayer) {
        if (iLayer >= stackDepth || iSubLayer >= 4) {
            return null;
        }

        HistoPatchGroup group = new HistoPatchGroup(
                getStackSubLayer(iLayer, iSubLayer), iGroup);

        get(iLayer)[iSubLayer] = group;

        return group;
    }

    /**
     * Converts a list level to a stack level: with stackDepth 3, list level 0 reads
     * mrLayerStack[2] and list level 2 reads mrLayerStack[0].
     */
    public PatchHistoGroupLayer getStackSubLayer(int iLayer, int iSubLayer) {
        return mrLayerStack[stackDepth - 1 - iLayer][iSubLayer];
    }

    public int getStackDepth() {
        return stackDepth;
    }

    /**
     * Patch size of sub-layer 0 of stack entry 0; the mini similarity image divides other patch
     * sizes and the input size by this value.
     */
    public int getMinPatchSize() {
        return mrLayerStack[0][0].getPatchSize();
    }
    
    public void setRefPatch(HistoPatch refPatch) {
        this.refPatch = refPatch;
    }
    
    public HistoPatch getRefPatch() {
        return refPatch;
    }

    /**
     * Creates the group if needed and adds one patch per grid cell, nx times ny in all; existing
     * patches are not checked, so a second call adds every position again.
     */
    public void addAllPatches(int iLayer, int iSubLayer) {
        HistoPatchGroup group = get(iLayer)[iSubLayer];
        if (group == null) {
            group = newSubLayerGroup(iLayer, iSubLayer);
        }

        PatchHistoGroupLayer layer = getStackSubLayer(iLayer, iSubLayer);
        for (int i = 0; i < layer.getNX(); i++) {
            for (int j = 0; j < layer.getNY(); j++) {
                group.add(new HistoPatch(layer.getHistogram(i, j)));
            }
        }
    }

    /**
     * Creates the target group on first use, then appends a patch built from the layer's histogram
     * at (xp, yp); no check is made for a patch already at that position.
     */
    public HistoPatch addPatch(int iLayer, int iSubLayer, int xp, int yp) {
        if (get(iLayer)[iSubLayer] == null) {
            newSubLayerGroup(iLayer, iSubLayer);

        }
        HistoPatchGroup group = get(iLayer)[iSubLayer];

        HistoPatch newHistoPatch = new HistoPatch(getStackSubLayer(iLayer,
                iSubLayer).getHistogram(xp, yp));
        group.add(newHistoPatch);

        return newHistoPatch;
    }

    /**
     * Linear search by grid position returning the first match; a level past the end of the list
     * or a position with no patch gives null.
     */
    public HistoPatch getPatch(int iLayer, int iSubLayer, int xp, int yp) {
        if (iLayer >= size()) {
            return null;
        }

        HistoPatchGroup group = get(iLayer)[iSubLayer];

        for (int i = 0; i < group.size(); i++) {
            HistoPatch patch = group.get(i);
            if (patch.xp == xp && patch.yp == yp) {
                return patch;
            }
        }

        return null;
    }

    /**
     * A patch that belongs to no group is ignored.
     */
    public void removePatch(HistoPatch patch) {
        if (patch.group == null) {
            return;
        }
        patch.group.remove(patch);
    }

    /**
     * Looks up, without creating anything, the patches of list level iLayer + 1, sub-layer 0, at
     * the grid cells holding the corners of this patch's image area; returns null when that level
     * has no group, and an entry is null where no patch sits at its cell.
     */
    public HistoPatch[] getBisectPatches(HistoPatch patch) {
        HistoPatchGroup group = patch.group;
        // The group's layer stores a stack level; reversing it gives the list level the other
        // methods take.
        int iLayer = stackDepth - 1 - group.groupsLayer.iLayer;
        int iSubLayer = group.groupsLayer.getISubLayer();

        HistoPatchGroup nextLayer = getSubLayerGroup(iLayer + 1, 0);
        if (nextLayer == null) {
            return null;
        }

        PatchHistoGroupLayer patchlayer = getStackSubLayer(iLayer, iSubLayer);

        int xim0 = patchlayer.getImgLeftX(patch.xp);
        int yim0 = patchlayer.getImgTopY(patch.yp);

        int xim1 = patchlayer.getImgRightX(patch.xp);
        int yim1 = patchlayer.getImgBottomY(patch.yp);

        PatchHistoGroupLayer nextPatchLayer = nextLayer.groupsLayer;

        int lxp0 = nextPatchLayer.getXP(xim0);
        int lyp0 = nextPatchLayer.getYP(yim0);

        int lxp1 = nextPatchLayer.getXP(xim1);
        int lyp1 = nextPatchLayer.getYP(yim1);

        HistoPatch[] lPatches = new HistoPatch[4];

        lPatches[0] = getPatch(iLayer + 1, 0, lxp0, lyp0);
        lPatches[1] = getPatch(iLayer + 1, 0, lxp1, lyp0);
        lPatches[2] = getPatch(iLayer + 1, 0, lxp0, lyp1);
        lPatches[3] = getPatch(iLayer + 1, 0, lxp1, lyp1);

        return lPatches;
    }

    /**
     * Depth-first: adds the children of this patch, then recurses into each, so the whole subtree
     * below the patch is filled down to the last list level.
     */
    public void addAllBisectPatches(HistoPatch patch) {

        PatchHistoGroupLayer pl = patch.group.groupsLayer;
        int iLayer = stackDepth - 1 - pl.iLayer;

        // The last list level, stackDepth - 1, has no next level to split into, which ends the
        // recursion.
        if (iLayer > stackDepth - 2) {
            return;
        }

        addBisectPatches(patch);

        HistoPatch[] childPatches = getBisectPatches(patch);
        for (int i = 0; i < 4; i++) {
            addAllBisectPatches(childPatches[i]);
        }
    }

    /**
     * Derives list level and sub-layer from the patch's own layer so callers need only pass the
     * patch.
     */
    public void addBisectPatches(HistoPatch patch) {
        PatchHistoGroupLayer pl = patch.group.groupsLayer;
        int iLayer = stackDepth - 1 - pl.iLayer;
        int iSubLayer = pl.getISubLayer();
        addBisectPatches(iLayer, iSubLayer, patch.xp, patch.yp);
    }

    /**
     * Children always go to sub-layer 0 of the next list level, whatever iSubLayer is; nothing is
     * added on the last level or when no patch exists at (xp0, yp0).
     */
    public void addBisectPatches(int iLayer, int iSubLayer, int xp0, int yp0) {

        if (iLayer > stackDepth - 2) {
            return;
        }

        if (getPatch(iLayer, iSubLayer, xp0, yp0) == null) {
            return;
        }

        HistoPatchGroup nextLayer = getSubLayerGroup(iLayer + 1, 0);
        if (nextLayer == null) {
            nextLayer = newSubLayerGroup(iLayer + 1, 0);
        }

        PatchHistoGroupLayer patchlayer = getStackSubLayer(iLayer, iSubLayer);

        // find the positions in image space of 4 child patches
        int xim0 = patchlayer.getImgLeftX(xp0);
        int yim0 = patchlayer.getImgTopY(yp0);

        int xim1 = patchlayer.getImgRightX(xp0);
        int yim1 = patchlayer.getImgBottomY(yp0);

        // compute the 4 patch grid positions in their patch layer
        PatchHistoGroupLayer nextPatchLayer = nextLayer.groupsLayer;

        // Each image corner is mapped onto the next layer's grid independently, so if both x
        // corners fall in one column of that grid, lxp0 equals lxp1 and the same position is
        // passed to addPatch more than once.
        int lxp0 = nextPatchLayer.getXP(xim0);
        int lyp0 = nextPatchLayer.getYP(yim0);

        int lxp1 = nextPatchLayer.getXP(xim1);
        int lyp1 = nextPatchLayer.getYP(yim1);

        // Add the 4 child patches to the next layer
        addPatch(iLayer + 1, 0, lxp0, lyp0);
        addPatch(iLayer + 1, 0, lxp1, lyp0);
        addPatch(iLayer + 1, 0, lxp0, lyp1);
        addPatch(iLayer + 1, 0, lxp1, lyp1);
    }

    /**
     * Returns -1 when the stack entry for that level and sub-layer is null.
     */
    public int getXP(int img, int iLayer, int iSubLayer) {
        PatchHistoGroupLayer layer = getStackSubLayer(iLayer, iSubLayer);
        if (layer == null) {
            return -1;
        }

        return layer.getXP(img);
    }

    public int getYP(int img, int iLayer, int iSubLayer) {
        PatchHistoGroupLayer layer = getStackSubLayer(iLayer, iSubLayer);
        if (layer == null) {
            return -1;
        }

        return layer.getYP(img);
    }

    public HistoPatchGroup getSubLayerGroup(int iLayer, int iSubLayer) {
        if (iLayer >= stackDepth || iSubLayer >= 4) {
            return null;
        }

        return get(iLayer)[iSubLayer];
    }

    public Histogram getStackHistogram(int iLayer, int iSubLayer, int xp, int yp) {
        PatchHistoGroupLayer layer = getStackSubLayer(iLayer, iSubLayer);
        if (layer == null) {
            return null;
        }

        return layer.getHistogram(xp, yp);
    }

    /**
     * Uses stack levels directly. For each stack level L below the top and each sub-layer s of
     * level L + 1, fills a grid sized like layer (L, 0) with the similarity between patches of (L,
     * 0) and the patch of (L + 1, s) containing the image point at the lower patch's top-left
     * corner.
     */
    public void computeBiLayerSimilarities() {
        biLayerSimilarities = new ArrayList<ArrayList<float[][]>>();
        for (int iLayer = 0; iLayer < stackDepth - 1; iLayer++) {

            ArrayList<float[][]> layerSim = new ArrayList<float[][]>();
            biLayerSimilarities.add(layerSim);

            for (int iSubLayer = 0; iSubLayer < 4; iSubLayer++) {
                PatchHistoGroupLayer pHL0 = mrLayerStack[iLayer][0];
                PatchHistoGroupLayer pHL1 = mrLayerStack[iLayer + 1][iSubLayer];

                int nx = 2 * pHL1.getNX();
                int ny = 2 * pHL1.getNY();

                int xin1 = pHL1.getXIndent();
                int yin1 = pHL1.getYIndent();

                int xin0 = pHL0.getXIndent();
                int yin0 = pHL0.getYIndent();

                int ps = pHL0.getPatchSize();

                // When both layers share an indent the scan starts at lower column 0; otherwise it
                // starts at column 1, shifting the first compared cell by one lower patch.
                int ixp0 = (xin1 == xin0) ? 0 : 1;
                int iyp0 = (yin1 == yin0) ? 0 : 1;

                // The scan covers twice as many cells as the upper layer has in each direction,
                // starting from the offset above.
                int ixp1 = ixp0 + nx;
                int iyp1 = iyp0 + ny;

                float[][] sim = new float[pHL0.getNX()][pHL0.getNY()];
                layerSim.add(sim);

                for (int ixp = ixp0; ixp < ixp1; ixp++) {
                    // Lower column ixp starts at image x = xin0 + ixp * ps, which the upper layer
                    // maps to its own column; e.g. xin0 4, ps 16, ixp 3 gives x 52.
                    int xp = pHL1.getXP(xin0 + ixp * ps);

                    for (int iyp = iyp0; iyp < iyp1; iyp++) {
                        int yp = pHL1.getYP(yin0 + iyp * ps);

                        float simVal = pHL0.getColorInfo(ixp, iyp).getSimilarity(pHL1.getColorInfo(xp, yp), 4);
                        sim[ixp][iyp] = simVal;
                    }
                }
            }
        }
    }

    /**
     * Takes a list level: draws the grid of stack layer (stackDepth - 1 - iLayer, iSubLayer) in
     * yellow over the main-colour image of stack layer (stackDepth - 2 - iLayer, 0) and writes
     * each similarity value in that lower layer's cells. E.g. stackDepth 3 and list level 0 pair
     * stack levels 1 and 2, read from biLayerSimilarities index 1. Returns null on the last list
     * level, which has no lower neighbour.
     */
    public BufferedImage getBiLayerSimilaritiesImage(int iLayer, int iSubLayer) {
        if (iLayer > stackDepth - 2) {
            return null;
        }

        // Computed on first use and reused afterwards, so later changes to the stack layers are
        // not reflected.
        if (biLayerSimilarities == null) {
            computeBiLayerSimilarities();
        }

        PatchHistoGroupLayer pHLI = mrLayerStack[stackDepth - 2 - iLayer][0];
        BufferedImage img = pHLI.getMainColorsImage();
        Graphics2D g = img.createGraphics();

        PatchHistoGroupLayer pHL0 = mrLayerStack[stackDepth - 1 - iLayer][iSubLayer];
        int xind = pHL0.getXIndent();
        int yind = pHL0.getYIndent();

        int nx = pHL0.getNX();
        int ny = pHL0.getNY();

        int ps = pHL0.getPatchSize();

        g.setColor(new Color(255, 255, 100));
        g.setStroke(new BasicStroke(3));

        for (int i = 0; i <= nx; i++) {
            g.drawLine(xind + i * ps, yind, xind + i * ps, yind + ny * ps);
        }
        for (int i = 0; i <= ny; i++) {
            g.drawLine(xind, yind + i * ps, xind + nx * ps, yind + i * ps);
        }

        int xin0 = pHLI.getXIndent();
        int yin0 = pHLI.getYIndent();

        ps = pHLI.getPatchSize();

        nx = pHLI.getNX();
        ny = pHLI.getNY();

        float[][] sim = biLayerSimilarities.get(stackDepth - 2 - iLayer).get(
                iSubLayer);

        for (int i = 0; i < nx; i++) {
            int tx = xin0 + i * ps;
            for (int j = 0; j < ny; j++) {
                int ty = yin0 + j * ps;
                // Text is placed 2 px right of and 24 px below the cell's top-left corner, with
                // two decimals.
                g.drawString(String.format("%1.2f", NumberUtilities.valueOf(sim[i][j])), tx + 2, ty + 24);
            }
        }

        g.dispose();

        return img;
    }

    

    /**
     * Draws the same values as a greyscale map in which one pixel stands for one ps0-sized patch:
     * the image is the input size divided by ps0, and each cell becomes a square of ps / ps0
     * pixels offset by indent / ps0. E.g. ps0 8, ps 32, indent 16 gives 4-pixel squares starting
     * at pixel 2.
     */
    public BufferedImage getBiLayerSimilaritiesMiniImage(int iLayer,
            int iSubLayer) {
        if (iLayer > stackDepth - 2) {
            return null;
        }

        if (biLayerSimilarities == null) {
            computeBiLayerSimilarities();
        }

        int ps0 = mrLayerStack[0][0].getPatchSize();

        PatchHistoGroupLayer pHLI = mrLayerStack[stackDepth - 2 - iLayer][0];
        int xind = pHLI.getXIndent();
        int yind = pHLI.getYIndent();

        int ps = pHLI.getPatchSize();

        int nx = pHLI.getNX();
        int ny = pHLI.getNY();

        int levelPatchSize = ps / ps0;

        int imgWidth = (pHLI.getInWidth() / ps0);
        int imgHeight = (pHLI.getInHeight() / ps0);

        int xp0 = xind / ps0;
        int yp0 = yind / ps0;

        BufferedImage img = new BufferedImage(imgWidth, imgHeight,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();

        g.setColor(new Color(255, 150, 100));
        g.setStroke(new BasicStroke(1.0f));

        float[][] sim = biLayerSimilarities.get(stackDepth - 2 - iLayer).get(
                iSubLayer);

        for (int ixp = 0; ixp < nx; ixp++) {
            for (int iyp = 0; iyp < ny; iyp++) {
                int tx = xp0 + levelPatchSize * ixp;
                int ty = yp0 + levelPatchSize * iyp;

                // Similarity 0 maps to black and 1 to white; a value outside 0..1 gives a channel
                // outside 0..255, which the Color constructor rejects with an exception.
                int level = (int) (sim[ixp][iyp] * 255f);
                g.setColor(new Color(level, level, level));
                g.fillRect(tx, ty, levelPatchSize, levelPatchSize);
            }
        }
        g.dispose();

        return img;
    }

    /**
     * Collects the layers of existing groups in list-level, then sub-layer order, the same order
     * getOverlayImages uses.
     */
    public ArrayList<PatchHistoGroupLayer> getPatchHistoGroupLayers() {
        ArrayList<PatchHistoGroupLayer> layerlist = new ArrayList<PatchHistoGroupLayer>();

        for (int iLayer = 0; iLayer < stackDepth; iLayer++) {
            for (int iSubLayer = 0; iSubLayer < 4; iSubLayer++) {
                HistoPatchGroup group = get(iLayer)[iSubLayer];
                if (group != null) {
                    layerlist.add(group.groupsLayer);
                }
            }
        }

        return layerlist;
    }

    public ArrayList<BufferedImage> getOverlayImages(boolean drawColors) {
        ArrayList<BufferedImage> imgs = new ArrayList<BufferedImage>();

        for (int iLayer = 0; iLayer < stackDepth; iLayer++) {
            for (int iSubLayer = 0; iSubLayer < 4; iSubLayer++) {
                HistoPatchGroup group = get(iLayer)[iSubLayer];
                if (group != null) {
                    imgs.add(getOverlayImage(iLayer, iSubLayer, drawColors));
                }
            }
        }

        return imgs;
    }

    /**
     * Starts from a fully transparent ARGB image of the input size. Each patch is painted with its
     * main colours or flat green, then its interior alpha is overwritten with 160, or 192 with
     * colours, so whatever lies beneath shows through; border lines drawn afterwards keep full
     * opacity because they come after that overwrite. Expects a group in the given slot.
     */
    public BufferedImage getOverlayImage(int iLayer, int iSubLayer,
            boolean drawColors) {
        HistoPatchGroup group = get(iLayer)[iSubLayer];
        PatchHistoGroupLayer groupsLayer = group.groupsLayer;

        int w = groupsLayer.getInWidth();
        int h = groupsLayer.getInHeight();

        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        WritableRaster iRas = img.getAlphaRaster();
        // A new ARGB image's alpha band is set to 0 everywhere so only patches become visible.
        for (int i = 0; i < w; i++) {
            for (int j = 0; j < h; j++) {
                iRas.setSample(i, j, 0, 0);
            }
        }

        int alpha = 160;
        if (drawColors) {
            alpha = 192;
        }

        int ps = groupsLayer.getPatchSize();

        int nxp = groupsLayer.getNX();
        int nyp = groupsLayer.getNY();

        int xin0 = groupsLayer.getXIndent();
        int yin0 = groupsLayer.getYIndent();

        Graphics2D g = img.createGraphics();

        BasicStroke doubleStroke = new BasicStroke(3.0f);
        BasicStroke singleStroke = new BasicStroke(1.0f);
        Color greenish = new Color(100, 255, 100);
        Color indiGreenish = new Color(100, 223, 125);
        Color indiRedish = new Color(223, 100, 100);

        for (int n = 0; n < group.size(); n++) {
            HistoPatch patch = (HistoPatch) group.get(n);
            int xin0Patch = patch.xp * ps + xin0;
            int yin0Patch = patch.yp * ps + yin0;
            int xin1Patch = xin0Patch + ps - 1;
            int yin1Patch = yin0Patch + ps - 1;

            if (drawColors) {
                BufferedImage histoPatchImg = patch.getMainColorsImage(ps);
                g.drawImage(histoPatchImg, xin0Patch, yin0Patch, null);
            } else {
                g.setColor(greenish);
                g.fillRect(xin0Patch, yin0Patch, ps - 1, ps - 1);
            }

            // Runs to xin1Patch exclusive, matching the ps - 1 wide fill, so the last row and
            // column of each patch cell keep alpha 0 unless a border line covers them.
            for (int i = xin0Patch; i < xin1Patch; i++) {
                for (int j = yin0Patch; j < yin1Patch; j++) {
                    iRas.setSample(i, j, 0, alpha);
                }
            }

            // A patch marked isIn gets a thick outline only on sides without a marked neighbour,
            // so a connected set of marked patches shows one outline around its outside; an
            // unmarked patch gets a red cross.
            if (patch.isIn) {
                g.setColor(indiGreenish);
                g.setStroke(doubleStroke);

                int xp = patch.xp;
                int yp = patch.yp;

                HistoPatch P = group.getPatch(xp - 1, yp);

                // On the grid edge a side is always drawn, since no neighbour can lie beyond it.
                if (xp == 0 || P == null || !P.isIn) {
                    g.drawLine(xin0Patch, yin0Patch, xin0Patch, yin1Patch);
                }

                P = group.getPatch(xp, yp - 1);
                if (yp == 0 || P == null || !P.isIn) {
                    g.drawLine(xin0Patch, yin0Patch, xin1Patch, yin0Patch);
                }

                P = group.getPatch(xp + 1, yp);
                if (xp == nxp - 1 || P == null || !P.isIn) {
                    g.drawLine(xin1Patch, yin0Patch, xin1Patch, yin1Patch);
                }

                P = group.getPatch(xp, yp + 1);
                if (yp == nyp - 1 || P == null || !P.isIn) {
                    g.drawLine(xin0Patch, yin1Patch, xin1Patch, yin1Patch);
                }
            } else {
                g.setColor(indiRedish);
                g.setStroke(singleStroke);
                g.drawLine(xin0Patch, yin0Patch, xin1Patch, yin1Patch);
                g.drawLine(xin0Patch, yin1Patch, xin1Patch, yin0Patch);
            }
        }

        g.dispose();

        return img;

    }

    /**
     * Lists for each list level and sub-layer the patch count, or null for an empty slot, followed
     * by each patch's grid position when patchInfoOut is set.
     */
    @Override
    public String toString() {
        String out = "MRHistoPatchGroup:\n";
        out += "  stackDepth: " + stackDepth + "\n";
        for (int iLayer = 0; iLayer < stackDepth; iLayer++) {
            for (int iSubLayer = 0; iSubLayer < 4; iSubLayer++) {
                HistoPatchGroup nextLayer = getSubLayerGroup(iLayer, iSubLayer);
                out += "  " + iLayer + ", " + iSubLayer + " -> "
                        + ((nextLayer == null) ? "null" : nextLayer.size());
                if (patchInfoOut && nextLayer != null) {
                    out += ": ";
                    for (int n = 0; n < nextLayer.size(); n++) {
                        HistoPatch pe = (HistoPatch) nextLayer.get(n);
                        out += " [" + pe.xp + "," + pe.yp + "]";
                    }
                }
                out += "\n";
            }
        }
        return out;
    }
}
