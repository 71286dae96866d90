/*
 * Shows a paged list of forum topics for one module and display mode: browsing a forum,
 * subscribed, participated, unread, timeline, started-by, replied-by or search. In subscribed
 * mode, forum rows can appear above the topics. LoadTopicsTask fetches page page+1 in the
 * background, then on the UI thread turns the forums and topics into ForumListItem rows and
 * appends them to TopicListAdapter, advancing page and clearing hasMore when a short page arrives.
 * Refresh, pull-to-refresh and a posted new topic all reset page to -1 and hasMore to true, re-add
 * the loading footer and start a fresh task, while scrolling onto the footer fetches the next page
 * once the previous task has finished. Positions from clicks and context menus include an optional
 * spacer header, so headerOffset is subtracted before adapter lookups, and scroll gestures hide or
 * show the floating button and the host's app bar.
 */
package app.forum;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextMenu;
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.context.Constants.DisplayMode;
import com.appyet.context.Constants.Screen;
import com.appyet.view.MultiSwipeRefreshLayout;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.facebook.drawee.view.SimpleDraweeView;
import com.full.excel.course.R;
import com.github.clans.fab.FloatingActionButton;

import api.ForumHelper;
import common.BackgroundTask;
import common.ColorUtils;
import common.MenuIconUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import model.ForumInfo;
import model.ForumListItem;
import model.ForumModule;
import model.TopicInfo;
import util.DateUtils;
import util.DimensionUtils;
import util.Logger;
import util.ThemeUtils;

/**
 * Implements the search view, refresh and scroll-gesture callbacks itself, so setupSearchView,
 * swipeRefresh and listView each register this fragment directly as their listener.
 */
public class ForumTopicFragment extends Fragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, SwipeRefreshLayout.OnRefreshListener, ObservableScrollViewCallbacks {
    /**
     * Implemented by the host activity; onAttach casts the activity to it, and selectTopic calls
     * it with the row's module, forum and topic ids.
     */
    public interface OnTopicSelectedListener {
        void onTopicSelected(Long moduleId, String forumId, String topicId);
    }

    public OnTopicSelectedListener listener;
    /**
     * Built together with the fragment, so it posts to the looper of the thread that created the
     * fragment; onRefresh uses it to stop the pull spinner after a fixed delay.
     */
    public final Handler handler = new Handler();
    public MultiSwipeRefreshLayout swipeRefresh;
    public MenuItem searchMenuItem = null;
    /**
     * Query received through ARG_SEARCH_QUERY and handed to searchTopics when the mode is Search.
     */
    public String searchQuery;

    public View footerView;
    public View headerView;
    /**
     * Number of spacer header rows placed before the first adapter row, either 0 or 1; a list
     * position minus this value gives the adapter position.
     */
    public int headerOffset;
    public ApplicationContext appContext;
    public long moduleId;
    public String forumId;
    public com.appyet.data.Module module;
    public ForumModule forumModule;
    public TopicListAdapter adapter;
    /**
     * Cleared when a page returns fewer than pageSize topics, or by the single-request modes;
     * while false, scrolling to the end starts no load and the footer is taken away.
     */
    public boolean hasMore = true;
    /**
     * Set in onPreExecute and cleared on every exit path of onPostExecute, so the scroll listener
     * does not start another load while one is running.
     */
    public boolean loading = false;
    /**
     * Index of the last page shown; -1 means none, so the next task asks for page 0 and
     * onPostExecute raises this field to 0.
     */
    public int page = -1;
    public int pageSize = 20;
    public int initialPage = 0;
    public ObservableListView listView;
    public TextView emptyView;
    /**
     * Most recent load; null only before the first load, which onActivityCreated uses to tell a
     * new fragment from one whose view is being rebuilt.
     */
    public LoadTopicsTask loadTask;
    public String userName;
    public String userId;
    public DisplayMode displayMode;
    public SearchView searchView;
    public FloatingActionButton floatingButton;
    /**
     * Set for Browse mode when the options menu is built; gesture handling only moves the floating
     * button while this is true.
     */
    public boolean fabVisible = false;
    public MainActivity mainActivity;

    /**
     * Reads actionBarSize from the activity theme as a pixel size, giving -1 when the theme does
     * not define it; the typed array is recycled once read.
     */
    public int getActionBarHeight() {
        final int[] attr = new int[] { R.attr.actionBarSize };
        final TypedArray array = getActivity().obtainStyledAttributes(attr);
        int actionBarHeight = array.getDimensionPixelSize(0, -1);
        array.recycle();
        return actionBarHeight;
    }

    /**
     * Maps a list position to its row view on screen; for example, with first visible position 10,
     * position 12 is child 2, and any position outside the visible range yields null.
     */
    private View getChildViewAt(final int position) {
        try {
            if (position < this.listView.getFirstVisiblePosition() || position > listView.getLastVisiblePosition()) {
                return null;
            }
            // Child views exist only for rows on screen, so the child index is the position minus
            // the first visible position.
            return this.listView.getChildAt(position - this.listView.getFirstVisiblePosition());
        } catch (Exception ex) {
            Logger.logException(ex);
        }

        return null;
    }

    /**
     * Fades the progress bar out and lets HideProgressListener set it to gone when the fade ends,
     * since the animation alone would leave it visible; nothing happens once the view is gone.
     */
    private void hideProgress() {
        try {
            if (getView() != null) {
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                fadeOut.setAnimationListener(new HideProgressListener(progress));
                progress.startAnimation(fadeOut);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Opens a forum inside the parent fragment's child container, either as another
     * ForumTopicFragment in Browse mode or as a ForumBrowseFragment, and returns without change
     * when the forum is unknown. It needs this fragment to be nested, because getParentFragment
     * supplies the fragment manager.
     */
    public void openForum(final Long moduleId, final String forumId, final String sectionId) {
        try {
            final ForumModule forumModule = appContext.forumManager.getForumModule(moduleId);
            final ForumInfo forum = appContext.forumManager.getForumInfo(moduleId, forumId);

            if (forum == null) {
                return;
            }

            // found is set when a non-group forum's id appears in the module's forum list; group
            // forums skip the scan.
            boolean found = false;
            if (!forum.isGroup) {
                for (ForumInfo sectionInfo : forumModule.forums) {
                    if (sectionInfo.forumId.equals(forumId)) {
                        found = true;
                        break;
                    }
                }
            }

            // Group forums and listed forums take the inner choice between the two screens; any
            // other forum opens as a topic list.
            if (forum.isGroup || found) {
                if (sectionId == forumId) {
                    ForumTopicFragment fragment = new ForumTopicFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("ARG_FORUM_ID", forumId);
                    bundle.putLong("ARG_MODULE_ID", moduleId);
                    bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                    fragment.setArguments(bundle);

                    FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                    // Adding to the back stack lets the back button return here; this fragment
                    // keeps its fields and reuses its adapter when its view is rebuilt.
                    transaction.addToBackStack("ForumTopicFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                } else {
                    ForumBrowseFragment fragment = new ForumBrowseFragment();
                    Bundle bundle = new Bundle();
                    // The browse screen reads keys named differently from the ARG_ keys the topic
                    // list uses.
                    bundle.putString("ForumId", forumId);
                    bundle.putLong("ModuleId", moduleId);
                    fragment.setArguments(bundle);

                    FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.forum_browse_root_frame, fragment, "ForumBrowseFragment");
                    transaction.addToBackStack("ForumBrowseFragment");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                }
            } else {
                ForumTopicFragment fragment = new ForumTopicFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARG_FORUM_ID", forumId);
                bundle.putLong("ARG_MODULE_ID", moduleId);
                bundle.putSerializable("ARG_DISPLAY_MODE", DisplayMode.Browse);
                fragment.setArguments(bundle);

                FragmentTransaction transaction = this.getParentFragment().getChildFragmentManager().beginTransaction();
                transaction.replace(R.id.forum_topic_root_frame, fragment, "ForumTopicFragment");
                transaction.addToBackStack("ForumTopicFragment");
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * position is already an adapter position, and "-1" is passed as the section id.
     */
    private void openForumItem(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            openForum(moduleId, item.forumId, "-1");
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Forum rows and missing items are ignored. The item is stored in forumState before the
     * listener runs, so the listener can read it from there.
     */
    private void selectTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }

            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            appContext.forumState.selectedItem = item;
            this.listener.onTopicSelected(moduleId, item.forumId, item.topicId);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    /**
     * Sets up the action bar search field: text direction, collapsed by default, hint text,
     * searchable info and this fragment as the submit and close listener.
     */
    private void setupSearchView() {
        try {
            searchView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            searchView.setTextDirection(View.TEXT_DIRECTION_LOCALE);

            searchView.setIconifiedByDefault(true);
            searchView.setQueryHint(this.getString(R.string.search));

            // Searchable info comes from the host activity's component and is skipped when the
            // search service is unavailable.
            SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
            if (null != searchManager) {
                SearchableInfo sinfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                searchView.setSearchableInfo(sinfo);
            }

            searchView.setOnQueryTextListener(this);
            searchView.setOnCloseListener(this);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }

    /**
     * position is a list position from the context menu, reduced here by headerOffset, and
     * non-topic rows are ignored. The shared text is the title, a blank line, then the link text
     * built from the module and topic.
     */
    private void shareTopic(int position) {
        try {
            ForumListItem item = adapter.getItem(position - headerOffset);

            if (item == null) {
                return;
            }

            if (item.type != ForumListItem.ItemType.Topic) {
                return;
            }

            String topicUrl = ForumHelper.buildShareText(forumModule, item.topicId, item.title, item.forumId, item.isAnnouncement);

            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, item.title + "\n\n" + topicUrl);
            shareIntent.setType("text/plain");
            // A chooser lets the user pick the target app each time the topic is shared.
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share)));
        } catch (Exception ex) {
            Logger.logException(ex);
        } catch (Error ex) {
            Logger.logError(ex);
        }
    }

    /**
     * Shows the progress bar at once with no fade in, unlike hideProgress.
     */
    private void showProgress() {
        try {
            ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
            progress.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            Logger.logException(ex);
        }

    }


    /**
     * Flips the subscribe mark on the visible row before the server call, based on the item's
     * current state. ToggleSubscribeTask then flips the item itself and undoes both if the call
     * fails. getChildViewAt takes the raw list position because it works on on-screen children.
     */
    private void toggleSubscribe(int position) {
        try {
            ForumListItem item = adapter.getItem(position - headerOffset);
            if (item.isSubscribed) {
                getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.GONE);
            } else {
                getChildViewAt(position).findViewById(R.id.subscribe_icon).setVisibility(View.VISIBLE);
            }

            // A new task is made for each toggle; it receives the list position and applies
            // headerOffset itself.
            ToggleSubscribeTask task = new ToggleSubscribeTask(position);
            task.execute();
        } catch (Exception ex) {
            Logger.logException(ex);
        } catch (Error ex) {
            Logger.logError(ex);
        }
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Returning false leaves typing to the search view's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing the expanded field returns the toolbar to its normal state once the search
        // screen opens.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }

        return true;
    }

    @Override
    public boolean onClose() {
        // Returning false keeps the default close behaviour.
        return false;
    }

    @Override
    public void onRefresh() {
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);

        // A running load is left alone and no second one starts; the spinner still stops after the
        // delay.
        if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

            if (this.displayMode == DisplayMode.Subscribed) {
                // Subscribed mode drops cached subscription data first, so the reload fetches it
                // again.
                appContext.forumManager.invalidateSubscriptions(moduleId);
            }

            if (this.adapter != null) {
                // Clearing empties the list before the new first page arrives; both the list and
                // the empty view stay hidden until the result decides which one to show.
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1; //set it as -1 so after calling increment, page will become 0
            hasMore = true;
            // The footer was removed when hasMore went false, so it is added back only if missing,
            // which keeps at most one footer.
            if (listView.getFooterViewsCount() == 0) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }


    /**
     * Serves both forum and topic rows; each row's type picks the layout and holder fields that
     * getView uses. itemLayout is the themed topic card chosen when the adapter is built.
     */
    public class TopicListAdapter extends ArrayAdapter<ForumListItem> {
        public ApplicationContext appContext;
        public LayoutInflater inflater;
        public int itemLayout;

        public TopicListAdapter(Context context, int resource, List<ForumListItem> items, int itemLayout) {
            super(context, resource, items);
            this.appContext = (ApplicationContext) context.getApplicationContext();
            this.itemLayout = itemLayout;
            this.inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getViewTypeCount() {
            // There is one view type per ForumListItem.ItemType value, and getItemViewType returns
            // the enum ordinal, so this count must cover every ordinal for rows to be recycled by
            // type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ForumListItem item = adapter.getItem(position);
            return item.type.ordinal();
        }

        /**
         * Recycled views arrive with the same view type, so a reused view's tag holder already has
         * the fields for that kind of row.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (getItemViewType(position) == ForumListItem.ItemType.Forum.ordinal()) {
                try {
                    ViewHolder holder;
                    if (convertView == null) {
                        // Forum rows use a dark or light card chosen by the current theme when the
                        // view is first inflated.
                        if (appContext.themeManager.isDarkTheme()) {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_dark, null, false);
                        } else {
                            convertView = inflater.inflate(R.layout.forum_browse_item_card_light, null, false);
                        }

                        holder = new ViewHolder();
                        holder.forumIcon = (ImageView) convertView.findViewById(R.id.icon);
                        holder.forumNameView = (TextView) convertView.findViewById(R.id.title);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    holder.forumNameView.setText(item.forumName);

                    if (appContext.themeManager.isDarkTheme()) {
                        // A forum is dimmed to the footer colour only when the module tracks
                        // unread state, the user is logged in and the forum is read; otherwise it
                        // gets the title colour. For example, when logged out, every forum shows
                        // the title colour.
                        if (forumModule.tracksUnread() && forumModule.isLoggedIn() && !item.isUnread) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.tracksUnread() && forumModule.isLoggedIn() && !item.isUnread) {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.forumNameView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                            holder.forumIcon.setColorFilter(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            } else {
                try {
                    ViewHolder holder;
                    if (convertView == null) {
                        // Topic rows inflate the card layout given to the adapter and look up each
                        // topic field once per new view.
                        convertView = inflater.inflate(this.itemLayout, null, false);

                        holder = new ViewHolder();
                        holder.titleView = (TextView) convertView.findViewById(R.id.topictitle);
                        holder.replyCountView = (TextView) convertView.findViewById(R.id.reply_num);
                        holder.replyIcon = (ImageView) convertView.findViewById(R.id.reply_icon);
                        holder.breaker = (ImageView) convertView.findViewById(R.id.breaker);
                        holder.likeCountView = (TextView) convertView.findViewById(R.id.like_num);
                        holder.likeIcon = (ImageView) convertView.findViewById(R.id.like_icon);
                        holder.breaker3 = (ImageView) convertView.findViewById(R.id.breaker3);
                        holder.viewCountView = (TextView) convertView.findViewById(R.id.view_num);
                        holder.viewIcon = (ImageView) convertView.findViewById(R.id.view_icon);
                        holder.breaker2 = (ImageView) convertView.findViewById(R.id.breaker2);
                        holder.subscribeIcon = (ImageView) convertView.findViewById(R.id.subscribe_icon);
                        holder.authorView = (TextView) convertView.findViewById(R.id.topicauthor);
                        holder.shortContentView = (TextView) convertView.findViewById(R.id.shortcontent);
                        holder.timeView = (TextView) convertView.findViewById(R.id.topictime);
                        holder.userIcon = (SimpleDraweeView) convertView.findViewById(R.id.usericon);
                        holder.stickyIcon = (ImageView) convertView.findViewById(R.id.topic_sticky);
                        holder.announcementIcon = (ImageView) convertView.findViewById(R.id.topic_ann);
                        holder.closedIcon = (ImageView) convertView.findViewById(R.id.close);
                        holder.forumTitleLayout = (RelativeLayout) convertView.findViewById(R.id.forumtitle_lay);
                        holder.forumTitleView = (TextView) convertView.findViewById(R.id.forumtitle);

                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ForumListItem item = adapter.getItem(position);

                    if (appContext.themeManager.isDarkTheme()) {
                        // Same dimming rule as forum rows: a read topic turns footer-coloured only
                        // when unread tracking applies and the user is logged in.
                        if (forumModule.tracksUnread() && forumModule.isLoggedIn() && !item.isUnread) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
                        }
                    } else {
                        if (forumModule.tracksUnread() && forumModule.isLoggedIn() && !item.isUnread) {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        } else {
                            holder.titleView.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
                        }
                    }

                    // The strike flag is both set and cleared because a recycled row may still
                    // carry it from a deleted topic.
                    if (item.isDeleted) {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    } else {
                        holder.titleView.setPaintFlags(holder.titleView.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    }

                    holder.titleView.setText(item.title);

                    // Secondary text always takes the theme's footer colour; only the title
                    // changes with read state.
                    if (appContext.themeManager.isDarkTheme()) {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_dark_footer));
                    } else {
                        holder.authorView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.replyCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.likeCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.viewCountView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.timeView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                        holder.shortContentView.setTextColor(appContext.getResources().getColor(R.color.theme_light_footer));
                    }

                    // set name of user
                    String displayUserName = item.authorName;
                    // Falls back from authorName to authorDisplayName to authorLoginName; if all
                    // three are null, the field is cleared so a recycled row shows no old name.
                    if (displayUserName == null) {
                        displayUserName = item.authorDisplayName;
                    }
                    if (displayUserName == null) {
                        displayUserName = item.authorLoginName;
                    }

                    if (displayUserName == null) {
                        holder.authorView.setText("");
                    } else {
                        holder.authorView.setText(displayUserName);
                    }

                    // A zero count hides the number and its icon; for example, replyCount 0 hides
                    // both reply views.
                    if (item.viewCount > 0) {
                        holder.viewCountView.setText(String.valueOf(item.viewCount));
                        holder.viewCountView.setVisibility(View.VISIBLE);
                        holder.viewIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.viewCountView.setVisibility(View.GONE);
                        holder.viewIcon.setVisibility(View.GONE);
                    }

                    if (item.replyCount > 0) {
                        holder.replyCountView.setText(String.valueOf(item.replyCount));
                        holder.replyCountView.setVisibility(View.VISIBLE);
                        holder.replyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.replyCountView.setVisibility(View.GONE);
                        holder.replyIcon.setVisibility(View.GONE);
                    }

                    // The like count also controls breaker3, which is shown and hidden together
                    // with the like icon.
                    if (item.likeCount > 0) {
                        holder.likeCountView.setText(String.valueOf(item.likeCount));
                        holder.likeCountView.setVisibility(View.VISIBLE);
                        holder.likeIcon.setVisibility(View.VISIBLE);
                        holder.breaker3.setVisibility(View.VISIBLE);
                    } else {
                        holder.likeCountView.setVisibility(View.GONE);
                        holder.likeIcon.setVisibility(View.GONE);
                        holder.breaker3.setVisibility(View.GONE);
                    }

                    // set time of topic
                    Date date = item.lastPostDate;
                    // The last post date is preferred, and postDate is used only when it is
                    // missing.
                    if (date == null) {
                        date = item.postDate;
                    }

                    if (date != null) {
                        holder.timeView.setVisibility(View.VISIBLE);

                        // Dates on the current day show a time and other dates show a date, both
                        // in the device's default time zone.
                        if (DateUtils.isSameDay(date, new Date())) {
                            holder.timeView.setText(DateUtils.formatTime(appContext, date, TimeZone.getDefault()));
                        } else {
                            holder.timeView.setText(DateUtils.formatDate(appContext, date, TimeZone.getDefault()));
                        }
                    } else {
                        // With no date, the time view stays visible but empty, so the separator
                        // count below still includes it.
                        holder.timeView.setVisibility(View.VISIBLE);
                        holder.timeView.setText("");
                    }

                    // set the short content of this topic
                    if (item.shortContent != null && item.shortContent.length() > 0) {
                        holder.shortContentView.setText(item.shortContent);
                        holder.shortContentView.setVisibility(View.VISIBLE);
                    } else {
                        holder.shortContentView.setVisibility(View.GONE);
                    }

                    // set the user icon
                    if (item.avatarUrl != null && item.avatarUrl.length() > 0) {
                        // The drawee view loads the avatar from its URL; without one, a themed
                        // default avatar is set so a recycled row keeps none of the old image.
                        Uri uri = Uri.parse(item.avatarUrl);
                        holder.userIcon.setImageURI(uri);
                    } else {
                        if (appContext.themeManager.isDarkTheme()) {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_dark);
                        } else {
                            holder.userIcon.setImageResource(R.drawable.default_avatar_light);
                        }
                    }

                    // The closed, sticky and announcement icons each follow their flag; the sticky
                    // and announcement flags are also forced on for rows taken from the pinned and
                    // announcement lists.
                    if (item.isClosed) {
                        holder.closedIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.closedIcon.setVisibility(View.GONE);
                    }

                    if (item.isSticky) {
                        holder.stickyIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.stickyIcon.setVisibility(View.GONE);
                    }

                    if (item.isAnnouncement) {
                        holder.announcementIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.announcementIcon.setVisibility(View.GONE);
                    }

                    // Both separators are hidden first, then shown according to how many of reply
                    // count, view count and time are visible. For example, 5 replies, 0 views and
                    // a date give 2 visible with time among them, so only breaker2 shows.
                    holder.breaker.setVisibility(View.GONE);
                    holder.breaker2.setVisibility(View.GONE);

                    int visibleCount = 0;
                    if (holder.replyCountView.getVisibility() == View.VISIBLE) visibleCount++;
                    if (holder.viewCountView.getVisibility() == View.VISIBLE) visibleCount++;
                    if (holder.timeView.getVisibility() == View.VISIBLE) visibleCount++;

                    if (visibleCount == 3) {
                        holder.breaker.setVisibility(View.VISIBLE);
                        holder.breaker2.setVisibility(View.VISIBLE);
                    } else if (visibleCount == 2) {
                        if (holder.replyCountView.getVisibility() == View.VISIBLE && holder.viewCountView.getVisibility() == View.VISIBLE && holder.timeView.getVisibility() == View.GONE) {
                            holder.breaker.setVisibility(View.VISIBLE);
                            holder.breaker2.setVisibility(View.GONE);
                        } else {
                            holder.breaker.setVisibility(View.GONE);
                            holder.breaker2.setVisibility(View.VISIBLE);
                        }
                    }

                    // The subscribe mark follows the item, which also puts it back after a failed
                    // toggle calls notifyDataSetChanged.
                    if (item.isSubscribed) {
                        holder.subscribeIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.subscribeIcon.setVisibility(View.GONE);
                    }
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }

            return convertView;
        }
    }

    /**
     * Shared by both kinds of row: forum rows fill only forumNameView and forumIcon, and topic
     * rows fill the rest.
     */
    public class ViewHolder {
        public TextView titleView; //title
        public TextView authorView; //name
        public TextView replyCountView; //reply number
        public ImageView replyIcon; // reply_icons
        public ImageView breaker; // breaker
        public TextView likeCountView; //like number
        public ImageView likeIcon; // like icon
        public ImageView breaker3; // breaker3
        public TextView viewCountView; // view number
        public ImageView viewIcon; // view icons
        public ImageView breaker2; // breaker2
        public ImageView subscribeIcon; // subscribe_icon
        public SimpleDraweeView userIcon; // usericon
        public TextView shortContentView; // shortcontent
        public TextView timeView; // time
        public ImageView stickyIcon; // topic_sticky
        public ImageView announcementIcon; // topic_ann
        public ImageView closedIcon; // mark the closed topic
        public RelativeLayout forumTitleLayout; // mark the forum title
        public TextView forumTitleView; // mark the forum title
        public TextView forumNameView; // forum name in a forum row
        public ImageView forumIcon; // forum icon in a forum row
    }

    /**
     * Fetches the next page for the current mode in the background and merges it into the list on
     * the UI thread. Each load uses a new instance, so all result fields start empty.
     */
    public class LoadTopicsTask extends BackgroundTask<Void, Void, Boolean> {
        /**
         * Stays true unless a StartedBy or RepliedBy result reports failure.
         */
        public boolean success = true;
        public String errorMessage;
        public List<ForumInfo> forums;
        public List<TopicInfo> topics;
        public List<TopicInfo> pinnedTopics;
        public List<TopicInfo> announcements;

        @Override
        public void onPreExecute() {
            // Progress shows only while the list is empty; later pages rely on the footer row
            // instead.
            loading = true;
            if (adapter == null || adapter.getCount() == 0) {
                showProgress();
            }
        }

        @Override
        public Boolean doInBackground(Void... params) {
            try {
                // The page to fetch; page itself advances only after a result arrives, so a failed
                // load can be retried for the same page.
                int tmpPage = page + 1;

                // Module config and session are loaded lazily here. When no session exists, the
                // stored login details are applied if the manager is not yet authenticated, and
                // the module is then marked loaded.
                if (forumModule.config == null) {
                    appContext.forumManager.loadModule(moduleId);
                }

                if (forumModule.session == null) {
                    if (!appContext.forumManager.isAuthenticated()) {
                        String login = appContext.forumHelper.getLoginName(forumModule);
                        String password = appContext.forumHelper.getLoginPassword(forumModule);
                        appContext.forumManager.setAuthentication(login, password);
                    }

                    appContext.forumManager.markLoaded(moduleId);
                }

                if (displayMode == DisplayMode.Browse) {
                    // Browse mode fetches pinned ("TOP") and announcement ("ANN") topics only for
                    // the first page, using the same page size as regular topics.
                    if (tmpPage == 0) {
                        pinnedTopics = appContext.forumManager.getTopics(moduleId, forumId, tmpPage, pageSize, "TOP");
                        announcements = appContext.forumManager.getTopics(moduleId, forumId, tmpPage, pageSize, "ANN");
                    }

                    topics = appContext.forumManager.getTopics(moduleId, forumId, tmpPage, pageSize, "");
                } else if (displayMode == DisplayMode.Subscribed) {
                    topics = appContext.forumManager.getSubscribedTopics(moduleId, tmpPage, pageSize);

                    // On the first page, Subscribed mode also refreshes subscriptions and fetches
                    // subscribed forums, which become forum rows above the topics.
                    if (tmpPage == 0) {
                        appContext.forumManager.refreshSubscriptions(moduleId);
                        forums = appContext.forumManager.getSubscribedForums(moduleId);
                    }
                } else if (displayMode == DisplayMode.Participated) {
                    topics = appContext.forumManager.getParticipatedTopics(moduleId, tmpPage, pageSize, userName, userId);
                } else if (displayMode == DisplayMode.Unread) {
                    topics = appContext.forumManager.getUnreadTopics(moduleId, tmpPage, pageSize);
                } else if (displayMode == DisplayMode.Timeline) {
                    topics = appContext.forumManager.getTimelineTopics(moduleId, tmpPage, pageSize);
                } else if (displayMode == DisplayMode.StartedBy){
                    // Started-by and replied-by come from one request with no paging, so hasMore
                    // is cleared; a null result leaves topics null.
                    ForumHelper.ForumTopicsResult<List<TopicInfo>> result = appContext.forumManager.getStartedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.RepliedBy){
                    ForumHelper.ForumTopicsResult<List<TopicInfo>> result = appContext.forumManager.getRepliedByTopics(moduleId, userName, userId);
                    if (result != null) {
                        topics = result.data;
                        success = result.success;
                        errorMessage = result.message;
                    }
                    hasMore = false;
                } else if (displayMode == DisplayMode.Search){
                    topics = appContext.forumManager.searchTopics(moduleId, tmpPage, pageSize, searchQuery);
                }
            } catch (Exception ex) {
                // Any exception makes the result false, which onPostExecute reports with the
                // standard error toast.
                Logger.logException(ex);
                return false;
            }

            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            try {
                // The fragment may have been detached while the load ran, in which case no views
                // or resources are touched.
                if (!ForumTopicFragment.this.isAdded()) return;

                // A failed StartedBy or RepliedBy result shows its message when one exists, and
                // keeps any rows already loaded on screen.
                if (!success) {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(appContext, errorMessage, Toast.LENGTH_LONG).show();
                    }

                    if (adapter != null && adapter.getCount() > 0) {
                        emptyView.setVisibility(View.GONE);
                        listView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                        listView.setVisibility(View.GONE);
                    }
                    loading = false;
                    hideProgress();
                    return;
                }

                if (result != null && result == true) {
                    // Neither topics nor forums arrived, so page does not advance, and the empty
                    // view is shown unless rows are already loaded.
                    if (topics == null && forums == null) {
                        if (adapter == null || adapter.getCount() == 0) {
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        loading = false;
                        hideProgress();
                        return;
                    }

                    // Reaching this point means data arrived, so page now names the page just
                    // fetched, which is 0 after a reset.
                    page++;

                    if (page == 0) {
                        // if this is first page, then add first the pinned threads
                        if (pinnedTopics != null && pinnedTopics.size() > 0) {
                            // Each pinned and announcement topic is inserted at index 0,
                            // announcements after pinned ones, and deleted ones are skipped. For
                            // example, pinned [P1, P2], announcements [A1, A2] and topics [T1] end
                            // up as [A2, A1, P2, P1, T1].
                            for (TopicInfo topicInfo : pinnedTopics) {
                                if (topicInfo.isDeleted) {
                                    continue;
                                }
                                topicInfo.isSticky = true;
                                topics.add(0, topicInfo);
                            }
                        }

                        if (announcements != null && announcements.size() > 0) {
                            for (TopicInfo topicInfo : announcements) {
                                if (topicInfo.isDeleted) {
                                    continue;
                                }
                                topicInfo.isAnnouncement = true;
                                topics.add(0, topicInfo);
                            }
                        }
                    }

                    List<ForumListItem> items = new ArrayList<ForumListItem>();

                    // Forum rows are built first so they sit above this page's topic rows.
                    if (forums != null && forums.size() > 0) {
                        for (ForumInfo forum : forums) {
                            ForumListItem item = new ForumListItem();
                            item.type = ForumListItem.ItemType.Forum;
                            item.forumId = forum.forumId;
                            item.forumName = forum.name;
                            item.forumDescription = forum.description;
                            item.isUnread = forum.isUnread;
                            item.forumLogo = forum.logoUrl;
                            items.add(item);
                        }
                    }

                    // Each topic becomes a Topic row that carries its display fields and
                    // moderation flags.
                    for (TopicInfo topic : topics) {
                        ForumListItem item = new ForumListItem();
                        item.type = ForumListItem.ItemType.Topic;
                        item.forumId = topic.forumId;
                        item.topicId = topic.topicId;
                        item.title = topic.title;
                        item.isSticky = topic.isSticky;
                        item.isAnnouncement = topic.isAnnouncement;
                        item.isClosed = topic.isClosed;
                        item.isDeleted = topic.isDeleted;
                        item.replyCount = topic.replyCount;
                        item.isUnread = topic.isUnread;
                        item.viewCount = topic.viewCount;
                        item.authorName = topic.authorName;
                        item.authorDisplayName = topic.authorDisplayName;
                        item.authorLoginName = topic.authorLoginName;
                        item.likeCount = topic.likeCount;
                        item.lastPostDate = topic.lastPostDate;
                        item.postDate = topic.postDate;
                        item.shortContent = topic.shortContent;
                        item.avatarUrl = topic.avatarUrl;
                        item.isSubscribed = topic.isSubscribed;
                        item.canDelete = topic.canDelete;
                        item.canClose = topic.canClose;
                        item.isApproved = topic.isApproved;
                        item.canStick = topic.canStick;
                        item.canMove = topic.canMove;
                        item.canApprove = topic.canApprove;
                        item.canRename = topic.canRename;
                        item.canBan = topic.canBan;

                        items.add(item);
                    }

                    // The first result creates the adapter with the themed topic card, and later
                    // pages append to it; the adapter is also reattached if the list has none.
                    if (adapter == null) {
                        if (appContext.themeManager.isDarkTheme()) {
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_dark);
                        } else {
                            adapter = new TopicListAdapter(appContext, R.layout.forum_topic, items, R.layout.forum_topic_item_card_light);
                        }

                        listView.setAdapter(adapter);
                    } else {
                        adapter.addAll(items);
                        if (listView.getAdapter() == null) {
                            listView.setAdapter(adapter);
                        }
                    }

                    // A short page ends paging; for example, pageSize 20 with 13 topics clears
                    // hasMore. On page 0 in Browse mode, the count includes the pinned and
                    // announcement topics added above.
                    if (topics.size() < pageSize) {
                        hasMore = false;
                    }

                    // With no more pages, the loading footer is removed, so reaching the end no
                    // longer triggers loads.
                    if (!hasMore) {
                        listView.removeFooterView(footerView);
                    }

                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // After a reset, the list scrolls to the first row below the spacer header.
                    if (page == 0) {
                        listView.setSelectionAfterHeaderView();
                    }

                    loading = false;
                    hideProgress();
                } else {
                    // A false result comes from an exception in doInBackground and is reported
                    // with the standard error message.
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                    // Rows already loaded stay on screen, so scrolling to the footer asks again.
                    if (adapter == null || adapter.getCount() == 0) {
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    loading = false;
                    hideProgress();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
        }
    }

    /**
     * Sets the progress bar to gone once its fade-out animation ends.
     */
    public class HideProgressListener implements Animation.AnimationListener {

        public ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }
    }

    /**
     * position is the list position from the context menu, which counts the spacer header row.
     */
    public class ToggleSubscribeTask extends BackgroundTask<Void, Void, ForumHelper.ForumActionResult> {
        public int position;
        /**
         * The row being toggled, looked up in onPreExecute; doInBackground flips its isSubscribed
         * before calling the server.
         */
        public ForumListItem item;

        public ToggleSubscribeTask(int position) {
            this.position = position;
        }

        @Override
        public void onPreExecute() {
            // Shows progress and finds the adapter row by removing headerOffset; forum rows and
            // missing items cancel the task.
            super.onPreExecute();
            showProgress();
            try {
                item = adapter.getItem(position - headerOffset);
                if (item == null || item.type != ForumListItem.ItemType.Topic) {
                    this.cancel(false);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }

        @Override
        public ForumHelper.ForumActionResult doInBackground(Void... params) {
            try {
                // The flag is flipped before the request to match the mark toggleSubscribe already
                // changed on screen; its current value picks unsubscribe or subscribe.
                if (item.isSubscribed) {
                    item.isSubscribed = false;
                    return appContext.forumManager.unsubscribeTopic(moduleId, item.topicId);
                } else {
                    item.isSubscribed = true;
                    return appContext.forumManager.subscribeTopic(moduleId, item.topicId);
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // null signals an exception, which onPostExecute treats the same as a failed result.
            return null;
        }

        @Override
        public void onPostExecute(ForumHelper.ForumActionResult result) {
            // Progress is hidden whatever the outcome.
            hideProgress();

            // A null result, from an exception, and a failed result both switch the item and its
            // mark back and produce a toast: the server message when present, else the standard
            // error.
            if (result == null || !result.success) {
                item.isSubscribed = !item.isSubscribed;
                adapter.notifyDataSetChanged();
                if (result != null && !TextUtils.isEmpty(result.message)) {
                    Toast.makeText(getActivity(), result.message, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        swipeRefresh = (MultiSwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);

        int start = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_start_margin);
        int end = getResources().getDimensionPixelSize(R.dimen.swipe_refresh_progress_bar_end_margin);
        // The offset is the action bar height plus 50 dp; for example, a 168 px action bar and 150
        // px for 50 dp give 318 px, which is added to both the start and end margins.
        int offset = getActionBarHeight() + DimensionUtils.dpToPx(getContext(), 50.0F);

        swipeRefresh.setProgressViewOffset(false, start + offset, offset + end);

        // Both the list and the empty view count as swipeable children, so pulling also works when
        // the list is empty.
        swipeRefresh.setSwipeableChildren(R.id.list, R.id.empty);

        if (appContext.themeManager.isDarkTheme()) {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_dark));
        } else {
            swipeRefresh.setBackgroundColor(getResources().getColor(R.color.main_background_light));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            Bundle args = getArguments();
            this.moduleId = args.getLong("ARG_MODULE_ID");
            this.userName = args.getString("ARG_USER_NAME");
            this.userId = args.getString("ARG_USER_ID");
            this.searchQuery = args.getString("ARG_SEARCH_QUERY");
            // module and forumModule are looked up by moduleId, which getLong reads as 0 when the
            // key is missing.
            this.module = appContext.moduleManager.getModule(moduleId);
            this.forumModule = appContext.forumManager.getForumModule(this.moduleId);
            // displayMode decides which fetch LoadTopicsTask runs; with a null mode no fetch runs,
            // topics stays null and the empty view appears.
            this.displayMode = (DisplayMode)args.getSerializable("ARG_DISPLAY_MODE");

            // forumId is set only when it was passed in; modes other than Browse may have none.
            if (args.containsKey("ARG_FORUM_ID")) {
                this.forumId = args.getString("ARG_FORUM_ID");
            }

            View view = this.getView();
            this.emptyView = (TextView) view.findViewById(R.id.empty);
            this.listView = (ObservableListView) view.findViewById(R.id.list);

            headerOffset = 0;
            // Inside the main or search activity, a blank spacer header pushes rows below the
            // toolbar and headerOffset becomes 1. In MainActivity its height is the action bar
            // plus 54 dp; in the search activity it is the action bar plus 4 dp.
            if (getActivity() instanceof ForumSearchActivity || getActivity() instanceof MainActivity) {
                headerOffset = 1;
                int height = (getActivity() instanceof MainActivity) ? 50 : 0;
                headerView = new View(getActivity());
                headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getActionBarHeight() + DimensionUtils.dpToPx(appContext, height + 4)));
                headerView.setMinimumHeight(getActionBarHeight());
                headerView.setClickable(true);
                listView.addHeaderView(headerView);
            }

            listView.setScrollViewCallbacks(this);

            this.floatingButton = (FloatingActionButton) view.findViewById(R.id.float_action_button);

            // An unparsable theme colour is logged and the button keeps its default colours; the
            // pressed colour is the normal one darkened by 0.2.
            try {
                this.floatingButton.setColorNormal(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor));
                this.floatingButton.setColorPressed(ColorUtils.darken(Color.parseColor(appContext.themeManager.getTheme().FloatActionButtonBgColor), 0.2));
            } catch (Exception ex) {
                Logger.logException(ex);
            }

            // fabVisible is still false for a new fragment, so the button starts hidden until the
            // options menu shows it for Browse mode.
            if (fabVisible) {
                this.floatingButton.setVisibility(View.VISIBLE);
                this.floatingButton.show(false);
            } else {
                this.floatingButton.setVisibility(View.GONE);
                this.floatingButton.hide(false);
            }

            // Logged-out users go to sign-in; everyone else opens the new topic screen with
            // request code 4, which onActivityResult watches for.
            this.floatingButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (!forumModule.isLoggedIn()) {
                        Intent intent = new Intent(appContext, ForumSignInActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        appContext.startActivity(intent);
                    } else {
                        Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                        intent.putExtra("ARG_MODULE_ID", moduleId);
                        intent.putExtra("ARG_FORUM_ID", forumId);
                        startActivityForResult(intent, 4);
                    }
                }
            });


            // Both views stay hidden until a load result decides which one to show.
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // Long presses on rows open the context menu built in onCreateContextMenu.
            registerForContextMenu(listView);

            if (appContext.themeManager.isDarkTheme()) {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_dark));
            } else {
                emptyView.setTextColor(this.getResources().getColor(R.color.main_text_light));
            }

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position counts the header, so getItemAtPosition is used for the type
                    // check and the position is reduced before the adapter lookup.
                    ForumListItem item = (ForumListItem) parent.getItemAtPosition(position);
                    // The loading footer holds no item.
                    if (item == null) return;
                    if (item.type == ForumListItem.ItemType.Forum) {
                        openForumItem(position - headerOffset);
                    } else {
                        selectTopic(position - headerOffset);
                    }
                }
            });

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                // Starts the next page when the last row, the loading footer, comes into view;
                // this needs hasMore, no load in progress and a finished previous task.
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (hasMore) {
                        //if you have data, then check if you scrolled to the last element. If so, than load more data
                        if (visibleItemCount > 0 && totalItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
                            if (!loading && loadTask != null && loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                                loadTask = new LoadTopicsTask();
                                loadTask.execute();
                            }

                        }
                    }
                }
            });

            // The footer is added each time the view is created while more pages remain.
            if (hasMore) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }

            // A non-null task means this instance has loaded before, for example when it returns
            // from the back stack. Finished results are reattached instead of fetched again, and a
            // task still running shows its rows in its own onPostExecute.
            if (this.loadTask != null) {
                if (this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {
                    if (this.adapter != null) {
                        if (this.adapter.getCount() > 0) {
                            listView.setAdapter(this.adapter);
                            listView.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        } else {
                            listView.setAdapter(this.adapter);
                            listView.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        listView.setAdapter(this.adapter);
                        listView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // First creation starts loading page 0.
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // request 4 is the new topic screen
        if (requestCode == 4 && resultCode == 1) {
            // A new topic was posted, so the list restarts from page 0 in the same way a refresh
            // does.
            if (this.adapter != null) {
                adapter.clear();
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
            }
            page = -1;
            hasMore = true;
            if (listView.getFooterViewsCount() == 0) {
                footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                listView.addFooterView(footerView);
            }
            loadTask = new LoadTopicsTask();
            loadTask.execute();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.listener = (OnTopicSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnTopicSelectedListener");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to every fragment, so only the one visible to the
        // user handles them and the others return false.
        if (this.getUserVisibleHint()) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

            try {
                if (item.getItemId() == R.id.menu_toggle_subscribe) {
                    // info.position is a list position; toggleSubscribe and shareTopic subtract
                    // headerOffset themselves.
                    toggleSubscribe(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_share) {
                    shareTopic(info.position);
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_original_post) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_first_unread) {
                    return true;
                } else if (item.getItemId() == R.id.menu_jump_to_most_recent) {
                    return true;
                }
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        } else {
            return false;
        }

        // Reached for other items, or after an exception has been logged.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu lets this fragment add the refresh, new thread and search entries; the
        // application context is kept for the managers used throughout the fragment.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }

        appContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            ForumListItem item = adapter.getItem(info.position - headerOffset);
            String headerTitle = item.title;
            if (headerTitle != null) {
                menu.setHeaderTitle(headerTitle);
            }

            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.forum_topic_context_menu, menu);

            MenuItem subItem = menu.findItem(R.id.menu_toggle_subscribe);

            if (!this.forumModule.isLoggedIn()) {
                subItem.setVisible(false);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_topic_option_menu, menu);

        try {
            searchMenuItem = menu.findItem(R.id.menu_search);

            if (appContext.searchSettings.getSearchMode() == 1) {
                searchMenuItem.setVisible(true);
            }

            if (!this.forumModule.isLoggedIn() && !this.forumModule.canPost()) {
                searchMenuItem.setVisible(false);
            } else {
                searchMenuItem.setVisible(true);

                if (getActivity() instanceof MainActivity) {
                    searchView = (SearchView) searchMenuItem.getActionView();
                    setupSearchView();
                    searchMenuItem.setVisible(true);
                } else {
                    searchMenuItem.setVisible(false);
                }
            }

            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            MenuItem newThreadItem = menu.findItem(R.id.menu_new_thread);

            newThreadItem.setVisible(this.displayMode == DisplayMode.Browse);

            // The button's state is decided here, after the view exists; fabVisible then gates the
            // scroll gestures.
            fabVisible = (this.displayMode == DisplayMode.Browse);
            if (fabVisible) {
                this.floatingButton.show(false);
            } else {
                this.floatingButton.hide(false);
            }

            // A white bar (-1) gets grey600 icons; any other bar gets white ones.
            if (ThemeUtils.parseColor(appContext.themeManager.getTheme().ActionBarBgColor) != -1) {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, refreshItem, android.R.color.white);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintIcon(appContext, newThreadItem, android.R.color.white);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintIcon(appContext, searchMenuItem, android.R.color.white);
            } else {
                refreshItem.setIcon(R.drawable.refresh);
                MenuIconUtils.tintIcon(appContext, refreshItem, R.color.grey600);

                newThreadItem.setIcon(R.drawable.pencil_outline);
                MenuIconUtils.tintIcon(appContext, newThreadItem, R.color.grey600);

                searchMenuItem.setIcon(R.drawable.magnify);
                MenuIconUtils.tintIcon(appContext, searchMenuItem, R.color.grey600);
            }

            // Subscribe toggling is offered only in the context menu, so this entry is hidden.
            MenuItem subItem = menu.findItem(R.id.menu_toggle_subscribe);
            subItem.setVisible(false);
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so no layout params from the container are
        // applied.
        return inflater.inflate(R.layout.forum_topic_card, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_refresh) {

            if (this.loadTask == null || this.loadTask.getStatus() == BackgroundTask.TaskStatus.FINISHED) {

                if (this.displayMode == DisplayMode.Subscribed) {
                    appContext.forumManager.invalidateSubscriptions(moduleId);
                }

                if (this.adapter != null) {
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    listView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                }
                page = -1; //set it as -1 so after calling increment, page will become 0
                hasMore = true;
                if (listView.getFooterViewsCount() == 0) {
                    footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_loading, listView, false);
                    listView.addFooterView(footerView);
                }
                loadTask = new LoadTopicsTask();
                loadTask.execute();
            }
        } else if(item.getItemId() == R.id.menu_new_thread) {
            if (!this.forumModule.isLoggedIn()) {
                Intent intent = new Intent(appContext, ForumSignInActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                appContext.startActivity(intent);
            } else {
                Intent intent = new Intent(appContext, ForumNewTopicActivity.class);
                intent.putExtra("ARG_MODULE_ID", moduleId);
                intent.putExtra("ARG_FORUM_ID", forumId);
                startActivityForResult(intent, 4);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Refresh is enabled again each time the menu is prepared.
        MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
        refreshItem.setEnabled(true);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        this.appContext.analytics.trackScreen(Screen.FeedArticleView);

        TextView textView = (TextView) getActivity().findViewById(R.id.app_bar_search);
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchMenuItem.expandActionView();
                }
            });

            if (appContext.searchSettings.getSearchMode() == 2) {
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        // Makes sure this fragment's menu items show when it resumes.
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
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        if (scrollState == ScrollState.UP) {
            if (fabVisible && !floatingButton.isHidden()) {
                floatingButton.hide(true);
            }
        } else if (scrollState == ScrollState.DOWN) {
            if (fabVisible && floatingButton.isHidden()) {
                floatingButton.show(true);
            }
        }

        if (mainActivity != null) {
            if (scrollState == ScrollState.UP) {
                if (mainActivity.isAppBarShown()) {
                    mainActivity.hideAppBar(null);
                    appContext.toolbarManager.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!mainActivity.isAppBarShown()) {
                    mainActivity.showAppBar(null);
                    appContext.toolbarManager.show();
                }
            }
        }
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

    }

    @Override
    public void onDownMotionEvent() {

    }
}
