/*
 * Captures one touch gesture on a view and hands it over when the view is clicked. onTouch stores
 * per-gesture data such as down and up coordinates, times, device, tool type and source. It also
 * sorts each event into a state code and keeps the latest TouchRecord for each action type in
 * touchRecords. onClick then passes the coordinates, those records and isTap to the subclass
 * through dispatchClick. The move-tracking fields are static, so every instance shares them. On
 * ACTION_UP, a hit test over the parent's children can consume the event, which keeps the view's
 * own click from firing.
 */
package com.bytedance.sdk.openadsdk.core.touch;

import android.graphics.Point;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.core.touch.c;
import com.bytedance.sdk.openadsdk.core.m;
import com.bytedance.sdk.openadsdk.core.settings.f;

public abstract class BaseTouchListener implements View.OnClickListener, View.OnTouchListener {
    // 系统默认的touch slop
    protected static int touchSlop = 8;
    /**
     * A value of -1 marks a field not yet set by any gesture.
     */
    protected float downRawX = -1;
    protected float downRawY = -1;
    protected float rawX = -1;
    protected float rawY = -1;
    protected long downTime = -1;
    protected long upTime = -1;
    protected View touchedView;
    protected int toolType = -1;
    protected int deviceId = -1024;
    protected int source = -1;
    /**
     * Set true on down and cleared once the pointer moves m.a or more pixels from the down point
     * on either axis.
     */
    protected boolean isTap = true;
    /**
     * Keyed by getActionMasked, so only the latest record of each action survives. Many
     * ACTION_MOVE events leave a single entry under key 2. Entries persist across gestures until
     * the same action overwrites them.
     */
    public SparseArray<TouchRecord> touchRecords = new SparseArray<>();
    /**
     * Copies of the raw down coordinates, truncated to int, that serve as the base of the tap
     * distance check.
     */
    private int downX = 0;
    private int downY = 0;

    // 移动 - 暂存变量
    private static float lastX;
    private static float lastY;
    private static float totalMoveX;
    private static float totalMoveY;
    private static long lastMoveTime;


    static {
        // The slop comes from the ViewConfiguration for m.a(). The default of 8 remains when that
        // lookup returns null.
        if (ViewConfiguration.get(m.a()) != null) {
            touchSlop = ViewConfiguration.get(m.a()).getScaledTouchSlop();
        }
        lastX = 0;
        lastY = 0;
        totalMoveX = 0;
        totalMoveY = 0;
        lastMoveTime = 0;
    }

    @Override
    public void onClick(View v) {
        // The click is dropped entirely when f.a() is false.
        if (!f.a()) {
            return;
        }
        dispatchClick(v, downRawX, downRawY, rawX, rawY, touchRecords, isTap);
    }

    protected abstract void dispatchClick(View v, float downRawX, float downRawY, float upRawX, float upRawY, SparseArray<TouchRecord> touchRecords, boolean isTouch);

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 每次touch事件保存之前重新赋值
        deviceId = event.getDeviceId();
        toolType = event.getToolType(0);
        source = event.getSource();
        // State codes: 0 down, 1 a move beyond slop after 200 ms, 2 any other move, 3 up, 4
        // cancel, and -1 for any other action such as a secondary pointer going down.
        int state = -1;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                state = 0;
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                downTime = System.currentTimeMillis();
                toolType = event.getToolType(0);
                deviceId = event.getDeviceId();
                source = event.getSource();
                lastMoveTime = System.currentTimeMillis();
                // Each gesture measures its moves from its own down point.
                lastX = event.getX();
                lastY = event.getY();
                totalMoveX = 0;
                totalMoveY = 0;
                isTap = true;
                touchedView = v;
                break;
            case MotionEvent.ACTION_MOVE:
                // Absolute per-event deltas in view-local coordinates are summed, so
                // back-and-forth motion still adds up; moving 0 to 5 and back to 0 adds 10.
                totalMoveX += Math.abs(event.getX() - lastX);
                totalMoveY += Math.abs(event.getY() - lastY);

                lastX = event.getX();
                lastY = event.getY();

                // lastMoveTime is set only on down, so this measures time since the gesture began.
                // With touchSlop 8, a move at 300 ms with totalMoveX 12 gives state 1, while any
                // move within the first 200 ms gives state 2.
                if (System.currentTimeMillis() - lastMoveTime > 200) {
                    if (totalMoveX > touchSlop || totalMoveY > touchSlop) {
                        state = 1;
                    } else {
                        state = 2;
                    }
                } else {
                    state = 2;
                }

                rawX = event.getRawX();
                rawY = event.getRawY();

                if (Math.abs(rawX - downX) >= m.a || Math.abs(rawY - downY) >= m.a) {
                    isTap = false;
                }
                break;
            case MotionEvent.ACTION_UP:
                state = 3;
                rawX = event.getRawX();
                rawY = event.getRawY();
                upTime = System.currentTimeMillis();

                // The check repeats on up so that a jump reported only by the up event still
                // clears isTap.
                if (Math.abs(rawX - downX) >= m.a || Math.abs(rawY - downY) >= m.a) {
                    isTap = false;
                }

                // 转化坐标参数
                Point upPoint = new Point((int) rawX, (int) rawY);

                // 在父布局中递归做命中检测，命中则消费本次事件
                if (v != null && !c.c(v)) {
                    // The search starts at v's parent, so v's siblings are examined. Returning
                    // true here also skips storing a record for this up event, leaving any earlier
                    // up record in place.
                    if (hitTestClickable((View) v.getParent(), upPoint) ) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                state = 4;
                break;
        }

        // Size and pressure are read from the event's first pointer, and the timestamp is the
        // wall-clock time of recording.
        TouchRecord touchRecord = new TouchRecord(state, event.getSize(), event.getPressure(), System.currentTimeMillis());
        touchRecords.put(event.getActionMasked(), touchRecord);
        return false;
    }

    /**
     * Searches depth-first through the children of v. The first child that satisfies c.c ends the
     * scan of that group: it counts as a hit only if v is shown and the point lies within the
     * child's screen rectangle, edges included. Earlier children are searched recursively, and a
     * hit there returns at once. A v that is not a ViewGroup yields false.
     */
    private boolean hitTestClickable(View v, Point upPoint) {
        boolean hit = false;
        if (v instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) v;
            for (int i = 0; i < parent.getChildCount(); i++) {
                View innerView = parent.getChildAt(i);
                if (c.c(innerView)) {
                    int[] location = new int[2];
                    innerView.getLocationOnScreen(location);
                    if (v.isShown()) {
                        if (upPoint.x >= location[0] && upPoint.x <= location[0] + innerView.getWidth()
                                && upPoint.y >= location[1] && upPoint.y <= location[1] + innerView.getHeight()) {
                            hit = true;
                        }
                    }
                    break;
                } else {
                    if (hitTestClickable(innerView, upPoint)) {
                        return true;
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Snapshot of one touch event, where type holds the state code computed in onTouch.
     */
    public static class TouchRecord {
        public int type = -1;
        public double size = -1;
        public double pressure = -1;
        public long timestamp = -1;

        public TouchRecord(int type, double size, double pressure, long timestamp) {
            this.type = type;
            this.size = size;
            this.pressure = pressure;
            this.timestamp = timestamp;
        }

    }
}
