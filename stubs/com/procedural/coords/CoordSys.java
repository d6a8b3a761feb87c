/*
 * Stand-in for the host's com.procedural.coords.CoordSys: a coordinate system, known by its name.
 * Positions in it are (east, up, north) in metres.
 */
package com.procedural.coords;

public class CoordSys {
	private final String name;

	public CoordSys(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CoordSys && ((CoordSys) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
