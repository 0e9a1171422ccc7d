/*
 * Tracks one touch gesture and reports a long press only when the finger lifts, not on a timer. A
 * down event records position and time and arms the pending flag. Movement past the touch slop on
 * either axis disarms it. On up, the slop and the elapsed time are checked against the system
 * long-press timeout before the listener is called. Cancel and clearState disarm without
 * notifying. reset also drops the listener, so setListener has to follow any reset.
 */
package app.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class LongPressDetector {

    public interface LongPressListener {
        boolean onLongPress();
    }

    /**
     * Touch slop in pixels, scaled for the display density by ViewConfiguration.
     */
    final float touchSlop;
    LongPressListener listener;
    /**
     * Armed on down, cleared by slop-exceeding movement, up or cancel; it is the only gate for
     * firing the listener.
     */
    boolean longPressPending;
    boolean pressed;
    long downTime;
    float downX;
    float downY;

    public LongPressDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Leaves a new detector with no listener and both flags cleared.
        reset();
    }

    public static LongPressDetector create(Context context) {
        return new LongPressDetector(context);
    }

    public void reset() {
        listener = null;
        clearState();
    }

    public boolean isPressed() {
        return pressed;
    }

    /**
     * Only down, up, move and cancel are handled: any other
     * action value leaves state unchanged. Always returns true so the view keeps receiving the
     * rest of the gesture.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                longPressPending = true;
                downTime = event.getEventTime();
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                // Slop is checked per axis, not as a distance: with downX 100 and slop 16, lifting
                // at x 117 gives 17 > 16 and disarms.
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    longPressPending = false;
                }
                // The listener fires only when the finger stayed within the slop and was held for at least the long-press timeout.
                if (longPressPending && event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                    // Reads the listener into a local before the null check; the boolean it
                    // returns is ignored.
                    LongPressListener l = listener;
                    if (l != null) {
                        l.onLongPress();
                    }
                }
                // Cleared after every up, so the next gesture starts disarmed until its own down
                // event.
                longPressPending = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    longPressPending = false;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                longPressPending = false;
                break;
        }
        return true;
    }

    public void clearState() {
        pressed = false;
        longPressPending = false;
    }


    public void setListener(LongPressListener listener) {
        this.listener = listener;
    }

}
