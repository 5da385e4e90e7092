/*
 * Runs the startup sequence as a small state machine driven by onActivate and onTick. State 4
 * checks for the "LIFEO" record and, when it is missing, asks TextRenderer.selectLocale for a
 * language, falling back to state 5, which pushes a CareerMenu whose modalResult becomes the
 * language. State 0 pushes a dialog and, on return, applies its answer to sound and saves. States
 * 1, 3 and 2 then show the two loaded logos and the canvas title image for 3000 ms each, after
 * which the screen replaces itself with the main menu.
 */
package unnamed;

public final class LogoScreen extends EventAdapter
{
    private SpriteImage firstLogo;
    private SpriteImage secondLogo;
    private SpriteImage currentLogo;
    private Countdown timer = new Countdown();
    /**
     * Values used: 4 at creation, 5 while waiting on CareerMenu, 0 while the sound dialog is
     * pending, then 1, 3 and 2 for the logos.
     */
    private int state;
    private int logoY;
    private ButtonWidget menu;

    public final void onCreate()
    {
        this.firstLogo = new SpriteImage();
        this.secondLogo = new SpriteImage();
        this.firstLogo.loadImage("ea.png");
        this.secondLogo.loadImage("hasbro.png");
        // Starts at 4; onActivate moves to 0 or 5. Logo states run 1, then 3, then 2, then the main
        // menu.
        this.state = 4;
        this.menu = new ButtonWidget();
        GameCanvas2 canvas = GameCanvas2.instance;
        ByteText[] labels;
        // The menu gets the two labels from text pages 110 and 111.
        int labelCount = (labels = new ByteText[]{TextRenderer.getPageByIndex(110, null), TextRenderer.getPageByIndex(111, null)}).length;
        BitmapFont font = canvas.defaultFont;
        int menuWidth = 0;

        for(int i = 0; i < labelCount; ++i)
        {
            int width;
            if((width = font.measureWidth(labels[i])) > menuWidth)
            {
                menuWidth = width;
            }
        }

        // Width is the widest label plus three em widths: with a widest label of 90 and an em of 8
        // it is 114, placed at x = (320 - 114) / 2 = 103.
        menuWidth += font.emWidth * 3;
        this.menu.setLabel(labels[0], menuWidth, null);
        this.menu.addLabel(labels[1]);
        this.menu.cursorIndex = 0;
        this.menu.setPosition((320 - menuWidth) / 2, (240 - this.menu.offImage.getHeight()) / 2);
        // Centers the first logo vertically on the 240-pixel screen; a logo 100 high sits at y 70.
        this.logoY = (240 - this.firstLogo.getHeight()) / 2;
        GameCanvas2.instance.setLeftVisible(false);
        GameCanvas2.instance.setRightVisible(false);
    }

    public final void onTick()
    {
        if(this.state == 5)
        {
            CareerMenu careerMenu = new CareerMenu();
            careerMenu.loadResources(false);
            GameCanvas2.instance.stack.pushModeLater(careerMenu);
        }
        else if(this.state != 0 && this.state != 4)
        {
            boolean advance = false;
            // When the FASTLOGOS application property is set, each tick advances without waiting
            // for the timer.
            if(GameCore.getAppProperty("FASTLOGOS") != null)
            {
                advance = true;
            }

            if(this.timer.isExpired())
            {
                advance = true;
            }

            if(advance)
            {
                switch(this.state)
                {
                    case 1:
                        this.state = 3;
                        this.timer.start(3000);
                        this.currentLogo = this.secondLogo;
                        break;
                    case 3:
                        this.state = 2;
                        this.timer.start(3000);
                        this.currentLogo = GameCanvas2.instance.titleImage;
                        break;
                    // Reached from state 2 after the title image; the main menu is created and
                    // replaces this screen.
                    default:
                        MenuScreen2 mainMenu = new MenuScreen2();
                        mainMenu.onCreate();
                        GameCanvas2.instance.stack.replaceModeLater(mainMenu);
                        GameCanvas2.instance.menuActionHeld = true;
                }

                if(this.currentLogo != null)
                {
                    this.logoY = (240 - this.currentLogo.getHeight()) / 2;
                }
            }
        }
        else
        {
            // In state 0 or 4 a dialog showing text page 198 is pushed, and its answer arrives in
            // onActivate as modalResult.
            DialogScreen dialog = new DialogScreen();
            dialog.setup(null, TextRenderer.getPageByIndex(198, null), null, null, GameCanvas2.instance.defaultFont, GameCanvas2.instance.defaultFont);
            GameCanvas2.instance.stack.pushModeLater(dialog);
        }
    }

    public final void onActivate()
    {
        if(this.state == 4)
        {
            // Language selection only happens when no saved "LIFEO" record exists.
            if(!RecordStorage.exists("LIFEO"))
            {
                GameCanvas2 canvas = GameCanvas2.instance;
                int locale;
                // A negative result from selectLocale defers to state 5, where the next tick
                // pushes a CareerMenu.
                if((locale = TextRenderer.selectLocale(-1)) < 0)
                {
                    this.state = 5;
                    return;
                }

                canvas.setLanguage(locale);
                this.state = 0;
            }
            else
            {
                this.state = 0;
            }
        }
        else if(this.state == 0)
        {
            GameCanvas2 canvas = GameCanvas2.instance;
            int choice = canvas.modalResult;
            SoundPlayer sound = canvas.getSoundPlayer();
            // isIntroPending is read before saveState, so this call tells whether this is the
            // first launch.
            boolean firstLaunch = canvas.isIntroPending();
            // Sound is on only when the answer is 0; vibration starts on at the first launch and
            // keeps its saved value afterwards.
            if(choice == 0)
            {
                sound.setEnabled(true);
                if(firstLaunch)
                {
                    sound.vibrateEnabled = true;
                }
            }
            else
            {
                sound.setEnabled(false);
                if(firstLaunch)
                {
                    sound.vibrateEnabled = true;
                }
            }

            this.state = 1;
            this.timer.start(3000);
            this.currentLogo = this.firstLogo;
            GameCanvas2.instance.menuActionHeld = false;
            // The settings are saved, and the first logo's timer is already running.
            GameCanvas2.instance.saveState();
        }
        else if(this.state == 5)
        {
            // The returned modalResult is passed straight to setLanguage before the sound dialog
            // step.
            int lastLevel = GameCanvas2.instance.modalResult;
            GameCanvas2.instance.setLanguage(lastLevel);
            this.state = 0;
        }
    }

    public final void onDeactivate()
    {
    }

    public final void onPaint(Painter painter)
    {
        SplashScreen.drawGradient(painter, 8441599, 16317692, 0, 0, 320, 240);
        // While the sound dialog is pending, the menu is drawn in place of a logo.
        if(this.state == 0)
        {
            this.menu.paint(painter);
        }
        else if(this.currentLogo != null)
        {
            int x = (320 - this.currentLogo.getWidth()) / 2;
            this.currentLogo.draw(painter, x, this.logoY);
        }
    }

    public final void onKeyDown(int key)
    {
    }
}
