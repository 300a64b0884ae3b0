/*
 * Holds the state of one pending double tap: the first tap's point, its uptime timestamp and an
 * active flag. needsMapping reads the setting, and start records a first tap. On the next tap,
 * isActive checks the timing and confirm checks the distance. reset ends the wait but keeps the
 * point, while release forgets both.
 */
package com.welnora.findthedifference;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.ViewConfiguration;

import androidx.constraintlayout.widget.ConstraintLayout;

import utils.EffectHelper;

/**
 * Tap confirmation for the double-tap setting: with it on, a tap only marks where it landed, and a
 * second tap close by, within the double-tap time, selects that point. A miss then needs two taps
 * too, so a stray touch costs no life.
 */
public class TapPointSelector {
    private boolean active;
    private Point point;
    private long startTime;

    public boolean needsMapping(GameActivity activity) {
        return DisplayHelper.getInstance(activity.getApplicationContext()).isDoubleTapEnabled(activity.getApplicationContext());
    }

    /**
     * Remembers the first tap and shows where it landed.
     */
    public void start(GameActivity activity, ConstraintLayout parent, int x, int y) {
        point = new Point(x, y);
        // uptimeMillis does not jump when the wall clock changes, so the timeout check compares
        // steady times.
        startTime = SystemClock.uptimeMillis();
        active = true;
        EffectHelper.showTapEffect(activity, parent, x, y);
    }

    /** Waiting for a second tap: a first tap older than the double-tap time no longer waits. */
    public boolean isActive() {
        return active && SystemClock.uptimeMillis() - startTime <= ViewConfiguration.getDoubleTapTimeout();
    }

    /**
     * Ends the waiting for a second tap. The first tap stays remembered, so confirm can still
     * compare with it.
     */
    public void reset() {
        active = false;
    }

    /**
     * True when the second tap lies within the double-tap slop of the first. Its timing is
     * isActive's, which the caller asks first.
     */
    public boolean confirm(GameActivity activity, int x, int y) {
        if (point == null) {
            return false;
        }
        int slop = ViewConfiguration.get(activity).getScaledDoubleTapSlop();
        int dx = x - point.x;
        int dy = y - point.y;
        // Comparing squared distances needs no square root. With a slop of 20, dx 12 and dy 16 are
        // accepted (144 + 256 = 400), while dx 15 and dy 15 are rejected (450).
        return dx * dx + dy * dy <= slop * slop;
    }

    public Point getPoint() {
        return point;
    }

    public void release() {
        active = false;
        // Unlike reset, this forgets the point, so confirm returns false until start is called
        // again.
        point = null;
    }
}
