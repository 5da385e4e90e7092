package unnamed;

public class CardSelectMenu extends EventAdapter {

      Player3[] slots = new Player3[4];
   GameBoard cardView;
   int cardCount;
   int cursor;
   int selected;
    LazyString hint = new LazyString();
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
   int pickA;
   int pickB;
   int[] cardFlags = new int[4];
   int[] cardDone = new int[4];
   SpriteImage[] cardIcons = new SpriteImage[4];
   boolean noCursor;
   boolean hasMore;
   boolean hasSelectable;
    private int[] slotIndex = new int[4];

    final void initCards(Player3[] cards, GameBoard board, boolean split, boolean excludeSkip, int skip, SpriteImage[] icons, boolean more) {
        initCards(cards, board, split, excludeSkip, skip, icons, more, false);
    }

    /**
     * Builds up to four selectable slots from the four seats and records in slotIndex which seat
     * each slot came from, so a choice can be reported as a seat number. Resets the menu state
     * each call, so one instance can be reused.
     */
    final void initCards(Player3[] cards, GameBoard board, boolean split, boolean excludeSkip, int skip, SpriteImage[] icons, boolean more, boolean altHint) {
        hasSelectable = false;
        cardView = board;
        if (!altHint) {
            if (!split && more) hint = (ItemFactory.createItem(72)); else hint = (ItemFactory.createItem(71));
        } else {
            hint = (ItemFactory.createItem(321));
        }
        cardCount = 0;
        phase = 1;
        splitMode = split;
        hasMore = more;
        int idx;
        // With excludeSkip only sunk entries other than the skip seat are listed; split, more and
        // icons are ignored on this path.
        if (excludeSkip) {
            int skipIdx = skip;
            Player3[] cardsCopy = cards;
            CardSelectMenu menu = this;
            for (idx = 0; idx < 4; ++idx) {
                if (cardsCopy[idx] != null && idx != skipIdx && cardsCopy[idx].sunk) {
                    menu.slots[menu.cardCount] = cardsCopy[idx];
                    menu.slots[menu.cardCount].setMode(0);
                    menu.slotIndex[menu.cardCount] = idx;
                    ++menu.cardCount;
                }
            }
            menu.loadLayout();
            return;
        } else if (split) {
            for (idx = 0; idx < 4; ++idx) {
                // In split mode without more, any alive entry qualifies; otherwise the entry must
                // be both alive and sunk. With altHint, entries lacking effects are left out as
                // well.
                if (cards[idx] != null && (split && !more ? cards[idx].computer : cards[idx].computer && cards[idx].sunk)) {
                    boolean include = true;
                    if (altHint && cards[idx].lifeTiles == null) include = false;
                    if (include) {
                        slots[cardCount] = cards[idx];
                        slots[cardCount].setMode(0);
                        slotIndex[cardCount] = idx;
                        ++cardCount;
                    }
                }
            }
        } else {
            // Non-split mode lists every non-null seat, so with all four present cardCount is 4
            // and slot k equals seat k.
            for (idx = 0; idx < 4; ++idx) {
                if (cards[idx] != null) {
                    slots[cardCount] = cards[idx];
                    slots[cardCount].setMode(0);
                    slotIndex[cardCount] = idx;
                    ++cardCount;
                }
                // Icons are stored by seat index, not by slot index, unlike slots.
                if (icons[idx] != null && icons[idx] != null) {
                    cardIcons[idx] = icons[idx];
                }
            }
        }
        loadLayout();
    }

    /**
     * Draws the hint text, then either the three menu buttons (phase 2 and above), a vertical list
     * (listMode 1), or a 2x2 grid (listMode 0, only when not split and hasMore).
     */
    public final void onPaint(Painter painter) {
      int listMode;
        SplashScreen.drawBackground(painter, splashImage, 0xf8fcfc);
        listMode = !splitMode && hasMore ? 0 : 1;
        if (cardView == null) {
            return;
        }
        GameBoard.setDefaultSizes(screenSize);
        int screenW = screenSize[0];
        int top = screenSize[1];
        // A full list of four in non-split mode starts the hint one pixel above the screen to
        // leave room for all rows.
        if (cardCount == 4 && listMode != 0 && !splitMode) {
            top = -1;
        }
        GameCanvas2 instance = GameCanvas2.instance;
        Object unused = null;
        BitmapFont font = instance.defaultFont;
        // Wraps the hint inside a 320-pixel-wide screen less the margin on each side.
        int textWidth = font.maxLineWidth(hint.asBytes(), 320 - (screenW << 1));
        int textHeight = font.stringWidth(hint.asBytes(), textWidth);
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
            Painter gfx = painter;
            CardSelectMenu menu = this;
            int rowSpace = 240 - (instance = GameCanvas2.instance).leftButton.baseY - contentTop;
            // Row height comes from slot 0, so the list assumes every slot has the same padded
            // height and that cardCount is at least 1.
            int cardH = menu.slots[0].getPaddedHeight();
            int slack = 0;
            int rowH = cardH + 8;
            int rowX = menu.cardView.getCarXPublic() - 4;
            int rowW = 320 - (rowX << 1);
            // Centres the rows in the space between the hint and the bottom bar; each row takes
            // rowH plus a one-pixel separator.
            int rowY = contentTop + (rowSpace - rowH * menu.cardCount) / 2;
            gfx.setColor(0);
            gfx.drawLine(rowX + rowW, rowY, rowX + rowW, rowY + rowH * menu.cardCount + 1 * menu.cardCount - 1);
            for (int row = 0; row < menu.cardCount; row++) {
                gfx.setColor(Painter.rgb(255, 255, 205));
                gfx.fillRect(rowX, rowY, rowW, rowH);
                gfx.setColor(0);
                gfx.drawLine(rowX, rowY + rowH, rowX + rowW, rowY + rowH);
                menu.cardView.drawCar(gfx, rowX + 4, rowY + 4, menu.slots[row], !menu.noCursor);
                if (row == menu.selected && !menu.noCursor) {
                    if (menu.slots[row].rankIndex == -1) {
                        // The cursor corners are placed around the car sprite, offset 3 pixels
                        // outward; the top-left corner is drawn only when rankIndex is -1.
                        menu.cursorImage.drawRegionTransformed(gfx, rowX + 4 - 3, rowY + 4 - 3, 0, 0, menu.cursorImage.getWidth(), menu.cursorImage.getHeight(), 5);
                    }
                    menu.cursorImage.drawRegionTransformed(gfx, rowX + 4 - 3 + menu.slots[0].getSpriteWidth(), rowY + 4 - 3, 0, 0, menu.cursorImage.getWidth(), menu.cursorImage.getHeight(), 3);
                    menu.cursorImage.draw(gfx, rowX + 4 - 3, rowY + 4 - 3 + menu.slots[0].getSpriteHeight());
                    menu.cursorImage.drawMirroredH(gfx, rowX + 4 - 3 + menu.slots[0].getSpriteWidth(), rowY + 4 - 3 + menu.slots[0].getSpriteHeight());
                }
                rowY += rowH + 1;
            }
            return;
        } else {
            Painter gfx = painter;
            CardSelectMenu menu = this;
            int gridW = 2 * menu.cardWidth;
            if (menu.phase == 0) {
                // In phase 0 the grid is sized from icon 0 at one and a half icons per cell, minus
                // 6 pixels; every icon must be non-null here.
                gridW = 2 * (menu.cardIcons[0].getWidth() + menu.cardIcons[0].getWidth() / 2) - 6;
            }
            int gridH = 2 * menu.cardHeight;
            int cellX = (320 - gridW) / 2;
            int cellY = (240 - gridH) / 2;
            BitmapFont labelFont = (instance = GameCanvas2.instance).defaultFont;
            int cellIconX = (34 - menu.cardIcons[0].getWidth()) / 2;
            int cellIconY = (34 - menu.cardIcons[0].getHeight()) / 2;
            int cardOffX = (menu.cardWidth - menu.cardInnerWidth) / 2;
            // Centres the card plus one and a half label lines vertically inside its cell.
            int cardOffY = (menu.cardHeight - (menu.cardInnerHeight + labelFont.lineHeight + labelFont.lineHeight / 2)) / 2;
            int textY = cardOffY + menu.cardInnerHeight + labelFont.lineHeight / 2;
            int slotNo = 0;
            labelFont.alignment = 2;
            int startX = cellX;
            // The grid walks slotNo 0..3 row by row, so index 0,1 is the top row and 2,3 the
            // bottom row; it reads all four slots, so it needs four entries.
            for (int row = 0; row < 2; row++) {
                for (int col = 0; col < 2; col++) {
                    if (menu.phase == 0) {
                        // Phase 0 hides cells flagged in cardFlags; later phases hide cells marked
                        // in cardDone.
                        if (menu.cardFlags[slotNo] != 1) {
                            menu.slots[0].getPaddedWidth();
                            menu.cardIcons[slotNo].getWidth();
                            menu.slots[0].getPaddedHeight();
                            menu.cardIcons[slotNo].getHeight();
                            menu.cardIcons[slotNo].draw(gfx, cellX, cellY);
                            if (menu.selected == slotNo && !menu.noCursor) {
                                int dy = cellY - cellIconY;
                                int dx = cellX - cellIconX;
                                Painter g3 = gfx;
                                CardSelectMenu menu2 = menu;
                                int x2 = dx + 24;
                                int y2 = dy + 24;
                                menu2.cursorImage.drawRegionTransformed(g3, dx, dy, 0, 0, menu2.cursorImage.getWidth(), menu2.cursorImage.getHeight(), 5);
                                menu2.cursorImage.drawRegionTransformed(g3, x2, dy, 0, 0, menu2.cursorImage.getWidth(), menu2.cursorImage.getHeight(), 3);
                                menu2.cursorImage.draw(g3, dx, y2);
                                menu2.cursorImage.drawMirroredH(g3, x2, y2);
                            }
                        }
                    } else if (menu.cardDone[slotNo] != 1) {
                        menu.slots[slotNo].draw(gfx, cellX + cardOffX, cellY + cardOffY, false, true);
                        labelFont.drawTextAligned(gfx, menu.slots[slotNo].name, cellX, cellY + textY - 8, menu.cardWidth);
                        if (menu.selected == slotNo && !menu.noCursor) {
                            int dx = cellX - (menu.cardInnerWidth - 34) / 2 + cardOffX - 3;
                            int dy = cellY + cardOffY;
                            int x2 = dx;
                            Painter g3 = gfx;
                            CardSelectMenu menu2 = menu;
                            menu.cursorImage.drawRegionTransformed(g3, x2 + 1 - 3, dy + 1 - 3, 0, 0, menu2.cursorImage.getWidth(), menu2.cursorImage.getHeight(), 5);
                            menu2.cursorImage.drawRegionTransformed(g3, x2 - 3 + menu2.slots[0].getSpriteWidth(), dy + 1 - 3, 0, 0, menu2.cursorImage.getWidth(), menu2.cursorImage.getHeight(), 3);
                            menu2.cursorImage.draw(g3, x2 + 1 - 3, dy - 1 - 3 + menu2.slots[0].getSpriteHeight());
                            menu2.cursorImage.drawMirroredH(g3, x2 - 3 + menu2.slots[0].getSpriteWidth(), dy - 3 - 1 + menu2.slots[0].getSpriteHeight());
                        }
                    }
                    slotNo++;
                    cellX += menu.cardWidth;
                }
                cellX = startX;
                cellY += menu.cardHeight;
            }
            labelFont.alignment = 0;
        }
    }

    /**
     * Phase 2 and above moves between the three buttons; cursor runs 2..4, so menuItems is indexed
     * with cursor - 2.
     */
    public void onKeyDown(int key) {
        if (phase != 1 && phase != 0) {
            if (GameCanvas2.instance.isRightKey(key)) {
                phase = 1;
                LazyString hintText = hint;
                ByteText message = TextRenderer.getPageByIndex(73, null);
                Object unused = null;
                hintText.setFromBytes(message);
                return;
            }
            int k = key;
            CardSelectMenu menu = this;
            if (GameCanvas2.instance.isLeftKey(k)) k = 53;
            menu.menuItems[menu.cursor - 2].selected = false;
            switch(k) {
            case 1:
            case 50:
               menu.cursor += -1;
               // Up from 2 wraps to 4 and down from 4 wraps to 2.
               if (menu.cursor < 2) menu.cursor = 4;
               break;
            case 6:
            case 56:
               ++menu.cursor;
               if (menu.cursor > 4) menu.cursor = 2;
               break;
            }
            if (k == GameCore.fireKey || k == 53) {
                menu.reportChoice();
                return;
            }
            menu.menuItems[menu.cursor - 2].selected = true;
            return;
        }
      // Grid navigation: up and down move by 2 (one row), left and right by 1, each wrapping
      // within four cells and skipping cells hasSelectableCard reports as used.
      if (!splitMode && hasMore) {
         int k = key;
         CardSelectMenu menu = this;
         int tries = 0;
         if (GameCanvas2.instance.isRightKey(k)) {
            // Back from the second pick returns to the first pick; back from the first pick leaves
            // with pendingChoice -1.
            if (menu.phase == 1) {
               menu.phase = 0;
               menu.hint = ItemFactory.createItem(72);
               return;
            }
            GameCanvas2 instance = GameCanvas2.instance;
            Object unused = null;
            instance.modalResult = -1;
            GameCanvas2.instance.stack.popModeLater();
            return;
         }
         if (GameCanvas2.instance.isLeftKey(k)) k = 53;
         switch(k) {
         case 1:
         case 50:
            menu.selected -= 2;
            if (menu.selected < 0) menu.selected += 4;
            // Vertical moves try at most twice, since only two rows exist; if every try lands on a
            // used cell, selection falls to the first free index, or to 4 when none is free.
            while (menu.hasSelectableCard() && tries < 2) {
               menu.selected -= 2;
               if (menu.selected < 0) menu.selected += 4;
               ++tries;
            }
            if (tries >= 2) {
               menu.selected = 0;
               while (menu.selected < 4 && menu.hasSelectableCard()) ++menu.selected;
            }
            break;
         case 2:
         case 52:
            --menu.selected;
            if (menu.selected < 0) menu.selected = menu.cardCount - 1;
            while (menu.hasSelectableCard() && tries < 4) {
               --menu.selected;
               if (menu.selected < 0) menu.selected = menu.cardCount - 1;
               ++tries;
            }
            if (tries >= 4) {
               menu.selected = 0;
               while (menu.selected < 4 && menu.hasSelectableCard()) ++menu.selected;
            }
            break;
         case 5:
         case 54:
            ++menu.selected;
            if (menu.selected >= menu.cardCount) menu.selected = 0;
            while (menu.hasSelectableCard() && tries < 4) {
               ++menu.selected;
               if (menu.selected >= menu.cardCount) menu.selected = 0;
               ++tries;
            }
            if (tries >= 4) {
               menu.selected = 0;
               while (menu.selected < 4 && menu.hasSelectableCard()) ++menu.selected;
            }
            break;
         case 6:
         case 56:
            menu.selected += 2;
            // Down from 2 or 3 gives 4 or 5 and subtracts 4 to return to row 0, provided cardCount
            // is 4.
            if (menu.selected >= menu.cardCount) menu.selected -= 4;
            while (menu.hasSelectableCard() && tries < 2) {
               menu.selected += 2;
               if (menu.selected >= menu.cardCount) menu.selected -= 4;
               ++tries;
            }
            if (tries >= 2) {
               menu.selected = 0;
               while (menu.selected < 4 && menu.hasSelectableCard()) ++menu.selected;
            }
            break;
         }
         if (k == GameCore.fireKey || k == 53) menu.advance();
         return;
      }
        int code = key;
        int fromConfirm = 0;
        CardSelectMenu menu = this;
        // In list mode, back behaves like fire but is remembered in fromConfirm.
        if (GameCanvas2.instance.isRightKey(key)) {
            code = GameCore.fireKey;
            fromConfirm = 1;
        }
        if (GameCanvas2.instance.isLeftKey(key)) code = 53;
        switch(code) {
        case 1:
        case 50:
              --menu.selected;
              if (menu.selected < 0) menu.selected = menu.cardCount - 1;
              break;
        case 6:
        case 56:
              ++menu.selected;
              if (menu.selected >= menu.cardCount) menu.selected = 0;
              break;
        }
        if (code == GameCore.fireKey || code == 53) {
            // Back with no more and no selectable entry reports -2 instead of a seat, so the
            // caller can tell cancel from a choice.
            if (menu.hasMore || fromConfirm != 1 || menu.hasSelectable) {
                GameCanvas2 instance = GameCanvas2.instance;
                int slot = menu.slotIndex[menu.selected];
                Object unused = null;
                instance.modalResult = slot;
            } else {
                GameCanvas2 instance = GameCanvas2.instance;
                Object unused = null;
                instance.modalResult = -2;
            }
            GameCanvas2.instance.stack.popModeLater();
        }
    }

    /**
     * Runs when this mode becomes the top of the stack; split mode hides the left panel, otherwise
     * the left panel shows with state mode 2.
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
     * Must run after slots is filled, because the non-split layout reads slots[0] for the card
     * size.
     */
    final void loadLayout() {
        GameCanvas2 instance = GameCanvas2.instance;
        Object unused = null;
        ImageCache imageCache = instance.imageMgr;
        cursorImage = imageCache.getImage("cursor_b.png");
        selected = 0;
        int i;
        for (i = 0; i < 3; ++i) {
            menuItems[i] = new ButtonWidget();
        }
        if (!splitMode) {
            cardInnerWidth = slots[0].getPaddedWidth();
            cardInnerHeight = slots[0].getPaddedHeight();
            // Cells are one and a half cards wide and tall, e.g. a 40x30 card gives 60x45; a wider
            // label plus two ascents widens the cell.
            cardWidth = cardInnerWidth + cardInnerWidth / 2;
            cardHeight = cardInnerHeight + cardInnerHeight / 2;
            BitmapFont font = instance.defaultFont;
            for (int slot = 0; slot < cardCount; ++slot) {
                int labelWidth;
                if (slots[slot] != null && (labelWidth = font.measureWidth(slots[slot].name) + (font.ascent << 1)) > cardWidth) {
                    cardWidth = labelWidth;
                }
            }
            imageCache.getImage("arrow_down.png");
            // All three buttons share the width of a seven-character label so they line up.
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
            // Non-split mode starts in phase 0 (first pick); split mode keeps phase 1 set by
            // initCards.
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
        // For example pickA 1, pickB 3 and cursor 2 give 0x010302, which is 66306.
        int choice = pickA << 16 | pickB << 8 | cursor;
        // choice packs pickA into bits 16-23, pickB into bits 8-15 and cursor into bits 0-7

        GameCanvas2 instance = GameCanvas2.instance;
        int code = choice;
        instance.modalResult = choice;
        GameCanvas2.instance.stack.popModeLater();
    }

    /**
     * The first fire stores pickA and moves to the second pick; the second stores pickB and opens
     * the three-button choice with the first button highlighted.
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
     * True means the selected cell is already used and must be skipped; selected must be 0..3.
     */
    final boolean hasSelectableCard() {
        if (phase == 0) {
            if (cardFlags[selected] == 1) return true;
        } else if (cardDone[selected] == 1) return true;
        return false;
    }
}
