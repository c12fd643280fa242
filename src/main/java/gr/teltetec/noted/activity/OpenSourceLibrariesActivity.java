/*
 * Lists a fixed set of open-source libraries, each with its license text, sorted by title, and
 * hands a library's Uri to Misc.openUrlExternal when its row is tapped. onCreate sets up the
 * toolbar, adapter and list, then fills the adapter once from populateAdapter and sorts it. Views
 * are found with findViewById, not through view binding.
 */
package gr.teltetec.noted.activity;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import gr.teltetec.noted.R;
import gr.teltetec.noted.adapter.RecyclerModelAdapter;
import gr.teltetec.noted.core.Misc;
import gr.teltetec.noted.entity.LibraryDelegate;

public class OpenSourceLibrariesActivity extends AppCompatActivity {

    /**
     * Holds the LibraryDelegate rows, which are filled in populateAdapter and sorted right after.
     */
    private RecyclerModelAdapter<LibraryDelegate> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_libraries);

        Misc.setNavigationBarLight(this, true);
        Misc.setNavigationBarColor(this, Color.WHITE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar arrow only finishes, with no result set.
        toolbar.setNavigationOnClickListener(v -> finish());

        mAdapter = new RecyclerModelAdapter<>(this);
        // Each bind looks up the title and subtitle views inside the row and formats the license
        // through the settings_licensed_under string, with the subtitle as its argument.
        mAdapter.addOnBindViewHolderListener((a, h, i, item, t) -> {
            View v = h.itemView;
            ((TextView) v.findViewById(R.id.item_title)).setText(item.getTitle());
            ((TextView) v.findViewById(R.id.item_subtitle)).setText(getString(R.string.settings_licensed_under, item.getSubtitle()));
        });
        // A tap passes the row's Uri to Misc.openUrlExternal, with this activity as the context.
        mAdapter.setOnItemClickListener((a, h, i, item, t) -> Misc.openUrlExternal(this, item.getUri()));

        RecyclerView itemList = findViewById(R.id.item_list);
        itemList.setHasFixedSize(true);
        itemList.setLayoutManager(new LinearLayoutManager(this));
        itemList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        itemList.setAdapter(mAdapter);

        populateAdapter();
        // Sorting runs after all adds, so the order of entries in populateAdapter does not matter.
        // Titles compare with String.compareTo, which is case-sensitive and puts uppercase before
        // lowercase, so "Joda-Time" comes before "KeyboardVisibilityEvent" and "OkHttp" before
        // "PhotoView".
        mAdapter.sort((t1, t2) -> t1.getTitle().toString().compareTo(t2.getTitle().toString()));
    }

    /**
     * Each entry gives a title, the license text shown as subtitle and the project Uri opened on
     * tap. A new library needs only another add here, since onCreate sorts the list afterwards.
     */
    private void populateAdapter() {
        mAdapter.add(new LibraryDelegate(
                "AHBottomNavigation",
                "Apache License, Version 2.0 (the \"License\")",
                Uri.parse("https://github.com/aurelhubert/ahbottomnavigation")));
        mAdapter.add(new LibraryDelegate(
                "HashtagView",
                "The MIT License (MIT)",
                Uri.parse("https://github.com/greenfrvr/hashtag-view")));
        mAdapter.add(new LibraryDelegate(
                "PhotoView",
                "Apache License, Version 2.0 (the \"License\")",
                Uri.parse("https://github.com/chrisbanes/PhotoView")));
        mAdapter.add(new LibraryDelegate(
                "Glide",
                "BSD, part MIT and Apache 2.0",
                Uri.parse("https://github.com/bumptech/glide")));
        mAdapter.add(new LibraryDelegate(
                "Material CircularProgressView",
                "The MIT License (MIT)",
                Uri.parse("https://github.com/rahatarmanahmed/CircularProgressView")));
        mAdapter.add(new LibraryDelegate(
                "Material Dialogs",
                "The MIT License (MIT)",
                Uri.parse("https://github.com/afollestad/material-dialogs")));
        mAdapter.add(new LibraryDelegate(
                "StatusBarUtil",
                "Apache License, Version 2.0",
                Uri.parse("https://github.com/laobie/StatusBarUtil")));
        mAdapter.add(new LibraryDelegate(
                "OkHttp",
                "Apache License, Version 2.0",
                Uri.parse("https://github.com/square/okhttp")));
        mAdapter.add(new LibraryDelegate(
                "Joda-Time",
                "Apache License 2.0",
                Uri.parse("https://github.com/JodaOrg/joda-time")));
        mAdapter.add(new LibraryDelegate(
                "StreamSupport",
                "GPL2, CE (GNU General Public License, version 2, with the Classpath Exception)",
                Uri.parse("https://github.com/streamsupport/streamsupport")));
        mAdapter.add(new LibraryDelegate(
                "Butter Knife",
                "Apache License, Version 2.0 (the \"License\")",
                Uri.parse("https://github.com/JakeWharton/butterknife")));
        mAdapter.add(new LibraryDelegate(
                "KeyboardVisibilityEvent",
                "Apache License, Version 2.0 (the \"License\")",
                Uri.parse("https://github.com/yshrsmz/KeyboardVisibilityEvent")));
        mAdapter.add(new LibraryDelegate(
                "CircleImageView",
                "Apache License, Version 2.0 (the \"License\")",
                Uri.parse("https://github.com/hdodenhof/CircleImageView")));
    }
}
