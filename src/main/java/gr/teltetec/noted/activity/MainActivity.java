/*
 * Runs the app's main screen: a four-page ViewPager driven by a bottom navigation bar, a toolbar
 * whose menu opens compose, search, the school chooser and settings, a banner ad, and overlay
 * fragments for composing posts, reading comments and searching. onCreate binds the views and
 * registers a finish broadcast receiver, observer events and a preference listener. It then either
 * fetches start-up notification counts from the server behind a cover view or, when recreated,
 * goes straight to onDoneLoading, which loads the ad and handles any share intent. Boolean flags
 * record which overlay is open and whether the school chooser is open, and onBackPressed reads
 * them to close overlays in a fixed order. Unseen notification counts live in shared preferences,
 * and the preference listener turns them into badges on tabs 1 and 2.
 */
package gr.teltetec.noted.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.ViewPagerAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.AppRater;
import gr.teltetec.noted.core.DataObserver;
import gr.teltetec.noted.core.DataObserverManager;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.NotificationHandler;
import gr.teltetec.noted.core.SchoolRegistry;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.UNotificationManager;
import gr.teltetec.noted.core.helper.Animations;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.entity.PostDraft;
import gr.teltetec.noted.entity.PostItem;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.User;
import gr.teltetec.noted.fragment.CommentsFragment;
import gr.teltetec.noted.fragment.ComposePostFragment;
import gr.teltetec.noted.fragment.FeedFragment;
import gr.teltetec.noted.fragment.InboxFragment;
import gr.teltetec.noted.fragment.NotificationsFragment;
import gr.teltetec.noted.fragment.ProfileFragment;
import gr.teltetec.noted.fragment.SearchFragment;
import gr.teltetec.noted.fragment.SettingsFragment;
import gr.teltetec.noted.service.FCMessagingService;

import java.util.Objects;

import java8.util.Optional;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.json.JSONObject;

/**
 * Acts as its own listener for toolbar menu clicks, bottom tab selection, preference changes and
 * DataObserverManager events, so those callbacks appear as methods of this class.
 */
public class MainActivity extends AppCompatActivity implements Toolbar.OnMenuItemClickListener,
        AHBottomNavigation.OnTabSelectedListener, SharedPreferences.OnSharedPreferenceChangeListener, DataObserver {

    /**
     * Broadcast action that makes this activity call finish(); the receiver is registered in
     * onCreate with a filter for just this action.
     */
    public static final String ACTION_FINISH_ACTIVITY = "finish_activity";
    /**
     * Duration in milliseconds shared by translateAdViewY and setAdViewY.
     */
    public static final int AD_TRANSLATE_ANIMATION_DURATION = 200;
    private static final String TAG = "MainActivity";
    /**
     * Bundle keys written in onSaveInstanceState and read back on recreation, so a recreated
     * activity skips the start-up request and keeps the measured ad geometry.
     */
    private static final String KEY_HAS_ACTIVITY_LOADED = "KEY_HAS_ACTIVITY_LOADED";
    private static final String KEY_AD_HEIGHT = "KEY_AD_HEIGHT";
    private static final String KEY_AD_Y = "KEY_AD_Y";

    /**
     * Views injected by ButterKnife.bind in onCreate; they stay null until that call, so nothing
     * may touch them before setContentView and bind have run.
     */
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.bottom_nav_view) AHBottomNavigation mBottomNavigationView;
    @BindView(R.id.view_pager) ViewPager mViewPager;
    @BindView(R.id.app_bar) AppBarLayout mAppBarLayout;
    @BindView(R.id.adView) AdView mAdView;
    @BindView(R.id.startup_cover) ViewGroup mStartupCover;
    @BindView(R.id.school_chooser_container) ViewGroup mSchoolChooserContainer;
    @BindView(R.id.school_city) TextView mCurrentSchoolCity;
    @BindView(R.id.school_edit) ImageView mSchoolEdit;
    @BindView(R.id.school_name) TextView mCurrentSchoolName;

    /**
     * Holds the page fragments in tab order: 0 feed, 1 messages, 2 notifications, 3 profile. The
     * bottom navigation positions and the badge positions in onSharedPreferenceChanged use the
     * same numbering.
     */
    private ViewPagerAdapter mPagerAdapter;


    /**
     * Overlay flags set by the show methods and cleared by the hide methods. Each show returns
     * early when its flag is already set, and onBackPressed and the ad listener use them to tell
     * which overlay is on top.
     */
    private boolean mIsComposePostFragmentShown;
    private boolean mIsCommentsFragmentShown;
    private boolean mIsSearchFragmentShown;
    /**
     * Flipped in onAnimationEnd of the chooser animations, not when they start, so during the 150
     * ms animation it still holds the previous state.
     */
    private boolean mIsSchoolChooserShown;
    /**
     * True once onDoneLoading has run; saved across recreation so the start-up request and the
     * cover are not repeated.
     */
    private boolean mHasLoaded;
    /**
     * Measured ad height in pixels. Zero means no ad has loaded yet: isAdShown relies on this, and
     * both ad move methods then do nothing.
     */
    private int mAdHeight = 0;
    /**
     * Y position the ad returns to when an overlay closes. It is computed only in the first
     * onAdLoaded, while it is still zero, and is then kept across recreation.
     */
    private float mAdDefaultYPosition = 0;
    /**
     * Full height of the school chooser, taken on the first layout pass; it is the end value of
     * the open animation and the start value of the close animation.
     */
    private int mSchoolChooserContainerHeight;

    /**
     * Finishes the activity when the finish broadcast arrives; the filter already limits delivery
     * to that action, and the action is checked again here.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_FINISH_ACTIVITY))
                finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start-up look: white status and navigation bars with dark icons while the cover shows.
        // onDoneLoading later switches the status bar to the dark primary colour.
        Misc.setStatusBarColor(this, Color.WHITE);
        Misc.setStatusBarLight(this, true);
        Misc.setNavigationBarLight(this, true);
        Misc.setNavigationBarColor(this, Color.WHITE);

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        // Registered here and released in onDestroy, together with the observers and the
        // preference listener below.
        registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_FINISH_ACTIVITY));
        // The user is needed further down: its school is the fallback school and its id goes into
        // the start-up request.
        User persistedUser = UManager.getPersistedUserOrThrow(this);

        //Update firebase server data
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this, instanceIdResult -> {
            String token = instanceIdResult.getToken();
            FCMessagingService.linkToken(MainActivity.this, token);
        });

        //Update Analytics settings
        FirebaseAnalytics.getInstance(MainActivity.this).setAnalyticsCollectionEnabled(SettingsFragment.isStatisticAccumulationActive(MainActivity.this));

        // A school chosen earlier on this device takes precedence; otherwise the user's own school
        // is shown. Passing false keeps the fallback from being written to storage.
        Optional<School> persistedSchool = SchoolRegistry.getPersistedSchool(MainActivity.this);
        onSchoolChanged(persistedSchool.isPresent() ? persistedSchool.get() : persistedUser.getSchool(), false);

        // Inflates the toolbar menu and builds the pager and bottom navigation. Later steps such
        // as toggleSchoolChooser look up toolbar menu items, so this has to come before
        // onDoneLoading.
        setupRestOfUi();


        //Hide my school chooser at start and have the correct height to animate
        mSchoolChooserContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mSchoolChooserContainerHeight = mSchoolChooserContainer.getMeasuredHeight();
                mSchoolChooserContainer.setVisibility(View.GONE);
                mSchoolChooserContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Opens the school picker with the user's own school included in its list; the choice
        // comes back through onActivityResult.
        mSchoolEdit.setOnClickListener((v) -> {
            final Intent intent = new Intent(MainActivity.this, SchoolChooserActivity.class);
            intent.putExtra(SchoolChooserActivity.EXTRA_INCLUDE_USER_SCHOOL, true);
            startActivityForResult(intent, SchoolChooserActivity.REQUEST_CODE);
        });


        // Tab-change requests and notification received or seen events are delivered to
        // onDataInvalidated.
        DataObserverManager.getInstance()
                .registerObserver(DataObserverManager.ACTION_REQUEST_NAVIGATION_TAB_CHANGE, this)
                .registerObserver(DataObserverManager.ACTION_NOTIFICATION_RECEIVED, this)
                .registerObserver(DataObserverManager.ACTION_NOTIFICATION_SEEN, this);

        // Badge counts are stored in this preference file, so changes to them reach
        // onSharedPreferenceChanged.
        getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this);

        // A recreated screen has done its start-up already; onRestoreInstanceState comes too late.
        if (savedInstanceState != null) {
            mHasLoaded = savedInstanceState.getBoolean(KEY_HAS_ACTIVITY_LOADED);
        }
        // First start: the cover stays up while start-up data is fetched.
        if (!mHasLoaded) {
            mStartupCover.setVisibility(View.VISIBLE);

            // The endpoint is formatted with the user's id. The callback parses the body and posts
            // its preference updates through Misc.onUi instead of touching views directly.
            Api.get(Api.formatEndpoint("https://noted-api.example/noted/v1/user/%d/startup", persistedUser.getId()), (responseBody -> {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody.string());
                    JSONObject notificationsJson = jsonObject.getJSONObject("notifications");
                    Misc.onUi(() -> {
                        // The native count is written unconditionally; when the stored value
                        // changes, the preference listener sets the badge on tab 2.
                        UNotificationManager.setUnseenNativeNotificationCount(MainActivity.this, notificationsJson.optInt("native"));
                        int unseenInboxNotificationCount = notificationsJson.optInt("inbox");
                        // Writing an unchanged value does not fire the preference listener, so
                        // when the server count equals the stored count the listener is called
                        // directly and the tab 1 badge still reflects it. Example: stored 3,
                        // server 3, direct call; stored 3, server 5, the write itself fires the
                        // listener.
                        if (unseenInboxNotificationCount != UNotificationManager.getUnseenInboxNotificationCount(MainActivity.this)) {
                            UNotificationManager.setUnseenInboxNotificationCount(MainActivity.this, unseenInboxNotificationCount);
                        } else {
                            onSharedPreferenceChanged(getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE), UNotificationManager.KEY_NOTIFICATION_INBOX_COUNT);
                        }

                    });
                } catch (Exception e) {
                    // A bad or unparsable body is only logged; the finally block still ends
                    // loading.
                    Log.e(TAG, "onCreate: ", e);
                } finally {
                    // onDoneLoading runs on the UI thread after a 1000 ms delay, whether or not
                    // parsing succeeded.
                    Misc.onUi(this::onDoneLoading, 1000L);
                }
            }));

        } else {
            // Recreated activity: no request, loading ends at once.
            onDoneLoading();
        }
    }

    /**
     * Restores the ad geometry. mHasLoaded was already read in onCreate, and reading it again here
     * gives the same value.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mHasLoaded = savedInstanceState.getBoolean(KEY_HAS_ACTIVITY_LOADED);
        mAdHeight = savedInstanceState.getInt(KEY_AD_HEIGHT);
        mAdDefaultYPosition = savedInstanceState.getFloat(KEY_AD_Y);

    }

    /**
     * Saves the loaded flag and the ad geometry, so a recreated activity neither repeats start-up
     * nor recomputes the ad's home position.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_HAS_ACTIVITY_LOADED, mHasLoaded);
        outState.putInt(KEY_AD_HEIGHT, mAdHeight);
        outState.putFloat(KEY_AD_Y, mAdDefaultYPosition);
    }

    /**
     * Slides the bottom bar back into view with animation.
     */
    public void showBottomNavigation() {
        mBottomNavigationView.restoreBottomNavigation(true);
    }

    /**
     * Page order has to match the bottom navigation menu, because onTabSelected passes the tab
     * position straight to the pager.
     */
    private void setupRestOfUi() {
        mToolbar.inflateMenu(R.menu.menu_act_main);
        mToolbar.setOnMenuItemClickListener(this);
        //Setup ViewPager
        mPagerAdapter = new ViewPagerAdapter(this, getSupportFragmentManager());
        mPagerAdapter.addItem(new FeedFragment(), "Explore");
        mPagerAdapter.addItem(new InboxFragment(), "Messages");
        mPagerAdapter.addItem(new NotificationsFragment(), "Notifications");
        mPagerAdapter.addItem(new ProfileFragment(), "Profile");
        mViewPager.setAdapter(mPagerAdapter);
        // An offscreen limit equal to the page count keeps every page alive, so switching tabs
        // does not recreate a fragment.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The school item is visible only on the feed page. Leaving the feed while the
                // chooser is open closes it by taking the same path as a tap on that item.
                MenuItem schoolMenuItem = mToolbar.getMenu().findItem(R.id.menu_school);
                schoolMenuItem.setVisible(position == 0);
                if (position != 0) {
                    if (mIsSchoolChooserShown) {
                        onMenuItemClick(schoolMenuItem);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


        //Setup BottomNavigation
        // Disable manual behaviour of the bottom navigation
        mBottomNavigationView.setBehaviorTranslationEnabled(false);
        mBottomNavigationView.setDefaultBackgroundResource(android.R.color.white);
        mBottomNavigationView.setAccentColor(ContextCompat.getColor(this, R.color.colorPrimary));
        mBottomNavigationView.setInactiveColor(ContextCompat.getColor(this, R.color.textSecondary));
        mBottomNavigationView.setForceTint(true);
        mBottomNavigationView.setOnTabSelectedListener(this);
        mBottomNavigationView.setTitleTextSizeInSp(12, 12);
        mBottomNavigationView.setUseElevation(true, 14);
        mBottomNavigationView.setNotificationBackgroundColorResource(R.color.colorPrimary);
        mBottomNavigationView.setUseElevation(true);

        // One colour per tab, all set to the primary colour, passed to the adapter as the tab
        // colours.
        int[] bottomNavigationColors = new int[4];

        for (int i = 0; i < bottomNavigationColors.length; i++) {
            bottomNavigationColors[i] = ContextCompat.getColor(this, R.color.colorPrimary);
        }

        // Tabs come from the bottom navigation menu resource; selecting item 0 puts the feed in
        // view first.
        AHBottomNavigationAdapter adapter = new AHBottomNavigationAdapter(this, R.menu.menu_act_main_bottom_nav);
        adapter.setupWithBottomNavigation(mBottomNavigationView, bottomNavigationColors);
        mBottomNavigationView.setCurrentItem(0);
    }

    /**
     * Ends the start-up phase: switches the status bar to the app colour, requests the ad, handles
     * a share intent and first-launch actions, and sets mHasLoaded last.
     */
    private void onDoneLoading() {
        Misc.setStatusBarLight(this, false);
        Misc.setStatusBarColorRes(this, R.color.colorPrimaryDark);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Records the ad height and, the first time only, the ad's home Y. If the ad lies
                // below half the screen height minus its own height, its current Y is used, plus
                // the bar height when the bar is hidden; otherwise home Y is one bar height above
                // the bar's top. Example: screen 1920, ad height 150, threshold 810; an ad at Y
                // 1600 with a hidden bar of height 168 gets home Y 1768.
                mAdHeight = mAdView.getMeasuredHeight();
                if (mAdDefaultYPosition == 0) {
                    if (mAdView.getY() > ((Misc.getScreenHeight() / 2) - mAdHeight)) {
                        if (mBottomNavigationView.isHidden()) {
                            mAdDefaultYPosition = mAdView.getY() + mBottomNavigationView.getHeight();
                        } else {
                            mAdDefaultYPosition = mAdView.getY();
                        }
                    } else {
                        mAdDefaultYPosition = mBottomNavigationView.getTop() - mBottomNavigationView.getHeight();
                    }
                }
                // Bottom padding equal to the ad height keeps pager content from sitting under the
                // banner; a failed load sets the padding back to zero.
                mViewPager.setPadding(0, 0, 0, mAdHeight);
                // An open comments or search overlay is told that the ad loaded; each fragment is
                // found by the tag used when it was added.
                if (mIsCommentsFragmentShown) {
                    CommentsFragment commentsFragment = (CommentsFragment) getSupportFragmentManager().findFragmentByTag(CommentsFragment.TAG);
                    commentsFragment.onAdLoaded();
                } else if (mIsSearchFragmentShown) {
                    SearchFragment searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentByTag(SearchFragment.TAG);
                    searchFragment.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mViewPager.setPadding(0, 0, 0, 0);
            }
        });
        // The listener is set before loadAd, so the loaded callback is in place when the ad
        // arrives.
        mAdView.loadAd(Misc.createDefaultAdRequest());

        handleIntentClarification();
        mHasLoaded = true;
    }

    /**
     * For an ACTION_SEND intent, plain text or an image opens the compose overlay prefilled, and
     * showComposeFragment hides the cover. Without a share, the cover is hidden here.
     */
    private void handleIntentClarification() {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent); // Handle text being sent
            } else if (type.startsWith("image/")) {
                handleSendImage(intent); // Handle single image being sent
            }
            // Clearing the action means a later call on the same intent, for example after
            // recreation, no longer sees a share.
            intent.setAction(null);
        } else {
            mStartupCover.setVisibility(View.GONE);
        }

        // Counts this launch for the rating prompt.
        AppRater.onApplicationLaunched(MainActivity.this);

        // The first-launch flag lives in its own preference file. On first launch the school
        // chooser opens and the disclaimer is shown, then the flag is set false so this happens
        // only once.
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.noted.native.preferences", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("first_launch", true)) {
            toggleSchoolChooser();
            Dialogs.showDisclaimerDialog(this);
            sharedPreferences.edit().putBoolean("first_launch", false).apply();
        }
    }

    /**
     * Passes the shared text to the compose overlay and removes the extra from the intent; without
     * a text extra nothing opens.
     */
    private void handleSendText(@NonNull Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            Bundle bundle = new Bundle();
            bundle.putString(ComposePostFragment.EXTRA_TEXT, sharedText);
            intent.removeExtra(Intent.EXTRA_TEXT);
            showComposeFragment(bundle);
        }
    }

    /**
     * Same as handleSendText for a single shared image URI; without a stream extra nothing opens.
     */
    private void handleSendImage(@NonNull Intent intent) {
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (imageUri != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(ComposePostFragment.EXTRA_IMAGE_URI, imageUri);
            intent.removeExtra(Intent.EXTRA_STREAM);
            showComposeFragment(bundle);
        }
    }

    /**
     * Updates the header, optionally persists the school, and in every case sets it as current in
     * SchoolRegistry. NO_SCHOOL means all schools: the city view becomes INVISIBLE, so it keeps
     * its space, and the name shows the all-schools text.
     */
    public final void onSchoolChanged(@NonNull School school, boolean saveToLocal) {
        if (school.equals(School.NO_SCHOOL)) {
            mCurrentSchoolCity.setVisibility(View.INVISIBLE);
            mCurrentSchoolName.setText(R.string.all_schools);
        } else {
            mCurrentSchoolCity.setVisibility(View.VISIBLE);
            mCurrentSchoolCity.setText(school.getCity().getName());
            mCurrentSchoolName.setText(school.getName());
        }

        if (saveToLocal) {
            SchoolRegistry.persistSchool(this, school);
        }

        SchoolRegistry.setCurrentSchool(school);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SchoolChooserActivity.REQUEST_CODE is the request code used when the school chooser is
        // started. On RESULT_OK the result intent is expected to carry EXTRA_SCHOOL.
        if ((requestCode == SchoolChooserActivity.REQUEST_CODE) && (resultCode == RESULT_OK)) {
            // A school the user picked is persisted (true) and then logged as a school_selection
            // analytics event.
            School selectedSchool = data.getParcelableExtra(SchoolChooserActivity.EXTRA_SCHOOL);
            onSchoolChanged(selectedSchool, true);
            AppDelegate.logAnalyticsEvent(MainActivity.this, selectedSchool.createLogEvent("school_selection"));
        }
    }

    /**
     * The reveal starts at the centre of the create-post menu item and spans the whole content
     * view, so the compose overlay grows out of that icon.
     */
    private Animations.RevealAnimationSettings constructRevealSettings() {
        View view = findViewById(android.R.id.content);
        int[] itemCenter = Misc.getMenuItemCenterLocation(this, mToolbar, R.id.menu_create_post);
        return new Animations.RevealAnimationSettings(itemCenter[0], itemCenter[1], view.getWidth(), view.getHeight());
    }

    /**
     * Opens the compose overlay over the whole content view; a call while it is open does nothing.
     * Share data, when given, is nested under EXTRA_SHARE_INTENT inside the arguments that
     * newInstance already created.
     */
    private void showComposeFragment(@Nullable Bundle intentInfo) {
        if (mIsComposePostFragmentShown)
            return;
        ComposePostFragment composePostFragment = ComposePostFragment.newInstance(constructRevealSettings());
        if (intentInfo != null) {
            Bundle arguments = composePostFragment.getArguments();
            arguments.putBundle(ComposePostFragment.EXTRA_SHARE_INTENT, intentInfo);
            composePostFragment.setArguments(arguments);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, composePostFragment, ComposePostFragment.TAG)
                .commit();
        // FragmentTransaction.commit is asynchronous, so the flag is set before the fragment can
        // be found by its tag.
        mIsComposePostFragmentShown = true;
        mStartupCover.setVisibility(View.GONE);
    }

    /**
     * Returns true when an item is handled and false for unknown ids. onPageSelected also calls it
     * directly to close the school chooser.
     */
    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_create_post:
                showComposeFragment(null);
                return true;
            case R.id.menu_search:
                showSearchFragment(null);
                return true;
            case R.id.menu_school:
                toggleSchoolChooser();
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                return true;

        }

        return false;
    }

    /**
     * Opens or closes the chooser depending on the flag; the flag itself changes only when the
     * animation ends.
     */
    private void toggleSchoolChooser() {
        if (mIsSchoolChooserShown) {
            hideSchoolChooserContainer();
        } else {
            showSchoolChooserContainer();
        }
    }

    /**
     * Grows the chooser from 0 to its measured height over 150 ms and swaps the menu icon to its
     * pressed form. Returns early when the chooser is already open.
     */
    private void showSchoolChooserContainer() {
        if (mIsSchoolChooserShown)
            return;

        MenuItem item = mToolbar.getMenu().findItem(R.id.menu_school);
        item.setIcon(R.drawable.ic_school_hat_pressed);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, mSchoolChooserContainerHeight);
        valueAnimator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams layoutParams = mSchoolChooserContainer.getLayoutParams();
            layoutParams.height = (int) animation.getAnimatedValue();
            mSchoolChooserContainer.setLayoutParams(layoutParams);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            // At the start of opening the flag is still false, so the container becomes visible
            // before its height grows.
            @Override
            public void onAnimationStart(Animator animation) {
                if (!mIsSchoolChooserShown) {
                    mSchoolChooserContainer.setVisibility(View.VISIBLE);
                }
            }

            // A flag still false here means the chooser was opening, so the container stays
            // visible and the flag then becomes true.
            @Override
            public void onAnimationEnd(Animator animation) {
                mSchoolChooserContainer.setVisibility(mIsSchoolChooserShown ? View.GONE : View.VISIBLE);
                mIsSchoolChooserShown = !mIsSchoolChooserShown;
            }
        });
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    /**
     * Shrinks the chooser from its measured height to 0 over 150 ms and restores the normal icon.
     * Returns early when the chooser is already closed.
     */
    public final void hideSchoolChooserContainer() {
        if (!mIsSchoolChooserShown)
            return;

        MenuItem item = mToolbar.getMenu().findItem(R.id.menu_school);
        item.setIcon(R.drawable.ic_school_hat);

        ValueAnimator valueAnimator = ValueAnimator.ofInt(mSchoolChooserContainerHeight, 0);
        valueAnimator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams layoutParams = mSchoolChooserContainer.getLayoutParams();
            layoutParams.height = (int) animation.getAnimatedValue();
            mSchoolChooserContainer.setLayoutParams(layoutParams);
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (!mIsSchoolChooserShown) {
                    mSchoolChooserContainer.setVisibility(View.VISIBLE);
                }
            }

            // The flag is still true at the end of closing, so the container goes GONE at zero
            // height and the flag then becomes false.
            @Override
            public void onAnimationEnd(Animator animation) {
                mSchoolChooserContainer.setVisibility(mIsSchoolChooserShown ? View.GONE : View.VISIBLE);
                mIsSchoolChooserShown = !mIsSchoolChooserShown;
            }

        });
        valueAnimator.setDuration(150);
        valueAnimator.start();
    }

    /**
     * Writes the draft to the compose fragment's draft file under its keys. Passing null for the
     * image or hashtags removes that key, and hashtags are collected into a set, so duplicates
     * merge and their order is not kept.
     */
    private void saveDraft(@NonNull PostDraft draft) {
        SharedPreferences sharedPreferences = getSharedPreferences(ComposePostFragment.COMPOSE_POST_DRAFT_PREFERENCE_FILE, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putString(ComposePostFragment.COMPOSE_POST_DRAFT_KEY_CONTENT, draft.content)
                .putString(ComposePostFragment.COMPOSE_POST_DRAFT_KEY_IMAGE, draft.imageUri != null ? draft.imageUri.toString() : null)
                .putBoolean(ComposePostFragment.COMPOSE_POST_DRAFT_KEY_VIEW_CLASS, draft.enableViewClass)
                .putStringSet(ComposePostFragment.COMPOSE_POST_DRAFT_HASH_TAGS, draft.hashTags != null ? StreamSupport.stream(draft.hashTags).collect(Collectors.toSet()) : null)
                .apply();
    }

    /**
     * Closes the compose overlay from the back button. The keyboard is hidden first, and if the
     * fragment has unsaved content a dialog asks whether to keep a draft. Yes saves the draft and
     * removes the overlay; no clears the stored draft and removes it. requireNonNull throws when
     * the fragment has no view.
     */
    @SuppressWarnings("ConstantConditions")
    private void hideComposeFragment() {
        ComposePostFragment composePostFragment = (ComposePostFragment) getSupportFragmentManager().findFragmentByTag(ComposePostFragment.TAG);
        Misc.hideKeyboard(MainActivity.this, Objects.requireNonNull(composePostFragment.getView(), "frag_view == null"));
        if (composePostFragment.shouldSaveDraft()) {
            Dialogs.getDefaultDialogBuilder(MainActivity.this)
                    .title("Μη αποθηκευμένες αλλαγές")
                    .content("Θέλετε να αποθηκεύσετε την τρέχουσα κατάσταση δημοσίευσης στο πρόχειρο;")
                    .positiveText("ΝΑΙ")
                    .negativeText("ΟΧΙ")
                    .onPositive((dialog, which) -> {
                        saveDraft(composePostFragment.getDraft());
                        removeComposeFragmentNoDraft();
                    })
                    .onNegative((dialog, which) -> {
                        composePostFragment.clearDraft();
                        removeComposeFragmentNoDraft();
                    })
                    .show();
        } else {
            removeComposeFragmentNoDraft();
        }
    }

    @SuppressWarnings("all")
    public final void removeComposeFragmentNoDraft() {
        if (!mIsComposePostFragmentShown)
            return;

        FragmentManager fragmentManager = getSupportFragmentManager();
        ComposePostFragment composePostFragment = (ComposePostFragment) fragmentManager.findFragmentByTag(ComposePostFragment.TAG);
        composePostFragment.dismiss(() -> fragmentManager.beginTransaction().remove(composePostFragment).commitAllowingStateLoss());
        mIsComposePostFragmentShown = false;
    }

    /**
     * Shows comments for one post in fragment_container. The bottom bar is brought back without
     * animation and its hide-on-scroll behaviour is switched off first.
     */
    public void showCommentsFragment(@NonNull PostItem postItem) {
        if (mIsCommentsFragmentShown)
            return;

        mBottomNavigationView.restoreBottomNavigation(false);
        mBottomNavigationView.setBehaviorTranslationEnabled(false);


        CommentsFragment commentsFragment = CommentsFragment.instantiate(postItem);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, commentsFragment, CommentsFragment.TAG)
                .commit();

        mIsCommentsFragmentShown = true;
    }

    /**
     * Removes the comments overlay, restores the dark status bar colour and animates the ad back
     * to its home Y.
     */
    public void hideCommentsFragment() {
        if (!mIsCommentsFragmentShown)
            return;

        Fragment f = getSupportFragmentManager().findFragmentByTag(CommentsFragment.TAG);

        getSupportFragmentManager()
                .beginTransaction()
                .remove(f)
                .commitAllowingStateLoss();

        Misc.setStatusBarLight(this, false);
        Misc.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mIsCommentsFragmentShown = false;
        resetAdViewPosition();
    }

    /**
     * Shows the given search fragment, or a new one when null, in fragment_container with slide
     * animations; the bottom bar is handled the same way as for comments.
     */
    public void showSearchFragment(@Nullable SearchFragment searchFragment) {
        if (mIsSearchFragmentShown)
            return;

        mBottomNavigationView.restoreBottomNavigation(false);
        mBottomNavigationView.setBehaviorTranslationEnabled(false);
        SearchFragment f = searchFragment == null ? new SearchFragment() : searchFragment;
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_up_bottom, R.anim.slide_down_top)
                .replace(R.id.fragment_container, f, SearchFragment.TAG)
                .commit();

        mIsSearchFragmentShown = true;
    }

    /**
     * Removes the search overlay with the same slide animations, then restores the status bar and
     * the ad position as hideCommentsFragment does.
     */
    public void hideSearchFragment() {
        if (!mIsSearchFragmentShown)
            return;

        Fragment f = getSupportFragmentManager().findFragmentByTag(SearchFragment.TAG);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_up_bottom, R.anim.slide_down_top)
                .remove(f)
                .commitAllowingStateLoss();

        Misc.setStatusBarLight(this, false);
        Misc.setStatusBarColor(this, ContextCompat.getColor(this, R.color.colorPrimaryDark));
        mIsSearchFragmentShown = false;
        resetAdViewPosition();
    }

    public final int getBottomNavigationHeight() {
        return mBottomNavigationView.getHeight();
    }

    /**
     * True once an ad has loaded and reported a non-zero height.
     */
    public final boolean isAdShown() {
        return mAdHeight != 0;
    }

    public final AdView getAdView() {
        return mAdView;
    }

    /**
     * Animates the ad's translationY, its offset from the laid-out position, to the target.
     * ViewPropertyAnimator starts by itself, so there is no start call. Does nothing before an ad
     * has loaded.
     */
    public final void translateAdViewY(float targetTranslationY) {
        if (!isAdShown())
            return;

        mAdView.animate()
                .translationY(targetTranslationY)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setDuration(AD_TRANSLATE_ANIMATION_DURATION);
    }

    /**
     * Animates the ad's absolute Y from its current value to targetY, setting Y on every frame.
     * Unlike translateAdViewY it works in Y, which already includes any translation. Does nothing
     * before an ad has loaded.
     */
    public void setAdViewY(float targetY) {
        if (!isAdShown())
            return;

        ValueAnimator valueAnimator = ObjectAnimator.ofFloat(mAdView.getY(), targetY);
        valueAnimator.addUpdateListener(animation -> {
            float currentY = (float) animation.getAnimatedValue();
            mAdView.setY(currentY);
        });
        valueAnimator.setDuration(AD_TRANSLATE_ANIMATION_DURATION);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.start();


    }

    /**
     * Moves the ad back to the home Y recorded in the first onAdLoaded.
     */
    private void resetAdViewPosition() {
        setAdViewY(mAdDefaultYPosition);
    }

    /**
     * Selects a tab through the bottom bar, whose listener is onTabSelected, so the pager follows.
     */
    public void setSelectedTab(int position) {
        mBottomNavigationView.setCurrentItem(position);
    }

    /**
     * A tap on the already selected tab returns false. Selecting tab 2 resets the unseen native
     * counter and clears post notifications. The pager then jumps without animation, and the bar
     * and the app bar are shown.
     */
    @Override
    public boolean onTabSelected(int position, boolean wasSelected) {
        if (wasSelected)
            return false;

        if (position == 2) {
            UNotificationManager.resetUnseenNativeNotificationCounter(this);
            NotificationHandler.clearAllPostNotifications(this);
        }
        mViewPager.setCurrentItem(position, false);
        mBottomNavigationView.restoreBottomNavigation(true);
        mAppBarLayout.setExpanded(true, true);

        return true;
    }

    /**
     * Turns stored counts into dot badges: a count above 0 sets a single-space badge and 0 clears
     * it with an empty string. The native count goes on tab 2 and the inbox count on tab 1, and
     * the bar is shown first so the badge is visible. Other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            case UNotificationManager.KEY_NOTIFICATION_NATIVE_UNSEEN_COUNT: {
                int unseenCount = sharedPreferences.getInt(key, 0);
                mBottomNavigationView.restoreBottomNavigation(true);
                mBottomNavigationView.setNotification(unseenCount > 0 ? " " : "", 2);
            }
            break;
            case UNotificationManager.KEY_NOTIFICATION_INBOX_COUNT: {
                int unseenCount = sharedPreferences.getInt(key, 0);
                mBottomNavigationView.restoreBottomNavigation(true);
                mBottomNavigationView.setNotification(unseenCount > 0 ? " " : "", 1);
            }
            break;
        }
    }

    /**
     * Received and seen notifications move the stored native count up or down, and the badge
     * follows through the preference listener. A tab-change request carries the tab index as
     * args[0]; applying it through the bottom bar also runs onTabSelected.
     */
    @Override
    public void onDataInvalidated(@NonNull String eventName, Object... args) {
        switch (eventName) {
            case DataObserverManager.ACTION_NOTIFICATION_RECEIVED:
                UNotificationManager.incrementUnseenNativeNotificationCount(this);
                break;
            case DataObserverManager.ACTION_NOTIFICATION_SEEN:
                UNotificationManager.decrementUnseenNativeNotificationCount(this);
                break;
            case DataObserverManager.ACTION_REQUEST_NAVIGATION_TAB_CHANGE:
                int tabIndex = (int) args[0];
                mBottomNavigationView.setCurrentItem(tabIndex);
                break;
        }
    }

    /**
     * Checks for a return from the rating flow. A stored start time of 0 or less means no rating
     * visit is pending, and the method returns.
     */
    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = AppRater.getSharedPreferences(this);
        long ratingStartDate = sharedPreferences.getLong(AppRater.KEY_RATE_START_DATE, 0);

        if (ratingStartDate <= 0)
            return;

        // A start time of AppRater.MINIMUM_RATE_INTERVAL or more in the past counts as a real rating
        // visit. A shorter gap shows the toast and drops the marker, so the toast is not shown again.
        if ((System.currentTimeMillis() - ratingStartDate) >= AppRater.MINIMUM_RATE_INTERVAL) {
            AppRater.proceedUserAppRating(this);
        } else {
            Toast.makeText(this, "Σαν να βιάστηκες λιγάκι και δεν μας έκανες rating :(", Toast.LENGTH_LONG).show();
            sharedPreferences.edit().remove(AppRater.KEY_RATE_START_DATE).apply();
        }
    }

    /**
     * Back closes compose first, then comments, then search; otherwise any tab other than 0
     * returns to the feed. On the feed, back first asks the feed to reset its list, and only when
     * it reports false does the activity run the default back handling.
     */
    @Override
    public void onBackPressed() {
        if (mIsComposePostFragmentShown) {
            hideComposeFragment();
        } else if (mIsCommentsFragmentShown) {
            hideCommentsFragment();
        } else if (mIsSearchFragmentShown) {
            hideSearchFragment();
        } else if (mBottomNavigationView.getCurrentItem() != 0) {
            mBottomNavigationView.setCurrentItem(0);
        } else if (mBottomNavigationView.getCurrentItem() == 0) {
            FeedFragment feedFragment = (FeedFragment) mPagerAdapter.getItem(0);
            boolean success = feedFragment.resetListState();
            if (success) {
                mBottomNavigationView.restoreBottomNavigation(true);
                mAppBarLayout.setExpanded(true, true);
                return;
            }
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This matches the registerReceiver call in onCreate, and so do the observers and the
        // preference listener.
        unregisterReceiver(mBroadcastReceiver);
        DataObserverManager.getInstance()
                .unregisterObserver(DataObserverManager.ACTION_REQUEST_NAVIGATION_TAB_CHANGE, this)
                .unregisterObserver(DataObserverManager.ACTION_NOTIFICATION_RECEIVED, this)
                .unregisterObserver(DataObserverManager.ACTION_NOTIFICATION_SEEN, this);
        getSharedPreferences("gr.teltetec.noted.native.preferences", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this);
    }
}
