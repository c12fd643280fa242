/*
 * Lets the user search for a school and pick one from the results. Typing into the query box runs
 * loadQueryExclusively, which cancels any pending request, clears the list and asks for results
 * from offset 0, while scrolling down calls onPageLoad to append results from later offsets. Both
 * go through loadQuery. loadQuery records its request in mCurrentCall and hands over an answer
 * only while that request is still the current one, so late replies from replaced or cancelled
 * requests are dropped. Tapping a row hands the School to the registered listener and asks the
 * host activity to close this screen.
 */
package gr.teltetec.noted.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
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

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.SchoolChooserActivity;
import gr.teltetec.noted.adapter.EndlessScrollListener;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SearchResultItem;
import gr.teltetec.noted.view.EmptyStateView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import java8.util.function.Consumer;

import okhttp3.Call;
import okhttp3.HttpUrl;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchSchoolFragment
        extends Fragment
        implements EndlessScrollListener.OnPageLoadListener,
        RecyclerModelAdapter.OnBindViewHolderListener<SearchResultItem<School>>,
        RecyclerModelAdapter.OnItemClickListener<SearchResultItem<School>> {

    /**
     * Used as the log tag for failures in loadQuery.
     */
    public static final String TAG = "SearchSchoolFragment";

    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.search_query) EditText mSearchQuery;
    @BindView(R.id.search_clear) ImageView mSearchClear;
    @BindView(R.id.item_list) RecyclerView mItemList;
    @BindView(R.id.empty_state_view) EmptyStateView mEmptyStateView;
    @BindView(R.id.progress_view) CircularProgressView mProgressView;

    /**
     * Set in onAttach; every view setup, keyboard call and close request goes through this host.
     */
    private SchoolChooserActivity         mActivity;
    /**
     * Created in onViewCreated; this fragment is both its bind callback and its click callback.
     */
    private RecyclerModelAdapter<SearchResultItem<School>> mAdapter;

    /**
     * The one request whose answer may still reach the UI. It is null when nothing is pending, and
     * the identity checks in loadQuery compare against it.
     */
    @Nullable
    private Call mCurrentCall;

    /**
     * Optional: a click with no listener set still closes the screen.
     */
    private OnSchoolSelectedListener mOnSchoolSelectedListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a SchoolChooserActivity, or this cast throws.
        this.mActivity = (SchoolChooserActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_school, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        mToolbar.setNavigationOnClickListener(v -> {
            Misc.hideKeyboard(mActivity, mSearchQuery);
            mActivity.hideSearchFragment();
        });

        // Starts in the empty-query state, matching the branch in afterTextChanged for an empty
        // box.
        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_SCHOOL_EMPTY);
        mProgressView.setVisibility(View.INVISIBLE);

        this.mAdapter = new RecyclerModelAdapter<>(this.mActivity);
        this.mAdapter.addOnBindViewHolderListener(this);
        this.mAdapter.setOnItemClickListener(this);
        this.mItemList.setAdapter(this.mAdapter);
        this.mItemList.setHasFixedSize(true);


        LinearLayoutManager manager = new LinearLayoutManager(this.mActivity);
        this.mItemList.setLayoutManager(manager);
        this.mItemList.addItemDecoration(new DividerItemDecoration(this.mActivity, DividerItemDecoration.VERTICAL));

        // Feeds onPageLoad as the user scrolls.
        this.mItemList.addOnScrollListener(new EndlessScrollListener(manager, this));

        mSearchQuery.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                // A whitespace-only query such as "  " has length 2 and passes here.
                // loadQueryExclusively then trims it to empty and returns, so the list and state
                // views keep what they showed before.
                if (editable.length() > 0) {
                    loadQueryExclusively(editable.toString());

                } else {
                    mEmptyStateView.setVisibility(View.VISIBLE);
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_SCHOOL_EMPTY);
                    mProgressView.setVisibility(View.INVISIBLE);
                    mAdapter.clear();
                }

                mSearchClear.setVisibility(editable.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        this.mSearchClear.setVisibility(View.INVISIBLE);
        // Clearing the text fires afterTextChanged with length 0, which resets the list and hides
        // this button.
        this.mSearchClear.setOnClickListener(v -> mSearchQuery.setText(null));

        mSearchQuery.requestFocus();
        Misc.showKeyboard(this.mActivity);
    }

    private String getQuery() {
        // Trimmed, so "  abc " is sent as "abc" and an all-space box counts as empty.
        return this.mSearchQuery.getText().toString().trim();
    }

    /**
     * Appends the next page at the given offset without clearing. On failure only a short toast is
     * shown, and the existing rows stay.
     */
    @Override
    public void onPageLoad(int page, int offset) {
        final String query = this.getQuery();
        if (!query.isEmpty()) {
            this.loadQuery(query, offset, items -> Misc.onUi(() -> {
                if (items != null) {
                    mAdapter.addAll(items);
                } else {
                    Toast.makeText(this.mActivity, "Αποτυχία φόρτωσης περισσοτέρων αποτελεσμάτων!", Toast.LENGTH_SHORT).show();
                }
            }));
        }
    }

    private void loadQueryExclusively(@NonNull String query) {
        query = query.trim();

        if (query.isEmpty()) {
            return;
        }

        // The older request is cancelled before the new one becomes current. That way two searches
        // never both fill the list.
        if (this.mCurrentCall != null) {
            this.mCurrentCall.cancel();
        }

        mProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);
        mAdapter.clear();

        // With no network, no request is made: the network error state is shown and the spinner is
        // hidden.
        if (Misc.isNetworkInactive(this.mActivity)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
            return;
        }

        // Offset 0 fetches the first page. An empty list shows the no-result state, and a null
        // list shows the failure state.
        this.loadQuery(query, 0, items -> Misc.onUi(() -> {
            if (items != null) {
                if (items.isEmpty()) {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_NO_SCHOOL_RESULT);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyStateView.setVisibility(View.INVISIBLE);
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
     * Builds "?q=<query>&start=<offset>". The consumer gets the parsed list, or null on any failure,
     * while the call is still mCurrentCall; the answer of a cancelled or replaced call is dropped.
     */
    private void loadQuery(@NonNull String query, int offset, @NonNull Consumer<List<SearchResultItem<School>>> loadedItems) {
        HttpUrl url = Objects.requireNonNull(HttpUrl.parse("https://api.example/noted/v1/search/school"))
                .newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter("start", String.valueOf(offset))
                .build();

        // A one-slot array lets the callback lambda see the Call, which is only known after
        // Api.get returns.
        final Call[] call = new Call[1];
        // This request becomes current, and any earlier one is no longer delivered. A paging
        // request replaces the first-page request here without cancelling it.
        call[0] = this.mCurrentCall = Api.get(url, responseBody -> {
            try {
                JSONObject response = new JSONObject(responseBody.string());
                JSONArray jsonArray = response.getJSONArray("results");

                List<SearchResultItem<School>> items = new ArrayList<>(jsonArray.length());

                for (int i = 0; i < jsonArray.length(); i++) {
                    items.add(SearchResultItem.newItem(School.parse(jsonArray.getJSONObject(i))));
                }

                Misc.onUi(() -> {
                    // The identity check runs on the UI side too, so a search issued after the
                    // reply was parsed still wins.
                    if (this.mCurrentCall == call[0]) loadedItems.accept(items);
                });

            } catch (Exception e) {
                // A parse error, a missing "results" array or a body read failure all end here and
                // are reported to the consumer as null.
                Log.e(TAG, "loadQuery: ", e);
                Misc.onUi(() -> {
                    if (this.mCurrentCall == call[0]) loadedItems.accept(null);
                });
            }

            // Runs on every path, on the main thread, and leaves a newer call in place.
            Misc.onUi(() -> {
                if (this.mCurrentCall == call[0]) this.mCurrentCall = null;
            });
        });
    }

    @Override
    public void onBindViewHolder(RecyclerModelAdapter<SearchResultItem<School>> adapter, RecyclerView.ViewHolder holder, int type, @NonNull SearchResultItem<School> item, int position) {
        // 15 is converted to pixels for this screen's density and applied on all four sides.
        int padding = Misc.convertToPx(this.mActivity, 15);
        holder.itemView.setPadding(padding, padding, padding, padding);

        TextView  schoolName       = holder.itemView.findViewById(R.id.school_name);
        TextView  schoolMembers    = holder.itemView.findViewById(R.id.school_members_count);
        ImageView schoolMembersImg = holder.itemView.findViewById(R.id.school_members_icon);

        School school = item.getItem();

        // Shows the school and its city, for example "Name (City)".
        schoolName.setText(String.format(Misc.LOCALE_GREEK, "%s (%s)", school.getName(), school.getCity().getName()));
        // A zero count shows a fixed text and hides the members icon. Any other count shows "• 12"
        // with the icon visible.
        if (school.getUserCount() == 0) {
            schoolMembers.setText("Κανένας εγγεγραμμένος μαθητής.");
            schoolMembersImg.setVisibility(View.GONE);
        } else {
            schoolMembersImg.setVisibility(View.VISIBLE);
            // The English locale keeps the digits in plain ASCII form.
            schoolMembers.setText(String.format(Locale.ENGLISH, "• %d", school.getUserCount()));
        }
    }

    @Override
    public void onItemClick(RecyclerModelAdapter<SearchResultItem<School>> adapter, RecyclerView.ViewHolder holder, int type, @NonNull SearchResultItem<School> item, int position) {
        // The keyboard is hidden before the listener runs and before the screen closes.
        Misc.hideKeyboard(this.mActivity, this.mSearchQuery);

        if (this.mOnSchoolSelectedListener != null) {
            this.mOnSchoolSelectedListener.onSchoolSelected(item.getItem());
        }

        this.mActivity.hideSearchFragment();
    }

    @Override
    public void onDestroy() {
        // Setting the field to null also makes the identity checks in loadQuery drop any answer
        // still queued for the UI.
        if (this.mCurrentCall != null) {
            this.mCurrentCall.cancel();
            this.mCurrentCall = null;
        }
        super.onDestroy();
    }

    /**
     * Replaces any earlier listener; null turns notification off.
     */
    public void setOnSchoolSelectedListener(OnSchoolSelectedListener schoolSelectedListener) {
        this.mOnSchoolSelectedListener = schoolSelectedListener;
    }

    public interface OnSchoolSelectedListener {

        void onSchoolSelected(@NonNull School school);
    }
}
