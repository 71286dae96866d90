/*
 * Holds one page of forum conversations as a plain list.
 */
package model;

import java.util.List;

public class ConversationPage {
	public List<ForumConversation> conversations;
}
