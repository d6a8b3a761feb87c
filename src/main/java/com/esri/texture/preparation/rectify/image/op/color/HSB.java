package com.esri.texture.preparation.rectify.image.op.color;

import java.awt.Color;

/**
 * 
 * Convert HSB to RGB and from RGB to HSB.
 */
public class HSB {
	public static final int BRIGHTNESS_RGB_MEAN = 0;
	public static final int BRIGHTNESS_RGB_MAX = 1;

	final protected static float EPSILON     = 0.00001f;
	/**
	 * Just under 256 so that (v + 0.5)/SUB_256 puts each int value at the middle of its bucket and
	 * (int)(f*SUB_256) gives v back. For example, 255 becomes 255.5/255.99998 ≈ 0.99805, which
	 * truncates back to 255, and 1.0 truncates to 255 rather than 256.
	 */
	final protected static float SUB_256  = 255.99998f; 
	protected static float PI             = (float)  Math.PI;
	protected static float angle60        = PI/3f;
	protected static float angle120       = angle60 + angle60;
	protected static float angle180       = PI;
	protected static float angle240       = angle180 + angle60;
	protected static float angle300       = angle240 + angle60;
	protected static float angle360       = angle180 + angle180;
	
	/**
	 * Shared by every static conversion. Instances switch it to their own brightnessType only for
	 * the length of computeHSB/computeRGB.
	 */
	protected static int staticBrightnessType = BRIGHTNESS_RGB_MAX;
	
	public int r, g, b;     // range is 0-255;
	public float fR, fG, fB;// range is 0-1;
	public float fHue, fSat; // range is 0-1;
	public int bri;
	public float fBri;
	protected int brightnessType = BRIGHTNESS_RGB_MAX;
	
	public static void setStaticBrightnessType(int type) { staticBrightnessType = type; }
	public static int getStaticBrightnessType() { return staticBrightnessType; }

	public static float[] toRGB(float fHue, float fSat, float fBri) {
		float h = fHue * 2f * PI;
		float r = 0f;
		float g = 0f;
		float b = 0f;
		float[] w = new float[3];
		switch(staticBrightnessType)
		{
			case BRIGHTNESS_RGB_MEAN:
				if (h < angle120) {
					b = (1f - fSat)/3f;
					// Each 120-degree sector is measured from its own start. The three components
					// sum to 1, so they are scaled by 3*fBri to average fBri.
					r = (1f + fSat*(float) (Math.cos(h)/Math.cos(angle60-h)))/3f;
					g = 1f - b - r;
				} else if (h < 2*angle120) {
					h = h - angle120;
					r = (1f - fSat)/3f;
					g = (1f + fSat*(float) (Math.cos(h)/Math.cos(angle60-h)))/3f;
					b = 1f - g - r;
				} else {
					h = h - 2*angle120;
					g = (1f - fSat)/3f;
					b = (1f + fSat*(float) (Math.cos(h)/Math.cos(angle60-h)))/3f;
					r = 1f - g - b;
				}
				// h sets r, g, b;
				w[0] = 3f*r*fBri;// range is 0-1;
				w[1] = 3f*g*fBri;// range is 0-1;
				w[2] = 3f*b*fBri;// range is 0-1;
				break;
			case BRIGHTNESS_RGB_MAX:					
				float i = fBri;
				// C is the spread between the largest component (i) and the smallest (i - C). The
				// other component is interpolated linearly across each 60-degree sector.
				float C = fSat*i;
		        if (h<=angle60 || h>=angle300) {
			        r = i;        // (i, C+m, m);
			        if (h>=angle300) {
			        	g = i - C;
			        	b = -(h-angle360)*C/angle60 + g;
			        } else {
			        	b = i - C;
			        	g = h*C/angle60 + b;			        			        
			        }
		        } else if (h>angle60 && h<=angle180) {
		            g = i;             // (m, C+m, i);
		            if (h<=angle120) {
		            	b = i - C;
		            	r = -(h/angle60 - 2f)*C + b;
		            } else {
		            	r = i - C;
		            	b = (h/angle60 - 2f)*C + r;		            	
		            }
		        } else {
		            b = i;			// (m, m, C+i);
		            if (h<=angle240) {
		            	r = i - C;
		    			g = -(h/angle60 - 4f)*C + r;		            	
		            } else {
		            	g = i - C;
		    			r = (h/angle60 - 4f)*C + g;
		            }
		        }
				// h sets r, g, b;
				w[0] = r;// range is 0-1;
				w[1] = g;// range is 0-1;
				w[2] = b;// range is 0-1;
	    		break;
		}
        return w; 
    }
	
	public static float[] toHSB(float r, float g, float b) {
		float[] w = new float[3];
        // max, min and range are in color space.
        // L is also in color space when using BRIGHTNESS_RGB_MAX
		switch(staticBrightnessType)
		{
			case BRIGHTNESS_RGB_MEAN:
				w[2] = ( r + g + b )/3f;
				float r_g = r - g;
				float r_b = r - b;
				double den = Math.sqrt(r_g*r_g + r_b*(g-b));
				// A gray has no hue (0/0) and gets 0; rounding can put the quotient just outside -1..1.
		        w[0] = (den == 0) ? 0f : (float) Math.acos( Math.max(-1.0, Math.min(1.0, (r_g + r_b) / 2f / den)) ); // already is in radians;
				// acos only spans 0..PI, so hues where blue exceeds green are mirrored into
				// PI..2*PI.
				if(b > g) w[0] = 2f*PI - w[0]; // radians
				w[0] /= (2f*PI);// range is 0-1;
				float tot = r + g + b;
				// A zero component counts as a zero share. All-zero input therefore yields
				// saturation 1 instead of dividing 0 by 0.
				float rn = (r > 0f) ? r/tot: 0f ;
				float gn = (g > 0f) ? g/tot: 0f ; 
				float bn = (b > 0f) ? b/tot: 0f ; 
				w[1] = 1f - 3f*Math.min(Math.min(rn, gn), bn);// range is 0-1;
	    		break;
			case BRIGHTNESS_RGB_MAX:
				float min = Math.min(Math.min(r, g), b);
				float max = Math.max(Math.max(r, g), b);
				float range = max - min;
				// w range is 0-2*PI;
				if (range == 0f)
					{ float h = 0f; w[0] = h; }
				else if (max == r)
					w[0] = (angle60) * (g - b) / range;
			    else if (max == g)
					w[0] = (angle60) * (2f + (b - r) / range);
				else
					w[0] = (angle60) * (4f + (r - g) / range);
				// This is only negative when red is the maximum and b > g.
				if (w[0] < 0f)
				    w[0] += 2.0 * Math.PI; // keep in [0, 2*PI];
				w[0] /= (2f*PI); // range is 0-1;
				// This divides by max. The int overloads always pass components above 0, so max is
				// never 0 on that path.
				w[1] = range / max; // range is in 0-1;
				w[2] = max; // range is in 0-1;
	    		break;
		}		
		return w;
	}

	public static float[] toHueRGB(float r, float g, float b) {
		// Full saturation and brightness give the pure colour of the input's hue.
		return toRGB(toHue(r, g, b), 1f, 1f);
    }	

	public static float toHue(float r, float g, float b) {
        // max, min and range are in color space.
        // L is also in color space when using BRIGHTNESS_RGB_MAX
        float h = 0f;
		float min, max, range;
		switch(staticBrightnessType)
		{
			case BRIGHTNESS_RGB_MEAN:
				float r_g = r - g;
				float r_b = r - b;
				double den = Math.sqrt(r_g*r_g + r_b*(g-b));
				// A gray has no hue (0/0) and gets 0; rounding can put the quotient just outside -1..1.
		        h = (den == 0) ? 0f : (float) Math.acos( Math.max(-1.0, Math.min(1.0, (r_g + r_b) / 2 / den)) ); // already is in radians;
				if(b > g) h = 2*PI - h; // radians
	    		break;
			case BRIGHTNESS_RGB_MAX:
				min = Math.min(Math.min(r, g), b);
				max = Math.max(Math.max(r, g), b);
				range = max - min;
				// h range is 0-2*PI;
				if (range == 0f)
					h = 0f;
				else if (max == r)
					h = (angle60) * (g - b) / range;
			    else if (max == g)
					h = (angle60) * (2f + (b - r) / range);
				else
					h = (angle60) * (4f + (r - g) / range);
				if (h < 0f)
				    h += 2*PI; // keep in [0, 2*PI];
	    		break;
		}

		return h / (2f*PI); // range is 0-1;
	}	

	public static float toSat(float r, float g, float b) {
        // max, min and range are in color space.
        // L is also in color space when using BRIGHTNESS_RGB_MAX
        float s = 0f;
		float min, max, range;
		switch(staticBrightnessType)
		{
			case BRIGHTNESS_RGB_MEAN:
				float tot = r + g + b;
				float rn = r/tot ; float gn = g/tot ; float bn = b/tot ; 
				s = 1f - 3f*Math.min(Math.min(rn, gn), bn);
	    		break;
			case BRIGHTNESS_RGB_MAX:
				min = Math.min(Math.min(r, g), b);
				max = Math.max(Math.max(r, g), b);
				s = (max - min) / max; // range is in 0-1;
	    		break;
		}
		return s;
    }	
	
	public static float toBri(float r, float g, float b) {
        // L is in color space when using BRIGHTNESS_RGB_MAX
		float l = 0f;
		switch(staticBrightnessType)
		{
			case BRIGHTNESS_RGB_MEAN:
				l = ( r + g + b )/3f;
	    		break;
			case BRIGHTNESS_RGB_MAX:
				l = Math.max(Math.max(r, g), b);
	    		break;
		}
		return l;
	}		
	
	public static float[] toHSB(int r, int g, int b) {
		// The +0.5 offset keeps every component strictly between 0 and 1. For example, 0 maps to
		// about 0.00195.
		return toHSB( (r + 0.5f)/SUB_256, (g + 0.5f)/SUB_256, (b + 0.5f)/SUB_256 );
	}

	public static float[] toHueRGB(int r, int g, int b) {
		return toHueRGB( (r + 0.5f)/SUB_256, (g + 0.5f)/SUB_256, (b + 0.5f)/SUB_256 );
    }	

	public static float toHue(int r, int g, int b) {
		return toHue( (r + 0.5f)/SUB_256, (g + 0.5f)/SUB_256, (b + 0.5f)/SUB_256 );
    }	
	
	public static float toSat(int r, int g, int b) {
		return toSat( (r + 0.5f)/SUB_256, (g + 0.5f)/SUB_256, (b + 0.5f)/SUB_256 );
    }		

	public static float toBri(int r, int g, int b) {
		return toBri( (r + 0.5f)/SUB_256, (g + 0.5f)/SUB_256, (b + 0.5f)/SUB_256 );
	}

	public HSB(Color color) {this( color.getRed(), color.getGreen(), color.getBlue() );}

	public HSB(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
		computeFloatRGB(); // range is 0-1;
		computeHSB();      // range is 0-1 for hue, saturation and brightness;
	}
	
	public HSB(float fHue, float fSat, int i) { // range is 0-255;
		this.fHue = fHue;
		this.fSat = fSat;
		this.bri = i;
		this.fBri = (i + 0.5f)/SUB_256; // range is 0-1;
		computeRGB();      // RGB range is 0-255; fRGB range is 0-1;
	}

	public HSB(float fHue, float fSat, float fBri) { // range is 0-1;
		this.fHue = fHue;
		this.fSat = fSat;
		this.fBri = fBri;
		// Truncation keeps bri in 0-255, so fBri = 1 gives 255.
		this.bri = (int) (fBri*SUB_256);
		computeRGB();      // RGB range is 0-255; fRGB range is 0-1;
	}

	protected void computeFloatRGB() { // range is 0-1;
		this.fR = (this.r + 0.5f)/SUB_256;
		this.fG = (this.g + 0.5f)/SUB_256;
		this.fB = (this.b + 0.5f)/SUB_256;
	}

	protected void computeIntRGB() { // range is 0-255;
		this.r = (int) (this.fR*SUB_256);
		this.g = (int) (this.fG*SUB_256);
		this.b = (int) (this.fB*SUB_256);
	}

	public int getIntensityType() {return brightnessType;}
	public void setIntensityType(int type) {brightnessType = type;}

	protected void computeHSB() { // hue, saturation and brightness range is 0-1;
		// The static routines read staticBrightnessType. It is set to this instance's type for the
		// call and then restored, so the caller's setting is kept.
		int staticT = staticBrightnessType;
		staticBrightnessType = brightnessType;
		float[] HSB = toHSB(fR, fG, fB);
		this.fHue = HSB[0];
		this.fSat = HSB[1];
		this.fBri = HSB[2];
		staticBrightnessType = staticT;
	}
	
	protected void computeRGB() { // RGB range is 0-255; fRGB range is 0-1;
		int staticT = staticBrightnessType;
		staticBrightnessType = brightnessType;
		float[] RGB = toRGB(fHue, fSat, fBri);
		this.fR = RGB[0];
		this.fG = RGB[1];
		this.fB = RGB[2];
		// fR/fG/fB must be set before this, because the ints are derived from them.
		computeIntRGB();
		staticBrightnessType = staticT;
	}

	public String toString() {
		String str = "=================================================================";
		str += "\nr: " + r + ", g: " + g + ", b: " + b;
		str += "\nR: " + fR + ", G: " + fG + ", B: " + fB;
		str += "\n-----------------------------------------------------------------";
		str += "\nh: " + fHue + "  -> " + Math.round(fHue*360) +"\u00ba\ns: "+fSat+"\ni: "+bri;
		str += "\nI: " + fBri + " - type " + brightnessType + "\n";
		return str;
	}	
}
