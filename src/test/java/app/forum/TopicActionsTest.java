/*
 * Drives the forum module's screens under Robolectric against the local forum server: sign-in,
 * kept credentials, the Subscribed list, openForum, a topic's long-press menu, opening a topic and
 * Back. Tests start the app through the shared base, often after keepLogin, and open a row of the
 * module's home list to get a ForumTopicFragment. They then click views and check titles, the
 * fragment in a root frame, started intents and toasts. Server answers arrive asynchronously, so
 * steps that depend on them poll with waitFor first, and one test restarts the server on the same
 * port with changed data.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.full.excel.course.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import forumserver.ForumServer;
import manager.ForumManager;

public class TopicActionsTest extends ForumTestBase {
	/**
	 * Title of the only topic that forum 4 lists; it is also the topic in the Subscribed list.
	 */
	private static final String Q40 = "A question about formulas that is long";

	@Test
	public void signInShowsTheForumsRefusalAndKeepsRightCredentials() throws Exception {
		// Module id 1 is the id the test later re-reads the module by.
		Intent intent = new Intent(app, ForumSignInActivity.class).putExtra("ARG_MODULE_ID", 1L);
		ForumSignInActivity form = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
		submit(form, "alice", "wrong");
		// The refusal comes back from the server asynchronously, so the test polls until a toast
		// exists before reading it.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
		// After a refusal the form must stay open and the module signed out; either one being true
		// fails.
		assertFalse(form.isFinishing() || module.isLoggedIn());
		submit(form, "alice", "secret");
		// The form finishes only on an accepted sign-in, so its closing marks success.
		waitFor(form::isFinishing);
		assertTrue(module.isLoggedIn());
		assertEquals("alice", app.forumHelper.getLoginName(module));
		// a fresh start of the app signs in with the kept credentials
		app.forumManager = new ForumManager(app);
		// A new manager, and a module re-read from it, hold no session from the sign-in above, so
		// the user name checked below must come from the kept credentials.
		module = app.forumManager.getForumModule(1);
		// The re-read module is pointed at this test server's port again; otherwise the fresh
		// start would not reach it.
		module.url = "http://127.0.0.1:" + server.getPort() + "/";
		startApp();
		assertEquals("alice", module.session.userName);
	}

	/** Kept credentials that the forum refuses leave a guest session whose calls go out signed out. */
	@Test
	public void refusedKeptCredentialsLoadAsGuest() throws Exception {
		// The password is kept but the forum refuses it.
		keepLogin("alice", "wrong");
		startApp();
		// Both the module and the manager must report a guest.
		assertFalse(module.isLoggedIn());
		assertFalse(app.forumManager.isAuthenticated());
	}

	@Test
	public void subscribedListsForumsThenTopicsAndOpensAForum() throws Exception {
		keepLogin("alice", "secret");
		MainActivity activity = startApp();
		ForumTopicFragment list = open(activity, "Subscribed");
		// Subscribed forums come first, then subscribed topics.
		assertEquals(List.of("Community", "General", Q40), titles(list));
		// List positions run one ahead of title indexes here, so position 2 opens General.
		tap(list, 2);
		FragmentManager manager = root(activity).getChildFragmentManager();
		ForumTopicFragment general = loaded(manager);
		// General's topic list replaces the Subscribed list in the root frame, with the rules
		// topic at its head.
		assertSame(general, manager.findFragmentById(R.id.forum_topic_root_frame));
		assertEquals("Read the rules first", titles(general).get(0));
	}

	/** openForum: unknown id does nothing; a group opens a browse screen, another forum its topic list. */
	@Test
	public void openForumBranches() throws Exception {
		ForumTopicFragment list = open(startApp(), "General");
		FragmentManager manager = list.getParentFragmentManager();
		list.openForum(1L, "99", "-1");
		// Fragment transactions commit later, so they are run before the back stack is counted.
		manager.executePendingTransactions();
		// The unknown id 99 pushed nothing: the single entry is still the one from opening
		// General.
		assertEquals(1, manager.getBackStackEntryCount());
		list.openForum(1L, "4", "-1");
		ForumTopicFragment formulas = loaded(manager);
		assertSame(formulas, manager.findFragmentById(R.id.forum_topic_root_frame));
		// Forum 4 is a plain forum, so its topic list opens, holding only the question.
		assertEquals(List.of(Q40), titles(formulas));
		list.openForum(1L, "1", "-1");
		manager.executePendingTransactions();
		// Group 1 opens in the browse frame rather than the topic frame, with its id as the
		// ForumId argument.
		Fragment browse = manager.findFragmentById(R.id.forum_browse_root_frame);
		assertEquals(ForumBrowseFragment.class, browse.getClass());
		assertEquals("1", browse.getArguments().getString("ForumId"));
	}

	@Test
	public void contextMenuActsOnThePressedTopic() throws Exception {
		keepLogin("alice", "secret");
		MainActivity activity = startApp();
		ForumTopicFragment list = open(activity, "General");
		// The third visible row is the topic Pinned A, id 2 in forum 2, as the share link below
		// shows.
		View row = list.listView.getChildAt(2);
		AlertDialog menu = contextMenu(row);
		assertEquals("Pinned A", shadowOf(menu).getTitle());
		// Item 0 subscribes to the pressed topic.
		menu.getListView().performItemClick(null, 0, 0);
		// Checked with no wait, so the subscribe icon must show as the item is clicked; the
		// server's record of the subscription is polled for next.
		assertEquals(View.VISIBLE, row.findViewById(R.id.subscribe_icon).getVisibility());
		waitFor(() -> subscribedTopics().contains("2"));
		// Item 1 shares: a chooser wraps a text intent of the title, a blank line and the topic's
		// viewtopic link.
		contextMenu(row).getListView().performItemClick(null, 1, 1);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Pinned A\n\n" + module.url + "viewtopic.php?f=2&t=2",
				chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
		// alice's password changes on the forum: the kept credentials are refused
		int port = server.getPort();
		Path file = Files.createTempFile("forum", ".txt");
		// In ForumServer's line format: account id 1 with the new password "changed", forum 2
		// General (not a group), and topic 2 Pinned A by that account, flagged TOP, 9 views, 0
		// likes, posted 800 minutes ago.
		Files.writeString(file, "user|1|alice|changed\nforum|2|-1|General||\ntopic|2|2|alice|TOP|9|0|800|Pinned A|\n");
		server.stop();
		new Socket("127.0.0.1", port).close(); // its accept returns, so it frees the port
		// The server is started again on the same port, retried until the port is free, because
		// the module's URL carries that port.
		waitFor(() -> {
			try {
				server = ForumServer.start(port, file);
				return true;
			} catch (Exception ex) {
				return false;
			}
		});
		// Whichever of subscribe or unsubscribe item 0 now sends, the server checks the HTTP basic
		// credentials on each call, finds the kept password wrong, treats the call as a guest's
		// and refuses it.
		contextMenu(row).getListView().performItemClick(null, 0, 0);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("You are not signed in", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void selectingATopicOpensItsPage() throws Exception {
		MainActivity activity = startApp();
		ForumTopicFragment list = open(activity, "General");
		list.listView.performItemClick(null, list.listView.getCount() - 1, 0); // the footer selects nothing
		// Position 2 is adapter item 1, the same topic as in the long-press test.
		tap(list, 2);
		assertSame(list.adapter.getItem(1), app.forumState.selectedItem);
		// Tapping records the topic as the selected item and opens its viewtopic link in a view
		// intent.
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(module.url + "viewtopic.php?f=2&t=2", page.getDataString());
	}

	@Test
	public void backWalksBackThroughTheModuleBeforeLeavingIt() throws Exception {
		keepLogin("alice", "secret");
		MainActivity activity = startApp();
		// The module's root fragment's child manager holds the fragments of both frames.
		FragmentManager manager = root(activity).getChildFragmentManager();
		open(activity, "General");
		back(activity);
		assertSame(home(activity), manager.findFragmentById(R.id.forum_browse_root_frame));
		ForumTopicFragment subscribed = open(activity, "Subscribed");
		// Position 1 is Community, a group, so a browse fragment replaces the Subscribed list.
		tap(subscribed, 1);
		manager.executePendingTransactions();
		ForumBrowseFragment community = (ForumBrowseFragment) manager.findFragmentById(R.id.forum_browse_root_frame);
		// The browse fragment adds one content fragment, which then loads the group's 10 rows.
		waitFor(() -> community.getChildFragmentManager().getFragments().size() == 1);
		ForumBrowseContentFragment content = (ForumBrowseContentFragment) community.getChildFragmentManager().getFragments().get(0);
		waitFor(() -> content.adapter.getCount() == 10);
		assertEquals("Formulas", content.adapter.getItem(9).title);
		back(activity);
		// Back restores the same Subscribed fragment instance, not a rebuilt one.
		assertSame(subscribed, manager.findFragmentById(R.id.forum_browse_root_frame));
		back(activity);
		assertSame(home(activity), manager.findFragmentById(R.id.forum_browse_root_frame));
		// Back from the home list is the first to leave the activity.
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
	}

	private static void submit(ForumSignInActivity form, String name, String password) {
		((EditText) form.findViewById(R.id.name)).setText(name);
		((EditText) form.findViewById(R.id.password)).setText(password);
		form.findViewById(R.id.sign_in).performClick();
	}

	/**
	 * Passes the child at the same index as the position; getChildAt counts from the first visible
	 * row, so this holds only while the list is at its top.
	 */
	private static void tap(ForumTopicFragment list, int position) {
		ListView view = list.listView;
		view.performItemClick(view.getChildAt(position), position, position);
	}

	/** Long-presses the row as a user does; the context menu shows as a dialog. */
	private static AlertDialog contextMenu(View row) {
		row.performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void back(MainActivity activity) {
		activity.onBackPressed();
		// Pending transactions are run so the frame shows the popped state when the caller reads
		// it.
		root(activity).getChildFragmentManager().executePendingTransactions();
	}

	private List<String> subscribedTopics() {
		try {
			// Module 1's subscribed topics in the range 0 to 20, reduced to their ids.
			return app.forumManager.getSubscribedTopics(1, 0, 20).stream().map(t -> t.topicId).toList();
		} catch (Exception ex) {
			// Checked exceptions become an AssertionError so the method fits a waitFor lambda and
			// still fails the test.
			throw new AssertionError(ex);
		}
	}
}
