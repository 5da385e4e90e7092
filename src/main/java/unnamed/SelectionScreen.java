/*
 * Shows house cards in a carousel for the player to pick from. enter fills the carousel from a
 * deck, and initSingle shows one card on its own. Painting draws the mode one level down in the
 * stack first, then lays out each card as centered image and text. In multi-card mode a bar is
 * added when the selected price exceeds the player's money. Fire or key 53 buys the selected card
 * in multi-card mode and pops this mode in either mode.
 */
package unnamed;

public final class SelectionScreen extends CarouselPanel {
    /**
     * Set only by enter. onPaint and onKeyDown use these fields only when more than one card is
     * shown, so initSingle can leave them unset.
     */
    private Player3  player;
    private NodeList houseDeck;

    SelectionScreen() {
        super();
        this.items = null;
        this.needsRedraw = true;
    }

    /**
     * Lists every house of the deck as a card; the title page differs depending on whether a
     * house is already owned.
     */
    final void enter(final NodeList houseDeck, final Player3 player, final int start) {
        this.index = 0;
        this.title = new Label();

        if (player.house == null) {
            final ByteText text = TextRenderer.getPageByIndex(46, null);
            this.title.setText(text);
        }
        else {
            this.title.setText(TextRenderer.getPageByIndex(50, null));
        }
        this.title.wrap(font, 280);
        super.init(start);
        this.showBackdrop = false;
        this.needsRedraw = true;
        // The linked deck is copied into an array for index access, which assumes the deck holds
        // at least size nodes. items[0] below also requires a non-empty deck.
        super.cardCount = houseDeck.size;
        this.items = new ListNode[super.cardCount];
        ListNode head = houseDeck.head;
        for (int i = 0; i < super.cardCount; ++i) {
            this.items[i] = head;
            head = head.next;
        }
        this.player = player;
        this.houseDeck = houseDeck;
        // The deck's card size seeds this carousel's; trackWidest can only enlarge the height
        // afterward.
        this.cardWidth = houseDeck.cardWidth;
        this.cardHeight = houseDeck.cardHeight;
        this.trackWidest(this.items[0]);
    }

    public final void onTick() {
        super.onTick();
    }

    /**
     * Stacks image, name, info and optional upgrade text, with a line height between text blocks.
     * headerFont and font are the same shared font, so center alignment (2) is reset to 0 at the
     * end.
     */
    final void drawItem(final Painter painter, final int index, final int x, final int y) {
        final BitmapFont headerFont = GameCanvas2.instance.defaultFont;
        final BitmapFont font = GameCanvas2.instance.defaultFont;
        final HouseCard houseCard = (HouseCard)this.items[index];
        final int imageY = y + font.lineHeight / 2;
        houseCard.item.draw(painter, x + (this.cardWidth - houseCard.item.getWidth()) / 2, imageY);
        final int nameY = imageY + houseCard.item.getHeight();
        font.alignment = 2;
        headerFont.alignment = 2;
        houseCard.layout(this.cardWidth);
        font.drawSequence(painter, houseCard.nameText, x + this.cardWidth / 2, nameY);
        final int infoY = nameY + (houseCard.nameText.height + font.lineHeight);
        font.drawSequence(painter, houseCard.infoText, x + this.cardWidth / 2, infoY);
        final int upgradeY = infoY + (houseCard.infoText.height + font.lineHeight);
        // The upgrade text is drawn only when salePrice is not -1.
        if (houseCard.salePrice != -1) {
            headerFont.drawSequence(painter, houseCard.upgradeText, x + this.cardWidth / 2, upgradeY);
        }
        font.alignment = 0;
        headerFont.alignment = 0;
    }

    public final void onPaint(final Painter painter) {
        if (this.needsRedraw) {
            GameCanvas2.instance.stack.peekMode(1).onPaint(painter);
        }
        super.onPaint(painter);
        if (super.cardCount == 1) {
            return;
        }
        // The bar is width = text width + 3 em, drawn along the bottom of a 240-pixel-tall area.
        // The text inside is indented 1.5 em, with a 4-pixel top margin.
        if (((HouseCard)this.items[this.index]).price > this.player.money) {
            final ByteText pageByIndex = TextRenderer.getPageByIndex(60, null);
            final int textWidth = GameCanvas2.instance.defaultFont.measureWidth(pageByIndex);
            final int width = textWidth + GameCanvas2.instance.defaultFont.emWidth * 3;
            final int barHeight = GameCanvas2.instance.defaultFont.lineHeight + 4;
            painter.setColor(Painter.rgb(255, 255, 255));
            painter.fillRect(0, 240 - barHeight, width, barHeight);
            final int textX = (width - textWidth) / 2;
            GameCanvas2.instance.defaultFont.drawText(painter, pageByIndex, textX, 240 - barHeight + 4);
        }
    }

    /**
     * Reuses the items array if one exists. A cardWidth of -1 keeps the current width, since
     * trackWidest only changes the height.
     */
    final void initSingle(final ListNode listNode, final int cardWidth) {
        if (this.items == null) {
            this.items = new ListNode[1];
        }
        this.items[0] = listNode;
        super.cardCount = 1;
        this.needsRedraw = true;
        (this.title = new Label()).setText(TextRenderer.getPageByIndex(132, null));
        this.title.wrap(font, 280);
        this.trackWidest(listNode);
        if (cardWidth != -1) {
            this.cardWidth = cardWidth;
        }
    }

    public final void onKeyDown(final int key) {
        super.onKeyDown(key);
        if (key == GameCore.fireKey || key == 53) {
            if (super.cardCount != 1) {
                // The chosen card is removed from the deck and handed to buyHouse, and no money
                // check happens here. In single-card mode nothing is bought.
                this.player.buyHouse((HouseCard)this.houseDeck.remove(this.items[this.index]));
            }
            GameCanvas2.instance.stack.popModeLater();
        }
    }

    /**
     * Only ever raises cardHeight, so the tallest card checked so far wins.
     */
    private void trackWidest(final ListNode listNode) {
        final HouseCard houseCard = (HouseCard)listNode;
        if (houseCard.totalHeight > this.cardHeight) {
            this.cardHeight = houseCard.totalHeight;
        }
    }

    /**
     * Unlike trackWidest, this sets the height to exactly that card's height, so the height can
     * shrink.
     */
    final void onLayoutChanged(final int index) {
        this.cardHeight = ((HouseCard)this.items[index]).totalHeight;
    }
}
