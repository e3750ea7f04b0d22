package com.pritetix.aghaniafra7islamiya;

import android.widget.AdapterView;

/**
 * Base activity that shows a list and handles its item clicks.
 */

public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {}
