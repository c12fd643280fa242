/*
 * Lets the user pick a school, and optionally a class, and returns the choice to the caller as an
 * activity result. On create it downloads the school catalog, groups the schools by city and lists
 * the cities, optionally after an independent entry and a home entry. Tapping a city expands it
 * into a nested list of that city's schools, and only one city is open at a time. A school picked
 * from a nested list or from the search fragment goes through onItemClick, which may first ask for
 * a class. bundleResultAndFinish then puts the extras and finishes, while back closes the search
 * fragment first and otherwise cancels.
 */
package gr.teltetec.noted.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.github.rahatarmanahmed.cpv.CircularProgressView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Api;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.core.UManager;
import gr.teltetec.noted.core.helper.Dialogs;
import gr.teltetec.noted.entity.School;
import gr.teltetec.noted.entity.SchoolClass;
import gr.teltetec.noted.fragment.SearchSchoolFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import java8.util.function.Consumer;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives clicks on school rows in the nested lists and binds the city rows of the outer list.
 */
public class SchoolChooserActivity extends AppCompatActivity implements
    RecyclerModelAdapter.OnItemClickListener<School>,
    RecyclerModelAdapter.OnBindViewHolderListener<School.City> {

  /**
   * Request code for callers that start this activity for a result.
   */
  public static final int REQUEST_CODE = 963;

  /**
   * Result extras: the chosen school and, only when a class was picked, that class.
   */
  public static final String EXTRA_SCHOOL = "EXTRA_SCHOOL";
  public static final String EXTRA_SCHOOL_CLASS = "EXTRA_SCHOOL_CLASS";
  /**
   * Input extras: add a home entry (default false), require a class choice after a school (default
   * false), and add an independent entry (default true).
   */
  public static final String EXTRA_INCLUDE_USER_SCHOOL = "EXTRA_INCLUDE_USER_SCHOOL";
  public static final String EXTRA_SHOULD_REQUIRE_CLASS = "EXTRA_SHOULD_REQUIRE_CLASS";
  public static final String EXTRA_INCLUDE_EMPTY_SCHOOL = "EXTRA_INCLUDE_EMPTY_SCHOOL";

  @BindView(R.id.toolbar)
  Toolbar mToolbar;
  @BindView(R.id.item_list)
  RecyclerView mItemList;
  @BindView(R.id.progress_view)
  CircularProgressView mProgressView;

  /**
   * True while the search fragment covers the content. It stops the fragment from being added or
   * removed twice and decides what back does.
   */
  private boolean mIsSearchFragmentShown;
  private boolean mShouldRequireClass;
  /**
   * The outer list's items are cities, including the independent and home placeholder entries.
   */
  private RecyclerModelAdapter<School.City> mAdapter;
  /**
   * The catalog grouped by city. City rows look up their schools here when they bind, so it must
   * be filled before any city is added to the adapter.
   */
  private Map<School.City, List<School>> mSchoolMap;
  /**
   * Position of the single expanded city row, or NO_POSITION when all rows are collapsed.
   */
  private int mExpandedItemPosition = RecyclerView.NO_POSITION;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Misc.setNavigationBarLight(this, true);
    Misc.setNavigationBarColor(this, Color.WHITE);

    setContentView(R.layout.activity_school_chooser);
    ButterKnife.bind(this);

    // Read once here; onItemClick uses it to decide whether to show the class dialog.
    mShouldRequireClass = getIntent().getBooleanExtra(EXTRA_SHOULD_REQUIRE_CLASS, false);

    mToolbar.setNavigationOnClickListener(view -> onBackPressed());
    mToolbar.setTitle(R.string.act_school_city_chooser_title);
    mToolbar.inflateMenu(R.menu.menu_act_school_chooser);
    mToolbar.setOnMenuItemClickListener(item -> {
      if (item.getItemId() != R.id.menu_search) {
        return false;
      }
      showSearchFragment();
      return true;
    });

    mAdapter = new RecyclerModelAdapter<>(this);
    mAdapter.addOnBindViewHolderListener(this);
    // Outer rows are handled by onCityClicked, which is driven by the view type and position, not
    // by the entity.
    mAdapter.setOnItemClickListener((adapter, holder, viewType, entity, position) -> {
      onCityClicked(position, holder, viewType);
    });

    mItemList.setLayoutManager(new LinearLayoutManager(this));
    mItemList.setHasFixedSize(true);
    mItemList.setAdapter(mAdapter);
    mItemList.addItemDecoration(
        new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    // A null or empty catalog shows a short error toast and leaves the screen, because there is
    // nothing to choose from.
    getSchoolCatalog(schools -> {
      if (schools == null || schools.isEmpty()) {
        Misc.onUi(() -> {
          Toast.makeText(this, R.string.act_school_chooser_error, Toast.LENGTH_SHORT).show();
          onBackPressed();
        });
        return;
      }

      // The grouping runs before the UI post, so mSchoolMap is already filled when the city rows
      // bind.
      mSchoolMap = StreamSupport.stream(schools).collect(Collectors.groupingBy(School::getCity));

      Misc.onUi(() -> {
        // Placeholder entries are added first, so they stay above the alphabetically sorted
        // cities.
        if (getIntent().getBooleanExtra(EXTRA_INCLUDE_EMPTY_SCHOOL, true)) {
          mAdapter.add(new School.City.CityIndependent());
        }

        if (getIntent().getBooleanExtra(EXTRA_INCLUDE_USER_SCHOOL, false)) {
          mAdapter.add(new School.City.CityHome());
        }

        // Cities are sorted by name with plain String.compareTo, which orders by character code,
        // not by locale rules.
        List<School.City> cities = StreamSupport.stream(mSchoolMap.keySet())
            .sorted((lhs, rhs) -> lhs.getName().compareTo(rhs.getName()))
            .collect(Collectors.toList());
        mAdapter.addAll(cities);
        mProgressView.setVisibility(View.INVISIBLE);
      });
    });

  }

  /**
   * Places the search fragment over the whole content area, at most once. A school picked there
   * takes the same route as a tap in a nested list, with a null adapter and holder and a zero view
   * type and position, none of which onItemClick reads.
   */
  private void showSearchFragment() {
    if (mIsSearchFragmentShown) {
      return;
    }

    SearchSchoolFragment fragment = new SearchSchoolFragment();
    fragment.setOnSchoolSelectedListener(school -> onItemClick(null, null, 0, school, 0));

    getSupportFragmentManager().beginTransaction()
        .replace(android.R.id.content, fragment, SearchSchoolFragment.TAG)
        .commit();

    mIsSearchFragmentShown = true;
  }

  /**
   * Removes the fragment found by its tag and clears the flag; when nothing is shown it does
   * nothing, so extra calls are harmless.
   */
  public void hideSearchFragment() {
    if (!mIsSearchFragmentShown) {
      return;
    }

    Fragment fragment = getSupportFragmentManager()
        .findFragmentByTag(SearchSchoolFragment.TAG);
    getSupportFragmentManager().beginTransaction()
        .remove(fragment)
        .commit();

    mIsSearchFragmentShown = false;
  }

  // VIEW_TYPE_CITY is a city row, VIEW_TYPE_HOME is the user's own school, anything else means no
  // school.
  private void onCityClicked(int position, RecyclerView.ViewHolder holder, int viewType) {
    // The default case comes first: any view type other than home or city, such as the independent
    // entry, returns School.NO_SCHOOL.
    switch (viewType) {
      default:
        bundleResultAndFinish(School.NO_SCHOOL);
        break;
      case School.City.VIEW_TYPE_HOME:
        // Returns the school of the persisted user.
        bundleResultAndFinish(UManager.getPersistedUserOrThrow(this).getSchool());
        break;
      case School.City.VIEW_TYPE_CITY:
        // Tapping the city that is already expanded collapses it and restores the city title.
        if (mExpandedItemPosition == position) {
          mExpandedItemPosition = RecyclerView.NO_POSITION;
          mAdapter.notifyItemChanged(position);
          mToolbar.setTitle(R.string.act_school_city_chooser_title);
        } else {
          // Otherwise the previously expanded row, if any, is rebound as collapsed and the tapped
          // row as expanded. For example, with city 3 open, tapping city 5 sets the position to 5
          // and refreshes rows 3 and 5.
          int previousPosition = mExpandedItemPosition;
          mExpandedItemPosition = position;
          if (previousPosition != RecyclerView.NO_POSITION) {
            mAdapter.notifyItemChanged(previousPosition);
          }

          // The spinner on the tapped row is shown before the rebind requested below.
          CircularProgressView schoolProgressView = holder.itemView.findViewById(R.id.city_progress_view);
          schoolProgressView.setVisibility(View.VISIBLE);

          mToolbar.setTitle(R.string.act_school_chooser_title);
          mAdapter.notifyItemChanged(position);
        }
        break;
    }
  }

  /**
   * Downloads the catalog and passes the parsed list to the callback. It passes null when there is
   * no body or when reading or parsing fails, so these errors never reach the caller as
   * exceptions.
   */
  private void getSchoolCatalog(@NonNull Consumer<List<School>> callback) {
    final String url = "https://api.example/noted/v1/scatalog";
    Api.get(url, responseBody -> {
      if (responseBody != null) {
        try {
          String json = responseBody.string();
          JSONArray jsonSchools = new JSONArray(json);
          List<School> schools = new ArrayList<>(jsonSchools.length());
          // Each element of the top-level JSON array becomes one School through School.parse.
          for (int k = 0; k < jsonSchools.length(); k++) {
            schools.add(School.parse(jsonSchools.getJSONObject(k)));
          }

          callback.accept(schools);
        } catch (JSONException | IOException e) {
          callback.accept(null);
        }
      } else {
        callback.accept(null);
      }
    });
  }

  @Override
  public void onBindViewHolder(RecyclerModelAdapter<School.City> adapter,
                               RecyclerView.ViewHolder holder, int viewType,
                               @NonNull School.City entity, int position) {
    // Only city rows need work here; the placeholder rows are not bound.
    switch (viewType) {
      case School.City.VIEW_TYPE_CITY:
        ImageView cityExpand = holder.itemView.findViewById(R.id.city_expand);
        TextView cityName = holder.itemView.findViewById(R.id.city_name);
        RecyclerView schoolsList = holder.itemView.findViewById(R.id.schools_list);
        CircularProgressView cityProgressView = holder.itemView.findViewById(R.id.city_progress_view);

        cityProgressView.setVisibility(View.GONE);

        cityName.setText(entity.getName());

        // The city's list in the shared map is sorted by name in place each time the row binds,
        // and a new nested adapter is built for it.
        List<School> schools = mSchoolMap.get(entity);
        Collections.sort(schools, (lhs, rhs) -> lhs.getName().compareTo(rhs.getName()));

        RecyclerModelAdapter<School> schoolAdapter = new RecyclerModelAdapter<>(this);

        schoolAdapter.addOnBindViewHolderListener((adapter2, itemHolder, viewType2, school, position2) -> {
          TextView schoolName = itemHolder.itemView.findViewById(R.id.school_name);
          TextView schoolMembersCount = itemHolder.itemView.findViewById(R.id.school_members_count);
          ImageView schoolMembersIcon = itemHolder.itemView.findViewById(R.id.school_members_icon);

          schoolName.setText(school.getName());
          int userCount = school.getUserCount();
          // With no members, a fixed message replaces the count and the icon is hidden. Otherwise
          // the count shows as a bullet and a number, so 12 becomes "• 12". Locale.ENGLISH keeps
          // the digits independent of the device locale.
          if (userCount == 0) {
            schoolMembersCount.setText("Κανένας εγγεγραμμένος μαθητής.");
            schoolMembersIcon.setVisibility(View.GONE);
          } else {
            schoolMembersIcon.setVisibility(View.VISIBLE);
            schoolMembersCount.setText(String.format(Locale.ENGLISH, "• %d", userCount));
          }
        });
        // Taps on a school row go to this activity's onItemClick.
        schoolAdapter.setOnItemClickListener(this);
        schoolAdapter.addAll(schools);
        schoolsList.setAdapter(schoolAdapter);
        schoolsList.setLayoutManager(new LinearLayoutManager(this));
        schoolsList.setHasFixedSize(false);
        // Nested scrolling is off, so the outer list does all the scrolling.
        schoolsList.setNestedScrollingEnabled(false);

        // An expanded row shows the minus icon and the primary color, and its nested list becomes
        // visible only if it has schools. A collapsed row hides the list.
        if (mExpandedItemPosition == position) {
          cityExpand.setImageResource(R.drawable.ic_minus_circle);
          cityName.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
          if (!schoolAdapter.isEmpty()) {
            schoolsList.setVisibility(View.VISIBLE);
          }
        } else {
          cityExpand.setImageResource(R.drawable.ic_plus_circle);
          cityName.setTextColor(Color.parseColor("#263238"));
          schoolsList.setVisibility(View.GONE);
        }

        // Hide the progress view once the schools list visibility has actually changed.
        schoolsList.setTag(schoolsList.getVisibility());
        schoolsList.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
          int visibility = schoolsList.getVisibility();
          int lastVisibility = (int) schoolsList.getTag();
          if (lastVisibility != visibility) {
            cityProgressView.setVisibility(View.GONE);
            schoolsList.setTag(schoolsList.getVisibility());
          }
        });
        break;
    }
  }

  /**
   * Called for taps in the nested lists and by the search fragment. When a class is required, the
   * result waits for the class dialog's choice.
   */
  @Override
  public void onItemClick(RecyclerModelAdapter<School> adapter,
                          RecyclerView.ViewHolder holder, int viewType,
                          @NonNull School entity, int position) {
    if (mShouldRequireClass) {
      Dialogs.getSchoolClassDialog(this, entity, schoolClass -> {
        bundleResultAndFinish(entity, schoolClass);
      }).show();
    } else {
      bundleResultAndFinish(entity);
    }
  }

  /**
   * Closes any search fragment, returns the school and, if given, its class with RESULT_OK, and
   * finishes. A null school is put into the extra as it is.
   */
  private void bundleResultAndFinish(@Nullable School school, @Nullable SchoolClass schoolClass) {
    hideSearchFragment();
    Intent i = new Intent();
    i.putExtra(EXTRA_SCHOOL, school);
    if (schoolClass != null) {
      i.putExtra(EXTRA_SCHOOL_CLASS, schoolClass);
    }
    setResult(RESULT_OK, i);
    finish();
  }

  private void bundleResultAndFinish(@Nullable School school) {
    bundleResultAndFinish(school, null);
  }

  /**
   * Back first closes the search fragment and keeps the screen open; only a later back cancels and
   * finishes.
   */
  @Override
  public void onBackPressed() {
    if (mIsSearchFragmentShown) {
      hideSearchFragment();
    } else {
      setResult(RESULT_CANCELED);
      finish();
    }
  }
}
