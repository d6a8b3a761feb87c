/*
 * Turns one or two float images into 0/1 masks, pixel by pixel and band by band, by testing each
 * sample as set (greater than 0) or clear (equal to 0) and combining the tests according to an
 * opType code. Codes below OR need one input, read through readInData; the others need two inputs,
 * read by readInDatas into inData and inData2. The output has the first input's band count and
 * size and is written only with 1 or 0.
 */
package com.esri.texture.preparation.rectify.image.op;

import java.awt.image.BufferedImage;

import org.corebounce.video.Frame;

public class LogicOp extends BinaryImageOp
   {

   // Operating modes
   // ----------------------------------------------------------------------

   public static final int IDENTITY = 0;
   public static final int NOT = 1;

   /**
    * Codes from OR upward select the two-input branch of execute, which splits on opType < OR, so
    * the numeric order of these codes matters.
    */
   public static final int OR = 10;
   public static final int AND = 11;
   public static final int NOR = 12;
   public static final int NAND = 13;

   public static final int XOR = 14;
   public static final int XNOR = 15;

   /**
    * In the mixed modes NOT applies to the operand on its side of the name: NOT_OR is (not first)
    * or second, OR_NOT is first or (not second), and the same holds for the AND forms.
    */
   public static final int NOT_OR = 16;
   public static final int OR_NOT = 17;
   public static final int NOT_AND = 18;
   public static final int AND_NOT = 19;

   // Alternative names

   public static final int SAME = IDENTITY;
   /**
    * Aliases share the same code, so execute treats them exactly like the names they alias.
    */
   public static final int INVERT = NOT;

   public static final int ANY = OR;
   public static final int AT_LEAST_ONE = OR;
   public static final int BOTH = AND;
   public static final int NONE = NOR;
   public static final int NOT_BOTH = NAND;
   public static final int AT_MOST_ONE = NAND;

   public static final int EXACTLY_ONE = XOR;
   public static final int NOT_EQUAL = XOR;
   public static final int BOTH_OR_NONE = XNOR;
   public static final int EQUAL = XNOR;

   // Operator
   // ----------------------------------------------------------------------

   protected int opType;

   // Construction
   // ----------------------------------------------------------------------

   public LogicOp(int opType)
      {
      this.opType = opType;
      }

   public LogicOp(int opType, Frame inFrame1, Frame inFrame2)
      {
      super(inFrame1, inFrame2);
      this.opType = opType;
      }

   public LogicOp(int opType, BufferedImage inImage1, BufferedImage inImage2)
      {
      super(inImage1, inImage2);
      this.opType = opType;
      }

   public LogicOp(int opType, float[][][] inData1, float[][][] inData2)
      {
      super(inData1, inData2);
      this.opType = opType;
      }

   // Process
   // ----------------------------------------------------------------------

   /*
    * NOTE: at least at the band level, we assume the check of width and height of
    * inData1 and inData2 has been done.
    */

   @Override
   public float[][][] execute()
      {

      // Unitary
      // ________________________________
      if (opType < OR)
         {
         // If the input cannot be read, whatever outData already holds is returned unchanged.
         if (!readInData())
            return outData;

         newOutData(inBands, inWidth, inHeight);
         for (int b = 0; b < inBands; b++)
            {
            float[][] iBand = inData[b];
            float[][] oBand = outData[b];
            for (int w = 0; w < inWidth; w++)
               {
               float[] iCol = iBand[w];
               float[] oCol = oBand[w];
               for (int h = 0; h < inHeight; h++)
                  {
                  // The switch runs for every sample; only SAME and NOT are handled in this
                  // branch.
                  switch (opType)
                     {
                     case SAME:
                     {
                     // Any positive sample maps to 1, and zero and negative samples map to 0: 0.2
                     // gives 1, -0.5 gives 0.
                     oCol[h] = (iCol[h] > 0) ? 1 : 0;
                     break;
                     }
                     case NOT:
                     {
                     // Only an exact zero maps to 1, so 0.2 and -0.5 both give 0.
                     oCol[h] = (iCol[h] == 0) ? 1 : 0;
                     break;
                     }
                     } // switch opType
                  }
               }
            }

         } // Unitary operation

      // Binary
      // ________________________________
      else
         {
         // Both inputs must be read; as the note above says, matching sizes are assumed, since the
         // loops index the second input with the first input's band count and size.
         if (!readInDatas())
            return outData;

         newOutData(inBands, inWidth, inHeight);
         for (int b = 0; b < inBands; b++)
            {
            float[][] iBand1 = inData[b];
            float[][] iBand2 = inData2[b];
            float[][] oBand = outData[b];
            for (int w = 0; w < inWidth; w++)
               {
               float[] iCol1 = iBand1[w];
               float[] iCol2 = iBand2[w];
               float[] oCol = oBand[w];
               for (int h = 0; h < inHeight; h++)
                  {
                  switch (opType)
                     {
                     case OR:
                     {
                     oCol[h] = (iCol1[h] > 0 || iCol2[h] > 0) ? 1 : 0;
                     break;
                     }
                     case AND:
                     {
                     oCol[h] = (iCol1[h] > 0 && iCol2[h] > 0) ? 1 : 0;
                     break;
                     }
                     case NOR:
                     {
                     oCol[h] = (iCol1[h] == 0 && iCol2[h] == 0) ? 1 : 0;
                     break;
                     }
                     case NAND:
                     {
                     oCol[h] = (iCol1[h] == 0 || iCol2[h] == 0) ? 1 : 0;
                     break;
                     }
                     case XOR:
                     {
                     // Exactly one positive operand gives 1: 0.5 and 0 give true ^ false, so 1.
                     oCol[h] = (iCol1[h] > 0 ^ iCol2[h] > 0) ? 1 : 0;
                     break;
                     }
                     case XNOR:
                     {
                     // Relational operators bind tighter than ^, so this is (first > 0) xor
                     // (second == 0): 0.5 and 0.3 give true ^ false, so 1; 0 and 0 give false ^
                     // true, so 1; 0.5 and 0 give 0.
                     oCol[h] = (iCol1[h] > 0 ^ iCol2[h] == 0) ? 1 : 0;
                     break;
                     }

                     case NOT_OR:
                     {
                     oCol[h] = (iCol1[h] == 0 || iCol2[h] > 0) ? 1 : 0;
                     break;
                     }
                     case OR_NOT:
                     {
                     oCol[h] = (iCol1[h] > 0 || iCol2[h] == 0) ? 1 : 0;
                     break;
                     }
                     case NOT_AND:
                     {
                     oCol[h] = (iCol1[h] == 0 && iCol2[h] > 0) ? 1 : 0;
                     break;
                     }
                     case AND_NOT:
                     {
                     oCol[h] = (iCol1[h] > 0 && iCol2[h] == 0) ? 1 : 0;
                     break;
                     }
                     }
                  }
               }
            }
         } // Binary operation

      return outData;
      }

   }
