package unnamed;

/**
 * Base class with empty event handlers, to be overridden where needed.
 */
public abstract class EventAdapter {

    /**
     * Called once by whoever creates the screen, before it goes on the stack.
     */
    public void onCreate() {
    }

    /**
     * Called once a frame while the screen is on top of the stack.
     */
    public void onTick() {
    }

    /**
     * Called when the screen must be painted.
     * @param painter the object to paint on
     */
    public void onPaint(Painter painter) {
    }

    /**
     * Called when the screen becomes the top of the stack.
     */
    public void onActivate() {
    }

    /**
     * Called when the screen stops being the top of the stack.
     */
    public void onDeactivate() {
    }

    /**
     * Called when a key is pressed.
     * @param keyCode which key is pressed
     */
    public void onKeyDown(int keyCode) {
    }

    /**
     * Called when a pressed key is released.
     * @param keyCode which key is released
     */
    public void onKeyUp(int keyCode) {
    }

    /**
     * Called on the top screen when the application comes back from the background.
     */
    public void onAppResumed() {
    }
}
