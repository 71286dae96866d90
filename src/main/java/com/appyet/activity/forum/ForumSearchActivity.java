/*
 * Hosts one ForumTopicFragment in Search mode inside a frame built in code, and opens a chosen
 * topic in the browser the same way MainActivity does. The query is both the window title and the
 * fragment's search argument.
 */
package com.appyet.activity.forum;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.DisplayMode;
import com.full.excel.course.R;

import api.ForumHelper;
import app.forum.ForumTopicFragment;
import model.ForumListItem;

/** Lists the topics that match ARG_SEARCH_QUERY. */
public class ForumSearchActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		// The frame takes the content_frame id so the transaction below has a container to add the
		// fragment to.
		frame.setId(R.id.content_frame);
		setContentView(frame);
		String query = getIntent().getStringExtra("ARG_SEARCH_QUERY");
		setTitle(query);
		// Skipped on recreation, when the fragment manager restores the existing list itself.
		if (savedInstanceState == null) {
			ForumTopicFragment fragment = new ForumTopicFragment();
			Bundle args = new Bundle();
			// The module id is passed on unchanged, or 0 when the intent has none.
			args.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
			args.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Search);
			args.putString("ARG_SEARCH_QUERY", query);
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
		}
	}

	/** Opens the selected topic's page on the forum's web site. */
	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		ApplicationContext appContext = (ApplicationContext) getApplicationContext();
		// The list must have stored the tapped item before calling back; only its title and
		// announcement flag are read.
		ForumListItem item = appContext.forumState.selectedItem;
		String url = ForumHelper.buildShareText(appContext.forumManager.getForumModule(moduleId), topicId, item.title,
				forumId, item.isAnnouncement);
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
