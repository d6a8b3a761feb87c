/*
 * Computes a 3D color histogram for each square patch in a grid laid over an image, and builds
 * coarser grids by summing 2x2 blocks of existing patch charts instead of rescanning the pixels.
 * createMRStack builds the finest grid, then for each doubling of patch size derives four grids
 * shifted by one old patch in x and/or y. It then has every patch histogram compute its color
 * portions. Derived grids hold a reference to the same inData array, while each patch histogram
 * receives its own copied pixel block. The image methods paste each patch's color-portion picture
 * at that patch's raster position.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

import com.esri.texture.preparation.rectify.image.op.PatchImageOp;
import com.esri.texture.preparation.rectify.image.op.PatchableImageOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorPortion;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.corebounce.video.Frame;

/**
 * Execute the {@link Histogram3D} operator on user-specified square patches of an image.
 */
public class PatchHistogram3D extends PatchImageOp
{
    // ////////////////////////////////////////////////////////////////////
    // Constants declarations
    // ////////////////////////////////////////////////////////////////////

    private static final boolean DBG = false;

    // ////////////////////////////////////////////////////////////////////
    // Members declarations
    // ////////////////////////////////////////////////////////////////////

    protected Histogram3D templateHisto;
    protected boolean smoothed = false;
    protected boolean computedPeeks = false;

    /**
     * Set to 1 only by createMRStack on the variants built with a negated skip flag; this class
     * reads it only through its getter.
     */
    protected int xPatchOffset = 0;
    protected int yPatchOffset = 0;

    // ////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////
    /**
     * @param patchSize
     *            The width and height of the patch in pixels.
     */
    public PatchHistogram3D(int patchSize)
    {
        init(patchSize);
    }

    public PatchHistogram3D(Frame inFrame, int patchSize)
    {
        this(patchSize);
        setInFrame(inFrame);
    }

    public PatchHistogram3D(BufferedImage inImage, int patchSize)
    {
        this(patchSize);
        setInImage(inImage);
    }

    public PatchHistogram3D(float[][][] inData, int patchSize)
    {
        this(patchSize);
        setInData(inData);
    }

    /**
     * Keeps templateHisto and templateOp pointing to the same Histogram3D; deriveDoubleSizePatches
     * restores this pairing after it replaces the template with a copy.
     */
    private void init(int patchSize)
    {
        this.patchSize = patchSize;
        templateHisto = new Histogram3D();
        templateOp = templateHisto;
    }

    // ////////////////////////////////////////////////////////////////////
    // Properties getters
    // ////////////////////////////////////////////////////////////////////
    /**
     * Get the extracted {@link Histogram3D} at patch [x,y].
     */
    public Histogram3D getHistogram3D(int x, int y)
    {
        // Indices outside 0..nX-1 or 0..nY-1 return null instead of throwing.
        if (x < 0 || x > nX - 1 || y < 0 || y > nY - 1)
        {
            return null;
        }
        return (Histogram3D) patchOps[x][y];
    }

    /**
     * Get the extracted {@link Histogram3D} at patch p.
     */
    public Histogram3D getHistogram3D(Point p)
    {
        int x = p.x;
        int y = p.y;
        if (x < 0 || x > nX - 1 || y < 0 || y > nY - 1)
        {
            return null;
        }
        return (Histogram3D) patchOps[x][y];
    }

    /**
     * Delegates to the superclass lookup rather than indexing patchOps directly.
     */
    public Histogram3D getHistogram3DAt(int x, int y)
    {
        return (Histogram3D) getOpAt(x, y);
    }

    @Override
    public float[][][] execute()
    {
        // The flag is set before the superclass runs the per-patch processing.
        executed = true;
        return super.execute();
    }

    /**
     * Get the 3D histogram at patch [x,y].
     */
    public double[][][] getChart(int x, int y)
    {
        // There is no bounds check, so an out-of-range index throws. The histogram's own chart
        // array is returned, so callers that write to it change the histogram.
        return ((Histogram3D) patchOps[x][y]).chart;
    }

    public int getChartSize()
    {
        return templateHisto.getChartSize();
    }

    public int getXPatchOffset()
    {
        return xPatchOffset;
    }

    public int getYPatchOffset()
    {
        return yPatchOffset;
    }

    // ////////////////////////////////////////////////////////////////////
    // Core functionality
    // ////////////////////////////////////////////////////////////////////

    /**
     * Extract a 3D histogram from a stack of patch representatives
     * 
     * @param inData
     *            {r, g, b} channel
     * @param minPatchSize
     *            minimum size of the smallest patch
     * @param maxPatchSize
     *            maximum size of the largest patch
     */
    public static PatchHistogram3D[][] createMRStack(float[][][] inData, int minPatchSize, int maxPatchSize)
    {
        // inData is indexed [band][x][y], so the width is the length of the second dimension.
        int rasterWidth = inData[0].length;
        int rasterHeight = inData[0][0].length;

        // Each patch count is rounded down to an even number, e.g. a width of 1000 with
        // minPatchSize 64 gives 1000/64 = 15, then 15/2*2 = 14.
        int nX = rasterWidth / minPatchSize / 2 * 2;
        int nY = rasterHeight / minPatchSize / 2 * 2;

        // Centers the grid: (1000 - 14*64) / 2 = 52 pixels of margin on each side.
        int xRasterOffset = (rasterWidth - nX * minPatchSize) / 2;
        int yRasterOffset = (rasterHeight - nY * minPatchSize) / 2;

        // Create and init the highest resolution histogram
        PatchHistogram3D basePhisto = new PatchHistogram3D(inData, minPatchSize);
        basePhisto.setupPatches(xRasterOffset, yRasterOffset);
        // The template's computeOnExec flag is cleared before execute; color portions are computed
        // for every level in the final loop instead.
        basePhisto.templateHisto.computeOnExec = false;
        basePhisto.execute();

        // This is the number of coarser levels, floor(log2(max/min)). The cast applies before the
        // division, so max 256 with min 64 gives 2, and max 200 gives 1.
        int maxPatchSizePwr2 = (int) (Math.log((double) maxPatchSize / minPatchSize) / Math
                .log(2.0));

        // Create the other lower resolution levels:
        int newNumX = nX;
        int newNumY = nY;
        PatchHistogram3D oldPhisto = basePhisto;

        // Each row is a level and each column an offset variant. Row 0 fills only column 0, so the
        // final loop has to skip nulls.
        PatchHistogram3D[][] phStack = new PatchHistogram3D[maxPatchSizePwr2 + 1][4];
        phStack[0][0] = basePhisto;

        for (int i = 0; i < maxPatchSizePwr2; i++)
        {
            newNumX = newNumX / 2;
            // The flag is true when the halved count is odd, e.g. nX 14 halves to 7, so evenX is
            // true. Variant 0 then skips the first column and gets (14-1)/2 = 6 patches, while
            // variant 1 keeps it and gets 7.
            boolean evenX = (newNumX / 2 * 2) != newNumX;

            newNumY = newNumY / 2;
            boolean evenY = (newNumY / 2 * 2) != newNumY;

            PatchHistogram3D newPhisto0 = oldPhisto.deriveDoubleSizePatches(evenX, evenY);
            PatchHistogram3D newPhisto1 = oldPhisto.deriveDoubleSizePatches(!evenX, evenY);
            newPhisto1.xPatchOffset = 1;

            PatchHistogram3D newPhisto2 = oldPhisto.deriveDoubleSizePatches(evenX, !evenY);
            newPhisto2.yPatchOffset = 1;

            PatchHistogram3D newPhisto3 = oldPhisto.deriveDoubleSizePatches(!evenX, !evenY);
            newPhisto3.xPatchOffset = 1;
            newPhisto3.yPatchOffset = 1;

            phStack[i + 1][0] = newPhisto0;
            phStack[i + 1][1] = newPhisto1;
            phStack[i + 1][2] = newPhisto2;
            phStack[i + 1][3] = newPhisto3;

            // Only variant 0 of each level feeds the next level. The counts are re-read from it
            // because its skip flags may have dropped a column or row.
            oldPhisto = newPhisto0;
            newNumX = newPhisto0.nX;
            newNumY = newPhisto0.nY;
        }

        // compute the color portions of all
        for (int i = 0; i < phStack.length; i++)
        {
            PatchHistogram3D[] lev = phStack[i];
            for (int r = 0; r < lev.length; r++)
            {
                if (lev[r] != null)
                {
                    lev[r].computeColorPortions();
                }
            }
        }

        return phStack;
    }

    public PatchHistogram3D deriveDoubleSizePatches()
    {
        return deriveDoubleSizePatches(false, false);

    }

    /**
     * Derive a new PatchHistogram3D with patches of double size by merging 2x2 blocks of this
     * one's patches, optionally skipping the first column and/or row of patches.
     */
    public PatchHistogram3D deriveDoubleSizePatches(boolean evenX, boolean evenY)
    {
        // Each new patch covers 2x2 old patches, so the new count is (n - skip) / 2, e.g. nX 14
        // with evenX gives 6 and without gives 7.
        int newPatchSize = patchSize * 2;
        int factor = 2;
        int evenXdelta = evenX ? 1 : 0;
        int evenYdelta = evenY ? 1 : 0;

        int newNumX = (nX - evenXdelta) / factor;
        int newNumY = (nY - evenYdelta) / factor;

        // The accumulator is sized by the smooth chart size, and the loops index the old patch
        // charts with this same size in all three dimensions.
        int chartSize = templateHisto.getSmoothChartSize();

        PatchHistogram3D newPHisto = new PatchHistogram3D(newPatchSize);
        newPHisto.templateHisto = (Histogram3D) templateHisto.copy();
        newPHisto.templateOp = newPHisto.templateHisto;
        // The new grid takes the same source raster reference, not a copy.
        newPHisto.inData = inData;
        newPHisto.inBands = inBands;
        newPHisto.inWidth = inWidth;
        newPHisto.inHeight = inHeight;
        newPHisto.nX = newNumX;
        newPHisto.nY = newNumY;
        newPHisto.xIndent = xIndent;
        // Skipping the first column moves the grid origin right by one old patch width.
        if (evenX)
        {
            newPHisto.xIndent += patchSize;
        }
        newPHisto.yIndent = yIndent;
        if (evenY)
        {
            newPHisto.yIndent += patchSize;
        }
        newPHisto.nPatchPixels = newPatchSize * newPatchSize;
        newPHisto.patchOps = new PatchableImageOp[newNumX][newNumY];

        // //////////////////////////////////////////////////////////////
        // Derive the new list of ops:
        for (int xp = 0; xp < newNumX; xp++)
        {
            for (int yp = 0; yp < newNumY; yp++)
            {
                double[][][] newChart = new double[chartSize][chartSize][chartSize];

                // Accumulate the underlying 2x2 patches:
                for (int i = 0; i < 2; i++)
                {
                    for (int j = 0; j < 2; j++)
                    {
                        // New patch xp draws from old columns 2*xp + skip and 2*xp + skip + 1,
                        // e.g. xp 2 with evenX reads columns 5 and 6.
                        double[][][] lowerChart = getChart(factor * xp + i + evenXdelta, factor * yp + j
                                + evenYdelta);
                        for (int k = 0; k < chartSize; k++)
                        {
                            double[][] lowerChartK = lowerChart[k];
                            double[][] newChartK = newChart[k];
                            for (int l = 0; l < chartSize; l++)
                            {
                                double[] lowerChartK_l = lowerChartK[l];
                                double[] newChartK_l = newChartK[l];
                                for (int m = 0; m < chartSize; m++)
                                {
                                    newChartK_l[m] += lowerChartK_l[m];
                                }
                            }
                        }
                    }
                }
                // Each merged histogram starts as a copy of the template and takes the summed
                // chart. Its xp and yp are its indices in the new grid.
                Histogram3D newHisto = (Histogram3D) templateHisto.copy();
                newHisto.setChart(newChart);
                newHisto.xp = xp;
                newHisto.yp = yp;
                newPHisto.patchOps[xp][yp] = newHisto;
            }
        }

        // //////////////////////////////////////////////////////////////
        // Set the new ops data arrays by copying the data:
        int xIn_min = newPHisto.xIndent;
        int yIn_min = newPHisto.yIndent;

        for (int xp = 0; xp < newPHisto.nX; xp++)
        {
            for (int yp = 0; yp < newPHisto.nY; yp++)
            {
                // The raster origin of a new patch, e.g. xIndent 52 + 64 = 116 with newPatchSize
                // 128 and xp 2 gives 116 + 256 = 372.
                int xIn = xIn_min + xp * newPatchSize;
                int yIn = yIn_min + yp * newPatchSize;

                // The pixels are copied into a new array per patch, so each merged histogram holds
                // its own input block in addition to its summed chart.
                float[][][] patchData = new float[inBands][newPatchSize][newPatchSize];
                for (int k = 0; k < inBands; k++)
                {
                    float[][] data = inData[k];
                    for (int i = 0; i < newPatchSize; i++)
                    {
                        float[] data_i = data[xIn + i];
                        float[] patchi = patchData[k][i];
                        for (int j = 0; j < newPatchSize; j++)
                        {
                            patchi[j] = data_i[yIn + j];
                        }
                    }
                }
                newPHisto.getHistogram3D(xp, yp).setInData(patchData);
            }
        }

        return newPHisto;
    }

    /**
     * Every patch in the nX by nY grid computes its own color portions. createMRStack calls this
     * once per grid after all levels exist.
     */
    protected void computeColorPortions()
    {
        for (int i = 0; i < nX; i++)
        {
            for (int j = 0; j < nY; j++)
            {
                Histogram3D histo3D = (Histogram3D) patchOps[i][j];
                histo3D.computeColorPortions();
            }
        }
    }

    /**
     * boundingBox holds inclusive patch indices {xMin, yMin, xMax, yMax}. Each covered patch is
     * re-histogrammed from the raster, and its chart is added into one combined chart.
     */
    public ColorSet computeMultiPatchHistogram(int[] boundingBox)
    {
        Histogram3D histo3D = new Histogram3D();
        // initCharts is called first so that smoothChartSize is set before the accumulator is
        // sized.
        histo3D.initCharts();
        int chartSize = histo3D.smoothChartSize;
        double[][][] chart = new double[chartSize][chartSize][chartSize];

        for (int xp = boundingBox[0]; xp <= boundingBox[2]; xp++)
        {
            for (int yp = boundingBox[1]; yp <= boundingBox[3]; yp++)
            {
                int xIn_min = xIndent;
                int yIn_min = yIndent;
                int xIn = xIn_min + xp * patchSize;
                int yIn = yIn_min + yp * patchSize;

                float[][][] patchData = new float[inBands][patchSize][patchSize];
                for (int k = 0; k < inBands; k++)
                {
                    float[][] data = inData[k];
                    for (int i = 0; i < patchSize; i++)
                    {
                        float[] data_i = data[xIn + i];
                        float[] patchi = patchData[k][i];
                        for (int j = 0; j < patchSize; j++)
                        {
                            patchi[j] = data_i[yIn + j];
                        }
                    }
                }
                Histogram3D patchHisto = new Histogram3D(patchData);
                // Each patch is histogrammed alone with computeOnExec cleared; only the combined
                // histogram computes color portions, after all charts are summed.
                patchHisto.computeOnExec = false;
                patchHisto.execute();
                double[][][] chart_i = patchHisto.getChart();
                for (int i = 0; i < chartSize; i++)
                {
                    double[][] chart_ii = chart[i];
                    double[][] chart_i_ii = chart_i[i];
                    for (int j = 0; j < chartSize; j++)
                    {
                        double[] chart_iii = chart_ii[j];
                        double[] chart_i_iii = chart_i_ii[j];
                        for (int k = 0; k < chartSize; k++)
                        {
                            chart_iii[k] += chart_i_iii[k];
                        }
                    }
                }
            }
        }

        histo3D.setChart(chart);
        histo3D.computeColorPortions();
        // The combined chart is set and its color portions computed. The result comes from
        // getColorPortionsMinSum with a 0.9999f threshold.
        return histo3D.getColorPortionsMinSum(0.9999f);
    }

    public BufferedImage getColorPortionsImage(boolean asPie)
    {
        // The canvas matches the full input size, so the margins outside the patch grid stay at
        // the default black of TYPE_INT_RGB.
        BufferedImage bi = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();

        for (int i = 0; i < nX; i++)
        {
            for (int j = 0; j < nY; j++)
            {
                Histogram3D histo = (Histogram3D) patchOps[i][j];
                BufferedImage biMap = histo.getColorPortionsImage(asPie);
                // Patch (i, j) is pasted at its raster origin, i*patchSize + xIndent and
                // j*patchSize + yIndent.
                g2.drawImage(biMap, i * patchSize + xIndent, j * patchSize + yIndent, null);
            }
        }

        g2.dispose();
        return bi;
    }

    @Override
    public String getPatchInfoAt(int xRaster, int yRaster)
    {
        // floorDiv keeps pixels in the margin out of patch 0, e.g. xRaster 40, xIndent 52 and
        // patchSize 64 give floorDiv(-12, 64) = -1, which fails the range check, whereas plain
        // division would give 0.
        int xp = Math.floorDiv(xRaster - xIndent, patchSize);
        int yp = Math.floorDiv(yRaster - yIndent, patchSize);
        if (xp >= 0 && xp < nX && yp >= 0 && yp < nY)
        {
            Histogram3D hi = (Histogram3D) patchOps[xp][yp];
            // The list is raw, so each element is cast to ColorPortion when appended to the text.
            ArrayList colorPortionsList = hi.colorSet.colorPortions;

            String info = "[ " + xp + ", " + yp + " ]\n";
            for (int i = 0; i < colorPortionsList.size(); i++)
            {
                ColorPortion cp = (ColorPortion) colorPortionsList.get(i);
                info += cp + "\n";
            }
            return info;
        }
        else
        {
            return "";
        }
    }

    @Override
    public BufferedImage getComparisonInfoImage(int xp0, int yp0, int xp1, int yp1)
    {
        Histogram3D hi0 = (Histogram3D) getOpAt(xp0, yp0);
        Histogram3D hi1 = (Histogram3D) getOpAt(xp1, yp1);

        // If either lookup yields no op, the method returns null and draws nothing.
        if (hi0 != null && hi1 != null)
        {
            BufferedImage bi0 = hi0.getColorPortionsImage(true);
            BufferedImage bi1 = hi1.getColorPortionsImage(true);

            int x0 = 5;
            int y0 = 20;
            int xd = 5;
            int yd = 5;
            // Two patch-wide slots side by side with 5-pixel gaps: width is 2*patchSize + 15 and
            // height is patchSize + 30. Labels sit on baseline 20 and images start at y 25.
            int width = 2 * patchSize + 3 * xd;
            int height = patchSize + 2 * yd + y0;

            int xp_0 = x0;
            int xp_1 = patchSize + 2 * xd;

            int yp_0 = y0 + yd;
            int yp_1 = y0 + yd;

            BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g2 = bi.createGraphics();

            String str0 = "[ " + hi0.xp + ", " + hi0.yp + " ]";
            String str1 = "[ " + hi1.xp + ", " + hi1.yp + " ]";

            g2.drawString(str0, xp_0, y0);
            g2.drawString(str1, xp_1, y0);

            g2.drawImage(bi0, xp_0, yp_0, null);
            g2.drawImage(bi1, xp_1, yp_1, null);

            g2.dispose();

            return bi;
        }
        else
        {
            return null;
        }
    }

    /**
     * Tiles each patch's comixOut image into a full-size canvas, using the same placement as
     * getColorPortionsImage.
     */
    public BufferedImage comixOut()
    {
        BufferedImage bi = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = bi.createGraphics();

        for (int i = 0; i < nX; i++)
        {
            for (int j = 0; j < nY; j++)
            {
                Histogram3D histo = (Histogram3D) patchOps[i][j];
                BufferedImage biMap = histo.comixOut();
                g2.drawImage(biMap, i * patchSize + xIndent, j * patchSize + yIndent, null);
            }
        }

        g2.dispose();
        return bi;
    }
}
