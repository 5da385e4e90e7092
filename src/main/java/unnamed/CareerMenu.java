/*
 * A five-button menu with labels from text pages 0 to 4, stacked and centred on a 320 by 240
 * screen. Fire or the left soft key records the selected index. If a LIFEG or LIFEP record exists,
 * a confirmation dialog is pushed first. The choice is committed later in onActivate, and only
 * when the dialog leaves modalResult at 0. The right soft key sets modalResult to -1 and pops the
 * menu. Soft-button visibility follows the flag passed to loadResources and is reapplied on each
 * paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CareerMenu
extends SplashScreen
{
    private ButtonWidget[] buttons;
    private boolean returnToMenu;
    private boolean jumpToMainMenu;
    private int lastResult;

    private boolean isLoadMode;

    public CareerMenu()
    {
        buttons = new ButtonWidget[5];
    }

    public final void loadResources(boolean jumpToMain)
    {
        // The non-short-circuit | evaluates both exists calls. Either record being present turns
        // on load mode.
        isLoadMode = RecordStorage.exists("LIFEG") | RecordStorage.exists("LIFEP");

        super.itemCount = 5;
        items = buttons;

        ByteText[] texts = new ByteText[5];
        texts[0] = TextRenderer.getPage(0, null);
        texts[1] = TextRenderer.getPage(1, null);
        texts[2] = TextRenderer.getPage(2, null);
        texts[3] = TextRenderer.getPage(3, null);
        texts[4] = TextRenderer.getPage(4, null);

        // The widest label sets iconOffsetX, so every button's icon lines up at the same x.
        int maxTextWidth = 0;
        BitmapFont menuFont = GameCanvas2.instance.defaultFont;
        for (int i = 0; i < super.itemCount; ++i) {
            int textWidth = menuFont.measureWidth(texts[i]);
            if (textWidth > maxTextWidth) {
                maxTextWidth = textWidth;
            }
        }

        // Must run before init below, because it is what fills buttons with the widgets.
        super.loadResources(true);
        // For example, a widest label of 60 pixels and an emWidth of 8 place the icon at 60 + 24 =
        // 84.
        int iconOffsetX = maxTextWidth + (menuFont.emWidth * 3);
        for (int i = 0; i < super.itemCount; ++i) {
            buttons[i].setLabel(texts[i], iconOffsetX, null);
        }
        items = buttons;

        // Each slot is a card height plus a quarter-height margin. For example, a height of 32
        // gives a margin of 8, a stack of 40 * 5 = 200, and a first y of (240 - 200) / 2 = 20.
        int cardHeight = buttons[0].offImage.getHeight();
        int cardMargin = cardHeight >> 2;
        int fullHeight = (cardHeight + cardMargin) * super.itemCount;

        int cardX = (320 - buttons[0].width) >> 1;
        int cardY = (240 - fullHeight) / 2;
        // i advances in the body and cardY in the update clause, so button i gets the i-th slot.
        for (int i = 0; i < super.itemCount; cardY += cardHeight + cardMargin) {
            buttons[i].setPosition(cardX, cardY);
            ++i;
        }
	
        super.selectedIndex = 0;
        buttons[0].selected = true;

        // The soft keys are shown only when the caller passes true.
        returnToMenu = jumpToMain;
        applyMenuState();
    }

    private void applyMenuState()
    {
        if (returnToMenu) {
            GameCanvas2.instance.showRightButton(2);
            GameCanvas2.instance.setRightVisible(true);
            GameCanvas2.instance.showLeftButton(0);
            GameCanvas2.instance.setLeftVisible(true);
        } else {
            GameCanvas2.instance.setRightVisible(false);
            GameCanvas2.instance.setLeftVisible(false);
        }
    }

    public final void onKeyDown(int key)
    {
        super.onKeyDown(key);
        // Cancel: modalResult -1 tells the caller that nothing was chosen.
        if (GameCanvas2.instance.isRightKey(key)) {
            GameCanvas2.instance.modalResult = -1;
            GameCanvas2.instance.stack.popModeLater();
        } else {
            if (GameCanvas2.instance.isLeftKey(key)) {
                // The left soft key is mapped to KEY_NUM5 so it acts exactly like fire.
                key = Canvas.KEY_NUM5;
            }
            if (key == GameCore.fireKey || key == Canvas.KEY_NUM5) {

                // The index is stored before the dialog opens. onActivate reads it after the
                // dialog closes, and the flag marks that a choice is pending.
                lastResult = super.selectedIndex;
                jumpToMainMenu = true;

                if (this.isLoadMode) {
                    // ask for confirmation before leaving a saved game
                    DialogScreen prompt = new DialogScreen();
                    prompt.setup(
                        null,
                        TextRenderer.getPageByIndex(339, null),
                        null,
                        null,
                        GameCanvas2.instance.defaultFont,
                        GameCanvas2.instance.defaultFont);
                    GameCanvas2.instance.stack.pushModeLater(prompt);
                } else {
                    selectCard();
                }
            }
        }
    }

    public final void onActivate()
    {
        // The flag is cleared first, so later reactivations do nothing. Any dialog result other
        // than 0 leaves the menu open.
        if (jumpToMainMenu) {
            jumpToMainMenu = false;
            if (GameCanvas2.instance.modalResult == 0) {
                selectCard();
            }
        }
    }

    private void selectCard()
    {
        // The result is the chosen button index, from 0 to 4.
        GameCanvas2.instance.modalResult = lastResult;
        GameCanvas2.instance.stack.popModeLater();
    }

    public final void onPaint(Painter painter)
    {
        applyMenuState();
        super.onPaint(painter);
    }
}
