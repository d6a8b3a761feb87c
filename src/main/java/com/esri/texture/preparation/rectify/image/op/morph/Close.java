/*
 * Closes a sample grid by running the inherited dilation, then an owned erosion on its output; the
 * erosion's result is stored and returned as this operator's output.
 */
package com.esri.texture.preparation.rectify.image.op.morph;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

/**
 * Morphological closing: an erosion applied to the result of a dilation, both using the same focus.
 */
public class Close extends Dilate
{
    protected Erode erode;

    /**
     * Both values become the focus size of the dilation and of the erosion.
     */
    public Close(int width, int height)
    {
        super(width, height);

        erode = new Erode(width, height);
    }

    public Close(Frame inf, int width, int height)
    {
        this(width, height);
        setInFrame(inf);
    }

    public Close(BufferedImage inf, int width, int height)
    {
        this(width, height);
        setInImage(inf);
    }

    public Close(float[][][] inf, int width, int height)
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
        erode.setFocus(focusChar);
    }

    public float[][][] execute()
    {
        // The dilation runs first on this object's input, and its output becomes the erosion's
        // input.
        erode.setInData(super.execute());
        return outData = erode.execute();
    }
}
