/*
 * Starts the app the way the home screen would: it resolves this package's MAIN/LAUNCHER activity
 * and builds it with Robolectric. It then checks that the launcher is the Dashboard, that its
 * action bar shows the app name, and that its list holds every dashboard_titles entry in order.
 * StartApp reuses launch().
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Starts the activity the manifest names as MAIN/LAUNCHER, as Android's home screen would. */
    static Activity launch() throws Exception {
        // setPackage limits resolution to this app, so only its own launcher entry can match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // The explicit component makes the intent the one a launcher sends, and setup() then takes
        // the activity through create, start and resume.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        return (Activity) Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
                .setup().get();
    }

    @Test
    public void launcherShowsTheAppNameAndListsTheScreens() throws Exception {
        Dashboard dashboard = (Dashboard) launch();
        assertEquals("Aghani Afra7 Islamiya", dashboard.getSupportActionBar().getTitle());
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        String[] titles = dashboard.getResources().getStringArray(R.array.dashboard_titles);
        // Comparing the counts first makes a missing or extra entry fail here rather than as an
        // index error in the loop below.
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], list.getAdapter().getItem(i));
    }
}
