package com.appyet.activity.forum;

import android.os.Bundle;

import com.full.excel.course.R;

import api.ForumHelper.ForumActionResult;

/** Signs in with a name and password; right ones are kept for the next loads. */
public class ForumSignInActivity extends ForumFormActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setForm(R.layout.forum_sign_in, R.id.sign_in, R.id.name, R.id.password);
	}

	@Override
	protected ForumActionResult submit(String... fields) throws Exception {
		return appContext.forumManager.login(moduleId, fields[0], fields[1]);
	}
}
