/* Stand-in for the host's org.corebounce.ui.SelectionUtilities: reads JFace selections. */
package org.corebounce.ui;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class SelectionUtilities {
	private SelectionUtilities() {}

	/** The first element of a structured selection when it is of the type, else null. */
	public static Object firstElement(ISelection selection, Class<?> type) {
		if (!(selection instanceof IStructuredSelection))
			return null;
		Object first = ((IStructuredSelection) selection).getFirstElement();
		return type.isInstance(first) ? first : null;
	}

	/**
	 * The elements of a structured selection, in order; with flatten, elements that are
	 * collections or arrays give their members instead.
	 */
	public static Set<Object> elements(ISelection selection, boolean flatten) {
		Set<Object> result = new LinkedHashSet<>();
		if (selection instanceof IStructuredSelection)
			for (Object element : ((IStructuredSelection) selection).toList())
				add(result, element, flatten);
		return result;
	}

	private static void add(Set<Object> result, Object element, boolean flatten) {
		if (flatten && element instanceof Collection)
			for (Object member : (Collection<?>) element)
				add(result, member, true);
		else if (flatten && element instanceof Object[])
			for (Object member : (Object[]) element)
				add(result, member, true);
		else
			result.add(element);
	}
}
