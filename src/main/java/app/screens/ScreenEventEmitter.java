/*
 * Sends lifecycle and transition events for one rnscreens Screen through that screen's React event
 * dispatcher. Each event carries the surface id from getViewTag and the screen's view id. When no
 * dispatcher is available, every notify method drops the event without error. The methods
 * returning Unit return null in that case, so callers can tell that nothing was sent.
 */
package app.screens;

import kotlin.Unit;

import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.events.EventDispatcher;
import com.swmansion.rnscreens.Screen;
import com.swmansion.rnscreens.ScreenFragment;

import kotlin.jvm.internal.Intrinsics;

import kotlin.ranges.RangesKt;

public final class ScreenEventEmitter {
    private final Screen screen;

    public ScreenEventEmitter(Screen screen) {
        Intrinsics.checkNotNullParameter(screen, "screen");
        this.screen = screen;
    }

    public final Unit notifyAppear() {
        EventDispatcher eventDispatcher = getEventDispatcher();
        if (eventDispatcher == null) {
            return null;
        }
        eventDispatcher.dispatchEvent(new AppearEvent(getViewTag(), this.screen.getId()));
        return Unit.INSTANCE;
    }

    public final Unit notifyDisappear() {
        EventDispatcher eventDispatcher = getEventDispatcher();
        if (eventDispatcher == null) {
            return null;
        }
        eventDispatcher.dispatchEvent(new DisappearEvent(getViewTag(), this.screen.getId()));
        return Unit.INSTANCE;
    }

    public final Unit notifyDismiss() {
        EventDispatcher eventDispatcher = getEventDispatcher();
        if (eventDispatcher == null) {
            return null;
        }
        eventDispatcher.dispatchEvent(new DismissEvent(getViewTag(), this.screen.getId()));
        return Unit.INSTANCE;
    }

    public final Unit notifyActivityCreated() {
        EventDispatcher eventDispatcher = getEventDispatcher();
        if (eventDispatcher == null) {
            return null;
        }
        eventDispatcher.dispatchEvent(new ActivityCreatedEvent(getViewTag(), this.screen.getId()));
        return Unit.INSTANCE;
    }

    public final void notifyTransitionProgress(float progress, boolean closing, boolean goingForward) {
        // Clamping happens before the coalescing key is derived, so 1.3 is sent as 1.0 and gets
        // the same key as a true 1.0.
        float clampedProgress = RangesKt.coerceIn(progress, 0.0f, 1.0f);
        short coalescingKey = ScreenFragment.Companion.coalescingKey(clampedProgress);
        EventDispatcher eventDispatcher = getEventDispatcher();
        if (eventDispatcher == null) {
            return;
        }
        eventDispatcher.dispatchEvent(new TransitionProgressEvent(getViewTag(), this.screen.getId(), clampedProgress, closing, goingForward, coalescingKey));
    }

    public final EventDispatcher getEventDispatcher() {
        // A null result here turns every notify method into a no-op.
        return this.screen.getReactEventDispatcher();
    }

    public final int getViewTag() {
        // Returns the surface id that contains the screen's view, which each event takes as its
        // first argument.
        return UIManagerHelper.getSurfaceId(this.screen);
    }
}
