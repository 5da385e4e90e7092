/*
 * Sets up a three-person pass-and-play game once and shares it across the tests, which run in name
 * order. The MIDlet runs from the main menu through player setup with the wheel cheat on, up to
 * the first player's turn. The tests then check the player colours, a wedding notice passed to the
 * next player, and that quitting and continuing restores the same game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Program F's pass-and-play game for three people sharing the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FPassAndPlayTest {
    private static Emulator f;

    @BeforeClass
    public static void setUp() throws Exception {
        f = FGames.toMainMenu();
        f.press(Emulator.DOWN, Emulator.FIRE);
        f.await("PlayerSetupScreen", 20000, "FProbe", "mode");
        f.probe("FProbe", "cheat");
        // DOWN and FIRE choose the player count, then each of the three players is confirmed with
        // two fires.
        f.press(Emulator.DOWN, Emulator.FIRE);
        for (int player = 0; player < 3; player++) {
            f.press(Emulator.FIRE, Emulator.FIRE);
        }
        FGames.playTo(f, "playerTurn");
        f.probe("FProbe", "clearCards");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (f != null) {
            f.stop();
        }
    }

    @Test
    public void a_setupGivesEveryPlayerTheirOwnColour() throws Exception {
        assertTrue((Boolean) f.probe("FProbe", "proGame"));
        assertEquals(3, f.probe("FProbe", "players"));
        String colours = (String) f.probe("FProbe", "colours");
        // The colours string holds one 'h' per player, and its space-separated entries are all
        // different.
        assertEquals(3, colours.split("h").length - 1);
        assertEquals(3, new java.util.HashSet<String>(java.util.Arrays.asList(colours.split(" "))).size());
    }

    @Test
    public void b_aWeddingIsToldToTheOthersAtTheirTurn() throws Exception {
        int active = (Integer) f.probe("FProbe", "activeIndex");
        // The seat after the active one wraps round: active 2 gives next 0.
        int next = (active + 1) % 3;
        int notices = (Integer) f.probe("FProbe", "notices", next);
        // Landing on square 20 marries the active player, and a notice is queued for the next
        // player.
        f.probe("FProbe", "placeBefore", active, 20, 2);
        f.pressUntil('2', false, "FProbe", "playerTurn");
        f.await(true, 20000, "FProbe", "landedOn", active, 20);
        assertTrue((Boolean) f.probe("FProbe", "married", active));
        assertEquals(notices + 1, f.probe("FProbe", "notices", next));
        // the spin after the stop square ends the turn; the next player is told on taking the phone
        FGames.playTo(f, "playerTurn");
        // The next spinner is sent toward square 14, out of the way, to reach the hand-over.
        f.probe("FProbe", "placeBefore", f.probe("FProbe", "activeIndex"), 14, 2);
        f.pressUntil('2', false, "FProbe", "playerTurn");
        f.await(15, 30000, "FProbe", "state");
        // Fire is pressed in state 15 until state 16; the next player then holds the turn and
        // their queued notice has been shown.
        f.pressUntil(Emulator.FIRE, 16, "FProbe", "state");
        assertEquals(next, f.probe("FProbe", "activeIndex"));
        assertEquals(notices, f.probe("FProbe", "notices", next));
    }

    @Test
    public void c_continueRestoresThePassAndPlayGame() throws Exception {
        FGames.playTo(f, "playerTurn");
        f.probe("FProbe", "placeBefore", f.probe("FProbe", "activeIndex"), 14, 2);
        f.pressUntil('2', false, "FProbe", "playerTurn");
        FGames.playTo(f, "playerTurn");
        // A snapshot of the game from FProbe, compared after quitting to the menu and continuing
        // from item 2.
        String game = (String) f.probe("FProbe", "game");
        FGames.quitAndContinue(f, 2);
        FGames.playTo(f, "playerTurn");
        assertTrue((Boolean) f.probe("FProbe", "proGame"));
        assertEquals(game, f.probe("FProbe", "game"));
    }
}
