/*
 * Stand-in for the host's renderer: org.corebounce.lib3d2.C3DScene, a scene with an overlay node
 * (painted over everything) and the views it is attached to.
 */
package org.corebounce.lib3d2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class C3DScene {
	private final C3DINode overlay = new C3DINode();
	private final Set<IC3DRenderHost> hosts = new LinkedHashSet<>();

	public C3DINode getOverlay() {
		return overlay;
	}

	/** Shows this scene in the view: redrawViews asks it to paint. */
	public void attach(IC3DRenderHost host) {
		hosts.add(host);
	}

	public void detach(IC3DRenderHost host) {
		hosts.remove(host);
	}

	public Set<IC3DRenderHost> getAttachedRenderHosts() {
		return Collections.unmodifiableSet(hosts);
	}

	public void redrawViews() {
		for (IC3DRenderHost host : hosts.toArray(new IC3DRenderHost[0]))
			host.redraw();
	}
}
