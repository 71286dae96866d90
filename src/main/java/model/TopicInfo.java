/*
 * Plain data holder for one topic: its ids, title, author names, dates, counts and state flags,
 * plus the moderation actions the current user may take on it.
 */
package model;

import java.util.Date;

public class TopicInfo {
	public String forumId;
	public String topicId;
	public String title;
	public String authorName;
	public String authorDisplayName;
	public String authorLoginName;
	public String avatarUrl;
	public String shortContent;
	public Date postDate;
	public Date lastPostDate;
	/**
	 * Counts start at zero and flags at false until they are set.
	 */
	public int replyCount;
	public int viewCount;
	public int likeCount;
	public boolean isUnread;
	public boolean isSubscribed;
	public boolean isClosed;
	public boolean isDeleted;
	public boolean isSticky;
	public boolean isAnnouncement;
	public boolean isApproved;
	public boolean canDelete;
	public boolean canClose;
	public boolean canStick;
	public boolean canMove;
	public boolean canApprove;
	public boolean canRename;
	public boolean canBan;
}
