package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class GameController extends RaceScreen {

	private ValueSet slotTable;
	private boolean autoPlay;
	private boolean[] revealed;

	public GameController() {
		super();
		this.slotTable = new ValueSet();
		this.revealed = new boolean[4];
		this.proMode = true;
		for (int i = 0; i < 4; i++) {
			this.revealed[i] = false;
		}
	}

	final void showCardChoice() {
		SpriteImage[] sprites = new SpriteImage[4];
		sprites[0] = carSprites[0][2];
		sprites[1] = carSprites[1][2];
		sprites[2] = carSprites[2][2];
		sprites[3] = carSprites[3][2];
		PlayerSetupScreen setupScreen = new PlayerSetupScreen();
		PlayerSetupScreen screenRef = setupScreen;
		Player3[] cars = this.cars;
		GameBoard hud = this.hud;
		ValueSet table = this.slotTable;
		SpriteImage[] sprites1 = sprites;
		ValueSet table1 = table;
		GameBoard hud1 = hud;
		Player3[] cars1 = cars;
		PlayerSetupScreen setupScreen2 = setupScreen;
		setupScreen.cardView = hud1;
		setupScreen2.step = 0;
		for (int i = 0; i < 4; i++) {
			setupScreen2.slots[i] = cars1[i];
			if (sprites1[i] != null) {
				setupScreen2.cardIcons[i] = sprites1[i];
			}
		}
		setupScreen2.splitMode = false;
		setupScreen2.loadLayout();
		setupScreen2.phase = 2;
		setupScreen2.hint.setFromBytes(TextRenderer.getText(127, null));
		setupScreen2.cursor = 2;
		setupScreen2.menuItems[0].enabled = true;
		setupScreen2.menuItems[1].enabled = false;
		setupScreen2.menuItems[2].enabled = false;
		setupScreen2.data = table1;
		setupScreen2.hasMore = true;
		setupScreen2.cardCount = 4;
		for (int i = 0; i < 4; i++) {
			setupScreen2.cardFlags[i] = 0;
			setupScreen2.cardDone[i] = 0;
			table1.secondValues[i] = -1;
			table1.firstValues[i] = -1;
		}
		GameMain.instance.screenStack.show(screenRef);
		this.setState(12);
	}

	final void loadSelection(boolean confirm) {
		if (!confirm) {
			return;
		}
		this.carCount = this.slotTable.count;
		for (int i = 0; i < this.carCount; i++) {
			setupCar(this.cars[i], this.slotTable.firstValues[i],
					this.slotTable.secondValues[i]);
			this.cars[i].alive = false;
			this.cars[i].variant = i;
			this.cars[i].id = this.slotTable.secondValues[i];
			this.cars[i].colour = this.slotTable.firstValues[i];
			this.finishOrder[i] = this.cars[i];
		}
		for (int i = this.carCount; i < 4; i++) {
			this.cars[i] = null;
		}
		for (int i = 0; i < 4; i++) {
			this.finishTimes[i] = -1;
		}
		this.finishIndex = 0;
		this.singleRun = true;
		this.finishedCount = 0;
		this.autoPlay = false;
	}

	final void showMessage(boolean result) {
		Player3 car = this.cars[this.activeIndex];
		this.hud.setCar(car);
		if (!this.singleRun) {
			this.updateCamera();
		}
		this.rankCars();
		Player3.appendLabel(scratchBuf, car.colour, true, true);
		if (result) {
			scratchBuf.appendBytes(TextRenderer.getText(61, null));
		} else if (car.ready) {
			scratchBuf.appendBytes(TextRenderer.getText(162, null));
		} else if (car.done) {
			scratchBuf.appendBytes(TextRenderer.getText(165, null));
		} else {
			scratchBuf.appendBytes(TextRenderer.getText(62, null));
		}
		this.hud.showBottomText(0, scratchBuf.asBytes(),
				GameMain.instance.getFont(), -1);
		this.race.refresh();
		if (car.done) {
			this.setState(14);
			this.timer.start(1500);
			return;
		}
		this.setState(7);
		this.timer.start(1500);
		this.setState(20);
	}

	final void showFinishMessage() {
		Player3 car = this.cars[this.finishIndex];
		int label = car.colour;
		Player3.appendLabel(scratchBuf, label, true, true);
		scratchBuf.appendBytes(TextRenderer.getText(129, null));
		this.race.refresh();
		this.hud.showBottomText(0, scratchBuf.asBytes(),
				GameMain.instance.getFont(), -1);
		this.setState(7);
		this.timer.start(1500);
		this.setState(20);
		this.hud.setCar(this.cars[this.finishIndex]);
	}

	final void advanceTurn() {
		this.hud.hideBottomText();
		this.activeIndex++;
		if (this.activeIndex >= this.carCount) {
			this.activeIndex = 0;
			this.firstRound = false;
		}
		this.setState(15);
		Player3.appendLabel(scratchBuf, this.cars[this.activeIndex].colour,
				true, true);
		scratchBuf.appendBytes(TextRenderer.getText(176, null));
		this.hud.showBottomText(0, scratchBuf.asBytes(),
				GameMain.instance.getFont(), -1);
		this.hud.setCar(this.cars[this.activeIndex]);
		this.race.setActive(this.activeIndex);
		this.autoPlay = true;
		this.syncState();
	}

	final void doNothing() {
		this.timer.start(250);
		this.autoPlay = false;

		if (this.revealed[this.activeIndex]) {
			showCareerDetail();
			this.revealed[this.activeIndex] = false;
			return;
		}

		Player3 car = this.cars[this.activeIndex];
		boolean hasAttachment = car.attachments != null;
		if (hasAttachment) {
			int carIdx = this.activeIndex;
			Record attachment = this.cars[carIdx].attachments;
			if (this.cars[carIdx].attachments != null) {
				this.cars[carIdx].attachments = this.cars[carIdx].attachments.next;
			}

			LazyString buffer = new LazyString();
			Player3[] playerArray = this.cars;
			Record attachment2 = attachment;
			int foundIdx = 0;
			for (int i = 0; i < 4; i++) {
				if (playerArray[i] != null
						&& playerArray[i].variant == attachment2.posX) {
					foundIdx = i;
					break;
				}
			}

			boolean hasPrefix = true;
			if (attachment2.kind == 7) {
				hasPrefix = false;
			}
			Player3.appendLabel(buffer, playerArray[foundIdx].colour,
					hasPrefix, false);
			ByteText description;
			switch (attachment2.kind) {
			case 0: {
				if (attachment2.extra != 0) {
					description = TextRenderer.getText(178, null);
					buffer.appendBytes(description.slice(0,
							TextRenderer.getText(178, null).length - 1));
					buffer.appendText(" ");
					buffer.appendBytes(TextRenderer.getText(181, null));
					break;
				}
				description = TextRenderer.getText(178, null);
				buffer.appendBytes(description);
				break;
			}
			case 1: {
				description = TextRenderer.getText(179, null);
				buffer.appendBytes(description);
				break;
			}
			case 2: {
				LazyString untilBuffer = new LazyString();
				LazyString moneyBuffer = new LazyString();
				if (attachment2.extra != 0) {
					description = TextRenderer.getText(189, null);
					untilBuffer.format(description, buffer.asBytes());
				} else {
					GameBoard.formatMoney(attachment2.value, moneyBuffer);
					description = TextRenderer.getText(188, null);
					untilBuffer.format(description, buffer.asBytes(),
							moneyBuffer.asBytes());
				}
				buffer.setFromString(untilBuffer);
				break;
			}
			case 3: {
				description = TextRenderer.getText(180, null);
				buffer.appendBytes(description);
				buffer.appendText(" ");
				if (attachment2.extra != 0) {
					buffer.appendBytes(TextRenderer.getText(181, null));
					break;
				}
				buffer.appendBytes(TextRenderer.getText(182, null));
				buffer.appendText(" ");
				LazyString moneyBuffer = new LazyString();
				GameBoard.formatMoney(attachment2.value, moneyBuffer);
				buffer.appendFromString(moneyBuffer);
				break;
			}
			case 4: {
				if (playerArray[attachment2.posX].history[0] == 0) {
					description = TextRenderer.getText(183, null);
				} else {
					description = TextRenderer.getText(184, null);
				}
				buffer.appendBytes(description);
				break;
			}
			case 5: {
				switch (attachment2.subType) {
				case 0: {
					description = TextRenderer.getText(185, null);
					buffer.appendBytes(description);
					this.hud.showBottomText(0, buffer.asBytes(),
							GameMain.instance.bottomFont, -1);
					this.setState(16);
					return;
				}
				case 1: {
					description = TextRenderer.getText(186, null);
					buffer.appendBytes(description);
					this.hud.showBottomText(0, buffer.asBytes(),
							GameMain.instance.bottomFont, -1);
					this.setState(16);
					return;
				}
				case 2: {
					description = TextRenderer.getText(187, null);
					buffer.appendBytes(description);
					this.hud.showBottomText(0, buffer.asBytes(),
							GameMain.instance.bottomFont, -1);
					this.setState(16);
					return;
				}
				}
				this.hud.showBottomText(0, buffer.asBytes(),
						GameMain.instance.bottomFont, -1);
				this.setState(16);
				return;
			}
			case 6: {
				LazyString descBuffer = new LazyString();
				switch (attachment2.subType) {
				case 0: {
					description = TextRenderer.getText(350, null);
					descBuffer.format(description,
							TextRenderer.getText(150, null));
					break;
				}
				case 1: {
					description = TextRenderer.getText(350, null);
					descBuffer.format(description,
							TextRenderer.getText(151, null));
					break;
				}
				}
				buffer.appendFromString(descBuffer);
				break;
			}
			case 7: {
				LazyString descBuffer2 = new LazyString();
				descBuffer2.format(TextRenderer.getText(354, null),
						buffer.asBytes());
				buffer.setFromString(descBuffer2);
				break;
			}
			}
			this.hud.showBottomText(0, buffer.asBytes(),
					GameMain.instance.bottomFont, -1);
			this.setState(16);
			return;
		}
		this.startTurn();
		if (this.firstRound) {
			this.setState(2);
		} else {
			if (!this.cars[this.activeIndex].done) {
				this.setState(20);
			}
		}
		car = this.cars[this.activeIndex];
		if (!this.singleRun) {
			this.updateCamera();
		}
		this.hud.setCar(this.cars[this.activeIndex]);
		this.race.setActive(this.activeIndex);
		if (!this.firstRound && car.alive && car.shouldTaunt()) {
			int slot;
			// pick a random number that is not taken yet
			for (slot = GameMain.instance.nextRandom() % 10; this.usedNumbers[slot] != 0; slot = GameMain.instance.nextRandom() % 10) {
			}
			car.lockedBy = slot;
			car.addCharge(-10000);
			this.usedNumbers[slot] = 1;
			this.setState(11);
			this.timer.start(3000);
			LazyString numberBuffer = new LazyString("");
			numberBuffer.appendInt(slot + 1);
			this.msgBuf.format(TextRenderer.getText(120, null), car.shape,
					numberBuffer.asBytes());
			this.hud.showBottomText(0, this.msgBuf.asBytes(),
					GameMain.instance.bottomFont, 3000);
		}
		this.syncState();
	}

	final void showCardChoice2() {
		this.setState(2);
		this.race.refresh();
		this.activeIndex = 0;
		for (int i = 0; i < this.carCount; i++) {
			Player3 car = this.cars[i];
			car.sunk = true;
			this.cars[i].setRank(i);
			this.revealed[i] = true;
		}
		for (int i = this.carCount; i < 4; i++) {
			this.cars[i] = null;
		}
		this.race.stopSprites();
		for (int i = 0; i < this.carCount; i++) {
			for (int j = 0; j < 3; j++) {
				this.cars[i].addSkill((StwCard) this.deck.draw());
			}
		}
		this.setState(15);
		Player3.appendLabel(scratchBuf, this.cars[this.activeIndex].colour,
				true, true);
		scratchBuf.appendBytes(TextRenderer.getText(176, null));
		this.hud.showBottomText(0, scratchBuf.asBytes(),
				GameMain.instance.getFont(), -1);
		this.hud.setCar(this.cars[this.activeIndex]);
		this.race.setActive(0);
	}

	final void advanceAndPrompt() {
		this.advanceTurn();
	}

	final Player3 getPlayerCar() {
		return this.cars[this.activeIndex];
	}

	final void checkNextTurn() {
		this.syncState();
		if (this.cars[this.activeIndex].board.getCarY()
				&& this.cars[this.activeIndex].board.currentTile().tileType != 24) {
			this.showMessage(true);
			return;
		}
		this.advanceTurn();
		if (!this.firstRound && this.currentState != 11 && !this.autoPlay) {
			this.startTurn();
		}
	}

	final void resetFlags() {
		this.proMode = true;
	}

	final void writeState(ByteArrayOutputStream output) {
		Serialization.writeBoolean(output, this.autoPlay);
	}

	final void readState(ByteArrayInputStream input) {
		this.autoPlay = Serialization.readBoolean(input);
	}

}
