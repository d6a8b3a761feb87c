/*
 * Renders the colour-composition patch segmentation of histo as a debug image. Each grid patch
 * gets a band of rings in its cluster's colour and a label with its cluster index, and the
 * finished image is added as a step image. facadeBounds is set to an empty rectangle, so this op
 * yields no facade area.
 */
package com.esri.texture.preparation.rectify.image.op.facade;

import com.esri.texture.preparation.rectify.image.op.color.ColorSet;
import com.esri.texture.preparation.rectify.image.op.stats.color.ColorCompositionPatchSegmentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class FindFacadeByColorCompSegmentation extends FindFacadeOp {
    
    public FindFacadeByColorCompSegmentation(Frame inFrame) {
        this();
        setInFrame(inFrame);
    }

    public FindFacadeByColorCompSegmentation(BufferedImage inImage) {
        this();
        setInImage(inImage);
    }
    
    public FindFacadeByColorCompSegmentation(float[][][] inData) {
        this();
        setInData(inData);
    }
    
    public FindFacadeByColorCompSegmentation() {
        super();
    }
    
    @Override
    protected void proc() {      
        ColorCompositionPatchSegmentation segmentationOp = new ColorCompositionPatchSegmentation(histo);
        segmentationOp.execute();
        debugOut = true;
        BufferedImage img = histo.comixOut();
        int pSize = segmentationOp.patchSize;
        Graphics2D g = img.createGraphics();
        ColorSet colorSet = histo.getColorSet();
        for (int i = 0; i < segmentationOp.nX; i++) {
            for (int j = 0; j < segmentationOp.nY; j++) {
                // The patch colour is the real colour of the first colour entry in the first
                // element of its cluster.
                int clIndex = segmentationOp.clusterIndexMap[i][j];
                Color color = colorSet.getRealColor(segmentationOp.clusters.get(clIndex).get(0).cs.get(0).index).color;
                // Patches sit on a grid offset by xIndent and yIndent; for example, pSize 64,
                // xIndent 10 and i 2 give xin 138.
                int xin = segmentationOp.xIndent + i * pSize;
                int yin = segmentationOp.yIndent + j * pSize;
                g.setColor(Color.WHITE);
                // drawRect spans width + 1 pixels, so the outer white frame touches the next
                // patch's frame; each inner ring shrinks by 2, giving white, black, four colour
                // rings, black and white from the outside in.
                g.drawRect(xin, yin, pSize, pSize);
                g.drawRect(xin + 7, yin + 7, pSize - 14, pSize - 14);
                g.setColor(Color.BLACK);
                g.drawRect(xin + 1, yin + 1, pSize - 2, pSize - 2);
                g.drawRect(xin + 6, yin + 6, pSize - 12, pSize - 12);
                g.setColor(color);
                g.drawRect(xin + 2, yin + 2, pSize - 4, pSize - 4);
                g.drawRect(xin + 3, yin + 3, pSize - 6, pSize - 6);
                g.drawRect(xin + 4, yin + 4, pSize - 8, pSize - 8);
                g.drawRect(xin + 5, yin + 5, pSize - 10, pSize - 10);
                g.setColor(Color.BLACK);
                // A black 20 by 12 box holds the yellow cluster index drawn over it.
                g.fillRect(xin + 8, yin + 8, 20, 12);
                g.setColor(Color.YELLOW);
                g.drawString(String.valueOf(clIndex), xin + 10, yin + 17);
            }
        }
        g.dispose();
        addStepImage(img);
        facadeBounds = new Rectangle(0, 0, 0, 0);
    }
    
}
