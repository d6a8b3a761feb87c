/*
 * Opens a sample grid by running the inherited erosion, then an owned dilation on its output; the
 * dilation's result is stored and returned as this operator's output.
 */
package com.esri.texture.preparation.rectify.image.op.morph;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

/**
 * Morphological opening: a dilation applied to the result of an erosion, both using the same focus.
 */
public class Open extends Erode
{
    protected Dilate dilate;

    /**
     * Both values become the focus size of the erosion and of the dilation.
     */
    public Open(int width, int height)
    {
        super(width, height);

        dilate = new Dilate(width, height);
    }

    public Open(Frame inf, int width, int height)
    {
        this(width, height);
        setInFrame(inf);
    }

    public Open(BufferedImage inf, int width, int height)
    {
        this(width, height);
        setInImage(inf);
    }

    public Open(float[][][] inf, int width, int height)
    {
        this(width, height);
        setInData(inf);
    }

    /**
     * Keeps both operators on the same focus.
     */
    public void setFocus(char focusChar)
    {
        super.setFocus(focusChar);
        dilate.setFocus(focusChar);
    }

    /**
     * The erosion runs first on this object's input, and its output becomes the dilation's input.
     */
    public float[][][] execute()
    {
        dilate.setInData(super.execute());
        return outData = dilate.execute();
    }

}
