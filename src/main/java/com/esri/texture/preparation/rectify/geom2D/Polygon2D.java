package com.esri.texture.preparation.rectify.geom2D;

import java.awt.geom.Path2D;
import java.util.ArrayList;

import org.corebounce.math.Vector2D;
import org.corebounce.util.IntPair;

/** Polygon2D is a class utilizing some simple planar distribution approaches.
* For example, a function for the detection of inner angles allows for simple
* inside/outside checking of polygons. A non-convex polygon can be divided into
* convex parts by recursively splitting it at the shortest visible diagonal. */
public class Polygon2D {

	/**
	 * Vertices are held by reference. addVertex, getVertices, getVerticesList and
	 * setVertices(ArrayList) share them with the caller, and move and scale change those objects
	 * in place.
	 */
	protected ArrayList<Vector2D> verts = new ArrayList<Vector2D>();

	private static double totAngleDevThreshold = 0.01;
	private boolean isArrangedCCW = false;

	/** Creates an empty polygon. */
	public Polygon2D(){
	}

	/** Creates a polygon from the given vertices. */
	public Polygon2D(Vector2D ... vertices){
		for(Vector2D vec : vertices)
			verts.add(vec);
	}

	/** A stable copy constructor. */
	public Polygon2D(Polygon2D anotherPolygon2D){
		this.isArrangedCCW = anotherPolygon2D.isArrangedCCW;
		// Each vertex gets a new Vector2D object, so moving or scaling the copy leaves this
		// polygon's vertex objects alone.
		for(int i = 0; i < anotherPolygon2D.size(); i++)
			this.addVertex(new Vector2D(anotherPolygon2D.getVertex(i)));
	}

	/** Polygon2D is accessible with referencing of its vertices. */
	public void addVertex(Vector2D vertex){
		verts.add(vertex);
	}

	/** Accessors. */
	public void removeVertex(int index){ verts.remove(index); }

	/** Accessors. */
	public Vector2D getVertex(int index){ return verts.get(index); }

	/** Accessors. */
	public void setVertex(int index, Vector2D vertex){ verts.set(index, vertex); }

	/** Accessors. */
	public Vector2D[] getVertices(){
		Vector2D[] array = new Vector2D[this.size()];
		for(int i = 0; i < this.size(); i++)
			array[i] = this.getVertex(i);
		return array;
	}

	/** Replacing the original vertices with the given ones, resetting the
	* isArrangedCCW flag. */
	public void setVertices(Vector2D[] verts){
		this.verts = new ArrayList<Vector2D>();
		for(Vector2D vec : verts)
			this.verts.add(vec);
		this.isArrangedCCW = false;
	}

	/** Replacing the vertices list, leaving the isArrangedCCW flag as it is. */
	public void setVertices(ArrayList<Vector2D> CCWverts){ this.verts = CCWverts; }

	/** Accessors. */
	public ArrayList<Vector2D> getVerticesList(){ return verts; }

	/** Accessors. */
	public int size(){ return verts.size(); }

	/** Implements a vertex-wise indexOf() method of ArrayList. */
	public int getIndex(Vector2D vertex){
		// Compares by identity; an equal-coordinate vertex that is a different object gives -1.
		for(int i = 0; i < verts.size(); i++)
			if(vertex == verts.get(i))
				return i;
		return -1;
	}

	/** Returns all dir vectors in the stored vertex order. */
	public Vector2D[] getDirVectors(){
		// dir[i] runs from vertex i to vertex i + 1; the last closes back to vertex 0. An empty
		// polygon throws.
		Vector2D[] dirVectors = new Vector2D[this.size()];
		for(int i = 0; i < this.size() - 1; i++)
			dirVectors[i] = this.getVertex(i+1).sub(this.getVertex(i));
		dirVectors[this.size()-1] = this.getVertex(0).sub(this.getVertex(this.size()-1));
		return dirVectors;
	}

	/** Returns deviation angles of consecutive vectors. If given outer vectors point
	* outside of polygon, corresponding inner angels appear as negative. */
	public double[] getAngleDeviations(){
		double[] angleDeviations = new double[this.size()];
		Vector2D[] dirVectors = this.getDirVectors();
		for(int i = 0; i < this.size()-1 ; i++){
			// Entry i is the turn at vertex i + 1; the last entry is the turn at vertex 0.
			angleDeviations[i] = dirVectors[i+1].angle(dirVectors[i], false);
		}
		angleDeviations[this.size()-1] = dirVectors[0].angle(dirVectors[this.size()-1], false);
		return angleDeviations;
	}

	/** Returns a sum of all angles. */
	public double getTotalAngleDeviation(){
		double totalAngle = 0;
		double[] angleDeviations = this.getAngleDeviations();
		for(int i = 0; i < angleDeviations.length; i++)
			totalAngle += angleDeviations[i];
		return totalAngle;
	}

	/** Returns all dir angles in relation to x axis. */
	public double[] getDirAngles(){
		Vector2D[] dirVectors = this.getDirVectors();
		double[] angles = new double[dirVectors.length];
		for(int j = 0; j < dirVectors.length; j++)
			angles[j] = dirVectors[j].angle();
		return angles;
	}

	/** The very basic description of a polygon's orientation. Returns a boolean
	* depending on the order of vertices. In CCW rotation the summed deviations
	* of directional vectors add up to 2 * PI, because each vector is rotated by
	* it's inner angle in relation to it's main axis. */
	public boolean isCounterClockWise(){
		// E.g. the square (0,0), (1,0), (1,1), (0,1) turns PI / 2 four times, giving 2 * PI.
		// Clockwise order sums near -2 * PI and a figure eight near 0, so both give false.
		if(Math.abs(2 * Math.PI - this.getTotalAngleDeviation()) <= totAngleDevThreshold)
			return true;
		return false;
	}

	/** Returns a copy arranged in CCW order. */
	public Polygon2D getCounterClockWiseCopy(){
		Polygon2D aPolygon = new Polygon2D(this);
		aPolygon.arrangeCounterClockWise();
		return aPolygon;
	}

	/** Tests for CCW order and reverses the vertex order if not CCW. */
	public void arrangeCounterClockWise(){
		// Reversal fills a new list, so a list taken earlier from getVerticesList keeps the old
		// order. The flag is set whether or not a reversal happened.
		if(!this.isCounterClockWise()){
			int size = this.size();
			ArrayList<Vector2D> oldVerts = this.verts;
			this.verts = new ArrayList<Vector2D>();

			for(int i = 0; i < size; i++)
				this.verts.add(oldVerts.get(size - 1 - i));
		}
		this.isArrangedCCW = true;
	}

	/** Returns whether the polygon is convex. Does it by checking all inner
	* angles against a counter clock wise transformed self. */
	public boolean isConvex(){
		//work on a counter clock wise copy
		Polygon2D copy = this.getCounterClockWiseCopy();
		double[] angles = copy.getAngleDeviations();
		// In CCW order a negative turn marks a reflex vertex; a zero turn at a collinear vertex
		// still counts as convex.
		for(int i = 0; i < this.size(); i++)
			if(angles[i] < 0) return false;
		return true;
	}

	/** Returns a segment object from specified indices. */
	public Segment2D getSegment(int i1, int i2){
		return new Segment2D(this.getVertex(i1), this.getVertex(i2));
	}

	/** Returns the segment starting at the given vertex; the last one is the
	* closing segment. */
	public Segment2D getSegment(int i){
		int size = this.size();
		if(i == size-1) return new Segment2D(this.getVertex(size-1), this.getVertex(0));
		else return new Segment2D(this.getVertex(i), this.getVertex(i+1));
	}

	/** Polygon segments in an array. */
	public Segment2D[] getPolygonSegments(){
		int size = this.size();
		Segment2D[] segments = new Segment2D[size];
		for(int s = 0; s < size -1; s++)
            segments[s] = this.getSegment(s, s+1);
        segments[size-1] = this.getSegment(size-1, 0);
        return segments;
	}

	/** Returns a set of pairs of indices for all segments that can potentially
	* be inside of the given polygon. First looks at all segments
	* interconnecting first vertex of polygon to all other vertices of it.
	* Subsequently progresses by one vertex towards the last one and so on. */
	public IntPair[] getInnerSegmentsIndexPairs(){
		// Every non-adjacent pair with i1 < i2; (0, size - 1) is left out because the closing edge
		// joins them. A pentagon gives (0,2), (0,3), (1,3), (1,4), (2,4); fewer than four vertices
		// give none.
		ArrayList<IntPair> list = new ArrayList<IntPair>();
		//start with the first vertex
		for(int i = 2; i < this.size() - 1; i++){
			list.add(new IntPair(0, i));
		}
		//subsequently continue with all the other vertices
		for(int i = 1; i < this.size() - 2; i++){
			for(int j = i + 2; j < this.size(); j++)
				list.add(new IntPair(i, j));
		}
		IntPair[] array = new IntPair[list.size()];
		for(int i = 0; i < list.size(); i++)
			array[i] = list.get(i);
		return array;
	}

	/** Returns index pairs of inner segments that cut no polygon segment and
	* split the polygon into two counter clock wise parts. */
	public IntPair[] getVisibleSegmentsIndexPairs(){
		ArrayList<IntPair> list = new ArrayList<IntPair>();
		IntPair[] pairs = this.getInnerSegmentsIndexPairs();
		Segment2D[] polygonSegments = this.getPolygonSegments();

		for(int i = 0; i < pairs.length; i++){
			boolean isValid = true;
			Segment2D segment = this.getSegment(pairs[i].i1, pairs[i].i2);
			//1) test for not cutting any
			for(int s = 0; s < polygonSegments.length; s++){
				int nextSegment = (s == polygonSegments.length - 1) ? 0 : s + 1;
				// Edge s runs from vertex s to vertex nextSegment; edges touching either end of
				// the candidate share a vertex with it and are not tested.
				if(
					s != pairs[i].i1 &&
					s != pairs[i].i2 &&
					nextSegment != pairs[i].i1 &&
					nextSegment != pairs[i].i2
				)
					isValid &= !polygonSegments[s].cuts(segment);
			}

			//2) test side the polygon1 is on
			Polygon2D polygon1 = new Polygon2D();
			// Both halves must be CCW, which holds for diagonals inside a polygon stored CCW; the
			// polygon is expected in that order.
			for(int j = pairs[i].i1; j <= pairs[i].i2; j++)
				polygon1.addVertex(this.getVertex(j));
			isValid &= polygon1.isCounterClockWise();

			//3) test side the polygon2 is on
			Polygon2D polygon2 = new Polygon2D();
			for(int j = pairs[i].i2; j != pairs[i].i1; j = (j+1 == this.size()) ? 0 : j + 1)
				polygon2.addVertex(this.getVertex(j));
			polygon2.addVertex(this.getVertex(pairs[i].i1));
			isValid &= polygon2.isCounterClockWise();

			if(isValid) list.add(pairs[i]);
		}
		IntPair[] array = new IntPair[list.size()];
		for( int i = 0; i < array.length; i++)
			array[i] = list.get(i);
		return array;
	}

	/** Compute the shortest line in a given polygon. Searching through the
	* visible segments. */
	public IntPair getShortestVisibleSegmentIndexPair(){
		// With no visible pair the index stays -1 and the final lookup throws.
		if(this.size() <= 3) return null;
		IntPair[] visSegments = this.getVisibleSegmentsIndexPairs();
		double minDistance = Double.MAX_VALUE;
		int shortestPairIndex = -1;

		for(int i = 0; i < visSegments.length; i++){
			Segment2D segment = this.getSegment(visSegments[i].i1, visSegments[i].i2);
			if(segment.length() < minDistance){
				minDistance = segment.length();
				shortestPairIndex = i;
			}
		}
		return visSegments[shortestPairIndex];
	}
	
	/** Joins two polygon arrays. */
	public Polygon2D[] join(Polygon2D[] a1, Polygon2D[] a2){
		Polygon2D[] array = new Polygon2D[a1.length + a2.length];
		//first part
		for(int i = 0; i < a1.length; i++)
			array[i] = a1[i];
		//second part
		for(int j = 0; j < a2.length; j++)
			array[a1.length + j] = a2[j];
		return array;
	}

	/** Dividing the polygon into convex sub-parts, the double recursion approach calls
	* the algorithm on each part of a polygon already processed for an intruding
	* inner edge. */
	public Polygon2D[] divideToConvex(){
		//if given polygon (this) is already convex
		if(this.isConvex()){
			return new Polygon2D[]{ this };
		}

		//determine the index pair of the shortest visible segment
		IntPair pair = getShortestVisibleSegmentIndexPair();
		//split the given polygon at the shortest visible segment
		Polygon2D part1 = new Polygon2D();
		// Keeps vertices up to i1, jumps to i2 (the loop increment adds the last step) and runs to
		// the end. E.g. six vertices split at (1, 4) give part1 = 0, 1, 4, 5 and part2 = 1, 2, 3,
		// 4, both sharing the diagonal's vertex objects.
		for(int i = 0; i < this.size(); i++){
			part1.addVertex(this.getVertex(i));
			//performing the split
			if(i == pair.i1){
				i += (pair.i2 - pair.i1 - 1);
			}
		}
		// Each part has fewer vertices than this, which ends the recursion.
		Polygon2D part2 = new Polygon2D();
		for(int i = pair.i1; i <= pair.i2; i++)
			part2.addVertex(this.getVertex(i));

		//simple recursion for the new polygons
		return join(part1.divideToConvex(), part2.divideToConvex());
	}

	/** Computes the line between the two closest vertices of the polygons. */
	public Segment2D getClosestVertexPair(Polygon2D anotherPolygon){
		// Keeps the first closest pair; if either polygon is empty both ends are null.
		double minDistance = Double.MAX_VALUE;
		Vector2D vert = null;
		Vector2D closestVert = null;
		for(int i = 0; i < this.size(); i++){
			Vector2D vect = this.getVertex(i);
			for(int j = 0; j < anotherPolygon.size(); j++){
				double d = vect.distance(anotherPolygon.getVertex(j));
				if(d < minDistance){
					minDistance = d;
					vert = vect;
					closestVert = anotherPolygon.getVertex(j);
				}
			}
		}
		return new Segment2D(vert, closestVert);
	}

	/** Returns whether provided vertex is inside of the given polygon boundary
	* or not, using the polygon's storing order. Boolean field dictates
	* outcoming behavior in the case of the point lying on the boundary. */
	public boolean isInside(Vector2D point, boolean isTrueOnLine){
		//if point is one of the vertices
		for(int i = 0; i < verts.size(); i++)
			if(verts.get(i).thresholdEquals(point, 0.01)){
				// Checked first because at a vertex one of the vectors below is zero and has no
				// angle.
				return isTrueOnLine;
			}
		/* else, determine whether it has more left or more right turns. Step
		 * one along the polygon edges (use direction vectors for storing points
		 * one by one) and add up all the angle deviations. */
		double angleDevSum = 0;
		// Sums the signed angles the edges subtend at the point: about ±2 * PI inside, about 0
		// outside, so PI is the cut-off and either vertex order works.
		Vector2D[] verts = this.getVertices();
		for(int i = 0; i < verts.length - 1; i++){
			Vector2D vec1 = verts[i].sub(point);
			// An edge subtending within 0.001 of PI means the point lies on it.
			double angle = verts[i+1].sub(point).angle(vec1, false);
			// if is on the line - the point lies very close to angle of PI.
			if(Math.PI - Math.abs(angle) < 0.001) return isTrueOnLine;
			else angleDevSum += angle;
		}
		Vector2D vec1 = verts[verts.length-1].sub(point);
		//generate the last diff angle between the last and the first vertex
		double angle = verts[0].sub(point).angle(vec1, false); 
		// if is on the line - the point lies very close to PI 
		if((Math.PI - Math.abs(angle)) < 0.001) return isTrueOnLine;
		
		angleDevSum += angle;

		//if the summed turns exceed 180 degrees - return true
		if(Math.abs(angleDevSum) > Math.PI) return true;
		else return false;
	}

	/** Returns a shortest distance to any segment of a polygon. */
	public double distance(Vector2D point){
		Segment2D[] segments = this.getPolygonSegments();
		double minDistance = Double.MAX_VALUE;
		for(int i = 0; i < segments.length; i++){
			double d = segments[i].distance(point);
			if(d < minDistance) minDistance = d;
		}
		return minDistance;
	}

	/** Whether two polygons do intersect or not. Does it by testing if any
	* vertex of either polygon is inside the other one, or closer to it than
	* the given threshold. */
	public boolean touches(Polygon2D anotherGeom, double threshold){
		//is any of the vertices of anotherGeom inside OR on the boundary of this polygon.
		Vector2D[] vertices = anotherGeom.getVertices();
		// Only vertices are tested, so outlines crossing like a plus sign, with no vertex inside
		// or within threshold, give false.
		for(int i = 0; i < vertices.length; i++)
			if(this.isInside(vertices[i], true) || this.distance(vertices[i]) <= threshold)
				return true;
		//if the other way around
		vertices = this.getVertices();
		for(int i = 0; i < vertices.length; i++)
			if(anotherGeom.isInside(vertices[i], true) || anotherGeom.distance(vertices[i]) <= threshold)
				return true;
		return false;
	}

	/** Moving means moving all the vertices along a direction vector. */
	public Polygon2D move(Vector2D dirVector){
		Vector2D[] vertices = this.getVertices();
		for(int i = 0; i < vertices.length; i++)
			vertices[i].addEq(dirVector);
		return this;
	}

	/** Creating a moved copy of the given polygon. */
	public Polygon2D moved(Vector2D dirVector){
		return new Polygon2D(this).move(dirVector);
	}

	/** Scaling polygon vertices in relation to origo. */
	public Polygon2D scale(double factor){
		Vector2D[] vertices = this.getVertices();
		// About the origin, not the polygon's center: factor 2 takes (1, 1) to (2, 2).
		for(int i = 0; i < vertices.length; i++)
			vertices[i].mulEq(factor);
		return this;
	}

	/** Creating a scaled copy of the given polygon. */
	public Polygon2D scaled(double factor){
		return new Polygon2D(this).scale(factor);
	}

	/** Getting the straights through each polygon segment. */
	public Straight2D[] getSegmentStraights(){
		Segment2D[] segments = this.getPolygonSegments();
		Straight2D[] straights = new Straight2D[this.size()];
		for(int i = 0; i < this.size(); i++)
			straights[i] = new Straight2D(segments[i]);
		return straights;
	}

	/** Buffering/eroding polygons by cutting vertices and straights. */
	public Polygon2D grow(double dist){
		int size = this.size();
		// Straights are built from the old vertices up front, so overwriting vertices one by one
		// does not disturb later cuts.
		Straight2D[] oldStraights = this.getSegmentStraights();
		// Each straight moves by dist at right angles to its edge; vertex order and the sign of
		// dist decide growing or shrinking. Vertex i is the cut of edges i - 1 and i, as it ends
		// one and starts the other.
		Vector2D[] dirVectors = this.getDirVectors();
		//move the segment straights
		for(int i = 0; i < dirVectors.length; i++)
			oldStraights[i].base.addEq(dirVectors[i].rotate90(false).toLength(dist));
		//cutting vertices with new straights --- vertex 0 lies between the last and the first straight
		verts.set(0, (oldStraights[size-1].cut(oldStraights[0])));
		//processing the running vertices
		for(int i = 1; i < size; i++)
			verts.set(i, oldStraights[i-1].cut(oldStraights[i]));
		return this;
	}

	/** Buffered or eroded copy. */
	public Polygon2D grown(double dist){
		return new Polygon2D(this).grow(dist);
	}

	/** Turns the polygon segments into a point set. */
	public ArrayList<Vector2D> toPointSet(double pointDist){
		Segment2D[] polygonSegments = this.getPolygonSegments();
		ArrayList<Vector2D> pointSet = new ArrayList<Vector2D>();
		for(int i = 0; i < polygonSegments.length; i++){
			pointSet.addAll(polygonSegments[i].toPointSet(pointDist));
			//drop the end point, which starts the next segment
			pointSet.remove(pointSet.size()-1);
		}
		return pointSet;
	}

	/** Converting to Path2D for drawing */
	public Path2D.Double toPath2DDouble(){
		Path2D.Double path = new Path2D.Double();
		if(verts.size() == 0) return path;
		
		// Starting at the last vertex lets the final lineTo, back to that vertex, close the
		// outline.
		Vector2D v = verts.get(verts.size()-1);
		path.moveTo(v.c[0], v.c[1]);

		for(int i = 0; i < verts.size(); i++){
			Vector2D vect = verts.get(i);
			path.lineTo(vect.c[0], vect.c[1]);
		}
		return path;
	}

	/** String representation */
	@Override
	public String toString(){
		StringBuilder description = new StringBuilder("Polygon2D[" +"\n");
		for(int i = 0; i < this.size(); i++)
			description.append(this.getVertex(i)).append('\n');
		description.append("]");
		return description.toString();
	}
}
