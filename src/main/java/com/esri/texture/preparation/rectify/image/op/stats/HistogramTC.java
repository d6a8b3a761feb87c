/*
 * Maps every pixel of a three-channel float image to a color index of the inherited quantized
 * color chart, caches that per-pixel index map, and derives masks, magenta preview images and
 * region color sets from it. getColorIndexMap fills the cache lazily on first use, so input data
 * and the inherited chart lookup must be ready before any mask or color-set call. The index masks
 * feed getIndexMapMaskImage, while getColorSet counts indices inside a clipped rectangle and turns
 * the frequent ones into weighted color portions.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

import com.esri.texture.preparation.rectify.image.op.PatchableImageOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorPortion;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collections;

import org.corebounce.collections.IntList;
import org.corebounce.collections.SortedIntMap;
import org.corebounce.video.Frame;

public class HistogramTC extends Histogram3D
{
    /**
     * Per-pixel chart color index, indexed [x][y]; null means it has not been computed yet and
     * makes getColorIndexMap rebuild it.
     */
    protected int[][] colorIndexMap = null;

    public HistogramTC() {
        init();
    }

    public HistogramTC(float[][][] inData) {
        init();
        setInData(inData);
    }

    public HistogramTC(Frame inFrame) {
        init();
        setInFrame(inFrame);
    }

    public HistogramTC(BufferedImage inImage) {
        init();
        setInImage(inImage);
    }

    /**
     * Sets the chart to 64 cells per channel, so chartMaxIndex is 63; every constructor runs this
     * before any input is set.
     */
    private void init() {
        this.chartSize = 64;
        this.chartMaxIndex = chartSize - 1;
        
        this.smoothRad = 1;
        this.nSmoothes = 2;
    }

    /**
     * The copy gets the chart settings from the no-argument constructor and only the computeOnExec
     * flag; no input or cached index map is carried over.
     */
    @Override
    public PatchableImageOp copy() {
        HistogramTC copy = new HistogramTC();
        copy.computeOnExec = this.computeOnExec;
        return copy;
    }

    @Override
    public void normalizeColorSet()
    {
        super.normalizeColorSet();
    }

    /**
     * A map installed with setColorIndexMap is returned as it is, and setting null forces a
     * recomputation on the next call.
     */
    public int[][] getColorIndexMap() {
        if (colorIndexMap == null) {
            computeColorIndexMap();
        }

        return colorIndexMap;
    }

    public void setColorIndexMap(int[][] colorIndexMap) {
        this.colorIndexMap = colorIndexMap;
    }

    /**
     * Builds a new array and assigns the field only at the end. Example: a channel value of 0.5
     * with chartMaxIndex 63 gives (int)(31.5 + 0.5) = 32, then smoothIndent is added before the
     * chartColorIndex lookup.
     */
    protected void computeColorIndexMap() {
        int[][] localColorIndexMap = new int[inWidth][inHeight];

        int ri, gi, bi;

        int chartMaxIndex_ = this.chartMaxIndex;

        float[][] data0 = inData[0];
        float[][] data1 = inData[1];
        float[][] data2 = inData[2];

        for (int x = 0; x < inWidth; x++) {
            float[] data0_x = data0[x];
            float[] data1_x = data1[x];
            float[] data2_x = data2[x];

            for (int y = 0; y < inHeight; y++) {
                // Quantize each channel to a chart cell, offset by the smoothing border
                ri = (int) (data0_x[y] * chartMaxIndex_ + 0.5f) + smoothIndent;
                gi = (int) (data1_x[y] * chartMaxIndex_ + 0.5f) + smoothIndent;
                bi = (int) (data2_x[y] * chartMaxIndex_ + 0.5f) + smoothIndent;

                int colorIndex = chartColorIndex[ri][gi][bi];

                localColorIndexMap[x][y] = colorIndex;
            }
        }

        colorIndexMap = localColorIndexMap;
    }

    /**
     * Cells with a positive mask value become opaque magenta; the rest keep the zero ARGB value of
     * a new image, which is fully transparent. Height comes from the first column, so the mask is
     * taken as rectangular; null or empty input yields null.
     */
    public static BufferedImage getIndexMapMaskImage(float[][] mask)
    {
        if ((mask == null) || (mask.length == 0)) {
            return null;
        }

        int width = mask.length;
        int height = mask[0].length;

        BufferedImage maskImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        final int c = Color.MAGENTA.getRGB();

        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (mask[x][y] > 0) {
                    maskImage.setRGB(x, y, c);
                }
            }
        }

        return maskImage;
    }

    public BufferedImage getIndexMapMaskImage(int colorIndex) {
        return getIndexMapMaskImage(getIndexMask(colorIndex));
    }

    public BufferedImage getIndexMapMaskImage(IntList colorIndices) {
        return getIndexMapMaskImage(getIndexMask(colorIndices));
    }

    /**
     * Gives the same image as getIndexMapMaskImage(int), but tests the index map directly instead
     * of building a float mask first.
     */
    public BufferedImage getIndexMapMaskImage_old(int colorIndex) {
        BufferedImage maskImage = new BufferedImage(inWidth, inHeight, BufferedImage.TYPE_INT_ARGB);

        int[][] colorIndexMap = getColorIndexMap();

        final int c = Color.MAGENTA.getRGB();

        for (int x = 0; x < inWidth; x++) {
            for (int y = 0; y < inHeight; y++) {
                if (colorIndexMap[x][y] == colorIndex) {
                    maskImage.setRGB(x, y, c);
                }
            }
        }

        return maskImage;
    }

    /**
     * The region is not clipped here, so it must lie inside the index map or an array index
     * exception follows; mask cell [x][y] mirrors map cell [rx + x][ry + y].
     */
    public float[][] getIndexMask(Rectangle region, int colorIndex) {
        int[][] colorIndexMap = getColorIndexMap();

        int rx = region.x;
        int ry = region.y;
        int rw = region.width;
        int rh = region.height;

        float[][] mask = new float[rw][rh];

        float[] mask_x;

        int[] colorIndexMap_x;

        		for(int x=0;x<rw;x++)
        		{
        			colorIndexMap_x = colorIndexMap[rx + x];
        			mask_x = mask[x];
        
        			for(int y=0;y<rh;y++)
        			{
        				mask_x[y] = (colorIndexMap_x[ry + y] == colorIndex) ? 1.0f : 0.0f;
        			}
        		}
        return mask;
    }

    public float[][] getIndexMask(int colorIndex)
    {
        int[][] colorIndexMap = getColorIndexMap();
        float[][] mask = new float[inWidth][inHeight];

        float[] mask_x;

        int[] colorIndexMap_x;

        		for(int x=0;x<inWidth;x++)
        		{
        			colorIndexMap_x = colorIndexMap[x];
        			mask_x = mask[x];
        
        			for(int y=0;y<inHeight;y++)
        			{
        				mask_x[y] = (colorIndexMap_x[y] == colorIndex) ? 1.0f : 0.0f;
        			}
        		}
        return mask;
    }

    /**
     * A pixel is 1.0 when its index appears anywhere in colorIndices, giving the union of the
     * single-index masks.
     */
    public float[][] getIndexMask(IntList colorIndices)
    {
        int[][] colorIndexMap = getColorIndexMap();
        float[][] mask = new float[inWidth][inHeight];

        float[] mask_x;

        int[] colorIndexMap_x;

        for (int x = 0; x < inWidth; x++)
        {
            colorIndexMap_x = colorIndexMap[x];
            mask_x = mask[x];

            for (int y = 0; y < inHeight; y++) {
                mask_x[y] = colorIndices.contains(colorIndexMap_x[y]) ? 1.0f : 0.0f;
            }
        }

        return mask;
    }

    /**
     * Returns null when the region misses the image entirely; otherwise clips local copies of its
     * bounds, so the caller's Rectangle is left unchanged.
     */
    public ColorSet getColorSet(Rectangle region, double relFrequencyCutoff)
    {
        int rx = region.x;
        int ry = region.y;
        int rw = region.width;
        int rh = region.height;

        if ((rx > (inWidth - 1)) || ((rx + rw) < 1) || (ry > (inHeight - 1)) || ((ry + rh) < 1)) {
            return null;
        }

        // Clip the region to the image bounds
        if (rx < 0) {
            // Example: rx = -3 with rw = 10 becomes rx = 0 with rw = 7.
            rw += rx;
            rx = 0;
        }

        if ((rx + rw) > inWidth) {
            rw = inWidth - rx;
        }

        if (ry < 0) {
            rh += ry;
            ry = 0;
        }

        if ((ry + rh) > inHeight) {
            rh = inHeight - ry;
        }

        // The clipped area is the denominator for every portion, so portions are relative to the
        // pixels inside the image.
        int area = rw * rh;

        int[][] colorIndexMap = getColorIndexMap();

        SortedIntMap colorIndexFreqMap = new SortedIntMap();

        int colorIndex;
        Integer indexCount;

        for (int x = rx; x < (rx + rw); x++) {
            for (int y = ry; y < (ry + rh); y++) {
                colorIndex = colorIndexMap[x][y];

                indexCount = (Integer) colorIndexFreqMap.get(colorIndex);
                indexCount = indexCount == null ? 0 : indexCount;
                colorIndexFreqMap.put(colorIndex, indexCount + 1);
            }
        }

        // Minimum pixel count for an index to qualify, truncated toward zero: an area of 1000 with
        // a cutoff of 0.05 needs 50 pixels, and a cutoff of 0.0 admits every index present.
        int minRelFreqIndex = (int) (area * relFrequencyCutoff);

        int[] indices = (int[]) colorIndexFreqMap.keySet();
        IntList qualifyingIndices = new IntList();

        for (int i = 0; i < indices.length; i++) {
            if ((Integer) colorIndexFreqMap.get(indices[i]) >= minRelFreqIndex) {
                qualifyingIndices.add(indices[i]);
            }
        }

        ColorSet newColorSet = new ColorSet();

        newColorSet.chartSize = this.chartSize;

        int colorIndexFreq = 0;

        for (int i = 0; i < qualifyingIndices.size(); i++) // Add qualifying colors to the new ColorSet
        {
            colorIndex = qualifyingIndices.get(i);
            colorIndexFreq = (Integer) colorIndexFreqMap.get(colorIndex);

            // The color index serves as a 1-based position in indexSortedColorSet, hence the minus
            // one; the portion is the pixel count over the clipped area, so 250 of 1000 pixels
            // gives 0.25.
            newColorSet.add(new ColorPortion(new Color(indexSortedColorSet.get(colorIndex - 1).color.getRGB()), colorIndexFreq / (float) area, colorIndex));
        }

        Collections.sort(newColorSet.colorPortions);

        return newColorSet;
    }
}
