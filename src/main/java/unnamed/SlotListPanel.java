/*
 * Shows share the wealth cards as a carousel, one item per card. fillSlots copies a linked list of
 * cards into items, while setupSlots shows a single card with a title label. Both go through
 * layoutSlots, which wraps each card's two texts and grows cardHeight to fit the tallest item.
 * drawItem draws a card's icon, its active text and then its inactive text, centred. Fire or key
 * 53 pops the mode, and while the backdrop is off, onPaint first repaints the mode returned by
 * peekMode(1).
 */
package unnamed;

public class SlotListPanel extends CarouselPanel
{
	//
	// constructor
	//

	public SlotListPanel()
	{
		new Countdown();
	}

	//
	// methods
	//

	final void setupSlots(StwCard slot, int numSlots)
	{
		// A single-entry items array; drawItem shows title2 instead of a card when an entry is
		// null.
		this.items = new ListNode[1];
		this.items[0] = slot;
		this.cardCount = 1;
		this.init(-1);
		this.showBackdrop = false;
		this.needsRedraw = true;
		this.title2 = new Label();
		this.title2.setText(TextRenderer.getPageByIndex(103, null));
		this.title2.wrap(GameCanvas2.instance.defaultFont, 7 * this.cardWidth / 8);
		this.cardWidth = 240;
		this.layoutSlots();
		this.updateWidth();
	}

	final void fillSlots(StwCard slots)
	{
		ListNode slot = null;
		this.init(-1);
		this.needsRedraw = true;
		this.cardCount = 0;
		slot = slots;
		// The list is walked once to size items and again to fill it, in list order.
		while (slot != null)
		{
			++(this.cardCount);
			slot = slot.next;
		}
		this.cardWidth = 240;
		this.items = new ListNode[this.cardCount];
		slot = slots;
		for (int i = 0; i < this.cardCount; i++)
		{
			this.items[i] = slot;
			slot = slot.next;
		}
		this.layoutSlots();
	}

	final void updateWidth()
	{
		BitmapFont font = GameCanvas2.instance.defaultFont;
		int itemHeight = this.items[0].item.getHeight();
		int top = itemHeight + font.lineHeight / 2;
		// Item height 40 and lineHeight 12 give top 46 and base 70, so a 24-pixel label then needs
		// 94. cardHeight only grows here.
		int base = (font.lineHeight << 1) + top;
		for (int i = 0; i < this.cardCount; ++i)
		{
			if (this.items[i] != null)
			{
				int height = base + this.labels[i].height;
				if (this.subLabels[i] != null)
				{
					height += this.subLabels[i].height;
				}
				if (height > this.cardHeight)
				{
					this.cardHeight = height;
				}
			}
		}
	}

	@Override
	final void drawItem(Painter g, int idx, int x, int y)
	{
		BitmapFont font = GameCanvas2.instance.defaultFont;
		BitmapFont smallFont = GameCanvas2.instance.defaultFont;
		// Both names refer to the same shared font. Alignment is set to 2 for drawing and set back
		// to 0 at the end, so other users of the font see the default.
		smallFont.alignment = 2;
		font.alignment = 2;
		if (this.items[idx] == null)
		{
			int textY = y + (this.cardHeight - this.title2.height) / 2;
			smallFont.drawSequence(g, this.title2, 160, textY);
		}
		else
		{
			int iconY = y + font.lineHeight;
			StwCard slot;
			// Cards in slot 3 or 4 get no icon, but their item's height still sets the space
			// before the text.
			if ((slot = (StwCard) this.items[idx]).slot != 3 && this.items[idx].slot != 4)
			{
				int iconX = x + (this.cardWidth - slot.item.getWidth()) / 2;
				slot.item.draw(g, iconX, iconY);
			}
			iconY += slot.item.getHeight() + font.lineHeight / 6;
			smallFont.drawSequence(g, this.subLabels[idx], x + this.cardWidth / 2, iconY);
			iconY += this.subLabels[idx].height + font.lineHeight / 6;
			font.drawSequence(g, this.labels[idx], x + this.cardWidth / 2, iconY);
		}
		smallFont.alignment = 0;
		font.alignment = 0;
	}

	@Override
	public void onKeyDown(int key)
	{
		if (!this.showBackdrop)
		{
			this.needsRedraw = true;
		}
		if (key == GameCore.fireKey || key == 53)
		{
			GameCanvas2.instance.stack.popModeLater();
		}
		super.onKeyDown(key);
	}

	@Override
	public void onPaint(Painter g)
	{
		if (this.needsRedraw)
		{
			GameCanvas2.instance.stack.peekMode(1).onPaint(g);
		}
		super.onPaint(g);
	}

	//
	// fields
	//

	Label			title2;
	private Label[]	labels;
	private Label[]	subLabels;

	final void layoutSlots()
	{
		this.labels = new Label[this.cardCount];
		this.subLabels = new Label[this.cardCount];
		BitmapFont font = GameCanvas2.instance.defaultFont;
		BitmapFont smallFont = GameCanvas2.instance.defaultFont;
		// Text wraps to the card width less 8 pixels on each side: 224 for a 240-wide card.
		int width = this.cardWidth - 8 * 2;
		font.alignment = 2;
		smallFont.alignment = 2;
		// Walks the cards through next, starting from items[0], so items must be in list order, as
		// fillSlots builds it.
		ListNode slot = this.items[0];
		for (int i = 0; i < this.cardCount; i++)
		{
			StwCard stwCard = (StwCard) slot;
			this.labels[i] = new Label();
			this.labels[i].setText(stwCard.inactiveText.asBytes());
			this.labels[i].wrap(font, width);
			this.subLabels[i] = new Label();
			this.subLabels[i].setText(stwCard.activeText.asBytes());
			this.subLabels[i].wrap(smallFont, width);
			slot = slot.next;
		}
		if (this.items[0].item != null)
		{
			this.items[0].item.getWidth();
		}
		this.updateWidth();
		font.alignment = 0;
		smallFont.alignment = 0;
	}
}
