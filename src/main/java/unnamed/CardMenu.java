/*
 * Shows a title and a row of cards and lets the player pick cards one at a time. Left and right
 * move the cursor, skipping the locked card and wrapping at either end. The cursor card and the
 * locked card are drawn raised by a quarter of the card height. Each fire press counts a pick.
 * Picks before maxPicks lock the current card and move the cursor on, and the final pick pops this
 * mode. init must run before the first paint or key.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class CardMenu
extends EventAdapter
{
    private SpriteImage cardSprite;
    private int cursor;
    private int lockedIndex;
    private int cardCount;
    private boolean dirty = true;
    private int maxPicks;
    private int pickCount;
    private ByteText title;

    final void init(int cardCount, SpriteImage cardSprite, int maxPicks, ByteText title)
    {
	this.maxPicks = maxPicks;
	this.cardSprite = cardSprite;
	this.cursor = 0;
	// -999 matches no card index, so no card is locked or raised until the first pick.
	this.lockedIndex = -999;
	this.dirty = true;
	this.cardCount = cardCount;
	this.pickCount = 0;
	this.title = title;
    }

    public final void onTick() {}

    public final void onPaint(Painter painter)
    {
	if (this.dirty) {
	    // While dirty is set, the mode under this one on the stack is painted first, as a backdrop
	    // for the cards.
	    GameCanvas2.instance.stack.peekMode(1).onPaint(painter);
	}
	int x = 40;
	// Cards are spaced so the last one ends at x = 240 + 40 - width. For example, a width of 40
	// with 5 cards gives (240 - 40) / 4 = 50, so cards start at 40, 90, 140, 190 and 240.
	// cardCount must be at least 2, because cardCount - 1 is the divisor.
	int spacing = (240 - this.cardSprite.getWidth()) / (this.cardCount - 1);
	int y = (240 - this.cardSprite.getHeight()) / 2;
	BitmapFont font = GameCanvas2.instance.defaultFont;
	int titleWidth = font.measureWidth(this.title);
	int titleX = (320 - titleWidth) / 2;
	// Centres the title vertically in the band above the raised cards.
	int titleY = (y - this.cardSprite.getHeight() / 4 - font.lineHeight) / 2;
	if (font == GameCanvas2.instance.defaultFont) {
	    painter.setColor(Painter.rgb(255, 255, 255));
	    painter.fillRect(titleX - 2, titleY - 2, titleWidth + 4, font.lineHeight + 4);
	}
	font.drawText(painter, this.title, titleX, titleY);
	for (int index = 0; index < this.cardCount; ++index) {
	    int cardY = (index == this.cursor || index == this.lockedIndex) ? y - this.cardSprite.getHeight() / 4  : y;
	    this.cardSprite.draw(painter, x, cardY);
	    x += spacing;
	}
    }

    public final void onActivate() {}

    public final void onDeactivate() {}

    public final void onKeyDown(int key)
    {
	switch (key) {
	case Canvas.LEFT: 
	case Canvas.KEY_NUM4: {
	    --this.cursor;
	    // Steps past the locked card, and again after wrapping to the last card. For example, with
	    // 3 cards, card 2 locked and the cursor at 0, a left press goes to -1, wraps to 2, and
	    // lands on 1.
	    if (this.cursor == this.lockedIndex) {
		--this.cursor;
	    }
	    if (this.cursor < 0) {
		this.cursor = this.cardCount - 1;
		if (this.cursor == this.lockedIndex) {
		    --this.cursor;
		}
	    }
	    this.dirty = true;
	    break;
	}
	case Canvas.RIGHT: 
	case Canvas.KEY_NUM6: {
	    ++this.cursor;
	    if (this.cursor == this.lockedIndex) {
		++this.cursor;
	    }
	    if (this.cursor >= this.cardCount) {
		this.cursor = 0;
		if (this.cursor == this.lockedIndex) {
		    ++this.cursor;
		}
	    }
	    this.dirty = true;
	    break;
	}
	}
	// This is checked outside the switch, so fire keys are handled even though the switch has no
	// case for them. pickCount rises before the test. With maxPicks 2, the first press locks a
	// card and the second pops the mode. lockedIndex keeps only the latest pick.
	if (key == GameCore.fireKey || key == Canvas.KEY_NUM5) {
	    ++this.pickCount;
	    if (this.pickCount < this.maxPicks) {
		this.lockedIndex = this.cursor;
		++this.cursor;
		if (this.cursor >= this.cardCount) {
		    this.cursor = 0;
		}
		this.dirty = true;
	    } else {
		GameCanvas2.instance.stack.popModeLater();
	    }
	}
    }

    public final void onAppResumed()
    {
	this.dirty = true;
    }
}
