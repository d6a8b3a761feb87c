/*
 * Holds a list of weighted colors (ColorPortion entries with a color, a portion and an index
 * field) whose channels are stored in chart bins counted by chartSize, and compares, matches,
 * subsets and draws them. Two sets are compared either entry by entry through their index fields
 * (compare) or as whole distributions through Histogram3D charts (similarity, variance, distance).
 * Single colors are matched against entries with the static normalized distance, which
 * getClosestColorPortionIndex, respond and propagate build on. Several methods return list
 * positions rather than index fields. Subsets share entries with this set, while the list
 * constructor and getRealColors work on copies.
 */
package com.esri.texture.preparation.rectify.image.op.color;

import com.esri.texture.preparation.rectify.image.op.stats.Histogram3D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;

import org.corebounce.collections.IntList;
import org.corebounce.math.MathUtilities;

public class ColorSet {

	/**
	 * Result of compare: the NColors fields are shares of distinct indices (only in this, in both,
	 * only in the other) out of their union, the Por fields are shares of portion mass, and
	 * commonProd and commonSum combine the two common shares by product and by mean.
	 */
	public static class Comparison{
		public float thisNColors = 0f;
		public float othNColors = 0f;
		public float commonNColors = 0f;
		
		public float thisPor = 0f;
		public float othPor = 0f;
		public float commonPor = 0f;
		
		public float commonProd = 0f;
		public float commonSum = 0f;
		
		/**
		 * Swaps the roles of the two sets; the common fields describe both sets alike and are kept
		 * as they are.
		 */
		public Comparison revert(){
			Comparison c = new Comparison();
			
			c.thisNColors = othNColors;
			c.othNColors = thisNColors;
			c.commonNColors = commonNColors;
			
			c.thisPor = othPor;
			c.othPor = thisPor;
			c.commonPor = commonPor;
			c.commonProd = commonProd;
			c.commonSum = commonSum;
			
			return c;
		}
		
		@Override
		public String toString(){
			// Prints thisPor<commonPor>othPor, each rounded to two fraction digits.
			return "C{"+MathUtilities.roundToNthFractionDigit(thisPor, 2)
							+"<"+MathUtilities.roundToNthFractionDigit(commonPor, 2)+">"
							+MathUtilities.roundToNthFractionDigit(othPor, 2)+"}";
		}
		
	}
	
	/**
	 * Number of bins per channel that stored colors are counted in; channels are expected in
	 * 0..chartSize-1, and both the conversion to 0..255 and the normalized distance divide by it.
	 */
	public int chartSize = 32;
	
	/**
	 * Every constructor assigns a fresh list, so it is not null after construction.
	 */
	public ArrayList<ColorPortion> colorPortions = null; 
	
	public ColorSet(){
		// The cast selects the varargs constructor, since a bare null would match more than one
		// constructor.
		this((ColorPortion[])null); 
	}

	/**
	 * Goes through the list constructor, so the new set holds copies and later changes to them do
	 * not reach colorSet.
	 */
	public ColorSet(ColorSet colorSet){
		this(colorSet.colorPortions);
		this.chartSize = colorSet.chartSize;
	}
	
	/**
	 * Each entry is duplicated with the ColorPortion copy constructor; a null list gives an empty
	 * set.
	 */
	public ColorSet(ArrayList<ColorPortion> a0){
		if(a0 != null){
			colorPortions = new ArrayList<ColorPortion>();
			for(int i=0; i < a0.size(); ++i){
				colorPortions.add(new ColorPortion(a0.get(i)));
			}
		}else{
			colorPortions = new ArrayList<ColorPortion>();
		}
		init();
	}	 
	
	/**
	 * Unlike the list constructor, stores the passed portions themselves, so they stay shared with
	 * the caller.
	 */
	public ColorSet(ColorPortion... a0){
		colorPortions = new ArrayList<ColorPortion>();
		if(a0 != null){
			for(ColorPortion cp : a0){
				colorPortions.add(cp);
			}
		}
		init();
	}
	
	private void init(){
	}
	
	public void add(ColorPortion cp){
		colorPortions.add(cp);
	}
	
	public void addAll(ArrayList<ColorPortion> colorPortions){
		for (ColorPortion colorPortion : colorPortions) {
			add(colorPortion);
		}
	}
	
	/**
	 * Adds the other set's entries themselves, so both sets then share them.
	 */
	public void addAll(ColorSet colorSet){
		addAll(colorSet.colorPortions);
	}
	
	/**
	 * The subset methods walk the list in its current order, so their result depends on whether
	 * this ordering was applied first.
	 */
	public void sort(){
		Collections.sort(colorPortions);
	}
	
	public int size(){ return colorPortions.size(); }
	public ColorPortion get(int i){ return colorPortions.get(i); }
	
	/**
	 * Searches by the index field, not the list position, and returns the first match or null.
	 */
	public ColorPortion getByColorPortionIndex(int index){
		for(ColorPortion cp : colorPortions){
			if(cp.index == index){
				return cp;
			}
		}
		return null;
	}
	
	public void remove(ColorPortion cp){
		colorPortions.remove(cp);
	}
	
	public void remove(int i){
		colorPortions.remove(i);
	}
	
	/**
	 * Returning right after the removal ends the loop, which would otherwise fail with
	 * ConcurrentModificationException on its next step; only the first match is removed.
	 */
	public void removeByColorPortionIndex(int index){
		for(ColorPortion cp : colorPortions){
			if(cp.index == index){
				colorPortions.remove(cp);
				return;
			}
		}
	}
	
	/**
	 * Scales portions in place so they add up to 1; a total of zero yields NaN or infinite
	 * portions.
	 */
	public void normalizePortions(){
		float totalPortion = 0;
		for (ColorPortion colorPortion : colorPortions) {
			totalPortion += colorPortion.portion;
		}
		
		for (ColorPortion colorPortion : colorPortions) {
			colorPortion.portion /= totalPortion;
		}
	}
	
	/**
	 * Takes entries in list order until their running sum reaches sum, including the entry that
	 * crosses it; e.g. portions 0.5, 0.3, 0.2 with sum 0.7 give the first two (0.5, then 0.8 ≥
	 * 0.7). Entries are shared, not copied.
	 */
	public ColorSet getMinSumSubset(float sum){
		ColorSet subSet = new ColorSet();
		subSet.chartSize = chartSize;
		
		float s = 0f;
		for(int i=0; i < size(); ++i){
			ColorPortion cp = get(i); 
			subSet.add(cp);
			s += cp.portion;
			if(s >= sum){
				break;
			}
		}
		
		return subSet;
	}
	
	/**
	 * Keeps the leading run of entries whose portion is at least ratio times the first entry's and
	 * stops at the first smaller one; e.g. 0.5, 0.3, 0.2 with ratio 0.5 give threshold 0.25 and
	 * the first two. An empty set throws at get(0).
	 */
	public ColorSet getMinRatioToMaxSubset(float ratio){
		ColorSet subSet = new ColorSet();
		subSet.chartSize = chartSize;
		
		float thetaPortion = get(0).portion * ratio;
		for(int i=0; i < size(); ++i){
			ColorPortion cp = get(i);
			if(cp.portion >= thetaPortion){
				subSet.add(cp);
			}else{
				break;
			}
		}
		
		return subSet;
	}
	
	public IntList getColorPortionIndices(){
		IntList indices = new IntList();
		
		for(ColorPortion cp : colorPortions){
			indices.add(cp.index);
		}
		
		return indices;
	}
	
	/**
	 * Returns a copy of the entry with that index field, each channel mapped from bins to 0..255
	 * as channel*256/chartSize; with chartSize 32, bin 31 becomes 248. Channels must stay below
	 * chartSize, since Color rejects values above 255.
	 */
	public ColorPortion getRealColor(int index){
		ColorPortion cp = new ColorPortion(getByColorPortionIndex(index));
		
		int red = cp.color.getRed();
		int green = cp.color.getGreen();
		int blue = cp.color.getBlue();
		
		cp.color = new Color( red*256/chartSize, green*256/chartSize, blue*256/chartSize );
		
		return cp;
	}
	
	public ColorSet getRealColors(){
		// The copy constructor duplicates every portion, so replacing colors below leaves this set
		// unchanged.
		ColorSet cs = new ColorSet(this);
		
		for(ColorPortion cp : cs.colorPortions){
			int red = cp.color.getRed();
			int green = cp.color.getGreen();
			int blue = cp.color.getBlue();
			
			cp.color = new Color( red*256/chartSize, green*256/chartSize, blue*256/chartSize );
		}
		
		return cs;
	}
	
	public Comparison compare(ColorSet cs){
		IntList thisGreaterCi = new IntList();
		IntList commonCi = new IntList();
		IntList othGreaterCi = new IntList();
		IntList greatestOthCi = new IntList();
		
		//find common colors, ignore the other color portions of this ColorSet
		for(int i = 0; i < colorPortions.size(); ++i){
			// Each entry of this is paired with the first cs entry having the same index field;
			// commonCi and greatestOthCi hold the two list positions in matching slots.
			boolean commonColor = false;
			for (int j = 0; j < cs.colorPortions.size(); j++) {
				if(get(i).index == cs.get(j).index){
					commonColor = true;
					commonCi.add(i);
					greatestOthCi.add(j);
					break;
				}
			}
			if(commonColor == false){
				thisGreaterCi.add(i);
			}
		}
		
		//find the color portions which other color set has more 
		for(int i = 0; i < cs.colorPortions.size(); ++i){
			// cs entries that were never paired count as only in the other set.
			if( greatestOthCi.contains(i) == false ){
				othGreaterCi.add(i);
			}
		}

		//compare color portions
		Comparison c = new Comparison();
		
		// If both sets are empty the union is 0, so the three count shares become NaN.
		int nUnion = thisGreaterCi.size() + commonCi.size() + othGreaterCi.size();
		c.thisNColors = (float)thisGreaterCi.size()/(float)nUnion;
		c.commonNColors = (float)commonCi.size()/(float)nUnion;
		c.othNColors = (float)othGreaterCi.size()/(float)nUnion;

		float thisSum = 0f;
		float commonSum = 0f;
		float othSum = 0f;
		
		for (int i = 0; i < thisGreaterCi.size(); i++) {
			thisSum += get(thisGreaterCi.get(i)).portion;
		}
		
		for (int i = 0; i < othGreaterCi.size(); i++) {
			othSum += cs.get(othGreaterCi.get(i)).portion;
		}
		
		for (int i = 0; i < commonCi.size(); i++) {
			float thisP = get(commonCi.get(i)).portion;
			float othP = cs.get(greatestOthCi.get(i)).portion;
			float common = 0f;
			// For a shared color the smaller portion counts as common and the excess goes to the
			// side that holds more.
			if( thisP < othP ){
				common = thisP;
				othSum += (othP-thisP);
			}else{
				common = othP;
				thisSum += (thisP-othP);
			}
			commonSum += common;
		}
		
		// For normalized sets thisSum + othSum + 2*commonSum = 2, so dividing by 2-commonSum makes
		// the three shares add up to 1. E.g. this {A 0.6, B 0.4}, cs {A 0.3, C 0.7}: common 0.3,
		// thisSum 0.4+0.3 = 0.7, othSum 0.7, giving about 0.41, 0.18 and 0.41.
		c.thisPor = thisSum/(2-commonSum);
		c.commonPor = commonSum/(2-commonSum);
		c.othPor = othSum/(2-commonSum);

		c.commonProd = c.commonPor*c.commonNColors;
		c.commonSum = (c.commonPor+c.commonNColors)/2f;

		return c;
	}
	
	/**
	 * Builds a Histogram3D of each set with the same arguments and returns 1000 times the sum of
	 * bin-wise products, so larger values mean more overlap; the size read from the first
	 * histogram is used to walk both charts.
	 */
	public double similarity(ColorSet cs){
		Histogram3D hg3D_0 = Histogram3D.synthezise(this, 16, 2, 2);
		Histogram3D hg3D_1 = Histogram3D.synthezise(cs, 16, 2, 2);
		
		int size = hg3D_0.getSmoothChartSize();
		double[][][] chart_0 = hg3D_0.getChart();
		double[][][] chart_1 = hg3D_1.getChart();
		
		double d = 0.0;

		for (int r = 0; r < size; ++r) {
			double[][] cg_0 = chart_0[r];
			double[][] cg_1 = chart_1[r];
			
			for (int g = 0; g < size; ++g) {
				double[] cb_0 = cg_0[g];
				double[] cb_1 = cg_1[g];
				
				for (int b = 0; b < size; ++b) {
					d += (cb_0[b]*cb_1[b]);
				}
			}
			
		}		
		
		return 1000.0*d;
	}
	

	/**
	 * Same walk as similarity, but sums squared bin differences, so 0 means identical charts.
	 */
	public double variance(ColorSet cs){
		Histogram3D hg3D_0 = Histogram3D.synthezise(this, 16, 2, 2);
		Histogram3D hg3D_1 = Histogram3D.synthezise(cs, 16, 2, 2);
		
		int size = hg3D_0.getSmoothChartSize();
		double[][][] chart_0 = hg3D_0.getChart();
		double[][][] chart_1 = hg3D_1.getChart();
		
		double d = 0.0;

		for (int r = 0; r < size; ++r) {
			double[][] cg_0 = chart_0[r];
			double[][] cg_1 = chart_1[r];
			
			for (int g = 0; g < size; ++g) {
				double[] cb_0 = cg_0[g];
				double[] cb_1 = cg_1[g];
				
				for (int b = 0; b < size; ++b) {
					d += (cb_0[b]-cb_1[b])*(cb_0[b]-cb_1[b]);
				}
			}
			
		}		
		
		return 1000.0*d;
	}
	
	/**
	 * Sums absolute bin differences over histograms built with 8 instead of 16 and halves the
	 * total; a null argument returns -1, which the never-negative sum cannot produce.
	 */
	public double distance(ColorSet cs){
		if(cs == null){
			return -1;
		}
		Histogram3D hg3D_0 = Histogram3D.synthezise(this, 8, 2, 2);
		Histogram3D hg3D_1 = Histogram3D.synthezise(cs, 8, 2, 2);
		
		int size = hg3D_0.getSmoothChartSize();
		double[][][] chart_0 = hg3D_0.getChart();
		double[][][] chart_1 = hg3D_1.getChart();
		
		double d = 0.0;

		for (int r = 0; r < size; ++r) {
			double[][] cg_0 = chart_0[r];
			double[][] cg_1 = chart_1[r];
			
			for (int g = 0; g < size; ++g) {
				double[] cb_0 = cg_0[g];
				double[] cb_1 = cg_1[g];
				
				for (int b = 0; b < size; ++b) {
					d += Math.abs(cb_0[b]-cb_1[b]);
				}
			}
			
		}		
		
		return 0.5*d;
	}
	
	/**
	 * This method finds the closest color portion of the color set to given color.  
	 * @param color
	 * @return position of the closest color portion in this set, -1 if the set is empty
	 */
	public int getClosestColorPortionIndex(Color color){	
		double minDist = Double.MAX_VALUE;
		int minDistPIndex = -1;
		double dist;
		
		for(int i =0; i < colorPortions.size(); ++i){
			dist = distance(colorPortions.get(i).color, color, chartSize);
			// Strict < keeps the earliest entry on ties; the result is a list position, not an
			// index field.
			if( dist < minDist){
				minDist = dist;
				minDistPIndex = i;
			}
		}
		
		return minDistPIndex;
	}
	
	/**
	 *This method finds the closest color portion to the given color, limiting the search
	 *to portions within the given distance threshold.
	 *@return position of the closest color portion in this set, -1 if none is within the threshold
	 ***/
	public int getClostestPortionIndex(Color color, double distThreshold){	
		double minDist = Double.MAX_VALUE;
		int minDistPIndex = -1;
		double dist;
		
		for(int i =0; i < colorPortions.size(); ++i){
			dist = distance(colorPortions.get(i).color, color, chartSize);
			// The threshold test is inclusive, and among entries that pass it ties keep the
			// earliest.
			if( dist <= distThreshold){
				if( dist < minDist ){
					minDist = dist;
					minDistPIndex = i;
				}
			}
		}
		
		return minDistPIndex;
	}
	
	/**
	 * Fuses every entry within distThreshold into a copy of the first such entry via uniteWith,
	 * leaving this set's entries unchanged; returns null when none is close enough.
	 */
	public ColorPortion respond(Color color, double distThreshold){
		IntList res = new IntList();
		
		for(int i =0; i < colorPortions.size(); ++i){
			if( distance(colorPortions.get(i).color, color, chartSize) <= distThreshold ){
				res.add(i);
			}
		}

		//color fusion
		if(res.size() > 0){
			ColorPortion fused = new ColorPortion(colorPortions.get(res.get(0)));
			for(int i =1; i < res.size(); ++i){
				fused.uniteWith(colorPortions.get(res.get(i)));
			}
			return fused;
		}
		
		return null;
	}
	
	/**
	 * Assigns each portion of cs to its closest entry of this, dropping it when that distance
	 * exceeds distThresholds, then fuses each group into one copied portion. The result has one
	 * slot per entry of this at the same position, holding null where nothing was assigned.
	 */
	public ColorSet propagate(ColorSet cs, double distThresholds){
		IntList[] list = new IntList[colorPortions.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = new IntList();
		}
		
		for (int i = 0; i < cs.colorPortions.size(); i++) {
			ColorPortion cp = cs.colorPortions.get(i); 
			// An empty this gives -1 here, so this needs entries whenever cs has any.
			int closestCPIndex = getClosestColorPortionIndex(cp.color);
			
			double dt = distance(colorPortions.get(closestCPIndex).color, cp.color, chartSize);
			if( dt <= distThresholds ){
				list[closestCPIndex].add(i);
			}
		}
		
		ColorSet result = new ColorSet();
		result.chartSize = chartSize;
		
		for (int i = 0; i < list.length; i++) {
			if(list[i].size() > 0){
				ColorPortion cpm = new ColorPortion(cs.colorPortions.get(list[i].get(0)));
				result.add(cpm);
				for (int j = 1; j < list[i].size(); j++) {
					cpm.uniteWith(cs.colorPortions.get(list[i].get(j)));
				}
			}else{
				// toRectChartImage skips such null slots.
				result.add(null);
			}
		}
		
		return result;
	}
	
	public static double distance(Color c1, Color c2, int chartSize){
		return distance(c1, c2, chartSize, 1);
	}
	
	/**
	 * Each channel difference is divided by chartSize-1, so for channels in 0..chartSize-1 each
	 * term lies in 0..1; norm 1 sums them (0..3), norm 2 is Euclidean, 3..10 the Lk norm, and any
	 * other norm returns 1.0. E.g. chartSize 32, (31,0,0) against (0,0,0): r = 31/31 = 1, L1 = 1.
	 */
	public static double distance(Color c1, Color c2, int chartSize, int norm){
		int max = chartSize-1;
		double d = 1.0;
		
		double r = (double)Math.abs(c1.getRed()-c2.getRed())/max;
		double g = (double)Math.abs(c1.getGreen()-c2.getGreen())/max;
		double b = (double)Math.abs(c1.getBlue()-c2.getBlue())/max;
		
		if (norm == 1){ //L1 or Manhattan distance
			d = r + g + b;
		} else if (norm == 2){ //L2 Euclidean distance
			d = Math.sqrt( r*r + g*g + b*b);
		} else if (norm > 2 && norm <= 10) { //Lk norm
			d = Math.pow( Math.pow(r,norm)+Math.pow(g, norm)+Math.pow(b, norm) , (double)1/norm);
		}
		
		return d;
	}
	
	@Override
	public String toString(){
		String msg = "ColorSet{\n";
		
		for(int i=0; i < colorPortions.size(); ++i){
			msg += "  "+i+": "+colorPortions.get(i)+"\n";
		}
		
		msg += "}\n";
		
		return msg;
	}
	
	/**
	 * Draws the non-null portions as consecutive bars, along the width when horizontal and down
	 * the height otherwise, each sized by its share, inside a one-pixel border.
	 */
	public BufferedImage toRectChartImage(int width, int height, boolean horizontal, int numberOfIncrements){
		int length = width-2;
		
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D) bi.getGraphics();
		
		// Channels are multiplied by 256/numberOfIncrements, so with 32 a bin 31 becomes 248; zero
		// throws ArithmeticException.
		int inc = 256/numberOfIncrements;
		
		float sum = 0f;
		for(ColorPortion cp : colorPortions ){
			if(cp != null)
			sum += cp.portion;
		}
		// Null slots are left out of the sum, so bars fill the length by relative share even when
		// portions are not normalized.
		float c = 1f/sum;	
		
		float prevSum = 0f;
		for(ColorPortion cp : colorPortions ){
			if(cp == null){
				continue;
			}
			
			float nextSum = prevSum + cp.portion * c;
			// The +1 offset steps past the border line, and the +1 on the size covers pixels lost
			// by truncating to int.
			int x0 = !horizontal ? 0 : (int)(prevSum*length)+1;
			int y0 = horizontal ? 0 : (int)(prevSum*(height-2))+1;
			int w = !horizontal ? width : (int)((cp.portion * c)*length)+1;
			int h = horizontal ? height : (int)((cp.portion * c)*(height-2))+1;
			
			int red = cp.color.getRed();
			int green = cp.color.getGreen();
			int blue = cp.color.getBlue();
			
			g.setColor(new Color(red*inc, green*inc, blue*inc));
			g.fillRect(x0, y0, w, h);
			
			prevSum = nextSum;
		}
		// Starts at the rounded end of the last bar to cover what the bars left of the length.
		int x0 = !horizontal ? 0 : Math.round(prevSum*length);
		int y0 = horizontal ? 0 : Math.round(prevSum*(height-2));
		int w = !horizontal ? width : width - x0;
		int h = horizontal ? height : height - y0;
		
		//fill the remaining area
		g.setColor(new Color(0,0,0,0));
		g.fillRect( x0, y0, w, h);
		
		// Gray top and left edges, black bottom and right edges.
		g.setColor(Color.GRAY);
		g.drawLine(0, 0, width, 0); 
		g.drawLine(0, 0, 0, height); 
		
		g.setColor(Color.BLACK);
		g.drawLine(0, height-1, width-1, height-1); 
		g.drawLine(width-1, 0, width-1, height-1); 
		
		g.dispose();
		
		return bi;
	}
	
	public BufferedImage getImage(int w, int h, boolean radial){
		return getImage(w, h, radial, Color.WHITE);
	}
	
	/**
	 * Draws portions as pie slices (radial) or horizontal bands stacked top-down, mapping channels
	 * from bins to 0..255 as getRealColor does; portions are taken as fractions of the full circle
	 * or height.
	 */
	public BufferedImage getImage(int w, int h, boolean radial, Color fillColor){
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		// Shrinking by one keeps outlines, which span w+1 pixels, inside the image.
		--w; --h;
		Graphics2D g =  (Graphics2D) bi.getGraphics();

		float sum = 0f;
		for(int i=0; i < size(); ++i){
			ColorPortion cp = get(i);
			float por = cp.portion;
			
			int red = cp.color.getRed(); 
			int green = cp.color.getGreen(); 
			int blue = cp.color.getBlue(); 

			red = 256*red/chartSize;
			green = 256*green/chartSize;
			blue = 256*blue/chartSize;
			
			g.setColor(new Color(red, green, blue));

			if(radial){
				// Slices start at 360 times the running sum, and the +1 on the extent closes gaps
				// from truncation; e.g. portions 0.5 and 0.25 draw 0..181 and 180..271 degrees.
				g.fillArc(0, 0, w, h, (int)(360*sum), (int)(360*por+1));
			}else{
				g.fillRect(0, (int)(sum*h), w, (int)(por*h));
			}
			
			sum += por;
		}
		
		if(radial){
			g.setColor(Color.BLACK);
			// A one-degree black slice marks where the summed portions end, then the outline is
			// drawn in fillColor.
			g.fillArc(0, 0, w, h, (int)(360*sum), 1);
			g.setColor(fillColor);
			g.drawOval(0, 0, w, h);			
		}
		
		g.dispose();
		
		return bi;
	}
	
}
