/* Stand-in for the host's org.corebounce.adapters.ObjectAdapterFactory: resources named by fields. */
package org.corebounce.adapters;

import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.IAdaptableObject;
import org.corebounce.io.WorkspaceResources;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Path;

public final class ObjectAdapterFactory {
	private ObjectAdapterFactory() {}

	/**
	 * The workspace file whose path (e.g. "/demo/assets/a.png") is the String value of the field;
	 * the workspace root when the value is empty or the field unknown.
	 */
	public static IResource getResource(IAdaptableObject target, String path) {
		FieldInfo field = target.getFieldInfo(path);
		Object value = field == null ? null : field.get();
		String text = value == null ? "" : value.toString().trim();
		if (text.isEmpty())
			return WorkspaceResources.getWorkspaceRoot();
		return WorkspaceResources.getWorkspaceRoot().getFile(new Path(text));
	}
}
