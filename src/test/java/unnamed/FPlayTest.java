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
    private static final int HUMAN = -1;
    private static Emulator f;

    @BeforeClass
    public static void startGame() throws Exception {
        f = FGames.classic(3);
    }

    @AfterClass
    public static void stop() throws Exception {
        f.stop();
    }

    @Test
    public void a_pauseMenuBuysALuckyNumberOnceAndSkipsTakenNumbers() throws Exception {
        FGames.toHumanTurn(f);
        f.probe("FProbe", "setLuckyNumber", f.probe("FProbe", "computer"), 1);
        f.probe("FProbe", "setCharge", HUMAN, 30000);
        f.press(Emulator.RIGHT_SOFT);
        f.await("MenuScreen3", 5000, "FProbe", "mode");
        f.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        f.await("TileSelectScreen", 5000, "FProbe", "mode");
        // the review starts on the first free number: 1 is taken, so fire buys 2
        f.press(Emulator.FIRE);
        assertEquals(2, f.probe("FProbe", "luckyNumber", HUMAN));
        assertEquals(20000, f.probe("FProbe", "charge", HUMAN));
        f.press(Emulator.FIRE);
        f.await("MenuScreen3", 5000, "FProbe", "mode");
        assertFalse((Boolean) f.probe("FProbe", "visible", 2));
        f.press(Emulator.FIRE);
        f.await("RaceScreen", 5000, "FProbe", "mode");
    }

    @Test
    public void b_pauseMenuOptionsAndHelpReturnToTheGame() throws Exception {
        f.press(Emulator.RIGHT_SOFT);
        f.await("MenuScreen3", 5000, "FProbe", "mode");
        f.press(Emulator.DOWN, Emulator.FIRE);
        f.await("MenuScreen", 5000, "FProbe", "mode");
        f.press(Emulator.FIRE, Emulator.RIGHT_SOFT);
        f.await("MenuScreen3", 5000, "FProbe", "mode");
        assertEquals("0 0 1", f.probe("FProbe", "options"));
        // the lucky number entry is hidden now that the human owns one
        f.press(Emulator.DOWN, Emulator.FIRE);
        f.await("ListMenuScreen", 5000, "FProbe", "mode");
        f.press(Emulator.RIGHT_SOFT);
        f.await("MenuScreen3", 5000, "FProbe", "mode");
        f.press(Emulator.RIGHT_SOFT);
        f.await("RaceScreen", 5000, "FProbe", "mode");
        assertTrue((Boolean) f.probe("FProbe", "humanTurn"));
    }

    @Test
    public void c_playerViewsShowEveryPlayersPages() throws Exception {
        f.press(Emulator.LEFT_SOFT);
        f.await("CardSelectMenu", 5000, "FProbe", "mode");
        f.press(Emulator.FIRE);
        f.await("GameMenu", 5000, "FProbe", "mode");
        assertEquals(4, f.probe("FProbe", "page"));
        f.press(Emulator.LEFT);
        assertEquals(0, f.probe("FProbe", "page"));
        f.press(Emulator.RIGHT_SOFT);
        f.await("CardSelectMenu", 5000, "FProbe", "mode");
        f.press(Emulator.RIGHT_SOFT);
        f.await("RaceScreen", 5000, "FProbe", "mode");
    }

    /** The sequences are typed in the pause menu, where the digits do not spin the wheel. */
    @Test
    public void d_hiddenKeySequencesToggleTheCheats() throws Exception {
        boolean wheel = (Boolean) f.probe("FProbe", "wheelCheat");
        f.press(Emulator.RIGHT_SOFT);
        f.await("MenuScreen3", 5000, "FProbe", "mode");
        f.press('2', '2', '7', '7', '7');
        assertEquals(!wheel, f.probe("FProbe", "wheelCheat"));
        f.press('2', '2', '7', '7', '7');
        assertEquals(wheel, f.probe("FProbe", "wheelCheat"));
        // 'r' is the keypad's 1 on a full keyboard
        f.press('r', 'r', '3', '3', '3');
        assertTrue((Boolean) f.probe("FProbe", "textCheat"));
        f.press(Emulator.RIGHT_SOFT);
        f.await(29, 5000, "FProbe", "state");
        f.press(Emulator.RIGHT_SOFT);
        f.await("MenuScreen3", 5000, "FProbe", "mode");
        f.press('r', 'r', '3', '3', '3', Emulator.RIGHT_SOFT);
        assertFalse((Boolean) f.probe("FProbe", "textCheat"));
        f.await(20, 5000, "FProbe", "state");
    }

    @Test
    public void e_quitKeepsTheGameAndContinueRestoresIt() throws Exception {
        // a round is played from a plain square, so that the game is saved at the turn changes
        f.probe("FProbe", "placeBefore", HUMAN, 14, 2);
        f.press('2');
        f.await(false, 5000, "FProbe", "humanTurn");
        FGames.toHumanTurn(f);
        String game = (String) f.probe("FProbe", "game");
        FGames.quitAndContinue(f, 1);
        f.await(true, 10000, "FProbe", "humanTurn");
        assertEquals(game, f.probe("FProbe", "game"));
    }
}
