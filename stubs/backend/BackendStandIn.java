// Stands in for the app's backend (/noted/v1/...) and for Giphy's search (/v1/gifs/search), which
// cannot be reached here: a small working HTTP server on loopback that keeps all its data in memory.
// Point the app at it with the system property noted.api set to getBaseUrl(). It sends no push
// messages.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {

    /** Every list the app pages through with start holds this many items a page. */
    private static final int PAGE_SIZE = 25;
    private static final int POSTS_PER_DAY = 10;
    private static final int ROOM_NOTES_COST = 15;
    private static final int REWARD_AD_NOTES = 2;
    private static final int REWARD_AD_CLAIMS_PER_DAY = 4;
    private static final int APP_RATE_NOTES = 15;
    private static final int TOP_HASHTAGS = 10;
    private static final int TYPE_COMMENT = 1010;
    private static final int TYPE_NOTE = 1040;
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String FAILURE = "{\"success\":false}";
    /** Eight named GIFs, then "confetti 1" to "confetti 30", more than one page of them. */
    private static final String[] GIF_TITLES = Stream.concat(Stream.of("cat", "happy dance", "dog", "happy cat", "thumbs up", "party",
            "sad face", "hello wave"), IntStream.rangeClosed(1, 30).mapToObj(i -> "confetti " + i)).toArray(String[]::new);
    private static final int[] GIF_COLOURS = {0xff9800, 0xe91e63, 0x795548, 0xffeb3b, 0x4caf50, 0x9c27b0, 0x2196f3, 0x009688};

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final Map<String, Handler> mRoutes = new HashMap<>();
    private final List<JSONObject> mSchools = new ArrayList<>();
    private final Map<Integer, UserRecord> mUsers = new LinkedHashMap<>();
    private final Map<Integer, PostRecord> mPosts = new LinkedHashMap<>();
    private final Map<Integer, CommentRecord> mComments = new LinkedHashMap<>();
    private final Map<Integer, NotificationRecord> mNotifications = new LinkedHashMap<>();
    private final Map<Integer, RoomRecord> mRooms = new LinkedHashMap<>();
    private final Map<Integer, MessageRecord> mMessages = new LinkedHashMap<>();
    private final Map<Integer, byte[]> mImages = new HashMap<>();
    private final Map<Integer, Set<String>> mTokens = new HashMap<>();
    /** One counter for every id, so ids also order records by creation. */
    private int mNextId = 1;

    private BackendStandIn(int port) throws IOException {
        try (InputStream in = BackendStandIn.class.getResourceAsStream("/backend/schools.json")) {
            JSONArray schools = new JSONArray(new String(readAll(in), StandardCharsets.UTF_8));
            for (int i = 0; i < schools.length(); i++) {
                mSchools.add(schools.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::serve);
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        addUserRoutes();
        addPostRoutes();
        addMessengerRoutes();
        addMediaRoutes();
    }

    /** Starts a server on loopback; port 0 picks a free one. */
    public static BackendStandIn start(int port) throws IOException {
        BackendStandIn standIn = new BackendStandIn(port);
        standIn.mServer.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getBaseUrl());
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The FCM tokens registered for the user, for tests. */
    public synchronized Set<String> getTokens(int userId) {
        return new HashSet<>(mTokens.getOrDefault(userId, Collections.emptySet()));
    }

    /** Dates the user's posts a day back, for tests that need more posts than one day allows. */
    public synchronized void backdatePosts(int userId) {
        posts(p -> p.mUserId == userId).forEach(p -> p.mCreated = p.mCreated.minusDays(1));
    }

    // --- Users ---

    private void addUserRoutes() {
        on("POST /noted/v1/user", c -> {
            String email = c.field("email").trim();
            if (email.isEmpty() || c.field("pwd").isEmpty() || !Arrays.asList("MALE", "FEMALE").contains(c.field("sex"))) {
                throw new Failure(400);
            }
            if (mUsers.values().stream().anyMatch(u -> u.mEmail.equalsIgnoreCase(email))) {
                throw new Failure(409);
            }
            UserRecord user = new UserRecord();
            user.mEmail = email;
            user.mPassword = c.field("pwd");
            user.mBirthDate = LocalDate.parse(c.field("birth_date")).toString();
            user.mSex = c.field("sex");
            user.mUuid = UUID.randomUUID().toString();
            setSchoolClass(user, c);
            user.mId = mNextId++;
            mUsers.put(user.mId, user);
            return userJson(user);
        });
        on("POST /noted/v1/user/signin", c -> {
            String email = c.field("email").trim();
            return userJson(found(mUsers.values().stream()
                    .filter(u -> u.mEmail.equalsIgnoreCase(email) && u.mPassword.equals(c.field("pwd"))).findFirst().orElse(null), 401));
        });
        on("GET /noted/v1/user/%d", c -> {
            UserRecord user = user(c.id(0));
            return obj("user", obj("notes", user.mNotes, "posts", posts(p -> p.mUserId == user.mId).count(), "saved_posts", user.mSaved.size()));
        });
        on("GET /noted/v1/user/%d/startup", c -> {
            int userId = user(c.id(0)).mId;
            long inbox = mRooms.values().stream().filter(r -> r.has(userId) && !r.mDeleters.contains(userId)
                    && visibleMessages(r, userId).anyMatch(m -> m.mUserId != userId && !m.mSeen)).count();
            return obj("notifications", obj("native", unseenCount(userId), "inbox", inbox));
        });
        on("POST /noted/v1/user/%d/password", c -> {
            UserRecord user = user(c.id(0));
            if (!user.mPassword.equals(c.field("old_pwd")) || c.field("new_pwd").isEmpty()) {
                return obj("status", 0);
            }
            user.mPassword = c.field("new_pwd");
            return obj("status", 1);
        });
        // One school change each six months; the school chosen at sign-up is not a change.
        on("POST /noted/v1/user/%d/school_change", c -> {
            UserRecord user = user(c.id(0));
            if (user.mSchoolChanged != null && user.mSchoolChanged.plusMonths(6).isAfter(LocalDateTime.now())) {
                return success(false);
            }
            setSchoolClass(user, c);
            user.mSchoolChanged = LocalDateTime.now();
            return success(true);
        });
        on("DELETE /noted/v1/user/%d/data", c -> {
            deleteData(user(c.id(0)).mId);
            return success(true);
        });
        on("DELETE /noted/v1/user/%d/account", c -> {
            int userId = user(c.id(0)).mId;
            deleteData(userId);
            mPosts.values().forEach(p -> p.mNoters.remove(userId));
            mNotifications.values().removeIf(n -> n.mUserId == userId);
            mTokens.remove(userId);
            mUsers.remove(userId);
            return success(true);
        });
        // A reward of REWARD_AD_NOTES notes, claimed at most REWARD_AD_CLAIMS_PER_DAY times a day.
        on("GET /noted/v1/user/%d/video_ad_note", c -> obj("user_deserves_reward", adClaimsToday(user(c.id(0))) < REWARD_AD_CLAIMS_PER_DAY));
        on("POST /noted/v1/user/%d/video_ad_note", c -> {
            UserRecord user = user(c.id(0));
            int claims = adClaimsToday(user);
            if (claims >= REWARD_AD_CLAIMS_PER_DAY) {
                return success(false);
            }
            user.mAdDay = LocalDate.now();
            user.mAdClaims = claims + 1;
            user.mNotes += REWARD_AD_NOTES;
            return success(true);
        });
        on("POST /noted/v1/user/%d/app_rate", c -> {
            UserRecord user = user(c.id(0));
            if (user.mHasRated) {
                return success(false);
            }
            user.mHasRated = true;
            user.mNotes += APP_RATE_NOTES;
            return success(true);
        });
        on("POST /noted/v1/user/%d/fcm_token", c -> {
            mTokens.computeIfAbsent(user(c.id(0)).mId, id -> new HashSet<>()).add(c.field("token"));
            return success(true);
        });
        on("DELETE /noted/v1/user/%d/fcm_token", c -> {
            mTokens.remove(user(c.id(0)).mId);
            return success(true);
        });
        on("GET /noted/v1/user/%d/notifications", c -> {
            int userId = user(c.id(0)).mId;
            List<NotificationRecord> notifications = new ArrayList<>(mNotifications.values());
            Collections.reverse(notifications);
            return obj("unseen_count", unseenCount(userId), "notifications", new JSONArray(page(
                    notifications.stream().filter(n -> n.mUserId == userId).map(this::notificationJson), c)));
        });
        on("POST /noted/v1/user/%d/notifications/seen", c -> {
            notifications(c).forEach(n -> n.mSeen = true);
            return success(true);
        });
        on("DELETE /noted/v1/user/%d/notifications", c -> {
            notifications(c).forEach(n -> mNotifications.remove(n.mId));
            return success(true);
        });
        on("GET /noted/v1/user/%d/posts", c -> {
            int userId = user(c.id(0)).mId;
            return new JSONArray(page(posts(p -> p.mUserId == userId).map(p -> postJson(p, userId)), c));
        });
        on("DELETE /noted/v1/user/%d/posts", c -> {
            PostRecord post = post(c.intField("post_id"));
            if (post.mUserId != user(c.id(0)).mId) {
                throw new Failure(403);
            }
            removePost(post);
            return success(true);
        });
        on("GET /noted/v1/user/%d/saved", c -> {
            UserRecord user = user(c.id(0));
            List<Integer> saved = new ArrayList<>(user.mSaved);
            Collections.reverse(saved);
            return new JSONArray(page(saved.stream().map(id -> postJson(mPosts.get(id), user.mId)), c));
        });
        on("POST /noted/v1/user/%d/saved", c -> {
            UserRecord user = user(c.id(0));
            int postId = post(c.intField("post_id")).mId;
            if (!user.mSaved.contains(postId)) {
                user.mSaved.add(postId);
            }
            return success(true);
        });
        on("DELETE /noted/v1/user/%d/saved", c -> {
            user(c.id(0)).mSaved.remove(Integer.valueOf(c.intField("post_id")));
            return success(true);
        });
    }

    private JSONObject userJson(UserRecord user) {
        return put(school(user.mSchoolId, "school_"), "id", user.mId, "birthDate", user.mBirthDate, "sex", user.mSex,
                "class_type", user.mClassType, "class_no", user.mClassNo, "uuid", user.mUuid, "has_rated", user.mHasRated ? 1 : 0);
    }

    /** Sets school_id, class_type and class_no; the class must be of the school's type. */
    private void setSchoolClass(UserRecord user, Call c) {
        JSONObject school = school(c.intField("school_id"), "");
        int classNo = c.intField("class_no");
        if (c.intField("class_type") != school.optInt("type") || classNo < 1 || classNo > 3) {
            throw new Failure(400);
        }
        user.mSchoolId = school.optInt("id");
        user.mClassType = school.optInt("type");
        user.mClassNo = classNo;
    }

    private int adClaimsToday(UserRecord user) {
        return LocalDate.now().equals(user.mAdDay) ? user.mAdClaims : 0;
    }

    /** The user's posts, comments and conversations go; the account and its notes stay. */
    private void deleteData(int userId) {
        posts(p -> p.mUserId == userId).collect(Collectors.toList()).forEach(this::removePost);
        mComments.values().removeIf(comment -> comment.mUserId == userId);
        mRooms.values().removeIf(r -> r.has(userId));
        mMessages.values().removeIf(m -> !mRooms.containsKey(m.mRoomId));
        removeOrphans();
    }

    // --- Posts and comments ---

    private void addPostRoutes() {
        on("POST /noted/v1/post", c -> {
            UserRecord user = user(c.intField("user_id"));
            LocalDate today = LocalDate.now();
            if (posts(p -> p.mUserId == user.mId && p.mCreated.toLocalDate().equals(today)).count() >= POSTS_PER_DAY) {
                return obj("success", false, "exceeded", true);
            }
            PostRecord post = new PostRecord();
            post.mContent = blankToNull(c.optField("content"));
            post.mImage = blankToNull(c.optField("image_url"));
            if (post.mContent == null && post.mImage == null) {
                throw new Failure(400);
            }
            post.mHashTags = blankToNull(c.optField("hash_tags"));
            post.mViewClass = c.intField("enable_view_class") == 1;
            setAuthor(post, user.mId, school(c.intField("school_id"), "").optInt("id"), c.intField("class_type"), c.intField("class_no"));
            post.mActive = post.mId;
            mPosts.put(post.mId, post);
            return success(true);
        });
        // order: 0 newest, 1 active (latest comment or note), 2 most notes, 3 most comments.
        on("GET /noted/v1/post/%d", c -> {
            int requester = user(c.intField("user_id")).mId;
            Comparator<PostRecord> newest = Comparator.comparingInt(p -> -p.mId);
            List<Comparator<PostRecord>> orders = Arrays.asList(newest, Comparator.comparingInt(p -> -p.mActive),
                    Comparator.comparingInt(p -> -p.mNoters.size()), Comparator.comparingInt(p -> -comments(p.mId).size()));
            return new JSONArray(page(posts(p -> c.id(0) == -1 || p.mSchoolId == c.id(0))
                    .sorted(orders.get(c.intField("order")).thenComparing(newest)).map(p -> postJson(p, requester)), c));
        });
        on("GET /noted/v1/post/%d/detail", c -> {
            int requester = user(c.intField("user_id")).mId;
            PostRecord post = mPosts.get(c.id(0));
            return post == null ? new JSONArray() : new JSONArray().put(postJson(post, requester));
        });
        on("POST /noted/v1/post/%d/note", c -> {
            PostRecord post = post(c.id(0));
            int requester = user(c.intField("user_id")).mId;
            if (post.mNoters.add(requester) && requester != post.mUserId) {
                mUsers.get(post.mUserId).mNotes++;
                post.mActive = mNextId++;
                notifyWatchers(post, requester, TYPE_NOTE, -1, "Κάποιος έκανε note στη δημοσίευσή σου.");
            }
            return success(true);
        });
        on("DELETE /noted/v1/post/%d/note", c -> {
            PostRecord post = post(c.id(0));
            int requester = user(c.intField("user_id")).mId;
            if (post.mNoters.remove(requester) && requester != post.mUserId) {
                UserRecord author = mUsers.get(post.mUserId);
                author.mNotes = Math.max(0, author.mNotes - 1);
            }
            return success(true);
        });
        on("POST /noted/v1/post/%d/notifications", c -> {
            post(c.id(0)).mNotify.put(user(c.intField("user_id")).mId, c.intField("enabled") == 1);
            return success(true);
        });
        on("POST /noted/v1/post/%d/report", c -> {
            post(c.id(0)).mReporters.add(user(c.intField("user_id")).mId);
            return success(true);
        });
        on("POST /noted/v1/comment/%d/report", c -> {
            found(mComments.get(c.id(0)), 404).mReporters.add(user(c.intField("user_id")).mId);
            return success(true);
        });
        // Newest first. comment_id, the comment a notification led to, is marked by the app itself.
        on("GET /noted/v1/post/%d/comments", c -> {
            int requester = user(c.intField("user_id")).mId;
            List<CommentRecord> comments = comments(post(c.id(0)).mId);
            Collections.reverse(comments);
            return new JSONArray(page(comments.stream().map(comment -> commentJson(comment, requester)), c));
        });
        on("POST /noted/v1/post/%d/comments", c -> {
            PostRecord post = post(c.id(0));
            UserRecord user = user(c.intField("user_id"));
            CommentRecord comment = new CommentRecord();
            comment.mPostId = post.mId;
            comment.mContent = found(blankToNull(c.field("content")), 400);
            setAuthor(comment, user.mId, user.mSchoolId, user.mClassType, user.mClassNo);
            mComments.put(comment.mId, comment);
            post.mActive = comment.mId;
            notifyWatchers(post, user.mId, TYPE_COMMENT, comment.mId, "Νέο σχόλιο: " + comment.mContent);
            return commentJson(comment, user.mId);
        });
        on("DELETE /noted/v1/post/%d/comments", c -> {
            PostRecord post = post(c.id(0));
            int requester = user(c.intField("user_id")).mId;
            CommentRecord comment = found(mComments.get(c.intField("comment_id")), 404);
            if (comment.mPostId != post.mId || (requester != comment.mUserId && requester != post.mUserId)) {
                throw new Failure(403);
            }
            mComments.remove(comment.mId);
            removeOrphans();
            return success(true);
        });
        on("GET /noted/v1/search", c -> {
            int requester = user(c.intField("user_id")).mId;
            String query = c.field("q").trim().toLowerCase(Locale.ROOT);
            return obj("results", new JSONArray(page(posts(p -> !query.isEmpty()
                    && (p.mContent != null && p.mContent.toLowerCase(Locale.ROOT).contains(query) || hashTags(p).contains(query)))
                    .map(p -> postJson(p, requester)), c)));
        });
        on("GET /noted/v1/search/top_hashtags", c -> {
            Map<String, Long> counts = mPosts.values().stream().flatMap(p -> hashTags(p).stream())
                    .collect(Collectors.groupingBy(tag -> tag, Collectors.counting()));
            return obj("top", new JSONArray(counts.entrySet().stream()
                    .sorted(Map.Entry.<String, Long>comparingByValue().reversed().thenComparing(Map.Entry.<String, Long>comparingByKey()))
                    .limit(TOP_HASHTAGS).map(e -> obj("content", e.getKey())).collect(Collectors.toList())));
        });
        on("GET /noted/v1/scatalog", c -> new JSONArray(mSchools.stream().map(s -> schoolJson(s.optInt("id"))).collect(Collectors.toList())));
        on("GET /noted/v1/search/school", c -> {
            String query = c.field("q").trim().toLowerCase(Locale.ROOT);
            return obj("results", new JSONArray(page(mSchools.stream()
                    .filter(s -> !query.isEmpty() && s.optString("name").toLowerCase(Locale.ROOT).contains(query))
                    .map(s -> schoolJson(s.optInt("id"))), c)));
        });
    }

    /** The post+school shape PostItem.parse reads, which holds every key of the user and saved post shapes too. */
    private JSONObject postJson(PostRecord post, int requester) {
        return put(authored(post, requester), "id", post.mId, "notes", post.mNoters.size(), "comments", comments(post.mId).size(),
                "enable_view_class", post.mViewClass ? 1 : 0, "user_noted", post.mNoters.contains(requester),
                "user_saved_post", mUsers.containsKey(requester) && mUsers.get(requester).mSaved.contains(post.mId),
                "user_reported", post.mReporters.contains(requester), "user_notification_enabled", notifies(post, requester),
                "data", obj("content", post.mContent, "image", post.mImage).toString(), "hash_tags", post.mHashTags);
    }

    private JSONObject commentJson(CommentRecord comment, int requester) {
        return put(authored(comment, requester), "id", comment.mId, "content", comment.mContent,
                "user_reported", comment.mReporters.contains(requester));
    }

    /** The author's keys, with the alias the requester gave the author in their conversation. */
    private JSONObject authored(Authored authored, int requester) {
        UserRecord author = mUsers.get(authored.mUserId);
        RoomRecord room = room(requester, author.mId);
        return put(school(authored.mSchoolId, "school_"), "creationDate", DATE_TIME.format(authored.mCreated),
                "user_id", author.mId, "user_birth_date", author.mBirthDate, "user_sex", author.mSex, "user_uuid", author.mUuid,
                "class_type", authored.mClassType, "class_no", authored.mClassNo, "user_alias", room == null ? null : room.mAliases.get(requester));
    }

    private void setAuthor(Authored authored, int userId, int schoolId, int classType, int classNo) {
        authored.mId = mNextId++;
        authored.mUserId = userId;
        authored.mSchoolId = schoolId;
        authored.mClassType = classType;
        authored.mClassNo = classNo;
        authored.mCreated = LocalDateTime.now();
    }

    /** Newest first. */
    private Stream<PostRecord> posts(Predicate<PostRecord> filter) {
        List<PostRecord> posts = new ArrayList<>(mPosts.values());
        Collections.reverse(posts);
        return posts.stream().filter(filter);
    }

    /** Oldest first. */
    private List<CommentRecord> comments(int postId) {
        return mComments.values().stream().filter(comment -> comment.mPostId == postId).collect(Collectors.toList());
    }

    private static List<String> hashTags(PostRecord post) {
        return post.mHashTags == null ? Collections.emptyList()
                : Arrays.stream(post.mHashTags.split(",")).map(tag -> tag.trim().toLowerCase(Locale.ROOT)).collect(Collectors.toList());
    }

    private void removePost(PostRecord post) {
        mPosts.remove(post.mId);
        mComments.values().removeIf(comment -> comment.mPostId == post.mId);
        removeOrphans();
    }

    /** Drops saves and notifications whose post or comment is gone. */
    private void removeOrphans() {
        mUsers.values().forEach(u -> u.mSaved.removeIf(id -> !mPosts.containsKey(id)));
        mNotifications.values().removeIf(n -> !mPosts.containsKey(n.mPostId) || n.mCommentId != -1 && !mComments.containsKey(n.mCommentId));
    }

    // --- Notifications ---

    /** The author's notification setting is on unless turned off; anyone else's is off unless turned on. */
    private static boolean notifies(PostRecord post, int userId) {
        return post.mNotify.getOrDefault(userId, userId == post.mUserId);
    }

    /** A note tells the post's author; a comment tells everyone who follows the post. The actor is never told. */
    private void notifyWatchers(PostRecord post, int actorId, int type, int commentId, String content) {
        Set<Integer> watchers = new LinkedHashSet<>(Collections.singleton(post.mUserId));
        if (type == TYPE_COMMENT) {
            watchers.addAll(post.mNotify.keySet());
        }
        for (int userId : watchers) {
            if (userId != actorId && notifies(post, userId)) {
                NotificationRecord notification = new NotificationRecord();
                notification.mId = mNextId++;
                notification.mUserId = userId;
                notification.mType = type;
                notification.mPostId = post.mId;
                notification.mCommentId = commentId;
                notification.mContent = content;
                notification.mCreated = LocalDateTime.now();
                mNotifications.put(notification.mId, notification);
            }
        }
    }

    private JSONObject notificationJson(NotificationRecord notification) {
        JSONObject data = obj("type", notification.mType, "post_id", notification.mPostId);
        if (notification.mType == TYPE_COMMENT) {
            put(data, "comment_id", notification.mCommentId);
        }
        return obj("id", notification.mId, "content", notification.mContent, "creationDate", DATE_TIME.format(notification.mCreated),
                "seen", notification.mSeen ? 1 : 0, "data", data.toString());
    }

    private long unseenCount(int userId) {
        return mNotifications.values().stream().filter(n -> n.mUserId == userId && !n.mSeen).count();
    }

    /** The path user's notifications among the comma-joined ids. */
    private List<NotificationRecord> notifications(Call c) {
        int userId = user(c.id(0)).mId;
        return Arrays.stream(c.field("ids").split(",")).filter(id -> !id.trim().isEmpty())
                .map(id -> mNotifications.get(Integer.parseInt(id.trim())))
                .filter(n -> n != null && n.mUserId == userId).collect(Collectors.toList());
    }

    // --- Messenger ---

    private void addMessengerRoutes() {
        on("GET /noted/v1/messenger/%d/recipient/%d", c -> {
            int userId = user(c.id(0)).mId;
            RoomRecord room = room(userId, user(c.id(1)).mId);
            return obj("room", room == null ? null : roomJson(room, userId), "deleted", room != null && room.mDeleters.contains(userId));
        });
        on("GET /noted/v1/messenger/%d/room", c -> new JSONArray(rooms(user(c.id(0)).mId, r -> true)));
        // Finds the user's rooms by the alias they gave or by the recipient's handle (user@...).
        on("GET /noted/v1/search/conversations", c -> {
            int userId = user(c.intField("user_id")).mId;
            String query = c.field("q").trim().toLowerCase(Locale.ROOT);
            return obj("conversations", new JSONArray(rooms(userId, r -> {
                String alias = r.mAliases.get(userId);
                String uuid = mUsers.get(r.other(userId)).mUuid;
                return alias != null && alias.toLowerCase(Locale.ROOT).contains(query)
                        || ("user@" + uuid.substring(0, uuid.indexOf('-'))).contains(query);
            })));
        });
        // Opens a room with its first text message, for ROOM_NOTES_COST notes.
        on("POST /noted/v1/messenger/%d/room", c -> {
            UserRecord user = user(c.id(0));
            int recipientId = user(c.intField("recipient_id")).mId;
            String content = blankToNull(c.field("message_content"));
            if (recipientId == user.mId || content == null || room(user.mId, recipientId) != null || user.mNotes < ROOM_NOTES_COST) {
                return success(false);
            }
            user.mNotes -= ROOM_NOTES_COST;
            RoomRecord room = new RoomRecord();
            room.mId = mNextId++;
            room.mUuid = UUID.randomUUID().toString();
            room.mMembers = Arrays.asList(user.mId, recipientId);
            mRooms.put(room.mId, room);
            MessageRecord message = addMessage(room, user.mId, 1, content);
            return obj("success", true, "message_id", message.mId, "room_id", room.mId, "room_uuid", room.mUuid);
        });
        // Deletes this user's copy: the room leaves their list, and its messages so far are hidden from them.
        on("DELETE /noted/v1/messenger/%d/room", c -> {
            int userId = user(c.id(0)).mId;
            RoomRecord room = memberRoom(c, userId);
            room.mDeleters.add(userId);
            room.mHiddenUpTo.put(userId, mNextId);
            return success(true);
        });
        on("POST /noted/v1/messenger/%d/room/alias", c -> {
            int userId = user(c.id(0)).mId;
            memberRoom(c, userId).mAliases.put(userId, blankToNull(c.field("alias")));
            return success(true);
        });
        on("POST /noted/v1/messenger/block", c -> {
            RoomRecord room = found(mRooms.values().stream().filter(r -> r.mUuid.equals(c.field("room_uuid"))).findFirst().orElse(null), 404);
            int blocker = room.other(c.intField("recipient_id"));
            if (c.intField("block") == 1) {
                room.mBlockers.add(blocker);
            } else {
                room.mBlockers.remove(blocker);
            }
            return success(true);
        });
        // Newest first; room_blocked is 1 when the recipient blocks this user.
        on("GET /noted/v1/messenger/%d/messages", c -> {
            int userId = user(c.id(0)).mId;
            RoomRecord room = memberRoom(c, userId);
            int blocked = room.mBlockers.contains(room.other(userId)) ? 1 : 0;
            return new JSONArray(visibleMessages(room, userId).map(m -> put(messageJson(m), "room_blocked", blocked)).collect(Collectors.toList()));
        });
        // Nothing goes through a blocked room. The first message on a room this user deleted
        // revives it for both, for ROOM_NOTES_COST notes.
        on("POST /noted/v1/messenger/%d/messages", c -> {
            UserRecord user = user(c.id(0));
            RoomRecord room = memberRoom(c, user.mId);
            int type = c.intField("type");
            String content = blankToNull(c.field("content"));
            boolean revives = room.mDeleters.contains(user.mId);
            if (type < 1 || type > 3 || content == null || !room.mBlockers.isEmpty() || revives && user.mNotes < ROOM_NOTES_COST) {
                return obj("id", -1);
            }
            if (type == 3) {
                post(Integer.parseInt(content));
            }
            if (revives) {
                user.mNotes -= ROOM_NOTES_COST;
            }
            room.mDeleters.clear();
            return obj("id", addMessage(room, user.mId, type, content).mId);
        });
        on("POST /noted/v1/messenger/%d/messages/read", c -> {
            int userId = user(c.id(0)).mId;
            RoomRecord room = memberRoom(c, userId);
            mMessages.values().stream().filter(m -> m.mRoomId == room.mId && m.mUserId != userId).forEach(m -> m.mSeen = true);
            return success(true);
        });
    }

    private MessageRecord addMessage(RoomRecord room, int userId, int type, String content) {
        MessageRecord message = new MessageRecord();
        message.mId = mNextId++;
        message.mRoomId = room.mId;
        message.mUserId = userId;
        message.mType = type;
        message.mContent = content;
        message.mSent = LocalDateTime.now();
        mMessages.put(message.mId, message);
        return message;
    }

    /** The room between two different users, or null. */
    private RoomRecord room(int userId, int otherId) {
        return mRooms.values().stream().filter(r -> r.has(userId) && r.has(otherId) && userId != otherId).findFirst().orElse(null);
    }

    /** The room named by room_uuid with the user and recipient_id as its members. */
    private RoomRecord memberRoom(Call c, int userId) {
        return found(mRooms.values().stream().filter(r -> r.mUuid.equals(c.field("room_uuid")) && r.has(userId)
                && r.other(userId) == c.intField("recipient_id")).findFirst().orElse(null), 404);
    }

    /** The user's rooms, latest message first, leaving out those they deleted. */
    private List<JSONObject> rooms(int userId, Predicate<RoomRecord> filter) {
        return mRooms.values().stream().filter(r -> r.has(userId) && !r.mDeleters.contains(userId) && filter.test(r))
                .sorted(Comparator.comparingInt(r -> -visibleMessages(r, userId).mapToInt(m -> m.mId).findFirst().orElse(r.mId)))
                .map(r -> roomJson(r, userId)).collect(Collectors.toList());
    }

    /** Newest first, leaving out those sent before the user deleted the room. */
    private Stream<MessageRecord> visibleMessages(RoomRecord room, int userId) {
        List<MessageRecord> messages = mMessages.values().stream()
                .filter(m -> m.mRoomId == room.mId && m.mId >= room.mHiddenUpTo.getOrDefault(userId, 0)).collect(Collectors.toList());
        Collections.reverse(messages);
        return messages.stream();
    }

    private JSONObject roomJson(RoomRecord room, int userId) {
        UserRecord recipient = mUsers.get(room.other(userId));
        return put(school(recipient.mSchoolId, "recipient_school_"), "id", room.mId, "uuid", room.mUuid,
                "alias", room.mAliases.get(userId), "blocked", room.mBlockers.contains(userId) ? 1 : 0,
                "last_message", visibleMessages(room, userId).findFirst().map(this::messageJson).orElse(null),
                "recipient_id", recipient.mId, "recipient_birth_date", recipient.mBirthDate, "recipient_sex", recipient.mSex,
                "recipient_class_type", recipient.mClassType, "recipient_class_no", recipient.mClassNo, "recipient_uuid", recipient.mUuid);
    }

    private JSONObject messageJson(MessageRecord message) {
        return obj("id", message.mId, "user_id", message.mUserId, "data", obj("type", message.mType, "content", message.mContent).toString(),
                "sentDate", DATE_TIME.format(message.mSent), "seen", message.mSeen ? 1 : 0);
    }

    // --- Images and Giphy ---

    private void addMediaRoutes() {
        on("POST /noted/v1/upload/image", c -> {
            byte[] image = found(part(c, "image"), 400);
            int id = mNextId++;
            mImages.put(id, image);
            return obj("url", mBaseUrl + "/noted/v1/upload/image/" + id);
        });
        on("GET /noted/v1/upload/image/%d", c -> {
            c.mAnswerType = "image/jpeg";
            return found(mImages.get(c.id(0)), 404);
        });
        // Finds the catalogue's GIFs whose titles hold every word of q; all of them are rated g.
        on("GET /v1/gifs/search", c -> {
            // Any non-empty api_key is accepted here, whereas Giphy rejects keys it did not issue.
            if (c.field("api_key").isEmpty()) {
                throw new Failure(401);
            }
            List<String> words = Arrays.asList(c.field("q").trim().toLowerCase(Locale.ROOT).split("\\s+"));
            List<Integer> found = IntStream.range(0, GIF_TITLES.length)
                    .filter(i -> !words.get(0).isEmpty() && Arrays.asList(GIF_TITLES[i].split(" ")).containsAll(words))
                    .boxed().collect(Collectors.toList());
            // Here both offset and limit must be sent, or the call fails with 400. Giphy's search
            // treats both as optional and defaults to offset 0 and 25 results.
            int offset = Math.min(c.intField("offset"), found.size());
            List<JSONObject> data = found.subList(offset, Math.min(offset + c.intField("limit"), found.size())).stream().map(i -> {
                // Both renditions share one URL to a 1x1 GIF and claim a size of 1 by 1. On Giphy,
                // fixed_width is a separate rendition 200 pixels wide, with its own URL and real
                // dimensions.
                JSONObject rendition = obj("url", mBaseUrl + "/media/" + i + "/200w.gif", "width", "1", "height", "1");
                // Every hit is rated g, and any rating argument is ignored, while Giphy filters
                // search results by the rating asked for.
                return obj("type", "gif", "id", String.valueOf(i), "title", GIF_TITLES[i], "rating", "g",
                        "images", obj("fixed_width", rendition, "original", rendition));
            }).collect(Collectors.toList());
            return obj("data", new JSONArray(data), "pagination", obj("total_count", found.size(), "count", data.size(), "offset", offset),
                    "meta", obj("status", 200, "msg", "OK"));
        });
        // A 1x1 GIF of the entry's colour.
        on("GET /media/%d/200w.gif", c -> {
            int rgb = GIF_COLOURS[c.id(0) % GIF_COLOURS.length];
            c.mAnswerType = "image/gif";
            return new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb,
                    0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
        });
    }

    /** The bytes of the named part of a multipart/form-data body, or null. */
    private static byte[] part(Call c, String name) {
        int at = c.mType == null ? -1 : c.mType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to one char and back, so the part's bytes come back unchanged.
        String delimiter = "\r\n--" + c.mType.substring(at + 9).replace("\"", "");
        String body = "\r\n" + new String(c.mBody, StandardCharsets.ISO_8859_1);
        for (int start = body.indexOf(delimiter), next; start >= 0; start = next) {
            next = body.indexOf(delimiter, start + delimiter.length());
            String part = next < 0 ? "" : body.substring(start + delimiter.length(), next);
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headersEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    // --- HTTP ---

    private interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** Answers {"success":false} with the status. */
    private static final class Failure extends RuntimeException {
        final int mStatus;

        Failure(int status) {
            super(null, null, false, false);
            mStatus = status;
        }
    }

    /** One request: the path's integer segments, the query and form fields, and the answer's type. */
    private static final class Call {
        final List<Integer> mIds = new ArrayList<>();
        final Map<String, String> mFields = new HashMap<>();
        byte[] mBody;
        String mType;
        String mAnswerType = "application/json; charset=utf-8";

        int id(int index) {
            return mIds.get(index);
        }

        String field(String key) {
            return found(mFields.get(key), 400);
        }

        String optField(String key) {
            return mFields.get(key);
        }

        int intField(String key) {
            return Integer.parseInt(field(key).trim());
        }
    }

    /** Routes are "METHOD /path" with %d for each integer segment. */
    private void on(String route, Handler handler) {
        mRoutes.put(route, handler);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Call c = new Call();
        StringBuilder route = new StringBuilder(exchange.getRequestMethod()).append(' ');
        for (String segment : exchange.getRequestURI().getPath().substring(1).split("/")) {
            if (segment.matches("-?\\d{1,9}")) {
                c.mIds.add(Integer.parseInt(segment));
                segment = "%d";
            }
            route.append('/').append(segment);
        }
        readFields(exchange.getRequestURI().getRawQuery(), c.mFields);
        c.mBody = readAll(exchange.getRequestBody());
        c.mType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (c.mType != null && c.mType.startsWith("application/x-www-form-urlencoded")) {
            readFields(new String(c.mBody, StandardCharsets.UTF_8), c.mFields);
        }
        int status = 200;
        Object answer;
        synchronized (this) {
            Handler handler = mRoutes.get(route.toString());
            try {
                answer = found(handler, 404).handle(c);
            } catch (Failure e) {
                status = e.mStatus;
                answer = FAILURE;
            } catch (Exception e) {
                status = 400;
                answer = FAILURE;
            }
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? c.mAnswerType : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readFields(String encoded, Map<String, String> fields) throws UnsupportedEncodingException {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            fields.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    // --- Helpers ---

    /** The value, or a Failure with the status when it is null. */
    private static <T> T found(T value, int status) {
        if (value == null) {
            throw new Failure(status);
        }
        return value;
    }

    private UserRecord user(int id) {
        return found(mUsers.get(id), 404);
    }

    private PostRecord post(int id) {
        return found(mPosts.get(id), 404);
    }

    /** The school's id, name, type and city, each key with the prefix. */
    private JSONObject school(int id, String prefix) {
        JSONObject school = found(mSchools.stream().filter(s -> s.optInt("id") == id).findFirst().orElse(null), 400);
        return obj(prefix + "id", id, prefix + "name", school.optString("name"), prefix + "type", school.optInt("type"),
                prefix + "city", school.optString("city"));
    }

    private JSONObject schoolJson(int id) {
        return put(school(id, ""), "user_count", mUsers.values().stream().filter(u -> u.mSchoolId == id).count());
    }

    private static <T> List<T> page(Stream<T> items, Call c) {
        return items.skip(Math.max(0, c.intField("start"))).limit(PAGE_SIZE).collect(Collectors.toList());
    }

    private static JSONObject success(boolean success) {
        return obj("success", success);
    }

    private static String blankToNull(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }

    private static JSONObject obj(Object... pairs) {
        return put(new JSONObject(), pairs);
    }

    /** Puts key-value pairs, null as JSON null. org.json's checked exception cannot happen here. */
    private static JSONObject put(JSONObject json, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
            return json;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- Records ---

    private static final class UserRecord {
        int mId, mSchoolId, mClassType, mClassNo, mAdClaims;
        String mEmail, mPassword, mBirthDate, mSex, mUuid;
        boolean mHasRated;
        /**
         * +1 for each note another user puts on their posts (-1 when taken back, never below 0),
         * +REWARD_AD_NOTES a video ad, +APP_RATE_NOTES once for rating, -ROOM_NOTES_COST a room.
         */
        int mNotes;
        LocalDateTime mSchoolChanged;
        LocalDate mAdDay;
        /** Post ids, oldest save first. */
        final List<Integer> mSaved = new ArrayList<>();
    }

    /** A post or a comment, with the author's school and class when it was written. */
    private static class Authored {
        int mId, mUserId, mSchoolId, mClassType, mClassNo;
        LocalDateTime mCreated;
        final Set<Integer> mReporters = new HashSet<>();
    }

    private static final class PostRecord extends Authored {
        String mContent, mImage, mHashTags;
        boolean mViewClass;
        /** The id of its latest comment or note, or its own, for the "active" order. */
        int mActive;
        final Set<Integer> mNoters = new HashSet<>();
        /** Each user's notification setting, where they changed it. */
        final Map<Integer, Boolean> mNotify = new HashMap<>();
    }

    private static final class CommentRecord extends Authored {
        int mPostId;
        String mContent;
    }

    private static final class NotificationRecord {
        int mId, mUserId, mType, mPostId, mCommentId;
        String mContent;
        LocalDateTime mCreated;
        boolean mSeen;
    }

    /** A conversation between two users; alias, block and deletion are per member. */
    private static final class RoomRecord {
        int mId;
        String mUuid;
        List<Integer> mMembers;
        final Map<Integer, String> mAliases = new HashMap<>();
        final Set<Integer> mBlockers = new HashSet<>();
        final Set<Integer> mDeleters = new HashSet<>();
        /** The first message id each member sees; older ones were sent before they deleted the room. */
        final Map<Integer, Integer> mHiddenUpTo = new HashMap<>();

        boolean has(int userId) {
            return mMembers.contains(userId);
        }

        int other(int userId) {
            return mMembers.get(0) == userId ? mMembers.get(1) : mMembers.get(0);
        }
    }

    private static final class MessageRecord {
        int mId, mRoomId, mUserId, mType;
        String mContent;
        LocalDateTime mSent;
        boolean mSeen;
    }
}
