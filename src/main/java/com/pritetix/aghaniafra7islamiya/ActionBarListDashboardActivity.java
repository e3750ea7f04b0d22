package com.pritetix.aghaniafra7islamiya;

import android.widget.AdapterView;

/**
 * Dashboard activity that handles list item clicks.
 */

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {}
