/*
 * CommentsFragment shows the comments of one post passed in its arguments, and lets the current
 * user add, delete and report comments and open a message to a commenter. onAttach takes the host
 * activity, a main-thread Handler and the action suspender; onCreate refuses to run without a
 * post; onViewCreated wires up the list, endless paging, the compose box and the padding around
 * it, then calls loadComments. Loading, paging and posting results arrive through Api callbacks
 * that are re-posted to the Handler before they touch any view. The fragment should be created
 * through instantiate so that the post argument exists.
 */
package gr.teltetec.noted.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.android.gms.ads.AdView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.activity.MainActivity;
import gr.teltetec.noted.adapter.EndlessScrollListener;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.ActionSuspenderManager;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.database.SuspenderAction;
import gr.teltetec.noted.core.helper.AdLoadWatcher;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.core.helper.TextWatcherAdapter;
import gr.teltetec.noted.entity.Comment;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.EmptyStateView;

public class CommentsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        RecyclerModelAdapter.OnBindViewHolderListener<Comment>, EndlessScrollListener.OnPageLoadListener,
        AdLoadWatcher {

    public static final String TAG = "CommentsFragment";

    /**
     * Bundle key that instantiate writes the post under and onCreate reads it from.
     */
    public static final String ARG_POST_ITEM = "ARG_POST_ITEM";

    /**
     * Never null once onCreate has returned, because a missing post throws there.
     */
    private PostItem mPost;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.item_list)
    RecyclerView mItemList;

    @BindView(R.id.progress_view)
    CircularProgressView mProgressView;

    @BindView(R.id.swipe_refresh_layout)
    SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.comment_compose_input)
    EditText mCommentComposeInput;

    @BindView(R.id.comment_compose_post)
    TextView mCommentComposePost;

    @BindView(R.id.empty_state_view)
    EmptyStateView mEmptyStateView;

    @BindView(R.id.comment_compose_layout)
    ViewGroup mCommentComposeLayout;

    /**
     * Created in onViewCreated; the loading, paging, posting and deleting callbacks all change the
     * list through it.
     */
    private RecyclerModelAdapter<Comment> mAdapter;

    private MainActivity mActivity;

    private ActionSuspenderManager mActionSuspenderManager;

    /**
     * Bound to the main looper; the load, page and post callbacks hand their view work to it so
     * that the UI updates run on the main thread.
     */
    private Handler mHandler;

    /**
     * The one action this fragment checks before posting and invalidates after a post succeeds.
     */
    private SuspenderAction mSuspenderAction = SuspenderAction.ACTION_COMMENT;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a MainActivity, since later calls need its
        // ad and fragment-hiding methods.
        mActivity = (MainActivity) context;
        mHandler = new Handler(Looper.getMainLooper());
        mActionSuspenderManager = ActionSuspenderManager.getInstance(context);
        mActionSuspenderManager.appendAction(mSuspenderAction);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Bundle args;
        // A missing bundle or a bundle without the post both throw IllegalStateException before
        // super.onCreate runs.
        if ((args = getArguments()) != null) {
            mPost = args.getParcelable(ARG_POST_ITEM);
            if (mPost == null) {
                throwForInvalidInstantiation();
            }
        } else {
            throwForInvalidInstantiation();
        }
        super.onCreate(savedInstanceState);

        // Switches the status bar to light mode with a fixed light colour while the comments are
        // on screen.
        Misc.setStatusBarLight(mActivity, true);
        Misc.setStatusBarColor(mActivity, Color.parseColor("#fafafa"));
    }

    /**
     * Always throws, so no path continues without a post.
     */
    private void throwForInvalidInstantiation() {
        throw new IllegalStateException("Invalid fragment instance.");
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);
        // Fills every @BindView field through CommentsFragment_ViewBinding; those fields are null
        // until this runs, so no view code may come before it.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Hides the keyboard before asking the activity to hide the fragment, so the keyboard does
        // not stay open over the next screen.
        mToolbar.setNavigationOnClickListener(v -> {
            Misc.hideKeyboard(mActivity, mCommentComposeInput);
            mActivity.hideCommentsFragment();
        });

        mSwipeRefreshLayout.setColorSchemeResources(R.color.textPrimary);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mAdapter = new RecyclerModelAdapter<>(mActivity);
        mAdapter.addOnBindViewHolderListener(this);

        mItemList.setAdapter(mAdapter);
        mItemList.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        mItemList.setLayoutManager(linearLayoutManager);
        // The listener calls onPageLoad with an offset when the user scrolls near the end of the
        // list.
        mItemList.addOnScrollListener(new EndlessScrollListener(linearLayoutManager, this));

        mEmptyStateView.setPrimaryTextColor(ContextCompat.getColor(mActivity, R.color.textPrimary));

        // Waits until the compose bar has been measured (height greater than 0), because
        // onAdLoaded needs its top and height; the listener then removes itself so it runs only
        // once instead of on every layout pass.
        mCommentComposeLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mCommentComposeLayout.getMeasuredHeight() > 0) {
                    onAdLoaded();
                    mCommentComposeLayout.getViewTreeObserver().removeOnGlobalLayoutListener
                            (this);
                }
            }
        });

        // The post button is enabled only when the trimmed text is not empty, so input made only
        // of spaces keeps it disabled.
        mCommentComposeInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable s) {
                String sequence = s.toString().trim();
                mCommentComposePost.setEnabled(sequence.length() > 0);
            }
        });

        mCommentComposePost.setOnClickListener(v -> {
            // While the comment action is suspended, a dialog explains this and nothing is sent.
            if (mActionSuspenderManager.isActionSuspended(mSuspenderAction)) {
                ActionSuspenderManager.showSuspensionDialog(mActivity);
                return;
            }

            String comment = mCommentComposeInput.getText().toString().trim();

            // Comments that contain a URL are rejected before any network call.
            if (Misc.isSequenceContainingUrl(comment)) {
                Dialogs.getUrlForbiddenDialog(mActivity).show();
                return;
            }

            // The progress dialog is dismissed in the callback on both success and failure.
            MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mActivity)
                    .show();
            Api.appendComment(mActivity, mPost, comment, newComment -> mHandler.post(() -> {
                // A null comment means the post request failed; the input text is kept so the user
                // can retry.
                if (newComment == null) {
                    Toast.makeText(mActivity, "Αποτυχία δημοσίευσης σχολίου!", Toast.LENGTH_SHORT).show();
                } else {
                    // The new comment goes to position 0 and the list scrolls there; the empty
                    // state is hidden because the list can no longer be empty.
                    mAdapter.add(0, newComment);
                    mEmptyStateView.setVisibility(View.INVISIBLE);
                    mCommentComposeInput.setText(null);
                    mCommentComposeInput.clearFocus();
                    Misc.hideKeyboard(mActivity, mCommentComposeInput);
                    mItemList.smoothScrollToPosition(0);
                    // Called only after a comment has been posted successfully.
                    mActionSuspenderManager.invalidateAction(mSuspenderAction);
                }

                progressDialog.dismiss();
            }));
        });

        loadComments();
    }

    /**
     * Also runs once from the layout listener above. When an ad is shown, it moves the ad so its
     * bottom meets the top of the compose bar: with the bar's top at 1700 and the ad's bottom at
     * 1800, the shift is -100. The list's bottom padding then equals the bar height plus the ad
     * height, so the last comment is not hidden behind either. Without an ad, the padding is the
     * bar height alone.
     */
    @Override
    public void onAdLoaded() {
        if (mActivity.isAdShown()) {
            AdView adView = mActivity.getAdView();
            mActivity.translateAdViewY(mCommentComposeLayout.getTop() - adView.getBottom());
            mItemList.setPaddingRelative(0, 0, 0, mCommentComposeLayout.getHeight() + adView
                    .getHeight());
        } else {
            mItemList.setPaddingRelative(0, 0, 0, mCommentComposeLayout.getHeight());
        }
    }

    /**
     * Starts over by clearing the list and showing the spinner; input stays disabled until a load
     * succeeds. When the device is offline it shows the network error, stops any pull-to-refresh
     * spinner and sends no request.
     */
    private void loadComments() {
        mAdapter.clear();
        mProgressView.setVisibility(View.VISIBLE);
        mEmptyStateView.setVisibility(View.INVISIBLE);
        mCommentComposeInput.setEnabled(false);

        if (Misc.isNetworkInactive(mActivity)) {
            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK);
            mEmptyStateView.setVisibility(View.VISIBLE);
            mProgressView.setVisibility(View.INVISIBLE);
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        // Offset 0 requests the first page.
        Api.getPostComments(mActivity, mPost, 0, comments -> mHandler.post
                (() -> {
                    // Null means the request failed; the network-failure state is shown and the
                    // input stays disabled.
                    if (comments == null) {
                        mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NETWORK_FAILURE);
                        mEmptyStateView.setVisibility(View.VISIBLE);

                    } else {
                        // An empty result shows the no-comments state but still enables the input,
                        // so the first comment can be written.
                        if (comments.isEmpty()) {
                            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_COMMENTS);
                            mEmptyStateView.setVisibility(View.VISIBLE);
                        } else {
                            mAdapter.addAll(comments);
                        }

                        mCommentComposeInput.setEnabled(true);
                    }

                    // Stops the swipe spinner when the load came from a pull-to-refresh.
                    if (mSwipeRefreshLayout.isRefreshing()) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    mProgressView.setVisibility(View.GONE);
                }));
    }

    @Override
    public void onPageLoad(int page, int offset) {
        Api.getPostComments(mActivity, mPost, offset, comments -> mHandler.post
                (() -> {
                    if (comments != null) {
                        mAdapter.addAll(comments);
                    } else {
                        Toast.makeText(mActivity, "Αποτυχία φόρτωσης σχολίων, δοκιμάστε αργότερα.",
                                Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh reloads the list from the first page.
        loadComments();
    }

    @Override
    public void onBindViewHolder(RecyclerModelAdapter<Comment> adapter, RecyclerView.ViewHolder holder,
                                 int viewType, @NonNull Comment model, int position) {
        TextView title = holder.itemView.findViewById(R.id.comment_user_title);
        TextView subTitle = holder.itemView.findViewById(R.id.comment_user_school);

        TextView stamp = holder.itemView.findViewById(R.id.comment_user_stamp);
        ImageView userImageDelegate = holder.itemView.findViewById(R.id.comment_user_image);

        TextView commentReplyContent = holder.itemView.findViewById(R.id.comment_content);
        TextView commentReplyDate = holder.itemView.findViewById(R.id.comment_date);

        ImageView commentMenu = holder.itemView.findViewById(R.id.comment_menu);

        TextView sendMessage = holder.itemView.findViewById(R.id.comment_message);

        // User.equals compares only ids, so all the same-user and author checks below match users
        // by id.
        User currentUser = UManager.getPersistedUserOrThrow(mActivity);
        User commentUser = model.getUser();

        // The user's own comments show the "me" title and have no uuid stamp or message button.
        boolean sameUser = commentUser.equals(currentUser);
        if (sameUser) {
            title.setText(R.string.me);
            stamp.setVisibility(View.GONE);
            sendMessage.setVisibility(View.GONE);

        } else {
            stamp.setVisibility(View.VISIBLE);
            sendMessage.setVisibility(View.VISIBLE);
            // Other commenters show their alias, or else a "sex • class" title built from the two
            // resource strings with the Greek locale.
            if (commentUser.getAlias() != null) {
                title.setText(commentUser.getAlias());
            } else {
                title.setText(String.format(Misc.LOCALE_GREEK, "%s • %s", getString(commentUser.getSex().getTitle
                        ()), getString(commentUser.getSchoolClass().getTitle())));
            }
            // The stamp shows the author label when the commenter wrote the post, and otherwise
            // the "user@" tag from getUuid.
            stamp.setText(model.getUser().equals(mPost.getUser()) ? getString(R.string.author) : model
                    .getUser().getUuid());
        }

        // Uses the same male/female choice as User.getImageDelegate.
        userImageDelegate.setImageResource(model.getUser().getSex()
                == User.Sex.MALE ? R.drawable.sex_male_72 : R
                .drawable.sex_female_72);
        subTitle.setText(model.getUser().getSchool().getName());

        long timeMillis = model.getCreationDate().getMillis();
        // Relative time against the current clock, counted to the second.
        CharSequence timeInfo = DateUtils.getRelativeTimeSpanString(timeMillis, System
                .currentTimeMillis(), DateUtils.SECOND_IN_MILLIS);
        commentReplyDate.setText(timeInfo);

        commentReplyContent.setText(model.getContent());

        // The menu is rebuilt on each tap, so the visible items follow the comment's current
        // reported flag.
        commentMenu.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(mActivity, v, Gravity.BOTTOM);
            popupMenu.inflate(R.menu.menu_post_comment);
            popupMenu.setOnMenuItemClickListener(item -> onPopupMenuItemClick(item, model));

            Menu menu = popupMenu.getMenu();
            // Delete is offered to the owner of the post and to the author of the comment.
            menu.findItem(R.id.comment_delete).setVisible(mPost.getUser()
                    .equals(currentUser) || model.getUser().equals(currentUser));
            // Allow one report per comment/user.
            menu.findItem(R.id.comment_report).setVisible(!sameUser && !model.isReported());
            popupMenu.show();
        });

        sendMessage.setOnClickListener(v -> Api.onMessageActionDispatch(mActivity, model.getUser()));
    }

    /**
     * Returns true for the two items it handles, so the popup treats the click as consumed.
     */
    private boolean onPopupMenuItemClick(@NonNull MenuItem item, @NonNull Comment model) {
        switch (item.getItemId()) {
            case R.id.comment_delete:
                // The result may be null; null or false shows a failure toast. On success the
                // comment is removed, and if it was the last one the no-comments state appears.
                Api.getRemoveCommentDialog(mActivity, mPost, model, deleted -> {
                    if (deleted != null && deleted) {
                        mAdapter.remove(model);
                        if (mAdapter.isEmpty()) {
                            mEmptyStateView.setErrorType(EmptyStateView.ERROR_TYPE_NO_COMMENTS);
                            mEmptyStateView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        Toast.makeText(mActivity, "Αποτυχία διαγραφής σχολίου, προσπάθησε ξανά αργότερα.", Toast.LENGTH_SHORT).show();
                    }
                }).show();
                return true;
            case R.id.comment_report:
                Api.getReportDialog(mActivity, model, submitted -> {
                    // The flag becomes true only after a submitted report, which hides the report
                    // item the next time the menu opens; a null or false result sets it to false.
                    model.setReported(submitted != null && submitted);
                }).show();
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the post in the arguments, which onCreate needs; a fragment built any other way
     * without this argument throws there.
     */
    public static CommentsFragment instantiate(@NonNull PostItem post) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_POST_ITEM, post);

        CommentsFragment fragment = new CommentsFragment();
        fragment.setArguments(args);

        return fragment;
    }
}
