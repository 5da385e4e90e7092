/*
 * Holds a stack of up to 32 EventAdapter modes whose top entry is the current mode. Changes happen
 * in two steps: replaceModeLater, pushModeLater and popModeLater record one pending request, and
 * flushPending applies it later. Each change calls onDeactivate and onActivate on the modes
 * involved, and a second request made before the flush is refused.
 */
package unnamed;

public final class ActionStack {

    private EventAdapter[] modes = new EventAdapter[32];

    /**
     * Index of the top entry in modes. -1 means the stack is empty, and 31 is the highest allowed
     * value.
     */
    public int depth = -1;
    /**
     * Kind of the pending request: -1 none, 0 push, 1 pop, 2 replace. pendingMode carries the mode
     * for push and replace.
     */
    public int pendingKind = -1;
    private EventAdapter pendingMode = null;

    public final void replaceModeLater(EventAdapter mode) {
        if (pendingKind != -1) return;
        pendingKind = 2;
        pendingMode = mode;
    }

    public final void pushModeLater(EventAdapter mode) {
        if (pendingKind != -1) {
            GameCore.fatal("pushMode: overwriting next action");
            return;
        }
        pendingKind = 0;
        pendingMode = mode;
    }

    public final void popModeLater() {
        if (pendingKind != -1) {
            GameCore.fatal("popMode: overwriting next action");
            return;
        }
        pendingKind = 1;
        pendingMode = null;
    }

    public final EventAdapter currentMode() {
        if (depth == -1) return null;
        return modes[depth];
    }

    private void pushMode(EventAdapter mode) {
        if (depth >= 31) {
            GameCore.fatal("mode stack overflow");
            return;
        }

        EventAdapter current;
        // onDeactivate marks the mode that loses the top, and onActivate the one that gains it.
        if ((current = currentMode()) != null) current.onDeactivate();
        depth++;
        modes[depth] = mode;
        currentMode().onActivate();
    }

    private void popMode(boolean resumeTop) {
        EventAdapter current;
        if ((current = currentMode()) == null) {
            GameCore.fatal("doPopMode called when there is no mode");
            return;
        }

        current.onDeactivate();
        depth--;
        EventAdapter top = currentMode();
        if (resumeTop && top != null) top.onActivate();
    }

    public final void flushPending() {
        // Loops because the activate and deactivate callbacks may queue a new request. Each pass
        // clears the pending fields before acting, so a request queued during the pass survives
        // and is handled on the next pass.
        for (;;) {
            int kind = pendingKind;
            if (kind == -1) return;

            EventAdapter mode = pendingMode;
            pendingKind = -1;
            pendingMode = null;
            if (kind == 2) {
                // The old top is popped without reactivating the mode beneath it, because the new
                // mode is pushed straight over it.
                if (this.currentMode() != null) this.popMode(false);
                this.pushMode(mode);
                continue;
            }
            if (kind == 0) {
                pushMode(mode);
                continue;
            }
            if (kind == 1) {
                popMode(true);
            }
        }
    }

    public final EventAdapter peekMode(int level) {
        int below;
        // Returns the entry one below the top, or null when fewer than two modes are stacked.
        if ((below = depth - 1) < 0) return null;
        return modes[below];
    }
}
