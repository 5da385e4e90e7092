package unnamed;

import com.ea.monopoly.MonopolyMIDlet;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that drives the game loop by rescheduling itself with callSerially and feeds key events
 * through a fixed ring buffer.
 */
public final class MonopolyCanvas extends FullCanvas implements Runnable
{
    private static Display display;

    public static MonopolyMIDlet midlet;

    private static int screenWidth;

    private static int screenHeight;

    public static MonopolyCanvas instance;

    private static boolean started;

    private static boolean hidden;

    private static boolean shown;

    private static boolean exited;

    public static boolean inMenu = false;

    private static ClipCanvas renderer = null;

    private static Graphics renderGraphics = null;

    private static final int KEY_QUEUE_SIZE = 16;

    /**
     * Ring buffer of packed key events, guarded by its own monitor; the key callbacks write it
     * while run() drains it on the event thread.
     */
    private static int[] keyQueue = new int[KEY_QUEUE_SIZE];

    private static int queueHead;

    private static int queueCount;

    private static int dataCount;

    private static int menuState = 0;

    private static boolean loadFailed = false;

    private static final Rect progressBar = new Rect();

    private static FontHolder[] keyHandlers = new FontHolder[3];

    private static boolean musicEnabled;

    private static GameState gameEngine;

    private static BlackjackTable gameState;

    private static boolean vibrationEnabled;

    private static int vibrationDuration;

    private static int vibrationStart;

    public static int playerScore;

    public static int turnCount;

    public static int[] playerCounts = new int[3];

    public static int[] playerStates = new int[3];

    public static boolean[] unlockFlags = new boolean[7];


    public MonopolyCanvas(MonopolyMIDlet parent, Display d)
    {
        midlet = parent;
        display = d;
        instance = this;
        setFullScreenMode(true);
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
    }

    /**
     * Loads stored settings (writing defaults when they are missing or invalid), parses resource
     * 517, then starts the loop; any failure goes to the midlet's error screen, out-of-memory with
     * code 2 and all else with code 1.
     */
    public final void startGame()
    {
        Rng.ensureReadBuffer(60000);
        try {
            if(!readSettings())
                saveSettings();

            byte[] data = Rng.readBytes(517);
            dataCount = TextRenderer2.parseHeader(data);

            Object tmp = null;
            instance.repaint();
            display.callSerially(this);
        }
        catch (OutOfMemoryError e) {
            midlet.errorMessage = "onStart " + e.getClass().getName();
            midlet.showError(2);
        } catch (Throwable e) {
            midlet.errorMessage = "onStart " + e.getClass().getName();
            midlet.showError(1);
        }
    }

    public static void shutdown()
    {
        saveSettings();
        try {
            if(gameEngine != null && gameEngine.getPhase() != 7)
                saveGame();
        } catch (Throwable e) {}
        Rng.releaseAll();
        DeviceControl.stopVibra();
        exited = true;
    }

    public static void markShown()
    {
        shown = true;
    }

    public static void markHidden()
    {
        hidden = true;
    }

    public final void hideNotify()
    {
        hidden = true;
    }

    public final void showNotify()
    {
        shown = true;
    }

    /**
     * One frame per call; every path that keeps going re-queues itself with callSerially, so a
     * return without that call stops the loop.
     */
    public final void run()
    {
        if(exited) return;
        // While paused with no pending show/hide notice, only re-queue, so no update or repaint
        // happens in the background.
        if(started && !shown && !hidden) {
            display.callSerially(this);
            return;
        }
        // On the very first frame a canvas not yet on screen is treated as just hidden, which
        // pauses the timer and engine at once.
        if(!started && !isShown())
            hidden = true;
        try {
            // A hide is handled before a show, so when both flags are set in the same frame the
            // pause wins and the show waits for the next frame.
            if(hidden) {
                hidden = false;
                if(!started) {
                    started = true;
                    Rng.stopAll();
                    if(gameEngine != null)
                        gameEngine.onPause();
                }
                display.callSerially(this);
                return;
            }
            if(shown) {
                shown = false;
                // On resume, unless the engine is in phase 40, the resume message box is opened
                // before onResume.
                if(started) {
                    started = false;
                    if(gameEngine != null && gameEngine.getPhase() != 40) {
                        inMenu = true;
                        gameEngine.menu.reset();
                        gameEngine.menu.addItemId(83);
                        gameEngine.menu.addItemId(425);
                        gameEngine.menu.addItemId(8);
                        gameEngine.menu.layout();
                        gameEngine.menuDirty = true;
                    }
                    if(gameEngine != null)
                        gameEngine.onResume();
                }
            }
            Rng.advanceTime();
            // Drain every queued event; 0 marks an empty queue, so a key that maps to 0 is never
            // delivered.
            while (true) {
                int event = 0;
                synchronized(keyQueue) {
                    if(queueCount > 0) {
                        event = keyQueue[queueHead];
                        queueCount--;
                        queueHead++;
                        if(queueHead == KEY_QUEUE_SIZE) queueHead = 0;
                    }
                }
                if(event == 0) break;
                // The high bit separates releases from presses; a press is delivered as its upper
                // and lower 16 bits.
                if((event & Integer.MIN_VALUE) == 0) {
                    int value = event;
                    int keyCode = (value >> 16) & 0xffff;
                    int param = value & 0xffff;
                    if(gameEngine != null)
                        gameEngine.handleInput(keyCode, param);
                } else {
                    int value = event & Integer.MAX_VALUE;
                    int keyCode = value & 0xffff;
                    if(gameEngine != null)
                        gameEngine.handleRelease(keyCode);
                }
            }

            Rng.elapsedMillis();
            int frameTime = Rng.frameTime();

            if(gameEngine != null) {
                gameEngine.update(frameTime);
            } else {
                // With no engine, each frame loads one class by name and advances menuState, so
                // the progress bar moves one step per class; state 9 creates the engine.
                if(menuState == 9) {
                    gameState = new BlackjackTable();
                    gameEngine = new GameState(instance, gameState);
                    gameEngine.start();
                } else {
                    try {
                        if(menuState == 0)
                            Class.forName("unnamed.Rng");
                        else if(menuState == 1)
                            Class.forName("unnamed.ByteText");
                        else if(menuState == 2)
                            Class.forName("unnamed.TextRenderer2");
                        else if(menuState == 3)
                            Class.forName("unnamed.FontHolder");
                        else if(menuState == 4)
                            Class.forName("unnamed.ClipCanvas");
                        else if(menuState == 5)
                            Class.forName("unnamed.Sprite");
                        else if(menuState == 6)
                            Class.forName("unnamed.FrameData");
                        else if(menuState == 7)
                            Class.forName("unnamed.SpriteList");
                        else if(menuState == 8)
                            Class.forName("unnamed.MenuView");
                    } catch(ClassNotFoundException e) {
                        // A missing class only turns the progress bar red; loading still
                        // continues.
                        loadFailed = true;
                    }
                    menuState++;
                }
            }

            // Vibration is stopped from the loop because startVibra is never given the requested
            // length.
            if(vibrationStart > 0 && Rng.elapsedMillis() - vibrationStart > vibrationDuration) {
                DeviceControl.stopVibra();
                vibrationStart = 0;
            }

            Object tmp = null;
            instance.repaint();

            if(exited) return;
            display.callSerially(this);
        }
        catch (OutOfMemoryError e) {
            midlet.errorMessage = "run " + e.getClass().getName();
            midlet.showError(2);
        } catch (Throwable e) {
            midlet.errorMessage = "run " + e.getClass().getName();
            midlet.showError(1);
        }
    }

    public final void paint(Graphics g)
    {
        // The render wrapper is rebuilt when the Graphics object or the canvas height changes.
        if(renderer == null || renderGraphics != g ||
           instance.getHeight() != renderer.height)
        {
            renderer = null;
            renderGraphics = g;
            renderer = new ClipCanvas(g, instance.getWidth(), instance.getHeight());
        }

        renderer.setClipRect(g.getClipX(), g.getClipY(),
                             g.getClipWidth(), g.getClipHeight());
        renderer.currentColor = renderer.graphics.getColor();

        if(gameEngine != null)
            gameEngine.render(renderer);
        else
            drawProgress(renderer, menuState, 22);
    }

    public final void sizeChanged(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
        Object tmp = null;
        instance.repaint();
    }

    public static int getScreenWidth()
    {
        return instance.getWidth();
    }

    public static int getScreenHeight()
    {
        return instance.getHeight();
    }

    protected final void keyPressed(int keyCode)
    {
        // Keys are dropped while paused, so nothing queued during a pause reaches the engine after
        // resume.
        if(started) return;
        int mapped;
        enqueueKey(mapped = Rng.mapKey(keyCode));
    }

    protected final void keyReleased(int keyCode)
    {
        if(started) return;
        int mapped;
        // Releases carry the sign bit so run() can tell them from presses.
        enqueueKey((mapped = Rng.mapKey(keyCode)) | Integer.MIN_VALUE);
    }

    /**
     * When the queue is full (16 events) a new event is dropped, never overwriting an older one.
     */
    private static void enqueueKey(int code)
    {
        synchronized(keyQueue) {
            if(queueCount < KEY_QUEUE_SIZE) {
                keyQueue[(queueHead + queueCount) % KEY_QUEUE_SIZE] = code;
                queueCount++;
            }
        }
    }

    public static void clearKeyQueue()
    {
        synchronized(keyQueue) {
            queueHead = 0;
            queueCount = 0;
        }
    }

    public final void exitApp()
    {
        midlet.errorMessage = "exit No Error";
        midlet.showError(0);
    }

    public static boolean loadSettings()
    {
        TextRenderer2.setMidlet(midlet);
        boolean result = true;
        int mapping;
        // A negative result n means no stored choice; it is turned into locale -1 - n, for example
        // -3 gives 2.
        if((mapping = TextRenderer2.selectLocale(-1)) <= -1) {
            mapping = -1 - mapping;
            result = true;
        }
        // The result is false when the parsed header counted at most one entry.
        if(dataCount <= 1)
            result = false;
        TextRenderer2.setLocale(mapping);
        return result;
    }

    public static ByteText getText(int index)
    {
        return TextRenderer2.decodeGlyph(index, null);
    }

    public static ByteText getText(int index, ByteText text)
    {
        return TextRenderer2.decodeGlyph(index, text);
    }

    /**
     * Compares character by character over the shorter length, then by length; true only for equal
     * content or the same reference, and false when just one is null.
     */
    public static boolean textEquals(ByteText first, ByteText second)
    {
        if(first == second) return true;
        if(first == null || second == null) return false;

        ByteText right = second;
        ByteText left = first;
        int i = 0;
        int diff;
        while(true) {
            if(i >= (left.length < right.length ? left.length : right.length)) {
                if(left.length != right.length) {
                    diff = left.length - right.length;
                } else {
                    diff = 0;
                }
                break;
            }
            if(left.charAt(i) != right.charAt(i)) {
                diff = left.charAt(i) - right.charAt(i);
                break;
            }
            i++;
        }
        if(diff == 0) return true;
        return false;
    }

    public static int indexOfText(ByteText first, ByteText second)
    {
        if(first == null || second == null) return -1;
        return first.indexOf(second, 0);
    }

    public static void initKeyHandlers()
    {
        keyHandlers[2] = new FontHolder(2);
        keyHandlers[2].load(515, 516, 1, false);
        keyHandlers[1] = new FontHolder(1);
        keyHandlers[1].load(513, 514, 1, false);
        keyHandlers[0] = new FontHolder(0);
        keyHandlers[0].load(512, 514, 1, false);
    }

    public static FontHolder getKeyHandler(int index)
    {
        return keyHandlers[index];
    }

    public static void drawProgress(ClipCanvas g, int value, int max)
    {
        g.fillRect(null, 14348512);
        // The bar is 10 pixels high, centred vertically, with a 2-pixel margin on each side.
        progressBar.set(2, instance.getHeight() >> 1, instance.getWidth() - 4, 10);
        g.drawFrame(progressBar, 16711680);
        // Fill width grows with value; for example a 236-pixel bar at value 11 of 22 fills 118.
        progressBar.width = progressBar.width * value / max;
        g.fillRect(progressBar, loadFailed ? 16711680 : 255);
    }

    public static void setMusicEnabled(boolean enabled)
    {
        musicEnabled = enabled;
        Rng.setEnabled(enabled);
        if(!musicEnabled)
            Rng.stopAll();
    }

    public static void playSound(int frequency, int duration)
    {
        Rng.loadClip(duration, frequency, 0);
    }

    public static boolean isFlagSet(int flag)
    {
        return Rng.isPlaying(flag);
    }

    public static void setStat2(int index, int value)
    {
        Rng.play(index, value);
    }

    public static void stopAllSound()
    {
        Rng.stopAll();
    }

    public static void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
    }

    /**
     * The duration argument is not used: every call vibrates at 50 percent for 500 ms, and only
     * when vibration is enabled.
     */
    public static void vibrate(int duration)
    {
        if(vibrationEnabled) {
            try {
                DeviceControl.startVibra(50, 500);
            } catch(Exception e) {}
            vibrationStart = Rng.elapsedMillis();
            vibrationDuration = 500;
        }
    }

    public static void readInts(int[] values, int count, int id)
    {
        try {
            DataInputStream stream = Rng.openSection(id);
            for(int i = 0; i < count; i++)
                values[i] = stream.readInt();
        } catch(Throwable e) {
            // Rethrows a checked exception unchanged without declaring it, so read errors reach
            // the caller as they are.
            throw sneakyThrow(e);
        }
    }

    public static void readIntGrid(int[][] values, int rows, int cols, int id)
    {
        try {
            DataInputStream stream = Rng.openSection(id);
            for(int i = 0; i < rows; i++)
                for(int j = 0; j < cols; j++)
                    values[i][j] = stream.readInt();
        } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Save format: magic 4387, version 9, then the table data; returns true only when the write
     * reports 1, and any exception gives false.
     */
    public static boolean saveGame()
    {
        boolean result = false;
        Object tmp = null;
        DataOutputStream stream = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            stream = new DataOutputStream(byteStream);
            stream.writeInt(4387);
            stream.writeInt(9);
            BlackjackTable.save(stream);
            if(Rng.writeRecord(
                    "monopoly_savegame.dat", 1,
                    byteStream.toByteArray()) == 1)
                result = true;
        } catch(Exception e) {}
        finally {
            Rng.closeQuietly(stream);
        }
        return result;
    }

    public static boolean loadGame()
    {
        boolean result = false;
        Object tmp = null;
        DataInputStream stream = null;
        try {
            byte[] data = Rng.readRecord("monopoly_savegame.dat", 1);
            if(data == null) return false;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            stream = new DataInputStream(byteStream);
            int header;
            // A file whose magic or version differs is rejected without reading the table data.
            if((header = stream.readInt()) != 4387)
                return false;
            int version;
            if((version = stream.readInt()) != 9)
                return false;
            BlackjackTable.load(stream);
            result = true;
        } catch(Exception e) {}
        finally {
            Rng.closeQuietly(stream);
        }
        return result;
    }

    private static boolean resetProgress()
    {
        for(int i = 0; i < 7; i++)
            unlockFlags[i] = true;
        playerScore = 0;
        turnCount = 0;
        for(int i = 0; i < 3; i++) {
            playerCounts[i] = 0;
            playerStates[i] = 0;
        }
        return true;
    }

    public static boolean saveSettings()
    {
        boolean result = false;
        Object tmp = null;
        DataOutputStream stream = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            stream = new DataOutputStream(byteStream);
            stream.writeInt(21074);
            stream.writeInt(4);
            stream.writeInt(playerScore);
            stream.writeInt(turnCount);
            for(int i = 0; i < 3; i++) {
                stream.writeInt(playerCounts[i]);
                stream.writeInt(playerStates[i]);
            }
            for(int i = 0; i < 7; i++)
                stream.writeBoolean(unlockFlags[i]);
            if(Rng.writeRecord(
                    "settings.dat", 1,
                    byteStream.toByteArray()) == 1)
                result = true;
        } catch(Exception e) {}
        finally {
            Rng.closeQuietly(stream);
        }
        return result;
    }

    /**
     * Reads the whole record before checking magic 21074 and version 4; a missing, short or
     * mismatched file resets progress to defaults and returns false.
     */
    private static boolean readSettings()
    {
        boolean result = false;
        int header = 0;
        int version = 0;
        Object tmp = null;
        DataInputStream stream = null;
        try {
            byte[] data = Rng.readRecord("settings.dat", 1);
            if(data != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                stream = new DataInputStream(byteStream);
                header = stream.readInt();
                version = stream.readInt();
                playerScore = stream.readInt();
                turnCount = stream.readInt();
                for(int i = 0; i < 3; i++) {
                    playerCounts[i] = stream.readInt();
                    playerStates[i] = stream.readInt();
                }
                for(int i = 0; i < 7; i++)
                    unlockFlags[i] = stream.readBoolean();
                result = true;
            }
        } catch(Exception e) {}
        finally {
            Rng.closeQuietly(stream);
        }
        if(!result || header != 21074 || version != 4) {
            resetProgress();
            result = false;
        }
        return result;
    }

    public static ByteText joinWords(ByteText first, ByteText second)
    {
        return new ByteText(0, 0).append(first).append(second);
    }

    public static ByteText pickWord(ByteText first, int index)
    {
        return new ByteText(0, 0).append(first).append(new ByteText(Integer.toString(index)));
    }

    /**
     * The unchecked cast is erased, so the original throwable is thrown unchanged; the return type
     * only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    { throw (T)t; }

}
