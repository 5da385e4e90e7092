/*
 * Plays one shared game of program F through its pause menu, player views, cheat key sequences and
 * quit-and-continue. The tests run in name order against a single emulator that is started once,
 * and each test picks up the game where the one before left it. Each test therefore ends back on
 * RaceScreen. Keys are sent with pressUntil, which names the FProbe method to read and the value
 * expected. FProbe reaches into the game's objects to read or set state directly.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Program F's jobs around a classic game: pause menu, lucky numbers, player views, cheats, save and continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FPlayTest {
    /**
     * FProbe.car treats any negative index as the human player, so this value picks the human
     * wherever the probes take a player.
     */
    private static final int HUMAN = -1;
    /**
     * Static because every test shares this one game, which startGame opens and stop closes.
     */
    private static Emulator f;

    @BeforeClass
    public static void startGame() throws Exception {
        f = FGames.classic(3);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stays null if startGame threw, so there is nothing to stop.
        if (f != null) {
            f.stop();
        }
    }

    @Test
    public void a_pauseMenuBuysALuckyNumberOnceAndSkipsTakenNumbers() throws Exception {
        FGames.toHumanTurn(f);
        // setLuckyNumber stores the number less one and marks it used, so the computer's number 1
        // is taken before the human shops.
        f.probe("FProbe", "setLuckyNumber", f.probe("FProbe", "computer"), 1);
        // With 30000 set here, the 20000 checked after the purchase shows that the number cost
        // 10000.
        f.probe("FProbe", "setCharge", HUMAN, 30000);
        f.pressUntil(Emulator.RIGHT_SOFT, "MenuScreen3", "FProbe", "mode");
        f.pressUntil(Emulator.DOWN, 2, "FProbe", "selected");
        f.pressUntil(Emulator.FIRE, "TileSelectScreen", "FProbe", "mode");
        // the review starts on the first free number: 1 is taken, so fire buys 2
        f.pressUntil(Emulator.FIRE, 2, "FProbe", "luckyNumber", HUMAN);
        assertEquals(20000, f.probe("FProbe", "charge", HUMAN));
        f.pressUntil(Emulator.FIRE, "MenuScreen3", "FProbe", "mode");
        // Item 2 is the entry that bought the number, and it is hidden once the human owns one.
        assertFalse((Boolean) f.probe("FProbe", "visible", 2));
        f.pressUntil(Emulator.FIRE, "RaceScreen", "FProbe", "mode");
    }

    @Test
    public void b_pauseMenuOptionsAndHelpReturnToTheGame() throws Exception {
        f.pressUntil(Emulator.RIGHT_SOFT, "MenuScreen3", "FProbe", "mode");
        f.pressUntil(Emulator.DOWN, 1, "FProbe", "selected");
        f.pressUntil(Emulator.FIRE, "MenuScreen", "FProbe", "mode");
        // Turns sound off. The saved options below then read language 0, sound 0 and vibration 1.
        f.pressUntil(Emulator.FIRE, false, "FProbe", "sound");
        f.pressUntil(Emulator.RIGHT_SOFT, "MenuScreen3", "FProbe", "mode");
        assertEquals("0 0 1", f.probe("FProbe", "options"));
        // the lucky number entry is hidden now that the human owns one
        f.pressUntil(Emulator.DOWN, 3, "FProbe", "selected");
        // ListMenuScreen is the screen that FProbe.helpOpen reads, so this entry opens help.
        f.pressUntil(Emulator.FIRE, "ListMenuScreen", "FProbe", "mode");
        f.pressUntil(Emulator.RIGHT_SOFT, "MenuScreen3", "FProbe", "mode");
        f.pressUntil(Emulator.RIGHT_SOFT, "RaceScreen", "FProbe", "mode");
        // The pause menu returns straight to the human's plain spin that the first test stopped
        // at.
        assertTrue((Boolean) f.probe("FProbe", "humanTurn"));
    }

    @Test
    public void c_playerViewsShowEveryPlayersPages() throws Exception {
        f.pressUntil(Emulator.LEFT_SOFT, "CardSelectMenu", "FProbe", "mode");
        f.pressUntil(Emulator.FIRE, "GameMenu", "FProbe", "mode");
        // The views open on page 4, and LEFT walks back to page 0.
        assertEquals(4, f.probe("FProbe", "page"));
        f.pressUntil(Emulator.LEFT, 0, "FProbe", "page");
        f.pressUntil(Emulator.RIGHT_SOFT, "CardSelectMenu", "FProbe", "mode");
        f.pressUntil(Emulator.RIGHT_SOFT, "RaceScreen", "FProbe", "mode");
    }

    /** The sequences are typed in the pause menu, where the digits do not spin the wheel. */
    @Test
    public void d_hiddenKeySequencesToggleTheCheats() throws Exception {
        int[] wheelCheat = {'2', '2', '7', '7', '7'};
        // 'r' is the keypad's 1 on a full keyboard
        int[] textCheat = {'r', 'r', '3', '3', '3'};
        // Reads the current setting first, so the two toggles below end where they began, whatever
        // value the earlier tests left.
        boolean wheel = (Boolean) f.probe("FProbe", "wheelCheat");
        f.pressUntil(Emulator.RIGHT_SOFT, "MenuScreen3", "FProbe", "mode");
        f.pressUntil(wheelCheat, !wheel, "FProbe", "wheelCheat");
        f.pressUntil(wheelCheat, wheel, "FProbe", "wheelCheat");
        f.pressUntil(textCheat, true, "FProbe", "textCheat");
        // With the text cheat on, leaving the menu puts the race in state 29 rather than 20.
        f.pressUntil(Emulator.RIGHT_SOFT, 29, "FProbe", "state");
        f.pressUntil(Emulator.RIGHT_SOFT, "MenuScreen3", "FProbe", "mode");
        f.pressUntil(textCheat, false, "FProbe", "textCheat");
        // State 20 is the spin-meter state that FProbe.humanSpin waits for, so the game is back to
        // normal play.
        f.pressUntil(Emulator.RIGHT_SOFT, 20, "FProbe", "state");
    }

    @Test
    public void e_quitKeepsTheGameAndContinueRestoresIt() throws Exception {
        // a round is played from a plain square, so that the game is saved at the turn changes
        f.probe("FProbe", "placeBefore", HUMAN, 14, 2);
        // On the board a digit starts the spin, so the human's turn ends from the square two steps
        // before 14.
        f.pressUntil('2', false, "FProbe", "humanTurn");
        FGames.toHumanTurn(f);
        // Snapshot of everything a saved game holds, compared after the restart.
        String game = (String) f.probe("FProbe", "game");
        FGames.quitAndContinue(f, 1);
        f.await(true, 30000, "FProbe", "humanTurn");
        assertEquals(game, f.probe("FProbe", "game"));
    }

    @Test
    public void f_continueKeepsTheOrderOfTilesAndNoticesAndTheCareerToHandBack() throws Exception {
        f.probe("FProbe", "newCareerWithTilesAndNotices", HUMAN);
        String game = (String) f.probe("FProbe", "game");
        // In FProbe.game the car's career slot comes first, then the pending one, so this reads
        // career 1 with career 6 still to be handed back to the college deck.
        assertTrue(game, game.contains(" 1 6 college "));
        FGames.quitAndContinue(f, 1);
        f.await(true, 30000, "FProbe", "humanTurn");
        assertEquals(game, f.probe("FProbe", "game"));
        // After the continue, a new notice still joins the list, so the count grows by exactly
        // one.
        int notices = (Integer) f.probe("FProbe", "notices", HUMAN);
        f.probe("FProbe", "addNotice", HUMAN);
        assertEquals(notices + 1, f.probe("FProbe", "notices", HUMAN));
    }
}
