/*
 * Applies a 2-D filter kernel to each band of float image data indexed [band][x][y], summing the
 * neighbours around an origin at the kernel's centre weighted by values[fx][fy], and replicating
 * edge pixels where the window leaves the image. The output grid is split into nine regions so
 * that only the border regions pay for index clamping. Static factories build Laplacian, Gaussian
 * and separable kernels, and the nested Dual runs a horizontal 1-D kernel and then a vertical one
 * on its result. Input must be set through an inherited setter before execute, and a kernel made
 * with the no-arg constructor has no values until setValues is called.
 */
package com.esri.texture.preparation.rectify.image.op;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.corebounce.util.NumberUtilities;
import org.corebounce.video.Frame;

public class Kernel extends ImageOp
   {

   /**
    * Indexed values[x][y]: the outer array runs along columns and each inner array along rows,
    * matching the image layout.
    */
   protected float[][] values;   // kernel
   /**
    * Set by init to size/2, so a 3-wide kernel has origin 1 and a 4-wide one origin 2; the -1
    * defaults stand until values are set.
    */
   protected int origX = -1;   // origin columns
   protected int origY = -1;   // origin rows
   protected int sizeX = -1;   // total extent columns
   protected int sizeY = -1;   // total extent rows

   /**
    * Allowed distance of the sum, or of the sum of squares, from 1 for checkNormalized to report
    * true.
    */
   float normalizedTolerance = 0.001f;
   /**
    * Set by checkNormalized and normalize; execute marks its output normalized only when this flag
    * and the input's flag are both true.
    */
   boolean normalized = false;

   // Creation helpers
   // ----------------------------------------------------------------------

   public static Dual createSymmetric(float[] halfValues)
      {
      // Mirrors the halves around the last entry, which becomes the centre: {a, b, c} gives {a, b,
      // c, b, a}; an empty array gives a negative length and fails.
      float[] values = new float[halfValues.length * 2 - 1];
      for (int i = 0; i < halfValues.length - 1; i++)
         {
         values[i] = halfValues[i];
         values[values.length - 1 - i] = halfValues[i];
         }
      values[halfValues.length - 1] = halfValues[halfValues.length - 1];

      // The same mirrored weights are used for both directions.
      return createHermitian(values);
      }

   public static Dual createHermitian(float[] halfValues)
      {
      // Passing one array twice works because Dual copies each side into its own kernel array.
      return new Dual(halfValues, halfValues);
      }

   public static Kernel createLaplacian(int size)
      {
      // Only size 3 is built, and any other size returns null; these weights sum to 0 with a sum
      // of squares of 72, so checkNormalized reports false.
      switch (size)
         {
         case 3:
            {
            return new Kernel(new float[][]
            {
                  { -1, -1, -1 },
                  { -1, 8, -1 },
                  { -1, -1, -1 } });
            }
         }
      return null;
      }

   public static Kernel createGaussian(int size)
      {

      // Even sizes are raised to the next odd so the kernel has a true centre: size 4 becomes 5,
      // with rad 2.
      if ((size / 2) * 2 == size)
         size++;
      int rad = size / 2;
      float[][] values = new float[size][size];

      // The spread grows with the radius: for rad 2, k is 0.93 and kSq about 0.865, so a neighbour
      // at distance 1 gets exp(-1/0.865), about 0.31, before normalization.
      double val, k = 0.465 * rad;
      double kSq = k * k;

      for (int j = -rad; j <= rad; j++)
         for (int i = -rad; i <= rad; i++)
            {
            val = (i == 0 && j == 0) ? 1 : Math.exp(-((i * i + j * j) / kSq));
            values[i + rad][j + rad] = (float)val;
            }

      Kernel k2 = new Kernel(values);
      // All weights are positive, so normalize divides by their sum and the weights then add up to
      // 1.
      k2.normalize();
      return k2;
      }

   // Construction
   // ----------------------------------------------------------------------

   public Kernel()
      {
      }

   public Kernel(float[][] kValues)
      {
      setValues(kValues);
      }

   public Kernel(Frame inFrame, float[][] kValues)
      {
      this(kValues);
      setInFrame(inFrame);
      }

   public Kernel(BufferedImage inImage, float[][] kValues)
      {
      this(kValues);
      setInImage(inImage);
      }

   public Kernel(float[][][] inData, float[][] kValues)
      {
      this(kValues);
      setInData(inData);
      }

   // Values, normalization
   // ----------------------------------------------------------------------

   public void setValues(float[][] values)
      {
      // The array is kept by reference, so later changes by the caller or by normalize show on
      // both sides.
      this.values = values;
      init();
      checkNormalized();
      }

   public float[][] getValues()
      {
      return values;
      }

   private void init()
      {
      // An empty kernel is stored as null, which convolve answers by clearing output; sizes and
      // origin keep their old values in that case.
      if (values == null || values.length == 0 || values[0].length == 0)
         {
         values = null;
         return;
         }
      sizeX = values.length;
      sizeY = values[0].length;

      origX = sizeX / 2;
      origY = sizeY / 2;
      }

   public boolean checkNormalized()
      {
      if (values == null)
         {
         normalized = false;
         return false;
         }
      // Kernels with negative weights can sum to about zero, so the sum of squares is tested
      // instead of the plain sum.
      if (hasNegatives()) // Symmetric: sum of squares should be 1.0
         return normalized = (Math.abs(sumSquares() - 1.0f) <= normalizedTolerance);

      else
         // All positive, sum should be 1.0
         return normalized = (Math.abs(sumValues() - 1.0f) <= normalizedTolerance);
      }

   public void normalize()
      {
      if (values == null)
         {
         normalized = false;
         return;
         }
      // Scaling by 1/sqrt(sum of squares) makes the new sum of squares 1: for weights {3, -4} the
      // factor is 0.2, giving {0.6, -0.8}.
      if (hasNegatives()) // Symmetric
         multValues((float)(1 / Math.sqrt(sumSquares())));

      else
         // All positive
         multValues(1 / sumValues());

      normalized = true;
      }

   protected boolean hasNegatives()
      {
      for (int y = 0; y < sizeY; y++)
         for (int x = 0; x < sizeX; x++)
            if (values[x][y] < 0)
               return true;
      return false;
      }

   protected float sumValues()
      {
      float sum = 0;
      for (int y = 0; y < sizeY; y++)
         for (int x = 0; x < sizeX; x++)
            sum += values[x][y];
      return sum;
      }

   protected float sumSquares()
      {
      float sum = 0;
      for (int y = 0; y < sizeY; y++)
         for (int x = 0; x < sizeX; x++)
            sum += values[x][y] * values[x][y];
      return sum;
      }

   protected void multValues(float mult)
      {
      if (values == null)
         return;
      for (int y = 0; y < sizeY; y++)
         for (int x = 0; x < sizeX; x++)
            values[x][y] *= mult;
      }

   // Convolve
   // ----------------------------------------------------------------------

   @Override
   public float[][][] execute()
      {
      // Returns null when the inherited readInData reports no usable input.
      if (!readInData())
         return null;

      convolve();
      // Output counts as normalized only when both the input and the kernel are; a null output
      // never does.
      outDataNormalized = outData != null && inDataNormalized && normalized;
      return outData;
      }

   protected float[][][] convolve()
      {
      // Without a kernel any earlier output is cleared and null is returned.
      if (values == null)
         {
         clearOutData();
         return null;
         }

      newOutData(inBands, inWidth, inHeight);

      // X-pads constant: 0:origX, origX:xEnd, xEnd:inWidth
      // Y-pads constant: 0:origY, origY:yEnd, yEnd:inHeight;

      int xEnd = inWidth - sizeX + origX + 1;
      // xEnd and yEnd are the first column and row whose window would pass the far edge. Example:
      // width 10, sizeX 3 and origX 1 give xEnd 9, so middle columns 1..8 read up to column 8 + 2
      // - 1 = 9 and need no clamping.
      int yEnd = inHeight - sizeY + origY + 1;

      // Convolve per band
      for (int b = 0; b < inBands; b++)
         {
         // Each band is filled column by column; corner blocks clamp both axes, edge strips clamp
         // one axis, and the inner block clamps none.
         float[][] bOut = getOutData()[b];

         // Process left edge
         for (int x = 0; x < origX; x++)
            {
            float[] col = bOut[x];
            for (int y = 0; y < origY; y++)
               col[y] = convolveCornerSample(x, y, b);
            for (int y = origY; y < yEnd; y++)
               col[y] = convolveLeftSample(x, y, b);
            for (int y = yEnd; y < inHeight; y++)
               col[y] = convolveCornerSample(x, y, b);
            }

         // Process middle
         for (int x = origX; x < xEnd; x++)
            {
            float[] col = bOut[x];
            for (int y = 0; y < origY; y++)
               col[y] = convolveTopSample(x, y, b);
            for (int y = origY; y < yEnd; y++)
               col[y] = convolveInnerSample(x, y, b);
            for (int y = yEnd; y < inHeight; y++)
               col[y] = convolveBottomSample(x, y, b);
            }

         // Process right edge
         for (int x = xEnd; x < inWidth; x++)
            {
            float[] col = bOut[x];
            for (int y = 0; y < origY; y++)
               col[y] = convolveCornerSample(x, y, b);
            for (int y = origY; y < yEnd; y++)
               col[y] = convolveRightSample(x, y, b);
            for (int y = yEnd; y < inHeight; y++)
               col[y] = convolveCornerSample(x, y, b);
            }
         }
      return outData;
      }

   // For unexpected border pattern

   protected float convolveBorderSample(int x, int y, int band)
      {
      // Clamps every source index into the image on both axes, so out-of-range neighbours take the
      // nearest edge pixel's value; the result equals convolveCornerSample.
      float sum = 0;
      float[][] bIn = inData[band];
      for (int fx = 0; fx < sizeX; fx++)
         {
         int dx = x + fx - origX;
         if (dx < 0)
            dx = 0;
         else if (dx >= inWidth)
            dx = inWidth - 1;

         float[] ic = bIn[dx];
         for (int fy = 0; fy < sizeY; fy++)
            {
            int dy = y + fy - origY;
            if (dy < 0)
               dy = 0;
            else if (dy >= inHeight)
               dy = inHeight - 1;

            sum += ic[dy] * values[fx][fy];
            }
         }
      return sum;
      }

   // Simple border pattern

   protected float convolveCornerSample(int x, int y, int band)
      {
      // Used for the four corner blocks, where the window may cross two edges. Example: at (0, 0)
      // with a 3x3 kernel, neighbour column -1 and row -1 both read index 0.
      float sum = 0;
      float[][] bIn = inData[band];
      for (int fx = 0; fx < sizeX; fx++)
         {
         int dx = x + fx - origX;
         if (dx < 0)
            dx = 0;
         else if (dx >= inWidth)
            dx = inWidth - 1;

         float[] ic = bIn[dx];
         for (int fy = 0; fy < sizeY; fy++)
            {
            int dy = y + fy - origY;
            if (dy < 0)
               dy = 0;
            else if (dy >= inHeight)
               dy = inHeight - 1;

            sum += ic[dy] * values[fx][fy];
            }
         }
      return sum;
      }

   protected float convolveLeftSample(int x, int y, int band)
      {
      float sum = 0;
      float[][] bIn = inData[band];
      for (int fx = 0; fx < sizeX; fx++)
         {
         // Only the left edge can be crossed here, so only negative columns are clamped; rows lie
         // inside the image.
         int dx = x + fx - origX;
         if (dx < 0)
            dx = 0;
         float[] ic = bIn[dx];
         for (int fy = 0; fy < sizeY; fy++)
            sum += ic[y + fy - origY] * values[fx][fy];
         }
      return sum;
      }

   protected float convolveTopSample(int x, int y, int band)
      {
      float sum = 0;
      float[][] bIn = inData[band];
      for (int fx = 0; fx < sizeX; fx++)
         {
         // Columns are in range in the middle block; only rows above the top are clamped to row 0.
         float[] ic = bIn[x + fx - origX];
         for (int fy = 0, iy = sizeY; fy < iy; fy++)
            {
            int dy = y + fy - origY;
            if (dy < 0)
               dy = 0;
            sum += ic[dy] * values[fx][fy];
            }
         }
      return sum;
      }

   protected float convolveInnerSample(int x, int y, int band)
      {
      float sum = 0;
      float[][] bIn = inData[band];
      for (int fx = 0; fx < sizeX; fx++)
         {
         // No clamping: convolve calls this only where the whole window lies inside the image.
         float[] ic = bIn[x + fx - origX];
         for (int fy = 0; fy < sizeY; fy++)
            sum += ic[y + fy - origY] * values[fx][fy];
         }
      return sum;
      }

   protected float convolveBottomSample(int x, int y, int band)
      {
      float sum = 0;
      float[][] bIn = inData[band];
      for (int fx = 0; fx < sizeX; fx++)
         {
         float[] ic = bIn[x + fx - origX];
         for (int fy = 0; fy < sizeY; fy++)
            {
            // Only rows past the bottom are clamped, to the last row.
            int dy = y + fy - origY;
            if (dy >= inHeight)
               dy = inHeight - 1;
            sum += ic[dy] * values[fx][fy];
            }
         }
      return sum;
      }

   protected float convolveRightSample(int x, int y, int band)
      {
      float sum = 0;
      float[][] bIn = inData[band];
      for (int fx = 0; fx < sizeX; fx++)
         {
         // Only columns past the right edge are clamped, to the last column.
         int dx = x + fx - origX;
         if (dx >= inWidth)
            dx = inWidth - 1;
         float[] ic = bIn[dx];
         for (int fy = 0; fy < sizeY; fy++)
            sum += ic[y + fy - origY] * values[fx][fy];
         }
      return sum;
      }

   // ----------------------------------------------------------------------

   @Override
   public String toString()
      {
      StringBuilder sb = new StringBuilder();
      // Prints one kernel row per line, so y runs down and x runs across.
      for (int y = 0; y < sizeY; y++)
         {
         for (int x = 0; x < sizeX; x++)
            sb.append(String.format("%7.3f", NumberUtilities.valueOf(values[x][y])));
         sb.append('\n');
         }
      return sb.toString();
      }

   // ----------------------------------------------------------------------
   //
   //    Accessing marginal kernels, assuming separable
   //
   // ----------------------------------------------------------------------

   public static class Dual extends ImageOp
      {
      /**
       * Holds the row weights as a sizeX-by-1 kernel, so it filters along x.
       */
      protected Kernel horKernel;
      /**
       * Holds the column weights as a 1-by-sizeY kernel, so it filters along y.
       */
      protected Kernel verKernel;
      protected boolean normalized = false;

      // Construction
      // ----------------------------------------------------------------------

      public Dual(float[] horValues, float[] verValues)
         {
         float[][] values = null;
         if (horValues != null && horValues.length > 0)
            {
            // Each weight gets its own one-element column; a null or empty array leaves a kernel
            // with no values.
            values = new float[horValues.length][1];
            for (int i = 0; i < horValues.length; i++)
               values[i][0] = horValues[i];
            }
         horKernel = new Kernel(values);

         values = null;
         if (verValues != null && verValues.length > 0)
            {
            values = new float[1][verValues.length];
            // The copy replaces the single row, so the caller's array is not shared with this
            // kernel.
            values[0] = Arrays.copyOf(verValues, verValues.length);
            }
         verKernel = new Kernel(values);
         }

      public Dual(Frame inFrame, float[] horValues, float[] verValues)
         {
         this(horValues, verValues);
         setInFrame(inFrame);
         }

      public Dual(BufferedImage inImage, float[] horValues, float[] verValues)
         {
         this(horValues, verValues);
         setInImage(inImage);
         }

      public Dual(float[][][] inData, float[] horValues, float[] verValues)
         {
         this(horValues, verValues);
         setInData(inData);
         }

      public void normalize()
         {
         // Each marginal is scaled on its own, so each one alone sums to 1, or has a sum of
         // squares of 1 if it has negative weights.
         horKernel.normalize();
         verKernel.normalize();
         normalized = true;
         }

      // Convolve
      // ----------------------------------------------------------------------

      @Override
      public float[][][] execute()
         {
         if (!readInData())
            return null;

         // The horizontal pass reads the input and its output becomes the vertical pass's input,
         // so the result matches one 2-D pass with the outer product of both weight arrays, up to
         // rounding.
         horKernel.setInData(inData);
         verKernel.setInData(horKernel.execute());
         setOutData(verKernel.execute());

         // Both calls release the intermediate array that the two kernels share, leaving only this
         // op's output.
         horKernel.clearOutData();
         verKernel.clearInData();
         return outData;
         }

      // ----------------------------------------------------------------------

      @Override
      public String toString()
         {
         StringBuilder sb = new StringBuilder();

         sb.append("marginal row:  ");
         // Row weights come from the first entry of each column, and column weights come from the
         // single row.
         float[][] values = horKernel.values;
         for (int i = 0; i < values.length; i++)
            sb.append(String.format("%7.3f", NumberUtilities.valueOf(values[i][0])));

         sb.append("\nmarginal col:  ");
         values = verKernel.values;
         for (int i = 0; i < values[0].length; i++)
            sb.append(String.format("%7.3f", NumberUtilities.valueOf(values[0][i])));

         return sb.toString();
         }

      } // Dual

   } // Kernel
