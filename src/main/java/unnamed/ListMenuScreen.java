/*
 * Help screen: a centred column of six buttons, each opening a scrolling text page. In mode 0 the
 * buttons are shown and the base screen moves the selection. Fire, key 53 or the left soft key
 * switch to mode 1, where the page at selectedIndex is drawn and scrolled until the right soft key
 * returns to the list. The right soft key in mode 0 leaves the screen through popModeLater.
 */
package unnamed;

public final class ListMenuScreen extends SplashScreen
{
    /**
     * One page per button, indexed like labels and selectedIndex.
     */
    private ScrollList[] helpPages;

    private ButtonWidget[] labels = new ButtonWidget[6];

    /**
     * 0 while the button list is active, 1 while a page is shown.
     */
    private int mode;

    public final void onCreate()
    {
        ImageCache cache = GameCanvas2.instance.imageMgr;
        GameCanvas2.instance.showRightButton(2);
        GameCanvas2.instance.setRightVisible(true);
        GameCanvas2.instance.showLeftButton(0);
        GameCanvas2.instance.setLeftVisible(true);
        title = ItemFactory.createItem(11);
        // labels is handed to the base screen as its items before super.onCreate, and the buttons
        // are read back from it after that call.
        items = labels;
        super.itemCount = 6;
        super.onCreate();
        BitmapFont font = GameCanvas2.instance.defaultFont;
        int color = Painter.rgb(230, 230, 230);
        ScrollList[] helpPages = new ScrollList[6];
        this.helpPages = helpPages;
        SpriteImage arrow = cache.getImage("arrow_sm_down.png");
        for(int i = 0; i < 6; i++) {
            helpPages[i] = new ScrollList();
            // Page i takes text id 310+i as its title and 166+i as its body, which is the same id
            // as its button label; a missing body becomes empty text.
            int textId = i + 310;
            int labelId = i + 166;
            // Each list is as tall as the 240-pixel screen less the small font's em width and 4
            // pixels.
            helpPages[i].setBounds(
                    -1, -1, -1,
                    240 - GameCanvas2.instance.defaultFont.emWidth - 4);
            ScrollList list = helpPages[i];
            ByteText text = TextRenderer.getPageByIndex(textId, null);
            ByteText label = TextRenderer.getPageByIndex(labelId, null);
            list.setup(font, arrow, color);
            if(label == null) {
                list.text.setText("");
                list.text.toBytes();
            } else {
                list.text.setFromBytes(label);
            }
            list.setTitle(text);
        }
        BitmapFont measureFont = GameCanvas2.instance.defaultFont;
        int maxWidth = 0;
        // Finds the widest of the six button labels, measured with the same font.
        for(int index = 0; index < 6; index++) {
            int width;
            if((width = measureFont.measureWidth(
                    TextRenderer.getPageByIndex(index + 166, null))) > maxWidth)
                maxWidth = width;
        }
        // All buttons share the widest label's width plus three em widths, so the column lines up;
        // it is centred on a 320x240 screen.
        int totalWidth = maxWidth + measureFont.emWidth * 3;
        for(int k = 0; k < 6; k++)
            labels[k].setLabelById(k + 166, totalWidth);
        // Example: labels up to 100 wide with an em width of 8 give totalWidth 124 and x = 98.
        // Buttons 20 high give y = (240 - 120) / 2 = 60, so the rows sit at 60, 80 and so on down
        // to 160.
        int x = (320 - totalWidth) / 2;
        int y = (240 - (labels[0].offImage.getHeight() * 6)) / 2;
        for(int k = 0; k < 6; k++) {
            labels[k].setPosition(x, y);
            y += labels[0].offImage.getHeight();
        }
        SpriteImage match = cache.getImage("arrow_sm_down.png");
        selectedIndex = 0;
        mode = 0;
        labels[0].selected = true;
    }

    public final void onPaint(Painter painter)
    {
        super.onPaint(painter);
        // In mode 1 the page is drawn over the list, and the area from the page's height down is
        // then filled with the same 230 grey used for its text.
        if(mode != 0) {
            helpPages[selectedIndex].draw(painter);
            painter.setColor(Painter.rgb(230, 230, 230));
            ScrollList list;
            painter.fillRect(0,
                             (list = helpPages[selectedIndex]).height,
                             320, 240);
        }
    }

    public final void onKeyDown(int key)
    {
        if(mode == 0) {
            if(GameCanvas2.instance.isRightKey(key)) {
                GameCanvas2.instance.setRightVisible(false);
                GameCanvas2 game = GameCanvas2.instance;
                game.stack.popModeLater();
                return;
            }
            // The left soft key is turned into 53 before the base screen sees it, so it acts as 53
            // both there and in the check below.
            if(GameCanvas2.instance.isLeftKey(key))
                key = 53;
            super.onKeyDown(key);
            if(key == GameCore.fireKey || key == 53) {
                mode = 1;
                GameCanvas2.instance.setLeftVisible(false);
                return;
            }
        } else {
            // Keys 1 and 50 scroll the open page up; keys 6 and 56 scroll it down.
            switch (key) {
            case 1:
            case 50:
                helpPages[selectedIndex].scrollUp();
                break;
            case 6:
            case 56:
                helpPages[selectedIndex].scrollDown();
                break;
            }
            // Leaving a page resets its scroll, so it reopens at the top, and the soft buttons
            // return to their list state.
            if(GameCanvas2.instance.isRightKey(key)) {
                mode = 0;
                ScrollList list = helpPages[selectedIndex];
                list.scrollOffset = 0;
                GameCanvas2.instance.showRightButton(2);
                GameCanvas2.instance.setRightVisible(true);
                GameCanvas2.instance.showLeftButton(0);
                GameCanvas2.instance.setLeftVisible(true);
            }
        }
    }
}
