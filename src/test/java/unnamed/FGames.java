package unnamed;

import static org.junit.Assert.assertTrue;

/** Starts program F games for the tests and plays them on with keys. */
final class FGames {
    private FGames() {
    }

    /** A classic game against computer players, with the wheel cheat on, up to the human's first turn. */
    static Emulator classic(int players) throws Exception {
        Emulator f = newClassic(players);
        toHumanTurn(f);
        f.probe("FProbe", "clearCards");
        return f;
    }

    /** Chooses a classic game for the given number of players, with the wheel cheat on; the start order is spun next. */
    static Emulator newClassic(int players) throws Exception {
        Emulator f = toMainMenu();
        f.press(Emulator.FIRE);
        f.await("CardSelectMenu", 20000, "FProbe", "mode");
        // The cheat is set before the menu is left, so the start-order spins already take digits.
        f.probe("FProbe", "cheat");
        f.press(Emulator.FIRE, Emulator.FIRE);
        // Two players need no DOWN, and three need one.
        for (int i = 2; i < players; i++) {
            f.press(Emulator.DOWN);
        }
        f.press(Emulator.FIRE);
        return f;
    }

    /** Answers the sound question yes; ends in the main menu once its music, the slow first clip, plays. */
    static Emulator toMainMenu() throws Exception {
        Emulator f = Emulator.start("unnamed.FGApp", false, "FASTLOGOS: 1", "Force-Locale: en");
        f.await("DialogScreen", 10000, "FProbe", "mode");
        f.press(Emulator.FIRE);
        f.await("MenuScreen2", 10000, "FProbe", "mode");
        // Waits until the menu music has started, so later screens do not race with it.
        f.await(18, 10000, "FProbe", "lastClip");
        return f;
    }

    /**
     * Quits the game from the pause menu to the main menu and continues it from the menu's item
     * (1 the classic game, 2 the pass-and-play game), the first one visible below "New Game".
     */
    static void quitAndContinue(Emulator f, int item) throws Exception {
        f.pressUntil(Emulator.RIGHT_SOFT, "MenuScreen3", "FProbe", "mode");
        // UP until item 4 is selected, then fire opens the quit dialog.
        f.pressUntil(Emulator.UP, 4, "FProbe", "selected");
        f.pressUntil(Emulator.FIRE, "DialogScreen", "FProbe", "mode");
        f.press(Emulator.FIRE);
        f.await("MenuScreen2", 10000, "FProbe", "mode");
        assertTrue((Boolean) f.probe("FProbe", "visible", item));
        f.pressUntil(Emulator.DOWN, item, "FProbe", "selected");
        // Continues only if the saved game is offered; the assertion above fails otherwise.
        f.pressUntil(Emulator.FIRE, true, "FProbe", "menuLeft");
    }

    static void toHumanTurn(Emulator f) throws Exception {
        playTo(f, "humanTurn");
    }

    /** Plays on until the FProbe method turn says that the turn has come. */
    static void playTo(Emulator f, String turn) throws Exception {
        // Fails after 90 seconds without the turn.
        long end = System.currentTimeMillis() + 90000;
        while (!(Boolean) f.probe("FProbe", turn)) {
            playOn(f);
            assertTrue("no " + turn + ": " + f.probe("FProbe", "describe"), System.currentTimeMillis() < end);
        }
    }

    /**
     * One step of play: a computer player spins from two squares before a payday, out of the way,
     * fire answers the screens and hand-overs that ask, and the other spins are 7s.
     */
    private static void playOn(Emulator f) throws Exception {
        int state = (Integer) f.probe("FProbe", "state");
        if ((Boolean) f.probe("FProbe", "computerTurn")) {
            // Two squares before square 14, so a spin of 2 ends the computer's turn on a payday
            // and keeps its token away from the squares under test.
            f.probe("FProbe", "placeBefore", f.probe("FProbe", "activeIndex"), 14, 2);
            f.press('2');
        } else if (!(Boolean) f.probe("FProbe", "onTheBoard") || state == 15 || state == 16 || state == 28) {
            f.press(Emulator.FIRE);
        } else if (state == 20) {
            // In state 20 the spin is taken: 7 with the cheat on.
            f.press('7');
        }
        Thread.sleep(100);
    }
}
