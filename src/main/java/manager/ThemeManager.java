/*
 * Loads the dark-theme flag and two colour strings from resources once, at construction; getTheme
 * returns the one shared Theme instance, so edits to its fields reach every later reader.
 */
package manager;

import android.content.Context;

import com.full.excel.course.R;

/** The app's theme, read from the settings (res/values/settings.xml). */
public class ThemeManager {
	public static class Theme {
		public String ActionBarBgColor;
		public String FloatActionButtonBgColor;
	}

	/**
	 * Public and mutable, so it can be changed after construction, as the tests do before starting
	 * the app.
	 */
	public boolean darkTheme;
	private final Theme theme = new Theme();

	public ThemeManager(Context context) {
		darkTheme = context.getResources().getBoolean(R.bool.dark_theme);
		theme.ActionBarBgColor = context.getString(R.string.action_bar_bg_color);
		theme.FloatActionButtonBgColor = context.getString(R.string.fab_bg_color);
	}

	public Theme getTheme() {
		return theme;
	}

	public boolean isDarkTheme() {
		return darkTheme;
	}
}
