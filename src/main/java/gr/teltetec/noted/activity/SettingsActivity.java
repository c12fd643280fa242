/*
 * Shows the settings screen: it makes the navigation bar light and white, has the toolbar's
 * navigation button close the activity, and places a SettingsFragment in the settings container.
 */
package gr.teltetec.noted.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import gr.teltetec.noted.R;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.fragment.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);
    Misc.setNavigationBarLight(this, true);
    Misc.setNavigationBarColor(this, Color.WHITE);
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(view -> finish());

    SettingsFragment settingsFragment = new SettingsFragment();
    // replace leaves only this new fragment in the container, even when a fragment was restored
    // from saved state.
    getSupportFragmentManager().beginTransaction()
        .replace(R.id.settings_content, settingsFragment)
        .commit();
  }
}
