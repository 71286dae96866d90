package app.forum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.full.excel.course.R;

import org.junit.Test;

import java.util.List;

public class StartAndBrowseTest extends ForumTestBase {
	@Test
	public void startListsTheSectionsAndTheForums() throws Exception {
		MainActivity activity = startApp();
		ForumBrowseContentFragment home = home(activity);
		List<String> rows = new java.util.ArrayList<String>();
		for (int i = 0; i < home.adapter.getCount(); i++) rows.add(home.adapter.getItem(i).title);
		assertEquals(List.of("Subscribed", "Participated", "Unread", "Timeline", "Topics I started",
				"Topics I replied to", "Community", "General", "Help", "Formulas"), rows);
	}

	@Test
	public void browsingAForumShowsAnnouncementsAndPinnedTopicsFirst() throws Exception {
		ForumTopicFragment list = open(startApp(), "General");
		List<String> titles = titles(list);
		assertEquals(List.of("Read the rules first", "Pinned A", "Pinned B", "Topic number 31"), titles.subList(0, 4));
		assertEquals(23, titles.size());
		View row = list.listView.getChildAt(1);
		assertEquals("Read the rules first", ((TextView) row.findViewById(R.id.topictitle)).getText().toString());
		assertEquals("alice", ((TextView) row.findViewById(R.id.topicauthor)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.topic_ann).getVisibility());
		assertTrue(list.hasMore);
	}
}
