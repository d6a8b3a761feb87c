package com.esri.texture.preparation.rectify.image.op.morph;

import com.esri.texture.preparation.rectify.image.op.FocusOp;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

/**
 * Morphological dilation: an output sample is 1 if any input sample covered by the focus is positive, otherwise 0.
 */
public class Dilate extends FocusOp
{

    /**
     * Constructor<br>
     * Creates a <code>Dilate</code> Object and Assigns its <code>Focus</code>.
     * 
     * @param focusX
     *            the focus's x size
     * @param focusY
     *            the focus's y size
     */
    public Dilate(int focusX, int focusY)
    {
        setupFocus(focusX, focusY);

    }

    /**
     * Constructor<br>
     * Creates a <code>Dilate</code> Object and Assigns its <code>Focus</code>.
     * 
     * @param inputFrame
     *            a <code>Frame</code> to be read as input
     * @param focusX
     *            the focus's x size
     * @param focusY
     *            the focus's y size
     */
    public Dilate(Frame inputFrame, int focusX, int focusY)
    {
        this(focusX, focusY);
        setInFrame(inputFrame);
    }

    /**
     * Constructor<br>
     * Creates a <code>Dilate</code> Object and Assigns its <code>Focus</code>.
     * 
     * @param inputImage
     *            a <code>BufferedImage</code> to be read as input
     * @param focusX
     *            the focus's x size
     * @param focusY
     *            the focus's y size
     */
    public Dilate(BufferedImage inputImage, int focusX, int focusY)
    {
        this(focusX, focusY);
        setInImage(inputImage);
    }

    /**
     * Constructor<br>
     * Creates a <code>Dilate</code> Object and Assigns its <code>Focus</code>.
     * 
     * @param inputData
     *            a <code>float[][][]</code> to be read as input
     * @param focusX
     *            the focus's x size
     * @param focusY
     *            the focus's y size
     */
    public Dilate(float[][][] inputData, int focusX, int focusY)
    {
        this(focusX, focusY);
        this.setInData(inputData);
    }

    /**
     * Assumes the whole focus lies inside the image, so there are no bounds checks; data is
     * indexed [plane][x][y]. Returns 1 at the first covered positive sample, so zero and negative
     * samples both count as background.
     */
    protected float execInnerSample(int x, int y, int plane)
    {
        int x0 = x - origX, yy, y0 = y - origY;
        float[][] uu = inData[plane];
        float[] u;

        for (int i = 0; i < sizeX; i++)
        {
            boolean[] f = focus[i];
            for (u = uu[x0 + i], yy = y0 + 0; yy < y0 + sizeY; yy++)
            {
                if (f[yy - y0] && u[yy] > 0.0f)
                    return 1.0f;
            }
        }

        return 0.0f;
    }

    /**
     * Clips the focus to the image, so samples outside are ignored, the same as background. For
     * example x0 = -2 with sizeX 5 gives xx0 = 2, skipping focus columns 0 and 1. Returns 0 if no
     * covered sample inside the image is positive.
     */
    protected float execBorderSample(int x, int y, int plane)
    {
        int x0 = x - origX, xx0 = 0, xxEnd = sizeX;
        int yy, y0 = y - origY, yy0 = 0, yyEnd = sizeY;

        if (x0 < 0)
            xx0 = -x0;

        if (x0 + sizeX > inWidth)
            xxEnd = inWidth - x0;

        if (y0 < 0)
            yy0 = -y0;

        if (y0 + sizeY > inHeight)
            yyEnd = inHeight - y0;

        boolean[][] f = focus;
        float[] u;
        float[][] uu = inData[plane];

        for (int i = xx0; i < xxEnd; i++)
        {
            boolean[] ff = f[i];
            for (u = uu[x0 + i], yy = yy0; yy < yyEnd; yy++)
            {
                if (ff[yy] && u[y0 + yy] > 0.0f)
                    return 1.0f;
            }
        }

        return 0.0f;
    }

}
