package unnamed;

/**
 * Pass-and-play setup: first the number of players, then a colour and a character for each player
 * in turn, collected in data.
 */
final class PlayerSetupScreen extends CardSelectMenu
{
    int step;
    ValueSet data;

    final void reportChoice()
    {
        // The cursor gives the player count; choosing starts again with player 0.
        data.count = cursor;
        step = 0;
        phase = 0;
        hint = ItemFactory.createItem(72);
    }

    final void advance()
    {
        if (phase == 0) {
            cardFlags[selected] = 1;
            super.advance();
        } else {
            cardDone[selected] = 1;
            // Each player's two choices go in by turn order.
            data.firstValues[step] = pickA;
            data.secondValues[step] = selected;
            step++;
            // Once every player has chosen, the result is 0 and the screen closes.
            if (step == data.count) {
                GameCanvas2.instance.modalResult = 0;
                GameCanvas2.instance.stack.popModeLater();
                return;
            }
            phase = 0;
            hint = ItemFactory.createItem(72);
        }
        selected = 0;
        while (selected < 4 && hasSelectableCard()) {
            selected++;
        }
    }
}
