/*
 * Finds up to two vanishing points from a list of polar straight lines by intersecting every pair
 * and voting for where the intersections gather. The lines are first shifted so the image centre
 * is the origin. Each intersection lands in one of three kinds of cell: a square cell inside the
 * circle of half the image diagonal, a polar cell outside it, or, for a parallel pair, an infinity
 * cell keyed by direction. cutStraights fills the shared cellMap and cell lists, smooths the
 * counts and sorts the lists; determineVPs reads those sorted lists, so it must run afterwards, as
 * execute does. getCellsImage and the toString methods show that state.
 */
package com.esri.texture.preparation.rectify.geom2D.op;

import com.esri.texture.preparation.rectify.geom2D.PolarStraight2D;
import com.esri.texture.preparation.rectify.geom2D.Straight2D;
import com.esri.texture.preparation.rectify.image.op.Kernel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;

import org.corebounce.collections.SortedIntMap;
import org.corebounce.math.Vector2D;

public class VanishingPoints {

	// ----------------------------------------------------------
	public static final int [] COL_CELL_PAIR = { 100, 100, 150, 255};
	/**
	 * RGBA pixel values for WritableRaster.setPixel. Cells form a checkerboard by the parity of iX
	 * + iY, cells that hold cuts use the HL variants, and chosen vanishing point cells use
	 * COL_CELL_VP.
	 */
	public static final int [] COL_CELL_IMPAIR = { 60, 60, 90, 255};
	public static final int [] COL_CELL_PAIR_HL = { 120, 100,  70, 255};
	public static final int [] COL_CELL_IMPAIR_HL = { 100,  90,  60, 255};
	public static final int [] COL_CELL_VP = { 100, 150,  100, 255};

	public static final Color C_STRAIGHT = new Color ( 200, 150, 150, 255);
	public static final Color C_CUT = new Color ( 100, 255, 255, 255);

	/**
	 * Bit flags for the mode argument of getCellsImage, combined with |; for example IMG_STRAIGHTS
	 * | IMG_CUTS is 3 and draws both overlays.
	 */
	public static final int IMG_STRAIGHTS = 1;
	public static final int IMG_CUTS = 2;
	public static final int IMG_LOGSCALE = 4;

	// ----------------------------------------------------------
	protected BufferedImage image;
	protected int imageW, imageH;
	
	/**
	 * Side in pixels of an inside cell, and the radial step used to build logDenom.
	 */
	protected final int cellSize = 4;
	/**
	 * radius is half the image diagonal. dAlpha is the angular width of a sector, nSectors is the
	 * number of sectors in a full turn, and logRadius and logDenom scale the radial index of
	 * outside cells.
	 */
	protected double radius, dAlpha, nSectors, logRadius, logDenom;
	protected ArrayList<PolarStraight2D> straights;
	/**
	 * Looks up each cell by its packed index: type in bits 0 to 1, iX from bit 10 and iY from bit
	 * 20.
	 */
	protected SortedIntMap<Cell> cellMap;
	protected ArrayList<Cell> cells, insideCells, outsideCells, infinityCells;
	/**
	 * The result of determineVPs: zero, one or two cells, in the order they were accepted.
	 */
	protected ArrayList<Cell> vpCells;
	
	// angle constraintes..	
	boolean angleConstraintsAreSet = false; 
	/**
	 * Chosen by the first accepted cell. It decides which of the two window tests allowedAngle
	 * applies to every later candidate, whether that candidate is an infinity cell or an outside
	 * cell.
	 */
	boolean isInfinityAngleContraint;
	
	/**
	 * These defaults span slightly more than a full turn. allowedAngle is only called once
	 * setAngleConstraints has replaced them.
	 */
	double angle1Lo = -0.1;
	double angle1Hi = 2. * Math.PI + 0.1;
	double angle2Lo = -0.1;
	double angle2Hi = 2. * Math.PI + 0.1;
	
	/**
	 * When true, the matching window wraps past 2π, so Hi is below Lo and an angle is inside the
	 * window if it is at least Lo or at most Hi.
	 */
	boolean splitRange1 = false;
	boolean splitRange2 = false;
	
	// --------------------------------------------------------------------
	public VanishingPoints ( int imageW, int imageH, ArrayList<PolarStraight2D> straights){
		
		this.imageW = imageW;
		this.imageH = imageH;
		this.straights = movedStraights ( straights);
		
		// The cells are laid out over this circle. For a 640x480 image the diagonal is 800, so
		// radius is 400.
		radius = Math.sqrt ( (double) (imageW * imageW + imageH * imageH ) ) / 2;
		init ( radius);
	}

	// --------------------------------------------------------------------
	public VanishingPoints ( BufferedImage image, ArrayList<PolarStraight2D> straights){
		
		this.image = image;
		imageW = image.getWidth();
		imageH = image.getHeight();
		
		this.straights = movedStraights ( straights);
		
		radius = Math.sqrt ( (double) (imageW * imageW + imageH * imageH ) ) / 2;
		init ( radius);
	}

	// --------------------------------------------------------------------
	protected ArrayList<PolarStraight2D> movedStraights ( ArrayList<PolarStraight2D> straights){

		// Builds new line objects from theta and rho, so the caller's list is left as it is. Each
		// line is shifted by half the image size using integer division; a width of 641 shifts by
		// 320.
		ArrayList<PolarStraight2D> st = new ArrayList<PolarStraight2D>();
		PolarStraight2D sN;
		
		for ( int i=0; i < straights.size(); i++){
			
			sN = straights.get ( i);
			sN = new PolarStraight2D ( sN.theta, sN.rho);
			sN.move ( new Vector2D ( - imageW /2, - imageH /2));
			
			st.add ( sN);
		}
		
		return st;
	}

	// --------------------------------------------------------------------
	protected void init ( double radius){
		
		this.radius = radius;
		// The angular step is a 4 pixel arc at the circle's radius, matching cellSize, but never
		// so small that the angular index exceeds the 1023 of the 10 bit index field. For a
		// 640x480 image, radius is 400, dAlpha is 0.01 rad and nSectors is about 628.
		dAlpha = Math.max ( 4. / radius, 2. * Math.PI / 1023);
		nSectors = 2 * Math.PI / dAlpha;
		
		// For radius 400, logRadius is ln 400 and logDenom is ln(404/400), about 0.00995.
		logRadius = Math.log ( radius + 0);
		logDenom = Math.log ( radius + cellSize + 0) - logRadius;
	}
	
	// --------------------------------------------------------------------
	public ArrayList<Cell> execute(){

		// determineVPs reads the lists that cutStraights fills and sorts, so this order is needed.
		cutStraights();
		determineVPs();
		
		return vpCells;
	}
	
	// ----------------------------------------------------------
	public void cutStraights(){
		
		PolarStraight2D s1, s2;
		Vector2D cut;
		
		// Fresh containers on every call, so running cutStraights again does not add to the
		// earlier cuts.
		cellMap = new SortedIntMap<>();
		cells = new ArrayList<>();
		insideCells = new ArrayList<>();
		outsideCells = new ArrayList<>();
		infinityCells = new ArrayList<>();
		
		// Visits each unordered pair once; 10 straights give 45 pairs.
		for ( int i=0; i < straights.size(); i++){
			
			for ( int j = i+1; j < straights.size(); j++){

				s1 = straights.get ( i);
				s2 = straights.get ( j);
				
				// A null cut is taken to mean a parallel pair, which is binned by the direction of
				// s1 only.
				cut = s1.cut ( s2);
				if ( cut!= null) addCut ( cut, s1, s2);
				
				else addInfinityCut ( s1.direction.angle(), s1, s2);
			}
		}
		
		// ..smoothen
		smoothNCellCuts();
				
		// ...sort cells by weight, descending
		sortCells();
	}
	
	// ----------------------------------------------------------
	protected void addCut ( Vector2D cut, PolarStraight2D s1, PolarStraight2D s2){

		double r = cut.length();
		Cell c;
		
		// A cut up to one unit beyond the circle still counts as inside.
		int cellType = ( r < radius + 1) ? Cell.INSIDE : Cell.OUTSIDE;
		
			int iX, iY;
			if ( cellType == Cell.OUTSIDE){
				
				iX = (int) ( cut.angle ( true) / dAlpha);
				// The radius is compressed twice, by logRad and then by the log. Example with
				// radius 400 and r = 407.39: ln 7.39 ≈ 2, so logRad gives 400 + 0.66·8 = 405.28.
				// Then ln(405.28/400) ≈ 0.0131, and dividing by 0.00995 gives iY = 1.
				iY = (int) ( ( Math.log ( logRad ( r)) - logRadius) / logDenom);
			}
			
			else {
							
				// Shifts coordinates by radius so they are non-negative within the circle. With
				// radius 400, the cut (10, -20) gives iX = 410/4 = 102 and iY = 380/4 = 95.
				iX = (int) ( (cut.c[ 0] + radius) / cellSize);
				iY = (int) ( (cut.c[ 1] + radius) / cellSize);
			}
			
		int index = cellType | iX << 10 | iY << 20;
		c = cellMap.get ( index);
		
		if ( c == null) {
			
			// midAngle is derived from iX and the angular step for every new cell, including
			// inside cells.
			c = new Cell ( index, (iX + .5) * dAlpha);
			cellMap.put ( index, c);
			
			cells.add ( c);
			
			if ( cellType == Cell.INSIDE) insideCells.add( c);
			else outsideCells.add ( c);
		}
		
		c.addCut ( cut, s1, s2);
	}

	// ----------------------------------------------------------
	protected void addInfinityCut ( double angle, PolarStraight2D s1, PolarStraight2D s2){

		// Folds the direction into [0, π], so opposite directions share a cell. For example, -π/2
		// becomes 3π/2 and then π/2.
		if ( angle < 0.) angle += 2. * Math.PI;
		if ( angle > Math.PI) angle -= Math.PI;
		
		int iX = (int) ( angle / dAlpha);
		int iY = 0;
		Cell c;
		
		int index = Cell.INFINITY | iX << 10 | iY << 20;
		c = cellMap.get ( index);
		
		if ( c == null) {
			
			c = new Cell ( index, (iX + .5) * dAlpha);
			cellMap.put ( index, c);
			
			cells.add ( c);			
			infinityCells.add ( c);
		}
		
		// .. adds the vanishing lines and a null cut
		c.addCut ( null, s1, s2);
	}
	
	// ----------------------------------------------------------
	protected void setAngleConstraints ( double angle, boolean isInfinityAngleContraint){
		
		// Only the first call has an effect, so the first accepted cell fixes the windows for the
		// rest of determineVPs.
		if ( angleConstraintsAreSet) return;
		
		this.isInfinityAngleContraint = isInfinityAngleContraint;

		// ..set corresponding angleConstraints
		if ( isInfinityAngleContraint){
			
			splitRange2 = false;
			
			// Infinity case: a 0.1π window centred a quarter turn from the given angle, plus the
			// opposite window. Angle 0 gives [0.45π, 0.55π] and [1.45π, 1.55π]. Angle 0.5π gives a
			// second window of [1.95π, 0.05π], which wraps, so splitRange2 becomes true.
			angle1Lo = angle + ( Math.PI * .45);
			angle1Hi = angle1Lo + ( Math.PI * .1);
			
			angle2Lo = angle1Lo + Math.PI;
			boolean underRotated = false;
			
			if ( angle2Lo >= 2. * Math.PI){
				
				angle2Lo -= 2. * Math.PI;
				// If the lower bound already wrapped, both bounds lie past 0 and the window does
				// not split. For example, angle π gives [0.45π, 0.55π].
				underRotated = true;
			}
			
			angle2Hi = angle1Hi + Math.PI;
			if ( angle2Hi >= 2. * Math.PI){
				
				angle2Hi -= 2. * Math.PI;
				if (underRotated == false) splitRange2 = true;				
			}	
		}

		else {
			
			splitRange1 = false;
			splitRange2 = false;
			
			// Finite case: two quarter-turn windows. The first starts a quarter turn after the
			// angle, and the second starts half a turn after the first one ends. Angle 0 gives
			// [0.5π, 0.75π] and [1.25π, 1.5π].
			angle1Lo = angle + ( Math.PI * .5);
			if ( angle1Lo >= 2. * Math.PI) angle1Lo -= 2. * Math.PI;
			
			angle1Hi = angle1Lo + ( Math.PI * .25);
			if ( angle1Hi > 2. * Math.PI){
				
				angle1Hi -= 2. * Math.PI;
				splitRange1 = true;	
			}
			
			angle2Lo = angle1Hi + ( Math.PI * .5);
			if ( angle2Lo >= 2. * Math.PI) angle2Lo -= 2. * Math.PI;
			
			angle2Hi = angle2Lo + ( Math.PI * .25);
			if ( angle2Hi >= 2. * Math.PI){
				
				angle2Hi -= 2. * Math.PI;
				splitRange2 = true;	
			}
		}
		
		angleConstraintsAreSet = true;
	}
	
	// ----------------------------------------------------------
	protected boolean allowedAngle ( double angle){

		// Each window is tested as a plain interval, or, when its split flag is set, as the union
		// of its two wrapped ends.
		if ( isInfinityAngleContraint == true){
			
			if ( ( splitRange2 == false && ( ( angle >= angle1Lo && angle <= angle1Hi) || ( angle >= angle2Lo && angle <= angle2Hi))) ||
					( splitRange2 == true && ( ( angle >= angle1Lo && angle <= angle1Hi) || ( angle >= angle2Lo || angle <= angle2Hi)))) return true;

			else return false;
		}
		
		else {
		
			if ( splitRange1 == true) 
				return angle >= angle1Lo || angle <= angle1Hi || (angle >= angle2Lo && angle <= angle2Hi);
			
			else if ( splitRange2 == true && 
					( ( angle >= angle1Lo && angle <= angle1Hi) || angle >= angle2Lo || angle <= angle2Hi)) return true;
	
			else if ( splitRange1 == false && splitRange2 == false && 
					( ( angle >= angle1Lo && angle <= angle1Hi) || ( angle >= angle2Lo && angle <= angle2Hi))) return true;
			else return false;
		}
	}

	// ----------------------------------------------------------
	public void determineVPs(){
		
		Cell x;
		// Up to nVPs cells are chosen. An infinity cell qualifies only if it has at least n cuts.
		int nVPs = 2, n = 20;
		
		vpCells = new ArrayList<>();
		
		// ..fetch infinity lines first
		ArrayList<Cell> workersI = new ArrayList<>();
		
		for ( int i=0; i < infinityCells.size(); i++){
			
			x = infinityCells.get ( i);
			
			// .. stop fetching once a cell has fewer than n cuts ..
			if ( x.cuts.size() < n) break;
			
			double angle = x.getMidAngle();
			
			// The first qualifying cell is accepted without a check and sets the windows that
			// every later cell must pass.
			if ( angleConstraintsAreSet == false) setAngleConstraints ( angle, true);			
			else if ( allowedAngle ( angle) == false) continue;
	
			workersI.add ( x);
			vpCells.add ( x);
			
			if ( workersI.size() >= nVPs) break;
		}

		// ..fetch finite lines next
		ArrayList<Cell> workersF = new ArrayList<>();
		// Outside cells only fill the places the infinity cells left; if two infinity cells were
		// found, this loop does not run.
		int cnt = nVPs - vpCells.size();
		
		for ( int i=0; i < outsideCells.size() && cnt > 0; i++){
			
			x = outsideCells.get ( i);
			double angle = x.getMidAngle();
			
			if ( angleConstraintsAreSet == false) setAngleConstraints ( angle, false);			
			else if ( allowedAngle ( angle) == false) continue;
			
			workersF.add ( x);
			vpCells.add ( x);
			cnt --;
		}
	}

	// ----------------------------------------------------------
	protected void smoothNCellCuts(){

		// 5 x 5 gaussian for smoothing..
		float[ ][ ] fC = Kernel.createGaussian ( 5).getValues();
		// Sector counts rounded up, used as the wrap period of the angular index.
		int nSectors = (int) Math.ceil ( this.nSectors);
		int nHalfSectors = (int) Math.ceil ( this.nSectors / 2);

		for ( int j = 0; j < cells.size(); j++){
			
			Cell c = cells.get ( j);
			// Replaces the raw count that Cell.addCut stored. Each cell, itself included, adds its
			// cut count times the kernel value at its offset in the 5x5 neighbourhood of the same
			// type.
			c.weight = 0.;
			
			for ( int i = 0; i < 5; i++){
				
				int ix = c.index1 - 2 + i;
				
				int period = ( c.type == Cell.INFINITY) ? nHalfSectors : nSectors;
				// Wraps the angular index so sector 0 and the last sector count as neighbours;
				// infinity cells span only half a turn.
				if ( ix < 0) ix += period;
				else if ( ix >= period) ix -= period;
				
				for ( int k = 0; k < 5; k++){

					// Neighbours are found by rebuilding the packed key, so only cells of the same
					// type that exist in cellMap contribute.
					int index = c.type | ix << 10 | ( c.index2 - 2 + k) << 20;
					
					Cell n = cellMap.get ( index);
					if ( n != null) c.weight += n.cuts.size() * fC[ i][ k];
				}
			}
		}
	}

	// ----------------------------------------------------------
	protected void sortCells(){
		
		Cell [] cellArray;

		cellArray = new Cell[ cells.size()];
		cells.toArray ( cellArray);
		// Arrays.sort on objects is stable and ascending by weight. Copying in reverse gives
		// descending order, with cells of equal weight in reverse order of creation.
		Arrays.sort ( cellArray);
		
		cells = new ArrayList<>();
		
		// inverse order
		for ( int i=0; i < cellArray.length; i++) cells.add ( cellArray[ cellArray.length - 1 - i]);
		
		cellArray = new Cell[ insideCells.size()];
		insideCells.toArray ( cellArray);
		Arrays.sort ( cellArray);
		
		insideCells = new ArrayList<>();
		for ( int i=0; i < cellArray.length; i++) insideCells.add ( cellArray[ cellArray.length - 1 - i]);
		
		cellArray = new Cell[ outsideCells.size()];
		outsideCells.toArray ( cellArray);
		Arrays.sort ( cellArray);
		
		outsideCells = new ArrayList<>();
		for ( int i=0; i < cellArray.length; i++) outsideCells.add ( cellArray[ cellArray.length - 1 - i]);
		
		cellArray = new Cell[ infinityCells.size()];
		infinityCells.toArray ( cellArray);
		Arrays.sort ( cellArray);
		
		infinityCells = new ArrayList<>();
		for ( int i=0; i < cellArray.length; i++) infinityCells.add ( cellArray[ cellArray.length - 1 - i]);
	}

	// --------------------------------------------------------------------
	public BufferedImage getCellsImage( BufferedImage inImg, double sc, double deltaR, int mode){

		// Each output pixel stands for deltaR units of the centred coordinates. With sc 3 and
		// deltaR 3, a 640x480 input gives a 1920x1440 canvas covering nine times the image extent,
		// and the input is drawn at 213x160 in the middle.
		BufferedImage outImg = new BufferedImage ( (int) ( sc * inImg.getWidth()), (int) ( sc * inImg.getHeight()), BufferedImage.TYPE_INT_ARGB);
		drawCells ( outImg.getRaster(), deltaR);

		if ( ( mode & IMG_STRAIGHTS) != 0) drawStraights ( outImg, deltaR);
		if ( ( mode & IMG_CUTS) != 0) drawCuts ( outImg, deltaR);
		
		
		int iW = outImg.getWidth();
		int iH = outImg.getHeight();
		
		int w = (int) ( inImg.getWidth() / deltaR);
		int h = (int) ( inImg.getHeight() / deltaR);
		
		Graphics2D g2 = (Graphics2D) outImg.getGraphics();
		g2.drawImage ( inImg, ( iW - w) / 2, ( iH - h) / 2, w, h, null);
		
		return outImg;
	}

	// --------------------------------------------------------------------
	private double logRad ( double r){
		
		// Grows with the cube of ln(r - radius), which spreads the far cuts over fewer radial
		// rings.
		return radius + .66 * Math.pow ( Math.log ( r - radius), 3.);
	}
	
	// --------------------------------------------------------------------
	private void drawCells ( WritableRaster raster, double deltaRadius){
		
		int w = raster.getWidth();
		int h = raster.getHeight();
		
		int cX = w / 2;
		int cY = h / 2;
		
		for (int x = 0; x < w; x++){
			
			for ( int y = 0; y < h; y++){
				
				// ..get outer
				int dX = (int) ( deltaRadius * ( x - cX));
				// Maps the pixel back to centred coordinates and repeats the binning of addCut, so
				// each cell is painted where its cuts fall. Infinity cells have no place in this
				// plane and are never painted.
				int dY = (int) ( deltaRadius * ( y - cY));
				
				double r = Math.sqrt ( (double) ( dX * dX + dY * dY) );				
				int cellType = ( r < radius + 1) ? Cell.INSIDE : Cell.OUTSIDE;
				
				int iX, iY;
				
				// ..corresponding index1 of outer cell
				if ( cellType == Cell.OUTSIDE){
					
					double alpha = Math.atan2 ( dY, dX);
					// atan2 returns values in (-π, π]; this shifts them into [0, 2π) to match the
					// angular index.
					if ( alpha < 0) alpha += 2 * Math.PI;

					iX = (int) ( alpha / dAlpha);
					iY = (int) ( ( Math.log ( logRad ( r)) - logRadius) / logDenom);
				}
				
				else // ..corresponding index1 of center cell
				{
					iX = (int) ( ( dX + radius) / cellSize);
					iY = (int) ( ( dY + radius) / cellSize);
				}
				
				int index = cellType | iX << 10 | iY << 20;
				
				if ( cellMap.containsKey ( index)){
					
					Cell z = cellMap.get ( index);
					
					if ( vpCells.contains ( z)) raster.setPixel ( x, y, COL_CELL_VP);

					else if ( ( iX + iY) % 2 == 0) raster.setPixel ( x, y, COL_CELL_PAIR_HL);
					else raster.setPixel ( x, y, COL_CELL_IMPAIR_HL);
				}
				
				else if ( ( iX + iY) % 2 == 0) raster.setPixel ( x, y, COL_CELL_PAIR);
				else raster.setPixel ( x, y, COL_CELL_IMPAIR);				
			}
		}
	}

	// --------------------------------------------------------------------
	private void drawStraights ( BufferedImage img, double deltaR){
		
		// The straights are centred at the origin, so each one is scaled by 1/deltaR and then
		// shifted to the canvas centre.
		double dR = 1. / deltaR;
		Graphics2D g2 = (Graphics2D) img.getGraphics();
		g2.setColor ( C_STRAIGHT);

		double a0 = Math.PI * 0.25;
		double a1 = Math.PI * 0.75;
		double a2 = Math.PI * 1.25;
		double a3 = Math.PI * 1.75;
		
		int cX = img.getWidth() / 2;
		int cY = img.getHeight() / 2;
		Vector2D c = new Vector2D ( cX, cY);
		
		// ..image border lines used for clipping
		Straight2D xLo = new Straight2D ( new Vector2D ( 0., 0.), new Vector2D ( 0., 1.), true);
		Straight2D xHi = new Straight2D ( new Vector2D ( img.getWidth(), 0.), new Vector2D ( 0., 1.), true);
		
		Straight2D yLo = new Straight2D ( new Vector2D ( 0., 0.), new Vector2D ( 1., 0.), true);
		Straight2D yHi = new Straight2D ( new Vector2D ( 0., img.getHeight()), new Vector2D ( 1., 0.), true);

		PolarStraight2D sN;
		Vector2D p1, p2;
		
		for ( int i=0; i < straights.size(); i++){
			
			sN = straights.get ( i);
			
			sN = new PolarStraight2D ( sN);
			sN.base.mulEq ( dR).addEq ( c);
						
			// For theta in (π/4, 3π/4] or (5π/4, 7π/4], the line is intersected with the vertical
			// borders x = 0 and x = width. Otherwise it is intersected with the horizontal
			// borders.
			if ( ( sN.theta > a0 && sN.theta <= a1) || ( sN.theta > a2 && sN.theta <= a3)){
				
				// ..clip at the left and right borders
				p1 = xLo.cut ( sN);
				p2 = xHi.cut ( sN);
			}
			
			else {
				
				// ..clip at the top and bottom borders
				p1 = yLo.cut ( sN);
				p2 = yHi.cut ( sN);
			}
			
			drawLine ( g2, p1, p2);
		}
	}

	// --------------------------------------------------------------------
	private static void drawLine ( Graphics2D g2, Vector2D p1, Vector2D p2){
		
		g2.drawLine ( (int) p1.c[ 0], (int) p1.c[ 1], (int) p2.c[ 0], (int) p2.c[ 1]);
	}
	
	// --------------------------------------------------------------------
	private void drawCuts ( BufferedImage img, double deltaR){
		
		double dR = 1. / deltaR;

		Graphics2D g2 = (Graphics2D) img.getGraphics();
		g2.setColor ( C_CUT);

		int cX = img.getWidth() / 2;
		int cY = img.getHeight() / 2;
		
		for ( Cell c : outsideCells){

			for ( int j = 0; j < c.cuts.size(); j++){
				
				// Only cuts from outside cells are drawn, scaled and centred like the straights,
				// as a dot of about 2 pixels.
				Vector2D p = c.cuts.get ( j).mul ( dR);
				g2.drawOval ( (int) p.c[ 0] + cX - 1, (int) p.c[ 1] + cY - 1, 1, 1);
			}
		}
	}

	// ----------------------------------------------------------
	public String cellsToString ( int n){
		
		// A count of 0, or one larger than the list, prints every cell. A negative count prints
		// only the header. The order is the current list order, which after cutStraights is by
		// descending weight.
		if ( n==0) n = cells.size();
		else if ( n > cells.size()) n = cells.size();
		
		StringBuilder sb = new StringBuilder ( "=== cells ===\n");
		
		for ( int i=0; i < n; i++) sb.append ( i + ": " + cells.get ( i) + '\n');
		
		return sb.toString();
	}
	
	// ----------------------------------------------------------
	public String insideCellsToString ( int n){
		
		if ( n==0) n = insideCells.size();
		else if ( n > insideCells.size()) n = insideCells.size();
		
		StringBuilder sb = new StringBuilder ( "=== inside cells ===\n");
		
		for ( int i=0; i < n; i++) sb.append ( i + ": " + insideCells.get ( i) + '\n');
		
		return sb.toString();
	}
	
	// ----------------------------------------------------------
	public String outsideCellsToString ( int n){
		
		if ( n==0) n = outsideCells.size();
		else if ( n > outsideCells.size()) n = outsideCells.size();
		
		StringBuilder sb = new StringBuilder ( "=== outside cells ===\n");
		
		for ( int i=0; i < n; i++) sb.append ( i + ": " + outsideCells.get ( i) + '\n');
		
		return sb.toString();
	}
	
	// ----------------------------------------------------------
	public String infinityCellsToString ( int n){
		
		if ( n==0) n = infinityCells.size();
		else if ( n > infinityCells.size()) n = infinityCells.size();
		
		StringBuilder sb = new StringBuilder ( "=== infinity cells ===\n");
		
		for ( int i=0; i < n; i++) sb.append ( i + ": " + infinityCells.get ( i) + '\n');
		
		return sb.toString();
	}
	
	// ==========================================================
	public static class Cell implements Comparable<Cell> {

		/**
		 * The type values fit the two low bits of a packed index, which the index constructor
		 * reads with & 3.
		 */
		public static final int INSIDE = 0;
		public static final int OUTSIDE = 1;
		public static final int INFINITY = 2;

		public ArrayList<Vector2D> cuts;
		public ArrayList<PolarStraight2D> vanishingLines; 
		
		public int  type;
		protected int index1 = -1, index2 = -1;
		protected double midAngle, weight;
		
		// ----------------------------------------------------------
		public Cell ( Vector2D cut, double midAngle){
			
			// Leaves index1 and index2 at -1, because no index is known here.
			if ( cut== null) type = Cell.INFINITY;

			else {

				type = Cell.OUTSIDE;
				cuts = new ArrayList<Vector2D>();
				
				cuts.add ( cut);
			}
			
			this.midAngle = midAngle;
		}
		
		// ----------------------------------------------------------
		protected Cell ( int index, double midAngle){
			
			// Decodes the packed key. The two indices are 10 bits each, so values above 1023 would
			// not survive the round trip.
			this ( index & 3, ( index >> 10) & 0x03ff, ( index >> 20) & 0x03ff, midAngle);
		}
		
		// ----------------------------------------------------------
		protected Cell ( int type, int index1, int index2, double midAngle){
			
			this.type = type;
			this.index1 = index1;
			this.index2 = index2;
			this.midAngle = midAngle;
			
			cuts = new ArrayList<Vector2D>();
			vanishingLines = new ArrayList<PolarStraight2D>(); 
		}
		
		// ----------------------------------------------------------
		protected void addCut ( Vector2D cut, PolarStraight2D s1, PolarStraight2D s2){
			
			// A null cut is stored as a null entry only in infinity cells, so cuts.size() counts
			// parallel pairs there as well.
			if ( cut != null) cuts.add ( cut);
			else if ( type == Cell.INFINITY) cuts.add ( null);
			
			weight = this.cuts.size();
			
			// contains relies on the equals of PolarStraight2D to keep each line listed once.
			if ( vanishingLines.contains ( s1) == false) vanishingLines.add ( s1);
			if ( vanishingLines.contains ( s2) == false) vanishingLines.add ( s2);
		}
		
		// ----------------------------------------------------------
		@Override
		public int compareTo ( Cell other){
			
			// Orders by weight, ascending; sortCells reverses the result.
			double d = weight - other.weight;
			if ( d < 0) return -1;
			else if ( d > 0) return 1;
			
			return 0;
		}
		
		// ----------------------------------------------------------
		@Override
		public boolean equals( Object other){
			
			// Equality is identity, so distinct cells of equal weight stay distinct in lookups
			// such as vpCells.contains in drawCells.
			if ( other instanceof Cell == true) 
				if ( other == this) return true;
				
			return false;
		}
		
		// ----------------------------------------------------------
		@Override
		public int hashCode(){
			
			// Keeps the low 32 bits of the weight's bit pattern.
			return (int) Double.doubleToLongBits ( weight);
		}
		
		// ----------------------------------------------------------
		public Vector2D getMeanCut(){
			
			if ( type == Cell.INFINITY) return null;
			Vector2D mean = new Vector2D ( 0, 0);
			
			for( int i=0; i < cuts.size(); i++) mean.addEq ( cuts.get ( i));			
			// Example: the cuts (2, 4) and (4, 8) give a mean of (3, 6).
			mean.mulEq ( 1. / cuts.size());
			return mean;
		}
		
		// ----------------------------------------------------------
		public double getMidAngle(){
			return midAngle;
		}
		
		// ----------------------------------------------------------
		@Override
		public String toString(){
			
			double d100 = 100.;

			// mid angle in degree, truncated to two decimals
			double angleDeg = Math.floor ( getMidAngle() / Math.PI * 180. * d100) / d100;
				
			String s = ( type == Cell.INSIDE) ? "CELL.INSIDE - iX: " + index1 + ", iY: " + index2: 
				( type == Cell.OUTSIDE) ? "CELL.OUTSIDE - iAlpha: " + index1 + ", deg: " + angleDeg + ", iNu: " + index2: 
					"CELL.INFINITY - iAlpha: " + index1 + ", deg: " + angleDeg;

			s += "   ..contains " + cuts.size() + " cuts";
			s += "  - mean: " + getMeanCut();
	
			return s;
		}
	}
}
