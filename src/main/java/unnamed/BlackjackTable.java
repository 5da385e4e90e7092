package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BlackjackTable {

	private static int[] scratch = new int[4];
	private static MonopolyCanvas stats;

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
	
	private static int[] cardValues = new int[7];

	private static int stake;
	private static int maxBet;
	private static boolean doubling;
	private static int insuranceBet;
	private static int insurancePaid;
	private static int insuranceMode;
	private static int lastSplit;

	private static int[] lastAction = new int[2];
	private static boolean[] actionFlags = new boolean[2];
	private static int[][][] actionTable = new int[2][16][4];
	private static boolean pending;
	private static boolean awaitingAction;

	private static int[][] shuffleOrder = new int[2][16];
	private static int[] cursor = new int[2];

	private static int mode;
	private static int minCount;
	private static int[] owner = new int[40];
	private static int[] count = new int[40];
	private static int[] kind = new int[40];
	private static int[] cost = new int[40];
	private static int[] weight = new int[40];
	private static int[] baseValue = new int[40];
	private static int[][] payouts = new int[40][6];

	private static boolean purchasable;
	private static int focusSeat;
	private static int pendingChips;
	private static int[] pendingDelta = new int[40];
	private static boolean previewing;

	private static boolean enabled;
	private static int winCount;
	private static int loseCount;
	private static int pendingWins;
	private static int pendingLosses;

	private static int[] pairSeats = new int[2];
	private static int pairBalance;
	private static boolean[] ready = new boolean[2];
	private static boolean[] marked = new boolean[40];
	private static boolean[] doubled = new boolean[2];
	private static boolean pairPending;
	private static int savedBalance;
	private static boolean[] savedReady = new boolean[2];
	private static boolean[] savedMarked = new boolean[40];
	private static boolean[] savedDoubled = new boolean[2];

	private static int rule;
	private static int splitX;
	private static int splitY;
	private static int splitIndex;
	private static int splitNext;
	private static int[] scores = new int[4];
	private static boolean decided;
	private static boolean tied;

	private static boolean splitPending;

	private static int[][] tableA = new int[34][3];
	private static int[][] tableB = new int[8][3];
	private static int[][] tableC = new int[8][3];
	private static int[][] tableD = new int[9][3];
	private static int[] results = new int[40];
	private static int[] resultCounts = new int[40];

	public static final int[] colorMasks = { 255, 65280, 16711680, 16711935 };

	public static final int[] cardColors = { 0, 9718042, 114943, 15153341,
			15052034, 15335424, 16250880, 47616, 17824 };

	public BlackjackTable() {
		instance = this;
		seatCount = 2;
		stake = 1500;
		maxBet = 200;
		doubling = false;
		insuranceMode = 0;
		mode = 0;
		minCount = 5;
		enabled = true;
		rule = 1;
		for (int i = 0; i < 2; i++) {
			cursor[i] = 0;
			for (int j = 0; j < 16; j++) {
				shuffleOrder[i][j] = j;
			}
		}
		stake = 1500;
		maxBet = 200;
		doubling = false;
		insuranceBet = 0;
		insurancePaid = 0;
		insuranceMode = 0;
		mode = 0;
		minCount = 5;
		enabled = true;
		rule = 2;

		for (int i = 0; i < 4; i++) {
			seats[i] = new Player2();
		}
	}

	public static void setup(MonopolyCanvas canvas, GameState gameState) {
		listener = gameState;
		stats = canvas;

		for (int i = 0; i < 4; i++) {
			Player2 seat = seats[i];
			seat.board = instance;
			seat.side = i;
			seat.lastMove = i;

			if (i == 0) {
				seat.human = true;
			} else {
				seat.human = false;
			}
		}

		for (int i = 0; i < 40; i++) {
			owner[i] = -1;
		}

		MonopolyCanvas.readInts(cardValues, 7, 267);
		MonopolyCanvas.readInts(kind, 40, 256);
		MonopolyCanvas.readInts(cost, 40, 257);
		MonopolyCanvas.readInts(weight, 40, 258);
		MonopolyCanvas.readInts(baseValue, 40, 259);
		MonopolyCanvas.readIntGrid(payouts, 40, 6, 260);
		MonopolyCanvas.readIntGrid(actionTable[1], 16, 4, 262);
		MonopolyCanvas.readIntGrid(actionTable[0], 16, 4, 261);
		MonopolyCanvas.readIntGrid(tableA, 34, 3, 263);
		MonopolyCanvas.readIntGrid(tableB, 8, 3, 264);
		MonopolyCanvas.readIntGrid(tableC, 8, 3, 265);
		MonopolyCanvas.readIntGrid(tableD, 9, 3, 266);

		if (!MonopolyCanvas.loadGame())
			running = false;
	}

	public static void setStake(int bet) {
		stake = bet;
	}

	public static int getStake() {
		return stake;
	}

	public static void resetRound() {
		running = false;
		purchasable = false;

		for (int i = 0; i < 40; i++) {
			count[i] = 0;
			// Slots whose kind is 0 or less get owner -3, so they can never be bought; the others
			// start unowned at -1.
			if (kind[i] <= 0)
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
			seat.chips = stake;
			seat.position = 0;
			seat.previousPosition = 0;
			seat.wrapped = false;
			seat.state = -1;
			seat.marker = -1;
			seat.lastSource = -2;
			seat.enabled = false;
			seat.pendingAmount = 0;
			seat.moveLimit = 0;
			seat.offers[0] = false;
			seat.offers[1] = false;

			if (seat.human)
				seat.setSkill(2);
		}

		rollTotal = 0;
		doubleStreak = 0;
		lastWasDouble = false;
		nextSeed = Rng.randomInt(Integer.MAX_VALUE);
		lastSplit = -1;
		lastAction[0] = -1;
		lastAction[1] = -1;
		actionFlags[0] = false;
		actionFlags[1] = false;
		pending = false;
		awaitingAction = true;

		// Each deck gets a random starting cursor and five full random passes of swaps over its 16
		// entries.
		for (int i = 0; i < 2; i++) {
			cursor[i] = Rng.randomInt(16);

			for (int j = 0; j < 5; j++) {
				for (int k = 0; k < 16; k++) {
					int r = Rng.randomInt(16);
					int tmp = shuffleOrder[i][k];
					shuffleOrder[i][k] = shuffleOrder[i][r];
					shuffleOrder[i][r] = tmp;
				}

			}

		}

		// Starting sizes of the win and loss pools that raiseBet and lowerBet draw from.
		winCount = 32;
		loseCount = 12;
		previewing = false;
		resetPendingDeltas();
		splitPending = false;
		resetSplitState();
		pairPending = false;
		resetPair();

		for (int i = 0; i < 40; i++) {
			results[i] = 0;
			resultCounts[i] = 0;
		}

		if (mode > 0) {
			for (int i = 0; i < mode; i++) {
				for (int j = 0; j < seatCount; j++) {
					int slot = Rng.randomInt(40);

					// Walks forward from the random slot until it finds an ownable free one; this
					// needs at least one slot with kind 0 or more and owner -1, or it never ends.
					while (kind[slot] < 0 || owner[slot] != -1) {
						slot++;

						if (slot >= 40)
							slot -= 40;
					}

					setOwner(j, slot);
				}

			}

		}

		running = true;

		if (insuranceMode == -1)
			insuranceBet = 0;

		updateStatsInternal();
	}

	public static void updateState() {
		if (!MonopolyCanvas.loadGame()) {
			running = false;
		}

		if (MonopolyCanvas.playerScore == 0)
			updateStatsInternal();
	}

	/**
	 * Must read fields in exactly the order save writes them; pair and split state is reset rather
	 * than restored.
	 */
	public static void load(DataInputStream stream) throws IOException {
		for (int i = 0; i < 4; i++) {
			Player2 seat = seats[i];
			seat.lastMove = stream.readInt();
			seat.chips = stream.readInt();
			seat.position = stream.readInt();
			seat.previousPosition = stream.readInt();
			seat.state = stream.readInt();
			seat.wrapped = stream.readBoolean();
			seat.refreshNeeded = stream.readBoolean();
			seat.enabled = stream.readBoolean();
			seat.lastSource = stream.readInt();
			seat.pendingAmount = stream.readInt();
			seat.marker = stream.readInt();

			for (int j = 0; j < 2; j++)
				seat.offers[j] = stream.readBoolean();

			seat.human = stream.readBoolean();
			seat.skill = stream.readInt();
			seat.tuning = stream.readInt();
			seat.moveLimit = stream.readInt();
			seat.count = stream.readInt();
			seat.previousIndex = stream.readInt();
			seat.selected = stream.readInt();
			seat.preferredSide = stream.readInt();

			for (int j = 0; j < 2; j++)
				seat.scores[j] = stream.readInt();

			seat.bonus = stream.readInt();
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
		stake = stream.readInt();
		maxBet = stream.readInt();
		doubling = stream.readBoolean();
		insuranceBet = stream.readInt();
		insurancePaid = stream.readInt();
		insuranceMode = stream.readInt();
		lastSplit = stream.readInt();

		for (int i = 0; i < 2; i++) {
			lastAction[i] = stream.readInt();
			actionFlags[i] = stream.readBoolean();
			cursor[i] = stream.readInt();

			for (int j = 0; j < 16; j++)
				shuffleOrder[i][j] = stream.readInt();
		}

		pending = stream.readBoolean();
		awaitingAction = stream.readBoolean();
		mode = stream.readInt();
		minCount = stream.readInt();

		for (int i = 0; i < 40; i++) {
			owner[i] = stream.readInt();
			count[i] = stream.readInt();
		}

		focusSeat = stream.readInt();
		pendingChips = stream.readInt();

		for (int i = 0; i < 40; i++)
			pendingDelta[i] = stream.readInt();

		enabled = stream.readBoolean();
		winCount = stream.readInt();
		loseCount = stream.readInt();
		pendingWins = stream.readInt();
		pendingLosses = stream.readInt();
		previewing = false;
		pairPending = false;
		resetPair();
		rule = stream.readInt();
		splitPending = false;
		resetSplitState();

		for (int i = 0; i < 40; i++) {
			results[i] = stream.readInt();
			resultCounts[i] = stream.readInt();
		}

		running = stream.readBoolean();
	}

	public static void save(DataOutputStream stream) throws IOException {
		for (int i = 0; i < 4; i++) {
			Player2 seat = seats[i];
			stream.writeInt(seat.lastMove);
			stream.writeInt(seat.chips);
			stream.writeInt(seat.position);
			stream.writeInt(seat.previousPosition);
			stream.writeInt(seat.state);
			stream.writeBoolean(seat.wrapped);
			stream.writeBoolean(seat.refreshNeeded);
			stream.writeBoolean(seat.enabled);
			stream.writeInt(seat.lastSource);
			stream.writeInt(seat.pendingAmount);
			stream.writeInt(seat.marker);

			for (int j = 0; j < 2; j++)
				stream.writeBoolean(seat.offers[j]);

			stream.writeBoolean(seat.human);
			stream.writeInt(seat.skill);
			stream.writeInt(seat.tuning);
			stream.writeInt(seat.moveLimit);
			stream.writeInt(seat.count);
			stream.writeInt(seat.previousIndex);
			stream.writeInt(seat.selected);
			stream.writeInt(seat.preferredSide);

			for (int j = 0; j < 2; j++)
				stream.writeInt(seat.scores[j]);

			stream.writeInt(seat.bonus);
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
		stream.writeInt(stake);
		stream.writeInt(maxBet);
		stream.writeBoolean(doubling);
		stream.writeInt(insuranceBet);
		stream.writeInt(insurancePaid);
		stream.writeInt(insuranceMode);
		stream.writeInt(lastSplit);

		for (int i = 0; i < 2; i++) {
			stream.writeInt(lastAction[i]);
			stream.writeBoolean(actionFlags[i]);
			stream.writeInt(cursor[i]);

			for (int j = 0; j < 16; j++)
				stream.writeInt(shuffleOrder[i][j]);
		}

		stream.writeBoolean(pending);
		stream.writeBoolean(awaitingAction);
		stream.writeInt(mode);
		stream.writeInt(minCount);

		for (int i = 0; i < 40; i++) {
			stream.writeInt(owner[i]);
			stream.writeInt(count[i]);
		}

		stream.writeInt(focusSeat);
		stream.writeInt(pendingChips);

		for (int i = 0; i < 40; i++)
			stream.writeInt(pendingDelta[i]);

		stream.writeBoolean(enabled);
		stream.writeInt(winCount);
		stream.writeInt(loseCount);
		stream.writeInt(pendingWins);
		stream.writeInt(pendingLosses);
		stream.writeInt(rule);

		for (int i = 0; i < 40; i++) {
			stream.writeInt(results[i]);
			stream.writeInt(resultCounts[i]);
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

	public static Player2 getSeatObject() {
		return seats[findNextSeat()];
	}

	public static int findNextSeat() {
		int seat = currentSeat;

		// The same seat keeps the turn only after a double, when it is still playing, solvent and
		// set; otherwise the search moves to the next seat with enabled false. This loops forever
		// if every seat has enabled set.
		if (currentSeat < 0 || seats[currentSeat].enabled
				|| !lastWasDouble
				|| seats[currentSeat].isBankrupt()
				|| seats[currentSeat].isUnset()) {
			do {
				seat = (seat + 1) % seatCount;
			} while (seat < 0 || seats[seat].enabled);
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
			if (!seats[i].enabled)
				n++;
		}

		return n;
	}

	private static int countSplit() {
		int n = 0;

		for (int i = 0; i < seatCount; i++) {
			if (seats[i].human) n++;
		}

		return n;
	}

	public static boolean isPurchasable() {
		return purchasable;
	}

	public static boolean canContinue() {
		int active = 0;
		boolean human = false;

		for (int i = 0; i < seatCount; i++) {
			if (seats[i].enabled)
				continue;

			active++;

			if (seats[i].human) human = true;
		}

		if (active > 1 && human)
			return false;
		else
			return true;
	}

	public static void finishRound() {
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

		if (countSplit() == 1) {
			if (seats[currentSeat].human) {
				MonopolyCanvas.turnCount++;
				for (int i = 0; i < seatCount; i++) {

					if (!seats[i].human) {
						MonopolyCanvas.playerStates[seats[i].skill]++;
					}
				}
			}

			if (MonopolyCanvas.playerScore == 0)
				updateStatsInternal();
		}
	}

	public static int getCardValue(int index) {
		return cardValues[index];
	}

	public static void applyTransfer(int from, int to, int amount, int reason) {
		if (from != -1)
			seats[from].pay(to, amount);
		else if (to != -1)
			seats[to].repay(amount);

		if (running)
			listener.notifyChange(from, to, amount, reason);
	}

	public static int getBetAmount() {
		if (seats[currentSeat].position == 0)
			return getLimit2();
		else
			return maxBet;
	}

	public static int getLimit() {
		return maxBet;
	}

	/**
	 * With doubling set, the amount is twice maxBet, e.g. 400 for a maxBet of 200.
	 */
	public static int getLimit2() {
		if (doubling)
			return maxBet << 1;
		else
			return maxBet;
	}

	public static void setMaxBet(int value) {
		maxBet = value;
	}

	public static boolean isDoubled2() {
		return doubling;
	}

	public static void setDoubling(boolean value) {
		doubling = value;
	}

	public static int getInsuranceBet() {
		return insuranceBet;
	}

	public static int getInsuranceMode() {
		return insuranceMode;
	}

	public static void setInsuranceMode(int mode) {
		insuranceMode = mode;

		if (mode == -1)
			insuranceBet = 0;
		else
			insuranceBet = mode;
	}

	public static void addInsurance(int amount) {
		if (insuranceMode == -1)
			insuranceBet += amount;
	}

	public static int deal(boolean flag) {
		rollTotal = 0;
		// The dice use their own seed chain: the global generator state is saved, replaced with
		// nextSeed, and restored afterwards, so other calls to Rng do not change the next roll.
		int saved = Rng.randomInt(Integer.MAX_VALUE);
		Rng.seedRandom(nextSeed);

		for (int i = 0; i < 2; i++) {
			rolls[i] = Rng.randomInt(6) + 1;
			rollTotal += rolls[i];
		}

		// The double streak is only tracked when flag is set; deal(false) from card action 8
		// leaves it unchanged.
		if (flag) {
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

	public static int getRollTotal2() {
		return rollTotal;
	}

	public static int getCost2(int index) {
		return rolls[index];
	}

	public static boolean isLastWasDouble() {
		return lastWasDouble;
	}

	public static int getLastSplit() {
		return lastSplit;
	}

	public static int getLastResult() {
		if (lastSplit != -1) {
			int s = lastSplit;
			return lastAction[s];
		} else {
			return -1;
		}
	}

	public static int getLastDetail() {
		if (lastSplit != -1) {
			int s = lastSplit;

			if (lastAction[s] != -1)
				return actionTable[s][lastAction[s]][0];
			else
				return -1;

		} else
			return -1;
	}

	public static boolean isAwaiting() {
		return awaitingAction;
	}

	public static boolean clearPending(boolean flag) {
		pending = false;
		return false;
	}

	private static int nextAction(int side, int seat, boolean flag) {
		int action = -1;

		// Draws the next card in the shuffled order, skipping type 11 while its flag is set and
		// skipping type 2 while another active seat cannot afford it; this loops forever if every
		// card is rejected.
		for (boolean again = true; again;) {
			cursor[side] = (cursor[side] + 1) % 16;
			again = false;
			action = shuffleOrder[side][cursor[side]];

			// setFlag stores the inverse, so actionFlags is true while a type-11 card is held;
			// applyAction clears that state, and the trade code moves the card between seats.
			if (actionTable[side][action][0] == 11 && actionFlags[side]) {
				again = true;
				continue;
			}

			if (actionTable[side][action][0] == 2) {
				for (int j = 0; j < seatCount; j++) {
					if (j != seat && !seats[j].enabled && !seats[j].canAfford(actionTable[side][action][1]))
						again = true;
				}

			}
		}

		awaitingAction = false;
		lastSplit = side;
		lastAction[side] = action;
		return action;
	}

	public static void applyAction() {
		if (lastSplit != -1 && lastAction[lastSplit] != -1) {
			int s = lastSplit;
			int idx = lastAction[lastSplit];
			int seat = currentSeat;
			int a = idx;
			int side = s;

			awaitingAction = true;
			int[] act = actionTable[side][a];

			switch (act[0]) {
			case 1: // '\001'
				applyTransfer(-1, seat, act[1], 4);
				break;

			case 3: // '\003'
				applyTransfer(seat, -1, act[1], 4);
				break;

			case 6: // '\006'
				Player2 p;
				int n = distance((p = seats[seat]).position, act[1]);
				seats[seat].advance(n);
				break;

			case 10: // '\n'
				seats[seat].sendToJail();
				break;

			case 4: // '\004'
				int total = 0;

				for (int j = 0; j < 40; j++) {
					if (owner[j] != seat)
						continue;

					if (isHighCount(j))
						total += act[2];
					else if (count[j] > 0)
						total += act[1] * count[j];
				}

				applyTransfer(seat, -1, total, 4);
				break;

			case 5: // '\005'
				total = 0;

				for (int j = 0; j < seatCount; j++) {
					if (j != seat && !seats[j].enabled) {
						seats[j].repay(act[1]);
						total += act[1];
					}
				}

				applyTransfer(seat, -1, total, 4);
				// Writes the computed total back into the shared card table, overwriting act[2]
				// for later reads.
				act[2] = total;
				break;

			case 2: // '\002'
				total = 0;

				for (int j = 0; j < seatCount; j++) {
					if (j == seat || seats[j].enabled)
						continue;

					seats[j].pay(-1, act[1]);
					total += act[1];
				}

				applyTransfer(-1, seat, total, 4);
				act[2] = total;
				break;

			case 7: // '\007'
				int f = findNext(10, seats[seat].position);
				n = distance(seats[seat].position, f);
				seats[seat].advance(n);
				pending = true;
				break;

			case 8: // '\b'
				f = findNext(11, seats[seat].position);
				n = distance(seats[seat].position, f);
				seats[seat].advance(n);
				deal(false);
				pending = true;
				break;

			case 9: // '\t'
				int pos;
				// Moves back without calling advance, so a backward move never counts as passing
				// square 0.
				if ((pos = (p = seats[seat]).position - act[1]) < 0)
					pos += 40;

				p.previousPosition = p.position;
				p.position = pos;
				p.wrapped = false;
				break;

			case 11: // '\013'
				setFlag(side, false);
				seats[seat].offers[side] = true;
				break;
			}
		}
	}

	public static void setFlag(int index, boolean flag) {
		actionFlags[index] = !flag;
	}

	private static int distance(int from, int to) {
		int d;
		if ((d = to - from) < 0)
			d += 40;
		return d;
	}

	public static int updateStats() {
		int c;
		if ((c = findNextSeat()) != currentSeat) {
			previousSeat = currentSeat;
			currentSeat = c;
			doubleStreak = 0;

			Player2 p;
			// The jail-turn counter of a jailed seat advances here; an unset one is reset to -1
			// before its turn begins.
			if ((p = seats[currentSeat]).isAssigned()) {
				p.state++;
			} else if (p.isUnset()) {
				p.state = -1;
			}

			p.wrapped = false;
			p.moveLimit++;
			p.marker = -1;
			p.refreshNeeded = false;
			p.selected = -1;

			int ts, id;
			int seat = currentSeat;
			ts = tableA[6][seats[seat].tuning];
			id = tableA[5][seats[seat].tuning];

			for (int i = 0; i < 40; i++) {
				int o;

				if ((o = owner[i]) == seat) {
					resultCounts[i]++;
					// Once a seat's slot has been held for at least as many turns as given by
					// tableA[5], its stored result moves toward the sell value by a weight of ts
					// percent, and it is cleared once the sell value reaches it; for ts = 25, a1 =
					// 100 and a result of 200, the new result is 175.
					if (resultCounts[i] >= id && results[i] > 0) {
						int a1;
						if ((a1 = seats[o].sellValue(i, 0, false)) < results[i])
							results[i] = (ts * a1 + (100 - ts) * results[i]) / 100;
						else
							results[i] = 0;
					}
				} else if (o <= -1) {
					resultCounts[i] = 0;
					results[i] = 0;
				}
			}

		} else {
			seats[currentSeat].refreshNeeded = false;
		}

		pending = false;
		lastWasDouble = false;
		purchasable = false;
		return currentSeat;
	}

	public static int takePending() {
		// A third double in a row sends the seat to jail instead of moving it.
		if (doubleStreak >= 3) {
			seats[currentSeat].sendToJail();
			return seats[currentSeat].position;
		} else {
			return seats[currentSeat].advance(rollTotal);
		}
	}

	public static int playTurn() {
		int d = seats[currentSeat].position;
		int result = 0;
		purchasable = false;

		if (kind[d] > 0) {

			if (owner[d] == -1 || owner[d] == -2) {

				purchasable = true;
				result = 1;

			} else if (owner[d] != currentSeat) {

				Player2 sp = seats[currentSeat];
				int square = sp.position;
				int payee = owner[square];
				int payout = calcPayout(square);
				applyTransfer(sp.side, payee, payout, 6);
				result = 2;

			} else {
				result = 0;
			}

		} else if (kind[d] == -2) {

			nextAction(0, currentSeat, false);
			result = 4;

		} else if (kind[d] == -3) {

			nextAction(1, currentSeat, false);
			result = 3;

		} else {
			Player2 sp;
			int paid;

			switch (d) {
			case 4: // '\004'
				(sp = seats[currentSeat]).marker = 200;

				applyTransfer(sp.side, -1, 200, 8);
				sp.lastSource = -1;
				addInsurance(200);
				result = 7;
				break;

			case 38: // '&'
				applyTransfer((sp = seats[currentSeat]).side, -1, 100, 8);

				sp.lastSource = -1;
				addInsurance(100);
				result = 8;
				break;

			case 20: // '\024'
				if (insuranceMode != 0) {
					applyTransfer(-1, currentSeat, insuranceBet, 7);
					insurancePaid = insuranceBet;

					if (insuranceMode == -1)
						insuranceBet = 0;

					paid = 1;
				} else {
					paid = 0;
				}

				if (paid != 0)
					result = 5;
				break;

			case 30: // '\036'
				seats[currentSeat].sendToJail();
				result = 6;
				break;
			}
		}

		return result;
	}

	public static int getCost(int index) {
		return cost[index];
	}

	public static int calcPayout(int index) {
		int payout = 0;
		int k = kind[index];
		int count2;

		// An empty slot (count -1) pays nothing.
		if ((count2 = count[index]) == -1)
			return 0;

		if (k == 11) {
			// For kind 11 the dice total is multiplied by the first rate, or by the second when
			// one seat owns every slot of the kind or a card made the move.
			if (!isAllCountedAs(11) && !pending)
				payout = payouts[index][0] * rollTotal;
			else
				payout = payouts[index][1] * rollTotal;
		} else if (k == 10) {
			int d;

			// For kind 10 the payout depends on how many slots of the kind the owner holds; it
			// doubles when a card made the move.
			if ((d = countOwned(k, owner[index])) >= 1)
				payout = payouts[index][d - 1];

			if (pending)
				payout <<= 1;
		} else if (k >= 1 && k <= 8) {
			if (isHighCount(index)) {
				payout = payouts[index][5];
			} else {
				payout = payouts[index][count2];

				// An empty slot of kinds 1 to 8 pays double when one owner holds every slot of its
				// kind.
				if (count2 == 0 && isAllCountedAs(k))
					payout <<= 1;
			}
		}

		return payout;
	}

	public static int getPayoutAt(int index, int slot) {
		if (slot == -1)
			return 0;
		else
			return payouts[index][slot];
	}

	public static int calcPayoutFor(int index, int slot) {
		int payout = 0;
		int k = kind[index];

		if (slot == -1)
			return 0;

		if (k == 11) {
			if (isAllCountedAs(11))
				payout = payouts[index][1];
			else
				payout = payouts[index][0];
		} else if (k == 10) {
			int d;

			if ((d = countOwned(k, owner[index])) >= 1)
				payout = payouts[index][d - 1];

		} else if (k >= 1 && k <= 8)
			if (slot >= minCount) {
				payout = payouts[index][5];
			} else {
				payout = payouts[index][slot];

				if (slot == 0 && isAllCountedAs(k))
					payout <<= 1;
			}

		return payout;
	}

	public static int getOwnerOf(int index) {
		return owner[index];
	}

	public static int getBase(int index) {
		return baseValue[index];
	}

	public static int getRewardWithBonus(int index) {
		// Base value plus a tenth, rounded down: 250 gives 275.
		return baseValue[index] + baseValue[index] / 10;
	}

	public static boolean isEmpty(int index) {
		if (count[index] == -1)
			return true;
		else
			return false;
	}

	public static boolean trySet(int index, boolean flag) {
		if (count[index] > 0) {
			return false;
		} else {
			// Only allowed while count is 0 or less; returns true when the slot is now at -1.
			count[index] = flag ? -1 : 0;

			if (count[index] == -1)
				return true;
			else
				return false;
		}
	}

	public static int getCount(int index) {
		return count[index];
	}

	public static int resetCount(int index, int unused) {
		count[index] = 0;
		return count[index];
	}

	public static int sumCountByKind(int k) {
		int total = 0;

		for (int i = 0; i < 40; i++) {
			if (kind[i] == k && !isEmpty(i))
				total += count[i];
		}

		return total;
	}

	public static boolean isHighCount(int index) {
		if (count[index] >= minCount)
			return true;
		else
			return false;
	}

	public static int getWeight(int index) {
		return weight[index];
	}

	public static int countKind(int seat) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (owner[i] == seat && kind[i] > 0) n++;
		}

		return n;
	}

	public static int sumKindCounts(int seat) {
		int total = 0;

		for (int i = 0; i < 40; i++) {
			if (owner[i] == seat && kind[i] > 0 && count[i] > 0)
				total += count[i];
		}

		return total;
	}

	public static int getKind(int index) {
		return kind[index];
	}

	/**
	 * True only when every slot of kind k shares one owner and the first of them is not -1; other
	 * negative owner codes still count as an owner here.
	 */
	public static boolean isAllCountedAs(int k) {
		int first = -1;

		for (int i = 0; i < 40; i++) {
			if (kind[i] != k)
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
			if (kind[i] == k && owner[i] != seat) return false;
		}

		return true;
	}

	public static int countDistinctOwners(int k) {
		int n = 0;
		boolean[] seen = { false, false, false, false };

		for (int i = 0; i < 40; i++) {
			// seen has four entries, so owner values must be seat indices from 0 to 3.
			if (kind[i] == k && owner[i] > -1 && !seen[owner[i]]) {
				seen[owner[i]] = true;
				n++;
			}
		}

		return n;
	}

	public static int countOwned(int k, int seat) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (kind[i] == k && owner[i] == seat) n++;
		}

		return n;
	}

	public static int countOthers(int k, int seat) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (kind[i] == k && owner[i] != seat) n++;
		}

		return n;
	}

	public static int countKindSlots(int k) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (kind[i] == k) n++;
		}

		return n;
	}

	/**
	 * Returns the first slot of kind k strictly after from, wrapping past 39, or from itself after
	 * a full lap; -1 when there is none.
	 */
	public static int findNext(int k, int from) {
		int pos = from;
		int found = -1;

		for (int i = 0; i < 40; i++) {
			if (++pos >= 40) pos -= 40;

			if (kind[pos] == k) {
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

			if (kind[pos] == k) {
				found = pos;
				break;
			}
		}

		return found;
	}

	public static int findOtherOwner(int k, int seat) {
		for (int i = 0; i < 40; i++) {
			if (kind[i] == k && owner[i] >= 0 && owner[i] != seat)
				return owner[i];
		}

		return -1;
	}

	public static void setOwner(int seat, int slot) {
		owner[slot] = seat;
	}

	public static void setMode(int value) {
		mode = value;
	}

	public static int getMode() {
		return mode;
	}

	public static void setMinCount(int value) {
		minCount = value;
	}

	public static int getMinCount() {
		return minCount;
	}

	public static void setFocus(int seat) {
		focusSeat = seat;
		previewing = true;
		resetPendingDeltas();
	}

	private static void resetPendingDeltas() {
		pendingChips = 0;
		pendingWins = 0;
		pendingLosses = 0;

		for (int i = 0; i < 40; i++) {
			pendingDelta[i] = 0;
		}

	}

	public static void clearPreview() {
		previewing = false;
		resetPendingDeltas();
	}

	/**
	 * Applies the preview only when focusSeat is a valid seat, previewing is set, and the seat can
	 * pay pendingChips; a negative pendingChips pays the seat instead.
	 */
	public static boolean commitPreview() {
		if (focusSeat >= 0 && focusSeat < seatCount && previewing) {
			if (!canPlayFocus()) {
				previewing = false;
				return false;
			} else {

				for (int i = 0; i < 40; i++) {
					if (owner[i] == focusSeat && pendingDelta[i] != 0)
						count[i] += pendingDelta[i];
				}

				if (enabled) {
					winCount += pendingWins;
					loseCount += pendingLosses;
				}

				if (pendingChips > 0)
					applyTransfer(focusSeat, -1, pendingChips, 9);
				else
					applyTransfer(-1, focusSeat, -pendingChips, 9);

				previewing = false;
				return true;
			}
		} else {
			previewing = false;
			return false;
		}
	}

	public static boolean hasPreviewGain() {
		for (int i = 0; i < 40; i++) {
			if (owner[i] == focusSeat && pendingDelta[i] != 0)
				return true;
		}

		return false;
	}

	public static int getPendingDelta(int index) {
		return pendingDelta[index];
	}

	public static int getCountPreview(int index) {
		if (previewing)
			return count[index] + pendingDelta[index];
		else
			return count[index];
	}

	public static int getCountPreviewMinus(int index) {
		// Reads the other way round from getCountPreview: it subtracts the delta only when no
		// preview is active.
		if (previewing)
			return count[index];
		else
			return count[index] - pendingDelta[index];
	}

	public static int getPendingChips() {
		return pendingChips;
	}

	public static boolean canPlayFocus() {
		return seats[focusSeat].canAfford(pendingChips);
	}

	public static int applyKindPayout(int k) {
		int pc = countKindSlots(k);
		int slotA = 0;
		int total = 0;
		int seatFound = -1;
		int f;

		if (k >= 1 && k <= 8) {
			for (int i = 0; i < pc; i++) {
				// Walks the board from square 0, so each of the pc slots of kind k is visited
				// exactly once in board order.
				slotA = f = findNext(k, slotA);
				seatFound = owner[f];

				int pay = 0;
				int gain;

				if (previewing) {
					if (seatFound == focusSeat && (gain = count[f]
							+ pendingDelta[f]) > 0) {
						// A slot exactly at minCount returns one loss-pool unit, while smaller
						// counts return one win unit per count.
						if (enabled)
							if (gain == minCount)
								pendingLosses++;
							else
								pendingWins += gain;

						// Pending increases are refunded at full weight; a slot that was -1 keeps
						// one unit of the increase, because the step up from -1 is not refunded
						// here.
						if (pendingDelta[f] > 0) {
							int adj = pendingDelta[f];

							if (count[f] == -1) {
								adj--;
								pendingDelta[f] = 1;
							} else {
								pendingDelta[f] = 0;
							}

							pay += adj * weight[f];
						}

						// Whatever count remains is sold back at half weight, and pendingDelta is
						// set so that the previewed count becomes zero.
						if (count[f] + pendingDelta[f] > 0) {
							pay += (count[f] + pendingDelta[f])
									* (weight[f] >> 1);
							pendingDelta[f] = -count[f];
						}

						total += pay;
					}
				} else if ((gain = count[f]) > 0) {
					if (enabled)
						if (count[f] == minCount)
							loseCount++;
						else
							winCount += count[f];

					int adj = gain * (weight[f] >> 1);
					count[f] = 0;
					total += adj;
				}
			}

			// In preview, only pendingChips changes; otherwise the whole total goes to the owner
			// of the last slot visited.
			if (previewing)
				pendingChips -= total;
			else
				applyTransfer(-1, seatFound, total, 9);

			return total;
		} else {
			return 0;
		}
	}

	public static int bestSlot(int k) {
		int slots = countKindSlots(k);
		int best = -1;
		int bestValue = -2;
		int prev = 0;

		for (int i = 0; i < slots; i++) {
			int f;

			// Compares and keeps the preview count, so an open preview's changes count.
			if (getCountPreview(f = findNext(k, prev)) > bestValue) {
				bestValue = getCountPreview(f);
				best = f;
			}

			prev = f;
		}

		return best;
	}

	public static int raiseBet(int index, boolean flag) {
		int k = kind[index];
		int p = countKindSlots(k);
		int slot = 0;
		int delta = 0;

		if (owner[index] != focusSeat || kind[index] <= 0)
			return 0;

		int n = 0;

		// Slots of the same kind, the requested one placed last
		int i;
		// Collects the other slots of kind k into scratch by walking the board from square 0; with
		// p slots this leaves p - 1 entries, and scratch holds four, so a kind may have at most
		// four slots.
		for (i = 0; i < p; i++) {
			if ((slot = findNext(k, slot)) != index) {
				scratch[n] = slot;
				n++;
			}
		}

		// The requested slot always ends up last in scratch, so the target count is only raised
		// when that slot is reached and every earlier slot of the kind is brought up to it first.
		scratch[p - 1] = index;
		int cnt = count[index] + pendingDelta[index];
		int accum = 0;

		// Counts are only kept for kinds 1 to 8, and only when focusSeat owns every slot of that
		// kind; otherwise the target count drops to zero and nothing is raised.
		if ((kind[index] < 1 || kind[index] > 8 || !allOwnedBy(k, focusSeat))
				&& cnt > 0)
			cnt = 0;

		for (i = 0; i < p; i++) {
			int s;

			if ((s = scratch[i]) == index && cnt < minCount)
				cnt++;

			if ((kind[s] < 1 || kind[s] > 8 || !allOwnedBy(k, focusSeat))
					&& cnt > 0)
				cnt = 0;

			if (kind[s] > 8 && cnt > 0)
				cnt = 0;

			if (count[s] + pendingDelta[s] < cnt
					&& owner[s] == focusSeat
					&& (!splitPending || pendingDelta[s] < 0)) {
				int step;

				// A slot at -1 (see isEmpty) is first brought to zero at its base value, and a
				// slot that is -1 in count itself also pays the extra tenth, the same figure as
				// getRewardWithBonus; for a base of 200 that is 220.
				if (count[s] + pendingDelta[s] == -1) {
					step = 0 + baseValue[s];

					if (count[s] == -1)
						step += baseValue[s] / 10;
				} else if (pendingDelta[s] < 0) {
					step = 0 + (weight[s] >> 1);
				} else {
					step = 0 + weight[s];
				}

				// Stops when the seat cannot pay the running total; a seat already below zero may
				// still undo pending decreases.
				if (!seats[focusSeat].canAfford(pendingChips + accum + step)
						&& (pendingDelta[s] >= 0 || seats[focusSeat].chips >= 0))
					break;

				// Stops when the shared pool is empty: winCount for ordinary steps, loseCount for
				// the step that reaches minCount.
				if (enabled && count[s] + pendingDelta[s] >= 0
						&& (count[s] + pendingDelta[s] + 1 == minCount ? loseCount
								+ pendingLosses
								<= 0
								: winCount + pendingWins <= 0))
					break;

				accum += step;
				if (flag) {
					pendingDelta[s]++;
				} else {
					delta = 1;
				}

				// Reaching minCount takes one unit from the loss pool and gives back minCount - 1
				// units to the win pool; any other positive step takes one win unit.
				if (enabled && flag) {
					if (count[s] + pendingDelta[s] == minCount) {
						pendingLosses--;
						pendingWins += minCount - 1;
					} else if (count[s] + pendingDelta[s] > 0) {
						pendingWins--;
					}
				} else if (flag) {
					pendingWins = -1;
				}
			}
		}

		if (flag) pendingChips += accum;

		// The dry run (flag false) returns at least 1 when a step is possible, even if it would
		// cost nothing.
		if (delta != 0 && accum == 0) accum = 1;

		return accum;
	}

	public static int raise(int index) {
		return raiseBet(index, true);
	}

	public static int lowerBet(int index, boolean flag) {
		int k = kind[index];
		int p = countKindSlots(k);
		int slot = 0;
		int delta = 0;

		if (owner[index] != focusSeat || kind[index] <= 0)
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
		int cnt = count[index] + pendingDelta[index];
		int accum = 0;

		for (i = 0; i < p; i++) {
			int s;

			// The requested slot drops by one, to no lower than -1, and other slots higher than
			// the new target come down with it, so counts within a kind stay level.
			if ((s = scratch[i]) == index && cnt > -1)
				cnt--;

			if (count[s] + pendingDelta[s] > cnt && owner[s] == focusSeat) {
				// Leaving minCount hands back minCount - 1 win units, so the step is refused when
				// the win pool cannot cover them.
				if (enabled && count[s] + pendingDelta[s] == minCount
						&& winCount + pendingWins < minCount - 1) break;

				// Going from zero to -1 credits the base value plus a tenth for a slot at -1 in
				// count; other steps credit half the weight, or the full weight when a pending
				// increase is being undone.
				if (count[s] + pendingDelta[s] == 0) {
					accum += baseValue[s];

					if (count[s] == -1)
						accum += baseValue[s] / 10;
				} else if (pendingDelta[s] <= 0)
					accum += weight[s] >> 1;
				else
					accum += weight[s];

				if (flag) {
					pendingDelta[s]--;
				} else {
					delta = 1;
				}

				if (enabled && flag) {
					if (count[s] + pendingDelta[s] + 1 == minCount) {
						pendingLosses++;
						pendingWins -= minCount - 1;
					} else if (count[s] + pendingDelta[s] >= 0) {
						pendingWins++;
					}
				} else if (flag) {
					pendingWins = 1;
				}
			}
		}

		if (flag) pendingChips -= accum;

		// As in raiseBet, the dry run reports a possible step as at least -1; the result is the
		// negated credit.
		if (delta != 0 && accum == 0) accum = -1;

		return -accum;
	}

	public static int lower(int index) {
		return lowerBet(index, true);
	}

	public static int getFocus() {
		return focusSeat;
	}

	public static Player2 getFocusSeat() {
		if (focusSeat >= 0 && focusSeat < seatCount)
			return getSeat(focusSeat);
		else
			return null;
	}

	public static int getTotalWins() {
		return winCount + pendingWins;
	}

	public static int getTotalLosses() {
		return loseCount + pendingLosses;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static int getSlotBet(int index) {
		return calcPayoutFor(index, count[index] + pendingDelta[index]);
	}

	public static void setPair(int first, int second) {
		pairSeats[0] = first;
		pairSeats[1] = second;
		seats[first].setPreferredSide(0);
		seats[second].setPreferredSide(1);
		resetPair();
		pairPending = true;
	}

	/**
	 * Only runs once both sides have set ready; any change to marks, balance or doubled flags
	 * clears ready through clearReady.
	 */
	public static boolean applyPair() {
		if (!pairPending || !ready[0] || !ready[1])
			return false;

		for (int i = 0; i < 2; i++)
			seats[pairSeats[i]].balanceDifference();

		if (pairBalance > 0)
			applyTransfer(pairSeats[0], pairSeats[1], pairBalance, 1);
		else if (pairBalance < 0)
			applyTransfer(pairSeats[1], pairSeats[0], -pairBalance, 1);

		for (int i = 0; i < 40; i++) {
			if (marked[i]) {
				int side, other;

				if (seats[pairSeats[0]].isOwnedBy(i)) {
					side = 1;
					other = 0;
				} else if (seats[pairSeats[1]].isOwnedBy(i)) {
					side = 0;
					other = 1;
				} else {
					continue;
				}

				int seatIdx = pairSeats[side];
				int cv = seats[seatIdx].calculateCost(i, seatIdx);
				// The new result scales the slot cost by the ratio of the two scores, and divides
				// by zero when the other side's score is 0.
				int amount = cv * seats[seatIdx].scores[side];

				setResult(i, amount / seats[seatIdx].scores[other]);
			}
		}

		for (int i = 0; i < 40; i++) {
			if (marked[i]) {
				int other;

				if (seats[pairSeats[0]].isOwnedBy(i)) {
					other = pairSeats[1];
				} else if (seats[pairSeats[1]].isOwnedBy(i)) {
					other = pairSeats[0];
				} else {
					continue;
				}

				// Counts on a kind are sold off before its slot changes hands.
				if (sumCountByKind(kind[i]) > 0)
					applyKindPayout(kind[i]);

				owner[i] = other;
			}
		}

		for (int i = 0; i < 2; i++) {
			if (!doubled[i])
				continue;

			int from, to;

			if (seats[pairSeats[0]].offers[i]) {
				from = pairSeats[0];
				to = pairSeats[1];
			} else {
				if (!seats[pairSeats[1]].offers[i])
					continue;

				from = pairSeats[1];
				to = pairSeats[0];
			}

			seats[to].offers[i] = true;
			seats[from].offers[i] = false;
		}

		pairPending = false;
		return true;
	}

	public static void resetPair() {
		pairBalance = 0;
		savedBalance = 0;
		pairPending = false;

		for (int i = 0; i < 2; i++) {
			ready[i] = false;
			savedReady[i] = false;
		}

		for (int i = 0; i < 40; i++) {
			marked[i] = false;
			savedMarked[i] = false;
		}

		for (int i = 0; i < 2; i++) {
			doubled[i] = false;
			savedDoubled[i] = false;
		}

	}

	public static boolean isPairPending() {
		return pairPending;
	}

	public static void setReady(int index, boolean flag) {
		ready[index] = flag;
	}

	public static boolean isReady(int index) {
		return ready[index];
	}

	public static void setSecondPair(int seat, int unused) {
		pairSeats[1] = seat;
		seats[seat].setPreferredSide(1);
		boolean saved = pairPending;
		resetPair();
		pairPending = saved;
	}

	public static int getPairSeat(int index) {
		return pairSeats[index];
	}

	public static Player2 getPairSeatObject(int index) {
		if (pairSeats[index] >= 0 && pairSeats[index] < seatCount)
			return getSeat(pairSeats[index]);
		else
			return null;
	}

	public static void savePair() {
		savedBalance = pairBalance;

		for (int i = 0; i < 40; i++)
			savedMarked[i] = marked[i];

		for (int i = 0; i < 2; i++)
			savedDoubled[i] = doubled[i];

	}

	/**
	 * savedReady is never filled in by savePair, so restoring always clears ready.
	 */
	public static void restorePair() {
		pairBalance = savedBalance;

		for (int i = 0; i < 2; i++)
			ready[i] = savedReady[i];

		for (int i = 0; i < 40; i++)
			marked[i] = savedMarked[i];

		for (int i = 0; i < 2; i++)
			doubled[i] = savedDoubled[i];

	}

	public static boolean markSlot(int index, boolean flag) {
		int seat = owner[index];

		if (pairSeats[0] != seat && pairSeats[1] != seat)
			return false;
		else {
			marked[index] = flag;
			clearReady();
			return true;
		}
	}

	public static boolean isMarked(int index) {
		return marked[index];
	}

	public static int countMarked(int side) {
		int n = 0;

		for (int i = 0; i < 40; i++) {
			if (marked[i] && (side == -1 || pairSeats[side] == owner[i]))
				n++;
		}

		return n;
	}

	public static boolean hasMarkedPayout(int side) {
		for (int i = 0; i < 40; i++) {
			if (marked[i] && (side == -1 || pairSeats[side] == owner[i])
					&& sumCountByKind(kind[i]) > 0)
				return true;
		}

		return false;
	}

	public static boolean hasMarkedEmpty(int side) {
		for (int i = 0; i < 40; i++) {
			if (marked[i] && (side == -1 || pairSeats[side] == owner[i])
					&& isEmpty(i))
				return true;
		}

		return false;
	}

	public static boolean setDoubled(int index, boolean flag) {
		if (!seats[pairSeats[0]].offers[index]
				&& !seats[pairSeats[1]].offers[index]) {
			return false;
		}

		doubled[index] = flag;
		clearReady();
		return flag;
	}

	public static boolean isDoubled(int index) {
		return doubled[index];
	}

	/**
	 * Limits the payment to what the paying seat has, or to 0 when its chips are negative; a
	 * positive value means seat pairSeats[0] pays.
	 */
	public static int clampPayout(int value) {
		if (value > 0 && !seats[pairSeats[0]].canAfford(value)) {
			if (seats[pairSeats[0]].chips >= 0)
				value = seats[pairSeats[0]].chips;
			else
				value = 0;
		} else if (value < 0 && !seats[pairSeats[1]].canAfford(-value)) {
			if (seats[pairSeats[1]].chips >= 0)
				value = -seats[pairSeats[1]].chips;
			else
				value = 0;
		}

		if (pairBalance != value) {
			pairBalance = value;
			clearReady();
		}

		return value;
	}

	public static int getPairBalance() {
		return pairBalance;
	}

	private static void clearReady() {
		for (int i = 0; i < 2; i++)
			ready[i] = false;
	}

	public static void setRule(int value) {
		rule = value;
	}

	public static int getRule() {
		return rule;
	}

	public static boolean requestSplit(int index) {
		splitIndex = index;
		resetSplitState();
		splitNext = (currentSeat + 1) % seatCount;
		splitPending = true;
		return true;
	}

	public static int resolveSplit() {
		if (!splitPending)
			return -1;

		if (!decided) decideWinner();

		splitPending = false;

		// A negative splitY leaves the slot without an owner (-1) and charges nobody.
		if (splitY < 0) {
			int z = splitIndex;
			owner[z] = -1;
			return splitY;
		}

		applyTransfer(splitY, -1, splitX, 10);
		setResult(splitIndex, splitX);
		int y = splitY;
		int z = splitIndex;
		owner[z] = y;
		return splitY;
	}

	public static boolean isSplitPending() {
		return splitPending;
	}

	public static int getSplitIndex() {
		return splitIndex;
	}

	public static int getSplitX() {
		return splitX;
	}

	public static int getSplitY() {
		return splitY;
	}

	public static boolean isTied() {
		return tied;
	}

	private static void resetSplitState() {
		splitY = -1;
		splitX = 0;
		decided = false;
		tied = false;

		for (int i = 0; i < 4; i++) {
			if (i < seatCount && !seats[i].enabled)
				scores[i] = 0;
			else
				scores[i] = -1;
		}

	}

	public static int getScore(int index) {
		return scores[index];
	}

	public static int setScoreFor(int seat, int value) {
		// A score the seat cannot afford is capped at its chips.
		if (!seats[seat].canAfford(value)) {
			value = seats[seat].chips;
		}

		scores[seat] = value;

		// Scores of zero or less only trigger a new decision under rule 1.
		if (value > 0 || rule == 1) {
			decided = false;
			decideWinner();
		}

		return value;
	}

	public static int decideWinner() {
		// Scans starting from splitNext, so on equal scores the seat found first after the
		// requesting seat wins.
		int best, i = best = splitNext;
		int second = i;
		int tie = 0;

		// Under rule 1 nothing is decided while any active seat still has a score of 0.
		if (rule == 1) {
			for (int j = 0; j < seatCount; j++) {
				if (scores[j] == 0 && !seats[j].enabled)
					return -1;
			}

		}

		for (int j = 1; j < seatCount; j++) {
			i = (i + 1) % seatCount;

			if (scores[i] > scores[best])
				best = i;
		}

		int j = splitNext;

		if (best == j)
			second = (j + 1) % seatCount;

		// Looks for the second highest score among active seats other than best; if best is
		// splitNext itself, the scan starts from the next seat.
		for (int k = 0; k < seatCount; k++) {
			if ((j = (j + 1) % seatCount) != best
					&& scores[j] > scores[second]
					&& !seats[j].enabled)
				second = j;
		}

		decided = true;
		int value;


		// No positive score means no winner: splitY is -2 when the best score is negative and -1
		// when it is zero.
		if (scores[best] <= 0) {
			if (scores[best] < 0)
				splitY = -2;
			else
				splitY = -1;

			value = 0;

		} else if (scores[second] == scores[best]) {
			tied = true;
			splitY = best;
			value = scores[best];

			// Under rule 1 a tie sets splitY to -3, drops the seats below the tied value to -1,
			// and resets the others to 0 for another round.
			if (rule == 1) {
				splitY = -3;

				for (int k = 0; k < seatCount; k++) {
					if (scores[k] < value)
						scores[k] = -1;
					else
						scores[k] = 0;
				}

				splitX = 0;
				return splitY;
			}

		} else {
			tied = false;
			splitY = best;

			// Except under rule 2, the winner pays the second highest score plus 10 when that is
			// lower than its own score; for example, 150 against 80 pays 90.
			if (scores[second] + 10 <= scores[best] && rule != 2)
				value = scores[second] + 10;
			else
				value = scores[best];
		}

		if (value < 0) value = 0;

		// splitX only ever rises within one split.
		if (value > splitX)
			splitX = value;

		// Any active seat whose getMaxBid is below the current price is knocked out with a score
		// of -1.
		for (int k = 0; k < seatCount; k++) {
			if (scores[k] == -1 || seats[k].enabled)
				continue;

			int b = seats[k].estimateValue();

			if (splitX > b) scores[k] = -1;

		}

		return splitY;
	}

	public static int getSplitOf(int index) {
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

	public static void updateStatsFinal() {
		MonopolyCanvas.playerScore = 0;
		MonopolyCanvas.turnCount = 0;

		for (int i = 0; i < 3; i++){
			MonopolyCanvas.playerCounts[i] = 0;
			MonopolyCanvas.playerStates[i] = 0;
		}
	}

	private static void updateStatsInternal() {
		if (countSplit() == 1) {
			MonopolyCanvas.playerScore++;

			for (int i = 0; i < seatCount; i++) {

				if (!seats[i].human) {
					MonopolyCanvas.playerCounts[seats[i].skill]++;
				}
			}
		}
	}

	public static int getStat(int index) {
		switch (index) {
		case -4:
			return sumStatB();

		case -3:
			return MonopolyCanvas.playerScore;

		case -2:
			return MonopolyCanvas.turnCount;

		case -1:
			return sumStatA();
		}

		// Stats from index 0 up: even indexes read counts, odd ones read states for half = index /
		// 2; half 3 gives the total.
		boolean odd = (index & 1) != 0;
		int half = index >> 1;

		if (odd) {
			return half != 3 ? MonopolyCanvas.playerStates[half] : sumStatB();
		} else {
			return half != 3 ? MonopolyCanvas.playerCounts[half] : sumStatA();
		}
	}

	private static int sumStatA() {
		int total = 0;

		for (int i = 0; i < 3; i++)
			total += MonopolyCanvas.playerCounts[i];

		return total;
	}

	private static int sumStatB() {
		int total = 0;

		for (int i = 0; i < 3; i++) total += MonopolyCanvas.playerStates[i];

		return total;
	}

	public static int getTableA(int row, int col) {
		return tableA[row][col];
	}

	public static int getTableB(int row, int col) {
		// Rows are 1-based; out of range, tableB gives 0 and tableC returns the row itself.
		if (row >= 1 && row <= 8)
			return tableB[row - 1][col];
		else
			return 0;
	}

	public static int getTableC(int row, int col) {
		if (row >= 1 && row <= 8)
			return tableC[row - 1][col];
		else
			return row;
	}

	public static int getResult(int index) {
		return results[index];
	}

	public static void setResult(int index, int value) {
		results[index] = value;
		resultCounts[index] = 0;
	}

	public static int getResultCount(int index) {
		return resultCounts[index];
	}

	public static int getTableD(int row, int col) {
		return tableD[row][col];
	}

	public static void setScore(int seat, int slot, boolean bought) {
		if (bought)
			owner[slot] = seat;

		purchasable = false;
	}
}
