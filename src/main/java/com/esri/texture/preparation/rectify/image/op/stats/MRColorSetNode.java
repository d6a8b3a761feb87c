/*
 * Builds a quadtree over an image, each node holding the color set of its rectangle as computed by
 * one shared HistogramTC. The root covers the whole image and reuses the histogram's full color
 * set. Each child halves its parent's region, links itself into the parent's 2x2 subNodes array
 * and computes its own set with no frequency cutoff. buildTree resets the static allNodes list and
 * then fills it depth first, so that list describes only the most recently built tree.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

import com.esri.texture.preparation.rectify.image.op.color.ColorPortion;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet;

import java.awt.Rectangle;
import java.util.ArrayList;

public class MRColorSetNode {
    public HistogramTC imgHisto;
    public ColorSet imgColorSet;
    public ColorSet colorSet;

    public MRColorSetNode superNode = null;   //Recursive
    public MRColorSetNode[][] subNodes = null;   //Recursive

    public int imgWidth;
    public int imgHeight;

    public int depth;

    public int subX;
    public int subY;

    /**
     * Grid position of the node among the nodes at its depth, ranging from 0 to 2^depth - 1 on
     * each axis.
     */
    public int xp;
    public int yp;

    public java.awt.Rectangle region;

    public Distances dists = null;

    public boolean marked = false;

    public double distToPivotCS;

    public MRColorSetNode(HistogramTC imgHisto) {
        this.imgHisto = imgHisto;

        imgColorSet = imgHisto.getColorSet();

        this.colorSet = imgColorSet;

        this.imgWidth = imgHisto.getInWidth();
        this.imgHeight = imgHisto.getInHeight();

        depth = 0;

        subX = -1;
        subY = -1;

        xp = 0;
        yp = 0;

        region = new java.awt.Rectangle(0, 0, imgWidth, imgHeight);

        dists = new Distances();
    }

    /**
     * Registers itself in the parent's subNodes, creating that array on first use, so constructing
     * a child changes the parent.
     */
    public MRColorSetNode(MRColorSetNode superNode, int subX, int subY) {
        this.imgHisto = superNode.imgHisto;
        this.imgColorSet = this.imgHisto.getColorSet();

        this.superNode = superNode;

        if (superNode.subNodes == null) {
            superNode.subNodes = new MRColorSetNode[2][2]; //[width][height]
        }

        superNode.subNodes[subX][subY] = this;

        this.imgWidth = imgHisto.getInWidth();
        this.imgHeight = imgHisto.getInHeight();

        this.depth = superNode.depth + 1;

        this.subX = subX;
        this.subY = subY;

        // Example: a parent at xp = 1 with subX = 1 gives xp = 3 one level down.
        this.xp = superNode.xp * 2 + subX;
        this.yp = superNode.yp * 2 + subY;

        // Example: a parent width of 5 gives the left child width 2 and the right child width 3,
        // starting at the parent's x + 2.
        int halfWidth = (int) (superNode.region.width / 2);
        int halfHeight = (int) (superNode.region.height / 2);

        int x = superNode.region.x + subX * halfWidth;
        int y = superNode.region.y + subY * halfHeight;

        // The second half takes the remainder so odd sizes are fully covered
        int width = subX == 0 ? halfWidth : (superNode.region.width - halfWidth);
        int height = subY == 0 ? halfHeight : (superNode.region.height - halfHeight);

        region = new java.awt.Rectangle(x, y, width, height);

        this.colorSet = imgHisto.getColorSet(region, 0.0); //relFrequencyCutoff

        this.dists = new Distances();
    }

    public MRColorSetNode getSuperNode() {
        return superNode;
    }

    /**
     * Index 0 maps to [0][0], 1 to [1][0], 2 to [0][1] and 3 to [1][1]; subNodes must already
     * exist.
     */
    public MRColorSetNode getSubNode(int mirrorQuadIndex) { // bit 0 selects x, bit 1 selects y
        int inv = mirrorQuadIndex & 1;

        return subNodes[inv][mirrorQuadIndex >> 1];
    }

    /**
     * Colors are matched by chart index: entries missing from the running set are added as copies,
     * and matching ones have their portions summed. The divisor counts this node too, so a color
     * at 0.4 here and 0.2 in one other node averages to 0.3, while a color found only in the other
     * gets 0.1.
     */
    public ColorSet mergeColorSets(MRColorSetNode... mRColorSetNodes) {
        ColorSet mtColorSet = new ColorSet(this.colorSet); //build from current

        ColorSet cs;
        ColorPortion cp, cp2;

        int i, j;

        for (i = 0; i < mRColorSetNodes.length; i++)
        {
            cs = mRColorSetNodes[i].colorSet;

            for (j = 0; j < cs.size(); j++) {
                cp = cs.get(j);

                cp2 = mtColorSet.getByColorPortionIndex(cp.index);

                if (cp2 == null) {
                    mtColorSet.add(new ColorPortion(cp));
                } else {
                    cp2.portion += cp.portion;
                }
            }
        }

        mtColorSet.sort();

        // Average the summed portions over all merged sets
        int unionCount = mRColorSetNodes.length + 1;

        for (j = 0; j < mtColorSet.size(); j++) {
            mtColorSet.get(j).portion /= unionCount;
        }

        return mtColorSet;
    }

    @Override
    public String toString() {
        String label = "MRColorSetNode{";

        label += " depth: " + depth + ",";
        label += " xyp: " + xp + "," + yp;

        label += " }";

        return label;
    }

    /**
     * Replaces the static allNodes list on each call; with maxDepth 2 it ends up holding 1 + 4 +
     * 16 = 21 nodes, root first, and maxDepth 0 yields just the root.
     */
    public static MRColorSetNode buildTree(HistogramTC origin, int maxDepth) {
        MRColorSetNode node = new MRColorSetNode(origin);

        allNodes = new ArrayList<MRColorSetNode>();
        allNodes.add(node);

        buildTree(node, maxDepth);

        return node;
    }

    public static ArrayList<MRColorSetNode> allNodes;

    /**
     * Needs allNodes to exist already, since every child is appended to it. Children are built in
     * the order (0,0), (0,1), (1,0), (1,1), each subtree complete before the next, and recursion
     * stops once a node reaches maxDepth.
     */
    public static MRColorSetNode buildTree(MRColorSetNode superNode, int maxDepth) { //RECURSIVE
        if (superNode.depth >= maxDepth) {
            return superNode;
        }

        MRColorSetNode node;

        int i, j;

        for (i = 0; i < 2; i++) {
            for (j = 0; j < 2; j++) {
                node = new MRColorSetNode(superNode, i, j);

                allNodes.add(node);

                buildTree(node, maxDepth);
            }
        }

        return superNode;
    }

    /**
     * Sixteen slots: eight same-level directions, four super and four sub entries, each starting
     * at -1 until assigned.
     */
    public static class Distances {
        public double right = -1;
        public double bottomRight = -1;
        public double bottom = -1;
        public double bottomLeft = -1;
        public double left = -1;
        public double topLeft = -1;
        public double top = -1;
        public double topRight = -1;

        public double superTopLeft = -1;
        public double superTopRight = -1;
        public double superBottomLeft = -1;
        public double superBottomRight = -1;

        public double subTopLeft = -1;
        public double subTopRight = -1;
        public double subBottomLeft = -1;
        public double subBottomRight = -1;
    }
}
