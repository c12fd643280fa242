/*
 * Shows the signed-in user's profile: fields from the locally persisted user, plus note, post and
 * saved-post counters fetched from the server and animated up from zero. Two child list fragments
 * sit in tabs, and a swipe refresh reloads both them and the profile. A video button first asks
 * the server whether the user may still earn a reward. It then plays an AppLovin ad if one is
 * ready, or else an AdMob one, and a confirmed reward is posted back to the server before the
 * local note counter grows. Observers registered while the view exists keep the counters in step
 * with app-wide events.
 */
package gr.teltetec.noted.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.ViewPagerAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.DataObserver;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.AppLovinAdRewardListenerAdapter;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.core.helper.RewardVideoAdListenerAdapter;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.view.CountableTextView;

import java.util.Map;

import okhttp3.internal.Util;

import org.json.JSONObject;

public class ProfileFragment extends HeavyFragment implements SwipeRefreshLayout.OnRefreshListener, RewardVideoAdListenerAdapter, AppLovinAdLoadListener {

    /**
     * Notes added to the displayed counter once the server accepts a reward post; the same value
     * fills the success toast.
     */
    public static final int REWARD_AD_NOTES_COUNT = 2;

    private static final String TAG = "ProfileFragment";

    @BindView(R.id.user_profile_progress_view) CircularProgressView mUserProfileProgressView;
    @BindView(R.id.user_profile_info_container) ViewGroup mUserProfileInfoContainer;

    @BindView(R.id.app_bar) AppBarLayout mAppBarLayout;
    @BindView(R.id.note_video_ad_trigger) ImageView mVideoAdTrigger;

    @BindView(R.id.user_sex) TextView mUserSex;
    @BindView(R.id.user_age) TextView mUserAge;
    @BindView(R.id.user_school) TextView mUserSchool;
    @BindView(R.id.user_class) TextView mUserClass;

    @BindView(R.id.view_pager) ViewPager mViewPager;
    @BindView(R.id.tab_layout) TabLayout mTabLayout;

    @BindView(R.id.swipe_refresh_layout) SwipeRefreshLayout mSwipeRefreshLayout;

    @BindView(R.id.user_notes_count) CountableTextView mUserNotesCount;
    @BindView(R.id.user_posts_count) CountableTextView mUserPostCount;
    @BindView(R.id.user_saved_posts_count) CountableTextView mUserSavedPostCount;

    @BindView(R.id.user_image) ImageView mUserImage;

    private ViewPagerAdapter mAdapter;

    private Context mContext;
    private RewardedVideoAd mRewardedVideoAd;
    private AppLovinIncentivizedInterstitial mInterstitial;
    /**
     * Set when AppLovin verifies the reward and read, then cleared, when the ad is hidden, so the
     * server request waits until the ad has closed.
     */
    private boolean mAppLovinRequestComplete;

    private final DataObserver mNoteReceivedObserver = (key, data) -> increaseNoteCount(1);
    private final DataObserver mNoteReservedObserver = (key, data) -> {
        // Parses the displayed count, subtracts the room cost and clamps at zero; for example, 3
        // shown with a cost of 5 gives -2, which displays as 0.
        int notes = Integer.parseInt(mUserNotesCount.getText().toString()) - Api.ROOM_NOTES_COST;
        mUserNotesCount.setText(String.valueOf(notes < 0 ? 0 : notes));
    };
    /**
     * One instance serves two actions, so unregistering must pass this same object for both.
     */
    private final DataObserver mRefreshObserver = (key, data) -> onRefresh();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for the ad SDKs created in onCreate and for every later dialog, toast and API call,
        // so onAttach must run first.
        mContext = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Ads are created and loaded once per fragment instance rather than per view, so a
        // recreated view reuses the loaded ads.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        loadRewardedVideoAd();

        mInterstitial = AppLovinIncentivizedInterstitial.create(mContext);
        // Passing this makes adReceived and failedToReceiveAd the load callbacks for every
        // preload.
        mInterstitial.preload(this);
    }

    @Override
    protected void onCreateViewAfterViewStubInflated(View inflatedView, Bundle savedInstanceState) {
        // Binding fills every @BindView field; they stay null until this runs, which is what the
        // counter methods' null checks guard against.
        ButterKnife.bind(this, inflatedView);

        // Pull-to-refresh works only while the app bar is fully expanded (offset 0), so a downward
        // drag first expands the bar.
        mAppBarLayout.addOnOffsetChangedListener((appBarLayout, verticalOffset) -> mSwipeRefreshLayout.setEnabled(verticalOffset == 0));

        mAdapter = new ViewPagerAdapter(mContext, getChildFragmentManager());
        mAdapter.addItem(new MyPostsFragment(), R.string.fr_profile_my_posts);
        mAdapter.addItem(new MySavedPostsFragment(), R.string.fr_profile_saved_posts);
        mViewPager.setAdapter(mAdapter);
        // With two pages, a limit of 2 keeps both child fragments alive, so onRefresh can reach
        // each of them.
        mViewPager.setOffscreenPageLimit(2);

        mTabLayout.setupWithViewPager(mViewPager);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark);

        fillUserFields();

        mVideoAdTrigger.setOnClickListener(v -> checkUserDeservesReward());

        // Registered here and removed in onDestroyView, so the observers, which write to bound
        // views, only run while the views exist.
        DataObserverManager.getInstance()
                .registerObserver(DataObserverManager.ACTION_NOTE_RECEIVED, mNoteReceivedObserver)

                .registerObserver(DataObserverManager.ACTION_NOTE_RESERVED, mNoteReservedObserver)

                .registerObserver(DataObserverManager.ACTION_PROFILE_INVALIDATED, mRefreshObserver)
                .registerObserver(DataObserverManager.ACTION_FRAGMENT_INVALIDATION, mRefreshObserver);
    }

    @Override
    public void onDestroyView() {
        DataObserverManager.getInstance()
                .unregisterObserver(DataObserverManager.ACTION_NOTE_RECEIVED, mNoteReceivedObserver)
                .unregisterObserver(DataObserverManager.ACTION_NOTE_RESERVED, mNoteReservedObserver)
                .unregisterObserver(DataObserverManager.ACTION_PROFILE_INVALIDATED, mRefreshObserver)
                .unregisterObserver(DataObserverManager.ACTION_FRAGMENT_INVALIDATION, mRefreshObserver);
        super.onDestroyView();
    }

    /**
     * Asks the server whether today's reward limit allows another ad. A null flag or any exception
     * while parsing gives the failure toast, true shows an ad, and false opens the daily-limit
     * dialog; the progress dialog is dismissed after every branch.
     */
    private void checkUserDeservesReward() {
        User user = UManager.getPersistedUserOrThrow(mContext);
        MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mContext).show();
        Api.get(Api.formatEndpoint("https://api.example/noted/v1/user/%d/video_ad_note", user.getId()), body -> Misc.onUi(() -> {
            try {
                JSONObject data = new JSONObject(body.string());
                if (data.isNull("user_deserves_reward")) {
                    Toast.makeText(mContext, "Το αίτημα απέτυχε, παρακαλώ ξανά δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show();
                } else {
                    if (data.getBoolean("user_deserves_reward")) {
                        showRewardedVideoAd();
                    } else {
                        Dialogs.getDefaultDialogBuilder(mContext)
                                .title("Ουπς!")
                                .content("Έχεις φτάσει το ανώτατο όριο ανταμοιβής note για σήμερα! Ξανά δοκιμάσε αύριο για να λάβεις 8 note εύκολα και γρήγορα!")
                                .positiveText(R.string.ok)
                                .show();
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "checkUserDeservesReward: ", e);
                Toast.makeText(mContext, "Το αίτημα απέτυχε, παρακαλώ ξανά δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show();
            }
            progressDialog.dismiss();
        }));
    }

    /**
     * Tries AppLovin first, then the AdMob rewarded ad, and with neither ready reloads AdMob and
     * tells the user to retry.
     */
    private void showRewardedVideoAd() {
        if (mInterstitial.isAdReadyToDisplay()) {
            mInterstitial.show(mContext, new AppLovinAdRewardListenerAdapter() {
                @Override
                public void userRewardVerified(final AppLovinAd ad, final Map<String, String> response) {
                    mAppLovinRequestComplete = true;
                }
            }, null, new AppLovinAdDisplayListener() {
                @Override public void adDisplayed(final AppLovinAd appLovinAd) {}

                @Override
                public void adHidden(final AppLovinAd appLovinAd) {
                    // The next ad is preloaded whether or not this one paid out, so a later tap
                    // can show AppLovin again.
                    mInterstitial.preload(ProfileFragment.this); // preload a new ad
                    if (mAppLovinRequestComplete) {
                        onUserRequestReward();
                        // Cleared so that a later ad closed without verification does not grant a
                        // reward.
                        mAppLovinRequestComplete = false;
                    }
                }
            });

        } else if (mRewardedVideoAd.isLoaded()) {
            mRewardedVideoAd.show();
        } else {
            // Starts a fresh AdMob load and disables the button until the 500 passed to Misc.onUi
            // has elapsed, so quick repeat taps do nothing meanwhile.
            loadRewardedVideoAd();
            mVideoAdTrigger.setEnabled(false);
            Misc.onUi(() -> mVideoAdTrigger.setEnabled(true), 500);
            Toast.makeText(mContext, "Η υπηρεσία δεν ειναι διαθέσιμη αυτή τη στιγμή, δοκίμασε ξανά αργότερα.", Toast.LENGTH_SHORT).show();
        }
    }

    private void loadRewardedVideoAd() {
        Bundle extras = new Bundle();
        // Sent as AdMob network extras that mark the request under the age of consent.
        extras.putBoolean("tag_for_under_age_of_consent", true);
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras).build()
        );
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // The AdMob reward path ends in the same server request as the AppLovin path.
        onUserRequestReward();
    }

    // used for video admob ads
    @Override
    public void onRewardedVideoAdClosed() {
        // Loads a replacement after each close, because a shown rewarded ad cannot be shown again.
        loadRewardedVideoAd();
    }

    @Override
    public void adReceived(final AppLovinAd ad) {
        Log.w(TAG, "adReceived: " + ad.getAdIdNumber());
    }

    @Override
    public void failedToReceiveAd(final int errorCode) {
        Log.w(TAG, "failedToReceiveAd: " + errorCode + ". Retrying in 2 min");
        // Retries the preload after 1000 * 60 * 2 = 120000 ms, matching the two minutes in the log
        // text.
        Misc.onUi(() -> mInterstitial.preload(ProfileFragment.this), 1000 * 60 * 2);
    }

    /**
     * Posts an empty body to record the reward. The JSON success flag is parsed on the callback
     * thread, and only the UI work moves to the main thread. A null or false result counts as
     * failure, and success bumps the local counter instead of refetching the profile.
     */
    private void onUserRequestReward() {
        MaterialDialog progressDialog = Dialogs.getDefaultProgressDialog(mContext).show();
        Api.post(Api.formatEndpoint("https://api.example/noted/v1/user/%d/video_ad_note", UManager.getPersistedUserOrThrow(mContext).getId()), Util.EMPTY_REQUEST, body -> {
            Boolean result = Misc.parseJsonSuccess(body);
            Misc.onUi(() -> {
                if (result != null && result) {
                    increaseNoteCount(REWARD_AD_NOTES_COUNT);
                    Toast.makeText(mContext, String.format(Misc.LOCALE_GREEK, "%d notes προστέθηκαν στον λογαριασμό σου!", REWARD_AD_NOTES_COUNT), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, "Το αίτημα απέτυχε, παρακαλώ ξανά δοκίμασε αργότερα.", Toast.LENGTH_SHORT).show();
                }
                progressDialog.dismiss();
            });
        });
    }

    @Override
    public void onRefresh() {
        fillUserFields();
        // Each adapter item is cast to RefreshableListFragment, so both child fragments added in
        // onCreateViewAfterViewStubInflated must implement it.
        for (Fragment fragment : mAdapter.getAll()) { ((RefreshableListFragment) fragment).onRefresh(); }
        // The indicator stops at once even though the fetches are asynchronous; the profile's own
        // progress view covers the counters until data arrives.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Text fields come straight from the persisted user, while the counters need a network round
     * trip, during which the container is INVISIBLE (keeping its space) and the spinner shows.
     */
    private void fillUserFields() {
        User user = UManager.getPersistedUserOrThrow(mContext);

        mUserSex.setText(user.getSex().getTitle());
        mUserAge.setText(String.valueOf(user.getAge()));
        mUserSchool.setText(user.getSchool().getName());
        mUserClass.setText(user.getSchoolClass().getTitle());
        mUserImage.setImageResource(user.getSex() == User.Sex.MALE ? R.drawable.sex_male_72 : R.drawable.sex_female_72);

        mUserProfileProgressView.setVisibility(View.VISIBLE);
        mUserProfileInfoContainer.setVisibility(View.INVISIBLE);
        Api.get(Api.formatEndpoint("https://api.example/noted/v1/user/%d", user.getId()), body -> {
            // Posts to the main looper because views may only be changed on the UI thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(() -> {
                // A null body is treated like a failed request.
                if (body != null) {
                    try {
                        JSONObject userObj = new JSONObject(body.string()).getJSONObject("user");
                        animateTextViewCounter(mUserNotesCount, userObj.getInt("notes"));
                        animateTextViewCounter(mUserPostCount, userObj.getInt("posts"));
                        animateTextViewCounter(mUserSavedPostCount, userObj.getInt("saved_posts"));
                        mUserProfileInfoContainer.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                        // On failure the container is GONE rather than INVISIBLE, collapsing the
                        // empty counters.
                        mUserProfileInfoContainer.setVisibility(View.GONE);
                        Toast.makeText(mContext, "Αποτυχία φόρτωσης πληροφοριών προφίλ.", Toast.LENGTH_SHORT).show();
                    } finally {
                        // Closing in finally releases the response body whether parsing succeeded
                        // or threw.
                        body.close();
                    }
                } else {
                    mUserProfileInfoContainer.setVisibility(View.GONE);
                    Toast.makeText(mContext, "Αποτυχία φόρτωσης πληροφοριών προφίλ.", Toast.LENGTH_SHORT).show();
                }
                // Runs after every branch, so the spinner never stays visible.
                mUserProfileProgressView.setVisibility(View.GONE);
            });
        });
    }

    /**
     * Counts from 0 to the target over 800 ms with an accelerate-decelerate curve, setting the
     * view's text on every frame; for example, a target of 10 shows values climbing to 10. The
     * counter methods below read this same text back as their starting value.
     */
    private void animateTextViewCounter(@NonNull TextView tv, int to) {
        ValueAnimator counterAnimator = ValueAnimator.ofInt(0, to);
        counterAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        counterAnimator.setDuration(800);
        counterAnimator.addUpdateListener(animation -> tv.post(() -> {
            tv.setText(String.valueOf(counterAnimator.getAnimatedValue()));
        }));

        counterAnimator.start();
    }

    /**
     * Public so that observers and other screens can bump the counter. It does nothing before the
     * views are bound and otherwise adds to whatever number is displayed; for example, 5 shown
     * plus 2 gives 7.
     */
    public void increaseNoteCount(int count) {
        if (mUserNotesCount != null) {
            int notes = Integer.parseInt(mUserNotesCount.getText().toString()) + count;
            mUserNotesCount.setText(String.valueOf(notes));
        }
    }

    /**
     * Adds one to the displayed saved-post count once views are bound.
     */
    public void increaseSavedPostsCount() {
        if (mUserSavedPostCount != null) {
            int savedPosts = Integer.parseInt(mUserSavedPostCount.getText().toString()) + 1;
            mUserSavedPostCount.setText(String.valueOf(savedPosts));
        }
    }

    /**
     * Subtracts one from the displayed saved-post count, without clamping at zero.
     */
    public void decreaseSavedPostsCount() {
        if (mUserSavedPostCount != null) {
            int savedPosts = Integer.parseInt(mUserSavedPostCount.getText().toString()) - 1;
            mUserSavedPostCount.setText(String.valueOf(savedPosts));
        }
    }

    /**
     * Adds one to the displayed post count once views are bound.
     */
    public void increasePostCount() {
        if (mUserPostCount != null) {
            int posts = Integer.parseInt(mUserPostCount.getText().toString()) + 1;
            mUserPostCount.setText(String.valueOf(posts));
        }
    }

    /**
     * Subtracts one from the displayed post count, without clamping at zero.
     */
    public void decreasePostCount() {
        if (mUserPostCount != null) {
            int posts = Integer.parseInt(mUserPostCount.getText().toString()) - 1;
            mUserPostCount.setText(String.valueOf(posts));
        }
    }

    @Override protected int getViewStubLayoutResource() {
        return R.layout.fragment_profile;
    }

    @Override
    public void onResume() {
        // AdMob's rewarded ad is resumed, paused and destroyed alongside the fragment's lifecycle.
        mRewardedVideoAd.resume(mContext);
        super.onResume();
    }

    @Override
    public void onPause() {
        mRewardedVideoAd.pause(mContext);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Destroyed with the fragment rather than the view, matching its creation in onCreate.
        mRewardedVideoAd.destroy(mContext);
        super.onDestroy();
    }
}
