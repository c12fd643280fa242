/*
 * Lets the user search GIFs through Api.queryGiphy and returns the tapped one to the calling
 * activity. Each text change either clears the list or runs loadQueryExclusively, which cancels
 * the earlier first-page request and tracks the new one in mCurrentCall. When the list scrolls
 * near its end, EndlessScrollListener calls onPageLoad to fetch more results at an offset. Both
 * result handlers do their work inside Misc.onUi and check mCurrentCall and the current query, so
 * late answers for older text are dropped. A tap puts the item in the result intent and finishes
 * with RESULT_OK, while back or the toolbar arrow finishes with RESULT_CANCELED.
 */
package gr.teltetec.noted.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.EndlessScrollListener;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;
import gr.teltetec.noted.entity.GiphyGifDelegate;
import gr.teltetec.noted.view.EmptyStateView;

import okhttp3.Call;

public class GifSearchActivity extends AppCompatActivity implements EndlessScrollListener.OnPageLoadListener {

    public static final int REQUEST_CODE = 9845;
    /**
     * Result-intent key under which bundleAndFinish stores the picked GiphyGifDelegate.
     */
    public static final String EXTRA_IMAGE_STREAM = "EXTRA_IMAGE_STREAM";

    @BindView(R.id.toolbar)
    Toolbar mToolbar;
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

    private RecyclerModelAdapter<GiphyGifDelegate> mAdapter;
    /**
     * Holds the first-page request for the newest query, so a newer query or onDestroy can cancel
     * it. It is null when no such request is pending. Page requests from onPageLoad are not kept
     * here. A superseded request's result is dropped, and leaves this field alone.
     */
    private Call mCurrentCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_search_school);
        ButterKnife.bind(this);

        Misc.setNavigationBarColor(this, Color.WHITE);
        Misc.setNavigationBarLight(this, true);

        mToolbar.setNavigationOnClickListener(v -> {
            Misc.hideKeyboard(this, mSearchQuery);
            onBackPressed();
        });

        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_GIF_EMPTY);
        mProgressView.setVisibility(View.INVISIBLE);

        mAdapter = new RecyclerModelAdapter<>(this);
        mAdapter.addOnBindViewHolderListener((adapter, holder, viewType, item, position) -> {
            ImageView itemView = (ImageView) holder.itemView;

            // Glide first shows a thumbnail at 0.1 of full size, then the center-cropped full
            // image, in the row's own ImageView.
            Glide.with(this)
                    .load(item.getUrl())
                    .apply(RequestOptions.centerCropTransform())
                    .thumbnail(0.1f)
                    .into(itemView);
        });
        mAdapter.setOnItemClickListener((a, h, i, item, t) -> bundleAndFinish(item));

        mItemList.setAdapter(mAdapter);
        mItemList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        mItemList.setLayoutManager(linearLayoutManager);
        mItemList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The listener shares the LinearLayoutManager set just above and reports back to this
        // activity's onPageLoad.
        mItemList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager, this));

        mSearchQuery.setHint(R.string.search_gif_giphy_hint);
        mSearchQuery.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Text of only spaces passes this check, but loadQueryExclusively trims it and
                // returns before touching the list, so earlier results stay on screen.
                if (editable.length() > 0) {
                    loadQueryExclusively(editable.toString());
                } else {
                    mEmptyStateView.setVisibility(View.VISIBLE);
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_GIF_EMPTY);
                    mProgressView.setVisibility(View.INVISIBLE);

                    mAdapter.clear();
                    // A first page still pending belongs to the text just removed.
                    mCurrentCall = null;
                }

                mSearchClear.setVisibility(editable.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
        });

        mSearchClear.setVisibility(View.INVISIBLE);
        // Setting null text fires afterTextChanged with an empty editable, which takes the
        // clearing branch.
        mSearchClear.setOnClickListener((v) -> mSearchQuery.setText(null));

        mSearchQuery.requestFocus();

        Misc.showKeyboard(this);
    }

    private String getQuery() {
        return mSearchQuery.getText().toString().trim();
    }

    private void bundleAndFinish(@NonNull GiphyGifDelegate result) {
        Misc.hideKeyboard(this, mSearchQuery);

        Intent intent = new Intent();
        intent.putExtra(EXTRA_IMAGE_STREAM, result);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onPageLoad(int page, int offset) {
        String q = getQuery();
        if (!q.isEmpty()) {
            // Only offset goes to the request, and q is captured for the later check: a page asked
            // for "cat" is dropped once the box reads "cats", while "cat " still matches because
            // getQuery trims.
            Api.queryGiphy(q, offset, true, gifs -> Misc.onUi(() -> {
                // A page of an older query, or one that answers while a new first page is pending,
                // is dropped.
                if (mCurrentCall != null || !q.equals(getQuery())) {
                    return;
                }
                if (gifs != null) {
                    mAdapter.addAll(gifs);
                } else {
                    // A failed page leaves the list as it is and only shows a short toast.
                    Toast.makeText(this, "Αποτυχία φόρτωσης περισσότερων αποτελεσμάτων!",
                            Toast.LENGTH_SHORT).show();
                }
            }));
        }
    }

    private void loadQueryExclusively(@NonNull String query) {
        query = query.trim();
        if (query.isEmpty()) return;

        // Cancelling keeps a single first page pending at a time, and even if the old callback
        // still runs it fails the identity check below.
        if (mCurrentCall != null) {
            mCurrentCall.cancel();
            mCurrentCall = null;
        }

        mProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);
        mAdapter.clear();

        // Without a network no request is made and mCurrentCall stays null, so page results are
        // not held back.
        if (Misc.isNetworkInactive(this)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
            return;
        }

        // The one-slot array lets the lambda compare against the Call that queryGiphy returns,
        // which is only known after the lambda has been created.
        final Call[] call = new Call[1];
        call[0] = mCurrentCall = Api.queryGiphy(query, 0, true, gifs -> Misc.onUi(() -> {
            // Only the latest tracked request may change the views, and a cancelled, cleared or
            // replaced one returns here.
            if (mCurrentCall != call[0]) {
                return;
            }
            if (gifs != null) {
                if (gifs.isEmpty()) {
                    mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_SEARCH_NO_GIF_RESULT);
                    mEmptyStateView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyStateView.setVisibility(View.INVISIBLE);
                    mAdapter.addAll(gifs);
                }
            } else {
                mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                mEmptyStateView.setVisibility(View.VISIBLE);
            }
            mProgressView.setVisibility(View.INVISIBLE);

            // Clearing marks the first page as done, which lets onPageLoad results through again.
            mCurrentCall = null;
        }));
    }

    @Override
    public void onBackPressed() {
        // Finishes directly with RESULT_CANCELED instead of calling super.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Cancels a first page still pending and nulls the field, so a late callback fails the
        // identity check and leaves the views alone.
        if (mCurrentCall != null) {
            mCurrentCall.cancel();
            mCurrentCall = null;
        }

        super.onDestroy();
    }
}
