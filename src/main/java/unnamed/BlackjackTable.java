package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BlackjackTable {

	private static int[] scratch = new int[4];
	private static MonopolyCanvas gameCanvas;

	private static GameState listener;

	private static BlackjackTable instance;

	private static boolean running;
	private static Player2[] seats = new Player2[4];
	private static int currentSeat;
	private static int previousSeat;
	private static int seatCount;
	
	private static int nextSeed = Rng.randomInt(Integer.MAX_VALUE);
	
	private static int[] rolls = new int[2];
	private static int rollTotal;
	private static int doubleStreak;
	private static boolean lastWasDouble;
	
	private static int[] chipValues = new int[7];

	private static int startingCash;
	private static int goSalary;
	private static boolean doubleOnGo;
	private static int parkingPot;
	private static int parkingPaid;
	private static int parkingRule;
	private static int lastDeck;

	private static int[] lastCard = new int[2];
	private static boolean[] jailCardOut = new boolean[2];
	private static int[][][] decks = new int[2][16][4];
	private static boolean movedByCard;
	private static boolean cardApplied;

	private static int[][] deckOrder = new int[2][16];
	private static int[] deckTop = new int[2];

	private static int dealtSquares;
	private static int housesPerHotel;
	private static int[] owner = new int[40];
	private static int[] houses = new int[40];
	private static int[] group = new int[40];
	private static int[] price = new int[40];
	private static int[] houseCost = new int[40];
	private static int[] mortgageValue = new int[40];
	private static int[][] rents = new int[40][6];

	private static boolean purchasable;
	private static int buildSeat;
	private static int pendingCost;
	private static int[] pendingHouses = new int[40];
	private static boolean previewing;

	private static boolean limitedHouses;
	private static int housesLeft;
	private static int hotelsLeft;
	private static int pendingHousesLeft;
	private static int pendingHotelsLeft;

	private static int[] tradeSeats = new int[2];
	private static int tradeCash;
	private static boolean[] tradeAccepted = new boolean[2];
	private static boolean[] inTrade = new boolean[40];
	private static boolean[] jailCardInTrade = new boolean[2];
	private static boolean tradePending;
	private static int savedTradeCash;
	private static boolean[] savedTradeAccepted = new boolean[2];
	private static boolean[] savedInTrade = new boolean[40];
	private static boolean[] savedJailCardInTrade = new boolean[2];

	private static int auctionRule;
	private static int auctionPrice;
	private static int auctionWinner;
	private static int auctionSquare;
	private static int auctionFirstBidder;
	private static int[] bids = new int[4];
	private static boolean decided;
	private static boolean tied;

	private static boolean auctionPending;

	private static int[][] tuningTable = new int[34][3];
	private static int[][] groupMarkup = new int[8][3];
	private static int[][] groupPreference = new int[8][3];
	private static int[][] fundingSteps = new int[9][3];
	private static int[] paidPrice = new int[40];
	private static int[] turnsHeld = new int[40];

	public static final int[] seatColors = { 255, 65280, 16711680, 16711935 };

	public static final int[] groupColors = { 0, 9718042, 114943, 15153341,
			15052034, 15335424, 16250880, 47616, 17824 };

	public BlackjackTable() {
		instance = this;
		seatCount = 2;
		startingCash = 1500;
		goSalary = 200;
		doubleOnGo = false;
		parkingRule = 0;
		dealtSquares = 0;
		housesPerHotel = 5;
		limitedHouses = true;
		auctionRule = 1;
		for (int i = 0; i < 2; i++) {
			deckTop[i] = 0;
			for (int j = 0; j < 16; j++) {
				deckOrder[i][j] = j;
			}
		}
		startingCash = 1500;
		goSalary = 200;
		doubleOnGo = false;
		parkingPot = 0;
		parkingPaid = 0;
		parkingRule = 0;
		dealtSquares = 0;
		housesPerHotel = 5;
		limitedHouses = true;
		auctionRule = 2;

		for (int i = 0; i < 4; i++) {
			seats[i] = new Player2();
		}
	}

	public static void setup(MonopolyCanvas canvas, GameState gameState) {
		listener = gameState;
		gameCanvas = canvas;

		for (int i = 0; i < 4; i++) {
			Player2 seat = seats[i];
			seat.board = instance;
			seat.seatIndex = i;
			seat.token = i;

			if (i == 0) {
				seat.human = true;
			} else {
				seat.human = false;
			}
		}

		for (int i = 0; i < 40; i++) {
			owner[i] = -1;
		}

		MonopolyCanvas.readInts(chipValues, 7, 267);
		MonopolyCanvas.readInts(group, 40, 256);
		MonopolyCanvas.readInts(price, 40, 257);
		MonopolyCanvas.readInts(houseCost, 40, 258);
		MonopolyCanvas.readInts(mortgageValue, 40, 259);
		MonopolyCanvas.readIntGrid(rents, 40, 6, 260);
		MonopolyCanvas.readIntGrid(decks[1], 16, 4, 262);
		MonopolyCanvas.readIntGrid(decks[0], 16, 4, 261);
		MonopolyCanvas.readIntGrid(tuningTable, 34, 3, 263);
		MonopolyCanvas.readIntGrid(groupMarkup, 8, 3, 264);
		MonopolyCanvas.readIntGrid(groupPreference, 8, 3, 265);
		MonopolyCanvas.readIntGrid(fundingSteps, 9, 3, 266);

		if (!MonopolyCanvas.loadGame())
			running = false;
	}

	public static void setStartingCash(int bet) {
		startingCash = bet;
	}

	public static int getStartingCash() {
		return startingCash;
	}

	public static void resetGame() {
		running = false;
		purchasable = false;

		for (int i = 0; i < 40; i++) {
			houses[i] = 0;
			// Squares whose group is 0 or less get owner -3, so they can never be bought; the others
			// start unowned at -1.
			if (group[i] <= 0)
				owner[i] = -3;
			else
				owner[i] = -1;
		}

		// Keeps a saved currentSeat that is still in range; anything else becomes -1, which
		// getCurrentSeat reads as seat 0.
		if (currentSeat < -1 || currentSeat >= seatCount)
			currentSeat = -1;

		previousSeat = -1;

		for (int i = 0; i < seatCount; i++) {
			Player2 seat = seats[i];
			seat.cash = startingCash;
			seat.position = 0;
			seat.previousPosition = 0;
			seat.wrapped = false;
			seat.jailTurns = -1;
			seat.incomeTax = -1;
			seat.creditor = -2;
			seat.outOfGame = false;
			seat.debt = 0;
			seat.turnsSinceTrade = 0;
			seat.jailCards[0] = false;
			seat.jailCards[1] = false;

			if (seat.human)
				seat.setSkill(2);
		}

		rollTotal = 0;
		doubleStreak = 0;
		lastWasDouble = false;
		nextSeed = Rng.randomInt(Integer.MAX_VALUE);
		lastDeck = -1;
		lastCard[0] = -1;
		lastCard[1] = -1;
		jailCardOut[0] = false;
		jailCardOut[1] = false;
		movedByCard = false;
		cardApplied = true;

		// Each deck gets a random top card and five full random passes of swaps over its 16
		// cards.
		for (int i = 0; i < 2; i++) {
			deckTop[i] = Rng.randomInt(16);

			for (int j = 0; j < 5; j++) {
				for (int k = 0; k < 16; k++) {
					int r = Rng.randomInt(16);
					int tmp = deckOrder[i][k];
					deckOrder[i][k] = deckOrder[i][r];
					deckOrder[i][r] = tmp;
				}

			}

		}

		// Starting sizes of the house and hotel pools that addHouse and removeHouse draw from.
		housesLeft = 32;
		hotelsLeft = 12;
		previewing = false;
		resetPending();
		auctionPending = false;
		resetAuction();
		tradePending = false;
		resetTrade();

		for (int i = 0; i < 40; i++) {
			paidPrice[i] = 0;
			turnsHeld[i] = 0;
		}

		if (dealtSquares > 0) {
			for (int i = 0; i < dealtSquares; i++) {
				for (int j = 0; j < seatCount; j++) {
					int slot = Rng.randomInt(40);

					// Walks forward from the random square until it finds an ownable free one; this
					// needs at least one square with group 0 or more and owner -1, or it never ends.
					while (group[slot] < 0 || owner[slot] != -1) {
						slot++;

						if (slot >= 40)
							slot -= 40;
					}

					setOwner(j, slot);
				}

			}

		}

		running = true;

		if (parkingRule == -1)
			parkingPot = 0;

		countGamePlayed();
	}

	public static void updateState() {
		if (!MonopolyCanvas.loadGame()) {
			running = false;
		}

		if (MonopolyCanvas.gamesPlayed == 0)
			countGamePlayed();
	}

	/**
	  * Must read fields in exactly the order save writes them; trade and auction state is reset
	  * rather than restored.
	 */
	public static void load(DataInputStream stream) throws IOException {
		for (int i = 0; i < 4; i++) {
			Player2 seat = seats[i];
			seat.token = stream.readInt();
			seat.cash = stream.readInt();
			seat.position = stream.readInt();
			seat.previousPosition = stream.readInt();
			seat.jailTurns = stream.readInt();
			seat.wrapped = stream.readBoolean();
			seat.rolled = stream.readBoolean();
			seat.outOfGame = stream.readBoolean();
			seat.creditor = stream.readInt();
			seat.debt = stream.readInt();
			seat.incomeTax = stream.readInt();

			for (int j = 0; j < 2; j++)
				seat.jailCards[j] = stream.readBoolean();

			seat.human = stream.readBoolean();
			seat.skill = stream.readInt();
			seat.tuning = stream.readInt();
			seat.turnsSinceTrade = stream.readInt();
			seat.count = stream.readInt();
			seat.lastTradeTarget = stream.readInt();
			seat.tradePartner = stream.readInt();
			seat.tradeSide = stream.readInt();

			for (int j = 0; j < 2; j++)
				seat.tradeValues[j] = stream.readInt();

			seat.givenValue = stream.readInt();
		}

		currentSeat = stream.readInt();
		previousSeat = stream.readInt();
		seatCount = stream.readInt();
		purchasable = stream.readBoolean();

		for (int i = 0; i < 2; i++)
			rolls[i] = stream.readInt();

		rollTotal = stream.readInt();
		doubleStreak = stream.readInt();
		lastWasDouble = stream.readBoolean();
		nextSeed = stream.readInt();
		startingCash = stream.readInt();
		goSalary = stream.readInt();
		doubleOnGo = stream.readBoolean();
		parkingPot = stream.readInt();
		parkingPaid = stream.readInt();
		parkingRule = stream.readInt();
		lastDeck = stream.readInt();

		for (int i = 0; i < 2; i++) {
			lastCard[i] = stream.readInt();
			jailCardOut[i] = stream.readBoolean();
			deckTop[i] = stream.readInt();

			for (int j = 0; j < 16; j++)
				deckOrder[i][j] = stream.readInt();
		}

		movedByCard = stream.readBoolean();
		cardApplied = stream.readBoolean();
		dealtSquares = stream.readInt();
		housesPerHotel = stream.readInt();

		for (int i = 0; i < 40; i++) {
			owner[i] = stream.readInt();
			houses[i] = stream.readInt();
		}

		buildSeat = stream.readInt();
		pendingCost = stream.readInt();

		for (int i = 0; i < 40; i++)
			pendingHouses[i] = stream.readInt();

		limitedHouses = stream.readBoolean();
		housesLeft = stream.readInt();
		hotelsLeft = stream.readInt();
		pendingHousesLeft = stream.readInt();
		pendingHotelsLeft = stream.readInt();
		previewing = false;
		tradePending = false;
		resetTrade();
		auctionRule = stream.readInt();
		auctionPending = false;
		resetAuction();

		for (int i = 0; i < 40; i++) {
			paidPrice[i] = stream.readInt();
			turnsHeld[i] = stream.readInt();
		}

		running = stream.readBoolean();
	}

	public static void save(DataOutputStream stream) throws IOException {
		for (int i = 0; i < 4; i++) {
			Player2 seat = seats[i];
			stream.writeInt(seat.token);
			stream.writeInt(seat.cash);
			stream.writeInt(seat.position);
			stream.writeInt(seat.previousPosition);
			stream.writeInt(seat.jailTurns);
			stream.writeBoolean(seat.wrapped);
			stream.writeBoolean(seat.rolled);
			stream.writeBoolean(seat.outOfGame);
			stream.writeInt(seat.creditor);
			stream.writeInt(seat.debt);
			stream.writeInt(seat.incomeTax);

			for (int j = 0; j < 2; j++)
				stream.writeBoolean(seat.jailCards[j]);

			stream.writeBoolean(seat.human);
			stream.writeInt(seat.skill);
			stream.writeInt(seat.tuning);
			stream.writeInt(seat.turnsSinceTrade);
			stream.writeInt(seat.count);
			stream.writeInt(seat.lastTradeTarget);
			stream.writeInt(seat.tradePartner);
			stream.writeInt(seat.tradeSide);

			for (int j = 0; j < 2; j++)
				stream.writeInt(seat.tradeValues[j]);

			stream.writeInt(seat.givenValue);
		}

		stream.writeInt(currentSeat);
		stream.writeInt(previousSeat);
		stream.writeInt(seatCount);
		stream.writeBoolean(purchasable);

		for (int i = 0; i < 2; i++)
			stream.writeInt(rolls[i]);

		stream.writeInt(rollTotal);
		stream.writeInt(doubleStreak);
		stream.writeBoolean(lastWasDouble);
		stream.writeInt(nextSeed);
		stream.writeInt(startingCash);
		stream.writeInt(goSalary);
		stream.writeBoolean(doubleOnGo);
		stream.writeInt(parkingPot);
		stream.writeInt(parkingPaid);
		stream.writeInt(parkingRule);
		stream.writeInt(lastDeck);

		for (int i = 0; i < 2; i++) {
			stream.writeInt(lastCard[i]);
			stream.writeBoolean(jailCardOut[i]);
			stream.writeInt(deckTop[i]);

			for (int j = 0; j < 16; j++)
				stream.writeInt(deckOrder[i][j]);
		}

		stream.writeBoolean(movedByCard);
		stream.writeBoolean(cardApplied);
		stream.writeInt(dealtSquares);
		stream.writeInt(housesPerHotel);

		for (int i = 0; i < 40; i++) {
			stream.writeInt(owner[i]);
			stream.writeInt(houses[i]);
		}

		stream.writeInt(buildSeat);
		stream.writeInt(pendingCost);

		for (int i = 0; i < 40; i++)
			stream.writeInt(pendingHouses[i]);

		stream.writeBoolean(limitedHouses);
		stream.writeInt(housesLeft);
		stream.writeInt(hotelsLeft);
		stream.writeInt(pendingHousesLeft);
		stream.writeInt(pendingHotelsLeft);
		stream.writeInt(auctionRule);

		for (int i = 0; i < 40; i++) {
			stream.writeInt(paidPrice[i]);
			stream.writeInt(turnsHeld[i]);
		}

		stream.writeBoolean(running);
	}

	public static boolean isRunning() {
		return running;
	}

	public static Player2 getSeat(int index) {
		if (index >= 0 && index < 4)
			return seats[index];
		else
			return null;
	}

	public static Player2 getCurrentSeat() {
		if (currentSeat == -1)
			return seats[0];
		else if (currentSeat >= 0 && currentSeat < 4)
			return seats[currentSeat];
		else
			return null;
	}

	public static int getCurrentIndex() {
		return currentSeat;
	}

	public static Player2 getNextSeat() {
		return seats[findNextSeat()];
	}

	public static int findNextSeat() {
		int seat = currentSeat;

		// The same seat keeps the turn only after a double, when it is still playing, solvent and
		// not freed by a double; otherwise the search moves to the next seat still in the game. This
		// loops forever if every seat is out of the game.
		if (currentSeat < 0 || seats[currentSeat].outOfGame
				|| !lastWasDouble
				|| seats[currentSeat].isBankrupt()
				|| seats[currentSeat].isFreedByDouble()) {
			do {
				seat = (seat + 1) % seatCount;
			} while (seat < 0 || seats[seat].outOfGame);
		}

		return seat;
	}

	public static int setCurrentIndex(int index) {
		// Stores index - 1 so that findNextSeat, which moves one step forward, lands on index;
		// returns index.
		return (currentSeat = index - 1) + 1;
	}

	public static void setSeatCount(int count) {
		seatCount = count;
	}

	public static int getSeatCount() {
		return seatCount;
	}

	public static int countActive() {
		int n = 0;

		for (int i = 0; i < seatCount; i++) {
			if (!seats[i].outOfGame)
				n++;
		}

		return n;
	}

	private static int countHumans() {
		int n = 0;

		for (int i = 0; i < seatCount; i++) {
			if (seats[i].human) n++;
		}

		return n;
	}

	public static boolean isPurchasable() {
		return purchasable;
	}

	public static boolean isGameOver() {
		int active = 0;
		boolean human = false;

		for (int i = 0; i < seatCount; i++) {
			if (seats[i].outOfGame)
				continue;

			active++;

			if (seats[i].human) human = true;
		}

		if (active > 1 && human)
			return false;
		else
			return true;
	}

	public static void finishGame() {
		running = false;
		int best = 0;
		int bestValue = seats[0].totalValue();

		for (int i = 1; i < seatCount; i++) {
			int v;

			if ((v = seats[i].totalValue()) > bestValue) {
				bestValue = v;
				best = i;
			}
		}

		currentSeat = best;

		if (countHumans() == 1) {
			if (seats[currentSeat].human) {
				MonopolyCanvas.gamesWon++;
				for (int i = 0; i < seatCount; i++) {

					if (!seats[i].human) {
						MonopolyCanvas.wonAgainst[seats[i].skill]++;
					}
				}
			}

			if (MonopolyCanvas.gamesPlayed == 0)
				countGamePlayed();
		}
	}

	public static int getChipValue(int index) {
		return chipValues[index];
	}

	public static void applyTransfer(int from, int to, int amount, int reason) {
		if (from != -1)
			seats[from].pay(to, amount);
		else if (to != -1)
			seats[to].repay(amount);

		if (running)
			listener.notifyChange(from, to, amount, reason);
	}

	public static int getSalaryDue() {
		if (seats[currentSeat].position == 0)
			return getSalaryOnGo();
		else
			return goSalary;
	}

	public static int getGoSalary() {
		return goSalary;
	}

	/**
	 * With doubleOnGo set, the amount is twice goSalary, e.g. 400 for a goSalary of 200.
	 */
	public static int getSalaryOnGo() {
		if (doubleOnGo)
			return goSalary << 1;
		else
			return goSalary;
	}

	public static void setGoSalary(int value) {
		goSalary = value;
	}

	public static boolean isDoubleOnGo() {
		return doubleOnGo;
	}

	public static void setDoubleOnGo(boolean value) {
		doubleOnGo = value;
	}

	public static int getParkingPot() {
		return parkingPot;
	}

	public static int getParkingRule() {
		return parkingRule;
	}

	public static void setParkingRule(int mode) {
		parkingRule = mode;

		if (mode == -1)
			parkingPot = 0;
		else
			parkingPot = mode;
	}

	public static void addToParkingPot(int amount) {
		if (parkingRule == -1)
			parkingPot += amount;
	}

	public static int rollDice(boolean countDoubles) {
		rollTotal = 0;
		// The dice use their own seed chain: the global generator state is saved, replaced with
		// nextSeed, and restored afterwards, so other calls to Rng do not change the next roll.
		int saved = Rng.randomInt(Integer.MAX_VALUE);
		Rng.seedRandom(nextSeed);

		for (int i = 0; i < 2; i++) {
			rolls[i] = Rng.randomInt(6) + 1;
			rollTotal += rolls[i];
		}

		// The double streak is only tracked when countDoubles is set; rollDice(false) from card
		// action 8 leaves it unchanged.
		if (countDoubles) {
			if (rolls[0] == rolls[1]) {
				lastWasDouble = true;
				doubleStreak++;
			} else {
				lastWasDouble = false;
			}
		}

		nextSeed = Rng.randomInt(Integer.MAX_VALUE);
		Rng.seedRandom(saved);
		return rollTotal;
	}

	public static int getRollTotal() {
		return rollTotal;
	}

	public static int getDie(int index) {
		return rolls[index];
	}

	public static boolean isLastWasDouble() {
		return lastWasDouble;
	}

	public static int getLastDeck() {
		return lastDeck;
	}

	public static int getLastCard() {
		if (lastDeck != -1) {
			return lastCard[lastDeck];
		} else {
			return -1;
		}
	}

	public static int getLastCardType() {
		if (lastDeck != -1) {
			if (lastCard[lastDeck] != -1)
				return decks[lastDeck][lastCard[lastDeck]][0];
			else
				return -1;

		} else
			return -1;
	}

	public static boolean isCardApplied() {
		return cardApplied;
	}

	public static boolean clearMovedByCard(boolean flag) {
		movedByCard = false;
		return false;
	}

	private static int drawCard(int deck, int seat, boolean flag) {
		int action = -1;

		// Draws the next card in the shuffled order, skipping type 11 while it is held and
		// skipping type 2 while another seat in the game cannot afford it; this loops forever if every
		// card is rejected.
		for (boolean again = true; again;) {
			deckTop[deck] = (deckTop[deck] + 1) % 16;
			again = false;
			action = deckOrder[deck][deckTop[deck]];

			// setJailCardInDeck stores the inverse, so jailCardOut is true while a type-11 card is held;
			// useJailCard puts it back, and the trade code moves the card between seats.
			if (decks[deck][action][0] == 11 && jailCardOut[deck]) {
				again = true;
				continue;
			}

			if (decks[deck][action][0] == 2) {
				for (int j = 0; j < seatCount; j++) {
					if (j != seat && !seats[j].outOfGame && !seats[j].canAfford(decks[deck][action][1]))
						again = true;
				}

			}
		}

		cardApplied = false;
		lastDeck = deck;
		lastCard[deck] = action;
		return action;
	}

	public static void applyCard() {
		if (lastDeck != -1 && lastCard[lastDeck] != -1) {
			int seat = currentSeat;
			int deck = lastDeck;

			cardApplied = true;
			int[] act = decks[deck][lastCard[lastDeck]];

			switch (act[0]) {
			case 1:
				applyTransfer(-1, seat, act[1], 4);
				break;

			case 3:
				applyTransfer(seat, -1, act[1], 4);
				break;

			case 6:
				Player2 p;
				int n = distance((p = seats[seat]).position, act[1]);
				seats[seat].advance(n);
				break;

			case 10:
				seats[seat].sendToJail();
				break;

			case 4:
				int total = 0;

				for (int j = 0; j < 40; j++) {
					if (owner[j] != seat)
						continue;

					if (hasHotel(j))
						total += act[2];
					else if (houses[j] > 0)
						total += act[1] * houses[j];
				}

				applyTransfer(seat, -1, total, 4);
				break;

			case 5:
				total = 0;

				for (int j = 0; j < seatCount; j++) {
					if (j != seat && !seats[j].outOfGame) {
						seats[j].repay(act[1]);
						total += act[1];
					}
				}

				applyTransfer(seat, -1, total, 4);
				// Writes the computed total back into the shared card table, overwriting act[2]
				// for later reads.
				act[2] = total;
				break;

			case 2:
				total = 0;

				for (int j = 0; j < seatCount; j++) {
					if (j == seat || seats[j].outOfGame)
						continue;

					seats[j].pay(-1, act[1]);
					total += act[1];
				}

				applyTransfer(-1, seat, total, 4);
				act[2] = total;
				break;

			case 7:
				int f = findNext(10, seats[seat].position);
				n = distance(seats[seat].position, f);
				seats[seat].advance(n);
				movedByCard = true;
				break;

			case 8:
				f = findNext(11, seats[seat].position);
				n = distance(seats[seat].position, f);
				seats[seat].advance(n);
				rollDice(false);
				movedByCard = true;
				break;

			case 9:
				int pos;
				// Moves back without calling advance, so a backward move never counts as passing
				// square 0.
				if ((pos = (p = seats[seat]).position - act[1]) < 0)
					pos += 40;

				p.previousPosition = p.position;
				p.position = pos;
				p.wrapped = false;
				break;

			case 11:
				setJailCardInDeck(deck, false);
				seats[seat].jailCards[deck] = true;
				break;
			}
		}
	}

	public static void setJailCardInDeck(int index, boolean inDeck) {
		jailCardOut[index] = !inDeck;
	}

	private static int distance(int from, int to) {
		int d;
		if ((d = to - from) < 0)
			d += 40;
		return d;
	}

	public static int nextTurn() {
		int c;
		if ((c = findNextSeat()) != currentSeat) {
			previousSeat = currentSeat;
			currentSeat = c;
			doubleStreak = 0;

			Player2 p;
			// The jail-turn counter of a jailed seat advances here; one freed by a double is reset
			// to -1 before its turn begins.
			if ((p = seats[currentSeat]).isInJail()) {
				p.jailTurns++;
			} else if (p.isFreedByDouble()) {
				p.jailTurns = -1;
			}

			p.wrapped = false;
			p.turnsSinceTrade++;
			p.incomeTax = -1;
			p.rolled = false;
			p.tradePartner = -1;

			int ts, id;
			int seat = currentSeat;
			ts = tuningTable[6][seats[seat].tuning];
			id = tuningTable[5][seats[seat].tuning];

			for (int i = 0; i < 40; i++) {
				int o;

				if ((o = owner[i]) == seat) {
					turnsHeld[i]++;
					// Once a seat's square has been held for at least as many turns as given by
					// tuningTable[5], its paid price moves toward the sell value by a weight of ts
					// percent, and it is cleared once the sell value reaches it; for ts = 25, a1 =
					// 100 and a paid price of 200, the new one is 175.
					if (turnsHeld[i] >= id && paidPrice[i] > 0) {
						int a1;
						if ((a1 = seats[o].sellValue(i, 0, false)) < paidPrice[i])
							paidPrice[i] = (ts * a1 + (100 - ts) * paidPrice[i]) / 100;
						else
							paidPrice[i] = 0;
					}
				} else if (o <= -1) {
					turnsHeld[i] = 0;
					paidPrice[i] = 0;
				}
			}

		} else {
			seats[currentSeat].rolled = false;
		}

		movedByCard = false;
		lastWasDouble = false;
		purchasable = false;
		return currentSeat;
	}

	public static int moveByRoll() {
		// A third double in a row sends the seat to jail instead of moving it.
		if (doubleStreak >= 3) {
			seats[currentSeat].sendToJail();
			return seats[currentSeat].position;
		} else {
			return seats[currentSeat].advance(rollTotal);
		}
	}

	public static int landOnSquare() {
		int d = seats[currentSeat].position;
		int result = 0;
		purchasable = false;

		if (group[d] > 0) {

			if (owner[d] == -1 || owner[d] == -2) {

				purchasable = true;
				result = 1;

			} else if (owner[d] != currentSeat) {

				Player2 sp = seats[currentSeat];
				int square = sp.position;
				int payee = owner[square];
				int payout = calcRent(square);
				applyTransfer(sp.seatIndex, payee, payout, 6);
				result = 2;

			} else {
				result = 0;
			}

		} else if (group[d] == -2) {

			drawCard(0, currentSeat, false);
			result = 4;

		} else if (group[d] == -3) {

			drawCard(1, currentSeat, false);
			result = 3;

		} else {
			Player2 sp;
			int paid;

			switch (d) {
			case 4:
				(sp = seats[currentSeat]).incomeTax = 200;

				applyTransfer(sp.seatIndex, -1, 200, 8);
				sp.creditor = -1;
				addToParkingPot(200);
				result = 7;
				break;

			case 38:
				applyTransfer((sp = seats[currentSeat]).seatIndex, -1, 100, 8);

				sp.creditor = -1;
				addToParkingPot(100);
				result = 8;
				break;

			case 20:
				if (parkingRule != 0) {
					applyTransfer(-1, currentSeat, parkingPot, 7);
					parkingPaid = parkingPot;

					if (parkingRule == -1)
						parkingPot = 0;

					paid = 1;
				} else {
					paid = 0;
				}

				if (paid != 0)
					result = 5;
				break;

			case 30:
				seats[currentSeat].sendToJail();
				result = 6;
				break;
			}
		}

		return result;
	}

	public static int getPrice(int index) {
		return price[index];
	}

	public static int calcRent(int index) {
		int payout = 0;
		int k = group[index];
		int count2;

		// A mortgaged square (houses -1) pays nothing.
		if ((count2 = houses[index]) == -1)
			return 0;

		if (k == 11) {
			// A utility's rent is the dice total times the first rate, or the second when one
			// seat owns every utility or a card made the move.
			if (!isWholeGroupOwned(11) && !movedByCard)
				payout = rents[index][0] * rollTotal;
			else
				payout = rents[index][1] * rollTotal;
		} else if (k == 10) {
			int d;

			// A railroad's rent depends on how many railroads the owner holds; it doubles when a
			// card made the move.
			if ((d = countOwned(k, owner[index])) >= 1)
				payout = rents[index][d - 1];

			if (movedByCard)
				payout <<= 1;
		} else if (k >= 1 && k <= 8) {
			if (hasHotel(index)) {
				payout = rents[index][5];
			} else {
				payout = rents[index][count2];

				// A colour square without houses pays double when one owner holds every square of
				// its group.
				if (count2 == 0 && isWholeGroupOwned(k))
					payout <<= 1;
			}
		}

		return payout;
	}

	public static int getRentAt(int index, int slot) {
		if (slot == -1)
			return 0;
		else
			return rents[index][slot];
	}

	public static int calcRentFor(int index, int slot) {
		int payout = 0;
		int k = group[index];

		if (slot == -1)
			return 0;

		if (k == 11) {
			if (isWholeGroupOwned(11))
				payout = rents[index][1];
			else
				payout = rents[index][0];
		} else if (k == 10) {
			int d;

			if ((d = countOwned(k, owner[index])) >= 1)
				payout = rents[index][d - 1];

		} else if (k >= 1 && k <= 8)
			if (slot >= housesPerHotel) {
				payout = rents[index][5];
			} else {
				payout = rents[index][slot];

				if (slot == 0 && isWholeGroupOwned(k))
					payout <<= 1;
			}

		return payout;
	}

	public static int getOwnerOf(int index) {
		return owner[index];
	}

	public static int getMortgageValue(int index) {
		return mortgageValue[index];
	}

	public static int getUnmortgageCost(int index) {
		// Mortgage value plus a tenth, rounded down: 250 gives 275.
		return mortgageValue[index] + mortgageValue[index] / 10;
	}

	public static boolean isMortgaged(int index) {
		if (houses[index] == -1)
			return true;
		else
			return false;
	}

	public static boolean setMortgaged(int index, boolean mortgaged) {
		if (houses[index] > 0) {
			return false;
		} else {
			// Only allowed while it has no houses; returns true when the square is now mortgaged.
			houses[index] = mortgaged ? -1 : 0;

			if (houses[index] == -1)
				return true;
			else
				return false;
		}
	}

	public static int getHouses(int index) {
		return houses[index];
	}

	public static int clearHouses(int index, int unused) {
		houses[index] = 0;
		return houses[index];
	}

	public static int sumHousesInGroup(int k) {
		int total = 0;

		for (int i = 0; i < 40; i++) {
			if (group[i] == k && !isMortgaged(i))
				total += houses[i];
		}

		return total;
	}

	public static boolean hasHotel(int index) {
		if (houses[index] >= housesPerHotel)
			return true;
		else
			return false;
	}

	public static int getHouseCost(int index) {
		return houseCost[index];
	}

	public static int countProperties(int seat) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (owner[i] == seat && group[i] > 0) n++;
		}

		return n;
	}

	public static int sumHouses(int seat) {
		int total = 0;

		for (int i = 0; i < 40; i++) {
			if (owner[i] == seat && group[i] > 0 && houses[i] > 0)
				total += houses[i];
		}

		return total;
	}

	public static int getGroup(int index) {
		return group[index];
	}

	/**
	  * True only when every square of group k shares one owner and the first of them is not -1;
	  * other negative owner codes still count as an owner here.
	 */
	public static boolean isWholeGroupOwned(int k) {
		int first = -1;

		for (int i = 0; i < 40; i++) {
			if (group[i] != k)
				continue;

			if (first == -1) {
				if (owner[i] == -1)
					return false;

				first = owner[i];
			} else {
				if (owner[i] != first)
					return false;
			}
		}

		return true;
	}

	public static boolean allOwnedBy(int k, int seat) {
		for (int i = 0; i < 40; i++) {
			if (group[i] == k && owner[i] != seat) return false;
		}

		return true;
	}

	public static int countDistinctOwners(int k) {
		int n = 0;
		boolean[] seen = { false, false, false, false };

		for (int i = 0; i < 40; i++) {
			// seen has four entries, so owner values must be seat indices from 0 to 3.
			if (group[i] == k && owner[i] > -1 && !seen[owner[i]]) {
				seen[owner[i]] = true;
				n++;
			}
		}

		return n;
	}

	public static int countOwned(int k, int seat) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (group[i] == k && owner[i] == seat) n++;
		}

		return n;
	}

	public static int countOthers(int k, int seat) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (group[i] == k && owner[i] != seat) n++;
		}

		return n;
	}

	public static int countGroupSquares(int k) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (group[i] == k) n++;
		}

		return n;
	}

	/**
	  * Returns the first square of group k strictly after from, wrapping past 39, or from itself
	  * after a full lap; -1 when there is none.
	 */
	public static int findNext(int k, int from) {
		int pos = from;
		int found = -1;

		for (int i = 0; i < 40; i++) {
			if (++pos >= 40) pos -= 40;

			if (group[pos] == k) {
				found = pos;
				break;
			}
		}

		return found;
	}

	public static int findPrev(int k, int from) {
		int pos = from;
		int found = -1;

		for (int i = 0; i < 40; i++) {
			if (--pos < 0) pos += 40;

			if (group[pos] == k) {
				found = pos;
				break;
			}
		}

		return found;
	}

	public static int findOtherOwner(int k, int seat) {
		for (int i = 0; i < 40; i++) {
			if (group[i] == k && owner[i] >= 0 && owner[i] != seat)
				return owner[i];
		}

		return -1;
	}

	public static void setOwner(int seat, int slot) {
		owner[slot] = seat;
	}

	public static void setDealtSquares(int value) {
		dealtSquares = value;
	}

	public static int getDealtSquares() {
		return dealtSquares;
	}

	public static void setHousesPerHotel(int value) {
		housesPerHotel = value;
	}

	public static int getHousesPerHotel() {
		return housesPerHotel;
	}

	public static void startBuilding(int seat) {
		buildSeat = seat;
		previewing = true;
		resetPending();
	}

	private static void resetPending() {
		pendingCost = 0;
		pendingHousesLeft = 0;
		pendingHotelsLeft = 0;

		for (int i = 0; i < 40; i++) {
			pendingHouses[i] = 0;
		}

	}

	public static void clearPreview() {
		previewing = false;
		resetPending();
	}

	/**
	 * Applies the preview only when buildSeat is a valid seat, previewing is set, and the seat can
	 * pay pendingCost; a negative pendingCost pays the seat instead.
	 */
	public static boolean commitPreview() {
		if (buildSeat >= 0 && buildSeat < seatCount && previewing) {
			if (!canPayPending()) {
				previewing = false;
				return false;
			} else {

				for (int i = 0; i < 40; i++) {
					if (owner[i] == buildSeat && pendingHouses[i] != 0)
						houses[i] += pendingHouses[i];
				}

				if (limitedHouses) {
					housesLeft += pendingHousesLeft;
					hotelsLeft += pendingHotelsLeft;
				}

				if (pendingCost > 0)
					applyTransfer(buildSeat, -1, pendingCost, 9);
				else
					applyTransfer(-1, buildSeat, -pendingCost, 9);

				previewing = false;
				return true;
			}
		} else {
			previewing = false;
			return false;
		}
	}

	public static boolean hasPendingHouses() {
		for (int i = 0; i < 40; i++) {
			if (owner[i] == buildSeat && pendingHouses[i] != 0)
				return true;
		}

		return false;
	}

	public static int getPendingHouses(int index) {
		return pendingHouses[index];
	}

	public static int getHousesPreview(int index) {
		if (previewing)
			return houses[index] + pendingHouses[index];
		else
			return houses[index];
	}

	public static int getHousesBeforePreview(int index) {
		// Reads the other way round from getHousesPreview: it subtracts the delta only when no
		// preview is active.
		if (previewing)
			return houses[index];
		else
			return houses[index] - pendingHouses[index];
	}

	public static int getPendingCost() {
		return pendingCost;
	}

	public static boolean canPayPending() {
		return seats[buildSeat].canAfford(pendingCost);
	}

	public static int sellGroupHouses(int k) {
		int pc = countGroupSquares(k);
		int slotA = 0;
		int total = 0;
		int seatFound = -1;
		int f;

		if (k >= 1 && k <= 8) {
			for (int i = 0; i < pc; i++) {
				// Walks the board from square 0, so each of the pc squares of group k is visited
				// exactly once in board order.
				slotA = f = findNext(k, slotA);
				seatFound = owner[f];

				int pay = 0;
				int gain;

				if (previewing) {
					if (seatFound == buildSeat && (gain = houses[f]
							+ pendingHouses[f]) > 0) {
						// A square exactly at housesPerHotel returns one hotel to the pool, while smaller
						// counts return one house per house.
						if (limitedHouses)
							if (gain == housesPerHotel)
								pendingHotelsLeft++;
							else
								pendingHousesLeft += gain;

						// Pending houses are refunded at the full house cost; a square that was mortgaged
						// keeps one unit of the increase, because lifting the mortgage is not refunded
						// here.
						if (pendingHouses[f] > 0) {
							int adj = pendingHouses[f];

							if (houses[f] == -1) {
								adj--;
								pendingHouses[f] = 1;
							} else {
								pendingHouses[f] = 0;
							}

							pay += adj * houseCost[f];
						}

						// The houses that remain are sold back at half the house cost, and pendingHouses
						// is set so that the previewed count becomes zero.
						if (houses[f] + pendingHouses[f] > 0) {
							pay += (houses[f] + pendingHouses[f])
									* (houseCost[f] >> 1);
							pendingHouses[f] = -houses[f];
						}

						total += pay;
					}
				} else if ((gain = houses[f]) > 0) {
					if (limitedHouses)
						if (houses[f] == housesPerHotel)
							hotelsLeft++;
						else
							housesLeft += houses[f];

					int adj = gain * (houseCost[f] >> 1);
					houses[f] = 0;
					total += adj;
				}
			}

			// In preview, only pendingCost changes; otherwise the whole total goes to the owner
			// of the last square visited.
			if (previewing)
				pendingCost -= total;
			else
				applyTransfer(-1, seatFound, total, 9);

			return total;
		} else {
			return 0;
		}
	}

	public static int mostBuiltSquare(int k) {
		int slots = countGroupSquares(k);
		int best = -1;
		int bestValue = -2;
		int prev = 0;

		for (int i = 0; i < slots; i++) {
			int f;

			// Compares and keeps the preview count, so an open preview's changes count.
			if (getHousesPreview(f = findNext(k, prev)) > bestValue) {
				bestValue = getHousesPreview(f);
				best = f;
			}

			prev = f;
		}

		return best;
	}

	public static int addHouse(int index, boolean apply) {
		int k = group[index];
		int p = countGroupSquares(k);
		int slot = 0;
		int delta = 0;

		if (owner[index] != buildSeat || group[index] <= 0)
			return 0;

		int n = 0;

		// Squares of the same group, the requested one placed last
		int i;
		// Collects the other squares of group k into scratch by walking the board from square 0; with
		// p squares this leaves p - 1 entries, and scratch holds four, so a group may have at most
		// four squares.
		for (i = 0; i < p; i++) {
			if ((slot = findNext(k, slot)) != index) {
				scratch[n] = slot;
				n++;
			}
		}

		// The requested square always ends up last in scratch, so the target count is only raised
		// when that square is reached and every earlier square of the group is brought up to it first.
		scratch[p - 1] = index;
		int cnt = houses[index] + pendingHouses[index];
		int accum = 0;

		// Houses are only built on colour groups 1 to 8, and only when buildSeat owns every square of
		// the group; otherwise the target count drops to zero and nothing is raised.
		if ((group[index] < 1 || group[index] > 8 || !allOwnedBy(k, buildSeat))
				&& cnt > 0)
			cnt = 0;

		for (i = 0; i < p; i++) {
			int s;

			if ((s = scratch[i]) == index && cnt < housesPerHotel)
				cnt++;

			if ((group[s] < 1 || group[s] > 8 || !allOwnedBy(k, buildSeat))
					&& cnt > 0)
				cnt = 0;

			if (group[s] > 8 && cnt > 0)
				cnt = 0;

			if (houses[s] + pendingHouses[s] < cnt
					&& owner[s] == buildSeat
					&& (!auctionPending || pendingHouses[s] < 0)) {
				int step;

				// A mortgaged square is first brought to zero at its mortgage value, and a
				// square mortgaged before this preview also pays the extra tenth, the same figure as
				// getUnmortgageCost; for a mortgage value of 200 that is 220.
				if (houses[s] + pendingHouses[s] == -1) {
					step = 0 + mortgageValue[s];

					if (houses[s] == -1)
						step += mortgageValue[s] / 10;
				} else if (pendingHouses[s] < 0) {
					step = 0 + (houseCost[s] >> 1);
				} else {
					step = 0 + houseCost[s];
				}

				// Stops when the seat cannot pay the running total; a seat already below zero may
				// still undo pending decreases.
				if (!seats[buildSeat].canAfford(pendingCost + accum + step)
						&& (pendingHouses[s] >= 0 || seats[buildSeat].cash >= 0))
					break;

				// Stops when the bank's pool is empty: housesLeft for ordinary steps, hotelsLeft for
				// the step that reaches housesPerHotel.
				if (limitedHouses && houses[s] + pendingHouses[s] >= 0
						&& (houses[s] + pendingHouses[s] + 1 == housesPerHotel ? hotelsLeft
								+ pendingHotelsLeft
								<= 0
								: housesLeft + pendingHousesLeft <= 0))
					break;

				accum += step;
				if (apply) {
					pendingHouses[s]++;
				} else {
					delta = 1;
				}

				// Reaching housesPerHotel takes one hotel from the pool and gives back housesPerHotel - 1
				// houses; any other positive step takes one house.
				if (limitedHouses && apply) {
					if (houses[s] + pendingHouses[s] == housesPerHotel) {
						pendingHotelsLeft--;
						pendingHousesLeft += housesPerHotel - 1;
					} else if (houses[s] + pendingHouses[s] > 0) {
						pendingHousesLeft--;
					}
				} else if (apply) {
					pendingHousesLeft = -1;
				}
			}
		}

		if (apply) pendingCost += accum;

		// The dry run (apply false) returns at least 1 when a step is possible, even if it would
		// cost nothing.
		if (delta != 0 && accum == 0) accum = 1;

		return accum;
	}

	public static int buildHouse(int index) {
		return addHouse(index, true);
	}

	public static int removeHouse(int index, boolean apply) {
		int k = group[index];
		int p = countGroupSquares(k);
		int slot = 0;
		int delta = 0;

		if (owner[index] != buildSeat || group[index] <= 0)
			return 0;

		int n = 0;

		int i;
		for (i = 0; i < p; i++) {
			if ((slot = findNext(k, slot)) != index) {
				scratch[n] = slot;
				n++;
			}
		}

		scratch[p - 1] = index;
		int cnt = houses[index] + pendingHouses[index];
		int accum = 0;

		for (i = 0; i < p; i++) {
			int s;

			// The requested square drops by one, to no lower than -1, and other squares higher than
			// the new target come down with it, so counts within a group stay level.
			if ((s = scratch[i]) == index && cnt > -1)
				cnt--;

			if (houses[s] + pendingHouses[s] > cnt && owner[s] == buildSeat) {
				// Leaving housesPerHotel hands back housesPerHotel - 1 houses, so the step is refused
				// when the house pool cannot cover them.
				if (limitedHouses && houses[s] + pendingHouses[s] == housesPerHotel
						&& housesLeft + pendingHousesLeft < housesPerHotel - 1) break;

				// Going from zero to -1 credits the mortgage value, plus a tenth for a square mortgaged
				// before this preview; other steps credit half the house cost, or the full house cost
				// when a pending house is being undone.
				if (houses[s] + pendingHouses[s] == 0) {
					accum += mortgageValue[s];

					if (houses[s] == -1)
						accum += mortgageValue[s] / 10;
				} else if (pendingHouses[s] <= 0)
					accum += houseCost[s] >> 1;
				else
					accum += houseCost[s];

				if (apply) {
					pendingHouses[s]--;
				} else {
					delta = 1;
				}

				if (limitedHouses && apply) {
					if (houses[s] + pendingHouses[s] + 1 == housesPerHotel) {
						pendingHotelsLeft++;
						pendingHousesLeft -= housesPerHotel - 1;
					} else if (houses[s] + pendingHouses[s] >= 0) {
						pendingHousesLeft++;
					}
				} else if (apply) {
					pendingHousesLeft = 1;
				}
			}
		}

		if (apply) pendingCost -= accum;

		// As in addHouse, the dry run reports a possible step as at least -1; the result is the
		// negated credit.
		if (delta != 0 && accum == 0) accum = -1;

		return -accum;
	}

	public static int sellHouse(int index) {
		return removeHouse(index, true);
	}

	public static int getBuildSeat() {
		return buildSeat;
	}

	public static Player2 getBuildPlayer() {
		if (buildSeat >= 0 && buildSeat < seatCount)
			return getSeat(buildSeat);
		else
			return null;
	}

	public static int getHousesLeft() {
		return housesLeft + pendingHousesLeft;
	}

	public static int getHotelsLeft() {
		return hotelsLeft + pendingHotelsLeft;
	}

	public static boolean isLimitedHouses() {
		return limitedHouses;
	}

	public static void setLimitedHouses(boolean value) {
		limitedHouses = value;
	}

	public static int getRentPreview(int index) {
		return calcRentFor(index, houses[index] + pendingHouses[index]);
	}

	public static void startTrade(int first, int second) {
		tradeSeats[0] = first;
		tradeSeats[1] = second;
		seats[first].setTradeSide(0);
		seats[second].setTradeSide(1);
		resetTrade();
		tradePending = true;
	}

	/**
	  * Only runs once both sides have accepted; any change to the squares, cash or jail cards
	  * in the trade clears the acceptance through clearTradeAccepted.
	 */
	public static boolean applyTrade() {
		if (!tradePending || !tradeAccepted[0] || !tradeAccepted[1])
			return false;

		for (int i = 0; i < 2; i++)
			seats[tradeSeats[i]].valueTrade();

		if (tradeCash > 0)
			applyTransfer(tradeSeats[0], tradeSeats[1], tradeCash, 1);
		else if (tradeCash < 0)
			applyTransfer(tradeSeats[1], tradeSeats[0], -tradeCash, 1);

		for (int i = 0; i < 40; i++) {
			if (inTrade[i]) {
				int side, other;

				if (seats[tradeSeats[0]].isOwnedBy(i)) {
					side = 1;
					other = 0;
				} else if (seats[tradeSeats[1]].isOwnedBy(i)) {
					side = 0;
					other = 1;
				} else {
					continue;
				}

				int seatIdx = tradeSeats[side];
				int cv = seats[seatIdx].valueSquare(i, seatIdx);
				// The new paid price scales the square's value by the ratio of the two trade values, and
				// divides by zero when the other side's value is 0.
				int amount = cv * seats[seatIdx].tradeValues[side];

				setPaidPrice(i, amount / seats[seatIdx].tradeValues[other]);
			}
		}

		for (int i = 0; i < 40; i++) {
			if (inTrade[i]) {
				int other;

				if (seats[tradeSeats[0]].isOwnedBy(i)) {
					other = tradeSeats[1];
				} else if (seats[tradeSeats[1]].isOwnedBy(i)) {
					other = tradeSeats[0];
				} else {
					continue;
				}

				// Houses on a group are sold off before its square changes hands.
				if (sumHousesInGroup(group[i]) > 0)
					sellGroupHouses(group[i]);

				owner[i] = other;
			}
		}

		for (int i = 0; i < 2; i++) {
			if (!jailCardInTrade[i])
				continue;

			int from, to;

			if (seats[tradeSeats[0]].jailCards[i]) {
				from = tradeSeats[0];
				to = tradeSeats[1];
			} else {
				if (!seats[tradeSeats[1]].jailCards[i])
					continue;

				from = tradeSeats[1];
				to = tradeSeats[0];
			}

			seats[to].jailCards[i] = true;
			seats[from].jailCards[i] = false;
		}

		tradePending = false;
		return true;
	}

	public static void resetTrade() {
		tradeCash = 0;
		savedTradeCash = 0;
		tradePending = false;

		for (int i = 0; i < 2; i++) {
			tradeAccepted[i] = false;
			savedTradeAccepted[i] = false;
		}

		for (int i = 0; i < 40; i++) {
			inTrade[i] = false;
			savedInTrade[i] = false;
		}

		for (int i = 0; i < 2; i++) {
			jailCardInTrade[i] = false;
			savedJailCardInTrade[i] = false;
		}

	}

	public static boolean isTradePending() {
		return tradePending;
	}

	public static void setTradeAccepted(int index, boolean accepted) {
		tradeAccepted[index] = accepted;
	}

	public static boolean isTradeAccepted(int index) {
		return tradeAccepted[index];
	}

	public static void setTradePartner(int seat, int unused) {
		tradeSeats[1] = seat;
		seats[seat].setTradeSide(1);
		boolean saved = tradePending;
		resetTrade();
		tradePending = saved;
	}

	public static int getTradeSeat(int index) {
		return tradeSeats[index];
	}

	public static Player2 getTradePlayer(int index) {
		if (tradeSeats[index] >= 0 && tradeSeats[index] < seatCount)
			return getSeat(tradeSeats[index]);
		else
			return null;
	}

	public static void saveTrade() {
		savedTradeCash = tradeCash;

		for (int i = 0; i < 40; i++)
			savedInTrade[i] = inTrade[i];

		for (int i = 0; i < 2; i++)
			savedJailCardInTrade[i] = jailCardInTrade[i];

	}

	/**
	  * savedTradeAccepted is never filled in by saveTrade, so restoring always clears the acceptance.
	 */
	public static void restoreTrade() {
		tradeCash = savedTradeCash;

		for (int i = 0; i < 2; i++)
			tradeAccepted[i] = savedTradeAccepted[i];

		for (int i = 0; i < 40; i++)
			inTrade[i] = savedInTrade[i];

		for (int i = 0; i < 2; i++)
			jailCardInTrade[i] = savedJailCardInTrade[i];

	}

	public static boolean markForTrade(int index, boolean marked) {
		int seat = owner[index];

		if (tradeSeats[0] != seat && tradeSeats[1] != seat)
			return false;
		else {
			inTrade[index] = marked;
			clearTradeAccepted();
			return true;
		}
	}

	public static boolean isInTrade(int index) {
		return inTrade[index];
	}

	public static int countInTrade(int side) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (inTrade[i] && (side == -1 || tradeSeats[side] == owner[i]))
				n++;
		}

		return n;
	}

	public static boolean hasBuildingsInTrade(int side) {
		for (int i = 0; i < 40; i++) {
			if (inTrade[i] && (side == -1 || tradeSeats[side] == owner[i])
					&& sumHousesInGroup(group[i]) > 0)
				return true;
		}

		return false;
	}

	public static boolean hasMortgagedInTrade(int side) {
		for (int i = 0; i < 40; i++) {
			if (inTrade[i] && (side == -1 || tradeSeats[side] == owner[i])
					&& isMortgaged(i))
				return true;
		}

		return false;
	}

	public static boolean setJailCardInTrade(int index, boolean inTrade) {
		if (!seats[tradeSeats[0]].jailCards[index]
				&& !seats[tradeSeats[1]].jailCards[index]) {
			return false;
		}

		jailCardInTrade[index] = inTrade;
		clearTradeAccepted();
		return inTrade;
	}

	public static boolean isJailCardInTrade(int index) {
		return jailCardInTrade[index];
	}

	/**
	  * Limits the payment to what the paying seat has, or to 0 when its cash is negative; a
	  * positive value means seat tradeSeats[0] pays.
	 */
	public static int setTradeCash(int value) {
		if (value > 0 && !seats[tradeSeats[0]].canAfford(value)) {
			if (seats[tradeSeats[0]].cash >= 0)
				value = seats[tradeSeats[0]].cash;
			else
				value = 0;
		} else if (value < 0 && !seats[tradeSeats[1]].canAfford(-value)) {
			if (seats[tradeSeats[1]].cash >= 0)
				value = -seats[tradeSeats[1]].cash;
			else
				value = 0;
		}

		if (tradeCash != value) {
			tradeCash = value;
			clearTradeAccepted();
		}

		return value;
	}

	public static int getTradeCash() {
		return tradeCash;
	}

	private static void clearTradeAccepted() {
		for (int i = 0; i < 2; i++)
			tradeAccepted[i] = false;
	}

	public static void setAuctionRule(int value) {
		auctionRule = value;
	}

	public static int getAuctionRule() {
		return auctionRule;
	}

	public static boolean startAuction(int index) {
		auctionSquare = index;
		resetAuction();
		auctionFirstBidder = (currentSeat + 1) % seatCount;
		auctionPending = true;
		return true;
	}

	public static int endAuction() {
		if (!auctionPending)
			return -1;

		if (!decided) decideWinner();

		auctionPending = false;

		// A negative auctionWinner leaves the square without an owner (-1) and charges nobody.
		if (auctionWinner < 0) {
			owner[auctionSquare] = -1;
			return auctionWinner;
		}

		applyTransfer(auctionWinner, -1, auctionPrice, 10);
		setPaidPrice(auctionSquare, auctionPrice);
		owner[auctionSquare] = auctionWinner;
		return auctionWinner;
	}

	public static boolean isAuctionPending() {
		return auctionPending;
	}

	public static int getAuctionSquare() {
		return auctionSquare;
	}

	public static int getAuctionPrice() {
		return auctionPrice;
	}

	public static int getAuctionWinner() {
		return auctionWinner;
	}

	public static boolean isTied() {
		return tied;
	}

	private static void resetAuction() {
		auctionWinner = -1;
		auctionPrice = 0;
		decided = false;
		tied = false;

		for (int i = 0; i < 4; i++) {
			if (i < seatCount && !seats[i].outOfGame)
				bids[i] = 0;
			else
				bids[i] = -1;
		}

	}

	public static int getBid(int index) {
		return bids[index];
	}

	public static int placeBid(int seat, int value) {
		// A bid the seat cannot afford is capped at its cash.
		if (!seats[seat].canAfford(value)) {
			value = seats[seat].cash;
		}

		bids[seat] = value;

		// Bids of zero or less only trigger a new decision under rule 1.
		if (value > 0 || auctionRule == 1) {
			decided = false;
			decideWinner();
		}

		return value;
	}

	public static int decideWinner() {
		// Scans starting from auctionFirstBidder, so on equal bids the seat found first after the
		// seat whose turn it is wins.
		int best, i = best = auctionFirstBidder;
		int second = i;
		int tie = 0;

		// Under rule 1 nothing is decided while any seat in the game still has a bid of 0.
		if (auctionRule == 1) {
			for (int j = 0; j < seatCount; j++) {
				if (bids[j] == 0 && !seats[j].outOfGame)
					return -1;
			}

		}

		for (int j = 1; j < seatCount; j++) {
			i = (i + 1) % seatCount;

			if (bids[i] > bids[best])
				best = i;
		}

		int j = auctionFirstBidder;

		if (best == j)
			second = (j + 1) % seatCount;

		// Looks for the second highest bid among seats in the game other than best; if best is
		// auctionFirstBidder itself, the scan starts from the next seat.
		for (int k = 0; k < seatCount; k++) {
			if ((j = (j + 1) % seatCount) != best
					&& bids[j] > bids[second]
					&& !seats[j].outOfGame)
				second = j;
		}

		decided = true;
		int value;


		// No positive bid means no winner: auctionWinner is -2 when the best bid is negative and -1
		// when it is zero.
		if (bids[best] <= 0) {
			if (bids[best] < 0)
				auctionWinner = -2;
			else
				auctionWinner = -1;

			value = 0;

		} else if (bids[second] == bids[best]) {
			tied = true;
			auctionWinner = best;
			value = bids[best];

			// Under rule 1 a tie sets auctionWinner to -3, drops the seats below the tied bid to -1,
			// and resets the others to 0 for another round.
			if (auctionRule == 1) {
				auctionWinner = -3;

				for (int k = 0; k < seatCount; k++) {
					if (bids[k] < value)
						bids[k] = -1;
					else
						bids[k] = 0;
				}

				auctionPrice = 0;
				return auctionWinner;
			}

		} else {
			tied = false;
			auctionWinner = best;

			// Except under rule 2, the winner pays the second highest bid plus 10 when that is
			// lower than its own bid; for example, 150 against 80 pays 90.
			if (bids[second] + 10 <= bids[best] && auctionRule != 2)
				value = bids[second] + 10;
			else
				value = bids[best];
		}

		if (value < 0) value = 0;

		// auctionPrice only ever rises within one auction.
		if (value > auctionPrice)
			auctionPrice = value;

		// Any seat in the game whose raisableCash is below the current price is knocked out with a bid
		// of -1.
		for (int k = 0; k < seatCount; k++) {
			if (bids[k] == -1 || seats[k].outOfGame)
				continue;

			int b = seats[k].raisableCash();

			if (auctionPrice > b) bids[k] = -1;

		}

		return auctionWinner;
	}

	public static int findAuctionSquare(int index) {
		int k = 0;
		int found = -1;

		for (int i = 0; i < 40; i++) {
			if (++k >= 40) k -= 40;

			if (owner[k] == -2) {
				found = k;
				break;
			}
		}

		return found;
	}

	public static void clearStats() {
		MonopolyCanvas.gamesPlayed = 0;
		MonopolyCanvas.gamesWon = 0;

		for (int i = 0; i < 3; i++){
			MonopolyCanvas.playedAgainst[i] = 0;
			MonopolyCanvas.wonAgainst[i] = 0;
		}
	}

	private static void countGamePlayed() {
		if (countHumans() == 1) {
			MonopolyCanvas.gamesPlayed++;

			for (int i = 0; i < seatCount; i++) {

				if (!seats[i].human) {
					MonopolyCanvas.playedAgainst[seats[i].skill]++;
				}
			}
		}
	}

	public static int getStat(int index) {
		switch (index) {
		case -4:
			return sumGamesWon();

		case -3:
			return MonopolyCanvas.gamesPlayed;

		case -2:
			return MonopolyCanvas.gamesWon;

		case -1:
			return sumGamesPlayed();
		}

		// Stats from index 0 up: even indexes read games played, odd ones games won, against the
		// computer skill index / 2; skill 3 gives the total.
		boolean odd = (index & 1) != 0;
		int half = index >> 1;

		if (odd) {
			return half != 3 ? MonopolyCanvas.wonAgainst[half] : sumGamesWon();
		} else {
			return half != 3 ? MonopolyCanvas.playedAgainst[half] : sumGamesPlayed();
		}
	}

	private static int sumGamesPlayed() {
		int total = 0;

		for (int i = 0; i < 3; i++)
			total += MonopolyCanvas.playedAgainst[i];

		return total;
	}

	private static int sumGamesWon() {
		int total = 0;

		for (int i = 0; i < 3; i++) total += MonopolyCanvas.wonAgainst[i];

		return total;
	}

	public static int getTuning(int row, int col) {
		return tuningTable[row][col];
	}

	public static int getGroupMarkup(int row, int col) {
		// Rows are 1-based; out of range, groupMarkup gives 0 and groupPreference returns the row itself.
		if (row >= 1 && row <= 8)
			return groupMarkup[row - 1][col];
		else
			return 0;
	}

	public static int getFavouredGroup(int row, int col) {
		if (row >= 1 && row <= 8)
			return groupPreference[row - 1][col];
		else
			return row;
	}

	public static int getPaidPrice(int index) {
		return paidPrice[index];
	}

	public static void setPaidPrice(int index, int value) {
		paidPrice[index] = value;
		turnsHeld[index] = 0;
	}

	public static int getTurnsHeld(int index) {
		return turnsHeld[index];
	}

	public static int getFundingStep(int row, int col) {
		return fundingSteps[row][col];
	}

	public static void closeOffer(int seat, int slot, boolean bought) {
		if (bought)
			owner[slot] = seat;

		purchasable = false;
	}
}
