/*
 * Checks BackgroundTask's lifecycle under Robolectric. A task cancelled in onPreExecute finishes
 * at once without doing work. A normal task works off the main thread and then posts its result on
 * the main thread while still RUNNING. Each callback appends a line to a thread-safe list, so the
 * order and threads of the callbacks can be asserted.
 */
package app.forum;

import static common.BackgroundTask.TaskStatus.FINISHED;
import static common.BackgroundTask.TaskStatus.RUNNING;
import static org.junit.Assert.assertEquals;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import common.BackgroundTask;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {
	List<String> calls = new CopyOnWriteArrayList<String>();

	class Task extends BackgroundTask<Void, Void, String> {
		boolean cancelFirst;

		public void onPreExecute() {
			if (cancelFirst) cancel(true);
		}

		public String doInBackground(Void... params) {
			calls.add("work on main " + Looper.getMainLooper().isCurrentThread());
			return "post";
		}

		public void onPostExecute(String result) {
			calls.add(result + " on main " + Looper.getMainLooper().isCurrentThread() + " " + getStatus());
		}
	}

	/** Cancelled in onPreExecute, nothing more runs; else work off the main thread, then post on it. */
	@Test
	public void cancelledTaskRunsNothingAndOthersPostOnTheMainThread() throws Exception {
		Task cancelled = new Task();
		cancelled.cancelFirst = true;
		cancelled.execute();
		// Cancelling inside onPreExecute leaves the task FINISHED before execute returns.
		assertEquals(FINISHED, cancelled.getStatus());
		Task task = new Task();
		task.execute();
		assertEquals(RUNNING, task.getStatus());
		ForumTestBase.waitFor(() -> task.getStatus() == FINISHED);
		// The cancelled task added nothing. onPostExecute still sees RUNNING, so the status
		// becomes FINISHED only after it returns.
		assertEquals(List.of("work on main false", "post on main true RUNNING"), calls);
	}
}
