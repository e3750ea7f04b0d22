/*
 * Robolectric tests of several small parts: AspectRatioImageView's measuring,
 * NestedScrollWebView's handing of touch scrolls to a nested scrolling parent, Glide finding
 * GlideConfiguration in the manifest, and when InterstitialHelperBase runs the caller's action in
 * each InterstitialMode. Views are built on the application context, and only one test puts them
 * in an activity. The interstitial runs log ad, action and outcome to one list, so the order of
 * events can be compared.
 */
package com.pritetix.aghaniafra7islamiya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private AspectRatioImageView imageView(String mode) {
        // The aspectRatioEnabled attribute is given as its text form, width or width|height, and
        // the image is a 200×100 bitmap, so height is half the width.
        AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioEnabled, mode).build());
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }

    @Test
    public void aspectRatioImageViewScalesByTheImage() {
        AspectRatioImageView byWidth = imageView("width");
        byWidth.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The intrinsic size is read back rather than assumed to be 200×100, because a
        // BitmapDrawable made with resources scales by screen density.
        int w = byWidth.getDrawable().getIntrinsicWidth(), h = byWidth.getDrawable().getIntrinsicHeight();
        assertEquals(300, byWidth.getMeasuredWidth());
        // Width is fixed at 300 and height is free, so height follows the image: 300*h/w, which is
        // 150 for a 200×100 image.
        assertEquals(300 * h / w, byWidth.getMeasuredHeight());

        AspectRatioImageView both = imageView("width|height");
        // The bounds are at most 3w by 2h; the height bound is the tighter one for this image, so
        // the view takes 2h and the matching width 2w.
        both.measure(MeasureSpec.makeMeasureSpec(w * 3, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h * 2, MeasureSpec.AT_MOST));
        assertEquals(w * 2, both.getMeasuredWidth());
        assertEquals(h * 2, both.getMeasuredHeight());
        // In a vertically scrolling list only the width bounds it.
        both.measure(MeasureSpec.makeMeasureSpec(w * 3, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // An exact width of 3w gives the matching height 3h.
        assertEquals(h * 3, both.getMeasuredHeight());
    }

    /** A parent that takes part in every nested scroll and records what it is handed. */
    static class RecordingParent extends FrameLayout {
        /**
         * The arguments of the last onNestedScroll, in the order dxConsumed, dyConsumed,
         * dxUnconsumed, dyUnconsumed; null until one arrives.
         */
        int[] scrolled;

        RecordingParent(Context context) {
            super(context);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            // Accepting every axis lets the web view find this view as its nested scrolling parent
            // on ACTION_DOWN.
            return true;
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolled = new int[]{dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed};
        }
    }

    @Test
    public void nestedScrollWebViewHandsTheOverscrollToItsParent() {
        RecordingParent parent = new RecordingParent(context);
        NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);
        // Starting 10 down gives the view some scroll of its own to take back before it reaches
        // the top.
        webView.scrollTo(0, 10);
        long now = SystemClock.uptimeMillis();
        // obtain takes downTime, eventTime, action, x, y and metaState: this is a touch at y 300.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 300, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // The finger moves down 25: 10 is scrolled back to the top, the other 15 go to the parent.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 0, 325, 0));
        // Negative values mean scrolling up: the view's own 10 counts as consumed, and the 15 left
        // over go to the parent as unconsumed.
        assertArrayEquals(new int[]{0, -10, 0, -15}, parent.scrolled);
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 0, 325, 0));
        // ACTION_UP ends the nested scroll, so the view has no nested scrolling parent afterwards.
        assertTrue(!webView.hasNestedScrollingParent());
    }

    @Test
    public void nestedScrollWebViewLeavesTheCallersEventsAsTheyAre() {
        // This parent takes every move before the web view can, by shifting the view under the
        // finger. The test checks that the up event the caller passed still reads y 280 after the
        // web view has handled it.
        FrameLayout parent = new FrameLayout(context) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            /** Takes the whole move by moving the view along with the finger. */
            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                // Shifting the view by -dy and reporting all of dy as consumed leaves the web view
                // nothing to scroll itself.
                target.offsetTopAndBottom(-dy);
                consumed[1] = dy;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(context);
        parent.addView(webView);
        // Puts the parent into an activity's window, so the views are attached when the events
        // arrive.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        long now = SystemClock.uptimeMillis();
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 300, 0));
        // A 20 upward finger move, all of which the parent's pre-scroll takes.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 0, 280, 0));
        MotionEvent up = MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 0, 280, 0);
        webView.onTouchEvent(up);
        assertEquals(280f, up.getY(), 0f);
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() {
        // ManifestParser returns the GlideModule classes named in the manifest's meta-data;
        // exactly one, GlideConfiguration, is expected.
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }

    /** An interstitial helper whose ad shows or fails as the test says. */
    static class Interstitial extends InterstitialHelperBase {
        /**
         * An InterstitialMode constant that decides at which point the action runs.
         */
        final int mode;
        /**
         * What displayAd reports: true as if the ad showed, false as if showing failed.
         */
        final boolean shows;
        final List<String> log;

        Interstitial(int mode, boolean shows, List<String> log) {
            this.mode = mode;
            this.shows = shows;
            this.log = log;
        }

        @Override
        protected int getMode() {
            return mode;
        }

        @Override
        protected boolean isAvailable(Activity activity) {
            // Availability and loading are always true here, so only mode and shows differ between
            // runs.
            return true;
        }

        @Override
        protected boolean isLoaded() {
            return true;
        }

        @Override
        protected boolean displayAd(Activity activity) {
            // ad is logged on every display attempt, whether or not the ad shows.
            log.add("ad");
            return shows;
        }
    }

    /**
     * show runs with a null activity, which none of the overrides use. The test then logs
     * dismissed or error before calling the matching callback, so an action logged after that word
     * was run by the callback.
     */
    private List<String> run(int mode, boolean shows, boolean dismissed) {
        List<String> log = new ArrayList<>();
        Interstitial helper = new Interstitial(mode, shows, log);
        helper.show(null, () -> log.add("action"));
        log.add(dismissed ? "dismissed" : "error");
        if (dismissed)
            helper.onDismissed();
        else
            helper.onAdError();
        return log;
    }

    @Test
    public void interstitialModesRunTheActionOnceAtTheirPoint() {
        // BEFORE_SHOW runs the action before the display and AFTER_SHOW right after it. ON_DISMISS
        // runs it only on dismissal, not on error. ON_DISMISS_OR_ERROR runs it on either, and at
        // once when the ad fails to show. Every list holds a single action, so the action never
        // runs twice.
        assertEquals(Arrays.asList("action", "ad", "dismissed"), run(InterstitialMode.BEFORE_SHOW, true, true));
        assertEquals(Arrays.asList("ad", "action", "dismissed"), run(InterstitialMode.AFTER_SHOW, true, true));
        assertEquals(Arrays.asList("ad", "dismissed", "action"), run(InterstitialMode.ON_DISMISS, true, true));
        assertEquals(Arrays.asList("ad", "error"), run(InterstitialMode.ON_DISMISS, true, false));
        assertEquals(Arrays.asList("ad", "error", "action"), run(InterstitialMode.ON_DISMISS_OR_ERROR, true, false));
        assertEquals(Arrays.asList("ad", "action", "error"), run(InterstitialMode.ON_DISMISS_OR_ERROR, false, false));
    }
}
