package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.appyet.data.Module;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.full.excel.course.R;

import api.ForumHelper;
import manager.ForumManager;
import manager.ThemeManager;
import model.ForumConversation;
import model.ForumListItem;

public class ApplicationContext extends Application {
	/** The conversation or topic the user selected last. */
	public static class ForumState {
		public ForumConversation selectedConversation;
		public ForumListItem selectedItem;
	}

	/** 0: no search, 1: the search menu item, 2: the app bar's search box too. */
	public static class SearchSettings {
		private final int searchMode;

		SearchSettings(int searchMode) {
			this.searchMode = searchMode;
		}

		public int getSearchMode() {
			return searchMode;
		}
	}

	/** No analytics SDK here: screens are logged. */
	public static class Analytics {
		public void trackScreen(Constants.Screen screen) {
			Log.i("Analytics", "Screen " + screen);
		}
	}

	/** Whether the toolbar is shown; the topic lists keep it in step with the app bar. */
	public static class ToolbarManager {
		public boolean shown = true;

		public void hide() {
			shown = false;
		}

		public void show() {
			shown = true;
		}
	}

	/** The app's modules: here the forum module that the settings name. */
	public static class ModuleManager {
		private final Module forumModule = new Module();

		public Module getModule(long id) {
			return forumModule.id == id ? forumModule : null;
		}
	}

	public ForumManager forumManager;
	public ThemeManager themeManager;
	public ForumState forumState;
	public SearchSettings searchSettings;
	public Analytics analytics;
	public ToolbarManager toolbarManager;
	public ModuleManager moduleManager;
	public ForumHelper forumHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		Fresco.initialize(this);
		moduleManager = new ModuleManager();
		moduleManager.forumModule.id = getResources().getInteger(R.integer.forum_module_id);
		moduleManager.forumModule.name = getString(R.string.forum_module_name);
		forumManager = new ForumManager(this);
		themeManager = new ThemeManager(this);
		forumState = new ForumState();
		searchSettings = new SearchSettings(getResources().getInteger(R.integer.search_mode));
		analytics = new Analytics();
		toolbarManager = new ToolbarManager();
		forumHelper = new ForumHelper(this);
	}

	/** Activities started from here need a task of their own. */
	@Override
	public void startActivity(Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		super.startActivity(intent);
	}
}
