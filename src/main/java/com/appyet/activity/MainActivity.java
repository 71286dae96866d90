/*
 * Hosts one module screen at a time in content_frame, switched by three options-menu entries, and
 * sends topic and conversation selections from those screens to the browser. Every switch clears
 * the back-press callback, so a screen that wants Back to unwind its nested fragments must
 * register a ForumFragmentCallback again through setFragmentCallback. The app bar's shown state is
 * tracked here, and the bar is moved by an animated vertical translation when fragments hide or
 * show it.
 */
package com.appyet.activity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.full.excel.course.R;

import api.ForumHelper;
import app.forum.ForumBrowseFragment;
import app.forum.ForumConversationBoxFragment;
import app.forum.ForumStatisticsFragment;
import app.forum.ForumTopicFragment;
import callback.ForumFragmentCallback;
import model.ForumListItem;
import model.ForumModule;

/** The launcher: an app bar over a content frame that shows the forum module, its inbox or its statistics. */
public class MainActivity extends AppCompatActivity implements ForumTopicFragment.OnTopicSelectedListener,
		ForumConversationBoxFragment.OnConversationSelectedListener {
	/**
	 * Item ids given to menu.add and matched in onOptionsItemSelected.
	 */
	private static final int MENU_FORUM = 1;
	private static final int MENU_INBOX = 2;
	private static final int MENU_STATISTICS = 3;

	public ApplicationContext appContext;
	private View appBar;
	private boolean appBarShown = true;
	private ForumFragmentCallback fragmentCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, which is where restored fragments are recreated.
		appContext = (ApplicationContext) getApplicationContext();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		appBar = findViewById(R.id.app_bar);
		appBar.setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
		// Only on a fresh start: after recreation the fragment manager restores the previous
		// screen, and a replace here would discard it.
		if (savedInstanceState == null) {
			// ForumBrowseFragment reads the module id under ModuleId; the inbox and statistics
			// screens read it under ARG_MODULE_ID.
			showScreen(new ForumBrowseFragment(), "ModuleId");
		}
	}

	private long getModuleId() {
		// The same resource integer that ApplicationContext gives its forum Module, so every
		// screen works on that one module.
		return getResources().getInteger(R.integer.forum_module_id);
	}

	/** Shows a module screen in the content frame, handing it the forum module's id under argKey. */
	private void showScreen(Fragment fragment, String argKey) {
		Bundle args = new Bundle();
		args.putLong(argKey, getModuleId());
		fragment.setArguments(args);
		// The old screen's callback would pop fragments that are being removed, so it is dropped.
		// The up arrow is hidden and the app bar brought back in case the old screen had hidden
		// it.
		fragmentCallback = null;
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		showAppBar(null);
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
	}

	public void setFragmentCallback(ForumFragmentCallback fragmentCallback) {
		this.fragmentCallback = fragmentCallback;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_FORUM, 100, R.string.forum);
		menu.add(Menu.NONE, MENU_INBOX, 101, R.string.inbox);
		menu.add(Menu.NONE, MENU_STATISTICS, 102, R.string.statistics);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves like Back, so it also unwinds nested screens through the callback
				// first.
				onBackPressed();
				return true;
			case MENU_FORUM:
				showScreen(new ForumBrowseFragment(), "ModuleId");
				return true;
			case MENU_INBOX:
				showScreen(new ForumConversationBoxFragment(), "ARG_MODULE_ID");
				return true;
			case MENU_STATISTICS:
				showScreen(new ForumStatisticsFragment(), "ARG_MODULE_ID");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Falls through to the default behaviour, which can finish the activity, only when no
		// callback is set or it has nothing left to pop.
		if (fragmentCallback != null && fragmentCallback.onBackPressed()) return;
		super.onBackPressed();
	}

	public boolean isAppBarShown() {
		return appBarShown;
	}

	public void hideAppBar(Animator.AnimatorListener listener) {
		appBarShown = false;
		// Moves the bar up by its own height, fully off the top. The listener is set on each
		// animation, so passing null clears an earlier one.
		appBar.animate().translationY(-appBar.getHeight()).setListener(listener);
	}

	public void showAppBar(Animator.AnimatorListener listener) {
		appBarShown = true;
		appBar.animate().translationY(0).setListener(listener);
	}

	/** Opens the selected topic's page on the forum's web site. */
	@Override
	public void onTopicSelected(Long moduleId, String forumId, String topicId) {
		// The topic list must have stored the tapped item in forumState before this call.
		// buildShareText builds the link from the module url, forum id and topic id alone.
		ForumListItem item = appContext.forumState.selectedItem;
		ForumModule module = appContext.forumManager.getForumModule(moduleId);
		openPage(ForumHelper.buildShareText(module, topicId, item.title, forumId, item.isAnnouncement));
	}

	/** Opens the selected conversation's page on the forum's web site. */
	@Override
	public void onConversationSelected(Long moduleId, String conversationId) {
		openPage(appContext.forumManager.getForumModule(moduleId).url + "conversation.php?id=" + conversationId);
	}

	private void openPage(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
