package util;

import android.graphics.Color;

public class ThemeUtils {
	/** Parses a theme colour string such as "#FFFFFFFF" into an ARGB int. */
	public static int parseColor(String color) {
		return Color.parseColor(color);
	}
}
