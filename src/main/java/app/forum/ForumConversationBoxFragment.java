/*
 * Shows a paged, scroll-to-load list of forum conversations for one module and reports taps to the
 * host activity. onActivityCreated builds the list with a spacer header and a loading footer, then
 * starts the first ConversationLoadTask or rebinds the results of a task that has already
 * finished. Each task asks for page pageIndex + 1, and on success it advances pageIndex, appends
 * the rows to the shared adapter and removes the footer once a short page shows there is no more.
 * The refresh item and a successful new-conversation screen both reset pageIndex, hasMore and the
 * footer before loading from page 0 again.
 */
package app.forum;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.full.excel.course.R;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import model.ConversationPage;
import model.ForumConversation;
import model.ForumModule;
import util.DateUtils;
import util.DimensionUtils;
import util.Logger;
import util.ThemeUtils;
import api.ForumHelper;
import common.BackgroundTask;
import common.MenuIconUtils;

public class ForumConversationBoxFragment extends Fragment {
	public ApplicationContext appContext;
	public long moduleId;
	/**
	 * -1 means no page has loaded yet, so the next request asks for page 0.
	 */
	public int pageIndex = -1;
	public int pageSize = 20;
	/**
	 * Cleared once a page comes back shorter than pageSize; while it is false, scrolling loads
	 * nothing.
	 */
	public boolean hasMore = true;
	public ListView listView;
	public View footerView;
	public TextView emptyView;
	public boolean loading = false;
	public ConversationAdapter adapter;
	public ForumModule forumModule;
	/**
	 * Only one load runs at a time: new loads start only when this is null or FINISHED.
	 */
	public ConversationLoadTask loadTask;

	public OnConversationSelectedListener listener;

	// Container Activity must implement this interface
	public interface OnConversationSelectedListener {
		public void onConversationSelected(Long moduleId, String conversationId);
	}

	/**
	 * Reads the theme's actionBarSize as pixels, or -1 if the theme does not define it; the
	 * TypedArray must be recycled after use.
	 */
	public int getActionBarHeight() {
		int[] attrs = { R.attr.actionBarSize };
		TypedArray array = getActivity().obtainStyledAttributes(attrs);
		int result = array.getDimensionPixelSize(0, -1);
		array.recycle();
		return result;
	}

	/**
	 * The progress bar is hidden only when the fade ends, through FadeOutListener; without a view
	 * nothing happens.
	 */
	public final void fadeOutProgressBar() {
		try {
			if (this.getView() != null) {
				ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				fadeOut.setAnimationListener(new FadeOutListener(progressBar));
				progressBar.startAnimation(fadeOut);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	/**
	 * Row 0 is the spacer header, so adapter indexes are one less than list positions. The
	 * selection is stored in forumState before the listener is told, so the listener can read it.
	 * The loading footer after the last row holds no conversation and opens nothing.
	 */
	public final void openConversation(final int position) {
		// Example with 3 conversations: rows sit at positions 1 to 3 and the footer at 4, so 4 > 3
		// returns before getItem.
		if (position > adapter.getCount()) return;
		// skip the header view
		ForumConversation conversation = adapter.getItem(position - 1);
		appContext.forumState.selectedConversation = conversation;
		listener.onConversationSelected(moduleId, conversation.id);
	}

	/**
	 * Pairs with fadeOutProgressBar: the bar is made visible again for each load, because the fade
	 * leaves it GONE.
	 */
	public final void showProgressBar() {
		try {
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View root = getView();
		try {
			androidx.appcompat.app.ActionBar actionBar = ((androidx.appcompat.app.AppCompatActivity) getActivity())
					.getSupportActionBar();

			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setHomeButtonEnabled(true);

			Bundle bundle = getArguments();
			// The module id comes from "ARG_MODULE_ID", and forumModule is needed later for the
			// sign-in check on the new-conversation item.
			moduleId = bundle.getLong("ARG_MODULE_ID");
			forumModule = appContext.forumManager.getForumModule(moduleId);

			emptyView = (TextView) root.findViewById(R.id.empty);
			emptyView.setVisibility(View.GONE);
			if (appContext.themeManager.isDarkTheme()) {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_dark));
			} else {
				emptyView.setTextColor(getResources().getColor(R.color.main_text_light));
			}
			listView = (ListView) root.findViewById(R.id.list);
			listView.setVisibility(ListView.GONE);

			// The spacer header is as tall as the action bar plus 2dp, so the first conversation
			// starts below that height.
			View header = new View(getActivity());
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight()
					+ DimensionUtils.dpToPx(appContext, 2.0F));
			header.setLayoutParams(params);
			header.setMinimumHeight(this.getActionBarHeight());
			header.setClickable(true);
			listView.addHeaderView(header);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					openConversation(position);
				}
			});
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Do nothing
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if (!hasMore) return;

					// Fires when the last visible item is also the last item in the list, so the
					// footer is on screen; the size checks skip the empty layout pass.
					if ((firstVisibleItem + visibleItemCount) == totalItemCount && visibleItemCount > 0 && totalItemCount > 0) {
						if (!loading) {
							// A null task never triggers here; only a finished one is replaced, so
							// scrolling cannot start a second concurrent load.
							if (loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
								loadTask = new ConversationLoadTask();
								loadTask.execute();
							}
						}
					}
				}
			});

			// The footer is added only while pages remain, so a view rebuilt after the last page
			// shows no loading row.
			if (hasMore) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}

			// A finished task means the adapter already holds the rows, so they are rebound to the
			// new ListView; a running task will bind them in its onPostExecute.
			if (loadTask != null) {
				if (loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						if (adapter.getCount() > 0) {
							listView.setAdapter(adapter);
							listView.setVisibility(View.VISIBLE);
							emptyView.setVisibility(View.GONE);
						} else {
							listView.setAdapter(adapter);
							listView.setVisibility(View.GONE);
							emptyView.setVisibility(View.VISIBLE);
						}
					} else {
						listView.setAdapter(adapter);
						listView.setVisibility(ListView.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			} else {
				loadTask = new ConversationLoadTask();
				loadTask.execute();
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 8 is the one used to open ForumNewConversationActivity; result code 1 from
		// it triggers a full reload from page 0.
		if (requestCode == 8 && resultCode == 1) {
			if (adapter != null) {
				adapter.clear();
				adapter.notifyDataSetChanged();
				listView.setVisibility(ListView.GONE);
				emptyView.setVisibility(View.GONE);
			}
			pageIndex = -1;
			hasMore = true;
			// The footer was removed when the last page arrived, so it is added back before paging
			// restarts.
			if (listView.getFooterViewsCount() == 0) {
				footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
				listView.addFooterView(footerView);
			}
			loadTask = new ConversationLoadTask();
			loadTask.execute();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			listener = (OnConversationSelectedListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the activity, so a host without the listener fails at
			// attach time, not on the first tap.
			throw new ClassCastException(activity.toString()
					+ " must implement OnConversationSelectedListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.forum_conversationbox_option_menu, menu);

		try {
			MenuItem refresh = menu.findItem(R.id.menu_refresh);
			MenuItem newConversation = menu.findItem(R.id.menu_new_conversation);

			// -1 is 0xFFFFFFFF as an ARGB int, a white bar. The icons are tinted grey600 on it and
			// white on any other bar.
			if (ThemeUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != -1) {
				refresh.setIcon(R.drawable.refresh);
				MenuIconUtils.tintIcon(appContext, refresh, android.R.color.white);
				newConversation.setIcon(R.drawable.pencil_outline);
				MenuIconUtils.tintIcon(appContext, newConversation, android.R.color.white);
			} else {
				refresh.setIcon(R.drawable.refresh);
				MenuIconUtils.tintIcon(appContext, refresh, R.color.grey600);
				newConversation.setIcon(R.drawable.pencil_outline);
				MenuIconUtils.tintIcon(appContext, newConversation, R.color.grey600);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.forum_conversation_box, null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_refresh:
				// Refresh is ignored while a load is running, so two tasks never append pages at
				// once.
				if (loadTask == null || loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
					if (adapter != null) {
						adapter.clear();
						adapter.notifyDataSetChanged();
						listView.setVisibility(ListView.GONE);
						emptyView.setVisibility(View.GONE);
					}
					pageIndex = -1;
					hasMore = true;
					if (listView.getFooterViewsCount() == 0) {
						footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
						listView.addFooterView(footerView);
					}
					loadTask = new ConversationLoadTask();
					loadTask.execute();
				}
				break;
			case R.id.menu_new_conversation:
				// Signed-out users go to sign-in without a result code, so coming back does not
				// reload the list.
				if (!forumModule.isLoggedIn()) {
					Intent intent = new Intent(appContext, ForumSignInActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					appContext.startActivity(intent);
				} else {
					Intent intent = new Intent(appContext, ForumNewConversationActivity.class);
					intent.putExtra("ARG_MODULE_ID", moduleId);
					// Started for a result, so onActivityResult can reload the list after a
					// conversation is created.
					startActivityForResult(intent, 8);
				}
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.menu_refresh).setEnabled(true);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Inform Action Bar it has menu
		setMenuVisibility(true);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	public class FadeOutListener implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public FadeOutListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			this.progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

	public class ConversationLoadTask
			extends BackgroundTask<Void, Void, ForumHelper.ForumTopicsResult<ConversationPage>> {
		@Override
		public void onPreExecute() {
			// Hide the empty view while loading
			emptyView.setVisibility(View.GONE);
			showProgressBar();
		}

		@Override
		public ForumHelper.ForumTopicsResult<ConversationPage> doInBackground(Void... params) {
			try {
				// Load the next page of conversations
				int index = pageIndex + 1;
				return appContext.forumManager.getConversations(moduleId, index, pageSize);
			} catch (Exception ex) {
				Logger.logException(ex);
				// Any exception becomes null, which onPostExecute treats like a failed result.
				return null;
			}
		}

		@Override
		public void onPostExecute(ForumHelper.ForumTopicsResult<ConversationPage> result) {
			// Skip if the fragment is no longer attached
			if (!isAdded()) return;

			if (result == null || !result.success || result.data == null || result.data.conversations == null) {
				// Rows already loaded stay on screen, so scrolling to the footer asks again.
				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(ListView.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				// Shows the server's message when there is a non-empty one, otherwise the standard
				// error string.
				Toast.makeText(getActivity(), (result != null && result.message != null && result.message.length() > 0) ? result.message : getString(R.string.standard_error_message),
						Toast.LENGTH_LONG).show();
			} else {
				// pageIndex advances only on success, so a failed page is asked for again with the
				// same index.
				pageIndex++;

				// The first successful page creates the adapter around the returned list; the
				// theme picks the dark or light card layout that getView inflates.
				if (adapter == null) {
					if (appContext.themeManager.isDarkTheme()) {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_dark);
					} else {
						adapter = new ConversationAdapter(appContext, R.layout.forum_conversation_box,
								result.data.conversations, R.layout.forum_conversation_box_card_light);
					}
					listView.setAdapter(adapter);
				} else {
					// ArrayAdapter appends to the same list the adapter was built on, so items in
					// ConversationAdapter stays in step with getCount.
					adapter.addAll(result.data.conversations);
					// A task that finished while the view was rebuilt leaves the new ListView
					// without an adapter, so it is attached here.
					if (listView.getAdapter() == null) {
						listView.setAdapter(adapter);
					}
				}

				// With pageSize 20, a page of 12 rows ends paging; a page of exactly 20 allows one
				// more request, which stops it if it returns fewer.
				if (result.data.conversations.size() < pageSize) {
					hasMore = false;
				}

				if (!hasMore) {
					listView.removeFooterView(footerView);
				}

				if (adapter == null || adapter.getCount() == 0) {
					listView.setVisibility(ListView.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(ListView.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}

				// After the first page, the list is scrolled to the first conversation below the
				// spacer header.
				if (pageIndex == 0) {
					listView.setSelectionAfterHeaderView();
				}
				loading = false;
			}
			// Runs on both success and failure, so the progress bar is always hidden once a load
			// ends.
			fadeOutProgressBar();
		}

		@Override
		public void onProgressUpdate(Void... values) {
		}
	}

	/**
	 * Binds each conversation to a themed card: avatar, display name, date or time, and title.
	 */
	public class ConversationAdapter extends ArrayAdapter<ForumConversation> {
		public List<ForumConversation> items;
		public LayoutInflater inflater;
		public ApplicationContext appContext;
		public int layoutResId;

		public ConversationAdapter(final Context context,
								   final int textViewResourceId, final List<ForumConversation> items, final int layoutResId) {
			super(context, textViewResourceId, items);
			this.appContext = (ApplicationContext) context.getApplicationContext();
			// Keeps the same list the ArrayAdapter was built on, so items.get(position) matches
			// the adapter's rows.
			this.items = items;
			this.layoutResId = layoutResId;
			inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String author = null;
			View v = convertView;
			ConversationViewHolder holder;
			try {
				// A recycled row reuses the views cached in its tag; only a new row is inflated
				// and looked up.
				if (v == null) {
					v = inflater.inflate(layoutResId, null, false);
					holder = new ConversationViewHolder();
					holder.author = (TextView) v.findViewById(R.id.conversationauthor);
					holder.time = (TextView) v.findViewById(R.id.conversationtime);
					holder.title = (TextView) v.findViewById(R.id.conversationtitle);
					holder.content = (TextView) v.findViewById(R.id.shortcontent);
					holder.avatar = (SimpleDraweeView) v.findViewById(R.id.usericon);
					v.setTag(holder);
				} else {
					holder = (ConversationViewHolder) v.getTag();
				}

				ForumConversation conversation = items.get(position);

				if (conversation.extras != null) {
					String avatarUrl = null;
					String username = null;

					// Extras are looked up by the author value; a matching entry may supply an
					// avatar URL and a username stored as bytes.
					if (conversation.extras.containsKey(conversation.author)) {
						HashMap user = (HashMap) conversation.extras.get(conversation.author);
						if (user.containsKey("icon_url")) {
							avatarUrl = (String) user.get("icon_url");
						}
						if (user.containsKey("username")) {
							// new String(byte[]) decodes with the platform's default charset.
							username = new String((byte[]) user.get("username"));
						}
					}

					if (avatarUrl != null && avatarUrl.length() > 0) {
						Uri uri = Uri.parse(avatarUrl);
						// Passing the old controller lets Fresco reuse it when the row is
						// recycled.
						DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).setOldController(holder.avatar.getController())
								.build();
						holder.avatar.setController(controller);
					} else {
						if (appContext.themeManager.isDarkTheme()) {
							holder.avatar.setImageResource(R.drawable.default_avatar_dark);
						} else {
							holder.avatar.setImageResource(R.drawable.default_avatar_light);
						}
					}

					author = username;
				} else {
					holder.avatar.setImageResource(appContext.themeManager.isDarkTheme() ? R.drawable.default_avatar_dark : R.drawable.default_avatar_light);
				}

				// Without extras or a username, the raw author value is shown.
				if (author == null) {
					author = conversation.author;
				}
				holder.author.setText(author);

				Date date = conversation.date;
				if (date != null) {
					holder.time.setVisibility(View.VISIBLE);
					// A conversation from today shows only its time; an older one shows its date,
					// both in the device's default time zone.
					if (DateUtils.isSameDay(date, new Date())) {
						holder.time.setText(DateUtils.formatTime(appContext, date,
								TimeZone.getDefault()));
					} else {
						holder.time.setText(DateUtils.formatDate(appContext, date,
								TimeZone.getDefault()));
					}
				} else {
					holder.time.setVisibility(View.VISIBLE);
					// Cleared so that a recycled row does not keep the previous conversation's
					// date.
					holder.time.setText("");
				}

				// Set colors
				if (appContext.themeManager.isDarkTheme()) {
					holder.title.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_title));
					holder.time.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.author.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
					holder.content.setTextColor(appContext.getResources()
							.getColor(R.color.theme_dark_footer));
				} else {
					holder.title.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_title));
					holder.time.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.author.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
					holder.content.setTextColor(appContext.getResources()
							.getColor(R.color.theme_light_footer));
				}

				if(conversation.title != null && conversation.title.length() > 0) {
					holder.title.setVisibility(View.VISIBLE);
					holder.title.setText(conversation.title);
				} else {
					// The title is hidden, not just blanked, when the conversation has none.
					holder.title.setVisibility(View.GONE);
				}
			} catch (Exception ex) {
				// A failure is logged and the row is returned as far as it was bound.
				Logger.logException(ex);
			}
			return v;
		}
	}

	/**
	 * Cached in each row's tag so getView skips findViewById on recycled rows.
	 */
	public class ConversationViewHolder {
		public TextView title;
		public TextView author;
		public SimpleDraweeView avatar;
		public TextView content;
		public TextView time;
	}
}
