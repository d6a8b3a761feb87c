/*
 * Line segment between two endpoint vectors, with intersection, projection, distance, splitting
 * and sampling operations. Most queries build Straight2D lines from the endpoints. Those lines
 * have a normalized direction, so the factor from getDirectionCutFactor is a distance from vert1
 * and can be checked directly against length(). A result that falls outside the segment comes back
 * as null, and distance and getClosestPoint then fall back to the nearer endpoint.
 */
package com.esri.texture.preparation.rectify.geom2D;

import java.util.ArrayList;

import org.corebounce.math.Vector2D;

public class Segment2D {

    public Vector2D vert1 = null;
    public Vector2D vert2 = null;

    /**
     * The endpoints are kept by reference, not copied, so later changes to the passed vectors show
     * through.
     */
    public Segment2D (Vector2D vert1, Vector2D vert2) {
        this.vert1 = vert1;
        this.vert2 = vert2;
    }

    public double length () {
        return vert1.distance (vert2);
    }

    public boolean cuts (final Segment2D s) {
        final Straight2D v = new Straight2D (vert1, vert2, false);
        final Straight2D t = new Straight2D (s.vert1, s.vert2, false);

        // Each factor is a distance along its own unit direction, so both must lie in [0, length]
        // inclusive. Touching at an endpoint counts, and parallel segments give positive infinity
        // and fail.
        final double kv = v.getDirectionCutFactor (t);
        final double kt = t.getDirectionCutFactor (v);

        if ( !(kv >= 0 && kv <= length ()) ){
            return false;
        }
        if ( !(kt >= 0 && kt <= s.length ()) ){
            return false;
        }

        return true;
    }

    public Vector2D cut (final Straight2D j) {
        final Straight2D s = new Straight2D(vert1, vert2, false);
        final double k = s.getDirectionCutFactor(j);
        // This is a half-open range [0, length), so a crossing exactly at vert2 yields null,
        // unlike cut(Segment2D).
        if ( k >= 0 && k < length ()){
            return vert1.add ( s.direction.mul (k) );
        }
        return null;
    }

    public Vector2D cut ( final Segment2D s ) {
        final Straight2D v = new Straight2D (vert1, vert2, false);
        final Straight2D t = new Straight2D (s.vert1, s.vert2, false);

        final double kv = v.getDirectionCutFactor (t);
        final double kt = t.getDirectionCutFactor (v);

        if ( !(kv >= 0 && kv <= length ()) ){
            return null;
        }
        if ( !(kt >= 0 && kt <= s.length ()) ){
            return null;
        }

        return vert1.add (v.direction.mul (kv));
    }

    public Straight2D normal (final Vector2D point) {
        // The rotated vector is passed as a direction, not as a second point, giving a line
        // through point at right angles to the segment.
        return new Straight2D (point, vert2.sub (vert1).rotated90 (true), true);
    }

    public Vector2D perpendicular (final Vector2D point) {
        // This is the foot of the perpendicular from point, or null when it falls outside the
        // segment.
        return cut (normal (point));
    }

    public Vector2D getClosestPoint(final Vector2D point) {
        Vector2D pp = perpendicular(point);
        if (pp != null){
            return pp;
        } else {
            // Equal distances return vert2.
            if ( vert1.distance (point) < vert2.distance (point) ){
                return vert1;
            } else {
                return vert2;
            }
        }
    }

    public double distance(final Vector2D point) {
        final Vector2D pp = perpendicular(point);
        if ( pp != null ) {
            return pp.distance (point);
        } else {
            return Math.min (vert1.distance (point), vert2.distance (point));
        }
    }

    public double getInnerTiling (final Vector2D point) {
        final Vector2D orig = vert2.sub (vert1);
        // Unsigned ratio of the point's distance from vert1 to the segment length, e.g. the
        // midpoint gives 0.5. A point off the segment still gives a distance ratio.
        return point.sub (vert1).length () / orig.length ();
    }

    public Segment2D[] tile (final double t) {
        // Split point at fraction t, e.g. t = 0.25 on (0,0)-(4,0) gives (1,0).
        final Vector2D tl = vert1.add (vert2.sub (vert1).mulEq (t));
        return new Segment2D[]{new Segment2D (vert1, tl), new Segment2D(tl, vert2)};
    }

    public ArrayList<Vector2D> toPointSet (final double resolution) {
        // The count is rounded up so spacing never exceeds resolution: length 10 and resolution 3
        // give count 4, step 2.5, and points at 0, 2.5, 5, 7.5 and 10 from vert1.
        final int count = (int) Math.ceil (length() / resolution);
        final Vector2D dtl = vert2.sub (vert1).mulEq (1d / count);
        final Vector2D cp = new Vector2D (0d, 0d);
        ArrayList<Vector2D> pointSet = new ArrayList<Vector2D> ();
        pointSet.add (new Vector2D (vert1));
        for (int c = 1; c < count; c++){
            cp.addEq (dtl);
            pointSet.add (vert1.add (cp));
        }
        // vert2 is copied in rather than computed, so the last point matches the endpoint exactly.
        pointSet.add (new Vector2D (vert2));
        return pointSet;
    }

    @Override
    public String toString () {
        return "{ " + vert1 + ", " + vert2 + " }";
    }

}
