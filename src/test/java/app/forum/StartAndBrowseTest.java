/*
 * Starts the app against the forum server from ForumTestBase and checks the home list and a
 * forum's topic list. Fixed section rows come before the forum tree. Announcements and pinned
 * topics lead a forum's topics. Closed and deleted topics are marked, and a deleted pinned topic
 * is left out.
 */
package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.full.excel.course.R;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import forumserver.ForumServer;

public class StartAndBrowseTest extends ForumTestBase {
	@Test
	public void startListsTheSectionsAndTheForums() throws Exception {
		MainActivity activity = startApp();
		ForumBrowseContentFragment home = home(activity);
		List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < home.adapter.getCount(); i++) rows.add(home.adapter.getItem(i).title);
		// Six fixed section rows come first, then the forum tree depth-first: the group Community,
		// its forums General and Help, then Formulas under Help.
		assertEquals(List.of("Subscribed", "Participated", "Unread", "Timeline", "Topics I started",
				"Topics I replied to", "Community", "General", "Help", "Formulas"), rows);
	}

	@Test
	public void browsingAForumShowsAnnouncementsAndPinnedTopicsFirst() throws Exception {
		ForumTopicFragment list = open(startApp(), "General");
		List<String> titles = titles(list);
		// The announcement leads, then the two pinned topics, then the regular topics starting
		// with Topic number 31.
		assertEquals(List.of("Read the rules first", "Pinned A", "Pinned B", "Topic number 31"), titles.subList(0, 4));
		// 23 rows are 3 special topics plus 20 of the 22 regular ones, so the first page stops
		// short and hasMore is set.
		assertEquals(23, titles.size());
		// Child 1 is the announcement row; child 0 is a view ahead of the rows.
		View row = list.listView.getChildAt(1);
		assertEquals("Read the rules first", ((TextView) row.findViewById(R.id.topictitle)).getText().toString());
		assertEquals("alice", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
		assertTrue(list.hasMore);
	}

	@Test
	public void closedTopicsAreMarkedDeletedOnesStruckAndDeletedPinnedOnesLeftOut() throws Exception {
		// Swaps in data with a pinned deleted topic, a pinned topic, a closed topic and a deleted
		// topic.
		server.stop();
		Path file = Files.createTempFile("forum", ".txt");
		Files.writeString(file, "user|2|bob|builder\nforum|2|-1|General|Talk|\n"
				+ "topic|1|2|bob|TOP DELETED|1|0|30|Gone pin|x\ntopic|2|2|bob|TOP|1|0|20|Kept pin|x\n"
				+ "topic|3|2|bob|CLOSED|1|0|10|Closed one|x\ntopic|4|2|bob|DELETED|1|0|5|Deleted one|x\n");
		server = ForumServer.start(0, file);
		module.url = "http://127.0.0.1:" + server.getPort() + "/";
		ForumTopicFragment list = open(startApp(), "General");
		// The deleted pinned topic is dropped; the deleted regular one stays and comes before the
		// closed one.
		assertEquals(List.of("Kept pin", "Deleted one", "Closed one"), titles(list));
		List<Integer> closeMarks = new java.util.ArrayList<Integer>();
		List<Boolean> struck = new java.util.ArrayList<Boolean>();
		for (int i = 0; i < 3; i++) {
			View row = list.adapter.getView(i, null, list.listView);
			closeMarks.add(row.findViewById(R.id.close).getVisibility());
			struck.add((((TextView) row.findViewById(R.id.topictitle)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		}
		// Only the closed topic shows the close mark, and only the deleted one is struck through.
		assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE), closeMarks);
		assertEquals(List.of(false, true, false), struck);
	}
}
