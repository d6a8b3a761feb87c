/*
 * Infinite 2D line stored as a base point and a direction, used by Segment2D for its intersection
 * tests. The three-argument constructor normalizes the direction, which lets getDirectionCutFactor
 * return a distance from base. move and rotate change the line in place and return it, while moved
 * and rotated work on a copy. Parallel lines are found by comparing directions within a threshold;
 * their cut factor is positive infinity, which cut turns into null.
 */
package com.esri.texture.preparation.rectify.geom2D;

import org.corebounce.math.Vector2D;

public class Straight2D {

    /**
     * Tolerance that isParallel(s) applies to the directions.
     */
    private static double parallelThreshold = 0.0001d;

    public Vector2D base = null;
    public Vector2D direction = null;

    /**
     * With directional true, p2 is the direction itself; otherwise the direction runs from p1 to
     * p2.
     */
    public Straight2D (final Vector2D p1, final Vector2D p2, final boolean directional) {
        base = new Vector2D (p1);
        if (directional) {
            direction = new Vector2D (p2);
        } else {
            direction = p2.sub (p1);
        }
        normalizedDirection ();
    }

    /**
     * The direction is copied as is, without normalizing.
     */
    public Straight2D (final Straight2D s) {
        base = new Vector2D (s.base);
        direction = new Vector2D (s.direction);
    }

    public Straight2D (final Segment2D s) {
        this (s.vert1, s.vert2, false);
    }

    private void normalizedDirection () {
        direction = direction.normalized ();
    }

    public Straight2D  move (final Vector2D t) {
        base.addEq (t);
        return this;
    }

    public Straight2D moved (final Vector2D t) {
        return new Straight2D (this).move (t);
    }

    public Straight2D rotate (final double a, final Vector2D p) {
        final Vector2D tb = base.sub (p);
        tb.rotate (a);
        // The base is rotated about pivot p, while the direction only turns, since it has no
        // position.
        base = p.add (tb);
        direction.rotate (a);
        return this;
    }

    public Straight2D rotated (final double angle, final Vector2D pivot) {
        return new Straight2D (this).rotate (angle, pivot);
    }

    public boolean isParallel (final Straight2D s) {
        if (   direction.thresholdEquals (s.direction, parallelThreshold)
            || direction.thresholdEquals (s.direction.mul (-1d), parallelThreshold) ) {
            return true;
        }
        return false;
    }

    public boolean isParallel (final Straight2D s, final double thres) {
        if (   direction.thresholdEquals (s.direction, thres)
            || direction.thresholdEquals (s.direction.mul (-1d), thres) ) {
            return true;
        }
        return false;
    }

    public Straight2D normal (final Vector2D p) {
        final Vector2D nv = direction.rotated90 (true);
        return new Straight2D (p, nv, true);
    }

    public Vector2D perpendicular (final Vector2D p) {
        // A normal is never parallel to this line, so perpendicular and distance get a non-null
        // cut.
        return cut (normal (p));
    }

    public double distance (final Vector2D p) {
        return p.distance (perpendicular (p));
    }

    public Vector2D cut (final Straight2D s) {
        final double t = getDirectionCutFactor (s);
        if (t == Double.POSITIVE_INFINITY){
            return null;
        }
        return base.add (direction.mul (t));
    }

    // Parameter along this line's direction at which it meets s; positive infinity if parallel.
    public double getDirectionCutFactor (final Straight2D s) {
        if (isParallel(s)) {
            return Double.POSITIVE_INFINITY;
        } else {
            // Solves base + t*direction = s.base + u*s.direction with cross products. For example,
            // base (0,0) and direction (1,0) against s.base (2,-1) and s.direction (0,1) give 2 /
            // 1 = 2, which is the point (2,0).
            return    ( (base.c [1] - s.base.c [1]) * s.direction.c [0] - (base.c [0] - s.base.c [0]) * s.direction.c [1] )
                    / ( direction.c [0] * s.direction.c [1] - direction.c [1] * s.direction.c [0] );
        }
    }

    @Override
    public String toString () {
        return "-- b:" + base + ", d:" + direction + " --";
    }

}
