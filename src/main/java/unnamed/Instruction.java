/*
 * Holds one board instruction as an opcode, an argument and position fields, and applies its
 * effect to a player. Money opcodes stop the board's cars, start an animation from the player's
 * current money to the new amount, and then change the money. Peg opcodes append entries to the
 * player's pegs, and other opcodes set loans or missTurn. An opcode with no case in execute does
 * nothing. operandCount and isTernary classify opcodes without running them, and calcCost prices a
 * charge from the player's pegs.
 */
package unnamed;

public final class Instruction {
    int opcode;
    int argument;
    int x;
    int y;
    int position;
    int flag;
    int facing;
    int stackTop;
    int counter;
    int jump;
    int extra;

    final void execute(final Player3 player, GameBoard board) {
        int resultValue;

        switch (opcode) {
            case 0: {
                board.stopCars();
                // startMove takes the money before the change, so it must run before addMoney.
                // true marks a loss and false a gain.
                board.startMove(true, player.money, player, player.money - argument);
                player.addMoney(-argument);
                break;
            }

            case 1: {
                board.stopCars();
                board.startMove(false, player.money, player, player.money + argument);
                player.addMoney(argument);
                break;
            }

            case 3: {
                board.stopCars();

                // An argument of -1 pays the player their taxes with sound 11. Any other argument
                // charges them with sound 0.
                if (argument == -1) {
                    board.startMove(false, player.money, player, player.money + player.getTaxes());
                    GameCanvas2.instance.getSoundPlayer().select(11);
                    player.addMoney(player.getTaxes());
                }
                else {

                    board.stopCars();

                    GameCanvas2.instance.getSoundPlayer().select(0);
                    board.startMove(true, player.money, player, player.money - player.getTaxes());

                    // The animation uses getTaxes, but the deduction comes from career.taxes and
                    // is skipped when the player has no career.
                    if (player.career != null) {
                        player.addMoney(-player.career.taxes);
                    }
                }
                break;
            }
            case 5: {
                // An argument of 2 draws a random number, discards it, and appends two 0 pegs. Any
                // other argument appends one peg of that value.
                if (argument == 2) {
                    GameCanvas2.instance.nextRandom();

                    player.addPeg(0);
                    player.addPeg(0);
                    break;
                }
                player.addPeg(argument);
                break;
            }

            case 10: {
                if (player.pegs[0] == 0) {
                    // Adds 1 when history[0] is 0, otherwise 0; there is no bounds check on
                    // pegCount.
                    player.pegs[player.pegCount] = 1;
                }
                else {
                    player.pegs[player.pegCount] = 0;
                }
                ++player.pegCount;
                break;
            }

            case 7: {
                board.stopCars();
                GameCanvas2.instance.getSoundPlayer().select(14);
                board.startMove(false, player.money, player, player.money + player.getSalary());
                player.addMoney(player.getSalary());
                break;
            }

            case 8: {
                board.stopCars();
                GameCanvas2.instance.getSoundPlayer().select(14);
                board.startMove(false, player.money, player, player.money + player.getSalary());
                player.addMoney(player.getSalary());
                // The raise comes after the payment, so this payday still uses the old salary.
                player.addRaise();

                break;
            }

            case 16: {
                player.loans = 5;
                break;
            }
            case 18: {
                player.missTurn = true;
                break;
            }

            case 21: {
                // A zero cost skips both the animation and the money change.
                resultValue = Instruction.calcCost(player, argument);
                if (resultValue != 0) {
                    board.stopCars();
                    board.startMove(true, player.money, player, player.money - resultValue);
                    player.addMoney(-resultValue);
                }
            }
        }
    }
    
    /**
     * Opcodes 7 and 8 give 2; 9 to 14 and 25 give 3; 15 gives 4; every other opcode gives 1.
     */
    final int operandCount() {
    	switch (opcode) {	            
            case 7:
            case 8:
                return 2;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 25:
                return 3;
            case 15:
                return 4;
        }

        return 1;
    }
    
    /**
     * True for opcodes 9 to 14, 24 and 25. Opcode 24 is ternary here while operandCount still
     * gives it 1.
     */
    final boolean isTernary()
    {
	switch (opcode) {
	case 9:
	case 10:
	case 11:
	case 12:
	case 13:
	case 14:
	case 24:
	case 25:
	    return true;
	}
	
	return false;
    }
    
    /** argument packs a base cost (high 16 bits) and a per-entry scale (low 16 bits) */
    public static int calcCost(Player3 player, int argument)
    {
        // The arithmetic shift keeps the sign, so a set top bit gives a negative base. The scale
        // is the unsigned low half.
        int baseCost = argument >> 16;
        int costScale = argument & 65535;
        int histSum = 0;

        int[] hist = player.pegs;
        // Counts the entries in slots 2 to 15 that are not -1, so pegs needs at least 16 entries.
        // For example, base 5000, scale 1000 and three set entries give 5000 + 3000 = 8000.
        for (int i = 2; i < 16; ++i) {
            if (hist[i] != -1) {
                ++histSum;
            }
        }
        if (baseCost == 0 && histSum == 0) {
            return 0;
        }
        return baseCost + (costScale * histSum);
    }
}
