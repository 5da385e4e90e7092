/*
 * Shows a screen where a player picks numbers 1 to 10 and a stake, or, in review mode, buys one
 * free lucky number. State 2 lists the player's spin-to-win cards, state 0 moves a cursor over
 * numbers 0 to 9 shown as 1 to 10, state 1 sets the bet, and state 3 shows the review result.
 * startSpinToWin or initReview must run first; both call initLayout, which resets the cursor and
 * computes positions from the board's menu size. On confirm the choices are written to the Player3
 * and the screen pops itself with modalResult 1, while a cancel dialog sets finished so that
 * onActivate can close the screen.
 */
package unnamed;

final class TileSelectScreen extends SlotListPanel {

	private int purpleColor;
	/**
	 * Index 0 to 9 of the highlighted number; it is drawn as cursor+1.
	 */
	int cursor;
	int state;
	private LazyString labelBuilder = new LazyString();
	GameBoard board;
	/**
	 * Stake in steps of 5000, kept between 5000 and 50000 and also capped by the player's money.
	 */
	private int bet;
	Player3 player;
	/**
	 * How many numbers must be picked: 1, 2 or 4 depending on the chosen card.
	 */
	int slotCount;
	private int[] chosenSlots = new int[4]; // Slot indices of chosen tiles
	private SpriteImage arrowSprite;
	private SpriteImage backgroundImage;
	boolean reviewMode;
	/**
	 * One entry per number, where 1 means already owned; used only in review mode.
	 */
	int[] usedSlots;
	private int centerY;
	private int numberY;
	private int leftArrowX;
	private int rightArrowX;
	private int leftArrowY;
	private int rightArrowY;
	private int firstSlotX;
	private int slotY;
	private int slotGap;
	private int layoutMode;
	/** Number of chosen slots */
	private int filledCount;
	/** Label width for text wrap */
	private int labelWidth;
	/**
	 * Set while a dialog pushed by this screen is on top; painting is skipped and onActivate
	 * decides whether to close.
	 */
	private boolean finished;
	/**
	 * Card chosen in the list; confirming the bet removes it from the player.
	 */
	private ListNode selectedSlot;

	TileSelectScreen() {
		super();
		new Countdown();
		this.finished = false;
	}

	static void loadImages(ImageCache cache) {
		cache.register("arrow_sm_down.png");
		cache.register("purple_box_corner.png");
		cache.register("purple_box_middle.png");
		cache.register("arrow_down.png");
		cache.register("cursor_b.png");
	}

	/**
	 * Resets the pick count, cursor and chosen numbers and loads the number prompt. numberY is two
	 * line heights plus the prompt's height wrapped at 280, and the arrows sit either side of x
	 * 155 at half the menu width plus one arrow height.
	 */
	final void initLayout() {
		filledCount = 0;
		ImageCache cache = GameCanvas2.instance.imageMgr;
		ByteText text = TextRenderer.getPageByIndex(101, null);
		labelBuilder.setFromBytes(text);
		purpleColor = Painter.rgb(151, 17, 104);
		arrowSprite = cache.getImage("arrow_down.png");
		if (GameCanvas2.instance.niceBackground) {
			backgroundImage = cache.getImage("splash_b2.png");
		} else {
			backgroundImage = null;
		}
		for (int i = 0; i < 4; i++) {
			chosenSlots[i] = -1;
		}
		cursor = 0;
		arrowSprite = cache.getImage("arrow_sm_down.png");
		centerY = 155;
		BitmapFont font = GameCanvas2.instance.defaultFont;
		labelWidth = 280;
		numberY = 2 * font.lineHeight
				+ font.textHeight(labelBuilder.asBytes(), labelWidth);
		leftArrowX = centerY - board.getMenuWidth() / 2
				- arrowSprite.getHeight();
		rightArrowX = centerY + board.getMenuWidth() / 2
				+ arrowSprite.getHeight();
		leftArrowY = (numberY + board.getMenuHeight()) / 2
				+ 2 * arrowSprite.getHeight();
		rightArrowY = leftArrowY;
	}

	/**
	 * If the player holds card 5, the screen opens in list state with every card whose slot is 3
	 * or 4; otherwise it goes straight to picking a single number. The stake starts at 5000.
	 */
	final void startSpinToWin(GameBoard tiles, Player3 player) {
		board = tiles;
		reviewMode = false;
		state = 0;
		initLayout();
		if (player.hasStwCard(5)) {
			super.init(-1);
			cardWidth = 240;
			state = 2;
			cardCount = 0;
			items = new ListNode[9];
			int cnt = 0;
			for (ListNode item = player.stwCards; item != null; item = (StwCard) item.next) {
				if (item.slot == 3 || item.slot == 4) {
					items[cnt++] = item;
				}
			}
			cardCount = cnt;
			layoutSlots();
			// layoutSlots runs while cardCount counts only the real cards; a trailing null entry
			// is then appended as the choice to play without a card.
			items[cardCount++] = null;
			updateWidth();
		} else {
			slotCount = 1;
		}
		title2 = new Label();
		title2.setText(TextRenderer.getPageByIndex(103, null));
		title2.wrap(GameCanvas2.instance.defaultFont, 7 * cardWidth / 8);
		bet = 5000;
		this.player = player;
		layoutNumberSlots();
	}

	/**
	 * Review mode from the pause menu: the player picks one free number to own for 10000.
	 */
	final void initReview(Player3 owner, GameBoard board, int[] used) {
		this.board = board;
		player = owner;
		usedSlots = used;
		initLayout();
		reviewMode = true;
		state = 0;
		slotCount = 1;
		// Runs after initLayout has reset the cursor to 0, so the cursor starts on the lowest
		// number not already owned.
		while (usedSlots[cursor] == 1) {
			cursor++;
		}
		layoutNumberSlots();
	}

	public final void onTick() {
	}

	public final void onPaint(Painter painter) {
		if (finished) {
			return;
		}
		BitmapFont font = GameCanvas2.instance.defaultFont;
		painter.setColor(Painter.rgb(255, 255, 255));
		if (state == 2) {
			super.onPaint(painter);
		} else if (state == 0) {
			SplashScreen.drawBackground(painter, backgroundImage, 16317692);
			drawSlotLabel(painter, font.lineHeight);
			arrowSprite.drawRegionTransformed(painter, leftArrowX, leftArrowY, 0, 0,
					arrowSprite.getWidth(), arrowSprite.getHeight(), 5);
			arrowSprite.drawRegionTransformed(painter, rightArrowX, rightArrowY, 0, 0,
					arrowSprite.getWidth(), arrowSprite.getHeight(), 6);
			board.showNumberAt(cursor + 1, centerY, numberY);
			board.paint(painter);
		} else if (state == 1) {
			SplashScreen.drawBackground(painter, backgroundImage, 16317692);
			int boxHeight = font.lineHeight << 1;
			int labelRow = drawSlotLabel(painter, font.lineHeight);
			labelRow += arrowSprite.getHeight() + font.lineHeight;
			painter.setColor(purpleColor);
			painter.fillRect(80, labelRow, 160, boxHeight);
			LazyString moneyStr = new LazyString();
			GameBoard.formatMoney(bet, moneyStr);
			font.drawText(painter, moneyStr.asBytes(),
					80 + font.emWidth * 3, labelRow
					+ (boxHeight - font.lineHeight) / 2);
			// The up arrow shows only while the bet can still rise, meaning it is below both the
			// player's money and 50000; the down arrow shows only above 5000.
			if (bet < player.money && bet < 50000) {
				arrowSprite.drawMirroredV(painter,
						80 + (160 - arrowSprite.getWidth()) / 2, labelRow
						- arrowSprite.getHeight() - 2);
			}
			if (bet > 5000) {
				arrowSprite.drawFixed(painter,
						80 + (160 - arrowSprite.getWidth()) / 2, labelRow
								+ boxHeight + 2);
			}
		} else if (state == 3) {
			SplashScreen.drawBackground(painter, backgroundImage, 16317692);
			drawSlotLabel(painter, font.lineHeight);
		}
		// Below every state but the list, one box is drawn per number to pick; filled boxes show
		// chosenSlots+1 and the rest are given -1.
		if (state != 2) {
			int slotX = firstSlotX + board.getMenuWidth() / 2;
			int y = slotY;
			if (layoutMode > 1) {
				int perRow = slotCount / 2;
				for (int i = 0; i < perRow; i++) {
					if (i < filledCount) {
						board.showNumberAt(chosenSlots[i] + 1, slotX, y);
					} else {
						board.showNumberAt(-1, slotX, y);
					}
					board.paint(painter);
					slotX += board.getMenuWidth() + slotGap;
				}
				slotX = firstSlotX + board.getMenuWidth() / 2;
				y += board.getMenuHeight() + (board.getMenuHeight() / 8);
				for (int i = perRow; i < slotCount; i++) {
					if (i < filledCount) {
						board.showNumberAt(chosenSlots[i] + 1, slotX, y);
					} else {
						board.showNumberAt(-1, slotX, y);
					}
					board.paint(painter);
					slotX += board.getMenuWidth() + slotGap;
				}
				return;
			}
			for (int i = 0; i < slotCount; i++) {
				if (i < filledCount) {
					board.showNumberAt(chosenSlots[i] + 1, slotX, y);
				} else {
					board.showNumberAt(-1, slotX, y);
				}
				board.paint(painter);
				slotX += board.getMenuWidth() + slotGap;
			}
		}
	}

	public final void onKeyDown(int key) {
		if (state == 2) {
			if (GameCanvas2.instance.isRightKey(key)) {
				showResultDialog();
				return;
			}
			if (key == GameCore.fireKey || key == 53
					|| GameCanvas2.instance.isLeftKey(key)) {
				state = 0;
				// Card slot 3 gives two numbers, any other card four numbers, and the null entry
				// one number with no card.
				ListNode selected = (StwCard) items[index];
				if (selected == null) {
					slotCount = 1;
				} else {
					if (selected.slot == 3) {
						slotCount = 2;
					} else {
						slotCount = 4;
					}
					selectedSlot = selected;
				}
				layoutNumberSlots();
			} else {
				super.onKeyDown(key);
			}
			return;
		}
		if (state == 0) {
			if (GameCanvas2.instance.isRightKey(key)) {
				if (reviewMode) {
					finished = true;
					DialogScreen dialog = new DialogScreen();
					ByteText bytes = TextRenderer.getPageByIndex(317, null);
					dialog.setup(null, bytes, null, null, GameCanvas2
							.instance.defaultFont, GameCanvas2.instance.defaultFont);
					GameCanvas2.instance.stack.pushModeLater(dialog);
					return;
				}
				// The right key takes back the last chosen number. With none chosen, it returns to
				// the card list if the player holds card 5, and otherwise opens the cancel dialog.
				if (filledCount <= 0) {
					if (player.hasStwCard(5)) {
						state = 2;
						selectedSlot = null;
						slotCount = 1;
					} else if (filledCount <= 0) {
						showResultDialog();
						return;
					}
				} else {
					filledCount--;
				}
			}
			// The left soft key and fire are both mapped to 53 so they reach the select branch.
			if (GameCanvas2.instance.isLeftKey(key) || key == GameCore.fireKey) {
				key = 53;
			}
			switch (key) {
			case 2:
			case 52:
				// Moves down with a wrap from 0 to 9, skipping owned numbers in review mode or
				// numbers already chosen here; for example, with 3 chosen and cursor 4 the cursor
				// lands on 2.
				cursor--;
				if (reviewMode) {
					if (cursor < 0) {
						cursor = 9;
					}
					while (usedSlots[cursor] == 1) {
						cursor--;
						if (cursor < 0) {
							cursor = 9;
						}
					}
				} else {
					if (cursor < 0) {
						cursor = 9;
					}
					while (isSlotTaken(cursor)) {
						cursor--;
						if (cursor < 0) {
							cursor = 9;
						}
					}
				}
				break;
			case 5:
			case 54:
				cursor++;
				if (reviewMode) {
					if (cursor > 9) {
						cursor = 0;
					}
					while (usedSlots[cursor] == 1) {
						cursor++;
						if (cursor > 9) {
							cursor = 0;
						}
					}
				} else {
					if (cursor > 9) {
						cursor = 0;
					}
					while (isSlotTaken(cursor)) {
						cursor++;
						if (cursor > 9) {
							cursor = 0;
						}
					}
				}
				break;
			case 53:
				if (reviewMode) {
					// A review purchase costs 10000, makes this number the lucky number, marks it
					// owned, and switches to the result message in state 3 with the right button
					// hidden.
					chosenSlots[filledCount] = cursor;
					filledCount++;
					player.addMoney(-10000);
					player.luckyNumber = chosenSlots[0];
					usedSlots[chosenSlots[0]] = 1;
					state = 3;
					GameCanvas2.instance.setRightVisible(false);
					labelBuilder.setFromBytes(TextRenderer.getPageByIndex(318, null));
					return;
				}
				chosenSlots[filledCount] = cursor;
				filledCount++;
				// Once every slot is filled, the screen moves to the bet step; otherwise the
				// cursor skips ahead to the next number not yet chosen.
				if (filledCount == slotCount) {
					state = 1;
					labelBuilder.setFromBytes(TextRenderer.getPageByIndex(102, null));
					return;
				}
				cursor++;
				if (cursor > 9) {
					cursor = 0;
				}
				while (isSlotTaken(cursor)) {
					cursor++;
					if (cursor > 9) {
						cursor = 0;
					}
				}
			}
		} else if (state == 1) {
			if (GameCanvas2.instance.isRightKey(key)) {
				filledCount = 0;
				state = 0;
				labelBuilder.setFromBytes(TextRenderer.getPageByIndex(101, null));
				return;
			}
			if (GameCanvas2.instance.isLeftKey(key) || key == GameCore.fireKey) {
				key = 53;
			}
			switch (key) {
			case 1:
			case 50:
				// Raises the bet by 5000, capped first at the player's money and then at 50000;
				// with 12000 money, a 10000 bet becomes 15000 and then 12000.
				bet += 5000;
				if (bet > player.money) {
					bet = player.money;
				}
				if (bet > 50000) {
					bet = 50000;
					return;
				}
				break;
			case 6:
			case 56:
				bet -= 5000;
				if (bet < 5000) {
					bet = 5000;
					return;
				}
				break;
			case 53:
				// Confirming spends the card if one was picked, copies the count, numbers and
				// stake onto the player, and closes with modalResult 1.
				if (selectedSlot != null) {
					player.removeStwCard(selectedSlot.slot);
				}
				player.stwNumberCount = slotCount;
				for (int i = 0; i < slotCount; i++) {
					player.stwNumbers[i] = chosenSlots[i];
				}
				player.stwBet = bet;
				GameCanvas2.instance.modalResult = 1;
				GameCanvas2.instance.stack.popModeLater();
			}
		} else {
			// State 3 closes on fire, 53 or the left key and hides the board's number.
			if (key == GameCore.fireKey || key == 53
					|| GameCanvas2.instance.isLeftKey(key)) {
				board.hideNumber();
				GameCanvas2.instance.stack.popModeLater();
			}
		}
	}

	/**
	 * Spreads slotCount boxes over a 320-wide row with equal gaps. With menu width 40 and four
	 * boxes the content is 160, the gap is 160/5 = 32 with remainder 0, and the first x is 32 + 0
	 * - 5 = 27; the row sits two menu heights below numberY.
	 */
	final void layoutNumberSlots() {
		int cardWidth = slotCount * board.getMenuWidth();
		layoutMode = 1;
		slotGap = (320 - cardWidth) / (slotCount + 1);
		firstSlotX = (320 - cardWidth) % (slotCount + 1);
		firstSlotX = slotGap + firstSlotX / 2 - 5;
		slotY = numberY + 2 * board.getMenuHeight();
	}

	/**
	 * Centres the label by its widest line within 320 pixels, wraps it at labelWidth, and returns
	 * the y just below it.
	 */
	private int drawSlotLabel(Painter painter, int y) {
		BitmapFont font = GameCanvas2.instance.defaultFont;
		int c = font.maxLineWidth(labelBuilder.asBytes(), labelWidth);
		font.drawTextAligned(painter, labelBuilder.asBytes(), (320 - c) / 2, y,
				labelWidth);
		font.alignment = 0;
		return y + font.textHeight(labelBuilder.asBytes(), labelWidth);
	}

	/**
	 * Scans only the first filledCount entries, so stale values left from an undone pick are
	 * ignored.
	 */
	private boolean isSlotTaken(int slot) {
		for (int i = 0; i < filledCount; i++) {
			if (chosenSlots[i] == slot) {
				return true;
			}
		}
		return false;
	}

	/**
	 * On return from a dialog this screen opened, a result of 0 closes the screen with modalResult
	 * -1 and hides the number; any other result resumes picking.
	 */
	public final void onActivate() {
		if (finished) {
			if (GameCanvas2.instance.modalResult == 0) {
				GameCanvas2.instance.modalResult = -1;
				GameCanvas2.instance.stack.popModeLater();
				board.hideNumber();
				return;
			}
			finished = false;
		}
		GameCanvas2.instance.showLeftButton(0);
		GameCanvas2.instance.setLeftVisible(true);
		GameCanvas2.instance.showRightButton(2);
		GameCanvas2.instance.setRightVisible(true);
	}

	public final void onDeactivate() {
		GameCanvas2.instance.setLeftVisible(false);
		GameCanvas2.instance.setRightVisible(false);
	}

	/**
	 * Marks the screen finished so painting stops while the page 316 dialog is on top.
	 */
	private void showResultDialog() {
		finished = true;
		DialogScreen dialog = new DialogScreen();
		dialog.setup(null, TextRenderer.getPageByIndex(316, null), null, null,
				GameCanvas2.instance.defaultFont, GameCanvas2.instance.defaultFont);
		GameCanvas2.instance.stack.pushModeLater(dialog);
	}
}
