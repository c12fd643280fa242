/*
 * Sends every request through one OkHttp client whose interceptor can redirect it to another
 * origin. enqueue buffers each reply so that a callback can read it on any thread, and send
 * reduces a reply to its success flag. The endpoint methods build their URL with formatEndpoint,
 * their body with form and the user id with getUserId, then parse the JSON in the callback. Any
 * exception there, including one from a null body after a failure, becomes a null result. The
 * dialog builders wrap these calls and pass their result through Misc.onUi, and
 * onMessageActionDispatch chains two requests before it chooses which conversation screen to open.
 */
package gr.teltetec.noted.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputType;
import android.util.Pair;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import gr.teltetec.noted.activity.ConversationActivity;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.entity.Comment;
import gr.teltetec.noted.entity.GiphyGifDelegate;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.NotificationDelegate;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.Reportable;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.User;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import java8.util.function.Consumer;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's HTTP client. Every request goes through one OkHttp client, and every callback arrives
 * off the main thread with a body that is already read in full, whatever the HTTP status. A
 * transport failure or a cancelled call calls back with null. Only the get*Dialog callbacks arrive
 * on the main thread.
 * <p>
 * The system property {@value #PROPERTY_API}, for example http://127.0.0.1:8080, replaces the
 * scheme, host and port of every request (backend and Giphy alike) and keeps path and query. It is
 * read on every request; unset, requests go to the URLs below.
 */
public final class Api {

    /**
     * The charset for every form body built in this class and in LandingActivity.
     */
    public static final Charset CHARSET_UTF_8 = Charset.forName("UTF-8");
    /**
     * A zero-byte body with no media type.
     */
    public static final RequestBody EMPTY_REQUEST = RequestBody.create(null, new byte[0]);

    /** POST form email, pwd. Answers the User.parse object, or {"success":false}. */
    public static final String URL_SIGN_IN = "https://api.example/noted/v1/user/signin";
    /**
     * POST form email, pwd, birth_date (yyyy-MM-dd), sex, school_id, class_type, class_no. Answers
     * the User.parse object, or {"success":false}.
     */
    public static final String URL_SIGN_UP = "https://api.example/noted/v1/user";

    /**
     * The key of the system property read by the interceptor on each request.
     */
    private static final String PROPERTY_API = "noted.api";

    private static final String GIPHY_API_KEY = "YOUR_GIPHY_API_KEY";
    /**
     * Both the Giphy limit parameter and the number of items one query asks for.
     */
    private static final int GIPHY_PAGE_SIZE = 25;

    /** Notes that a new room costs, the same amount ACTION_NOTE_RESERVED takes off the profile. */
    public static final int ROOM_NOTES_COST = 15;

    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .addInterceptor(chain -> {
                Request request = chain.request();
                String api = System.getProperty(PROPERTY_API);
                HttpUrl target = api == null ? null : HttpUrl.parse(api);
                if (target == null) {
                    return chain.proceed(request);
                }
                return chain.proceed(request.newBuilder().url(request.url().newBuilder()
                        .scheme(target.scheme()).host(target.host()).port(target.port()).build()).build());
            })
            .build();

    private Api() {}

    /**
     * Receives the buffered reply whatever its HTTP status, or null after a failure or a
     * cancellation. It is called on OkHttp's thread.
     */
    public interface OnApiResponse {
        void onResponse(@Nullable ResponseBody body);
    }

    /**
     * Locale.ROOT keeps %d as ASCII digits whatever the device locale is, so ids in paths stay
     * readable by the server.
     */
    public static String formatEndpoint(@NonNull String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }

    /**
     * Each of these verbs returns the Call so that the caller can cancel it. A cancelled call
     * still reaches the callback, with null.
     */
    public static Call get(@NonNull String url, @NonNull OnApiResponse callback) {
        return enqueue(new Request.Builder().url(url).build(), callback);
    }

    public static Call get(@NonNull HttpUrl url, @NonNull OnApiResponse callback) {
        return enqueue(new Request.Builder().url(url).build(), callback);
    }

    public static Call post(@NonNull String url, @NonNull RequestBody body, @NonNull OnApiResponse callback) {
        return enqueue(new Request.Builder().url(url).post(body).build(), callback);
    }

    public static Call delete(@NonNull String url, @NonNull OnApiResponse callback) {
        return enqueue(new Request.Builder().url(url).delete().build(), callback);
    }

    public static Call delete(@NonNull String url, @NonNull RequestBody body, @NonNull OnApiResponse callback) {
        return enqueue(new Request.Builder().url(url).delete(body).build(), callback);
    }

    /**
     * Reads the whole body on OkHttp's thread and closes the real response, so callers may read
     * the copy later, on any thread.
     */
    private static Call enqueue(@NonNull Request request, @NonNull OnApiResponse callback) {
        Call call = sClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A transport error and a cancellation both end up here, so callers cannot tell
                // them apart and each sees only a null body.
                callback.onResponse(null);
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                ResponseBody buffered;
                // The try-with-resources closes the real body once bytes() has read it in full. A
                // read error part way through gives the callback null instead of a partial body.
                try (ResponseBody body = response.body()) {
                    buffered = ResponseBody.create(body.contentType(), body.bytes());
                } catch (IOException e) {
                    buffered = null;
                }
                callback.onResponse(buffered);
            }
        });
        return call;
    }

    /**
     * Sends the request and hands the callback the reply's "success" flag, null on failure.
     */
    private static void send(@NonNull String method, @NonNull String url, @Nullable RequestBody body,
                             @NonNull Consumer<Boolean> callback) {
        enqueue(new Request.Builder().url(url).method(method, body).build(),
                response -> callback.accept(Misc.parseJsonSuccess(response)));
    }

    /**
     * String.valueOf lets ids and other values go out as their decimal text, so a post id of 42
     * becomes the field value "42".
     */
    private static FormBody.Builder form(@NonNull String key, @NonNull Object value) {
        return new FormBody.Builder(CHARSET_UTF_8).add(key, String.valueOf(value));
    }

    /**
     * The id is read synchronously while the request is built, before anything is enqueued.
     */
    private static int getUserId(@NonNull Context context) {
        return UManager.getPersistedUserOrThrow(context).getId();
    }

    // --- Posts ---

    /**
     * The pair holds the number of posts found (0 when there is none) and the post; null on failure.
     */
    public static void findPostById(@NonNull Context context, int postId, @NonNull Consumer<Pair<Integer, PostItem>> callback) {
        // A post's detail comes back as a JSON array. Its length is the count in the pair, and
        // optJSONObject(0) gives null when the array is empty, so a missing post arrives as the
        // pair (0, null).
        HttpUrl url = HttpUrl.parse(formatEndpoint("https://api.example/noted/v1/post/%d/detail", postId)).newBuilder()
                .addQueryParameter("user_id", String.valueOf(getUserId(context)))
                .build();
        get(url, body -> {
            try {
                JSONArray array = new JSONArray(body.string());
                JSONObject post = array.optJSONObject(0);
                callback.accept(Pair.create(array.length(), post == null ? null : PostItem.parse(post, School.parsePostSchool(post))));
            } catch (Exception e) {
                callback.accept(null);
            }
        });
    }

    public static void appendPostNote(@NonNull Context context, @NonNull PostItem post, @NonNull Consumer<Boolean> callback) {
        send("POST", formatEndpoint("https://api.example/noted/v1/post/%d/note", post.getId()),
                form("user_id", getUserId(context)).build(), callback);
    }

    public static void removePostNote(@NonNull Context context, @NonNull PostItem post, @NonNull Consumer<Boolean> callback) {
        send("DELETE", formatEndpoint("https://api.example/noted/v1/post/%d/note", post.getId()),
                form("user_id", getUserId(context)).build(), callback);
    }

    public static void appendSavedPost(@NonNull Context context, @NonNull PostItem post, @NonNull Consumer<Boolean> callback) {
        send("POST", formatEndpoint("https://api.example/noted/v1/user/%d/saved", getUserId(context)),
                form("post_id", post.getId()).build(), callback);
    }

    public static void removeSavedPost(@NonNull Context context, @NonNull PostItem post, @NonNull Consumer<Boolean> callback) {
        send("DELETE", formatEndpoint("https://api.example/noted/v1/user/%d/saved", getUserId(context)),
                form("post_id", post.getId()).build(), callback);
    }

    /**
     * Flips the post's flag at once and sends the new state; callers flip it back on failure.
     */
    public static void togglePostNotifications(@NonNull Context context, @NonNull PostItem post, @NonNull Consumer<Boolean> callback) {
        // Because the flag is flipped first, the value sent is the new state: a post whose
        // notifications were on sends "0".
        post.setIsNotificationsEnabled(!post.isNotificationsEnabled());
        send("POST", formatEndpoint("https://api.example/noted/v1/post/%d/notifications", post.getId()),
                form("user_id", getUserId(context)).add("enabled", post.isNotificationsEnabled() ? "1" : "0").build(), callback);
    }

    public static void removeUserPost(@NonNull Context context, @NonNull PostItem post, @NonNull Consumer<Boolean> callback) {
        send("DELETE", formatEndpoint("https://api.example/noted/v1/user/%d/posts", getUserId(context)),
                form("post_id", post.getId()).build(), callback);
    }

    public static MaterialDialog getRemovePostDialog(@NonNull Context context, @NonNull PostItem post, @NonNull Consumer<Boolean> callback) {
        // The removal only starts when the user confirms, and its result is moved to the main
        // thread before the callback runs.
        return Dialogs.getDefaultDialogBuilder(context)
                .title("Διαγραφή δημοσίευσης")
                .content("Είσαι σίγουρος ότι θες να διαγράψεις αυτή την δημοσίευση σου;")
                .positiveText("Ναι")
                .negativeText("Ακυρο")
                .onPositive((dialog, which) -> removeUserPost(context, post, success -> Misc.onUi(() -> callback.accept(success))))
                .build();
    }

    /**
     * Sends a report for a post or a comment once the user confirms.
     */
    public static MaterialDialog getReportDialog(@NonNull Context context, @NonNull Reportable reportable, @NonNull Consumer<Boolean> callback) {
        // A Comment goes to the comment report route; every other reportable is cast to PostItem
        // and sent to the post route.
        final String url = reportable instanceof Comment
                ? formatEndpoint("https://api.example/noted/v1/comment/%d/report", ((Comment) reportable).getId())
                : formatEndpoint("https://api.example/noted/v1/post/%d/report", ((PostItem) reportable).getId());
        return Dialogs.getDefaultDialogBuilder(context)
                .title("Αναφορά")
                .content("Θέλεις να αναφέρεις αυτό το περιεχόμενο ως ακατάλληλο;")
                .positiveText("Αναφορά")
                .negativeText("Ακυρο")
                .onPositive((dialog, which) -> send("POST", url, form("user_id", getUserId(context)).build(),
                        success -> Misc.onUi(() -> callback.accept(success))))
                .build();
    }

    // --- Comments ---

    public static void getPostComments(@NonNull Context context, @NonNull PostItem post, int start, @NonNull Consumer<List<Comment>> callback) {
        // A commentId of -1 adds no comment_id parameter to the request.
        getPostComments(context, post, start, -1, callback);
    }

    /**
     * Comments come newest first, 25 to a page. The comment with commentId (-1 for none) is marked
     * targeted.
     */
    public static void getPostComments(@NonNull Context context, @NonNull PostItem post, int start, int commentId,
                                       @NonNull Consumer<List<Comment>> callback) {
        HttpUrl.Builder url = HttpUrl.parse(formatEndpoint("https://api.example/noted/v1/post/%d/comments", post.getId())).newBuilder()
                .addQueryParameter("user_id", String.valueOf(getUserId(context)))
                .addQueryParameter("start", String.valueOf(start));
        // The comment_id parameter is added only when a comment is asked for; start is always
        // sent.
        if (commentId != -1) {
            url.addQueryParameter("comment_id", String.valueOf(commentId));
        }
        get(url.build(), body -> {
            try {
                JSONArray array = new JSONArray(body.string());
                List<Comment> comments = new ArrayList<>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    Comment comment = Comment.parse(array.getJSONObject(i));
                    // Every comment's targeted flag is set here, so comments parsed from one page
                    // never keep a stale value.
                    comment.setTargeted(comment.getId() == commentId);
                    comments.add(comment);
                }
                callback.accept(comments);
            } catch (Exception e) {
                callback.accept(null);
            }
        });
    }

    public static void appendComment(@NonNull Context context, @NonNull PostItem post, @NonNull String content,
                                     @NonNull Consumer<Comment> callback) {
        // The reply is parsed as the newly created comment. A null body, or a reply that
        // Comment.parse cannot read, gives the callback null.
        post(formatEndpoint("https://api.example/noted/v1/post/%d/comments", post.getId()),
                form("user_id", getUserId(context)).add("content", content).build(), body -> {
                    try {
                        callback.accept(Comment.parse(new JSONObject(body.string())));
                    } catch (Exception e) {
                        callback.accept(null);
                    }
                });
    }

    public static MaterialDialog getRemoveCommentDialog(@NonNull Context context, @NonNull PostItem post, @NonNull Comment comment,
                                                        @NonNull Consumer<Boolean> callback) {
        return Dialogs.getDefaultDialogBuilder(context)
                .title("Διαγραφή σχολίου")
                .content("Είσαι σίγουρος ότι θες να διαγράψεις αυτό το σχόλιο;")
                .positiveText("Ναι")
                .negativeText("Ακυρο")
                .onPositive((dialog, which) -> send("DELETE", formatEndpoint("https://api.example/noted/v1/post/%d/comments", post.getId()),
                        form("user_id", getUserId(context)).add("comment_id", String.valueOf(comment.getId())).build(),
                        success -> Misc.onUi(() -> callback.accept(success))))
                .build();
    }

    // --- Notifications ---

    /**
     * Takes notification ids or NotificationDelegates.
     */
    public static void setNotificationsSeen(@NonNull Context context, @NonNull List<?> notifications, @NonNull Consumer<Boolean> callback) {
        send("POST", formatEndpoint("https://api.example/noted/v1/user/%d/notifications/seen", getUserId(context)),
                form("ids", joinIds(notifications)).build(), callback);
    }

    public static void deleteNotifications(@NonNull Context context, @NonNull List<NotificationDelegate> notifications,
                                           @NonNull Consumer<Boolean> callback) {
        send("DELETE", formatEndpoint("https://api.example/noted/v1/user/%d/notifications", getUserId(context)),
                form("ids", joinIds(notifications)).build(), callback);
    }

    /**
     * Ids are joined with commas, so the entries 3 and 7 become "3,7". A delegate adds its
     * getId(), any other entry is added through String.valueOf, and an empty list gives an empty
     * string.
     */
    private static String joinIds(@NonNull List<?> notifications) {
        return StreamSupport.stream(notifications)
                .map(item -> String.valueOf(item instanceof NotificationDelegate ? ((NotificationDelegate) item).getId() : item))
                .collect(Collectors.joining(","));
    }

    /**
     * The id comes from the user passed in, not from the stored user, so this method does not read
     * the stored user.
     */
    public static void registerFCMToken(@NonNull User user, @NonNull String token, @NonNull Consumer<Boolean> callback) {
        send("POST", formatEndpoint("https://api.example/noted/v1/user/%d/fcm_token", user.getId()),
                form("token", token).build(), callback);
    }

    public static void unregisterFCMToken(@NonNull User user, @NonNull Consumer<Boolean> callback) {
        // A DELETE is sent with no body; the user id in the path is all the request carries.
        send("DELETE", formatEndpoint("https://api.example/noted/v1/user/%d/fcm_token", user.getId()), null, callback);
    }

    // --- Messenger ---

    /**
     * Opens the room with the user if there is one. Otherwise a new room, which costs
     * ROOM_NOTES_COST notes, opens only when the profile holds that many; a room this user deleted
     * is passed along so the first message revives it.
     */
    public static void onMessageActionDispatch(@NonNull Context context, @NonNull User user) {
        // The own id is read once and used by both requests below.
        final int userId = getUserId(context);
        get(formatEndpoint("https://api.example/noted/v1/messenger/%d/recipient/%d", userId, user.getId()), body -> {
            try {
                JSONObject json = new JSONObject(body.string());
                MessageRoom room = json.isNull("room") ? null : MessageRoom.parse(context, json.getJSONObject("room"));
                // A room that exists and was not deleted opens at once. The "deleted" key is read
                // only when a room exists, because the && skips it for a null room.
                if (room != null && !json.getBoolean("deleted")) {
                    Misc.onUi(() -> context.startActivity(ConversationActivity.createIntent(context, room)));
                    return;
                }
                get(formatEndpoint("https://api.example/noted/v1/user/%d", userId), profile -> {
                    try {
                        // With ROOM_NOTES_COST at 15, a profile with 14 notes gets the
                        // insufficient-notes dialog and one with 15 or more may open the room.
                        boolean hasNotes = new JSONObject(profile.string()).getJSONObject("user").getInt("notes") >= ROOM_NOTES_COST;
                        Misc.onUi(() -> {
                            if (!hasNotes) {
                                Dialogs.showInsufficientNotesDialog(context);
                            } else if (room == null) {
                                context.startActivity(ConversationActivity.createNewRoomIntent(context, user));
                            } else {
                                // A deleted room goes along as an extra, so the conversation
                                // screen can revive that room instead of starting an unrelated
                                // one.
                                context.startActivity(ConversationActivity.createNewRoomIntent(context, user)
                                        .putExtra(ConversationActivity.EXTRA_DELETED_ROOM, room));
                            }
                        });
                    } catch (Exception e) {
                        // A failure in either step shows the same retry toast on the main thread,
                        // and no screen opens.
                        Misc.onUi(() -> Toast.makeText(context, "Το αίτημα απέτυχε, ξανα δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show());
                    }
                });
            } catch (Exception e) {
                Misc.onUi(() -> Toast.makeText(context, "Το αίτημα απέτυχε, ξανα δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show());
            }
        });
    }

    /**
     * The blocker is the room's other member, so the room alone identifies the request.
     */
    public static void setRoomBlocked(@NonNull MessageRoom room, boolean blocked, @NonNull Consumer<Boolean> callback) {
        send("POST", "https://api.example/noted/v1/messenger/block", form("room_uuid", room.getUuid())
                .add("recipient_id", String.valueOf(room.getRecipient().getId()))
                .add("block", blocked ? "1" : "0").build(), callback);
    }

    /**
     * The outcome goes out as ACTION_ROOM_ALIAS_CHANGED with the room and the new alias, or null on
     * failure.
     */
    public static MaterialDialog getEditAliasDialog(@NonNull Context context, @NonNull MessageRoom room) {
        // The dialog accepts 1 to 30 characters of input. The alias is trimmed afterwards, so
        // input of nothing but spaces still goes out, as an empty alias.
        return Dialogs.getDefaultDialogBuilder(context)
                .title("Ψευδώνυμο συζήτησης")
                .inputType(InputType.TYPE_CLASS_TEXT)
                .inputRange(1, 30)
                .input("Ψευδώνυμο", room.getAlias(), (dialog, input) -> {
                    String alias = input.toString().trim();
                    // The observers are notified from the thread that runs the send callback, not
                    // from the main thread. A null or false success sends a null alias.
                    send("POST", formatEndpoint("https://api.example/noted/v1/messenger/%d/room/alias", getUserId(context)),
                            form("room_uuid", room.getUuid()).add("recipient_id", String.valueOf(room.getRecipient().getId()))
                                    .add("alias", alias).build(),
                            success -> DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_ROOM_ALIAS_CHANGED, room,
                                    success != null && success ? alias : null));
                })
                .positiveText("Αποθήκευση")
                .negativeText("Ακυρο")
                .build();
    }

    // --- Images ---

    /**
     * Uploads a JPEG and hands the callback the URL the server serves it at, or null.
     */
    public static void uploadImageFile(@NonNull File file, @NonNull Consumer<String> callback) {
        // The file is sent in the "image" form part under its own name and is always labelled
        // image/jpeg, whatever it holds.
        RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        post("https://api.example/noted/v1/upload/image", body, response -> {
            try {
                callback.accept(new JSONObject(response.string()).getString("url"));
            } catch (Exception e) {
                callback.accept(null);
            }
        });
    }

    /**
     * Giphy search from an item offset; safeSearch keeps to rating "g". The callback gets an empty
     * list for no match and null on failure.
     */
    public static Call queryGiphy(@NonNull String query, int offset, boolean safeSearch,
                                  @NonNull Consumer<List<GiphyGifDelegate>> callback) {
        // The offset counts items, not pages, so the second page of 25 results starts at offset
        // 25. When safeSearch is off the rating is "r".
        HttpUrl url = HttpUrl.parse("https://api.giphy.com/v1/gifs/search").newBuilder()
                .addQueryParameter("api_key", GIPHY_API_KEY)
                .addQueryParameter("q", query)
                .addQueryParameter("limit", String.valueOf(GIPHY_PAGE_SIZE))
                .addQueryParameter("offset", String.valueOf(offset))
                .addQueryParameter("rating", safeSearch ? "g" : "r")
                .build();
        // The Call is returned so that a newer search can cancel this one. The callback then
        // receives null rather than stale results.
        return get(url, body -> {
            try {
                JSONArray data = new JSONObject(body.string()).getJSONArray("data");
                List<GiphyGifDelegate> gifs = new ArrayList<>(data.length());
                for (int i = 0; i < data.length(); i++) {
                    // Each result contributes only its fixed_width image URL. One entry without
                    // these keys throws, and the whole page becomes null.
                    gifs.add(new GiphyGifDelegate(data.getJSONObject(i).getJSONObject("images")
                            .getJSONObject("fixed_width").getString("url")));
                }
                callback.accept(gifs);
            } catch (Exception e) {
                callback.accept(null);
            }
        });
    }
}
