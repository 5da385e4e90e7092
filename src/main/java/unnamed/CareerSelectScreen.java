/*
 * Shows a modal chooser of two cards, each drawn as an image above two centred lines of text.
 * loadImages registers the two images that onCreate later fetches by the same names, and onCreate
 * sizes the cards from them. When the fire key or key code 53 is pressed, the chosen card index is
 * stored in GameCanvas2's modalResult and the screen asks the mode stack to pop it.
 */
package unnamed;

public final class CareerSelectScreen extends CarouselPanel {
    CareerSelectScreen() {
        this.items = null;
        this.needsRedraw = true;
    }
    
    static void loadImages(final ImageCache imageCache) {
        imageCache.register("ccareer01.png");
        imageCache.register("career01.png");
    }
    
    @Override
    public final void onCreate() {
        this.index = 0;
        this.cardCount = 2;
        this.items = new ListNode[2];
        super.init(-1);
        this.showBackdrop = false;
        this.needsRedraw = true;
        final ImageCache imageCache = GameCanvas2.instance.imageMgr;
        (this.items[0] = new ListNode()).item = imageCache.getImage("ccareer01.png");
        (this.items[1] = new ListNode()).item = imageCache.getImage("career01.png");
        // spacing is the height of the whole card content: the image plus four font lines.
        // drawItem uses it to centre that content vertically.
        this.spacing = GameCanvas2.instance.defaultFont.lineHeight * 4 + this.items[0].item.getHeight();
        // Grows the card so the content keeps a margin of one eighth. For example, with spacing 80
        // and cardHeight 80, 80 > 70, so cardHeight becomes 90.
        if (this.spacing > this.cardHeight - this.cardHeight / 8) {
            this.cardHeight = this.spacing + this.spacing / 8;
        }
        (this.title = new Label()).setText(TextRenderer.getPageByIndex(36, null));
        this.title.wrap(this.font, 280);
    }
    
    @Override
    public final void onTick() {
    }
    
    @Override
    final void drawItem(final Painter painter, final int cardIndex, final int x, final int y) {
        final BitmapFont font = GameCanvas2.instance.defaultFont;
        // Starts drawing so the content block sits centred: (cardHeight - spacing) / 2 from the
        // card top.
        int textY = y + (this.cardHeight - this.spacing) / 2;
        final ListNode card = this.items[cardIndex];
        card.item.draw(painter, x + (this.cardWidth - card.item.getWidth()) / 2, textY);
        textY += card.item.getHeight() + font.lineHeight;
        final ByteText page = TextRenderer.getPageByIndex(33, null);
        font.drawText(painter, page, x + (this.cardWidth - font.measureWidth(page)) / 2, textY);
        textY += font.lineHeight;
        // Card 0 gets text page 34 as its description, and every other index gets page 35.
        final ByteText description = (cardIndex == 0) ? TextRenderer.getPageByIndex(34, null) : TextRenderer.getPageByIndex(35, null);
        font.drawText(painter, description, x + (this.cardWidth - font.measureWidth(description)) / 2, textY);
    }
    
    @Override
    public final void onPaint(final Painter painter) {
        if (this.needsRedraw) {
            // Paints the mode returned by peekMode(1) first, so this carousel is drawn over it.
            GameCanvas2.instance.stack.peekMode(1).onPaint(painter);
        }
        super.onPaint(painter);
    }
    
    @Override
    public final void onKeyDown(final int key) {
        // super.onKeyDown runs first, so index already reflects any change it makes before a
        // confirm key is checked.
        super.onKeyDown(key);
        if (key == GameCore.fireKey || key == 53) {
            GameCanvas2.instance.modalResult = this.index;
            GameCanvas2.instance.stack.popModeLater();
        }
    }
}
