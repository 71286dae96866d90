/*
 * Modes a topic list can show, and screen names for the analytics log.
 */
package com.appyet.context;

public class Constants {
	public enum DisplayMode { Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search }

	public enum Screen { FeedArticleView }
}
