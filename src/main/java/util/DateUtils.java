/*
 * Date helpers: a calendar-day comparison in the default time zone, and time or date strings in
 * the user's locale formats for a chosen zone.
 */
package util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	public static boolean isSameDay(Date a, Date b) {
		Calendar first = Calendar.getInstance();
		first.setTime(a);
		Calendar second = Calendar.getInstance();
		second.setTime(b);
		// Compares year and day of year in the default zone, so two instants a few hours apart can
		// match or differ depending on that zone.
		return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
				&& first.get(Calendar.DAY_OF_YEAR) == second.get(Calendar.DAY_OF_YEAR);
	}

	public static String formatTime(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}

	public static String formatDate(Context context, Date date, TimeZone timeZone) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		format.setTimeZone(timeZone);
		return format.format(date);
	}
}
