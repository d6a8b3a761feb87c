/*
 * Stand-in for the host's org.corebounce.ui.SWTAsyncExecution: work done away from the UI thread
 * whose result is then handed to the UI thread.
 */
package org.corebounce.ui;

import org.eclipse.swt.widgets.Display;

public abstract class SWTAsyncExecution<T> {
	/** The work; runs on a worker thread. */
	public abstract T asyncExecution();

	/** Takes the result on the UI thread. */
	public abstract void swtCompletion(T result);

	/**
	 * Runs the job's work on a worker thread when async is set, else on the caller's thread, and
	 * then its completion on the UI thread.
	 */
	public static <T> void execute(SWTAsyncExecution<T> job, boolean async) {
		Display display = Display.getDefault();
		Runnable work = () -> {
			T result = job.asyncExecution();
			if (!display.isDisposed())
				display.asyncExec(() -> job.swtCompletion(result));
		};
		if (async) {
			Thread worker = new Thread(work, job.getClass().getSimpleName());
			worker.setDaemon(true);
			worker.start();
		} else
			work.run();
	}
}
