/*
 * Runs the whole program as a state machine over one int. While loading, update calls loadStep
 * once per frame, and each call builds one part: fonts, table, menu, screen, sprites, sounds,
 * board layout. After that, setState moves between the title, settings, statistics, shop, setup
 * and in-game screens, and each has its own entry work. A turn passes through beginTurn, roll,
 * moveByRoll, land and afterLanding. Message boxes opened in the shared menu hold the turn until
 * dispatch gets their value, and computer seats advance on a countdown in updateTurn. handleInput
 * sends keys to the modal menu first and otherwise to the screen object for the current state.
 * render paints the state, then the menu, then the soft keys.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Program M's engine: MonopolyCanvas creates it at load step 9 and drives it every frame. It
 * finishes loading, runs the title menu, settings, statistics, the setup wizard and the turns,
 * draws the screens that GameScreen and MenuView do not draw themselves and hands their commands
 * on. Screens by state: 0 loading, 2 title, 3 settings, 4 statistics, 5 more games, 7 setup,
 * 9 game start, 13 turn, 24 board view, 25 building, 29 auction, 31 trade, 37 after an auction.
 */
public class GameState
{
    /** Scratch texts shared by the screens; MenuView reads slot 3. */
    static ByteText[] texts = new ByteText[4];

    MonopolyCanvas canvas;
    BlackjackTable table;
    MenuView menu;
    GameScreen screen;

    /**
     * Sixteen rows of five ints. paintRows reads column 0 as the label text id (-1 skips the row),
     * column 1 plus column 3 as the value's text id, and column 2 above 1 as a cue to put angle
     * brackets round the value. paintSetup reads rows 10 onward as dice pairs and row 14 column 1
     * as a seat index.
     */
    int[][] rows = new int[16][5];
    /**
     * selectedTile and ownerIndex are the square and seat of the board view. seatIndex is -1
     * outside an auction and the declining seat once declinePurchase runs. A focus of 4 after a
     * trade key closes the trade screen, and a focus of 0 shows the partner choice.
     */
    int menuRow, setupPage, mode, auctionStep, seatIndex, lastBidder, lastPrompted, selectedTile, cursor, focus;
    /**
     * timer counts down by dt in update. Reaching zero ends shop paint states 1 and 2 and moves
     * setup page 2 on to page 3. shift cycles through 0 to 749.
     */
    int tradeMode, ownerIndex, timer, shift, padX, padY, footerHeight;
    /**
     * Slot 0 is the offering seat and slot 1 the answering seat; paintTrade draws them in the left
     * and right halves.
     */
    int[] playerSeats = new int[2];
    /**
     * paintGame fills this with the centre x of each seat's panel in the top strip, one entry per
     * seat.
     */
    int[] tileCenterX = new int[40];
    /**
     * menuDirty is true while a modal menu is open: it takes every key and is painted. dirty marks
     * a menu that is only shown, and it is painted only when its layout is valid.
     */
    boolean menuDirty, choiceMade, cursorMoved, focusFlag, focusFlag2, menuFlag, dirty;
    ByteText menuText, costText;
    /**
     * The info line's text. showTile empties it by setting length to 0, and addText appends to it.
     */
    ByteText textBuf = new ByteText(0, 0);
    ByteText[] textArgs = new ByteText[3];
    FontHolder bodyFont, menuFont;
    Sprite marker, cursorSprite, iconSprite, productSprite;
    SpriteList spriteList;
    Rect boardRect = new Rect();
    Rect viewport = new Rect();
    /**
     * One rectangle per board square, created in the constructor. paintGame, paintTrade,
     * paintBuildCounts and showTile read their positions.
     */
    Rect[] tiles = new Rect[40];
    /**
     * Draws into boardImage, not onto the screen.
     */
    ClipCanvas gfx;

    private static final int LOADING = 0, TITLE = 2, SETTINGS = 3, STATISTICS = 4, SHOP = 5, SETUP = 7;
    private static final int START = 9, TURN = 13, BOARD = 24, BUILD = 25, AUCTION = 29, TRADE = 31, AFTER_AUCTION = 37;

    /** Title menu values, beyond the command values the screens use. */
    private static final int NEW_GAME = 100, CONTINUE = 101, OPEN_SETTINGS = 102, OPEN_STATISTICS = 103, MORE_GAMES = 104, EXIT = 105;
    /** Turn values of this engine: buy the square, accept an offered trade. */
    private static final int BUY = 40, ACCEPT = 41;

    /**
     * setState runs entry work for the new state. beginGame, declinePurchase, startTrade,
     * leaveTrade, endTurn and dispatchBoard assign this field directly to skip that work.
     */
    private int state;
    /**
     * Starts at 10; render passes it to drawProgress with 22 as the end, so the bar fills as the
     * steps run.
     */
    private int loadStep = 10;
    /**
     * Text ids of the soft-key labels. -1 hides a label, and handleInput then ignores that key.
     */
    private int leftLabel = -1, rightLabel = -1;
    /**
     * -1 hides the info line; setState and startTrade reset it.
     */
    private int infoY = -1;
    /**
     * Created once at full screen size and reused on every later layout.
     */
    private Image boardImage;
    /**
     * One rectangle reused by paintRows, paintGame, paintTrade, paintSoftKeys and drawArrow, so
     * painting allocates none. Its contents hold only until the next call that sets it.
     */
    private Rect scratch = new Rect();
    /**
     * Read once in the constructor from the canvas.
     */
    private int width, height;

    /** What the turn waits for: a choice of the human, a message to close, a computer's next step. */
    private int turnStep;
    /**
     * The values of turnStep. OVER also stops canGoBack and the automatic closing of messages.
     */
    private static final int CHOOSE = 0, AFTER_MESSAGE = 1, COMPUTER = 2, OVER = 3;
    /** Set while a drawn card waits to be applied once its message is closed. */
    private boolean cardPending;
    /**
     * Set by roll and cleared by every beginTurn. paintGame draws the dice only while the state is
     * TURN.
     */
    private boolean showDice;
    /**
     * Milliseconds left before a computer acts or its message closes. computerPause refills it.
     */
    private int computerDelay;
    /** The screen a trade goes back to. */
    private int tradeReturn;
    /** A computer player offers at most one trade a turn. */
    private boolean tradeTried;

    /**
     * Only plain objects are built here. Fonts, menu and screen wait for the load steps, so
     * nothing that uses them may run before loading ends.
     */
    GameState(MonopolyCanvas canvas, BlackjackTable table)
    {
        this.canvas = canvas;
        this.table = table;
        for (int i = 0; i < 40; i++) {
            tiles[i] = new Rect();
        }
        // The static texts are replaced each time an engine is built.
        for (int i = 0; i < 4; i++) {
            texts[i] = new ByteText();
        }
        width = canvas.getWidth();
        height = canvas.getHeight();
    }

    /** Load steps 10 to 21 run one a frame from update, so the progress bar moves on. */
    void start()
    {
        state = LOADING;
    }

    private void loadStep()
    {
        // Each call runs the case of the current step and then moves to the next one. Later steps
        // depend on earlier ones: the screen at 14 takes the menu from 13, and layoutBoard at 20
        // needs the screen and the paddings from 11.
        switch (loadStep) {
            case 10:
                MonopolyCanvas.initLocale();
                break;
            case 11:
                MonopolyCanvas.loadFonts();
                bodyFont = MonopolyCanvas.getFont(2);
                menuFont = MonopolyCanvas.getFont(0);
                // padX is the height of the seat-panel strip at the top and padY the height of the
                // soft-key bar. For a 12-pixel font both are 16.
                padX = bodyFont.getHeight() + 4;
                padY = bodyFont.getHeight() + 4;
                footerHeight = padY;
                break;
            case 12:
                BlackjackTable.setup(canvas, this);
                break;
            case 13:
                menu = new MenuView(canvas, this, table);
                menu.setItemFont(1);
                menu.setSelectedFont(0);
                menu.loadResources();
                break;
            case 14:
                screen = new GameScreen(this, canvas, table);
                screen.setMenu(menu);
                screen.readAppProperties();
                break;
            case 15:
                marker = Rng.createSprite(1792, -1, 1793, true);
                cursorSprite = Rng.createSprite(1794, -1, 1795, true);
                break;
            case 16:
                iconSprite = Rng.createSprite(1796, -1, 1797, true);
                productSprite = Rng.createSprite(1798, -1, 1799, true);
                break;
            case 17:
                // update calls spriteList.update on every frame after loading, so the list must
                // exist before step 21 leaves LOADING.
                spriteList = new SpriteList(canvas);
                spriteList.sheet = Rng.createSprite(1800, -1, 1801, true);
                break;
            case 18:
                MonopolyCanvas.loadSound(7, 2048);
                MonopolyCanvas.loadSound(10, 2049);
                break;
            case 19:
                MonopolyCanvas.setMusicEnabled(MonopolyCanvas.options[0]);
                MonopolyCanvas.setVibrationEnabled(MonopolyCanvas.options[3]);
                break;
            case 20:
                layoutBoard();
                break;
            case 21:
                // After this, loadStep moves to 22, but update stops calling it once the state is
                // no longer LOADING.
                setState(TITLE);
                break;
        }
        loadStep++;
    }

    /** A square board as large as fits between the seat panels and the soft keys. */
    private void layoutBoard()
    {
        // For a 240 x 320 screen with 16-pixel paddings: side = min(240, 288) = 240 and corner =
        // 480 / 13 = 36. The board then goes at x = (240 - 240) >> 1 = 0 and y = 16 + ((288 - 240)
        // >> 1) = 40.
        int side = Math.min(width, height - padX - padY);
        int corner = side * 2 / 13;
        if (boardImage == null) {
            boardImage = Image.createImage(width, height);
            gfx = new ClipCanvas(boardImage.getGraphics(), width, height);
        }
        // A trade draws over the whole image; the board's middle is blank again.
        gfx.setOrigin(0, 0);
        // The clip is cleared so the white fill covers the whole image before the screen draws the
        // board again.
        gfx.setClip(null);
        gfx.fillRect(null, 0xffffff);
        screen.layoutBoard(width - side >> 1, padX + (height - padX - padY - side >> 1), side, side, corner);
    }

    /** 40 while loading, so a resume does not open the pause box; 7 outside a game, which is not saved. */
    int getPhase()
    {
        if (state == LOADING) {
            return 40;
        }
        // Title, settings, statistics, shop and setup all report 7; in-game states report their
        // own number.
        return state < START ? 7 : state;
    }

    int getScreenId()
    {
        return state;
    }

    void setState(int state)
    {
        // previous lets the TITLE and BOARD cases act on where the program came from.
        int previous = this.state;
        this.state = state;
        // Each state starts with no modal menu, no shown menu and no info line; entry work such as
        // openTitleMenu may set them again.
        menuDirty = false;
        dirty = false;
        infoY = -1;
        switch (state) {
            case TITLE:
                // Leaving a game for the title saves it if it is still running.
                if (previous >= START && BlackjackTable.isRunning()) {
                    MonopolyCanvas.saveGame();
                }
                mode = 0;
                openTitleMenu();
                break;
            case SETTINGS:
                mode = 3;
                screen.clearMenuItems();
                screen.setMenuItem(0, 434, 439, 2, MonopolyCanvas.options[0] ? 1 : 0, false);
                screen.setMenuItem(2, 436, 439, 2, MonopolyCanvas.options[3] ? 1 : 0, false);
                // The speed value follows computerPause's order: options[6] gives 2, options[5]
                // gives 1, neither gives 0.
                screen.setMenuItem(3, 437, 441, 3, MonopolyCanvas.options[6] ? 2 : MonopolyCanvas.options[5] ? 1 : 0, false);
                screen.setMenuItem(4, -2, 438, 1, 0, false);
                menuRow = 0;
                // The left soft key is hidden, so only the right one, which maps to back, acts on
                // this screen.
                setMenuState(-1, 271);
                break;
            case STATISTICS:
                setMenuState(-1, 271);
                break;
            case SHOP:
                screen.paintState = 0;
                screen.selectedIndex = 0;
                screen.choice = 0;
                setMenuState(273, 271);
                screen.clampSelection();
                break;
            case SETUP:
                mode = 7;
                setupPage = -1;
                screen.goToSetupPage(0);
                break;
            case START:
                // START is only passed through. The table is reset and the settings are saved,
                // then beginGame sets TURN at once.
                BlackjackTable.resetGame();
                MonopolyCanvas.saveSettings();
                BlackjackTable.nextTurn();
                beginGame();
                break;
            case TURN:
                beginTurn();
                break;
            case BOARD:
                // Coming from TURN shows the current seat's square, and coming from AUCTION shows
                // the auctioned square with the declining seat as owner. From any other state,
                // such as BUILD after a commit, the previous tile and owner are kept.
                if (previous == TURN) {
                    selectedTile = BlackjackTable.getCurrentSeat().position;
                    ownerIndex = BlackjackTable.getCurrentIndex();
                } else if (previous == AUCTION) {
                    selectedTile = BlackjackTable.getAuctionSquare();
                    ownerIndex = seatIndex;
                }
                showTile();
                break;
            case AUCTION:
                auctionStep = 4;
                break;
            case AFTER_AUCTION:
                // endTurn sets TURN itself, so AFTER_AUCTION is never a resting state.
                endTurn();
                break;
        }
    }

    private void openTitleMenu()
    {
        // CONTINUE appears only while a game runs, and MORE_GAMES only when implMode is not 0.
        // Each item's value reaches dispatchTitle.
        menu.reset();
        menu.addItemId(0);
        menu.addItemIdWithValue(84, NEW_GAME, 1);
        if (BlackjackTable.isRunning()) {
            menu.addItemIdWithValue(430, CONTINUE, 1);
        }
        menu.addItemIdWithValue(431, OPEN_SETTINGS, 1);
        menu.addItemIdWithValue(432, OPEN_STATISTICS, 1);
        if (screen.implMode != 0) {
            menu.addItemIdWithValue(11, MORE_GAMES, 1);
        }
        menu.addItemIdWithValue(433, EXIT, 1);
        menu.setColors(0x6d256d, 0x4ebd75);
        menu.setDividerColor(0xffffff);
        menu.layout();
        menu.selectItem(0);
        // The menu is modal. If dispatch closes it and the state stays TITLE, update builds it
        // again on the next frame.
        menuDirty = true;
        setMenuState(273, -1);
    }

    /** Draws the board image afresh and starts the current seat's turn. */
    private void beginGame()
    {
        // The board image is redrawn before the first turn. state is set directly so setState's
        // TURN case does not run beginTurn a second time.
        screen.paintBoard();
        state = TURN;
        beginTurn();
    }

    void onPause()
    {
        // Only in-game states with a running game are saved.
        if (state >= START && BlackjackTable.isRunning()) {
            MonopolyCanvas.saveGame();
        }
    }

    void onResume()
    {
    }

    void update(int dt)
    {
        // Nothing else in update may run during loading, because spriteList and screen do not
        // exist yet.
        if (state == LOADING) {
            loadStep();
            return;
        }
        spriteList.update(dt);
        // Wraps every 750 ms: 700 + 80 gives 30.
        shift = (shift + dt) % 750;
        if (timer > 0) {
            timer -= dt;
            if (timer <= 0) {
                timer = 0;
                // A countdown that ends in the shop clears paint states 1 and 2 back to 0.
                if (state == SHOP && (screen.paintState == 1 || screen.paintState == 2)) {
                    screen.paintState = 0;
                }
                if (state == SETUP && setupPage == 2) {
                    screen.goToSetupPage(3);
                }
            }
        }
        switch (state) {
            case TITLE:
                if (!menuDirty) {
                    // Rebuilds the title menu whenever something has closed it.
                    openTitleMenu();
                }
                break;
            case TURN:
                updateTurn(dt);
                break;
            case AUCTION:
                screen.updateAuction();
                break;
        }
    }

    private void beginTurn()
    {
        // The checks run in a fixed order: game over, then a card not yet applied, then a human or
        // a computer seat. seatIndex is set to -1 so no auction seat carries over into the new
        // turn.
        Player2 seat = BlackjackTable.getCurrentSeat();
        seatIndex = -1;
        showDice = false;
        cardPending = false;
        if (BlackjackTable.isGameOver()) {
            turnStep = OVER;
            showTurnMenu();
        } else if (!BlackjackTable.isCardApplied()) {
            // A card drawn before the game was saved is shown again.
            showCard(seat);
        } else if (seat.human) {
            turnStep = CHOOSE;
            showTurnMenu();
        } else {
            turnStep = COMPUTER;
            // A computer's first step waits one full pause.
            computerDelay = computerPause();
        }
    }

    private void showTurnMenu()
    {
        // A purchase offer that the pause box closed, or a saved game left open, is made again.
        if (turnStep == CHOOSE && BlackjackTable.isPurchasable()) {
            offerPurchase(BlackjackTable.getCurrentSeat(), BlackjackTable.getCurrentSeat().position);
            return;
        }
        // The menu is rebuilt from scratch, and screen.showTurnMenu adds the items for the current
        // seat.
        menu.reset();
        screen.showTurnMenu();
        menu.layout();
        menuDirty = true;
        setMenuState(273, -1);
    }

    /** Computer players wait this long between steps: the game speed setting shortens it. */
    private int computerPause()
    {
        // The speed setting from the settings screen: speed 2 waits 150 ms, speed 1 waits 500 ms,
        // speed 0 waits 1200 ms.
        return MonopolyCanvas.options[6] ? 150 : MonopolyCanvas.options[5] ? 500 : 1200;
    }

    private void updateTurn(int dt)
    {
        // While any menu is modal the turn does not move on. Only a computer's message counts
        // down, and a human's message waits for a key.
        if (menuDirty) {
            // A computer's messages close by themselves after a pause.
            if (turnStep == AFTER_MESSAGE && !BlackjackTable.getCurrentSeat().human && !BlackjackTable.isGameOver()) {
                computerDelay -= dt;
                if (computerDelay <= 0) {
                    menu.reset();
                    // Because turnStep is AFTER_MESSAGE, dispatchTurn ignores the -1 value and
                    // runs the closing logic.
                    dispatch(-1);
                }
            }
            return;
        }
        // With no menu open, a computer counts down to its next step. CHOOSE and OVER reopen their
        // menu, for example after the pause box closed it.
        if (turnStep == COMPUTER) {
            computerDelay -= dt;
            if (computerDelay <= 0) {
                computerStep();
            }
        } else if (turnStep == CHOOSE || turnStep == OVER) {
            showTurnMenu();
        }
    }

    /** One decision of a computer player: leave jail, roll, or end the turn. */
    private void computerStep()
    {
        Player2 seat = BlackjackTable.getCurrentSeat();
        // The pause is refilled first, so every computer step is followed by another wait.
        computerDelay = computerPause();
        if (seat.isBankrupt()) {
            // raiseFunds returning -1 makes the seat give up; any other result repaints the board
            // and the step goes on.
            if (seat.raiseFunds(0, false) == -1) {
                giveUp(seat);
                return;
            }
            screen.paintBoard();
        }
        // After rolling, unless the seat sits in jail on its last jail turn, a computer makes at
        // most one trade attempt, builds, and ends the turn. A seat on its last jail turn falls
        // through to the card or bail checks.
        if (seat.rolled && (!seat.isInJail() || !seat.isLastJailTurn())) {
            if (!tradeTried && computerTrade(seat)) {
                return;
            }
            computerBuild(seat);
            endTurn();
            return;
        }
        // A jail card is used first. Otherwise bail is paid if the seat has already rolled or can
        // afford 50 above its reserve, so a reserve of 100 needs 150 in cash. A seat that has not
        // rolled yet goes on to roll.
        if (seat.isInJail() && seat.hasJailCard()) {
            seat.useJailCard();
            if (seat.rolled) {
                moveByRoll();
                return;
            }
        } else if (seat.isInJail() && (seat.rolled || seat.canAfford(50 + seat.cashReserve()))) {
            seat.payBail(seat.rolled);
            if (seat.rolled) {
                moveByRoll();
                return;
            }
        }
        roll();
    }

    /** A computer player builds on its full colour groups with what it does not keep in reserve. */
    private void computerBuild(Player2 seat)
    {
        // For each colour kind 1 to 8 that the seat owns entirely, houses go on the most built
        // square, up to 15 times. The loop stops when addHouse returns a cost of 0 or when pending
        // cost plus this cost plus the reserve is more than the seat can afford. For example, 200
        // pending, a 100 house and a 150 reserve need 450. Only a non-empty preview is committed,
        // and the preview is always cleared.
        BlackjackTable.startBuilding(seat.seatIndex);
        int reserve = seat.cashReserve();
        for (int kind = 1; kind <= 8; kind++) {
            if (!BlackjackTable.allOwnedBy(kind, seat.seatIndex)) {
                continue;
            }
            for (int i = 0; i < 15; i++) {
                int slot = BlackjackTable.mostBuiltSquare(kind);
                int cost = BlackjackTable.addHouse(slot, false);
                if (cost == 0 || !seat.canAfford(BlackjackTable.getPendingCost() + cost + reserve)) {
                    break;
                }
                BlackjackTable.buildHouse(slot);
            }
        }
        if (BlackjackTable.hasPendingHouses()) {
            BlackjackTable.commitPreview();
            screen.paintBoard();
        }
        BlackjackTable.clearPreview();
    }

    private void roll()
    {
        Player2 seat = BlackjackTable.getCurrentSeat();
        BlackjackTable.rollDice(true);
        showDice = true;
        if (seat.isInJail()) {
            // A double in jail frees the seat and moves it. Any other roll marks the seat as
            // having rolled and shows a message while it stays in jail.
            if (BlackjackTable.isLastWasDouble()) {
                seat.jailTurns = -2;
                moveByRoll();
                return;
            }
            seat.rolled = true;
            message(seat, 458, null);
            return;
        }
        moveByRoll();
    }

    /** Moves the current seat by the dice (a third double sends it to jail) and lands it. */
    private void moveByRoll()
    {
        Player2 seat = BlackjackTable.getCurrentSeat();
        // The double is read before the table moves the seat, so the jail check below uses the
        // dice of this roll.
        boolean doubled = BlackjackTable.isLastWasDouble();
        BlackjackTable.moveByRoll();
        if (seat.isInJail() && doubled) {
            message(seat, 459, null);
            return;
        }
        land();
    }

    /** What the square the current seat stands on does. */
    private void land()
    {
        Player2 seat = BlackjackTable.getCurrentSeat();
        int square = seat.position;
        int owner = BlackjackTable.getOwnerOf(square);
        // Cash and the parking pot are read before landing. cashBefore minus the new cash is what
        // was paid, so 1500 before and 1450 after shows 50. Case 5 shows the pot as it was before
        // landing.
        int cashBefore = seat.cash;
        int pot = BlackjackTable.getParkingPot();
        // The landing code picks the reaction: 1 offers the square, 2 names the owner paid by text
        // id 262 + owner, 3 and 4 show a card, 5 to 8 show messages, and any other value goes
        // straight on to afterLanding.
        switch (BlackjackTable.landOnSquare()) {
            case 1:
                offerPurchase(seat, square);
                break;
            case 2:
                message(seat, 453, join(MonopolyCanvas.getText(262 + owner), screen.formatMoney(cashBefore - seat.cash, true)));
                break;
            case 3:
            case 4:
                showCard(seat);
                break;
            case 5:
                message(seat, 456, screen.formatMoney(pot, true));
                break;
            case 6:
                message(seat, 457, null);
                break;
            case 7:
                message(seat, 454, screen.formatMoney(cashBefore - seat.cash, true));
                break;
            case 8:
                message(seat, 455, screen.formatMoney(cashBefore - seat.cash, true));
                break;
            default:
                afterLanding();
        }
    }

    /** The box of the card just drawn: its OK carries the card out. */
    private void showCard(Player2 seat)
    {
        // dispatchTurn applies the card when this box is closed. The text id steps by 16 per deck:
        // deck 0 card 3 gives 463, and deck 1 card 3 gives 479.
        cardPending = true;
        message(seat, BlackjackTable.getLastDeck() == 0 ? 284 : 289,
                MonopolyCanvas.getText(460 + 16 * BlackjackTable.getLastDeck() + BlackjackTable.getLastCard()));
    }

    private void offerPurchase(Player2 seat, int square)
    {
        // A computer buys when the price plus its reserve is affordable, and says so in a message
        // naming the square. Otherwise the square goes to auction.
        if (!seat.human) {
            boolean buy = seat.canAfford(BlackjackTable.getPrice(square) + seat.cashReserve());
            if (buy) {
                seat.decideBuy(true);
                message(seat, 497, MonopolyCanvas.getText(282 + square));
            } else {
                declinePurchase(seat);
            }
            return;
        }
        // The box shows the square's name and its price. If the seat can pay, it gets a yes/no
        // pair: yes sends BUY and no sends -2. If not, it gets a line of text and an OK that sends
        // -2, which leads to an auction.
        turnStep = CHOOSE;
        menu.reset();
        menu.addItemId(282 + square);
        menu.addItemText(join(MonopolyCanvas.getText(402), screen.formatMoney(BlackjackTable.getPrice(square), true)));
        if (seat.canAffordSquare(-1)) {
            menu.addItemId(452);
            drawMenu(menu, BUY);
        } else {
            menu.addItemId(209);
            menu.addItemIdWithValue(8, -2, 1);
        }
        menu.layout();
        menu.selectItem(2);
        menuDirty = true;
        setMenuState(273, -1);
    }

    /** A square nobody buys is auctioned among the players. */
    private void declinePurchase(Player2 seat)
    {
        // state is set directly, so setState's AUCTION case does not set auctionStep to 4, and the
        // auction starts at step 0. No bid has been made and no seat has been asked yet, hence the
        // two -1 values.
        seat.decideBuy(false);
        BlackjackTable.startAuction(seat.position);
        seatIndex = BlackjackTable.getCurrentIndex();
        lastBidder = -1;
        lastPrompted = -1;
        state = AUCTION;
        auctionStep = 0;
    }

    /** After a move: a seat in debt must raise money, otherwise the turn menu or the computer goes on. */
    private void afterLanding()
    {
        Player2 seat = BlackjackTable.getCurrentSeat();
        // The game-over check comes first, so a finished game never shows the turn menu.
        if (BlackjackTable.isGameOver()) {
            finishGame();
            return;
        }
        if (seat.human) {
            turnStep = CHOOSE;
            showTurnMenu();
        } else {
            // computerDelay is not refilled here, so the next computer step waits only for what is
            // left of the earlier countdown.
            turnStep = COMPUTER;
        }
    }

    /** Opens a message box about seat: its name, the text and an optional detail. */
    private void message(Player2 seat, int id, ByteText detail)
    {
        // The box names the seat, then shows the text, the detail if given and an OK. The pause is
        // refilled so a computer's box closes itself after computerPause.
        menu.reset();
        menu.addItemId(262 + seat.seatIndex);
        menu.addItemId(id);
        if (detail != null) {
            menu.addItemText(detail);
        }
        menu.addItemId(8);
        menu.layout();
        menuDirty = true;
        turnStep = AFTER_MESSAGE;
        computerDelay = computerPause();
        setMenuState(273, -1);
    }

    private static ByteText join(ByteText first, ByteText second)
    {
        // Joins the two texts with one space between them.
        return MonopolyCanvas.joinWords(MonopolyCanvas.joinWords(first, new ByteText(" ")), second);
    }

    private void endTurn()
    {
        if (BlackjackTable.isGameOver()) {
            finishGame();
            return;
        }
        // A seat sent to jail loses the extra turn of its double.
        if (BlackjackTable.getCurrentSeat().isInJail() && BlackjackTable.isLastWasDouble()) {
            BlackjackTable.nextTurn();
        }
        // tradeTried is cleared so the next computer seat may try one trade.
        BlackjackTable.nextTurn();
        tradeTried = false;
        state = TURN;
        beginTurn();
    }

    /** A seat that cannot pay its debt leaves the game; what it owns goes to its creditor or the bank. */
    private void giveUp(Player2 seat)
    {
        // Any negative creditor becomes -1, which hands the squares to the bank. Houses are
        // cleared before each square changes owner.
        int creditor = seat.creditor;
        for (int i = 0; i < 40; i++) {
            if (BlackjackTable.getOwnerOf(i) == seat.seatIndex) {
                BlackjackTable.clearHouses(i, 0);
                BlackjackTable.setOwner(creditor >= 0 ? creditor : -1, i);
            }
        }
        seat.cash = 0;
        seat.debt = 0;
        seat.outOfGame = true;
        screen.paintBoard();
        message(seat, 493, null);
    }

    private void finishGame()
    {
        // isRunning ensures the records, saves and particles happen once, even though afterLanding
        // and endTurn can both reach this method.
        if (BlackjackTable.isRunning()) {
            BlackjackTable.finishGame();
            MonopolyCanvas.saveSettings();
            MonopolyCanvas.saveGame();
            screen.spawnParticles(20, 20, 20);
        }
        message(BlackjackTable.getCurrentSeat(), 494, null);
        // Set after message, which had set AFTER_MESSAGE. Closing the box then goes through
        // dispatchTurn's value switch, and updateTurn never closes it by itself.
        turnStep = OVER;
    }

    void handleInput(int key, int action)
    {
        if (state == LOADING) {
            return;
        }
        // The left soft key confirms and the right one goes back, where their labels are shown.
        if (action == 17) {
            // A left soft key with no label does nothing; otherwise it becomes action 14.
            if (leftLabel < 0) {
                return;
            }
            action = 14;
        } else if (action == 18) {
            // The right key still reaches an open modal menu even without a label, so that menu
            // can always be left; it becomes action 13.
            if (rightLabel < 0 && !menuDirty) {
                return;
            }
            action = 13;
        }
        // A modal menu takes the keys; so does the auction's bid menu, which is only laid out.
        if (menuDirty || state == AUCTION && dirty && menu.isLayoutValid()) {
            menu.handleKey(key, action);
            return;
        }
        switch (state) {
            case SETTINGS:
                // Action 13 is back and returns to the title; every other action goes to the
                // option rows.
                if (action == 13) {
                    setState(TITLE);
                } else {
                    screen.handleOptionKey(action);
                }
                break;
            case STATISTICS:
                // Back, confirm or action 1 leave the statistics.
                if (action == 13 || action == 14 || action == 1) {
                    setState(TITLE);
                }
                break;
            case SHOP:
                screen.handleShopKey(action);
                break;
            case SETUP:
                screen.handleSetupKey(menuRow, action);
                break;
            case BOARD:
                screen.handleBoardKey(action);
                break;
            case BUILD:
                screen.handleBuildKey(action);
                break;
            case TRADE:
                screen.handleTradeKey(action);
                // A trade key that set focus to 4 closes the trade; any other key redraws the
                // tokens.
                if (focus == 4) {
                    leaveTrade();
                } else {
                    screen.paintTokens();
                }
                break;
        }
    }

    void handleRelease(int key)
    {
    }

    boolean canGoBack()
    {
        return state != TITLE && turnStep != OVER;
    }

    /** Closes the modal menu and carries out what was chosen in it. */
    void dispatch(int value)
    {
        // Every value closes the modal menu first; the handlers below may open a new one.
        menuDirty = false;
        dirty = false;
        choiceMade = true;
        switch (state) {
            case TITLE:
                dispatchTitle(value);
                break;
            case SETTINGS:
                // Value 64 in settings clears the statistics and saves them at once.
                if (value == 64) {
                    BlackjackTable.clearStats();
                    MonopolyCanvas.saveSettings();
                }
                break;
            case TURN:
                dispatchTurn(value);
                break;
            case BOARD:
                dispatchBoard(value);
                break;
            case TRADE:
                dispatchTrade(value);
                break;
            case BUILD:
                // Value 64 commits the building preview, then returns to the board view; the
                // selected tile is kept because the previous state is BUILD.
                if (value == 64) {
                    BlackjackTable.commitPreview();
                    BlackjackTable.clearPreview();
                    screen.paintBoard();
                    setState(BOARD);
                }
                break;
        }
    }

    private void dispatchTitle(int value)
    {
        switch (value) {
            case NEW_GAME:
                setState(SETUP);
                break;
            case CONTINUE:
                // The board image is redrawn before play continues, as beginGame does for a new
                // game.
                screen.paintBoard();
                setState(TURN);
                break;
            case OPEN_SETTINGS:
                setState(SETTINGS);
                break;
            case OPEN_STATISTICS:
                setState(STATISTICS);
                break;
            case MORE_GAMES:
                setState(SHOP);
                break;
            case EXIT:
                canvas.exitApp();
                break;
        }
    }

    private void dispatchTurn(int value)
    {
        Player2 seat = BlackjackTable.getCurrentSeat();
        // The closing of a message ignores the value. A pending card is applied, and if it moved
        // the seat the seat lands again, unless the card has just jailed it. A seat already in
        // jail that the card moved also lands.
        if (turnStep == AFTER_MESSAGE) {
            if (cardPending) {
                cardPending = false;
                int before = seat.position;
                boolean jailed = seat.isInJail();
                BlackjackTable.applyCard();
                if (seat.position != before && !(seat.isInJail() && !jailed)) {
                    land();
                    return;
                }
            }
            // A seat that gave up ends its turn instead of going back to the menu.
            if (seat.outOfGame) {
                endTurn();
                return;
            }
            afterLanding();
            return;
        }
        switch (value) {
            case 0:
                roll();
                break;
            case 1:
                // A seat in debt cannot end its turn; it is sent to the board view instead.
                if (seat.isBankrupt()) {
                    setState(BOARD);
                } else {
                    endTurn();
                }
                break;
            case 27:
                giveUp(seat);
                break;
            case 2:
                // The seat moves only if it has already rolled; otherwise it stays to roll from
                // the menu.
                if (seat.payBail(false) && seat.rolled) {
                    moveByRoll();
                }
                break;
            case 3:
                if (seat.useJailCard() && seat.rolled) {
                    moveByRoll();
                }
                break;
            case 4:
                // Trades need a partner still in the game.
                if (BlackjackTable.countActive() > 1) {
                    startTrade(BlackjackTable.getCurrentIndex(), -1, TURN);
                }
                break;
            case 5:
            case 8:
                setState(BOARD);
                break;
            case BUY:
                // The purchase is confirmed, then play goes on as after any other landing.
                seat.decideBuy(true);
                afterLanding();
                break;
            case 19:
                setState(SETUP);
                break;
            case 21:
                setState(TITLE);
                break;
            case -2:
                // The no of every drawMenu pair also sends -2, so an auction starts only when the
                // square can still be bought.
                if (BlackjackTable.isPurchasable()) {
                    declinePurchase(seat);
                }
                break;
        }
    }

    private void dispatchBoard(int value)
    {
        switch (value) {
            // A trade begun from the board view belongs to the seat whose square is selected.
            case 4:
                if (BlackjackTable.countActive() > 1) {
                    startTrade(ownerIndex, -1, BOARD);
                }
                break;
            case 6:
                BlackjackTable.startBuilding(ownerIndex);
                state = BUILD;
                setMenuState(273, 271);
                break;
            case 7:
                int tile = selectedTile;
                if (BlackjackTable.isMortgaged(tile)) {
                    // Lifting a mortgage pays its cost from the owner to the bank (-1). Mortgaging
                    // pays the value from the bank to the owner, but only when setMortgaged
                    // accepts the change.
                    BlackjackTable.applyTransfer(ownerIndex, -1, BlackjackTable.getUnmortgageCost(tile), 9);
                    BlackjackTable.setMortgaged(tile, false);
                } else if (BlackjackTable.setMortgaged(tile, true)) {
                    BlackjackTable.applyTransfer(-1, ownerIndex, BlackjackTable.getMortgageValue(tile), 9);
                }
                screen.paintBoard();
                break;
            case 8:
                // An info box about the square; it is modal but leaves the soft-key labels as they
                // are.
                menu.reset();
                menu.addItemId(74);
                screen.showSquareInfo(selectedTile, false);
                menu.layout();
                menuDirty = true;
                break;
        }
    }

    /**
     * Opens the trade screen for seat with partner. A partner of -1 lets seat choose one (mode
     * 0); otherwise partner offers the trade already marked and seat only answers it (mode 1).
     */
    private void startTrade(int seat, int partner, int back)
    {
        // Callers check countActive() > 1 first, because the search for a partner needs another
        // active seat to stop. With four seats and seat 3 choosing, the search starts at 0 and
        // skips seats that are out. When only two seats remain, focus 1 skips the partner choice.
        tradeReturn = back;
        tradeMode = partner < 0 ? 0 : 1;
        if (partner < 0) {
            partner = seat;
            do {
                partner = (partner + 1) % BlackjackTable.getSeatCount();
            } while (partner == seat || BlackjackTable.getSeat(partner).outOfGame);
            BlackjackTable.startTrade(seat, partner);
            playerSeats[0] = seat;
            playerSeats[1] = partner;
            focus = BlackjackTable.countActive() == 2 ? 1 : 0;
        } else {
            playerSeats[0] = partner;
            playerSeats[1] = seat;
            focus = 5;
        }
        // saveTrade runs before the trade screen opens, in both modes.
        BlackjackTable.saveTrade();
        cursor = 30;
        cursorMoved = false;
        focusFlag = false;
        focusFlag2 = false;
        state = TRADE;
        menuDirty = false;
        infoY = -1;
        screen.layoutTradeTiles();
        setMenuState(273, 271);
        // The partner hint is laid out but not made modal; updateMenu clears dirty once the focus
        // moves on.
        if (focus == 0) {
            menu.reset();
            menu.addItemIdWithValue(425, -1, 2);
            menu.addItemId(182);
            menu.addItemId(8);
            menu.layout();
        }
    }

    /** Asks the seat on the trade screen to accept what seat offers; id is the question. */
    private void askToAccept(int seat, int id)
    {
        // Yes sends ACCEPT, and no sends -2, which dispatchTrade's default case handles.
        menu.reset();
        menu.addItemId(262 + seat);
        menu.addItemId(id);
        drawMenu(menu, ACCEPT);
        menu.layout();
        menu.selectItem(1);
        menuDirty = true;
    }

    /** Hides the partner hint once the focus moves on from choosing the partner. */
    void updateMenu()
    {
        if (state == TRADE && focus != 0 && !menuDirty) {
            dirty = false;
        }
    }

    private void dispatchTrade(int value)
    {
        // A human partner gets the offer on a reopened screen in mode 1; playerSeats keeps its
        // order, so the question names the offering seat. A computer partner may counter with 10,
        // which sends the changed offer back. An 8 is applied, and any other answer counts as
        // refused.
        Player2 partner = BlackjackTable.getSeat(playerSeats[1]);
        switch (value) {
            case 30:
            case 31:
                BlackjackTable.setTradeAccepted(0, true);
                if (partner.human) {
                    startTrade(playerSeats[1], playerSeats[0], tradeReturn);
                    askToAccept(playerSeats[0], 501);
                    return;
                }
                int answer = partner.decideTrade();
                if (answer == 10) {
                    // The partner asks for more: the changed offer goes back to the seat.
                    BlackjackTable.setTradeAccepted(0, false);
                    startTrade(playerSeats[0], playerSeats[1], tradeReturn);
                    askToAccept(partner.seatIndex, 500);
                    return;
                }
                finishTrade(partner, answer == 8 && BlackjackTable.applyTrade());
                break;
            case ACCEPT:
                // Both sides are marked as accepted before applyTrade, whose result picks the
                // message shown.
                BlackjackTable.setTradeAccepted(0, true);
                BlackjackTable.setTradeAccepted(1, true);
                finishTrade(BlackjackTable.getSeat(playerSeats[1]), BlackjackTable.applyTrade());
                break;
            case 32:
                leaveTrade();
                break;
            default:
                // In mode 1 any other value refuses the trade; in mode 0 it sends the focus to 2.
                if (tradeMode == 1) {
                    finishTrade(BlackjackTable.getSeat(playerSeats[1]), false);
                } else {
                    focus = 2;
                }
        }
    }

    /** Tells whether the partner took the trade and goes back to where the trade began. */
    private void finishTrade(Player2 partner, boolean accepted)
    {
        // leaveTrade first returns to where the trade began, then this result box replaces any
        // menu that beginTurn opened there. In TURN, closing it goes through dispatchTurn's
        // message branch.
        leaveTrade();
        menu.reset();
        menu.addItemId(262 + partner.seatIndex);
        menu.addItemId(accepted ? 498 : 499);
        menu.addItemId(8);
        menu.layout();
        menuDirty = true;
        if (state == TURN) {
            turnStep = AFTER_MESSAGE;
        }
    }

    private void leaveTrade()
    {
        BlackjackTable.resetTrade();
        // layoutBoard clears the board image that the trade drew over.
        layoutBoard();
        state = tradeReturn;
        dirty = false;
        menuDirty = false;
        if (state == BOARD) {
            showTile();
        } else {
            // For a computer this restarts its turn with a fresh pause, and tradeTried stays true
            // so it does not try another trade.
            beginTurn();
        }
    }

    /**
     * A computer player may offer a trade for a square that would complete one of its colour
     * groups: to another computer it is settled at once, a human answers it on the trade screen.
     */
    private boolean computerTrade(Player2 seat)
    {
        // tradeTried is set first, so a turn allows one attempt even when no target is found. A
        // target of 0 means none.
        tradeTried = true;
        int target = seat.findTradeTarget(1, -2);
        if (target == 0) {
            return false;
        }
        int owner = BlackjackTable.getOwnerOf(target);
        seat.lastTradeTarget = target;
        seat.turnsSinceTrade = 0;
        BlackjackTable.startTrade(seat.seatIndex, owner);
        BlackjackTable.markForTrade(target, true);
        // The cash offered is the seat's own value of the square.
        BlackjackTable.setTradeCash(seat.valueSquare(target, seat.seatIndex));
        seat.tradePartner = owner;
        // A human owner answers on the trade screen in mode 1, and turnStep is left at COMPUTER
        // for when the trade returns to the turn.
        if (BlackjackTable.getSeat(owner).human) {
            startTrade(owner, seat.seatIndex, TURN);
            askToAccept(seat.seatIndex, 501);
            turnStep = COMPUTER;
            return true;
        }
        seat.decideTrade();
        // Between computers the trade is settled at once: a result of 4 from proposeTrade counts
        // as accepted, and the box names the owner.
        boolean accepted = seat.proposeTrade() == 4;
        BlackjackTable.resetTrade();
        screen.paintBoard();
        message(BlackjackTable.getSeat(owner), accepted ? 498 : 499, null);
        return true;
    }

    void render(ClipCanvas g)
    {
        TextRenderer2.setGraphics(g.graphics);
        if (state == LOADING) {
            // The progress bar runs from the current step toward 22.
            MonopolyCanvas.drawProgress(g, loadStep, 22);
            return;
        }
        g.setOrigin(0, 0);
        g.setClip(null);
        // The whole screen is filled with the background first; the title draws nothing over it
        // but the menu.
        g.fillRect(null, 0x4ebd75);
        switch (state) {
            case SETTINGS:
                paintRows(g, 431);
                break;
            case STATISTICS:
                paintStatistics(g);
                break;
            case SHOP:
                screen.paintShop(g);
                break;
            case SETUP:
                paintSetup(g);
                break;
            case TITLE:
                break;
            case TRADE:
                paintTrade(g);
                break;
            default:
                paintGame(g);
        }
        // A modal menu is laid out when first painted; one only shown must be laid out already.
        if (menuDirty || dirty && menu.isLayoutValid()) {
            menu.paint(g);
            g.setOrigin(0, 0);
        }
        // The soft keys are drawn last so nothing covers them.
        paintSoftKeys(g);
    }

    private void paintRows(ClipCanvas g, int title)
    {
        // Rows start one panel height down, below a title and one blank line.
        int y = padX;
        drawCentred(g, MonopolyCanvas.getText(title), y);
        y += 2 * bodyFont.getHeight();
        for (int i = 0; i < 16; i++) {
            // A row whose label is -1 takes no space.
            if (rows[i][0] == -1) {
                continue;
            }
            int lineHeight = bodyFont.getHeight() + 4;
            if (i == menuRow) {
                Rect line = scratch;
                line.set(2, y - 2, width - 4, lineHeight);
                g.fillIfVisible(line, 0x6d256d, 0xffffff);
            }
            int label = rows[i][0];
            // The setup's player rows are named after the player they belong to.
            if (mode == 7 && setupPage == 0 && i >= 1 && i <= 8 && (i & 1) == 1) {
                // On setup page 0, rows 1, 3, 5 and 7 take text ids 262 to 265: row 5 gives 262 +
                // 2 = 264.
                label = 262 + (i >> 1);
            }
            if (label >= 0) {
                bodyFont.drawText(g, MonopolyCanvas.getText(label), 6, y);
            }
            ByteText value = MonopolyCanvas.getText(rows[i][1] + rows[i][3]);
            // A value with more than one choice is shown between angle brackets.
            if (rows[i][2] > 1) {
                value = join(join(new ByteText("<"), value), new ByteText(">"));
            }
            // A row with no label centres its value: width 240 and a value 40 wide start at 100.
            bodyFont.drawText(g, value, label >= 0 ? width - 6 - bodyFont.measureText(value) : width - bodyFont.measureText(value) >> 1, y);
            y += lineHeight;
        }
    }

    private void paintStatistics(ClipCanvas g)
    {
        int y = padX;
        drawCentred(g, MonopolyCanvas.getText(432), y);
        y += 2 * bodyFont.getHeight();
        // The first two values are shown as they are. The other three entries are stat keys, and
        // each prints stat k and stat k - 1, giving the pairs (1, 0), (3, 2) and (5, 4).
        int[] ids = {444, 445, 446, 447, 448};
        int[] values = {BlackjackTable.getStat(-3), BlackjackTable.getStat(-2), 1, 3, 5};
        for (int i = 0; i < ids.length; i++) {
            ByteText value = i < 2 ? new ByteText(Integer.toString(values[i]))
                    : new ByteText(BlackjackTable.getStat(values[i]) + " / " + BlackjackTable.getStat(values[i] - 1));
            bodyFont.drawText(g, MonopolyCanvas.getText(ids[i]), 6, y);
            bodyFont.drawText(g, value, width - 6 - bodyFont.measureText(value), y);
            y += bodyFont.getHeight() + 4;
        }
    }

    private void paintSetup(ClipCanvas g)
    {
        if (setupPage < 2) {
            // Pages 0 and 1 use paintRows; pages 2 and 3 list the dice.
            paintRows(g, setupPage == 0 ? 82 : 96);
            return;
        }
        int y = padX;
        drawCentred(g, MonopolyCanvas.getText(450), y);
        y += 2 * bodyFont.getHeight();
        for (int i = 0; i < BlackjackTable.getSeatCount(); i++) {
            bodyFont.drawText(g, MonopolyCanvas.getText(262 + i), 6, y);
            // Each seat's dice come from row 10 + i: 3 and 5 print "3 + 5 = 8".
            ByteText dice = new ByteText(rows[i + 10][0] + " + " + rows[i + 10][1] + " = " + (rows[i + 10][0] + rows[i + 10][1]));
            bodyFont.drawText(g, dice, width - 6 - bodyFont.measureText(dice), y);
            y += bodyFont.getHeight() + 4;
        }
        if (setupPage == 3) {
            y += bodyFont.getHeight();
            // Page 3 adds the name of the seat whose index is stored in rows[14][1].
            drawCentred(g, join(MonopolyCanvas.getText(262 + rows[14][1]), MonopolyCanvas.getText(451)), y);
        }
    }

    /** The seat panels, the board with its tokens, the dice, the info line and the particles. */
    private void paintGame(ClipCanvas g)
    {
        int count = BlackjackTable.getSeatCount();
        Rect panel = scratch;
        for (int i = 0; i < count; i++) {
            Player2 seat = BlackjackTable.getSeat(i);
            // The top strip is split evenly: width 240 and four seats give panels 60 wide, centred
            // at 30, 90, 150 and 210.
            panel.set(i * width / count, 0, width / count, padX);
            tileCenterX[i] = panel.x + (panel.width >> 1);
            // A seat that is out is grey; the others use their colour mixed with white. The
            // current seat's panel passes 0 as the first colour.
            int colour = seat.outOfGame ? 0x808080 : mix(BlackjackTable.seatColors[i], 0xffffff);
            g.fillIfVisible(panel, i == BlackjackTable.getCurrentIndex() ? 0 : colour, colour);
            ByteText money = screen.formatMoney(seat.cash, true);
            bodyFont.drawText(g, money, tileCenterX[i] - (bodyFont.measureText(money) >> 1), 2);
        }
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the board region is placed at its top-left
        // corner.
        g.graphics.drawRegion(boardImage, 0, 0, boardRect.width, boardRect.height, 0, boardRect.x, boardRect.y, 20);
        // An owned square shows its owner's colour in its corner.
        for (int i = 0; i < 40; i++) {
            int owner = BlackjackTable.getOwnerOf(i);
            if (owner >= 0) {
                // A 3 x 3 mark placed 5 pixels in from the square's bottom-right corner.
                panel.set(tiles[i].x + tiles[i].width - 5, tiles[i].y + tiles[i].height - 5, 3, 3);
                g.fillRect(panel, BlackjackTable.seatColors[owner]);
            }
        }
        for (int i = 0; i < count; i++) {
            Player2 seat = BlackjackTable.getSeat(i);
            if (seat.outOfGame) {
                continue;
            }
            Rect tile = tiles[seat.position];
            // Tokens sit on a 2 x 2 grid: bit 0 of the seat picks the column and bit 1 the row, so
            // seat 3 sits 5 pixels right and 5 down.
            panel.set(tile.x + 2 + (i & 1) * 5, tile.y + 2 + (i >> 1) * 5, 4, 4);
            g.fillIfVisible(panel, 0, BlackjackTable.seatColors[i]);
        }
        if (state == BOARD || state == BUILD) {
            Rect tile = tiles[selectedTile];
            // A red frame one pixel outside the selected square.
            panel.set(tile.x - 1, tile.y - 1, tile.width + 2, tile.height + 2);
            g.drawFrame(panel, 0xff0000);
            if (state == BUILD) {
                paintBuildCounts(g);
            }
            if (infoY >= 0) {
                // The info line gets a white strip across the board so it reads clearly over the
                // squares.
                panel.set(boardRect.x + 1, infoY - 1, boardRect.width - 2, bodyFont.getHeight() + 1);
                g.fillRect(panel, 0xffffff);
                bodyFont.drawText(g, textBuf, boardRect.x + 2, infoY);
            }
        }
        if (showDice && state == TURN) {
            for (int i = 0; i < 2; i++) {
                // The sequence index is the face minus one: a 6 shows sequence 5. The first die
                // sits left of the centre and the second right of it.
                cursorSprite.setSequence(BlackjackTable.getDie(i) - 1, 0);
                int x = boardRect.x + (boardRect.width >> 1) + (i == 0 ? -cursorSprite.getWidth() - 2 : 2);
                // Above the centre, where the turn menu leaves them in sight.
                int y = boardRect.y + tiles[20].height + 4;
                cursorSprite.draw(g, x, y);
                ByteText face = new ByteText(Integer.toString(BlackjackTable.getDie(i)));
                bodyFont.drawText(g, face, x + (cursorSprite.getWidth() - bodyFont.measureText(face) >> 1), y + 1);
            }
        }
        // The particles are drawn over everything else on the board.
        spriteList.drawAll(g);
    }

    /** The two halves of the trade under the info line, each seat's name, money and cash offered. */
    private void paintTrade(ClipCanvas g)
    {
        int top = tiles[1].y;
        // Copies the image's top part to the height of tiles[1], stopping above the soft-key bar.
        g.graphics.drawRegion(boardImage, 0, 0, width, height - top - padY, 0, 0, top, 20);
        int line = bodyFont.getHeight() + 1;
        for (int i = 0; i < 2; i++) {
            Player2 seat = BlackjackTable.getSeat(playerSeats[i]);
            int x = i * (width >> 1) + 2;
            bodyFont.drawText(g, join(MonopolyCanvas.getText(250 + seat.token), screen.formatMoney(seat.cash, true)), x, line);
            // The trade's cash counts for the left seat and against the right one. A cash of 200
            // shows 200 on the left, while -150 shows 150 on the right. The other side shows 0
            // only while focus is 1.
            int balance = BlackjackTable.getTradeCash() * (i == 0 ? 1 : -1);
            if (balance > 0 || focus == 1) {
                bodyFont.drawText(g, join(MonopolyCanvas.getText(177), screen.formatMoney(Math.max(balance, 0), true)), x, 2 * line);
            }
        }
        // The squares offered are framed in red in their owner's half.
        for (int i = 0; i < 40; i++) {
            if (BlackjackTable.isInTrade(i)) {
                // The offering seat's squares stay at their tile positions, and every other square
                // is shifted into the right half.
                int half = BlackjackTable.getOwnerOf(i) == playerSeats[0] ? 0 : width >> 1;
                scratch.set(tiles[i].x + half - 1, tiles[i].y - 1, tiles[i].width + 2, tiles[i].height + 2);
                g.drawFrame(scratch, 0xff0000);
            }
        }
        if (tradeMode == 0) {
            bodyFont.drawText(g, MonopolyCanvas.getText(178), tiles[0].x, tiles[0].y);
            bodyFont.drawText(g, MonopolyCanvas.getText(75), tiles[10].x, tiles[10].y);
        }
        if (infoY >= 0) {
            bodyFont.drawText(g, textBuf, 2, infoY);
        }
    }

    /** While building, the counts the preview would leave on the owner's squares. */
    private void paintBuildCounts(ClipCanvas g)
    {
        for (int i = 0; i < 40; i++) {
            if (BlackjackTable.getOwnerOf(i) == ownerIndex && BlackjackTable.getPendingHouses(i) != 0) {
                ByteText count = new ByteText(Integer.toString(BlackjackTable.getHousesPreview(i)));
                menuFont.drawText(g, count, tiles[i].x + 1, tiles[i].y + 1);
            }
        }
        // The cost is shown without sign: -75 prints as 75.
        ByteText cost = screen.formatMoney(BlackjackTable.getPendingCost() < 0 ? -BlackjackTable.getPendingCost() : BlackjackTable.getPendingCost(), true);
        drawCentred(g, join(MonopolyCanvas.getText(227), cost), boardRect.y + (boardRect.height >> 1));
    }

    private void drawCentred(ClipCanvas g, ByteText text, int y)
    {
        // For width 240 and a text 60 wide, x = (240 - 60) >> 1 = 90.
        bodyFont.drawText(g, text, width - bodyFont.measureText(text) >> 1, y);
    }

    private void paintSoftKeys(ClipCanvas g)
    {
        int y = height - padY + 2;
        Rect bar = scratch;
        // The bar is padY high at the screen's bottom, and the labels sit 2 pixels in from each
        // side.
        bar.set(0, height - padY, width, padY);
        g.fillRect(bar, 0x6d256d);
        FontHolder font = MonopolyCanvas.getFont(1);
        if (leftLabel >= 0) {
            font.drawText(g, MonopolyCanvas.getText(leftLabel), 2, y);
        }
        if (rightLabel >= 0) {
            ByteText label = MonopolyCanvas.getText(rightLabel);
            font.drawText(g, label, width - 2 - font.measureText(label), y);
        }
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    /** Soft-key labels by text id: -1 none, -2 keeps the current one. */
    void setMenuState(int left, int right)
    {
        if (left != -2) {
            leftLabel = left;
        }
        if (right != -2) {
            rightLabel = right;
        }
    }

    /** The y of the info line that textBuf holds. */
    void setSelection(int y)
    {
        infoY = y;
    }

    void addText(int id, int separatorId)
    {
        addText(MonopolyCanvas.getText(id), separatorId);
    }

    void addText(ByteText text, int separatorId)
    {
        textBuf.append(text);
        // A separator id of 0 or below adds nothing.
        if (separatorId > 0) {
            textBuf.append(MonopolyCanvas.getText(separatorId));
        }
    }

    void setFocus(int from, int to)
    {
        // Both arguments are ignored; the info line of selectedTile is rebuilt.
        showTile();
    }

    void setFlags(int flags)
    {
    }

    /** Would scroll the board view to a tile; the whole board is on screen, so nothing moves. */
    void setColor(int tile, int millis)
    {
    }

    /** The info line of the board view's tile. */
    private void showTile()
    {
        // Shows the square's name. For a square with a group above 0 and an owner, it adds text
        // 405 and the owner's token name. The line sits just below the height of tiles[20],
        // measured from the board's top.
        int tile = selectedTile;
        textBuf.length = 0;
        addText(tile + 282, 426);
        if (BlackjackTable.getGroup(tile) > 0 && BlackjackTable.getOwnerOf(tile) >= 0) {
            addText(405, 429);
            addText(250 + BlackjackTable.getSeat(BlackjackTable.getOwnerOf(tile)).token, 426);
        }
        setSelection(boardRect.y + tiles[20].height + 2);
        setMenuState(273, 271);
    }

    void vibrateStart(int clip)
    {
        // Plays the clip as a sound.
        MonopolyCanvas.playSound(clip, 0);
    }

    void drawArrow(ClipCanvas canvas, Rect rect, int thickness, int color, int shade)
    {
        // Pass i offsets scratch by -i from rect; the first frame uses color and the rest use
        // shade.
        for (int i = 0; i < thickness; i++) {
            scratch.setRelative(rect, -i, -i);
            canvas.drawFrame(scratch, i == 0 ? color : shade);
        }
    }

    /** A seat's card in a menu row: its colour and its token's name. */
    void paintPropertyCard(ClipCanvas canvas, Rect rect, int colorMask, int token)
    {
        // The seat colour is lightened by mixing it with white, and the token name is centred 2
        // pixels from the top.
        canvas.fillIfVisible(rect, 0, mix(colorMask, 0xffffff));
        ByteText name = MonopolyCanvas.getText(250 + token);
        menuFont.drawText(canvas, name, rect.x + (rect.width - menuFont.measureText(name) >> 1), rect.y + 2);
    }

    void notifyChange(int from, int to, int amount, int reason)
    {
        // amount is passed both as the amount and as the last argument.
        screen.flyChips(from, to, amount, reason, amount);
    }

    /** Moves from "from" to "to" while timer counts down from duration to 0. */
    int slide(int from, int to, int timer, int duration, int mode)
    {
        // Linear in timer: from 100 to 20 with 30 of 60 ms left gives 20 + 80 * 30 / 60 = 60.
        return to + (from - to) * timer / duration;
    }

    /** The average of two RGB colours, channel by channel. */
    static int mix(int first, int second)
    {
        // The low bit of each channel is cleared so the sums cannot carry across channels.
        // 0xff0000 and 0xffffff give (0xfe0000 + 0xfefefe) >> 1 = 0xfe7f7f.
        return (first & 0xfefefe) + (second & 0xfefefe) >> 1;
    }

    static void drawFrame(ClipCanvas canvas, Rect rect)
    {
        // Frames rect in black.
        canvas.drawFrame(rect, 0);
    }

    /** Adds the yes/no pair whose yes sends value. */
    static void drawMenu(MenuView menu, int value)
    {
        menu.addItemIdWithValue(80, value, 1);
        // The no item always sends -2, whatever the yes sends.
        menu.addItemIdWithValue(81, -2, 1);
    }
}
