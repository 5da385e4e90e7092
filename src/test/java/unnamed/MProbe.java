package unnamed;

import java.lang.reflect.Field;

/**
 * Runs inside program M's class loader (see Emulator.probe): reads and drives the engine's own
 * objects for the tests.
 */
final class MProbe {
    /**
     * With a null owner this reads a static field. setAccessible lets it read private fields too.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static GameState engine() throws Exception {
        return (GameState) field(null, MonopolyCanvas.class, "gameEngine");
    }

    /** The engine's screen: 0 while loading, 2 title, 3 settings, 13 turn and so on. */
    static int state() throws Exception {
        // -1 stands for "no engine yet", before loading creates one.
        return engine() == null ? -1 : engine().getScreenId();
    }

    static boolean menuOpen() throws Exception {
        return engine().menuDirty;
    }

    /** The open menu: its header and rows, "|" between them, the selected row marked with ">". */
    static String menu() throws Exception {
        MenuView menu = engine().menu;
        StringBuilder text = new StringBuilder(String.valueOf(field(menu, MenuView.class, "pendingLabel")));
        int count = (Integer) field(menu, MenuView.class, "itemCount");
        int selected = (Integer) field(menu, MenuView.class, "selectedIndex");
        ByteText[] labels = (ByteText[]) field(menu, MenuView.class, "itemLabels");
        for (int i = 0; i < count; i++) {
            // Bit 1 of a row's flags makes it selectable. A selected row without that bit gets no
            // ">" marker.
            boolean selectable = (((int[]) field(menu, MenuView.class, "itemFlags"))[i] & 1) != 0;
            text.append(i == selected && selectable ? "|>" : "|").append(labels[i]);
        }
        return text.toString();
    }

    static String text(int id) {
        return MonopolyCanvas.getText(id).toString();
    }

    static String money(int amount) throws Exception {
        return engine().screen.formatMoney(amount, true).toString();
    }

    /** The body font's line height: its glyph height, leading and ascent. */
    static int fontHeight() throws Exception {
        return engine().bodyFont.getHeight();
    }

    static int table(int id, int index) {
        // The table is read as 40 ints, so index must be 0 to 39.
        int[] values = new int[40];
        MonopolyCanvas.readInts(values, 40, id);
        return values[index];
    }

    static String settings() {
        return MonopolyCanvas.options[0] + " " + MonopolyCanvas.options[3] + " "
                + MonopolyCanvas.options[5] + " " + MonopolyCanvas.options[6];
    }

    static int stat(int index) {
        return BlackjackTable.getStat(index);
    }

    static int position(int seat) {
        return BlackjackTable.getSeat(seat).position;
    }

    static int cash(int seat) {
        return BlackjackTable.getSeat(seat).cash;
    }

    static int owner(int square) {
        return BlackjackTable.getOwnerOf(square);
    }

    /** The canvas leaves the screen, as when a call comes in, and comes back. */
    static void hide() {
        MonopolyCanvas.instance.hideNotify();
    }

    static void show() {
        MonopolyCanvas.instance.showNotify();
    }

    /** The game loop has taken a hide or a pause and waits for the canvas to be shown again. */
    static boolean paused() throws Exception {
        return (Boolean) field(null, MonopolyCanvas.class, "started");
    }

    static boolean exited() throws Exception {
        return (Boolean) field(null, MonopolyCanvas.class, "exited");
    }

    /** Leaves a settings record too short to read. */
    static void damageSettings() {
        Rng.writeRecord("settings.dat", 1, new byte[] {0, 0, 82});
    }

    /** Reads settings.dat as the start does; false when it fell back to the defaults. */
    static boolean readSettings() throws Exception {
        java.lang.reflect.Method read = MonopolyCanvas.class.getDeclaredMethod("readSettings");
        read.setAccessible(true);
        return (Boolean) read.invoke(null);
    }

    static void setGamesPlayed(int games) {
        MonopolyCanvas.gamesPlayed = games;
        MonopolyCanvas.playedAgainst[1] = games;
    }

    private static void setStatic(String name, Object value) throws Exception {
        Field field = BlackjackTable.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Seeds the dice so that the next roll shows these two faces. */
    static void forceDice(int first, int second) throws Exception {
        // Seeds are tried upward from 0 until a java.util.Random with that seed gives the two
        // faces from its first two nextInt calls.
        for (int seed = 0; ; seed++) {
            java.util.Random random = new java.util.Random(seed);
            int a = random.nextInt();
            int b = random.nextInt();
            // Each int is mapped to a face by |x| % 6 + 1. For a face outside 1 to 6 the loop may
            // never end.
            if ((a < 0 ? -a : a) % 6 + 1 == first && (b < 0 ? -b : b) % 6 + 1 == second) {
                setStatic("nextSeed", seed);
                return;
            }
        }
    }

    static void setOwner(int seat, int square) {
        BlackjackTable.setOwner(seat, square);
    }

    static void setHouses(int square, int houses) throws Exception {
        ((int[]) field(null, BlackjackTable.class, "houses"))[square] = houses;
    }

    static int rent(int square, int dice) throws Exception {
        // The dice total stays set in rollTotal after the call.
        setStatic("rollTotal", dice);
        return BlackjackTable.calcRent(square);
    }

    /** Applies card index of a deck to the current seat, as drawing it would. */
    static void applyCard(int deck, int index) throws Exception {
        // The deck and the card must both be set before applyCard runs.
        setStatic("lastDeck", deck);
        ((int[]) field(null, BlackjackTable.class, "lastCard"))[deck] = index;
        BlackjackTable.applyCard();
    }

    /** Puts card index of a deck next in its shuffled order. */
    static void nextCard(int deck, int index) throws Exception {
        // Each deck order has 16 slots and wraps, so with the top at 15 the next card goes in slot
        // 0.
        int next = (((int[]) field(null, BlackjackTable.class, "deckTop"))[deck] + 1) % 16;
        ((int[][]) field(null, BlackjackTable.class, "deckOrder"))[deck][next] = index;
    }

    static void setCash(int seat, int cash) {
        BlackjackTable.getSeat(seat).cash = cash;
    }

    static void setPosition(int seat, int square) {
        BlackjackTable.getSeat(seat).position = square;
    }

    static void jail(int seat, int turns, boolean card) {
        Player2 player = BlackjackTable.getSeat(seat);
        player.sendToJail();
        player.jailTurns = turns;
        player.rolled = false;
        player.jailCards[0] = card;
    }

    /** The jail counter: -1 free, 0-3 the turns in jail. */
    static int jailTurns(int seat) {
        return BlackjackTable.getSeat(seat).jailTurns;
    }

    static boolean keepsCard(int seat) {
        return BlackjackTable.getSeat(seat).hasJailCard();
    }

    /** An auction of square under rule where seats 0 and 1 bid: "winner price", or "-1 0" with no buyer. */
    static String auction(int rule, int square, int first, int second) {
        BlackjackTable.setAuctionRule(rule);
        BlackjackTable.startAuction(square);
        BlackjackTable.placeBid(0, first);
        BlackjackTable.placeBid(1, second);
        int winner = BlackjackTable.endAuction();
        // The price is read only when there is a winner and is reported as 0 otherwise.
        return winner + " " + (winner < 0 ? 0 : BlackjackTable.getAuctionPrice());
    }

    /** How long seat's hold on square has lasted, in its turns. */
    static void setHeld(int square, int turns) throws Exception {
        ((int[]) field(null, BlackjackTable.class, "turnsHeld"))[square] = turns;
    }

    /** The houses left in the bank, when houses are limited. */
    static void setHousesLeft(int houses) throws Exception {
        setStatic("housesLeft", houses);
    }

    static int houses(int square) {
        return BlackjackTable.getHouses(square);
    }

    /** Marks a square for the open trade and puts the cursor on the send line. */
    static void offer(int square) throws Exception {
        BlackjackTable.markForTrade(square, true);
        // cursorMoved and cursor 0 move the cursor to the send line.
        engine().cursorMoved = true;
        engine().cursor = 0;
    }

    static int focus() throws Exception {
        return engine().focus;
    }

    /** The seats and the squares, as the save keeps them. */
    static String game() {
        StringBuilder text = new StringBuilder("turn " + BlackjackTable.getCurrentIndex());
        for (int i = 0; i < BlackjackTable.getSeatCount(); i++) {
            Player2 seat = BlackjackTable.getSeat(i);
            text.append(" | ").append(seat.cash).append(' ').append(seat.position).append(' ').append(seat.jailTurns);
        }
        for (int i = 0; i < 40; i++) {
            text.append(i == 0 ? " |" : " ").append(BlackjackTable.getOwnerOf(i)).append(':').append(BlackjackTable.getHouses(i));
        }
        return text.toString();
    }

    /**
     * Asks seat to accept a trade with the text id as the question, as the trade screen does, on the
     * game loop's thread, since the text class keeps the current font for the loop's painting.
     */
    static String ask(final int seat, final int id) throws Exception {
        final java.lang.reflect.Method ask = GameState.class.getDeclaredMethod("askToAccept", int.class, int.class);
        ask.setAccessible(true);
        final String[] menu = new String[1];
        ((javax.microedition.lcdui.Display) field(null, MonopolyCanvas.class, "display")).callSerially(new Runnable() {
            public void run() {
                synchronized (menu) {
                    try {
                        ask.invoke(engine(), seat, id);
                        menu[0] = menu();
                    } catch (Exception e) {
                        // A failure is returned as its text, so the calling assertion shows it.
                        menu[0] = e.toString();
                    }
                    menu.notify();
                }
            }
        });
        synchronized (menu) {
            // Both sides lock menu, and a result already set is not waited for, so a notify sent
            // before this thread takes the lock is not lost.
            if (menu[0] == null) {
                // After 5,000 ms without a result this returns null.
                menu.wait(5000);
            }
            return menu[0];
        }
    }

    /** The cash the seat keeps back for the rents ahead of it. */
    static int reserve(int seat) {
        return BlackjackTable.getSeat(seat).cashReserve();
    }

    static boolean running() {
        return BlackjackTable.isRunning();
    }
}
