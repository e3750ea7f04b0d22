/*
 * WebView acting as a nested scrolling child. onTouchEvent turns vertical finger movement into
 * pre-scroll and scroll dispatches to the parent through a NestedScrollingChildHelper, then hands
 * a shifted copy of the event to the WebView's own handling. The other NestedScrollingChild
 * methods forward to that helper, so it must exist before any of them run. lastY and scrollOffset
 * carry over between the events of one gesture, and ACTION_DOWN resets them.
 */
package com.pritetix.aghaniafra7islamiya;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that passes its vertical touch scrolling on to a nested scrolling parent.
 */
public class NestedScrollWebView extends WebView
        implements android.support.v4.view.NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    // child helper
    private android.support.v4.view.NestedScrollingChildHelper childHelper;
    // store touch position (y axis) for user interaction
    private int lastY;
    // scroll offset
    private int scrollOffset;
    // couple of (Nested) Scroll variables
    private final int[] offsetInWindow = new int[2];
    /**
     * Reused across move events. The helper writes into these arrays, and index 1 holds the
     * vertical amount.
     */
    private final int[] consumed = new int[2];

    public NestedScrollWebView(Context context) {
        super(context);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildHelper();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initChildHelper();
    }

    /**
     * Every constructor calls this. setNestedScrollingEnabled goes through childHelper, so the
     * helper is created first.
     */
    private void initChildHelper() {
        this.childHelper = new android.support.v4.view.NestedScrollingChildHelper(this);
        // enable Nested Scrolling
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                         int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Stays false for any action not listed in the switch below, and such events are not
        // passed to the WebView.
        boolean returnValue = false;
        // The copy is recycled before returning, so every path must reach the end of the method
        // rather than return early.
        MotionEvent event = MotionEvent.obtain(ev);
        int action = android.support.v4.view.MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            scrollOffset = 0;
        }
        // y is read before the offset is applied, so lastY and deltaY stay in the event's raw
        // coordinates.
        int y = (int) event.getY();
        // Shifts the copy by the parent's movement so far, keeping the WebView's coordinates steady
        // while the view itself moves. The caller's event is left as it was.
        event.offsetLocation(0, scrollOffset);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                // start NestedScroll
                startNestedScroll(android.support.v4.view.ViewCompat.SCROLL_AXIS_VERTICAL);
                // calls onTouchEvent of WebView
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up. For example, lastY 500 and y 480 give deltaY
                // 20.
                int deltaY = lastY - y;
                // NestedPreScroll
                if (dispatchNestedPreScroll(0, deltaY, consumed, offsetInWindow)) {
                    // Only the part the parent did not take in pre-scroll is left for the WebView.
                    // With 20 wanted and 8 consumed, 12 remains.
                    deltaY -= consumed[1];
                    event.offsetLocation(0, offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                }
                int oldY = getScrollY();
                // Subtracting the window offset keeps the next delta relative to where the view
                // sits after the parent moved it.
                lastY = y - offsetInWindow[1];
                // Only the top edge is clamped. With scrollY 5 and deltaY -12, newScrollY is 0,
                // dyConsumed is -5 and dyUnconsumed is -7, which is offered to the parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed,
                        offsetInWindow)) {
                    lastY -= offsetInWindow[1];
                    event.offsetLocation(0, offsetInWindow[1]);
                    scrollOffset += offsetInWindow[1];
                }
                // calls onTouchEvent of WebView
                returnValue = super.onTouchEvent(event);
                break;
            // stop NestedScroll
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Pointer down or up also ends the nested scroll, so later moves stop reaching the
            // parent until the next ACTION_DOWN starts a new one.
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                stopNestedScroll();
                // calls onTouchEvent of WebView
                returnValue = super.onTouchEvent(event);
                break;
        }
        event.recycle();
        return returnValue;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
