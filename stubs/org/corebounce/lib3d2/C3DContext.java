/*
 * Stand-in for the host's renderer: org.corebounce.lib3d2.C3DContext, a view's state: its scene,
 * the mapping between world and screen that the view hands it, and the hover objects it is told
 * (recorded, not shown).
 */
package org.corebounce.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.corebounce.math.Vector3Df;
import org.corebounce.ui.hid.UIVector;

public class C3DContext {
	/** How the view maps world x and y to screen pixels; world z is not shown. */
	public interface Mapping {
		/** The pixel where the world point (x, y) is painted. */
		UIVector toScreen(float x, float y);

		/** The world x and y painted at the pixel, or null when nothing is shown. */
		float[] toWorld(UIVector v);
	}

	/** A point of the viewport. */
	public static final class ViewportPoint {
		private final UIVector screenPos;

		ViewportPoint(UIVector screenPos) {
			this.screenPos = screenPos;
		}

		public UIVector getScreenPos() {
			return screenPos;
		}
	}

	private final C3DScene scene;
	private Mapping mapping;
	private final List<Object> hoverObjects = new ArrayList<>();

	public C3DContext(C3DScene scene) {
		this.scene = scene;
	}

	/** The scene; callers cast it to C3DScene. */
	public Object getRenderCore() {
		return scene;
	}

	public void setMapping(Mapping mapping) {
		this.mapping = mapping;
	}

	/** Where the world point is painted (z ignored), or null without a mapping. */
	public ViewportPoint mapToViewport(Vector3Df world) {
		return mapping == null ? null : new ViewportPoint(mapping.toScreen(world.c[0], world.c[1]));
	}

	/**
	 * The world point under the pixel on the plane planeNormal . p + d = 0, the view looking along
	 * z; null without a mapping, when nothing is shown, or when the plane contains the view
	 * direction.
	 */
	public Vector3Df mapToRenderCoordinatesPlanar(UIVector v, Vector3Df planeNormal, float d) {
		float[] xy = mapping == null ? null : mapping.toWorld(v);
		float[] n = planeNormal.c;
		if (xy == null || n[2] == 0)
			return null;
		return new Vector3Df(xy[0], xy[1], -(d + n[0] * xy[0] + n[1] * xy[1]) / n[2]);
	}

	/** Hovers over the object alone; null clears the hover. */
	public void setHoverObject(Object object) {
		hoverObjects.clear();
		if (object != null)
			hoverObjects.add(object);
	}

	public void setHoverObjects(Collection<?> objects) {
		hoverObjects.clear();
		if (objects != null)
			hoverObjects.addAll(objects);
	}

	public List<Object> getHoverObjects() {
		return Collections.unmodifiableList(hoverObjects);
	}
}
