/*
 * Runs the game's main canvas. At start it reads feature flags and fonts, restores saved options,
 * loads sounds and the menu images, builds the two soft-key buttons and hands control to a mode
 * stack that begins with the logo screen. Key, paint, frame and resume events go to the stack's
 * current mode, and key events are dropped while a mode change is pending. A start request drives
 * a frame-by-frame sequence: queue the game images, load one image per frame while a progress bar
 * fills to 75, then build the race or career screen in four more steps before swapping it in.
 * Options are saved to the record store on quit.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

final class GameCanvas2 extends GameCore
{
    SpriteImage titleImage;
    SpriteImage lifeIcon;
    ImageCache imageMgr;
    BitmapFont defaultFont;
    private BitmapFont boldFont;
    private BitmapFont largeFont;
    ActionStack stack;
    private int defaultLeftKey;
    CardCursor leftButton;
    private int defaultRightKey;
    private CardCursor rightButton;
    private int leftKey;
    private int rightKey;
    private CardCursor leftCursor;
    private CardCursor rightCursor;
    /**
     * Result left by a modal mode for the mode below it. SelectionScreen2 reads -2 as cancel and
     * any other value as an index into its players.
     */
    int modalResult;
    private boolean startPending;
    private boolean loading;
    private boolean careerMode;
    /**
     * Percentage shown by the progress bar: 0 to 75 while images load, then plus 6 for each
     * entering step, up to 99.
     */
    private int loadProgress;
    private boolean singleRun;
    static GameCanvas2 instance;
    private int tickCount;
    private boolean entering;
    /**
     * Which entering step onFrame runs next, from 0 to 4.
     */
    private int step;
    RaceScreen currentScreen;
    private boolean transitioning;
    private boolean assetsLoaded;
    int language;
    LazyString currencyPattern;
    LazyString thousandsSeparator;
    boolean startStop;
    boolean boardAnims;
    boolean niceBackground;
    boolean hudCar;
    private boolean allFonts;
    boolean useFireworks;
    boolean skidMarks;
    boolean paletteChange;
    boolean menuActionHeld;
    private ByteText versionText;
    boolean needsCharacterCreation;
    private boolean needsIntro;
    private boolean splashRedrawPending;
    private GolfHoleScreen engine;
    private GameBoard boardScreen;
    SpriteImage[][] carFrames;
    SpriteImage[][] carStartFrames;
    SpriteImage[][] carStopFrames;
    boolean carFramesLoaded;

    /**
     * Falls back to the default font when the large font was not loaded, which is the case unless
     * ALL_FONTS is set.
     */
    final BitmapFont getLargeFont() {
        if(largeFont != null)
            return largeFont;
        return defaultFont;
    }

    /**
     * boldFont is loaded only when allFonts is set, so this never returns an unloaded font.
     */
    final BitmapFont selectFont() {
        if(allFonts)
            return boldFont;
        return defaultFont;
    }

    /**
     * The intro is due only when no options were restored and character creation is not pending.
     */
    final boolean isIntroPending() {
        if(needsIntro&&!needsCharacterCreation)
            return true;
        return false;
    }

    GameCanvas2() {
        new Countdown();
        carFrames = new SpriteImage[4][16];
        instance=this;
        // Starting at -1 makes the first setLanguage call always load text and images.
        language=-1;
    }

    public final void onStart() {
        splashRedrawPending = false;
        entering = false;
        tickCount = 0;
        this.imageMgr = new ImageCache();
        this.imageMgr.allocate(384);
        singleRun = false;
        startStop = false;
        boardAnims = false;
        niceBackground = false;
        hudCar = false;
        allFonts = false;
        useFireworks = false;
        skidMarks = false;
        paletteChange = false;
        // Each flag turns on when the application property exists at all; its value is not read.
        if(getAppProperty("START_STOP")!=null)
            startStop = true;
        if(getAppProperty("BOARD_ANIMS")!=null)
            boardAnims = true;
        if(getAppProperty("NICE_BG")!=null)
            niceBackground = true;
        if(getAppProperty("HUD_CAR")!=null)
            hudCar = true;
        if(getAppProperty("ALL_FONTS")!=null)
            allFonts = true;
        if(getAppProperty("USE_FIREWORKS")!=null)
            useFireworks = true;
        if(getAppProperty("SKID_MARKS")!=null)
            skidMarks = true;
        if(getAppProperty("PALETTE_CHANGE")!=null)
            paletteChange = true;
        menuActionHeld = false;
        if(allFonts) {
            defaultFont = new BitmapFont();
            defaultFont.load("font_small.png", "font_small.rff");
            boldFont = new BitmapFont();
            boldFont.load("font_small_bold.png", "font_small_bold.rff");
            largeFont = new BitmapFont();
            largeFont.load("font_large.png", "font_large.rff");
        } else {
            defaultFont = new BitmapFont();
            defaultFont.load("font_small.png", "font_small.rff");
        }
        new ItemFactory();
        TextRenderer.setMidlet(FGApp.instance);
        ByteBlock byteblock=Serialization.loadResource("hdr");
        TextRenderer.readHeader(byteblock.data);
        needsCharacterCreation = false;
        // Saved options, if present, set the language. Otherwise language 0 is chosen and the
        // intro is marked as needed.
        if(RecordStorage.exists("LIFEO")) {
            if(loadState()) {
                needsIntro = false;
            } else {
                needsIntro = true;
                setLanguage(0);
            }
        } else {
            needsIntro = true;
            setLanguage(0);
        }
        new SoundPlayer();
        ImageCache cache = instance.imageMgr;
        cache.register("button_off.png");
        cache.register("button_on.png");
        cache.register("splash_b.png");
        if(instance.niceBackground)
            cache.register("splash_b2.png");
        cache.register("icon_back.png");
        cache.register("icon_cancel.png");
        cache.register("icon_player.png");
        cache.register("icon_menu.png");
        cache.register("icon_ok.png");
        cache.register("arrow_sm_down.png");
        this.imageMgr.register("spinnerSpinning2.png");
        // Loads every registered image right away, one per call, before the first frame.
        while(imageMgr.count > imageMgr.cursor)
            imageMgr.loadNext();
        SoundPlayer soundplayer;
        // The clip array has 20 slots. Each chunk is moved out of the loader, and the loader's
        // tables are dropped afterwards. A slot that fails is skipped and stays null; a failure to
        // read the table leaves the clips unchanged.
        if((soundplayer = getSoundPlayer()).clips == null)
            soundplayer.clips = new byte[20][];
        try {
            ResourceLoader.loadResourceTable("/sounds.bin", true);
            for(int i = 0; i < 20; i++) {
                try {
                    soundplayer.clips[i] = ResourceLoader.chunks[i];
                    ResourceLoader.chunks[i] = null;
                } catch(Exception exception) { }
            }
            ResourceLoader.offsets = null;
            ResourceLoader.chunks = null;
        } catch(Exception exception) { }
        leftButton = new CardCursor();
        rightButton = new CardCursor();
        defaultLeftKey = GameCore.leftSoftKey;
        defaultRightKey = GameCore.rightSoftKey;
        leftButton.reset(this.imageMgr.getImage("icon_ok.png"));
        rightButton.reset(this.imageMgr.getImage("icon_ok.png"));
        // The buttons start at the bottom corners of a 320 by 240 screen; onRender moves them 50
        // px inward on every paint.
        leftButton.setOrigin(0, 240 - leftButton.baseY);
        rightButton.setOrigin(320 - rightButton.frameOffset, 240 - rightButton.baseY);
        rightKey = defaultRightKey;
        rightCursor = rightButton;
        leftKey = defaultLeftKey;
        leftCursor = leftButton;
        // The left button starts with the OK icon and the right one with the back icon.
        showLeftButton(0);
        showRightButton(2);
        LogoScreen logo = new LogoScreen();
        logo.onCreate();
        stack = new ActionStack();
        // The logo screen becomes the current mode when the stack next flushes, in onFrame.
        stack.replaceModeLater(logo);
        loading = false;
        loadProgress = 0;
        startPending = false;
        transitioning = false;
        assetsLoaded = false;
        String s;
        if((s = FGApp.instance.getAppProperty("MIDlet-Version")) == null)
            s = "NO VERS";
        versionText = new ByteText(s);
        defaultFont.measureWidth(versionText);
    }

    final void setLanguage(int language)
    {
        // Choosing the current language again reloads nothing.
        if(language == this.language) return;
        TextRenderer.setLocale(language);
        TextRenderer.loadPage(1);
        TextRenderer.loadPage(2);
        this.language = language;
        // Languages 1, 3 and 4 have their own title and life images; any other value, including 0,
        // uses the English ones.
        switch(language)
        {
        case 1:
            titleImage = SpriteImage.load("splash_t_fr.png");
            lifeIcon = SpriteImage.load("icon_life_fr.png");
            break;
        case 3:
            titleImage = SpriteImage.load("splash_t_de.png");
            lifeIcon = SpriteImage.load("icon_life_de.png");
            break;
        case 4:
            titleImage = SpriteImage.load("splash_t_es.png");
            lifeIcon = SpriteImage.load("icon_life_es.png");
            break;
        default:
            titleImage = SpriteImage.load("splash_t_en.png");
            lifeIcon = SpriteImage.load("icon_life_en.png");
            break;
        }
        thousandsSeparator = ItemFactory.createItem(32);
        currencyPattern = ItemFactory.createItem(39);
    }

    public final void onKey(int i)
    {
        // The menu key acts as the right soft key.
        if(i == menuKey) {
            i = GameCore.rightSoftKey;
        }
        // Keys are ignored while a mode change waits to be flushed, so they never reach a mode
        // that is about to leave.
        if(stack.pendingKind != -1)
            return;
        EventAdapter mode;
        if((mode = stack.currentMode()) != null)
            mode.onKeyDown(i);
    }

    public final void onKeyReleased(int i)
    {
        if(stack.pendingKind != -1)
            return;
        EventAdapter mode;
        if((mode = stack.currentMode()) != null)
            mode.onKeyUp(i);
    }

    public final void onRender(Painter painter)
    {
        if(splashRedrawPending) {
            SplashScreen.drawBackground(painter, imageMgr.getImage("splash_b.png"), SplashScreen.backgroundColor);
            splashRedrawPending = false;
        }
        EventAdapter mode;
        if((mode = stack.currentMode()) != null)
            mode.onPaint(painter);
        // The soft-key buttons are not drawn during the image loading phase.
        if(!loading) {
            rightButton.setOrigin(320 - rightButton.frameOffset - 50, 240 - rightButton.baseY);
            leftButton.setOrigin(50, 240 - rightButton.baseY);
            leftButton.paint(painter);
            rightButton.paint(painter);
        }
        if(loading||entering||transitioning) {
            // The bar is 160 px wide inside a one-pixel black frame. For example, 75 percent fills
            // 120 px.
            int filled = loadProgress * 160 / 100;
            painter.setColor(0);
            painter.drawFrame(79, 227, 162, 7);
            painter.setColor(Painter.rgb(255, 255, 255));
            painter.fillRect(80, 228, 160, 6);
            painter.setColor(Painter.rgb(0, 255, 0));
            painter.fillRect(80, 228, filled, 6);
        }
        // The first paint after a start request arms the asset queueing in onFrame, so the bar is
        // shown before the work begins.
        if(transitioning&&!assetsLoaded)
            startPending = true;
    }

    public final void onFrame()
    {
        tickCount++;
        // Pending stack changes are flushed both before and after the tick, so a mode pushed or
        // popped during onTick takes effect in the same frame.
        stack.flushPending();
        EventAdapter mode;
        if((mode = stack.currentMode()) != null)
            mode.onTick();
        stack.flushPending();
        // Start phase. Images are queued only on the first start; later starts reuse them. Both
        // soft keys are hidden for the duration of loading.
        if(startPending)
        {
            if(!assetsLoaded) {
                ImageCache q = instance.imageMgr;
                q.registerSequence("house", ".png", 6, true, false);
                GolfHoleScreen.registerImages(q);
                q.registerSequence("career", ".png", 6, true, false);
                q.registerSequence("ccareer", ".png", 6, true, false);
                GameBoard.loadImages(q);
                CarouselPanel.loadImages(q);
                TileSelectScreen.loadImages(q);
                RaceScreen.loadImages(q);
                q.register("shareWealth.png");
                q.register("exemption.png");
                q.register("spin2win.png");
                q.registerSequence("shome", ".png", 6, true, false);
                CareerSelectScreen.loadImages(q);
            }
            assetsLoaded = true;
            loading = true;
            setRightVisible(false);
            setLeftVisible(false);
            startPending = false;
            // Returning here makes loading begin on the next frame.
            return;
        }
        if(loading)
        {
            // Loading phase: one image per frame. Progress is cursor over count as a percent,
            // clamped to 0..100 and scaled to three quarters. For example, 30 of 120 loaded gives
            // 25 percent and a bar value of 18. A count of 0 gives 0 instead of dividing by zero.
            this.imageMgr.loadNext();
            ImageCache q;
            int i;
            if((q = this.imageMgr).count == 0) {
                i = 0;
            } else {
                if((i = 100 * q.cursor / q.count) < 0) i = 0;
                if(i > 100) i = 100;
            }
            loadProgress = i * 3 / 4;
            // Once every queued image is loaded, the entering steps begin. If the images were
            // already loaded on an earlier start, this happens on the first loading frame.
            if(i == 100)
            {
                loading = false;
                entering = true;
                step = 0;
            }
            return;
        }
        if(entering)
        {
            // Each step does one slice of screen setup per frame and adds 6, taking the bar from
            // 75 to 99, so the bar is repainted between the heavier calls.
            switch(step)
            {
            case 0:
                // Career mode builds a GameController; anything else builds a plain RaceScreen.
                if(careerMode)
                    currentScreen = new GameController();
                else
                    currentScreen = new RaceScreen();
                currentScreen.startOrResume(singleRun);
                step = 1;
                loadProgress += 6;
                return;

            case 1:
                currentScreen.loadCarSprites();
                step = 2;
                loadProgress += 6;
                return;

            case 2:
                currentScreen.updateView();
                step = 3;
                loadProgress += 6;
                return;

            case 3:
                currentScreen.initRace();
                step = 4;
                loadProgress += 6;
                return;

            case 4:
                // Handing the screen to the stack ends both entering and transitioning, which
                // hides the bar.
                this.stack.replaceModeLater(currentScreen);
                entering = false;
                transitioning = false;
                break;

            default:
                break;
            }
        }
    }

    final GolfHoleScreen getEngine() {
        // The engine is created on first use and reused afterwards; getBoardScreen follows the
        // same rule.
        if(engine == null) {
            engine = new GolfHoleScreen();
        }
        return engine;
    }

    final GameBoard getBoardScreen() {
        if(boardScreen == null) {
            boardScreen = new GameBoard();
        }
        return boardScreen;
    }

    public final void onAppResumed()
    {
        // During loading or entering, the splash background is repainted on the next paint,
        // underneath the bar.
        if(loading || entering)
            splashRedrawPending = true;
        if(this.stack != null)
        {
            EventAdapter mode;
            if((mode = this.stack.currentMode()) != null)
                mode.onAppResumed();
        }
    }

    public final void onQuit()
    {
        saveState();
    }

    /**
     * The actual work starts on later frames.
     */
    public final void requestStart(boolean singleRun, boolean careerMode)
    {
        // Pops the current mode and arms onFrame through startPending and transitioning. singleRun
        // and careerMode are kept for entering step 0.
        stack.popModeLater();
        startPending = true;
        transitioning = true;
        this.singleRun = singleRun;
        this.careerMode = careerMode;
    }

    final boolean isLeftKey(int i)
    {
        // A hidden soft key never matches, so its key press is not acted on; isRightKey follows
        // the same rule.
        if(!leftCursor.visible)
            return false;
        if(i == leftKey)
            return true;
        return false;
    }

    final void setLeftVisible(boolean flag)
    {
        leftCursor.visible = flag;
    }

    final void showLeftButton(int i)
    {
        leftCursor.setSprite(iconFor(i));
        leftCursor.visible = true;
    }

    final void showRightButton(int i)
    {
        rightCursor.setSprite(iconFor(i));
        rightCursor.visible = true;
    }

    final boolean isRightKey(int i)
    {
        if(!rightCursor.visible)
            return false;
        if(i == rightKey)
            return true;
        return false;
    }

    final void setRightVisible(boolean flag)
    {
        rightCursor.visible = flag;
    }

    /**
     * Maps 0 to ok, 1 to cancel, 2 to back, 3 to player and 4 to menu; any other value gives ok.
     */
    private static SpriteImage iconFor(int i)
    {
        ImageCache cache = instance.imageMgr;
        switch(i)
        {
        case 0:
            return cache.getImage("icon_ok.png");

        case 1:
            return cache.getImage("icon_cancel.png");

        case 2:
            return cache.getImage("icon_back.png");

        case 3:
            return cache.getImage("icon_player.png");

        case 4:
            return cache.getImage("icon_menu.png");

        default:
            return cache.getImage("icon_ok.png");
        }
    }

    // pauses every running timer, keeping the time elapsed so far
    final void refreshCountdowns()
    {
        // Every queue item is cast to Countdown. Timers that are already paused keep the elapsed
        // time they had.
        ObjectList queue = getEventQueue();
        for(int i = 0; i < queue.size; i++)
        {
            Countdown cd;
            if(!(cd = (Countdown) queue.items[i]).paused)
            {
                cd.elapsed = (int)System.currentTimeMillis() - cd.startMillis;
                cd.paused = true;
            }
        }
    }

    /**
     * Deletes the LIFEG and LIFEP stores separately, so a missing one does not stop the other. The
     * LIFEO options store is kept.
     */
    public static void deleteSaves()
    {
        String s = "LIFEG";
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception) { }
        s = "LIFEP";
        try
        {
            RecordStore.deleteRecordStore(s);
        }
        catch(Exception exception1) { }
    }

    final void saveState()
    {
        // Options record layout: byte 0 is the language, byte 1 is sound on, byte 2 is vibration
        // on, each flag stored as 1 or 0.
        ByteBlock result = new ByteBlock();
        result.allocate(8);
        result.data[0] = (byte)language;
        result.data[1] = !getSoundPlayer().enabled ? (byte)0 : (byte)1;
        result.data[2] = !getSoundPlayer().vibrateEnabled ? (byte)0 : (byte)1;
        result.length = 3;
        RecordStorage.save("LIFEO", result);
    }

    public final boolean loadState()
    {
        if(RecordStorage.exists("LIFEO"))
        {
            ByteBlock options;
            // The language byte is read back signed and passed through setLanguage, which reloads
            // text only if the language differs.
            setLanguage((options = RecordStorage.load("LIFEO")).data[0]);
            getSoundPlayer().setEnabled(options.data[1] == 1);
            getSoundPlayer().vibrateEnabled = options.data[2] == 1;
            return true;
        } else
        {
            return false;
        }
    }
}
