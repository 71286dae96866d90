/*
 * Keeps one ForumModule per id, created on first request with the resource forum URL. Each public
 * operation becomes one or two XML-RPC calls whose loosely typed answers (maps, Object arrays,
 * byte arrays) are turned into model objects. A module's client is built on its first call with
 * the credentials current at that moment, and setAuthentication later rewrites them on every
 * existing client, so sign-in state is shared by all modules. ForumBrowseContentFragment calls
 * loadModule for the config and forum tree, then markLoaded for a session. login can replace the
 * session at any time.
 */
package manager;

import com.appyet.context.ApplicationContext;
import com.full.excel.course.R;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.ForumHelper.ForumActionResult;
import api.ForumHelper.ForumTopicsResult;
import model.ConversationPage;
import model.ForumConversation;
import model.ForumInfo;
import model.ForumModule;
import model.ForumStatistics;
import model.TopicInfo;

/** Speaks the forum's XML-RPC API (endpoint: the module's forum URL + mobiquo/mobiquo.php). */
public class ForumManager {
	private final ApplicationContext context;
	/**
	 * Modules by id. This class never removes an entry, so a module's config, tree, session and
	 * client stay as long as the manager does.
	 */
	private final Map<Long, ForumModule> modules = new HashMap<Long, ForumModule>();
	/**
	 * Credentials sent as HTTP basic auth; a non-null loginName is what isAuthenticated reports as
	 * signed in.
	 */
	private String loginName;
	private String password;

	public ForumManager(ApplicationContext context) {
		this.context = context;
	}

	/**
	 * Synchronized so that two threads asking for a new id get the same instance.
	 */
	public synchronized ForumModule getForumModule(long moduleId) {
		ForumModule module = modules.get(moduleId);
		if (module == null) {
			module = new ForumModule();
			module.id = moduleId;
			module.url = context.getString(R.string.forum_url);
			modules.put(moduleId, module);
		}
		return module;
	}

	/**
	 * Builds the module's client with the current credentials; call invokes this only when
	 * module.client is still null.
	 */
	public synchronized void initClient(long moduleId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(module.url + "mobiquo/mobiquo.php"));
		config.setBasicUserName(loginName);
		config.setBasicPassword(password);
		module.client = new XmlRpcClient();
		module.client.setConfig(config);
	}

	public synchronized boolean isAuthenticated() {
		return loginName != null;
	}

	/** Signed-in calls carry these credentials as HTTP basic auth; null signs the calls out. */
	public synchronized void setAuthentication(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
		// Clients built earlier would keep sending the old credentials, so each one's config is
		// updated in place.
		for (ForumModule module : modules.values()) {
			if (module.client != null) {
				XmlRpcClientConfigImpl config = (XmlRpcClientConfigImpl) module.client.getClientConfig();
				config.setBasicUserName(loginName);
				config.setBasicPassword(password);
			}
		}
	}

	/** Reads the forum's config and its forum tree. */
	public void loadModule(long moduleId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		module.config = map(call(moduleId, "get_config"));
		// get_forum answers with nested maps; forums keeps the nesting by recursing through each
		// child array.
		module.forums = forums((Object[]) call(moduleId, "get_forum"));
	}

	/** Signs in with the handed credentials, or opens a guest session when there are none or they fail. */
	public void markLoaded(long moduleId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		// signIn sets module.session itself on success. With no credentials or a failed sign-in,
		// the stored credentials are cleared and an empty guest session is set, so the module has
		// a session either way unless a call throws.
		if (isAuthenticated() && signIn(module, loginName, password).success) return;
		setAuthentication(null, null);
		module.session = new ForumModule.Session();
	}

	/** Checks the credentials with the forum; right ones sign the user in and are kept for later loads. */
	public ForumActionResult login(long moduleId, String name, String password) throws Exception {
		ForumModule module = getForumModule(moduleId);
		// The previous credentials are kept so that a failed attempt restores the former sign-in
		// instead of leaving the rejected ones on every client.
		String oldName = loginName;
		String oldPassword = this.password;
		// Set before the call so the login request itself already carries the new basic-auth
		// credentials.
		setAuthentication(name, password);
		ForumActionResult result = signIn(module, name, password);
		if (result.success) {
			context.forumHelper.saveLogin(module, name, password);
			// The cached subscribed forums belong to the previous user; clearing them makes
			// refreshSubscriptions fetch them again.
			module.subscribedForums = null;
		} else {
			setAuthentication(oldName, oldPassword);
		}
		return result;
	}

	private ForumActionResult signIn(ForumModule module, String name, String password) throws Exception {
		// The name and password go as byte arrays, which XML-RPC sends as base64; bytes turns null
		// into an empty array.
		Map<String, Object> answer = map(call(module.id, "login", bytes(name), bytes(password)));
		ForumActionResult result = result(answer, new ForumActionResult());
		if (result.success) {
			ForumModule.Session session = new ForumModule.Session();
			session.loggedIn = true;
			session.userId = text(answer.get("user_id"));
			session.userName = text(answer.get("username"));
			module.session = session;
		}
		return result;
	}

	public ForumInfo getForumInfo(long moduleId, String forumId) {
		return find(getForumModule(moduleId).forums, forumId);
	}

	/**
	 * Depth-first search: a forum that matches is returned before its children are searched, and
	 * an earlier sibling's subtree is searched before later siblings. forumId must not be null.
	 */
	private static ForumInfo find(List<ForumInfo> forums, String forumId) {
		if (forums == null) return null;
		for (ForumInfo forum : forums) {
			ForumInfo found = forumId.equals(forum.forumId) ? forum : find(forum.children, forumId);
			if (found != null) return found;
		}
		return null;
	}

	public List<TopicInfo> getTopics(long moduleId, String forumId, int page, int pageSize, String mode) throws Exception {
		// Page n with page size s asks for the inclusive index range n*s to n*s+s-1; page 2 with
		// size 20 asks for 40 to 59.
		return topicPage(call(moduleId, "get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, mode));
	}

	public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
		return topicPage(call(moduleId, "get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1));
	}

	public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId)
			throws Exception {
		// The user name goes as bytes, the user id as a plain string, empty when null.
		return topicPage(call(moduleId, "get_participated_topic", bytes(userName), page * pageSize,
				page * pageSize + pageSize - 1, nonNull(userId)));
	}

	public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
		return topicPage(call(moduleId, "get_unread_topic", page * pageSize, page * pageSize + pageSize - 1));
	}

	public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
		return topicPage(call(moduleId, "get_latest_topic", page * pageSize, page * pageSize + pageSize - 1));
	}

	public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
		return topicPage(call(moduleId, "search_topic", bytes(query), page * pageSize, page * pageSize + pageSize - 1));
	}

	/**
	 * Unlike the paged lists, these answers are either a bare topic array or a failure map;
	 * userTopics tells the two apart.
	 */
	public ForumTopicsResult<List<TopicInfo>> getStartedByTopics(long moduleId, String userName, String userId)
			throws Exception {
		return userTopics(call(moduleId, "get_user_topic", bytes(userName), nonNull(userId)));
	}

	public ForumTopicsResult<List<TopicInfo>> getRepliedByTopics(long moduleId, String userName, String userId)
			throws Exception {
		return userTopics(call(moduleId, "get_user_reply_post", bytes(userName), nonNull(userId)));
	}

	/** Fills the subscribed-forum cache when invalidateSubscriptions has dropped it. */
	public void refreshSubscriptions(long moduleId) throws Exception {
		ForumModule module = getForumModule(moduleId);
		// A cached list is reused as it is; only invalidateSubscriptions or a successful login
		// clears it.
		if (module.subscribedForums != null) return;
		Object forums = map(call(moduleId, "get_subscribed_forum")).get("forums");
		// An answer without a forums key leaves the cache null, so the next call asks the forum
		// again.
		module.subscribedForums = forums == null ? null : forums((Object[]) forums);
	}

	public List<ForumInfo> getSubscribedForums(long moduleId) {
		return getForumModule(moduleId).subscribedForums;
	}

	public void invalidateSubscriptions(long moduleId) {
		getForumModule(moduleId).subscribedForums = null;
	}

	public ForumActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
		return result(map(call(moduleId, "subscribe_topic", topicId)), new ForumActionResult());
	}

	public ForumActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
		return result(map(call(moduleId, "unsubscribe_topic", topicId)), new ForumActionResult());
	}

	public ForumActionResult newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
		return result(map(call(moduleId, "new_topic", forumId, bytes(subject), bytes(text))), new ForumActionResult());
	}

	public ForumActionResult newConversation(long moduleId, List<String> recipients, String subject, String text)
			throws Exception {
		Object[] names = new Object[recipients.size()];
		// Each recipient name is sent as bytes, in list order.
		for (int i = 0; i < names.length; i++) names[i] = bytes(recipients.get(i));
		return result(map(call(moduleId, "new_conversation", names, bytes(subject), bytes(text))),
				new ForumActionResult());
	}

	public ForumTopicsResult<ForumStatistics> getStatistics(long moduleId) throws Exception {
		Map<String, Object> answer = map(call(moduleId, "get_board_stat"));
		ForumTopicsResult<ForumStatistics> result = result(answer, new ForumTopicsResult<ForumStatistics>());
		ForumStatistics statistics = new ForumStatistics();
		// XML-RPC int values arrive as Integer objects, hence the casts.
		statistics.totalThreads = (Integer) answer.get("total_threads");
		statistics.totalPosts = (Integer) answer.get("total_posts");
		statistics.totalMembers = (Integer) answer.get("total_members");
		statistics.activeMembers = (Integer) answer.get("active_members");
		statistics.totalOnline = (Integer) answer.get("total_online");
		statistics.guestOnline = (Integer) answer.get("guest_online");
		result.data = statistics;
		return result;
	}

	public ForumTopicsResult<ConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
		Map<String, Object> answer = map(call(moduleId, "get_conversations", page * pageSize, page * pageSize + pageSize - 1));
		ForumTopicsResult<ConversationPage> result = result(answer, new ForumTopicsResult<ConversationPage>());
		// data stays null when the forum reports failure.
		if (result.success) {
			result.data = new ConversationPage();
			result.data.conversations = new ArrayList<ForumConversation>();
			for (Object item : (Object[]) answer.get("list")) {
				Map<String, Object> fields = map(item);
				ForumConversation conversation = new ForumConversation();
				conversation.id = text(fields.get("conv_id"));
				conversation.title = text(fields.get("conv_subject"));
				conversation.date = (Date) fields.get("last_conv_time");
				conversation.author = text(fields.get("starter_id"));
				// The participants entry is kept as the raw map from the answer.
				conversation.extras = map(fields.get("participants"));
				result.data.conversations.add(conversation);
			}
		}
		return result;
	}

	// **************************************************
	// The forum's answers
	// **************************************************

	private Object call(long moduleId, String method, Object... params) throws Exception {
		ForumModule module = getForumModule(moduleId);
		// The first call for a module builds its client, so callers never need to call initClient
		// first.
		if (module.client == null) initClient(moduleId);
		// XML-RPC faults and transport errors reach the caller as exceptions from execute.
		return module.client.execute(method, params);
	}

	/** An answer without "result" is a success; a failure carries its message in result_text. */
	private static <T extends ForumActionResult> T result(Map<String, Object> answer, T result) {
		// Only an explicit Boolean false counts as failure; a missing key or true is success. For
		// example, result false with a result_text gives success false and the decoded text as the
		// message.
		result.success = !Boolean.FALSE.equals(answer.get("result"));
		result.message = text(answer.get("result_text"));
		return result;
	}

	/** A page of topics, or null when the forum refused the call. */
	private static List<TopicInfo> topicPage(Object answer) {
		// A successful answer lists its topics under topics; without that key the page is null
		// rather than empty.
		Object topics = map(answer).get("topics");
		return topics == null ? null : topics((Object[]) topics);
	}

	private static ForumTopicsResult<List<TopicInfo>> userTopics(Object answer) {
		// A bare Object[] is the success form and has no result flag, so success is set here;
		// anything else is read as a result map.
		if (answer instanceof Object[]) {
			ForumTopicsResult<List<TopicInfo>> result = new ForumTopicsResult<List<TopicInfo>>();
			result.success = true;
			result.data = topics((Object[]) answer);
			return result;
		}
		return result(map(answer), new ForumTopicsResult<List<TopicInfo>>());
	}

	/**
	 * Missing or non-Integer counts become 0 and missing flags become false through number and
	 * flag; dates are cast directly and stay null when absent.
	 */
	private static List<TopicInfo> topics(Object[] items) {
		List<TopicInfo> topics = new ArrayList<TopicInfo>();
		for (Object item : items) {
			Map<String, Object> fields = map(item);
			TopicInfo topic = new TopicInfo();
			topic.forumId = text(fields.get("forum_id"));
			topic.topicId = text(fields.get("topic_id"));
			topic.title = text(fields.get("topic_title"));
			topic.authorName = text(fields.get("topic_author_name"));
			topic.authorDisplayName = text(fields.get("topic_author_display_name"));
			topic.authorLoginName = text(fields.get("topic_author_login"));
			topic.avatarUrl = text(fields.get("icon_url"));
			topic.shortContent = text(fields.get("short_content"));
			topic.postDate = (Date) fields.get("post_time");
			topic.lastPostDate = (Date) fields.get("last_reply_time");
			topic.replyCount = number(fields.get("reply_number"));
			topic.viewCount = number(fields.get("view_number"));
			topic.likeCount = number(fields.get("like_count"));
			topic.isUnread = flag(fields.get("new_post"));
			topic.isSubscribed = flag(fields.get("is_subscribed"));
			topic.isClosed = flag(fields.get("is_closed"));
			topic.isDeleted = flag(fields.get("is_deleted"));
			topic.isSticky = flag(fields.get("is_sticky"));
			topic.isApproved = flag(fields.get("is_approved"));
			topic.canDelete = flag(fields.get("can_delete"));
			topic.canClose = flag(fields.get("can_close"));
			topic.canStick = flag(fields.get("can_stick"));
			topic.canMove = flag(fields.get("can_move"));
			topic.canApprove = flag(fields.get("can_approve"));
			topic.canRename = flag(fields.get("can_rename"));
			topic.canBan = flag(fields.get("can_ban"));
			topics.add(topic);
		}
		return topics;
	}

	private static List<ForumInfo> forums(Object[] items) {
		List<ForumInfo> forums = new ArrayList<ForumInfo>();
		for (Object item : items) {
			Map<String, Object> fields = map(item);
			ForumInfo forum = new ForumInfo();
			forum.forumId = text(fields.get("forum_id"));
			forum.parentId = text(fields.get("parent_id"));
			forum.name = text(fields.get("forum_name"));
			forum.description = text(fields.get("description"));
			// sub_only marks a category that only holds sub-forums; the browse list shows such a
			// forum but does not open it.
			forum.isGroup = flag(fields.get("sub_only"));
			forum.isUnread = flag(fields.get("new_post"));
			forum.logoUrl = text(fields.get("logo_url"));
			// Recursing into child makes the returned list keep the whole tree; a forum without a
			// child entry leaves children unassigned.
			if (fields.get("child") != null) forum.children = forums((Object[]) fields.get("child"));
			forums.add(forum);
		}
		return forums;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object value) {
		// XML-RPC structs arrive as maps with string keys; a value that is not a map fails here
		// with ClassCastException.
		return (Map<String, Object>) value;
	}

	/** Text that users write travels as base64 (bytes); ids and addresses as strings. */
	private static String text(Object value) {
		// base64 values arrive as byte[] and are decoded as UTF-8; other values use toString, so
		// an Integer id 42 becomes "42".
		if (value instanceof byte[]) return new String((byte[]) value, StandardCharsets.UTF_8);
		return value == null ? null : value.toString();
	}

	private static byte[] bytes(String value) {
		// null is sent as an empty byte array rather than as null.
		return nonNull(value).getBytes(StandardCharsets.UTF_8);
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	private static int number(Object value) {
		// Anything that is not an Integer, null included, counts as 0.
		return value instanceof Integer ? (Integer) value : 0;
	}

	private static boolean flag(Object value) {
		// Only Boolean.TRUE counts as true; null or a value of any other type is false.
		return Boolean.TRUE.equals(value);
	}
}
