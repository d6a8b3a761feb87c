package com.esri.texture.preparation.rectify.geom;

import static java.lang.Math.PI;
import static java.lang.Math.atan2;
import static java.lang.Math.pow;
import static java.lang.Math.sqrt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;

import org.corebounce.collections.SortedIntMap;

/**
 * Finds up to two vanishing points by voting the intersections of all straight pairs into cells: a
 * 4-pixel grid inside the half-diagonal circle, angular and logarithmic rings outside it, and one
 * bucket per direction for parallel pairs.
 */
public class VanishingPoints_old0 {

    private static final boolean DBG = false; // enable/disable sysouts
	
	public static final int[] COL_CELL_PAIR       = new int[] {100, 100, 150, 255};
	public static final int[] COL_CELL_IMPAIR     = new int[] { 60,  60,  90, 255};
	public static final int[] COL_CELL_PAIR_HL    = new int[] {120, 100,  70, 255};
	public static final int[] COL_CELL_IMPAIR_HL  = new int[] {100,  90,  60, 255};
	public static final int[] COL_CELL_VP         = new int[] {100, 150, 100, 255};
	public static final Color C_STRAIGHT          = new Color(200, 150, 150, 255);
	public static final Color C_CUT               = new Color(100, 255, 255, 255);
	
	/**
	 * Bit flags for the mode argument of getCellsImage. They can be combined, e.g.
	 * IMG_STRAIGHTS|IMG_CUTS = 3 draws both.
	 */
	public static final int IMG_STRAIGHTS  = 1;
	public static final int IMG_CUTS       = 2;
	public static final int IMG_LOGSCALE   = 4;
	
	protected BufferedImage image;
	protected int imageW, imageH;
	
	protected final int cellSize = 4;
	protected double radius;
	protected double dAlpha;                   // steps for the outside cells (angular partion) 
	protected double nSectors;                 // number of sectors for outside cells
	protected double logRadius, logDenom;      // auxiliary variabler for logarithmic partitioning of outside cells
	
	protected ArrayList<PolarStraight> straights;
	protected SortedIntMap<Cell> cellMap;      // contains all cells (used to populate raster with IDs)
	protected ArrayList<Cell> cells;           // contains all cells, sorted acc. to number of cuts
	protected ArrayList<Cell> insideCells;     // contains all inside cells, sorted acc. to number of cuts
	protected ArrayList<Cell> outsideCells;    // contains all outside cells, sorted acc. to number of cuts
	protected ArrayList<Cell> infinityCells;   // contains all infinity cells, sorted acc. to number of cuts

	protected ArrayList<Cell> vpCells;         // contains the cells with the vanishingpoints (up to 2 cells)
	
	/**
	 * The first vanishing point accepted by determineVPs fixes these windows. Nothing here resets
	 * them, so a second execute() keeps the windows from the first run.
	 */
	boolean angleConstraintsAreSet=false;
	boolean isInfinityAngleContraint;
	double angle1Lo = -0.1, angle1Hi=2*PI+0.1;
	double angle2Lo = -0.1, angle2Hi=2*PI+0.1;
	boolean splitRange1=false, splitRange2=false;
	   
	
	/**
	 * constructor
	 */
	public VanishingPoints_old0(BufferedImage image, ArrayList<PolarStraight> straights) {
		this.image = image;
		this.imageW = image.getWidth();
		this.imageH = image.getHeight();
		// The straights are rebuilt from theta and rho and then moved, so the caller's list is
		// left untouched. All cut coordinates are relative to the image center.
		this.straights = movedStraights(straights);
	    // Half the image diagonal, so every image pixel lies within radius of the center. For
	    // example, an 800x600 image gives 500.
	    radius = Math.sqrt( imageW*imageW + imageH*imageH )/2;
		init(radius);
	}

	/**
	 * creates a copy of the transferred straight array 
	 * where the base points were moved to the image center
	 */
	protected ArrayList<PolarStraight> movedStraights(ArrayList<PolarStraight> src) {
		ArrayList<PolarStraight> dst = new ArrayList<PolarStraight>();
		for (int i = 0; i < src.size(); i++) {
		    PolarStraight s = src.get(i);
		    PolarStraight dstStraight = new PolarStraight(s.theta, s.rho);
		    dstStraight.move( new Vect(-imageW/2, -imageH/2, 0) );
		    dst.add(dstStraight);
		}
		return dst;
	}
	
	protected void init(double radius) {
		this.radius = radius;
		// For radius 500: dAlpha = 0.008 rad, nSectors is about 785, and logDenom = ln(504/500),
		// about 0.00797.
		dAlpha      = (double)cellSize/radius;                 // alpha  = s/r
		nSectors    = 2*PI/dAlpha;                             // #sectors
		logRadius   = Math.log(radius);                        // ln(r)
		logDenom    = Math.log(radius+4) - logRadius;          // ln(r+4) - ln(r) 
	}	
	
	
	/**
	 * the main callable operation
	 */
	public ArrayList<Cell> execute() {
		// cutStraights must run first. determineVPs reads the sorted cell lists it builds.
		cutStraights();        // first, cut all straights and register cells for the cuts points
		determineVPs();        // then, determine the vanishing points
		return vpCells;
	}
	
	
	/**
	 * for all pairs of straights (O(N^2))
	 * 1) register cells which the cut point is registered in
	 * 2) (later, select vanishing point)
	 */
	public void cutStraights() {
		Vect cut2D;
		cellMap = new SortedIntMap<Cell>();
		this.cells = new ArrayList<Cell>();
		this.insideCells  = new ArrayList<Cell>();
		this.outsideCells = new ArrayList<Cell>();
		this.infinityCells= new ArrayList<Cell>();
		// Each unordered pair is visited once, so n straights give n(n-1)/2 votes. For example, 50
		// straights give 1225.
		for (int i = 0; i < straights.size(); i++) {
			for (int j = i+1; j < straights.size(); j++) {
				PolarStraight s1 = straights.get(i);
				PolarStraight s2 = straights.get(j);
				if ( (cut2D=s1.cut2D(s2)) != null ) {
					addCut(cut2D, s1, s2);
				}
				else {
					// When cut2D yields no point, the pair is counted as an infinity cut under the
					// direction of s1.
					addInfinityCut(s1.direction.angle2D(), s1, s2);
				}
			}
		}
		sortCells();    // sort the cells list (acc. to number of cuts in the cell)
	}

	/**
	 * - sets angle constraints (only when first time called)
	 * - can be used furthermore as test... 
	 */
	protected void setAngleConstraints(double baseAngle, boolean infinityAngle) {
		// Only the first call takes effect. Later cells are tested with allowedAngle against the
		// windows set here.
		if (angleConstraintsAreSet) return;                // already set?
		isInfinityAngleContraint = infinityAngle;
		if (infinityAngle) {
			splitRange2 = false;
			// Example for a base of 0: window 1 is 81..99 degrees and window 2 is 261..279
			// degrees.
			angle1Lo = baseAngle + 81.0/180*PI;            // +81 degrees
			angle1Hi = angle1Lo + 18/180.0*PI;             // angle-window is     18  degrees
			angle2Lo = angle1Lo + PI;                      // (opposite direction)
			boolean noSplitFurthermore = false;
			// If the low end wraps past 2*PI, the high end wraps too, so the window stays
			// contiguous and needs no split.
			if (angle2Lo >= 2*PI) {
				angle2Lo -= 2*PI;
				noSplitFurthermore = true;
			}
			angle2Hi = angle1Hi + PI;
			if (angle2Hi >= 2*PI)  {
				angle2Hi -= 2*PI;
				splitRange2 = !noSplitFurthermore;
			}
			else splitRange2 = false;
		}
		else {
			splitRange1 = false;
			splitRange2 = false;
			// Example for a base of 0: window 1 is 90..135 degrees and window 2 is 225..270
			// degrees.
			angle1Lo = baseAngle + PI/2;       // +90 deg
			if (angle1Lo >= 2*PI) angle1Lo -= 2*PI;
			angle1Hi = angle1Lo + PI/4;       // angle-window is 45 deg
			if (angle1Hi > 2*PI) { 
				angle1Hi -= 2*PI;
				// A wrapped window runs from Lo up to 2*PI and from 0 up to Hi, so allowedAngle
				// tests it with OR instead of AND.
				splitRange1 = true;
			}
			angle2Lo = angle1Hi + PI/2;
			if (angle2Lo >= 2*PI) angle2Lo -= 2*PI;
			angle2Hi = angle2Lo + PI/4;
			if (angle2Hi >= 2*PI) {
				angle2Hi -= 2*PI;
				splitRange2 = true;
			}
		}
		angleConstraintsAreSet = true;
	}
	
	/**
	 * fullfills the passed angle the constraints?
	 */
	protected boolean allowedAngle(double angle) {
		// A split range is matched as "at or above Lo, or at or below Hi", because Lo is then
		// greater than Hi.
		if (isInfinityAngleContraint) {
			if (!splitRange2 && 
					( (angle >= angle1Lo && angle <= angle1Hi) ||
							(angle >= angle2Lo && angle <= angle2Hi)) 
					||
					splitRange2 && 
					( (angle >= angle1Lo && angle <= angle1Hi) ||
							(angle >= angle2Lo || angle <= angle2Hi)	
					) ) {
				
				return true;
			}
			else return false;
		}
		
		if (splitRange1)
			if ( (angle >= angle1Lo) || 
					(angle <= angle1Hi) ||
					(angle >= angle2Lo && angle <= angle2Hi)
				 ) {
				return true;
			}
			else return false;
		else if (splitRange2) 
			if ( (angle >= angle1Lo && angle <= angle1Hi) ||
                 (angle >= angle2Lo || angle <= angle2Hi)	
				 ) {
					
				return true;
			}
			else return false;
		
		// NO splitting needed 
		if ( (angle >= angle1Lo && angle <= angle1Hi) || 
             (angle >= angle2Lo && angle <= angle2Hi)
			 ) {
			return true;
		}
		else return false;
	}

	
	/**
	 * find the two vanishing points
	 * (at the moment: simply take the cells with most cuts)
	 */
	public void determineVPs() {
		vpCells = new ArrayList<Cell>();
		int minNofCuts;
		Cell vpCell;
		
		
		//
		// 1) first, try to find VP at infinity
		//
		minNofCuts = 20;       // min.#cuts?
		// The lists are sorted by cut count in descending order, so the first cell under 20 cuts
		// ends the scan.
		ArrayList<Cell> vpInfCells = new ArrayList<Cell>();
		for (int i = 0; i < infinityCells.size(); i++) {
			vpCell = infinityCells.get(i);
			if (vpCell.cuts.size() < minNofCuts) break;          // (otherwise we found VP0)
			// select for each of the two angles one of the remaining cells 
			double angle = vpCell.getMidAngle();
			if (!angleConstraintsAreSet) setAngleConstraints(angle, true);
			else if (!allowedAngle(angle)) continue;
			vpInfCells.add(vpCell);
			vpCells.add(vpCell);
			if (vpInfCells.size() >= 2) break;
		}
		
		//
		// 2) try to find VP1,(VP2)
		//
		int vpsToFind;
		// select for each of the two angles one of the remaining cells 
		ArrayList<Cell> vpOutCells = new ArrayList<Cell>();
		// Outside cells only fill the slots that infinity cells left open, up to two vanishing
		// points in total.
		vpsToFind = 2 - vpCells.size();     // #remaining
		for (int i = 0, nVP = 0; i < outsideCells.size() && nVP < vpsToFind; i++) {
			vpCell = outsideCells.get(i);
			double angle = vpCell.getMidAngle();
			if (!angleConstraintsAreSet) setAngleConstraints(angle, false);
			else if (!allowedAngle(angle)) continue;
			vpOutCells.add(vpCell);
			vpCells.add(vpCell);
			nVP++;
		}
	}	


	
	/**
	 * register cut-point inside a cell
	 */
	protected void addCut(Vect cut2D, PolarStraight startStraight, PolarStraight endStraight) {
		double l = cut2D.length2D();
		// drawCells uses the same radius+1 threshold, so a cut and its drawn pixel are always
		// classified alike.
		int cellType = l < radius+1 ? Cell.INSIDE : Cell.OUTSIDE;
		int iAlpha, iY;
		int value;                                       // int-value to identifiy only one cell

		if (cellType == Cell.OUTSIDE) {
			iAlpha    = (int)( cut2D.angle2D(true) / dAlpha );
			// At l = radius+1, logRad returns radius, so iY = 0. The rings then grow by a factor
			// of (r+4)/r in the remapped distance.
			double helperVal = Math.log( logRad(l) );
			iY        = (int)( (helperVal-logRadius) / logDenom );
		}
		else {
			// Center-relative coordinates are shifted back to pixel coordinates before they are
			// divided into 4-pixel columns and rows.
			iAlpha = (int)((cut2D.x + imageW/2  )/cellSize);   // (x index for inside cells)
			iY = (int)((cut2D.y + imageH/2) /cellSize);  
		}
		// The type goes in bits 0-1, the first index in bits 2-16 and the second index from bit
		// 17 up. Cell(int) sign-extends each index from 15 bits, so the indices come back intact
		// within -16384..16383.
		value    = (cellType << 0 ) | ((iAlpha & 0x7FFF) << 2) | (iY << 17);
		
		// add a new cell or extend an existing one
		Cell cell = cellMap.get(value);
		if (cell == null) {   // new cell
			cell = new Cell(value);                        // create a cell object
			cellMap.put(value, cell);                      // add to map (for fast retrieval)
			cells.add(cell);                               // add to cells (for further ops)
			if (cellType == Cell.INSIDE) insideCells.add(cell);
			else                         outsideCells.add(cell);
		}
		cell.addCut(cut2D, startStraight, endStraight);    // extend the  (existing) cell...
	}

	
	/**
	 * this just a simplified version of the "normal" addCut()...
	 */
	protected void addInfinityCut(double angle2D, PolarStraight startStraight, PolarStraight endStraight) {
		// Folds the angle into 0..PI, so a direction and its opposite share one cell. For example,
		// -PI/4 becomes 7PI/4 and then 3PI/4.
		if (angle2D < 0) angle2D += 2*PI;
		if (angle2D > PI) angle2D -= PI;
		int     cellType = Cell.INFINITY;
		int     iAlpha   = (int)( angle2D / dAlpha );
		// The second index is always 0, so infinity cells differ only by angle sector.
		int     iX       = 0;                              // in order to not use real point of intersection...
		int     cellValue= (cellType << 0 ) | ((iAlpha & 0x7FFF) << 2) | (iX << 17);
		
		// add a new cell or extend an existing one
		Cell cell = cellMap.get(cellValue);
		if (cell == null) {   // new cell
			cell = new Cell(cellValue);                    // create a cell object
			cellMap.put(cellValue, cell);                  // add to map (for fast retrieval)
			cells.add(cell);                               // add to cells (for further ops)
			infinityCells.add(cell);
		}
		cell.addCut(null, startStraight, endStraight);     // extend the  (existing) cell...
	}
	
	/**
	 * sort the cells acc. to their number of cuts (descending)
	 */
	protected void sortCells() {
		Cell[] cellArr = new Cell[this.cells.size()];
		this.cells.toArray(cellArr);
		// Sorts in ascending order of cut count and is then read back to front to give descending
		// order. Among cells with equal counts, the one created later comes first.
		Arrays.sort(cellArr);
		this.cells = new ArrayList<Cell>();            // (use this "backwards" :-)
		for (int i = 0; i < cellArr.length; i++) {
			this.cells.add(cellArr[cellArr.length-1-i]);
		}

		cellArr = new Cell[insideCells.size()];
		insideCells.toArray(cellArr);
		Arrays.sort(cellArr);
		insideCells = new ArrayList<Cell>();
		for (int i = 0; i < cellArr.length; i++) {
			insideCells.add(cellArr[cellArr.length-1-i]);
		}

		cellArr = new Cell[outsideCells.size()];
		outsideCells.toArray(cellArr);
		Arrays.sort(cellArr);
		outsideCells = new ArrayList<Cell>();
		for (int i = 0; i < cellArr.length; i++) {
			outsideCells.add(cellArr[cellArr.length-1-i]);
		}
		
		cellArr = new Cell[infinityCells.size()];
		infinityCells.toArray(cellArr);
		Arrays.sort(cellArr);
		infinityCells = new ArrayList<Cell>();
		for (int i = 0; i < cellArr.length; i++) {
			infinityCells.add(cellArr[cellArr.length-1-i]);
		}
	}
	
	
	
//
// image (cells) creation
//
		/**
		 * TODO use cellSize
		 */
		public BufferedImage getCellsImage(BufferedImage image, double zoom, double cellZoom, int mode) {
			int w = (int)(zoom * image.getWidth()), h = (int)(zoom * image.getHeight());
			BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

			// drawCells reads vpCells, so execute() or determineVPs() must have run before this.
			drawCells(res.getRaster(), cellZoom);
			if ( (mode & IMG_STRAIGHTS) != 0) drawStraights(res, cellZoom);
			if ( (mode & IMG_CUTS) != 0)      drawCuts(res, cellZoom);

			/*
			 * copy the image on top of the cells (acc. to "cellZoom")
			 */
			int resW  = res.getWidth(),    resH = res.getHeight();
			// The photo is drawn scaled by 1/cellZoom and centered over the cell grid.
			int imgW  = (int)(image.getWidth()/cellZoom), imgH = (int)(image.getHeight()/cellZoom);
			int imgX0 = (resW-imgW)/2,     imgY0 = (resH-imgH)/2;
			((Graphics2D)res.getGraphics()).drawImage(image, imgX0, imgY0, imgW, imgH, null);
			
			return res;
		}
		
		/**
		 * remaps a distance outside the radius before the logarithmic partitioning
		 */
		private double logRad(double r) {
			// The distance is measured past the circle, put through a log and then cubed. For l =
			// radius+e, the result is radius+0.66.
			return (pow( Math.log(r-radius), 3) * 0.66 + radius);
		}
		
		/**
		 * colors the cells (acc to the registred cuts)
		 */
		private void drawCells(WritableRaster raster, double zoom) {
			int resW  = raster.getWidth(),    resH = raster.getHeight();
			int cX = resW /2, cY = resH/2;
			double a; 
			
			for (int x = 0; x < resW; x++) {
				for (int y = 0; y < resH; y++) {
					// cellZoom maps an output pixel back to center-relative cut coordinates. This
					// is the inverse of the 1/zoom used by drawStraights and drawCuts.
					int iX = (int) (zoom*(x - cX)), iY = (int) (zoom*(y - cY));   // cell position
					double l = iX*iX + iY*iY;             // length^2
					l = sqrt(l);
					int iAlpha, iNu;
					int cellType;
					if (l >= radius+1) {
						a = atan2(iY,iX);
						if (a < 0) a = 2*PI + a; 
						iAlpha    = (int)( a/dAlpha );
						iNu       = (int)( ( Math.log(logRad(l)) - logRadius  ) / logDenom);
						cellType = Cell.OUTSIDE;
					}
					else {     // inside
						iAlpha = (iX + imageW/2)  /cellSize;             // (to be unique with outside cells)
						iNu    = (iY + imageH/2 ) /cellSize;             // -- " --
						cellType = Cell.INSIDE;
					}
					
					// check if there is a cells where we come accros
					int hashValue = (cellType << 0 ) | ((iAlpha & 0x7FFF) << 2) | (iNu << 17);
					if (cellMap.containsKey(hashValue)) {
						Cell cell = cellMap.get(hashValue);
						if (vpCells.contains(cell))            raster.setPixel(x, y, COL_CELL_VP);
						else if ( (iAlpha + iNu) % 2 == 0)     raster.setPixel(x, y, COL_CELL_PAIR_HL);
						else                                   raster.setPixel(x, y, COL_CELL_IMPAIR_HL);
					}
					else {
						if ( (iAlpha + iNu) % 2 == 0)          raster.setPixel(x, y, COL_CELL_PAIR);
						else                                   raster.setPixel(x, y, COL_CELL_IMPAIR);
					}
				}
			}
		}

		private void drawStraights(BufferedImage image, double zoom) {
			zoom = 1/zoom;
			Graphics2D g = (Graphics2D)image.getGraphics(); 
			g.setColor(C_STRAIGHT);
			Vect temp = null, c;

			double PIHALF = PI/4, 
				   PI075  = PI*3/4, 
				   PI125  = PI*5/4, 
				   PI175  = PI*7/4;
			int cX = image.getWidth()  /2;
			int cY = image.getHeight() /2;
			c = new Vect(cX, cY, 0);
			Straight surr1 = new Straight(Vect.origoVect(), Vect.yUnitVect(), true);
			Straight surr2 = new Straight(Vect.xUnitVect().mult(image.getWidth()), Vect.yUnitVect(), true);
			Straight surr3 = new Straight(Vect.origoVect(), Vect.xUnitVect(), true);
			Straight surr4 = new Straight(Vect.yUnitVect().mult(image.getHeight()), Vect.xUnitVect(), true);
			PolarStraight ps;
			Straight line;
			for (int i = 0; i < straights.size(); i++) {
				ps =  new PolarStraight( straights.get(i) );
				ps.base.mult(zoom).add(c);       // scale the base point and move it to the image center
				// For normal angles in (45,135] or (225,315] degrees the line is closer to
				// horizontal, so it is clipped to the left and right borders. Otherwise it is
				// clipped to the top and bottom borders.
				if (ps.theta > PIHALF && ps.theta <= PI075 || ps.theta > PI125 && ps.theta <= PI175 ) {  // cut with parallel to s2
					line = surr1;
					temp = line.cut2D(ps);
					line = surr2;
					drawLine(g, temp, line.cut2D(ps));
				}
				else {   // cut with parallel to s1
					line = surr3;
					temp = line.cut2D(ps);
					line = surr4;
					drawLine(g, temp, line.cut2D(ps));
				}
			}
		}

		private static void drawLine(Graphics2D g, Vect v1, Vect v2) {
			g.drawLine((int)v1.x, (int)v1.y, (int)v2.x, (int)v2.y);
		}
		
		private void drawCuts(BufferedImage image, double zoom) {
			zoom = 1/zoom;
			Graphics2D g = (Graphics2D)image.getGraphics(); 
			g.setColor(C_CUT);
			int cX = image.getWidth()  /2;
			int cY = image.getHeight() /2;

			// just show the outside cells
			for (int i = 0; i < outsideCells.size(); i++) {
				Cell cell = outsideCells.get(i);
				for (int j = 0; j < cell.cuts.size(); j++) {
					Vect cut = cell.cuts.get(j).multed(zoom);
					// The stored cuts are center-relative. The offset centers a 4x4 circle on the
					// point.
					g.drawOval((int) cut.x+cX-2, (int) cut.y+cY-2, 4, 4);
				}
			}
		}
	
		

//
// debug
//
	public String cellsToString(int maxCells) {
		// A maxCells of 0 means all cells. Larger values are clamped to the list size.
		if (maxCells == 0) maxCells = cells.size();
		else maxCells = cells.size() > maxCells ? maxCells : cells.size();
		StringBuilder sb = new StringBuilder("=== cells ===\n");
		for (int i = 0; i < maxCells; i++) {
			sb.append(i).append(": ").append(cells.get(i)).append('\n');
		}
		return sb.toString();
	}

	public String insideCellsToString(int maxCells) {
		if (maxCells == 0) maxCells = insideCells.size();
		else maxCells = insideCells.size() > maxCells ? maxCells : insideCells.size();
		StringBuilder sb = new StringBuilder("=== inside cells ===\n");
		for (int i = 0; i < maxCells; i++) {
			sb.append(i).append(": ").append(insideCells.get(i)).append('\n');
		}
		return sb.toString();
	}

	public String outsideCellsToString(int maxCells) {
		if (maxCells == 0) maxCells = outsideCells.size();
		else maxCells = outsideCells.size() > maxCells ? maxCells : outsideCells.size();
		StringBuilder sb = new StringBuilder("=== outside cells ===\n");
		for (int i = 0; i < maxCells; i++) {
			sb.append(i).append(": ").append(outsideCells.get(i)).append('\n');
		}
		return sb.toString();
	}

	public String infinityCellsToString(int maxCells) {
		if (maxCells == 0) maxCells = infinityCells.size();
		else maxCells = infinityCells.size() > maxCells ? maxCells : infinityCells.size();
		StringBuilder sb = new StringBuilder("=== infinity cells ===\n");
		for (int i = 0; i < maxCells; i++) {
			sb.append(i).append(": ").append(infinityCells.get(i)).append('\n');
		}
		return sb.toString();
	}


	public class Cell implements Comparable<Cell> {
		public static final int INSIDE = 0;
		public static final int OUTSIDE = 1;
		public static final int INFINITY = 2;
		
		public int type;
		protected int index1, index2;
		public ArrayList<Vect> cuts;
		public ArrayList<PolarStraight> vanishingLines;

		protected Cell(int cellValue) {
			// Inverts the key packing of addCut: 2 bits for the type and 15 signed bits for each index.
			this( (cellValue >> 0) & 3, (cellValue << 15) >> 17, cellValue >> 17);
		}
		
		protected Cell(int type, int index1, int index2) {
			this.type = type;
			this.index1 = index1;
			this.index2 = index2;
			cuts = new ArrayList<Vect>();
			vanishingLines = new ArrayList<PolarStraight>();
		}

		protected void addCut(Vect cut, PolarStraight startStraight, PolarStraight endStraight) {
			if (cut != null) cuts.add(cut);
			// infinity cuts have no point, so a placeholder is counted
			else if (type == INFINITY)   cuts.add(null);
			
			if (!vanishingLines.contains(startStraight))  vanishingLines.add(startStraight);
			if (!vanishingLines.contains(endStraight))    vanishingLines.add(endStraight);
		}

		@Override
		public int compareTo(Cell o) {
			// Orders by cut count only. sortCells relies on this.
			return this.cuts.size() - o.cuts.size();
		}

		@Override
		public boolean equals(Object obj) {
			// Equality and hash depend on the type and the indices, not on the number of cuts.
			if ( !(obj instanceof Cell) )             return false;
			Cell o = (Cell)obj;
			if ( o.type != type || o.index1 != index1 || o.index2 != index2 )     return false;
			
			return true;
		}

		@Override
		public int hashCode() {
			return 31*(31*type + index1) + index2;
		}
		
		/**
		 * return value is == null for infinity cells
		 */
		public Vect getMeanCut() {
			// Infinity cells hold null entries, so no mean point exists for them.
			if (this.type == INFINITY) return null;
			Vect meanCut = new Vect(0, 0, 0);
			for (int i = 0; i < cuts.size(); i++) {
				meanCut.add(cuts.get(i));
			}
			meanCut.mult(1/(double)cuts.size());
			return meanCut; 
		}
		
		public double getMidAngle() {
			// Gives the sector center in radians. It is an angle only for outside and infinity
			// cells, where index1 is an angle sector.
			return (index1+0.5) * dAlpha;
		}

		@Override
		public String toString() {
			// Truncates to two decimals, e.g. 45.678 degrees prints as 45.67.
			double deg = Math.floor(getMidAngle() / PI * 180 * 100)/100;
			String res = type == INSIDE
					   ? "CELL.INSIDE - iX: "+index1+", iY: "+index2 :
						 type == OUTSIDE
					   ? "CELL.OUTSIDE - iAlpha: "+index1+", deg: "+deg+", iNu: "+index2
					   : "CELL.INFINITY - iAlpha: "+index1+", deg: "+deg; 
					   
			res += "   ..contains "+cuts.size()+" cuts";
			res += "  - mean: "+this.getMeanCut(); 
			return res;
		}
	}
}
