/* Stand-in for the host's org.corebounce.util.TextUtilities. */
package org.corebounce.util;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

public final class TextUtilities {
	private TextUtilities() {}

	/** The portable form of a path, with "/" separators. */
	public static String toString(IPath path) {
		return path.toPortableString();
	}

	/** The text after the last dot of the name, or "" when it has none. */
	public static String getFileExtensionWithoutDot(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1);
	}

	/** Whether the name ends in one of the extensions (given without dot), ignoring case. */
	public static boolean hasFileExtension(String name, String... extensions) {
		String extension = getFileExtensionWithoutDot(name);
		for (String e : extensions)
			if (e.equalsIgnoreCase(extension))
				return true;
		return false;
	}

	public static boolean hasFileExtension(IFile file, String... extensions) {
		return hasFileExtension(file.getName(), extensions);
	}
}
