package com.esri.texture.preparation.rectify.geom;

/**
 * Mutable 3D vector with public fields. Methods ending in -ed or Copy work on a new instance; the
 * others change this vector and return it for chaining. 2D methods read only x and y and leave z
 * as it is.
 */
public class Vect {

	public double x = 0;
	public double y = 0;
	public double z = 0;

	// HELPER VECTOR STATIC IMMUTABLES

	private static final Vect origoVect = new Vect(0, 0, 0);
	/**
	 * Handed out only as copies, because the fields are public and a shared instance could be
	 * changed for every caller.
	 */
	private static final Vect xUnitVect = new Vect(1, 0, 0);
	private static final Vect yUnitVect = new Vect(0, 1, 0);
	private static final Vect zUnitVect = new Vect(0, 0, 1);
	private static final Vect xUnitVectNeg = new Vect(-1, 0, 0);
	private static final Vect yUnitVectNeg = new Vect(0, -1, 0);
	private static final Vect zUnitVectNeg = new Vect(0, 0, -1);

	/** Get a new (0, 0, 0) vector. */
	public static Vect origoVect(){ return new Vect(origoVect); }

	/** Get a new (1, 0, 0) vector. */
	public static Vect xUnitVect(){ return new Vect(xUnitVect); }

	/** Get a new (0, 1, 0) vector. */
	public static Vect yUnitVect(){ return new Vect(yUnitVect); }

	/** Get a new (0, 0, 1) vector. */
	public static Vect zUnitVect(){ return new Vect(zUnitVect); }

	/** Get a new (-1, 0, 0) vector. */
	public static Vect xUnitVectNeg(){ return new Vect(xUnitVectNeg); }

	/** Get a new (0, -1, 0) vector. */
	public static Vect yUnitVectNeg(){ return new Vect(yUnitVectNeg); }

	/** Get a new (0, 0, -1) vector. */
	public static Vect zUnitVectNeg(){ return new Vect(zUnitVectNeg); }

	/** Creates and initializes a vector with coordinates set to zero. */
	public Vect(){ };

	/** Creates and initializes a vector with specified coordinates. */
	public Vect(double x, double y, double z){
		this.x = x;
		this.y = y;
		this.z = z;
	}

	/** Creates and initializes a vector from specified vector. */
	public Vect(Vect vect){
		this.x = vect.x;
		this.y = vect.y;
		this.z = vect.z;
	}

	/** Creates and initializes a vector pointing from start to end. */
	public Vect(Vect start, Vect end){
		// End minus start, e.g. start (1, 2, 0) and end (4, 6, 0) give (3, 4, 0).
		this.x = end.x - start.x;
		this.y = end.y - start.y;
		this.z = end.z - start.z;
	}

	/** Adding a vector to the current vector, mutating it. */
	public Vect add(Vect vect){
		this.x += vect.x;
		this.y += vect.y;
		this.z += vect.z;
		return this;
	}

	/** Instancing a vector resulting from the addition. */
	public Vect added(Vect vect){
		// Copying first leaves this vector unchanged.
		return new Vect(this).add(vect);
	}

	/** Subtracting a vector from the current vector, mutating it. */
	public Vect subtract(Vect vect){
		this.x -= vect.x;
		this.y -= vect.y;
		this.z -= vect.z;
		return this;
	}

	/** Instancing a vector resulting from the subtraction. */
	public Vect subtracted(Vect vect){
		return new Vect(this).subtract(vect);
	}

	/** Multiplying the current vector by a constant, mutating it. */
	public Vect mult(double mult){
		this.x *= mult;
		this.y *= mult;
		this.z *= mult;
		return this;
	}

	/** Instancing a vector resulting from the multiplication. */
	public Vect multed(double mult){
		return new Vect(this).mult(mult);
	}

	/** 2D: Scalar multiplication by a vector, returning a single scalar. */
	public double mult2D(Vect vect){
		return this.x * vect.x + this.y * vect.y;
	}

	/** Scalar multiplication by a vector, returning a single scalar. */
	public double mult(Vect vect){
		return this.x * vect.x + this.y * vect.y + this.z * vect.z;
	}

	/** Cross multiplication by a vector, returning a new vector, which is
	* orthoganal to the current vector and specified vector. Operation is
	* anticommutative. The vector returned has length eq to
	* surface area of a parallelogram spanned by the two vectors. */
	public Vect xMult(Vect vect){
		// Right-handed: x unit cross y unit gives (0, 0, 1). Swapping the operands negates the
		// result, and parallel vectors give (0, 0, 0).
		Vect returnVect = new Vect();
		//determinant( (i, j, k), (x, y, z), (vect.x, vect.y, vect.z) )
		returnVect.x = (this.y * vect.z) - (this.z * vect.y);
		returnVect.y = (this.z * vect.x) - (this.x * vect.z);
		returnVect.z = (this.x * vect.y) - (this.y * vect.x);
		return returnVect;
	}

	/** 2D: Returns the angle that the vector has with the x-axis. In the
	* y > 0 side the range is from (0, PI), and in the y < 0 side the range is
	* from (0, - PI).
	*
	* <P> NOTE: doesn't return an angle value with respect to z-axis, so
	* ignores z-component of vector. */
	public double angle2D(){
		// Math.atan2 returns values in [-PI, PI]; (0, 0) gives 0 and (-1, 0) gives PI.
		return Math.atan2(y, x);
	}

	/** 2D: Returns the angle with the x-axis. If trueNeg, negative angles are
	* shifted by 2 * PI so that the result lies in [0, 2 * PI). */
	public double angle2D(boolean trueNeg){
		double angle2D = Math.atan2(y, x);
		// E.g. -PI / 2 becomes 3 * PI / 2.
		if(trueNeg && angle2D < 0) angle2D += 2 * Math.PI;
		return angle2D;
	}

	/** 2D: Returns the angle from the specified vector to the current one. If
	* trueNeg, the result lies in [0, 2 * PI), otherwise in [-PI, PI). */
	public double angle2D(Vect vect, boolean trueNeg){
		// The raw difference of two atan2 results may reach past PI and is wrapped once by 2 * PI.
		// E.g. this at -3 * PI / 4 and vect at 3 * PI / 4 give -3 * PI / 2, wrapped to PI / 2.
		double angle2D = angle2D() - vect.angle2D();
		if(trueNeg){
			if(angle2D < 0) angle2D += 2 * Math.PI;
		} else
			if(angle2D < -Math.PI) angle2D += 2 * Math.PI;
			else if(angle2D >= Math.PI) angle2D -= 2 * Math.PI;
		return angle2D;
	}

	/** 2D: Changes the vector to a rotation of it around the z axis by exactly
	* 90 degrees (one quarter of a full rotation). */
	public Vect rotate90_2D(boolean counterClockWise){
		// x is saved because the new y needs it after x is overwritten. Counterclockwise maps (1,
		// 0) to (0, 1), clockwise to (0, -1).
		double temp = x;
		if(counterClockWise){
			x = -y;
			y = temp;
		} else {
			x = y;
			y = -temp;
		}
		return this;
	}

	/** 2D: Creates a Vect which is a rotation of the source vector around the z
	* axis by exactly 90 degrees. */
	public Vect rotated90_2D(boolean counterClockWise){
		return new Vect(this).rotate90_2D(counterClockWise);
	}

	/** 2D: Rotates the current vector around the z axis by a specified
	* angle, mutating it. */
	public Vect rotate2D(double rotation){
		// Goes through polar form, so the 2D length is kept up to rounding and a zero vector stays
		// zero.
		double angle2D = angle2D() + rotation;
		double length2D = length2D();
		x = length2D * Math.cos(angle2D);
		y = length2D * Math.sin(angle2D);
		return this;
	}

	/** 2D: Creates a Vect which is a rotation of the source vector around the z
	* axis by a specified angle. */
	public Vect rotated2D(double rotation){
		return new Vect(this).rotate2D(rotation);
	}

	/** 2D: Returns the shortest distance between this Vect object and the
	* specified coordinates. */
	public double distance2D(Vect vect){
		return Math.sqrt(
			(this.x - vect.x) * (this.x - vect.x) +
			(this.y - vect.y) * (this.y - vect.y)
		);
	}

	/** Returns the shortest distance between this Vect object and the specified
	* coordinates. */
	public double distance(Vect vect){
		return Math.sqrt(
			(this.x - vect.x) * (this.x - vect.x) +
			(this.y - vect.y) * (this.y - vect.y) +
			(this.z - vect.z) * (this.z - vect.z)
		);
	}

	/** 2D: Verify if two vectors overlap exactly in x, y. */
	public boolean equals2D(Vect vect){
		// Exact comparison, so values that differ only by rounding are not equal; thresholdEquals
		// covers those.
		if(this.x == vect.x && this.y == vect.y)
			return true;
		return false;
	}

	/** Verify if two vectors overlap in x, y, z. */
	@Override
	public boolean equals(Object obj){
		if((obj instanceof Vect) &&
			this.x == ((Vect)obj).x &&
			this.y == ((Vect)obj).y &&
			this.z == ((Vect)obj).z
		) return true;
		else
			return false;
	}

	/** Overriding hashcode. */
	@Override
	public int hashCode(){
		return (
			(int) (
				Double.doubleToLongBits(this.x) ^
				Double.doubleToLongBits(this.y) ^
				Double.doubleToLongBits(this.z)
			)
		);
	}

	/** Verify if two vectors overlap in x, y, z within threshold. */
	public boolean thresholdEquals(Vect vect, double threshold){
		if(this.distance(vect) <= threshold)
			return true;
		return false;
	}

	/** 2D: Returns the length of the x and y components. Also known
	* as the magnitude of the vector. */
	public double length2D(){
		return Math.sqrt (this.x * this.x + this.y * this.y);
	}

	/** Returns the length of the x, y and z components. Also known
	* as the magnitude of the vector. */
	public double length(){
		return Math.sqrt (
			this.x * this.x + this.y * this.y + this.z * this.z
		);
	}

	/** Sets the current vector to be unit-length. Same as operation called
	* "vector normalization". */
	public Vect normalize(){
		// A zero-length vector divides by zero and gets NaN components.
		double length = length();
		x /= length;
		y /= length;
		z /= length;
		return this;
	}

	/** Returns a normalized copy of the current vector. Same as operation called
	* "vector normalization". */
	public Vect normalized(){
		return new Vect(this).normalize();
	}

	/** Set the vector length to a specified length. */
	public Vect toLength(double toLength){
		// A negative length flips the direction, e.g. (3, 4, 0) with -10 gives (-6, -8, 0).
		this.normalize();
		this.mult(toLength);
		return this;
	}

	/** Returns a copy of the vector with a specified length. */
	public Vect toLengthCopy(double toLength){
		return new Vect(this).toLength(toLength);
	}

	/** Overriding the string of this class. */
	@Override
	public String toString(){
		return new StringBuilder()
			.append("( ")
			.append(x).append(", ")
			.append(y).append(", ")
			.append(z).append(" )")
			.toString();
	}

	/** Overriding the string of this class and subtracting a provided vect
	* first. */
	public String toStringRel(Vect origo){
		// The offset is applied only to the text; this vector is not changed.
		return new StringBuilder()
			.append("( ")
			.append(x - origo.x).append(", ")
			.append(y - origo.y).append(", ")
			.append(z - origo.z).append(" )")
			.toString();
	}
}
