/*
 * Paints a money summary panel: a title and subtitle, then count rows that pair each Player3 name
 * with a formatted amount from values, aligned in a second column. The left soft key, the fire key
 * or key code 53 closes the panel, hides the GameBoard's money text mark, re-enables its frame and
 * pops this mode.
 */
package unnamed;

public final class InfoPanel extends EventAdapter {
    /**
     * Rows in use; rows and values hold four entries, so count must stay at 4 or below.
     */
    int count;
    Player3[] entries;
    GameBoard list;
    LazyString title;
    LazyString subtitle;
    Player3[] rows = new Player3[4];
    SpriteImage header;
    int[] values = new int[4];
    private LazyString buffer = new LazyString();
    
    public final void onPaint(Painter painter) {
        BitmapFont smallFont = GameCanvas2.instance.defaultFont;
        SplashScreen.drawBackground(painter, header, 16317692);
        SplashScreen.drawTextBlock(painter, GameCanvas2.instance.defaultFont, 240, title.asBytes(), 12, -1);
        // The subtitle always starts two line heights below 12, whatever height the title block
        // takes.
        int y = 12 + GameCanvas2.instance.defaultFont.lineHeight + GameCanvas2.instance.defaultFont.lineHeight;
        y = SplashScreen.drawTextBlock(painter, smallFont, 240, subtitle.asBytes(), y, -1);
        y += smallFont.lineHeight + smallFont.lineHeight;
        int maxWidth = -1;
        for (int i = 0; i < count; i++) {
            int w = smallFont.measureWidth(rows[i].name);
            if (w > maxWidth) {
                maxWidth = w;
            }
        }
        // The values column starts three em widths past the widest name.
        int valueX = 12 + maxWidth + (smallFont.emWidth << 1) + smallFont.emWidth;
        for (int i = 0; i < count; i++) {
            smallFont.drawText(painter, rows[i].name, 12, y);
            GameBoard.formatMoney(values[i], buffer);
            smallFont.drawText(painter, buffer.asBytes(), valueX, y);
            // Each row advances one and a half line heights.
            y += smallFont.lineHeight + smallFont.lineHeight / 2;
        }
    }
    
    public final void onKeyDown(int key) {
        if ((GameCanvas2.instance.isLeftKey(key))
                || (key == GameCore.fireKey)
                || (key == 53)) {
            list.hideMoneyTextMark();
            list.enableFrame();
            GameCanvas2.instance.stack.popModeLater();
        }
    }
    
    public final void onActivate() {
        GameCanvas2.instance.showLeftButton(0);
        GameCanvas2.instance.setLeftVisible(true);
        GameCanvas2.instance.setRightVisible(false);
    }
    
    public final void onDeactivate() {
        GameCanvas2.instance.setLeftVisible(false);
        GameCanvas2.instance.setRightVisible(false);
    }
}
