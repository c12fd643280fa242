/*
 * Lets the user forward a post, given by its id in the launching intent, to one or more of their
 * message rooms. An optional note can be attached and follows the post. The screen lists the
 * user's rooms, and each change to the search text reloads the list through loadRoomsExclusively.
 * That method cancels any earlier request and ignores stale results by comparing against mCall.
 * Each row's send button sends the post as a TYPE_POST message through
 * ConversationActivity.dispatchMessage. On success it notifies room observers and then sends the
 * note as a text message. Leaving with a non-empty note asks for confirmation first.
 */
package gr.teltetec.noted.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;
import gr.teltetec.noted.entity.ForwardRecipient;
import gr.teltetec.noted.entity.MessageModel;
import gr.teltetec.noted.entity.MessagePost;
import gr.teltetec.noted.entity.MessageRoom;
import gr.teltetec.noted.entity.MessageText;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.EmptyStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.function.Consumer;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import okhttp3.Call;
import okhttp3.HttpUrl;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * Forward activity for forwarding posts as messages
 *
 */
public class ForwardActivity extends AppCompatActivity implements
        RecyclerModelAdapter.OnBindViewHolderListener<ForwardRecipient> {

    /**
     * Intent extra holding the int id of the post to forward. createIntent sets it, and onCreate
     * finishes at once when it is absent.
     */
    public static final String EXTRA_POST_ID = "EXTRA_POST_ID";

    private static final String TAG = "ForwardActivity";

    /* ---------------------------------- Views ------------------------------------------------ */

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.user_image)
    ImageView mUserImage;

    @BindView(R.id.forward_message)
    EditText mForwardMessage;

    @BindView(R.id.search_query)
    EditText mSearchQuery;

    @BindView(R.id.search_clear)
    ImageView mSearchClear;

    @BindView(R.id.item_list)
    RecyclerView mItemList;

    @BindView(R.id.empty_state_view)
    EmptyStateView mEmptyStateView;

    @BindView(R.id.progress_view)
    CircularProgressView mProgressView;

    /* ---------------------------------- Utils ------------------------------------------------ */

    private RecyclerModelAdapter<ForwardRecipient> mAdapter;

    /**
     * The request whose result the list should show, or null when none is pending. Callbacks
     * compare against it by identity to drop superseded results.
     */
    private Call mCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no post id there is nothing to forward, so the activity closes before inflating any
        // views.
        if (! getIntent().hasExtra(EXTRA_POST_ID)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_forward_post);
        ButterKnife.bind(this);

        Misc.setNavigationBarColor(this, Color.WHITE);
        Misc.setNavigationBarLight(this, true);

        User user = UManager.getPersistedUserOrThrow(this);

        mUserImage.setImageResource(user.getImageDelegate());
        mToolbar.setNavigationOnClickListener((v) -> onBackPressed());

        mAdapter = new RecyclerModelAdapter<>(this);
        mAdapter.addOnBindViewHolderListener(this);
        mItemList.setAdapter(mAdapter);
        mItemList.setLayoutManager(new LinearLayoutManager(this));
        mItemList.setAdapter(mAdapter);
        mItemList.setHasFixedSize(false);

        // Every edit reloads the list. The previous request is cancelled rather than debounced, so
        // fast typing produces a chain of cancelled calls.
        mSearchQuery.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                // An empty field loads all rooms instead of searching for an empty string.
                if (s.length() > 0) {
                    loadRoomsExclusively(s.toString());
                } else {
                    loadRoomsExclusively(null);
                }

                // toggle the clear drawable
                mSearchClear.setVisibility((s.length() > 0) ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mSearchClear.setVisibility(View.INVISIBLE);
        // Setting the text to null fires afterTextChanged with length 0, which reloads all rooms
        // and hides this button.
        mSearchClear.setOnClickListener((v) -> mSearchQuery.setText(null));

        // The first load shows all rooms, matching an empty search field.
        loadRoomsExclusively(null);
    }

    /**
     * Keeps at most one request in flight. The previous call is cancelled and the list is emptied
     * before a new one starts. Results are applied on the UI thread, and mCall is reset to null
     * there; a superseded request's result is dropped there and leaves mCall alone.
     */
    private void loadRoomsExclusively(@Nullable String query) {
        if (mCall != null) {
            // cancel first the previous call if exists
            mCall.cancel();
            mCall = null;
        }

        // Old rows are removed before the request starts, so results from different queries never
        // mix.
        mAdapter.clear();

        // show progress view
        mProgressView.setVisibility(View.VISIBLE);
        // hide empty-state view
        mEmptyStateView.setVisibility(View.INVISIBLE);

        // When offline, no request is made, mCall stays null and only the network error state is
        // shown.
        if (Misc.isNetworkInactive(this)) {
            // no internet available
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);

            // hide progress view
            mProgressView.setVisibility(View.INVISIBLE);
            return;
        }

        // A one-element array lets the callback refer to its own Call, which exists only after the
        // request is created. Example: typing "ab" starts call A, then "abc" cancels A and starts
        // B. If A's callback still arrives, mCall is B, not A, so it returns without touching the
        // UI.
        final Call[] call = new Call[1];
        if (query != null) {
            // query rooms according to query parameter string
            call[0] = mCall = getQueriedMessageRooms(query, (rooms) -> Misc.onUi(() -> {
                if (mCall != call[0]) {
                    return;
                }
                // A null list comes from the catch branch of the fetch method, meaning the body
                // could not be read or parsed.
                if (rooms != null) {
                    if (rooms.isEmpty()) {
                        // no results were found
                        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_NO_CONVERSATIONS);
                        mEmptyStateView.setVisibility(View.VISIBLE);
                    } else {
                        // add the rooms for the given query
                        mAdapter.addAll(StreamSupport.stream(rooms)
                                .map(ForwardRecipient::new)
                                .collect(Collectors.toList()));
                    }
                } else {
                    // unable to query rooms due to server error
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                }

                // hide progress view
                mProgressView.setVisibility(View.GONE);

                // set call to null
                mCall = null;
            }));
        } else {
            // query all rooms
            call[0] = mCall = getAllMessageRooms((rooms) -> Misc.onUi(() -> {
                // Same staleness check as the search branch, since both branches share mCall.
                if (mCall != call[0]) {
                    return;
                }
                if (rooms != null) {
                    if (rooms.isEmpty()) {
                        // no rooms available
                        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_MESSAGE_ROOMS);
                        mEmptyStateView.setVisibility(View.VISIBLE);
                    } else {
                        // add all the rooms the user participate
                        mAdapter.addAll(StreamSupport.stream(rooms)
                                .map(ForwardRecipient::new)
                                .collect(Collectors.toList())
                        );
                    }
                } else {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                }

                // hide progress view
                mProgressView.setVisibility(View.GONE);

                // set call to null
                mCall = null;
            }));
        }
    }

    /**
     * Gets all the message rooms the user participate
     *
     * @param consumer consumer will be called for the result
     *
     * @return the call that was created
     */
    private Call getAllMessageRooms(@NonNull Consumer<List<MessageRoom>> consumer) {
        User user = UManager.getPersistedUserOrThrow(this);

        String url = Api.formatEndpoint("https://backend.example/noted/v1/messenger/%d/room", user.getId());
        return Api.get(HttpUrl.parse(url), (resBody) -> {
            try {
                // The body is a JSON array of room objects. Any exception, including one bad
                // element, discards the whole list and reports null.
                JSONArray jsonArray = new JSONArray(resBody.string());
                List<MessageRoom> rooms = new ArrayList<>(jsonArray.length());

                for (int n = 0; n < jsonArray.length(); n++) {
                    rooms.add(MessageRoom.parse(this, jsonArray.getJSONObject(n)));
                }

                consumer.accept(rooms);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));

                consumer.accept(null);
            }
        });
    }

    /**
     * Searches for messages rooms
     *
     * @param query the query string
     * @param consumer will be called for the result
     *
     * @return the call that was created
     */
    private Call getQueriedMessageRooms(@NonNull String query, @NonNull Consumer<List<MessageRoom>> consumer) {
        User user = UManager.getPersistedUserOrThrow(this);

        // requireNonNull turns a null result from HttpUrl.parse into an immediate exception. The
        // query is trimmed and added through the builder, which encodes it as a URL parameter.
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse("https://backend.example/noted/v1/search/conversations"))
                .newBuilder()
                .addQueryParameter("user_id", String.valueOf(user.getId()))
                .addQueryParameter("q", query.trim())
                .build();

        return Api.get(url, (resBody) -> {
            try {
                JSONObject jsonObj = new JSONObject(resBody.string());
                // Search results sit in the "conversations" array of a JSON object, unlike the
                // bare array returned for all rooms.
                JSONArray jsonArray = jsonObj.getJSONArray("conversations");
                List<MessageRoom> rooms = new ArrayList<>(jsonArray.length());

                for (int n = 0; n < jsonArray.length(); n++) {
                    rooms.add(MessageRoom.parse(this, jsonArray.getJSONObject(n)));
                }

                consumer.accept(rooms);
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));

                consumer.accept(null);
            }
        });
    }

    /**
     * Rows are reused, so the title, image, send button and send listener are set again on every
     * bind. The title falls back to the recipient UUID when the room has no alias.
     */
    @Override
    public void onBindViewHolder(RecyclerModelAdapter<ForwardRecipient> adapter,
                                 RecyclerView.ViewHolder viewHolder,
                                 int viewType,
                                 @NonNull ForwardRecipient model, int position) {
        ImageView conversationUserImage =
                viewHolder.itemView.findViewById(R.id.conversation_user_image);
        TextView conversationTitle =
                viewHolder.itemView.findViewById(R.id.conversation_title);
        TextView conversationSend =
                viewHolder.itemView.findViewById(R.id.conversation_send);
        CircularProgressView progressView =
                viewHolder.itemView.findViewById(R.id.progress_view);

        // The alias is preferred as the title, and the recipient's UUID is shown when no alias
        // exists.
        MessageRoom room = model.messageRoom;
        User recipient = room.getRecipient();

        conversationUserImage.setImageResource(recipient.getImageDelegate());
        conversationTitle.setText(room.getAlias() != null ? room.getAlias()
                : recipient.getUuid());
        // Visibility is reset on each bind because a recycled row may still show the hidden button
        // or the spinner from an earlier send.
        conversationSend.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);

        // The listener captures this row's views and room. It is replaced on each bind, so a
        // reused row sends to its current room.
        conversationSend.setOnClickListener((v) -> {
            // hide keyboard
            Misc.hideKeyboard(this, mSearchQuery);

            // hide send button
            conversationSend.setVisibility(View.INVISIBLE);
            // show progress bar instead
            progressView.setVisibility(View.VISIBLE);

            // The -1 fallback is not reached in practice, because onCreate already finished when
            // the extra was missing.
            int postId = getIntent().getIntExtra(EXTRA_POST_ID, -1);

            // a TYPE_POST message forwards the post with the given id
            ConversationActivity.dispatchMessage(this, room, MessageModel.TYPE_POST, String.valueOf(postId), (messageId) -> {
                Misc.onUi(() -> {
                    // A null id means sending failed. On success, the send button stays hidden until
                    // the row is bound again.
                    if (messageId != null) {
                        // Observers are told first about the post and then, inside dispatchNote,
                        // about the note, so the note becomes the room's latest message.
                        notifyRoomMessageSend(postId, room, messageId);
                        dispatchNote(room);
                    } else {
                        // reveal send button
                        conversationSend.setVisibility(View.VISIBLE);

                        Toast.makeText(this, "Αποτυχία αποστολής μηνύματος!",
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    // hide progress bar
                    progressView.setVisibility(View.INVISIBLE);
                });
            });
        });
    }

    /**
     * Builds a local MessagePost from the server-assigned id, the current user and the current
     * time, so observers can show it as the room's last message without refetching.
     */
    private void notifyRoomMessageSend(int postId, @NonNull MessageRoom room, int messageId) {
        final User initiator = UManager.getPersistedUserOrThrow(this);

        final MessagePost message = new MessagePost(messageId, initiator.getId(),
                initiator, DateTime.now(), false, postId);

        // Notify observers that the room's last message changed
        DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED,
                room, message);
    }

    /**
     * The note typed above the rooms follows the post into the room as a text message.
     */
    private void dispatchNote(@NonNull MessageRoom room) {
        // The note is sent only after the post succeeds, and only when it still has text after
        // trimming. Whitespace alone sends nothing.
        String note = mForwardMessage.getText().toString().trim();
        if (note.isEmpty()) {
            return;
        }

        // Each successful send to a room also sends the note, so forwarding to three rooms posts
        // the note three times.
        ConversationActivity.dispatchMessage(this, room, MessageModel.TYPE_TEXT, note, (messageId) -> Misc.onUi(() -> {
            if (messageId != null) {
                final User initiator = UManager.getPersistedUserOrThrow(this);
                DataObserverManager.getInstance().notifyObservers(DataObserverManager.ACTION_ROOM_LAST_MESSAGE_CHANGED, room,
                        new MessageText(messageId, initiator.getId(), initiator, DateTime.now(), note, false));
            } else {
                Toast.makeText(this, "Αποτυχία αποστολής μηνύματος!", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    @Override
    public void onBackPressed() {
        // hide keyboard
        Misc.hideKeyboard(this, mSearchQuery);

        // With no note typed there is nothing to lose, so a pending load is cancelled and the
        // screen closes without a dialog.
        String body = mForwardMessage.getText().toString().trim();
        if (body.isEmpty()) {
            if (mCall != null) {
                mCall.cancel();
            }

            finish();
            return;
        }

        MaterialDialog dialog = Dialogs.getDefaultDialogBuilder(this)
                .title("Mη Aποθηκευμένες Aλλαγές")
                .content("Αν φύγεις θα χάσεις το όλο το περιεχόμενο του παρόντος μυνήματος.")
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive(((dialogInterface, which) -> {
                    // Confirming drops the note and cancels any pending room load before closing.
                    if (mCall != null) {
                        mCall.cancel();
                    }

                    finish();
                })).build();

        dialog.show();
    }

    /**
     * Builds the only intent shape onCreate accepts, with the post id stored under EXTRA_POST_ID.
     */
    public static Intent createIntent(@NonNull Context context, int postId) {
        Intent intent = new Intent(context, ForwardActivity.class);
        intent.putExtra(EXTRA_POST_ID, postId);
        return intent;
    }
}
