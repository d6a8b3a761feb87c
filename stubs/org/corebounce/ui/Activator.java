/* Stand-in for the host's UI plug-in org.corebounce.ui.Activator: its dialog settings, kept in memory. */
package org.corebounce.ui;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;

public final class Activator {
	private static final Activator plugin = new Activator();
	private final IDialogSettings settings = new DialogSettings("Workbench");

	private Activator() {}

	public static Activator getDefault() {
		return plugin;
	}

	public IDialogSettings getDialogSettings() {
		return settings;
	}
}
