/*
 * Wraps a two-dimensional float mask, indexed [x][y], as a single-channel image op and reports its
 * pixel count, row and column sums, the bounding box of its nonzero area, and clipped sub-masks.
 * The public constructors set the data, run execute, which passes the input through unchanged, and
 * then cache channel 0 as inMask for sub-mask extraction. checkRegion clips rectangles in place
 * and gates every sub-mask request.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

import com.esri.texture.preparation.rectify.image.op.ImageOp;

import java.awt.Rectangle;

public class MaskOp extends ImageOp {

    private float[][] inMask;

    public MaskOp(float[][][] inData) {
        this();
        setInData(inData);
        init();
    }

    /**
     * Sets no data and skips init, so inMask stays null.
     */
    protected MaskOp() {
    }

    public MaskOp(float[][] inMask) {
        this();
        setInData(new float[][][]{inMask});
        init();
    }

    /**
     * Requires setInData to have been called first, as the public constructors do.
     */
    private void init() {
        execute();
        inMask = inData[0];
    }

    @Override
    public float[][][] execute()
    {
        if (!readInData()) {
            return null;
        }

        setOutData(inData);

        return outData;
    }

    /**
     * Adds the values and truncates to int, so a mask holding values other than 0 and 1 gives a
     * weighted total rounded down.
     */
    public int count() {
        float[][] mask = inData[0];
        float size = 0;

        for (int x = 0; x < inWidth; x++) {
            float[] mask_x = mask[x];

            for (int y = 0; y < inHeight; y++) {
                size += mask_x[y]; //0 or 1
            }
        }

        return (int) size;
    }

    /**
     * Returns one total per row, of length inHeight; sumVertically returns one total per column.
     */
    public float[] sumHorizontally() {
        float[][] mask = inData[0];

        float[] sums = new float[inHeight];

        for (int y = 0; y < inHeight; y++) {
            for (int x = 0; x < inWidth; x++) {
                sums[y] += mask[x][y];
            }
        }

        return sums;
    }

    public float[] sumVertically() {
        float[][] mask = inData[0];

        float[] sums = new float[inWidth];

        for (int x = 0; x < inWidth; x++) {
            float[] mask_x = mask[x];

            for (int y = 0; y < inHeight; y++) {
                sums[x] += mask_x[y];
            }
        }

        return sums;
    }

    /**
     * Scans column sums from both ends for left and right, and row sums for top and bottom.
     * Example: nonzero columns 2 to 4 give left 2, right 4 and width 3. With an all-zero mask
     * right stays -1 and left stays inWidth, so the width is not positive and null is returned.
     */
    public Rectangle boundingBox() {
        float[] sumsY = sumHorizontally();
        float[] sumsX = sumVertically();

        int top = inHeight;
        int bottom = -1;
        int left = inWidth;
        int right = -1;

        for (int l_ = 0; l_ < inWidth; l_++) {
            if (sumsX[l_] > 0) {
                left = l_;
                break;
            }
        }

        for (int r_ = inWidth - 1; r_ >= 0; r_--) {
            if (sumsX[r_] > 0) {
                right = r_;
                break;
            }
        }

        for (int t_ = 0; t_ < inHeight; t_++) {
            if (sumsY[t_] > 0) {
                top = t_;
                break;
            }
        }

        for (int b_ = inHeight - 1; b_ >= 0; b_--) {
            if (sumsY[b_] > 0) {
                bottom = b_;
                break;
            }
        }

        int w = right - left + 1;
        int h = bottom - top + 1;

        return w > 0 ? new Rectangle(left, top, w, h) : null;
    }

    public MaskOp getSubMaskOp(int x, int y, int w, int h) {
        return getSubMaskOp(new Rectangle(x, y, w, h));
    }

    /** Returns null when the rectangle lies wholly outside the mask. */
    public MaskOp getSubMaskOp(Rectangle r) {
        float[][] subMask = getSubMask(r);
        return subMask == null ? null : new MaskOp(subMask);
    }

    public float[][] getSubMask(int x, int y, int w, int h)
    {
        return getSubMask(new Rectangle(x, y, w, h));
    }

    /**
     * checkRegion clips r in place, so the caller's rectangle holds the clipped bounds afterwards
     * and the copy reads only inside inMask. Example: (-2, 0, 5, 3) on a 10x10 mask becomes (0, 0,
     * 3, 3).
     */
    public float[][] getSubMask(Rectangle r)
    {
        if (checkRegion(r) == null) {
            return null;
        }

        int x = r.x;
        int y = r.y;

        int w = r.width;
        int h = r.height;

        float[][] mask = new float[w][h];

        float[] mask_x;

        float[] fromMask_x;

        for (int x_x, y_y, x_ = 0; x_ < w; x_++) {
            mask_x = mask[x_]; //to

            x_x = x_ + x;

            fromMask_x = inMask[x_x]; //from

            for (int y_ = 0; y_ < h; y_++) {
                y_y = y_ + y;

                mask_x[y_] = fromMask_x[y_y];
            }
        }

        return mask;
    }

    /**
     * Returns the same Rectangle after clipping, or null without modifying it when the region lies
     * wholly outside; a region ending exactly at the left edge, with x + width = 0, counts as
     * outside.
     */
    public Rectangle checkRegion(Rectangle r) {
        int x = r.x;
        int y = r.y;

        int w = r.width;
        int h = r.height;

        if ((x > (inWidth - 1)) || ((x + w) < 1) || (y > (inHeight - 1)) || (y + h < 1)) {
            return null;
        }

        // Clip the region to the mask bounds
        if (x < 0) {
            w += x;
            x = 0;
        }

        if ((x + w) > inWidth) {
            w = inWidth - x;
        }

        if (y < 0) {
            h += y;
            y = 0;
        }

        if ((y + h) > inHeight) {
            h = inHeight - y;
        }

        r.x = x;
        r.y = y;

        r.width = w;
        r.height = h;

        return r;
    }
}
