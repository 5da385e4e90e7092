/*
 * Starts program M in the emulator up to its title screen and checks its data, title menu,
 * settings, statistics, exit and pause through key presses and MProbe reads. toTitle starts the
 * MIDlet, keeping record stores when asked and passing descriptor properties, and waits for screen
 * 2. Each test puts its emulator in m so the After method can stop it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Program M's data, start-up, title menu, settings, statistics, more games, exit and pause. */
public class MStartTest {
    private static final String MIDLET = "com.ea.monopoly.MonopolyMIDlet";
    private Emulator m;

    @After
    public void stop() throws Exception {
        // A test that fails before starting leaves m null.
        if (m != null) {
            m.stop();
        }
    }

    private static Emulator toTitle(boolean persistent, String... properties) throws Exception {
        Emulator m = Emulator.start(MIDLET, persistent, properties);
        // Loading may take up to 10 seconds before the title, screen 2, appears.
        m.await(2, 10000, "MProbe", "state");
        return m;
    }

    @Test
    public void boardTablesTextsAndFontReadBack() throws Exception {
        m = toTitle(false);
        // The tables and texts are read through the engine's own readers, and money is formatted
        // with a dollar sign and thousands comma.
        assertEquals(400, m.probe("MProbe", "table", 257, 39));
        assertEquals(11, m.probe("MProbe", "table", 256, 12));
        assertEquals("Go to Jail", m.probe("MProbe", "text", 312));
        assertEquals("$1,500", m.probe("MProbe", "money", 1500));
        assertEquals(10, m.probe("MProbe", "fontHeight"));
    }

    @Test
    public void loadingEndsInTheTitleMenuWithoutContinueOrMoreGames() throws Exception {
        m = toTitle(false);
        m.await("Property Board|>New game|Settings|Statistics|Exit", 2000, "MProbe", "menu");
    }

    @Test
    public void moreGamesOpensWhenTheDescriptorNamesAProduct() throws Exception {
        // Both descriptor properties are passed, and the title gains a More games row.
        m = toTitle(false, "MG_Impl: static", "MG_PRODUCTS: SBBLOX");
        m.await("Property Board|>New game|Settings|Statistics|More games|Exit", 2000, "MProbe", "menu");
        // Two UPs from New game wrap past Exit to More games, opening screen 5; the right soft key
        // goes back.
        m.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
        m.await(5, 2000, "MProbe", "state");
        m.press(Emulator.RIGHT_SOFT);
        m.await(2, 2000, "MProbe", "state");
    }

    @Test
    public void settingsAreSavedAtOnceAndReadAtTheNextStart() throws Exception {
        // Cleared stores make the first start use the default settings.
        Emulator.clearStores();
        m = toTitle(true);
        m.press(Emulator.DOWN, Emulator.FIRE);
        m.await(3, 2000, "MProbe", "state");
        m.press(Emulator.LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
        // Key presses change the options at once, and the stopped and restarted MIDlet reads the
        // same four values.
        assertEquals("false true false false", m.probe("MProbe", "settings"));
        m.stop();
        m = toTitle(true);
        assertEquals("false true false false", m.probe("MProbe", "settings"));
        // A three-byte record is too short, so reading fails and all four options fall back to
        // true.
        m.probe("MProbe", "damageSettings");
        assertEquals(false, m.probe("MProbe", "readSettings"));
        assertEquals("true true true true", m.probe("MProbe", "settings"));
    }

    @Test
    public void statisticsAreResetOnlyWhenConfirmed() throws Exception {
        m = toTitle(false);
        m.probe("MProbe", "setGamesPlayed", 3);
        m.press(Emulator.DOWN, Emulator.FIRE);
        m.await(3, 2000, "MProbe", "state");
        // The fourth settings row asks to reset, with No selected.
        m.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        m.await("Reset the statistics?|All results will be lost.|Yes|>No", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        assertEquals(3, m.probe("MProbe", "stat", -3));
        // FIRE, UP and FIRE reopen the question and pick Yes, which zeroes the counts.
        m.press(Emulator.FIRE, Emulator.UP, Emulator.FIRE);
        assertEquals(0, m.probe("MProbe", "stat", -3));
        assertEquals(0, m.probe("MProbe", "stat", 2));
        // Back at the title, the third row opens statistics, screen 4.
        m.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        m.await(4, 2000, "MProbe", "state");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        m = toTitle(false);
        // UP from New game wraps to Exit.
        m.press(Emulator.UP, Emulator.FIRE);
        m.await(true, 2000, "MProbe", "exited");
    }

    @Test
    public void resumeShowsThePauseBoxInAGame() throws Exception {
        m = MGameTest.toSetup();
        MGameTest.startAndWaitForTheHuman(m);
        // Hiding the canvas, as an incoming call does, makes the game loop wait; showing it again
        // opens the pause box, and OK returns to the turn menu.
        m.probe("MProbe", "hide");
        m.await(true, 2000, "MProbe", "paused");
        m.probe("MProbe", "show");
        m.await("Game paused| |OK", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        m.await("[you]|>Roll the dice|Trade|Board", 2000, "MProbe", "menu");
    }
}
