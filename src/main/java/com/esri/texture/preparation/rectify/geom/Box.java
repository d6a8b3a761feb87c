/*
 * Axis-aligned 3D box stored as a minimum corner (origin) plus a size (extent), with the maximum
 * corner derived by adding the two. A box made with the empty constructor has both fields null and
 * can be grown with include, point by point or box by box.
 */
package com.esri.texture.preparation.rectify.geom;

public class Box
{
		public Vect origin = null;
		public Vect extent = null;
		
		public Box (){}
		
		public Box(Vect origin, Vect extent)
		{
				this.origin = new Vect(origin);
				this.extent = new Vect(extent);
		}
		
		public Box (Box b)
		{
				this.origin = new Vect(b.origin);
				this.extent = new Vect(b.extent);
		}
		
		public Box(double xMin, double xMax, double yMin, double yMax, double zMin, double zMax)
		{
			this.setMinMax(xMin, xMax, yMin, yMax, zMin, zMax);
		}
		
		public void setOrigin(double x, double y, double z)
		{this.origin = new Vect(x,y,z);}
		
		public void setExtent(double x, double y, double z)
		{this.extent = new Vect(x,y,z);}
		
		public void setMins (Vect v)
		{this.origin = new Vect (v);}
		
		public void setMaxes (Vect v)
		{this.extent = new Vect(v.x-this.origin.x, v.y-this.origin.y, v.z-this.origin.z);}
		
		public Vect getMins ()
		{
				if(this.origin==null) return null;
				return new Vect (this.origin);
		}
		
		public Vect getMaxes()
		{
				if(this.origin==null||this.extent==null) return null;
				return new Vect (this.origin.x+this.extent.x, this.origin.y+this.extent.y, this.origin.z+this.extent.z);
		}
		
		public void setMinMax(double xMin, double xMax, double yMin, double yMax, double zMin, double zMax)
		{
			origin = new Vect (xMin, yMin, zMin);
			extent = new Vect(xMax-xMin,yMax-yMin,zMax-zMin);
		}
		
		public double getXYRatio()
		{
				// Height over width; an extent whose x is 0 makes the double division give
				// infinity or NaN.
				return extent.y/extent.x;
		}
		
		
		public Vect getCenter()
		{
				if(origin == null || extent ==null) return null;
				double x = origin.x+extent.x/2;
				double y = origin.y+extent.y/2;
				double z = origin.z+extent.z/2;
				
				return new Vect (x,y,z);
		} 

		
		
		public void include (Vect v)
		{
				if(v==null) return;
				
				if(this.origin!=null)
				{
						// Lowering a min widens extent by the same amount so the old max stays
						// put; for example, origin x 2 with extent 3 and v.x 0 gives origin 0 with
						// extent 5.
						if (v.x<this.origin.x) {this.extent.x+=this.origin.x-v.x; this.origin.x = v.x;}
						if (v.y<this.origin.y) {this.extent.y+=this.origin.y-v.y; this.origin.y = v.y;}
						if (v.z<this.origin.z) {this.extent.z+=this.origin.z-v.z; this.origin.z = v.z;}
				}
				else
				{
						this.origin = new Vect (v);
				}

				// After the first point, extent is null; starting it at zero makes the box that
				// single point before the max checks run.
				if(this.extent==null) this.extent = new Vect(0,0,0);
				// Maxes are read after the mins have moved, so each new extent is measured from
				// the updated origin.
				Vect maxes = this.getMaxes();
				if (v.x>maxes.x) this.extent.x = v.x-this.origin.x;
				if (v.y>maxes.y) this.extent.y = v.y-this.origin.y;
				if (v.z>maxes.z) this.extent.z = v.z-this.origin.z;
		}
		
		public void include (Box b)
		{
				// Including both corners covers the whole box because it is axis-aligned.
				this.include(b.getMins());
				this.include(b.getMaxes());
		}
		
		public void includeAll (Box[] allBoxes)
		{
				
				for(int ii=0;ii<allBoxes.length;ii++)
				{
						this.include(allBoxes[ii]);
				}
		}

		@Override
		public String toString()
		{
			String result = "origin: "+this.origin;
			result += "\nextent: " + this.extent;
			return result;
		}
}
