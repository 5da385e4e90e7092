package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base class for the frame loop. It buffers key events, tracks pause time, and draws either
 * directly or through an offscreen image. Subclasses override the empty on* hooks.
 */
public abstract class GameCore {
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int fireKey;
    private int sendKey;
    private int endKey;
    private int altLeftKey;
    private int altRightKey;
    public static int backKey;
    public int menuKey;
    /**
     * A single monitor shared by paint and by event processing, so rendering never overlaps key
     * handling or the per-frame update.
     */
    protected static final Object lock = new Object();
    private static String fatalSuffix;
    /**
     * Key codes for two hidden sequences that handleKey matches one key at a time.
     */
    private int[] patternKeys1;
    private int[] patternKeys2;
    private short patternIndex1;
    private short patternIndex2;
    boolean patternToggle1;
    boolean patternToggle2;
    private static GameCore instance;
    /**
     * The 23 slots of keyPressed and keyReleased line up index for index with keyMap, which
     * start() fills.
     */
    private boolean[] keyPressed;
    private boolean[] keyReleased;
    private int[] keyMap;
    private boolean fatalError;
    private String fatalMessage;
    public GameCanvas screen;
    public boolean running;
    private int canvasWidth;
    private int canvasHeight;
    private int randomSeed;
    private long lastFrameTime;
    private long frameDelta;
    private SoundPlayer frameTimer;
    private Painter renderContext;
    public boolean fullyVisible;
    private LazyString config;
    private boolean offscreenMode;
    private Image offscreenImage;
    private Graphics offscreenGraphics;
    private boolean paused;
    private ObjectList eventQueue;
    private boolean needsResume;
    private long pauseStartTime;
    /**
     * A fixed queue of 8 pending events. Events arriving while it is full are dropped until
     * processEvents empties it.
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
    
    public static GameCore getInstance() {
        return GameCore.instance;
    }
    
    /**
     * Records only the first fatal message and ignores later calls. The frame loop then stops
     * rendering and shows the message in an alert.
     */
    public static void fatal(final String fatalMessage) {
        final GameCore instance = getInstance();
        if (instance.fatalError) {
            return;
        }
        // A null message becomes a generic text. The stack trace below still prints the raw
        // argument, so it shows "null".
        if (fatalMessage == null) {
            instance.fatalMessage = "Unspecified Fatal Error.";
        }
        else {
            instance.fatalMessage = fatalMessage;
        }
        // A non-empty fatalSuffix is appended after a colon, for example "bad data" becomes "bad
        // data:" followed by the suffix.
        if (GameCore.fatalSuffix.length() > 0) {
            instance.fatalMessage = new StringBuffer().append(instance.fatalMessage).append(":").toString();
            instance.fatalMessage = new StringBuffer().append(instance.fatalMessage).append(GameCore.fatalSuffix).toString();
        }
        instance.fatalError = true;
        // The exception is thrown and caught here only to print a stack trace showing who called
        // fatal.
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
    
    public static void exitApp() {
        try {
            FGApp.instance.destroyApp(true);
            FGApp.instance.notifyDestroyed();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Milliseconds between the two most recent updates, narrowed to int.
     */
    public final int getFrameDelta() {
        return (int)this.frameDelta;
    }
    
    /**
     * A linear congruential generator, seeded from the clock in the constructor. The result is
     * 0..32767. The seed can overflow negative, which makes the quotient negative, so the sign is
     * flipped.
     */
    public final int nextRandom() {
        this.randomSeed = this.randomSeed * 1103515245 + 12345;
        int n = this.randomSeed / 65536 % 32768;
        if (n < 0) {
            n = -n;
        }
        return n;
    }
    
    public final SoundPlayer getFrameTimer() {
        return this.frameTimer;
    }
    
    /**
     * Created on demand so callers never see null, although the constructor already allocates one.
     */
    public final ObjectList getEventQueue() {
        if (this.eventQueue == null) {
            this.eventQueue = new ObjectList();
        }
        return this.eventQueue;
    }
    
    public GameCore() {
        this.patternKeys1 = new int[] { 49, 49, 51, 51, 51 };
        this.patternKeys2 = new int[] { 50, 50, 55, 55, 55 };
        this.keyPressed = new boolean[23];
        this.keyReleased = new boolean[23];
        this.keyMap = new int[23];
        this.fatalError = false;
        this.running = false;
        this.canvasWidth = -1;
        this.canvasHeight = -1;
        this.frameTimer = new SoundPlayer();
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
        // Only the low 32 bits of the clock are kept for the seed.
        final int currentTimeMillis = (int)System.currentTimeMillis();
        this.randomSeed = currentTimeMillis;
    }
    
    /**
     * b is true for a press and false for a release. A release clears every pressed flag, not just
     * the matching key's.
     */
    private void handleKey(final int n, final boolean b) {
        if (!b) {
            this.clearKeyPressed();
            return;
        }
        // Two hidden key sequences: the first toggles patternToggle1, the second
        // (entered twice) changes the game state.
        if (n == this.patternKeys2[this.patternIndex2]) {
            ++this.patternIndex2;
            if (this.patternIndex2 >= this.patternKeys2.length) {
                if (this.patternToggle1) {
                    this.patternIndex2 = 0;
                    this.patternToggle1 = false;
                }
                else {
                    this.patternIndex2 = 0;
                    this.patternToggle1 = true;
                }
            }
        }
        else if (n == this.patternKeys1[this.patternIndex1]) {
            ++this.patternIndex1;
            if (this.patternIndex1 >= this.patternKeys1.length) {
                if (this.patternToggle2) {
                    GameCanvas2.instance.getBoardScreen().cheatOverlay = false;
                    GameCanvas2.instance.getBoardScreen().updateAnimations();
                    this.patternIndex1 = 0;
                    this.patternToggle2 = false;
                }
                else {
                    this.patternIndex1 = 0;
                    this.patternToggle2 = true;
                }
            }
        }
        else {
            // Any key outside both expected next keys restarts both sequences from their first
            // key.
            this.patternIndex2 = 0;
            this.patternIndex1 = 0;
        }
        // A key code can fill several slots, for example when backKey equals rightSoftKey. Every
        // matching slot is updated. keyReleased is set on press and marks that the key went down
        // during this frame.
        for (int i = 0; i < 23; ++i) {
            if (this.keyMap[i] == n) {
                this.keyPressed[i] = b;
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
    
    /**
     * Must run before any paint or event processing. It publishes the singleton, shows the canvas
     * and builds keyMap.
     */
    public final void start() {
        GameCore.instance = this;
        FGApp.instance.display.setCurrent(this.screen = new GameCanvas(this));
        this.lastFrameTime = System.currentTimeMillis();
        // These are default key codes. The JAD properties below can override them.
        GameCore.leftSoftKey = -6;
        GameCore.rightSoftKey = -7;
        GameCore.fireKey = -5;
        this.altLeftKey = -36;
        this.altRightKey = -37;
        // backKey is the right soft key, and FGFW_RSK below overrides both.
        GameCore.backKey = GameCore.rightSoftKey;
        this.menuKey = -11;
        this.sendKey = -10;
        // endKey and menuKey share -11 by default. Unless FGFW_END changes it, processEvents
        // filters out the menu key as well.
        this.endKey = -11;
        this.offscreenMode = false;
        final String appProperty = FGApp.instance.getAppProperty("FGFW_SKU");
        final String appProperty2 = FGApp.instance.getAppProperty("FGFW_LSK");
        final String appProperty3 = FGApp.instance.getAppProperty("FGFW_RSK");
        final String appProperty4 = FGApp.instance.getAppProperty("FGFW_FIRE");
        final String appProperty5 = FGApp.instance.getAppProperty("FGFW_SEND");
        final String appProperty6 = FGApp.instance.getAppProperty("FGFW_END");
        final String appProperty7 = FGApp.instance.getAppProperty("FGFW_WIDTH");
        final String appProperty8 = FGApp.instance.getAppProperty("FGFW_HEIGHT");
        final String appProperty9 = FGApp.instance.getAppProperty("FGFW_FULLSCREEN");
        final String appProperty10 = FGApp.instance.getAppProperty("FGFW_OFFSCREEN");
        if (appProperty != null) {
            this.config.setText(appProperty);
        }
        // Integer.parseInt throws NumberFormatException on a malformed property, which aborts
        // start().
        if (appProperty2 != null) {
            GameCore.leftSoftKey = Integer.parseInt(appProperty2);
        }
        if (appProperty3 != null) {
            GameCore.backKey = GameCore.rightSoftKey = Integer.parseInt(appProperty3);
        }
        if (appProperty4 != null) {
            GameCore.fireKey = Integer.parseInt(appProperty4);
        }
        if (appProperty5 != null) {
            this.sendKey = Integer.parseInt(appProperty5);
        }
        if (appProperty6 != null) {
            this.endKey = Integer.parseInt(appProperty6);
        }
        if (appProperty7 != null) {
            this.canvasWidth = Integer.parseInt(appProperty7);
        }
        if (appProperty8 != null) {
            this.canvasHeight = Integer.parseInt(appProperty8);
        }
        if (appProperty9 != null && appProperty9.equals("false")) {
            this.screen.setFullScreenMode(false);
        }
        if (appProperty10 != null && appProperty10.equals("true")) {
            this.offscreenMode = true;
        }
        // Slots 0-9 are the digit keys '1'..'9' and '0', and slots 10-11 are '*' and '#'. Slots
        // 12-15 hold the raw MIDP game action constants (LEFT, RIGHT, UP, DOWN), not device key
        // codes.
        this.keyMap[0] = 49;
        this.keyMap[1] = 50;
        this.keyMap[2] = 51;
        this.keyMap[3] = 52;
        this.keyMap[4] = 53;
        this.keyMap[5] = 54;
        this.keyMap[6] = 55;
        this.keyMap[7] = 56;
        this.keyMap[8] = 57;
        this.keyMap[9] = 48;
        this.keyMap[10] = 42;
        this.keyMap[11] = 35;
        this.keyMap[12] = 2;
        this.keyMap[13] = 5;
        this.keyMap[14] = 1;
        this.keyMap[15] = 6;
        // The soft keys are read after the property overrides, so the slots hold the final codes.
        this.keyMap[16] = GameCore.leftSoftKey;
        this.keyMap[17] = GameCore.rightSoftKey;
        this.keyMap[18] = GameCore.fireKey;
        this.keyMap[19] = this.altLeftKey;
        this.keyMap[20] = this.altRightKey;
        this.keyMap[21] = GameCore.backKey;
        this.keyMap[22] = this.menuKey;
        this.clearKeyPressed();
        this.clearKeyReleased();
        this.onStart();
        this.eventCount = 0;
    }
    
    public static String getAppProperty2(final String s) {
        return FGApp.instance.getAppProperty(s);
    }
    
    /**
     * Draws nothing while paused, while a resume is pending, before running is set, or after a
     * fatal error. The fatal case clears to white instead.
     */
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
        Graphics graphics2 = null;
        if (this.fatalError) {
            graphics.setColor(16777215);
            // The fatal fill uses a fixed width of 320, not canvasWidth.
            graphics.fillRect(0, 0, 320, this.canvasHeight);
            return;
        }
        synchronized (GameCore.lock) {
            graphics2 = graphics;
            if (this.offscreenMode) {
                if (this.offscreenGraphics == null || this.offscreenImage == null) {
                    // The offscreen image is built on first use with the canvas size at that
                    // moment. Later size changes do not resize it.
                    this.offscreenImage = Image.createImage(this.canvasWidth, this.canvasHeight);
                    this.offscreenGraphics = this.offscreenImage.getGraphics();
                }
                graphics2 = this.offscreenGraphics;
            }
            graphics2.setClip(0, 0, this.canvasWidth, this.canvasHeight);
            this.renderContext.graphics = graphics2;
            // Paints black over the strips below y=240 and right of x=320, so only a 320x240 area
            // is left for onRender. For example, a 360x640 canvas gets a 360x400 bar at the bottom
            // and a 40x640 bar at the right.
            graphics2.setColor(0);
            graphics2.fillRect(0, 240, this.canvasWidth, this.canvasHeight - 240);
            graphics2.fillRect(320, 0, this.canvasWidth - 320, this.canvasHeight);
            this.onRender(this.renderContext);
            if (this.offscreenMode) {
                // Anchor 20 is TOP|LEFT.
                graphics.drawImage(this.offscreenImage, 0, 0, 20);
            }
        }
    }
    
    /**
     * Called from the input side. The event is stored and processed on the next processEvents
     * call.
     */
    public final void queuePress(final int n) {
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
    
    /**
     * Runs one frame. It applies a pending resume, then drains the queued key events in order,
     * then runs the timed update.
     */
    public final void processEvents() {
        if (this.paused) {
            return;
        }
        // The first frame after pause() clears key state. It then moves each active Countdown
        // forward by the paused time, so timers do not jump. For example, a pause of 3000 ms calls
        // shiftTimes(-3000).
        if (this.needsResume) {
            this.clearKeyPressed();
            this.clearKeyReleased();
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
                // Key code 0 and the send and end keys are ignored.
                if (!this.paused && (key != this.sendKey && key != this.endKey) && key != 0) {
                    synchronized (GameCore.lock) {
                        // After a fatal error, any key press exits the application.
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
        // showFatalAlert never returns, so this frame and every later one stop here.
        if (this.fatalError) {
            this.showFatalAlert();
            return;
        }
        synchronized (GameCore.lock) {
            // If the clock has not moved, the update is skipped and lastFrameTime is kept. The
            // next frame then gets the full elapsed time.
            this.frameDelta = System.currentTimeMillis() - this.lastFrameTime;
            if (this.frameDelta <= 0L) {
                return;
            }
            this.lastFrameTime = System.currentTimeMillis();
            this.onFrame();
            // keyReleased flags last only for the update that follows the press.
            this.clearKeyReleased();
        }
    }
    
    /**
     * Only marks the pause. Timers are shifted later, in processEvents, measured from
     * pauseStartTime.
     */
    public final void pause() {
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
        // Resets the frame clock so the paused time is not counted as one huge frame delta.
        this.lastFrameTime = System.currentTimeMillis();
    }
    
    public final void quit() {
        this.fullyVisible = true;
        this.onQuit();
    }
    
    public final void showFatalAlert() {
        final Alert alert = new Alert("Fatal");
        alert.setString(this.fatalMessage);
        // -2 is Alert.FOREVER, so the alert stays until it is dismissed.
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
