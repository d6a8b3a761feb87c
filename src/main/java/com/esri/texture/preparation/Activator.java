/*
 * Keeps one plugin instance for this bundle. The constructor records itself as that instance.
 * getDefault builds one on demand, after printing a warning, if it is called before the platform
 * has created it.
 */
package com.esri.texture.preparation;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

    public static final String ID = IDUtilities.id(Activator.class);

    private static Activator plugin;

    public Log log = Log.get(this);

    public Activator() {
        super();
        setPlugin(this);
    }

    private static void setPlugin(Activator newPlugin) {
        plugin = newPlugin;
    }

    public static Activator getDefault() {
        if (null == plugin) {
            System.err.println(Activator.class.getName() + ".getDefault called before plugin initialization.");
            setPlugin(new Activator());
        }
        return plugin;
    }
}
