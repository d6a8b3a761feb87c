package com.esri.texture.preparation.rectify.image.op.morph;

import com.esri.texture.preparation.rectify.image.op.FocusOp;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

/**
 * Morphological erosion: an output sample is 0 if any input sample covered by the focus is zero, otherwise 1.
 */
public class Erode extends FocusOp
{

    /**
     * Constructor<br>
     * Creates an <code>Erode</code> Object and Assigns its <code>Focus</code>.
     * 
     * @param focusX
     *            the focus's x size
     * @param focusY
     *            the focus's y size
     */
    public Erode(int focusX, int focusY)
    {
        setupFocus(focusX, focusY);

    }

    /**
     * Constructor<br>
     * Creates an <code>Erode</code> Object and Assigns its <code>Focus</code>.
     * 
     * @param inputFrame
     *            a <code>Frame</code> to be read as input
     * @param focusX
     *            the focus's x size
     * @param focusY
     *            the focus's y size
     */
    public Erode(Frame inputFrame, int focusX, int focusY)
    {
        this(focusX, focusY);
        setInFrame(inputFrame);
    }

    /**
     * Constructor<br>
     * Creates an <code>Erode</code> Object and Assigns its <code>Focus</code>.
     * 
     * @param inputImage
     *            a <code>BufferedImage</code> to be read as input
     * @param focusX
     *            the focus's x size
     * @param focusY
     *            the focus's y size
     */
    public Erode(BufferedImage inputImage, int focusX, int focusY)
    {
        this(focusX, focusY);
        setInImage(inputImage);
    }

    /**
     * Constructor<br>
     * Creates an <code>Erode</code> Object and Assigns its <code>Focus</code>.
     * 
     * @param inputData
     *            a <code>float[][][]</code> to be read as input
     * @param focusX
     *            the focus's x size
     * @param focusY
     *            the focus's y size
     */
    public Erode(float[][][] inputData, int focusX, int focusY)
    {
        this(focusX, focusY);
        this.setInData(inputData);
    }

    /**
     * Assumes the whole focus lies inside the image, so there are no bounds checks. Only an exact
     * 0.0 erodes; negative samples count as foreground, unlike the > 0 test in Dilate.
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
                if (f[yy - y0] && u[yy] == 0.0f)
                    return 0.0f;
            }
        }

        return 1.0f;
    }

    /**
     * Clips the focus to the image, so samples outside are ignored and the border never erodes
     * edge samples by itself. For example y0 + sizeY = inHeight + 1 gives yyEnd = sizeY - 1,
     * dropping the last focus row.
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
                if (ff[yy] && u[y0 + yy] == 0.0f)
                    return 0.0f;
            }
        }

        return 1.0f;
    }

}
