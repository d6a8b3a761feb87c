/*
 * Builds a fixed chain of image ops on the source: it takes the HSBConvert(2) output, smooths it
 * with a kernel built from the weights {1, 2}, compares it with its unsmoothed copy, then
 * thresholds, closes, opens and erodes the result. A final LogicOp(19) joins the eroded map with
 * the thresholded one. The nodes are wired at construction, and the input-taking constructors only
 * attach data to the finished chain.
 */
package com.esri.texture.preparation.rectify.image.op.edge;

import com.esri.texture.preparation.rectify.image.op.ComplexImageOp;
import com.esri.texture.preparation.rectify.image.op.Distance;
import com.esri.texture.preparation.rectify.image.op.Kernel;
import com.esri.texture.preparation.rectify.image.op.LogicOp;
import com.esri.texture.preparation.rectify.image.op.Threshold;
import com.esri.texture.preparation.rectify.image.op.color.HSBConvert;
import com.esri.texture.preparation.rectify.image.op.morph.Close;
import com.esri.texture.preparation.rectify.image.op.morph.Erode;
import com.esri.texture.preparation.rectify.image.op.morph.Open;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class BrightnessEdges extends ComplexImageOp {

    public BrightnessEdges() {
        super();
        // negative input indices count back from the newest node
        addSourceNode();
        addOpNode(new HSBConvert(2), 
                new int[]{-1});
        Kernel.Dual kernel =
                Kernel.createSymmetric(new float[]{1, 2});
        kernel.normalize();
        addOpNode(kernel, new int[]{-1});
        // -2 is the HSBConvert output and -1 the smoothed copy, so Distance compares the channel
        // with its smoothed self.
        addOpNode(new Distance(3), new int[]{-2, -1});
        addOpNode(new Threshold(1, 0.9f), new int[]{-1});
        addOpNode(new Close(3, 1), new int[]{-1});
        addOpNode(new Open(3, 2), new int[]{-1});
        addOpNode(new Erode(3, 2), new int[]{-1});
        // -1 is the Erode output and -4 reaches back to the Threshold output, so the cleaned map
        // is joined with the raw thresholded one.
        addOpNode(new LogicOp(19), new int[]{-4, -1});
    }

    public BrightnessEdges(Frame inFrame) {
        this();
        setInFrame(inFrame);
    }

    public BrightnessEdges(BufferedImage inImage) {
        this();
        setInImage(inImage);
    }

    public BrightnessEdges(float[][][] inData) {
        this();
        setInData(inData);
    }
}
