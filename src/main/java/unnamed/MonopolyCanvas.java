/*
 * Drives the application from one full-screen canvas. startGame loads settings and the text
 * header, then hands run to Display.callSerially, and run reschedules itself once per frame. Each
 * run pass handles pause and resume notices, drains the key ring buffer filled by keyPressed and
 * keyReleased, and updates the engine. Before the engine exists, each pass instead loads one
 * class. The pass then stops timed vibration and requests a repaint, and paint draws the engine or
 * a progress bar. Static state shared by these methods also holds the sound and vibration
 * switches, the fonts, and the play statistics and options kept in record storage.
 */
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

public final class MonopolyCanvas extends FullCanvas implements Runnable
{
    private static Display display;

    public static MonopolyMIDlet midlet;

    private static int screenWidth;

    private static int screenHeight;

    public static MonopolyCanvas instance;

    /**
     * Set when a hide notice is handled and cleared when a show notice is handled. While it is
     * set, key events are dropped and run only reschedules itself.
     */
    private static boolean started;

    /**
     * Set by hideNotify or markHidden and consumed by the next run pass.
     */
    private static boolean hidden;

    /**
     * Set by showNotify or markShown and consumed by the next run pass.
     */
    private static boolean shown;

    /**
     * Set by shutdown; run stops rescheduling once it sees it.
     */
    private static boolean exited;

    public static boolean inMenu = false;

    /**
     * Drawing wrapper around the last Graphics given to paint.
     */
    private static ClipCanvas renderer = null;

    private static Graphics renderGraphics = null;

    private static final int KEY_QUEUE_SIZE = 16;

    /**
     * Ring buffer of packed key events shared by the event thread and run, and also the lock
     * guarding queueHead and queueCount. Presses are stored as mapped codes, and releases carry
     * the sign bit.
     */
    private static int[] keyQueue = new int[KEY_QUEUE_SIZE];

    private static int queueHead;

    private static int queueCount;

    private static int localeCount;

    /**
     * Counts class-loading frames from 0 up to 9, when the engine is created; it is also the
     * progress bar value.
     */
    private static int loadStep = 0;

    /**
     * Set if any Class.forName during loading fails; loading still goes on to the next step.
     */
    private static boolean loadFailed = false;

    private static final Rect progressBar = new Rect();

    private static FontHolder[] fonts = new FontHolder[3];

    private static boolean musicEnabled;

    private static GameState gameEngine;

    private static BlackjackTable board;

    private static boolean vibrationEnabled;

    private static int vibrationDuration;

    /**
     * 0 when no vibration is being timed; otherwise the elapsed-millisecond reading taken when it
     * started.
     */
    private static int vibrationStart;

    /**
     * Play counters and the seven option flags are stored in the settings record; resetProgress
     * restores their defaults.
     */
    public static int gamesPlayed;

    public static int gamesWon;

    public static int[] playedAgainst = new int[3];

    public static int[] wonAgainst = new int[3];

    public static boolean[] options = new boolean[7];


    /**
     * Static helpers reach the canvas through instance for sizes and repaints.
     */
    public MonopolyCanvas(MonopolyMIDlet parent, Display d)
    {
        midlet = parent;
        display = d;
        instance = this;
        setFullScreenMode(true);
        screenWidth = instance.getWidth();
        screenHeight = instance.getHeight();
    }

    public final void startGame()
    {
        Rng.ensureReadBuffer(60000);
        try {
            // If the settings record cannot be read, readSettings has already reset the values,
            // and those defaults are written back at once.
            if(!readSettings())
                saveSettings();

            // The bytes read for 517 are parsed as the text header, which gives the locale count
            // that initLocale checks.
            byte[] data = Rng.readBytes(517);
            localeCount = TextRenderer2.parseHeader(data);

            instance.repaint();
            // This first callSerially starts the frame loop in run. Errors here end in showError
            // with 2 for out of memory and 1 for anything else.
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
        // Settings are saved first. The game is saved unless the engine reports phase 7, and any
        // error there is ignored so that the release and vibration stop still run.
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

    public final void run()
    {
        if(exited) return;
        // While paused with no new notice, a pass only reschedules itself: time is not advanced
        // and keys are not drained.
        if(started && !shown && !hidden) {
            display.callSerially(this);
            return;
        }
        // Before the first pause, a canvas that is not on screen is treated as hidden.
        if(!started && !isShown())
            hidden = true;
        try {
            // A hide notice pauses only once: sounds stop and the engine gets onPause. Further
            // hide notices while paused just clear the flag and reschedule.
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
            // Drains every queued event before the update, holding the lock only while one event
            // is taken. An empty queue leaves event at 0, which ends the loop.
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
                // With the sign bit clear the event is a press: its upper 16 bits go to the engine
                // as the key code and its lower 16 bits as a parameter. A release passes only the
                // low 16 bits of the mapped code.
                if((event & Integer.MIN_VALUE) == 0) {
                    int keyCode = (event >> 16) & 0xffff;
                    int param = event & 0xffff;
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
                // With no engine, each frame loads one class by name and advances loadStep, so
                // the progress bar moves one step per class; step 9 creates the engine.
                if(loadStep == 9) {
                    board = new BlackjackTable();
                    gameEngine = new GameState(instance, board);
                    gameEngine.start();
                } else {
                    try {
                        if(loadStep == 0)
                            Class.forName("unnamed.Rng");
                        else if(loadStep == 1)
                            Class.forName("unnamed.ByteText");
                        else if(loadStep == 2)
                            Class.forName("unnamed.TextRenderer2");
                        else if(loadStep == 3)
                            Class.forName("unnamed.FontHolder");
                        else if(loadStep == 4)
                            Class.forName("unnamed.ClipCanvas");
                        else if(loadStep == 5)
                            Class.forName("unnamed.Sprite");
                        else if(loadStep == 6)
                            Class.forName("unnamed.FrameData");
                        else if(loadStep == 7)
                            Class.forName("unnamed.SpriteList");
                        else if(loadStep == 8)
                            Class.forName("unnamed.MenuView");
                    } catch(ClassNotFoundException e) {
                        loadFailed = true;
                    }
                    loadStep++;
                }
            }

            // Vibration is stopped here, polled each frame, once the elapsed milliseconds since
            // vibrationStart exceed vibrationDuration; vibrationStart then returns to 0.
            if(vibrationStart > 0 && Rng.elapsedMillis() - vibrationStart > vibrationDuration) {
                DeviceControl.stopVibra();
                vibrationStart = 0;
            }

            instance.repaint();

            // If exited was set during this pass, the loop ends instead of rescheduling.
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
        // A new ClipCanvas is made when none exists, when a different Graphics arrives, or when
        // the canvas height no longer matches, so a resize rebuilds it.
        if(renderer == null || renderGraphics != g ||
           instance.getHeight() != renderer.height)
        {
            renderer = null;
            renderGraphics = g;
            renderer = new ClipCanvas(g, instance.getWidth(), instance.getHeight());
        }

        // The clip and colour of the incoming Graphics are copied on every paint.
        renderer.setClipRect(g.getClipX(), g.getClipY(),
                             g.getClipWidth(), g.getClipHeight());
        renderer.currentColor = renderer.graphics.getColor();

        if(gameEngine != null)
            gameEngine.render(renderer);
        else
            drawProgress(renderer, loadStep, 22);
    }

    public final void sizeChanged(int width, int height)
    {
        screenWidth = width;
        screenHeight = height;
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
        // Presses are dropped while started is set.
        if(started) return;
        enqueueKey(Rng.mapKey(keyCode));
    }

    protected final void keyReleased(int keyCode)
    {
        if(started) return;
        enqueueKey(Rng.mapKey(keyCode) | Integer.MIN_VALUE);
    }

    /**
     * Writes count slots past head, wrapping at 16; for example, head 14 with count 3 stores at
     * slot 1. When 16 events are already waiting, the new one is discarded.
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

    /**
     * Discards all pending events by resetting the indices; stale entries are overwritten later.
     */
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

    public static boolean initLocale()
    {
        TextRenderer2.setMidlet(midlet);
        boolean result = true;
        int mapping;
        // A negative result from selectLocale(-1) becomes an index through -1 - value, so -3
        // becomes 2.
        if((mapping = TextRenderer2.selectLocale(-1)) <= -1) {
            mapping = -1 - mapping;
            result = true;
        }
        // The result is false when the parsed header counted at most one locale.
        if(localeCount <= 1)
            result = false;
        TextRenderer2.setLocale(mapping);
        return result;
    }

    public static ByteText getText(int index)
    {
        return TextRenderer2.getText(index, null);
    }

    public static ByteText getText(int index, ByteText text)
    {
        return TextRenderer2.getText(index, text);
    }

    /**
     * The same reference, including two nulls, counts as equal, and a single null does not.
     * Otherwise characters are compared up to the shorter length, and any difference or unequal
     * length gives false, so "ab" and "abc" differ.
     */
    public static boolean textEquals(ByteText first, ByteText second)
    {
        if(first == second) return true;
        if(first == null || second == null) return false;

        int i = 0;
        int diff;
        while(true) {
            if(i >= (first.length < second.length ? first.length : second.length)) {
                if(first.length != second.length) {
                    diff = first.length - second.length;
                } else {
                    diff = 0;
                }
                break;
            }
            if(first.charAt(i) != second.charAt(i)) {
                diff = first.charAt(i) - second.charAt(i);
                break;
            }
            i++;
        }
        if(diff == 0) return true;
        return false;
    }

    public static int indexOfText(ByteText first, ByteText second)
    {
        // Returns -1 when either text is null; otherwise returns the first position of second in
        // first, searching from 0.
        if(first == null || second == null) return -1;
        return first.indexOf(second, 0);
    }

    /**
     * Fills all three slots; getFont returns null for a slot before this runs. Slots 0 and 1 both
     * take 514 as their second id.
     */
    public static void loadFonts()
    {
        fonts[2] = new FontHolder(2);
        fonts[2].load(515, 516, 1, false);
        fonts[1] = new FontHolder(1);
        fonts[1].load(513, 514, 1, false);
        fonts[0] = new FontHolder(0);
        fonts[0].load(512, 514, 1, false);
    }

    public static FontHolder getFont(int index)
    {
        return fonts[index];
    }

    /**
     * Paints the background, outlines a bar 10 pixels high at half the canvas height and 2 pixels
     * in from each side, then fills value/max of its width. With a 240-pixel canvas, value 4 and
     * max 22, the fill is 236*4/22 = 42 pixels. Once loadFailed is set, the fill uses the
     * outline's colour.
     */
    public static void drawProgress(ClipCanvas g, int value, int max)
    {
        g.fillRect(null, 14348512);
        progressBar.set(2, instance.getHeight() >> 1, instance.getWidth() - 4, 10);
        g.drawFrame(progressBar, 16711680);
        progressBar.width = progressBar.width * value / max;
        g.fillRect(progressBar, loadFailed ? 16711680 : 255);
    }

    /**
     * Turning music off also stops every sound that is playing.
     */
    public static void setMusicEnabled(boolean enabled)
    {
        musicEnabled = enabled;
        Rng.setEnabled(enabled);
        if(!musicEnabled)
            Rng.stopAll();
    }

    public static void loadSound(int slot, int resourceId)
    {
        Rng.loadClip(resourceId, slot, 0);
    }

    public static boolean isSoundPlaying(int slot)
    {
        return Rng.isPlaying(slot);
    }

    public static void playSound(int slot, int loops)
    {
        Rng.play(slot, loops);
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
     * Acts only when vibration is enabled. An error from the device call is ignored, but the start
     * time is still recorded, so run clears it after vibrationDuration.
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

    /**
     * Reads count ints from section id into values. Any error, checked or not, is rethrown
     * unchanged through sneakyThrow.
     */
    public static void readInts(int[] values, int count, int id)
    {
        try {
            DataInputStream stream = Rng.openSection(id);
            for(int i = 0; i < count; i++)
                values[i] = stream.readInt();
        } catch(Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Fills the grid row by row from section id, rows times cols ints, and rethrows errors the
     * same way as readInts.
     */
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
     * Record layout is header 4387, version 9, then the table state. The method returns true only
     * when writeRecord returns 1, and any exception gives false.
     */
    public static boolean saveGame()
    {
        boolean result = false;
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

    /**
     * Returns false when the record is missing or its header or version differs, in which case the
     * table state is not loaded. An exception during the table load also gives false.
     */
    public static boolean loadGame()
    {
        boolean result = false;
        DataInputStream stream = null;
        try {
            byte[] data = Rng.readRecord("monopoly_savegame.dat", 1);
            if(data == null) return false;
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            stream = new DataInputStream(byteStream);
            if(stream.readInt() != 4387)
                return false;
            if(stream.readInt() != 9)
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
        // Defaults: every option on and every counter zero.
        for(int i = 0; i < 7; i++)
            options[i] = true;
        gamesPlayed = 0;
        gamesWon = 0;
        for(int i = 0; i < 3; i++) {
            playedAgainst[i] = 0;
            wonAgainst[i] = 0;
        }
        return true;
    }

    /**
     * The layout must match readSettings: header 21074, version 4, games played and won, three
     * interleaved played/won pairs, then seven booleans.
     */
    public static boolean saveSettings()
    {
        boolean result = false;
        DataOutputStream stream = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            stream = new DataOutputStream(byteStream);
            stream.writeInt(21074);
            stream.writeInt(4);
            stream.writeInt(gamesPlayed);
            stream.writeInt(gamesWon);
            for(int i = 0; i < 3; i++) {
                stream.writeInt(playedAgainst[i]);
                stream.writeInt(wonAgainst[i]);
            }
            for(int i = 0; i < 7; i++)
                stream.writeBoolean(options[i]);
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
     * Values are read straight into the statics, so a record cut short can leave some fields
     * changed. The final check then resets everything and returns false, as it also does for a
     * missing record or a wrong header or version.
     */
    private static boolean readSettings()
    {
        boolean result = false;
        int header = 0;
        int version = 0;
        DataInputStream stream = null;
        try {
            byte[] data = Rng.readRecord("settings.dat", 1);
            if(data != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                stream = new DataInputStream(byteStream);
                header = stream.readInt();
                version = stream.readInt();
                gamesPlayed = stream.readInt();
                gamesWon = stream.readInt();
                for(int i = 0; i < 3; i++) {
                    playedAgainst[i] = stream.readInt();
                    wonAgainst[i] = stream.readInt();
                }
                for(int i = 0; i < 7; i++)
                    options[i] = stream.readBoolean();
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
        // Builds a new text holding first followed by second.
        return new ByteText(0, 0).append(first).append(second);
    }

    public static ByteText appendNumber(ByteText text, int number)
    {
        // Appends the number in decimal; for example, text "Turn " and 12 give "Turn 12".
        return new ByteText(0, 0).append(text).append(new ByteText(Integer.toString(number)));
    }

    /**
     * The cast to T is unchecked, so at run time t itself is thrown. The method never returns, and
     * its return type only lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    { throw (T)t; }

}
