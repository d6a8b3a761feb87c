/*
 * Builds an edge-map chain on the HSBConvert(1) output. The channel is smoothed, its Distance from
 * the unsmoothed values is taken, and the result is thresholded, closed and eroded. LogicOp(19)
 * then joins the eroded map with the thresholded one, and a Rank filter processes the joined map.
 * Unlike the hue and brightness chains, this one has no Open step.
 */
package com.esri.texture.preparation.rectify.image.op.edge;

import com.esri.texture.preparation.rectify.image.op.ComplexImageOp;
import com.esri.texture.preparation.rectify.image.op.Distance;
import com.esri.texture.preparation.rectify.image.op.Kernel;
import com.esri.texture.preparation.rectify.image.op.LogicOp;
import com.esri.texture.preparation.rectify.image.op.Rank;
import com.esri.texture.preparation.rectify.image.op.Threshold;
import com.esri.texture.preparation.rectify.image.op.color.HSBConvert;
import com.esri.texture.preparation.rectify.image.op.morph.Close;
import com.esri.texture.preparation.rectify.image.op.morph.Erode;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class SaturationEdges extends ComplexImageOp {
    
    public SaturationEdges() {
        super();
        // negative input indices count back from the newest node
        addSourceNode();
        addOpNode(new HSBConvert(1), 
                new int[]{-1});
        Kernel.Dual kernel =
                Kernel.createSymmetric(new float[]{1, 2});
        kernel.normalize();
        addOpNode(kernel, new int[]{-1});
        addOpNode(new Distance(3), new int[]{-2, -1});
        addOpNode(new Threshold(1, 0.9f), new int[]{-1});
        addOpNode(new Close(3, 1), new int[]{-1});
        addOpNode(new Erode(3, 2), new int[]{-1});
        // With no Open node, the Threshold output sits three nodes back, hence -3 rather than -4.
        addOpNode(new LogicOp(19), new int[]{-3, -1});
        // Rank runs last, on the joined map, so its output is the chain's result.
        addOpNode(new Rank(0, 5, 2), new int[]{-1});
    }
    
    public SaturationEdges(Frame inFrame) {
        this();
        setInFrame(inFrame);
    }

    public SaturationEdges(BufferedImage inImage) {
        this();
        setInImage(inImage);
    }

    public SaturationEdges(float[][][] inData) {
        this();
        setInData(inData);
    }
}
