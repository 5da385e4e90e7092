/*
 * Runs the retirement screen as a small state machine driven by the event callbacks. In state 0,
 * onActivate reads the modal result as the mode, clears the board view and starts a 2400 ms retire
 * animation. In mode 0 it may also move the best node from the queue to the player, and the state
 * becomes 1. In state 1, onTick animates until the countdown expires, or a fire or left key press
 * comes first, and computeScore then switches to state 2, where onPaint lists the score breakdown.
 * A further key press in state 2 pops the mode, retires the player and replaces the player's money
 * with the computed score. When the state is 3, the next tick resets it to 0 and queues a
 * ChoiceMenu.
 */
package unnamed;

public final class Ranking extends EventAdapter {
    Player3 player;
    /**
     * 0 means not yet set up, 1 is the retire animation, 2 is the score breakdown, and 3 makes
     * onTick queue a ChoiceMenu.
     */
    int state;
    GameBoard view;
    private Countdown timer = new Countdown();
    /**
     * Copied from the modal result when the screen activates. Only mode 0 awards a queue node and
     * draws the status text over the board.
     */
    private int mode;
    NodeListStorage queue;
    private LazyString statusBuffer = new LazyString();
    private LazyString messageBuffer = new LazyString();
    private LazyString labelBuffer = new LazyString();
    private LazyString valueBuffer = new LazyString();
    /**
     * Count of non -1 entries in pegs[2..15], stored by computeScore so onPaint can show
     * filledRows × 10000 as its own line.
     */
    private int filledRows;
    /**
     * Total from evaluate. It becomes the player's money when the breakdown is confirmed.
     */
    private int score;
    SpriteImage bottomLabel;
    SpriteImage hint;
    
    /**
     * Score is money + 10000 per filled peg slot + house value - loan cost. For example, money
     * 50000, 3 filled slots, a house with price 80000 and salePrice -1, and a loan cost of 20000
     * give 50000 + 30000 + 80000 - 20000 = 140000.
     */
    static int evaluate(Player3 player) {
        int[] history = player.pegs;
        int filled = 0;
        // Only indices 2 to 15 count, so the first two entries never add to the score.
        for(int i = 2; i < 16; ++i) {
            if(history[i] != -1) {
                ++filled;
            }
        }
        //右边是直接计算分数的
        return 0 + player.money + 10000 * filled + (player.house != null ? (player.house.salePrice != -1 ? player.house.salePrice : player.house.price) : 0) - player.getLoanCost();
    }

    public final void onPaint(Painter painter) {
        BitmapFont smallFont = GameCanvas2.instance.defaultFont;
        SplashScreen.drawBackground(painter, this.bottomLabel, 16317692);
        Object message = null;
        if(this.messageBuffer != null) {
            message = this.messageBuffer.asBytes();
        }

        // The message box is drawn only when the buffer holds non-empty text.
        if(message != null && ((ByteText)message).toString() != null && !((ByteText)message).toString().equals("")) {
            //画框框
            SplashScreen.drawTextBlock(painter, GameCanvas2.instance.defaultFont, 240, this.messageBuffer.asBytes(), 12, -1);
        }

        switch(this.state) {
            case 1:
                this.view.paint(painter);
                if(this.mode == 0) {
                    BitmapFont font = GameCanvas2.instance.defaultFont;
                    int retireValue = this.view.getRetireValue();
                    int textWidth = font.maxLineWidth(this.statusBuffer.asBytes(), 240);
                    // The value kept for positioning is the wrapped text height at width 240. The
                    // measured line width is overwritten here.
                    textWidth = font.textHeight(this.statusBuffer.asBytes(), 240);
                    font.alignment = 2;
                    // Centre-aligned text is placed half its height below the board's retire
                    // value.
                    int y = (int) ((long) textWidth / (long) 2) + retireValue;
                    font.drawTextAligned(painter, this.statusBuffer.asBytes(), 40, y, 240);
                    font.alignment = 0;
                }
                break;
            case 2:
                this.view.enableFrame();
                // Starts the block so that nine line heights sit centred in 240 pixels. With
                // lineHeight 12, y = (240 - 108) / 2 = 66.
                int y = (240 - smallFont.lineHeight * 9) / 2;
                // Rows are spaced one and a half lines apart, for example 12 + 6 = 18.
                int lineStep = smallFont.lineHeight + smallFont.lineHeight / 2;
                GameBoard.formatMoney(this.player.money, this.valueBuffer);
                this.labelBuffer.format(TextRenderer.getPageByIndex(152, (ByteText)null), this.valueBuffer.asBytes());
                smallFont.drawText(painter, this.labelBuffer.asBytes(), 12, y);
                y += lineStep;
                // The value buffer is reset before the peg row is built, because the earlier money
                // row left its text in it.
                this.valueBuffer.setText("");
                this.valueBuffer.appendInt(this.player.lifeTileCount);
                GameBoard.formatMoney(this.filledRows * 10000, this.valueBuffer);
                this.labelBuffer.format(TextRenderer.getPageByIndex(154, (ByteText)null), this.valueBuffer.asBytes());
                smallFont.drawText(painter, this.labelBuffer.asBytes(), 12, y);
                y += lineStep;
                // The house is valued at salePrice unless that is -1, then at price, which is the
                // same rule evaluate uses.
                if(this.player.house != null) {
                    GameBoard.formatMoney(this.player.house.salePrice != -1 ? this.player.house.salePrice : this.player.house.price, this.valueBuffer);
                } else {
                    GameBoard.formatMoney(0, this.valueBuffer);
                }

                this.labelBuffer.format(TextRenderer.getPageByIndex(155, (ByteText)null), this.valueBuffer.asBytes());
                smallFont.drawText(painter, this.labelBuffer.asBytes(), 12, y);
                y += lineStep;
                // The loan line is negated, so it reads as a deduction next to the other amounts.
                GameBoard.formatMoney(-this.player.getLoanCost(), this.valueBuffer);
                this.labelBuffer.format(TextRenderer.getPageByIndex(156, (ByteText)null), this.valueBuffer.asBytes());
                smallFont.drawText(painter, this.labelBuffer.asBytes(), 12, y);
                // An extra line height separates the total from the itemised rows above.
                y += lineStep + smallFont.lineHeight;
                GameBoard.formatMoney(this.score, this.valueBuffer);
                this.labelBuffer.format(TextRenderer.getPageByIndex(157, (ByteText)null), this.valueBuffer.asBytes());
                GameCanvas2.instance.defaultFont.drawText(painter, this.labelBuffer.asBytes(), 12, y);
                y += lineStep;
                GameCanvas2.instance.defaultFont.drawText(painter, TextRenderer.getPageByIndex(153, (ByteText)null), 12, y);
                y += lineStep;
                // The hint sprite is followed by the life tile count, placed 4 pixels to its right
                // and 1 pixel lower.
                this.hint.draw(painter, 12, y);
                this.labelBuffer.setText(" ");
                this.labelBuffer.appendInt(this.player.lifeTileCount);
                GameCanvas2.instance.defaultFont.drawText(painter, this.labelBuffer.asBytes(), 12 + this.hint.getWidth() + 4, y + 1);
        }

    }

    public final void onKeyDown(int keyCode) {
        if(GameCanvas2.instance.isLeftKey(keyCode)) {
            // The left key is remapped to 53, so it acts the same as the fire key below.
            keyCode = 53;
        }

        if(keyCode == GameCore.fireKey || keyCode == 53) {
            switch(this.state) {
                case 1:
                    // A key press in state 1 skips the rest of the countdown and shows the
                    // breakdown at once.
                    this.computeScore();
                    break;
                case 2:
                    GameCanvas2.instance.stack.popModeLater();
                    this.player.retire(this.mode);
                    // Money is set after retire(mode), so the final money is the computed score no
                    // matter what retire changes.
                    this.player.money = this.score;
                    this.view.hideRetire();
            }
        }
    }

    public final void onActivate() {
        GameCanvas2.instance.showLeftButton(0);
        GameCanvas2.instance.setLeftVisible(true);
        // Setup runs only from state 0, so activating the screen again while it is in states 1 or
        // 2 does not restart the animation.
        if(this.state == 0) {
            this.mode = GameCanvas2.instance.modalResult;
            this.view.setCar((Player3)null);
            this.view.setSecondCar((Player3)null);
            this.view.hideTopTextNow();
            this.view.hideBottomText();
            this.view.hideNumber();
            this.view.disableFrame();
            this.view.showRetire(2400, this.mode == 0);
            // The countdown matches the 2400 passed to showRetire. When it expires, onTick
            // computes the score.
            this.timer.start(2400);
            this.state = 1;
            if(this.mode == 0) {
                if(this.queue.head != null) {
                    // The best node is moved from the queue to the player before the score is
                    // computed, so evaluate later sees the player with it attached.
                    attachBest(this.player, this.queue);
                    this.statusBuffer.setFromBytes(TextRenderer.getPageByIndex(148, (ByteText)null));
                } else {
                    this.statusBuffer.setFromBytes(TextRenderer.getPageByIndex(149, (ByteText)null));
                }

                this.messageBuffer = ItemFactory.createItem(150);
            } else {
                this.messageBuffer = ItemFactory.createItem(151);
            }

        }
    }

    public final void onDeactivate() {
        GameCanvas2.instance.setLeftVisible(false);
        GameCanvas2.instance.setRightVisible(false);
    }

    public final void onTick() {
        switch(this.state) {
            case 1:
                this.view.updateAnimations();

                if(this.timer.isExpired()) {
                    this.computeScore();
                }
                break;
            // State 0 is restored before the menu is pushed, so the next activation runs the full
            // setup again.
            case 3:
                this.state = 0;
                ChoiceMenu menu = new ChoiceMenu();
                menu.init(ItemFactory.createItem(146), this.view, ItemFactory.createItem(147), false);
                menu.rowCount = 0;
                GameCanvas2.instance.stack.pushModeLater(menu);
        }
    }

    /**
     * Shared by the timer path and the key path. It shows the left button, switches to the
     * breakdown state and caches the score and the filled-row count for onPaint.
     */
    private void computeScore() {
        GameCanvas2.instance.setLeftVisible(true);
        this.state = 2;
        this.score = evaluate(this.player);
        int[] history = this.player.pegs;
        this.filledRows = 0;

        for(int i = 2; i < 16; ++i) {
            if(history[i] != -1) {
                ++this.filledRows;
            }
        }

    }

    // Moves the node with the highest index out of the queue and gives it to the player
    static void attachBest(Player3 buffer, NodeListStorage queue)
    {
        // The first pass finds the node with the largest slot. Because bestValue starts at 0, only
        // slots above 0 qualify, and the strict comparison keeps the first of equal values. With
        // slots 3, 7, 7 the second node is picked.
        ListNode best = null;
        int bestValue = 0;

        ListNode currentBest = (ListNode)queue.head;

        while(true) {
            ListNode current = currentBest;

            boolean endOfQueue = (current == null) ? true : false;
            if(endOfQueue) {
                break;
            }

            boolean greaterThan = (current.slot > bestValue) ? true : false;
            if(greaterThan) {
                bestValue = current.slot;
                best = current;
            }

            currentBest = (ListNode)current.next;
        }

        ListNode iterator, parentRef, targetNode;
        
        // If no node has a positive slot, the queue is left unchanged and the player gets nothing.
        boolean nullBest = (best != null) ? false : true;
        if(nullBest) {
            // Skip removal
            return;
        }

        // Start searching for the node
        iterator = (ListNode)queue.head;
        // parentRef trails iterator by one node, so a match after the head can be unlinked by
        // pointing its predecessor past it.
        parentRef = (ListNode)queue.head;
        targetNode = best;

        // Search loop for removal
        while(true) {
            ListNode current = iterator;
            boolean endOfQueue = (current == null) ? true : false;
            if(endOfQueue) {
                break;
            }

            // Check if we found the node to remove
            boolean isTarget = (current != targetNode) ? false : true;
            if(isTarget) {
                // Special handling: node to remove is at head
                boolean isHead = (current != (ListNode)queue.head) ? false : true;
                // The head has no predecessor, so removing it moves the queue's head pointer
                // instead.
                if(isHead) {
                    queue.head = iterator.next;
                } else {
                    parentRef.next = iterator.next;
                }
                // The size is reduced only when the node is actually found and unlinked.
                --queue.size;
                break;
            }

            // Continue searching
            parentRef = current;
            iterator = (ListNode)current.next;
        }

        // Clear the removed node's next pointer and add to player
        best.next = null;
        buffer.addLifeTile(best);

    }
}
