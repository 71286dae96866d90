package com.appyet.activity.forum;

import android.os.Bundle;

import com.full.excel.course.R;

import api.ForumHelper.ForumActionResult;

/** Posts a new topic with a subject and text into the forum given as ARG_FORUM_ID. */
public class ForumNewTopicActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm(R.layout.forum_new_topic, R.id.post, R.id.subject, R.id.text);
	}

	@Override
	protected ForumActionResult submit(String... fields) throws Exception {
		String forumId = getIntent().getStringExtra("ARG_FORUM_ID");
		return appContext.forumManager.newTopic(moduleId, forumId, fields[0], fields[1]);
	}
}
