/*
 * Builds an edge-map chain on the HSBConvert(0) output. The channel is smoothed and its Distance
 * from the unsmoothed values is taken, then the result is thresholded, closed, opened and eroded.
 * A final LogicOp(19) joins the eroded and thresholded maps.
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

public class HueEdges extends ComplexImageOp {  

    public HueEdges() {
        super();
        // negative input indices count back from the newest node
        addSourceNode();
        addOpNode(new HSBConvert(0), 
                new int[]{-1});
        Kernel.Dual kernel =
                Kernel.createSymmetric(new float[]{1, 2});
        // The Kernel and the Distance both get interval type 1, so the smoothing and the
        // comparison run under the same setting; keep the two in step when changing it.
        kernel.setIntervalType(1);
        kernel.normalize();
        addOpNode(kernel, new int[]{-1});
        Distance distance = new Distance(3);
        distance.setIntervalType(1);
        // -2 is the converted channel and -1 its smoothed copy.
        addOpNode(distance, new int[]{-2, -1});
        addOpNode(new Threshold(1, 0.9f), new int[]{-1});
        addOpNode(new Close(3, 1), new int[]{-1});
        addOpNode(new Open(3, 2), new int[]{-1});
        addOpNode(new Erode(3, 2), new int[]{-1});
        // -4 reaches back to the Threshold node and -1 is the Erode output.
        addOpNode(new LogicOp(19), new int[]{-4, -1});
    }

    public HueEdges(Frame inFrame) {
        this();
        setInFrame(inFrame);
    }

    public HueEdges(BufferedImage inImage) {
        this();
        setInImage(inImage);
    }

    public HueEdges(float[][][] inData) {
        this();
        setInData(inData);
    }
}
