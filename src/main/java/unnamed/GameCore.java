/*
 * Provides a base for a game loop whose subclasses override the empty on* hooks. Key events are
 * buffered by queuePress/queueRelease, and processEvents later drains them under the shared static
 * lock, updates the per-slot key flags and then runs onFrame. paint renders through onRender under
 * the same lock. start must run first: it sets the singleton, shows the canvas and reads app
 * properties for key codes and screen size. pause marks time so that the next processEvents after
 * resume can shift Countdown timers. fatal records an error that processEvents turns into a
 * blocking alert.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameCore {
    /**
     * Key codes get defaults in start, and app properties can override them there before keyMap is
     * filled from them.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int fireKey;
    /**
     * Presses and releases carrying sendKey or endKey are dropped in processEvents and never reach
     * handleKey.
     */
    private int sendKey;
    private int endKey;
    private int altLeftKey;
    private int altRightKey;
    public static int backKey;
    public int menuKey;
    /**
     * Held by paint and by key and frame handling, so onRender never runs in the middle of onKey,
     * onKeyReleased or onFrame.
     */
    protected static final Object lock = new Object();
    /**
     * Empty from the static initializer. When non-empty it is appended to fatal messages after a
     * colon.
     */
    private static String fatalSuffix;
    private int[] textCheatKeys;
    private int[] wheelCheatKeys;
    /**
     * Counts how many keys of each sequence have been matched in a row. The count is reset to 0
     * when a sequence completes or is broken.
     */
    private short textCheatIndex;
    private short wheelCheatIndex;
    boolean wheelCheat;
    boolean textCheat;
    private static GameCore instance;
    /**
     * Parallel to keyMap. keyPressed[i] is true while keyMap[i] is held. keyReleased[i] is set
     * when that key is pressed and stays set until a frame runs onFrame.
     */
    private boolean[] keyPressed;
    private boolean[] keyReleased;
    /**
     * Maps slot index to key code, filled in start. Several slots can share one code.
     */
    private int[] keyMap;
    private boolean fatalError;
    private String fatalMessage;
    public GameCanvas screen;
    public boolean running;
    /**
     * Stays -1 until FGFW_WIDTH/FGFW_HEIGHT or the static setters provide a value. paint uses
     * these values for the clip and the offscreen image size.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int randomSeed;
    private long lastFrameTime;
    /**
     * Milliseconds between the last two frames that actually ran onFrame.
     */
    private long frameDelta;
    private SoundPlayer soundPlayer;
    private Painter renderContext;
    public boolean quitting;
    private LazyString config;
    private boolean offscreenMode;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    private boolean paused;
    /**
     * Every item must be a Countdown, since processEvents casts each one on resume.
     */
    private ObjectList eventQueue;
    private boolean needsResume;
    private long pauseStartTime;
    /**
     * Fixed 8-slot buffer of pending key events, with type 0 for a press and 1 for a release.
     * eventCount is how many slots are filled.
     */
    private int[] eventKeys;
    private int[] eventTypes;
    private int eventCount;
    
    public void onStart() {
    }
    
    public void onKey(final int key) {
    }
    
    public void onKeyReleased(final int key) {
    }
    
    public void onRender(final Painter context) {
    }
    
    public void onFrame() {
    }
    
    public void onAppResumed() {
    }
    
    public void onQuit() {
    }
    
    /**
     * Null until start runs.
     */
    public static GameCore getInstance() {
        return GameCore.instance;
    }
    
    /**
     * Only the first call records a message, and later calls return at once. It does not stop the
     * caller: processEvents later shows the alert.
     */
    public static void fatal(final String fatalMessage) {
        final GameCore instance = getInstance();
        if (instance.fatalError) {
            return;
        }
        // For example, fatal(null) with the default empty suffix stores "Unspecified Fatal
        // Error.".
        if (fatalMessage == null) {
            instance.fatalMessage = "Unspecified Fatal Error.";
        }
        else {
            instance.fatalMessage = fatalMessage;
        }
        if (GameCore.fatalSuffix.length() > 0) {
            instance.fatalMessage = new StringBuffer().append(instance.fatalMessage).append(":").toString();
            instance.fatalMessage = new StringBuffer().append(instance.fatalMessage).append(GameCore.fatalSuffix).toString();
        }
        instance.fatalError = true;
        // Throws and catches at once only to print a stack trace. That trace uses the raw
        // argument, so a null message prints "null".
        try {
            throw new RuntimeException(new StringBuffer().append("Fatal called: ").append(fatalMessage).toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }
    
    public final LazyString getConfig() {
        return this.config;
    }
    
    /**
     * Any exception from destroying or notifying the MIDlet is swallowed.
     */
    public static void exitApp() {
        try {
            FGApp.instance.destroyApp(true);
            FGApp.instance.notifyDestroyed();
        }
        catch (Exception ex) {}
    }
    
    public final int getFrameDelta() {
        // Truncates the long delta to int.
        return (int)this.frameDelta;
    }
    
    /**
     * Uses a linear congruential step. With seed 1 the seed becomes 1103527590, 1103527590 / 65536
     * = 16838, and 16838 % 32768 = 16838 is returned.
     */
    public final int nextRandom() {
        this.randomSeed = this.randomSeed * 1103515245 + 12345;
        int n = this.randomSeed / 65536 % 32768;
        // Java integer division truncates toward zero, so a negative seed gives n in -32767..0.
        // Negating it keeps every result in 0..32767.
        if (n < 0) {
            n = -n;
        }
        return n;
    }
    
    public final SoundPlayer getSoundPlayer() {
        return this.soundPlayer;
    }
    
    public final ObjectList getEventQueue() {
        // Recreated on demand only if something set it to null, since the constructor already
        // builds one.
        if (this.eventQueue == null) {
            this.eventQueue = new ObjectList();
        }
        return this.eventQueue;
    }
    
    public GameCore() {
        this.textCheatKeys = new int[] { 49, 49, 51, 51, 51 };
        this.wheelCheatKeys = new int[] { 50, 50, 55, 55, 55 };
        // 23 slots, matching the keyMap entries filled in start.
        this.keyPressed = new boolean[23];
        this.keyReleased = new boolean[23];
        this.keyMap = new int[23];
        this.fatalError = false;
        this.running = false;
        this.canvasWidth = -1;
        this.canvasHeight = -1;
        this.soundPlayer = new SoundPlayer();
        this.renderContext = new Painter();
        this.config = new LazyString();
        this.offscreenMode = false;
        this.offscreenImage = null;
        this.offscreenGraphics = null;
        this.paused = false;
        this.eventQueue = new ObjectList();
        this.needsResume = false;
        this.pauseStartTime = 0L;
        this.eventKeys = new int[8];
        this.eventTypes = new int[8];
        // The cast keeps only the low 32 bits of the clock as the seed.
        final int currentTimeMillis = (int)System.currentTimeMillis();
        this.randomSeed = currentTimeMillis;
    }
    
    private void handleKey(final int n, final boolean b) {
        // Releasing any key clears every pressed flag, not just the released key's, and leaves
        // cheat progress and keyReleased untouched.
        if (!b) {
            this.clearKeyPressed();
            return;
        }
        // Two hidden key sequences: the first toggles the wheel cheat, the second the text cheat
        // (entered again, it turns the board's cheat overlay off).
        if (n == this.wheelCheatKeys[this.wheelCheatIndex]) {
            ++this.wheelCheatIndex;
            // Completing a sequence resets its index to 0, which keeps it within the array, and
            // flips the flag. Entering it again flips the flag back.
            if (this.wheelCheatIndex >= this.wheelCheatKeys.length) {
                if (this.wheelCheat) {
                    this.wheelCheatIndex = 0;
                    this.wheelCheat = false;
                }
                else {
                    this.wheelCheatIndex = 0;
                    this.wheelCheat = true;
                }
            }
        }
        else if (n == this.textCheatKeys[this.textCheatIndex]) {
            ++this.textCheatIndex;
            if (this.textCheatIndex >= this.textCheatKeys.length) {
                if (this.textCheat) {
                    GameCanvas2.instance.getBoardScreen().cheatOverlay = false;
                    GameCanvas2.instance.getBoardScreen().updateAnimations();
                    this.textCheatIndex = 0;
                    this.textCheat = false;
                }
                else {
                    this.textCheatIndex = 0;
                    this.textCheat = true;
                }
            }
        }
        else {
            // A key that continues neither sequence restarts both. A key that continues one
            // sequence leaves the other's progress as it was.
            this.wheelCheatIndex = 0;
            this.textCheatIndex = 0;
        }
        // Every slot mapped to n is updated. With the defaults, rightSoftKey and backKey (slots 17
        // and 21) therefore set together.
        for (int i = 0; i < 23; ++i) {
            if (this.keyMap[i] == n) {
                this.keyPressed[i] = b;
                // b is always true here because releases returned early, so keyReleased is set on
                // a press.
                if (b) {
                    this.keyReleased[i] = true;
                }
            }
        }
    }
    
    private void clearKeyPressed() {
        for (int i = 0; i < 23; ++i) {
            this.keyPressed[i] = false;
        }
    }
    
    private void clearKeyReleased() {
        for (int i = 0; i < 23; ++i) {
            this.keyReleased[i] = false;
        }
    }
    
    public final void start() {
        // Set before anything else, so getInstance and fatal work during the rest of setup and in
        // onStart.
        GameCore.instance = this;
        FGApp.instance.display.setCurrent(this.screen = new GameCanvas(this));
        this.lastFrameTime = System.currentTimeMillis();
        GameCore.leftSoftKey = -6;
        GameCore.rightSoftKey = -7;
        GameCore.fireKey = -5;
        this.altLeftKey = -36;
        this.altRightKey = -37;
        // backKey is the right soft key, and FGFW_RSK below overrides both.
        GameCore.backKey = GameCore.rightSoftKey;
        this.menuKey = -11;
        this.sendKey = -10;
        this.endKey = -11;
        this.offscreenMode = false;
        // Missing properties keep the defaults above. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException.
        final String skuProperty = FGApp.instance.getAppProperty("FGFW_SKU");
        final String lskProperty = FGApp.instance.getAppProperty("FGFW_LSK");
        final String rskProperty = FGApp.instance.getAppProperty("FGFW_RSK");
        final String fireProperty = FGApp.instance.getAppProperty("FGFW_FIRE");
        final String sendProperty = FGApp.instance.getAppProperty("FGFW_SEND");
        final String endProperty = FGApp.instance.getAppProperty("FGFW_END");
        final String widthProperty = FGApp.instance.getAppProperty("FGFW_WIDTH");
        final String heightProperty = FGApp.instance.getAppProperty("FGFW_HEIGHT");
        final String fullscreenProperty = FGApp.instance.getAppProperty("FGFW_FULLSCREEN");
        final String offscreenProperty = FGApp.instance.getAppProperty("FGFW_OFFSCREEN");
        if (skuProperty != null) {
            this.config.setText(skuProperty);
        }
        if (lskProperty != null) {
            GameCore.leftSoftKey = Integer.parseInt(lskProperty);
        }
        if (rskProperty != null) {
            GameCore.backKey = GameCore.rightSoftKey = Integer.parseInt(rskProperty);
        }
        if (fireProperty != null) {
            GameCore.fireKey = Integer.parseInt(fireProperty);
        }
        if (sendProperty != null) {
            this.sendKey = Integer.parseInt(sendProperty);
        }
        if (endProperty != null) {
            this.endKey = Integer.parseInt(endProperty);
        }
        if (widthProperty != null) {
            this.canvasWidth = Integer.parseInt(widthProperty);
        }
        if (heightProperty != null) {
            this.canvasHeight = Integer.parseInt(heightProperty);
        }
        // Only the exact strings "false" and "true" take effect, and any other value leaves the
        // default.
        if (fullscreenProperty != null && fullscreenProperty.equals("false")) {
            this.screen.setFullScreenMode(false);
        }
        if (offscreenProperty != null && offscreenProperty.equals("true")) {
            this.offscreenMode = true;
        }
        // Filled only after the property overrides, so slots 16 to 22 hold the final key codes.
        this.keyMap[0] = Canvas.KEY_NUM1;
        this.keyMap[1] = Canvas.KEY_NUM2;
        this.keyMap[2] = Canvas.KEY_NUM3;
        this.keyMap[3] = Canvas.KEY_NUM4;
        this.keyMap[4] = Canvas.KEY_NUM5;
        this.keyMap[5] = Canvas.KEY_NUM6;
        this.keyMap[6] = Canvas.KEY_NUM7;
        this.keyMap[7] = Canvas.KEY_NUM8;
        this.keyMap[8] = Canvas.KEY_NUM9;
        this.keyMap[9] = Canvas.KEY_NUM0;
        this.keyMap[10] = Canvas.KEY_STAR;
        this.keyMap[11] = Canvas.KEY_POUND;
        this.keyMap[12] = Canvas.LEFT;
        this.keyMap[13] = Canvas.RIGHT;
        this.keyMap[14] = Canvas.UP;
        this.keyMap[15] = Canvas.DOWN;
        this.keyMap[16] = GameCore.leftSoftKey;
        this.keyMap[17] = GameCore.rightSoftKey;
        this.keyMap[18] = GameCore.fireKey;
        this.keyMap[19] = this.altLeftKey;
        this.keyMap[20] = this.altRightKey;
        this.keyMap[21] = GameCore.backKey;
        this.keyMap[22] = this.menuKey;
        this.clearKeyPressed();
        this.clearKeyReleased();
        // onStart runs with keys set up. Resetting eventCount afterwards discards any key events
        // queued during onStart.
        this.onStart();
        this.eventCount = 0;
    }
    
    public static String getAppProperty(final String s) {
        return FGApp.instance.getAppProperty(s);
    }
    
    public final void paint(final Graphics graphics) {
        if (this.paused) {
            return;
        }
        if (this.needsResume) {
            return;
        }
        if (!this.running) {
            return;
        }
        Graphics target = null;
        // After a fatal error it clears a 320-wide strip of the canvas height and draws nothing
        // else.
        if (this.fatalError) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 320, this.canvasHeight);
            return;
        }
        synchronized (GameCore.lock) {
            target = graphics;
            if (this.offscreenMode) {
                // Created lazily on the first offscreen paint and reused after that, sized by the
                // canvas dimensions at that moment.
                if (this.offscreenGraphics == null || this.offscreenImage == null) {
                    this.offscreenImage = Image.createImage(this.canvasWidth, this.canvasHeight);
                    this.offscreenGraphics = this.offscreenImage.getGraphics();
                }
                target = this.offscreenGraphics;
            }
            target.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            this.renderContext.graphics = target;
            // Fills the area below y = 240 and right of x = 320 with colour 0, so only the
            // top-left 320x240 region is left to onRender.
            target.setColor(0);
            target.fillRect(0, 240, this.canvasWidth, this.canvasHeight - 240);
            target.fillRect(320, 0, this.canvasWidth - 320, this.canvasHeight);
            this.onRender(this.renderContext);
            if (this.offscreenMode) {
                // Anchor 20 is TOP|LEFT in MIDP, so the buffer is copied to the origin.
                graphics.drawImage(this.offscreenImage, 0, 0, 20);
            }
        }
    }
    
    public final void queuePress(final int n) {
        // When all 8 slots are full the event is dropped silently until processEvents empties the
        // buffer.
        if (this.eventCount >= 8) {
            return;
        }
        this.eventKeys[this.eventCount] = n;
        this.eventTypes[this.eventCount] = 0;
        ++this.eventCount;
    }
    
    public final void queueRelease(final int n) {
        if (this.eventCount >= 8) {
            return;
        }
        this.eventKeys[this.eventCount] = n;
        this.eventTypes[this.eventCount] = 1;
        ++this.eventCount;
    }
    
    public final void processEvents() {
        if (this.paused) {
            return;
        }
        // needsResume is set by pause, so this runs on the first call after resume clears paused.
        if (this.needsResume) {
            this.clearKeyPressed();
            this.clearKeyReleased();
            // Shifts each running Countdown by the paused time. For example, paused at 10000 and
            // now 13500 gives 3500, so shiftTimes(-3500) is applied to each.
            int currentTimeMillis = (int)(System.currentTimeMillis() - this.pauseStartTime);
            for (int i = 0; i < this.eventQueue.size; ++i) {
                final Countdown k = (Countdown)this.eventQueue.items[i];
                if (!k.paused) {
                    k.shiftTimes(-currentTimeMillis);
                }
            }
            this.needsResume = false;
            this.onAppResumed();
        }
        for (int j = 0; j < this.eventCount; ++j) {
            if (this.eventTypes[j] == 0) {
                final int key = this.eventKeys[j];
                // paused is checked again, and key code 0 is ignored as well as send and end.
                if (!this.paused && (key != this.sendKey && key != this.endKey) && key != 0) {
                    synchronized (GameCore.lock) {
                        // Once a fatal error is recorded, any key press exits the app instead of
                        // being handled.
                        if (this.fatalError) {
                            exitApp();
                        }
                        else {
                            this.handleKey(key, true);
                            this.onKey(key);
                        }
                    }
                }
            }
            else if (this.eventTypes[j] == 1) {
                final int key = this.eventKeys[j];
                if (!this.paused && (key != this.sendKey && key != this.endKey) && key != 0) {
                    synchronized (GameCore.lock) {
                        this.handleKey(key, false);
                        this.onKeyReleased(key);
                    }
                }
            }
        }
        this.eventCount = 0;
        // showFatalAlert never returns, so the frame update below is skipped for good.
        if (this.fatalError) {
            this.showFatalAlert();
            return;
        }
        synchronized (GameCore.lock) {
            this.frameDelta = System.currentTimeMillis() - this.lastFrameTime;
            // A delta of zero skips the frame. onFrame does not run, keyReleased is kept and
            // lastFrameTime is unchanged, so the time is added to the next delta.
            if (this.frameDelta <= 0L) {
                return;
            }
            this.lastFrameTime = System.currentTimeMillis();
            this.onFrame();
            this.clearKeyReleased();
        }
    }
    
    public final void pause() {
        // Repeated calls keep the first pause start time.
        if (this.paused) {
            return;
        }
        this.paused = true;
        this.needsResume = true;
        this.pauseStartTime = System.currentTimeMillis();
    }
    
    public final void resume() {
        if (!this.paused) {
            return;
        }
        this.paused = false;
        // Resetting the frame clock keeps the paused time out of the next frameDelta.
        this.lastFrameTime = System.currentTimeMillis();
    }
    
    public final void quit() {
        // quitting is set before onQuit runs, so the hook can see it.
        this.quitting = true;
        this.onQuit();
    }
    
    public final void showFatalAlert() {
        final Alert alert = new Alert("Fatal");
        alert.setString(this.fatalMessage);
        // -2 is Alert.FOREVER in MIDP, so the alert stays until dismissed.
        alert.setTimeout(-2);
        FGApp.instance.display.setCurrent(alert);
        // Halts here for good while the alert is shown.
        while (true) {
            try {
                while (true) {
                    Thread.sleep(100L);
                }
            }
            catch (Exception ex) {}
        }
    }
    
    static int getCanvasWidth(final GameCore gameCore) {
        return gameCore.canvasWidth;
    }
    
    /**
     * Each setter returns the value it stored.
     */
    static int setCanvasWidth(final GameCore gameCore, final int canvasWidth) {
        return gameCore.canvasWidth = canvasWidth;
    }
    
    static int setCanvasHeight(final GameCore gameCore, final int canvasHeight) {
        return gameCore.canvasHeight = canvasHeight;
    }
    
    static int getCanvasHeight(final GameCore gameCore) {
        return gameCore.canvasHeight;
    }
    
    static {
        GameCore.fatalSuffix = "";
        GameCore.instance = null;
    }
}
