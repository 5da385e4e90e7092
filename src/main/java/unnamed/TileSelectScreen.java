package unnamed;

final class TileSelectScreen extends SlotListPanel {

	private int highlightColor2;
	int cursor;
	int state;
	private LazyString labelBuilder = new LazyString();
	GameBoard tileRow;
	private int speed;
	Player3 puzzle;
	int slotCount;
	private int[] chosenSlots = new int[4]; // Slot indices of chosen tiles
	private SpriteImage arrowSprite;
	private SpriteImage backgroundImage;
	boolean reviewMode;
	int[] usedSlots;
	private int centerY;
	private int topY2;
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
	private boolean finished;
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

	final void initLayout() {
		filledCount = 0;
		ImageCache cache = GameMain.instance.images;
		LazyString builder = labelBuilder;
		ByteText text = TextRenderer.getText(101, null);
		builder.setFromBytes(text);
		highlightColor2 = Painter.rgb(151, 17, 104);
		arrowSprite = cache.getImage("arrow_down.png");
		if (GameMain.instance.hasSplash) {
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
		BitmapFont font = GameMain.instance.getFont();
		labelWidth = 280;
		topY2 = 2 * font.lineHeight
				+ font.getLineBreaks(labelBuilder.asBytes(), labelWidth);
		leftArrowX = centerY - tileRow.getCardWidth() / 2
				- arrowSprite.getHeight();
		rightArrowX = centerY + tileRow.getCardWidth() / 2
				+ arrowSprite.getHeight();
		leftArrowY = (topY2 + tileRow.getCardHeight()) / 2
				+ 2 * arrowSprite.getHeight();
		rightArrowY = leftArrowY;
	}

	final void startPuzzle(GameBoard tiles, Player3 player) {
		tileRow = tiles;
		reviewMode = false;
		state = 0;
		initLayout();
		if (player.hasSkill(5)) {
			super.setSelected(-1);
			panelHeight = 240;
			state = 2;
			layout = 0;
			items = new ListNode[9];
			int cnt = 0;
			for (ListNode item = player.skills; item != null; item = (StwCard) item.next) {
				if (item.slot == 3 || item.slot == 4) {
					items[cnt++] = item;
				}
			}
			layout = cnt;
			layoutSlots();
			items[layout++] = null;
			refreshItems();
		} else {
			slotCount = 1;
		}
		title2 = new Label();
		title2.setFromBytes(TextRenderer.getText(103, null));
		title2.setFromString(GameMain.instance.getFont(), 7 * panelHeight / 8);
		speed = 5000;
		puzzle = player;
		layoutSlots2();
	}

	public final void onHide() {
	}

	public final void onPaint(Painter painter) {
		if (finished) {
			return;
		}
		BitmapFont font = GameMain.instance.getFont();
		painter.setColor(Painter.rgb(255, 255, 255));
		if (state == 2) {
			super.onPaint(painter);
		} else if (state == 0) {
			ImageUtil.drawBackground(painter, backgroundImage, 16317692);
			drawSlotLabel(painter, font.lineHeight);
			arrowSprite.draw(painter, leftArrowX, leftArrowY, 0, 0,
					arrowSprite.getWidth(), arrowSprite.getHeight(), 5);
			arrowSprite.draw(painter, rightArrowX, rightArrowY, 0, 0,
					arrowSprite.getWidth(), arrowSprite.getHeight(), 6);
			tileRow.drawCard(cursor + 1, centerY, topY2);
			tileRow.paint(painter);
		} else if (state == 1) {
			ImageUtil.drawBackground(painter, backgroundImage, 16317692);
			int boxHeight = font.lineHeight << 1;
			int labelRow = drawSlotLabel(painter, font.lineHeight);
			labelRow += arrowSprite.getHeight() + font.lineHeight;
			painter.setColor(highlightColor2);
			painter.fillRect(80, labelRow, 160, boxHeight);
			LazyString moneyStr = new LazyString();
			GameBoard.formatMoney(speed, moneyStr);
			font.drawText(painter, moneyStr.asBytes(),
					80 + font.baseline * 3, labelRow
					+ (boxHeight - font.lineHeight) / 2);
			if (speed < puzzle.balance && speed < 50000) {
				arrowSprite.drawMirroredV(painter,
						80 + (160 - arrowSprite.getWidth()) / 2, labelRow
						- arrowSprite.getHeight() - 2);
			}
			if (speed > 5000) {
				arrowSprite.drawFixed(painter,
						80 + (160 - arrowSprite.getWidth()) / 2, labelRow
								+ boxHeight + 2);
			}
		} else if (state == 3) {
			ImageUtil.drawBackground(painter, backgroundImage, 16317692);
			drawSlotLabel(painter, font.lineHeight);
		}
		if (state != 2) {
			int slotX = firstSlotX + tileRow.getCardWidth() / 2;
			int y = slotY;
			if (layoutMode > 1) {
				int perRow = slotCount / 2;
				for (int i = 0; i < perRow; i++) {
					if (i < filledCount) {
						tileRow.drawCard(chosenSlots[i] + 1, slotX, y);
					} else {
						tileRow.drawCard(-1, slotX, y);
					}
					tileRow.paint(painter);
					slotX += tileRow.getCardWidth() + slotGap;
				}
				slotX = firstSlotX + tileRow.getCardWidth() / 2;
				y += tileRow.getCardHeight() + (tileRow.getCardHeight() / 8);
				for (int i = perRow; i < slotCount; i++) {
					if (i < filledCount) {
						tileRow.drawCard(chosenSlots[i] + 1, slotX, y);
					} else {
						tileRow.drawCard(-1, slotX, y);
					}
					tileRow.paint(painter);
					slotX += tileRow.getCardWidth() + slotGap;
				}
				return;
			}
			for (int i = 0; i < slotCount; i++) {
				if (i < filledCount) {
					tileRow.drawCard(chosenSlots[i] + 1, slotX, y);
				} else {
					tileRow.drawCard(-1, slotX, y);
				}
				tileRow.paint(painter);
				slotX += tileRow.getCardWidth() + slotGap;
			}
		}
	}

	public final void onKeyDown(int key) {
		if (state == 2) {
			if (GameMain.instance.isConfirm(key)) {
				showResultDialog();
				return;
			}
			if (key == GameCore.fireKey || key == 53
					|| GameMain.instance.isCancel(key)) {
				state = 0;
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
				layoutSlots2();
			} else {
				super.onKeyDown(key);
			}
			return;
		}
		if (state == 0) {
			if (GameMain.instance.isConfirm(key)) {
				if (reviewMode) {
					finished = true;
					DialogScreen dialog = new DialogScreen();
					ByteText bytes = TextRenderer.getText(317, null);
					dialog.setup(null, bytes, null, null, GameMain
							.instance.getFont(), GameMain.instance.getFont());
					GameMain.instance.screenStack.show(dialog);
					return;
				}
				if (filledCount <= 0) {
					if (puzzle.hasSkill(5)) {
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
			if (GameMain.instance.isCancel(key) || key == GameCore.fireKey) {
				key = 53;
			}
			switch (key) {
			case 2:
			case 52:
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
					chosenSlots[filledCount] = cursor;
					filledCount++;
					puzzle.addCharge(-10000);
					puzzle.lockedBy = chosenSlots[0];
					usedSlots[chosenSlots[0]] = 1;
					state = 3;
					GameMain.instance.setBusy(false);
					labelBuilder.setFromBytes(TextRenderer.getText(318, null));
					return;
				}
				chosenSlots[filledCount] = cursor;
				filledCount++;
				if (filledCount == slotCount) {
					state = 1;
					labelBuilder.setFromBytes(TextRenderer.getText(102, null));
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
			if (GameMain.instance.isConfirm(key)) {
				filledCount = 0;
				state = 0;
				labelBuilder.setFromBytes(TextRenderer.getText(101, null));
				return;
			}
			if (GameMain.instance.isCancel(key) || key == GameCore.fireKey) {
				key = 53;
			}
			switch (key) {
			case 1:
			case 50:
				speed += 5000;
				if (speed > puzzle.balance) {
					speed = puzzle.balance;
				}
				if (speed > 50000) {
					speed = 50000;
					return;
				}
				break;
			case 6:
			case 56:
				speed -= 5000;
				if (speed < 5000) {
					speed = 5000;
					return;
				}
				break;
			case 53:
				if (selectedSlot != null) {
					puzzle.useSkill(selectedSlot.slot);
				}
				puzzle.unusedCounter = slotCount;
				for (int i = 0; i < slotCount; i++) {
					puzzle.extra[i] = chosenSlots[i];
				}
				puzzle.rank = speed;
				GameMain.instance.exitState = 1;
				GameMain.instance.screenStack.back();
			}
		} else {
			if (key == GameCore.fireKey || key == 53
					|| GameMain.instance.isCancel(key)) {
				tileRow.reset();
				GameMain.instance.screenStack.back();
			}
		}
	}

	final void layoutSlots2() {
		int cardWidth = slotCount * tileRow.getCardWidth();
		layoutMode = 1;
		slotGap = (320 - cardWidth) / (slotCount + 1);
		firstSlotX = (320 - cardWidth) % (slotCount + 1);
		firstSlotX = slotGap + firstSlotX / 2 - 5;
		slotY = topY2 + 2 * tileRow.getCardHeight();
	}

	private int drawSlotLabel(Painter painter, int y) {
		BitmapFont font = GameMain.instance.getFont();
		int c = font.stringWidth(labelBuilder.asBytes(), labelWidth);
		font.drawText(painter, labelBuilder.asBytes(), (320 - c) / 2, y,
				labelWidth);
		font.alignment = 0;
		return y + font.getLineBreaks(labelBuilder.asBytes(), labelWidth);
	}

	private boolean isSlotTaken(int slot) {
		for (int i = 0; i < filledCount; i++) {
			if (chosenSlots[i] == slot) {
				return true;
			}
		}
		return false;
	}

	public final void onPause() {
		if (finished) {
			if (GameMain.instance.exitState == 0) {
				GameMain.instance.exitState = -1;
				GameMain.instance.screenStack.back();
				tileRow.reset();
				return;
			}
			finished = false;
		}
		GameMain.instance.setMode(0);
		GameMain.instance.setRunning(true);
		GameMain.instance.setPhase(2);
		GameMain.instance.setBusy(true);
	}

	public final void onResume() {
		GameMain.instance.setRunning(false);
		GameMain.instance.setBusy(false);
	}

	private void showResultDialog() {
		finished = true;
		DialogScreen dialog = new DialogScreen();
		dialog.setup(null, TextRenderer.getText(316, null), null, null,
				GameMain.instance.getFont(), GameMain.instance.getFont());
		GameMain.instance.screenStack.show(dialog);
	}
}
