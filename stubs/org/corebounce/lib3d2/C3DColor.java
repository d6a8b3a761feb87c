/* Stand-in for the host's renderer: org.corebounce.lib3d2.C3DColor, a colour (red, green, blue and alpha in [0, 1]). */
package org.corebounce.lib3d2;

public final class C3DColor {
	public static final C3DColor RED = new C3DColor(1, 0, 0, 1);
	public static final C3DColor YELLOW = new C3DColor(1, 1, 0, 1);

	private final float r, g, b, a;

	private C3DColor(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}

	/** The colour of base with the given alpha. */
	public C3DColor(C3DColor base, float alpha) {
		this(base.r, base.g, base.b, alpha);
	}

	public float r() {
		return r;
	}

	public float g() {
		return g;
	}

	public float b() {
		return b;
	}

	public float a() {
		return a;
	}
}
