/*
 * Holds a closed ring of vertex objects and answers 2D questions about it: orientation from summed
 * turning angles, convexity, point containment, distances and contact with other rings.
 * divideToConvex ties these together by making the order counterclockwise, checking the turns and,
 * if any is reflex, cutting along the shortest diagonal that stays inside, then recursing on both
 * halves. Segments, sub-polygons and getVertices arrays share the vertex objects, so move and
 * scale change them everywhere, while grow puts new objects in their place.
 */
package com.esri.texture.preparation.rectify.geom;

import java.awt.geom.Path2D;
import java.util.ArrayList;

import org.corebounce.util.IntPair;

public class Polygon {

	/**
	 * Allowed gap, in radians, between the summed turning angles and 2π for the ring to count as
	 * counterclockwise.
	 */
	private static double totAngleDevThreshold = 0.01;
	
	/**
	 * Only the copy constructor carries this over; adding, removing or setting vertices does not
	 * clear it.
	 */
	private boolean isArrangedCCW = false;
	
	protected ArrayList<Vect> verts = new ArrayList<Vect>();
	
	
	public Polygon() {
		
	}
	
	public Polygon(Polygon source) {
		isArrangedCCW = source.isArrangedCCW;
		
		for (int i = 0; i < source.size(); i++) {
			addVertex(new Vect(source.getVertex(i)));
		}
	}
	
	
	public void addVertex(Vect v) {
		verts.add(v);
	}
	
	public void removeVertex(int pos){
		verts.remove(pos);
	}
	
	public Vect getVertex(int pos) {
		return verts.get(pos);
	}

	public void setVertex(int pos, Vect v) {
		verts.set(pos, v);
	}
	
	public Vect[] getVertices() {
		Vect[] a = new Vect[size()];
		
		for(int i = 0; i < size(); i++) {
			a[i] = getVertex(i);
		}
		
		return a;
	}
	
	public ArrayList<Vect> getVerticesList() {
		// Returns the live list; once arrangeCounterClockWise2D reverses the order, a list
		// obtained earlier is no longer this polygon's.
		return verts;
	}
	
	public int size() {
		return verts.size();
	}
	
	public int getIndex(Vect v) {
		for (int i = 0; i < verts.size(); i++) {
			if (v == verts.get(i)) {
				return i;
			}
		}
		return -1;
	}
	
		
	/**
	 * Edge vector i runs from vertex i to vertex i+1, the last wrapping to vertex 0; an empty
	 * polygon fails on the wrap-around index.
	 */
	public Vect[] getDirVectors() {
		
		Vect[] dirVects = new Vect[this.size()];
		
		for (int i = 0; i < this.size() - 1; i++) {
			dirVects[i] = this.getVertex(i + 1).subtracted(this.getVertex(i));
		}
		
		dirVects[this.size() - 1] = this.getVertex(0).subtracted(this.getVertex(this.size() - 1));
		
		return dirVects;
	}
	
	
	/**
	 * Entry i is the angle2D turn from edge i to edge i+1, the last entry comparing the closing
	 * edge with the first.
	 */
	public double[] getAngleDeviations2D() {
		
		int polySize = size();
		double[] angleDeviations = new double[polySize];
		
		Vect[] dirVects = getDirVectors();
		
		for (int i = 0; i < polySize - 1; i++) {
			angleDeviations[i] = dirVects[i + 1].angle2D(dirVects[i], false);
		}
		
		angleDeviations[polySize - 1] = dirVects[0].angle2D(dirVects[polySize - 1], false);
		
		return angleDeviations;
	}

	
	public double getTotalAngleDeviation2D() {
		
		double totAngle = 0;
		double[] angleDeviations = getAngleDeviations2D();
		
		for (int i = 0; i < angleDeviations.length; i++) {
			totAngle += angleDeviations[i];
		}
		
		return totAngle;
	}
	
	
	public boolean isCounterClockWise2D() {
		
		
		if (Math.abs(2 * Math.PI - getTotalAngleDeviation2D()) <= totAngleDevThreshold) {
			return true;
		} else {
			return false;
		}		
	}


	public void arrangeCounterClockWise2D() {
		
		// Reversal builds a new list but keeps the vertex objects; the flag is set whether or not
		// a reversal happened.
		if (!isCounterClockWise2D()) {
			
			int polySize = size();
			
			ArrayList<Vect> vertsTmp = verts;
			verts = new ArrayList<Vect>();
			
			for (int i = 0; i < polySize; i++) {
				verts.add(vertsTmp.get(polySize - 1 - i));
			}
		}
		
		isArrangedCCW = true;
	}

	
	public boolean isConvex2D() {
		
		// The first call may reorder the vertices; afterwards a negative turn marks a reflex
		// vertex.
		if (!isArrangedCCW) {
			arrangeCounterClockWise2D();
		}
		
		double[] angleDeviations = getAngleDeviations2D();
		
		for (int i = 0; i < size(); i++) {
			
			if (angleDeviations[i] < 0) return false;
		}
		
		return true;
	}
	
	
	public Segment getSegment(int pos1, int pos2) {
		return new Segment(getVertex(pos1), getVertex(pos2));
	}
	
	public Segment getSegment(int pos) {
		
		int polySize = size();
		Segment s = null;
		
		// Segment pos joins vertex pos to the next, wrapping from the last vertex to vertex 0.
		if (pos != polySize - 1) {
			s = new Segment(getVertex(pos), getVertex(pos + 1));
		} else {
			s = new Segment(getVertex(polySize - 1), getVertex(0));
		}
		
		return s;
	}
	
	
	
	public Segment[] getPolygonSegments() {
		
		int polySize = size();
		Segment segments[] = new Segment[polySize];
		
		for (int i = 0; i < polySize - 1; i++) {
			segments[i] = getSegment(i, i + 1);
		}
		
		segments[polySize - 1] = getSegment(polySize - 1, 0);
		
		return segments;
	}
	
		
	/**
	 * Lists every non-adjacent vertex pair, smaller index first; vertex 0 skips its neighbour, the
	 * last vertex. Five vertices give (0,2), (0,3), (1,3), (1,4), (2,4).
	 */
	public IntPair[] getInnerSegmentsIndexPairs() {
		
		ArrayList<IntPair> segments = new ArrayList<IntPair>();
				
		for (int i = 2; i < size() - 1; i++) {
			segments.add(new IntPair(0, i));
		}
		
		for (int j = 1; j < size() - 2; j++) {
			for (int k = j + 2; k < size(); k++) {
				segments.add(new IntPair(j, k));
			}
		}
		
		IntPair[] segmentsA = new IntPair[segments.size()];
		
		for (int i = 0; i < segments.size(); i++) {
			segmentsA[i] = segments.get(i); 
		}
		
		
		return segmentsA;
	}
	
	
	public IntPair[] getVisibleSegmentsIndexPairs() {
		
		ArrayList<IntPair> segments = new ArrayList<IntPair>();
		
		IntPair[] innerSegmentsIndexPairs = getInnerSegmentsIndexPairs();
		Segment[] polySegments = getPolygonSegments();
		
		for (int i = 0; i < innerSegmentsIndexPairs.length; i++) {
			
			Segment innerSegment = getSegment(innerSegmentsIndexPairs[i].i1, innerSegmentsIndexPairs[i].i2);
			boolean isVisible = true;
			
			for (int j = 0; j < polySegments.length; j++) {
				
				// Edge j runs from j to a; edges touching a diagonal end are skipped, since they
				// always meet the diagonal there.
				int a = (j == polySegments.length - 1) ? 0 : j + 1;
				
				if ((j == innerSegmentsIndexPairs[i].i1) || (j == innerSegmentsIndexPairs[i].i2) ||
					(a == innerSegmentsIndexPairs[i].i1) || (a == innerSegmentsIndexPairs[i].i2)) continue;
				
				isVisible &= !polySegments[j].cuts2D(innerSegment);
			}
			
			// The diagonal must also leave both pieces counterclockwise: p takes vertices i1..i2,
			// q runs from i2 through the list's end back to i1. For five vertices and (1,3), p is
			// 1,2,3 and q is 3,4,0,1.
			Polygon p = new Polygon();
			
			for (int j = innerSegmentsIndexPairs[i].i1; j <= innerSegmentsIndexPairs[i].i2; j++) {
				p.addVertex(getVertex(j));
			}

			isVisible &= p.isCounterClockWise2D();
			
			Polygon q = new Polygon();
			
			int lastSegmentOrigStartIndex = innerSegmentsIndexPairs[i].i2;
			int lastSegmentOrigStartIndexTmp = lastSegmentOrigStartIndex;
	
			while (lastSegmentOrigStartIndexTmp != innerSegmentsIndexPairs[i].i1) {
				q.addVertex(getVertex(lastSegmentOrigStartIndexTmp));
				lastSegmentOrigStartIndexTmp++;
				
				if (lastSegmentOrigStartIndexTmp == size()) {
					lastSegmentOrigStartIndexTmp = 0;
				}
			}
			
			q.addVertex(getVertex(innerSegmentsIndexPairs[i].i1));
			
			isVisible &= q.isCounterClockWise2D();
			
			
			if (isVisible) {
				segments.add(innerSegmentsIndexPairs[i]);
			}
			
		}
		
		IntPair[] visCircles = new IntPair[segments.size()];
		
		for (int i = 0; i < visCircles.length; i++) {
			visCircles[i] = segments.get(i);
		}
		
		return visCircles;
	}
	
	
	public IntPair getShortestVisibleSegmentIndexPair() {
		
		// A triangle has no diagonal.
		if (size() <= 3) return null;
		
		IntPair[] visibleSegIndexPairs = getVisibleSegmentsIndexPairs();
		
		int shortestIndex = -1;
		double minLength = Double.MAX_VALUE;
		
		for (int i = 0; i < visibleSegIndexPairs.length; i++) {
			
			Segment s = getSegment(visibleSegIndexPairs[i].i1, visibleSegIndexPairs[i].i2);
			
			if (s.length2D() < minLength) {
				minLength = s.length2D();
				shortestIndex = i;
			}
		}
		
		return visibleSegIndexPairs[shortestIndex];
	}
	
	
	public Polygon[] join(Polygon[] p1, Polygon[] p2) {
		
		Polygon p[] = new Polygon[p1.length + p2.length];
		
		for (int i = 0; i < p1.length; i++) {
			p[i] = p1[i];
		}
		
		for (int i = 0; i < p2.length; i++) {
			p[p1.length + i] = p2[i];
		}
		
		return p;
	}
	
	
	public Polygon[] divideToConvex() {
		
		if (isConvex2D()) {
			Polygon[] p = new Polygon[1];
			p[0] = this;
			
			return p;
		} else {
			IntPair segIndexPair = getShortestVisibleSegmentIndexPair();
						
			Polygon p1 = new Polygon();
			
			for (int i = 0; i < size(); i++) {
				
				p1.addVertex(getVertex(i));
				
				// At i1 the index jumps so the loop's increment lands on i2: with six vertices and
				// diagonal (1,4), i takes 0, 1, 4, 5, so p1 is 0,1,4,5 and p2 below is 1,2,3,4.
				if (i == segIndexPair.i1) {
					i += segIndexPair.i2 - segIndexPair.i1 - 1; 
				}
			}
						
			Polygon p2 = new Polygon();
			
			for (int i = segIndexPair.i1; i <= segIndexPair.i2; i++) {
				p2.addVertex(getVertex(i));
			}
			
			// Both pieces are new polygons with the flag unset, so each recursion reorders and
			// rechecks them.
			return join(p1.divideToConvex(), p2.divideToConvex());
		}
	}
	
	
	/**
	 * Checks every vertex pair and keeps the first minimum; if either polygon is empty the segment
	 * holds two nulls.
	 */
	public Segment getClosestVertexPair(Polygon p) {
		
		double minDist = Double.MAX_VALUE;
		
		Vect closest1 = null;
		Vect closest2 = null;
		
		for (int i = 0; i < size(); i++) {
			
			Vect v1 = getVertex(i);
			
			for (int j = 0; j < p.size(); j++) {
				
				Vect v2 = p.getVertex(j);
				double d = v1.distance(v2);
					
				if (d < minDist) {
					minDist = d;
					closest1 = v1;
					closest2 = v2;
				}
			}
		}
		
		return new Segment(closest1, closest2);
	}
	
	
	public Box getBoundingBox() {
		
		// An empty polygon leaves the extremes at ±Double.MAX_VALUE, min above max.
		double minX = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		
		double minY = Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		
		double minZ = Double.MAX_VALUE;
		double maxZ = -Double.MAX_VALUE;
		
		for (int i = 0; i < size(); i++) {
			
			Vect v = getVertex(i);
			
			if (v.x < minX) {
				minX = v.x;
			}
			
			if (v.x > maxX) {
				maxX = v.x;
			}
			
			if (v.y < minY) {
				minY = v.y;
			}
			
			if (v.y > maxY) {
				maxY = v.y;
			}
			
			if (v.z < minZ) {
				minZ = v.z;
			}
			
			if (v.z > maxZ) {
				maxZ = v.z;
			}
		}
		
		
		return new Box(minX, maxX, minY, maxY, minZ, maxZ);
	}

	
	public boolean isInside(Vect v, boolean includeEdge) {
		
		// A point within 0.01 of a vertex, by thresholdEquals, is treated as on the edge.
		double thresholdEquality = 0.01;
		
		for (int i = 0; i < verts.size(); i++) {
			if (verts.get(i).thresholdEquals(v, thresholdEquality)) return includeEdge;
		}
		
		Vect[] polyVerts = this.getVertices();
		
		double totAngle = 0.0;
		
		for (int i = 0; i < polyVerts.length - 1; i++) {
			
			Vect v1 = polyVerts[i].subtracted(v);
			Vect v2 = polyVerts[i + 1].subtracted(v);
			
			// Sums the angles subtended at v by each edge; one within 0.001 of ±π means v lies on
			// that edge.
			double angle = v2.angle2D(v1, false);
			
			if (Math.PI - Math.abs(angle) < 0.001) return includeEdge;
			
			totAngle += angle;
		}
		
		Vect v1 = polyVerts[polyVerts.length - 1].subtracted(v);
		Vect v2 = polyVerts[0].subtracted(v);
		
		double angle = v2.angle2D(v1, false);
		
		if (Math.PI - Math.abs(angle) < 0.001) return includeEdge;

		
		totAngle += angle;
		
		// Outside points sum to about zero and inside ones to about ±2π, so π separates them for
		// either winding order.
		if (Math.abs(totAngle) > Math.PI) {
			return true;
		} else {
			return false;
		}
	}
	
	
	public double distance2D(Vect v) {
		
		Segment[] segments = getPolygonSegments();
		
		double minDistance = Double.MAX_VALUE;
		
		for (int i = 0; i < segments.length; i++) {
			
			double distance = segments[i].distance2D(v);
			
			if (distance < minDistance) {
				minDistance = distance;
			}
		}
		
		return minDistance;
	}


	/**
	 * Only vertices are tested, each against the other polygon's interior (edges included) and
	 * boundary distance.
	 */
	public boolean touches(Polygon p, double threshold) {
		
		Vect[] verts = p.getVertices();
		
		for (int i = 0; i < verts.length; i++) {			
			if (this.isInside(verts[i], true) || this.distance2D(verts[i]) <= threshold ) return true;
		}
		
		Vect[] verts2 = this.getVertices();
		
		for (int i = 0; i < verts2.length; i++) {
			
			if ( p.isInside(verts2[i], true) || p.distance2D(verts2[i]) <= threshold) return true;
		}
		
		return false;
	}
		
	
	public Polygon move(Vect v) {
		for (Vect vect : getVertices()) vect.add(v);
		return this;
	}
	
	public Polygon moved(Vect v) {
		return new Polygon(this).move(v);
	}
	
	/**
	 * Multiplies each vertex in place, so scaling is about the origin.
	 */
	public Polygon scale(double factor) {
		for (Vect vect : getVertices()) vect.mult(factor);
		return this;
	}
	
	public Polygon scaled(double factor) {
		return new Polygon(this).scale(factor);
	}
	
	
	public Straight[] getSegmentStraights() {
		
		Segment[] segments = getPolygonSegments();
		Straight[] straights = new Straight[this.size()];
		
		for (int i = 0; i < this.size(); i++) {
			straights[i] = new Straight(segments[i]);
		}
		
		return straights;
	}
	
	
	/**
	 * Shifts each edge's line sideways by growAmount along its direction turned a quarter turn,
	 * then sets vertex i to where the lines of edges i-1 and i meet, vertex 0 using the closing
	 * edge. Parallel neighbouring edges have no crossing, so that vertex becomes null. Which side
	 * is outward depends on the winding and on rotate90_2D.
	 */
	public Polygon grow(double growAmount) {
		
		int polySize = this.size();
		Straight[] straights = this.getSegmentStraights();
		Vect[] dirVects = this.getDirVectors();
        
        for (int i = 0; i < dirVects.length; i++) {
        	straights[i].base.add(dirVects[i].rotate90_2D(false).toLength(growAmount));
        }
        
        this.verts.set(0, straights[polySize - 1].cut2D(straights[0]));
        
        for (int i = 1; i < polySize; i++) {
        	this.verts.set(i, straights[i - 1].cut2D(straights[i]));
        }
        
        return this;
	}
	
	public Polygon grown(double growAmount) {
		return new Polygon(this).grow(growAmount);
	}
	
	
	/**
	 * Each edge's list ends with the next edge's start, so that point is dropped; the first vertex
	 * appears only once.
	 */
	public ArrayList<Vect> toPointSet(double stepLen) {
		
		Segment[] segments = getPolygonSegments();
		ArrayList<Vect> pointSet = new ArrayList<Vect>();
		
		for (int i = 0; i < segments.length; i++) {
			
			pointSet.addAll( segments[i].toPointSet(stepLen) );
			pointSet.remove(pointSet.size() - 1);
		}
		
		return pointSet;
	}
	
	
	
	public Path2D.Double toPath2DDouble() {
		
		Path2D.Double path = new Path2D.Double();
		
		if (this.verts.size() == 0) return path;
		
		// Starting at the last vertex and drawing to each vertex in order returns to the start
		// without closePath: three vertices give move to v2, then lines to v0, v1, v2.
		Vect vPos = this.verts.get(verts.size() - 1);
		
		path.moveTo(vPos.x, vPos.y);
		
		for (int i = 0; i < this.verts.size(); i++) {
			
			Vect v = this.verts.get(i);
			path.lineTo(v.x, v.y);
		}
		
		return path;
	}
	
	
	
	public String toString() {
		
		StringBuilder s = new StringBuilder();
		
		s.append("Polygon[\n");
		
		for (int i = 0; i < size(); i++) {
			s.append(getVertex(i)).append('\n');
		}
		
		s.append("]");
		
		return s.toString();
	}
	
}
