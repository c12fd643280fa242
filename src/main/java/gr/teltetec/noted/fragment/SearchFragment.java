/*
 * Search screen hosted by MainActivity. Each change to the query box starts a fresh request to the
 * search API, replacing the list and cancelling any pending call. The EndlessScrollListener's page
 * callback fetches further results at the offset it gives and appends them. mCurrentCall is the
 * shared state: loadQuery stores each new call there and delivers its answer on the UI thread only
 * while it is still the stored call, so stale answers after a newer search or onDestroy are
 * dropped. A top-hashtag strip is loaded once, and tapping a tag fills the box and so runs a
 * search.
 */
package gr.teltetec.noted.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;
import com.greenfrvr.hashtagview.HashtagView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.activity.PostDetailActivity;
import gr.teltetec.noted.adapter.EndlessScrollListener;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.AdLoadWatcher;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.PostMultimediaItem;
import gr.teltetec.noted.entity.PostTextItem;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SearchResultItem;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.EmptyStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import java8.util.function.Consumer;

import okhttp3.Call;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment implements AdLoadWatcher,
        EndlessScrollListener.OnPageLoadListener,
        RecyclerModelAdapter.OnBindViewHolderListener<SearchResultItem<PostItem>>,
        RecyclerModelAdapter.OnItemClickListener<SearchResultItem<PostItem>> {

    public static final String TAG = "SearchFragment";
    /**
     * Argument key for a query to show when the screen opens. newInstance writes it and
     * onViewCreated reads it.
     */
    public static final String EXTRA_QUERY = "EXTRA_QUERY";

    @BindView(R.id.search_query) EditText mSearchQuery;
    @BindView(R.id.search_clear) ImageView mSearchClear;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.item_list) RecyclerView mItemList;
    @BindView(R.id.empty_state_view) EmptyStateView mEmptyStateView;
    @BindView(R.id.progress_view) CircularProgressView mProgressView;
    @BindView(R.id.top_hash_tags) HashtagView mHashtagView;

    private RecyclerModelAdapter<SearchResultItem<PostItem>> mAdapter;
    private MainActivity mActivity;
    /**
     * The search or page request whose answer may still be shown. It is null when none is pending.
     */
    private Call mCurrentCall;

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, or this cast throws. It is set here so onCreate and
        // later callbacks can use it.
        mActivity = (MainActivity) context;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Misc.setStatusBarLight(mActivity, true);
        // Runs after onAttach has set mActivity, so the status bar can be switched to light style
        // with a near-white colour.
        Misc.setStatusBarColor(mActivity, Color.parseColor("#fafafa"));
    }

    @Override @Nullable public View onCreateView(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup container,
                                                 @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_search, container, false);
        ButterKnife.bind(this, view);
        return view;
    }

    @Override public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // The back arrow hides the keyboard and asks the activity to remove this screen.
        mToolbar.setNavigationOnClickListener(v -> {
            Misc.hideKeyboard(mActivity, mSearchQuery);
            mActivity.hideSearchFragment();
        });

        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_EMPTY);
        mProgressView.setVisibility(View.INVISIBLE);

        mAdapter = new RecyclerModelAdapter<>(mActivity);
        mAdapter.addOnBindViewHolderListener(this);
        mAdapter.setOnItemClickListener(this);

        mItemList.setAdapter(mAdapter);
        mItemList.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mItemList.setLayoutManager(layoutManager);

        mItemList.addItemDecoration(new DividerItemDecoration(mActivity, DividerItemDecoration.VERTICAL));
        mItemList.addOnScrollListener(new EndlessScrollListener(layoutManager, this));

        mSearchQuery.addTextChangedListener(new TextWatcherAdapter() {
            @Override public void afterTextChanged(Editable s) {

                // Any non-empty text searches. Emptying the box clears the results and shows the
                // empty-search state instead of leaving old rows.
                if (s.length() > 0) {
                    loadQueryExclusively(s.toString());
                } else {
                    mEmptyStateView.setVisibility(View.VISIBLE);
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_EMPTY);
                    mProgressView.setVisibility(View.INVISIBLE);
                    mAdapter.clear();
                }

                mSearchClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mSearchClear.setVisibility(View.INVISIBLE);
        // Clearing the text fires the watcher above with an empty value, which resets the list.
        mSearchClear.setOnClickListener(v -> mSearchQuery.setText(null));
        mHashtagView.addOnTagClickListener(tag -> {
            // Tags are the plain strings passed to setData below. Setting the text fires the
            // watcher and so runs a search, and the cursor moves to the end.
            String sTag = (String) tag;
            mSearchQuery.setText(sTag);
            mSearchQuery.setSelection(sTag.length());
        });

        getTopHashTags();
        // Called once directly, so the padding is right if an ad was already showing before this
        // view was made.
        onAdLoaded();

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(EXTRA_QUERY)) {
            String searchQuery = arguments.getString(EXTRA_QUERY);
            // Setting the text triggers the watcher, so an opening query is searched at once,
            // without focusing or showing the keyboard.
            mSearchQuery.setText(searchQuery);
            mSearchQuery.setSelection(searchQuery.length());
        } else {
            mSearchQuery.requestFocus();
            Misc.showKeyboard(mActivity);
        }
    }

    @Override public void onAdLoaded() {
        // Shifts the ad above the bottom navigation and pads the list by the ad's height, so the
        // last rows can scroll clear of it. Nothing changes when no ad is shown.
        if (mActivity.isAdShown()) {
            AdView adView = mActivity.getAdView();
            mActivity.translateAdViewY(mActivity.getBottomNavigationHeight());
            mItemList.setPaddingRelative(0, 0, 0, adView.getHeight());
        }
    }

    private String getQuery() {
        // Uses the same cleaning as loadQueryExclusively, so pages continue the search shown in
        // the box. For example, " #math " becomes "math".
        String q = mSearchQuery.getText().toString().trim();

        // Remove "#" characters.
        q = q.replace("#", "");

        return q;
    }

    @Override public void onPageLoad(int page, int start) {
        String query = getQuery();
        // There is nothing to page through for an empty or hash-only query.
        if (query.isEmpty()) return;

        // start is the offset passed by the scroll listener. This call becomes mCurrentCall
        // without cancelling the previous one, so an answer still pending from an earlier call is
        // then dropped. A failed page keeps the rows and only shows a toast.
        this.loadQuery(query, start, items -> Misc.onUi(() -> {
            if (items != null) {
                mAdapter.addAll(items);
            } else {
                Toast.makeText(mActivity, "Αποτυχία φόρτωσης περισσότερων αποτελεσμάτων!", Toast.LENGTH_SHORT).show();
            }
        }));
    }

    private void loadQueryExclusively(@NonNull String query) {
        // Example: " #math " trims to "#math" and loses the hash to give "math". A query that is
        // empty after this returns before anything changes, so the previous rows and state stay.
        query = query.trim();

        // Remove "#" characters.
        query = query.replace("#", "");

        if (query.isEmpty()) return;

        {
            // Avoid more than one searches in same time.
            if (mCurrentCall != null) mCurrentCall.cancel();
        }

        mProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);

        // The list is emptied before the network check, so an offline search shows only the
        // network error.
        mAdapter.clear();

        if (Misc.isNetworkInactive(mActivity)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
            return;
        }

        // Offset 0 starts a new result set. An empty list shows the no-result state, and null
        // (request or parse failure) shows the network-failure state. The spinner stops in every
        // case.
        this.loadQuery(query, 0, items -> Misc.onUi(() -> {
            if (items != null) {
                if (items.isEmpty()) {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_NO_RESULT);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                } else {
                    mAdapter.addAll(items);
                }
            } else {
                mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                mEmptyStateView.setVisibility(View.VISIBLE);
            }

            mProgressView.setVisibility(View.INVISIBLE);
        }));
    }

    /**
     * Needs a persisted user, since getPersistedUserOrThrow throws otherwise. The call is kept in
     * mCurrentCall so a newer search or onDestroy can cancel it; only while it is still there does
     * its answer reach the consumer.
     */
    private void loadQuery(@NonNull String query, int start, @NonNull Consumer<List<SearchResultItem<PostItem>>> itemsConsumer) {
        User user = UManager.getPersistedUserOrThrow(mActivity);

        // A one-slot array lets the callback, created before Api.get returns, compare against the
        // call it belongs to.
        final Call[] call = new Call[1];
        // HttpUrl's builder adds user_id, q and start as encoded query parameters.
        call[0] = mCurrentCall = Api.get(Objects.requireNonNull(HttpUrl.parse("https://api.example/noted/v1/search"))
                .newBuilder()
                .addQueryParameter("user_id", String.valueOf(user.getId()))
                .addQueryParameter("q", query)
                .addQueryParameter("start", String.valueOf(start))
                .build(), body -> {

            try {
                JSONObject resultObject = new JSONObject(body.string());
                JSONArray array = resultObject.getJSONArray("results");

                // Any item that fails to parse throws and discards the whole page, which the catch
                // reports as null.
                List<SearchResultItem<PostItem>> results = new ArrayList<>(array.length());

                for (int i = 0; i<array.length(); i++) {
                    JSONObject itemObject = array.getJSONObject(i);
                    // The school is parsed from the same item object and handed to PostItem.parse.
                    School school = School.parsePostSchool(itemObject);

                    results.add(SearchResultItem.newItem(PostItem.parse(itemObject, school)));
                }

                Misc.onUi(() -> {
                    // The identity check is posted to the UI thread together with the UI work it
                    // guards, so a result from a superseded call is dropped.
                    if (mCurrentCall == call[0]) itemsConsumer.accept(results);
                });
            } catch (Exception ex) {
                Log.e(TAG, "loadQuery: ", ex);
                // Do not inform listener in case of Cancellation: a newer search or onDestroy replaced the call.
                Misc.onUi(() -> {
                    if (mCurrentCall == call[0]) itemsConsumer.accept(null);
                });
            }

            Misc.onUi(() -> {
                // Clears the field only if no newer call has replaced it, so a finished request
                // never erases a newer pending one.
                if (mCurrentCall == call[0]) mCurrentCall = null;
            });
        });
    }

    public static @NonNull SearchFragment newInstance(@NonNull CharSequence query) {
        Bundle arguments = new Bundle();
        // The query is stored as text and applied in onViewCreated, which runs the search.
        arguments.putString(EXTRA_QUERY, query.toString());

        SearchFragment searchFragment = new SearchFragment();
        searchFragment.setArguments(arguments);

        return searchFragment;
    }

    @Override public void onBindViewHolder(RecyclerModelAdapter<SearchResultItem<PostItem>> adapter, RecyclerView.ViewHolder viewHolder, int viewType, @NonNull SearchResultItem<PostItem> item, int position) {
        TextView userTitle = viewHolder.itemView.findViewById(R.id.post_user_title);
        TextView userSchool = viewHolder.itemView.findViewById(R.id.post_user_school);
        ImageView userImage = viewHolder.itemView.findViewById(R.id.post_user_image);
        TextView postContent = viewHolder.itemView.findViewById(R.id.post_content);
        TextView postDate = viewHolder.itemView.findViewById(R.id.post_date);
        TextView postNotesCount = viewHolder.itemView.findViewById(R.id.post_notes_count);
        TextView postCommentsCount = viewHolder.itemView.findViewById(R.id.post_comments_count);

        PostItem postItem = item.getItem();

        User postUser = postItem.getUser();
        // Own posts show the me label. Other posts show the author's sex, plus the class when the
        // post allows class view. getPersistedUserOrThrow needs a persisted user here too.
        if (postUser.equals(UManager.getPersistedUserOrThrow(mActivity))) {
            userTitle.setText(R.string.me);
        } else if (postItem.isEnabledClassView()) {
            userTitle.setText(String.format(Misc.LOCALE_GREEK,
                            "%s (%s)",
                            getString(postUser.getSex().getTitle()),
                            getString(postUser.getSchoolClass().getTitle())
                    ));
        } else {
            userTitle.setText(String.format(Misc.LOCALE_GREEK, "%s", getString(postUser.getSex().getTitle())));
        }

        // Any sex other than MALE gets the female image.
        userImage.setImageResource(postUser.getSex() == User.Sex.MALE ? R.drawable.sex_male_72 : R.drawable.sex_female_72);
        userSchool.setText(postUser.getSchool().getName());

        // Shown relative to now, down to seconds. A post created 180000 ms ago reads as three
        // minutes ago in the device language.
        postDate.setText(DateUtils.getRelativeTimeSpanString(postItem.getCreationDate().getMillis(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));

        postNotesCount.setText(String.valueOf(postItem.getNotes()));
        postCommentsCount.setText(String.valueOf(postItem.getComments()));

        // Every search result is treated as a text post. A multimedia post with no text gets a
        // fixed caption saying a photo was uploaded, instead of empty content.
        PostTextItem textItem = (PostTextItem) postItem;
        if (textItem instanceof PostMultimediaItem && textItem.getContent() == null) {
            postContent.setText("Ο χρήστης ανέβασε μία φωτογραφία.");
        } else {
            postContent.setText(textItem.getContent());
        }
    }

    @Override public void onItemClick(RecyclerModelAdapter<SearchResultItem<PostItem>> adapter, RecyclerView.ViewHolder viewHolder, int viewType, @NonNull SearchResultItem<PostItem> item, int position) {
        // The keyboard is hidden before leaving the screen, and the detail screen gets only the
        // post id.
        Misc.hideKeyboard(mActivity, mSearchQuery);
        PostItem postItem = item.getItem();

        startActivity(PostDetailActivity.createIntent(mActivity, postItem.getId()));
    }

    private void getTopHashTags() {
        // This request is not stored in mCurrentCall, so it is never cancelled or checked for
        // staleness.
        Api.get("https://api.example/noted/v1/search/top_hashtags", body -> {
            try {
                JSONObject resultObject = new JSONObject(body.string());
                JSONArray array = resultObject.getJSONArray("top");

                List<String> topHashTags = new ArrayList<>(array.length());

                for (int i = 0; i<array.length(); i++) {
                    JSONObject itemObject = array.getJSONObject(i);
                    topHashTags.add(itemObject.getString("content"));
                }

                Misc.onUi(() -> {
                    // An empty top list hides the strip rather than leaving an empty row.
                    if (topHashTags.isEmpty()) {
                        mHashtagView.setVisibility(View.GONE);
                    } else {
                        mHashtagView.setVisibility(View.VISIBLE);
                        // The transform adds a leading hash for display only. The stored tag stays
                        // plain, and that plain tag is what the click handler reads.
                        mHashtagView.setData(topHashTags, t -> "#" + t);
                    }
                });
            } catch (Exception ex) {
                Log.e(TAG, "getTopHashTags: " + ex.getMessage());
                // Any request or parse failure hides the strip.
                Misc.onUi(() -> mHashtagView.setVisibility(View.GONE));
            }
        });
    }

    /**
     * Cancels the pending search. loadQuery hands no answer of a call that is no longer mCurrentCall
     * to its consumer.
     */
    @Override public void onDestroy() {
        if (mCurrentCall != null) {
            mCurrentCall.cancel();
            mCurrentCall = null;
        }
        super.onDestroy();
    }
}
