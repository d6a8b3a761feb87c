package com.esri.texture.preparation.rectify.image.op.facade;

import com.esri.texture.preparation.rectify.geom2D.Polygon2D;
import com.esri.texture.preparation.rectify.image.op.ImageOp;
import com.esri.texture.preparation.rectify.image.op.color.ColorPortion;
import com.esri.texture.preparation.rectify.image.op.color.ColorSet;
import com.esri.texture.preparation.rectify.image.op.stats.Histogram3D;
import com.esri.texture.preparation.rectify.image.op.stats.PatchHistogram3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import org.corebounce.math.Vector2D;
import org.corebounce.video.Frame;

/**
 * A facade has as its key components
 * - its corner coordinates. Basically these are the corner coordinates of a parallelogram, in painter's coordinates.
 * 		They are clockwise
 */
public class Facade extends ImageOp {
	
	private static final boolean DBG = false;

	Growth growthParams;

	/**
	 * Bounds of the facade in image coordinates
	 */
	Polygon2D bounds;

	ArrayList<ColorPortion> colorSet;


	private void init() {
		
	}
	
	public Facade() {
		init();
	}
	public Facade(float[][][] inData) {
		init();
		setInData( inData);
	}
	public Facade(Frame frame) {
		init();
		setInFrame( frame);
	}
	public Facade(BufferedImage inImage) {
		init();
		setInImage( inImage);
	}
	
	@Override
	public float[][][] execute() {
		// The result is returned without any processing here.
		return outData;
	}

	public BufferedImage getGrowthInfoImage( 
		Growth growth,
		int alphaThreshold,
		boolean showPrecision
	) {
		int ix, iy;
		
		BufferedImage mImage = getMaskImage( growth, alphaThreshold, false);
		PatchHistogram3D ph = growth.ph;
		
		int nx = ph.getNX();
		int ny = ph.getNY();
		int xIndent = ph.getXIndent();
		int yIndent = ph.getYIndent();
		
		int patchSize = ph.getPatchSize();

		// With patchSize 50, the chart strips are 10 pixels high; one sits at the top of the patch
		// and, with showPrecision, one sits at the bottom.
		int histoPatchSize = patchSize / 5;
		int chartSize = ph.getChartSize();
		
		ColorSet[][] cSets = growth.propagatedColorSets;

		Graphics2D g = mImage.createGraphics();
		
			for( ix = 0; ix < nx; ix++ ) {
				for( iy = 0; iy < ny; iy++ ) {

					int xStart = xIndent+patchSize*ix;
					int xEnd = xStart+patchSize-1;
					int yStart = yIndent+patchSize*iy;
					int yEnd = yStart+patchSize-1;
					
					// This requires that a growth has already allocated propagatedColorSets.
					// Patches left null are not drawn.
					ColorSet colorSet = cSets[ix][iy];
					if( colorSet!= null) {
						// Simple 3D effect
						g.setColor( Color.GRAY);
						g.drawLine( xStart, yStart, xEnd, yStart);
						g.drawLine( xStart, yStart, xStart, yStart+patchSize);
						g.setColor( Color.BLACK);
						g.drawLine( xStart, yEnd, xEnd, yEnd);
						g.drawLine( xEnd, yStart, xEnd, yEnd);
						
						// Draw color set chart
						g.drawImage( 
							colorSet.toRectChartImage( patchSize-2, histoPatchSize, true, chartSize), 
							xStart+1, 
							yStart+1,
							null
						);
					}
					
					if( showPrecision) {
						// Draw color portion chart
						g.drawImage( 
							ph.getHistogram3D( ix, iy).getColorPortionsMinSum( (float)0.9999).toRectChartImage( patchSize-2, histoPatchSize, true, chartSize), 
							xStart+1, 
							yStart+1+patchSize-histoPatchSize-2,
							null
						);
					}
				}
			}
		
		//
		// Mark the initial patch
		//
		g.setColor( new Color(200, 200, 255));
		g.setStroke(
			new BasicStroke(4.0F)
		);
		
		// With patchSize 50, this is 50-20-6 = 24, which fits the marker between the two strips
		// with 3-pixel margins.
		int rectHeight = patchSize-2*histoPatchSize-6;
		
		int xStart0 = xIndent+patchSize*growth.xp0;
		int yStart0 = yIndent+patchSize*growth.yp0;

		g.drawRect( xStart0+3, yStart0+histoPatchSize+3, patchSize-6, rectHeight);
		
		if( growth.estimateColorSet != null) {
			g.drawImage( 
				growth.estimateColorSet.toRectChartImage( patchSize-10, rectHeight-4, true, chartSize), 
				xStart0+5, 
				yStart0+histoPatchSize+5,
				null
			);
		}
		
		g.dispose();
		
		return mImage;
	}
		
		
	
	public BufferedImage getMaskImage( 
		Growth growth,
		int alphaThreshold,
		boolean showFullPatchGrid
	) {
		// Callers get null when no input image is set.
		if( inImage == null) {
			return null;
		}

		// Create the mask with alpha values
		//
		inWidth = inImage.getWidth();
		inHeight = inImage.getHeight();
		BufferedImage mImage = 
			new BufferedImage( inWidth, inHeight, BufferedImage.TYPE_INT_ARGB);
		// The image starts fully transparent, so only the drawn bounds and grid show over the
		// input.
		mImage.getAlphaRaster().setPixels( 0, 0, inWidth, inHeight, new int[inWidth*inHeight]);
		Graphics2D g = mImage.createGraphics();

		
		//
		// Draw the general bounds
		if( bounds != null) {
			Polygon polygon = new Polygon();
			for( Vector2D c: bounds.getVertices()) {
				// Vertex coordinates are truncated to whole pixels.
				polygon.addPoint( (int)c.c[0], (int)c.c[1]);
			}
			// alphaThreshold is used as the fill alpha and must lie in 0..255, or Color throws.
			g.setColor( new Color( 0, 0, 100, alphaThreshold));
			g.fillPolygon( polygon);
		}
		
		//
		// Draw the growth
		//
		if( growth != null) {
		
				int[] pBounds = growth.pBounds;
				int patchSize = growth.ph.getPatchSize();
				int xIndent = growth.ph.getXIndent();
				int yIndent = growth.ph.getYIndent();
				
				// The -1 puts lines on the last pixel of the preceding patch, matching the grid
				// lines below.
				int xStart = xIndent+patchSize*pBounds[0]-1;
				int xEnd = xIndent+patchSize*(pBounds[2]+1)-1;
				int yStart = yIndent+patchSize*pBounds[1]-1;
				int yEnd = yIndent+patchSize*(pBounds[3]+1)-1;
				
				//
				// Draw the outer bounds
				//
				{
					Stroke tempStroke = g.getStroke();
					g.setStroke(
						new BasicStroke(3.0F)
					);

					g.setColor( new Color( 200, 200, 255));
					// The rectangle is inset so the 3-pixel stroke stays inside the grown area.
					g.drawRect( xStart+1, yStart+1, xEnd-2-xStart, yEnd-2-yStart);
					g.setStroke( tempStroke);
				}
				
				int ixStart = pBounds[0];
				int iyStart = pBounds[1];
				int ixEnd = pBounds[2];
				int iyEnd = pBounds[3];

				//
				// Draw the internal grid square borders
				//
				g.setColor( Color.BLACK);

				if( showFullPatchGrid) {
					ixStart = 0;
					iyStart = 0;
					ixEnd = growth.ph.getNX()-1;
					iyEnd = growth.ph.getNY()-1;
					
					// The full grid starts one pixel before the first patch and ends on the last
					// pixel of patch nx-1.
					xStart = xIndent-1;
					yStart = yIndent-1;
					xEnd = xIndent+patchSize*(ixEnd+1)-1;
					yEnd = yIndent+patchSize*(iyEnd+1)-1;
				}

				g.drawLine( xStart, yStart, xStart, yEnd);
				for( int ix = ixStart; ix <= ixEnd; ix++ ) {
					// This is the last pixel column of patch ix. With indent 10 and patchSize 32,
					// ix 0 gives x = 41.
					int x = xIndent+patchSize*ix+patchSize-1;
					g.drawLine( x, yStart, x, yEnd);
				}

				g.drawLine( xStart, yStart, xEnd, yStart);
				for( int iy = iyStart; iy <= iyEnd; iy++ ) {
					int y = yIndent+patchSize*iy+patchSize-1;
					g.drawLine( xStart, y, xEnd, y);
				}
		}

		g.dispose();

		return mImage;
	}

	//
	// Facade growing
	//

	/**
	 * Grows a facade upward from the anchor patch (xp, yp) as long as the patches above
	 * contain the colors of the estimated reference color set.
	 */
	public static Facade growFrom( 
		PatchHistogram3D ph,
		int xp,
		int yp,
		Growth growth
	) {
		Facade facade = new Facade( ph.getInImage());
		
		double distanceTolerance = growth.distanceTolerance;

		//
		// Estimate the color set corresponding to the reference patch
		//
		ColorSet refSet = Facade.estimateColorSet( ph, xp, yp, distanceTolerance);
		
		// qMin is the highest row (smallest y) reached by any single ref color. If color A climbs
		// from row 5 to row 3 and color B to row 1, qMin is 1. An empty refSet leaves just the
		// anchor row.
		int qMax = yp;
		int qMin = qMax;
		int mSize = refSet.size();
		 
		for( int iC = 0; iC < mSize; iC++ ) {

			ColorPortion ci = refSet.get( iC);
			int jEnd;
			// A color climbs only while every patch above still holds it; the first miss stops
			// that color, and row 0 is the highest reachable.
			for( jEnd = qMax; jEnd > 0; jEnd-- ) {
				Histogram3D h = ph.getHistogram3D( xp, jEnd-1);
				boolean f = h.hasColor( ci.color, distanceTolerance, growth.minPortion);
				if( !f) break;
			}
			if( jEnd < qMin) qMin = jEnd;
		}
		
		// The facade stays one patch column wide, spanning rows qMin to yp.
		int[] b = new int[] {xp, qMin, xp, qMax};
		facade.bounds = Facade.facadeBounds( ph, b);

		return facade;
	}


	/**
	 * Growth directions
	 */
	public static final int DIR_HOR = 0;
	public static final int DIR_VER = 1;
	public static final int DIR_DIAG_DOWN = 2;
	public static final int DIR_DIAG_UP = 3;
	
	
	static int nDerivExecs = 0;
	static int nPropExecs = 0;

	/**
	 * Unites all portions of h whose colors lie within the growth distance tolerance
	 * of the reference color; returns null if there are none.
	 */
	public static ColorPortion deriveColorPortion( 
		ColorPortion refCi,
		ColorSet h,
		Growth growth
	) {
		
		ColorPortion maxCi = null;

		for( ColorPortion ci: h.colorPortions) {
			double distance = ColorSet.distance( refCi.color, ci.color, h.chartSize);
			if( distance <= growth.distanceTolerance) {
				// The first match seeds a new portion; later matches within the tolerance are
				// united into it.
				if( maxCi == null) {
					maxCi = new ColorPortion( ci);
				}
				else {
					maxCi.uniteWith( ci);
				}
			}
		}	
		
		return maxCi;
	}

	/**
	 * Propagates a color set from a reference pixel patch to a similar test patch
	 */
	public static ColorSet propagate( 
		ColorSet refSet, 
		ColorSet h,
		Growth growth
	) {
			// This static counter is shared by all calls and is reset only by growFrom_2. It
			// limits debug output to the first 9 calls.
			nPropExecs++;
			if( nPropExecs < 10 && DBG) {
				System.out.println( "Executing Facade.propagate(..) for the " + nPropExecs + "th time.");
			}
		
		ColorSet set = new ColorSet();
		for( int i = 0; i < refSet.size(); i++) {
			ColorPortion ci = refSet.get( i);
			ColorPortion cj = deriveColorPortion( ci, h, growth);
			if( nPropExecs < 10 && DBG) {
				System.out.println( "Facade.propagate(..) derived colors ci, cj: " + ci.color + ", " + (cj==null?"null":cj.color));
			}
			// A ref color with no counterpart is carried over as is, so the result always has
			// refSet.size() entries in refSet order. Callers rely on this index alignment.
			if( cj == null) {
				cj = new ColorPortion( ci);
			}
			set.add( cj);
		}
		if( nPropExecs < 10 && DBG) {
			System.out.println( 
				"Executed  Facade.propagate(..):" +
				"\nset derived: " + set
			);
		}
			
		return set;
	}

	/**
	 * Tells whether at least nColors colors of refSet have a counterpart in h
	 */
	public static boolean shareNColors( 
		ColorSet refSet, 
		ColorSet h, 
		int nColors,
		Growth growth
	) {
		int count = 0;
		for( ColorPortion ci: refSet.colorPortions) {
			ColorPortion cj = deriveColorPortion( ci, h, growth);
			if( cj != null) {
				count++;
			}
		}
		// nColors 0 always yields true.
		if( count >= nColors) return true;
		return false;
	}


	/**
	 * Tries to extend the patch bounds by one line in the direction growth.dir.
	 * The direction is deactivated when too few patches of the new line share a color
	 * with their neighbours inside the bounds.
	 */
	public static void dirGrow_2( 
		PatchHistogram3D ph,
		Growth growth
	) {
		int x0 = growth.pBounds[0];
		int y0 = growth.pBounds[1];
		int x1 = growth.pBounds[2];
		int y1 = growth.pBounds[3];
		
		// The per line number of the patches sharing a color with the boundary set
		int sumSharedColors = 0;
		
		// Direction values map onto activeDirs slots by number. DIR_HOR tests the row above (UP),
		// DIR_VER the column to the left (LEFT), DIR_DIAG_DOWN the column to the right (RIGHT),
		// and DIR_DIAG_UP the row below (DOWN).
		switch( growth.dir) {
			case DIR_HOR:
				{
					int y = y0-1;
					// At the grid edge the direction is switched off. Every call either grows by
					// one line or switches a direction off, so the loop in growFrom_2 ends.
					if( y < 0) {
						growth.activeDirs[Growth.UP] = false;
						break;
					}
					int lineSize = x1-x0+1;
					boolean[] shareColorPerPatch = new boolean[lineSize];
					
					for( int x = x0; x <= x1; x++ ) {
						// test if can grow to x,y-1
						ColorSet refSet = growth.propagatedColorSets[x][y0];
						
						ColorSet testCSet = 
							ph.getHistogram3D( x, y).getColorPortionsMinSum( growth.minPortionSum);
						// The propagated set is stored before the decision, so a rejected line
						// still leaves its sets in propagatedColorSets.
						growth.propagatedColorSets[x][y] = 
							propagate( refSet, testCSet, growth);
						shareColorPerPatch[x-x0] = 
							shareNColors( refSet, testCSet, 1, growth);
						if( shareColorPerPatch[x-x0]) {
							sumSharedColors++;
						}
					}
					
					// With 5 patches in the line and ratio 0.5, at least 3 must share a color (2.5
					// rounds up in effect).
					if( 
						sumSharedColors >= lineSize*growth.minShareAColorRatio
					) {
						growth.pBounds[1] = y;
					}
					else {
						growth.activeDirs[Growth.UP] = false;
					}
				}
				break;
			case DIR_VER:
				{
					int x = x0-1;
					if( x < 0) {
						growth.activeDirs[Growth.LEFT] = false;
						break;
					}
					
					int lineSize = y1-y0+1;
					boolean[] shareColorPerPatch = new boolean[lineSize];
					
					for( int y = y0; y <= y1; y++ ) {
						ColorSet refSet = growth.propagatedColorSets[x0][y];
						ColorSet testCSet = 
							ph.getHistogram3D( x, y).getColorPortionsMinSum( growth.minPortionSum);
						growth.propagatedColorSets[x][y] = 
								propagate( refSet, testCSet, growth);
						shareColorPerPatch[y-y0] = 
							shareNColors( refSet, testCSet, 1, growth);
						if( shareColorPerPatch[y-y0]) {
							sumSharedColors++;
						}
					}
					
					if( 
						sumSharedColors >= lineSize*growth.minShareAColorRatio
					) {
						growth.pBounds[0] = x;
					}
					else {
						growth.activeDirs[Growth.LEFT] = false;
					}
				}
				break;
				
			case DIR_DIAG_DOWN:
				{
					int x = x1+1;
					if( x > ph.getNX()-1) {
						growth.activeDirs[Growth.RIGHT] = false;
						break;
					}
					
					int lineSize = y1-y0+1;
					boolean[] shareColorPerPatch = new boolean[lineSize];
					
					for( int y = y0; y <= y1; y++ ) {
						ColorSet refSet = growth.propagatedColorSets[x1][y];
						ColorSet testCSet = 
							ph.getHistogram3D( x, y).getColorPortionsMinSum( growth.minPortionSum);
						growth.propagatedColorSets[x][y] = 
								propagate( refSet, testCSet, growth);
						shareColorPerPatch[y-y0] = 
							shareNColors( refSet, testCSet, 1, growth);
						if( shareColorPerPatch[y-y0]) {
							sumSharedColors++;
						}
					}
					
					if( 
						sumSharedColors >= lineSize*growth.minShareAColorRatio
					) {
						growth.pBounds[2] = x;
					}
					else {
						growth.activeDirs[Growth.RIGHT] = false;
					}
				}
				break;
				
			case DIR_DIAG_UP:
				{
					int y = y1+1;
					if( y > ph.getNY()-1) {
						growth.activeDirs[Growth.DOWN] = false;
						break;
					}
					
					int lineSize = x1-x0+1;
					boolean[] shareColorPerPatch = new boolean[lineSize];
					
					for( int x = x0; x <= x1; x++ ) {
						ColorSet refSet = growth.propagatedColorSets[x][y1];
						ColorSet testCSet = 
							ph.getHistogram3D( x, y).getColorPortionsMinSum( growth.minPortionSum);
						growth.propagatedColorSets[x][y] = 
								propagate( refSet, testCSet, growth);
						shareColorPerPatch[x-x0] = 
							shareNColors( refSet, testCSet, 1, growth);
						if( shareColorPerPatch[x-x0]) {
							sumSharedColors++;
						}
					}
					
					if( 
						sumSharedColors >= lineSize*growth.minShareAColorRatio
					) {
						growth.pBounds[3] = y;
					}
					else {
						growth.activeDirs[Growth.DOWN] = false;
					}
				}
				break;
				
		}
	}

	/**
	 * Converts patch bounds [xMin, yMin, xMax, yMax] to an image polygon
	 */
	public static Polygon2D facadeBounds( 
		PatchHistogram3D ph,
		int[] b
	) {
			int width = ph.getPatchSize();
			int xIndent = ph.getXIndent();
			int yIndent = ph.getYIndent();
			// The max corners are one past the last patch pixel. With indent 10, patch size 32 and
			// b {2,1,3,1}, x runs 74..138 and y runs 42..74.
			int imCornerA = xIndent+width*b[0];
			int imCornerB = xIndent+width*(b[2]+1);
			int imCornerC = yIndent+width*b[1];
			int imCornerD = yIndent+width*(b[3]+1);
			
			Vector2D f0 = new Vector2D( imCornerA, imCornerC);
			Vector2D f1 = new Vector2D( imCornerB, imCornerC);
			Vector2D f2 = new Vector2D( imCornerB, imCornerD);
			Vector2D f3 = new Vector2D( imCornerA, imCornerD);
			return new Polygon2D( f0, f1, f2, f3);
	}

	/**
	 * Grows a facade from the anchor patch in all four directions until none can grow further.
	 */
	public static Facade growFrom_2( 
			Growth growth
	) {
		// This resets the debug counter used by propagate.
		nPropExecs = 0;
		
		PatchHistogram3D ph = growth.ph;
		
		Facade facade = new Facade( ph.getInImage());
		
		int xp0 = growth.xp0;
		int yp0 = growth.yp0;
		
		double distanceTolerance = growth.distanceTolerance;

		//
		// Estimate the color set corresponding to the reference patch
		//
		ColorSet refSet = Facade.estimateColorSet( ph, xp0, yp0, distanceTolerance);
		growth.estimateColorSet = refSet;
		
		// A fresh grid replaces any earlier results; a null entry marks a patch the growth has not
		// reached.
		growth.propagatedColorSets = new ColorSet[ph.getNX()][ph.getNY()];
		
		ColorSet testSet = 
				ph.getHistogram3D( xp0, yp0).getColorPortionsMinSum( growth.minPortionSum);
			
		// Propagate the refSet to the initial patch
		growth.propagatedColorSets[xp0][yp0] = propagate( refSet, testSet, growth);
		
		Arrays.fill( growth.activeDirs, true);
		
		// This overrides any ratio the caller set.
		growth.minShareAColorRatio = 0.5;
		
		growth.pBounds = new int[] {xp0, yp0, xp0, yp0};
		
		boolean[] activeDirs = growth.activeDirs;
		
		// The four directions take turns one line at a time, so the bounds grow roughly evenly
		// until every direction has stopped.
		while( activeDirs[0] || activeDirs[1] || activeDirs[2] || activeDirs[3]) {
			for( int dir = 0; dir < 4; dir++ ) {
				if( activeDirs[dir]) {
					growth.dir = dir;
					dirGrow_2( ph, growth);
				}
			}
		}
		
		facade.bounds = Facade.facadeBounds( ph, growth.pBounds);
						
		return facade;
	}
	

	/**
	 * Accumulates the row color sets of the anchor row, from the anchor patch to the left.
	 */
	public static Facade grow_3( 
			Growth growth
	) {
		
		PatchHistogram3D ph = growth.ph;
		
		Facade facade = new Facade( ph.getInImage());

		int xp0 = growth.xp0;
		int yp0 = growth.yp0;

		int nx = ph.getNX();
		
		growth.propagatedColorSets = new ColorSet[nx][ph.getNY()];

		Growth growthJ = growth;
		// growthJ is the same object as growth, so this threshold is changed on the caller's
		// Growth as well.
		growthJ.minPortionSum = 0.9999F;

		// Through estimateColorSetHor_2, this requires xp0 >= 1. It also overwrites pBounds and
		// the two anchor-row entries of propagatedColorSets.
		estimateColorSet( growthJ, DIR_HOR);
		
		// Compute the color set of dominant colors in the patches of the anchor row
		int[] pBounds = new int[] {0, yp0, nx-1, yp0};
		ColorSet refSet = ph.computeMultiPatchHistogram( pBounds);

		growthJ.estimateColorSet = refSet;
		 
		ColorSet[] testRowSets = new ColorSet[nx];
		ColorSet[] testRowSetsPropagated = new ColorSet[nx];

		int iRow = yp0;
		{

			//
			// Find the dominant colors in all patches in the specific row
			//

			for( int ix = 0; ix < nx; ix++ ) {
				// Patches keep colors above a 0.02 portion. They are matched against the row set
				// with tolerance 0.2.
				testRowSets[ix] = ph.getHistogram3D( ix, iRow).getColorPortions( 0.02F);
				
				// The propagated values we keep to accumulate the color set of the row
				testRowSetsPropagated[ix] = refSet.propagate( testRowSets[ix], 0.2);
			}
			
			//
			// Test the first set with each of the other sets and compute the match vector
			//
			int mSize = refSet.size();
			ColorPortion[][] corrs = new ColorPortion[mSize][nx];
			
			// Test pair by pair
			for( int iRefPortion = 0; iRefPortion < mSize; iRefPortion++ ) {
				
				Color refColor = refSet.get( iRefPortion).color;
				
				// Compare the reference color with each of the colors of the other sets
				for( int iPortion = 0; iPortion < nx; iPortion++ ) {
					ColorPortion testColor = testRowSets[iPortion].respond( refColor, 0.2);
					corrs[iRefPortion][iPortion] = testColor;
				}	
			}
			

			// Accumulate the propagated row sets
			{
				int[] xOfLeastColorIndexes = new int[mSize];
				Arrays.fill( xOfLeastColorIndexes, -1);
				
				
				// Walk from the anchor patch to the left edge of the row
				for( int ix0 = xp0; ix0 >= 0; ix0-- ) {
					ColorSet testSet = testRowSetsPropagated[ix0];
					{
						ColorSet sumSet = new ColorSet();
						growthJ.propagatedColorSets[ix0][iRow] = sumSet;
						for( int ix1 = 0; ix1 < mSize; ix1++ ) {
							// The color index is at ix1
							
							// If the color index has not been found before and then exists at current x
							if( xOfLeastColorIndexes[ix1] < 0 && testSet.get( ix1) != null) {
								xOfLeastColorIndexes[ix1] = ix0;
									
								// Accumulate the x-row
								sumSet.add( testSet.get( ix1));
							}
						}
					}	
				}
			}
		}

		return facade;		

	}

	/**
	 * Accumulates the column color sets of the anchor column, from the anchor patch upward.
	 */
		public static Facade grow_4( 
				Growth growth
		) {
			
			PatchHistogram3D ph = growth.ph;
			
			Facade facade = new Facade( ph.getInImage());

			int xp0 = growth.xp0;
			int yp0 = growth.yp0;

			int nx = ph.getNX();
			int ny = ph.getNY();
			
			growth.propagatedColorSets = new ColorSet[nx][ny];
			
			growth.minPortionSum = 0.9999F;
			// The reference set is built from the whole anchor column.
			int[] pBounds = new int[] {xp0, 0, xp0, ny-1};
			ColorSet refSet = ph.computeMultiPatchHistogram( pBounds);
			growth.estimateColorSet = refSet;
			 
			ColorSet[] testRowSets = new ColorSet[ny];
			ColorSet[] testRowSetsPropagated = new ColorSet[ny];

			for( int iy = 0; iy < ny; iy++ ) {
				testRowSets[iy] = ph.getHistogram3D( xp0, iy).getColorPortions( 0.02F);
				testRowSetsPropagated[iy] = refSet.propagate( testRowSets[iy], 0.2);
			}
			
			//
			// Test the first set with each of the other sets and compute the match vector
			//
			int mSize = refSet.size();
			ColorPortion[][] corrs = new ColorPortion[mSize][ny];
			
			// Test pair by pair
			for( int iRefPortion = 0; iRefPortion < mSize; iRefPortion++ ) {
				
				Color refColor = refSet.get( iRefPortion).color;
				
				// Compare the reference color with each of the colors of the other sets
				for( int iPortion = 0; iPortion < ny; iPortion++ ) {
					ColorPortion testColor = testRowSets[iPortion].respond( refColor, 0.2);
					corrs[iRefPortion][iPortion] = testColor;
				}	
			}
			

			// Accumulate the propagated column sets
			{
				int[] yOfLeastColorIndexes = new int[mSize];
				Arrays.fill( yOfLeastColorIndexes, -1);
				
				// The walk goes from the anchor up to row 0. As in grow_3, each color is credited
				// only to the first patch where it appears.
				for( int iy0 = yp0; iy0 >= 0; iy0-- ) {
					ColorSet testSet = testRowSetsPropagated[iy0];
					
					{
						ColorSet sumSet = new ColorSet();
						growth.propagatedColorSets[xp0][iy0] = sumSet;
						for( int iy1 = 0; iy1 < mSize; iy1++ ) {	
							// The color index is at iy1
							
							// If the color index has not been found before and then exists at current iy0
							if( yOfLeastColorIndexes[iy1] < 0 && testSet.get( iy1) != null) {
								yOfLeastColorIndexes[iy1] = iy0;
									
								// Accumulate the x-column
								sumSet.add( testSet.get( iy1));
							}
						}
					}
						
				}
			}
			return facade;
		}
		
	public static void growSingleColor( 
		Growth growth,
		Color color
	) {
		growColorPureLocalSearch( growth, color);
	}
	
	/**
	 * 	Grow the area where the given color can be found as the only color in respective patch histograms
	 * 
	 * @param growth
	 * @param color
	 */
	public static void growColorPureLocalSearch( 
			Growth growth,
			Color color
	) {
		
		PatchHistogram3D ph = growth.ph;
		
		int nX = ph.getNX();
		
		int xp0 = growth.xp0;
		int yp0 = growth.yp0;
		
		ColorSet colSet = ph.getHistogram3D( xp0, yp0).getColorPortions( growth.minPortion);
		// This requires propagatedColorSets to be allocated. The anchor gets only the portion that
		// responds to the given color.
		growth.propagatedColorSets[xp0][yp0] = 
			new ColorSet( colSet.respond( color, growth.distanceTolerance));
		
		ArrayList<Point> pixels = new ArrayList<Point>();
		Point startPixel = new Point( xp0, yp0);
		pixels.add( startPixel);
		 
		// This is a breadth-first wave. A patch is entered once, because a non-null entry marks it
		// as visited.
		while( pixels.size() > 0) {
			ArrayList<Point> nextPixels = new ArrayList<Point>();
			for( int p = 0; p < pixels.size(); p++) {
				
				Point pixel = pixels.get( p);
				// Each step compares against the neighbour's own matched color, so the color may
				// drift gradually across the wave.
				Color colRef = growth.propagatedColorSets[pixel.x][pixel.y].get( 0).color;
				
				ColorPortion testColPortion;

				if( pixel.x > 0 && growth.propagatedColorSets[pixel.x-1][pixel.y] == null) {
					// Try to grow to left
					colSet = ph.getHistogram3D( pixel.x-1, pixel.y).getColorPortions( growth.minPortion);
					testColPortion = 
						colSet.respond( colRef, growth.distanceTolerance);
					if( testColPortion != null) {
						growth.propagatedColorSets[pixel.x-1][pixel.y] = new ColorSet( testColPortion);
						nextPixels.add( new Point( pixel.x-1, pixel.y));
					}
				}
				
				if( pixel.x < nX-1 && growth.propagatedColorSets[pixel.x+1][pixel.y] == null) {
					// Try to grow to right
					colSet = ph.getHistogram3D( pixel.x+1, pixel.y).getColorPortions( growth.minPortion);
					testColPortion = 
						colSet.respond( colRef, growth.distanceTolerance);
					if( testColPortion != null) {
						growth.propagatedColorSets[pixel.x+1][pixel.y] = new ColorSet( testColPortion);
						nextPixels.add( new Point( pixel.x+1, pixel.y));
					}
				}
				
				if( pixel.y > 0 && growth.propagatedColorSets[pixel.x][pixel.y-1] == null) {
					// Try to grow up
					colSet = ph.getHistogram3D( pixel.x, pixel.y-1).getColorPortions( growth.minPortion);
					testColPortion = 
						colSet.respond( colRef, growth.distanceTolerance);
					if( testColPortion != null) {
						growth.propagatedColorSets[pixel.x][pixel.y-1] = new ColorSet( testColPortion);
						nextPixels.add( new Point( pixel.x, pixel.y-1));
					}
				}
				
				if( pixel.y < ph.getNY()-1 && growth.propagatedColorSets[pixel.x][pixel.y+1] == null) {
					// Try to grow down
					colSet = ph.getHistogram3D( pixel.x, pixel.y+1).getColorPortions( growth.minPortion);
					testColPortion = 
						colSet.respond( colRef, growth.distanceTolerance);
					if( testColPortion != null) {
						growth.propagatedColorSets[pixel.x][pixel.y+1] = new ColorSet( testColPortion);
						nextPixels.add( new Point( pixel.x, pixel.y+1));
					}
				}
			}
			pixels = nextPixels;
			
		}
	}

	/**
	 * Follows the color upward from the anchor patch, adapting it to each matching patch
	 * 
	 * @param growth
	 * @param color
	 */
	public static void growSingleColorUp( 
		Growth growth,
		Color color
	) {

		PatchHistogram3D ph = growth.ph;
		
		// Grow upward
		for( int xp = growth.xp0, yp = growth.yp0; yp >= 0; yp-- ) {
			
			ColorSet colorSet = ph.getHistogram3D( xp, yp).getColorPortions( growth.minPortion);
			ColorPortion testResponse = colorSet.respond( color, growth.distanceTolerance);
			if( testResponse != null) {
				ColorSet testSet = new ColorSet( testResponse);
				growth.propagatedColorSets[xp][yp] = testSet;
				// After a match, the color is updated to the response, so the search follows
				// gradual shading upward.
				color = testResponse.color;
			}
		}
	}
	
	
	public static Facade growMonad( 
			Growth growth
	) {
		
		PatchHistogram3D ph = growth.ph;
		
		return new Facade( ph.getInImage());
	}

	/**
	 * Returns the summary ColorSet - the upper level set of dominant colors
	 * 
	 * 
	 * @param growth
	 * @return
	 */
	public static ColorSet estimateColorSet_3x3( 
			Growth growth
	) {
		
		PatchHistogram3D ph = growth.ph;
		
		int xp0 = growth.xp0;
		int yp0 = growth.yp0;
		
		double distanceTolerance = growth.distanceTolerance;

		//
		// Estimate the color set corresponding to the 3x3 area around the reference patch
		//
		int[] mAreaBounds = new int[] {xp0-1, yp0-1, xp0+1, yp0+1};
		ColorSet mSet = ph.computeMultiPatchHistogram( mAreaBounds);
		int mSize = mSet.size();
		
		ColorSet[][] sets = new ColorSet[3][3];
		ColorSet[][] propagatedSets = new ColorSet[3][3];
		
		int[] corr = new int[mSize];

		for( int dX = 0; dX <= 2; dX++ ) {
			for( int dY = 0; dY <= 2; dY++ ) {
				Histogram3D h = ph.getHistogram3D( xp0-1+dX, yp0-1+dY);
				sets[dX][dY] = h.getColorPortionsMinSum( growth.minPortionSum);
				ColorSet set = sets[dX][dY];
				propagatedSets[dX][dY] = mSet.propagate( set, distanceTolerance);
				// This writes into propagatedColorSets, which must already be allocated.
				growth.propagatedColorSets[xp0-1+dX][yp0-1+dY] = propagatedSets[dX][dY];
				
				for( int m = 0; m < mSize; m++ ) {
					if( propagatedSets[dX][dY].get( m) != null) {
						corr[m]++;
					}
				}
			}
		}
		
		for( int m = 0; m < corr.length; m++ ) {

		}
		
		return mSet;
	}

	/**
	 * Returns the summary ColorSet - the upper level set of dominant colors
	 * 
	 * 
	 * @param growth
	 * @param dir 
	 * @return
	 */
	public static ColorSet estimateColorSet( 
			Growth growth, 
			int dir
	) {
		
		// Every branch returns null; only DIR_HOR updates growth first.
		switch( dir) {
		case DIR_HOR:
 			return estimateColorSetHor_2( growth);
		case DIR_VER:
			return null;
		case DIR_DIAG_DOWN:
			return null;
		case DIR_DIAG_UP:
			return null;
		}
		return null;
	}
	
	/**
	 * Walks the bounds from the anchor patch to the left edge of its row,
	 * computing the common color set of each extent.
	 * 
	 * @param growth
	 * @return
	 */
	public static ColorSet estimateColorSetHor( 
			Growth growth
	) {
		
		int xp0 = growth.xp0;
		int yp0 = growth.yp0;
		
		Histogram3D h = growth.ph.getHistogram3D( xp0, yp0);
		ColorSet refSet = h.getColorPortionsMinSum( growth.minPortionSum);
		
		int nX = growth.ph.getNX();
		int nY = growth.ph.getNY();
		boolean loop = true;
		for( int xLeft = xp0, xRight = xp0; loop;  ) {
			growth.pBounds = new int[] {xLeft, yp0, xRight, yp0};	
			
			if( loop) {
				if( xLeft > 0) {
					xLeft--;
					growth.pBounds[0] = xLeft;
					computeCommonColorSet( growth);
				}
				else {
					loop = false;
				}
			}
		}
		
		return null;
	}

	/**
	 * Propagates the anchor patch color set to its left neighbour and sets the bounds to both patches
	 * 
	 * @param growth
	 * @return
	 */
	public static ColorSet estimateColorSetHor_2( 
			Growth growth
	) {
		
		int xp0 = growth.xp0;
		int yp0 = growth.yp0;
		
		Histogram3D h = growth.ph.getHistogram3D( xp0, yp0);
		ColorSet cSet0 = h.getColorPortionsMinSum( growth.minPortionSum);
		
		// This requires xp0 >= 1.
		h = growth.ph.getHistogram3D( xp0-1, yp0);
		ColorSet cSet1 = h.getColorPortionsMinSum( growth.minPortionSum);
		ColorSet cSet1Prop = cSet0.propagate( cSet1, growth.distanceTolerance);
		
		// The anchor keeps its own set unpropagated, and the left neighbour gets the set
		// propagated from it.
		growth.propagatedColorSets[xp0][yp0] = cSet0;
		growth.propagatedColorSets[xp0-1][yp0] = cSet1Prop;
		growth.pBounds = new int[] {xp0-1, yp0, xp0, yp0};

		return null;
	}

	/**
	 * Unites the color sets of all patches within growth.pBounds and normalizes the portions
	 * 
	 * @param growth
	 * @return
	 */
	public static ColorSet computeCommonColorSet( 
			Growth growth) {
		
		int[] pBounds = growth.pBounds;
		PatchHistogram3D ph = growth.ph;

		ColorSet cSet = new ColorSet();
		for( int x = pBounds[0]; x <= pBounds[2]; x++ ) {
			for( int y = pBounds[1]; y <= pBounds[3]; y++ ) {
				Histogram3D h = ph.getHistogram3D( x, y);
				ColorSet xySet = h.getColorPortionsMinSum( growth.minPortionSum);
				cSet.addAll( xySet);
			}
		}

		// The portions are normalized only after all patches have been added.
		cSet.normalizePortions();
		return cSet;
	}

	/**
	 * Keeps the dominant colors of the patch (xp, yp) that have correspondences in enough
	 * of its neighbouring patches.
	 * 
	 * @param ph
	 * @param xp
	 * @param yp
	 * @param distanceTolerance
	 * @return
	 */
	public static ColorSet estimateColorSet( 
			PatchHistogram3D ph, 
			int xp, 
			int yp, 
			double distanceTolerance
	) {
		
		Histogram3D h = ph.getHistogram3D( xp, yp);

		float portionThreshold = (float)0.80;
		float correspondenceRatio = (float) 0.5;
		ColorSet mSet = h.getColorPortionsMinSum( portionThreshold);	

		int nX = ph.getNX();
		int nY = ph.getNY();

		int mSize = mSet.size();
		int[] corr = new int[mSize];
				
		int xSt, xFin, ySt, yFin;
		int x, y;
		// The 3x3 window is clipped at the grid edges, so a corner anchor looks at only 4 patches
		// (itself included) and corrMax is at most 4.
		xSt = xp > 0 ? xp-1 : xp;
		xFin = xp < nX-1 ? xp+1 : xp;
		ySt = yp > 0 ? yp-1 : yp;
		yFin = yp < nY-1 ? yp+1 : yp;
		for( x = xSt; x <= xFin; x++ ) {
			for( y = ySt; y <= yFin; y++ ) {
				h = ph.getHistogram3D( x, y);
				ColorSet hSet = h.getColorPortionsMinSum( portionThreshold);
				addCorrespondences( mSet, hSet, distanceTolerance, corr);
			}
		}	
		
		int corrMax = -1;
		for( int c: corr) {
			if( c > corrMax) corrMax = c;
		}
		ColorSet resSet = new ColorSet();
		// Keep colors seen in at least half as many windows as the best color. With corrMax 9,
		// (int)(9*0.5) is 4, so a color matched in 4 of the 9 patches stays. With an empty mSet,
		// corrMax stays -1, the threshold is 0, and the result is empty.
		int corrThreshold = (int)(corrMax*correspondenceRatio);
		for( int i = 0; i < corr.length; i++ ) {
			if( corr[i] >= corrThreshold) {
				resSet.add( mSet.get( i));
			}
		}
		
		return resSet;
	}

	/**
	 * Increments corr[i] for each color of ref that has a color of test closer than deltaE
	 * 
	 * @param ref
	 * @param test
	 * @param deltaE
	 * @param corr
	 */
	public static void addCorrespondences(
		ColorSet ref,
		ColorSet test,
		double deltaE,
		int[] corr
	) {
		// Each ref color scores at most 1 per test set, however many test colors match it, so corr
		// counts patches, not color matches. corr must be at least as long as ref.
		int[] counts = new int[corr.length];
		for( int i = 0; i < ref.size(); i++ ) {
			counts[i] = 0;
			ColorPortion ci = ref.get( i);
			for( int j = 0; j < test.size(); j++ ) {
				ColorPortion cj = test.get( j);
				// The match here is strictly closer than deltaE, while deriveColorPortion accepts
				// a distance equal to the tolerance.
				if( ColorSet.distance( ci.color, cj.color, ref.chartSize) < deltaE) {
					counts[i] = 1;
				}
			}
		}
		for( int i = 0; i < corr.length; i++ ) {
			corr[i] += counts[i];
		}
	}

	/**
	 * Returns array with size equal to the size of refSet. 
	 * For each ref set color, the array holds the number of colors in testSet which
	 * appear within the a-distance set from the ref set color
	 * 
	 * @param refSet
	 * @param testSet
	 * @param a
	 * @return
	 */
	public static int[] getCorrespondenceMap(
		ColorSet refSet,
		ColorSet testSet,
		double a
	) {
		// Unlike addCorrespondences, this counts every matching test color, so one ref color can
		// score more than 1.
		int[] corr = new int[refSet.size()];
		for( int i = 0; i < refSet.size(); i++ ) {
			for( int j = 0; j < testSet.size(); j++ ) {
				if( ColorSet.distance( refSet.get( i).color, testSet.get( j).color, refSet.chartSize) < a) {
					corr[i]++;
				}
			}
		}
		return corr;
	}

	/**
	 * Sums the portions of the corresponding colors of refSet and testSet
	 * 
	 * @param refSet
	 * @param testSet
	 * @param a
	 * @return
	 */
	public static float getCorrespondence(
		ColorSet refSet,
		ColorSet testSet,
		double a
	) {
		float corr = 0.0F;
		
		int[] corrs = getCorrespondenceMap( refSet, testSet, a);
		
		// pCor is the number of test set colors corresponding to refSet.get( i)
		for( int i = 0; i < corrs.length; i++ ) {
			int pCor = corrs[i];
			ColorPortion ci = refSet.get( i);
			switch( pCor) {
			case 0:
				continue;
			// With exactly one counterpart, the ref color's own portion is added, not the test
			// portion.
			case 1:
				corr += ci.portion;
				break;
			default:
				// Search for the test set "maximally" corresponding portion
				double dMax = Double.MAX_VALUE;
				int imax = -1;
				for( int j = 0; j < testSet.size(); j++ ) {
					ColorPortion cj = testSet.get( j);
					double d = ColorSet.distance( ci.color, cj.color, refSet.chartSize);
					if( d < dMax) {
						dMax = d;
						imax = j;
					}
				}
				corr += testSet.get( imax).portion;
			}
		}
		return corr;
	}




	
	/**
	 * Parameters and state of a facade growth
	 */
	public static class Growth {
		
		/**
		 * These values must equal DIR_HOR..DIR_DIAG_UP, because growFrom_2 indexes activeDirs with
		 * the direction value.
		 */
		public static final int UP = 0;
		public static final int LEFT = 1;
		public static final int RIGHT = 2;
		public static final int DOWN = 3;
		
		/**
		 * Initial patch anchor coordinates
		 */
		public int xp0;
		public int yp0;
		
		/**
		 * active directions of growth <br><br>
		 * The indexes of the array: UP = 0, LEFT = 1, RIGHT = 2, DOWN = 3 
		 */
		public boolean[] activeDirs = new boolean[4];
		
		/**
		 * Direction of the current growth step
		 */
		public int dir;

		public double distanceTolerance;

		/**
		 * Threshold on the relative amount of the color in the histogram 3D
		 */
		public float minPortion;

		/**
		 * Threshold for the cumulative portion of the color in the histogram 3D
		 */
		public float minPortionSum;
		
		/**
		 * Estimated color set of the reference patch
		 */
		public ColorSet estimateColorSet;
		
		/**
		 * The array is indexed [x][y] over the patch grid; null means not reached.
		 */
		public ColorSet[][] propagatedColorSets;
		
		/**
		 * [ xMin, yMin, xMax, yMax ]
		 */
		public int[] pBounds;

		/**
		 * The patch description is a histogram of colors among its pixels
		 */
		public PatchHistogram3D ph;
		
		/**
		 * This is the fraction of a new line's patches that must share a color to accept it.
		 * growFrom_2 sets it to 0.5.
		 */
		public double minShareAColorRatio;
	}
}
