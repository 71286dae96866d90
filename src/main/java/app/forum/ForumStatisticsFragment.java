/*
 * Loads a forum module's statistics in the background and shows them as a themed card list, or an
 * empty view when there is nothing to show. onCreate caches the application context and enables
 * the options menu, onCreateView inflates a dark or light layout, and onActivityCreated resolves
 * the module, hides both result views and starts a StatisticsLoader. The loader shows the progress
 * bar, fetches the statistics, turns each present count into a StatRow and then picks the card or
 * the empty view before fading the progress bar out. The refresh menu item and request code 111
 * both start a new loader.
 */
package app.forum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.full.excel.course.R;

import util.Logger;
import util.ThemeUtils;
import data.StatRow;
import api.ForumHelper.ForumTopicsResult;
import model.ForumModule;
import model.ForumStatistics;
import common.BackgroundTask;
import common.MenuIconUtils;

import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ForumStatisticsFragment extends Fragment {
	/**
	 * Set in onCreate and read by almost every later step, so it must be assigned before
	 * onActivityCreated or any card callback runs.
	 */
	public ApplicationContext appContext;
	public long moduleId;
	public ForumModule module;
	/**
	 * Holds the most recent loader; the refresh handler checks its status before starting another.
	 */
	public StatisticsLoader statsTask;

	// UI Elements
	public TextView emptyView;
	/**
	 * Both result views are found through the activity's view hierarchy, not through getView().
	 */
	public CardViewNative statisticsCard;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The arguments bundle must exist; a missing key makes getLong return 0.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		module = appContext.forumManager.getForumModule(moduleId);

		statisticsCard = (CardViewNative) getActivity().findViewById(
				R.id.card_statistics_stats);
		// Both views stay hidden until the loader decides which one to show.
		statisticsCard.setVisibility(View.GONE);

		emptyView = (TextView) getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		// Load Content
		statsTask = new StatisticsLoader();
		statsTask.execute();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads without checking whether an earlier loader is still running, unlike the refresh
		// menu handler.
		if (requestCode == 111) {
			statsTask = new StatisticsLoader();
			statsTask.execute();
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
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);
		
		try {
			MenuItem item = menu.findItem(R.id.menu_refresh);
            // The tint follows the action bar background: a white bar gets a grey600 icon, any
            // other colour gets a white icon. Any exception is logged and the menu still appears.
            if (ThemeUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != Color.WHITE) {
            	item.setIcon(R.drawable.refresh);
            	MenuIconUtils.tintIcon(appContext, item, android.R.color.white);
            } else {
            	item.setIcon(R.drawable.refresh);
            	MenuIconUtils.tintIcon(appContext, item, R.color.grey600);
            }
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view;
		if (appContext.themeManager.isDarkTheme()) {
			view = inflater.inflate(R.layout.forum_statistics_dark,
					null);
		} else {
			view = inflater.inflate(R.layout.forum_statistics_light,
					null);
		}

		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_refresh) {
			// A new load starts only when no task exists or the last one has finished, so repeated
			// taps during a load do not stack tasks.
			if (statsTask == null || statsTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
				statsTask = new StatisticsLoader();
				statsTask.execute();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		setMenuVisibility(true);		
	}

	public final void fadeOutProgress() {
		try {
			// getView() is null once the fragment's view is gone, and then nothing is animated.
			if (getView() != null) {
				final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
				Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
				animation.setAnimationListener(new ProgressHider(progressBar));
				progressBar.startAnimation(animation);
			}
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	public final void showProgress() {
		try {
			// There is no null check here, so a missing view throws, and the exception is only
			// logged.
			ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
			progressBar.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			Logger.logException(ex);
		}
	}

	// **************************************************
	// Inner Class (Cards)
	// **************************************************

	public class StatisticsCard extends CardWithList {
		/**
		 * Rebuilt on every initChildren call, one entry per StatRow.
		 */
		public List<ListObject> rowCards;
		/**
		 * Must be set through setStats before init, because initChildren iterates it and a null
		 * list would throw.
		 */
		public List<StatRow> statRows = null;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		public void initCard() {

		}

		@Override
		public int getChildLayoutId() {
			if (appContext.themeManager.isDarkTheme()) {
				return R.layout.forum_statistics_cardwithlist_item_dark;
			} else {
				return R.layout.forum_statistics_cardwithlist_item_light;
			}
		}

		@Override
		public CardHeader initCardHeader() {
			HeaderCard header = new HeaderCard(getContext());
			header.setTitle(ForumStatisticsFragment.this.getString(R.string.statistics));

			return header;
		}

		@Override
		public List<ListObject> initChildren() {
			rowCards = new ArrayList<ListObject>();
			// Rows keep the order of statRows and all share the same icon.
			for (StatRow row : statRows) {
				StatRowCard rowCard = new StatRowCard(this);
				rowCard.title = row.label;
				rowCard.value = row.value;
				rowCard.iconRes = R.drawable.label_variant_outline;

				rowCards.add(rowCard);
			}
			return rowCards;
		}

		@Override
		public View setupChildView(int position, ListObject listObject, View convertView,
				ViewGroup parent) {
			TextView title = (TextView) convertView.findViewById(R.id.row_label);
			TextView value = (TextView) convertView.findViewById(R.id.row_value);
			ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

			StatRowCard viewCard = (StatRowCard) listObject;
			title.setText(viewCard.title);
			// Values longer than 20 characters are cut to 19 and suffixed, so a 25-character value
			// displays as 22 characters; a value of exactly 20 is shown whole.
			if (viewCard.value.length() > 20) {
				value.setText(viewCard.value.substring(0, 19) + "...");
			} else {
				value.setText(viewCard.value);
			}
			icon.setImageResource(viewCard.iconRes);
			// Tinting with the value's text colour keeps the icon matched to the themed layout.
			icon.setColorFilter(value.getCurrentTextColor());

			return convertView;
		}

		public void setStats(List<StatRow> statRows) {
			this.statRows = statRows;
			// The rows are assigned before init() so that initChildren sees them.
			init();
		}

		// **************************************************
		// Inner Class
		// **************************************************

		public class StatRowCard extends DefaultListObject {
			public String title;
			public String value;
			public int iconRes;

			public StatRowCard(Card parentCard) {
				super(parentCard);
				// The click toast shows the full value, which the row itself may have truncated.
				initClickListener();
			}

			public final void initClickListener() {
				setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(LinearListView parent, View view,
							int position, ListObject card) {
						StatRowCard rowCard = (StatRowCard) card;
						Toast.makeText(appContext, rowCard.value, Toast.LENGTH_LONG).show();
					}

				});
			}
		}

		public class HeaderCard extends CardHeader {
			/**
			 * A null or empty URL hides the header icon view entirely.
			 */
			public String imageUrl;

			public HeaderCard(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);

			}

			@SuppressWarnings("deprecation")
			@Override
			public void setupInnerViewElements(ViewGroup parent, View view) {
				if (view == null)
					return;

				// Setup View
				SimpleDraweeView cover = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
				if (cover != null) {
					if (TextUtils.isEmpty(imageUrl)) {
						cover.setVisibility(View.GONE);
					} else {
						try {
							// Passing the old controller lets Fresco reuse it for the new request,
							// and animated images are not auto-played. A parse or build failure is
							// logged and leaves the icon unchanged.
							DraweeController controller = Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
											.build())
									.setAutoPlayAnimations(false)
									.setOldController(cover.getController())
									.build();

							cover.setController(controller);
						} catch (Exception ex) {
							Logger.logException(ex);
						}
					}
				}

				TextView title = (TextView) view.findViewById(R.id.card_header_title);
				if (title != null) {
					// mTitle holds the value given to setTitle in initCardHeader.
					title.setText(mTitle);

					if (appContext.themeManager.isDarkTheme()) {
						// The single-argument getColor is deprecated, which is why the method
						// suppresses deprecation warnings.
						title.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						title.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}
	}

	// **************************************************
	// Inner Class (Animation)
	// **************************************************

	public class ProgressHider implements Animation.AnimationListener {
		public ProgressBar progressBar;

		public ProgressHider(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// A view animation does not change the view's visibility, so without this line the bar
			// would reappear when the fade ends.
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}

	// **************************************************
	// Inner Class (Loading)
	// **************************************************

	public class StatisticsLoader extends BackgroundTask<Void, Void, ForumTopicsResult<ForumStatistics>> {
		@Override
		public void onPreExecute() {
			showProgress();
		}

		@Override
		public ForumTopicsResult<ForumStatistics> doInBackground(Void... params) {
			try {
				// The client is created lazily. If module is null this throws and the catch below
				// returns null.
				if (getModule().client == null) {
					appContext.forumManager.initClient(moduleId);
				}

				return appContext.forumManager.getStatistics(moduleId);
			} catch (Exception ex) {
				Logger.logException(ex);
				// A null result leads to the empty view with no toast.
				return null;
			}
		}

		@Override
		public void onProgressUpdate(Void... values) {

		}

		@Override
		public void onPostExecute(ForumTopicsResult<ForumStatistics> data) {
			// getString, getActivity and the view lookups need an attached fragment, so a result
			// that arrives after detaching is dropped.
			if (!isAdded()) return;

			if (data != null && data.success && data.data != null) {
				// The default-locale format adds grouping, so 1234567 becomes "1,234,567" in an
				// English locale.
				DecimalFormat df = new DecimalFormat();
				List<StatRow> statRows = new ArrayList<StatRow>();

				// Build stat Rows
				if (data.data.totalThreads != null) {
					StatRow statRow = new StatRow();
					statRow.label = getString(R.string.total_threads);
					statRow.value = df.format(data.data.totalThreads);
					statRows.add(statRow);			
				}
				if (data.data.totalPosts != null) {
					StatRow statRow = new StatRow();
					statRow.label = getString(R.string.total_posts);
					statRow.value = df.format(data.data.totalPosts);
					statRows.add(statRow);			
				}
				if (data.data.totalMembers != null) {
					StatRow statRow = new StatRow();
					statRow.label = getString(R.string.total_members);
					statRow.value = df.format(data.data.totalMembers);
					statRows.add(statRow);			
				}
				if (data.data.activeMembers != null) {
					StatRow statRow = new StatRow();
					statRow.label = getString(R.string.active_members);
					statRow.value = df.format(data.data.activeMembers);
					statRows.add(statRow);			
				}

				if (data.data.totalOnline != null) {
					StatRow statRow = new StatRow();
					statRow.label = getString(R.string.total_online);
					statRow.value = df.format(data.data.totalOnline);
					statRows.add(statRow);			
				}
				if (data.data.guestOnline != null) {
					StatRow statRow = new StatRow();
					statRow.label = getString(R.string.guest_online);
					statRow.value = df.format(data.data.guestOnline);
					statRows.add(statRow);			
				}
				
				// Show the statistics card
				if (statRows.size() > 0) {
					StatisticsCard card = new StatisticsCard(appContext);
					card.setStats(statRows);

					// The first successful load calls setCard. Later loads go through replaceCard instead.
					if (getStatisticsCard().getCard() == null) {
						getStatisticsCard().setCard(card);
					} else {
						getStatisticsCard().replaceCard(card);
					}

					getStatisticsCard().setVisibility(View.VISIBLE);
					getEmptyView().setVisibility(View.GONE);
				} else {
					getStatisticsCard().setVisibility(View.GONE);
					getEmptyView().setVisibility(View.VISIBLE);
				}
			} else {
				getStatisticsCard().setVisibility(View.GONE);
				getEmptyView().setVisibility(View.VISIBLE);
				// A toast appears only on the failure path and only for a non-empty server
				// message.
				if (data != null && data.message != null && data.message.length() > 0) {
					Toast.makeText(getActivity(), data.message, Toast.LENGTH_LONG).show();
				}
			}

			// The progress bar fades out on every outcome, including errors.
			fadeOutProgress();
		}

	}

	// **************************************************
	// Getters
	// **************************************************

	private ForumModule getModule() {
		// Returns the module resolved in onActivityCreated, which may be null if the lookup found
		// nothing.
		return module;
	}

	private TextView getEmptyView() {
		return emptyView;
	}

	private CardViewNative getStatisticsCard() {
		return statisticsCard;
	}
}
