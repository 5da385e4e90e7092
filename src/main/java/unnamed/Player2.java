package unnamed;

public class Player2 {
  int[] slots = new int[4];
  BlackjackTable board;
  int side, lastMove, chips, position, previousPosition, state;
  boolean refreshNeeded, wrapped, enabled;
  int lastSource, pendingAmount, marker;
  boolean[] offers = new boolean[2];
  boolean human = true;
  int skill = 1, tuning = 1, lastIndex, moveLimit, count, previousIndex;
  int selected, preferredSide;
  int[] scores = new int[2];
  int bonus;
  boolean retried;

  public Player2() {
    state = -1;
    enabled = true;
    lastSource = -2;
    marker = -1;
    selected = -1;
    preferredSide = -1;
  }
  
  private int addPoints(int change) {
    chips += change;
    return chips;
  }

  public final boolean canAfford(int cost) {
    // Negative costs always pass, since the check only fails when chips fall short of a
    // non-negative cost.
    return !(chips < cost && cost >= 0);
  }
  
  public final boolean isBankrupt() {
    return chips < 0;
  }
  
  public final int totalValue() {
    int total = chips;
    for (int i = 0; i < 40; i++)
      if (BlackjackTable.getOwnerOf(i) == side) {
        total += BlackjackTable.getCost(i);
        if (BlackjackTable.getCount(i) > 0)
          total += BlackjackTable.getCount(i) * BlackjackTable.getWeight(i);
      }
    return total;
  }
  
  public final int estimateValue() {
    int total = chips;
    for (int i = 0; i < 40; i++)
      if (BlackjackTable.getOwnerOf(i) == side) {
        if (!BlackjackTable.isEmpty(i))
          total += BlackjackTable.getBase(i);
        if (BlackjackTable.getCount(i) > 0)
          total += BlackjackTable.getCount(i) * (BlackjackTable.getWeight(i) >> 1);
      }
    return total;
  }
  
  /**
   * Takes the full cost even when chips run short, so chips can go negative and isBankrupt reports
   * it. The shortfall is kept in pendingAmount, only the covered part goes to the destination, and
   * that covered amount is returned. Example: chips 30, cost 50 gives pendingAmount 20, chips -20,
   * and 30 passed on.
   */
  public final int pay(int destination, int cost) {
    if (cost > chips)
      pendingAmount = cost - chips;
    else
      pendingAmount = 0;
    // Runs after pendingAmount is set, because the shortfall must be measured against the chips
    // held before the deduction.
    addPoints(-cost);
    // A destination of -1 means the money leaves play and no seat receives it.
    if (-1 != destination)
      BlackjackTable.getSeat(destination).repay(cost - pendingAmount);
    // Recorded even for -1 so that a later repay knows not to forward anything.
    lastSource = destination;
    return cost - pendingAmount;
  }

  /**
   * Money received first covers any outstanding shortfall, and that part is passed on to the seat
   * last paid. The whole amount is still added to chips, which undoes the negative balance left by
   * pay. Example: pendingAmount 20 and repay 50 forwards 20 and clears the debt.
   */
  public final int repay(int cost) {
    addPoints(cost);
    if (pendingAmount >= cost && pendingAmount > 0) {
      if (lastSource >= 0)
        BlackjackTable.getSeat(lastSource).repay(cost);
      pendingAmount -= cost;
    }
    else if (cost > pendingAmount && pendingAmount > 0) {
      if (lastSource >= 0)
        BlackjackTable.getSeat(lastSource).repay(pendingAmount);
      pendingAmount = 0;
    }
    return cost;
  }
  
  public final int advance(int displacement) {
    previousPosition = position;
    // Positions wrap at 40. Passing from a higher position to a lower one counts as going round,
    // and that is recorded below.
    position = (position + displacement) % 40;
    BlackjackTable.clearPending(false);
    // An unset state (-2) forces a refresh even on a double roll.
    if (!BlackjackTable.isLastWasDouble() || isUnset())
      refreshNeeded = true;
    if (previousPosition > position) {
      BlackjackTable.applyTransfer(-1, side, BlackjackTable.getBetAmount(), 5);
      wrapped = true;
    }
    else
      wrapped = false;
    return position;
  }
  
  public final boolean passedStart() {
    // A player in an assigned state (state >= 0) never collects for passing the start.
    return wrapped && previousPosition > position && !isAssigned();
  }
  
  public final boolean isAssigned() {
    return state >= 0;
  }
  
  public final boolean isUnset() {
    return state == -2;
  }
  
  public final boolean hasOffers() {
    return offers[0] || offers[1];
  }

  public final boolean isEstablished() {
    return state >= 3;
  }

  /**
   * Jail is state 0 at square 10. Clearing wrapped stops this move from counting as passing the
   * start.
   */
  public final void sendToJail() {
    state = 0;
    wrapped = false;
    previousPosition = position;
    position = 10;
    refreshNeeded = true;
  }
  
  public final boolean payBail(boolean free) {
    // Bail is 50 unless free. Returning to state -1 leaves the assigned state.
    if (free || canAfford(50)) {
      BlackjackTable.applyTransfer(side, -1, 50, 3);
      state = -1;
      return true;
    }
    return false;
  }
  
  public final boolean acceptOffer() {
    if (hasOffers()) {
      // This local side is the offer index, not the seat field. Offer 1 is used before offer 0.
      int side = offers[1] ? 1 : 0;
      state = -1;
      offers[side] = false;
      BlackjackTable.setFlag(side, true);
      return true;
    }
    return false;
  }

  /**
   * An index of -1 stands for the current position, here and in buy.
   */
  public final boolean canAffordSquare(int index) {
    if (index == -1)
      index = position;
    return canAfford(BlackjackTable.getCost(index));
  }
  
  public final void buy(int index) {
    if (index == -1)
      index = position;
    int cost = BlackjackTable.getCost(index);
    if (canAfford(cost)) {
      BlackjackTable.applyTransfer(side, -1, cost, 2);
      BlackjackTable.setResult(index, cost);
      BlackjackTable.setScore(side, index, true);
    }
  }

  public final boolean isOwnedBy(int square){
    return (BlackjackTable.getOwnerOf(square) == side);
  }
  
  public final void decideBuy(boolean afford) {
    int square = position;
    if (afford)
      buy(square);
    else
      BlackjackTable.setScore(side, square, false);
  }
  
  public final void setSkill(int which) {
    skill = which;
    tuning = skill;
  }

  /**
   * Returns 8 to accept the pending pair deal and 9 to reject it. Returns 10 when one rebalanced
   * counter-offer was made and accepted on the re-check. A seat that is not part of the pair
   * always gets 9.
   */
  public final int decideMove() {
    boolean choice = true;
    int side, index, result;
    if (BlackjackTable.getPairSeat(0) == this.side)
      side = 0;
    else if (BlackjackTable.getPairSeat(1) == this.side) {
      side = 1;
    }
    else
      return 9;
    int otherSide = side == 0 ? 1 : 0;
    // Refuses the deal if it would give away a marked slot that completes a kind this seat owns
    // entirely. It also refuses if the other party is putting in a marked slot of the same kind.
    for (int i = 0; i < 40; i++)
      if (BlackjackTable.isMarked(i) && BlackjackTable.getOwnerOf(i) == this.side) {
        if (BlackjackTable.allOwnedBy(BlackjackTable.getKind(i), this.side)) {
          choice = false;
          break;
        }
        for (int o = 0; o < 40; o++)
          if (BlackjackTable.isMarked(o) && BlackjackTable.getOwnerOf(o) != this.side && BlackjackTable.getKind(o) == BlackjackTable.getKind(i)) {
            choice = false;
            break;
          }
        if (!choice)
          break;
      }
    // Against a human, the cash this seat puts in plus a reserve from evaluateBoard must stay
    // affordable. The balance sign tells which side pays: positive means side 0 pays.
    Player2 p = BlackjackTable.getPairSeatObject(otherSide);
    if (p.human) {
      int cash = evaluateBoard();
      if (side == 0 && BlackjackTable.getPairBalance() > 0) {
        if (!canAfford(cash + BlackjackTable.getPairBalance()))
          choice = false;
      }
      else if (side == 1 && BlackjackTable.getPairBalance() < 0 && !canAfford(cash - BlackjackTable.getPairBalance()))
        choice = false;
    }
    if (BlackjackTable.getTableA(26, tuning) != 0) {
      int count = BlackjackTable.countKind(this.side);
      int foreign = BlackjackTable.countKind(BlackjackTable.getPairSeat(otherSide));
      // Refuses when the other side offers no marked slots and the rival already holds at least
      // twice as many of the counted kind.
      if ((index = BlackjackTable.countMarked(otherSide)) <= 0 && (foreign >= count << 1))
        choice = false;
    }
    index = balanceDifference();
    int lowest = Math.min(scores[0] >> 1, scores[1] >> 1);
    lowest = Math.min(lowest, BlackjackTable.getTableA(1, tuning));
    // Accepts only if what the other side gives covers the bonus. On top of that, this side must
    // either give less, or the two sides must differ by less than half the smaller score (capped
    // by a tuning value).
    if (choice && (scores[otherSide] >= bonus) && (scores[side] < scores[otherSide] || Math.abs(index) < lowest))
      result = 8;
    else
      result = 9;
    // A rejected trade gets one attempt at rebalancing the offer
    if (result == 9 && !retried && choice) {
      // The pair is saved first so that restorePair can undo every change if the rebalanced offer
      // is still rejected.
      BlackjackTable.savePair();
      retried = true;
      choice = false;
      BlackjackTable.clampPayout(0);
      index = balanceDifference();
      if (scores[side] < scores[otherSide]) {
        computeAdjustment(true);
        choice = true;
      }
      else {
        index = findTarget(1, BlackjackTable.getPairSeat(otherSide));
        if (index == 0)
          index = findTarget(2, BlackjackTable.getPairSeat(otherSide));
        if (index != 0) {
          int k = BlackjackTable.getKind(index);
          int s = 0, c = BlackjackTable.countKindSlots(k);
          boolean loop = false;
          for (int i = 0; i < c; i++) {
            s = BlackjackTable.findNext(k, s);
            if (BlackjackTable.getOwnerOf(s) == this.side && BlackjackTable.isMarked(s)) {
              loop = true;
              break;
            }
          }
          // Asks for the rival's slot only when this seat is not also offering a slot of that
          // kind.
          if (!loop)
            BlackjackTable.markSlot(index, true);
        }
        computeAdjustment(true);
        choice = true;
      }
      index = balanceDifference();
      // A rebalanced offer is dropped when the preferred side's score is zero or below a quarter
      // of the other side's.
      if (scores[preferredSide] == 0 || scores[preferredSide] < (scores[otherSide] >> 2))
        choice = false;
      if (choice && decideMove() == 8)
        result = 10;
      else {
        result = 9;
        BlackjackTable.restorePair();
      }
    }
    BlackjackTable.setReady(side, result != 9);
    return result;
  }
  
  /**
   * Scans kinds from table C entries 8 down to 1. It picks a slot of a kind where exactly
   * `requirement` slots are held by others and this seat owns some. Returns 0 if nothing fits, so
   * slot 0 can never be a target. A seat of -2 accepts any owner.
   */
  public final int findTarget(int requirement, int seat) {
    int k, s, counter, counting, selection = 0;
    for (int i = 8; i >= 1; i--) {
      k = BlackjackTable.getTableC(i, tuning);
      counting = BlackjackTable.countOthers(k, side);
      if (counting == requirement && BlackjackTable.countOwned(k, side) > 0) {
        s = 0;
        for (int o = 0, count = BlackjackTable.countKindSlots(k); o < count; o++){
          s = BlackjackTable.findNext(k, s);
          if ((counter = BlackjackTable.getOwnerOf(s)) == side) {
            // If any of this seat's own slots in the kind is below the threshold, the kind is
            // skipped, even when a candidate was already found.
            if (BlackjackTable.getResultCount(s) < BlackjackTable.getTableA(25, tuning)) {
              selection = 0;
              break;
            }
          }
          else if (selection == 0 && counter != side && counter > -1 && (seat == -2 || seat == counter))
            if (BlackjackTable.getResultCount(s) >= BlackjackTable.getTableA(25, tuning) && (!BlackjackTable.isPairPending() || !BlackjackTable.isMarked(s)) && (s != previousIndex || moveLimit > BlackjackTable.getTableA(3,tuning)))
              selection = s;
        }
        if (selection != 0)
          break;
      }
    }
    return selection;
  }
  
  /**
   * Estimates cash to keep in reserve. It takes the larger of an average payout across all 40
   * squares and a weighted look at the squares 2 to 12 ahead, and never returns less than table A
   * entry 30.
   */
  public final int evaluateBoard() {
    int raw = 0, expected = 0, totalRaw = 0;
    for (int i = 0; i < 40; i++)
      if (BlackjackTable.getOwnerOf(i) != side && BlackjackTable.getOwnerOf(i) > -1) {
        if (BlackjackTable.getKind(i) == 11)
          totalRaw += BlackjackTable.calcPayoutFor(i, BlackjackTable.getCount(i)) * 7;
        else
          totalRaw += BlackjackTable.calcPayoutFor(i, BlackjackTable.getCount(i));
      }
    totalRaw += 200;
    totalRaw += 100;
    if (BlackjackTable.getInsuranceMode() != -1)
      totalRaw -= BlackjackTable.getInsuranceBet();
    raw = totalRaw / 40 + 0;
    raw -= BlackjackTable.getLimit()/6;
    raw = raw * BlackjackTable.getTableA(29, tuning) / 100;
    Player2 p = this;
    // The weights 1,2,3,4,5,6 then 5,4,3,2,1 for i = 2..12 are 36 times the odds of rolling i with
    // two dice. That is why the sum is divided by 36 afterwards.
    int multiplier = 1, interval = 1;
    for (int i = 2; i <= 12; i++) {
      int pos = p.position + i;
      if (pos >= 40)
        pos -= 40;
      if (BlackjackTable.getKind(pos) > 0) {
        if (BlackjackTable.getOwnerOf(pos) != p.side && BlackjackTable.getOwnerOf(pos) > -1) {
          if (BlackjackTable.getKind(pos) == 11)
            expected += BlackjackTable.calcPayoutFor(pos, BlackjackTable.getCount(pos)) * i * multiplier;
          else
            expected += BlackjackTable.calcPayoutFor(pos, BlackjackTable.getCount(pos)) * multiplier;
        }
      }
      else if (pos == 4)
        expected += 200 * multiplier;
      else if (pos == 38)
        expected += 100 * multiplier;
      else if (pos == 20)
        expected += BlackjackTable.getInsuranceBet() * multiplier;
      else if (pos == 0)
        expected -= BlackjackTable.getLimit2() * multiplier;
      // Squares reached by wrapping past the start subtract the limit, to account for the amount
      // collected on passing.
      if (p.position > pos && pos != 0)
        expected -= BlackjackTable.getLimit() * multiplier;
      multiplier+=interval;
      if (i == 6)
        interval = -interval;
    }
    expected /= 36;
    return Math.max(Math.max(raw, expected) , BlackjackTable.getTableA(30, tuning));
  }

  /**
   * Tries the strategies listed in table D, in order, until chips minus pending preview changes
   * cover the cost, and returns 6 when they do. Returns -1 when the cost cannot be covered at all.
   * In review mode, a shortfall discards the preview instead of committing it.
   */
  public final int raiseFunds(int cost, boolean review) {
    int value = 6, previous, preview;
    // Human players are always evaluated with tuning 2. This also overwrites the tuning field.
    if (human)
      tuning = 2;
    preview = estimateValue();
    if (chips < cost && preview >= cost) {
      BlackjackTable.setFocus(side);
      int count = BlackjackTable.getTableD(0, tuning);
      int pending;
      for (int i = 1; i <= count; i++)
        switch (previous = BlackjackTable.getTableD(i, tuning)) {
          case 1:
            for (int o = 1; o <= 8; o++) {
              previous = BlackjackTable.getTableC(o, tuning);
              if (BlackjackTable.countOwned(previous, side) == 1 && liquidate(previous, cost))
                return 6;
            }
            break;
          case 2:
            if (BlackjackTable.countOwned(11, side) == 1 && liquidate(11, cost))
              return 6;
            break;
          case 3:
            if (BlackjackTable.countOwned(10, side) >= 1 && liquidate(10, cost))
              return 6;
            break;
          case 4:
            if (BlackjackTable.countOwned(11, side) >= 1 && liquidate(11, cost))
              return 6;
            break;
          case 5:
            for (int o = 1; o <= 8; o++) {
              previous = BlackjackTable.getTableC(o, tuning);
              if (BlackjackTable.countOwned(previous, side) >= 1 && !BlackjackTable.allOwnedBy(previous, side)) {
                if (liquidate(previous, cost))
                  return 6;
              }
            }
            break;
          case 6:
            if (!review) {
              for (int o = 1; o <= 8; o++) {
                previous = BlackjackTable.getTableC(o, tuning);
                if (BlackjackTable.countOwned(previous, side) >= 1 && (pending = BlackjackTable.sumCountByKind(previous)) == 0) {
                  if (liquidate(previous, cost))
                    return 6;
                }
              }
            }
            break;
          case 7:
          case 8:
            if (!review) {
              boolean disable = false;
              if (previous == 8)
                disable = true;
              for (int o = 1; o <= 8; o++) {
                previous = BlackjackTable.getTableC(o, tuning);
                if (BlackjackTable.allOwnedBy(previous, side) && (BlackjackTable.sumCountByKind(previous) > 0 || disable == false)) {
                  boolean choice = true;
                  while (choice) {
                    int index = BlackjackTable.bestSlot(previous);
                    if (BlackjackTable.getOwnerOf(index) == side && (BlackjackTable.getCountPreview(index) > 0 || disable == false) && BlackjackTable.lowerBet(index, true) != 0) {
                      choice = true;
                      if (disable && BlackjackTable.getCountPreview(index) == -1 && (!BlackjackTable.isEmpty(index) && BlackjackTable.getPendingDelta(index) < 0)) {
                        BlackjackTable.raiseBet(index, true);
                        choice = false;
                      }
                      if (chips - BlackjackTable.getPendingChips() >= cost) {
                        BlackjackTable.commitPreview();
                        return 6;
                      }
                    }
                    else
                      choice = false;
                  }
                }
              }
            }
            break;
          case 9:
            if (!review) {
              // The bound is inclusive, so this loop visits index 40 as well as 0..39.
              for (int o = 0; o <= 40; o++)
                if (BlackjackTable.getOwnerOf(o) == side && BlackjackTable.getCountPreview(o) > -1) {
                  if (BlackjackTable.getCountPreview(o) > 0) {
                    BlackjackTable.applyKindPayout(BlackjackTable.getKind(o));
                    if ((chips - BlackjackTable.getPendingChips()) >= cost) {
                      BlackjackTable.commitPreview();
                      return 6;
                    }
                  }
                  BlackjackTable.lowerBet(o, true);
                  if ((chips - BlackjackTable.getPendingChips()) >= cost) {
                    BlackjackTable.commitPreview();
                    return 6;
                  }
                }
            }
        }
      if (review && ((chips - BlackjackTable.getPendingChips()) < cost)) {
        BlackjackTable.clearPreview();
        value = -1;
      }
      else
        BlackjackTable.commitPreview();
    }
    else
      value = -1;
    return value;
  }

  /**
   * Lowers the bet on each owned slot of the kind in turn. It commits and stops as soon as the
   * cost is covered. Uncommitted changes stay pending for the caller.
   */
  private boolean liquidate(int kind, int cost) {
    int slot = 0;
    for (int o = 0, limit = BlackjackTable.countKindSlots(kind); o < limit; o++) {
      slot = BlackjackTable.findNext(kind, slot);
      if (BlackjackTable.getOwnerOf(slot) == side) {
        BlackjackTable.lowerBet(slot, true);
        if ((chips - BlackjackTable.getPendingChips()) >= cost) {
          BlackjackTable.commitPreview();
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Asks the selected seat first. A reply of 10 means a counter-offer was made, so this seat must
   * accept it again before the pair is applied. Returns 4 when applied, otherwise -1.
   */
  public final int finishTurn() {
    int result;
    if ((result = BlackjackTable.getSeat(selected).decideMove()) == 8) { 
      BlackjackTable.applyPair();
      return 4;
    }
    else if (result == 10) {
      if (decideMove() == 8) 
      {
        BlackjackTable.applyPair();
        return 4;
      }
      else
        BlackjackTable.resetPair();
    }
    else {
      BlackjackTable.resetPair();
    }
    return -1;
  }
  
  public final void setPreferredSide(int s) {
    retried = false;
    preferredSide = s;
  }
  
  /**
   * Fills scores with what each pair side gives up and sets bonus to this seat's sell value of
   * what it gives. Returns the rival's score minus this side's score. Any seat outside the pair
   * gets 9, which matches decideMove's reject code rather than a real difference.
   */
  public final int balanceDifference() {
    int i, s, seat, side, rivalSide;
    int result; 
    int cost, count, totalOut = 0, totalIn = 0;
    if (BlackjackTable.getPairSeat(0) == this.side)
      side = 0;
    else if (BlackjackTable.getPairSeat(1) == this.side)
      side = 1;
    else
      return 9;
    rivalSide = side == 0 ? 1 : 0; 
    preferredSide = side;
    bonus = 0;
    for (s = 0; s < 2; s++) {
      scores[s] = 0;
      seat = BlackjackTable.getPairSeat(s);
      for (i = 0; i < 40; i++) {
        if (BlackjackTable.isMarked(i)) {
          cost = calculateCost(i, this.side);
          if (BlackjackTable.getOwnerOf(i) == seat) {
            scores[s] += cost;
            totalOut++;
            if (seat == this.side)
              bonus += sellValue(i, cost, true);
            else
              totalIn++;
          }
        }
      }
    }
    for (s = 0; s < 2; s++) {
      for (int o = 0; o < 2; o++)
        if (BlackjackTable.isDoubled(o) && BlackjackTable.getPairSeatObject(s).offers[o]) {
          // Each doubled offer adds 25, or 50 for this seat while it is in an assigned state.
          count = 25;
          if (s == side && isAssigned())
            count = 50;
          scores[s] += count;
          if (s == side)
            bonus += count;
        }
    }
    if (BlackjackTable.getPairBalance() > 0) {
      scores[0] += BlackjackTable.getPairBalance();
      if (side == 0)
        bonus += BlackjackTable.getPairBalance() * BlackjackTable.getTableA(18, tuning) / 100;
    }
    else {
      scores[1] -= BlackjackTable.getPairBalance();
      if (side == 1)
        bonus -= BlackjackTable.getPairBalance() * BlackjackTable.getTableA(18, tuning) / 100;
    }
    // When only this seat gives slots, the rival's side is scaled by a percentage. Against a
    // richer human opponent this percentage falls, but never below table A entry 24.
    if (totalIn == 0 && totalOut > 0) {
      count = BlackjackTable.getTableA(20, tuning);
      if (BlackjackTable.getPairSeatObject(rivalSide).human && chips >= BlackjackTable.getTableA(22, tuning)) {
        int limit = chips - BlackjackTable.getTableA(22, tuning);
        count -= limit / BlackjackTable.getTableA(23, tuning);
        if (count < BlackjackTable.getTableA(24, tuning))
          count = BlackjackTable.getTableA(24, tuning);
      }
      scores[rivalSide] = scores[rivalSide] * count / 100;
    }
    else if (BlackjackTable.getPairSeatObject(rivalSide).human && chips >= BlackjackTable.getTableA(22, tuning)) {
      count = (rivalSide == 0 ? BlackjackTable.getPairBalance() : -BlackjackTable.getPairBalance());
      // The same discount applies only to the rival's cash part, and only when that cash is more
      // than half the rival's score.
      if (count > scores[rivalSide] >> 1 && count > 0) {
        int tmp = BlackjackTable.getTableA(20, tuning);
        if (BlackjackTable.getPairSeatObject(rivalSide).human && chips >= BlackjackTable.getTableA(22, tuning)) {
          int limit = chips - BlackjackTable.getTableA(22, tuning);
          tmp -= limit / BlackjackTable.getTableA(23, tuning);
          if (tmp < BlackjackTable.getTableA(24, tuning))
            tmp = BlackjackTable.getTableA(24, tuning);
        }
        scores[rivalSide] -= count;
        scores[rivalSide] += count * tmp / 100;
      }
    }
    result = scores[rivalSide] - scores[side];
    return result;
  }
  
  /**
   * Proposes a cash change to even out the scores and writes it into the pair via clampPayout.
   * Results are rounded to multiples of 5. Example: result 120 and ideal 100 give (10 + 2) / 5 * 5
   * = 10 before the floor and cap are applied.
   */
  public final int computeAdjustment(boolean review) {
    int result, side, otherSide, cash;
    int ideal, adjustment, extra, apart;
    balanceDifference();
    side = preferredSide;
    adjustment = 0;
    ideal = scores[side];
    otherSide = side == 0 ? 1 : 0;
    result = scores[otherSide] * BlackjackTable.getTableA(21, tuning) / 100;
    if (result > ideal) {
      adjustment = ((result - ideal) >> 1);
      if (review)
        adjustment += adjustment >> 1;
      adjustment = ((adjustment + 2)/5 * 5);
      extra = result * BlackjackTable.getTableA(19, (BlackjackTable.getPairSeatObject(otherSide)).tuning) / 100 - ideal;
      apart = ((extra + 4)/5 * 5);
      if (adjustment < apart && apart > 0)
        adjustment = apart;
      extra = evaluateBoard();
      apart = (chips - extra > 0 ? chips - extra : 0) / 5 * 5;
      // A negative value means this side adds cash. It is capped by the chips left after the
      // evaluateBoard reserve.
      adjustment = -(apart < adjustment ? apart : adjustment);
    }
    else if (result < ideal) {
      adjustment = ((ideal - result) >> 1);
      if (review)
        adjustment -= adjustment >> 1;
      adjustment = ((adjustment + 2)/5 * 5);
      extra = ideal * BlackjackTable.getTableA(19, tuning) / 100 - result;
      apart = ((extra + 4)/5 * 5);
      if (adjustment < apart && apart > 0)
        adjustment = apart;
      // Never asks for more than the other side's chips.
      if (adjustment > (cash = (BlackjackTable.getPairSeatObject(otherSide).chips)))
        adjustment = cash;
    }
    if (preferredSide == 0)
      BlackjackTable.clampPayout(-adjustment);
    else
      BlackjackTable.clampPayout(adjustment);
    return adjustment;
  }

  /**
   * Surcharge percentages add up in margin and are applied once at the end. Table B scales the
   * base cost per kind first.
   */
  public final int calculateCost(int index, int seat) {
    int result = 0, margin = 0;
    int k = 0, type = 0, pattern = 0, owned = 0;
    result = BlackjackTable.getCost(index);
    type = BlackjackTable.getKind(index);
    owned = BlackjackTable.countOwned(type, seat);
    pattern = BlackjackTable.countDistinctOwners(type);
    k = BlackjackTable.countKindSlots(type);
    result += result * BlackjackTable.getTableB(type, tuning) / 100;
    if (BlackjackTable.isEmpty(index))
      margin += BlackjackTable.getTableA(17, tuning);
    
    if ((owned > 0 && BlackjackTable.getOwnerOf(index) != seat) || owned > 1) {
      // The slot being valued is not counted towards this seat's holdings. A holding of all but
      // one slot of the kind gets the larger entry, table A 12.
      if (BlackjackTable.getOwnerOf(index) == seat) owned--;
      if (owned >= k - 1)
        margin += BlackjackTable.getTableA(12, tuning);
      else
        margin += BlackjackTable.getTableA(13, tuning) * owned;
    }
    else if ((pattern == 1 && BlackjackTable.getOwnerOf(index) != seat) || (pattern == 2 && BlackjackTable.getOwnerOf(index) == seat)) {
      int rival = BlackjackTable.findOtherOwner(type, seat);
      int rivalCount = 0;
      int cash = 0;
      int limit = 0;
      if (rival >= 0) {
        rivalCount = BlackjackTable.countOthers(type, rival);
        cash = BlackjackTable.getSeat(rival).chips;
        limit = BlackjackTable.getWeight(index) * k << 1;
      }
      if (rival >= 0 && rivalCount <= 1) {
        if (cash > limit)
          margin += BlackjackTable.getTableA(16, tuning);
        else
          margin += BlackjackTable.getTableA(15, tuning);
      }
      else
        margin += BlackjackTable.getTableA(14, tuning);
    }
    else if (pattern > 1) {
      margin += BlackjackTable.getTableA(11, tuning);
    }
    
    // Apply the accumulated percentage surcharge
    result = result + result * margin / 100;
    return result;
  }

  /**
   * A cost of 0 means the cost is computed here. With adjust, the value never falls below the
   * stored result for that slot.
   */
  public final int sellValue(int index, int cost, boolean adjust) {
    int result = 0;
    int floor = 0;
    if (cost == 0) {
      cost = calculateCost(index, side);
    }
    result = cost * BlackjackTable.getTableA(19, tuning) / 100;
    if (adjust) {
      floor = BlackjackTable.getResult(index);
      if (result < floor)
        result = floor;
    }
    return result;
  }
}
