package unnamed;

/**
 * A single scripted step that acts on a player and the board.
 */
public final class Instruction {
    int opcode;
    int argument;
    int cost;
    int delay;
    int position;
    int flag;
    int stepCount;
    int stackTop;
    int counter;
    int jump;
    int extra;

    /**
     * Opcodes with no case do nothing.
     */
    final void execute(final Player3 player, GameBoard board) {
        int resultValue;

        switch (opcode) {
            case 0: {
                board.stopCars();
                // The car is released and moved before the charge changes, so moveCar gets both
                // the old and new charge.
                board.startMove(true, player.charge, player, player.charge - argument);
                player.addCharge(-argument);
                break;
            }

            case 1: {
                board.stopCars();
                board.startMove(false, player.charge, player, player.charge + argument);
                player.addCharge(argument);
                break;
            }

            case 3: {
                board.stopCars();

                if (argument == -1) {
                    // Argument -1 adds the team value; any other argument subtracts it.
                    board.startMove(false, player.charge, player, player.charge + player.getTeamValue());
                    GameCanvas2.instance.getSoundPlayer().select(11);
                    player.addCharge(player.getTeamValue());
                }
                else {

                    board.stopCars();

                    GameCanvas2.instance.getSoundPlayer().select(0);
                    board.startMove(true, player.charge, player, player.charge - player.getTeamValue());

                    if (player.team != null) {
                        // The charge only changes when the player has a team, and then by
                        // team.bonus, not by the distance the car moved.
                        player.addCharge(-player.team.bonus);
                    }
                }
                break;
            }
            case 5: {
                if (argument == 2) {
                    // The random value is thrown away, so the random sequence still moves on once.
                    GameCanvas2.instance.nextRandom();

                    player.addHistory(0);
                    player.addHistory(0);
                    break;
                }
                player.addHistory(argument);
                break;
            }

            case 10: {
                if (player.history[0] == 0) {
                    // Adds 1 when history[0] is 0, otherwise 0; there is no bounds check on
                    // historyLength.
                    player.history[player.historyLength] = 1;
                }
                else {
                    player.history[player.historyLength] = 0;
                }
                ++player.historyLength;
                break;
            }

            case 7: {
                board.stopCars();
                GameCanvas2.instance.getSoundPlayer().select(14);
                board.startMove(false, player.charge, player, player.charge + player.getBalance());
                player.addCharge(player.getBalance());
                break;
            }

            case 8: {
                board.stopCars();
                GameCanvas2.instance.getSoundPlayer().select(14);
                board.startMove(false, player.charge, player, player.charge + player.getBalance());
                player.addCharge(player.getBalance());
                // Same as 7 plus a bonus.
                player.addBonus();

                break;
            }

            case 16: {
                player.level = 5;
                break;
            }
            case 18: {
                player.done = true;
                break;
            }

            case 21: {
                resultValue = Instruction.calcCost(player, argument);
                if (resultValue != 0) {
                    board.stopCars();
                    board.startMove(true, player.charge, player, player.charge - resultValue);
                    player.addCharge(-resultValue);
                }
            }
        }
    }
    
    /**
     * 7 and 8 take 2, the ternary group takes 3, 15 takes 4, all others 1.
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
     * 24 is ternary but operandCount gives it 1.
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
        // Arithmetic shift, so a negative base cost keeps its sign.
        int baseCost = argument >> 16;
        int costScale = argument & 65535;
        int histSum = 0;

        int[] hist = player.history;
        // Counts history slots 2 to 15 that are not -1; the array needs at least 16 entries.
        for (int i = 2; i < 16; ++i) {
            if (hist[i] != -1) {
                ++histSum;
            }
        }
        if (baseCost == 0 && histSum == 0) {
            return 0;
        }
        // For example 0x00640005 with 3 used slots gives 100 + 5*3 = 115.
        return baseCost + (costScale * histSum);
    }
}
