/*
 * Runs one turn at a time on a board built once from a static table. A spin either starts at once
 * or, for a computer player, after a delay, and it shows a cycling number until its timer ends.
 * When the wheel stops, the token walks square by square toward a stop square, and the square it
 * lands on does its work. That work may open a child screen, which sets phase to WAIT_CHILD until
 * the mode stack returns to the game screen. Money moves are queued and played on the HUD one by
 * one in WAIT_HUD. The outcome is held back in pendingEvent, and event stays BUSY until the HUD is
 * idle, so update() must be called every frame for any turn to finish.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The board engine of program F: the wheel, the tokens' walks along the board, what each square
 * does, the computer players' choices on the squares, forks, retirement and the pass-and-play
 * notices. RaceScreen drives it and reads getEvent() to know when a turn is resolved.
 */
final class GolfHoleScreen
{
    // Square types. Instruction.execute carries out 0, 1, 3, 5, 7, 8, 10, 16, 18 and 21; a walk
    // ends on the stop squares, the types Instruction.isTernary names.
    private static final int PAY = 0, COLLECT = 1, LIFE_TILE = 2, TAXES = 3, SPIN_TO_WIN = 4, BABY = 5,
            SHARE_CARD = 6, PAYDAY = 7, PAYDAY_RAISE = 8, GRADUATION = 9, MARRIAGE = 10, FORK = 11,
            HOUSE = 12, COLLEGE = 16, LOSE_TURN = 18, BONUS_SPIN = 19, JACKPOT_SPIN = 20, PER_CHILD = 21,
            CAREER_CHANGE = 22, SPIN_AGAIN = 23, RETIRE = 24, FORK2 = 25, START = 26;

    /** Events RaceScreen waits on. */
    private static final int BUSY = -1, RESOLVED = 0, EVENT_CAREER = 22, EVENT_SPIN_FOR_ACTION = 40,
            EVENT_START_ORDER = 41, EVENT_MAP = 45, EVENT_SPIN_AGAIN = 50, EVENT_BONUS = 53, EVENT_JACKPOT = 56;

    /**
     * Indexes into BOARD. Square 0's other road (column 5) is 9, so the start leads either into
     * college at 1 or straight to the career start at 9.
     */
    private static final int START_SQUARE = 0, COLLEGE_START = 1, CAREER_START = 9;
    /**
     * The board's size in pixels; centreOn keeps the view inside it, so with a 320 wide view viewX
     * stays between 0 and 336.
     */
    private static final int MAP_WIDTH = 656, MAP_HEIGHT = 464;

    /**
     * The board: x, y (map pixels), type, amount, next square, the other road at a fork (-1 none),
     * and the text shown on landing (-1 none; -2 marks a hidden junction that stands on its fork
     * and leads into the fork's second road).
     */
    private static final int[][] BOARD = {
        { 48,  48, 26,        0,  1,  9,   -1}, // 0
        { 80,  48, 16,        0,  2, -1, 220}, // 1
        {112,  48,  0,     5000,  3, -1, 235}, // 2
        {144,  48,  1,    10000,  4, -1, 249}, // 3
        {176,  48,  2,        0,  5, -1, 224}, // 4
        {208,  48,  0,    10000,  6, -1, 248}, // 5
        {240,  48, 23,        0,  7, -1, 229}, // 6
        {272,  48,  1,    20000,  8, -1, 253}, // 7
        {304,  48,  9,        0, 16, -1, 221}, // 8
        { 80, 112, 26,        0, 10, -1,   -1}, // 9
        {112, 112,  7,        0, 11, -1, 209}, // 10
        {144, 112,  0,     5000, 12, -1, 236}, // 11
        {176, 112,  2,        0, 13, -1, 224}, // 12
        {208, 112,  1,    10000, 14, -1, 237}, // 13
        {240, 112,  7,        0, 15, -1, 209}, // 14
        {272, 112,  0,    10000, 16, -1, 242}, // 15
        {336,  80,  7,        0, 17, -1, 209}, // 16
        {368,  80,  1,    10000, 18, -1, 234}, // 17
        {400,  80,  0,     5000, 19, -1, 235}, // 18
        {432,  80,  6,        0, 20, -1, 226}, // 19
        {464,  80, 10,        0, 21, -1, 214}, // 20
        {496,  80,  2,        0, 22, -1, 224}, // 21
        {528,  80,  0,    10000, 23, -1, 236}, // 22
        {560,  80,  7,        0, 24, -1, 209}, // 23
        {592,  80, 12,        0, 25, -1, 223}, // 24
        {592, 144,  5,        0, 26, -1, 215}, // 25
        {560, 144,  1,    20000, 27, -1, 237}, // 26
        {528, 144, 19,        0, 28, -1, 227}, // 27
        {496, 144,  3,        0, 29, -1, 213}, // 28
        {464, 144,  8,        0, 30, -1, 210}, // 29
        {432, 144, 18,        0, 31, -1, 218}, // 30
        {400, 144,  4,        0, 32, -1, 225}, // 31
        {368, 144, 21,     5000, 33, -1, 219}, // 32
        {336, 144, 22,        0, 34, -1, 222}, // 33
        {304, 144, 11,        0, 35, 41, 231}, // 34
        {272, 208,  5,        1, 36, -1, 216}, // 35
        {240, 208,  5,        2, 37, -1, 217}, // 36
        {208, 208,  2,        0, 38, -1, 224}, // 37
        {176, 208, 21, (10000 << 16) | 5000, 39, -1, 219}, // 38
        {144, 208,  7,        0, 40, -1, 209}, // 39
        {112, 208,  5,        0, 48, -1, 215}, // 40
        {304, 144, 26,        0, 42, -1,   -2}, // 41
        {304, 272,  1,    20000, 43, -1, 239}, // 42
        {272, 272,  7,        0, 44, -1, 209}, // 43
        {240, 272,  2,        0, 45, -1, 224}, // 44
        {208, 272, 23,        0, 46, -1, 229}, // 45
        {176, 272,  1,    30000, 47, -1, 243}, // 46
        {144, 272,  0,    10000, 48, -1, 246}, // 47
        { 80, 240,  7,        0, 49, -1, 209}, // 48
        { 80, 272,  0,    20000, 50, -1, 238}, // 49
        { 80, 304, 20,        0, 51, -1, 228}, // 50
        {112, 304,  6,        0, 52, -1, 226}, // 51
        {144, 304, 12,        0, 53, -1, 223}, // 52
        {176, 304,  1,    30000, 54, -1, 241}, // 53
        {208, 304,  2,        0, 55, -1, 224}, // 54
        {240, 304,  3,        0, 56, -1, 213}, // 55
        {272, 304,  8,        0, 57, -1, 210}, // 56
        {304, 304,  0,    30000, 58, -1, 240}, // 57
        {336, 304,  5,        1, 59, -1, 216}, // 58
        {368, 304,  3,       -1, 60, -1, 233}, // 59
        {400, 304, 25,        0, 61, 67, 232}, // 60
        {432, 336,  1,   100000, 62, -1, 239}, // 61
        {464, 336,  0,    30000, 63, -1, 244}, // 62
        {496, 336, 20,        0, 64, -1, 228}, // 63
        {528, 336, 18,        0, 65, -1, 218}, // 64
        {560, 336,  1,    50000, 66, -1, 245}, // 65
        {592, 336,  0,    20000, 74, -1, 250}, // 66
        {400, 304, 26,        0, 68, -1,   -2}, // 67
        {432, 400,  7,        0, 69, -1, 209}, // 68
        {464, 400,  1,    20000, 70, -1, 247}, // 69
        {496, 400,  0,    10000, 71, -1, 246}, // 70
        {528, 400,  2,        0, 72, -1, 224}, // 71
        {560, 400,  1,    10000, 73, -1, 249}, // 72
        {592, 400,  0,     5000, 74, -1, 254}, // 73
        {624, 368,  7,        0, 75, -1, 209}, // 74
        {624, 432,  0,    20000, 76, -1, 248}, // 75
        {592, 432, 19,        0, 77, -1, 227}, // 76
        {560, 432,  2,        0, 78, -1, 224}, // 77
        {528, 432, 21,    10000, 79, -1, 219}, // 78
        {496, 432,  4,        0, 80, -1, 225}, // 79
        {464, 432,  1,    40000, 81, -1, 253}, // 80
        {432, 432,  8,        0, 82, -1, 210}, // 81
        {400, 432,  0,    20000, 83, -1, 250}, // 82
        {368, 432,  6,        0, 84, -1, 226}, // 83
        {336, 432,  1,    20000, 85, -1, 251}, // 84
        {304, 432,  0,    30000, 86, -1, 252}, // 85
        {272, 432,  2,        0, 87, -1, 224}, // 86
        {240, 432,  7,        0, 88, -1, 209}, // 87
        {208, 432,  1,    50000, 89, -1, 255}, // 88
        {176, 432,  0,    20000, 90, -1, 254}, // 89
        {144, 432,  2,        0, 91, -1, 224}, // 90
        {112, 432, 24,        0, -1, -1, 230}, // 91
    };

    /**
     * Static and shared by every instance: the first constructor fills it from BOARD, and later
     * ones reuse it.
     */
    private static Instruction[] squares;

    // What the engine is doing between spins.
    private static final int IDLE = 0, MOVING = 1, WAIT_CHILD = 2, WAIT_HUD = 3;
    /**
     * Stored in child when a screen is pushed; childClosed uses it to decide how to read
     * GameCanvas2.instance.modalResult.
     */
    private static final int CHILD_SCREEN = 0, CHILD_FORK = 1, CHILD_SPIN_TO_WIN = 2, CHILD_HOUSE = 3,
            CHILD_TILE = 4, CHILD_SHARE = 5, CHILD_RETIRE = 6;

    /**
     * Set from outside. retire reads it as the retirement pile: a non-empty head lets a computer
     * player take mode 0, and the whole list goes to Ranking as its queue.
     */
    NodeListStorage game;
    /**
     * The house deck: startGame deals twelve cards, restore takes out the ones players own, and
     * house() buys from it.
     */
    CardList houses = new CardList();
    /**
     * True from the moment a walk starts until WAIT_HUD publishes the pending event.
     */
    boolean shotInProgress;

    /**
     * Indexed by player. Slots may be null, and startGame and render skip them, but the turn logic
     * reads cars[0..playerCount-1] directly.
     */
    private Player3[] cars;
    private NodeListStorage tiles;
    private NodeListRecord college;
    private ChainSerializer shareCards;
    private GameBoard hud;
    /**
     * Zero while the start order is still being spun; wheelStopped then raises EVENT_START_ORDER
     * instead of moving a token.
     */
    private int playerCount;
    private int active;
    private boolean proMode;

    /**
     * The wheel's result, 1 to 10. Lucky numbers and Spin to Win numbers are kept zero-based and
     * compared against spin - 1.
     */
    private int spin = 1;
    /**
     * The number flashing on the HUD while the wheel turns. It advances 1, 2, … 10, 1 once per
     * update.
     */
    private int shownSpin = 1;
    private boolean spinning;
    /**
     * Negative while a computer player's spin is still waiting to start (see pause); positive
     * while the wheel turns. render draws the spinner only when it is positive.
     */
    private int spinDuration;
    private Countdown spinTimer = new Countdown();
    private Countdown waitTimer = new Countdown();
    /**
     * What the caller polls: BUSY (-1) while work is pending. finish parks the outcome in
     * pendingEvent until the HUD has finished.
     */
    private int event;
    private int pendingEvent;
    private int phase;
    private int child;
    /**
     * Each flag makes the next wheel stop raise its event instead of moving the token. Only
     * finishBonusSpin and finishJackpotSpin clear them.
     */
    private boolean bonusMode;
    private boolean jackpotMode;
    /**
     * Set when the next wheel stop settles a Spin to Win bet instead of moving the token.
     */
    private boolean actionSpin;
    /**
     * The square the active token last stopped on. The fork map views and confirmMap read its
     * position, jump and extra.
     */
    private Instruction landed;
    /**
     * The money put into the landing text. land sets it (cost per child or taxes when those
     * apply), and a payday pass zeroes it.
     */
    private int amount;

    // Share the Wealth: the card holder, the kind of card (0 collect, 1 pay) and the amount.
    private Player3 shareHolder;
    /**
     * Kind 1 halves the bill and kind 0 keeps the full amount. The same number is the Share the
     * Wealth card id that is removed from the holder.
     */
    private int shareKind;
    private int shareAmount;

    // Money moves waiting for the HUD: from and to (null is the bank) and the amount.
    private Player3[] transferFrom = new Player3[4];
    private Player3[] transferTo = new Player3[4];
    private int[] transferAmount = new int[4];
    private int transfers;

    /**
     * viewX and viewY are the map pixel at the top left of the screen. Every drawn position and
     * text position has them subtracted.
     */
    private int viewX, viewY, viewWidth = 320, viewHeight = 240;
    /**
     * The walker the camera tracks on each update; it is ignored while the map is open.
     */
    private PathWalker followed;
    private boolean mapMode;
    /**
     * Which map view is shown. It may run past either end, and showView wraps it.
     */
    private int view;
    /**
     * Reused buffers for the landing text and its formatted amount, so say() allocates no strings.
     */
    private LazyString message = new LazyString();
    private LazyString money = new LazyString();

    /**
     * Registers the images this screen draws so the cache can load them, including a four-frame
     * sequence named with the prefix smoke0.
     */
    static void registerImages(ImageCache cache)
    {
        cache.register("cardback.png");
        cache.register("personBlue.png");
        cache.register("personPink.png");
        cache.registerSequence("smoke0", ".png", 4, false, false);
    }

    GolfHoleScreen()
    {
        // The table is static, so only the first instance builds the squares; the facing pass
        // needs every square built first.
        if (squares == null) {
            squares = new Instruction[BOARD.length];
            for (int i = 0; i < BOARD.length; i++) {
                Instruction square = new Instruction();
                square.x = BOARD[i][0];
                square.y = BOARD[i][1];
                square.opcode = BOARD[i][2];
                square.argument = BOARD[i][3];
                square.jump = BOARD[i][4];
                square.extra = BOARD[i][5];
                square.position = i;
                squares[i] = square;
            }
            // Each square faces the direction toward its next square. The last square, which has
            // no next (jump -1), faces the way it was entered. Example: square 91 takes from =
            // previousOf(91) = 90, so dx = 112 - 144 = -32 and dy = 0, which gives facing 8
            // (west).
            for (int i = 0; i < BOARD.length; i++) {
                int to = squares[i].jump >= 0 ? squares[i].jump : i;
                int from = squares[i].jump >= 0 ? i : previousOf(i);
                squares[i].facing = facing(squares[to].x - squares[from].x, squares[to].y - squares[from].y);
            }
        }
    }

    /**
     * A linear scan that returns the first square whose next is the given one, or the square
     * itself if there is none. For 48, which both 40 and 47 lead to, it returns 40.
     */
    private static int previousOf(int square)
    {
        for (int i = 0; i < BOARD.length; i++) {
            if (BOARD[i][4] == square) {
                return i;
            }
        }
        return square;
    }

    /** The nearest of 16 directions, counted from east towards north. */
    private static int facing(int dx, int dy)
    {
        // Picks the direction i (of 16) whose unit vector (cos, -sin) has the largest dot product
        // with the step. The sine is negated because screen y grows downward. Example: dx = 0, dy
        // = -32 (up) scores 1 at i = 4. A zero-length step skips the loop and gives 0; on a tie,
        // the lower i wins because the comparison is strict.
        int best = 0;
        double bestDot = -2;
        double length = Math.sqrt((double) dx * dx + (double) dy * dy);
        for (int i = 0; i < 16 && length > 0; i++) {
            double angle = Math.PI * i / 8;
            double dot = (Math.cos(angle) * dx - Math.sin(angle) * dy) / length;
            if (dot > bestDot) {
                bestDot = dot;
                best = i;
            }
        }
        return best;
    }

    /**
     * A new game or a resumed one: keeps the decks, deals the houses and puts every token on the
     * start. A player count of 0 means the start order is still to be spun.
     */
    final void startGame(Player3[] cars, NodeListStorage tiles, NodeListRecord careers, NodeListRecord college,
            ChainSerializer shareCards, int players, GameBoard hud)
    {
        this.cars = cars;
        this.tiles = tiles;
        this.college = college;
        this.shareCards = shareCards;
        this.playerCount = players;
        this.hud = hud;
        // Clears every mode and pending flag so that a game reused after another starts from an
        // idle, resolved state.
        proMode = false;
        active = 0;
        spin = 1;
        spinning = false;
        event = RESOLVED;
        phase = IDLE;
        bonusMode = jackpotMode = actionSpin = mapMode = shotInProgress = false;
        transfers = 0;
        followed = null;
        // A fresh deck each game. The restore method removes houses that players already own.
        houses = new CardList();
        houses.cardWidth = 160;
        houses.cardHeight = 120;
        for (int level = 11; level >= 0; level--) {
            HouseCard house = HouseCard.forLevel(level);
            house.layout(150);
            houses.push(house);
        }
        // cars may hold null slots, so only the present tokens go to square 0.
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] != null) {
                cars[i].walker.snapTo(squares[START_SQUARE]);
            }
        }
    }

    final void enableProMode()
    {
        proMode = true;
    }

    /** After loading a saved game: every token goes back to its square, owned houses leave the deck. */
    final void restore()
    {
        for (int i = 0; i < playerCount; i++) {
            int square = cars[i].lastEntryId;
            // A negative lastEntryId means no square was recorded, so the token goes to the start.
            cars[i].walker.snapTo(squares[square >= 0 ? square : START_SQUARE]);
            HouseCard owned = cars[i].house;
            // Matches by slot, since the saved house is a different object from the deck card. A
            // player without a house skips the scan.
            for (ListNode house = houses.head; owned != null && house != null; house = house.next) {
                if (house.slot == owned.slot) {
                    houses.remove(house);
                    break;
                }
            }
        }
    }

    final void setHumanPlayer(int human)
    {
    }

    /** The car whose turn it is. */
    final void selectPlayer(int index)
    {
        // Every later turn method acts on cars[index], so this must be called before the spin of
        // that player's turn.
        active = index;
    }

    final void setPlayerCount(int count)
    {
        playerCount = count;
    }

    final int getSpin()
    {
        return spin;
    }

    /** Sets the wheel's result and lets it turn before it stops there. */
    final void setSpin(int value)
    {
        // The result is fixed before the wheel turns, so the 1200 ms animation only cycles
        // shownSpin and then stops on this value.
        spin = value;
        startWheel(1200);
    }

    /** Spins now with a random result; a fast spin turns for a shorter time. */
    final void spin(boolean fast)
    {
        // The result is nextRandom() % 10 + 1, which is 1 to 10 for a non-negative random value.
        spin = GameCanvas2.instance.nextRandom() % 10 + 1;
        startWheel(fast ? 400 : 1200);
    }

    /** A computer player's spin: the wheel starts by itself after the given time. */
    final void pause(int millis)
    {
        // The result is picked now, and the negative spinDuration marks a delayed start: turnWheel
        // calls startWheel(1200) once the delay ends. pause(1000) therefore shows nothing for 1 s
        // and then turns for 1.2 s.
        spin = GameCanvas2.instance.nextRandom() % 10 + 1;
        spinning = true;
        spinDuration = -millis;
        spinTimer.start(millis);
        event = BUSY;
    }

    private void startWheel(int millis)
    {
        // Setting event to BUSY here keeps the caller from acting on an old result while the wheel
        // turns.
        spinning = true;
        spinDuration = millis;
        spinTimer.start(millis);
        event = BUSY;
        GameCanvas2.instance.getSoundPlayer().select(9);
    }

    final boolean isSpinning()
    {
        return spinning;
    }

    final int getEvent()
    {
        return event;
    }

    final void finishBonusSpin()
    {
        bonusMode = false;
        event = RESOLVED;
    }

    final void finishJackpotSpin()
    {
        jackpotMode = false;
        event = RESOLVED;
    }

    private void turnWheel()
    {
        // Called from every update. The delayed start, the cycling number and the stop all happen
        // here.
        if (!spinning) {
            return;
        }
        if (spinDuration < 0) {
            // a computer player's spin that has not started yet
            if (spinTimer.isExpired()) {
                startWheel(1200);
            }
            return;
        }
        if (!spinTimer.isExpired()) {
            shownSpin = shownSpin % 10 + 1;
            hud.showNumber(shownSpin, -1);
            return;
        }
        // The stop: it shows the real number for 2 s and then decides what the spin means.
        spinning = false;
        shownSpin = spin;
        hud.showNumber(spin, 2000);
        wheelStopped();
    }

    private void wheelStopped()
    {
        // The order of these checks matters. A start-order spin, a bonus or jackpot spin and a
        // Spin to Win spin all use the wheel without moving the token, and a retired player's spin
        // resolves without moving.
        Player3 car = cars[active];
        if (playerCount == 0) {
            event = EVENT_START_ORDER;
        } else if (bonusMode) {
            event = EVENT_BONUS;
        } else if (jackpotMode) {
            event = EVENT_JACKPOT;
        } else if (actionSpin) {
            actionSpin = false;
            spinToWinResult(car);
        } else if (car.retired) {
            event = RESOLVED;
        } else {
            // The lucky-number payment is only queued here. It is played on the HUD once the walk
            // ends and the phase reaches WAIT_HUD.
            payLuckyNumber(car);
            walk(car, spin);
        }
    }

    /** Whoever owns the number the wheel shows collects 10000 from the spinner. */
    private void payLuckyNumber(Player3 spinner)
    {
        // Every other owner of the matching number is paid separately, and the spinner never pays
        // itself. Example: luckyNumber 6 matches spin 7, and the owner gets 10000 from the
        // spinner.
        for (int i = 0; i < playerCount; i++) {
            Player3 owner = cars[i];
            if (owner != spinner && owner.luckyNumber + 1 == spin) {
                transferFrom[transfers] = spinner;
                transferTo[transfers] = owner;
                transferAmount[transfers++] = 10000;
                GameCanvas2.instance.getSoundPlayer().select(11);
                if (proMode) {
                    owner.addAttachment(new Record(spinner.variant, 2, 10000));
                }
            }
        }
    }

    /** The square a token stands on: the last it stopped on or passed. */
    private static int squareOf(Player3 car)
    {
        // Before a token has moved, there is no last waypoint, so it counts as standing on the
        // start.
        Instruction square = car.walker.getLastWaypoint();
        return square == null ? START_SQUARE : square.position;
    }

    /** Queues the squares ahead, up to the first stop square, and sets the token going. */
    private void walk(Player3 car, int steps)
    {
        PathWalker walker = car.walker;
        int square = squareOf(car);
        boolean first = true;
        // It advances up to steps squares. It stops after adding a stop square (isTernary), or
        // when the current square has no next. Example: on square 90 with spin 4, only 91 is
        // queued, because 91's jump is -1. first is true only for the first waypoint added.
        for (int i = 0; i < steps && squares[square].jump >= 0; i++) {
            square = squares[square].jump;
            walker.addWaypoint(squares[square], first);
            first = false;
            if (squares[square].isTernary()) {
                break;
            }
        }
        // Nothing was queued (the token is on the last square), so the turn resolves without a
        // walk.
        if (first) {
            finish(RESOLVED);
            return;
        }
        walker.start();
        walker.startWalkAnim();
        followWalker(walker);
        shotInProgress = true;
        phase = MOVING;
    }

    /** Puts a token on the start of the college road, taking the college loans, or of the career road. */
    final void placeToken(PathWalker walker, boolean toCollege)
    {
        // The college square's execute runs for cars[active], so the active player must own this
        // walker.
        Instruction square = squares[toCollege ? COLLEGE_START : CAREER_START];
        walker.snapTo(square);
        if (toCollege) {
            square.execute(cars[active], hud);
        }
    }

    final void update()
    {
        // The wheel turns in every phase, so a spin can start during a phase such as IDLE.
        turnWheel();
        Player3 car = cars[active];
        switch (phase) {
        case MOVING:
            PathWalker walker = car.walker;
            // Walker state 2 pauses the walk on a square that is passed; the square does its work
            // with amount 0, and beginPath resumes the walk.
            if (walker.getState() == 2) {
                // passing a payday square
                Instruction square = walker.getLastWaypoint();
                amount = 0;
                square.execute(car, hud);
                say(square, car);
                walker.beginPath();
            } else if (walker.getState() == 3) {
                walker.startIdleAnim();
                land(car, walker.getLastWaypoint());
            }
            break;
        case WAIT_CHILD:
            // The pushed child is shown later, so the game counts it as closed once the mode
            // stack's current mode is the game screen again.
            if (GameCanvas2.instance.stack.currentMode() == GameCanvas2.instance.currentScreen) {
                childClosed(car);
            }
            break;
        case WAIT_HUD:
            // Nothing goes on while the HUD still animates a car or is busy. Each queued transfer
            // restarts the 1200 ms timer, so the event is raised only after the last one is shown
            // and its time has passed.
            if (hud.isCarMoving() || !hud.isIdle()) {
                break;
            }
            if (transfers > 0) {
                startTransfer();
            } else if (waitTimer.isExpired()) {
                phase = IDLE;
                shotInProgress = false;
                event = pendingEvent;
            }
            break;
        default:
            break;
        }
        // A new array each frame gives the followed token's position, and the view is centred on
        // it.
        if (followed != null && !mapMode) {
            int[] at = new int[2];
            followed.getPositionWithOffset(at);
            centreOn(at[0], at[1]);
        }
    }

    /** Ends the square's work once the HUD has shown its money moves, then raises the event. */
    private void finish(int event)
    {
        // The caller sees BUSY for at least 1200 ms and until every queued money move has been
        // played.
        this.event = BUSY;
        pendingEvent = event;
        phase = WAIT_HUD;
        waitTimer.start(1200);
    }

    private void push(EventAdapter screen, int kind)
    {
        // child is set before the screen is pushed, so childClosed knows how to read the result
        // when the stack comes back.
        child = kind;
        phase = WAIT_CHILD;
        GameCanvas2.instance.stack.pushModeLater(screen);
    }

    /** Shows the square's text at the token, with the amount filled in. */
    private void say(Instruction square, Player3 car)
    {
        // Column 6 is the text index. Both -1 (none) and -2 (junction) are negative, so nothing is
        // shown. The amount field must already be set for this square.
        int text = BOARD[square.position][6];
        if (text < 0) {
            return;
        }
        GameBoard.formatMoney(amount, money);
        message.format(TextRenderer.getPageByIndex(text, null), money.asBytes());
        int[] at = new int[2];
        car.walker.getPositionWithOffset(at);
        hud.showTopText(at[0] - viewX, at[1] - viewY, message.asBytes(), GameCanvas2.instance.defaultFont, 2000, 0);
    }

    /** What the square a token stopped on does. */
    private void land(Player3 car, Instruction square)
    {
        landed = square;
        amount = square.argument;
        // The amount is worked out before say(), so the text shows the real cost per child or tax
        // bill instead of the table's argument.
        if (square.opcode == PER_CHILD) {
            amount = Instruction.calcCost(car, square.argument);
        } else if (square.opcode == TAXES) {
            amount = car.getTaxes();
        }
        say(square, car);
        // Going back to IDLE stops update from landing on the same square again on the next frame.
        phase = IDLE;
        switch (square.opcode) {
        case PAY:
        case PER_CHILD:
        case TAXES:
            square.execute(car, hud);
            // Paying offers a kind-1 card (half the bill), except for a TAXES square whose
            // argument is -1, such as square 59, which offers kind 0 with the full amount.
            offerShareCard(car, square.opcode == TAXES && square.argument == -1 ? 0 : 1, amount);
            break;
        case COLLECT:
            square.execute(car, hud);
            offerShareCard(car, 0, amount);
            break;
        case BABY:
            square.execute(car, hud);
            hud.showBaby(2500);
            GameCanvas2.instance.getSoundPlayer().select(8);
            news(car, 5, square.argument);
            finish(RESOLVED);
            break;
        case MARRIAGE:
            square.execute(car, hud);
            hud.showWedding(2500);
            GameCanvas2.instance.getSoundPlayer().select(8);
            news(car, 4, 0);
            finish(RESOLVED);
            break;
        case LIFE_TILE:
            lifeTile(car);
            break;
        case SPIN_TO_WIN:
            spinToWin(car);
            break;
        case SHARE_CARD:
            car.addStwCard((StwCard) shareCards.removeRandom());
            finish(RESOLVED);
            break;
        case GRADUATION:
            graduate(car);
            break;
        case HOUSE:
            house(car);
            break;
        case BONUS_SPIN:
            bonusMode = true;
            finish(EVENT_BONUS);
            break;
        case JACKPOT_SPIN:
            jackpotMode = true;
            finish(EVENT_JACKPOT);
            break;
        case CAREER_CHANGE:
            news(car, 1, 0);
            finish(EVENT_CAREER);
            break;
        case SPIN_AGAIN:
            finish(EVENT_SPIN_AGAIN);
            break;
        case FORK:
        case FORK2:
            fork(car, square);
            break;
        case RETIRE:
            retire(car);
            break;
        default:
            // paydays, lose a turn and the other squares Instruction carries out
            square.execute(car, hud);
            finish(RESOLVED);
            break;
        }
    }

    private void childClosed(Player3 car)
    {
        phase = IDLE;
        // Each child type reads modalResult in its own way: a car index, a road or a yes answer.
        int result = GameCanvas2.instance.modalResult;
        switch (child) {
        case CHILD_FORK:
            if (result == -1) {
                // '#' closed the question: look at the board, then confirmMap asks again
                openMap();
                event = EVENT_MAP;
                return;
            }
            // The result picks the road: 0 goes on along jump, and 1 goes through the hidden
            // junction (see takeRoad).
            takeRoad(car, landed, result);
            break;
        case CHILD_SPIN_TO_WIN:
            // A yes starts a Spin to Win spin. The event is raised at once without finish(), so
            // the caller spins next and actionSpin makes that stop settle the bet.
            if (result == 1) {
                actionSpin = true;
                event = EVENT_SPIN_FOR_ACTION;
                return;
            }
            finish(RESOLVED);
            break;
        case CHILD_HOUSE:
            news(car, 7, 0);
            finish(RESOLVED);
            break;
        case CHILD_TILE:
            // A negative result means no player was picked, so nothing is taken.
            if (result >= 0) {
                takeTile(car, cars[result]);
            }
            finish(RESOLVED);
            break;
        case CHILD_SHARE:
            if (result >= 0) {
                share(cars[result]);
            }
            finish(RESOLVED);
            break;
        case CHILD_RETIRE:
            news(car, 6, car.reason);
            finish(RESOLVED);
            break;
        default:
            finish(RESOLVED);
            break;
        }
    }

    /** A life tile from the pile; with the pile empty, one is taken from another player. */
    private void lifeTile(Player3 car)
    {
        // The pile is tried first, and only an empty pile leads to taking a tile from another
        // player.
        ListNode tile = tiles.removeRandom();
        if (tile != null) {
            car.addLifeTile(tile);
            finish(RESOLVED);
            return;
        }
        // Only a human player outside pass-and-play gets the choice, and only if the menu lists a
        // car. In every other case the tile comes from the player found below.
        if (!car.computer && !proMode) {
            CardSelectMenu menu = new CardSelectMenu();
            menu.initCards(cars, hud, true, false, -1, null, false, true);
            if (menu.carCount > 0) {
                push(menu, CHILD_TILE);
                return;
            }
        }
        Player3 most = null;
        for (int i = 0; i < playerCount; i++) {
            // Among the other players that can battle, the one with the most life tiles is chosen;
            // on a tie, the lower index wins. If none qualifies, most stays null and takeTile does
            // nothing.
            if (cars[i] != car && cars[i].canBattle() && (most == null || cars[i].lifeTileCount > most.lifeTileCount)) {
                most = cars[i];
            }
        }
        takeTile(car, most);
        finish(RESOLVED);
    }

    private static void takeTile(Player3 car, Player3 from)
    {
        if (from != null && from.canBattle()) {
            car.addLifeTile(from.popLifeTile());
        }
    }

    /** Spin to Win: numbers and a bet, then a spin; a hit pays the bet times 10 / numbers. */
    private void spinToWin(Player3 car)
    {
        if (!car.computer) {
            hud.hideTopTextNow();
            TileSelectScreen numbers = new TileSelectScreen();
            numbers.startSpinToWin(hud, car);
            push(numbers, CHILD_SPIN_TO_WIN);
            return;
        }
        // A computer player with less than the fixed 5000 bet does not play.
        if (car.money < 5000) {
            finish(RESOLVED);
            return;
        }
        // a computer player bets 5000 on one number, or on more with a Spin to Win card
        int count = 1;
        if (car.hasStwCard(4)) {
            car.removeStwCard(4);
            count = 4;
        } else if (car.hasStwCard(3)) {
            car.removeStwCard(3);
            count = 2;
        }
        // The numbers are spread three apart modulo 10. Example: first = 8 with count 2 gives 8
        // and 1. With a bet of 5000, a hit pays 50000 on one number, 25000 on two and 12500 on
        // four.
        int first = GameCanvas2.instance.nextRandom() % 10;
        for (int i = 0; i < count; i++) {
            car.stwNumbers[i] = (first + i * 3) % 10;
        }
        car.stwNumberCount = count;
        car.stwBet = 5000;
        actionSpin = true;
        pause(1000);
    }

    private void spinToWinResult(Player3 car)
    {
        boolean hit = false;
        for (int i = 0; i < car.stwNumberCount; i++) {
            // The stored numbers are zero-based, so number 0 wins on spin 1.
            hit |= car.stwNumbers[i] + 1 == spin;
        }
        if (hit) {
            // A null source means the bank pays. A loss gives the bet to the bank (a null target).
            transfer(null, car, car.stwBet * 10 / car.stwNumberCount);
            GameCanvas2.instance.getSoundPlayer().select(8);
        } else {
            transfer(car, null, car.stwBet);
            GameCanvas2.instance.getSoundPlayer().select(7);
        }
        // Clearing the count stops the numbers from carrying over to a later spin.
        car.stwNumberCount = 0;
        finish(RESOLVED);
    }

    /**
     * After paying or collecting, a Share the Wealth card of that kind makes another player pay
     * half the bill (kind 1) or the same amount (kind 0).
     */
    private void offerShareCard(Player3 car, int kind, int sum)
    {
        // finish comes first, so the square resolves even without a card. If a menu is pushed, the
        // phase becomes WAIT_CHILD and childClosed calls finish again.
        finish(RESOLVED);
        if (sum == 0 || !car.hasStwCard(kind)) {
            return;
        }
        shareHolder = car;
        shareKind = kind;
        // Integer halving: a 5000 bill makes the other player pay 2500.
        shareAmount = kind == 1 ? sum / 2 : sum;
        if (!car.computer) {
            CardSelectMenu menu = new CardSelectMenu();
            menu.initCards(cars, hud, true, true, active, null, false);
            menu.hint = ItemFactory.createItem(kind == 1 ? 80 : 81);
            push(menu, CHILD_SHARE);
            return;
        }
        // a computer player plays the card on the richest other player
        Player3 richest = null;
        for (int i = 0; i < playerCount; i++) {
            // The richest other player who has not retired is chosen; on a tie, the lower index
            // wins.
            if (cars[i] != car && !cars[i].retired && (richest == null || cars[i].money > richest.money)) {
                richest = cars[i];
            }
        }
        if (richest != null) {
            share(richest);
        }
    }

    private void share(Player3 victim)
    {
        // The holder's card is used up whether or not the share succeeds. A victim holding card 2
        // spends it instead of paying.
        shareHolder.removeStwCard(shareKind);
        boolean exempt = victim.hasStwCard(2);
        if (exempt) {
            victim.removeStwCard(2);
        } else {
            transfer(victim, shareHolder, shareAmount);
        }
        if (proMode) {
            // In pass-and-play, the victim is told about it. The notice kind is 0 for a pay card
            // and 3 for a collect card, and the last field says whether card 2 blocked it.
            Record notice = new Record(shareHolder.variant, shareKind == 1 ? 0 : 3, 0, exempt ? 1 : 0);
            notice.value = shareAmount;
            victim.addAttachment(notice);
        }
    }

    private void graduate(Player3 car)
    {
        // If the college deck is empty, the square only resolves.
        CareerCard card = (CareerCard) college.removeRandom();
        if (card == null) {
            finish(RESOLVED);
            return;
        }
        car.setCareer(card, true);
        ItemListScreen screen = new ItemListScreen();
        // For a computer player, the card screen closes after 3000 ms. A human player's screen
        // waits for input (-1).
        screen.init(car.computer ? 3000 : -1);
        screen.setItem(card);
        push(screen, CHILD_SCREEN);
    }

    /** Sells a small house and buys another; a computer player takes the dearest it can pay for. */
    private void house(Player3 car)
    {
        // && binds tighter than ||, so the square is skipped when the owned house's salePrice is
        // -1 or when the deck is empty.
        if (car.house != null && car.house.salePrice == -1 || houses.head == null) {
            finish(RESOLVED);
            return;
        }
        if (!car.computer) {
            // A human player's house is sold before the choice opens, so its money can count
            // toward the new one.
            if (car.house != null) {
                car.sellHouse();
            }
            SelectionScreen screen = new SelectionScreen();
            screen.enter(houses, car, -1);
            push(screen, CHILD_HOUSE);
            return;
        }
        // The budget counts the sale of the current house. Example: 30000 cash plus a 20000 sale
        // price gives 50000, and the dearest card at or under that is bought, only if it costs
        // more than the house owned.
        int budget = car.money + (car.house != null ? car.house.salePrice : 0);
        HouseCard best = null;
        for (ListNode node = houses.head; node != null; node = node.next) {
            HouseCard house = (HouseCard) node;
            if (house.price <= budget && (best == null || house.price > best.price)) {
                best = house;
            }
        }
        if (best != null && (car.house == null || best.price > car.house.price)) {
            if (car.house != null) {
                car.sellHouse();
            }
            car.buyHouse((HouseCard) houses.remove(best));
            news(car, 7, 0);
        }
        finish(RESOLVED);
    }

    private void fork(Player3 car, Instruction square)
    {
        if (!car.computer) {
            ChoiceMenu roads = new ChoiceMenu();
            roads.init(ItemFactory.createItem(BOARD[square.position][6]), hud, null, true);
            // While the question is open, event holds the fork's square type (11 or 25) rather
            // than BUSY.
            event = square.opcode;
            push(roads, CHILD_FORK);
            return;
        }
        takeRoad(car, square, GameCanvas2.instance.nextRandom() % 2);
    }

    /** The second road starts from the fork's hidden junction, which the token moves onto. */
    private void takeRoad(Player3 car, Instruction fork, int road)
    {
        // The junction stands at the fork's own position, so the token does not move visibly. On
        // fork 34, road 0 goes on to 35, while road 1 moves to 41 and then on to 42.
        if (road == 1) {
            car.walker.snapTo(squares[fork.extra]);
        }
        // Choosing a road ends the landing. The token moves on the next spin, which
        // EVENT_SPIN_AGAIN asks for.
        finish(EVENT_SPIN_AGAIN);
    }

    private void retire(Player3 car)
    {
        if (!car.computer) {
            Ranking ranking = new Ranking();
            ranking.player = car;
            ranking.view = hud;
            ranking.queue = game;
            ranking.bottomLabel = GameCanvas2.instance.niceBackground
                    ? GameCanvas2.instance.imageMgr.getImage("splash_b2.png") : null;
            ranking.hint = GameCanvas2.instance.lifeIcon;
            // Ranking gets state 3, the pile and the HUD, and childClosed later sends the news
            // with car.reason.
            ranking.state = 3;
            push(ranking, CHILD_RETIRE);
            return;
        }
        // a computer player retires to the mansion while the pile of retirement tiles holds any
        int mode = game.head != null ? 0 : 1;
        if (mode == 0) {
            Ranking.attachBest(car, game);
        }
        // The valuation replaces the money before car.retire is called, so the final total is what
        // retire sees.
        car.money = Ranking.evaluate(car);
        car.retire(mode);
        news(car, 6, mode);
        finish(RESOLVED);
    }

    /** In pass-and-play, what a player did is told to every other player at their next turn. */
    private void news(Player3 actor, int kind, int detail)
    {
        // proMode is part of the loop condition, so outside pass-and-play no notices are made.
        for (int i = 0; proMode && i < playerCount; i++) {
            if (cars[i] != actor) {
                cars[i].addAttachment(new Record(actor.variant, kind, detail, 0));
            }
        }
    }

    private void transfer(Player3 from, Player3 to, int sum)
    {
        // Only queues the move. A null from is the bank paying, and a null to is paying the bank;
        // startTransfer plays and books the moves in order.
        transferFrom[transfers] = from;
        transferTo[transfers] = to;
        transferAmount[transfers++] = sum;
    }

    /** Flies the first waiting money move on the HUD and books it. */
    private void startTransfer()
    {
        Player3 from = transferFrom[0];
        Player3 to = transferTo[0];
        int sum = transferAmount[0];
        transfers--;
        for (int i = 0; i < transfers; i++) {
            transferFrom[i] = transferFrom[i + 1];
            transferTo[i] = transferTo[i + 1];
            transferAmount[i] = transferAmount[i + 1];
        }
        // When the bank is paid, from must be a player. The HUD move is started before addMoney,
        // so it gets the total before and after the payment.
        if (to == null) {
            hud.startMove(true, from.money, from, from.money - sum);
            from.addMoney(-sum);
        } else {
            hud.startMoveWith(false, to.money, to, to.money + sum, from);
            to.addMoney(sum);
            // Paid by the bank, so only the receiver's total changes.
            if (from != null) {
                from.addMoney(-sum);
            }
        }
        waitTimer.start(1200);
    }

    final void followWalker(PathWalker walker)
    {
        followed = walker;
    }

    final void stopFollow()
    {
        followed = null;
    }

    /** Centres the view on the active token. */
    final void refresh()
    {
        if (cars[active] != null && !mapMode) {
            int[] at = new int[2];
            cars[active].walker.getPositionWithOffset(at);
            centreOn(at[0], at[1]);
        }
    }

    private void centreOn(int x, int y)
    {
        // Clamps to the map. Example: x = 600 with a 320 wide view gives 600 - 160 = 440, which
        // becomes 336.
        viewX = Math.max(0, Math.min(MAP_WIDTH - viewWidth, x - viewWidth / 2));
        viewY = Math.max(0, Math.min(MAP_HEIGHT - viewHeight, y - viewHeight / 2));
    }

    /** Looks around the board: the views are the tokens, and the two roads of a pending fork. */
    final void openMap()
    {
        mapMode = true;
        // View 0 is always the active player's token.
        view = 0;
        showView();
    }

    final void closeMap()
    {
        mapMode = false;
        refresh();
    }

    final void nextView()
    {
        view++;
        showView();
    }

    final void previousView()
    {
        view--;
        showView();
    }

    private void showView()
    {
        int count = Math.max(playerCount, 1);
        // The two road views exist only while a fork question is open (EVENT_MAP). The double
        // modulo wraps negatives, so view -1 with 3 views becomes 2.
        int views = count + (event == EVENT_MAP ? 2 : 0);
        view = (view % views + views) % views;
        if (view >= count) {
            // The first extra view shows the square after the fork on road 0, and the second shows
            // the square after its junction. For fork 34, these are 35 and 42.
            Instruction road = squares[view == count ? landed.jump : squares[landed.extra].jump];
            centreOn(road.x, road.y);
            return;
        }
        int[] at = new int[2];
        // The token views start at the active player and go round in turn order.
        cars[(active + view) % count].walker.getPositionWithOffset(at);
        centreOn(at[0], at[1]);
    }

    /** Asks the fork's question again; it answers at once with the road that was highlighted. */
    final void confirmMap()
    {
        mapMode = false;
        ChoiceMenu roads = new ChoiceMenu();
        roads.init(ItemFactory.createItem(BOARD[landed.position][6]), hud, null, true);
        // As in fork(), event holds the fork's square type while the question is open again.
        event = landed.opcode;
        push(roads, CHILD_FORK);
        refresh();
    }

    final int getWidth()
    {
        return MAP_WIDTH;
    }

    final int getHeight()
    {
        return MAP_HEIGHT;
    }

    final void setViewport(int x, int y, int width, int height)
    {
        viewWidth = width;
        viewHeight = height;
        // The centre of the given rectangle is passed to centreOn, so the clamp applies and the
        // view may not start at exactly x, y.
        centreOn(x + width / 2, y + height / 2);
    }

    /** The board: the roads, the squares in their type's colour, the tokens and the turning wheel. */
    final void render(Painter painter)
    {
        Graphics g = painter.graphics;
        g.setClip(0, 0, viewWidth, viewHeight);
        g.setColor(0x9CD28C);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.setColor(0x7A6A50);
        // Both the next-square and other-road links are drawn, including the zero-length link from
        // a fork to its junction.
        for (int i = 0; i < BOARD.length; i++) {
            for (int end = 4; end <= 5; end++) {
                int to = BOARD[i][end];
                if (to >= 0) {
                    g.drawLine(BOARD[i][0] - viewX, BOARD[i][1] - viewY, BOARD[to][0] - viewX, BOARD[to][1] - viewY);
                }
            }
        }
        for (int i = 0; i < BOARD.length; i++) {
            // Hidden junctions are not drawn as squares, because they sit on their fork.
            if (BOARD[i][6] != -2) {
                int x = BOARD[i][0] - viewX - 10;
                int y = BOARD[i][1] - viewY - 10;
                g.setColor(colourOf(BOARD[i][2]));
                g.fillRect(x, y, 20, 20);
                g.setColor(0x404040);
                g.drawRect(x, y, 20, 20);
            }
        }
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] != null) {
                // Each token is drawn shifted up and left by 12 and 8 pixels.
                cars[i].walker.render(painter, -viewX - 12, -viewY - 8);
            }
        }
        if (spinning && spinDuration > 0) {
            GameCanvas2.instance.imageMgr.getImage("spinnerSpinning2.png").draw(painter, viewWidth - 20, 4);
        }
        // The clip is reset to the full 320x240 screen whatever the viewport size.
        g.setClip(0, 0, 320, 240);
    }

    private static int colourOf(int type)
    {
        switch (type) {
        case PAYDAY:
        case PAYDAY_RAISE:
            return 0x50B450;
        case PAY:
        case TAXES:
        case PER_CHILD:
        case LOSE_TURN:
            return 0xE66E5A;
        case COLLECT:
            return 0xF0D250;
        case GRADUATION:
        case MARRIAGE:
        case HOUSE:
        case FORK:
        case FORK2:
        case RETIRE:
            return 0xC83C3C;
        case START:
        case COLLEGE:
            return 0xF0F0F0;
        // Squares of any other type, such as life tiles and spin squares, get the same blue.
        default:
            return 0x78A0E6;
        }
    }
}
