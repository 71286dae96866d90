/*
 * Sends the form's three fields to newConversation after turning the recipients field into a list
 * of names.
 */
package com.appyet.activity.forum;

import android.os.Bundle;

import com.full.excel.course.R;

import java.util.ArrayList;
import java.util.List;

import api.ForumHelper.ForumActionResult;

/** Starts a conversation with comma-separated recipients, a subject and text. */
public class ForumNewConversationActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm(R.layout.forum_new_conversation, R.id.send, R.id.recipients, R.id.subject, R.id.text);
	}

	@Override
	protected ForumActionResult submit(String... fields) throws Exception {
		List<String> recipients = new ArrayList<String>();
		// Blank pieces are dropped and the rest trimmed: "a, ,b," gives the list a, b.
		for (String name : fields[0].split(",")) {
			if (name.trim().length() > 0) recipients.add(name.trim());
		}
		return appContext.forumManager.newConversation(moduleId, recipients, fields[1], fields[2]);
	}
}
