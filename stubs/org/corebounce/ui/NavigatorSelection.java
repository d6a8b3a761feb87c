/*
 * Stand-in for the host's selection service: the selection of its navigator (a file selected there
 * is a JFace TreeSelection). Listeners are told of every change; parts are not told apart.
 */
package org.corebounce.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;

/**
 * Keeps one selection for all parts in this stub: part ids are ignored, listeners receive a null
 * part, and post-selection listeners are told at once, unlike Eclipse, which reports each part's
 * own selection and may delay post-selection events.
 */
public final class NavigatorSelection implements ISelectionService {
	private final List<ISelectionListener> listeners = new CopyOnWriteArrayList<>();
	private final List<ISelectionListener> postListeners = new CopyOnWriteArrayList<>();
	private ISelection selection = StructuredSelection.EMPTY;

	/** Selects in the navigator and tells the listeners. */
	public void setSelection(ISelection selection) {
		this.selection = selection;
		for (ISelectionListener l : listeners)
			l.selectionChanged(null, selection);
		for (ISelectionListener l : postListeners)
			l.selectionChanged(null, selection);
	}

	@Override
	public ISelection getSelection() {
		return selection;
	}

	@Override
	public ISelection getSelection(String partId) {
		return selection;
	}

	@Override
	public void addSelectionListener(ISelectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addSelectionListener(String partId, ISelectionListener listener) {
		listeners.add(listener);
	}

	@Override
	public void addPostSelectionListener(ISelectionListener listener) {
		postListeners.add(listener);
	}

	@Override
	public void addPostSelectionListener(String partId, ISelectionListener listener) {
		postListeners.add(listener);
	}

	@Override
	public void removeSelectionListener(ISelectionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void removeSelectionListener(String partId, ISelectionListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void removePostSelectionListener(ISelectionListener listener) {
		postListeners.remove(listener);
	}

	@Override
	public void removePostSelectionListener(String partId, ISelectionListener listener) {
		postListeners.remove(listener);
	}
}
