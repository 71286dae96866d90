package api;

import android.content.Context;
import android.content.SharedPreferences;

import model.ForumModule;

/** Links to the forum's web site, the forum's call results, and the credentials kept after sign-in. */
public class ForumHelper {
	public static class ForumActionResult {
		public boolean success;
		public String message;
	}

	public static class ForumTopicsResult<T> extends ForumActionResult {
		public T data;
	}

	private final SharedPreferences preferences;

	public ForumHelper(Context context) {
		preferences = context.getSharedPreferences("forum", Context.MODE_PRIVATE);
	}

	/** The topic's link on the forum's web site. */
	public static String buildShareText(ForumModule module, String topicId, String title, String forumId,
			boolean isAnnouncement) {
		return module.url + "viewtopic.php?f=" + forumId + "&t=" + topicId;
	}

	public String getLoginName(ForumModule module) {
		return preferences.getString("login_name_" + module.id, null);
	}

	public String getLoginPassword(ForumModule module) {
		return preferences.getString("login_password_" + module.id, null);
	}

	public void saveLogin(ForumModule module, String loginName, String password) {
		preferences.edit().putString("login_name_" + module.id, loginName)
				.putString("login_password_" + module.id, password).apply();
	}
}
