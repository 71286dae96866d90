/*
 * execute calls onPreExecute on the thread that calls it, so it should be called from the main
 * thread. All tasks share one cached thread pool and run in parallel, in no fixed order. The
 * status moves from PENDING to RUNNING to FINISHED, and FINISHED is set on the main thread after
 * onPostExecute, even if it throws.
 */
package common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and onPreExecute and onPostExecute on the main thread.
 * A task cancelled in onPreExecute runs nothing more.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	public enum TaskStatus { PENDING, RUNNING, FINISHED }

	private static final ExecutorService WORKERS = Executors.newCachedThreadPool();

	private volatile TaskStatus status = TaskStatus.PENDING;
	private volatile boolean cancelled;

	public void onPreExecute() {
	}

	public abstract Result doInBackground(Params... params);

	public void onProgressUpdate(Progress... values) {
	}

	public void onPostExecute(Result result) {
	}

	public final TaskStatus getStatus() {
		return status;
	}

	/**
	 * Only sets the flag: a running doInBackground is not interrupted, but onPostExecute is
	 * skipped. Returns false once the task has finished.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return status != TaskStatus.FINISHED;
	}

	@SafeVarargs
	public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
		status = TaskStatus.RUNNING;
		onPreExecute();
		if (cancelled) {
			status = TaskStatus.FINISHED;
			return this;
		}
		final Handler main = new Handler(Looper.getMainLooper());
		WORKERS.execute(() -> {
			final Result result = cancelled ? null : doInBackground(params);
			main.post(() -> {
				try {
					if (!cancelled) onPostExecute(result);
				} finally {
					status = TaskStatus.FINISHED;
				}
			});
		});
		return this;
	}
}
