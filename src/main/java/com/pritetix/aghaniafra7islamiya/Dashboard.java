/*
 * Fills a list from the dashboard_titles string array and, when a row is tapped, starts the
 * activity whose class name sits at the same position in dashboard_classes. setContentView()
 * supplies the dashboard layout.
 */
package com.pritetix.aghaniafra7islamiya;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the app's screens and opens the one tapped.
 */
public class Dashboard extends ActionBarListDashboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dashboard_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard_layout);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The two arrays are read as parallel lists: tapping row 2 starts the class named at index
        // 2 of dashboard_classes, so both arrays must list the screens in the same order.
        startActivity(new Intent().setClassName(this, getResources().getStringArray(R.array.dashboard_classes)[position]));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }
}
