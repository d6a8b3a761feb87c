/*
 * Builds a four-corner frame polygon over a w by h image from the first two vanishing-point cells,
 * and estimates an aspect ratio for it. The constructor runs init, which classifies the cells,
 * records their mean cuts, derives a focal length from the image diagonal and picks a side index.
 * execute runs computeFrame, which gets two bounding segments per cell and intersects their
 * supporting lines into four corners stored in framePoly, along with integer lines for drawing.
 * computeFrameRatio, getFramePolyVerts, getVertexPairs and getFrameImage all read what
 * computeFrame stores, so execute must have returned true before they are called.
 */
package com.esri.texture.preparation.rectify.geom;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;

import com.esri.texture.preparation.rectify.geom2D.Line;

/**
 * Two coordinate systems meet here: segments, lines and framePoly use pixel coordinates with the
 * origin at an image corner, while cell cuts from getMeanCut are treated as relative to the image
 * center, so (w/2, h/2) is added or subtracted wherever the two meet.
 */
public class PerspectiveFrame_old0 {
  private static final boolean DBG = false;

  /**
   * type holds the count of cells of type 2, which computeFrame sends down the infinity path, so 0
   * such cells matches T_2_FINITE_VPS and 2 matches T_0_FINITE_VPS.
   */
  public static final int T_2_FINITE_VPS = 0;
  public static final int T_1_FINITE_VPS = 1;
  public static final int T_0_FINITE_VPS = 2;

  public int type;
  /**
   * Index 0 to 3 chosen in init from the first cell's mid angle; getVertexPairs uses it to rotate
   * the corner order.
   */
  public int side;
  
  protected int w;
  protected int h;
  
  // offset of the frame polygon compared to rectangle (w,h)
  protected int maxLineOffset = 0;

  protected ArrayList<VanishingPoints_old0.Cell> vpCells;
  /**
   * Aligned index for index with vpCells: the mean cut for each cell not of type 2, and null for
   * type-2 or null cells.
   */
  protected ArrayList<Vect> vpVerts;
  /**
   * Four corners ordered by their angle around the centroid, set by computeFrame.
   */
  protected Polygon framePoly;
  
  BufferedImage frameImg;

  protected double focalLengthRatioDiag = 0.7;
  /**
   * Image diagonal times focalLengthRatioDiag, set in init.
   */
  protected double focalLengthPixel;
  
  /**
   * Set only by the T_2_FINITE_VPS branch of computeFrameRatio.
   */
  protected double epiplaneAngle;
  
  public BufferedImage ratioImg;
  
  /**
   * Integer-truncated lines of each cell's bounding segments, kept only for getFrameImage to draw.
   */
  ArrayList<Line> vLines1;
  ArrayList<Line> vLines2;

  /**
   * The four frame edges, drawn in magenta by getFrameImage.
   */
  Line l1;
  Line l2;
  Line l3;
  Line l4;


  public PerspectiveFrame_old0(ArrayList<VanishingPoints_old0.Cell> vpCells, int w, int h) {
    this.vpCells = vpCells;
    this.w = w;
    this.h = h;
    
    init();
  }

  /**
   * Must run before anything else, since type, vpVerts, focalLengthPixel and side are all filled
   * here from vpCells.
   */
  protected void init() {
    int c = 0;
    for (int i=0; i<vpCells.size(); i++) {
      if ((vpCells.get(i) != null) && (vpCells.get(i).type == 2))
        c++;
    }
    type = c;
    
    vpVerts = new ArrayList<Vect>();
    for (int i=0; i<vpCells.size(); i++) {
      VanishingPoints_old0.Cell cell = vpCells.get(i);
      if ((cell != null) && (cell.type != 2))
        vpVerts.add(cell.getMeanCut());
      else 
        vpVerts.add(null);
    }
    
    // For example, an 800 by 600 image has a diagonal of 1000, giving a focal length of 700
    // pixels.
    focalLengthPixel = Math.sqrt(w*w + h*h)*focalLengthRatioDiag;
    
    // With no cells, side keeps its default 0 and the lookup of cell 0 below is not reached.
    if (vpCells.isEmpty()) return;
    double a = vpCells.get(0).getMidAngle();
    // Bands of the first cell's mid angle: for example 1.0 rad falls in [pi/4, pi/2) and gives
    // side 1, while anything outside [0, pi), such as 3.5 or a negative angle, gives side 3.
    if ((a >= 0) && (a < Math.PI/4)) 
      side = 0;
    else if ((a >= Math.PI/4) && (a < Math.PI/2)) 
      side = 1;
    else if ((a >= Math.PI/2) && (a < Math.PI)) 
      side = 2;
    else 
      side = 3;
  }

  public boolean execute() {
    return computeFrame();
  }
  
  /**
   * Returns two parallel segments spanning the image, tilted by the cell's small deviation from
   * the nearest axis direction, or null when the mid angle is more than 0.1 quarter turn (9
   * degrees) from every multiple of 90 degrees.
   */
  protected ArrayList<Segment> getInfinityVPSegments(VanishingPoints_old0.Cell vpCell) {
    ArrayList<Segment> res = null;
    res = new ArrayList<Segment>();
    
    // 0) determine angle
    // 1) determine box intersect
    // 2) compute segments 
    
    double a = vpCell.getMidAngle();
    // b is the angle in quarter turns; q1 is its distance above the lower multiple b1 and q2 its
    // distance below the upper one, with q1 + q2 = 1.
    double b = a/(Math.PI/2);
    double b1 = Math.floor(b);
    double b2 = b1 + 1;
    
    double q1 = b - b1;
    double q2 = b2 - b;
    if ((q1 > 0.1) && (q2 > 0.1))
      return null; 
    
    double p1 = (q1*Math.PI/2);
    double p2 = (q2*Math.PI/2);
    
    Segment segmP = null;
    Segment segmM = null;
    
    // Near the lower multiple, the deviation p1 sets the slope. For example, a = 0.05 rad with w =
    // 800, h = 600 and no offset gives b ≈ 0.032, case 0, t1 ≈ 0.05, segmP from (800, 40) to (0,
    // 0) and segmM from (800, 600) to (0, 560).
    if (q1 <= 0.1) {
      double t1 = Math.tan(p1);
    
      switch ((int)b1) {
      case 0:
        segmP = new Segment(new Vect(w+maxLineOffset, (w+maxLineOffset)*t1, 0), new Vect(0, 0, 0));
        segmM = new Segment(new Vect(w+maxLineOffset, h+maxLineOffset, 0), new Vect(0, h+maxLineOffset-(w+maxLineOffset)*t1, 0));
        break;
      case 1:
        segmP = new Segment(new Vect(w+maxLineOffset-(h+maxLineOffset)*t1, h+maxLineOffset, 0), new Vect(w+maxLineOffset, 0, 0));
        segmM = new Segment(new Vect(0, h+maxLineOffset, 0), new Vect((h+maxLineOffset)*t1, 0, 0));
        break;
      case 2:
        segmP = new Segment(new Vect(0, h+maxLineOffset-(w+maxLineOffset)*t1, 0), new Vect(w+maxLineOffset, h+maxLineOffset, 0));
        segmM = new Segment(new Vect(0, 0, 0), new Vect(w+maxLineOffset, (w+maxLineOffset)*t1, 0));
        break;
      case 3:
        segmP = new Segment(new Vect((h+maxLineOffset)*t1, 0, 0), new Vect(0, h+maxLineOffset, 0));
        segmM = new Segment(new Vect(w+maxLineOffset, 0, 0), new Vect(w+maxLineOffset-(h+maxLineOffset)*t1, h+maxLineOffset, 0));
        break;
      }
    }
    else {
      // Near the upper multiple the deviation is measured back from it. For example, a = 1.52 rad
      // gives b ≈ 0.968, q2 ≈ 0.032, case 1 and p2 ≈ 0.051.
      double t2 = Math.tan(p2);
      
      switch ((int)b2) {
      case 1:
        segmP = new Segment(new Vect(w+maxLineOffset, h+maxLineOffset, 0), new Vect(w+maxLineOffset-(h+maxLineOffset)*t2, 0, 0));
        segmM = new Segment(new Vect((h+maxLineOffset)*t2, h+maxLineOffset, 0), new Vect(0, 0, 0));
        break;
      case 2:
        segmP = new Segment(new Vect(0, h+maxLineOffset, 0), new Vect(w+maxLineOffset, h+maxLineOffset-(w+maxLineOffset)*t2, 0));
        segmM = new Segment(new Vect(0, (w+maxLineOffset)*t2, 0), new Vect(w+maxLineOffset, 0, 0));
        break;
      case 3:
        segmP = new Segment(new Vect(0, 0, 0), new Vect((h+maxLineOffset)*t2, h+maxLineOffset, 0));
        segmM = new Segment(new Vect(w+maxLineOffset-(h+maxLineOffset)*t2, 0, 0), new Vect(w+maxLineOffset, h+maxLineOffset, 0));
        break;
      case 4:
        segmP = new Segment(new Vect(w+maxLineOffset, 0, 0), new Vect(0, (w+maxLineOffset)*t2, 0));
        segmM = new Segment(new Vect(w+maxLineOffset, h+maxLineOffset-(w+maxLineOffset)*t2, 0), new Vect(0, h+maxLineOffset, 0));
        break;
      }
    }
    
    res.add(segmP);
    res.add(segmM);
    
    return res;
  }
  
  /**
   * For a cell with a finite cut, returns the two outermost lines from the vanishing point that
   * just touch the image rectangle, each clipped between the image edge facing the point and the
   * opposite edge.
   */
  protected ArrayList<Segment> getOutsideVPSegments(VanishingPoints_old0.Cell vpCell) {
    ArrayList<Segment> res = null;
    res = new ArrayList<Segment>();

    Vect vpCut = vpCell.getMeanCut();
    // atan2 gives (-pi, pi]; adding 2 pi maps it to [0, 2 pi) to match the corner intervals below.
    double a = Math.atan2(vpCut.y, vpCut.x); 
    if (a < 0) a += 2*Math.PI;
    
    // Angles of the rectangle's corner directions seen from its center. For 800 by 600 they are
    // about 0.644, 2.498, 3.785 and 5.640 rad, splitting the circle into the four sides a
    // direction can exit through.
    double aInterval[] = new double[4];
    aInterval[0] = Math.atan2(h, w);
    aInterval[1] = Math.atan2(h, -w);
    aInterval[2] = Math.atan2(-h, -w) + 2*Math.PI;
    aInterval[3] = Math.atan2(-h, w) + 2*Math.PI;
    
    // Moves the centered cut into pixel coordinates so it can be compared with the edge segments.
    Vect tCut = vpCut.added(new Vect(w/2, h/2, 0));
        
    Segment segmP = null;
    Segment segmM = null;
    
    // In each of the four cases, segmM is the image edge on the vanishing point's side and segmP
    // the opposite one; the last case covers both a below aInterval[0] and a from aInterval[3]
    // upward.
    if ((a >= aInterval[0]) && (a < aInterval[1])) {
      segmP = new Segment(new Vect(w+maxLineOffset, 0, 0), new Vect(0, 0, 0));
      segmM = new Segment(new Vect(w+maxLineOffset, h+maxLineOffset, 0), new Vect(0, h+maxLineOffset, 0));
    }
    else if ((a >= aInterval[1]) && (a < aInterval[2])) {
      segmP = new Segment(new Vect(w+maxLineOffset, h+maxLineOffset, 0), new Vect(w+maxLineOffset, 0, 0));
      segmM = new Segment(new Vect(0, h+maxLineOffset, 0), new Vect(0, 0, 0));
    }
    else if ((a >= aInterval[2]) && (a < aInterval[3])) {
      segmP = new Segment(new Vect(0, h+maxLineOffset, 0), new Vect(w+maxLineOffset, h+maxLineOffset, 0));
      segmM = new Segment(new Vect(0, 0, 0), new Vect(w+maxLineOffset, 0, 0));
    }
    else {
      segmP = new Segment(new Vect(0, 0, 0), new Vect(0, h+maxLineOffset, 0));
      segmM = new Segment(new Vect(w+maxLineOffset, 0, 0), new Vect(w+maxLineOffset, h+maxLineOffset, 0));
    }

    Straight support1 = null;
    Straight support2 = null;
    
    // v0 runs along the far edge and v2 is its reverse; VSa and VSb join that edge's two endpoints
    // to tCut.
    Vect v0 = new Vect(segmP.vert1, segmP.vert2);
    Vect v2 = v0.multed(-1);
    
    Vect VSa = new Vect(segmP.vert1, tCut);   
    Vect VSb = new Vect(segmP.vert2, tCut);   
    
    Straight s1 = new Straight(segmP);
    Straight s2 = new Straight(segmM);
    
    Segment frameP;
    Segment frameM;
    
    // The scalar products place tCut beyond one end of the far edge, beyond the other end, or
    // alongside it. In the end cases, one bounding line passes through a near-edge corner and the
    // other through the opposite far-edge corner. Each line is cut with the other edge's
    // supporting line, so both segments span from edge to edge.
    if (v0.mult(VSa) < 0) {
      Straight supAA = new Straight(tCut, segmM.vert1, false);
      Vect segVB = supAA.cut2D(s1);
      frameP = new Segment(segmM.vert1, segVB);

      Straight supBB = new Straight(tCut, segmP.vert2, false);
      Vect segVA = supBB.cut2D(s2);
      frameM = new Segment(segVA, segmP.vert2);

    } else if (v2.mult(VSb) < 0) {
      Straight supAA = new Straight(tCut, segmP.vert1, false);
      Vect segVB = supAA.cut2D(s2);
      frameP = new Segment(segVB, segmP.vert1);

      Straight supBB = new Straight(tCut, segmM.vert2, false);
      Vect segVA = supBB.cut2D(s1);
      frameM = new Segment(segmM.vert2, segVA);

    } else {
      // When tCut is alongside the far edge, the lines through both far corners enclose the
      // rectangle, and both are extended to the near edge's line s2.
      Straight supAA = new Straight(tCut, segmP.vert1, false);
      Vect segVB = supAA.cut2D(s2);
      frameP = new Segment(segVB, segmP.vert1);

      Straight supBB = new Straight(tCut, segmP.vert2, false);
      Vect segVA = supBB.cut2D(s2);
      frameM = new Segment(segVA, segmP.vert2);
    }
    
    res.add(frameP);
    res.add(frameM);

    return res;
  }
  
  /**
   * Returns the two vanishing lines of a cell with the least and the greatest distance to a
   * reference corner, in that order. The cell's own vanishingLines list is overwritten with
   * shifted copies, so a later call on the same cell shifts them again.
   */
  protected ArrayList<PolarStraight> getOutermostLineStraights(VanishingPoints_old0.Cell vpCell) {
    ArrayList<PolarStraight> res = null;
    res = new ArrayList<PolarStraight>();
    
    // first, we shift the straights by half the image size,
    // then take the lines that have minimum and maximum distance to a reference corner.
    
    ArrayList<PolarStraight> pStraights = vpCell.vanishingLines;
    
    // Moves each line from image-centered coordinates into pixel coordinates and writes it back
    // into the cell's list.
    for (int i=0; i<pStraights.size(); i++) {
      PolarStraight tPS = pStraights.get(i);
      tPS = tPS.moved(new Vect(w/2, h/2, 0));
      pStraights.set(i, tPS);
    }

    int minIndex = -1;
    int maxIndex = -1;
    double minDist = Double.MAX_VALUE;
    double maxDist = Double.MIN_VALUE;
    
    // Type-2 cells are compared against the top-left or bottom-left corner, chosen by the first
    // line's theta, so distances order the lines across the image.
    if (vpCell.type == 2) {
      Vect origo = null;
      if ((pStraights.get(0).theta > Math.PI/4) && (pStraights.get(0).theta < 3*Math.PI/4)) {
        origo = new Vect(0, h, 0);
      }
      else {
        origo = new Vect(0, 0, 0);
      }
      
      for (int i=0; i<pStraights.size(); i++) {
        PolarStraight tPS = pStraights.get(i);
        double dist = tPS.distance(origo);
        if (dist > maxDist) {
          maxDist = dist;
          maxIndex = i;
        }
        if (dist < minDist) {
          minDist = dist;
          minIndex = i;
        }
      }
    }
    else {
      // Otherwise the mid angle picks one image edge and its starting corner, and only lines that
      // cross that edge segment take part in the ranking.
      Segment s = null;
      Vect origo = null;
      
      double a = vpCell.getMidAngle(); 
      if ((a > Math.PI/4) && (a <= 3*Math.PI/4)) {
        s = new Segment(new Vect(0, 0, 0), new Vect(w, 0, 0));
        origo = new Vect(0, 0, 0);
      }
      else if ((a > 3*Math.PI/4) && (a <= 5*Math.PI/4)) {
        s = new Segment(new Vect(w, 0, 0), new Vect(w, h, 0));
        origo = new Vect(w, 0, 0);
      }
      else if ((a > 5*Math.PI/4) && (a <= 7*Math.PI/4)) {
        s = new Segment(new Vect(w, h, 0), new Vect(0, h, 0));
        origo = new Vect(w, h, 0);
      }
      else {
        s = new Segment(new Vect(0, h, 0), new Vect(0, 0, 0));
        origo = new Vect(0, h, 0);
      }
     
      for (int i=0; i<pStraights.size(); i++) {
        PolarStraight tPS = pStraights.get(i);
        Vect cut = null;
        if ((cut = s.cut2D(tPS)) != null) {
          double dist = tPS.distance(origo);
          if (dist > maxDist) {
            maxDist = dist;
            maxIndex = i;
          }
          if (dist < minDist) {
            minDist = dist;
            minIndex = i;
          }
        }
      }
    }
    
    // Index 0 holds the closest line and index 1 the farthest.
    res.add(pStraights.get(minIndex));
    res.add(pStraights.get(maxIndex));
    
    return res;
  }

  /**
   * Returns false with fewer than two cells, or when either cell's segments come back null;
   * otherwise it sets vLines1, vLines2, l1 to l4 and framePoly.
   */
  protected boolean computeFrame() {
    if(vpCells.size() < 2) return false;
    
    VanishingPoints_old0.Cell tCell0 = vpCells.get(0);
    ArrayList<Segment> segs1 = null;
    if (tCell0.type == 2) {
      segs1 = getInfinityVPSegments(tCell0);
    }
    else {
      segs1 = getOutsideVPSegments(tCell0);
    }

    VanishingPoints_old0.Cell tCell1 = vpCells.get(1);
    ArrayList<Segment> segs2 = null;
    if (tCell1.type == 2) {
      segs2 = getInfinityVPSegments(tCell1);
    }
    else {
      segs2 = getOutsideVPSegments(tCell1);
    }
    // Null comes from getInfinityVPSegments when a type-2 cell's angle is not within 9 degrees of
    // an axis.
    if ((segs1 == null) || (segs2 == null)) return false;
    
    for (int i=0; i<segs1.size(); i++) {
    }
    
    for (int i=0; i<segs2.size(); i++) {
    }
    
    vLines1 = new ArrayList<Line>();
    for (int i=0; i<segs1.size(); i++) {
      vLines1.add(new Line((int) segs1.get(i).vert1.x, (int) segs1.get(i).vert1.y, (int) segs1.get(i).vert2.x, (int) segs1.get(i).vert2.y));
    }
    vLines2 = new ArrayList<Line>();
    for (int i=0; i<segs2.size(); i++) {
      vLines2.add(new Line((int) segs2.get(i).vert1.x, (int) segs2.get(i).vert1.y, (int) segs2.get(i).vert2.x, (int) segs2.get(i).vert2.y));
    }
    
    Straight sup11 = new Straight(segs1.get(0));
    Straight sup12 = new Straight(segs1.get(1));
    
    Straight sup21 = new Straight(segs2.get(0));
    Straight sup22 = new Straight(segs2.get(1));
    
    // Each corner is where one line of the first pair meets one line of the second, so the four
    // cuts are the corners of the quadrilateral bounded by both pairs.
    Vect cut1 = sup11.cut2D(sup21);
    Vect cut4 = sup11.cut2D(sup22);
    
    Vect cut2 = sup12.cut2D(sup21);
    Vect cut3 = sup12.cut2D(sup22);

    // Consecutive corners share a supporting line: cut1 and cut2 lie on sup21, cut2 and cut3 on
    // sup12, cut3 and cut4 on sup22, and cut4 and cut1 on sup11.
    l1 = new Line((int) cut1.x, (int) cut1.y, (int) cut2.x, (int) cut2.y);
    l2 = new Line((int) cut2.x, (int) cut2.y, (int) cut3.x, (int) cut3.y);
    l3 = new Line((int) cut3.x, (int) cut3.y, (int) cut4.x, (int) cut4.y);
    l4 = new Line((int) cut4.x, (int) cut4.y, (int) cut1.x, (int) cut1.y);
    
    AngleVect res[] = new AngleVect[4];
    for (int i=0; i<4; i++) res[i] = new AngleVect();
    
    res[0].v = cut1;
    res[1].v = cut2;
    res[2].v = cut3;
    res[3].v = cut4;
    
    // gp is the mean of the four corners; each corner's angle around it drives the sort, giving
    // framePoly a consistent winding whatever order the cuts came in.
    Vect gp = res[0].v.added(res[1].v).add(res[2].v).add(res[3].v).mult(0.25);
    
    for (int i=0; i<4; i++) {
      res[i].angle = res[i].v.subtracted(gp).angle2D(); 
    }
    
    Arrays.sort(res);
    
    for (int i=0; i<res.length; i++) {
    }
    
    framePoly = new Polygon();
    for (int i=0; i<4; i++) {
      framePoly.addVertex(res[i].v);
    }
    
    return true;
  }

  /**
   * Returns 1 unless type is T_2_FINITE_VPS, including for type values above 2. In that case it
   * folds the frame corners down onto a line through the eye and derives width over height from a
   * right angle inscribed on the longer diagonal.
   */
  public double computeFrameRatio() {
    double res = 1;
    
    switch (type) {
    case T_0_FINITE_VPS:
      return 1;
 
    case T_1_FINITE_VPS:
      return 1;

    case T_2_FINITE_VPS:
      // 1) project framePoly centered at origo and focal-point onto normal
      // 2) cut framePoly parallel at focal-point, cuts the normal as well.
      // 3) rectangle of folded-down image is formed and a ratio is computed.
      
      Vect vp1 = vpVerts.get(0);
      // With type 0 no cell is of type 2, so init stored non-null cuts for both cells.
      Vect vp2 = vpVerts.get(1);
      
      boolean vp1First = (vp1.y < vp2.y);
      
      // a line from vp1 to vp2 to be rotated 90 degrees around origo (eye)
      Straight mainL = new Straight(vp1, vp2, false);
      // mult acts in place here, so the line's direction is negated, making its orientation depend
      // on the sign of the angle from vp1 to vp2.
      if (vp1.angle2D(vp2, false) > 0)
        mainL.direction.mult(-1);
      
      Vect origo = Vect.origoVect();
      
      // orthL passes through the eye at the image center, and oPoint is where it meets the line
      // joining the two vanishing points.
      Straight orthL = mainL.normal2D(origo);
      Vect oPoint = mainL.cut2D(orthL);
      
      // focal point
      Vect fPoint = mainL.direction.multed(focalLengthPixel);

      // fPoint lies focalLengthPixel along mainL's direction from the origin; both vectors are
      // taken from oPoint, and the angle between them becomes epiplaneAngle.
      Vect oToOPoint = origo.subtracted(oPoint);
      Vect oToFPoint = fPoint.subtracted(oPoint);
      
      epiplaneAngle = oToOPoint.angle2D(oToFPoint, true);
      
      // line to rotate around to find folded down frame corner points
      Straight motherL = new Straight(origo, oToFPoint, true);
      
      Vect[] fPolyVerts = this.getFramePolyVerts();
      
      Vect perps[] = new Vect[4];
      Straight perpLs[] = new Straight[4];
      Vect cuts[] = new Vect[4];
      
      // find folded down corner points
      for (int i=0; i<4; i++) {
        // Converts the corner from pixel coordinates into the image-centered system that the
        // vanishing points use.
        fPolyVerts[i] = fPolyVerts[i].subtracted(new Vect(w/2, h/2, 0));
        
        perps[i] = orthL.perpendicular2D(fPolyVerts[i]);
      
        // making a line from focal-point through actual corner point in frame poly
        perpLs[i] = new Straight(fPoint, perps[i], false);
        
        // finding the point where the requested line will be
        cuts[i] = motherL.cut2D(perpLs[i]);
      }
      
      // The frame's diagonals join corners 0 and 2, and corners 1 and 3, since framePoly is sorted
      // by angle.
      double len02 = cuts[0].distance2D(cuts[2]);
      double len13 = cuts[1].distance2D(cuts[3]);
      
      // C and D span the longer diagonal, A and Aprim the shorter one
      Vect C;
      Vect D;
      Vect A;
      Vect Aprim;
       
      double sphRad; 
      boolean firstDiagLonger;
      
      double dhyp;

      // The longer diagonal becomes the sphere's diameter, and the flag records which pair was
      // chosen so the ratio below keeps the same orientation.
      if (len02 > len13) {
        C = cuts[0];
        D = cuts[2];
        A = cuts[1];
        Aprim = cuts[3];
        sphRad = (len02/2);
        firstDiagLonger = true;
      }
      else {
        C = cuts[1];
        D = cuts[3];
        A = cuts[0];
        Aprim = cuts[2];
        sphRad = (len13/2);
        firstDiagLonger = false;
      }
      
      dhyp = C.distance2D(A);
      dhyp = A.distance(Aprim);
      dhyp = Aprim.distance2D(D);

      // sphere centered on the middle of the longer diagonal
      Sphere sph = new Sphere(C.added(D).mult(.5), sphRad);
      
      // The ray from A runs perpendicular to motherL.
      Vect rayDir = oToFPoint.rotated90_2D(true);
      
      // straight from A perpendicular to the mother line, cut with the sphere
      Vect ro = sph.cut(new Straight(A, rayDir, true), true);

      // If ro lies on the circle over CD, the angle C-ro-D is a right angle (Thales), so the two
      // legs act as the rectangle's sides. For example, C = (-5, 0), D = (5, 0) and ro = (3, 4)
      // give legs of about 4.47 and 8.94, and a ratio of 0.5 when the first diagonal is longer.
      if (firstDiagLonger) { 
        res = ro.distance2D(D) / ro.distance2D(C);
      }
      else {
        res = ro.distance2D(C) / ro.distance2D(D);
      }
    }
    
    return res;
  }
  
  /**
   * Alternative frame builder: each cell's two outermost vanishing lines form a pair, and the
   * pairs' four intersections become framePoly, sorted as in computeFrame. Drawing lines are only
   * set when the first cell's angle lies in (pi/4, 3pi/4) and the second's outside [pi/4, 7pi/4].
   */
  protected void computeFrame_old_01() {
    VanishingPoints_old0.Cell vpCell = vpCells.get(0);
    
    // find two outermost vanishing lines to make two parallel lines.
    
    ArrayList<PolarStraight> outL = getOutermostLineStraights(vpCell);
    PolarStraight outL0 = outL.get(0);
    PolarStraight outL1 = outL.get(1);
    
    Straight topS = null;
    Straight botS = null;
    Straight rightS = null;
    Straight leftS = null;
    
    double a = vpCell.getMidAngle();
    // Lines of the first cell are clipped between y = 0 and y = h.
    if ((a > Math.PI/4) && (a < 3*Math.PI/4)) {
      Straight xAxis = new Straight(Vect.origoVect(), Vect.xUnitVect(), true);
      Straight otherAxis = new Straight(Vect.yUnitVect().mult(h), Vect.xUnitVect(), true);
      
      vLines1 = new ArrayList<Line>();
      // pss is the same list getOutermostLineStraights just shifted, so these lines are already in
      // pixel coordinates.
      ArrayList<PolarStraight> pss = vpCell.vanishingLines;
      for (int i=0; i<pss.size(); i++) {
        Vect c1 = pss.get(i).cut2D(xAxis);
        Vect c2 = pss.get(i).cut2D(otherAxis);
        vLines1.add(new Line((int)c1.x, (int)c1.y, (int)c2.x, (int)c2.y));
      }
      
      Vect l0Vert0 = outL0.cut2D(xAxis);
      Vect l0Vert1 = outL0.cut2D(otherAxis);
      
      Vect l1Vert0 = outL1.cut2D(xAxis);
      Vect l1Vert1 = outL1.cut2D(otherAxis);
      
      // Only x is taken from the cuts, because the clipping lines fix y at 0 and h.
      l1 = new Line((int)l0Vert0.x, 0, (int)l0Vert1.x, h);
      l2 = new Line((int)l1Vert0.x, 0, (int)l1Vert1.x, h);
    }
    
    vpCell = vpCells.get(1);
    ArrayList<PolarStraight> outM = getOutermostLineStraights(vpCell);
    PolarStraight outM0 = outM.get(0);
    PolarStraight outM1 = outM.get(1);
    
    a = vpCell.getMidAngle();
    // Lines of the second cell are clipped between x = 0 and x = w, and l3 and l4 keep only the y
    // of each cut.
    if ((a < Math.PI/4) || (a > 7*Math.PI/4)) {
      Straight yAxis = new Straight(Vect.origoVect(), Vect.yUnitVect(), true);
      Straight otherAxis = new Straight(Vect.xUnitVect().multed(w), Vect.yUnitVect(), true);
      
      vLines2 = new ArrayList<Line>();
      ArrayList<PolarStraight> pss = vpCell.vanishingLines;
      for (int i=0; i<pss.size(); i++) {
        Vect c1 = pss.get(i).cut2D(yAxis);
        Vect c2 = pss.get(i).cut2D(otherAxis);
        vLines2.add(new Line((int)c1.x, (int)c1.y, (int)c2.x, (int)c2.y));
      }
      
      Vect l0Vert0 = outM0.cut2D(yAxis);
      Vect l0Vert1 = outM0.cut2D(otherAxis);
      
      Vect l1Vert0 = outM1.cut2D(yAxis);
      Vect l1Vert1 = outM1.cut2D(otherAxis);
      
      l3 = new Line(0, (int)l0Vert0.y, w, (int)l0Vert1.y);
      l4 = new Line(0, (int)l1Vert0.y, w, (int)l1Vert1.y);
    }
    
    AngleVect res[] = new AngleVect[4];
    for (int i=0; i<4; i++) res[i] = new AngleVect();
    
    // Index 0 of each pair is the closest line and index 1 the farthest, so these are the four
    // corners of the quadrilateral.
    res[0].v = outL0.cut2D(outM0);
    res[1].v = outL0.cut2D(outM1);
    
    res[2].v = outL1.cut2D(outM0);
    res[3].v = outL1.cut2D(outM1);
    
    Vect gp = res[0].v.added(res[1].v).add(res[2].v).add(res[3].v).mult(0.25);
    
    for (int i=0; i<4; i++) {
      res[i].angle = res[i].v.subtracted(gp).angle2D(); 
    }
    
    Arrays.sort(res);
    
    framePoly = new Polygon();
    for (int i=0; i<4; i++) {
      framePoly.addVertex(res[i].v);
    }
  }

  public int getImageWidth() {
    return w;
  }
  
  public int getImageHeight() {
    return h;
  }
  
  /**
   * Needs computeFrame to have set framePoly.
   */
  public Vect[] getFramePolyVerts() {
    return framePoly.getVertices();
  }
  
  /**
   * Only for type 0: returns the corners starting one index before side and wrapping around, for
   * example side 2 gives corners 1, 2, 3, 0. Any other type yields null.
   */
  public Vect[] getVertexPairs() {
    Vect[] vPairs = null;
    if (type == 0) {
      vPairs = new Vect[4];
      vPairs[0] = framePoly.getVertex((side+3)%4);
      vPairs[1] = framePoly.getVertex(side);
      vPairs[2] = framePoly.getVertex((side+1)%4);
      vPairs[3] = framePoly.getVertex((side+2)%4);
    }
    return vPairs;
  }

  /**
   * Draws the cell lines in blue and the frame edges in magenta on a copy of baseImg. vLines1,
   * vLines2 and l1 to l4 must already be set by a successful computeFrame.
   */
  public BufferedImage getFrameImage(BufferedImage baseImg) {
    // copyData(null) allocates a new raster, so drawing leaves baseImg's pixels untouched.
    WritableRaster raster = baseImg.copyData(null);
    frameImg = new BufferedImage(baseImg.getColorModel(), raster, false, null);
    Graphics2D gg = (Graphics2D)frameImg.getGraphics();
    
    gg.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
    gg.setColor(Color.BLUE);

    for(int i = 0; i < vLines1.size(); i++) {
      this.drawLine(gg, vLines1.get(i));
    }
    for(int i = 0; i < vLines2.size(); i++) {
      this.drawLine(gg, vLines2.get(i));
    }
    
    // frame edges
    if (true) {
      gg.setColor(Color.MAGENTA);

      drawLine(gg, l1);
      drawLine(gg, l2);
      drawLine(gg, l3);
      drawLine(gg, l4);
    }
    
    gg.dispose();
    return frameImg;
  }
  
  protected void drawLine(Graphics2D gg, Line l) {
    gg.drawLine(l.x1, l.y1, l.x2, l.y2);
  }
}
