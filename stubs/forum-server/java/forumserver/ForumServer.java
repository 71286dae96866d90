package forumserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Stand-in for the forum server that the app's forum module (ForumManager) talks to over XML-RPC
 * at <forum url>mobiquo/mobiquo.php. It answers every method of shared/forum-api.md from an
 * in-memory forum loaded from a data file (format: see sample-forum.txt), on 127.0.0.1 only and
 * on any request path. Usage: ForumServer <port, 0 = a free one> <data file>
 */
public final class ForumServer {
    private static final long ONLINE_MS = 15 * 60_000L;
    private static final String SIGN_IN = "You are not signed in";
    private static final Set<String> METHODS = Set.of("get_config", "login", "get_forum", "get_topic",
            "get_subscribed_topic", "get_subscribed_forum", "get_participated_topic", "get_unread_topic",
            "get_latest_topic", "get_user_topic", "get_user_reply_post", "search_topic", "subscribe_topic",
            "unsubscribe_topic", "get_board_stat", "get_conversations", "new_topic", "new_conversation");
    private static final Map<String, Integer> FIELDS = Map.of("config", 3, "user", 4, "forum", 6,
            "topic", 10, "reply", 5, "subscribe", 4, "read", 3, "conv", 7);

    record User(String id, String name, String password, Set<String> read, Set<String> forumSubs,
            Set<String> topicSubs) {
    }

    record Forum(String id, String parent, String name, String description, boolean group) {
    }

    record Reply(String author, Date time, String text) {
    }

    record Topic(String id, String forum, String author, String flags, int views, int likes, Date posted,
            String title, String text, List<Reply> replies) {
        Date last() {
            return replies.stream().map(Reply::time).max(Comparator.naturalOrder()).orElse(posted);
        }

        String mode() {
            return flags.contains("ANN") ? "ANN" : flags.contains("TOP") ? "TOP" : "";
        }
    }

    record Conv(String id, String starter, List<String> members, Date time, String subject, String text) {
    }

    private final WebServer web;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Forum> forums = new LinkedHashMap<>();
    private final Map<String, Topic> topics = new LinkedHashMap<>();
    private final List<Conv> convs = new ArrayList<>();
    // user name, or "" for guests -> time of their last call
    private final Map<String, Long> seen = new HashMap<>();
    private boolean guestPost = false;
    private boolean canUnread = true;

    private ForumServer(int port) throws Exception {
        web = new WebServer(port, InetAddress.getByName("127.0.0.1"));
        web.getXmlRpcServer().setHandlerMapping(name -> {
            if (!METHODS.contains(name)) {
                throw new XmlRpcNoSuchHandlerException("No such method: " + name);
            }
            return request -> call(name, request);
        });
    }

    public static ForumServer start(int port, Path dataFile) throws Exception {
        ForumServer server = new ForumServer(port);
        server.load(dataFile);
        server.web.start();
        return server;
    }

    public int getPort() {
        return web.getPort();
    }

    public void stop() {
        web.shutdown();
    }

    public static void main(String[] args) {
        if (args.length != 2) {
            System.err.println("usage: ForumServer <port, 0 = a free one> <data file>");
            System.exit(2);
        }
        try {
            ForumServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
            System.out.println("Forum server listening on 127.0.0.1:" + server.getPort());
            System.out.flush();
            Thread.currentThread().join();
        } catch (Exception e) {
            System.err.println("Forum server failed: " + e);
            System.exit(1);
        }
    }

    private void load(Path file) throws Exception {
        long now = System.currentTimeMillis();
        int lineNo = 0;
        for (String line : Files.readAllLines(file, UTF_8)) {
            lineNo++;
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                String kind = line.split("\\|", 2)[0];
                if (!FIELDS.containsKey(kind)) {
                    throw new IllegalArgumentException("unknown record " + kind);
                }
                String[] f = Arrays.copyOf(line.split("\\|", FIELDS.get(kind)), FIELDS.get(kind));
                Arrays.setAll(f, i -> f[i] == null ? "" : f[i].strip());
                switch (kind) {
                    case "config" -> {
                        if (f[1].equals("guest_post")) {
                            guestPost = Boolean.parseBoolean(f[2]);
                        } else if (f[1].equals("can_unread")) {
                            canUnread = Boolean.parseBoolean(f[2]);
                        } else {
                            throw new IllegalArgumentException("unknown setting " + f[1]);
                        }
                    }
                    case "user" -> users.put(f[2], new User(f[1], f[2], f[3], new HashSet<>(), new HashSet<>(),
                            new HashSet<>()));
                    case "forum" -> forums.put(f[1], new Forum(f[1], f[2], f[3], f[4], f[5].equals("group")));
                    case "topic" -> topics.put(f[1], new Topic(f[1], need(forums, f[2], "forum").id(),
                            need(users, f[3], "user").name(), f[4].toUpperCase(), Integer.parseInt(f[5]),
                            Integer.parseInt(f[6]), new Date(now - Long.parseLong(f[7]) * 60_000), f[8], f[9],
                            new ArrayList<>()));
                    case "reply" -> need(topics, f[1], "topic").replies().add(new Reply(
                            need(users, f[2], "user").name(), new Date(now - Long.parseLong(f[3]) * 60_000), f[4]));
                    case "subscribe" -> {
                        User u = need(users, f[1], "user");
                        if (f[2].equals("forum")) {
                            u.forumSubs().add(need(forums, f[3], "forum").id());
                        } else if (f[2].equals("topic")) {
                            u.topicSubs().add(need(topics, f[3], "topic").id());
                        } else {
                            throw new IllegalArgumentException("subscribe to forum or topic, not " + f[2]);
                        }
                    }
                    case "read" -> {
                        for (String id : f[2].split(",")) {
                            need(users, f[1], "user").read().add(need(topics, id.strip(), "topic").id());
                        }
                    }
                    case "conv" -> {
                        List<String> members = new ArrayList<>(List.of(need(users, f[2], "user").name()));
                        for (String name : f[3].split(",")) {
                            members.add(need(users, name.strip(), "user").name());
                        }
                        convs.add(new Conv(f[1], f[2], members, new Date(now - Long.parseLong(f[4]) * 60_000),
                                f[5], f[6]));
                    }
                }
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(file + " line " + lineNo + ": " + e.getMessage(), e);
            }
        }
    }

    private static <T> T need(Map<String, T> map, String key, String what) {
        T value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("unknown " + what + " " + key);
        }
        return value;
    }

    private synchronized Object call(String method, XmlRpcRequest request) throws XmlRpcException {
        Object[] a = new Object[request.getParameterCount()];
        Arrays.setAll(a, request::getParameter);
        User me = null;
        if (request.getConfig() instanceof XmlRpcHttpRequestConfig config) {
            User u = users.get(config.getBasicUserName());
            if (u != null && u.password().equals(config.getBasicPassword())) {
                me = u;
            }
        }
        long now = System.currentTimeMillis();
        if (!method.equals("login")) {
            seen.put(me == null ? "" : me.name(), now);
        }
        final User user = me;
        switch (method) {
            case "get_config":
                return map("can_unread", canUnread, "guest_post", guestPost);
            case "login": {
                User u = users.get(text(a, 0));
                if (u == null || !u.password().equals(text(a, 1))) {
                    return fail("Wrong user name or password");
                }
                seen.put(u.name(), now);
                return map("result", true, "result_text", b(""), "user_id", u.id(), "username", b(u.name()));
            }
            case "get_forum":
                return children("-1", me);
            case "get_topic": {
                Forum f = forums.get(text(a, 0));
                if (f == null) {
                    return fail("Forum not found");
                }
                String mode = text(a, 3).toUpperCase();
                return page(me, select(t -> t.forum().equals(f.id()) && t.mode().equals(mode)), a, 1);
            }
            case "get_latest_topic":
                return page(me, select(t -> true), a, 0);
            case "search_topic": {
                String q = text(a, 0).toLowerCase();
                return page(me, select(t -> t.title().toLowerCase().contains(q)
                        || t.text().toLowerCase().contains(q)), a, 1);
            }
            case "get_participated_topic": {
                User u = findUser(a, 0, 3);
                return u == null ? fail("User not found")
                        : page(me, select(t -> t.author().equals(u.name()) || repliedBy(t, u)), a, 1);
            }
            case "get_user_topic":
            case "get_user_reply_post": {
                User u = findUser(a, 0, 1);
                if (u == null) {
                    return fail("User not found");
                }
                boolean started = method.equals("get_user_topic");
                return select(t -> started ? t.author().equals(u.name()) : repliedBy(t, u)).stream()
                        .map(t -> topicRow(user, t)).toArray();
            }
            case "get_board_stat":
                return boardStat(now);
            case "new_topic":
                return newTopic(me, a);
            default:
                break;
        }
        if (me == null) {
            return fail(SIGN_IN);
        }
        switch (method) {
            case "get_subscribed_topic":
                return page(me, select(t -> user.topicSubs().contains(t.id())), a, 0);
            case "get_subscribed_forum": {
                Object[] rows = forums.values().stream().filter(f -> user.forumSubs().contains(f.id()))
                        .map(f -> forumRow(f, user)).toArray();
                return map("total_forums_num", rows.length, "forums", rows);
            }
            case "get_unread_topic":
                return page(me, select(t -> unread(user, t)), a, 0);
            case "subscribe_topic":
            case "unsubscribe_topic": {
                String id = text(a, 0);
                if (!topics.containsKey(id)) {
                    return fail("Topic not found");
                }
                if (method.equals("subscribe_topic")) {
                    me.topicSubs().add(id);
                } else {
                    me.topicSubs().remove(id);
                }
                return map("result", true, "result_text", b(""));
            }
            case "get_conversations":
                return conversations(me, a);
            default:
                return newConversation(me, a);
        }
    }

    private Object newTopic(User me, Object[] a) {
        if (me == null && !guestPost) {
            return fail(SIGN_IN);
        }
        Forum f = forums.get(text(a, 0));
        if (f == null) {
            return fail("Forum not found");
        }
        if (f.group()) {
            return fail("This forum is a group and holds no topics");
        }
        // New topics, like new conversations and subscriptions, are kept only in these in-memory
        // maps and the data file is never written back. They are therefore gone once stop is
        // called or the server restarts, unlike a real forum, which keeps its posts.
        String id = nextId(topics.keySet());
        topics.put(id, new Topic(id, f.id(), me == null ? "Guest" : me.name(), "", 0, 0, new Date(),
                text(a, 1), text(a, 2), new ArrayList<>()));
        if (me != null) {
            me.read().add(id);
        }
        return map("result", true, "result_text", b(""), "topic_id", id);
    }

    private Object newConversation(User me, Object[] a) {
        Object[] to = a.length == 0 ? new Object[0] : a[0] instanceof Object[] arr ? arr : new Object[] {a[0]};
        List<String> members = new ArrayList<>(List.of(me.name()));
        for (Object o : to) {
            String name = text(new Object[] {o}, 0);
            if (!users.containsKey(name)) {
                return fail("User not found: " + name);
            }
            if (!members.contains(name)) {
                members.add(name);
            }
        }
        if (members.size() < 2) {
            return fail("No recipients given");
        }
        String id = nextId(convs.stream().map(Conv::id).toList());
        convs.add(new Conv(id, me.name(), members, new Date(), text(a, 1), text(a, 2)));
        return map("result", true, "result_text", b(""), "conv_id", id);
    }

    private Object conversations(User me, Object[] a) {
        List<Conv> mine = convs.stream().filter(c -> c.members().contains(me.name()))
                .sorted(Comparator.comparing(Conv::time).reversed()).toList();
        List<Object> rows = new ArrayList<>();
        for (Conv c : range(mine, a, 0)) {
            Map<String, Object> participants = new LinkedHashMap<>();
            for (String name : c.members()) {
                participants.put(users.get(name).id(), map("username", b(name), "icon_url", ""));
            }
            rows.add(map("conv_id", c.id(), "conv_subject", b(c.subject()), "last_conv_time", c.time(),
                    "starter_id", users.get(c.starter()).id(), "participants", participants));
        }
        return map("result", true, "conversation_count", mine.size(), "list", rows.toArray());
    }

    private Object boardStat(long now) {
        seen.values().removeIf(time -> now - time > ONLINE_MS);
        int replies = topics.values().stream().mapToInt(t -> t.replies().size()).sum();
        long active = users.values().stream().filter(u -> topics.values().stream()
                .anyMatch(t -> t.author().equals(u.name()) || repliedBy(t, u))).count();
        return map("total_threads", topics.size(), "total_posts", topics.size() + replies,
                "total_members", users.size(), "active_members", (int) active,
                "total_online", seen.size(), "guest_online", seen.containsKey("") ? 1 : 0);
    }

    private User findUser(Object[] a, int nameAt, int idAt) {
        String id = text(a, idAt);
        return users.values().stream().filter(u -> !id.isEmpty() && u.id().equals(id)).findFirst()
                .orElse(users.get(text(a, nameAt)));
    }

    private static boolean repliedBy(Topic t, User u) {
        return t.replies().stream().anyMatch(r -> r.author().equals(u.name()));
    }

    private boolean unread(User me, Topic t) {
        return canUnread && me != null && !me.read().contains(t.id());
    }

    private List<Topic> select(Predicate<Topic> filter) {
        return topics.values().stream().filter(filter).sorted(Comparator.comparing(Topic::last).reversed())
                .toList();
    }

    private static <T> List<T> range(List<T> list, Object[] a, int at) {
        int start = Math.max(0, number(a, at, 0));
        int last = Math.min(list.size() - 1, number(a, at + 1, start + 19));
        return start > last ? List.of() : list.subList(start, last + 1);
    }

    private Object page(User me, List<Topic> list, Object[] a, int at) {
        Object[] rows = range(list, a, at).stream().map(t -> topicRow(me, t)).toArray();
        return map("total_topic_num", list.size(), "topics", rows);
    }

    private Map<String, Object> topicRow(User me, Topic t) {
        Map<String, Object> row = map("forum_id", t.forum(), "topic_id", t.id(), "topic_title", b(t.title()),
                "topic_author_name", b(t.author()), "topic_author_display_name", b(t.author()),
                "topic_author_login", b(t.author()), "icon_url", "", "post_time", t.posted(),
                "last_reply_time", t.last(), "reply_number", t.replies().size(), "view_number", t.views(),
                "like_count", t.likes(), "new_post", unread(me, t),
                "is_subscribed", me != null && me.topicSubs().contains(t.id()),
                "is_closed", t.flags().contains("CLOSED"), "is_deleted", t.flags().contains("DELETED"),
                "is_sticky", t.mode().equals("TOP"), "is_approved", true,
                "short_content", b(t.text().substring(0, Math.min(100, t.text().length()))));
        for (String can : List.of("delete", "close", "stick", "move", "approve", "rename", "ban")) {
            row.put("can_" + can, false);
        }
        return row;
    }

    private Object[] children(String parent, User me) {
        return forums.values().stream().filter(f -> f.parent().equals(parent)).map(f -> forumRow(f, me))
                .toArray();
    }

    private Map<String, Object> forumRow(Forum f, User me) {
        return map("forum_id", f.id(), "forum_name", b(f.name()), "description", b(f.description()),
                "parent_id", f.parent(), "sub_only", f.group(), "new_post", forumUnread(f, me), "logo_url", "",
                "child", children(f.id(), me));
    }

    private boolean forumUnread(Forum f, User me) {
        return topics.values().stream().anyMatch(t -> t.forum().equals(f.id()) && unread(me, t))
                || forums.values().stream().anyMatch(c -> c.parent().equals(f.id()) && forumUnread(c, me));
    }

    private static String nextId(Iterable<String> ids) {
        int max = 0;
        for (String id : ids) {
            try {
                max = Math.max(max, Integer.parseInt(id));
            } catch (NumberFormatException e) {
                // non-numeric ids are skipped
            }
        }
        return String.valueOf(max + 1);
    }

    private static String text(Object[] a, int i) {
        Object o = i < a.length ? a[i] : null;
        return o instanceof byte[] bytes ? new String(bytes, UTF_8) : o == null ? "" : o.toString();
    }

    private static int number(Object[] a, int i, int fallback) {
        try {
            return i < a.length ? Integer.parseInt(text(a, i).trim()) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static byte[] b(String s) {
        return s.getBytes(UTF_8);
    }

    private static Map<String, Object> fail(String message) {
        return map("result", false, "result_text", b(message));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
