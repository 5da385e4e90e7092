package unnamed;

/**
 * Base class with empty event handlers, to be overridden where needed.
 */
public abstract class EventAdapter {

    /**
     * Called when the screen is shown.
     */
    public void onShow() {
    }

    /**
     * Called when the screen is hidden.
     */
    public void onHide() {
    }

    /**
     * Called when the screen must be painted.
     * @param painter the object to paint on
     */
    public void onPaint(Painter painter) {
    }

    /**
     * Called when the game enters the paused state.
     */
    public void onPause() {
    }

    /**
     * Called when the game enters the resumed state.
     */
    public void onResume() {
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
     * Called when the application is about to be destroyed.
     */
    public void onDestroy() {
    }
}
