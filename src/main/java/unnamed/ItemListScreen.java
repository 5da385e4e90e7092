/*
 * Displays a single card as a one-item carousel. setItem sizes the panel to fit the card. drawItem
 * lays out the picture, the name and the formatted salary, each centred in the card. onPaint can
 * first draw the mode beneath it.
 */
package unnamed;

/**
 * Shows one career card: its picture, its name and its salary. Fire closes it when it was pushed
 * with no display time.
 */
final class ItemListScreen extends CarouselPanel
{
    final void setItem(ListNode card)
    {
        items = new ListNode[1];
        items[0] = card;
        cardCount = 1;
        // This is the picture height plus four text lines: half a line above the picture, half a
        // line below it, the name, the salary and one spare line. cardHeight only ever grows.
        int height = card.item.getHeight() + font.lineHeight * 4;
        if (height > cardHeight) {
            cardHeight = height;
        }
    }

    final void drawItem(Painter painter, int cardIndex, int x, int y)
    {
        // This cast requires setItem to have been given a CareerCard.
        CareerCard card = (CareerCard) items[cardIndex];
        int top = y + font.lineHeight / 2;
        card.item.draw(painter, x + (cardWidth - card.item.getWidth()) / 2, top);
        top += card.item.getHeight() + font.lineHeight / 2;
        LazyString salary = new LazyString();
        GameBoard.formatMoney(card.salary, salary);
        // The shared font's alignment is set for the centred lines and reset to 0 afterwards.
        font.alignment = 2;
        font.drawText(painter, card.text, x + cardWidth / 2, top);
        font.drawText(painter, salary.asBytes(), x + cardWidth / 2, top + font.lineHeight);
        font.alignment = 0;
    }

    public final void onPaint(Painter painter)
    {
        if (needsRedraw) {
            // The mode one level down the stack is painted first, so the card shows over it.
            GameCanvas2.instance.stack.peekMode(1).onPaint(painter);
        }
        super.onPaint(painter);
    }

    public final void onKeyDown(int key)
    {
        if (key == GameCore.fireKey || key == 53) {
            GameCanvas2.instance.stack.popModeLater();
        }
    }
}
