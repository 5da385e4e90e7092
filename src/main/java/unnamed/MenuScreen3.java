/*
 * Runs a five-button menu on top of SplashScreen, reusing its selection and painting. init stores
 * the player, board, slots and mode, then lays out the buttons. layoutButtons rebuilds labels and
 * positions again when the language changes or button 2 was chosen. Fire or the left soft key acts
 * on selectedIndex: it pops the screen, pushes another screen or dialog, or, for button 2 in modes
 * 1 and 2, switches to an inline info page that the right key closes. closing carries the
 * exit-dialog outcome to the next onActivate.
 */
package unnamed;

public final class MenuScreen3 extends SplashScreen
{

    public MenuScreen3()
    {
        buttons = new ButtonWidget[5];
    }

    /**
     * Resources are loaded before layoutButtons, which reads the buttons' images and widths. The
     * saved language lets onActivate detect a change made while another screen was on top.
     */
    public final void init(Player3 player, GameBoard board, int slots[], int mode)
    {
        itemCount = 5;
        items = buttons;
        owner = player;
        this.slots = slots;
        this.mode = mode;
        showingInfo = false;
        loadResources(false);
        this.board = board;
        applyKeys();
        layoutButtons();
        savedVersion = GameCanvas2.instance.language;
        closing = false;
    }

    private void layoutButtons()
    {
        // Three times the font em width is added to each label width as padding.
        int font = GameCanvas2.instance.defaultFont.emWidth;
        font *= 3;
        ByteText labels[];
        (labels = new ByteText[5])[1] = TextRenderer.getPageByIndex(113, null);
        labels[2] = TextRenderer.getPageByIndex(70, null);
        labels[0] = TextRenderer.getPageByIndex(115, null);
        labels[3] = TextRenderer.getPageByIndex(11, null);
        labels[4] = TextRenderer.getPageByIndex(116, null);
        BitmapFont measureFont = GameCanvas2.instance.defaultFont;
        // Every button gets the widest label width, so the column has equal widths; label 2 is
        // measured even when its button ends up hidden.
        int maxWidth = 0;
        for(int i = 0; i < itemCount; i++)
        {
            ByteText label = labels[i];
            int labelW = measureFont.measureWidth(label) + font;
            if(labelW > maxWidth)
            {
                maxWidth = labelW;
            }
        }

        // A locked owner hides the third button
        boolean skipSlot = false;
        if(owner.hasLuckyNumber())
        {
            buttons[2].visible = false;
            skipSlot = true;
        }
        for(int j = 0; j < itemCount; j++)
        {
            if(!skipSlot || j != 2)
            {
                ButtonWidget button = buttons[j];
                ByteText label = labels[j];
                int labelW = maxWidth;
                button.setLabel(label, labelW, null);
            }
        }

        ButtonWidget sample = buttons[0];
        int buttonHeight = sample.offImage.getHeight();
        // The gap between rows is a quarter of the button height. For example, a 20-pixel button
        // gives rowGap 25 and totalHeight 125 for five rows, so cursorY starts at (240 - 125) / 2
        // = 57. totalHeight counts all itemCount rows even when button 2 is skipped.
        int rowGap = buttonHeight + (buttonHeight >> 2);
        int totalHeight = rowGap * itemCount;
        int buttonWidth = buttons[0].width;
        // Subtraction binds tighter than the shift, so this is (320 - buttonWidth) / 2, e.g. 110
        // for a 100-pixel button, which centres the column on the 320-wide screen.
        int startX = 320 - buttonWidth >> 1;
        int cursorY = (240 - totalHeight) / 2;
        // A skipped button does not advance cursorY, so the buttons below it move up one row.
        for(int k = 0; k < itemCount; k++)
        {
            if(!skipSlot || k != 2)
            {
                buttons[k].setPosition(startX, cursorY);
                cursorY += rowGap;
            }
        }

        // Every rebuild resets the selection to the first button.
        selectedIndex = 0;
        buttons[0].selected = true;
    }

    public final void onActivate()
    {
        // This runs when the screen returns after the exit dialog. If modalResult is still the 0
        // set when the dialog was opened, the screen sets it to 1 and pops itself; any other value
        // keeps the menu open.
        if(closing)
        {
            if(GameCanvas2.instance.modalResult == 0)
            {
                GameCanvas2.instance.modalResult = 1;
                GameCanvas2.instance.stack.popModeLater();
            } else
            {
                closing = false;
            }
            return;
        }
        // Labels are rebuilt if the version changed since onDeactivate, or if button 2 was chosen,
        // because its state may have changed.
        if(GameCanvas2.instance.language != savedVersion || selectedIndex == 2)
        {
            layoutButtons();
        }
        // The soft keys are restored each time the screen returns to the top.
        GameCanvas2.instance.showLeftButton(0);
        GameCanvas2.instance.setLeftVisible(true);
        GameCanvas2.instance.setRightVisible(true);
        GameCanvas2.instance.showRightButton(2);
        buttons[selectedIndex].selected = true;
    }

    public final void onDeactivate()
    {
        savedVersion = GameCanvas2.instance.language;
    }

    public final void onPaint(Painter g)
    {
        if(showingInfo)
        {
            SplashScreen.drawBackground(g, background, SplashScreen.backgroundColor);
            BitmapFont font = GameCanvas2.instance.defaultFont;
            // Centres the wrapped page vertically and draws it with alignment 2 at x 160, half the
            // 320-wide screen. Alignment goes back to 0 because the default font is shared.
            int infoY = (240 - infoPanel.height) / 2;
            font.alignment = 2;
            font.drawSequence(g, infoPanel, 160, infoY);
            font.alignment = 0;
        } else
        {
            super.onPaint(g);
        }
    }

    public final void onKeyDown(int keyCode)
    {
        // The right key first closes the info page; only when no page is shown does it leave the
        // menu with modalResult 0.
        if(GameCanvas2.instance.isRightKey(keyCode))
        {
            if(showingInfo)
            {
                showingInfo = false;
            } else
            {
                GameCanvas2.instance.modalResult = 0;
                GameCanvas2.instance.setRightVisible(false);
                GameCanvas2.instance.stack.popModeLater();
            }
            return;
        }
        if(GameCanvas2.instance.isLeftKey(keyCode))
        {
            // The left soft key is treated like key 53, which selects.
            keyCode = 53;
        }
        ActionStack nav = GameCanvas2.instance.stack;
        // These codes go to SplashScreen's handling; any other code except fire and 53 is ignored
        // here.
        if(keyCode == 1 || keyCode == 6 || keyCode == 50 || keyCode == 56 || keyCode == 52 || keyCode == 54)
        {
            super.onKeyDown(keyCode);
        } else
        if(keyCode == GameCore.fireKey || keyCode == 53)
        {
            GameCanvas2.instance.modalResult = 0;
            switch(selectedIndex)
            {
            case 0:
                nav.popModeLater();
                break;

            case 1:
                MenuScreen menu = new MenuScreen(true);
                menu.onCreate();
                GameCanvas2.instance.stack.pushModeLater(menu);
                break;

            case 2:
                BitmapFont font = GameCanvas2.instance.defaultFont;
                switch(mode)
                {
                case 0:
                    TileSelectScreen tileScreen = new TileSelectScreen();
                    tileScreen.initReview(owner, board, slots);
                    GameCanvas2.instance.stack.pushModeLater(tileScreen);
                    break;

                case 1:
                case 2:
                    showingInfo = true;
                    if(infoPanel == null)
                    {
                        ByteText text = mode != 1 ? TextRenderer.getPageByIndex(347, null) : TextRenderer.getPageByIndex(346, null);
                        infoPanel = new Label();
                        infoPanel.setText(text);
                        infoPanel.wrap(font, 240);
                    }
                    break;
                }
                break;

            case 3:
                ListMenuScreen listScreen = new ListMenuScreen();
                listScreen.onCreate();
                nav.pushModeLater(listScreen);
                break;

            case 4:
                DialogScreen dialog = new DialogScreen();
                BitmapFont dialogFont = GameCanvas2.instance.defaultFont;
                dialog.setup(null, TextRenderer.getPageByIndex(340, null), null, null, dialogFont, dialogFont);
                GameCanvas2.instance.stack.pushModeLater(dialog);
                // After the exit dialog, the next onActivate decides whether to leave this screen.
                closing = true;
                break;
            }
        }
    }

    public final void onTick()
    {
        // Reapplied every tick so the soft keys follow showingInfo.
        applyKeys();
    }

    private void applyKeys()
    {
        // Both states show the right soft key; the left one is hidden only while the info page is
        // shown.
        if(showingInfo)
        {
            GameCanvas2.instance.showRightButton(2);
            GameCanvas2.instance.setRightVisible(true);
            GameCanvas2.instance.setLeftVisible(false);
        } else
        {
            GameCanvas2.instance.showRightButton(2);
            GameCanvas2.instance.setRightVisible(true);
            GameCanvas2.instance.showLeftButton(0);
            GameCanvas2.instance.setLeftVisible(true);
        }
    }
    private ButtonWidget buttons[];
    private Player3 owner;
    private GameBoard board;
    private int slots[];
    private int mode;
    /**
     * Language value recorded at init or at the last onDeactivate.
     */
    private int savedVersion;
    private boolean closing;
    private boolean showingInfo;
    private Label infoPanel;
}
