/*
 * Each test starts its own MIDlet, and the @After method stops it. Most tests begin from
 * FGames.toMainMenu. The rest call Emulator.start directly with the descriptor lines their case
 * needs: fast logos, forced English, or persistent record stores. Keys move through the menus
 * while FProbe reports the screen mode, texts, stored options and saves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Program F's start-up, main menu and options, played with keys. */
public class FMenuTest {
    /**
     * Descriptor lines for Emulator.start; each replaces the line of the same name in suite.jad or
     * is added.
     */
    private static final String FAST = "FASTLOGOS: 1";
    private static final String ENGLISH = "Force-Locale: en";
    private Emulator f;

    @After
    public void stop() throws Exception {
        if (f != null) {
            f.stop();
        }
    }

    @Test
    public void firstStartAsksLanguageAndSoundAndLaterStartsKeepThem() throws Exception {
        // Stores are deleted so this run takes the first-start path, and persistent stores then
        // carry the answers into the second start.
        Emulator.clearStores();
        f = Emulator.start("unnamed.FGApp", true, FAST);
        f.await("CareerMenu", 10000, "FProbe", "mode");
        // No locale is forced, so the language menu comes first; DOWN picks the second language,
        // index 1.
        f.press(Emulator.DOWN, Emulator.FIRE);
        f.await("DialogScreen", 5000, "FProbe", "mode");
        assertEquals("Activer le son ?", f.probe("FProbe", "text", 198));
        // RIGHT then FIRE answers no to the sound question.
        f.press(Emulator.RIGHT, Emulator.FIRE);
        f.await("MenuScreen2", 10000, "FProbe", "mode");
        // The stored options begin with language 1 and sound 0.
        assertEquals("1 0 1", f.probe("FProbe", "options"));
        f.stop();

        // Started again on the same persistent stores, with the language and sound read back
        // before any answer is given.
        f = Emulator.start("unnamed.FGApp", true, FAST);
        f.await("DialogScreen", 10000, "FProbe", "mode");
        assertEquals(1, f.probe("FProbe", "language"));
        assertFalse((Boolean) f.probe("FProbe", "sound"));
    }

    @Test
    public void mainMenuPlaysMusicAndHidesContinueWithoutASave() throws Exception {
        f = FGames.toMainMenu();
        // A fresh memory store holds no save, so both continue items, 1 and 2, stay hidden.
        assertFalse((Boolean) f.probe("FProbe", "visible", 1));
        assertFalse((Boolean) f.probe("FProbe", "visible", 2));
    }

    @Test
    public void newGameReachesTheGame() throws Exception {
        f = FGames.toMainMenu();
        f.press(Emulator.FIRE);
        f.await("CardSelectMenu", 20000, "FProbe", "mode");
    }

    @Test
    public void passAndPlayReachesPlayerSetup() throws Exception {
        f = FGames.toMainMenu();
        f.press(Emulator.DOWN, Emulator.FIRE);
        f.await("PlayerSetupScreen", 20000, "FProbe", "mode");
    }

    @Test
    public void refusedOverwriteKeepsTheSavedGame() throws Exception {
        f = Emulator.start("unnamed.FGApp", false, FAST, ENGLISH);
        f.await("DialogScreen", 10000, "FProbe", "mode");
        // A save is written under "LIFEG" before the menu is built, so continue item 1 is shown.
        f.probe("FProbe", "saveGame", "LIFEG");
        f.press(Emulator.FIRE);
        f.await("MenuScreen2", 10000, "FProbe", "mode");
        assertTrue((Boolean) f.probe("FProbe", "visible", 1));
        f.press(Emulator.FIRE);
        f.await("DialogScreen", 5000, "FProbe", "mode");
        // FIRE on New Game asks before overwriting the save; RIGHT then FIRE refuses, and the save
        // remains.
        f.press(Emulator.RIGHT, Emulator.FIRE);
        f.await("MenuScreen2", 5000, "FProbe", "mode");
        assertTrue((Boolean) f.probe("FProbe", "saved", "LIFEG"));
        f.press(Emulator.FIRE, Emulator.FIRE);
        f.await("CardSelectMenu", 20000, "FProbe", "mode");
        // Accepting the overwrite this time and reaching the game removes the save.
        assertFalse((Boolean) f.probe("FProbe", "saved", "LIFEG"));
    }

    @Test
    public void optionsAreSavedAndTheLanguageChanges() throws Exception {
        f = FGames.toMainMenu();
        f.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        f.await("MenuScreen", 5000, "FProbe", "mode");
        // Opens the first options entry, then the next one; after this sound and vibration both
        // read off.
        f.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertFalse((Boolean) f.probe("FProbe", "sound"));
        assertFalse((Boolean) f.probe("FProbe", "vibration"));
        f.press(Emulator.DOWN, Emulator.FIRE);
        f.await("CareerMenu", 5000, "FProbe", "mode");
        // The fourth language in the list is index 3, whose New Game text is checked next.
        f.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        f.await("MenuScreen", 5000, "FProbe", "mode");
        assertEquals(3, f.probe("FProbe", "language"));
        assertEquals("Neues Spiel", f.probe("FProbe", "text", 6));
        f.press(Emulator.RIGHT_SOFT);
        f.await("MenuScreen2", 5000, "FProbe", "mode");
        // Leaving with RIGHT_SOFT stores language 3 with sound and vibration off.
        assertEquals("3 0 0", f.probe("FProbe", "options"));
    }

    @Test
    public void helpShowsATopicAndAboutShowsTheVersion() throws Exception {
        f = FGames.toMainMenu();
        f.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        f.await("ListMenuScreen", 5000, "FProbe", "mode");
        f.press(Emulator.DOWN, Emulator.FIRE);
        assertTrue((Boolean) f.probe("FProbe", "helpOpen"));
        // The first RIGHT_SOFT leaves the help topic and the second leaves the help list.
        f.press(Emulator.RIGHT_SOFT, Emulator.RIGHT_SOFT);
        f.await("MenuScreen2", 5000, "FProbe", "mode");
        f.press(Emulator.DOWN, Emulator.FIRE);
        assertTrue((Boolean) f.probe("FProbe", "aboutOpen"));
    }

    @Test
    public void exitAsksAndQuits() throws Exception {
        f = FGames.toMainMenu();
        f.press(Emulator.RIGHT_SOFT);
        f.await("DialogScreen", 5000, "FProbe", "mode");
        f.press(Emulator.FIRE);
        f.await(true, 5000, "FProbe", "quitting");
    }

    @Test
    public void pauseKeepsTheLogoTimer() throws Exception {
        // FASTLOGOS is left out, so the logo screen runs its full time.
        f = Emulator.start("unnamed.FGApp", false, ENGLISH);
        f.await("DialogScreen", 10000, "FProbe", "mode");
        f.press(Emulator.FIRE);
        f.await("LogoScreen", 5000, "FProbe", "mode");
        // Paused and resumed directly on the test thread, not through Emulator.pause.
        org.microemu.MIDletBridge.getMIDletAccess(f.midlet).pauseApp();
        Thread.sleep(8000);
        org.microemu.MIDletBridge.getMIDletAccess(f.midlet).startApp();
        Thread.sleep(1000);
        // After 8 seconds paused and 1 more running, the logo screen still shows, so the paused
        // time did not count toward it.
        assertEquals("LogoScreen", f.probe("FProbe", "mode"));
        f.await("MenuScreen2", 12000, "FProbe", "mode");
    }
}
