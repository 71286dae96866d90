/*
 * Base for single-button forms. A subclass calls setForm in onCreate with its layout, button and
 * input field ids, and implements submit. A click starts a SubmitTask that reads the trimmed field
 * texts on the main thread and hands them to submit on a worker thread. On success it finishes
 * with result code 1; otherwise it shows a toast.
 */
package com.appyet.activity.forum;

import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.full.excel.course.R;

import api.ForumHelper.ForumActionResult;
import common.BackgroundTask;
import util.Logger;

/**
 * A form that its button sends to the forum: success closes it with result 1, a failure shows the
 * forum's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
	public ApplicationContext appContext;
	public long moduleId;
	private int[] fieldIds;

	protected void setForm(int layoutRes, int buttonId, int... fieldIds) {
		setContentView(layoutRes);
		appContext = (ApplicationContext) getApplicationContext();
		moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
		this.fieldIds = fieldIds;
		findViewById(buttonId).setOnClickListener(view -> new SubmitTask().execute());
	}

	/** Runs on a worker thread with the fields' texts, in the order setForm named them. */
	protected abstract ForumActionResult submit(String... fields) throws Exception;

	public class SubmitTask extends BackgroundTask<Void, Void, ForumActionResult> {
		/**
		 * Sized from fieldIds when the task is built; the button only exists after setForm, so
		 * fieldIds is always set by then.
		 */
		private final String[] fields = new String[fieldIds.length];

		@Override
		public void onPreExecute() {
			for (int i = 0; i < fields.length; i++) {
				// Read here, on the main thread, because views must not be touched from the worker
				// thread that runs submit.
				fields[i] = ((EditText) findViewById(fieldIds[i])).getText().toString().trim();
			}
		}

		@Override
		public ForumActionResult doInBackground(Void... params) {
			try {
				return submit(fields);
			} catch (Exception ex) {
				Logger.logException(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumActionResult result) {
			if (result != null && result.success) {
				setResult(1);
				finish();
			} else {
				Toast.makeText(ForumFormActivity.this, result != null && result.message != null && result.message.length() > 0
						? result.message : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
			}
		}
	}
}
