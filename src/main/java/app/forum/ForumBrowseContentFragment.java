/*
 * Builds one scrolling list of fixed topic-list sections followed by the module's forum tree,
 * flattened depth-first, and turns a tap into a ForumTopicFragment shown in the parent fragment's
 * frame. onCreateView takes the module id from this fragment's arguments and the forum id from the
 * parent's. It fills the adapter only on the first call, so a view rebuilt after returning from a
 * topic list reuses the same rows. The six section rows are added at once. LoadForumsTask prepares
 * the module's config and session on a worker thread and appends the forum rows when it returns.
 * RowAdapter indents each row by its depth.
 */
package app.forum;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.DisplayMode;
import com.full.excel.course.R;

import java.util.Collections;
import java.util.List;

import common.BackgroundTask;
import model.ForumInfo;
import model.ForumModule;
import util.DimensionUtils;
import util.Logger;

/**
 * The forum module's home under ForumBrowseFragment: the topic-list sections, then the module's
 * forums (or, under a ForumBrowseFragment opened for one forum, that forum and its sub-forums).
 * A tap opens a ForumTopicFragment in the parent's forum_browse_root_frame.
 */
public class ForumBrowseContentFragment extends Fragment {
	/** A section (its display mode) or a forum, indented by its depth in the tree. */
	public static class Row {
		/**
		 * The text shown for the row: a section's string resource or the forum's name.
		 */
		public String title;
		/**
		 * Set only on section rows; openRow passes it as the topic list's display mode.
		 */
		public DisplayMode displayMode;
		/**
		 * Set only on forum rows; a non-null forum is how openRow tells a forum row from a section
		 * row.
		 */
		public ForumInfo forum;
		/**
		 * 0 for sections and top-level forums, one more per nesting level; the adapter turns it
		 * into start padding.
		 */
		public int depth;
	}

	public ApplicationContext appContext;
	public long moduleId;
	/** The forum that a ForumBrowseFragment opened for one forum shows; null for the whole module. */
	public String forumId;
	public ForumModule forumModule;
	/**
	 * Kept while the fragment instance lives: a non-null adapter means the rows and the load task
	 * were already set up, so onCreateView skips both.
	 */
	public ArrayAdapter<Row> adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		appContext = (ApplicationContext) getActivity().getApplicationContext();
		moduleId = getArguments().getLong("ModuleId");
		// The forum id is read from the parent's arguments, not this fragment's, so this fragment
		// must sit inside a parent fragment; a missing key gives null, which means the whole
		// module.
		forumId = getParentFragment().getArguments().getString("ForumId");
		forumModule = appContext.forumManager.getForumModule(moduleId);

		ListView listView = new ListView(getActivity());
		TypedValue actionBarSize = new TypedValue();
		// Top padding of one action-bar height with clipToPadding off places the first row below a
		// bar of that height, while scrolled rows can still pass under it.
		getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, actionBarSize, true);
		listView.setPadding(0, TypedValue.complexToDimensionPixelSize(actionBarSize.data,
				getResources().getDisplayMetrics()), 0, 0);
		listView.setClipToPadding(false);
		listView.setBackgroundColor(getResources().getColor(appContext.themeManager.isDarkTheme()
				? R.color.main_background_dark : R.color.main_background_light));

		if (adapter == null) {
			adapter = new RowAdapter();
			// Sections are added before the load task starts, so they always come before the forum
			// rows that onPostExecute appends.
			addSection(R.string.subscribed, DisplayMode.Subscribed);
			addSection(R.string.participated, DisplayMode.Participated);
			addSection(R.string.unread, DisplayMode.Unread);
			addSection(R.string.timeline, DisplayMode.Timeline);
			addSection(R.string.started_by_me, DisplayMode.StartedBy);
			addSection(R.string.replied_by_me, DisplayMode.RepliedBy);
			new LoadForumsTask().execute();
		}
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRow(adapter.getItem(position));
			}
		});
		return listView;
	}

	private void addSection(int titleRes, DisplayMode displayMode) {
		Row row = new Row();
		row.title = getString(titleRes);
		row.displayMode = displayMode;
		adapter.add(row);
	}

	/**
	 * Depth-first pre-order: each forum is followed by its whole subtree before its next sibling.
	 * Forum A with children B and C gives rows A at depth 0, then B and C at depth 1.
	 */
	private void addForums(List<ForumInfo> forums, int depth) {
		for (ForumInfo forum : forums) {
			Row row = new Row();
			row.title = forum.name;
			row.forum = forum;
			row.depth = depth;
			adapter.add(row);
			addForums(forum.children, depth + 1);
		}
	}

	/** Groups are shown, not opened. Topic lists of the signed-in user get the user's name and id. */
	public void openRow(Row row) {
		// Group forums (sub_only in the forum's answer) only hold sub-forums, so a tap on one does
		// nothing.
		if (row.forum != null && row.forum.isGroup) return;

		ForumTopicFragment fragment = new ForumTopicFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("ARG_MODULE_ID", moduleId);
		// Forum rows always open in Browse mode with their forum id. Section rows pass their own
		// mode and, when a session exists, its user name and id.
		if (row.forum != null) {
			bundle.putString("ARG_FORUM_ID", row.forum.forumId);
			bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
		} else {
			bundle.putSerializable("ARG_DISPLAY_MODE", row.displayMode);
			if (forumModule.session != null) {
				bundle.putString("ARG_USER_NAME", forumModule.session.userName);
				bundle.putString("ARG_USER_ID", forumModule.session.userId);
			}
		}
		fragment.setArguments(bundle);

		// The parent's child manager is used so the topic list replaces the content inside the
		// parent's frame; that back stack entry is what ForumFragmentCallback can pop on Back.
		FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumTopicFragment");
		transaction.addToBackStack("ForumTopicFragment");
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	public class RowAdapter extends ArrayAdapter<Row> {
		public RowAdapter() {
			super(appContext, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(appContext.themeManager.isDarkTheme()
						? R.layout.forum_browse_item_card_dark : R.layout.forum_browse_item_card_light, parent, false);
			}
			Row row = getItem(position);
			TextView title = (TextView) convertView.findViewById(R.id.title);
			title.setText(row.title);
			// Start padding grows 24dp per level from a 12dp base: depth 0 gives 12dp, depth 2
			// gives 60dp. It is set on every bind because a reused view keeps the previous row's
			// padding.
			convertView.setPaddingRelative(DimensionUtils.dpToPx(appContext, 12 + 24 * row.depth),
					convertView.getPaddingTop(), convertView.getPaddingEnd(), convertView.getPaddingBottom());
			return convertView;
		}
	}

	/** Sets the module up as the topic lists do (config, forum tree, session) and lists its forums. */
	public class LoadForumsTask extends BackgroundTask<Void, Void, List<ForumInfo>> {
		@Override
		public List<ForumInfo> doInBackground(Void... params) {
			try {
				// A null config means loadModule has not run yet; that call fetches both the
				// config and the forum tree returned below.
				if (forumModule.config == null) {
					appContext.forumManager.loadModule(moduleId);
				}
				// With no session yet, the saved credentials are handed to the manager only if
				// none are set already. markLoaded then either signs in with them or sets a guest
				// session, so the session is non-null afterwards unless a call throws.
				if (forumModule.session == null) {
					if (!appContext.forumManager.isAuthenticated()) {
						appContext.forumManager.setAuthentication(appContext.forumHelper.getLoginName(forumModule),
								appContext.forumHelper.getLoginPassword(forumModule));
					}
					appContext.forumManager.markLoaded(moduleId);
				}
				// With a forumId, only that forum is listed, and addForums adds its sub-forums; if
				// the id is not found in the tree, the whole module's forums are shown instead.
				ForumInfo forum = forumId == null ? null : appContext.forumManager.getForumInfo(moduleId, forumId);
				return forum == null ? forumModule.forums : Collections.singletonList(forum);
			} catch (Exception ex) {
				Logger.logException(ex);
				return null;
			}
		}

		@Override
		public void onPostExecute(List<ForumInfo> forums) {
			if (forums != null) {
				addForums(forums, 0);
			} else if (isAdded()) {
				Toast.makeText(appContext, R.string.standard_error_message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
