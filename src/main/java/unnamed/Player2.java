package unnamed;

public class Player2 {
  int[] slots = new int[4];
  BlackjackTable board;
  int seatIndex, token, cash, position, previousPosition, jailTurns;
  boolean rolled, wrapped, outOfGame;
  int creditor, debt, incomeTax;
  boolean[] jailCards = new boolean[2];
  boolean human = true;
  int skill = 1, tuning = 1, lastIndex, turnsSinceTrade, count, lastTradeTarget;
  int tradePartner, tradeSide;
  int[] tradeValues = new int[2];
  int givenValue;
  boolean retried;

  public Player2() {
    jailTurns = -1;
    outOfGame = true;
    creditor = -2;
    incomeTax = -1;
    tradePartner = -1;
    tradeSide = -1;
  }
  
  private int addCash(int change) {
    cash += change;
    return cash;
  }

  public final boolean canAfford(int cost) {
    // Negative costs always pass, since the check only fails when cash falls short of a
    // non-negative cost.
    return !(cash < cost && cost >= 0);
  }
  
  public final boolean isBankrupt() {
    return cash < 0;
  }
  
  public final int totalValue() {
    int total = cash;
    for (int i = 0; i < 40; i++)
      if (BlackjackTable.getOwnerOf(i) == seatIndex) {
        total += BlackjackTable.getPrice(i);
        if (BlackjackTable.getHouses(i) > 0)
          total += BlackjackTable.getHouses(i) * BlackjackTable.getHouseCost(i);
      }
    return total;
  }
  
  public final int raisableCash() {
    int total = cash;
    for (int i = 0; i < 40; i++)
      if (BlackjackTable.getOwnerOf(i) == seatIndex) {
        if (!BlackjackTable.isMortgaged(i))
          total += BlackjackTable.getMortgageValue(i);
        if (BlackjackTable.getHouses(i) > 0)
          total += BlackjackTable.getHouses(i) * (BlackjackTable.getHouseCost(i) >> 1);
      }
    return total;
  }
  
  /**
    * Takes the full cost even when cash runs short, so cash can go negative and isBankrupt reports
    * it. The shortfall is kept in debt, only the covered part goes to the destination, and
    * that covered amount is returned. Example: cash 30, cost 50 gives debt 20, cash -20,
    * and 30 passed on.
   */
  public final int pay(int destination, int cost) {
    if (cost > cash)
      debt = cost - cash;
    else
      debt = 0;
    // Runs after debt is set, because the shortfall must be measured against the cash
    // held before the deduction.
    addCash(-cost);
    // A destination of -1 means the money leaves play and no seat receives it.
    if (-1 != destination)
      BlackjackTable.getSeat(destination).repay(cost - debt);
    // Recorded even for -1 so that a later repay knows not to forward anything.
    creditor = destination;
    return cost - debt;
  }

  /**
    * Money received first covers any outstanding shortfall, and that part is passed on to the
    * creditor. The whole amount is still added to cash, which undoes the negative balance left by
    * pay. Example: debt 20 and repay 50 forwards 20 and clears the debt.
   */
  public final int repay(int cost) {
    addCash(cost);
    if (debt >= cost && debt > 0) {
      if (creditor >= 0)
        BlackjackTable.getSeat(creditor).repay(cost);
      debt -= cost;
    }
    else if (cost > debt && debt > 0) {
      if (creditor >= 0)
        BlackjackTable.getSeat(creditor).repay(debt);
      debt = 0;
    }
    return cost;
  }
  
  public final int advance(int displacement) {
    previousPosition = position;
    // Positions wrap at 40. Passing from a higher position to a lower one counts as going round,
    // and that is recorded below.
    position = (position + displacement) % 40;
    BlackjackTable.clearMovedByCard(false);
    // A seat freed by a double (-2) ends its turn even on a double roll.
    if (!BlackjackTable.isLastWasDouble() || isFreedByDouble())
      rolled = true;
    if (previousPosition > position) {
      BlackjackTable.applyTransfer(-1, seatIndex, BlackjackTable.getSalaryDue(), 5);
      wrapped = true;
    }
    else
      wrapped = false;
    return position;
  }
  
  public final boolean passedStart() {
    // A player in jail (jailTurns >= 0) never collects for passing the start.
    return wrapped && previousPosition > position && !isInJail();
  }
  
  public final boolean isInJail() {
    return jailTurns >= 0;
  }
  
  public final boolean isFreedByDouble() {
    return jailTurns == -2;
  }
  
  public final boolean hasJailCard() {
    return jailCards[0] || jailCards[1];
  }

  public final boolean isLastJailTurn() {
    return jailTurns >= 3;
  }

  /**
    * Jail is jailTurns 0 at square 10. Clearing wrapped stops this move from counting as passing
    * the start.
   */
  public final void sendToJail() {
    jailTurns = 0;
    wrapped = false;
    previousPosition = position;
    position = 10;
    rolled = true;
  }
  
  public final boolean payBail(boolean free) {
    // Bail is 50 unless free. Returning to jailTurns -1 leaves jail.
    if (free || canAfford(50)) {
      BlackjackTable.applyTransfer(seatIndex, -1, 50, 3);
      jailTurns = -1;
      return true;
    }
    return false;
  }
  
  public final boolean useJailCard() {
    if (hasJailCard()) {
      // This local side is the deck index, not the seat field. Deck 1's card is used before deck 0's.
      int side = jailCards[1] ? 1 : 0;
      jailTurns = -1;
      jailCards[side] = false;
      BlackjackTable.setJailCardInDeck(side, true);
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
    return canAfford(BlackjackTable.getPrice(index));
  }
  
  public final void buy(int index) {
    if (index == -1)
      index = position;
    int cost = BlackjackTable.getPrice(index);
    if (canAfford(cost)) {
      BlackjackTable.applyTransfer(seatIndex, -1, cost, 2);
      BlackjackTable.setPaidPrice(index, cost);
      BlackjackTable.closeOffer(seatIndex, index, true);
    }
  }

  public final boolean isOwnedBy(int square){
    return (BlackjackTable.getOwnerOf(square) == seatIndex);
  }
  
  public final void decideBuy(boolean afford) {
    int square = position;
    if (afford)
      buy(square);
    else
      BlackjackTable.closeOffer(seatIndex, square, false);
  }
  
  public final void setSkill(int which) {
    skill = which;
    tuning = skill;
  }

  /**
    * Returns 8 to accept the pending trade and 9 to reject it. Returns 10 when one rebalanced
    * counter-offer was made and accepted on the re-check. A seat that is not part of the trade
    * always gets 9.
   */
  public final int decideTrade() {
    boolean choice = true;
    int side, index, result;
    if (BlackjackTable.getTradeSeat(0) == this.seatIndex)
      side = 0;
    else if (BlackjackTable.getTradeSeat(1) == this.seatIndex) {
      side = 1;
    }
    else
      return 9;
    int otherSide = side == 0 ? 1 : 0;
    // Refuses the deal if it would give away a square that completes a group this seat owns
    // entirely. It also refuses if the other party is putting in a square of the same group.
    for (int i = 0; i < 40; i++)
      if (BlackjackTable.isInTrade(i) && BlackjackTable.getOwnerOf(i) == this.seatIndex) {
        if (BlackjackTable.allOwnedBy(BlackjackTable.getGroup(i), this.seatIndex)) {
          choice = false;
          break;
        }
        for (int o = 0; o < 40; o++)
          if (BlackjackTable.isInTrade(o) && BlackjackTable.getOwnerOf(o) != this.seatIndex && BlackjackTable.getGroup(o) == BlackjackTable.getGroup(i)) {
            choice = false;
            break;
          }
        if (!choice)
          break;
      }
    // Against a human, the cash this seat puts in plus its cashReserve must stay
    // affordable. The sign of the trade cash tells which side pays: positive means side 0 pays.
    Player2 p = BlackjackTable.getTradePlayer(otherSide);
    if (p.human) {
      int reserve = cashReserve();
      if (side == 0 && BlackjackTable.getTradeCash() > 0) {
        if (!canAfford(reserve + BlackjackTable.getTradeCash()))
          choice = false;
      }
      else if (side == 1 && BlackjackTable.getTradeCash() < 0 && !canAfford(reserve - BlackjackTable.getTradeCash()))
        choice = false;
    }
    if (BlackjackTable.getTuning(26, tuning) != 0) {
      int count = BlackjackTable.countProperties(this.seatIndex);
      int foreign = BlackjackTable.countProperties(BlackjackTable.getTradeSeat(otherSide));
      // Refuses when the other side offers no squares and the rival already holds at least
      // twice as many properties.
      if ((index = BlackjackTable.countInTrade(otherSide)) <= 0 && (foreign >= count << 1))
        choice = false;
    }
    index = valueTrade();
    int lowest = Math.min(tradeValues[0] >> 1, tradeValues[1] >> 1);
    lowest = Math.min(lowest, BlackjackTable.getTuning(1, tuning));
    // Accepts only if what the other side gives covers givenValue. On top of that, this side must
    // either give less, or the two sides must differ by less than half the smaller value (capped
    // by a tuning value).
    if (choice && (tradeValues[otherSide] >= givenValue) && (tradeValues[side] < tradeValues[otherSide] || Math.abs(index) < lowest))
      result = 8;
    else
      result = 9;
    // A rejected trade gets one attempt at rebalancing the offer
    if (result == 9 && !retried && choice) {
      // The trade is saved first so that restoreTrade can undo every change if the rebalanced
      // offer is still rejected.
      BlackjackTable.saveTrade();
      retried = true;
      choice = false;
      BlackjackTable.setTradeCash(0);
      index = valueTrade();
      if (tradeValues[side] < tradeValues[otherSide]) {
        balanceTradeCash(true);
        choice = true;
      }
      else {
        index = findTradeTarget(1, BlackjackTable.getTradeSeat(otherSide));
        if (index == 0)
          index = findTradeTarget(2, BlackjackTable.getTradeSeat(otherSide));
        if (index != 0) {
          int k = BlackjackTable.getGroup(index);
          int s = 0, c = BlackjackTable.countGroupSquares(k);
          boolean loop = false;
          for (int i = 0; i < c; i++) {
            s = BlackjackTable.findNext(k, s);
            if (BlackjackTable.getOwnerOf(s) == this.seatIndex && BlackjackTable.isInTrade(s)) {
              loop = true;
              break;
            }
          }
          // Asks for the rival's square only when this seat is not also offering a square of that
          // group.
          if (!loop)
            BlackjackTable.markForTrade(index, true);
        }
        balanceTradeCash(true);
        choice = true;
      }
      index = valueTrade();
      // A rebalanced offer is dropped when the trade side's value is zero or below a quarter
      // of the other side's.
      if (tradeValues[tradeSide] == 0 || tradeValues[tradeSide] < (tradeValues[otherSide] >> 2))
        choice = false;
      if (choice && decideTrade() == 8)
        result = 10;
      else {
        result = 9;
        BlackjackTable.restoreTrade();
      }
    }
    BlackjackTable.setTradeAccepted(side, result != 9);
    return result;
  }
  
  /**
    * Scans groups from the favoured group 8 down to 1. It picks a square of a group where exactly
    * `requirement` squares are held by others and this seat owns some. Returns 0 if nothing fits, so
    * square 0 can never be a target. A seat of -2 accepts any owner.
   */
  public final int findTradeTarget(int requirement, int seat) {
    int k, s, counter, counting, selection = 0;
    for (int i = 8; i >= 1; i--) {
      k = BlackjackTable.getFavouredGroup(i, tuning);
      counting = BlackjackTable.countOthers(k, seatIndex);
      if (counting == requirement && BlackjackTable.countOwned(k, seatIndex) > 0) {
        s = 0;
        for (int o = 0, count = BlackjackTable.countGroupSquares(k); o < count; o++){
          s = BlackjackTable.findNext(k, s);
          if ((counter = BlackjackTable.getOwnerOf(s)) == seatIndex) {
            // If any of this seat's own squares in the group has been held too briefly, the group
            // is skipped, even when a candidate was already found.
            if (BlackjackTable.getTurnsHeld(s) < BlackjackTable.getTuning(25, tuning)) {
              selection = 0;
              break;
            }
          }
          else if (selection == 0 && counter != seatIndex && counter > -1 && (seat == -2 || seat == counter))
            if (BlackjackTable.getTurnsHeld(s) >= BlackjackTable.getTuning(25, tuning) && (!BlackjackTable.isTradePending() || !BlackjackTable.isInTrade(s)) && (s != lastTradeTarget || turnsSinceTrade > BlackjackTable.getTuning(3,tuning)))
              selection = s;
        }
        if (selection != 0)
          break;
      }
    }
    return selection;
  }
  
  /**
    * Estimates cash to keep in reserve. It takes the larger of an average rent across all 40
    * squares and a weighted look at the squares 2 to 12 ahead, and never returns less than tuning
    * entry 30.
   */
  public final int cashReserve() {
    int raw = 0, expected = 0, totalRaw = 0;
    for (int i = 0; i < 40; i++)
      if (BlackjackTable.getOwnerOf(i) != seatIndex && BlackjackTable.getOwnerOf(i) > -1) {
        if (BlackjackTable.getGroup(i) == 11)
          totalRaw += BlackjackTable.calcRentFor(i, BlackjackTable.getHouses(i)) * 7;
        else
          totalRaw += BlackjackTable.calcRentFor(i, BlackjackTable.getHouses(i));
      }
    totalRaw += 200;
    totalRaw += 100;
    if (BlackjackTable.getParkingRule() != -1)
      totalRaw -= BlackjackTable.getParkingPot();
    raw = totalRaw / 40 + 0;
    raw -= BlackjackTable.getGoSalary()/6;
    raw = raw * BlackjackTable.getTuning(29, tuning) / 100;
    Player2 p = this;
    // The weights 1,2,3,4,5,6 then 5,4,3,2,1 for i = 2..12 are 36 times the odds of rolling i with
    // two dice. That is why the sum is divided by 36 afterwards.
    int multiplier = 1, interval = 1;
    for (int i = 2; i <= 12; i++) {
      int pos = p.position + i;
      if (pos >= 40)
        pos -= 40;
      if (BlackjackTable.getGroup(pos) > 0) {
        if (BlackjackTable.getOwnerOf(pos) != p.seatIndex && BlackjackTable.getOwnerOf(pos) > -1) {
          if (BlackjackTable.getGroup(pos) == 11)
            expected += BlackjackTable.calcRentFor(pos, BlackjackTable.getHouses(pos)) * i * multiplier;
          else
            expected += BlackjackTable.calcRentFor(pos, BlackjackTable.getHouses(pos)) * multiplier;
        }
      }
      else if (pos == 4)
        expected += 200 * multiplier;
      else if (pos == 38)
        expected += 100 * multiplier;
      else if (pos == 20)
        expected += BlackjackTable.getParkingPot() * multiplier;
      else if (pos == 0)
        expected -= BlackjackTable.getSalaryOnGo() * multiplier;
      // Squares reached by wrapping past the start subtract the GO salary, to account for the
      // amount collected on passing.
      if (p.position > pos && pos != 0)
        expected -= BlackjackTable.getGoSalary() * multiplier;
      multiplier+=interval;
      if (i == 6)
        interval = -interval;
    }
    expected /= 36;
    return Math.max(Math.max(raw, expected) , BlackjackTable.getTuning(30, tuning));
  }

  /**
    * Tries the ways to raise money listed in the funding steps, in order, until cash minus the
    * pending cost covers the cost, and returns 6 when they do. Returns -1 when the cost cannot be
    * covered at all. In review mode, a shortfall discards the preview instead of committing it.
   */
  public final int raiseFunds(int cost, boolean review) {
    int value = 6, previous, preview;
    // Human players are always evaluated with tuning 2. This also overwrites the tuning field.
    if (human)
      tuning = 2;
    preview = raisableCash();
    if (cash < cost && preview >= cost) {
      BlackjackTable.startBuilding(seatIndex);
      int count = BlackjackTable.getFundingStep(0, tuning);
      int pending;
      for (int i = 1; i <= count; i++)
        switch (previous = BlackjackTable.getFundingStep(i, tuning)) {
          case 1:
            for (int o = 1; o <= 8; o++) {
              previous = BlackjackTable.getFavouredGroup(o, tuning);
              if (BlackjackTable.countOwned(previous, seatIndex) == 1 && liquidate(previous, cost))
                return 6;
            }
            break;
          case 2:
            if (BlackjackTable.countOwned(11, seatIndex) == 1 && liquidate(11, cost))
              return 6;
            break;
          case 3:
            if (BlackjackTable.countOwned(10, seatIndex) >= 1 && liquidate(10, cost))
              return 6;
            break;
          case 4:
            if (BlackjackTable.countOwned(11, seatIndex) >= 1 && liquidate(11, cost))
              return 6;
            break;
          case 5:
            for (int o = 1; o <= 8; o++) {
              previous = BlackjackTable.getFavouredGroup(o, tuning);
              if (BlackjackTable.countOwned(previous, seatIndex) >= 1 && !BlackjackTable.allOwnedBy(previous, seatIndex)) {
                if (liquidate(previous, cost))
                  return 6;
              }
            }
            break;
          case 6:
            if (!review) {
              for (int o = 1; o <= 8; o++) {
                previous = BlackjackTable.getFavouredGroup(o, tuning);
                if (BlackjackTable.countOwned(previous, seatIndex) >= 1 && (pending = BlackjackTable.sumHousesInGroup(previous)) == 0) {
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
                previous = BlackjackTable.getFavouredGroup(o, tuning);
                if (BlackjackTable.allOwnedBy(previous, seatIndex) && (BlackjackTable.sumHousesInGroup(previous) > 0 || disable == false)) {
                  boolean choice = true;
                  while (choice) {
                    int index = BlackjackTable.mostBuiltSquare(previous);
                    if (BlackjackTable.getOwnerOf(index) == seatIndex && (BlackjackTable.getHousesPreview(index) > 0 || disable == false) && BlackjackTable.removeHouse(index, true) != 0) {
                      choice = true;
                      if (disable && BlackjackTable.getHousesPreview(index) == -1 && (!BlackjackTable.isMortgaged(index) && BlackjackTable.getPendingHouses(index) < 0)) {
                        BlackjackTable.addHouse(index, true);
                        choice = false;
                      }
                      if (cash - BlackjackTable.getPendingCost() >= cost) {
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
                if (BlackjackTable.getOwnerOf(o) == seatIndex && BlackjackTable.getHousesPreview(o) > -1) {
                  if (BlackjackTable.getHousesPreview(o) > 0) {
                    BlackjackTable.sellGroupHouses(BlackjackTable.getGroup(o));
                    if ((cash - BlackjackTable.getPendingCost()) >= cost) {
                      BlackjackTable.commitPreview();
                      return 6;
                    }
                  }
                  BlackjackTable.removeHouse(o, true);
                  if ((cash - BlackjackTable.getPendingCost()) >= cost) {
                    BlackjackTable.commitPreview();
                    return 6;
                  }
                }
            }
        }
      if (review && ((cash - BlackjackTable.getPendingCost()) < cost)) {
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
    * Removes a house or mortgages each owned square of the group in turn. It commits and stops as
    * soon as the cost is covered. Uncommitted changes stay pending for the caller.
   */
  private boolean liquidate(int kind, int cost) {
    int slot = 0;
    for (int o = 0, limit = BlackjackTable.countGroupSquares(kind); o < limit; o++) {
      slot = BlackjackTable.findNext(kind, slot);
      if (BlackjackTable.getOwnerOf(slot) == seatIndex) {
        BlackjackTable.removeHouse(slot, true);
        if ((cash - BlackjackTable.getPendingCost()) >= cost) {
          BlackjackTable.commitPreview();
          return true;
        }
      }
    }
    return false;
  }
  
  /**
    * Asks the trade partner first. A reply of 10 means a counter-offer was made, so this seat must
    * accept it again before the trade is applied. Returns 4 when applied, otherwise -1.
   */
  public final int proposeTrade() {
    int result;
    if ((result = BlackjackTable.getSeat(tradePartner).decideTrade()) == 8) { 
      BlackjackTable.applyTrade();
      return 4;
    }
    else if (result == 10) {
      if (decideTrade() == 8) 
      {
        BlackjackTable.applyTrade();
        return 4;
      }
      else
        BlackjackTable.resetTrade();
    }
    else {
      BlackjackTable.resetTrade();
    }
    return -1;
  }
  
  public final void setTradeSide(int s) {
    retried = false;
    tradeSide = s;
  }
  
  /**
    * Fills tradeValues with what each trade side gives up and sets givenValue to this seat's sell
    * value of what it gives. Returns the rival's value minus this side's value. Any seat outside the
    * trade gets 9, which matches decideTrade's reject code rather than a real difference.
   */
  public final int valueTrade() {
    int i, s, seat, side, rivalSide;
    int result; 
    int cost, count, totalOut = 0, totalIn = 0;
    if (BlackjackTable.getTradeSeat(0) == this.seatIndex)
      side = 0;
    else if (BlackjackTable.getTradeSeat(1) == this.seatIndex)
      side = 1;
    else
      return 9;
    rivalSide = side == 0 ? 1 : 0; 
    tradeSide = side;
    givenValue = 0;
    for (s = 0; s < 2; s++) {
      tradeValues[s] = 0;
      seat = BlackjackTable.getTradeSeat(s);
      for (i = 0; i < 40; i++) {
        if (BlackjackTable.isInTrade(i)) {
          cost = valueSquare(i, this.seatIndex);
          if (BlackjackTable.getOwnerOf(i) == seat) {
            tradeValues[s] += cost;
            totalOut++;
            if (seat == this.seatIndex)
              givenValue += sellValue(i, cost, true);
            else
              totalIn++;
          }
        }
      }
    }
    for (s = 0; s < 2; s++) {
      for (int o = 0; o < 2; o++)
        if (BlackjackTable.isJailCardInTrade(o) && BlackjackTable.getTradePlayer(s).jailCards[o]) {
          // Each jail card in the trade adds 25, or 50 for this seat while it is in jail.
          count = 25;
          if (s == side && isInJail())
            count = 50;
          tradeValues[s] += count;
          if (s == side)
            givenValue += count;
        }
    }
    if (BlackjackTable.getTradeCash() > 0) {
      tradeValues[0] += BlackjackTable.getTradeCash();
      if (side == 0)
        givenValue += BlackjackTable.getTradeCash() * BlackjackTable.getTuning(18, tuning) / 100;
    }
    else {
      tradeValues[1] -= BlackjackTable.getTradeCash();
      if (side == 1)
        givenValue -= BlackjackTable.getTradeCash() * BlackjackTable.getTuning(18, tuning) / 100;
    }
    // When only this seat gives squares, the rival's side is scaled by a percentage. Against a
    // richer human opponent this percentage falls, but never below tuning entry 24.
    if (totalIn == 0 && totalOut > 0) {
      count = BlackjackTable.getTuning(20, tuning);
      if (BlackjackTable.getTradePlayer(rivalSide).human && cash >= BlackjackTable.getTuning(22, tuning)) {
        int limit = cash - BlackjackTable.getTuning(22, tuning);
        count -= limit / BlackjackTable.getTuning(23, tuning);
        if (count < BlackjackTable.getTuning(24, tuning))
          count = BlackjackTable.getTuning(24, tuning);
      }
      tradeValues[rivalSide] = tradeValues[rivalSide] * count / 100;
    }
    else if (BlackjackTable.getTradePlayer(rivalSide).human && cash >= BlackjackTable.getTuning(22, tuning)) {
      count = (rivalSide == 0 ? BlackjackTable.getTradeCash() : -BlackjackTable.getTradeCash());
      // The same discount applies only to the rival's cash part, and only when that cash is more
      // than half the rival's value.
      if (count > tradeValues[rivalSide] >> 1 && count > 0) {
        int tmp = BlackjackTable.getTuning(20, tuning);
        if (BlackjackTable.getTradePlayer(rivalSide).human && cash >= BlackjackTable.getTuning(22, tuning)) {
          int limit = cash - BlackjackTable.getTuning(22, tuning);
          tmp -= limit / BlackjackTable.getTuning(23, tuning);
          if (tmp < BlackjackTable.getTuning(24, tuning))
            tmp = BlackjackTable.getTuning(24, tuning);
        }
        tradeValues[rivalSide] -= count;
        tradeValues[rivalSide] += count * tmp / 100;
      }
    }
    result = tradeValues[rivalSide] - tradeValues[side];
    return result;
  }
  
  /**
    * Proposes a cash change to even out the trade values and writes it into the trade via
    * setTradeCash. Results are rounded to multiples of 5. Example: result 120 and ideal 100 give
    * (10 + 2) / 5 * 5 = 10 before the floor and cap are applied.
   */
  public final int balanceTradeCash(boolean review) {
    int result, side, otherSide, otherCash;
    int ideal, adjustment, extra, apart;
    valueTrade();
    side = tradeSide;
    adjustment = 0;
    ideal = tradeValues[side];
    otherSide = side == 0 ? 1 : 0;
    result = tradeValues[otherSide] * BlackjackTable.getTuning(21, tuning) / 100;
    if (result > ideal) {
      adjustment = ((result - ideal) >> 1);
      if (review)
        adjustment += adjustment >> 1;
      adjustment = ((adjustment + 2)/5 * 5);
      extra = result * BlackjackTable.getTuning(19, (BlackjackTable.getTradePlayer(otherSide)).tuning) / 100 - ideal;
      apart = ((extra + 4)/5 * 5);
      if (adjustment < apart && apart > 0)
        adjustment = apart;
      extra = cashReserve();
      apart = (cash - extra > 0 ? cash - extra : 0) / 5 * 5;
      // A negative value means this side adds cash. It is capped by the cash left after the
      // cashReserve.
      adjustment = -(apart < adjustment ? apart : adjustment);
    }
    else if (result < ideal) {
      adjustment = ((ideal - result) >> 1);
      if (review)
        adjustment -= adjustment >> 1;
      adjustment = ((adjustment + 2)/5 * 5);
      extra = ideal * BlackjackTable.getTuning(19, tuning) / 100 - result;
      apart = ((extra + 4)/5 * 5);
      if (adjustment < apart && apart > 0)
        adjustment = apart;
      // Never asks for more than the other side's cash.
      if (adjustment > (otherCash = (BlackjackTable.getTradePlayer(otherSide).cash)))
        adjustment = otherCash;
    }
    if (tradeSide == 0)
      BlackjackTable.setTradeCash(-adjustment);
    else
      BlackjackTable.setTradeCash(adjustment);
    return adjustment;
  }

  /**
    * Surcharge percentages add up in margin and are applied once at the end. The group markup
    * scales the price per group first.
   */
  public final int valueSquare(int index, int seat) {
    int result = 0, margin = 0;
    int k = 0, type = 0, pattern = 0, owned = 0;
    result = BlackjackTable.getPrice(index);
    type = BlackjackTable.getGroup(index);
    owned = BlackjackTable.countOwned(type, seat);
    pattern = BlackjackTable.countDistinctOwners(type);
    k = BlackjackTable.countGroupSquares(type);
    result += result * BlackjackTable.getGroupMarkup(type, tuning) / 100;
    if (BlackjackTable.isMortgaged(index))
      margin += BlackjackTable.getTuning(17, tuning);
    
    if ((owned > 0 && BlackjackTable.getOwnerOf(index) != seat) || owned > 1) {
      // The square being valued is not counted towards this seat's holdings. A holding of all but
      // one square of the group gets the larger entry, tuning 12.
      if (BlackjackTable.getOwnerOf(index) == seat) owned--;
      if (owned >= k - 1)
        margin += BlackjackTable.getTuning(12, tuning);
      else
        margin += BlackjackTable.getTuning(13, tuning) * owned;
    }
    else if ((pattern == 1 && BlackjackTable.getOwnerOf(index) != seat) || (pattern == 2 && BlackjackTable.getOwnerOf(index) == seat)) {
      int rival = BlackjackTable.findOtherOwner(type, seat);
      int rivalCount = 0;
      int rivalCash = 0;
      int limit = 0;
      if (rival >= 0) {
        rivalCount = BlackjackTable.countOthers(type, rival);
        rivalCash = BlackjackTable.getSeat(rival).cash;
        limit = BlackjackTable.getHouseCost(index) * k << 1;
      }
      if (rival >= 0 && rivalCount <= 1) {
        if (rivalCash > limit)
          margin += BlackjackTable.getTuning(16, tuning);
        else
          margin += BlackjackTable.getTuning(15, tuning);
      }
      else
        margin += BlackjackTable.getTuning(14, tuning);
    }
    else if (pattern > 1) {
      margin += BlackjackTable.getTuning(11, tuning);
    }
    
    // Apply the accumulated percentage surcharge
    result = result + result * margin / 100;
    return result;
  }

  /**
    * A cost of 0 means the cost is computed here. With adjust, the value never falls below the
    * price paid for that square.
   */
  public final int sellValue(int index, int cost, boolean adjust) {
    int result = 0;
    int floor = 0;
    if (cost == 0) {
      cost = valueSquare(index, seatIndex);
    }
    result = cost * BlackjackTable.getTuning(19, tuning) / 100;
    if (adjust) {
      floor = BlackjackTable.getPaidPrice(index);
      if (result < floor)
        result = floor;
    }
    return result;
  }
}
