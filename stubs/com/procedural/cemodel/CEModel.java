/*
 * Stand-in for the host's com.procedural.cemodel.CEModel: the model of the open scene, with its
 * shapes, its selection (shapes or faces of shapes), the 3D scene its views show, its origin and
 * its scene coordinate system.
 */
package com.procedural.cemodel;

import java.util.ArrayList;
import java.util.List;

import org.corebounce.lib3d2.C3DScene;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;

import com.procedural.coords.CoordSys;

public class CEModel {

	/** Thrown when the scene needs a coordinate system and the user declines to set one. */
	public static class UserDoesntWantACoordinateSystemException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/** The model's part of the user interface. */
	public static class UI {
		private final C3DScene scene = new C3DScene();

		/** The 3D scene that the model's views show. */
		public C3DScene getScene() {
			return scene;
		}
	}

	/** Where the scene's origin lies in world coordinates (east, up, north). */
	public static class Origin {
		private final Vector3D world;

		Origin(Vector3D world) {
			this.world = world;
		}

		/** World coordinates (east, up, north) to render coordinates (x east, y up, z south). */
		public Vector3Df wc2render(Vector3D wc) {
			return new Vector3Df(wc.c[0] - world.c[0], wc.c[1] - world.c[1], -(wc.c[2] - world.c[2]));
		}
	}

	private final List<CEGeometry> shapes = new ArrayList<>();
	private final UI ui = new UI();
	private final Origin origin;
	private final CoordSys sceneCS;
	private final ISelectionProvider selectionProvider = new ISelectionProvider() {
		private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<>();
		private ISelection selection = StructuredSelection.EMPTY;

		@Override
		public void setSelection(ISelection selection) {
			this.selection = selection;
			for (ISelectionChangedListener l : listeners)
				l.selectionChanged(new SelectionChangedEvent(this, selection));
		}

		@Override
		public ISelection getSelection() {
			return selection;
		}

		@Override
		public void addSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.add(listener);
		}

		@Override
		public void removeSelectionChangedListener(ISelectionChangedListener listener) {
			listeners.remove(listener);
		}
	};

	/** A scene in the coordinate system, whose origin lies at the world position. */
	public CEModel(CoordSys sceneCS, Vector3D origin) {
		this.sceneCS = sceneCS;
		this.origin = new Origin(origin);
	}

	public void addShape(CEGeometry shape) {
		shapes.add(shape);
	}

	public List<CEGeometry> getShapes() {
		return shapes;
	}

	public ISelectionProvider getSelectionProvider() {
		return selectionProvider;
	}

	public UI getUI() {
		return ui;
	}

	public Origin getOrigin() {
		return origin;
	}

	public boolean hasSceneCS() {
		return sceneCS != null;
	}

	/**
	 * The scene's coordinate system. A scene without one would ask the user to take the proposed
	 * one; this scene has none to offer and counts that as a refusal.
	 */
	public CoordSys getSceneCS(CoordSys proposed) {
		if (sceneCS == null)
			throw new UserDoesntWantACoordinateSystemException();
		return sceneCS;
	}
}
