package model;

import java.util.ArrayList;
import java.util.List;

public class ForumInfo {
	public String forumId;
	public String parentId;
	public String name;
	public String description;
	/** A group holds only other forums, no topics. */
	public boolean isGroup;
	public boolean isUnread;
	public String logoUrl;
	public List<ForumInfo> children = new ArrayList<ForumInfo>();
}
