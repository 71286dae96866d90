package model;

import org.apache.xmlrpc.client.XmlRpcClient;

import java.util.List;
import java.util.Map;

/** A forum module's state: its address, the forum's config, the session and the forum tree. */
public class ForumModule {
	public static class Session {
		public boolean loggedIn;
		public String userId;
		public String userName;
	}

	public long id;
	/** The forum's web address, ending in "/". */
	public String url;
	public Map<String, Object> config;
	public Session session;
	public XmlRpcClient client;
	public List<ForumInfo> forums;
	/** Cached subscribed forums; null until refreshSubscriptions fills it. */
	public List<ForumInfo> subscribedForums;

	public boolean isLoggedIn() {
		return session != null && session.loggedIn;
	}

	public boolean canPost() {
		return config != null && Boolean.TRUE.equals(config.get("guest_post"));
	}

	public boolean tracksUnread() {
		return config != null && Boolean.TRUE.equals(config.get("can_unread"));
	}
}
