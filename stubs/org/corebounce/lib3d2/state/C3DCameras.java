/* Stand-in for the host's renderer: org.corebounce.lib3d2.state.C3DCameras, the cameras of a view (only the type Camera is named). */
package org.corebounce.lib3d2.state;

public final class C3DCameras {
	private C3DCameras() {}

	/** A camera of a view. */
	public static final class Camera {
		private Camera() {}
	}
}
