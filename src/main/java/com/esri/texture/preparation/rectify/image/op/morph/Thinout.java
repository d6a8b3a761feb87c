/*
 * Thins out a sample grid by keeping input samples only where a repeating 4x4 mask holds a 1 and
 * writing 0 elsewhere. Each execute call picks the mask from the ratio and tiles it from the
 * grid's origin. Only plane 0 is read, and the output is a single plane of the input's size.
 */
package com.esri.texture.preparation.rectify.image.op.morph;

import com.esri.texture.preparation.rectify.image.op.ImageOp;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class Thinout extends ImageOp
{
    /**
     * Share of samples to clear; it must be above 0 and at most 1 so that the mask index in
     * execute falls within 0 to 15.
     */
    float ratio;

    // 4x4 tiling masks; a 1 keeps the input sample, a 0 clears it
    byte masks[][][] = {
            { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, },
            { { 0, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, },
            { { 0, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 1 }, },
            { { 0, 0, 0, 0 }, { 0, 1, 0, 0 }, { 0, 0, 0, 0 }, { 0, 1, 0, 1 }, },
            { { 0, 1, 0, 0 }, { 0, 0, 0, 1 }, { 1, 0, 0, 0 }, { 0, 0, 1, 0 }, },
            { { 0, 0, 0, 0 }, { 0, 1, 0, 1 }, { 0, 0, 1, 0 }, { 0, 1, 0, 1 }, },
            { { 1, 0, 0, 0 }, { 0, 1, 0, 1 }, { 0, 0, 1, 0 }, { 0, 1, 0, 1 }, },
            { { 1, 0, 0, 0 }, { 0, 1, 0, 1 }, { 1, 0, 1, 0 }, { 0, 1, 0, 1 }, },
            { { 1, 0, 1, 0 }, { 0, 1, 0, 1 }, { 1, 0, 1, 0 }, { 0, 1, 0, 1 }, },
            { { 1, 0, 1, 0 }, { 0, 1, 0, 1 }, { 1, 1, 1, 0 }, { 0, 1, 0, 1 }, },
            { { 1, 0, 1, 1 }, { 0, 1, 0, 1 }, { 1, 1, 1, 0 }, { 0, 1, 0, 1 }, },
            { { 1, 0, 1, 1 }, { 0, 1, 0, 1 }, { 1, 1, 1, 1 }, { 0, 1, 0, 1 }, },
            { { 1, 1, 1, 1 }, { 0, 1, 0, 1 }, { 1, 1, 1, 1 }, { 0, 1, 0, 1 }, },
            { { 1, 1, 1, 1 }, { 0, 1, 1, 1 }, { 1, 1, 1, 1 }, { 0, 1, 0, 1 }, },
            { { 1, 1, 1, 1 }, { 0, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 0, 1 }, },
            { { 1, 1, 1, 1 }, { 0, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, } };

    public Thinout(float ratio)
    {
        this.ratio = ratio;
    }

    public Thinout(Frame inputFrame, float ratio)
    {
        this(ratio);

        setInFrame(inputFrame);
    }

    public Thinout(BufferedImage inputImage, float ratio)
    {
        this(ratio);

        setInImage(inputImage);
    }

    public Thinout(float[][][] inputData, float ratio)
    {
        this(ratio);

        this.setInData(inputData);
    }

    public float[][][] execute()
    {
        // With no readable input, the output is null and nothing else runs.
        if (!readInData())
        {
            outData = null;
            return outData;
        }

        newOutData(1, inWidth, inHeight);

        // Mask i keeps i of its 16 samples, so the index 16 * (1 - ratio) sets the kept share:
        // ratio 0.25 gives 12, which keeps 12 of 16 and clears a quarter, while ratio 1 gives mask
        // 0 and clears everything.
        byte mask[][] = masks[(int) (masks.length * (1.0f - ratio))];

        int x, xxx, x0;
        int y, yyy, y0;

        // These are the leftover columns and rows past the last whole tile; inWidth - modX is a
        // multiple of 4, so the edge loops continue the same pattern. Width 10 gives modX 2, and
        // columns 8 and 9 use mask rows 0 and 1.
        int modX = inWidth % 4;
        int modY = inHeight % 4;

        float[][] in = inData[0], out = outData[0];

        for (x0 = 0; x0 < inWidth / 4; x0++)
        {
            for (y0 = 0; y0 < inHeight / 4; y0++)
            {
                for (x = 0; x < 4; x++)
                {
                    for (y = 0; y < 4; y++)
                    {
                        float val = 0;
                        if (mask[x][y] == 1)
                            val = in[x0 * 4 + x][y0 * 4 + y];
                        out[x0 * 4 + x][y0 * 4 + y] = val;
                    }
                }
            }
        }

        // The partial tiles come next: the far y edge, then the far x edge, then the corner where
        // both are partial. Each uses only the first modX or modY mask entries.
        for (x0 = 0; x0 < inWidth / 4; x0++)
        {
            for (x = 0; x < 4; x++)
            {
                for (yyy = 0; yyy < modY; yyy++)
                {
                    float val = 0;
                    if (mask[x][yyy] == 1)
                        val = in[x0 * 4 + x][inHeight - modY + yyy];
                    out[x0 * 4 + x][inHeight - modY + yyy] = val;
                }
            }
        }

        for (y0 = 0; y0 < inHeight / 4; y0++)
        {
            for (xxx = 0; xxx < modX; xxx++)
            {
                for (y = 0; y < 4; y++)
                {
                    float val = 0;
                    if (mask[xxx][y] == 1)
                        val = in[inWidth - modX + xxx][y0 * 4 + y];
                    out[inWidth - modX + xxx][y0 * 4 + y] = val;
                }
            }
        }

        for (xxx = 0; xxx < modX; xxx++)
        {
            for (yyy = 0; yyy < modY; yyy++)
            {
                float val = 0;
                if (mask[xxx][yyy] == 1)
                    val = in[inWidth - modX + xxx][inHeight - modY + yyy];
                out[inWidth - modX + xxx][inHeight - modY + yyy] = val;
            }
        }

        return outData;
    }

}
