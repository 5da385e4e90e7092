package unnamed;

/**
 * Base for screens that show a row of cards the user pages through with left/right keys.
 * Subclasses draw the content of each card.
 */
public abstract class CarouselPanel extends EventAdapter {

	int cardCount; // number of cards; 1 and 2 use fixed layouts, more use the carousel
	int spacing;
	ListNode[] items;

	int cardHeight; // pixel height of one card
	int cardWidth;  // pixel width of one card

	public boolean needsRedraw;
	// when set, paging stops at the first and last card instead of wrapping
	boolean wrapAround;
	boolean showBackdrop;
	boolean done;
	// display time; -1 keeps the screen until it is closed otherwise
	private int cardId;
	private Countdown timer = new Countdown();
	private SpriteImage arrowDown;
	private SpriteImage cardTopLeft;
	private SpriteImage cardTopRight;
	private SpriteImage cardBottomLeft;
	private SpriteImage cardBottomRight;
	private int highlightColor;
	private int borderColor;
	private int shadowColor;
	private SpriteImage backdrop;
	BitmapFont font;
	Label title;
	private int topY;

	CarouselPanel() {
		index = 0;
		cardCount = 0;
		items = null;
		font = GameCanvas2.instance.defaultFont;
		needsRedraw = true;
	}

	static void loadImages(ImageCache images) {
		images.register("card_tl.png");
		images.register("card_bl.png");
		images.register("card_tr.png");
		images.register("card_br.png");
		images.register("arrow_down.png");
	}

	void init(int displayTime) {
		topY = 12;
		highlightColor = Painter.rgb(253, 252, 252);
		borderColor = Painter.rgb(113, 113, 113);
		shadowColor = Painter.rgb(43, 43, 43);
		cardHeight = 120;
		cardWidth = 160;
		cardId = displayTime;
		// The timer runs only for a finite display time, and onTick checks it only in that case.
		if (displayTime != -1)
			timer.start(displayTime);

		ImageCache images = GameCanvas2.instance.imageMgr;
		cardTopLeft = images.getImage("card_tl.png");
		cardBottomLeft = images.getImage("card_bl.png");
		cardTopRight = images.getImage("card_tr.png");
		cardBottomRight = images.getImage("card_br.png");
		arrowDown = images.getImage("arrow_down.png");
		if (GameCanvas2.instance.niceBackground)
			backdrop = images.getImage("splash_b2.png");
		else
			backdrop = null;
		wrapAround = false;
		showBackdrop = true;
	}

	/** Closes the screen once its display time has run out. */
	public void onTick() {
		// A screen with display time -1 is never closed here.
		if (this.cardId != -1 && this.timer.isExpired())
			GameCanvas2.instance.stack.popModeLater();
	}

	/** Called before a card is drawn. */
	void onLayoutChanged(int cardIndex) {
	}

	/** Draws the card frame at the given position and then its content. */
	final void drawCard(Painter g, int cardIndex, int x, int y) {
		onLayoutChanged(cardIndex);
		cardTopLeft.draw(g, x, y);
		cardTopRight.draw(g, x + cardWidth - cardTopRight.getWidth(), y);
		cardBottomLeft.draw(g, x, y + cardHeight - cardBottomLeft.getHeight());
		cardBottomRight.draw(g, x + cardWidth - cardBottomRight.getWidth(), y + cardHeight - cardBottomRight.getHeight());
		// The straight edges span the space between the two corners and assume all corners share
		// the top-left size. For example, a width of 160 with 8 px corners gives edges of 144.
		int edgeW = cardWidth - (cardTopLeft.getWidth() << 1);
		int edgeH = cardHeight - (cardTopLeft.getHeight() << 1);
		g.setColor(borderColor);
		g.fillRect(x + cardTopLeft.getWidth(), y, edgeW, 1);
		// The bottom and right borders sit 2 px inside the card so the 2 px shadow fits outside
		// them.
		g.fillRect(x + cardTopLeft.getWidth(), y + cardHeight - 1 - 2, edgeW, 2);
		g.fillRect(x, y + cardTopLeft.getHeight(), 1, edgeH);
		g.fillRect(x + cardWidth - 1 - 2, y + cardTopLeft.getHeight(), 1, edgeH);
		g.setColor(shadowColor);
		g.fillRect(x + cardBottomLeft.getWidth(), y + cardHeight - 2, edgeW, 2);
		g.fillRect(x + cardWidth - 2, y + cardTopRight.getHeight(), 2, edgeH);
		g.setColor(highlightColor);
		// The highlight fills the interior in three bands: the strip between the top corners, the
		// strip between the bottom corners, and the full-width middle.
		g.fillRect(x + cardTopLeft.getWidth(), y + 1, edgeW, cardTopLeft.getHeight() - 1);
		g.fillRect(x + cardTopLeft.getWidth(), y + cardHeight - cardBottomLeft.getHeight(), edgeW, cardBottomLeft.getHeight() - 1 - 2);
		g.fillRect(x + 1, y + cardTopLeft.getHeight(), cardWidth - 1 - 1 - 2, cardHeight - (cardTopLeft.getHeight() << 1));
		drawItem(g, cardIndex, x, y);
	}

	public void onPaint(Painter g) {
		if (this.showBackdrop)
			SplashScreen.drawBackground(g, this.backdrop, 16317692);
		int titleWidth = title != null ? title.width : 0;
		font.alignment = 2;
		int y = this.topY;
		// without a backdrop the title gets a white box behind it
		if (this.title != null && titleWidth != 0 && !this.showBackdrop && this.font == GameCanvas2.instance.defaultFont) {
			g.setColor(Painter.rgb(255, 255, 255));
			g.fillRect((320 - titleWidth) / 2 - 2, this.topY - 2, titleWidth + 4, this.title.height + 4);
		}
		if (this.title != null)
			font.drawSequence(g, this.title, 160, this.topY);
		font.alignment = 0;
		if (this.title != null)
			y = this.topY + this.title.height;
		switch (cardCount) {
			case 1:
				// A single card is centred horizontally just below the title, with no arrows.
				drawCard(g, 0, (320 - cardWidth) / 2, y + 4);
				break;
			case 2: {
				int pagerY = y + 12 + 4;
				int pagerHalfHeight = arrowDown.getHeight();
				int pagerArrowY = pagerY + (cardHeight / 8);
				int ly;
				// the selected card is drawn last, raised above the other one
				if (index == 1) {
					drawCard(g, 0, 8, pagerY + 12);
					drawCard(g, 1, 320 - cardWidth - 8, pagerY - 12);
				} else {
					drawCard(g, 1, 320 - cardWidth - 8, pagerY + 12);
					drawCard(g, 0, 8, pagerY - 12);
				}
				// The arrow is drawn at the screen edge on the side of the card that is not
				// selected.
				if (index == 1) {
					ly = 0;
					arrowDown.drawRegionTransformed(g, ly, pagerArrowY, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 5);
				} else {
					ly = 320 - arrowDown.getHeight();
					arrowDown.drawRegionTransformed(g, ly, pagerArrowY, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 6);
				}
				break;
			}
			default: {
				int pagerY = y + 12 + 4;
				// With the carousel layout, the neighbours are drawn lowered by 12 px and the
				// selected card is drawn last, raised by 12 px, so it overlaps them. For a width
				// of 160, the previous card starts at x -60, the selected card at 80 and the next
				// card at 220.
				int i = index - 1;
				// When paging stops at the ends, the first card has no left neighbour. Otherwise,
				// the previous card of card 0 is the last card.
				boolean offLeft = wrapAround && i < 0;
				if (!offLeft) {
					if (i < 0)
						i = cardCount - 1;
					drawCard(g, i, (160 - (cardWidth >> 1) + (cardWidth >> 3)) - cardWidth, pagerY + 12);
				}
				i = index + 1;
				// Likewise, the last card has no right neighbour unless paging wraps.
				boolean offRight = wrapAround && i >= cardCount;
				if (!offRight) {
					if (i >= cardCount)
						i = 0;
					drawCard(g, i, (160 + (cardWidth >> 1)) - (cardWidth >> 3), pagerY + 12);
				}
				i = 160 - (cardWidth >> 1);
				drawCard(g, index, i, pagerY - 12);
				// The left arrow sits just left of the selected card, offset by its height because
				// it is drawn transformed.
				int lx = i - arrowDown.getHeight();
				int ly = (pagerY - 12) + (cardHeight >> 1);
				// The arrows are hidden at whichever end paging cannot pass.
				boolean showLeftArrow = !(wrapAround && index == 0);
				if (showLeftArrow) {
					arrowDown.drawRegionTransformed(g, lx, ly, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 5);
				}
				lx = 160 + (cardWidth >> 1);
				boolean showRightArrow = !(wrapAround && index == cardCount - 1);
				if (showRightArrow) {
					arrowDown.drawRegionTransformed(g, lx, ly, 0, 0, arrowDown.getWidth(), arrowDown.getHeight(), 6);
				}
				break;
			}
		}
	}

	public final void onAppResumed() {
		// Marks the screen for a full repaint the next time it is shown.
		needsRedraw = true;
	}

	public void onKeyDown(int keyCode) {
		switch (keyCode) {
			case 2:
			case 52:
				needsRedraw = true;
				// Stepping past an end either clamps there or wraps to the other end, depending on
				// wrapAround. Any key that changes the page requests a redraw.
				index--;
				if (index < 0)
					index = wrapAround ? 0 : cardCount - 1;
				break;
			case 5:
			case 54:
				needsRedraw = true;
				index++;
				if (index >= cardCount)
					index = wrapAround ? cardCount - 1 : 0;
				break;
		}
	}

	/** Draws the content of one card whose frame starts at (x, y). */
	abstract void drawItem(Painter g, int cardIndex, int x, int y);

	// index of the selected card
	int index;

} // end class CarouselPanel
