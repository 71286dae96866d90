package model;

import java.util.Date;
import java.util.Map;

public class ForumConversation {
	public String id;
	/** The starter's user id, a key of extras. */
	public String author;
	public String title;
	public Date date;
	/** The participants: user id to a map with "username" (bytes) and "icon_url". */
	public Map<String, Object> extras;
}
