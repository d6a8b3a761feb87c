package com.esri.texture.preparation.rectify.geom2D;

import org.corebounce.math.Vector2D;

/** A default simple line class with integer coordinates. Segment2D is the
* double precision counterpart. */
public class Line {

	public int x1, y1, x2, y2;

	public Line(int x1, int y1, int x2, int y2){
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	public Line(Vector2D start, Vector2D end){
		// The casts cut toward zero, e.g. 2.9 becomes 2 and -1.7 becomes -1.
		this.x1 = (int)start.c[0];
		this.y1 = (int)start.c[1];
		this.x2 = (int)end.c[0];
		this.y2 = (int)end.c[1];
	}

	public Line(Segment2D segment){
		this.x1 = (int)segment.vert1.c[0];
		this.y1 = (int)segment.vert1.c[1];
		this.x2 = (int)segment.vert2.c[0];
		this.y2 = (int)segment.vert2.c[1];
	}

}
