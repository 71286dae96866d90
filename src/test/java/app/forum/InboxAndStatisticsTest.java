/*
 * Drives MainActivity against the in-process forum server from ForumTestBase. It checks the
 * conversation inbox (load, open, compose, refresh, paging and a failed page), the statistics card
 * (grouped counts, a failed refresh, cut long values) and the theme-driven colours and menu-icon
 * tints. Screens are reached by clicking menu items 2 and 3 through screen. Each check waits until
 * the screen's background task is FINISHED before it reads adapters or views. Helpers read rows as
 * the adapters draw them, so assertions follow the visible text rather than model objects.
 */
package app.forum;

import static common.BackgroundTask.TaskStatus.FINISHED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.full.excel.course.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import data.StatRow;
import forumserver.ForumServer;
import it.gmariotti.cardslib.library.view.CardViewNative;

public class InboxAndStatisticsTest extends ForumTestBase {
	/** Inbox signed in: rows with the starter's name; a tap opens the page; sending and refresh reload. */
	@Test
	public void inboxListsOpensSendsAndReloads() throws Exception {
		// Saves alice's credentials before the app starts, so the inbox load is signed in.
		keepLogin("alice", "secret");
		MainActivity activity = startApp();
		ForumConversationBoxFragment box = screen(activity, 2);
		waitFor(() -> box.loadTask.getStatus() == FINISHED);
		// Each row is the title plus the starter's name; conversation 2, Homework, started by bob,
		// is listed first.
		assertEquals(List.of("Homework bob", "Lunch plans alice"), rows(box));
		// Only checks for a digit, so the assertion holds for any time or date format.
		assertTrue(text(box.adapter.getView(0, null, box.listView), R.id.conversationtime).matches(".*\\d.*"));

		// Position 1 selects the first adapter row, Homework, so one view sits ahead of the rows
		// in the list.
		box.listView.performItemClick(null, 1, 0);
		assertEquals("Homework", app.forumState.selectedConversation.title);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The page opens as a VIEW intent built from the module url, conversation.php and the
		// conversation id.
		assertEquals(module.url + "conversation.php?id=2", page.getDataString());

		// The compose form is started for a result, so the inbox can reload once it succeeds.
		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		Intent compose = shadowOf(activity).getNextStartedActivityForResult().intent;
		ForumNewConversationActivity form = Robolectric.buildActivity(ForumNewConversationActivity.class, compose)
				.setup().get();
		((EditText) form.findViewById(R.id.recipients)).setText("bob");
		((EditText) form.findViewById(R.id.subject)).setText("Exam");
		((EditText) form.findViewById(R.id.text)).setText("Ready?");
		form.findViewById(R.id.send).performClick();
		waitFor(form::isFinishing);
		assertEquals(1, shadowOf(form).getResultCode());
		// The form's result code 1 is handed back to the inbox activity by hand, since the two
		// activities were built separately.
		shadowOf(activity).receiveResult(compose, 1, null);
		waitFor(() -> box.loadTask.getStatus() == FINISHED);
		// The new conversation Exam, started by alice, comes first.
		assertEquals(List.of("Exam alice", "Homework bob", "Lunch plans alice"), rows(box));

		// Twenty-one more conversations are added straight through the manager, making 24. A
		// refresh then shows only the first page of 20, with the newest, Notes, on top.
		for (int i = 0; i < 20; i++) app.forumManager.newConversation(1, List.of("bob"), "Old " + i, "Text");
		app.forumManager.newConversation(1, List.of("bob"), "Notes", "Later");
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> box.loadTask.getStatus() == FINISHED);
		assertEquals("Notes alice", rows(box).get(0));
		// The list had reached its end before the refresh; scrolled to the end, it loads page 2.
		assertEquals(20, rows(box).size());
		// The single footer view stands for more pages still to load.
		assertEquals(1, box.listView.getFooterViewsCount());
		box.listView.performItemClick(null, box.listView.getCount() - 1, 0); // the footer opens nothing
		// A failed page keeps the rows on screen, and scrolling to the end asks for it again.
		app.forumManager.setAuthentication(null, null);
		scrollEnd(box);
		assertEquals("You are not signed in", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, box.listView.getVisibility());
		app.forumManager.setAuthentication("alice", "secret");
		scrollEnd(box);
		// With the credentials restored, scrolling to the end loads the remaining 4 rows: 20 + 4 =
		// 24.
		assertEquals(24, rows(box).size());
	}

	/** Inbox signed out: a refused call's message reaches the screen. */
	@Test
	public void inboxSignedOutShowsTheRefusalAndOffersSignIn() throws Exception {
		// There is no keepLogin here, so the server refuses the inbox load.
		MainActivity activity = startApp();
		ForumConversationBoxFragment box = screen(activity, 2);
		waitFor(() -> box.loadTask.getStatus() == FINISHED);
		assertEquals("You are not signed in", ShadowToast.getTextOfLatestToast());
		// On a refused first load, the empty view takes the list's place.
		assertEquals(View.VISIBLE, box.emptyView.getVisibility());
		assertEquals(View.GONE, box.listView.getVisibility());

		shadowOf(activity).clickMenuItem(R.id.menu_new_conversation);
		// Sign-in is started from the application, so it is read from the app's shadow and must
		// carry FLAG_ACTIVITY_NEW_TASK.
		Intent signIn = shadowOf(app).getNextStartedActivity();
		assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
		assertTrue((signIn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	/** Statistics: counts with digits grouped; a failed refresh shows the empty view, not the card. */
	@Test
	public void statisticsShowGroupedCountsAndFailures() throws Exception {
		// Swaps in data with one user, one forum, 1234 topics and one reply, so the counts need
		// digit grouping.
		server.stop();
		StringBuilder data = new StringBuilder("user|1|alice|secret\nforum|2|-1|General|Talk|\n");
		for (int i = 1; i <= 1234; i++) data.append("topic|" + i + "|2|alice||0|0|1|T|x\n");
		Path file = Files.createTempFile("forum", ".txt");
		Files.writeString(file, data.append("reply|1|alice|1|Yes\n"));
		server = ForumServer.start(0, file);
		module.url = "http://127.0.0.1:" + server.getPort() + "/";
		MainActivity activity = startApp();
		ForumStatisticsFragment stats = stats(activity);
		assertEquals(View.VISIBLE, stats.statisticsCard.getVisibility());
		// Posts counts each topic's post plus the one reply: 1,234 + 1 = 1,235.
		assertEquals(List.of("Threads 1,234", "Posts 1,235", "Members 1", "Active members 1", "Online 1",
				"Guests online 1"), rows(stats.statisticsCard));

		// Stopping the server makes the next refresh fail.
		server.stop();
		shadowOf(activity).clickMenuItem(R.id.menu_refresh);
		waitFor(() -> stats.statsTask.getStatus() == FINISHED);
		assertEquals(View.VISIBLE, stats.emptyView.getVisibility());
		assertEquals(View.GONE, stats.statisticsCard.getVisibility());
	}

	/** Over 20 characters shows 19 and "...", 20 shows whole; a tap toasts the whole value. */
	@Test
	public void statisticsRowCutsLongValues() throws Exception {
		ForumStatisticsFragment stats = stats(startApp());
		// Builds a card directly, outside the fragment's own load, so it can be fed chosen rows.
		ForumStatisticsFragment.StatisticsCard card = stats.new StatisticsCard(app);
		List<StatRow> rows = new ArrayList<StatRow>();
		// Values of 21 and 20 characters sit on either side of the limit; each label carries the
		// length, giving L21 and L20.
		for (String value : new String[] { "123456789012345678901", "12345678901234567890" }) {
			StatRow row = new StatRow();
			row.label = "L" + value.length();
			row.value = value;
			rows.add(row);
		}
		card.setStats(rows);
		CardViewNative view = new CardViewNative(stats.getActivity(), null);
		view.setCard(card);
		assertEquals(List.of("L21 1234567890123456789...", "L20 12345678901234567890"), rows(view));
		list(view).getChildAt(0).performClick();
		assertEquals("123456789012345678901", ShadowToast.getTextOfLatestToast());
	}

	/** Dark setting, dark rows and backgrounds; light setting, light ones. */
	@Test
	public void themeSettingPicksLayoutsAndColours() throws Exception {
		// Runs the whole check once per setting, changing the shared ThemeManager flag before each
		// app start so the new activity reads it.
		for (boolean dark : new boolean[] { true, false }) {
			app.themeManager.darkTheme = dark;
			MainActivity activity = startApp();
			int title = color(dark, R.color.theme_dark_title, R.color.theme_light_title);
			assertEquals(title, textColor(((ListView) home(activity).getView()).getChildAt(0), R.id.title));
			// Child 1 is the first topic row; child 0 is a view ahead of the rows.
			View row = open(activity, "General").listView.getChildAt(1);
			assertEquals(title, textColor(row, R.id.topictitle));
			assertEquals(color(dark, R.color.card_dark, R.color.card_light), background(row));
			View statistics = stats(activity).getView();
			// The statistics screen's root view takes the main background colour for the theme.
			assertEquals(color(dark, R.color.main_background_dark, R.color.main_background_light), background(statistics));
		}
	}

	/** A white app bar gets grey600 menu icons and any other bar white ones, on every screen. */
	@Test
	public void menuIconsStandOutFromTheAppBar() throws Exception {
		keepLogin("alice", "secret");
		// A pure white bar first, then a coloured one; only the exact string #FFFFFFFF counts as
		// white here.
		for (String bar : new String[] { "#FFFFFFFF", "#FF3F51B5" }) {
			// Set on the shared Theme object before start, so each new activity reads it.
			app.themeManager.getTheme().ActionBarBgColor = bar;
			int tint = app.getColor(bar.equals("#FFFFFFFF") ? R.color.grey600 : android.R.color.white);
			MainActivity activity = startApp();
			open(activity, "General");
			// The same tint is checked on the topic list, the inbox and the statistics screen,
			// each after its load has finished.
			assertEquals(tint, refreshTint(activity));
			ForumConversationBoxFragment box = screen(activity, 2);
			waitFor(() -> box.loadTask.getStatus() == FINISHED);
			assertEquals(tint, refreshTint(activity));
			stats(activity);
			assertEquals(tint, refreshTint(activity));
		}
	}

	/**
	 * Reads the tint colour from the drawable's private mBlendModeFilter field by reflection; it
	 * fails unless that field holds a BlendModeColorFilter.
	 */
	private static int refreshTint(MainActivity activity) {
		Drawable icon = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_refresh).getIcon();
		return ((BlendModeColorFilter) ReflectionHelpers.getField(icon, "mBlendModeFilter")).getColor();
	}

	/**
	 * Remembers the current load task, selects the last position to start the next load, then
	 * waits for a different task to finish. Waiting only for FINISHED would return at once on the
	 * old task.
	 */
	private static void scrollEnd(ForumConversationBoxFragment box) throws InterruptedException {
		Object before = box.loadTask;
		box.listView.setSelection(box.listView.getCount() - 1);
		waitFor(() -> box.loadTask != before && box.loadTask.getStatus() == FINISHED);
	}

	/**
	 * Clicks a menu item by id, runs the fragment transaction it queued and returns the top
	 * fragment. The cast is unchecked, so a wrong type fails at the caller's assignment.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T screen(MainActivity activity, int item) {
		shadowOf(activity).clickMenuItem(item);
		activity.getSupportFragmentManager().executePendingTransactions();
		return (T) activity.getSupportFragmentManager().getFragments().get(0);
	}

	/**
	 * Opens menu item 3 and waits for the statistics load to finish.
	 */
	private static ForumStatisticsFragment stats(MainActivity activity) throws InterruptedException {
		ForumStatisticsFragment stats = screen(activity, 3);
		waitFor(() -> stats.statsTask.getStatus() == FINISHED);
		return stats;
	}

	/**
	 * Resolves the dark or light resource id to its colour int.
	 */
	private int color(boolean dark, int darkRes, int lightRes) {
		return app.getColor(dark ? darkRes : lightRes);
	}

	/**
	 * Expects a plain ColorDrawable background; any other drawable makes the cast fail.
	 */
	private static int background(View view) {
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	private static int textColor(View row, int id) {
		return ((TextView) row.findViewById(id)).getCurrentTextColor();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Title and author of each conversation row as the list's adapter draws it. */
	private static List<String> rows(ForumConversationBoxFragment box) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < box.adapter.getCount(); i++) {
			// Inflates a fresh view for each row by passing a null convertView, so every adapter
			// item is read, not only those on screen.
			View row = box.adapter.getView(i, null, box.listView);
			rows.add(text(row, R.id.conversationtitle) + " " + text(row, R.id.conversationauthor));
		}
		return rows;
	}

	/** The row column of a card: the card's last view. */
	private static ViewGroup list(CardViewNative card) {
		ViewGroup column = (ViewGroup) card.getChildAt(0);
		return (ViewGroup) column.getChildAt(column.getChildCount() - 1);
	}

	/**
	 * Label and value of each row in the card's row column, joined by a space.
	 */
	private static List<String> rows(CardViewNative card) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list(card).getChildCount(); i++) {
			View row = list(card).getChildAt(i);
			rows.add(text(row, R.id.row_label) + " " + text(row, R.id.row_value));
		}
		return rows;
	}
}
