/*
 * Drives program M's setup wizard and game turns with key presses, checking the outcome through
 * MProbe. Each test starts a fresh copy of the program, and stop closes it afterwards. Screens are
 * compared with MProbe.menu as text lines joined by '|'. In these strings a '>' marks the entry
 * that the next FIRE acts on. The static helpers carry a test from launch to the setup wizard
 * (state 7), and then to the human's turn. They also handle pausing and resuming, and rolling onto
 * a purchase. Dice are forced before the key press that rolls them, so moves, rents and jail rules
 * land on known squares. Rents and cards are also checked by calling MProbe directly, without
 * playing the moves out.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Program M's setup wizard and turns, played with keys; the dice are seeded where a test needs a roll. */
public class MGameTest {
    /**
     * The human's turn menu, which awaitHumanTurn waits for.
     */
    static final String TURN_MENU = "[you]|>Roll the dice|Trade|Board";
    /**
     * The offer shown on landing on square 3, priced at $60.
     */
    static final String BUY_OFFER = "Whitechapel Way|Price:  $60|Buy this property?|>Yes|No";
    /**
     * Set by each test, and closed by stop when it is not null.
     */
    private Emulator m;

    @After
    public void stop() throws Exception {
        // Null if the test failed before starting the program.
        if (m != null) {
            m.stop();
        }
    }

    static Emulator toSetup() throws Exception {
        return toSetup(false);
    }

    /** Starts program M, its record stores kept across a restart when persistent, and opens the setup wizard. */
    static Emulator toSetup(boolean persistent) throws Exception {
        // With persistent false, each test begins without saved records.
        Emulator m = Emulator.start("com.ea.monopoly.MonopolyMIDlet", persistent);
        m.await(2, 10000, "MProbe", "state");
        m.press(Emulator.FIRE);
        // State 7 is the setup wizard. The error boxes below return to it.
        m.await(7, 2000, "MProbe", "state");
        return m;
    }

    /**
     * From the players page: starts the game, skips the roll for the first turn, which the dice
     * seeded to a double six give player 1, the human, and waits for the human's turn.
     */
    static void startAndWaitForTheHuman(Emulator m) throws Exception {
        // Forced before the presses so that the first roll is the double six, which gives the
        // first turn to the human.
        m.probe("MProbe", "forceDice", 6, 6);
        m.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        // State 13 is the game screen, and closing the board view also returns to it.
        m.await(13, 3000, "MProbe", "state");
        awaitHumanTurn(m);
    }

    /** Pauses and resumes program M as the host does, once the game has taken the pause. */
    static void pauseAndResume(Emulator m) throws Exception {
        m.pause();
        // Resuming before the game has registered the pause could make the pause box never appear.
        m.await(true, 2000, "MProbe", "paused");
        m.resume();
    }

    /** The human rolls 1 and 2 from GO, onto square 3, which nobody owns. */
    static void rollToTheBuyOffer(Emulator m) throws Exception {
        // Resets the human to square 0, so that the roll of 1 and 2 always lands on square 3.
        m.probe("MProbe", "setPosition", 0, 0);
        m.probe("MProbe", "forceDice", 1, 2);
        m.press(Emulator.FIRE);
        m.await(BUY_OFFER, 2000, "MProbe", "menu");
    }

    static void awaitHumanTurn(Emulator m) throws Exception {
        m.await(TURN_MENU, 30000, "MProbe", "menu");
    }

    @Test
    public void setupRefusesTooFewPlayersNoHumanAndTheSameToken() throws Exception {
        m = toSetup();
        // Player 2 off: one player is left.
        m.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT);
        // Back up to the top entry, where FIRE tries to start the game.
        m.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.FIRE);
        m.await("Sorry|Two players are needed.|OK", 2000, "MProbe", "menu");
        // Player 1 a computer, player 2 back to a computer: no human.
        m.press(Emulator.FIRE, Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT, Emulator.RIGHT);
        m.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.FIRE);
        m.await("Sorry|A human must play.|OK", 2000, "MProbe", "menu");
        // Player 1 human again, player 2 takes player 1's token.
        m.press(Emulator.FIRE, Emulator.DOWN, Emulator.LEFT, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.LEFT);
        m.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.FIRE);
        m.await("Sorry|Tokens must all differ.|OK", 2000, "MProbe", "menu");
        // Dismissing the box leaves the wizard open for corrections.
        m.press(Emulator.FIRE);
        assertEquals(7, m.probe("MProbe", "state"));
    }

    /** Player 2 off, player 3 on with player 1's token: the players who play are compared. */
    @Test
    public void setupComparesTheTokensOfThePlayersWhoPlay() throws Exception {
        m = toSetup();
        m.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT, Emulator.LEFT);
        // Turns player 3 on and moves its token back to player 1's.
        m.press(Emulator.DOWN, Emulator.RIGHT, Emulator.DOWN, Emulator.LEFT, Emulator.LEFT);
        m.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.FIRE);
        m.await("Sorry|Tokens must all differ.|OK", 2000, "MProbe", "menu");
    }

    @Test
    public void rulesPageSetsTheStartingCash() throws Exception {
        m = toSetup();
        m.press(Emulator.UP, Emulator.FIRE, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.RIGHT);
        // The cash choice set here shows up below as 2000 for player 0.
        m.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(7, m.probe("MProbe", "state"));
        startAndWaitForTheHuman(m);
        assertEquals(2000, m.probe("MProbe", "cash", 0) );
    }

    @Test
    public void aTurnRollsMovesBuysAndHandsOnToTheComputer() throws Exception {
        m = toSetup();
        startAndWaitForTheHuman(m);
        rollToTheBuyOffer(m);
        m.press(Emulator.FIRE);
        assertEquals(0, m.probe("MProbe", "owner", 3));
        // 1440 is the cash after the $60 price, so the default start is 1500.
        assertEquals(1440, m.probe("MProbe", "cash", 0));
        m.await("[you]|>End turn|Trade|Board", 2000, "MProbe", "menu");
        // Recorded before ending the turn, to prove that the computer moved during its own turn.
        int computer = (Integer) m.probe("MProbe", "position", 1);
        m.press(Emulator.FIRE);
        awaitHumanTurn(m);
        assertEquals(true, computer != (Integer) m.probe("MProbe", "position", 1));
    }

    @Test
    public void aPauseFromTheHostOpensThePauseBoxAndTheGameGoesOnWithKeys() throws Exception {
        m = toSetup();
        startAndWaitForTheHuman(m);
        pauseAndResume(m);
        // Resuming does not return straight to play: the pause box waits for a key.
        m.await("Game paused| |OK", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        awaitHumanTurn(m);
        m.probe("MProbe", "setPosition", 0, 0);
        m.probe("MProbe", "forceDice", 1, 3);
        m.press(Emulator.FIRE);
        // Rolls 1 and 3 from square 0, so reaching square 4 shows that keys work again.
        m.await(4, 2000, "MProbe", "position", 0);
    }

    @Test
    public void rentFollowsSetsHousesStationsAndUtilities() throws Exception {
        m = toSetup();
        startAndWaitForTheHuman(m);
        m.probe("MProbe", "setOwner", 1, 1);
        // Square 1 owned alone rents for 2. Owning square 3 as well doubles it to 4.
        assertEquals(2, m.probe("MProbe", "rent", 1, 7));
        m.probe("MProbe", "setOwner", 1, 3);
        assertEquals(4, m.probe("MProbe", "rent", 1, 7));
        m.probe("MProbe", "setHouses", 1, 2);
        // With 2 houses the rent is 30, and with 5 it is 250.
        assertEquals(30, m.probe("MProbe", "rent", 1, 7));
        m.probe("MProbe", "setHouses", 1, 5);
        assertEquals(250, m.probe("MProbe", "rent", 1, 7));
        m.probe("MProbe", "setHouses", 3, -1);
        // A house count of -1 on square 3 gives no rent.
        assertEquals(0, m.probe("MProbe", "rent", 3, 7));
        m.probe("MProbe", "setOwner", 1, 5);
        m.probe("MProbe", "setOwner", 1, 15);
        // Owning both squares 5 and 15 gives 50.
        assertEquals(50, m.probe("MProbe", "rent", 5, 7));
        m.probe("MProbe", "setOwner", 1, 12);
        // The 7 is multiplied: 4 × 7 = 28 with one utility, and 10 × 7 = 70 once square 28 is
        // owned too.
        assertEquals(28, m.probe("MProbe", "rent", 12, 7));
        m.probe("MProbe", "setOwner", 1, 28);
        assertEquals(70, m.probe("MProbe", "rent", 12, 7));
    }

    @Test
    public void everyCardTypeDoesItsWork() throws Exception {
        m = toSetup();
        startAndWaitForTheHuman(m);
        m.probe("MProbe", "setCash", 0, 1000);
        m.probe("MProbe", "setCash", 1, 1000);
        m.probe("MProbe", "applyCard", 0, 1);
        // Starting from 1000, card 1 adds 200 and card 2 then takes 50.
        assertEquals(1200, m.probe("MProbe", "cash", 0));
        m.probe("MProbe", "applyCard", 0, 2);
        assertEquals(1150, m.probe("MProbe", "cash", 0));
        m.probe("MProbe", "applyCard", 0, 8);
        // Card 8 moves 10 from player 1 to player 0: 1150 becomes 1160, and 1000 becomes 990.
        assertEquals(1160, m.probe("MProbe", "cash", 0));
        assertEquals(990, m.probe("MProbe", "cash", 1));
        m.probe("MProbe", "applyCard", 1, 14);
        // Card 14 moves 50 the other way: 1160 becomes 1110, and 990 becomes 1040.
        assertEquals(1110, m.probe("MProbe", "cash", 0));
        assertEquals(1040, m.probe("MProbe", "cash", 1));
        m.probe("MProbe", "setOwner", 0, 1);
        m.probe("MProbe", "setHouses", 1, 2);
        m.probe("MProbe", "setOwner", 0, 3);
        m.probe("MProbe", "setHouses", 3, 5);
        m.probe("MProbe", "applyCard", 0, 13);
        // The charge follows the houses on squares 1 and 3 and totals 195.
        assertEquals(1110 - 80 - 115, m.probe("MProbe", "cash", 0));
        m.probe("MProbe", "setCash", 0, 1000);
        m.probe("MProbe", "setPosition", 0, 30);
        m.probe("MProbe", "applyCard", 1, 1);
        // Moving from 30 to 24 goes round the board, and the cash rises from 1000 to 1200.
        assertEquals(24, m.probe("MProbe", "position", 0));
        assertEquals(1200, m.probe("MProbe", "cash", 0));
        m.probe("MProbe", "setPosition", 0, 7);
        m.probe("MProbe", "applyCard", 1, 4);
        assertEquals(15, m.probe("MProbe", "position", 0));
        m.probe("MProbe", "setPosition", 0, 7);
        m.probe("MProbe", "applyCard", 1, 3);
        assertEquals(12, m.probe("MProbe", "position", 0));
        m.probe("MProbe", "setPosition", 0, 7);
        m.probe("MProbe", "applyCard", 1, 8);
        // From square 7, these cards move the human on to 15 and 12, or back three squares to 4.
        assertEquals(4, m.probe("MProbe", "position", 0));
        m.probe("MProbe", "applyCard", 0, 4);
        assertEquals(true, m.probe("MProbe", "keepsCard", 0));
        m.probe("MProbe", "applyCard", 1, 9);
        assertEquals(10, m.probe("MProbe", "position", 0));
        // Card 9 puts the human on square 10 with jailTurns 0, as the third double does below.
        assertEquals(0, m.probe("MProbe", "jailTurns", 0));
    }

    @Test
    public void aThirdDoubleSendsToJail() throws Exception {
        m = toSetup();
        startAndWaitForTheHuman(m);
        m.probe("MProbe", "setPosition", 0, 0);
        m.probe("MProbe", "forceDice", 2, 2);
        m.press(Emulator.FIRE);
        // Rolling 2 and 2 from square 0 lands on square 4, the income tax.
        m.await("Player 1|pays income tax:|$200|OK", 2000, "MProbe", "menu");
        m.probe("MProbe", "forceDice", 3, 3);
        m.press(Emulator.FIRE, Emulator.FIRE);
        m.await(TURN_MENU, 2000, "MProbe", "menu");
        // Rolling 3 and 3 after the tax box moves on from 4 to 10, which is the second double.
        assertEquals(10, m.probe("MProbe", "position", 0));
        m.probe("MProbe", "forceDice", 1, 1);
        m.press(Emulator.FIRE);
        m.await("Player 1|Third double: to jail!|OK", 2000, "MProbe", "menu");
        // A third double stays at square 10 with jailTurns 0 instead of moving 2.
        assertEquals(10, m.probe("MProbe", "position", 0));
        assertEquals(0, m.probe("MProbe", "jailTurns", 0));
        m.press(Emulator.FIRE);
        m.await("[you]|>End turn|Trade|Board", 2000, "MProbe", "menu");
    }

    @Test
    public void jailIsLeftByBailCardDoublesOrOnTheThirdTurn() throws Exception {
        m = toSetup();
        startAndWaitForTheHuman(m);
        // The true here makes the turn menu offer Use card.
        m.probe("MProbe", "jail", 0, 1, true);
        m.press(Emulator.RIGHT_SOFT);
        m.await("[you]|>Roll the dice|Use card|Pay bail|Trade|Board", 2000, "MProbe", "menu");
        m.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertEquals(-1, m.probe("MProbe", "jailTurns", 0));
        // Pay bail frees the human (jailTurns -1) at a cost of 50: 1500 becomes 1450.
        assertEquals(1450, m.probe("MProbe", "cash", 0));
        m.probe("MProbe", "jail", 0, 1, true);
        m.press(Emulator.RIGHT_SOFT, Emulator.DOWN, Emulator.FIRE);
        assertEquals(-1, m.probe("MProbe", "jailTurns", 0));
        // Using the card frees the human and gives the card up.
        assertEquals(false, m.probe("MProbe", "keepsCard", 0));
        m.probe("MProbe", "jail", 0, 1, false);
        m.probe("MProbe", "forceDice", 1, 2);
        m.press(Emulator.RIGHT_SOFT, Emulator.FIRE);
        m.await("Player 1|No double: stays in jail.|OK", 2000, "MProbe", "menu");
        // Rolling 1 and 2 in jail is not a double, so the human stays on 10.
        assertEquals(10, m.probe("MProbe", "position", 0));
        m.probe("MProbe", "jail", 0, 1, false);
        m.probe("MProbe", "forceDice", 2, 2);
        m.press(Emulator.FIRE, Emulator.RIGHT_SOFT, Emulator.FIRE);
        // A double of 2 and 2 leaves jail and moves from 10 to 14.
        m.await(14, 2000, "MProbe", "position", 0);
        m.press(Emulator.FIRE);
        m.probe("MProbe", "jail", 0, 3, false);
        m.probe("MProbe", "forceDice", 1, 2);
        m.press(Emulator.RIGHT_SOFT, Emulator.FIRE);
        m.await("Player 1|No double: stays in jail.|OK", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        // On the third jail turn a failed roll leaves only Pay bail.
        m.await("[you]|>Pay bail|Trade|Board", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        // Paying then moves the human by the 1 and 2 already rolled, from 10 to 13.
        m.await(13, 2000, "MProbe", "position", 0);
    }

    @Test
    public void boardViewShowsAPropertysInfoCard() throws Exception {
        m = toSetup();
        startAndWaitForTheHuman(m);
        m.probe("MProbe", "setPosition", 0, 39);
        m.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        // Placing the human on square 39 makes the board view open on Mayfair Court.
        m.await(24, 2000, "MProbe", "state");
        m.press(Emulator.FIRE);
        m.await("Board|For sale|Property info|>Trade|Close", 2000, "MProbe", "menu");
        m.press(Emulator.UP, Emulator.FIRE);
        assertEquals("Property info|Mayfair Court|Rent: $50|1 house|$200|2 houses|$600|3 houses|$1,400|4 houses|$1,700"
                + "|Hotel: $2,000|Mortgage: $200|House: $200|Hotel: $200 + 4 houses|Price: $400", m.probe("MProbe", "menu"));
        m.press(Emulator.FIRE, Emulator.RIGHT_SOFT);
        // Closing the info card and the board view returns to state 13.
        m.await(13, 2000, "MProbe", "state");
    }
}
