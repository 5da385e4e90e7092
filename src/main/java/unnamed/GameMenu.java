/*
 * Paints and drives a paged menu: keys step selectedIndex around the pages with wrap-around, and
 * onPaint picks a layout for each page. Pages without a CarouselPanel draw a background and title
 * themselves, page 3 can instead show a lucky number on the board, page 4 shows the player's car
 * and loan total, and the rest hand painting to their panel. While inSubmenu is set on page 2,
 * keys go to that page's panel until the right key leaves. Shared fonts have their alignment
 * changed for a single draw and set back to 0 afterwards.
 */
package unnamed;

/**
 * Menu of five pages indexed 0..4; page 2 is reachable only when ownPlayer is set and has its
 * own submenu mode.
 */
public final class GameMenu extends EventAdapter {
    int selectedIndex;
    int luckyNumber;
    SpriteImage background;
    SpriteImage arrow;
    Label[] titles;
    CarouselPanel[] pages;
    Label luckyTitle;
    LazyString hintText;
    Player3 player;
    GameBoard board;
    boolean ownPlayer;
    boolean inSubmenu;
    boolean hasLuckyNumber;
    LazyString caption;

    public GameMenu() {
        this.titles = new Label[5];
        this.pages = new CarouselPanel[5];
        this.luckyTitle = new Label();
    }

    public final void onPaint(final Painter painter) {
        final LazyString amount = new LazyString();
        final LazyString label = new LazyString();
        final BitmapFont font = GameCanvas2.instance.defaultFont;
        int top = 12;
        // Pages without a carousel panel get a background and a centred title here; top tracks the y
        // just below that title for later content.
        if (this.pages[this.selectedIndex] == null) {
            // The lucky layout draws the title in the large font one line down and places the
            // number, shown one higher than luckyNumber, two lines plus the title height from the
            // top; hideNumber undoes showNumberAt once the board is painted.
            if (this.selectedIndex == 3 && this.hasLuckyNumber) {
                SplashScreen.drawBackground(painter, this.background, 16317692);
                final BitmapFont largeFont = GameCanvas2.instance.getLargeFont();
                largeFont.alignment = 2;
                largeFont.drawSequence(painter, this.luckyTitle, 160, largeFont.lineHeight);
                largeFont.alignment = 0;
                this.board.showNumberAt(this.luckyNumber + 1, 155, (largeFont.lineHeight << 1) + this.luckyTitle.height);
                this.board.paintBase(painter);
                this.board.hideNumber();
            }
            else {
                SplashScreen.drawBackground(painter, this.background, 16317692);
                font.alignment = 2;
                font.drawSequence(painter, this.titles[this.selectedIndex], 160, 12);
                font.alignment = 0;
                top = 12 + this.titles[this.selectedIndex].height;
            }
        }
        if (this.selectedIndex == 4) {
            final int boxHeight = this.player.getPaddedHeight() + 8;
            final int boxX = this.board.getCarXPublic() - 4;
            // Width mirrors the left inset on both sides of the 320-pixel screen, e.g. car x 24
            // gives boxX = 20 and width 280.
            final int boxWidth = 320 - (boxX << 1);
            final int boxY = top + (font.lineHeight << 1);
            painter.setColor(Painter.rgb(255, 255, 205));
            painter.fillRect(boxX, boxY, boxWidth, boxHeight);
            painter.setColor(0);
            painter.drawLine(boxX, boxY + boxHeight, boxX + boxWidth, boxY + boxHeight);
            this.board.drawCar(painter, boxX + 4, boxY + 4, this.player, true);
            final int textY = boxY + (boxHeight + 8);
            final ByteText loansText = TextRenderer.getPageByIndex(144, null);
            // Amount shown is 20000 per loan, e.g. 3 loans format 60000.
            GameBoard.formatMoney(20000 * this.player.loans, amount);
            label.setFromBytes(loansText);
            label.appendString(" ");
            label.appendFromString(amount);
            font.drawText(painter, label.asBytes(), boxX, textY);
        }
        else if (this.pages[this.selectedIndex] != null) {
            if (this.selectedIndex == 2) {
                if (!this.inSubmenu) {
                    SplashScreen.drawBackground(painter, this.background, 16317692);
                    font.alignment = 2;
                    font.drawSequence(painter, this.titles[this.selectedIndex], 160, top);
                    font.alignment = 0;
                    final int captionY = top + this.titles[this.selectedIndex].height;
                    final BitmapFont largeFont = GameCanvas2.instance.getLargeFont();
                    // The caption is wrapped at 240 and centred on the 320-pixel screen by its
                    // widest line: a width of 200 gives x 60, and centre alignment then adds 100,
                    // anchoring it at 160.
                    final int captionWidth = largeFont.maxLineWidth(this.caption.asBytes(), 240);
                    final int captionX = (320 - captionWidth) / 2;
                    largeFont.alignment = 2;
                    largeFont.drawTextAligned(painter, this.caption.asBytes(), captionX, captionY, captionWidth);
                    largeFont.alignment = 0;
                }
                else {
                    this.pages[this.selectedIndex].onPaint(painter);
                }
            }
            else {
                if (this.selectedIndex == 0) {
                    SplashScreen.drawBackground(painter, this.background, 16317692);
                }
                // The career card shows the salary with the raises only while the panel paints; the
                // raises are taken off again so the change never persists between frames.
                this.player.career.addSalary(this.player.raises);
                this.pages[this.selectedIndex].onPaint(painter);
                this.player.career.addSalary(-this.player.raises);
            }
        }
        else if (this.selectedIndex != 3 || (this.selectedIndex == 3 && !this.hasLuckyNumber)) {
            final BitmapFont largeFont = GameCanvas2.instance.getLargeFont();
            final int hintY = top + (GameCanvas2.instance.defaultFont.lineHeight << 1);
            largeFont.alignment = 2;
            largeFont.drawText(painter, this.hintText.asBytes(), 160, hintY);
            largeFont.alignment = 0;
        }
        if (!(this.selectedIndex == 2 && this.inSubmenu)) {
            // Arrows in both top corners show that the menu pages; they are hidden while the page
            // 2 submenu has the keys.
            this.arrow.drawRegionTransformed(painter, 1, 1, 0, 0, this.arrow.getWidth(), this.arrow.getHeight(), 5);
            this.arrow.drawRegionTransformed(painter, 320 - this.arrow.getWidth() - 1, 1, 0, 0, this.arrow.getWidth(), this.arrow.getHeight(), 6);
        }
    }

    public final void onTick() {
        final GameCanvas2 instance = GameCanvas2.instance;
        instance.showLeftButton(0);
        instance.showRightButton(2);
        // The left button shows only where the select key opens the submenu.
        if (this.selectedIndex == 2 && !this.inSubmenu) {
            instance.setLeftVisible(true);
        }
        else {
            instance.setLeftVisible(false);
        }
        instance.setRightVisible(true);
    }

    public final void onActivate() {
    }

    public final void onDeactivate() {
        GameCanvas2.instance.setRightVisible(false);
    }

    public final void onKeyDown(int key) {
        if (GameCanvas2.instance.isLeftKey(key)) {
            // The left key then acts as the select key in the checks below.
            key = 53;
        }
        if (this.selectedIndex == 2) {
            if (this.inSubmenu) {
                if (GameCanvas2.instance.isRightKey(key)) {
                    this.inSubmenu = false;
                    return;
                }
                // Only the paging keys reach the panel; any other key, select included, is ignored
                // in the submenu.
                if (key == 2 || key == 5 || key == 52 || key == 54) {
                    this.pages[2].onKeyDown(key);
                    return;
                }
                return;
            }
            else if (key == GameCore.fireKey || key == 53) {
                // Without a panel the select key does nothing.
                if (this.pages[2] != null) {
                    this.inSubmenu = true;
                }
                return;
            }
        }
        if (GameCanvas2.instance.isRightKey(key)) {
            // The mode is popped later, not during this key handler.
            GameCanvas2.instance.stack.popModeLater();
            return;
        }
        if (key == 2 || key == 52) {
            // Forward wraps from 4 to 0; without ownPlayer page 2 is skipped, so 1 goes straight
            // to 3.
            ++this.selectedIndex;
            if (this.selectedIndex >= 5) {
                this.selectedIndex = 0;
            }
            if (this.selectedIndex == 2 && !this.ownPlayer) {
                ++this.selectedIndex;
            }
        }
        else {
            if (key == 5 || key == 54) {
                // Backward wraps from 0 to 4; without ownPlayer, 3 goes straight to 1.
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 4;
                }
                if (this.selectedIndex == 2 && !this.ownPlayer) {
                    --this.selectedIndex;
                }
            }
            return;
        }
    }
}
