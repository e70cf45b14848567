/*
 * Tests BaseTouchListener through a subclass whose dispatchClick only records each click's down
 * and up raw coordinates and its isTouch flag. gesture() attaches one listener to the view and
 * feeds it a down at (10,10), then a move and an up at the same point, then onClick. The tests
 * check the type kept in touchRecords per action and the isTouch flag after a move of m.a. They
 * also check that a false value under f.KEY_CLICK_ENABLED drops clicks, and which touches over a
 * clickable sibling are consumed.
 */
package com.bytedance.sdk.openadsdk.core.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.core.m;
import com.bytedance.sdk.openadsdk.core.settings.f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Ad touch tracking. */
@RunWith(RobolectricTestRunner.class)
public class BaseTouchListenerTest {

    static class ClickRecorder extends BaseTouchListener {
        final List<String> clicks = new ArrayList<>();

        @Override
        protected void dispatchClick(View v, float downRawX, float downRawY, float upRawX, float upRawY, SparseArray<TouchRecord> touchRecords, boolean isTouch) {
            // One string per click, e.g. "10.0,10.0 12.0,13.0 true" for a tap ending at (12,13).
            clicks.add(downRawX + "," + downRawY + " " + upRawX + "," + upRawY + " " + isTouch);
        }
    }

    private static MotionEvent event(int action, float x, float y) {
        // The tap test's "10.0,10.0" shows that raw coordinates equal x and y for these events.
        return MotionEvent.obtain(0, 0, action, x, y, 0);
    }

    private static ClickRecorder gesture(View view, float upX, float upY) {
        ClickRecorder listener = new ClickRecorder();
        view.setOnClickListener(listener);
        listener.onTouch(view, event(MotionEvent.ACTION_DOWN, 10, 10));
        listener.onTouch(view, event(MotionEvent.ACTION_MOVE, upX, upY));
        listener.onTouch(view, event(MotionEvent.ACTION_UP, upX, upY));
        // The click is sent after the whole touch sequence, the order a view follows.
        listener.onClick(view);
        return listener;
    }

    @Test
    public void tapReachesDispatchClickWithItsCoordinates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClickRecorder tap = gesture(new View(activity), 12, 13);

        assertEquals(List.of("10.0,10.0 12.0,13.0 true"), tap.clicks);
        // The down is kept as type 0 and the up as type 3.
        assertEquals(0, tap.touchRecords.get(MotionEvent.ACTION_DOWN).type);
        assertEquals(3, tap.touchRecords.get(MotionEvent.ACTION_UP).type);
    }

    @Test
    public void dragPastTheTapDistanceIsNoTap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Moving m.a to the right of the down point still dispatches a click, but with isTouch
        // false.
        ClickRecorder drag = gesture(new View(activity), 10 + m.a, 10);

        assertEquals(List.of("10.0,10.0 " + (10f + m.a) + ",10.0 false"), drag.clicks);
    }

    @Test
    public void aSmallMoveAfterAnEarlierDragStaysWithinTheSlop() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        // A long drag on the same view runs first, with its own listener. The new listener's 1 px
        // move must still be kept as type 2.
        gesture(view, 10 + m.a, 10);

        ClickRecorder listener = new ClickRecorder();
        listener.onTouch(view, event(MotionEvent.ACTION_DOWN, 100, 100));
        // The sleep puts 250 ms between the down and the move.
        Thread.sleep(250);
        listener.onTouch(view, event(MotionEvent.ACTION_MOVE, 101, 100));
        assertEquals(2, listener.touchRecords.get(MotionEvent.ACTION_MOVE).type);
    }

    @Test
    public void clicksAreDroppedWhenTheAdSettingsSaySo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // commit() writes synchronously, so the listener sees false at once.
        activity.getSharedPreferences(f.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(f.KEY_CLICK_ENABLED, false).commit();

        assertTrue(gesture(new View(activity), 12, 12).clicks.isEmpty());
    }

    @Test
    public void upOverAClickableSiblingIsConsumed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        View ad = new View(activity);
        Button sibling = new Button(activity);
        parent.addView(ad, new FrameLayout.LayoutParams(200, 200));
        parent.addView(sibling, new FrameLayout.LayoutParams(50, 50));
        activity.setContentView(parent);
        // Idling the main looper runs layout, so getLocationOnScreen gives the sibling's placed
        // position.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        int[] at = new int[2];
        sibling.getLocationOnScreen(at);

        ClickRecorder listener = new ClickRecorder();
        // Both views sit at the parent's origin. The down is not consumed even over the sibling,
        // and the up 5 px inside the 50x50 sibling is. An up 100 px in, outside the sibling but
        // inside the 200x200 ad, is not consumed.
        assertFalse(listener.onTouch(ad, event(MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5)));
        assertTrue(listener.onTouch(ad, event(MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5)));
        assertFalse(listener.onTouch(ad, event(MotionEvent.ACTION_UP, at[0] + 100, at[1] + 100)));
    }
}
