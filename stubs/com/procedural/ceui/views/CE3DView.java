/*
 * Stand-in for the host's 3D view com.procedural.ceui.views.CE3DView: not rebuilt. It shows the
 * model's scene on no screen, and its render host records what it is told to highlight.
 */
package com.procedural.ceui.views;

import org.corebounce.lib3d2.C3DContext;
import org.corebounce.lib3d2.IC3DRenderHost;

import com.procedural.cemodel.CEModel;

public class CE3DView {
	private final IC3DRenderHost onscreen;

	/** A view of the model's scene, attached to it as a render host. */
	public CE3DView(CEModel model) {
		C3DContext context = new C3DContext(model.getUI().getScene());
		onscreen = new IC3DRenderHost() {
			@Override
			public C3DContext getC3DContext() {
				return context;
			}

			@Override
			public void redraw() {
			}
		};
		model.getUI().getScene().attach(onscreen);
	}

	/** The render host that draws the view on the screen. */
	public IC3DRenderHost getOnscreen() {
		return onscreen;
	}
}
