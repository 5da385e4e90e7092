/*
 * Runs a turn-based race for up to four cars, on top of RaceScreen. showCardChoice pushes a
 * PlayerSetupScreen that fills the shared slotTable, and loadSelection copies that table into the
 * cars once the setup is confirmed. layoutCars deals the starting share cards and opens the first
 * turn. After that, advanceTurn and continueGame rotate activeIndex, show each car's queued
 * attachment records as bottom-bar messages, and let computer cars buy a lucky number. Progress is
 * tracked through setState codes and messageTimer, saveGame runs at turn boundaries, and autoPlay
 * is carried through writeState and readState.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public final class GameController extends RaceScreen {

	/**
	 * Shared with the setup screen, which writes count, firstValues and secondValues;
	 * loadSelection later reads these as each car's colour and id.
	 */
	private ValueSet slotTable;
	/**
	 * Set by advanceTurn and cleared by continueGame and loadSelection; checkNextTurn only calls
	 * endTurn while it is false.
	 */
	private boolean autoPlay;
	/**
	 * One flag per seat. layoutCars sets it for each active car, and continueGame clears it after
	 * showing that car's career detail once.
	 */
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
		// Uses the third sprite of each of the four cars as its card icon; a null entry leaves
		// that card's icon as it was.
		SpriteImage[] sprites = new SpriteImage[4];
		sprites[0] = carSprites[0][2];
		sprites[1] = carSprites[1][2];
		sprites[2] = carSprites[2][2];
		sprites[3] = carSprites[3][2];
		PlayerSetupScreen setupScreen = new PlayerSetupScreen();
		setupScreen.board = this.board;
		setupScreen.step = 0;
		for (int i = 0; i < 4; i++) {
			setupScreen.cars[i] = this.cars[i];
			if (sprites[i] != null) {
				setupScreen.cardIcons[i] = sprites[i];
			}
		}
		setupScreen.splitMode = false;
		setupScreen.loadLayout();
		setupScreen.phase = 2;
		setupScreen.hint.setFromBytes(TextRenderer.getPageByIndex(127, null));
		setupScreen.cursor = 2;
		setupScreen.menuItems[0].selected = true;
		setupScreen.menuItems[1].selected = false;
		setupScreen.menuItems[2].selected = false;
		// The setup screen writes into this same table, so the -1 values set below mark every seat
		// as unchosen until the player picks.
		setupScreen.data = this.slotTable;
		setupScreen.hasMore = true;
		setupScreen.carCount = 4;
		for (int i = 0; i < 4; i++) {
			setupScreen.cardFlags[i] = 0;
			setupScreen.cardDone[i] = 0;
			this.slotTable.secondValues[i] = -1;
			this.slotTable.firstValues[i] = -1;
		}
		// The screen is queued rather than shown at once; state 12 marks that this controller is
		// waiting for the setup result.
		GameCanvas2.instance.stack.pushModeLater(setupScreen);
		this.setState(12);
	}

	/**
	 * Does nothing unless setup was confirmed. Seats 0 to count-1 become human cars in seat order,
	 * and seats from count up to 3 are nulled, so later loops bounded by carCount never reach
	 * them.
	 */
	final void loadSelection(boolean confirm) {
		if (!confirm) {
			return;
		}
		this.carCount = this.slotTable.count;
		for (int i = 0; i < this.carCount; i++) {
			setupCar(this.cars[i], this.slotTable.firstValues[i],
					this.slotTable.secondValues[i]);
			this.cars[i].computer = false;
			this.cars[i].variant = i;
			this.cars[i].id = this.slotTable.secondValues[i];
			this.cars[i].colour = this.slotTable.firstValues[i];
			this.startOrder[i] = this.cars[i];
		}
		for (int i = this.carCount; i < 4; i++) {
			this.cars[i] = null;
		}
		for (int i = 0; i < 4; i++) {
			// Clears every start spin slot, including those of removed seats.
			this.startSpins[i] = -1;
		}
		this.finishIndex = 0;
		this.singleRun = true;
		this.finishedCount = 0;
		this.autoPlay = false;
	}

	/**
	 * Announces the active car's outcome in the bottom bar. It uses page 61 when result is true,
	 * and otherwise a retired, missed-turn or default text, checked in that order.
	 */
	final void showMessage(boolean result) {
		Player3 car = this.cars[this.activeIndex];
		this.board.setCar(car);
		if (!this.singleRun) {
			this.updateCamera();
		}
		this.rankCars();
		Player3.appendLabel(extraText, car.colour, true, true);
		if (result) {
			extraText.appendBytes(TextRenderer.getPageByIndex(61, null));
		} else if (car.retired) {
			extraText.appendBytes(TextRenderer.getPageByIndex(162, null));
		} else if (car.missTurn) {
			extraText.appendBytes(TextRenderer.getPageByIndex(165, null));
		} else {
			extraText.appendBytes(TextRenderer.getPageByIndex(62, null));
		}
		this.board.showBottomText(0, extraText.asBytes(),
				GameCanvas2.instance.defaultFont, -1);
		this.engine.refresh();
		// A car that misses its turn goes to state 14 with the timer, instead of the state 7 then
		// 20 path below.
		if (car.missTurn) {
			this.setState(14);
			this.messageTimer.start(1500);
			return;
		}
		this.setState(7);
		this.messageTimer.start(1500);
		this.setState(20);
	}

	/**
	 * Same message flow as showMessage, but for the car at finishIndex with page 129; the board is
	 * pointed at that car last.
	 */
	final void showFinishMessage() {
		Player3 car = this.cars[this.finishIndex];
		int label = car.colour;
		Player3.appendLabel(extraText, label, true, true);
		extraText.appendBytes(TextRenderer.getPageByIndex(129, null));
		this.engine.refresh();
		this.board.showBottomText(0, extraText.asBytes(),
				GameCanvas2.instance.defaultFont, -1);
		this.setState(7);
		this.messageTimer.start(1500);
		this.setState(20);
		this.board.setCar(this.cars[this.finishIndex]);
	}

	/**
	 * Moves to the next seat and wraps to 0 at carCount, which also ends the first round; with
	 * three cars, index 2 becomes 3 and then 0. The new car is announced and selected on board and
	 * engine, autoPlay is set, and the game is saved.
	 */
	final void advanceTurn() {
		this.board.hideBottomText();
		this.activeIndex++;
		if (this.activeIndex >= this.carCount) {
			this.activeIndex = 0;
			this.firstRound = false;
		}
		this.setState(15);
		Player3.appendLabel(extraText, this.cars[this.activeIndex].colour,
				true, true);
		extraText.appendBytes(TextRenderer.getPageByIndex(176, null));
		this.board.showBottomText(0, extraText.asBytes(),
				GameCanvas2.instance.defaultFont, -1);
		this.board.setCar(this.cars[this.activeIndex]);
		this.engine.selectPlayer(this.activeIndex);
		this.autoPlay = true;
		this.saveGame();
	}

	/**
	 * Called when a turn's pause ends. A car with its revealed flag set gets its career detail
	 * first and the method returns. Otherwise one queued attachment is shown per call, and only
	 * when none remain does the turn end and the next car get set up.
	 */
	final void continueGame() {
		this.messageTimer.start(250);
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
				// Pops the head of the car's attachment list, so the next call shows the following
				// record.
				this.cars[carIdx].attachments = this.cars[carIdx].attachments.next;
			}

			LazyString buffer = new LazyString();
			int foundIdx = 0;
			// Finds the car whose variant equals the record's posX; if none matches, seat 0 stays
			// the subject of the label.
			for (int i = 0; i < 4; i++) {
				if (this.cars[i] != null
						&& this.cars[i].variant == attachment.posX) {
					foundIdx = i;
					break;
				}
			}

			// Kind 7 labels the car without the prefix because the label is placed inside a format
			// string below.
			boolean hasPrefix = true;
			if (attachment.kind == 7) {
				hasPrefix = false;
			}
			Player3.appendLabel(buffer, this.cars[foundIdx].colour,
					hasPrefix, false);
			ByteText description;
			switch (attachment.kind) {
			case 0: {
				// When extra is set, the last byte of page 178 is dropped so that a space and page
				// 181 can follow.
				if (attachment.extra != 0) {
					description = TextRenderer.getPageByIndex(178, null);
					buffer.appendBytes(description.slice(0,
							TextRenderer.getPageByIndex(178, null).length - 1));
					buffer.appendString(" ");
					buffer.appendBytes(TextRenderer.getPageByIndex(181, null));
					break;
				}
				description = TextRenderer.getPageByIndex(178, null);
				buffer.appendBytes(description);
				break;
			}
			case 1: {
				description = TextRenderer.getPageByIndex(179, null);
				buffer.appendBytes(description);
				break;
			}
			case 2: {
				LazyString untilBuffer = new LazyString();
				LazyString moneyBuffer = new LazyString();
				// When extra is set, page 189 is formatted around the label alone; otherwise page
				// 188 also takes the formatted money value.
				if (attachment.extra != 0) {
					description = TextRenderer.getPageByIndex(189, null);
					untilBuffer.format(description, buffer.asBytes());
				} else {
					GameBoard.formatMoney(attachment.value, moneyBuffer);
					description = TextRenderer.getPageByIndex(188, null);
					untilBuffer.format(description, buffer.asBytes(),
							moneyBuffer.asBytes());
				}
				buffer.setFromString(untilBuffer);
				break;
			}
			case 3: {
				description = TextRenderer.getPageByIndex(180, null);
				buffer.appendBytes(description);
				buffer.appendString(" ");
				// When extra is set, the text ends with page 181; otherwise page 182 and the money
				// value follow.
				if (attachment.extra != 0) {
					buffer.appendBytes(TextRenderer.getPageByIndex(181, null));
					break;
				}
				buffer.appendBytes(TextRenderer.getPageByIndex(182, null));
				buffer.appendString(" ");
				LazyString moneyBuffer = new LazyString();
				GameBoard.formatMoney(attachment.value, moneyBuffer);
				buffer.appendFromString(moneyBuffer);
				break;
			}
			case 4: {
				// Unlike the other kinds, this uses posX directly as a seat index and picks the
				// text from that car's first peg.
				if (this.cars[attachment.posX].pegs[0] == 0) {
					description = TextRenderer.getPageByIndex(183, null);
				} else {
					description = TextRenderer.getPageByIndex(184, null);
				}
				buffer.appendBytes(description);
				break;
			}
			case 5: {
				// posY 0 to 2 select pages 185 to 187, and any other posY shows the label alone;
				// every branch shows the text and enters state 16.
				switch (attachment.posY) {
				case 0: {
					description = TextRenderer.getPageByIndex(185, null);
					buffer.appendBytes(description);
					this.board.showBottomText(0, buffer.asBytes(),
							GameCanvas2.instance.defaultFont, -1);
					this.setState(16);
					return;
				}
				case 1: {
					description = TextRenderer.getPageByIndex(186, null);
					buffer.appendBytes(description);
					this.board.showBottomText(0, buffer.asBytes(),
							GameCanvas2.instance.defaultFont, -1);
					this.setState(16);
					return;
				}
				case 2: {
					description = TextRenderer.getPageByIndex(187, null);
					buffer.appendBytes(description);
					this.board.showBottomText(0, buffer.asBytes(),
							GameCanvas2.instance.defaultFont, -1);
					this.setState(16);
					return;
				}
				}
				this.board.showBottomText(0, buffer.asBytes(),
						GameCanvas2.instance.defaultFont, -1);
				this.setState(16);
				return;
			}
			case 6: {
				LazyString descBuffer = new LazyString();
				// Page 350 is formatted with page 150 or 151 for posY 0 or 1; any other posY
				// leaves descBuffer empty, so only the label is shown.
				switch (attachment.posY) {
				case 0: {
					description = TextRenderer.getPageByIndex(350, null);
					descBuffer.format(description,
							TextRenderer.getPageByIndex(150, null));
					break;
				}
				case 1: {
					description = TextRenderer.getPageByIndex(350, null);
					descBuffer.format(description,
							TextRenderer.getPageByIndex(151, null));
					break;
				}
				}
				buffer.appendFromString(descBuffer);
				break;
			}
			case 7: {
				LazyString formatted = new LazyString();
				formatted.format(TextRenderer.getPageByIndex(354, null),
						buffer.asBytes());
				buffer.setFromString(formatted);
				break;
			}
			}
			this.board.showBottomText(0, buffer.asBytes(),
					GameCanvas2.instance.defaultFont, -1);
			this.setState(16);
			return;
		}
		// Reached only when no attachment is left. First-round turns go to state 2, and later ones
		// to state 20 unless the car misses its turn.
		this.endTurn();
		if (this.firstRound) {
			this.setState(2);
		} else {
			if (!this.cars[this.activeIndex].missTurn) {
				this.setState(20);
			}
		}
		car = this.cars[this.activeIndex];
		if (!this.singleRun) {
			this.updateCamera();
		}
		this.board.setCar(this.cars[this.activeIndex]);
		this.engine.selectPlayer(this.activeIndex);
		// A computer car past the first round may buy a lucky number. It rerolls a random 0 to 9
		// until it hits an unused slot, pays 10000 and marks the slot; the message shows slot+1,
		// so slot 4 appears as 5.
		if (!this.firstRound && car.computer && car.wantsLuckyNumber()) {
			int slot;
			// pick a random number that is not taken yet
			for (slot = GameCanvas2.instance.nextRandom() % 10; this.usedNumbers[slot] != 0; slot = GameCanvas2.instance.nextRandom() % 10) {
			}
			car.luckyNumber = slot;
			car.addMoney(-10000);
			this.usedNumbers[slot] = 1;
			this.setState(11);
			this.messageTimer.start(3000);
			LazyString numberBuffer = new LazyString("");
			numberBuffer.appendInt(slot + 1);
			this.messageText.format(TextRenderer.getPageByIndex(120, null), car.name,
					numberBuffer.asBytes());
			this.board.showBottomText(0, this.messageText.asBytes(),
					GameCanvas2.instance.defaultFont, 3000);
		}
		this.saveGame();
	}

	/**
	 * Starts play. Each active car is ranked by seat, marked sunk and flagged revealed, empty
	 * seats are nulled, and each car draws three random share cards before seat 0 is announced as
	 * in advanceTurn.
	 */
	final void layoutCars() {
		this.setState(2);
		this.engine.refresh();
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
		this.engine.stopFollow();
		for (int i = 0; i < this.carCount; i++) {
			for (int j = 0; j < 3; j++) {
				this.cars[i].addStwCard((StwCard) this.shareCards.removeRandom());
			}
		}
		this.setState(15);
		Player3.appendLabel(extraText, this.cars[this.activeIndex].colour,
				true, true);
		extraText.appendBytes(TextRenderer.getPageByIndex(176, null));
		this.board.showBottomText(0, extraText.asBytes(),
				GameCanvas2.instance.defaultFont, -1);
		this.board.setCar(this.cars[this.activeIndex]);
		this.engine.selectPlayer(0);
	}

	final void advanceAndAnnounce() {
		this.advanceTurn();
	}

	final Player3 getHumanCar() {
		return this.cars[this.activeIndex];
	}

	/**
	 * Saves first, then checks the active car's walker. A closed path whose last waypoint opcode
	 * is not 24 ends with the result message instead of passing the turn.
	 */
	final void checkNextTurn() {
		this.saveGame();
		if (this.cars[this.activeIndex].walker.isPathClosed()
				&& this.cars[this.activeIndex].walker.getLastWaypoint().opcode != 24) {
			this.showMessage(true);
			return;
		}
		this.advanceTurn();
		if (!this.firstRound && this.state != 11 && !this.autoPlay) {
			this.endTurn();
		}
	}

	final void resetFlags() {
		this.proMode = true;
	}

	/**
	 * Must stay in step with readState, which reads the same value back in the same stream order.
	 */
	final void writeState(ByteArrayOutputStream output) {
		Serialization.writeBoolean(output, this.autoPlay);
	}

	final void readState(ByteArrayInputStream input) {
		this.autoPlay = Serialization.readBoolean(input);
	}

}
