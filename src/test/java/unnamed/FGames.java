package unnamed;

import static org.junit.Assert.assertTrue;

/** Starts program F games for the tests and plays them on with keys. */
final class FGames {
    private FGames() {
    }

    /** A classic game against computer players, with the wheel cheat on, up to the human's first turn. */
    static Emulator classic(int players) throws Exception {
        Emulator f = toMainMenu();
        f.press(Emulator.FIRE);
        f.await("CardSelectMenu", 20000, "FProbe", "mode");
        f.probe("FProbe", "cheat");
        f.press(Emulator.FIRE, Emulator.FIRE);
        for (int i = 2; i < players; i++) {
            f.press(Emulator.DOWN);
        }
        f.press(Emulator.FIRE);
        toHumanTurn(f);
        f.probe("FProbe", "clearCards");
        return f;
    }

    /** Answers the sound question yes; ends in the main menu once its music, the slow first clip, plays. */
    static Emulator toMainMenu() throws Exception {
        Emulator f = Emulator.start("unnamed.FGApp", false, "FASTLOGOS: 1", "Force-Locale: en");
        f.await("DialogScreen", 10000, "FProbe", "mode");
        f.press(Emulator.FIRE);
        f.await("MenuScreen2", 10000, "FProbe", "mode");
        f.await(18, 10000, "FProbe", "lastClip");
        return f;
    }

    /**
     * Quits the game from the pause menu to the main menu and continues it from the menu's item
     * (1 the classic game, 2 the pass-and-play game), the first one visible below "New Game".
     */
    static void quitAndContinue(Emulator f, int item) throws Exception {
        f.press(Emulator.RIGHT_SOFT);
        f.await("MenuScreen3", 5000, "FProbe", "mode");
        f.press(Emulator.UP, Emulator.FIRE);
        f.await("DialogScreen", 5000, "FProbe", "mode");
        f.press(Emulator.FIRE);
        f.await("MenuScreen2", 10000, "FProbe", "mode");
        assertTrue((Boolean) f.probe("FProbe", "visible", item));
        f.press(Emulator.DOWN);
        f.await(item, 5000, "FProbe", "selected");
        f.press(Emulator.FIRE);
    }

    /** Plays on until the human may spin: fire answers what asks, the human's other spins are 7s. */
    static void toHumanTurn(Emulator f) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (!(Boolean) f.probe("FProbe", "humanTurn")) {
            String mode = (String) f.probe("FProbe", "mode");
            int state = (Integer) f.probe("FProbe", "state");
            if (!"RaceScreen".equals(mode) || state == 28) {
                f.press(Emulator.FIRE);
            } else if (state == 20) {
                f.press('7');
            }
            Thread.sleep(100);
            assertTrue("no turn for the human: " + f.probe("FProbe", "describe"), System.currentTimeMillis() < end);
        }
    }
}
