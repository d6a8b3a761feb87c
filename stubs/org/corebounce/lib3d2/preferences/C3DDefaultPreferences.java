/*
 * Stand-in for the host's renderer: org.corebounce.lib3d2.preferences.C3DDefaultPreferences, the
 * default view preferences of a component, by its id. The stand-in view has one fixed view, so
 * there is nothing to keep.
 */
package org.corebounce.lib3d2.preferences;

public class C3DDefaultPreferences implements IC3DPreferencesCallback {
	public C3DDefaultPreferences(String id) {
	}
}
