package model;

/** One row of a topic list: a forum (from the subscribed forums) or a topic. */
public class ForumListItem extends TopicInfo {
	public enum ItemType { Forum, Topic }

	public ItemType type;
	public String forumName;
	public String forumDescription;
	public String forumLogo;
}
