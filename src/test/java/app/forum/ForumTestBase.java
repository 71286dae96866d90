package app.forum;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import forumserver.ForumServer;
import model.ForumModule;

/**
 * Starts the stand-in forum server in-process with test data and points the forum module at it.
 * Data: alice/secret (1) and bob/builder (2); group 1 holds forums 2 and 3, forum 3 holds forum 4;
 * forum 2 holds announcement 1, pinned topics 2 and 3 and topics 10 to 31 (22, so two pages).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
	protected ForumServer server;
	protected ApplicationContext app;
	protected ForumModule module;

	@Before
	public void startForum() throws Exception {
		StringBuilder data = new StringBuilder("user|1|alice|secret\nuser|2|bob|builder\n"
				+ "forum|1|-1|Community|All of it|group\nforum|2|1|General|Talk|\nforum|3|1|Help|Ask|\n"
				+ "forum|4|3|Formulas|Sums|\ntopic|1|2|alice|ANN|9|1|900|Read the rules first|Be kind\n"
				+ "topic|2|2|alice|TOP|9|0|800|Pinned A|Dates\ntopic|3|2|bob|TOP|9|0|700|Pinned B|Keys\n"
				+ "topic|40|4|bob||3|0|50|A question about formulas that is long|How do I sum?\n"
				+ "reply|40|alice|40|Use SUM\nsubscribe|alice|forum|2\nsubscribe|alice|forum|1\n"
				+ "subscribe|alice|topic|40\nread|alice|1,2,3\n"
				+ "conv|1|alice|bob|30|Lunch plans|Noon?\nconv|2|bob|alice|20|Homework|Done?\n");
		for (int i = 10; i < 32; i++) {
			data.append("topic|" + i + "|2|" + (i % 2 == 0 ? "alice" : "bob") + "||" + i + "|" + i % 3 + "|"
					+ (600 - i) + "|Topic number " + i + "|Text of topic " + i + "\n");
		}
		Path file = Files.createTempFile("forum", ".txt");
		Files.writeString(file, data);
		server = ForumServer.start(0, file);
		app = (ApplicationContext) RuntimeEnvironment.getApplication();
		module = app.forumManager.getForumModule(1);
		module.url = "http://127.0.0.1:" + server.getPort() + "/";
	}

	@After
	public void stopForum() {
		server.stop();
	}

	/** Keeps credentials as a sign-in does, for the next loads. */
	protected void keepLogin(String name, String password) {
		app.forumHelper.saveLogin(module, name, password);
	}

	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** Starts the launcher and waits for the forum home to list the forums. */
	protected MainActivity startApp() throws InterruptedException {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> home(activity) != null && home(activity).adapter.getCount() > 6);
		return activity;
	}

	protected static ForumBrowseFragment root(MainActivity activity) {
		return (ForumBrowseFragment) activity.getSupportFragmentManager().getFragments().get(0);
	}

	protected static ForumBrowseContentFragment home(MainActivity activity) {
		return (ForumBrowseContentFragment) root(activity).getChildFragmentManager()
				.findFragmentByTag("ForumBrowseFragment");
	}

	/** Taps the home row with this title and waits for the topic list it opens to load. */
	protected ForumTopicFragment open(MainActivity activity, String title) throws InterruptedException {
		ForumBrowseContentFragment home = home(activity);
		ListView list = (ListView) home.getView();
		for (int i = 0; i < home.adapter.getCount(); i++) {
			if (home.adapter.getItem(i).title.equals(title)) list.performItemClick(null, i, i);
		}
		return loaded(root(activity).getChildFragmentManager());
	}

	/** The topic list on top of this manager, once its load has finished. */
	protected static ForumTopicFragment loaded(FragmentManager manager) throws InterruptedException {
		waitFor(() -> {
			manager.executePendingTransactions();
			ForumTopicFragment list = (ForumTopicFragment) manager.findFragmentByTag("ForumTopicFragment");
			return list != null && list.loadTask != null && list.loadTask.getStatus() == common.BackgroundTask.TaskStatus.FINISHED;
		});
		return (ForumTopicFragment) manager.findFragmentByTag("ForumTopicFragment");
	}

	protected static List<String> titles(ForumTopicFragment list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list.adapter != null && i < list.adapter.getCount(); i++) {
			titles.add(list.adapter.getItem(i).type == model.ForumListItem.ItemType.Forum
					? list.adapter.getItem(i).forumName : list.adapter.getItem(i).title);
		}
		return titles;
	}
}
