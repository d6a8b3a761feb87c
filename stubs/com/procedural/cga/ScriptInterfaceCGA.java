/* Stand-in for the host's script interface com.procedural.cga.ScriptInterfaceCGA. */
package com.procedural.cga;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ScriptInterfaceCGA {
	private ScriptInterfaceCGA() {}

	/** The shapes a script hands over: one shape, or the elements of a collection or an array, in order. */
	public static Set<Object> expandToSet(Object objects) {
		if (objects instanceof Collection)
			return new LinkedHashSet<>((Collection<?>) objects);
		if (objects instanceof Object[])
			return new LinkedHashSet<>(Arrays.asList((Object[]) objects));
		Set<Object> one = new LinkedHashSet<>();
		if (objects != null)
			one.add(objects);
		return one;
	}
}
