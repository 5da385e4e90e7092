/*
 * One two-player classic game is built once and shared by every test, so cash, cards, houses and
 * the board position carry over from test to test. Most tests go through land or computerLands.
 * These set cash through FProbe, put a token a few squares short of a target square, and press the
 * digit that spins exactly that many. settle then polls until the square's effect is done.
 * Assertions read the results back through FProbe, and FGames plays any turns in between.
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

/**
 * A classic game of program F against one computer player, played with keys: the wheel cheat
 * (digits set the spin) lands the tokens on the squares under test. The tests share the game and
 * run in name order; the last one retires both players.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FGameTest {
    /**
     * Passed wherever an FProbe method takes a player, standing for the human; the computer's seat
     * is read from the game instead.
     */
    private static final int HUMAN = -1;
    /**
     * The retirement square: computerLands skips settle for it, and the last test sends both
     * players there.
     */
    private static final int RETIRE = 91;
    private static Emulator f;
    /**
     * Seat index of the computer player, read once in startGame after the start order is decided.
     */
    private static int computer;

    @BeforeClass
    public static void startGame() throws Exception {
        f = FGames.newClassic(2);
        // Start order: the human spins 2 (the first digit only arms the cheat), the computer 9.
        long end = System.currentTimeMillis() + 60000;
        // Runs until the board is showing in state 20, the state in which FGames.playOn answers
        // with a digit. Fire is pressed off the board and in state 28, and the deadline fails the
        // setup after a minute.
        while (!(Boolean) f.probe("FProbe", "onTheBoard") || (Integer) f.probe("FProbe", "state") != 20) {
            if (!(Boolean) f.probe("FProbe", "onTheBoard") || (Integer) f.probe("FProbe", "state") == 28) {
                f.press(Emulator.FIRE);
            }
            Thread.sleep(100);
            assertTrue(System.currentTimeMillis() < end);
        }
        f.press('7', '2');
        // The computer's digit is pressed only once the game reaches state 7, after the human's
        // spin has been taken.
        f.await(7, 10000, "FProbe", "state");
        f.press('9');
        FGames.toHumanTurn(f);
        // Read only after the start order is done, so the seat index is final; any cards dealt so
        // far are then cleared.
        computer = (Integer) f.probe("FProbe", "computer");
        f.probe("FProbe", "clearCards");
    }

    @AfterClass
    public static void stop() throws Exception {
        if (f != null) {
            f.stop();
        }
    }

    /** The human's token goes the given number of squares before the target and spins that number. */
    private static void land(int target, int steps) throws Exception {
        land(target, steps, -1);
    }

    /** The same, with the human's cash set first (unless it is -1). */
    private static void land(int target, int steps, int cash) throws Exception {
        land(target, steps, cash, -1);
    }

    /** The same, with the computer player's cash set too (unless it is -1). */
    private static void land(int target, int steps, int cash, int computerCash) throws Exception {
        FGames.toHumanTurn(f);
        if (cash >= 0) {
            f.probe("FProbe", "setCharge", HUMAN, cash);
        }
        if (computerCash >= 0) {
            f.probe("FProbe", "setCharge", computer, computerCash);
        }
        // Cleared so the spin pays no other player; test l sets a lucky number on purpose and
        // clears it again afterwards.
        f.probe("FProbe", "clearLuckyNumbers");
        f.probe("FProbe", "placeBefore", HUMAN, target, steps);
        // Because the token starts exactly steps squares short, this digit lands it on the target.
        // The key is repeated until humanTurn turns false, which shows the spin was taken.
        f.pressUntil('0' + steps, false, "FProbe", "humanTurn");
        // Returns only once the square is resolved, so the caller's asserts see final cash, loans
        // and counts.
        settle(HUMAN, target);
    }

    /** Waits for the computer player's turn and spins for it from the given square. */
    private static void computerLands(int target, int steps, int cash) throws Exception {
        computerLands(target, steps, cash, -1);
    }

    /** The same, with the human's cash set too (unless it is -1). */
    private static void computerLands(int target, int steps, int cash, int humanCash) throws Exception {
        // Cash is set only once the computer's turn has come, so the turns played in between
        // cannot change it.
        FGames.playTo(f, "computerTurn");
        f.probe("FProbe", "setCharge", computer, cash);
        if (humanCash >= 0) {
            f.probe("FProbe", "setCharge", HUMAN, humanCash);
        }
        f.probe("FProbe", "placeBefore", computer, target, steps);
        f.pressUntil('0' + steps, false, "FProbe", "computerTurn");
        // For retirement no landing is awaited; test z waits on the screen mode instead.
        if (target != RETIRE) {
            settle(computer, target);
        }
    }

    /** Waits until the token has landed on the square and the square is resolved. */
    private static void settle(int car, int square) throws Exception {
        // Polls every 50 ms for up to 20 seconds; on timeout the failure message is FProbe's
        // describe text of the game.
        long end = System.currentTimeMillis() + 20000;
        while (!(Boolean) f.probe("FProbe", "landedOn", car, square)) {
            assertTrue((String) f.probe("FProbe", "describe"), System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Shorthand for FProbe methods that return an Integer; the cast throws if one returns anything
     * else.
     */
    private static int value(String method, Object... args) throws Exception {
        return (Integer) f.probe("FProbe", method, args);
    }

    @Test
    public void a_startOrderPutsTheHighestSpinFirst() throws Exception {
        // The human spun 2 and the computer 9, so the computer plays first and holds seat 0.
        assertEquals(0, computer);
    }

    @Test
    public void b_paydayPaysTheSalaryAndABillLargerThanTheCashTakesALoan() throws Exception {
        FGames.toHumanTurn(f);
        // Career 0 is given first so the salary read next stays fixed for both paydays below.
        f.probe("FProbe", "giveCareer", HUMAN, 0);
        int salary = value("salary", HUMAN);
        land(15, 2, 0);
        assertEquals(salary - 10000, value("charge", HUMAN));
        int loans = value("loans", HUMAN);
        land(22, 2, 0);
        // With no cash, one loan adds 20000 and the bill of 10000 is paid from it, leaving 10000.
        assertEquals(20000 - 10000, value("charge", HUMAN));
        assertEquals(loans + 1, value("loans", HUMAN));
    }

    @Test
    public void c_collectLifeTileAndShareTheWealthCard() throws Exception {
        land(26, 2, 0);
        assertEquals(20000, value("charge", HUMAN));
        int tiles = value("tiles", HUMAN);
        int pile = value("tilePile");
        land(37, 2);
        assertEquals(tiles + 1, value("tiles", HUMAN));
        assertEquals(pile - 1, value("tilePile"));
        int cards = value("cards", HUMAN);
        land(19, 2);
        assertEquals(cards + 1, value("cards", HUMAN));
        // Cleared so the card dealt on square 19 plays no part in later tests.
        f.probe("FProbe", "clearCards");
    }

    @Test
    public void d_marriageChildrenTaxesAndLosingATurn() throws Exception {
        land(20, 2);
        assertTrue((Boolean) f.probe("FProbe", "married", HUMAN));
        int children = value("children", HUMAN);
        land(36, 2);
        assertEquals(children + 2, value("children", HUMAN));
        land(32, 2, 100000);
        // Square 32 charges 5000 per child; with 0 children before square 36, 100000 - 5000 * 2
        // leaves 90000.
        assertEquals(100000 - 5000 * (children + 2), value("charge", HUMAN));
        land(28, 2, 50000);
        assertEquals(50000 - 10000, value("charge", HUMAN));
        land(59, 2, 50000);
        // Square 59 pays 10000: 50000 becomes 60000.
        assertEquals(60000, value("charge", HUMAN));
        land(30, 2);
        assertTrue((Boolean) f.probe("FProbe", "done", HUMAN));
    }

    @Test
    public void e_bonusSpinTakesFromEveryPlayerAndJackpotPaysFromTheBank() throws Exception {
        // The human starts at 0 and the computer at 100000, so the amounts moved by the bonus spin
        // can be read straight off both balances.
        land(27, 2, 0, 100000);
        f.await(true, 15000, "FProbe", "humanSpin");
        f.pressUntil('8', false, "FProbe", "humanSpin");
        // The '8' spin takes 10000 from the other player: the human goes from 0 to 10000 and the
        // computer from 100000 to 90000.
        f.await(10000, 15000, "FProbe", "charge", HUMAN);
        assertEquals(90000, value("charge", computer));
        land(50, 3, 0);
        f.await(true, 15000, "FProbe", "humanSpin");
        int charge = value("charge", HUMAN);
        f.pressUntil('5', false, "FProbe", "humanSpin");
        // The cash read just before the spin is the base; the '5' on this square pays 50000 from
        // the bank, not from the computer.
        f.await(charge + 50000, 15000, "FProbe", "charge", HUMAN);
    }

    @Test
    public void f_careerChangeDealsANewCareer() throws Exception {
        int card = value("careerCard", HUMAN);
        land(33, 2);
        long end = System.currentTimeMillis() + 20000;
        // Fire answers each career screen until a card different from the old one is held and play
        // is back on RaceScreen, for up to 20 seconds.
        while (value("careerCard", HUMAN) == card || !"RaceScreen".equals(f.probe("FProbe", "mode"))) {
            f.press(Emulator.FIRE);
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void g_spinToWinPaysTenTimesTheBetOnAHit() throws Exception {
        land(31, 2);
        f.await("TileSelectScreen", 5000, "FProbe", "mode");
        // RIGHT moves the selection, and the two fires confirm it and the bet before the wheel is
        // offered.
        f.press(Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE);
        f.await(true, 15000, "FProbe", "humanSpin");
        int charge = value("charge", HUMAN);
        f.pressUntil('2', false, "FProbe", "humanSpin");
        // A '2' is a hit and pays 50000, ten times the bet, so the bet placed here is 5000.
        f.await(charge + 50000, 15000, "FProbe", "charge", HUMAN);
    }

    @Test
    public void h_aHouseTooDearIsBoughtWithLoans() throws Exception {
        // The human's house is removed first so square 52 offers one again.
        f.probe("FProbe", "clearHouse", HUMAN);
        int loans = value("loans", HUMAN);
        land(52, 2, 0);
        f.await("SelectionScreen", 5000, "FProbe", "mode");
        f.pressUntil(Emulator.FIRE, "RaceScreen", "FProbe", "mode");
        int cost = value("houseCost", HUMAN);
        assertTrue(cost > 0);
        // With no cash the whole cost comes from 20000 loans; (cost + 19999) / 20000 rounds up, so
        // a cost of 50000 needs 3 loans.
        assertEquals(loans + (cost + 19999) / 20000, value("loans", HUMAN));
    }

    @Test
    public void i_theForkTakesTheChosenRoad() throws Exception {
        land(34, 2);
        f.await("ChoiceMenu", 5000, "FProbe", "mode");
        // The choice text joins the two options and the word between them with '|'.
        assertEquals("Family road|or|Quiet road", f.probe("FProbe", "choice"));
        // DOWN selects the second option, Quiet road.
        f.press(Emulator.DOWN, Emulator.FIRE);
        FGames.toHumanTurn(f);
        assertEquals(41, value("square", HUMAN));
        f.pressUntil('2', false, "FProbe", "humanTurn");
        // A spin of 2 from square 41 on this road ends on 43.
        settle(HUMAN, 43);
    }

    @Test
    public void j_computerBuysTheDearestHouseItCanPayFor() throws Exception {
        f.probe("FProbe", "clearHouse", computer);
        computerLands(52, 2, 50000);
        assertEquals(0, value("houseCost", computer));
        // With 50000 no house is bought and houseCost stays 0; with 130000 the 120000 house is
        // bought, leaving 130000 - 120000 = 10000.
        computerLands(52, 2, 130000);
        assertEquals(120000, value("houseCost", computer));
        assertEquals(10000, value("charge", computer));
    }

    @Test
    public void k_computerPlaysShareTheWealthUnlessTheVictimIsExempt() throws Exception {
        f.probe("FProbe", "clearCards");
        f.probe("FProbe", "giveCard", computer, 1);
        // Square 22 bills the computer 10000, and its card makes the human pay half. The computer
        // ends at 100000 - 10000 + 5000 and the human at 100000 - 5000, both 95000.
        computerLands(22, 2, 100000, 100000);
        f.await(95000, 10000, "FProbe", "charge", HUMAN);
        assertEquals(95000, value("charge", computer));
        f.probe("FProbe", "giveCard", computer, 1);
        f.probe("FProbe", "giveCard", HUMAN, 2);
        computerLands(22, 2, 100000, 95000);
        assertEquals(95000, value("charge", HUMAN));
        // Card 2 exempts the human: the human's cash stays at 95000 and card 2 is used up.
        assertFalse((Boolean) f.probe("FProbe", "hasCard", HUMAN, 2));
    }

    @Test
    public void l_spinningAnotherPlayersLuckyNumberPaysThem() throws Exception {
        FGames.toHumanTurn(f);
        f.probe("FProbe", "setCharge", computer, 0);
        f.probe("FProbe", "setLuckyNumber", computer, 5);
        // The human spins 5, the computer's lucky number, so the computer is paid 10000 from a
        // balance of 0.
        f.probe("FProbe", "placeBefore", HUMAN, 87, 5);
        f.pressUntil('5', false, "FProbe", "humanTurn");
        settle(HUMAN, 87);
        assertEquals(10000, value("charge", computer));
        f.probe("FProbe", "clearLuckyNumbers");
    }

    /**
     * Both players retire with nothing but their cash, the human with 80000 and the computer with
     * 50000, and no retirement tiles are left to add: the human, second in the seat order, wins.
     */
    @Test
    public void z_retiredPlayersAreRankedByTheirScore() throws Exception {
        f.probe("FProbe", "emptyRetirementPile");
        f.probe("FProbe", "clearLife", HUMAN);
        land(RETIRE, 2, 80000);
        f.await("ChoiceMenu", 5000, "FProbe", "mode");
        f.pressUntil(Emulator.FIRE, "Ranking", "FProbe", "mode");
        // Fire is pressed past the ranking until ready says the human has retired and waits.
        f.pressUntil(Emulator.FIRE, true, "FProbe", "ready", HUMAN);
        f.probe("FProbe", "clearLife", computer);
        computerLands(RETIRE, 2, 50000);
        f.await("InfoPanel", 10000, "FProbe", "mode");
        // The results list each player as name and score, ranked, with ' | ' between entries.
        assertEquals(f.probe("FProbe", "name", HUMAN) + " 80000 | " + f.probe("FProbe", "name", computer) + " 50000",
                f.probe("FProbe", "results"));
    }
}
