package unnamed;

/**
 * Runs inside program F's class loader (see Emulator.probe): reads and drives the game's own
 * objects for the tests.
 */
final class FProbe {
    static boolean started() {
        // Both are needed, as mode() and the screen readers dereference stack.
        return GameCanvas2.instance != null && GameCanvas2.instance.stack != null;
    }

    static String mode() {
        if (!started()) {
            return "none";
        }
        EventAdapter mode = GameCanvas2.instance.stack.currentMode();
        // Nothing on the stack reads as "none", like a game not yet started.
        return mode == null ? "none" : mode.getClass().getSimpleName();
    }

    /** The main menu has gone, as when a game it asked for starts to load. */
    static boolean menuLeft() {
        // Also true before the game has started, when mode() is "none".
        return !"MenuScreen2".equals(mode());
    }

    static String text(int id) {
        return TextRenderer.getPageByIndex(id, null).toString();
    }

    static String format(int id, String value) {
        LazyString text = new LazyString();
        text.format(TextRenderer.getPageByIndex(id, null), new ByteText(value));
        return text.asBytes().toString();
    }

    static String money(int amount) {
        LazyString text = new LazyString();
        GameBoard.formatMoney(amount, text);
        return text.asBytes().toString();
    }

    static int width(String text) {
        return GameCanvas2.instance.defaultFont.measureWidth(new ByteText(text));
    }

    static int language() {
        return GameCanvas2.instance.language;
    }

    static boolean sound() {
        return GameCanvas2.instance.getSoundPlayer().enabled;
    }

    static boolean vibration() {
        return GameCanvas2.instance.getSoundPlayer().vibrateEnabled;
    }

    static int selected() {
        // Only valid while a SplashScreen menu is on top. Any other screen throws
        // ClassCastException.
        return ((SplashScreen) GameCanvas2.instance.stack.currentMode()).selectedIndex;
    }

    static boolean visible(int item) {
        return ((SplashScreen) GameCanvas2.instance.stack.currentMode()).items[item].visible;
    }

    /** The saved options record: language, sound and vibration. */
    static String options() {
        if (!RecordStorage.exists("LIFEO")) {
            // No options saved yet.
            return "none";
        }
        byte[] data = RecordStorage.load("LIFEO").data;
        // The bytes print signed, as stored.
        return data[0] + " " + data[1] + " " + data[2];
    }

    static boolean saved(String store) {
        return RecordStorage.exists(store);
    }

    /** A stand-in saved game, so that the menu offers to continue it. */
    static void saveGame(String store) {
        ByteBlock block = new ByteBlock();
        block.allocate(4);
        RecordStorage.save(store, block);
    }

    static boolean quitting() {
        return GameCanvas2.instance.quitting;
    }

    /** The clip the sound player last started: 18 is the menu music. */
    static int lastClip() {
        return GameCanvas2.instance.getSoundPlayer().repeatCount;
    }

    static boolean helpOpen() throws Exception {
        java.lang.reflect.Field mode = ListMenuScreen.class.getDeclaredField("mode");
        mode.setAccessible(true);
        return mode.getInt(GameCanvas2.instance.stack.currentMode()) == 1;
    }

    static boolean aboutOpen() throws Exception {
        java.lang.reflect.Field showing = MenuScreen2.class.getDeclaredField("showingInfo");
        showing.setAccessible(true);
        return showing.getBoolean(GameCanvas2.instance.stack.currentMode());
    }

    /** The subscription record: expiry time, state and retries left. */
    static String subscription() throws Exception {
        // Opened without create, so this throws if no check has stored a record yet.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("subs_board games", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        // getRecord returned the bytes, so the store can close before parsing.
        store.closeRecordStore();
        long expiry = in.readLong();
        int state = in.readInt();
        // A long between state and retries is skipped. Example result: "none 3 4".
        in.readLong();
        return (expiry == -1 ? "none" : expiry > System.currentTimeMillis() ? "future" : "past") + " " + state + " " + in.readInt();
    }

    static String screen() {
        javax.microedition.lcdui.Displayable current = FGApp.instance.display.getCurrent();
        return current == null ? "none" : current.getClass().getSimpleName();
    }

    /** Chooses Exit on the subscription message, as the soft key would. */
    static void exitSubscription() throws Exception {
        java.lang.reflect.Field exit = SubscriptionScreen.class.getDeclaredField("exitCommand");
        exit.setAccessible(true);
        SubscriptionScreen screen = (SubscriptionScreen) FGApp.instance.display.getCurrent();
        // exitCommand is static, so it is read with a null instance.
        screen.commandAction((javax.microedition.lcdui.Command) exit.get(null), screen);
    }

    static RaceScreen race() {
        return GameCanvas2.instance.currentScreen;
    }

    /** The game's screen is on top, not a screen that asks something over it. */
    static boolean onTheBoard() {
        // Identity, not class name: a menu or question pushed over the board makes this false.
        return race() != null && GameCanvas2.instance.stack.currentMode() == race();
    }

    static int state() {
        return race() == null ? -1 : race().state;
    }

    /** The human waits at the spin meter in the main game (also for a bonus, jackpot or action spin). */
    static boolean humanSpin() {
        RaceScreen race = race();
        // State 20 with the human's car active. The first round and a single run are excluded.
        return race != null && "RaceScreen".equals(mode()) && race.state == 20 && !race.firstRound
                && !race.singleRun && race.cars[race.activeIndex] == race.getHumanCar();
    }

    /** The human's spin that moves the token. */
    static boolean humanTurn() throws Exception {
        return humanSpin() && plainSpin();
    }

    /** The computer player's spin that moves its token is about to start. */
    static boolean computerTurn() throws Exception {
        RaceScreen race = race();
        return race != null && "RaceScreen".equals(mode()) && race.state == 7 && !race.firstRound
                && race.cars[race.activeIndex].computer && plainSpin();
    }

    private static boolean plainSpin() throws Exception {
        return !((Boolean) engine("bonusMode")).booleanValue() && !((Boolean) engine("jackpotMode")).booleanValue()
                && !((Boolean) engine("actionSpin")).booleanValue();
    }

    static Player3 car(int index) {
        // Negative picks the human, otherwise the index into cars.
        return index < 0 ? race().getHumanCar() : race().cars[index];
    }

    /** The first computer player. */
    static int computer() {
        for (int i = 0; i < race().carCount; i++) {
            if (race().cars[i].computer) {
                return i;
            }
        }
        // -1 when all players are human. Passed on to car(), that index means the human.
        return -1;
    }

    static int charge(int car) {
        return car(car).money;
    }

    static int loans(int car) {
        return car(car).loans;
    }

    static int tiles(int car) {
        return car(car).lifeTileCount;
    }

    static int children(int car) {
        return car(car).countChildren();
    }

    static boolean married(int car) {
        // pegs[1] is the spouse peg; -1 is empty.
        return car(car).pegs[1] != -1;
    }

    static boolean done(int car) {
        return car(car).missTurn;
    }

    static boolean ready(int car) {
        return car(car).retired;
    }

    static int square(int car) {
        return car(car).walker.getLastWaypoint().position;
    }

    static int houseCost(int car) {
        return car(car).house == null ? 0 : car(car).house.price;
    }

    static int salary(int car) {
        return car(car).getSalary();
    }

    static boolean hasCard(int car, int kind) {
        return car(car).hasStwCard(kind);
    }

    static int cards(int car) {
        int count = 0;
        for (ListNode card = car(car).stwCards; card != null; card = card.next) {
            count++;
        }
        return count;
    }

    static void setCharge(int car, int charge) {
        car(car).money = charge;
    }

    static void giveCard(int car, int kind) {
        car(car).addStwCard(StwCard.create(kind));
    }

    static void giveCareer(int car, int card) {
        car(car).setCareer(CareerCard.create(card), false);
    }

    static int event() {
        return race().engine.getEvent();
    }

    private static Object engine(String field) throws Exception {
        java.lang.reflect.Field f = GolfHoleScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        // squares is static and read with a null instance. Every other field is per engine.
        return f.get(field.equals("squares") ? null : race().engine);
    }

    /** The token stands on the square and the engine has resolved it, or waits for a screen it opened. */
    static boolean landedOn(int car, int square) throws Exception {
        int phase = ((Integer) engine("phase")).intValue();
        return square(car) == square && (phase == 0 || phase == 2);
    }

    static String describe() throws Exception {
        return mode() + " state " + state() + " event " + event() + " phase " + engine("phase") + " active "
                + activeIndex() + " spinning " + race().engine.isSpinning() + " duration " + engine("spinDuration")
                + " timer " + ((Countdown) engine("spinTimer")).remainingTime() + " paused " + ((Countdown) engine("spinTimer")).paused;
    }

    static void clearHouse(int car) {
        car(car).house = null;
    }

    /** Puts a token the given number of squares before the target, on the way that leads there. */
    static void placeBefore(int car, int target, int steps) throws Exception {
        Instruction[] squares = (Instruction[]) engine("squares");
        int square = target;
        // Walks back one square per step, taking the first square whose jump leads to the current
        // one. A step with no match leaves the square unchanged. Example: placeBefore(HUMAN, 14,
        // 2) finds j with jump 14, then k with jump j, and snaps to k.
        for (int i = 0; i < steps; i++) {
            for (int j = 0; j < squares.length; j++) {
                if (squares[j].jump == square) {
                    square = j;
                    break;
                }
            }
        }
        car(car).walker.snapTo(squares[square]);
    }

    static void cheat() {
        GameCanvas2.instance.wheelCheat = true;
    }

    static int tilePile() throws Exception {
        return ((NodeListStorage) engine("tiles")).size;
    }

    static int activeIndex() {
        return race().activeIndex;
    }

    /** The results screen: each row's name and score, best first. */
    static String results() {
        InfoPanel results = (InfoPanel) GameCanvas2.instance.stack.currentMode();
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < results.count; i++) {
            out.append(i == 0 ? "" : " | ").append(results.rows[i].name.toString()).append(' ').append(results.values[i]);
        }
        return out.toString();
    }

    /** Takes away a player's life tiles, house, loans and children, so that its score is its cash. */
    static void clearLife(int car) {
        Player3 player = car(car);
        player.lifeTiles = null;
        player.lifeTileCount = 0;
        player.house = null;
        player.loans = 0;
        // Starts at 2, so pegs[0] and the spouse peg pegs[1] stay, and married() is unchanged.
        for (int i = 2; i < 16; i++) {
            player.pegs[i] = -1;
        }
    }

    /** Empties the pile of retirement tiles, so that retiring adds none. */
    static void emptyRetirementPile() {
        // The retirement pile is the engine's game list, which game() prints as "retire pile".
        race().engine.game = new NodeListStorage();
    }

    /** Takes away the players' Share the Wealth cards, so that tests control them. */
    static void clearCards() {
        for (int i = 0; i < race().carCount; i++) {
            race().cars[i].stwCards = null;
        }
        clearLuckyNumbers();
    }

    /**
     * Only the computer player owns a lucky number, 10, which the tests never spin; owning one
     * keeps it from buying another.
     */
    static void clearLuckyNumbers() {
        // usedNumbers holds numbers 1 to 10 at indexes 0 to 9.
        for (int i = 0; i < 10; i++) {
            race().usedNumbers[i] = 0;
        }
        for (int i = 0; i < race().carCount; i++) {
            // Index 9 is number 10, as luckyNumber() adds 1.
            race().cars[i].luckyNumber = race().cars[i].computer ? 9 : -1;
        }
        race().usedNumbers[9] = 1;
    }

    static void setLuckyNumber(int car, int number) {
        // Number 1 is stored as index 0. A number outside 1 to 10 throws on usedNumbers.
        car(car).luckyNumber = number - 1;
        race().usedNumbers[number - 1] = 1;
    }

    static String name(int car) {
        return car(car).name.toString();
    }

    static int careerCard(int car) {
        // Identity, so a test sees whether the same card object is kept, not an equal one.
        return System.identityHashCode(car(car).career);
    }

    private static int deck(String field) throws Exception {
        java.lang.reflect.Field f = RaceScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        return ((NodeList) f.get(race())).size;
    }

    private static String slots(ListNode node) {
        StringBuffer out = new StringBuffer();
        for (; node != null; node = node.next) {
            // Each slot is prefixed by a space, so an empty list adds nothing.
            out.append(' ').append(node.slot);
        }
        return out.toString();
    }

    /**
     * What a saved game holds: each car's money, loans, square, lucky number, tiles in order, career,
     * the career still to be handed back and its deck, cards and notices, and the decks.
     */
    static String game() throws Exception {
        RaceScreen race = race();
        java.lang.reflect.Field tiles = RaceScreen.class.getDeclaredField("tilePile");
        tiles.setAccessible(true);
        // Starts like "turn 0 decks a b c tiles 3 7 retire pile numbers", followed by the ten
        // usedNumbers flags.
        StringBuffer out = new StringBuffer("turn " + race.activeIndex + " decks " + deck("careerCards") + " "
                + deck("collegeCards") + " " + race.shareCards.size + " tiles" + slots(((NodeList) tiles.get(race)).head)
                + " retire pile" + slots(race.engine.game.head) + " numbers");
        for (int i = 0; i < 10; i++) {
            out.append(' ').append(race.usedNumbers[i]);
        }
        for (int i = 0; i < race.carCount; i++) {
            Player3 car = race.cars[i];
            out.append(" | ").append(car.name.toString()).append(' ').append(car.money).append(' ').append(car.loans)
                    .append(' ').append(square(i)).append(' ').append(car.luckyNumber).append(' ').append(car.lifeTileCount)
                    .append(slots(car.lifeTiles)).append(' ').append(car.career == null ? -1 : car.career.slot)
                    .append(' ').append(pendingCareer(car)).append(' ').append(cards(i)).append(' ').append(car.countChildren());
            // Notices are appended in list order, so a reordering after continue changes the
            // string.
            for (Record notice = car.attachments; notice != null; notice = notice.next) {
                out.append(' ').append(notice.value);
            }
        }
        return out.toString();
    }

    private static String pendingCareer(Player3 car) throws Exception {
        java.lang.reflect.Field pending = Player3.class.getDeclaredField("previousCareer");
        java.lang.reflect.Field flipped = Player3.class.getDeclaredField("previousFromCollege");
        pending.setAccessible(true);
        flipped.setAccessible(true);
        CareerCard card = (CareerCard) pending.get(car);
        // "-1" with no pending card, else slot and origin, e.g. "6 college".
        return card == null ? "-1" : card.slot + (flipped.getBoolean(car) ? " college" : " career");
    }

    /**
     * Gives the player two life tiles and two notices, and a career over a college career, which is
     * handed back to the college deck at the end of the turn; then saves, as the game does when a
     * screen over the board closes.
     */
    static void newCareerWithTilesAndNotices(int car) {
        Player3 player = car(car);
        player.addLifeTile(new ListNode(10000, null));
        player.addLifeTile(new ListNode(50000, null));
        player.addAttachment(new Record(0, 2, 10000));
        player.addAttachment(new Record(0, 2, 20000));
        // Order matters: the college career set first becomes the pending card that the second,
        // non-college career replaces.
        player.setCareer(CareerCard.create(6), true);
        player.setCareer(CareerCard.create(1), false);
        // Saved here, so a continue restores exactly this state.
        race().saveGame();
    }

    static void addNotice(int car) {
        car(car).addAttachment(new Record(0, 2, 30000));
    }

    /** The open choice: its first answer, the text between and its second answer. */
    static String choice() throws Exception {
        StringBuffer out = new StringBuffer();
        // Read as A, C, B so the text comes out as first answer, text, second answer.
        for (String name : new String[] {"labelA", "labelC", "labelB"}) {
            java.lang.reflect.Field label = ChoiceMenu.class.getDeclaredField(name);
            label.setAccessible(true);
            out.append(out.length() == 0 ? "" : "|").append(((Label) label.get(GameCanvas2.instance.stack.currentMode())).text);
        }
        return out.toString();
    }

    static boolean wheelCheat() {
        return GameCanvas2.instance.wheelCheat;
    }

    static boolean textCheat() {
        return GameCanvas2.instance.textCheat;
    }

    static int luckyNumber(int car) {
        // A car without a number gives 0, as it stores -1.
        return car(car).luckyNumber + 1;
    }

    /** A screen of the player views: the detail menu's page. */
    static int page() {
        return ((GameMenu) GameCanvas2.instance.stack.currentMode()).selectedIndex;
    }

    static int notices(int car) {
        int count = 0;
        for (Record notice = car(car).attachments; notice != null; notice = notice.next) {
            count++;
        }
        return count;
    }

    /** Any player's plain spin in a pass-and-play game. */
    static boolean playerTurn() throws Exception {
        RaceScreen race = race();
        // Any active player counts, human or not, but only with the board itself on top.
        return race != null && GameCanvas2.instance.stack.currentMode() == race && race.state == 20 && !race.firstRound
                && !race.singleRun && plainSpin();
    }

    static String colours() {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < race().carCount; i++) {
            // One entry per car, e.g. "2c 0h " for colour 2 computer, colour 0 human.
            out.append(race().cars[i].colour).append(race().cars[i].computer ? "c " : "h ");
        }
        return out.toString();
    }

    static int players() {
        return race().carCount;
    }

    static boolean proGame() {
        return race() instanceof GameController;
    }
}
