/*
 * Runs one screen of a turn-based board game. It builds the decks and up to four players, drives
 * them through a tick-based state machine held in the integer state, and saves or restores the
 * whole game through a record store. A new game goes startOrResume → initNewGame → initRace. A
 * resumed game replaces initNewGame with reading the save. After that, onTick advances walkers,
 * engine and board each frame and then acts on state or on the engine's current event. Menus
 * pushed through game.stack.pushModeLater report back through onActivate, which reads
 * game.modalResult. setState carries side effects, so code should call it rather than assign state
 * directly. saveGame and startOrResume must write and read fields in exactly the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

class RaceScreen extends EventAdapter {

	/**
	 * Fixed-point rate that case 20 of onTick passes to Scaler.scalePerMille, together with the
	 * frame delta, to move powerLevel along.
	 */
	private static final int meterSpeed = MathUtil.toFixed(185);
	/**
	 * State to return to once textCheat is switched off. -1 means no state has been saved.
	 */
	private int mOldState;
	/**
	 * A set flag makes the next onTick call saveGame and then clear the flag.
	 */
	static boolean savePending;
	/**
	 * Starts at -2 so that, with wheelCheat on, the first key pressed in state 20 only arms the
	 * cheat. After that it holds -1, or a digit's spin value for a moment.
	 */
	private int mCheatKeyCounter;
	/**
	 * One walker per seat. startOrResume recreates all four before any car is built, because
	 * initNewGame and Player3.load both take walkers[i].
	 */
	private PathWalker[] walkers;
	GolfHoleScreen engine;
	GameBoard board;
	/**
	 * Cars in seat order. While the opening spins run, the cars wait in startOrder and are copied
	 * back here, sorted by spin.
	 */
	Player3[] cars;
	Player3[] startOrder;
	int carCount;
	private NodeListRecord careerCards;
	private NodeListRecord collegeCards;
	private NodeListStorage tilePile;
	ChainSerializer shareCards;
	int state;
	int activeIndex;
	boolean firstRound;
	/**
	 * Ten flags for lucky numbers. A nonzero entry means that number is taken. advanceTurn only
	 * picks indices 0..8 and shows them as 1..9.
	 */
	int[] usedNumbers;
	/**
	 * Index in cars of the one car that is not computer-controlled. getHumanCar returns
	 * cars[playerIndex].
	 */
	private int playerIndex;
	private int startLane;
	/**
	 * Opening spin of each car, indexed by finishIndex. loadSelection resets every entry to -1.
	 */
	int[] startSpins;
	int finishIndex;
	int finishedCount;
	/**
	 * True from loadSelection until every car has made its opening spin. saveGame writes nothing
	 * while it is set, and turn code uses finishIndex instead of activeIndex.
	 */
	boolean singleRun;
	SpriteImage[][] carSprites;
	private SpriteImage[][] startSprites;
	private SpriteImage[][] stopSprites;
	/**
	 * Set when the pause menu or standings screen is pushed. The next onActivate then only
	 * restarts timers and camera buttons.
	 */
	private boolean paused;
	/**
	 * Gates the timed states 7, 8, 9, 11, 14, 25, 26 and 27, and the key handling of states 15, 16
	 * and 25.
	 */
	Countdown messageTimer;
	private LazyString textBuf;
	LazyString messageText;
	/**
	 * Bonus and jackpot events each take two passes through state 5. The first pass shows the
	 * prompt and sets the flag. The next pass, after the wheel has been spun, pays out.
	 */
	private boolean bonusSpinStarted;
	private boolean jackpotSpinStarted;
	/**
	 * Set after a save is loaded. It makes the first onActivate return early and makes initRace
	 * skip portraits and its save.
	 */
	private boolean resumed;
	LazyString extraText;
	/**
	 * Moves upward in state 20 and wraps by subtracting 200. onPaint and onKeyDown fold it to
	 * 0..100, so the meter rises and then falls.
	 */
	private int powerLevel;
	private ByteText weakLabel;
	private ByteText strongLabel;
	private ByteText powerLabel;
	private GameCanvas2 game;
	boolean proMode;
	/**
	 * Makes the next onTick hide the bottom text once, after the engine and board have updated.
	 */
	private boolean hideMessagePending;

	/**
	 * Registers portraits, the rank strip and 16 frames of the red car. Start and stop frame sets
	 * are registered only when startStop is on, which matches what loadCarSprites later reads.
	 */
	static void loadImages(ImageCache loader) {
		loader.register("port1.png");
		loader.register("port2.png");
		loader.register("port3.png");
		loader.register("port4.png");
		loader.register("rank_places.png");
		loader.registerSequence("carGred", ".png", 16, false, false);
		if (GameCanvas2.instance.startStop) {
			loader.registerSequence("carGstart01_red", ".png", 16, false,
					false);
			loader.registerSequence("carGstop01_red", ".png", 16, false, false);
		}
	}

	RaceScreen() {
		new Countdown();
		mOldState = -1;
		mCheatKeyCounter = -2;
		// Four is the fixed seat count. Every per-car array here and every loop over seats assume
		// it.
		walkers = new PathWalker[4];
		cars = new Player3[4];
		startOrder = new Player3[4];
		usedNumbers = new int[10];
		startSpins = new int[4];
		new Countdown();
		messageTimer = new Countdown();
		textBuf = new LazyString();
		messageText = new LazyString();
		extraText = new LazyString();
		game = GameCanvas2.instance;
		proMode = false;
	}

	/**
	 * Builds a fresh game: two career decks of six cards, a money-tile pile, a 21-card share deck
	 * and four cars. It hands all of them to the engine and deals three tiles into engine.game. It
	 * must run after startOrResume has created the walkers.
	 */
	private void initNewGame() {
		activeIndex = 0;
		firstRound = true;

		for (int i = 0; i < 10; i++)
			usedNumbers[i] = 0;

		careerCards = new NodeListRecord();
		NodeList playerDeck = careerCards;
		// size is set by hand and must match the number of nodes linked below. Here that is ids
		// 0..5; the second deck holds ids 6..11.
		playerDeck.size = 6;
		playerDeck.head = CareerCard.create(0);
		ListNode card = playerDeck.head;

		for (int i = 1; i <= 5; ++i) {
			card.next = CareerCard.create(i);
			card = card.next;
		}

		card.next = null;
		collegeCards = new NodeListRecord();
		NodeList aiDeck = collegeCards;
		aiDeck.size = 6;
		aiDeck.head = CareerCard.create(6);
		ListNode aiCard = aiDeck.head;

		for (int i = 7; i <= 11; ++i) {
			aiCard.next = CareerCard.create(i);
			aiCard = aiCard.next;
		}

		aiCard.next = null;
		tilePile = new NodeListStorage();
		NodeList valueDeck = tilePile;
		// Nodes are pushed at the head, so the value pushed last ends up first in the list.
		valueDeck.head = new ListNode(10000, null);
		valueDeck.size = 1;

		for (int i = 0; i < 6; ++i) {
			valueDeck.head = new ListNode(10000, valueDeck.head);
			++valueDeck.size;
		}

		for (int i = 0; i < 6; ++i) {
			valueDeck.head = new ListNode(20000, valueDeck.head);
			++valueDeck.size;
		}

		for (int i = 0; i < 5; ++i) {
			valueDeck.head = new ListNode(30000, valueDeck.head);
			++valueDeck.size;
		}

		for (int i = 0; i < 4; ++i) {
			valueDeck.head = new ListNode(40000, valueDeck.head);
			++valueDeck.size;
		}

		for (int i = 0; i < 3; ++i) {
			valueDeck.head = new ListNode(50000, valueDeck.head);
			++valueDeck.size;
		}

		// head and size are reset here, so the pile kept for the game is the one built from this
		// line on: 7 × 10000, 6 × 20000, 5 × 30000, 4 × 40000 and 3 × 50000, 25 nodes in all.
		valueDeck.head = new ListNode(10000, null);
		valueDeck.size = 1;

		for (int i = 0; i < 6; ++i) {
			valueDeck.head = new ListNode(10000, valueDeck.head);
			++valueDeck.size;
		}

		for (int i = 0; i < 6; ++i) {
			valueDeck.head = new ListNode(20000, valueDeck.head);
			++valueDeck.size;
		}

		for (int i = 0; i < 5; ++i) {
			valueDeck.head = new ListNode(30000, valueDeck.head);
			++valueDeck.size;
		}

		for (int i = 0; i < 4; ++i) {
			valueDeck.head = new ListNode(40000, valueDeck.head);
			++valueDeck.size;
		}

		for (int i = 0; i < 3; ++i) {
			valueDeck.head = new ListNode(50000, valueDeck.head);
			++valueDeck.size;
		}

		shareCards = new ChainSerializer();
		NodeList superDeck = shareCards;
		// 21 = the head card plus five runs of four: five cards of type 2, then four each of types
		// 3, 4, 1 and 0.
		superDeck.size = 21;
		superDeck.head = StwCard.create(2);
		ListNode superCard = (StwCard) superDeck.head;

		for (int i = 0; i < 4; ++i) {
			superCard.next = StwCard.create(2);
			superCard = (StwCard) superCard.next;
		}

		for (int i = 0; i < 4; ++i) {
			superCard.next = StwCard.create(3);
			superCard = (StwCard) superCard.next;
		}

		for (int i = 0; i < 4; ++i) {
			superCard.next = StwCard.create(4);
			superCard = (StwCard) superCard.next;
		}

		for (int i = 0; i < 4; ++i) {
			superCard.next = StwCard.create(1);
			superCard = (StwCard) superCard.next;
		}

		for (int i = 0; i < 4; ++i) {
			superCard.next = StwCard.create(0);
			superCard = (StwCard) superCard.next;
		}

		superCard.next = null;
		// Seats 0..3 take name pages 123..126 and walkers 0..3 in order. carCount is set to 4
		// here, and loadSelection may lower it later.
		this.cars[0] = new Player3();
		Player3 car = this.cars[0];
		ByteText name = TextRenderer.getPageByIndex(123, null);
		car.init(3, name, 0, this.walkers[0], 0);
		this.cars[1] = new Player3();
		car = this.cars[1];
		name = TextRenderer.getPageByIndex(124, null);
		car.init(2, name, 1, this.walkers[1], 1);
		this.carCount = 4;
		this.cars[2] = new Player3();
		car = this.cars[2];
		name = TextRenderer.getPageByIndex(125, null);
		car.init(0, name, 0, this.walkers[2], 2);
		this.cars[3] = new Player3();
		car = this.cars[3];
		name = TextRenderer.getPageByIndex(126, null);
		car.init(1, name, 1, this.walkers[3], 3);
		this.engine = GameCanvas2.instance.getEngine();
		// The player count passed here is 0. Event 41 of onTick calls setPlayerCount once the
		// opening spins are finished.
		this.engine.startGame(this.cars, tilePile, careerCards, collegeCards,
				shareCards, 0, this.board);
		if (this.proMode) {
			this.engine.enableProMode();
		}
		this.engine.game = new NodeListStorage();
		ListNode drawn;
		// removeRandom can return null on an empty pile, so each of the three draws is checked
		// before it is pushed.
		if ((drawn = tilePile.removeRandom()) != null) {
			this.engine.game.push(drawn);
		}

		if ((drawn = tilePile.removeRandom()) != null) {
			this.engine.game.push(drawn);
		}

		if ((drawn = tilePile.removeRandom()) != null) {
			this.engine.game.push(drawn);
		}

		// State 4 makes the next onActivate open the car choice through showCardChoice.
		this.setState(4);
		this.singleRun = false;
	}

	/**
	 * Writes the full game only when every deck exists and the game is past setup. While singleRun
	 * is set, or in states 12, 4 and 22, nothing is written, which are the same cases in which
	 * exitRace deletes the store. The write order must stay in step with the read order in
	 * startOrResume.
	 */
	final void saveGame() {
		if (this.careerCards != null && this.collegeCards != null
				&& this.tilePile != null && this.shareCards != null) {
			if (!this.singleRun && this.state != 12 && this.state != 4
					&& this.state != 22) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				Serialization.writeInt(stream, this.activeIndex);
				Serialization.writeBoolean(stream, this.firstRound);

				int i = 0;
				for (; i < this.usedNumbers.length; ++i) {
					Serialization.writeInt(stream, this.usedNumbers[i]);
				}

				this.careerCards.writeTo(stream);
				this.collegeCards.writeTo(stream);
				this.tilePile.writeTo(stream);
				this.shareCards.writeTo(stream);
				Serialization.writeInt(stream, this.carCount);

				// Only carCount cars are written, and the reader rebuilds exactly that many.
				for (i = 0; i < this.carCount; ++i) {
					this.cars[i].save(stream);
				}

				this.engine.game.writeTo(stream);
				Serialization.writeInt(stream, this.state);
				Serialization.writeBoolean(stream, this.singleRun);
				Serialization.writeInt(stream, this.finishIndex);
				Serialization.writeInt(stream, this.playerIndex);
				// Hook for extra fields, written after all fixed fields. readState reads them at
				// the same point.
				this.writeState(stream);
				ByteBlock saveData = new ByteBlock();
				byte[] bytes = stream.toByteArray();
				saveData.allocate(bytes.length);
				System.arraycopy(bytes, 0, saveData.data, 0, bytes.length);
				// The store name depends on proMode, so the two modes keep separate saves.
				RecordStorage.save(this.proMode ? "LIFEP" : "LIFEG", saveData);

				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	void resetFlags() {
		// startOrResume calls this before choosing which store to load, so with this body the load
		// uses the name chosen when proMode is false.
		this.proMode = false;
	}

	/**
	 * Resets per-session flags and creates fresh walkers. It fetches and resets the board, which
	 * is fatal if the board is null. It then either rebuilds the game from the saved bytes or
	 * calls initNewGame.
	 */
	final void startOrResume(boolean resume) {
		this.hideMessagePending = false;
		this.resumed = resume;
		this.bonusSpinStarted = false;
		this.jackpotSpinStarted = false;
		this.resetFlags();

		int i = 0;
		while (i < 4) {
			this.walkers[i] = new PathWalker();
			this.walkers[i].setFastMode();
			i++;
		}

		this.board = GameCanvas2.instance.getBoardScreen();
		if (this.board == null) {
			GameCore.fatal("hud is null");
			return;
		}

		this.board.reset();
		if (resume) {
			ByteBlock saveData = RecordStorage.load(this.proMode ? "LIFEP" : "LIFEG");
			// Every read below mirrors a write in saveGame, in the same order.
			ByteArrayInputStream stream = new ByteArrayInputStream(saveData.data);

			this.activeIndex = Serialization.readInt(stream);
			this.firstRound = Serialization.readBoolean(stream);

			for (i = 0; i < this.usedNumbers.length; ++i) {
				this.usedNumbers[i] = Serialization.readInt(stream);
			}

			this.careerCards = new NodeListRecord();
			this.careerCards.readFrom(stream);
			this.collegeCards = new NodeListRecord();
			this.collegeCards.readFrom(stream);
			this.tilePile = new NodeListStorage();
			this.tilePile.readFrom(stream);

			this.shareCards = new ChainSerializer();
			this.shareCards.readFrom(stream);

			this.carCount = Serialization.readInt(stream);

			// Each car is loaded with its own walker. setupCar then reloads frames, name, portrait
			// and stwNumbers[0] from the saved colour and id.
			for (i = 0; i < this.carCount; ++i) {
				this.cars[i] = new Player3();
				this.cars[i].load(stream, this.walkers[i]);
				this.setupCar(this.cars[i], this.cars[i].colour, this.cars[i].id);
				this.cars[i].setMode(0);
			}

			this.engine = GameCanvas2.instance.getEngine();
			this.engine.startGame(this.cars, this.tilePile, this.careerCards,
					this.collegeCards, this.shareCards, this.carCount, this.board);
			if (this.proMode) {
				this.engine.enableProMode();
			}

			// The engine is restored before its game deck is read and before any state is
			// set. setState reads engine.getSpin() in state 20.
			this.engine.restore();
			this.engine.game = new NodeListStorage();
			this.engine.game.readFrom(stream);

			// setState runs the side effects of the saved state on the rebuilt board and engine.
			this.setState(Serialization.readInt(stream));
			this.singleRun = Serialization.readBoolean(stream);
			this.finishIndex = Serialization.readInt(stream);
			this.playerIndex = Serialization.readInt(stream);
			this.engine.setHumanPlayer(this.playerIndex);

			// resumed makes the next onActivate return early and makes initRace skip reloading
			// portraits and saving again.
			this.resumed = true;
			this.engine.selectPlayer(this.activeIndex);
			// A game saved in state 5 announces the turn again. showTurnMessage then moves the
			// state on to 7, 14 or 20.
			if (this.state == 5) {
				this.showMessage(false);
			}

			// Reads the same extra fields that writeState appended.
			this.readState(stream);

			try {
				stream.close();
				return;
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}
		this.initNewGame();
	}

	final void updateView() {
		// Sizes the engine viewport to leave room for the board's popup area.
		this.layoutView(true);
	}

	/**
	 * Fills the shared frame tables in GameCanvas2 on first use, then points this screen's three
	 * tables at them. Colour 0 is read from image files and colours 1..3 are recoloured copies.
	 */
	final void loadCarSprites() {
		GameCanvas2 main = GameCanvas2.instance;
		// Frames are built once per GameCanvas2 and then shared by every race screen.
		if (!main.carFramesLoaded) {
			ImageCache images = main.imageMgr;
			if (main.startStop) {
				main.carStartFrames = new SpriteImage[4][16];
				main.carStopFrames = new SpriteImage[4][16];
			}

			// The start and stop tables exist only when startStop is on. Every access to them is
			// guarded by the same flag.
			for (int frame = 0; frame < 16; ++frame) {
				main.carFrames[0][frame] = images.getSequenceImage("carGred",
						".png", frame, false, false);
				if (main.startStop) {
					main.carStartFrames[0][frame] = images.getSequenceImage(
							"carGstart01_red", ".png", frame, false, false);
					main.carStopFrames[0][frame] = images.getSequenceImage(
							"carGstop01_red", ".png", frame, false, false);
				}
			}

			// the other colours are the red frames recoloured with a palette
			PaletteLoader palette = new PaletteLoader();
			LazyString fileName = new LazyString();

			for (int color = 1; color <= 3; ++color) {
				switch (color) {
				case 1:
					palette.loadPalette("car_yellow.plf");
					break;
				case 2:
					palette.loadPalette("car_blue.plf");
					break;
				case 3:
					palette.loadPalette("car_green.plf");
					break;
				default:
					break;
				}

				for (int frame = 0; frame < 16; ++frame) {
					fileName.setText("carGred");
					// File names number frames from 1. Frame 0 becomes "carGred1.png", frame 15
					// becomes "carGred16.png".
					fileName.appendInt(frame + 1);
					fileName.appendString(".png");
					main.carFrames[color][frame] = palette
							.repaletteImage(fileName.toNativeString());
					if (main.startStop) {
						fileName.setText("carGstart01_red");
						fileName.appendInt(frame + 1);
						fileName.appendString(".png");
						main.carStartFrames[color][frame] = palette
								.repaletteImage(fileName.toNativeString());
						fileName.setText("carGstop01_red");
						fileName.appendInt(frame + 1);
						fileName.appendString(".png");
						main.carStopFrames[color][frame] = palette
								.repaletteImage(fileName.toNativeString());
					}
				}
			}

			main.carFramesLoaded = true;
		}

		// When startStop is off, startSprites and stopSprites stay whatever GameCanvas2 holds.
		// initRace and setupCar then pass null instead of using them.
		this.carSprites = main.carFrames;
		this.startSprites = main.carStartFrames;
		this.stopSprites = main.carStopFrames;
	}

	/**
	 * Gives every car's walker the frames for its colour. On a fresh start it also loads
	 * portraits, chosen here by colour: colour 3 uses "port1" with flag 0, the others use
	 * "port2".."port4" with flag 1. It also sets the soft buttons and sound and saves the game.
	 */
	final void initRace() {
		ImageCache images = this.game.imageMgr;

		for (int i = 0; i < this.carCount; ++i) {
			int carType = this.cars[i].colour;
			if (GameCanvas2.instance.startStop) {
				this.cars[i].walker.load(this.carSprites[carType],
						this.startSprites[carType], this.stopSprites[carType]);
			} else {
				this.cars[i].walker.load(this.carSprites[carType], null, null);
			}

			if (!this.resumed) {
				switch (carType) {
				case 0:
					this.cars[i].loadSprites(images, "port3", 1);
					break;
				case 1:
					this.cars[i].loadSprites(images, "port4", 1);
					break;
				case 2:
					this.cars[i].loadSprites(images, "port2", 1);
					break;
				case 3:
					this.cars[i].loadSprites(images, "port1", 0);
					break;
				default:
					break;
				}
			}
		}

		this.board.setCar(this.cars[this.activeIndex]);
		this.game.showLeftButton(3);
		this.game.showRightButton(4);
		this.game.getSoundPlayer().select(9);
		this.paused = false;
		if (!this.resumed) {
			// A resumed game was just read from the store, so saving it again here is skipped.
			this.saveGame();
		}

		this.weakLabel = TextRenderer.getPageByIndex(206, null);
		this.strongLabel = TextRenderer.getPageByIndex(207, null);
		this.powerLabel = TextRenderer.getPageByIndex(208, null);
		// The intro popup appears only when the intro is pending and proMode is off. onTick hides
		// the popup every frame while proMode is on.
		if (this.game.isIntroPending() && !this.proMode) {
			this.board.showPopup();
		}
	}

	/**
	 * Each frame runs in this order: pending save, text-cheat override, end-of-game check, walker,
	 * engine and board updates, then the per-state work.
	 */
	public final void onTick() {
		if (RaceScreen.savePending) {
			this.saveGame();
			RaceScreen.savePending = false;
		}

		if (GameCanvas2.instance.textCheat) {
			// While textCheat is on, the state is held at 29 and the state before it is kept. That
			// state is restored on the first tick after the cheat is turned off.
			if (this.mOldState == -1)
				this.mOldState = this.state;
			this.setState(29);
			return;
		}

		if (this.mOldState != -1) {
			this.setState(this.mOldState);
			this.mOldState = -1;
		}

		if (this.proMode) {
			this.board.hidePopup();
		}

		this.updateCamera();
		boolean allReady = true;
		// allReady stays true only when every seated car has retired. With carCount 0 the loop
		// never runs, so the results screen would open at once.
		for (int i = 0; i < this.carCount; i++) {
			allReady = allReady && this.cars[i].retired;
		}

		if (allReady) {
			this.setState(13);
			InfoPanel results = new InfoPanel();
			GameCanvas2.deleteSaves();
			results.count = this.carCount;
			results.list = this.board;
			results.entries = this.cars;
			int[] scores = new int[4];
			Player3[] remaining = new Player3[4];
			// Final score is money plus the slot value of every life tile. For example, 120000
			// money and tiles of 10000 and 30000 give 160000.
			for (int i = 0; i < results.count; i++) {
				scores[i] = results.entries[i].money;
				for (ListNode card = results.entries[i].lifeTiles; card != null; card = (ListNode) card.next) {
					scores[i] += card.slot;
				}
			}
			for (int i = 0; i < this.carCount; i++) {
				remaining[i] = this.cars[i];
			}
			for (int i = this.carCount; i < 4; i++) {
				remaining[i] = null;
			}
			// order the players by score, highest first
			for (int place = 0; place < this.carCount; place++) {
				// Strict > means that on a tie the lower seat index places first. Scores [50, 80,
				// 80] give places seat 1, seat 2, seat 0.
				int best = -1;
				int bestScore = -9999999;
				for (int j = 0; j < results.count; j++) {
					if (remaining[j] != null && scores[j] > bestScore) {
						bestScore = scores[j];
						best = j;
					}
				}
				results.values[place] = bestScore;
				results.rows[place] = remaining[best];
				remaining[best] = null;
			}
			ImageCache images = GameCanvas2.instance.imageMgr;
			if (GameCanvas2.instance.niceBackground) {
				// The header image is loaded only when niceBackground is on.
				results.header = images.getImage("splash_b2.png");
			} else {
				results.header = null;
			}
			results.title = ItemFactory.createItem(158);
			LazyString winner = new LazyString();
			winner.format(TextRenderer.getPageByIndex(159, null), results.rows[0].name);
			results.subtitle = new LazyString(winner);
			results.list.setCar((Player3) null);
			results.list.setSecondCar((Player3) null);
			results.list.hideBottomText();
			results.list.hideTopTextNow();
			results.list.hideNumber();
			results.list.disableFrame();
			// rows[0] is the winner. A human winner gets sound 8 and explosions, a computer winner
			// gets sound 7.
			if (!results.rows[0].computer) {
				GameCanvas2.instance.getSoundPlayer().select(8);
				results.list.setExplosions(true);
			} else {
				GameCanvas2.instance.getSoundPlayer().select(7);
			}
			this.game.stack.pushModeLater(results);
			return;
		}

		// All four walkers advance, including seats beyond carCount.
		for (int i = 0; i < 4; ++i) {
			this.walkers[i].advance(this.game.getFrameDelta());
		}

		this.engine.update();
		this.board.updateAnimations();
		if (this.hideMessagePending) {
			this.board.hideBottomText();
			this.hideMessagePending = false;
		}

		switch (this.state) {
		case 1:
			// Waits for the wheel to stop, then state 5 reads the event the spin produced.
			if (!this.engine.isSpinning()) {
				this.setState(5);
				return;
			}
			break;
		case 2:
			this.board.setCar(this.cars[this.activeIndex]);
			// A human chooses through CareerSelectScreen, and its result is handled in onActivate
			// case 2. A computer tosses an even/odd random number, and that choice picks both the
			// placeToken flag and the prompt.
			if (!this.cars[this.activeIndex].computer) {
				this.engine.stopFollow();
				this.board.hideBottomText();
				this.board.hideTopTextNow();
				CareerSelectScreen select = new CareerSelectScreen();
				select.onCreate();
				select.wrapAround = true;
				this.game.stack.pushModeLater(select);
				return;
			}

			if (this.game.nextRandom() % 2 == 0) {
				this.engine.placeToken(this.cars[this.activeIndex].walker, true);
				this.showCardPrompt(true);
			} else {
				this.engine.placeToken(this.cars[this.activeIndex].walker, false);
				this.showCardPrompt(false);
			}

			this.engine.followWalker(this.cars[this.activeIndex].walker);
			return;
		case 3:
			this.dealCareerCard();
			return;
		case 5:
			this.rankCars();
			// Handles the event the engine produced after the last spin or move. Event codes that
			// are not listed leave the state unchanged.
			switch (this.engine.getEvent()) {
			case 0:
				this.checkNextTurn();
				return;
			case 22:
				this.setState(6);
				if (!this.cars[this.activeIndex].computer) {
					CardMenu menu = new CardMenu();
					int count = this.careerCards.size;
					SpriteImage cardBack = GameCanvas2.instance.imageMgr
							.getImage("cardback.png");
					ByteText title = TextRenderer.getPageByIndex(36, null);
					menu.init(count, cardBack, 1, title);
					GameCanvas2.instance.stack.pushModeLater(menu);
					return;
				}

				// A computer player skips the card menu and draws directly. The human's menu
				// result comes back through onActivate case 6.
				this.dealCareerCard();
				return;
			case 40:
				this.board.showBottomText(0, TextRenderer.getPageByIndex(107, null),
						this.game.defaultFont, -1);
				this.setState(20);
				return;
			case 41:
				// Records the opening spin of the car at finishIndex. Once all carCount cars have
				// spun, the seats are re-sorted. For example, spins [7, 3, 9] give seat order 2,
				// 0, 1. Each used entry is set to -1 so it is not picked again.
				this.startSpins[this.finishIndex] = this.engine.getSpin();
				++this.finishedCount;
				++this.finishIndex;
				if (this.finishIndex >= this.carCount) {
					// everyone has spun: order the cars by their spins
					for (int place = 0; place < this.carCount; ++place) {
						int best = -10;
						int bestIndex = -1;

						for (int i = 0; i < this.carCount; ++i) {
							if (this.startSpins[i] > best) {
								best = this.startSpins[i];
								bestIndex = i;
							}
						}

						// cars[] is refilled from startOrder, which loadSelection laid out in the
						// same order as startSpins.
						this.cars[place] = this.startOrder[bestIndex];
						this.startOrder[bestIndex] = null;
						this.startSpins[bestIndex] = -1;
					}

					this.singleRun = false;
					this.engine.setPlayerCount(this.carCount);
					this.layoutCars();
					this.saveGame();
					return;
				}
				// Cars that have not spun yet remain, so the next car gets its spin prompt.
				this.showFinishMessage();
				return;
			case 50:
				this.showMessage(true);
				return;
			case 53:
				if (this.bonusSpinStarted) {
					int spin;
					int bonus;
					// Spins 8..10 pay 10000 and 5..7 pay 5000. Any other spin pays nothing and
					// shows a three-second message.
					if ((spin = this.engine.getSpin()) <= 10 && spin >= 8) {
						bonus = 10000;
					} else if (spin >= 5 && spin <= 7) {
						bonus = 5000;
					} else {
						bonus = 0;
						if (this.cars[this.activeIndex].computer) {
							this.messageText.format(
									TextRenderer.getPageByIndex(326, null),
									this.cars[this.activeIndex].name);
							this.board.showBottomText(0, this.messageText.asBytes(),
									GameCanvas2.instance.defaultFont, 3000);
						} else {
							this.board.showBottomText(0,
									TextRenderer.getPageByIndex(327, null),
									GameCanvas2.instance.defaultFont, 3000);
						}

						this.messageTimer.start(3000);
					}

					if (bonus != 0) {
						GameBoard.formatMoney(bonus, this.textBuf);
						if (this.cars[this.activeIndex].computer) {
							this.messageText.format(
									TextRenderer.getPageByIndex(324, null),
									this.cars[this.activeIndex].name,
									this.textBuf.asBytes());
						} else {
							this.messageText.format(
									TextRenderer.getPageByIndex(325, null),
									this.textBuf.asBytes());
						}

						// startChain returns its animation length. That length is used both for
						// the text and for the timer that state 26 waits on.
						int delay = this.board.startChain(bonus,
								this.activeIndex, this.cars,
								this.carCount, false);
						this.board.showBottomText(0, this.messageText.asBytes(),
								GameCanvas2.instance.defaultFont, delay);
						this.messageTimer.start(delay);
					}

					this.setState(26);
					return;
				}

				this.showTurnMessage(true, true, false);
				this.bonusSpinStarted = true;
				return;
			case 56:
				if (this.jackpotSpinStarted) {
					int prize;
					// The jackpot is ten thousand per wheel point, so a spin of 7 pays 70000.
					// startMove animates the money from the old sum to the new one before addMoney
					// applies it.
					GameBoard.formatMoney(prize = this.engine.getSpin() * 10000, this.textBuf);
					if (this.cars[this.activeIndex].computer) {
						this.messageText.format(
								TextRenderer.getPageByIndex(334, null),
								this.cars[this.activeIndex].name,
								this.textBuf.asBytes());
					} else {
						this.messageText.format(
								TextRenderer.getPageByIndex(335, null),
								this.textBuf.asBytes());
					}

					this.board.showBottomText(0, this.messageText.asBytes(),
							GameCanvas2.instance.defaultFont, 3000);
					this.messageTimer.start(3000);
					this.setState(27);
					this.board.markBankShown();
					GameCanvas2.instance.nextRandom();
					GameCanvas2.instance.getSoundPlayer().select(11);
					this.board.startMove(false, this.cars[this.activeIndex].money,
							this.cars[this.activeIndex],
							this.cars[this.activeIndex].money + prize);
					this.cars[this.activeIndex].addMoney(prize);
					return;
				}
				this.showTurnMessage(true, false, true);
				this.jackpotSpinStarted = true;
				break;
			default:
				break;
			}
			return;
		case 7:
			if (this.messageTimer.isExpired()) {
				int index;
				// During the opening spins the car to act is cars[finishIndex], not the active
				// car. Only a computer car starts its own spin when the timer runs out.
				if (this.singleRun) {
					index = this.finishIndex;
				} else {
					index = this.activeIndex;
				}

				if (this.cars[index].computer) {
					this.setState(1);
				}

				return;
			}
			break;
		case 8:
			if (this.messageTimer.isExpired()) {
				this.showMessage(false);
				return;
			}
			break;
		case 9:
			if (this.messageTimer.isExpired()) {
				this.setState(3);
				return;
			}
			break;
		case 11:
			if (this.messageTimer.isExpired()) {
				this.showTurnMessage(false, false, false);
				return;
			}
			break;
		case 14:
			if (this.messageTimer.isExpired()) {
				this.cars[this.activeIndex].missTurn = false;
				this.advanceAndAnnounce();
				return;
			}
			break;
		case 20:
			// advance the spin power meter
			int delta = this.game.getFrameDelta();
			int level = MathUtil.toFixed(this.powerLevel);
			level = Scaler.scalePerMille(level, meterSpeed, delta);
			this.powerLevel = MathUtil.fromFixed(level);
			if (this.powerLevel > 200) {
				this.powerLevel -= 200;
				return;
			}
			break;
		case 25:
			if (this.messageTimer.isExpired()) {
				this.board.hideBottomText();
				this.showTurnMessage(false, false, false);
				return;
			}
			break;
		case 26:
			// The bonus state waits until both the message time and the board's chain animation
			// are finished.
			if (this.messageTimer.isExpired() && this.board.isIdle()) {
				this.bonusSpinStarted = false;
				this.engine.finishBonusSpin();
				this.checkNextTurn();
				return;
			}
			break;
		case 27:
			if (this.messageTimer.isExpired()) {
				this.jackpotSpinStarted = false;
				this.engine.finishJackpotSpin();
				this.checkNextTurn();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the engine and then the board. In state 20 it also draws the power meter above the
	 * board's popup area.
	 */
	public final void onPaint(Painter g) {
		this.engine.render(g);
		this.board.paint(g);
		if (this.state == 20) {
			int y = 240 - this.board.getPopupLeft() - 12;
			int level;
			// The level is folded into a triangle: powerLevel 130 shows as 70, which gives a bar
			// of 70 * 160 / 100 = 112 pixels out of 160.
			if (this.powerLevel < 100) {
				level = this.powerLevel;
			} else {
				level = 200 - this.powerLevel;
			}

			int barWidth = level * 160 / 100;
			g.setColor(0);
			g.drawFrame(79, y - 1, 162, 7);
			g.setColor(Painter.rgb(255, 255, 255));
			g.fillRect(80, y, 160, 6);
			g.setColor(Painter.rgb(0, 255, 0));
			g.fillRect(80, y, barWidth, 6);
			BitmapFont font;
			// "Weak" is right-aligned 2 pixels left of the bar, "strong" starts 2 pixels past its
			// right edge, and the power label is centred one line above the bar.
			int weakWidth = (font = GameCanvas2.instance.defaultFont).measureWidth(this.weakLabel);
			font.drawText(g, this.weakLabel, 80 - weakWidth - 2, y);
			font.drawText(g, this.strongLabel, 242, y);
			int powerWidth = font.measureWidth(this.powerLabel);
			font.drawText(g, this.powerLabel, 80 + (160 - powerWidth) / 2, y - font.lineHeight);

		}
	}

	/**
	 * Runs when a pushed mode returns. After a pause it only restarts timers. Otherwise it acts on
	 * state and game.modalResult, then switches to state 18 if the engine is on event 11 or 25 and
	 * modalResult is -1.
	 */
	public final void onActivate() {
		if (this.paused) {
			ObjectList queue = this.game.getEventQueue();

			// restart the timers that were stopped while paused
			for (int i = 0; i < queue.size; i++) {
				Countdown timer;
				if ((timer = (Countdown) queue.items[i]).paused) {
					// Each paused timer is shifted so that its elapsed time is kept. For example,
					// with 1200 of 3000 ms elapsed, it ends 1800 ms from now.
					timer.startMillis = (int) System.currentTimeMillis()
							- timer.elapsed;
					timer.endMillis = timer.startMillis + timer.duration;
					timer.paused = false;
				}
			}

			this.paused = false;
			// modalResult 1 from the pause menu leaves the race.
			if (this.game.modalResult == 1) {
				this.exitRace();
				return;
			}
			this.updateCamera();
			return;
		}
		// State 17 is set by exitRace, so no more work is done after leaving.
		if (this.state == 17) {
			return;
		}
		if (this.resumed) {
			this.resumed = false;
			return;
		}
		switch (this.state) {
		case 2:
			// modalResult 0 from the career choice places the token with true and waits three
			// seconds in state 25. Any other result places it with false and opens the card menu,
			// ending in state 21.
			if (this.game.modalResult == 0) {
				this.engine.placeToken(this.cars[this.activeIndex].walker, true);
				this.setState(25);
				this.messageTimer.start(3000);
				this.board.hideBottomText();
				this.board.hideNumber();
			} else {
				this.setState(21);
				this.engine.placeToken(this.cars[this.activeIndex].walker, false);
				CardMenu menu = new CardMenu();
				menu.init(this.careerCards.size, this.game.imageMgr
						.getImage("cardback.png"), 1,
						TextRenderer.getPageByIndex(36, null));
				this.game.stack.pushModeLater(menu);
			}

			this.engine.followWalker(this.cars[this.activeIndex].walker);
			break;
		case 3:
			this.showTurnMessage(false, false, false);
			this.engine.followWalker(this.cars[this.activeIndex].walker);
			this.hideMessagePending = true;
			break;
		case 4:
			this.board.setCar((Player3) null);
			this.showCardChoice();
			break;
		case 6:
			// A computer player returns its career at once and passes the turn. A human first sees
			// a drawn card, and state 23 passes the turn when that screen closes.
			if (this.cars[this.activeIndex].computer) {
				this.cars[this.activeIndex].returnCareer(this.careerCards,
						this.collegeCards);
				this.advanceTurn();
				this.showTurnMessage(false, false, false);
			} else {
				this.dealCareerCard();
				this.cars[this.activeIndex].returnCareer(this.careerCards,
						this.collegeCards);
				this.setState(23);
			}
			break;
		case 12:
			// modalResult -1 means the menu was backed out of. exitRace runs and modalResult is
			// reset to 0.
			if (GameCanvas2.instance.modalResult == -1) {
				this.exitRace();
				GameCanvas2.instance.modalResult = 0;
				return;
			}

			this.loadSelection(true);
			this.showFinishMessage();
			break;
		case 13:
			this.exitRace();
			return;
		case 18:
			int event;
			if ((event = this.engine.getEvent()) != 25 && event != 11) {
				break;
			}

			this.showMessage(true);
			break;
		case 19:
			this.showMessage(true);
			break;
		case 21:
			this.setState(3);
			break;
		case 22:
			if (GameCanvas2.instance.modalResult == -1) {
				this.exitRace();
				return;
			}

			// Seats the chosen line-up, then deals three share cards to each seated car. Four cars
			// take 12 of the 21 cards.
			this.loadSelection(false);

			for (int i = 0; i < this.carCount; ++i) {
				for (int j = 0; j < 3; ++j) {
					this.cars[i].addStwCard((StwCard) this.shareCards.removeRandom());
				}
			}

			this.setState(24);
			CardSelectMenu menu = new CardSelectMenu();
			// The selection menu is pushed in state 24. When it returns, onActivate case 24
			// continues, depending on proMode.
			menu.initCards(this.startOrder, this.board, true, false,
					this.playerIndex, null, false);
			menu.noCursor = true;
			menu.hint.appendBytes(TextRenderer.getPageByIndex(199, null));
			GameCanvas2.instance.stack.pushModeLater(menu);
			break;
		case 23:
			this.advanceTurn();
			if (!this.firstRound) {
				this.showTurnMessage(false, false, false);
			}
			break;
		case 24:
			if (this.proMode) {
				this.continueGame();
			} else {
				this.showCareerDetail();
			}
			break;
		default:
			break;
		}

		// Events 11 and 25 with modalResult -1 switch to state 18, where the keys drive the map.
		if ((this.engine.getEvent() == 11 || this.engine.getEvent() == 25)
				&& this.game.modalResult == -1) {
			this.setState(18);
		}

		this.engine.refresh();
		this.updateCamera();
	}

	public final void onDeactivate() {
		this.game.setLeftVisible(false);
		this.game.setRightVisible(false);
	}

	/**
	 * Pauses like the right soft key does. The menu mode is 1 during the opening spins, 2 when it
	 * is not the human's turn, and 0 otherwise.
	 */
	public final void onAppResumed() {
		this.paused = true;
		this.game.refreshCountdowns();
		MenuScreen3 menu = new MenuScreen3();
		int mode = 0;
		if (this.singleRun) {
			mode = 1;
		} else if (this.getHumanCar() != this.cars[this.activeIndex]) {
			mode = 2;
		}

		menu.init(this.getHumanCar(), this.board, this.usedNumbers, mode);
		this.game.stack.pushModeLater(menu);
	}

	public final void onKeyDown(int keyCode) {
		if (this.state == 15) {
			return;
		}

		// Execution skips this block only in state 28 when the key is the left key or fire. That
		// case runs the setup code at the end of the method.
		if (!this.game.isLeftKey(keyCode) && keyCode != GameCore.fireKey
				|| this.state != 28) {
			if (this.game.isRightKey(keyCode)) {
				this.paused = true;
				this.game.refreshCountdowns();
				MenuScreen3 menu = new MenuScreen3();
				int mode = 0;
				if (this.singleRun) {
					mode = 1;
				} else if (this.getHumanCar() != this.cars[this.activeIndex]) {
					mode = 2;
				}

				menu.init(this.getHumanCar(), this.board, this.usedNumbers, mode);
				this.game.stack.pushModeLater(menu);
				return;
			}

			if (this.game.isLeftKey(keyCode)) {
				SpriteImage[] icons;
				(icons = new SpriteImage[4])[0] = this.carSprites[0][2];
				icons[1] = this.carSprites[1][2];
				icons[2] = this.carSprites[2][2];
				icons[3] = this.carSprites[3][2];
				SelectionScreen2 standings = new SelectionScreen2();
				Player3 viewer = this.getHumanCar();
				standings.board = this.board;
				standings.players = this.cars;
				standings.icons[0] = icons[0];
				standings.icons[1] = icons[1];
				standings.icons[2] = icons[2];
				standings.icons[3] = icons[3];
				standings.playerCar = viewer;
				this.game.stack.pushModeLater(standings);
				if (this.board.popupShown) {
					this.board.hidePopup();
				}
				return;
			}

			this.board.popupKey(keyCode);
			if (this.state == 29) {
				// Key 42 steps the cheat editor from text to number to round to show. Keys 2 and
				// 52 decrease the current value, and keys 5 and 54 increase it.
				if (keyCode == 42) {
					if (this.board.cheatTextOn) {
						this.board.cheatTextOn = false;
						this.board.cheatNumberOn = true;
					} else if (this.board.cheatNumberOn) {
						this.board.cheatNumberOn = false;
						this.board.cheatRoundOn = true;
					} else if (this.board.cheatRoundOn) {
						this.board.cheatRoundOn = false;
						this.board.cheatShowOn = true;
					}
				}

				if (this.board.cheatTextOn) {
					if ((keyCode == 2 || keyCode == 52)
							&& this.board.cheatOffset > 0) {
						--this.board.cheatOffset;
					}

					// The bound keeps cheatOffset between 0 and 100. cheatValue and cheatCount
					// stay in 0..11, and cheatMode in 0..3.
					if ((keyCode == 5 || keyCode == 54)
							&& 209 + this.board.cheatOffset < 309) {
						++this.board.cheatOffset;
					}
				}

				if (this.board.cheatNumberOn) {
					if ((keyCode == 2 || keyCode == 52)
							&& this.board.cheatValue > 0) {
						--this.board.cheatValue;
					}

					if ((keyCode == 5 || keyCode == 54)
							&& this.board.cheatValue < 11) {
						++this.board.cheatValue;
					}
				}

				if (this.board.cheatRoundOn) {
					if ((keyCode == 2 || keyCode == 52)
							&& this.board.cheatCount > 0) {
						--this.board.cheatCount;
					}

					if ((keyCode == 5 || keyCode == 54)
							&& this.board.cheatCount < 11) {
						++this.board.cheatCount;
					}
				}

				if (this.board.cheatShowOn) {
					if ((keyCode == 2 || keyCode == 52)
							&& this.board.cheatMode > 0) {
						--this.board.cheatMode;
					}

					if ((keyCode == 5 || keyCode == 54)
							&& this.board.cheatMode < 3) {
						++this.board.cheatMode;
					}
				}
			}

			if (this.state == 20) {
				if (GameCanvas2.instance.wheelCheat) {
					if (this.mCheatKeyCounter == -2) {
						this.mCheatKeyCounter = -1;
						return;
					}

					// Digit keys 49..57 set spins 1..9 and key 48 sets 10. Any other key leaves
					// the counter at -1, and the code falls through to the fire check.
					switch (keyCode) {
					case 48:
						this.mCheatKeyCounter = 10;
						break;
					case 49:
						this.mCheatKeyCounter = 1;
						break;
					case 50:
						this.mCheatKeyCounter = 2;
						break;
					case 51:
						this.mCheatKeyCounter = 3;
						break;
					case 52:
						this.mCheatKeyCounter = 4;
						break;
					case 53:
						this.mCheatKeyCounter = 5;
						break;
					case 54:
						this.mCheatKeyCounter = 6;
						break;
					case 55:
						this.mCheatKeyCounter = 7;
						break;
					case 56:
						this.mCheatKeyCounter = 8;
						break;
					case 57:
						this.mCheatKeyCounter = 9;
						break;
					default:
						break;
					}

					if (this.mCheatKeyCounter != -1) {
						this.engine.setSpin(this.mCheatKeyCounter);
						this.setState(1);
						this.mCheatKeyCounter = -1;
						return;
					}
				}

				if (keyCode == GameCore.fireKey || keyCode == 53) {
					// the meter position decides how far the wheel turns
					int level;
					// The meter is clamped to 0..200, folded to 0..100 and rounded to tens, which
					// gives 0..10 steps that the wheel moves forward. For example, spin 7 with
					// powerLevel 136 gives level 64, six steps, and a new spin of (6 + 6) % 10 + 1
					// = 3.
					if ((level = Math.min(Math.max(0, this.powerLevel), 200)) > 100) {
						level = 200 - level;
					}

					int steps = level / 10;
					if (level % 10 >= 5) {
						++steps;
					}

					int spin = (this.engine.getSpin() - 1 + steps) % 10 + 1;
					this.engine.setSpin(spin);
					this.setState(1);
				}
			}
			return;
		}
		// Reached only from state 28. It marks character creation as needed and enters state 12,
		// where loadSelection(true) returns at once. It prompts the car at finishIndex and
		// restores the HUD layout and frame.
		this.board.hidePopup();
		this.game.needsCharacterCreation = true;
		this.setState(12);
		this.loadSelection(true);
		this.showFinishMessage();
		this.layoutView(true);
		this.board.enableFrame();
	}

	public final void onKeyUp(int keyCode) {
		// In state 15 only fire and key 53 get through.
		if (this.state == 15 && keyCode != GameCore.fireKey && keyCode != 53) {
			return;
		}

		// The car to act is cars[finishIndex] during the opening spins and cars[activeIndex]
		// afterwards. The wheel cheat and the fire handling below apply only when that car is a
		// computer.
		if (this.singleRun && this.cars[this.finishIndex].computer
				|| !this.singleRun && this.cars[this.activeIndex].computer) {
			if (GameCanvas2.instance.wheelCheat) {
				int spin = -1;
				switch (keyCode) {
				case 48:
					spin = 10;
					break;
				case 49:
					spin = 1;
					break;
				case 50:
					spin = 2;
					break;
				case 51:
					spin = 3;
					break;
				case 52:
					spin = 4;
					break;
				case 53:
					spin = 5;
					break;
				case 54:
					spin = 6;
					break;
				case 55:
					spin = 7;
					break;
				case 56:
					spin = 8;
					break;
				case 57:
					spin = 9;
					break;
				default:
					break;
				}

				if (spin != -1) {
					this.engine.setSpin(spin);
					this.setState(1);
					return;
				}
			}
		}

		// Fire on a computer's turn spins the wheel. This works from state 1, from states 3 and 7
		// once the walker has arrived, and from state 9 after first moving to state 3. The spin is
		// slow only from state 1 outside the opening spins.
		checkSpin: if (keyCode == GameCore.fireKey || keyCode == 53) {
			if (!(this.singleRun && this.cars[this.finishIndex].computer
					|| !this.singleRun && this.cars[this.activeIndex].computer)) {
				break checkSpin;
			}

			switch (this.state) {
			case 1:
				break;
			case 3:
			case 7:
				if (this.cars[this.activeIndex].walker.isArrived()) {
					break;
				}
				break checkSpin;
			case 9:
				this.setState(3);
				break checkSpin;
			default:
				break checkSpin;
			}

			boolean fastSpin = false;
			if (this.state != 1 || this.singleRun) {
				fastSpin = true;
			}
			this.setState(5);
			this.engine.spin(fastSpin);
			return;
		}

		switch (this.state) {
		case 1:
			return;
		// In state 10 only the human's fire starts the spin, and the engine is paused for 250 ms
		// first.
		case 10:
			if (keyCode != GameCore.fireKey && keyCode != 53
					|| this.cars[this.activeIndex].computer) {
				return;
			}
			this.board.hideTopTextNow();
			this.engine.pause(250);
			this.setState(1);
			return;
		case 15:
			if (this.messageTimer.isExpired()) {
				if (!this.firstRound) {
					this.continueGame();
					if (this.state != 16) {
						this.showTurnMessage(false, false, false);
					}

					return;
				}
				// During the first round, state 15 falls through to continueGame below, as state
				// 16 does once its timer has run out.
				break;
			}
			return;
		case 16:
			if (this.messageTimer.isExpired()) {
				break;
			}
			return;
		case 18:
			// In map state 18, keys 35 and 42 cycle the views. Fire closes the map and returns to
			// the meter, unless the engine is on event 45 or a shot is in progress; then it
			// confirms, in state 19.
			if (keyCode == 35) {
				this.engine.nextView();
				return;
			}

			if (keyCode == 42) {
				this.engine.previousView();
				return;
			}

			if (keyCode != GameCore.fireKey && keyCode != 53) {
				return;
			}

			if (this.engine.getEvent() != 45 && !this.engine.shotInProgress) {
				this.board.hideBottomText();
				this.engine.closeMap();
				this.showTurnMessage(false, false, false);
				this.setState(20);
				this.updateCamera();
				return;
			}

			this.engine.confirmMap();
			this.setState(19);
			return;
		case 20:
			// The map opens only on a human's normal turn, with key 35 or 42, and only while that
			// car has not retired.
			if (!this.singleRun && (keyCode == 35 || keyCode == 42)
					&& !this.cars[this.activeIndex].retired) {
				this.board.hideBottomText();
				this.board.hideTopTextNow();
				this.board.hideNumber();
				this.setState(18);
				this.engine.openMap();
				return;
			}

			return;
		case 25:
			// Fire is ignored for the first 250 ms of state 25.
			if (keyCode != GameCore.fireKey && keyCode != 53
					|| this.messageTimer.elapsedTime() <= 250) {
				return;
			}
			this.board.hideBottomText();
			this.showTurnMessage(false, false, false);
			return;
		default:
			return;
		}
		// continueGame is empty here, so states 15 and 16 do nothing further unless a subclass
		// overrides it.
		this.continueGame();
	}

	/**
	 * Draws a career card for the active car and shows it.
	 */
	private void dealCareerCard() {
		this.game.getSoundPlayer().select(6);
		// An empty career deck gives null, which is fatal. A human's card screen stays up until
		// input (timeout -1), while a computer's closes after three seconds.
		ListNode drawn = this.careerCards.removeRandom();
		CareerCard card;
		if ((card = (CareerCard) drawn) == null) {
			GameCore.fatal("AI drew NULL career card!");
			return;
		}
		this.cars[this.activeIndex].setCareer(card, false);
		ItemListScreen screen = new ItemListScreen();
		int timeout;
		if (!this.cars[this.activeIndex].computer) {
			timeout = -1;
		} else {
			timeout = 3000;
		}

		screen.init(timeout);
		screen.setItem(card);
		this.game.stack.pushModeLater(screen);
	}

	final void endTurn() {
		// Announces the active car's normal turn.
		this.showTurnMessage(false, false, false);
	}

	void showMessage(boolean mustShowMessage) {
		this.showTurnMessage(mustShowMessage, false, false);
	}

	/**
	 * Chooses the message by player kind and situation. The priority for mustShow is bonus, then
	 * jackpot, then plain. Without mustShow it is retired, then missed turn, then normal turn. The
	 * result then sets the next state: 14 for a missed turn, 7 for a computer, 20 for the human's
	 * meter.
	 */
	private void showTurnMessage(boolean mustShow, boolean bonusSpin,
			boolean jackpotSpin) {
		Player3 car = this.cars[this.activeIndex];
		this.board.setCarKeep(this.cars[this.activeIndex], true);
		if (!this.singleRun) {
			this.updateCamera();
		}

		LazyString text = new LazyString();
		ByteText whichMsg;

		if (car.computer) {
			if (mustShow) {
				if (bonusSpin) {
					whichMsg = TextRenderer.getPageByIndex(322, null);
				} else if (jackpotSpin) {
					whichMsg = TextRenderer.getPageByIndex(332, null);
				} else {
					whichMsg = TextRenderer.getPageByIndex(64, null);
				}
			} else if (car.retired) {
				whichMsg = TextRenderer.getPageByIndex(163, null);
			} else if (car.missTurn) {
				whichMsg = TextRenderer.getPageByIndex(164, null);
			} else {
				whichMsg = TextRenderer.getPageByIndex(63, null);
			}

			text.format(whichMsg, car.name);
			// Computer messages carry the car's name and hide after 1500 ms. Human messages stay
			// up (-1) and the camera stops following.
			this.board.showBottomText(0, text.asBytes(), this.game.defaultFont, 1500);
		} else {
			if (mustShow) {
				if (bonusSpin) {
					whichMsg = TextRenderer.getPageByIndex(323, null);
				} else if (jackpotSpin) {
					whichMsg = TextRenderer.getPageByIndex(333, null);
				} else {
					whichMsg = TextRenderer.getPageByIndex(61, null);
				}
			} else if (car.retired) {
				whichMsg = TextRenderer.getPageByIndex(162, null);
			} else if (car.missTurn) {
				whichMsg = TextRenderer.getPageByIndex(165, null);
			} else {
				whichMsg = TextRenderer.getPageByIndex(62, null);
			}

			this.board.showBottomText(0, whichMsg, this.game.defaultFont, -1);
			this.engine.stopFollow();
		}

		if (car.missTurn) {
			// State 14 clears missTurn when the timer runs out and passes the turn through
			// advanceAndAnnounce.
			this.setState(14);
			this.messageTimer.start(1500);
		} else if (car.computer) {
			this.setState(7);
			this.messageTimer.start(1500);
			this.engine.pause(1500);
		} else {
			this.setState(20);
		}

	}

	/**
	 * Prompts the opening spin of cars[finishIndex]. A computer car goes to state 7 and spins
	 * itself after 1500 ms, while the human goes to the meter in state 20.
	 */
	void showFinishMessage() {
		LazyString text = new LazyString();
		this.board.setCar(this.cars[this.finishIndex]);
		if (this.cars[this.finishIndex].computer) {
			text.format(TextRenderer.getPageByIndex(128, null),
					this.cars[this.finishIndex].name);
			this.board.showBottomText(0, text.asBytes(), this.game.defaultFont, 1500);
		} else {
			this.engine.stopFollow();
			this.board.showBottomText(0, TextRenderer.getPageByIndex(129, null),
					this.game.defaultFont, -1);
		}

		if (this.cars[this.finishIndex].computer) {
			this.setState(7);
			this.messageTimer.start(1500);
			this.engine.pause(1500);
		} else {
			this.setState(20);
		}

	}

	private void showCardPrompt(boolean charge) {
		LazyString text = new LazyString();
		if (charge) {
			Player3 car = this.cars[this.activeIndex];
			ByteText message;
			// stwNumbers[0] comes from setupCar: 0 for ids 0 and 2, 1 for ids 1 and 3. It picks
			// between pages 65 and 66.
			if (car.stwNumbers[0] == 0) {
				message = TextRenderer.getPageByIndex(65, null);
			} else {
				message = TextRenderer.getPageByIndex(66, null);
			}

			text.format(message, this.cars[this.activeIndex].name);
			// State 8 continues with showMessage(false) after the timer. State 9 moves to state 3
			// and draws a career card.
			this.setState(8);
		} else {
			text.format(TextRenderer.getPageByIndex(67, null),
					this.cars[this.activeIndex].name);
			this.setState(9);
		}

		this.board.showBottomText(0, text.asBytes(), this.game.defaultFont, 1500);
		this.messageTimer.start(1500);
	}

	/**
	 * Moves to the next seat. Wrapping past carCount ends the first round. During the first round
	 * each turn starts in state 2 with the career choice. The game is saved after every turn.
	 */
	void advanceTurn() {
		this.activeIndex++;
		if (this.activeIndex >= this.carCount) {
			this.activeIndex = 0;
			this.firstRound = false;
		}

		if (this.firstRound) {
			this.setState(2);
		}

		this.rankCars();
		Player3 car = this.cars[this.activeIndex];
		if (!this.singleRun) {
			this.updateCamera();
		}

		this.board.setCarKeep(this.cars[this.activeIndex], true);
		this.engine.selectPlayer(this.activeIndex);
		if (!this.firstRound && car.computer && car.wantsLuckyNumber()) {
			// pick a number nobody has taken yet
			int number;
			// The retry loop needs at least one free index among 0..8. The number costs 10000 and
			// is shown as number + 1.
			for (number = this.game.nextRandom() % 9; this.usedNumbers[number] != 0;
					number = this.game.nextRandom() % 9) {
			}

			car.luckyNumber = number;
			car.addMoney(-10000);
			this.usedNumbers[number] = 1;
			this.setState(11);
			this.messageTimer.start(3000);
			LazyString numberText = new LazyString("");
			numberText.appendInt(number + 1);
			numberText.toBytes();
			this.messageText.format(TextRenderer.getPageByIndex(120, null),
					car.name, numberText.asBytes());
			this.board.showBottomText(0, this.messageText.asBytes(), this.game.defaultFont,
					3000);
		}

		this.saveGame();
	}

	void continueGame() {
	}

	/**
	 * Sets only soft-button visibility. States 20 and 5 show both buttons, state 28 shows the left
	 * one only, and all other states show none.
	 */
	final void updateCamera() {
		if (this.state != 20 && this.state != 5) {
			if (this.state == 28) {
				this.game.setLeftVisible(true);
				this.game.showRightButton(0);
				this.game.setRightVisible(false);
			} else {
				this.game.setLeftVisible(false);
				this.game.setRightVisible(false);
			}
		} else {
			this.game.showLeftButton(3);
			this.game.showRightButton(4);
			this.game.setLeftVisible(true);
			this.game.setRightVisible(true);
		}

	}

	private void exitRace() {
		// The save store is deleted only in the setup states, where saveGame never writes. An
		// exception, such as for a missing store, is ignored.
		if (this.singleRun || this.state == 12 || this.state == 4
				|| this.state == 22) {
			String storeName = this.proMode ? "LIFEP" : "LIFEG";

			try {
				RecordStore.deleteRecordStore(storeName);
			} catch (Exception e) {
				// ignore a missing record store
			}
		}

		MenuScreen2 menu = new MenuScreen2();
		menu.onCreate();
		this.game.stack.replaceModeLater(menu);
		// Both cheats are cleared when leaving. State 17 makes later onActivate calls return at
		// once.
		GameCanvas2.instance.wheelCheat = false;
		GameCanvas2.instance.textCheat = false;
		this.setState(17);
	}

	/**
	 * carType must be 0..3 because it indexes the four frame tables. setupCar loads the shared
	 * frames first, so it can be called before initRace.
	 */
	final void setupCar(Player3 car, int carType, int carNumber) {
		this.loadCarSprites();
		ImageCache loader = this.game.imageMgr;
		if (GameCanvas2.instance.startStop) {
			car.walker.load(this.carSprites[carType],
					this.startSprites[carType], this.stopSprites[carType]);
		} else {
			car.walker.load(this.carSprites[carType], null, null);
		}

		ByteText lblTeamName;
		// Player3 numbers 0..3 fix both the name page (123..126) and the portrait (port1..port4). Any
		// other number is fatal.
		switch (carNumber) {
		case 0:
			lblTeamName = TextRenderer.getPageByIndex(123, null);
			car.name = lblTeamName;
			car.stwNumbers[0] = 0;
			break;
		case 1:
			lblTeamName = TextRenderer.getPageByIndex(124, null);
			car.name = lblTeamName;
			car.stwNumbers[0] = 1;
			break;
		case 2:
			lblTeamName = TextRenderer.getPageByIndex(125, null);
			car.name = lblTeamName;
			car.stwNumbers[0] = 0;
			break;
		case 3:
			lblTeamName = TextRenderer.getPageByIndex(126, null);
			car.name = lblTeamName;
			car.stwNumbers[0] = 1;
			break;
		default:
			GameCore.fatal("error setting player name!");
			break;
		}

		car.id = carNumber;
		car.colour = carType;

		// Here the portrait is chosen by carNumber, while initRace on a fresh start chooses it by
		// colour instead.
		switch (carNumber) {
		case 0:
			car.loadSprites(loader, "port1", 0);
			return;
		case 1:
			car.loadSprites(loader, "port2", 1);
			return;
		case 2:
			car.loadSprites(loader, "port3", 1);
			return;
		case 3:
			car.loadSprites(loader, "port4", 1);
			break;
		default:
			break;
		}

	}

	void showCardChoice() {
		SpriteImage[] icons;
		(icons = new SpriteImage[4])[0] = this.carSprites[0][2];
		icons[1] = this.carSprites[1][2];
		icons[2] = this.carSprites[2][2];
		icons[3] = this.carSprites[3][2];
		CardSelectMenu menu = new CardSelectMenu();
		// Shows every seated car with its colour icon. The choice comes back through onActivate
		// case 22, because state 22 is set right after the menu is pushed.
		menu.initCards(this.cars, this.board, false,
				false, -1, icons, true);
		this.game.stack.pushModeLater(menu);
		this.setState(22);
	}

	/**
	 * skip true leaves everything as it is. Otherwise modalResult -1 exits, and any other value
	 * seats the human in the chosen slot and colour, gives the other cars distinct random colours
	 * and slots, and fills startOrder.
	 */
	void loadSelection(boolean skip) {
		if (skip) {
			return;
		}

		int selection;
		if ((selection = this.game.modalResult) == -1) {
			this.exitRace();
			return;
		}

		// the selection packs lane, slot and car count into one int
		int lane = selection >> 16 & 0xff;
		int slot = selection >> 8 & 0xff;
		this.carCount = selection & 0xff;
		this.playerIndex = slot;
		this.startLane = lane;
		this.finishIndex = 0;
		this.singleRun = true;
		this.finishedCount = 0;
		this.cars[this.playerIndex].id = slot;
		this.cars[this.playerIndex].colour = this.startLane;
		this.setupCar(this.cars[this.playerIndex], this.startLane, slot);
		this.cars[this.playerIndex].computer = false;
		// The human car always goes first in startOrder. Its cars[] slot is nulled so the random
		// picks below cannot take it again.
		this.startOrder[0] = this.cars[this.playerIndex];
		this.cars[this.playerIndex] = null;
		int[] freeTypes = new int[4];
		int[] freeSlots = new int[4];

		for (int i = 0; i < 4; ++i) {
			freeTypes[i] = 1;
			freeSlots[i] = 1;
		}

		freeTypes[this.startLane] = 0;
		freeSlots[slot] = 0;

		// Seats other than the human's are set up in place. These cars must already exist in
		// cars[], which initNewGame or a load ensures.
		for (int i = 0; i < 4; ++i) {
			if (i != this.playerIndex) {
				int carType;
				do {
					carType = this.game.nextRandom() % 4;
				} while (freeTypes[carType] == 0);

				freeTypes[carType] = 0;
				int carSlot;
				for (carSlot = this.game.nextRandom() % 4; freeSlots[carSlot] == 0;
						carSlot = this.game.nextRandom() % 4) {
				}

				freeSlots[carSlot] = 0;
				this.setupCar(this.cars[i], carType, carSlot);
			}
		}

		// Fills startOrder[1..carCount-1] with random distinct cars. This needs carCount <= 4, or
		// the retry loop finds no non-null car.
		for (int i = 1; i < this.carCount; ++i) {
			int pick;
			for (pick = this.game.nextRandom() % 4; this.cars[pick] == null;
					pick = this.game.nextRandom() % 4) {
			}

			this.startOrder[i] = this.cars[pick];
			this.cars[pick] = null;
		}

		// startSpins is reset to -1 so that only spins recorded in this run count in the ordering
		// below.
		for (int i = 0; i < 4; ++i) {
			this.cars[i] = null;
			this.startSpins[i] = -1;
		}

		// Until the opening spins reorder them, seat order matches startOrder. startOrder[0] is
		// the human, so the scan below finds the human car at seat 0.
		for (int i = 0; i < this.carCount; ++i) {
			this.cars[i] = this.startOrder[i];
		}

		for (int i = 0; i < this.carCount; ++i) {
			if (!this.cars[i].computer) {
				this.playerIndex = i;
			}
		}
	}

	/**
	 * Gives each seat its rank in seat order, nulls seats beyond carCount and tells the engine
	 * which seat is human. It then starts the first round in state 2 at seat 0.
	 */
	void layoutCars() {
		this.engine.stopFollow();
		this.activeIndex = 0;

		for (int i = 0; i < this.carCount; ++i) {
			this.cars[i].sunk = true;
			if (!this.cars[i].computer) {
				this.playerIndex = i;
			}

			this.cars[i].setRank(i);
		}

		for (int i = this.carCount; i < 4; ++i) {
			this.cars[i] = null;
		}

		this.engine.setHumanPlayer(this.playerIndex);
		this.engine.selectPlayer(0);
		this.setState(2);
	}

	void advanceAndAnnounce() {
		this.advanceTurn();
		this.showTurnMessage(false, false, false);
	}

	Player3 getHumanCar() {
		return this.cars[this.playerIndex];
	}

	/**
	 * If the active walker's path is closed and its last waypoint opcode is not 24, the same car
	 * acts again. Otherwise the turn passes. The announcement is skipped in the first round, and
	 * when advanceTurn has already moved to state 11 for a lucky number.
	 */
	void checkNextTurn() {
		if (this.cars[this.activeIndex].walker.isPathClosed()
				&& this.cars[this.activeIndex].walker.getLastWaypoint().opcode != 24) {
			this.showMessage(true);
			return;
		}
		this.advanceTurn();
		if (!this.firstRound && this.state != 11 && this.state != 15) {
			this.showTurnMessage(false, false, false);
		}
	}

	/**
	 * Empty here. saveGame calls it last, after all fixed fields.
	 */
	void writeState(ByteArrayOutputStream os) {
	}

	/**
	 * Empty here. startOrResume calls it at the point that matches writeState.
	 */
	void readState(ByteArrayInputStream is) {
	}

	/**
	 * Entering state 1 hides the number, and state 3 hides both texts. State 15 starts a 250 ms
	 * timer, and state 29 runs the board's cheat check. State 20 resets the meter to 0 and shows
	 * the current spin, which needs the engine ready.
	 */
	final void setState(int newState) {
		this.state = newState;
		switch (this.state) {
		case 1:
			this.board.hideNumber();
			return;
		case 3:
			this.board.hideBottomText();
			this.board.hideTopTextNow();
			return;
		case 15:
			this.messageTimer.start(250);
			return;
		case 20:
			this.powerLevel = 0;
			this.board.hideBottomText();
			int spin = this.engine.getSpin();
			this.board.showNumber(spin, -1);
			return;
		case 29:
			this.board.checkCheatMode();
			break;
		default:
			break;
		}

	}

	/**
	 * Net worth is money plus the house's salePrice, or its price when salePrice is -1. The sort
	 * swaps only when strictly smaller, so equal worth keeps seat order. Worth [100, 300, 200]
	 * gives ranks 2, 0, 1 for seats 0, 1, 2.
	 */
	final void rankCars() {
		int[] worth = new int[4];
		int[] order = new int[4];

		for (int i = 0; i < 4; ++i) {
			worth[i] = -1;
			order[i] = i;
		}

		for (int i = 0; i < this.carCount; ++i) {
			Player3 car;
			int total = (car = this.cars[i]).money;
			if (car.house != null) {
				if (car.house.salePrice != -1) {
					total += car.house.salePrice;
				} else {
					total += car.house.price;
				}
			}

			worth[i] = total;
		}

		// bubble sort, richest first
		for (int i = 0; i < this.carCount; ++i) {
			for (int j = this.carCount - 1; j > i; --j) {
				if (worth[j - 1] < worth[j]) {
					int swap = worth[j];
					worth[j] = worth[j - 1];
					worth[j - 1] = swap;
					swap = order[j];
					order[j] = order[j - 1];
					order[j - 1] = swap;
				}
			}
		}

		for (int i = 0; i < this.carCount; ++i) {
			this.cars[order[i]].setRank(i);
		}

	}

	/**
	 * Centres the engine area in a 320-pixel-wide view. Its height is 240, minus the popup area
	 * when withHud is true. For example, width 400, height 200 and popupLeft 40 give offsets 40
	 * and 0, because the subtraction happens before the shift.
	 */
	private void layoutView(boolean withHud) {
		int width = this.engine.getWidth();
		int height = this.engine.getHeight();
		int viewHeight;
		if (withHud) {
			viewHeight = 240 - this.board.getPopupLeft();
		} else {
			viewHeight = 240;
		}

		this.engine.setViewport(-(320 - width >> 1), -(viewHeight - height >> 1), 320,
				viewHeight);
	}

	/**
	 * Shows the active car's share cards. While the intro is pending and proMode is off, it enters
	 * state 28, a full-height view without a frame, where onKeyDown's left and fire keys begin
	 * setup. In proMode it enters state 24, and otherwise state 12.
	 */
	final void showCareerDetail() {
		SlotListPanel slots = new SlotListPanel();
		slots.fillSlots(this.cars[this.activeIndex].stwCards);
		slots.done = false;
		slots.wrapAround = true;
		slots.showBackdrop = true;
		slots.font = GameCanvas2.instance.defaultFont;
		slots.title = new Label();
		slots.title.setText(TextRenderer.getPageByIndex(205, null));
		slots.title.wrap(slots.font, 280);
		GameCanvas2.instance.stack.pushModeLater(slots);
		if (this.game.isIntroPending() && !this.proMode) {
			this.setState(28);
			this.layoutView(false);
			this.board.disableFrame();
		} else if (this.proMode) {
			this.setState(24);
		} else {
			this.setState(12);
		}

	}
}
