/*
 * Runs the hue, saturation and brightness edge chains on the same source and merges their maps
 * with two LogicOp(10) nodes. It then closes, opens and erodes the merged map and joins it with
 * its uncleaned version by LogicOp(19).
 */
package com.esri.texture.preparation.rectify.image.op.edge;

import com.esri.texture.preparation.rectify.image.op.ComplexImageOp;
import com.esri.texture.preparation.rectify.image.op.LogicOp;
import com.esri.texture.preparation.rectify.image.op.morph.Close;
import com.esri.texture.preparation.rectify.image.op.morph.Erode;
import com.esri.texture.preparation.rectify.image.op.morph.Open;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class HSBEdges extends ComplexImageOp {

    public HSBEdges() {
        super();
        // negative input indices count back from the newest node
        addSourceNode();
        addOpNode(new HueEdges(), new int[]{-1});
        // The -2 here and the -3 below skip back over the nodes just added, so all three edge ops
        // read the source node.
        addOpNode(new SaturationEdges(), new int[]{-2});
        addOpNode(new BrightnessEdges(), new int[]{-3});
        // Merges the saturation (-2) and hue (-3) outputs; the next node adds brightness (-2
        // there).
        addOpNode(new LogicOp(10), new int[]{-2, -3});
        addOpNode(new LogicOp(10), new int[]{-1, -2});
        addOpNode(new Close(5, 1), new int[]{-1});
        addOpNode(new Open(3, 2), new int[]{-1});
        addOpNode(new Erode(3, 2), new int[]{-1});
        // -4 is the second merge and -1 the Erode output.
        addOpNode(new LogicOp(19), new int[]{-4, -1});
    }

    public HSBEdges(Frame inFrame) {
        this();
        setInFrame(inFrame);
    }

    public HSBEdges(BufferedImage inImage) {
        this();
        setInImage(inImage);
    }
    
    public HSBEdges(float[][][] inData) {
        this();
        setInData(inData);
    }
}
