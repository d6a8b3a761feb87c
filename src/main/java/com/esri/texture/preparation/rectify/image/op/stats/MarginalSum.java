/*
 * Declares state for a marginal sum over an image: an orientation flag chosen from two constants,
 * the image, a sum array and a chart size of 100.
 */
package com.esri.texture.preparation.rectify.image.op.stats;

import java.awt.image.BufferedImage;

public class MarginalSum {

    public static final int T_HORIZONTAL = 0;
    public static final int T_VERTICAL = 1;

    protected int type;

    protected BufferedImage image;
    protected int[] sum;

    protected int chartSize = 100;
}
