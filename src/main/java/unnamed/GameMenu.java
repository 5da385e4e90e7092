package unnamed;

/**
 * Menu of five pages indexed 0..4; page 2 is reachable only when skipThirdItem is set and has its
 * own submenu mode.
 */
public final class GameMenu extends EventAdapter {
    int selectedIndex;
    int offsetY;
    SpriteImage background;
    SpriteImage frame;
    Label[] panels;
    CarouselPanel[] sprites;
    Label cursor;
    LazyString hintText;
    Player3 progressBar;
    GameBoard infoPanel;
    boolean skipThirdItem;
    boolean inSubmenu;
    boolean hasExtra;
    LazyString caption;

    public GameMenu() {
        this.panels = new Label[5];
        this.sprites = new CarouselPanel[5];
        this.cursor = new Label();
    }

    public final void onPaint(final Painter painter) {
        final LazyString lazyString = new LazyString();
        final LazyString lazyString2 = new LazyString();
        final BitmapFont font = GameCanvas2.instance.defaultFont;
        int n = 12;
        // Pages without a carousel panel get a background and a centred title here; n tracks the y
        // just below that title for later content.
        if (this.sprites[this.selectedIndex] == null) {
            if (this.selectedIndex == 3 && this.hasExtra) {
                SplashScreen.drawBackground(painter, this.background, 16317692);
                final BitmapFont largeFont;
                (largeFont = GameCanvas2.instance.getLargeFont()).alignment = 2;
                largeFont.drawSequence(painter, this.cursor, 160, largeFont.lineHeight);
                largeFont.alignment = 0;
                // On page 3 with the extra panel, the info panel sits below two large-font lines
                // plus the cursor label's height.
                this.infoPanel.showNumberAt(this.offsetY + 1, 155, (largeFont.lineHeight << 1) + this.cursor.height);
                this.infoPanel.paintBase(painter);
                this.infoPanel.hideNumber();
            }
            else {
                SplashScreen.drawBackground(painter, this.background, 16317692);
                font.alignment = 2;
                font.drawSequence(painter, this.panels[this.selectedIndex], 160, 12);
                font.alignment = 0;
                n = 12 + this.panels[this.selectedIndex].height;
            }
        }
        if (this.selectedIndex == 4) {
            final int n2 = n;
            final int n3 = this.progressBar.getPaddedHeight() + 8;
            final int n4 = this.infoPanel.getCarXPublic() - 4;
            // Width mirrors the left inset on both sides of the 320-pixel screen, e.g. car x 24
            // gives n4 = 20 and width 280.
            final int n5 = 320 - (n4 << 1);
            final int n6 = n2 + (font.lineHeight << 1);
            painter.setColor(Painter.rgb(255, 255, 205));
            painter.fillRect(n4, n6, n5, n3);
            painter.setColor(0);
            painter.drawLine(n4, n6 + n3, n4 + n5, n6 + n3);
            final BitmapFont font2 = GameCanvas2.instance.defaultFont;
            this.infoPanel.drawCar(painter, n4 + 4, n6 + 4, this.progressBar, true);
            final int n7 = n6 + (n3 + 8);
            final ByteText pageByIndex = TextRenderer.getPageByIndex(144, null);
            // Amount shown is 20000 per level, e.g. level 3 formats 60000.
            GameBoard.formatMoney(20000 * this.progressBar.loans, lazyString);
            lazyString2.setFromBytes(pageByIndex);
            lazyString2.append2(" ");
            lazyString2.appendFromString(lazyString);
            font2.drawText(painter, lazyString2.asBytes(), n4, n7);
        }
        else if (this.sprites[this.selectedIndex] != null) {
            if (this.selectedIndex == 2) {
                if (!this.inSubmenu) {
                    SplashScreen.drawBackground(painter, this.background, 16317692);
                    font.alignment = 2;
                    font.drawSequence(painter, this.panels[this.selectedIndex], 160, n);
                    font.alignment = 0;
                    final int n8 = n + this.panels[this.selectedIndex].height;
                    final BitmapFont largeFont2 = GameCanvas2.instance.getLargeFont();
                    final int n9 = largeFont2.maxLineWidth(this.caption.asBytes(), 240);
                    // Centres the wrapped caption on the 320-pixel screen; the wrap width is
                    // capped at 240.
                    final int n11 = (320 - n9) / 2;
                    largeFont2.alignment = 2;
                    largeFont2.drawTextAligned(painter, this.caption.asBytes(), n11, n8, n9);
                    largeFont2.alignment = 0;
                }
                else {
                    this.sprites[this.selectedIndex].onPaint(painter);
                }
            }
            else {
                if (this.selectedIndex == 0) {
                    SplashScreen.drawBackground(painter, this.background, 16317692);
                }
                // The team is shifted by the bonus only while the panel paints, then shifted back
                // so the change never persists between frames.
                this.progressBar.career.addSalary(this.progressBar.raises);
                this.sprites[this.selectedIndex].onPaint(painter);
                this.progressBar.career.addSalary(-this.progressBar.raises);
            }
        }
        else if (this.selectedIndex != 3 || (this.selectedIndex == 3 && !this.hasExtra)) {
            final BitmapFont largeFont3 = GameCanvas2.instance.getLargeFont();
            final int n10 = n + (GameCanvas2.instance.defaultFont.lineHeight << 1);
            largeFont3.alignment = 2;
            largeFont3.drawText(painter, this.hintText.asBytes(), 160, n10);
            largeFont3.alignment = 0;
        }
        // The corner frames are omitted only while the page-2 submenu owns the whole screen.
        if (!(this.selectedIndex == 2 && this.inSubmenu)) {
            this.frame.drawRegionTransformed(painter, 1, 1, 0, 0, this.frame.getWidth(), this.frame.getHeight(), 5);
            this.frame.drawRegionTransformed(painter, 320 - this.frame.getWidth() - 1, 1, 0, 0, this.frame.getWidth(), this.frame.getHeight(), 6);
        }
    }

    public final void onTick() {
        final GameCanvas2 instance = GameCanvas2.instance;
        instance.showLeftButton(0);
        instance.showRightButton(2);
        // Soft keys are enabled only on page 2 outside its submenu, where fire or 5 opens the
        // submenu.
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

    public final void onKeyDown(int n) {
        if (GameCanvas2.instance.isLeftKey(n)) {
            // Any soft key is handled as key 53, so it opens the page-2 submenu like fire does.
            n = 53;
        }
        if (this.selectedIndex == 2) {
            if (this.inSubmenu) {
                if (GameCanvas2.instance.isRightKey(n)) {
                    this.inSubmenu = false;
                    return;
                }
                // Inside the submenu only these navigation keys reach the panel; every other key
                // is swallowed.
                if (n == 2 || n == 5 || n == 52 || n == 54) {
                    this.sprites[2].onKeyDown(n);
                    return;
                }
                return;
            }
            else if (n == GameCore.fireKey || n == 53) {
                // The submenu is entered only if page 2 has a panel, otherwise the key is ignored.
                if (this.sprites[2] != null) {
                    this.inSubmenu = true;
                }
                return;
            }
        }
        if (GameCanvas2.instance.isRightKey(n)) {
            GameCanvas2.instance.stack.popModeLater();
            return;
        }
        if (n == 2 || n == 52) {
            ++this.selectedIndex;
            if (this.selectedIndex >= 5) {
                this.selectedIndex = 0;
            }
            // Forward wrap 4 to 0; page 2 is stepped over unless enabled, so 1 goes to 3.
            if (this.selectedIndex == 2 && !this.skipThirdItem) {
                ++this.selectedIndex;
            }
        }
        else {
            if (n == 5 || n == 54) {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 4;
                }
                // Backward wrap 0 to 4; a disabled page 2 is stepped over, so 3 goes to 1.
                if (this.selectedIndex == 2 && !this.skipThirdItem) {
                    --this.selectedIndex;
                }
            }
            return;
        }
    }
}
