/*
 * Starts the launcher through LauncherTest.launch, draws its whole window into a bitmap and saves
 * it as a PNG. It then prints the activity's class, its title and every list entry to standard
 * output. NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.pritetix.aghaniafra7islamiya;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric plays Android's part. It starts the launcher the
 * manifest names, draws its window to target/screen.png and prints the titles it lists.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = LauncherTest.launch();
        View root = activity.getWindow().getDecorView().getRootView();
        // Bitmap.createBitmap throws on a zero width or height, so this relies on setup() having
        // laid out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target folder must already exist, since FileOutputStream does not create folders.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getName() + ": " + activity.getTitle());
        ListView list = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            System.out.println("  " + list.getAdapter().getItem(i));
    }
}
