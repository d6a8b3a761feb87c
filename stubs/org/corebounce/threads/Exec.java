/* Stand-in for the host's org.corebounce.threads.Exec: how a piece of work is run. */
package org.corebounce.threads;

public enum Exec {
	/** Later, without waiting for it. */
	ASYNC
}
