/*
 * Drives program M through emulator key presses and reads or sets its state with MProbe calls,
 * which run inside the program and reach its engine objects. Each test starts a game at the
 * human's turn through MGameTest's helpers. It forces dice, owners, cash and positions with
 * probes, then presses keys and waits on the menu text or screen id the engine shows next. The
 * emulator in m is stopped after every test; the save tests stop it themselves, start a new one
 * and put it back in m.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Program M's auctions, building, mortgages, trades, debt, the end of a game and continuing a saved one. */
public class MPlayTest {
    private Emulator m;

    @After
    public void stop() throws Exception {
        // A test that fails before a game is started leaves m null.
        if (m != null) {
            m.stop();
        }
    }

    private static Emulator game() throws Exception {
        // Called without the true that savedGame passes, so the game runs without the record
        // stores that savedGame sets up for restarts.
        Emulator m = MGameTest.toSetup();
        MGameTest.startAndWaitForTheHuman(m);
        return m;
    }

    /** The human rolls from GO to square 10 and ends the turn; the computer's roll takes it from GO to square 10 too. */
    private void handOnToTheComputer() throws Exception {
        // Setting the position before forcing the dice makes the forced 4 and 6 total 10 from GO.
        m.probe("MProbe", "setPosition", 0, 0);
        m.probe("MProbe", "forceDice", 4, 6);
        m.press(Emulator.FIRE);
        m.await("[you]|>End turn|Trade|Board", 2000, "MProbe", "menu");
        // The computer's start square and dice are set while the human's end-turn menu is still
        // open, so they are in place before the FIRE below ends the turn and the computer rolls.
        m.probe("MProbe", "setPosition", 1, 0);
        m.probe("MProbe", "forceDice", 4, 6);
        m.press(Emulator.FIRE);
    }

    @Test
    public void auctionRulesDecideWinnerAndPrice() throws Exception {
        m = game();
        // Under rule 0, seat 0's 300 beats 200 and it pays 210, ten above the losing bid; under
        // rule 2 the same bids cost the winner its own 300.
        assertEquals("0 210", m.probe("MProbe", "auction", 0, 21, 300, 200));
        assertEquals("0 300", m.probe("MProbe", "auction", 2, 23, 300, 200));
        // With both bids at -1 the winner comes back as -2, a negative seat, so the probe prints
        // price 0 and square 24 keeps no owner.
        assertEquals("-2 0", m.probe("MProbe", "auction", 2, 24, -1, -1));
        assertEquals(0, m.probe("MProbe", "owner", 21));
        assertEquals(-1, m.probe("MProbe", "owner", 24));
    }

    @Test
    public void aDeclinedSquareIsAuctionedAndTheHumanCanWinIt() throws Exception {
        m = game();
        MGameTest.rollToTheBuyOffer(m);
        // DOWN moves to No on the buy offer, declining the square.
        m.press(Emulator.DOWN, Emulator.FIRE);
        m.await(29, 2000, "MProbe", "state");
        // FIRE clears whatever comes before the human's bid menu, up to 20 tries 300 ms apart,
        // about 6 seconds.
        for (int i = 0; i < 20 && !"Auction|>Bid|Pass|Info|Board".equals(m.probe("MProbe", "menu")); i++) {
            m.press(Emulator.FIRE);
            Thread.sleep(300);
        }
        // Bid is chosen and 900 typed in before the closing FIRE.
        m.press(Emulator.FIRE, Emulator.DOWN, '9', '0', '0', Emulator.FIRE);
        // the others' bids are closed, and a later turn to bid is passed
        for (int i = 0; i < 40 && (Integer) m.probe("MProbe", "state") == 29; i++) {
            if ("Auction|>Bid|Pass|Info|Board".equals(m.probe("MProbe", "menu"))) {
                // When the bid menu comes back, DOWN moves to Pass so the human does not bid
                // again; other screens are just confirmed.
                m.press(Emulator.DOWN);
            }
            m.press(Emulator.FIRE);
            Thread.sleep(300);
        }
        assertEquals(0, m.probe("MProbe", "owner", 3));
        // Winning at 900 leaves 1500 - 900 = 600 of the starting cash.
        assertEquals(600, m.probe("MProbe", "cash", 0));
    }

    /** The human owns squares 1 and 3, a full set, and asks to build a second house on square 1. */
    private void buildOnAFullSet() throws Exception {
        m.probe("MProbe", "setOwner", 0, 1);
        m.probe("MProbe", "setOwner", 0, 3);
        // Seat 0 is put on square 1 before Board, the third row of the turn menu, is chosen.
        m.probe("MProbe", "setPosition", 0, 1);
        m.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        m.await(24, 2000, "MProbe", "state");
        m.press(Emulator.FIRE);
        // FIRE on the square opens its menu, where Build is the first row.
        m.await("Board|>Build|Mortgage|Property info|Trade|Close", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        m.await(25, 2000, "MProbe", "state");
        m.press(Emulator.UP, Emulator.UP, Emulator.FIRE);
    }

    @Test
    public void housesAreBuiltEvenlyOnAFullSetAndSquaresMortgaged() throws Exception {
        m = game();
        // a second house on square 1 brings square 3 its first
        buildOnAFullSet();
        // Three houses at $50 each, two on square 1 and one on square 3 to keep the set even, so
        // 1500 - 150 = 1350.
        m.await("Buildings|Buy buildings for|Total: $150?| |>Yes|No", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        m.await(24, 2000, "MProbe", "state");
        assertEquals(2, m.probe("MProbe", "houses", 1));
        assertEquals(1, m.probe("MProbe", "houses", 3));
        assertEquals(1350, m.probe("MProbe", "cash", 0));
        // selling gives back half the price
        m.press(Emulator.FIRE, Emulator.FIRE);
        m.await(25, 2000, "MProbe", "state");
        // The second row of the building screen sells, and one house comes back at half of $50.
        m.press(Emulator.DOWN, Emulator.FIRE);
        m.await("Buildings|Sell buildings for|Total: $25?| |>Yes|No", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        m.await(24, 2000, "MProbe", "state");
        assertEquals(1, m.probe("MProbe", "houses", 1));
        // 1350 + 25 = 1375.
        assertEquals(1375, m.probe("MProbe", "cash", 0));
        // The set's houses are cleared through the probe, and the square menu's second row then
        // mortgages square 1.
        m.probe("MProbe", "setHouses", 1, 0);
        m.probe("MProbe", "setHouses", 3, 0);
        m.press(Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        // A mortgaged square reads -1 houses; the mortgage paid 30, so 1375 + 30 = 1405.
        assertEquals(-1, m.probe("MProbe", "houses", 1));
        assertEquals(1405, m.probe("MProbe", "cash", 0));
        m.press(Emulator.FIRE);
        // The second row of the square menu now reads Unmortgage.
        m.await("Board|>Build|Unmortgage|Property info|Trade|Close", 2000, "MProbe", "menu");
        m.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(0, m.probe("MProbe", "houses", 1));
        // Lifting the mortgage costs 33, the 30 lent plus 3: 1405 - 33 = 1372.
        assertEquals(1372, m.probe("MProbe", "cash", 0));
    }

    @Test
    public void theBankRunsOutOfHouses() throws Exception {
        m = game();
        // With one house left in the bank, the same request is cut to that one house at $50.
        m.probe("MProbe", "setHousesLeft", 1);
        buildOnAFullSet();
        m.await("Buildings|Buy buildings for|Total: $50?| |>Yes|No", 2000, "MProbe", "menu");
    }

    @Test
    public void aComputerBuildsOnItsFullSetWithMoneyToSpare() throws Exception {
        m = game();
        // Seat 1 gets squares 37 and 39 and 5000 in cash before its turn.
        m.probe("MProbe", "setOwner", 1, 37);
        m.probe("MProbe", "setOwner", 1, 39);
        m.probe("MProbe", "setCash", 1, 5000);
        handOnToTheComputer();
        MGameTest.awaitHumanTurn(m);
        int houses = (Integer) m.probe("MProbe", "houses", 37) + (Integer) m.probe("MProbe", "houses", 39);
        assertEquals(true, houses > 0);
        // Each house costs 200 here, so the cash must fall by exactly 200 per house built.
        assertEquals(5000 - houses * 200, m.probe("MProbe", "cash", 1));
    }

    @Test
    public void aComputerOffersATradeThatCompletesItsSet() throws Exception {
        m = game();
        // Each side holds one square of the set of 1 and 3, each held five turns, before the
        // computer's turn.
        m.probe("MProbe", "setOwner", 1, 1);
        m.probe("MProbe", "setOwner", 0, 3);
        m.probe("MProbe", "setHeld", 1, 5);
        m.probe("MProbe", "setHeld", 3, 5);
        handOnToTheComputer();
        // The offer may come some way into the computer's turn, hence the longer wait.
        m.await("Player 2|offers a trade. Accept?|>Yes|No", 10000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        // Accepting with Yes hands square 3 to seat 1.
        m.await(1, 2000, "MProbe", "owner", 3);
        MGameTest.awaitHumanTurn(m);
    }

    @Test
    public void aTradeQuestionTooLongForOneRowStillSelectsYes() throws Exception {
        m = game();
        // Text 468 is asked of seat 1 as a trade question; the pattern wants the header, at least
        // one wrapped row with no bar or marker in it, and Yes still selected.
        String menu = (String) m.probe("MProbe", "ask", 1, 468);
        assertTrue(menu, menu.matches("Player 2\\|It is your birthday:(\\|[^|>]+)+\\|>Yes\\|No"));
    }

    /** A hotel 6 squares ahead is reached by 5 of the 36 rolls of two dice. */
    @Test
    public void theComputerKeepsBackTheRentItIsLikelyToPayOnItsNextRoll() throws Exception {
        m = game();
        m.probe("MProbe", "setOwner", 0, 27);
        m.probe("MProbe", "setHouses", 27, 5);
        m.probe("MProbe", "setPosition", 1, 21);
        // Rent for square 27 with five houses, with a dice total of 7 set on the table.
        int hotel = (Integer) m.probe("MProbe", "rent", 27, 7);
        assertEquals(1150, hotel);
        // The reserve is rent times 5/36 in integer division: 1150 * 5 / 36 = 159.
        assertEquals(hotel * 5 / 36, m.probe("MProbe", "reserve", 1));
    }

    @Test
    public void theComputerTakesAGoodTradeAndRefusesABadOne() throws Exception {
        m = game();
        m.probe("MProbe", "setOwner", 0, 39);
        m.probe("MProbe", "setOwner", 1, 1);
        // DOWN then FIRE on the turn menu opens the trade screen.
        m.press(Emulator.DOWN, Emulator.FIRE);
        m.await(31, 2000, "MProbe", "state");
        m.press(Emulator.FIRE);
        m.await(2, 2000, "MProbe", "focus");
        // The human asks for seat 1's square 1 while offering nothing.
        m.probe("MProbe", "offer", 1);
        m.press(Emulator.FIRE);
        m.await(true, 2000, "MProbe", "menuOpen");
        m.press(Emulator.UP, Emulator.FIRE);
        m.await("Player 2|asks for more. Accept?|>Yes|No", 2000, "MProbe", "menu");
        // Seat 1 answers by asking for more; DOWN and FIRE refuse, and square 1 stays with seat 1.
        m.press(Emulator.DOWN, Emulator.FIRE);
        m.await("Player 1|refuses the trade.|OK", 2000, "MProbe", "menu");
        assertEquals(1, m.probe("MProbe", "owner", 1));
        m.press(Emulator.FIRE);
        MGameTest.awaitHumanTurn(m);
        m.press(Emulator.DOWN, Emulator.FIRE);
        m.await(31, 2000, "MProbe", "state");
        m.press(Emulator.FIRE);
        // Offering square 39 for square 1 is accepted and the two squares change hands.
        m.probe("MProbe", "offer", 39);
        m.probe("MProbe", "offer", 1);
        m.press(Emulator.FIRE);
        m.await(true, 2000, "MProbe", "menuOpen");
        m.press(Emulator.UP, Emulator.FIRE);
        m.await("Player 2|accepts the trade.|OK", 2000, "MProbe", "menu");
        assertEquals(0, m.probe("MProbe", "owner", 1));
        assertEquals(1, m.probe("MProbe", "owner", 39));
    }

    @Test
    public void aComputerInDebtSellsAndAHumanWhoGivesUpEndsTheGame() throws Exception {
        m = game();
        m.probe("MProbe", "setOwner", 1, 39);
        // Seat 1 starts 100 in debt and owns square 39.
        m.probe("MProbe", "setCash", 1, -100);
        m.probe("MProbe", "setPosition", 0, 0);
        // 1 and 3 take the human from GO to square 4, which charges $200 income tax.
        m.probe("MProbe", "forceDice", 1, 3);
        m.press(Emulator.FIRE);
        m.await("Player 1|pays income tax:|$200|OK", 2000, "MProbe", "menu");
        m.probe("MProbe", "setPosition", 1, 0);
        m.probe("MProbe", "forceDice", 4, 6);
        // Two FIREs confirm the tax and end the turn; the computer then rolls 10 from GO.
        m.press(Emulator.FIRE, Emulator.FIRE);
        MGameTest.awaitHumanTurn(m);
        // The computer cleared its debt by mortgaging square 39, which reads -1 houses, and its
        // cash ends at zero or more.
        assertEquals(-1, m.probe("MProbe", "houses", 39));
        assertEquals(true, (Integer) m.probe("MProbe", "cash", 1) >= 0);
        m.probe("MProbe", "setCash", 0, -10);
        // With the human 10 in debt, the right soft key opens a menu with Give up selected.
        m.press(Emulator.RIGHT_SOFT);
        m.await("[you]|Raise money|>Give up|Trade|Board", 2000, "MProbe", "menu");
        // The game count read from stat -3 must be the same after the human gives up.
        int games = (Integer) m.probe("MProbe", "stat", -3);
        m.press(Emulator.FIRE);
        m.await("Player 1|is out of the game.|OK", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        m.await("Player 2|wins the game!|OK", 2000, "MProbe", "menu");
        assertEquals(false, m.probe("MProbe", "running"));
        assertEquals(games, m.probe("MProbe", "stat", -3));
        m.press(Emulator.FIRE);
        m.await("[you]|>Property info|New game|Main menu|Trade|Board", 2000, "MProbe", "menu");
        // Main menu, the third row, returns to the title.
        m.press(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        m.await("Property Board|>New game|Settings|Statistics|Exit", 2000, "MProbe", "menu");
    }

    /** A game whose record stores are kept across a restart, from a clean start to the human's turn. */
    private static Emulator savedGame() throws Exception {
        // Clearing the stores first means no earlier save is there to be continued.
        Emulator.clearStores();
        Emulator m = MGameTest.toSetup(true);
        MGameTest.startAndWaitForTheHuman(m);
        return m;
    }

    /** Ends the MIDlet, which saves the game, starts it again and chooses Continue in the title menu. */
    private void restartAndContinue() throws Exception {
        m.stop();
        m = Emulator.start("com.ea.monopoly.MonopolyMIDlet", true);
        // Loading may take up to 10 seconds; the title now offers Continue because the stopped
        // game was saved.
        m.await(2, 10000, "MProbe", "state");
        m.await("Property Board|>New game|Continue|Settings|Statistics|Exit", 2000, "MProbe", "menu");
        m.press(Emulator.DOWN, Emulator.FIRE);
        // Continue leads to screen 13, the turn screen.
        m.await(13, 2000, "MProbe", "state");
    }

    @Test
    public void anExitSavesTheGameAndContinueRestoresIt() throws Exception {
        m = savedGame();
        m.probe("MProbe", "setOwner", 0, 39);
        m.probe("MProbe", "setHouses", 39, 2);
        // The snapshot holds each seat's cash, position and jail counter and each square's owner
        // and houses.
        String game = (String) m.probe("MProbe", "game");
        restartAndContinue();
        assertEquals(game, m.probe("MProbe", "game"));
        MGameTest.awaitHumanTurn(m);
    }

    @Test
    public void aBuyOfferClosedByThePauseBoxOrLeftInASavedGameIsMadeAgain() throws Exception {
        m = savedGame();
        MGameTest.rollToTheBuyOffer(m);
        // Pausing closes the buy offer; OK on the pause box makes it again, and a saved and
        // continued game makes it once more.
        MGameTest.pauseAndResume(m);
        m.await("Game paused| |OK", 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        m.await(MGameTest.BUY_OFFER, 2000, "MProbe", "menu");
        restartAndContinue();
        m.await(MGameTest.BUY_OFFER, 2000, "MProbe", "menu");
        // Declining it afterwards still starts the auction.
        m.press(Emulator.DOWN, Emulator.FIRE);
        m.await(29, 2000, "MProbe", "state");
    }

    @Test
    public void aCardDrawnBeforeASaveIsShownAgainOnContinueAndItsOkCarriesItOut() throws Exception {
        m = savedGame();
        m.probe("MProbe", "setPosition", 0, 0);
        // Card 13 of deck 1 is put next, and 3 and 4 move the human 7 squares from GO to draw it.
        m.probe("MProbe", "nextCard", 1, 13);
        m.probe("MProbe", "forceDice", 3, 4);
        m.press(Emulator.FIRE);
        String card = "Player 1|Chance|Advance to Mayfair Court.|OK";
        m.await(card, 2000, "MProbe", "menu");
        restartAndContinue();
        m.await(card, 2000, "MProbe", "menu");
        m.press(Emulator.FIRE);
        m.await("Mayfair Court|Price:  $400|Buy this property?|>Yes|No", 2000, "MProbe", "menu");
    }
}
