/* Stand-in for the host's org.corebounce.util.Version: the operating system it runs on. */
package org.corebounce.util;

public final class Version {
	private Version() {}

	public enum OS {
		WINDOWS, MACOSX, LINUX
	}

	public static OS getOS() {
		String name = System.getProperty("os.name").toLowerCase();
		return name.startsWith("windows") ? OS.WINDOWS : name.startsWith("mac") ? OS.MACOSX : OS.LINUX;
	}
}
