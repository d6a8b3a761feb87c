/*
 * Base for ops that PatchImageOp runs once per patch: copy() supplies a fresh instance for each
 * patch, and the patch indices identify that instance in equality, hashing and info text.
 */
package com.esri.texture.preparation.rectify.image.op;

public abstract class PatchableImageOp extends ImageOp
   {

   // Handled by PatchImageOp - getPatchInfoAt()  
   // __________________________________________________________

   public int xp = -1;
   /**
    * xp and yp are the patch's grid column and row, written by PatchImageOp before the copy runs;
    * both stay -1 on the template.
    */
   public int yp = -1;

   /**
    * Band count of this op's output; PatchImageOp reads it from the template to size the full
    * output.
    */
   int nOutBands = 0;

   // Implement  
   // __________________________________________________________

   public abstract PatchableImageOp copy();

   // Our essentials
   // __________________________________________________________

   @Override
   public boolean equals(Object other)
      {
      if (other instanceof PatchableImageOp)
         {
         PatchableImageOp pop = (PatchableImageOp) other;
         // Equality uses only the grid position, so ops at the same patch are equal whatever their
         // data.
         return (this.xp != pop.xp || this.yp != pop.yp) ? false : true;
         }
      else
         return false;
      }

   public String getInfo()
      {
      // Gives the position as text, for example "2, 0".
      return new StringBuilder().append(xp).append(", ").append(yp).toString();
      }

   @Override
   public int hashCode()
      {
      // Matches equals, since equal positions give equal hashes; (1, 2) and (2, 1) both hash to 3.
      return xp ^ yp;
      }

   }
