/*
 * Fills the view fields of a ProfileFragment from an inflated layout and later clears them. The
 * constructor looks up fifteen views by id under the given root and writes each into the fragment.
 * unbind nulls the same fields once, so the fragment holds no views after its layout is gone. Each
 * lookup needs the id to exist with a matching view type, or ButterKnife raises an
 * IllegalStateException naming the field.
 */
package gr.teltetec.noted.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.view.CountableTextView;

public class ProfileFragment_ViewBinding implements Unbinder {
  /**
   * The fragment being filled. unbind sets it to null, which is how a second unbind is detected.
   */
  private ProfileFragment target;

  /**
   * Must run on the UI thread with source already inflated. Lookups run in field order, so the
   * first missing id throws, stops the rest and leaves earlier fields set.
   */
  @UiThread
  public ProfileFragment_ViewBinding(ProfileFragment target, View source) {
    this.target = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mUserSex = Utils.findRequiredViewAsType(source, R.id.user_sex, "field 'mUserSex'", TextView.class);
    target.mUserAge = Utils.findRequiredViewAsType(source, R.id.user_age, "field 'mUserAge'", TextView.class);
    target.mUserSchool = Utils.findRequiredViewAsType(source, R.id.user_school, "field 'mUserSchool'", TextView.class);
    target.mUserClass = Utils.findRequiredViewAsType(source, R.id.user_class, "field 'mUserClass'", TextView.class);
    target.mUserImage = Utils.findRequiredViewAsType(source, R.id.user_image, "field 'mUserImage'", ImageView.class);
    target.mUserProfileInfoContainer = Utils.findRequiredViewAsType(source, R.id.user_profile_info_container, "field 'mUserProfileInfoContainer'", ViewGroup.class);
    target.mUserProfileProgressView = Utils.findRequiredViewAsType(source, R.id.user_profile_progress_view, "field 'mUserProfileProgressView'", CircularProgressView.class);
    target.mUserPostCount = Utils.findRequiredViewAsType(source, R.id.user_posts_count, "field 'mUserPostCount'", CountableTextView.class);
    target.mUserNotesCount = Utils.findRequiredViewAsType(source, R.id.user_notes_count, "field 'mUserNotesCount'", CountableTextView.class);
    target.mUserSavedPostCount = Utils.findRequiredViewAsType(source, R.id.user_saved_posts_count, "field 'mUserSavedPostCount'", CountableTextView.class);
    target.mVideoAdTrigger = Utils.findRequiredViewAsType(source, R.id.note_video_ad_trigger, "field 'mVideoAdTrigger'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read and cleared before the fields are nulled, so a repeat call throws instead
    // of touching the fragment again.
    ProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every field set in the constructor is nulled here, so a view added there needs a matching
    // line here.
    target.mSwipeRefreshLayout = null;
    target.mAppBarLayout = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mUserSex = null;
    target.mUserAge = null;
    target.mUserSchool = null;
    target.mUserClass = null;
    target.mUserImage = null;
    target.mUserProfileInfoContainer = null;
    target.mUserProfileProgressView = null;
    target.mUserPostCount = null;
    target.mUserNotesCount = null;
    target.mUserSavedPostCount = null;
    target.mVideoAdTrigger = null;
  }
}
