/* Stand-in for the host's renderer: org.corebounce.lib3d2.preferences.IC3DPreferencesCallback, where a view finds its preferences. */
package org.corebounce.lib3d2.preferences;

public interface IC3DPreferencesCallback {
}
