package unnamed;

/**
 * Runs inside program F's class loader (see Emulator.probe): reads and drives the game's own
 * objects for the tests.
 */
final class FProbe {
    static boolean started() {
        return GameCanvas2.instance != null && GameCanvas2.instance.stack != null;
    }

    static String mode() {
        if (!started()) {
            return "none";
        }
        EventAdapter mode = GameCanvas2.instance.stack.currentMode();
        return mode == null ? "none" : mode.getClass().getSimpleName();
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
        return GameCanvas2.instance.getFrameTimer().enabled;
    }

    static boolean vibration() {
        return GameCanvas2.instance.getFrameTimer().vibrateEnabled;
    }

    static int selected() {
        return ((SplashScreen) GameCanvas2.instance.stack.currentMode()).selectedIndex;
    }

    static boolean visible(int item) {
        return ((SplashScreen) GameCanvas2.instance.stack.currentMode()).items[item].visible;
    }

    /** The saved options record: language, sound and vibration. */
    static String options() {
        if (!RecordStorage.exists("LIFEO")) {
            return "none";
        }
        byte[] data = RecordStorage.load("LIFEO").data;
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
        return GameCanvas2.instance.fullyVisible;
    }

    /** The clip the sound player last started: 18 is the menu music. */
    static int lastClip() {
        return GameCanvas2.instance.getFrameTimer().repeatCount;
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
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("subs_board games", false);
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        long expiry = in.readLong();
        int state = in.readInt();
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
        screen.commandAction((javax.microedition.lcdui.Command) exit.get(null), screen);
    }
}
