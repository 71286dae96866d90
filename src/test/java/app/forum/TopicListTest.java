/*
 * Checks how a ForumTopicFragment loads, pages and reloads topics for the module's lists (a forum,
 * Participated, Unread, Timeline, the user's own topics and replies, search results), and how its
 * floating button, search box, scroll callbacks and a failed page behave. Expected titles come
 * from ALL, the 26 titles newest first, and ALICE, the 14 the signed-in account took part in.
 * Loads run as background tasks, so assertions wait with done, and scrollEnd moves to the footer
 * row to start and await the next page.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.full.excel.course.R;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import common.BackgroundTask.TaskStatus;

public class TopicListTest extends ForumTestBase {
	/** All topics, newest first; of these alice took part in the even ones, the question (a reply), A and the rules. */
	private static final List<String> ALL = new ArrayList<String>(List.of("A question about formulas that is long"));
	private static final List<String> ALICE;
	static {
		// Counts down from 31 to 10, so the 22 numbered titles follow the question newest first.
		for (int i = 31; i > 9; i--) ALL.add("Topic number " + i);
		ALL.addAll(List.of("Pinned B", "Pinned A", "Read the rules first"));
		// Drops Pinned B and every title ending in an odd digit: 11 even numbers, the question,
		// Pinned A and the rules topic leave 14.
		ALICE = ALL.stream().filter(s -> !s.matches(".*[13579]|Pinned B")).toList();
	}

	private static void done(ForumTopicFragment l) throws InterruptedException {
		// The task must exist and have finished; a null task means no load has begun.
		waitFor(() -> l.loadTask != null && l.loadTask.getStatus() == TaskStatus.FINISHED);
	}

	/** Scrolls the list to its end and waits for the page load that starts. */
	private static void scrollEnd(ForumTopicFragment l) throws InterruptedException {
		// The current task is kept so the wait is for a new one; done alone would pass at once on
		// the last finished load.
		Object before = l.loadTask;
		// Selecting the last position, the footer, starts the next page.
		l.listView.setSelection(l.listView.getCount() - 1);
		waitFor(() -> l.loadTask != before);
		done(l);
	}

	private ForumTopicFragment back(MainActivity a, String row) throws InterruptedException {
		// The pop is applied before the next row of the home list is opened.
		a.onBackPressed();
		root(a).getChildFragmentManager().executePendingTransactions();
		return open(a, row);
	}

	private static String started(Intent i) {
		// Only for explicit intents; an implicit one has no component and this throws.
		return i.getComponent().getClassName();
	}

	@Test
	public void refreshItemAndPullReloadFromTheFirstPage() throws Exception {
		keepLogin("alice", "secret");
		MainActivity a = startApp();
		ForumTopicFragment l = open(a, "General");
		// The footer row is shown while more pages are expected.
		assertEquals(1, l.listView.getFooterViewsCount());
		scrollEnd(l);
		assertEquals(1, l.page);
		// The first page holds 23 rows; the second adds the forum's last two numbered topics, 25
		// in all.
		assertEquals(List.of("Topic number 11", "Topic number 10"), titles(l).subList(23, 25));
		// Nothing is left, so the footer is removed.
		assertFalse(l.hasMore);
		assertEquals(0, l.listView.getFooterViewsCount());

		// The refresh menu item reloads from page 0: 23 rows and the footer again.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.menu_refresh));
		done(l);
		assertEquals(0, l.page);
		assertEquals(23, titles(l).size());
		assertEquals(1, l.listView.getFooterViewsCount());
		scrollEnd(l);
		assertEquals(25, titles(l).size());

		// Fresh is posted straight to forum 2, then the swipe listener is read by reflection and
		// called in place of a pull gesture.
		app.forumManager.newTopic(module.id, "2", "Fresh", "New");
		((OnRefreshListener) ReflectionHelpers.getField(l.swipeRefresh, "mListener")).onRefresh();
		done(l);
		// Fresh, posted now, is the newest numbered topic, so it follows the first three rows; the
		// first page still holds 23 and the second now adds 3, making 26.
		assertEquals(List.of("Pinned B", "Fresh", "Topic number 31"), titles(l).subList(2, 5));
		assertEquals(23, titles(l).size());
		scrollEnd(l);
		assertEquals(26, titles(l).size());
	}

	@Test
	public void floatingButtonSignsInThenPostsATopicAndReloads() throws Exception {
		MainActivity a = startApp();
		ForumTopicFragment l = open(a, "General");
		l.floatingButton.performClick();
		// The guest tap starts sign-in through the application, so it shows on the application's
		// shadow.
		assertEquals(ForumSignInActivity.class.getName(), started(shadowOf(app).getNextStartedActivity()));

		// Signs in through the manager, skipping the sign-in screen.
		app.forumManager.login(module.id, "alice", "secret");
		l.floatingButton.performClick();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ForumNewTopicActivity.class.getName(), started(i));
		ForumNewTopicActivity n = Robolectric.buildActivity(ForumNewTopicActivity.class, i).setup().get();
		((EditText) n.findViewById(R.id.subject)).setText("Fresh");
		((EditText) n.findViewById(R.id.text)).setText("New");
		n.findViewById(R.id.post).performClick();
		waitFor(n::isFinishing);
		// The new-topic screen reports result code 1; handing it back to the main activity makes
		// the list reload.
		assertEquals(1, shadowOf(n).getResultCode());
		shadowOf(a).receiveResult(i, 1, null);
		done(l);
		assertEquals("Fresh", titles(l).get(3));
	}

	@Test
	public void participatedUnreadAndTimelineListsPageByPage() throws Exception {
		keepLogin("alice", "secret");
		MainActivity a = startApp();
		ForumTopicFragment l = open(a, "Participated");
		// All 14 fit in one page, so no footer is shown.
		assertEquals(ALICE, titles(l));
		assertFalse(l.hasMore);
		assertEquals(0, l.listView.getFooterViewsCount());

		l = back(a, "Unread");
		// Unread pages by 20; after the second page the three oldest topics, which the account has
		// read, stay out.
		assertEquals(ALL.subList(0, 20), titles(l));
		scrollEnd(l);
		assertEquals(ALL.subList(0, 23), titles(l));

		l = back(a, "Timeline");
		assertEquals(ALL.subList(0, 20), titles(l));
		scrollEnd(l);
		// Timeline lists every topic over two pages: 20, then all 26.
		assertEquals(ALL, titles(l));
		assertFalse(l.hasMore);
	}

	@Test
	public void topicsStartedAndRepliedByTheUserInOneCallOrTheForumsMessage() throws Exception {
		MainActivity a = startApp();
		ForumTopicFragment l = open(a, "Topics I started");
		// As a guest the server finds no user, its message shows as a toast, and the empty view
		// replaces the list.
		assertEquals("User not found", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, l.emptyView.getVisibility());
		assertEquals(View.GONE, l.listView.getVisibility());

		app.forumManager.login(module.id, "alice", "secret");
		l = back(a, "Topics I started");
		// Started topics are ALICE without the question, which the account only replied to: 13;
		// replied-to topics are just the question.
		assertEquals(ALICE.subList(1, 14), titles(l));
		assertFalse(l.hasMore);
		assertEquals(0, l.listView.getFooterViewsCount());
		l = back(a, "Topics I replied to");
		assertEquals(ALL.subList(0, 1), titles(l));
		assertFalse(l.hasMore);
	}

	@Test
	public void searchSubmitOpensTheSearchScreenWithMatchingTopics() throws Exception {
		keepLogin("alice", "secret");
		ForumTopicFragment l = open(startApp(), "General");
		// Submitting the query starts the search screen from the application, with the query as an
		// extra.
		l.searchView.setQuery("number 1", true);
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSearchActivity.class.getName(), started(i));
		assertEquals("number 1", i.getStringExtra("ARG_SEARCH_QUERY"));
		ForumSearchActivity s = Robolectric.buildActivity(ForumSearchActivity.class, i).setup().get();
		ForumTopicFragment r = (ForumTopicFragment) s.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		done(r);
		// Search matches "number 1" in title or text regardless of case, giving Topic number 19
		// down to 10, indexes 13 to 22 of ALL.
		assertEquals(ALL.subList(13, 23), titles(r));
	}

	@Test
	public void scrollingUpHidesTheButtonAndAppBarAndDownShowsThem() throws Exception {
		MainActivity a = startApp();
		ForumTopicFragment l = open(a, "General");
		// The list's scroll callbacks are read by reflection so scroll states can be fed without a
		// gesture.
		ObservableScrollViewCallbacks c = ReflectionHelpers.getField(l.listView, "mCallbacks");
		assertFalse(l.floatingButton.isHidden());
		// Scrolling up hides the button and the app bar and clears the toolbar manager's flag;
		// down restores all three.
		c.onUpOrCancelMotionEvent(ScrollState.UP);
		assertTrue(l.floatingButton.isHidden());
		assertFalse(a.isAppBarShown());
		assertFalse(app.toolbarManager.shown);
		c.onUpOrCancelMotionEvent(ScrollState.DOWN);
		assertFalse(l.floatingButton.isHidden());
		assertTrue(a.isAppBarShown());
		assertTrue(app.toolbarManager.shown);
	}

	@Test
	public void aFailedPageKeepsThePageAndShowsTheError() throws Exception {
		ForumTopicFragment l = open(startApp(), "Timeline");
		// Stopping the server makes the next page load fail.
		server.stop();
		scrollEnd(l);
		// The page stays 0, the standard error message shows, and the list stays visible rather
		// than giving way to the empty view.
		assertEquals(0, l.page);
		assertEquals(app.getString(R.string.standard_error_message), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, l.listView.getVisibility());
	}
}
