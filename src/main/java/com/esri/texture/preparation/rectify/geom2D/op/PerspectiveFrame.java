/*
 * Builds a four-cornered frame in an image from two vanishing-point cells and estimates the
 * real-world shape and size of that frame. A frame comes either from cells (second constructor,
 * then execute) or from four relative corners (first constructor, through updateFrame, which
 * derives the two cells from opposite sides). execute dispatches on frameType to computeInnerFrame
 * or computeOuterFrame, which fill innerFramePoly or outerFramePoly in pixel coordinates. The
 * ratio, size, image and vertex accessors all read that polygon, so execute or updateFrame must
 * run first. computeFrameRatio and computeFrameSize move the corners to an image-centred origin,
 * build a horizon from the vanishing points and a focal length taken from the image diagonal, and
 * back-project the corners to 3D points whose distances give height and width.
 */
package com.esri.texture.preparation.rectify.geom2D.op;

import com.esri.texture.preparation.rectify.geom2D.AngleVector2D;
import com.esri.texture.preparation.rectify.geom2D.Line;
import com.esri.texture.preparation.rectify.geom2D.Polygon2D;
import com.esri.texture.preparation.rectify.geom2D.Segment2D;
import com.esri.texture.preparation.rectify.geom2D.Straight2D;
import com.esri.texture.preparation.rectify.geom2D.op.VanishingPoints.Cell;
import com.esri.texture.preparation.rectify.geom3D.Plane3D;
import com.esri.texture.preparation.rectify.geom3D.Straight3D;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;

import org.corebounce.collections.DoubleList;
import org.corebounce.math.Vector2D;
import org.corebounce.math.Vector3D;

/**
 * Holds the image size, the vanishing-point cells and both frame polygons; frameType picks which
 * polygon the public methods use, and vpsType picks how the horizon is built.
 */
public class PerspectiveFrame {

    private static final boolean DBG = false;

    /**
     * Values of vpsType, which init sets to the number of cells whose type is 2; with two cells, 0
     * means both give a mean cut point and 2 means neither does.
     */
    public static final int T_2_FINITE_VPS = 0;
    public static final int T_1_FINITE_VPS = 1;
    public static final int T_0_FINITE_VPS = 2;

    /**
     * Values of frameType; execute, the vertex getters and getFrameImage all branch on it.
     */
    public static final int INNER_FRAME = 0;
    public static final int OUTER_FRAME = 1;
    public int vpsType;
    public int frameType;
    public int side;

    /**
     * Image width and height in pixels; every centring step uses (w/2, h/2) with integer division,
     * so an odd width of 801 centres at 400.
     */
    protected int w;
    protected int h;
    /**
     * Extra distance added to the right and bottom coordinates (w + maxLineOffset, h +
     * maxLineOffset) of inner-frame segments; at 0 they run to the image border.
     */
    protected int maxLineOffset = 0;

    /**
     * Vanishing-point cells; init reads all of them, the frame construction only the first two.
     */
    protected ArrayList<VanishingPoints.Cell> vpCells;
    /**
     * Per cell, its mean cut point relative to the image centre, or null for a null cell or a cell
     * of type 2; entries 0 and 1 feed the horizon in computeFrameRatio and computeFrameSize.
     */
    protected ArrayList<Vector2D> vpVerts;
    /**
     * Per cell, its mid angle in radians, used as the horizon direction when only one of the first
     * two cells has a mean cut point.
     */
    protected DoubleList vpAngles;

    /**
     * Inner frame corners in pixel coordinates, plus the lines getInnerFrameImage draws; the lines
     * are set only by computeInnerFrame.
     */
    protected Polygon2D innerFramePoly;
    BufferedImage innerFrameImage;
    ArrayList<Line> innerVanishingLines1;
    ArrayList<Line> innerVanishingLines2;
    Line innerFrameLine1;
    Line innerFrameLine2;
    Line innerFrameLine3;
    Line innerFrameLine4;

    /**
     * Outer frame corners in pixel coordinates; outerWidth, outerHeight and outerIndentVect
     * describe the padded canvas made by getOuterFrameImage, and the indent is the zero vector
     * until that runs.
     */
    protected Polygon2D outerFramePoly;
    BufferedImage outerFrameImage;
    ArrayList<Line> outerVanishingLines1;
    ArrayList<Line> outerVanishingLines2;
    Line outerFrameLine1;
    Line outerFrameLine2;
    Line outerFrameLine3;
    Line outerFrameLine4;
    int outerWidth;
    int outerHeight;
    Vector2D outerIndentVect = new Vector2D();

    /**
     * Focal length as a fraction of the image diagonal; init turns it into focalLengthPixel.
     */
    protected double focalLengthRatioDiag = 0.7;
    protected double focalLengthPixel;
    protected double horizonPlaneAngle;  //angle between horizon plane and
                                         //image plane, computed from focalLengthPixel

    @Override public String toString() {
        // Returns an empty string, so printing a frame shows nothing of its state.
        return "";
    }

    /**
     * Builds a frame from four corners in [0, 1] image-relative coordinates; w, h and frameType
     * are set before updateFrame because it scales by the size and switches on the type.
     */
    public PerspectiveFrame(Vector2D[] verts, int w, int h, int frameType) {
        this.frameType = frameType;
        this.w = w;
        this.h = h;
        updateFrame(verts);
    }

    /**
     * Builds a frame from ready cells; execute must follow to compute the polygon, since init only
     * resets it to an empty one.
     */
    public PerspectiveFrame(ArrayList<Cell> vpCells, int w, int h, int frameType) {
        this.vpCells = vpCells;
        this.w = w;
        this.h = h;
        this.frameType = frameType;
        init();
    }

    /**
     * Derives vpsType, vpVerts, vpAngles and focalLengthPixel from vpCells and replaces both frame
     * polygons with empty ones, so any polygon set earlier is lost.
     */
    public void init() {
        int infiniteCount = 0;

        //TODO: why we tolerate nulls here?
        for (int k = 0; k < vpCells.size(); k++) {
            if (vpCells.get(k) != null && vpCells.get(k).type == 2) {
                infiniteCount++;
            }
        }
        // With two cells this yields 0, 1 or 2, matching T_2_FINITE_VPS, T_1_FINITE_VPS or
        // T_0_FINITE_VPS; more cells can push it past 2, which sends the ratio and size methods to
        // their default branch.
        vpsType = infiniteCount;

        vpVerts = new ArrayList<Vector2D>();
        vpAngles = new DoubleList();
        // Both lists stay index-aligned with vpCells, so vpVerts.get(k) and vpAngles.get(k)
        // describe the same cell.
        for (int k = 0; k < vpCells.size(); k++) {
            VanishingPoints.Cell cell = vpCells.get(k);
            if (cell != null && cell.type != 2) {
                vpVerts.add(vpCells.get(k).getMeanCut());
            } else {
                vpVerts.add(null);
            }
            assert cell != null;
            vpAngles.add(cell.getMidAngle());

        }


        // Example: w = 800, h = 600 gives a diagonal of 1000 and focalLengthPixel = 700. The
        // products w * w and h * h are computed in int arithmetic.
        focalLengthPixel = (Math.sqrt(w * w + h * h)) * focalLengthRatioDiag;
        innerFramePoly = new Polygon2D();
        outerFramePoly = new Polygon2D();
    }

    /**
     * Runs the construction chosen by frameType; any other frameType leaves success false.
     */
    public boolean execute() {
        boolean success = false;
        switch (frameType) {
            case INNER_FRAME:
                success = computeInnerFrame();
                break;
            case OUTER_FRAME:
                success = computeOuterFrame();
                break;
        }
        return success;
    }

    /**
     * For a cell of type 2, which has no cut point, makes two segments crossing the image along
     * the cell's mid angle. The angle is measured in quarter turns (theta); segments are built
     * only when it lies within 0.1 quarter turn (9 degrees) of a multiple of 90 degrees, otherwise
     * null is returned and computeInnerFrame fails. The switch cases cover mid angles in [0, 2π).
     */
    protected ArrayList<Segment2D> getInfinityVPInnerFrameSegments(Cell cell) {
        boolean computeAsFirst = false;
        ArrayList<Segment2D> segments = new ArrayList<Segment2D>();
        double theta = cell.getMidAngle() / (Math.PI / 2);
        double floor = Math.floor(theta);
        double ceil = floor + 1;
        // tr is how far theta lies past the lower multiple of 90 degrees and tl how far short of
        // the next one; tr + tl is 1, so at most one of them can be within the 0.1 threshold.
        double tr = theta - floor;
        double tl = ceil - theta;

        Segment2D segment1;
        Segment2D segment2;

        if (tr <= 0.100 || tl <= 0.100) { //only if ray falls into range of some threshold value
            // Example: a mid angle of 0.025π gives theta = 0.05, floor 0 and tr = 0.05, so this
            // branch runs with rangeAngleR = 0.025π and tan ≈ 0.0787; for w = 800 case 0 yields
            // segment1 from (800, 63) to (0, 0).
            computeAsFirst = tr <= 0.100;
            double rangeAngleR = tr * Math.PI / 2;
            double rangeAngleL = tl * Math.PI / 2;
            Vector2D r;
            Vector2D l;
            segment1 = null;
            segment2 = null;
            // switch for all possible intersections

            if (computeAsFirst) {
                double tan = Math.tan(rangeAngleR);
                switch ((int) floor) {
                    case 0:
                        r = new Vector2D(w + maxLineOffset, tan * (w + maxLineOffset));
                        l = new Vector2D(0, 0);
                        segment1 = new Segment2D(r, l);
                        l = new Vector2D(0, h + maxLineOffset - tan * (w + maxLineOffset));
                        r = new Vector2D(w + maxLineOffset, h + maxLineOffset);
                        segment2 = new Segment2D(r, l);
                        break;
                    case 1:
                        r = new Vector2D(w + maxLineOffset - tan * (h + maxLineOffset), h + maxLineOffset);
                        l = new Vector2D(w + maxLineOffset, 0);
                        segment1 = new Segment2D(r, l);
                        l = new Vector2D(0, h + maxLineOffset);
                        r = new Vector2D(tan * (h + maxLineOffset), 0);
                        segment2 = new Segment2D(l, r);
                        break;
                    case 2:
                        r = new Vector2D(0, h + maxLineOffset - tan * (w + maxLineOffset));
                        l = new Vector2D(w + maxLineOffset, h + maxLineOffset);
                        segment1 = new Segment2D(r, l);
                        l = new Vector2D(0, 0);
                        r = new Vector2D(w + maxLineOffset, tan * (w + maxLineOffset));
                        segment2 = new Segment2D(l, r);
                        break;
                    case 3:
                        r = new Vector2D(tan * (h + maxLineOffset), 0);
                        l = new Vector2D(0, h + maxLineOffset);
                        segment1 = new Segment2D(r, l);
                        l = new Vector2D(w + maxLineOffset - tan * (h + maxLineOffset), h + maxLineOffset);
                        r = new Vector2D(w + maxLineOffset, 0);
                        segment2 = new Segment2D(r, l);
                        break;
                }
            } else { //computeSecond
                double tan = Math.tan(rangeAngleL);
                switch ((int) ceil) {
                    case 1:
                        r = new Vector2D(w + maxLineOffset, h + maxLineOffset);
                        l = new Vector2D(w + maxLineOffset - tan * (h + maxLineOffset), 0);
                        segment1 = new Segment2D(r, l);
                        l = new Vector2D(0, 0);
                        r = new Vector2D(tan * (h + maxLineOffset), h + maxLineOffset);
                        segment2 = new Segment2D(r, l);
                        break;
                    case 2:
                        r = new Vector2D(0, h + maxLineOffset);
                        l = new Vector2D(w + maxLineOffset, h + maxLineOffset - tan * (w + maxLineOffset));
                        segment1 = new Segment2D(r, l);
                        r = new Vector2D(0, tan * (w + maxLineOffset));
                        l = new Vector2D(w + maxLineOffset, 0);
                        segment2 = new Segment2D(r, l);
                        break;
                    case 3:
                        r = new Vector2D(0, 0);
                        l = new Vector2D(tan * (h + maxLineOffset), h + maxLineOffset);
                        segment1 = new Segment2D(r, l);
                        r = new Vector2D(w + maxLineOffset - tan * (h + maxLineOffset), 0);
                        l = new Vector2D(w + maxLineOffset, h + maxLineOffset);
                        segment2 = new Segment2D(r, l);
                        break;
                    case 4:
                        r = new Vector2D(w + maxLineOffset, 0);
                        l = new Vector2D(0, tan * (w + maxLineOffset));
                        segment1 = new Segment2D(r, l);
                        r = new Vector2D(w + maxLineOffset, h + maxLineOffset - tan * (w + maxLineOffset));
                        l = new Vector2D(0, h + maxLineOffset);
                        segment2 = new Segment2D(r, l);
                        break;
                }
            }


            segments.add(segment1);
            segments.add(segment2);

        } else {
            return null;
        }
        return segments;
    }

    /**
     * For a cell with a mean cut point, makes two segments that bound the image as seen from that
     * point: a pair of opposite image edges is picked by the sector of the point's direction, then
     * lines from the point through edge corners are cut with the other edge's line.
     */
    protected ArrayList<Segment2D> getOutsideVPInnerFrameSegments(Cell cell) {

        ArrayList<Segment2D> segments = new ArrayList<Segment2D>();
        Vector2D centered = cell.getMeanCut();

        // Direction of the point from the image centre, mapped into [0, 2π) so it can be compared
        // with the diagonal angles below.
        double vpAngle = Math.atan2(centered.c[1], centered.c[0]);
        if (vpAngle < 0) {
            vpAngle += 2 * Math.PI;
        }
        
        // Angles of the four image diagonals from the centre: tr = atan2(h, w), tl = π − tr, bl =
        // π + tr, br = 2π − tr. Example: w = 800, h = 600 gives about 0.644, 2.498, 3.785 and
        // 5.640 rad, so a point at 1.571 rad lands in [tr, tl) and picks the edges y = 0 and y = h
        // + maxLineOffset.
        double tr = Math.atan2(0 + h, 0 + w);
        double tl = Math.atan2(0 + h, -0 - w);
        double bl = Math.atan2(-0 - h, -0 - w) + 2 * Math.PI;
        double br = Math.atan2(-0 - h, 0 + w) + 2 * Math.PI;

        // The cut point in pixel coordinates, shifted from the centred origin by (w/2, h/2).
        Vector2D cp = centered.add(new Vector2D(w / 2, h / 2));
        Segment2D first = null;
        Segment2D second = null;

        // Each sector picks a pair of opposite edges as first and second; angles from br up to 2π
        // and below tr fall to the last branch, which picks the vertical edges.
        if (vpAngle >= tr && vpAngle < tl) {
            first = new Segment2D(new Vector2D(w + maxLineOffset, 0), new Vector2D(0, 0));
            second = new Segment2D(new Vector2D(w + maxLineOffset, h + maxLineOffset), new Vector2D(0, h + maxLineOffset));
        } else if (vpAngle >= tl && vpAngle < bl) {
            first = new Segment2D(new Vector2D(w + maxLineOffset, h + maxLineOffset), new Vector2D(w + maxLineOffset, 0));
            second = new Segment2D(new Vector2D(0, h + maxLineOffset), new Vector2D(0, 0));
        } else if (vpAngle >= bl && vpAngle < br) {
            first = new Segment2D(new Vector2D(0, h + maxLineOffset), new Vector2D(w + maxLineOffset, h + maxLineOffset));
            second = new Segment2D(new Vector2D(0, 0), new Vector2D(w + maxLineOffset, 0));
        } else {
            first = new Segment2D(new Vector2D(0, 0), new Vector2D(0, h + maxLineOffset));
            second = new Segment2D(new Vector2D(w + maxLineOffset, 0), new Vector2D(w + maxLineOffset, h + maxLineOffset));
        }
        Segment2D segment1 = null;
        Segment2D segment2 = null;

        // The sign of edge1·vec1 and of edge2·vec2 tells whether the point projects before
        // first.vert1, after first.vert2, or between them along the first edge.
        Vector2D edge1 = (first.vert2).sub(first.vert1);
        Vector2D edge2 = edge1.mul(-1);
        Vector2D vec1 = cp.sub(first.vert1);
        Vector2D vec2 = cp.sub(first.vert2);

        Straight2D line = new Straight2D(first);
        Straight2D line2 = new Straight2D(second);

        // The point lies beyond first.vert1: the ray through second.vert1 is cut with first's line
        // and the ray through first.vert2 with second's line, so each segment joins a corner to
        // the other edge's line.
        if (edge1.dot(vec1) < 0) {
            Straight2D straight1 = new Straight2D(cp, second.vert1, false);
            Vector2D cut1 = straight1.cut(line);

            segment1 = new Segment2D(second.vert1, cut1);

            Straight2D straight2 = new Straight2D(cp, first.vert2, false);
            Vector2D cut2 = straight2.cut(line2);

            segment2 = new Segment2D(cut2, first.vert2);
        } else if (edge2.dot(vec2) < 0) {
            Straight2D straight1 = new Straight2D(cp, first.vert1, false);
            Vector2D cut1 = straight1.cut(line2);

            segment1 = new Segment2D(cut1, first.vert1);

            Straight2D straight2 = new Straight2D(cp, second.vert2, false);
            Vector2D cut2 = straight2.cut(line);

            segment2 = new Segment2D(second.vert2, cut2);
        } else {
            Straight2D straight1 = new Straight2D(cp, first.vert1, false);
            Vector2D cut1 = straight1.cut(line2);

            segment1 = new Segment2D(cut1, first.vert1);

            Straight2D straight2 = new Straight2D(cp, first.vert2, false);
            Vector2D cut2 = straight2.cut(line2);

            segment2 = new Segment2D(cut2, first.vert2);
        }
        segments.add(segment1);
        segments.add(segment2);

        return segments;
    }

    /**
     * Builds the inner frame from the first two cells: each gives two segments, and the
     * quadrilateral is where the lines of one pair cross those of the other. Returns false with
     * fewer than two cells or when either cell yields no segments; in that case the line fields
     * keep their earlier values.
     */
    protected boolean computeInnerFrame() {


        boolean success = true; // till something happens
        if (vpCells.size() < 2) {
            return false;
        }

        Cell cell1 = vpCells.get(0);
        ArrayList<Segment2D> segments1 = null;
        if (cell1.type != 2) {
            segments1 = getOutsideVPInnerFrameSegments(cell1);
        } else {
            segments1 = getInfinityVPInnerFrameSegments(cell1);
        }

        Cell cell2 = vpCells.get(1);
        ArrayList<Segment2D> segments2 = null;
        if (cell2.type != 2) {
            segments2 = getOutsideVPInnerFrameSegments(cell2);
        } else {
            segments2 = getInfinityVPInnerFrameSegments(cell2);
        }

        if (segments1 == null || segments2 == null) {
            return false;
        }

        innerVanishingLines1 = new ArrayList<Line>();
        for (int i = 0; i < segments1.size(); i++) {
            innerVanishingLines1.add(new Line(segments1.get(i)));
        }

        innerVanishingLines2 = new ArrayList<Line>();
        for (int i = 0; i < segments2.size(); i++) {
            innerVanishingLines2.add(new Line(segments2.get(i)));
        }

        Straight2D straight11 = new Straight2D(segments1.get(0));
        Straight2D straight12 = new Straight2D(segments1.get(1));
        Straight2D straight21 = new Straight2D(segments2.get(0));
        Straight2D straight22 = new Straight2D(segments2.get(1));

        // v1 = first line of each pair crossed, v4 = second of each; the walk v1, v3, v4, v2
        // follows the four segment lines, so the frame lines below are the quadrilateral's sides.
        Vector2D v1 = straight11.cut(straight21);
        Vector2D v2 = straight11.cut(straight22);
        Vector2D v3 = straight12.cut(straight21);
        Vector2D v4 = straight12.cut(straight22);

        innerFrameLine1 = new Line(v1, v3);
        innerFrameLine2 = new Line(v3, v4);
        innerFrameLine3 = new Line(v4, v2);
        innerFrameLine4 = new Line(v2, v1);

        AngleVector2D[] angleVert2D = new AngleVector2D[4];
        for (int i = 0; i < 4; i++) {
            angleVert2D[i] = new AngleVector2D();
        }
        angleVert2D[0].v = v1;
        angleVert2D[1].v = v3;
        angleVert2D[2].v = v4;
        angleVert2D[3].v = v2;

        // The centroid of the four corners; each corner's angle about it is stored on its
        // AngleVector2D before sorting, so the polygon is ordered around the centroid whichever
        // lines met where.
        Vector2D center = (angleVert2D[0].v.add(angleVert2D[1].v).addEq(angleVert2D[2].v).addEq(angleVert2D[3].v)).mulEq(1.0 / 4);
        for (int i = 0; i < 4; i++) {
            angleVert2D[i].angle = angleVert2D[i].v.sub(center).angle();
        }
        Arrays.sort(angleVert2D);
        innerFramePoly = new Polygon2D();
        for (int i = 0; i < 4; i++) {
            innerFramePoly.addVertex(angleVert2D[i].v);
        }

        //TODO: persist computed values
        return success;
    }

    /**
     * returns vertical to width ratio
     */
    public double computeFrameRatio() {
        // Estimates the frame's height-to-width ratio by rebuilding its corners in 3D; it needs a
        // polygon from execute or updateFrame and vpVerts from init. The horizon is a straight
        // line chosen by vpsType; the centred corners are projected through a focus point on the
        // horizon direction and a second focus opposite the centre, and the 3D distance
        // corner0–corner3 over corner0–corner1 is returned.
        Vector2D v1 = vpVerts.get(0);
        Vector2D v2 = vpVerts.get(1);
        Vector2D[] v;
        switch (frameType) {
            case INNER_FRAME:
                v = innerFramePoly.getVertices();
                break;
            case OUTER_FRAME:
                v = outerFramePoly.getVertices();
                break;
            default:
                throw new IllegalArgumentException("Unsupported frameType:" + frameType);
        }

        Vector2D centralPoint = new Vector2D();
        Straight2D straight = null;
        switch (vpsType) {
            case T_2_FINITE_VPS:
                // The horizon joins both points; its direction is reversed when v1.angle(v2,
                // false) is positive, which sets the side focusXY is later placed on.
                straight = new Straight2D(v1, v2, false);
                if(v1.angle(v2,false) > 0)
                    straight.direction.mulEq(-1);//FIXME: line of modulo 2*pi
                break;
            //todo    fix vector line-less cutting and compute vectors' directions through
            case T_1_FINITE_VPS:

                Vector2D cutPt;
                double angle;
                // With one finite point the horizon passes through it, with its direction taken
                // from the other cell's mid angle and turned to agree in sign with the point's
                // angle.
                if(v1!=null){
                    cutPt = v1;
                    angle = vpAngles.get(1);
                }
                else{
                    cutPt = v2;
                    angle = vpAngles.get(0);
                }
                //default direction is more reliable in this case
                Vector2D dir = Vector2D.X.vec().rotate(angle);
                if(dir.angle(cutPt,false)<0) dir.mulEq(-1);//FIXME: line of modulo 2*pi

                straight = new Straight2D(cutPt,dir,true);
                break;
            case T_0_FINITE_VPS:
                // Without finite points there is no horizon, so the ratio comes straight from the
                // pixel polygon: side v0–v3 over side v0–v1.
                double dx = v[0].distance(v[3]);
                double dy = v[0].distance(v[1]);
                return dx / dy;
            default:
                // Reached only when vpsType is above 2; falls back to the image's own h/w.
                return (double) h / w;
        }
        for (int k = 0; k < 4; k++) {
            v[k] = v[k].sub(new Vector2D(w / 2, h / 2));       // transcedental computing wants a cetered origin
        }


        // orthoga is the horizon normal through the image centre, and imPlane is where it meets
        // the horizon. centreDir points from there to the centre. focusXY lies focalLengthPixel
        // from the origin along the horizon direction.
        Straight2D orthoga = straight.normal(centralPoint);

        Vector2D imPlane = straight.cut(orthoga);
        Vector2D a = centralPoint.sub(imPlane);
        Vector2D centreDir = a.normalize();

        Vector2D focusXY = straight.direction.mul(focalLengthPixel);

        // b equals a; c runs from imPlane to focusXY and gives zDir, and horizonPlaneAngle is the
        // angle between the centre offset and zDir, kept in the field.
        Vector2D b = centralPoint.sub(imPlane);
        Vector2D c = focusXY.sub(imPlane);
        Vector2D zDir = c.normalize();

        horizonPlaneAngle = b.angle(zDir, true);

        // line1 runs through the image centre along zDir; each corner is mapped onto it below.
        Straight2D line1 = new Straight2D(centralPoint, zDir, true);

        Vector2D[] perps = new Vector2D[4];
        Straight2D[] perpVectors = new Straight2D[4];
        Vector2D[] A = new Vector2D[4];
        Vector2D[] B = new Vector2D[4];
        double[] zs = new double[4];
        double[] ys = new double[4];

        // Per corner, its perpendicular point on orthoga is joined to focusXY, that join is cut
        // with line1 at A, and A's perpendicular point on orthoga is B. zs is A's offset from B
        // along the horizon direction and ys is B's offset from imPlane along centreDir.
        for (int k = 0; k < 4; k++) {
            perps[k] = orthoga.perpendicular(v[k]);
            perpVectors[k] = new Straight2D(focusXY, perps[k], false);
            A[k] = line1.cut(perpVectors[k]);
            B[k] = orthoga.perpendicular(A[k]);
            zs[k] = A[k].sub(B[k]).directionalComponent(straight.direction);
            ys[k] = B[k].sub(imPlane).directionalComponent(centreDir);
        }
//TODO: magic of image plane inversion

        // 2nd focus
        Vector2D focusXYOthor = imPlane.add(centreDir.mul(-1 * focalLengthPixel));
        // focusXYOthor lies focalLengthPixel from imPlane, on the side away from the image centre.
        Vector2D[] perps2 = new Vector2D[4];
        Straight2D[] perpVectors2 = new Straight2D[4];
        Straight2D[] spaceStraights = new Straight2D[4];
        Vector2D[] P = new Vector2D[4];
        Vector2D[] Q = new Vector2D[4];
        double[] zs2 = new double[4];

        // Second pass per corner: a line parallel to the horizon is placed zs[k] from imPlane
        // against centreDir, then cut with the join from the second focus to the corner's
        // perpendicular point on the horizon (P) and with orthoga (Q); zs2 is P's offset from Q
        // along the horizon.
        for (int k = 0; k < 4; k++) {
            perps2[k] = straight.perpendicular(v[k]);
            perpVectors2[k] = new Straight2D(focusXYOthor, perps2[k], false);
            // a correspondence between correct distance and point of inverted view
            Vector2D tmpPt = imPlane.add(centreDir.mul(-1 * zs[k]));
            //  inverted projection line
            spaceStraights[k] = new Straight2D(tmpPt, straight.direction, true);
            //       2D projection of point in space
            P[k] = spaceStraights[k].cut(perpVectors2[k]);

            Q[k] = spaceStraights[k].cut(orthoga);
            zs2[k] = P[k].sub(Q[k]).directionalComponent(straight.direction);
        }

        Vector3D[] A3D = new Vector3D[4];
        for (int k = 0; k < 4; k++) {
            // Each 3D corner is assembled from the offset along centreDir, the second-focus offset
            // zs2, and the horizon-direction offset zs.
            A3D[k] = new Vector3D(ys[k], zs2[k], zs[k]);
        }
        // Sides 0–3 and 0–1 of the rebuilt corners; a polygon whose vertex order is shifted by one
        // would swap them and give the reciprocal ratio.
        double w1 = A3D[0].distance(A3D[3]);
        double w2 = A3D[0].distance(A3D[1]);
        double r = w1 / w2; //vertical to width ratio

        return r;
    }

    /**
     * returns predicted frame size in pixels
     */
    public Point computeFrameSize() {
        // Predicts the frame's pixel size from a 3D rebuild of its corners, then reruns the
        // rebuild with a horizon shifted by a corner cut of a unit-area rectangle. It needs the
        // same setup as computeFrameRatio, writes its intermediate values to the public fields
        // declared after getOuterIndentVect, and caches the result in frameSize.
        Vector2D v1 = vpVerts.get(0);
        Vector2D v2 = vpVerts.get(1);
        Vector2D[] v;
        switch (frameType) {
            case INNER_FRAME:
                v = innerFramePoly.getVertices();
                break;
            case OUTER_FRAME:
                v = outerFramePoly.getVertices();
                break;
            default:
                throw new IllegalArgumentException("Unsupported frameType:" + frameType);
        }

        Vector2D centralPoint = new Vector2D();
        Straight2D straight = null;
        // Same horizon construction per vpsType as in computeFrameRatio.
        switch (vpsType) {
            case T_2_FINITE_VPS:
                straight = new Straight2D(v1, v2, false);
                if(v1.angle(v2,false) > 0)
                    straight.direction.mulEq(-1);//FIXME: line of modulo 2*pi
                break;
            //todo    fix vector line-less cutting and compute vectors' directions through
            case T_1_FINITE_VPS:

                Vector2D cutPt;
                double angle;
                if(v1!=null){
                    cutPt = v1;
                    angle = vpAngles.get(1);
                }
                else{
                    cutPt = v2;
                    angle = vpAngles.get(0);
                }
                //default direction is more reliable in this case
                Vector2D dir = Vector2D.X.vec().rotate(angle);
                if(dir.angle(cutPt,false)<0) dir.mulEq(-1);//FIXME: line of modulo 2*pi

                straight = new Straight2D(cutPt,dir,true);
                break;
            case T_0_FINITE_VPS:

                // Without a horizon the size is the relative side lengths times the image size.
                // Example: relative corners (0.1, 0.2), (0.6, 0.2), (0.6, 0.7), (0.1, 0.7) with w
                // = 800, h = 600 give dx = dy = 0.5 and (400, 300).
                Vector2D[] vv = getRelativeFrameVerts();

                double dx = vv[0].distance(vv[1]);
                double dy = vv[0].distance(vv[3]);
                return new Point((int) (w * dx), (int) (h * dy));
            default:
                // vpsType above 2 falls back to the full image size.
                return new Point(w, h);
        }

        for (int k = 0; k < 4; k++) {
            v[k] = v[k].sub(new Vector2D(w / 2, h / 2));       // transcedental computing wants a cetered origin
        }


        // Same horizon normal, foot and centre direction as in computeFrameRatio.
        Straight2D orthoga = straight.normal(centralPoint);

        Vector2D imPlane = straight.cut(orthoga);
        Vector2D centreDir = centralPoint.sub(imPlane).normalize();
        // normal of the horizon through the crossing of the frame diagonals
        Straight2D centralPlaneOrthogonal = straight.normal(new Straight2D(v[0], v[2], false)
                .cut(new Straight2D(v[1], v[3], false)));

        // Starting dist at -Double.MAX_VALUE makes the first corner always taken; on equal
        // distances the earlier corner wins. iFarCorner is a public field and is overwritten again
        // later.
        int infPtIndex = -1;
        Vector2D infPt = null, nearestPt = null;
        double dist = -Double.MAX_VALUE;
        //find the corner farthest from the horizon
        for (int k = 0; k < 4; k++) {
            double extendedDist = straight.distance(v[k]);
            if(extendedDist>dist){
                dist = extendedDist;
                infPtIndex = iFarCorner = k;
                infPt = v[iFarCorner];
            }
        }

        int nearestPtIndex;
        // The two sides leaving the far corner, towards the previous and the next corner. The side
        // that crosses the normal through the diagonals' crossing gives nearestPt, with the
        // previous side tried first, and nearestPtIndex is that side's index, side k running from
        // corner k to k+1.
        Segment2D side1 = new Segment2D(infPt, v[(iFarCorner+3)%4]);
        Segment2D side2 = new Segment2D(infPt, v[(iFarCorner+1)%4]);
        Vector2D crossPt = side1.cut(centralPlaneOrthogonal);
        Vector2D crossPt2 = side2.cut(centralPlaneOrthogonal);
        if(crossPt!=null){
            nearestPt = crossPt;
            nearestPtIndex = (iFarCorner+3)%4;
        }
        else{
            nearestPt = crossPt2;
            nearestPtIndex = iFarCorner;
        }

        Vector2D focusXY = straight.direction.mul(focalLengthPixel);

        Vector2D centralOffset = centralPoint.sub(imPlane);
        Vector2D focusOffset = focusXY.sub(imPlane);
        Vector2D zDir = focusOffset.normalize();

        horizonPlaneAngle = centralOffset.angle(zDir, true);
        Straight2D line1 = new Straight2D(centralPoint, zDir, true);
        Vector2D[] perps = new Vector2D[4];
        Straight2D[] perpVectors = new Straight2D[4];
        Vector2D[] A = new Vector2D[4];
        Vector2D[] B = new Vector2D[4];
        double[] zs = new double[4];
        double[] ys = new double[4];

        for (int k = 0; k < 4; k++) {
            perps[k] = orthoga.perpendicular(v[k]);
            perpVectors[k] = new Straight2D(focusXY, perps[k], false);
            A[k] = line1.cut(perpVectors[k]);
            B[k] = orthoga.perpendicular(A[k]);
            zs[k] = A[k].sub(B[k]).directionalComponent(straight.direction);
            ys[k] = B[k].sub(imPlane).directionalComponent(centreDir);
        }
        // nearestPt goes through the same first-pass mapping as the corners, giving zcINF and
        // ycINF.
        Vector2D perpsInf = orthoga.perpendicular(nearestPt);
        Vector2D AcInf = line1.cut(new Straight2D(focusXY, perpsInf, false));
        Vector2D BcInf = orthoga.perpendicular(AcInf);
        double zcINF = AcInf.sub(BcInf).directionalComponent(straight.direction);
        double ycINF = BcInf.sub(imPlane).directionalComponent(centreDir);

        Vector2D focusXYOthor = imPlane.add(centreDir.mul(-1 * focalLengthPixel));
        Vector2D[] perps2 = new Vector2D[4];
        Straight2D[] perpVectors2 = new Straight2D[4];
        Straight2D[] spaceStraights = new Straight2D[4];
        Vector2D[] P = new Vector2D[4];
        Vector2D[] Q = new Vector2D[4];
        double[] zs2 = new double[4];
        for (int k = 0; k < 4; k++) {
            perps2[k] = straight.perpendicular(v[k]);
            perpVectors2[k] = new Straight2D(focusXYOthor, perps2[k], false);
            Vector2D tmpPt = imPlane.add(centreDir.mul(-1 * zs[k]));
            spaceStraights[k] = new Straight2D(tmpPt, straight.direction, true);
            P[k] = spaceStraights[k].cut(perpVectors2[k]);
            Q[k] = spaceStraights[k].cut(orthoga);
            zs2[k] = P[k].sub(Q[k]).directionalComponent(straight.direction);
        }
        Vector3D[] A3D = new Vector3D[4];
        for (int k = 0; k < 4; k++) {
            A3D[k] = new Vector3D(ys[k], zs2[k], zs[k]);
        }
        // Second-pass mapping for nearestPt; C3D is its 3D point.
        Vector2D perpsInf2 = straight.perpendicular(nearestPt);
        Straight2D perpVectorsInf2 = new Straight2D(focusXYOthor, perpsInf2, false);
        Vector2D tmpPtInf = imPlane.add(centreDir.mul(-1 * zcINF));
        Straight2D spaceStraightsInf = new Straight2D(tmpPtInf, straight.direction, true);
        Vector2D PInf = spaceStraightsInf.cut(perpVectorsInf2);
        Vector2D QInf = spaceStraightsInf.cut(orthoga);
        double zINF2 = PInf.sub(QInf).directionalComponent(straight.direction);
        Vector3D C3D = new Vector3D(ycINF, zINF2, zcINF);

        // h1 and w1 follow the side convention of computeFrameRatio; the ratio is also stored in
        // the public field ratio.
        double h1 = A3D[0].distance(A3D[3]);
        double w1 = A3D[0].distance(A3D[1]);
        double r = ratio = h1 / w1;
        // cutRatio is how far along its side the crossing sits in 3D, as a fraction of that side's
        // length; even side indices (0 and 2) are widths, odd ones heights. Example: C3D 30 units
        // from the far corner on a width side with w1 = 120 gives 0.25.
        double cutRatio = C3D.distance(A3D[infPtIndex]) / ((nearestPtIndex & 1) == 0 ? w1 : h1);

        // output rectangle of unit area with the computed ratio
        double sqrtRatio = Math.sqrt(r);
        // outW = 1/√r and outH = √r, so outW·outH = 1; r = 0.25 gives outW = 2 and outH = 0.5.
        // minArea, one eighth of this rectangle, is the area the corner cut aims at.
        double outW = outWidth = 1.0 / sqrtRatio;
        double halfW = outW / 2.0;
        double outH = outHeight = r / sqrtRatio;
        double halfH = outH / 2.0;
        double minArea = 0.125;
        Vector2D origin = new Vector2D();
        Vector2D[] corners = new Vector2D[4];
        // Corners are centred on the origin in the order (−,−), (+,−), (+,+), (−,+), so corners k
        // and k+1 bound side k; outCorners holds the same objects.
        corners[0] = outCorners[0] = new Vector2D(-halfW, -halfH);
        corners[1] = outCorners[1] = new Vector2D(halfW, -halfH);
        corners[2] = outCorners[2] = new Vector2D(halfW, halfH);
        corners[3] = outCorners[3] = new Vector2D(-halfW, halfH);
        Vector2D farCorner = outFarCorner = corners[infPtIndex];
        int prevIndex = (infPtIndex + 3) % 4;
        int nextIndex = (infPtIndex + 1) % 4;
        int cutNeighIndex;
        // When the crossing lay on the side leaving the far corner forwards, the cut neighbour is
        // the next corner, otherwise the previous one.
        if (infPtIndex == nearestPtIndex) {
            iCutNeigh = nextIndex;
            cutNeighIndex = nextIndex;
        } else {
            iCutNeigh = prevIndex;
            cutNeighIndex = prevIndex;
        }
        Vector2D cutNeigh = outFarCutNeigh = corners[cutNeighIndex];
        double cutSideLength = (nearestPtIndex & 1) == 0 ? outW : outH;
        // outFarCut is the crossing's place on that rectangle side, cutRatio of its length from
        // the far corner; cutDir, also stored in n, is the unit direction from the origin to it.
        Vector2D cutDir = n = (outFarCut = farCorner.add(cutNeigh.sub(farCorner).toLength(cutSideLength * cutRatio))).normalized();

        // corner farthest along the cut direction
        double maxComp = -Double.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            double comp = corners[k].directionalComponent(cutDir);
            if (comp > maxComp) {
                maxComp = comp;
                infPtIndex = k;
            }
        }
        iFarCorner = infPtIndex;
        farCorner = outFarCorner = corners[infPtIndex];
        prevIndex = (infPtIndex + 3) % 4;
        nextIndex = (infPtIndex + 1) % 4;
        // prevAhead tells whether the previous corner lies on the positive side of cutDir; that
        // corner, or else the next one, becomes farNeigh, and nonFarNeigh, opposite it, is the far
        // corner's other neighbour.
        boolean prevAhead = corners[prevIndex].directionalComponent(cutDir) >= 0.0;
        int farNeighIndex = prevAhead ? prevIndex : nextIndex;
        int nonFarNeighIndex = (farNeighIndex + 2) % 4;
        Vector2D farNeigh = outFarNeigh = corners[farNeighIndex];
        Vector2D nonFarNeigh = outNonFarNeigh = corners[nonFarNeighIndex];
        // base is farNeigh projected onto the cutDir axis, so baseLine through farNeigh and base
        // is perpendicular to cutDir. It cuts the far corner's other side at oppositeCut, giving a
        // triangle with apex farCorner, base length b and height hB; a is its area.
        Vector2D base = nBase = farNeigh.directionalComponentVector(cutDir);
        Vector2D oppositeCut = outOppositeCut = (cutSideStraight = new Straight2D(farCorner, nonFarNeigh, false))
                .cut(baseLine = new Straight2D(farNeigh, base, false));
        double baseLength = b = farNeigh.distance(oppositeCut);
        double height = hB = farCorner.sub(base).directionalComponent(cutDir);
        double area = a = baseLength * height / 2.0;
        // sideIndex is the side joining the far corner and farNeigh: side prevIndex when
        // prevAhead, otherwise the far corner's own side.
        int sideIndex = prevAhead ? farNeighIndex : (farNeighIndex + 3) % 4;
        int cutSide1;
        int cutSide2;
        double t1;
        double t2;
        // Triangle large enough: a line perpendicular to cutDir cuts off a similar triangle of
        // area minArea. Its distance d from the apex satisfies b·d²/(2·hB) = minArea, so d =
        // √(2·hB·minArea/b), and base0 lies hB − d along cutDir from base. Example: b = 1, hB = 1
        // gives d = 0.5.
        if (area >= minArea) {
            cutSide1 = sideIndex;
            cutSide2 = prevAhead ? (cutSide1 + 1) % 4 : (cutSide1 + 3) % 4;
            Vector2D base0 = nBase0 = base.add(cutDir.toLengthCopy(height - height * Math.sqrt(2.0 * baseLength * minArea / height) / baseLength));
            Straight2D cutStraight = new Straight2D(base0, cutDir.rotated90(true), true);
            Straight2D side1Straight = new Straight2D(corners[cutSide1], corners[(cutSide1 + 1) % 4], false);
            Straight2D side2Straight = new Straight2D(corners[cutSide2], corners[(cutSide2 + 1) % 4], false);
            Vector2D cut1 = outCut1 = cutStraight.cut(side1Straight);
            Vector2D cut2 = outCut2 = cutStraight.cut(side2Straight);
            // t1 and t2 are the cut points' fractions along sides cutSide1 and cutSide2 measured
            // from each side's first corner, so the distance from the far corner is flipped with 1
            // − rel depending on which end of the side the far corner is.
            double sideLength = (sideIndex & 1) == 0 ? outW : outH;
            double rel1 = farCorner.distance(cut1) / sideLength;
            t1 = prevAhead ? 1.0 - rel1 : rel1;
            double rel2 = farCorner.distance(cut2) / ((cutSide2 & 1) == 0 ? outW : outH);
            t2 = prevAhead ? rel2 : 1.0 - rel2;
        } else {
            // Triangle too small: baseLine is moved towards the centre by a strip whose area makes
            // up the difference. Odd sides are vertical with length outH, so the strip width along
            // x is missingArea/outH; even sides use missingArea/outW along y. Example: area 0.1
            // with outH = 0.5 gives a shift of 0.05.
            double missingArea = minArea - area;
            if ((sideIndex & 1) != 0) {
                double shift = missingArea / outH;
                Vector2D shiftVec = origin.sub(farNeigh);
                shiftVec.c[1] = 0.0;
                shiftVec.toLength(shift);
                outCut1 = farNeigh.add(shiftVec);
                Vector2D cut2 = outCut2 = oppositeCut.add(shiftVec);
                cutSide1 = prevAhead ? (sideIndex + 3) % 4 : (sideIndex + 1) % 4;
                cutSide2 = (cutSide1 + 2) % 4;
                t1 = prevAhead ? 1.0 - shift / outW : shift / outW;
                t2 = prevAhead ? farCorner.distance(cut2) / outW : 1.0 - farCorner.distance(cut2) / outW;
            } else {
                double shift = missingArea / outW;
                Vector2D shiftVec = origin.sub(farNeigh);
                shiftVec.c[0] = 0.0;
                shiftVec.toLength(shift);
                outCut1 = farNeigh.add(shiftVec);
                Vector2D cut2 = outCut2 = oppositeCut.add(shiftVec);
                cutSide1 = prevAhead ? (sideIndex + 3) % 4 : (sideIndex + 1) % 4;
                cutSide2 = (cutSide1 + 2) % 4;
                t1 = prevAhead ? 1.0 - shift / outH : shift / outH;
                t2 = prevAhead ? farCorner.distance(cut2) / outH : 1.0 - farCorner.distance(cut2) / outH;
            }
        }
        // The cut fractions are carried over to the matching 3D sides, giving two 3D points on the
        // frame.
        Vector3D edge1 = A3D[(cutSide1 + 1) % 4].sub(A3D[cutSide1]);
        Vector3D cut3D1 = A3D[cutSide1].add(edge1.toLength(t1 * edge1.length()));
        Vector3D edge2 = A3D[(cutSide2 + 1) % 4].sub(A3D[cutSide2]);
        Vector3D cut3D2 = A3D[cutSide2].add(edge2.toLength(t2 * edge2.length()));
        // shifted horizon from the 3D line through both cut points
        Vector2D horizonPt = imPlane.add(centreDir.mul(new Straight3D(cut3D1, cut3D2, false)
                .cut(new Plane3D(new Vector3D(), Vector3D.Y.vec())).c[0]));
        // The second rebuild uses line2 through horizonPt in place of line1 through the centre,
        // reusing the joins perpVectors and perpVectors2 from the first pass.
        Straight2D line2 = new Straight2D(horizonPt, zDir, true);
        for (int k = 0; k < 4; k++) {
            A[k] = line2.cut(perpVectors[k]);
            B[k] = orthoga.perpendicular(A[k]);
            zs[k] = A[k].sub(B[k]).directionalComponent(straight.direction);
            ys[k] = B[k].sub(imPlane).directionalComponent(centreDir);
        }
        for (int k = 0; k < 4; k++) {
            Vector2D tmpPt = imPlane.add(centreDir.mul(-1 * zs[k]));
            spaceStraights[k] = new Straight2D(tmpPt, straight.direction, true);
            P[k] = spaceStraights[k].cut(perpVectors2[k]);
            Q[k] = spaceStraights[k].cut(orthoga);
            zs2[k] = P[k].sub(Q[k]).directionalComponent(straight.direction);
        }
        for (int k = 0; k < 4; k++) {
            A3D[k] = new Vector3D(ys[k], zs2[k], zs[k]);
        }

        // The reported size uses side 0–1 as width and 0–3 as height, truncated to int pixels, and
        // is also kept in frameSize.
        double w2 = A3D[0].distance(A3D[1]);
        double h2 = A3D[0].distance(A3D[3]);


        frameSize = new Point((int)w2,(int)h2);
        return frameSize;
    }
    /**
     * Last result of computeFrameSize; null until it has completed once.
     */
    private Point frameSize = null;

    /**
     * For a cell of type 2, returns two straights parallel to its mid-angle direction through the
     * image corners with the smallest and largest offset across that direction, so together they
     * enclose the image. Example: a mid angle of 0 gives the lines y = 0 and y = h; on equal
     * offsets the earlier corner wins.
     */
    protected Straight2D[] getInfinityVPOuterFrameStraights(Cell cell) {
        Straight2D[] ret = null;

        //ret[0] is closest
        ret = new Straight2D[2];
        double angle = cell.getMidAngle();
        Vector2D dir = Vector2D.X.vec().rotate(angle);
        Vector2D[] corners = new Vector2D[4];
        corners[0] = new Vector2D(0, 0);
        corners[1] = new Vector2D(w, 0);
        corners[2] = new Vector2D(w, h);
        corners[3] = new Vector2D(0, h);
        Vector2D line = dir.rotated90(false);
        int closestIndex = -1;
        int farthestIndex = -1;

        // maxDist tracks the smallest offset and maxDist2 the largest.
        double maxDist = Double.MAX_VALUE;
        double maxDist2 = -Double.MAX_VALUE;

        for (int k = 0; k < 4; k++) {
            double dist = corners[k].directionalComponent(line);
            if(dist<maxDist){
                maxDist = dist;
                closestIndex = k;
            }
            if(dist>maxDist2){
                maxDist2 = dist;
                farthestIndex = k;
            }
        }
        ret[0] = new Straight2D(corners[closestIndex], dir, true);
        ret[1] = new Straight2D(corners[farthestIndex], dir, true);

        return ret;
    }

    /**
     * For a cell with a mean cut point, returns two straights from that point, in pixel
     * coordinates, through the image corners that make the smallest and largest signed angle with
     * the direction from the point to the image centre.
     */
    protected Straight2D[] getOutsideVPOuterFrameStraights(Cell cell) {
        Straight2D[] ret = null;

        //ret[0] is closest
        ret = new Straight2D[2];

        Vector2D centralPoint = new Vector2D(w / 2, h / 2);
        Vector2D cutPt = cell.getMeanCut().add(centralPoint);
        Vector2D dir = centralPoint.sub(cutPt);
        Vector2D[] corners = new Vector2D[4];
        corners[0] = new Vector2D(0, 0);
        corners[1] = new Vector2D(w, 0);
        corners[2] = new Vector2D(w, h);
        corners[3] = new Vector2D(0, h);
        int closestIndex = -1;
        int farthestIndex = -1;

        double minAngle = Double.MAX_VALUE;
        double maxAngle = -Double.MAX_VALUE;

        for (int k = 0; k < 4; k++) {
            double angle = corners[k].sub(cutPt).angle(dir,false);
            if(angle<minAngle){
                minAngle = angle;
                closestIndex = k;
            }
            if(angle>maxAngle){
                maxAngle = angle;
                farthestIndex = k;
            }
        }
        ret[0] = new Straight2D(cutPt, corners[closestIndex],false);
        ret[1] = new Straight2D(cutPt, corners[farthestIndex],false);

        return ret;
    }


    /**
     * Builds the outer frame: each of the first two cells gives two bounding straights, their four
     * crossings are the corners, and these are ordered around their centroid as in the inner
     * frame. Returns false with fewer than two cells, otherwise true.
     */
    protected boolean computeOuterFrame() {
        boolean success = true;
        if (vpCells.size() < 2)
            return false;

        Cell cell1 = vpCells.get(0);
        Straight2D[] line1 = null;
        if (cell1.type != 2) {
            line1 = getOutsideVPOuterFrameStraights(cell1);
        } else {
            line1 = getInfinityVPOuterFrameStraights(cell1);
        }

        Cell cell2 = vpCells.get(1);
        Straight2D[] line2 = null;
        if (cell2.type != 2) {
            line2 = getOutsideVPOuterFrameStraights(cell2);
        } else {
            line2 = getInfinityVPOuterFrameStraights(cell2);
        }

        Vector2D[] v = new Vector2D[4];
        // In index order v1 and v2 are diagonal to each other, so the angle sort below is what
        // turns the four crossings into a polygon.
        v[0] = line1[0].cut(line2[0]);
        v[1] = line1[0].cut(line2[1]);
        v[2] = line1[1].cut(line2[0]);
        v[3] = line1[1].cut(line2[1]);

        AngleVector2D[] angleVert2D = new AngleVector2D[4];
        for (int i = 0; i < 4; i++) {
            angleVert2D[i] = new AngleVector2D();
        }
        Vector2D center = (v[0].add(v[1]).addEq(v[2]).addEq(v[3])).mulEq(1.0 / 4);
        for (int i = 0; i < 4; i++) {
            angleVert2D[i].v = v[i];
            angleVert2D[i].angle = (v[i]).sub(center).angle();
        }
        Arrays.sort(angleVert2D);
        outerFramePoly = new Polygon2D();
        for (int i = 0; i < 4; i++) {
            outerFramePoly.addVertex(angleVert2D[i].v);
        }
        return success;
    }

    /**
     * The setters change only the size; focalLengthPixel keeps the old diagonal until init runs
     * again.
     */
    public void setImageWidth(int w) {
        this.w = w;
    }

    public void setImageHeight(int h) {
        this.h = h;
    }

    public int getImageWidth() {
        return w;
    }

    public int getImageHeight() {
        return h;

    }

    /**
     * Frame corners for drawing on the canvas from getOuterFrameImage: the outer frame is shifted
     * by outerIndentVect, which is zero before that image is made; the inner frame is returned as
     * is. Other frameType values give null.
     */
    public Vector2D[] getFrameVertsIndented(){
         switch (frameType) {
            case INNER_FRAME:
                return innerFramePoly.getVertices();

            case OUTER_FRAME:
                Vector2D[] ret = outerFramePoly.getVertices();
                for (int i = 0; i < 4; i++)
                    ret[i] = ret[i].add(outerIndentVect);
                return ret;
        }
        return null;
    }

    /**
     * Frame corners in image pixel coordinates, or null for any other frameType.
     */
    public Vector2D[] getFrameVerts(){
        Vector2D[] ret = null;
         switch (frameType) {
            case INNER_FRAME:
                ret =  innerFramePoly.getVertices();
                break;

            case OUTER_FRAME:
                ret = outerFramePoly.getVertices();
                break;
        }
        return ret;
    }
    /**
     * Frame corners divided by the image size, so corners inside the image fall in [0, 1]; (400,
     * 300) in an 800×600 image becomes (0.5, 0.5). This reverses the scaling in updateFrame.
     */
    public Vector2D[] getRelativeFrameVerts(){
        Vector2D[] ret = null;
         switch (frameType) {
            case INNER_FRAME:
                ret =  innerFramePoly.getVertices();
                break;

            case OUTER_FRAME:
                ret = outerFramePoly.getVertices();
                break;
        }
        assert ret != null;
        Vector2D[] ret2 = new Vector2D[ret.length];
        for (int i = 0; i < ret.length; i++) {
            Vector2D vector2D = ret[i];
            ret2[i] = new Vector2D(vector2D.c[0]/w,vector2D.c[1]/h);

        }
        return ret2;
    }
    
    /**
     * Convexity of the polygon for frameType; every value other than INNER_FRAME uses the outer
     * polygon.
     */
    public boolean isConvex() {
        boolean ret = false;
        if (frameType == INNER_FRAME) {
            ret = innerFramePoly.isConvex();
        } else {
            ret = outerFramePoly.isConvex();
        }
        return ret;
    }


    /**
     * Width and height of the axis-aligned bounding box of the frame corners, in pixels.
     */
    public Point2D.Double getFrameDimensions() {

        Vector2D[] v = getFrameVerts();
        double minx = Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;

        for (Vector2D vert : v) {
            if (vert.c[0] < minx)
                minx = vert.c[0];
            if (vert.c[0] > maxx)
                maxx = vert.c[0];
            if (vert.c[1] < miny)
                miny = vert.c[1];
            if (vert.c[1] > maxy)
                maxy = vert.c[1];
        }
        return new Point2D.Double(maxx - minx, maxy - miny);
    }

    /**
     * returns relative frame dims
     */
    public Point2D.Double getRelativeFrameDimensions() {

        // Same bounding box in image-relative units; corners spanning x 80 to 720 in an 800-wide
        // image give a width of 0.8.
        Vector2D[] v = getRelativeFrameVerts();
        double minx = Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;

        for (Vector2D vert : v) {
            if (vert.c[0] < minx)
                minx = vert.c[0];
            if (vert.c[0] > maxx)
                maxx = vert.c[0];
            if (vert.c[1] < miny)
                miny = vert.c[1];
            if (vert.c[1] > maxy)
                maxy = vert.c[1];
        }
        return new Point2D.Double(maxx - minx, maxy - miny);
    }

    /**
     * Vanishing points in the order getRelativeVPs chooses, scaled by (w, h); its 0.5 shift makes
     * these pixel coordinates with the origin at the image corner, so a mean cut at the centre
     * becomes (400, 300) in an 800×600 image. Null points stay null.
     */
    public AngleVector2D[] getVPs() {
        AngleVector2D[] ret = getRelativeVPs();
        Vector2D dims = new Vector2D(w, h);
        for (int i = 0; i < ret.length; i++)
            if (ret[i].v != null)
                ret[i].v.mulEq(dims);
        return ret;
    }

    /**
     * returns relative [0..1] VPs with angular bissectrice
     */
    public AngleVector2D[] getRelativeVPs() {
        // Each mean cut, relative to the image centre, is divided by (w, h) into a new vector, so
        // the in-place shift below leaves the cells untouched.
        AngleVector2D[] ret = new AngleVector2D[2];
        Vector2D v0 = vpCells.get(0).getMeanCut();
        if (v0 != null)
            v0 = new Vector2D(v0.c[0] / w, v0.c[1] / h);
        ret[0] = new AngleVector2D(v0,vpCells.get(0).getMidAngle());
        Vector2D v1 = vpCells.get(1).getMeanCut();
        if (v1 != null)
            v1 = new Vector2D(v1.c[0] / w, v1.c[1] / h);
        ret[1] = new AngleVector2D(v1,vpCells.get(1).getMidAngle());
        // The second cell's mid angle is brought into (−π, π]; if it lies within 45 degrees of
        // vertical the order is kept, otherwise the entries are swapped. Example: 3π/2 becomes
        // −π/2 and keeps the order, while 0 swaps it.
        double angle =ret[1].angle;
        if(angle > Math.PI){
            angle -= 2 * Math.PI;
        }
        if(angle <= -Math.PI){
            angle += 2 * Math.PI;
        }
        boolean order = angle >Math.PI / 4 && angle <= 3 * Math.PI / 4 ||
               angle >-3* Math.PI / 4 && angle <= -Math.PI / 4;
        AngleVector2D[] ret2 = order ? ret : new AngleVector2D[]{ret[1], ret[0]};
        // Adding 0.5 moves the centred relative coordinates into [0, 1] image coordinates: a mean
        // cut at the centre becomes (0.5, 0.5).
        if(ret2[0].v!=null) ret2[0].v.addEq(.5,.5);
        if(ret2[1].v!=null) ret2[1].v.addEq(.5,.5);
                return ret2;
    }

    /**
     * resets frame relative coords to projective points coords
     * @param relVerts set of frame point in [0 1] domain
     */
    public void updateFrame(Vector2D[] relVerts) {
        // Turns four relative corners into a pixel frame and derives the two cells from it: sides
        // 0–1 and 2–3 meet at vp1, sides 1–2 and 3–0 at vp2, both in centred coordinates. Only the
        // first four entries of relVerts are read.
        Vector2D centralPoint = new Vector2D(w / 2, h / 2);

        Vector2D[] v = new Vector2D[4];
        for (int k = 0; k < 4; k++) {
            v[k] = new Vector2D(relVerts[k].c[0]*w, relVerts[k].c[1]*h);
            v[k].subEq(centralPoint);                 // transcedental computing wants a cetered origin
        }
        Straight2D line1 = new Straight2D(v[0], v[1], false);
        Straight2D line2 = new Straight2D(v[1], v[2], false);
        Straight2D line3 = new Straight2D(v[2], v[3], false);
        Straight2D line4 = new Straight2D(v[3], v[0], false);

        Vector2D vp1 = line1.cut(line3);
        Vector2D vp2 = line2.cut(line4);

        // When a cut is null the cell's angle comes from that side's own direction instead of the
        // point's direction.
        double angle1 = vp1== null? line1.direction.angle(): vp1.angle();
        double angle2 = vp2== null? line2.direction.angle(): vp2.angle();

        Cell cell1 = new Cell(vp1,angle1);
        Cell cell2 = new Cell(vp2,angle2);

        vpCells = new ArrayList<Cell>();
        vpCells.add(cell1);
        vpCells.add(cell2);
        // init has to run before the vertices are set, because it replaces both polygons with
        // empty ones; the vertices are then moved back from centred to pixel coordinates.
        init();
        switch (frameType) {
            case INNER_FRAME:
                innerFramePoly.setVertices(v);
                innerFramePoly = innerFramePoly.moved(centralPoint);
                break;

            case OUTER_FRAME:
                outerFramePoly.setVertices(v);
                outerFramePoly = outerFramePoly.moved(centralPoint);
                break;
        }
    }

    /**
     * Returns a copy of src with the inner frame drawn on, or a padded canvas for the outer frame;
     * the matching compute step must have run. Any other frameType gives null.
     */
    public BufferedImage getFrameImage(BufferedImage src) {
        switch (frameType) {
            case INNER_FRAME:
                return getInnerFrameImage(src);

            case OUTER_FRAME:
                return getOuterFrameImage(src);
        }
        return null;
    }

    protected BufferedImage getInnerFrameImage(BufferedImage src) {
        // The raster is copied, so drawing leaves src unchanged; the result is also kept in
        // innerFrameImage.
        WritableRaster srcRaster = src.copyData(null);
        innerFrameImage = new BufferedImage(src.getColorModel(), srcRaster, false, null);
        Graphics2D graphics = (Graphics2D) innerFrameImage.getGraphics();
        // Width 1, butt caps (cap value 0) and bevel joins.
        BasicStroke basicStroke = new BasicStroke(1, 0, BasicStroke.JOIN_BEVEL);
        graphics.setStroke(basicStroke);
        graphics.setColor(Color.BLUE);

        // The line fields are set only by computeInnerFrame, so it must have succeeded before this
        // is called.
        for (int i = 0; i < innerVanishingLines1.size(); i++) {
            drawLine(graphics, innerVanishingLines1.get(i));
        }
        for (int i = 0; i < innerVanishingLines2.size(); i++) {
            drawLine(graphics, innerVanishingLines2.get(i));
        }

        graphics.setColor(Color.MAGENTA);
        drawLine(graphics, innerFrameLine1);
        drawLine(graphics, innerFrameLine2);
        drawLine(graphics, innerFrameLine3);
        drawLine(graphics, innerFrameLine4);
        graphics.dispose();
        return innerFrameImage;
    }

    /**
     * Makes a canvas just large enough for the outer frame, which can reach past the image, and
     * draws src into it at the matching offset.
     */
    public BufferedImage getOuterFrameImage(BufferedImage src) {
        Vector2D[] verts = outerFramePoly.getVertices();
        double minx = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            if (verts[i].c[0] < minx)
                minx = verts[i].c[0];
            if (verts[i].c[0] > maxx)
                maxx = verts[i].c[0];
            if (verts[i].c[1] < miny)
                miny = verts[i].c[1];
            if (verts[i].c[1] > maxy)
                maxy = verts[i].c[1];
        }

        // Bounds are truncated to int and widened by one pixel at the low end. Example: x from
        // −10.5 to 790.2 gives bx = −11 (truncation towards zero), ex = 790 and a width of 802.
        int bx = (int) minx - 1;
        int ex = (int) maxx;
        int by = (int) miny - 1;
        int ey = (int) maxy;

        outerWidth = ex - bx + 1;
        outerHeight = ey - by + 1;


        // A source of TYPE_CUSTOM gets an ARGB canvas, since this constructor cannot take it.
        outerFrameImage = new BufferedImage(outerWidth, outerHeight,
                src.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB : src.getType());
        Graphics2D g2dOuter = (Graphics2D)outerFrameImage.createGraphics();
        g2dOuter.setColor(Color.BLACK);
        // Area outside src stays black; src is drawn shifted by (−bx, −by), the same vector saved
        // as outerIndentVect for getFrameVertsIndented.
        g2dOuter.fillRect(0,0,outerWidth,outerHeight);
        g2dOuter.drawImage(src,-bx,-by,null);
        outerIndentVect = new Vector2D(-bx,-by);

        // The corners are shifted by the same indent so the magenta outline lines up with the
        // drawn image.
        for (int i = 0; i < 4; i++)
            verts[i] = verts[i].add(outerIndentVect);
        g2dOuter.setColor(Color.MAGENTA);
        g2dOuter.drawLine((int)verts[0].c[0],(int)verts[0].c[1],(int)verts[1].c[0],(int)verts[1].c[1]);
        g2dOuter.drawLine((int)verts[1].c[0],(int)verts[1].c[1],(int)verts[2].c[0],(int)verts[2].c[1]);
        g2dOuter.drawLine((int)verts[2].c[0],(int)verts[2].c[1],(int)verts[3].c[0],(int)verts[3].c[1]);
        g2dOuter.drawLine((int)verts[3].c[0],(int)verts[3].c[1],(int)verts[0].c[0],(int)verts[0].c[1]);
        g2dOuter.dispose();

        return outerFrameImage;
    }

    public int getOuterWidth() {
        return outerWidth;
    }

    public int getOuterHeight() {
        return outerHeight;
    }

    public Vector2D getOuterIndentVect(){
        return outerIndentVect;
    }
    /**
     * Intermediate results of the last computeFrameSize call (ratio, unit-rectangle corners and
     * cut geometry), written only once it gets past its vpsType switch and readable by callers
     * afterwards.
     */
    public double ratio;
    public double outWidth;
    public double outHeight;
    public Vector2D outFarCorner = null;
    public Vector2D outFarCut = null;
    public Vector2D outFarCutNeigh = null;
    public Vector2D outFarNonCutNeigh = null;
    public Vector2D n = null;
    public Vector2D nBase = null;
    public Straight2D cutSideStraight = null;
    public Straight2D baseLine = null;
    public Vector2D outFarNeigh = null;
    public Vector2D outNonFarNeigh = null;
    public Vector2D outOppositeCut = null;
    public Vector2D[] outCorners = new Vector2D[4];
    public int iCutNeigh;
    public int iNonCutNeigh;
    public int iFarCorner;
    public double b;
    public double hB;
    public double a;
    public Vector2D outCut1;
    public Vector2D outCut2;
    public Vector2D nBase0;

    /**
     * Draws a Line by its integer end coordinates.
     */
    protected void drawLine(Graphics2D graphics, Line l){
        graphics.drawLine(l.x1,l.y1,l.x2,l.y2);
    }

}
