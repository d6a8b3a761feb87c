/* Stand-in for the host's org.corebounce.ui.hid.UIVector: a position on the screen, in SWT pixels. */
package org.corebounce.ui.hid;

import org.eclipse.swt.graphics.Point;

public final class UIVector {
	private final int x, y;

	private UIVector(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public static UIVector fromSWT(int x, int y) {
		return new UIVector(x, y);
	}

	public Point getSWT() {
		return new Point(x, y);
	}

	public float distanceSWT(UIVector v) {
		return (float) Math.hypot(x - v.x, y - v.y);
	}
}
