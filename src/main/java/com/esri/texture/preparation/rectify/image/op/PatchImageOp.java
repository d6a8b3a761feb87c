/*
 * Splits an image into a grid of square patches, runs a fresh copy of a template PatchableImageOp
 * on each patch, and writes the outputs back into a full-size image at the same positions. The
 * grid comes either from setupPatches with explicit indents or, if that was not called, from
 * initPatches on every execute, centred or starting at the given indents. Each patch's op is kept
 * in patchOps, tagged with its grid position, so the lookup helpers can map an image pixel back to
 * its patch and op. patchSize and templateOp are not set in this class and must be set before
 * execute.
 */
package com.esri.texture.preparation.rectify.image.op;

import java.awt.image.BufferedImage;

public abstract class PatchImageOp extends ImageOp
   {

   // Parameters
   // ----------------------------------------------------------------------

   protected int patchSize;
   /**
    * Counts of whole patches across and down; leftover pixels at the right and bottom and in the
    * indents belong to no patch.
    */
   protected int nX;
   protected int nY;

   protected boolean centered = true; // ... or top-left
   /**
    * Pixel offset of the first patch; -1 means unset and is taken as 0 when not centred.
    */
   protected int xIndent = -1;
   protected int yIndent = -1;

   /**
    * patchSize squared, the pixel count of one patch.
    */
   protected int nPatchPixels;

   // Processing
   // ----------------------------------------------------------------------

   protected PatchableImageOp templateOp = null;

   /**
    * Indexed [xp][yp]; execute fills it with the op that processed each patch.
    */
   protected PatchableImageOp[][] patchOps;

   /**
    * True only after setupPatches, and it makes initPatches keep that layout instead of
    * recomputing it.
    */
   protected boolean patchesInited = false;

   protected boolean executed = false;

   // Parameters  
   // ----------------------------------------------------------------------

   public int getPatchSize()
      {
      return patchSize;
      }

   public int getNX()
      {
      return nX;
      }

   public int getNY()
      {
      return nY;
      }

   public void setCentered(boolean centered)
      {
      this.centered = centered;
      }

   public boolean getCentered()
      {
      return centered;
      }

   public void setIndents(int xIndent, int yIndent)
      {
      this.xIndent = xIndent;
      this.yIndent = yIndent;
      }

   public void setXIndent(int xIndent)
      {
      this.xIndent = xIndent;
      }

   public int getXIndent()
      {
      return xIndent;
      }

   public void setYIndent(int yIndent)
      {
      this.yIndent = yIndent;
      }

   public int getYIndent()
      {
      return yIndent;
      }

   public void setupPatches(int indentsX, int indentsY)
      {
      xIndent = indentsX;
      yIndent = indentsY;
      // Uses the current input size, so input must be read first; the centred flag is ignored
      // here. Example: width 100, indent 4 and patchSize 32 give nX 3.
      nX = (inWidth - indentsX) / patchSize;
      nY = (inHeight - indentsY) / patchSize;
      nPatchPixels = patchSize * patchSize;
      patchOps = new PatchableImageOp[nX][nY];
      patchesInited = true;
      }

   protected void initPatches()
      {
      if (patchesInited)
         return;

      // Default layout: as many whole patches as fit. When centered, the leftover pixels are split
      // evenly. Example: width 100 with patchSize 32 gives nX 3 and xIndent 2. When not centered,
      // the indents already set are used, with unset (negative) indents taken as zero.
      nX = inWidth / patchSize;
      nY = inHeight / patchSize;
      if (centered)
         {
         xIndent = (inWidth - nX * patchSize) / 2;
         yIndent = (inHeight - nY * patchSize) / 2;
         }
      else
         {
         if (xIndent < 0)
            xIndent = 0;
         if (yIndent < 0)
            yIndent = 0;
         nX = (inWidth - xIndent) / patchSize;
         nY = (inHeight - yIndent) / patchSize;
         }
      nPatchPixels = patchSize * patchSize;

      patchOps = new PatchableImageOp[nX][nY];
      }

   public boolean getPatchesInited()
      {
      return patchesInited;
      }

   public PatchableImageOp getTemplateOp()
      {
      return templateOp;
      }

   public PatchableImageOp[][] getOps()
      {
      return patchOps;
      }

   public PatchableImageOp getOp(int x, int y)
      {
      return patchOps[x][y];
      }

   // Operations  
   // ----------------------------------------------------------------------

   @Override
   public float[][][] execute()
      {
      // Cleared first so that a failed read leaves no earlier result behind.
      outData = null;

      if (!readInData())
         return null;
      initPatches();

      // The output takes its band count from the template op, not from the input.
      newOutData(templateOp.nOutBands, inWidth, inHeight);

      // When the output has no bands, patches are still processed but nothing is copied back.
      boolean setOut = (outBands > 0);

      for (int xp = 0; xp < nX; xp++)
         for (int yp = 0; yp < nY; yp++)
            {

            int xi = xIndent + patchSize * xp; // x origin in full image
            int yi = yIndent + patchSize * yp;

            float[][][] outPatch = null;
            // A new array for each patch, because it is handed to that patch's own op.
            float[][][] patch = new float[inBands][patchSize][patchSize];

            float[][] xi_iBand, xi_pBand, oBand;
            float[] iCol;
            float[] pCol, oCol;
            for (int b = 0; b < inBands; b++)
               {
               xi_iBand = inData[b];
               xi_pBand = patch[b];
               for (int x = 0; x < patchSize; x++)
                  {
                  iCol = xi_iBand[xi + x];
                  pCol = xi_pBand[x];
                  for (int y = 0; y < patchSize; y++)
                     pCol[y] = iCol[yi + y];
                  } // for i in X
               } // for b in inBands

            // A copy per patch keeps the ops independent and lets patchOps hold each one for later
            // lookup.
            PatchableImageOp op = templateOp.copy();
            op.xp = xp;
            op.yp = yp;

            patchOps[xp][yp] = op;

            op.setInData(patch);

            outPatch = op.execute();

            if (setOut)
               for (int b = 0; b < outBands; b++)
                  {
                  // Only the first outBands bands of the patch output are written, at the offset
                  // the patch was read from; pixels outside every patch keep whatever newOutData
                  // gave them.
                  oBand = outPatch[b];
                  xi_iBand = outData[b];
                  for (int x = 0; x < patchSize; x++)
                     {
                     oCol = oBand[x];
                     iCol = xi_iBand[xi + x];
                     for (int y = 0; y < patchSize; y++)
                        iCol[yi + y] = oCol[y];
                     } // for x in X
                  } // for b in outBands

            } // end perPatch

      executed = true;
      return outData;
      }

   public boolean isExecuted()
      {
      return executed;
      }

   // Patch- / Img-space helpers  
   // ----------------------------------------------------------------------

   public int getXP(int imgX)
      {
      // Integer division truncates toward zero, so pixels up to one patch left of xIndent also
      // give 0; getOpAt and getPatchInfoAt add an explicit test for that.
      return (imgX - xIndent) / patchSize;
      }

   public int getYP(int imgY)
      {
      return (imgY - yIndent) / patchSize;
      }

   public int getImgLeftX(int xp)
      {
      return xIndent + patchSize * xp;
      }

   public int getImgTopY(int yp)
      {
      return yIndent + patchSize * yp;
      }

   public int getImgRightX(int xp)
      {
      // Last pixel column inside the patch, inclusive: xIndent 2, patchSize 32 and xp 1 give 65.
      return xIndent + patchSize * xp + patchSize - 1;
      }

   public int getImgBottomY(int yp)
      {
      return yIndent + patchSize * yp + patchSize - 1;
      }

   // Patch Info  
   // ----------------------------------------------------------------------

   public String getPatchInfoAt(int imgX, int imgY)
      {
      int xp = (imgX - xIndent) / patchSize;
      int yp = (imgY - yIndent) / patchSize;
      // The imgX >= xIndent test is needed because truncation maps imgX 1 with xIndent 2 to patch
      // 0; points outside the grid give an empty string.
      return (imgX >= xIndent && imgY >= yIndent && xp >= 0 && xp < nX && yp >= 0 && yp < nY) ? patchOps[xp][yp].getInfo() : "";
      }

   public PatchableImageOp getOpAt(int imgX, int imgY)
      {
      int xp = (imgX - xIndent) / patchSize;
      int yp = (imgY - yIndent) / patchSize;
      // Same bounds test as getPatchInfoAt; returns null outside the grid.
      return (imgX >= xIndent && imgY >= yIndent && xp >= 0 && xp < nX && yp >= 0 && yp < nY) ? patchOps[xp][yp] : null;
      }

   public BufferedImage getComparisonInfoImage(int w, int h, int iSize, int iComp)
      {
      // Returns no image at this level.
      return null;
      }

   }
