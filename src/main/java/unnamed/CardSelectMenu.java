/*
 * Presents a modal chooser over up to four Player3 seats and reports the outcome in
 * GameCanvas2.instance.modalResult before queuing its own pop. initCards filters the seats into a
 * compact cars list and picks the hint text, then loadLayout sizes the cells and the three
 * numbered buttons and sets the starting phase. Split layouts, and non-split ones without hasMore,
 * show a vertical list and return one seat index. A non-split layout with hasMore shows a 2x2 grid
 * in three phases: pick an icon, pick a car, then pick a button. The three picks are then packed
 * into one result.
 */
package unnamed;

public class CardSelectMenu extends EventAdapter {

      /**
       * Filled from the front by initCards, and carCount counts the filled entries.
       */
      Player3[] cars = new Player3[4];
   GameBoard board;
   int carCount;
   /**
    * Highlighted button in phase 2. It is kept between 2 and 4, so cursor - 2 indexes menuItems.
    */
   int cursor;
   /**
    * List row, or grid cell 0 to 3 numbered row by row (0 1 on top, 2 3 below).
    */
   int selected;
    LazyString hint = new LazyString();
   /**
    * In the grid, 0 picks an icon, 1 picks a car and 2 picks one of the numbered buttons. List
    * layouts only ever hold 0 or 1.
    */
   int phase;
   boolean splitMode;
    private int cardWidth;
    private int cardHeight;
    private int cardInnerWidth;
    private int cardInnerHeight;
    private SpriteImage cursorImage;
    private SpriteImage splashImage;
    ButtonWidget[] menuItems = new ButtonWidget[3];
    private int[] screenSize = new int[2];
   /**
    * pickA and pickB hold the grid cells chosen in phase 0 and phase 1, and reportChoice packs
    * them into the result.
    */
   int pickA;
   int pickB;
   /**
    * cardFlags marks cells for phase 0 and cardDone marks them for phase 1. A value of 1 hides the
    * cell and makes navigation skip it, and loadLayout resets every entry to 0.
    */
   int[] cardFlags = new int[4];
   int[] cardDone = new int[4];
   SpriteImage[] cardIcons = new SpriteImage[4];
   boolean noCursor;
   boolean hasMore;
   boolean hasSelectable;
    /**
     * slotIndex[k] is the caller's seat index that cars[k] came from, so list choices are reported
     * as seat numbers rather than list positions.
     */
    private int[] slotIndex = new int[4];

    final void initCards(Player3[] cars, GameBoard board, boolean split, boolean excludeSkip, int skip, SpriteImage[] icons, boolean more) {
        initCards(cars, board, split, excludeSkip, skip, icons, more, false);
    }

    final void initCards(Player3[] cars, GameBoard board, boolean split, boolean excludeSkip, int skip, SpriteImage[] icons, boolean more, boolean altHint) {
        hasSelectable = false;
        this.board = board;
        if (!altHint) {
            // Hint 72 goes with the grid (not split, more set) and hint 71 with every list layout,
            // unless altHint selects hint 321.
            if (!split && more) hint = (ItemFactory.createItem(72)); else hint = (ItemFactory.createItem(71));
        } else {
            hint = (ItemFactory.createItem(321));
        }
        carCount = 0;
        phase = 1;
        splitMode = split;
        hasMore = more;
        int idx;
        // This path lists only sunk seats other than skip and returns early, so no icons are
        // copied here.
        if (excludeSkip) {
            int skipIdx = skip;
            for (idx = 0; idx < 4; ++idx) {
                if (cars[idx] != null && idx != skipIdx && cars[idx].sunk) {
                    this.cars[this.carCount] = cars[idx];
                    this.cars[this.carCount].setMode(0);
                    this.slotIndex[this.carCount] = idx;
                    ++this.carCount;
                }
            }
            this.loadLayout();
            return;
        } else if (split) {
            for (idx = 0; idx < 4; ++idx) {
                // Inside this branch split is always true, so the test reduces to: computer seats
                // when more is false, or computer seats that are also sunk when more is true.
                if (cars[idx] != null && (split && !more ? cars[idx].computer : cars[idx].computer && cars[idx].sunk)) {
                    boolean include = true;
                    if (altHint && cars[idx].lifeTiles == null) include = false;
                    if (include) {
                        this.cars[carCount] = cars[idx];
                        this.cars[carCount].setMode(0);
                        slotIndex[carCount] = idx;
                        ++carCount;
                    }
                }
            }
        } else {
            // Non-split mode lists every non-null seat, so with all four present carCount is 4
            // and slot k equals seat k.
            for (idx = 0; idx < 4; ++idx) {
                if (cars[idx] != null) {
                    this.cars[carCount] = cars[idx];
                    this.cars[carCount].setMode(0);
                    slotIndex[carCount] = idx;
                    ++carCount;
                }
                // Icons are stored by seat index, not by compacted slot, so cardIcons matches cars
                // slot for slot only when no seat before it is null.
                if (icons[idx] != null && icons[idx] != null) {
                    cardIcons[idx] = icons[idx];
                }
            }
        }
        loadLayout();
    }

    /**
     * Draws the background, then the hint centred at the top, then the three buttons (phase 2),
     * the list or the grid. While board is null only the background is drawn.
     */
    public final void onPaint(Painter painter) {
      int listMode;
        SplashScreen.drawBackground(painter, splashImage, 0xf8fcfc);
        listMode = !splitMode && hasMore ? 0 : 1;
        if (board == null) {
            return;
        }
        GameBoard.setDefaultSizes(screenSize);
        int screenW = screenSize[0];
        int top = screenSize[1];
        if (carCount == 4 && listMode != 0 && !splitMode) {
            top = -1;
        }
        GameCanvas2 instance = GameCanvas2.instance;
        BitmapFont font = instance.defaultFont;
        int textWidth = font.maxLineWidth(hint.asBytes(), 320 - (screenW << 1));
        int textHeight = font.textHeight(hint.asBytes(), textWidth);
        int pad = 0;
        font.alignment = 2;
        font.drawTextAligned(painter, hint.asBytes(), (320 - textWidth) / 2, top, textWidth);
        font.alignment = 0;
        int contentTop = top + textHeight;
        if (phase != 1 && phase != 0) {
            for (int k = 0; k < 3; k++) {
                menuItems[k].paint(painter);
            }
            return;
        }
        if (listMode != 0) {
            contentTop -= 2;
            // Rows are centred in the space between the hint and the left soft button. For
            // example, contentTop 40 and baseY 20 leave 180 pixels, and three 40-pixel rows put
            // the first row at 40 + (180 - 120) / 2 = 70.
            int rowSpace = 240 - instance.leftButton.baseY - contentTop;
            // Row height comes from slot 0, so the list assumes every slot has the same padded
            // height and that carCount is at least 1.
            int cardH = this.cars[0].getPaddedHeight();
            int slack = 0;
            int rowH = cardH + 8;
            int rowX = this.board.getCarXPublic() - 4;
            int rowW = 320 - (rowX << 1);
            int rowY = contentTop + (rowSpace - rowH * this.carCount) / 2;
            painter.setColor(0);
            // One vertical line closes the right edge of all rows. Each row adds its own bottom
            // line, and rows are spaced rowH + 1 apart.
            painter.drawLine(rowX + rowW, rowY, rowX + rowW, rowY + rowH * this.carCount + 1 * this.carCount - 1);
            for (int row = 0; row < this.carCount; row++) {
                painter.setColor(Painter.rgb(255, 255, 205));
                painter.fillRect(rowX, rowY, rowW, rowH);
                painter.setColor(0);
                painter.drawLine(rowX, rowY + rowH, rowX + rowW, rowY + rowH);
                this.board.drawCar(painter, rowX + 4, rowY + 4, this.cars[row], !this.noCursor);
                if (row == this.selected && !this.noCursor) {
                    // The cursor is four corner pieces drawn from one image with different
                    // transforms. The top-left piece is drawn only for a car whose rankIndex is
                    // -1.
                    if (this.cars[row].rankIndex == -1) {
                        this.cursorImage.drawRegionTransformed(painter, rowX + 4 - 3, rowY + 4 - 3, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), 5);
                    }
                    this.cursorImage.drawRegionTransformed(painter, rowX + 4 - 3 + this.cars[0].getSpriteWidth(), rowY + 4 - 3, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), 3);
                    this.cursorImage.draw(painter, rowX + 4 - 3, rowY + 4 - 3 + this.cars[0].getSpriteHeight());
                    this.cursorImage.drawMirroredH(painter, rowX + 4 - 3 + this.cars[0].getSpriteWidth(), rowY + 4 - 3 + this.cars[0].getSpriteHeight());
                }
                rowY += rowH + 1;
            }
            return;
        } else {
            // The 2x2 grid of cardWidth by cardHeight cells is centred on the 320x240 screen. In
            // phase 0 only the centring width comes from the icon size, while cells still step by
            // cardWidth.
            int gridW = 2 * this.cardWidth;
            if (this.phase == 0) {
                gridW = 2 * (this.cardIcons[0].getWidth() + this.cardIcons[0].getWidth() / 2) - 6;
            }
            int gridH = 2 * this.cardHeight;
            int cellX = (320 - gridW) / 2;
            int cellY = (240 - gridH) / 2;
            BitmapFont labelFont = instance.defaultFont;
            int cellIconX = (34 - this.cardIcons[0].getWidth()) / 2;
            int cellIconY = (34 - this.cardIcons[0].getHeight()) / 2;
            int cardOffX = (this.cardWidth - this.cardInnerWidth) / 2;
            // Centres the sprite plus one and a half text lines inside the cell. textY places the
            // name half a line below the sprite.
            int cardOffY = (this.cardHeight - (this.cardInnerHeight + labelFont.lineHeight + labelFont.lineHeight / 2)) / 2;
            int textY = cardOffY + this.cardInnerHeight + labelFont.lineHeight / 2;
            int slotNo = 0;
            labelFont.alignment = 2;
            int startX = cellX;
            // slotNo counts cells row by row, which matches the plus or minus 2 row arithmetic in
            // onKeyDown. Phase 1 reads cars[slotNo] for all four cells, so the grid needs four
            // cars.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    if (this.phase == 0) {
                        if (this.cardFlags[slotNo] != 1) {
                            this.cardIcons[slotNo].draw(painter, cellX, cellY);
                            if (this.selected == slotNo && !this.noCursor) {
                                int dy = cellY - cellIconY;
                                int dx = cellX - cellIconX;
                                int right = dx + 24;
                                int bottom = dy + 24;
                                this.cursorImage.drawRegionTransformed(painter, dx, dy, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), 5);
                                this.cursorImage.drawRegionTransformed(painter, right, dy, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), 3);
                                this.cursorImage.draw(painter, dx, bottom);
                                this.cursorImage.drawMirroredH(painter, right, bottom);
                            }
                        }
                    } else if (this.cardDone[slotNo] != 1) {
                        this.cars[slotNo].draw(painter, cellX + cardOffX, cellY + cardOffY, false, true);
                        labelFont.drawTextAligned(painter, this.cars[slotNo].name, cellX, cellY + textY - 8, this.cardWidth);
                        if (this.selected == slotNo && !this.noCursor) {
                            int dx = cellX - (this.cardInnerWidth - 34) / 2 + cardOffX - 3;
                            int dy = cellY + cardOffY;
                            this.cursorImage.drawRegionTransformed(painter, dx + 1 - 3, dy + 1 - 3, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), 5);
                            this.cursorImage.drawRegionTransformed(painter, dx - 3 + this.cars[0].getSpriteWidth(), dy + 1 - 3, 0, 0, this.cursorImage.getWidth(), this.cursorImage.getHeight(), 3);
                            this.cursorImage.draw(painter, dx + 1 - 3, dy - 1 - 3 + this.cars[0].getSpriteHeight());
                            this.cursorImage.drawMirroredH(painter, dx - 3 + this.cars[0].getSpriteWidth(), dy - 3 - 1 + this.cars[0].getSpriteHeight());
                        }
                    }
                    slotNo++;
                    cellX += this.cardWidth;
                }
                cellX = startX;
                cellY += this.cardHeight;
            }
            labelFont.alignment = 0;
        }
    }

    /**
     * Handles three cases in order: the button menu of phase 2, grid navigation (not split,
     * hasMore set), and list navigation otherwise. In each case the left soft key is rewritten to
     * code 53 and treated like the fire key.
     */
    public void onKeyDown(int key) {
        if (phase != 1 && phase != 0) {
            if (GameCanvas2.instance.isRightKey(key)) {
                phase = 1;
                ByteText message = TextRenderer.getPageByIndex(73, null);
                hint.setFromBytes(message);
                return;
            }
            int k = key;
            if (GameCanvas2.instance.isLeftKey(k)) k = 53;
            // The old highlight is cleared first and set again on the new cursor at the end. On
            // fire the method returns before re-highlighting.
            this.menuItems[this.cursor - 2].selected = false;
            switch(k) {
            case 1:
            case 50:
               this.cursor += -1;
               if (this.cursor < 2) this.cursor = 4;
               break;
            case 6:
            case 56:
               ++this.cursor;
               if (this.cursor > 4) this.cursor = 2;
               break;
            }
            if (k == GameCore.fireKey || k == 53) {
                this.reportChoice();
                return;
            }
            this.menuItems[this.cursor - 2].selected = true;
            return;
        }
      if (!splitMode && hasMore) {
         int k = key;
         int tries = 0;
         if (GameCanvas2.instance.isRightKey(k)) {
            // The right key steps back: from the car pick it returns to the icon pick, and from
            // the icon pick it cancels with result -1.
            if (this.phase == 1) {
               this.phase = 0;
               this.hint = ItemFactory.createItem(72);
               return;
            }
            GameCanvas2 instance = GameCanvas2.instance;
            instance.modalResult = -1;
            GameCanvas2.instance.stack.popModeLater();
            return;
         }
         if (GameCanvas2.instance.isLeftKey(k)) k = 53;
         switch(k) {
         case 1:
         case 50:
            // Vertical moves change selected by 2 with wraparound: 0 minus 2 gives -2, plus 4
            // gives 2. Marked cells are skipped for at most two more steps, and if both cells of
            // the column are marked, the first unmarked cell counting from 0 is taken.
            this.selected -= 2;
            if (this.selected < 0) this.selected += 4;
            while (this.hasSelectableCard() && tries < 2) {
               this.selected -= 2;
               if (this.selected < 0) this.selected += 4;
               ++tries;
            }
            if (tries >= 2) {
               this.selected = 0;
               while (this.selected < 4 && this.hasSelectableCard()) ++this.selected;
            }
            break;
         case 2:
         case 52:
            // Horizontal moves step through slots 0 to carCount - 1 in order with wraparound, so
            // moving back from 2 reaches 1. Up to four skips cover every cell before the scan from
            // 0 takes over.
            --this.selected;
            if (this.selected < 0) this.selected = this.carCount - 1;
            while (this.hasSelectableCard() && tries < 4) {
               --this.selected;
               if (this.selected < 0) this.selected = this.carCount - 1;
               ++tries;
            }
            if (tries >= 4) {
               this.selected = 0;
               while (this.selected < 4 && this.hasSelectableCard()) ++this.selected;
            }
            break;
         case 5:
         case 54:
            ++this.selected;
            if (this.selected >= this.carCount) this.selected = 0;
            while (this.hasSelectableCard() && tries < 4) {
               ++this.selected;
               if (this.selected >= this.carCount) this.selected = 0;
               ++tries;
            }
            if (tries >= 4) {
               this.selected = 0;
               while (this.selected < 4 && this.hasSelectableCard()) ++this.selected;
            }
            break;
         case 6:
         case 56:
            this.selected += 2;
            // Down from 2 or 3 gives 4 or 5 and subtracts 4 to return to row 0, provided carCount
            // is 4.
            if (this.selected >= this.carCount) this.selected -= 4;
            while (this.hasSelectableCard() && tries < 2) {
               this.selected += 2;
               if (this.selected >= this.carCount) this.selected -= 4;
               ++tries;
            }
            if (tries >= 2) {
               this.selected = 0;
               while (this.selected < 4 && this.hasSelectableCard()) ++this.selected;
            }
            break;
         }
         // In phase 0 this records the icon cell and moves to phase 1. In phase 1 it records the
         // car cell and opens the button menu.
         if (k == GameCore.fireKey || k == 53) this.advance();
         return;
      }
        int code = key;
        int fromConfirm = 0;
        // In the list the right key also confirms, and fromConfirm records that so the -2 result
        // can be chosen below.
        if (GameCanvas2.instance.isRightKey(key)) {
            code = GameCore.fireKey;
            fromConfirm = 1;
        }
        if (GameCanvas2.instance.isLeftKey(key)) code = 53;
        switch(code) {
        case 1:
        case 50:
              --this.selected;
              if (this.selected < 0) this.selected = this.carCount - 1;
              break;
        case 6:
        case 56:
              ++this.selected;
              if (this.selected >= this.carCount) this.selected = 0;
              break;
        }
        if (code == GameCore.fireKey || code == 53) {
            // The seat number is returned unless the right key confirmed while both hasMore and
            // hasSelectable are false, in which case -2 is reported.
            if (this.hasMore || fromConfirm != 1 || this.hasSelectable) {
                GameCanvas2 instance = GameCanvas2.instance;
                int slot = this.slotIndex[this.selected];
                instance.modalResult = slot;
            } else {
                GameCanvas2 instance = GameCanvas2.instance;
                instance.modalResult = -2;
            }
            GameCanvas2.instance.stack.popModeLater();
        }
    }

    /**
     * Split mode shows only left button 0, and other modes also show right button 2. onDeactivate
     * hides both, so they are set again each time this mode regains the top.
     */
    public final void onActivate() {
        if (splitMode) {
            GameCanvas2.instance.setRightVisible(false);
            GameCanvas2.instance.showLeftButton(0);
            GameCanvas2.instance.setLeftVisible(true);
            return;
        }
        GameCanvas2.instance.setRightVisible(true);
        GameCanvas2.instance.showRightButton(2);
        GameCanvas2.instance.showLeftButton(0);
        GameCanvas2.instance.setLeftVisible(true);
    }

    public final void onDeactivate() {
        GameCanvas2.instance.setLeftVisible(false);
        GameCanvas2.instance.setRightVisible(false);
    }

    /**
     * Must run after cars and carCount are filled, because the non-split sizes come from cars[0].
     * It also resets the selection, the cell marks and noCursor.
     */
    final void loadLayout() {
        GameCanvas2 instance = GameCanvas2.instance;
        ImageCache imageCache = instance.imageMgr;
        cursorImage = imageCache.getImage("cursor_b.png");
        selected = 0;
        int i;
        for (i = 0; i < 3; ++i) {
            menuItems[i] = new ButtonWidget();
        }
        if (!splitMode) {
            cardInnerWidth = cars[0].getPaddedWidth();
            cardInnerHeight = cars[0].getPaddedHeight();
            // Cells are one and a half times the padded sprite (40 becomes 60), then widened to
            // fit the longest name plus two em widths.
            cardWidth = cardInnerWidth + cardInnerWidth / 2;
            cardHeight = cardInnerHeight + cardInnerHeight / 2;
            BitmapFont font = instance.defaultFont;
            for (int slot = 0; slot < carCount; ++slot) {
                int labelWidth;
                if (cars[slot] != null && (labelWidth = font.measureWidth(cars[slot].name) + (font.emWidth << 1)) > cardWidth) {
                    cardWidth = labelWidth;
                }
            }
            imageCache.getImage("arrow_down.png");
            // All three buttons share the width of the seven-character string, so they line up
            // when stacked and centred as one block.
            int maxWidth = font.measureWidth(new ByteText("3333333"));
            menuItems[0].setLabel(new ByteText("2"), maxWidth, font);
            menuItems[1].setLabel(new ByteText("3"), maxWidth, font);
            menuItems[2].setLabel(new ByteText("4"), maxWidth, font);
            int itemH = menuItems[0].offImage.getHeight();
            int x = (320 - maxWidth) / 2;
            int y = (240 - itemH * 3) / 2;
            for (int item = 0; item < 3; ++item) {
                menuItems[item].setPosition(x, y);
                y += itemH;
            }
            // The grid starts at the icon pick, and split layouts keep the phase 1 that initCards
            // set.
            phase = 0;
        }
        if (instance.niceBackground) splashImage = imageCache.getImage("splash_b2.png"); else splashImage = null;
        instance.setLeftVisible(false);
        instance.setRightVisible(true);
        instance.showRightButton(2);
        for (i = 0; i < 4; ++i) {
            cardFlags[i] = 0;
            cardDone[i] = 0;
        }
        noCursor = false;
    }

    void reportChoice() {
        int choice = pickA << 16 | pickB << 8 | cursor;
        // choice packs pickA into bits 16-23, pickB into bits 8-15 and cursor into bits 0-7

        GameCanvas2 instance = GameCanvas2.instance;
        // For example, pickA 1, pickB 3 and cursor 4 give 0x010304, which is 66308. The low byte
        // is the button's cursor value, from 2 to 4.
        int code = choice;
        instance.modalResult = choice;
        GameCanvas2.instance.stack.popModeLater();
    }

    /**
     * Reached only from the grid. Phase 0 moves on to phase 1, and phase 1 opens the button menu
     * with its first button (cursor 2) highlighted.
     */
    void advance() {
        if (phase == 0) {
            pickA = selected;
            phase = 1;
            hint.setFromBytes(TextRenderer.getPageByIndex(73, null));
            return;
        } else {
            pickB = selected;
            phase = 2;
            hint.setFromBytes(TextRenderer.getPageByIndex(127, null));
            cursor = 2;
            menuItems[0].selected = true;
            menuItems[1].selected = false;
            menuItems[2].selected = false;
        }
    }

    /**
     * Returns true when the selected cell is marked 1 for the current phase, meaning it is
     * unavailable. Navigation keeps moving while this returns true.
     */
    final boolean hasSelectableCard() {
        if (phase == 0) {
            if (cardFlags[selected] == 1) return true;
        } else if (cardDone[selected] == 1) return true;
        return false;
    }
}
