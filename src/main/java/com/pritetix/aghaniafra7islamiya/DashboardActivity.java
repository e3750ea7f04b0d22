package com.pritetix.aghaniafra7islamiya;

/**
 * Base of the app's home screen, which has no Up parent.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
