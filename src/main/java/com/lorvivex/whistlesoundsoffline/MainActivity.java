/*
 * Shows the launcher list of sound pages and opens the page that is tapped. PAGES and TITLES are
 * parallel arrays: onCreate turns each title resource into a row, and the tapped row's position
 * picks the activity class from PAGES by name.
 */
package com.lorvivex.whistlesoundsoffline;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the sound pages by title and opens the one tapped.
 */
public class MainActivity extends ListActivity {
    /**
     * Keep the same order as TITLES, because a row's position indexes both arrays.
     */
    static final String[] PAGES = {"Audio545349", "Audio545376", "Audio545377", "Audio545378",
            "Audio545380", "Audio545383", "Audio545386"};
    private static final int[] TITLES = {R.string.Audio545349_activity_title,
            R.string.Audio545376_activity_title, R.string.Audio545377_activity_title,
            R.string.Audio545378_activity_title, R.string.Audio545380_activity_title,
            R.string.Audio545383_activity_title, R.string.Audio545386_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View row, int position, long id) {
        // Position 0 starts the class named by the package name plus ".Audio545349".
        startActivity(new Intent().setClassName(this, getPackageName() + "." + PAGES[position]));
    }
}
