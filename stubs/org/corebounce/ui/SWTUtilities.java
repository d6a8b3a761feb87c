/* Stand-in for the host's org.corebounce.ui.SWTUtilities: shared colours and cursors. */
package org.corebounce.ui;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public final class SWTUtilities {
	public static final Color BLACK = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
	public static final Color GRAY = Display.getDefault().getSystemColor(SWT.COLOR_GRAY);
	public static final Color WHITE = Display.getDefault().getSystemColor(SWT.COLOR_WHITE);

	private SWTUtilities() {}

	/** One of the system cursors, SWT.CURSOR_*. */
	public static Cursor getCursor(int swtCursor) {
		return Display.getDefault().getSystemCursor(swtCursor);
	}

	/** A cursor from an image among the plug-in's resources, with its hot spot. */
	public static Cursor getCursor(String pluginId, String path, int hotX, int hotY) {
		try (InputStream in = SWTUtilities.class.getResourceAsStream("/" + path)) {
			if (in == null)
				throw new IllegalArgumentException(path + " is not among the resources of " + pluginId);
			return new Cursor(Display.getDefault(), new ImageData(in), hotX, hotY);
		} catch (IOException e) {
			throw new IllegalArgumentException(path, e);
		}
	}
}
