/*
 * Tints a menu item's icon with a colour resource; wrapping and mutating keep the tint off other
 * users of the same drawable, and an item with no icon is left alone.
 */
package common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class MenuIconUtils {
	public static void tintIcon(Context context, MenuItem item, int colorRes) {
		Drawable icon = item.getIcon();
		if (icon == null) return;
		icon = DrawableCompat.wrap(icon).mutate();
		DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
		item.setIcon(icon);
	}
}
