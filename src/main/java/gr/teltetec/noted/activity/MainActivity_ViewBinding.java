/*
 * Binds ten views of MainActivity by id and clears them on unbind: the app bar, toolbar, view
 * pager, AHBottomNavigation bar, two containers, an AdView and the school name, city and edit
 * views. Every lookup is required, so a missing id or a view of the wrong type throws while
 * constructing.
 */
package gr.teltetec.noted.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.android.gms.ads.AdView;

import gr.teltetec.noted.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Holds the activity until unbind, and null afterwards marks the bindings as cleared.
   */
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Searches the whole window, starting at its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mBottomNavigationView = Utils.findRequiredViewAsType(source, R.id.bottom_nav_view, "field 'mBottomNavigationView'", AHBottomNavigation.class);
    target.mSchoolChooserContainer = Utils.findRequiredViewAsType(source, R.id.school_chooser_container, "field 'mSchoolChooserContainer'", ViewGroup.class);
    target.mStartupCover = Utils.findRequiredViewAsType(source, R.id.startup_cover, "field 'mStartupCover'", ViewGroup.class);
    // The id adView must match the layout exactly, so renaming either side breaks this lookup.
    target.mAdView = Utils.findRequiredViewAsType(source, R.id.adView, "field 'mAdView'", AdView.class);
    target.mCurrentSchoolName = Utils.findRequiredViewAsType(source, R.id.school_name, "field 'mCurrentSchoolName'", TextView.class);
    target.mCurrentSchoolCity = Utils.findRequiredViewAsType(source, R.id.school_city, "field 'mCurrentSchoolCity'", TextView.class);
    target.mSchoolEdit = Utils.findRequiredViewAsType(source, R.id.school_edit, "field 'mSchoolEdit'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mAppBarLayout = null;
    target.mToolbar = null;
    target.mViewPager = null;
    target.mBottomNavigationView = null;
    target.mSchoolChooserContainer = null;
    target.mStartupCover = null;
    target.mAdView = null;
    target.mCurrentSchoolName = null;
    target.mCurrentSchoolCity = null;
    target.mSchoolEdit = null;
  }
}
