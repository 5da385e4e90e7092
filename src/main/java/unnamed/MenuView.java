/*
 * Builds, lays out, paints and drives a keyboard-navigated popup menu of text rows. Some rows are
 * drawn as special cells, such as property cards, a check panel with two sprite frames, or icons,
 * and some are editable numeric entries. Callers add rows through insertItem and its wrappers; the
 * first row becomes a header kept apart from the item arrays. layout sizes every row, centres the
 * menu on the host and works out scrolling, and paint and handleKey both run layout first when it
 * is stale. handleKey moves the selection, edits numbers and reports the chosen row's value
 * through host.dispatch. loadResources and the font setters must run before layout or paint, which
 * read what they set.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Row state lives in parallel arrays indexed by row position: itemRects, itemLabels, itemValues
 * and itemFlags. The header row is held separately in itemBounds, pendingLabel and pendingFlags.
 */
public class MenuView {

    // --- Flag constants ---
    static final int FLAG_SELECTABLE    = 1;
    static final int FLAG_DISABLED      = 2;
    static final int FLAG_CHECKED       = 4;
    static final int FLAG_HIDDEN        = 8;
    static final int FLAG_CENTERED      = 16;
    static final int FLAG_BORDERED      = 32;
    static final int FLAG_NO_BG         = 64;
    static final int FLAG_CORNER_TOP    = 128;
    static final int FLAG_INDENTED      = 256;
    static final int FLAG_VALUE_ENTRY   = 512;

    /**
     * Extra width added to a measured label before insertItem compares it with maxWidth to decide
     * whether to wrap.
     */
    private static final int LABEL_PAD_X      = 4;
    /**
     * Number of digits between group separators in buildValueLabel.
     */
    private static final int CHAR_PER_DIGIT   = 3;
    /**
     * Upper clamp for a value typed into a FLAG_VALUE_ENTRY row.
     */
    private static final int MAX_ITEM_VALUE   = 100000;
    /**
     * Number of one-pixel frames paint draws around menuBounds; layout also adds it plus one to
     * the width and height totals.
     */
    private static final int BORDER_THICKNESS = 3;

    /**
     * Default colours, copied into backgroundColor, textColor and dividerColor by the constructor.
     */
    private static final int COLOR_GUI_BG    = 5160309;
    private static final int COLOR_GUI_OUT   = 7153005;
    private static final int COLOR_GUI_IN    = 16777215;
    /**
     * When dividerColor equals this value, the selected row is marked with selectionMark sprites
     * above and below it instead of a fill.
     */
    private static final int COLOR_DIVIDER   = 16711935;

    /**
     * Fixed cell size that layout gives to the labels 260 through 265.
     */
    private static final int REF_CARD_W      = 65;
    private static final int REF_CARD_H      = 17;
    /**
     * Extra height added to FLAG_NO_BG and FLAG_CORNER_TOP rows.
     */
    private static final int BUTTON_PAD_V    = 5;
    /**
     * Inset from the menu sides for the boxes behind bordered, NO_BG and corner rows, and from
     * those boxes to their vertical lines.
     */
    private static final int DIVIDER_SIDE_GAP = 2;
    private static final int MIN_INDENT       = 5;
    /**
     * Gap above the header and around the scroll arrows.
     */
    private static final int MENU_PAD         = 2;
    /**
     * Text inset inside FLAG_NO_BG and FLAG_INDENTED rows; twice this value is also taken off the
     * width of the NO_BG highlight box.
     */
    private static final int SELECT_PAD_H     = 5;
    /**
     * Width reserved for bordered, NO_BG, corner and indented rows. layout adds it while sizing
     * the menu and subtracts it again before placing the row. NO_BG rows receive it twice but lose
     * it only once.
     */
    private static final int SIDE_ARROW_PAD   = 10;

    /**
     * Text ids looked up in labelTable. A row whose label equals one of these texts is sized and
     * painted as a special cell rather than as plain text.
     */
    private static final int LABEL_JAIL=266;
    private static final int LABEL_DISABLED=268;
    /**
     * Static table filled by loadResources, so every MenuView instance reads the same table.
     */
    private static ByteText labelTable = null;
    private static final int LABEL_DICE=269;
    private static final int LABEL_CALCULATOR=270;

    private static final int LABEL_YOU=260;
    private static final int LABEL_NEXT=261;
    private static final int LABEL_SPACER=263;
    private static final int LABEL_RED=265;

    /**
     * Working rectangles for the nested frames and for the adjusted clip used while drawing them.
     */
    private Rect borderBox = new Rect();
    private Rect shadowBox = new Rect();

    /**
     * host supplies screen size, footerHeight, sprites and canGoBack, and it receives chosen
     * values through dispatch.
     */
    private MonopolyCanvas resources;
    private GameState host;
    private BlackjackTable board;

    /**
     * itemFont measures and draws ordinary rows. selectedFont draws bordered and corner rows and
     * the offset pass of drawLabel. Both fields stay null until the font setters run.
     */
    private FontHolder itemFont;
    private FontHolder selectedFont;

    /**
     * Index 0 is drawn at the top edge once rows are scrolled off above; index 1 is drawn at the
     * bottom edge while more rows remain below.
     */
    private Image[] arrowImages = new Image[2];
    private Sprite selectionMark;
    private Image checkImage;
    private Image separatorImage;

    /**
     * scrollOffset counts rows scrolled and runs from 0 up to maxScroll; layout resets it to 0.
     * layout sets visibleCount to itemCount only when the whole menu fits.
     */
    private int scrollOffset;
    private int visibleCount;
    private int maxScroll;
    /**
     * True when any row has FLAG_BORDERED. In that case paint scrolls those rows inside a clipped
     * band rather than shifting the whole menu.
     */
    private boolean hasCheckedItem;
    private boolean scrollable;
    /**
     * Cleared by reset and when layout finds no rows. paint and handleKey call layout while it is
     * false. insertItem clears the whole menu when it is true.
     */
    private boolean layoutValid;

    /**
     * Holds -1 before any row is added. The first row becomes the header, so after that this is
     * the number of body rows in the arrays.
     */
    private int itemCount;

    /**
     * Array index of the highlighted body row, or -1 for none. savedSelection holds what
     * getSelectedValue reports once reset has emptied the menu, and handleKey sets it to -2 on
     * back.
     */
    private int selectedIndex;
    private int savedSelection;

    /**
     * Array capacity; insertItem stops accepting rows once itemCount reaches 31.
     */
    private static final int MAX_ITEMS = 32;
    /**
     * Subtracted from the host height to get maxHeight in updateLimits.
     */
    private static final int MAX_VISIBLE_ROWS = 6;

    /**
     * menuBounds covers the whole menu on screen; itemBounds, pendingLabel and pendingFlags
     * describe the header row.
     */
    private Rect menuBounds = new Rect();
    private Rect itemBounds = new Rect();
    private ByteText pendingLabel;
    private int pendingFlags;

    /**
     * paint reuses this for every computed rectangle, so painting allocates no Rect.
     */
    private Rect scratchRect = new Rect();
    private Rect[] itemRects = new Rect[MAX_ITEMS];
    private ByteText[] itemLabels = new ByteText[MAX_ITEMS];
    private int[] itemValues = new int[MAX_ITEMS];
    private int[] itemFlags = new int[MAX_ITEMS];

    /**
     * backgroundColor fills the menu, and textColor with dividerColor fills the selected row.
     * cursorX and cursorY are passed as the two colour arguments of fillIfVisible for
     * FLAG_CENTERED rows. highlightColor fills NO_BG boxes and selects their text style.
     */
    private int backgroundColor;
    private int textColor;
    private int dividerColor;
    private int cursorY;
    private int cursorX;
    private int highlightColor;

    /**
     * Size limits applied by layout and set by updateLimits and setBounds. overflowHeight is the
     * height of the scrolling band that holds the bordered rows.
     */
    private int minWidth;
    private int minHeight;
    private int maxWidth;
    private int maxHeight;
    private int overflowHeight;
    private int padding;

    /**
     * Single-space text that insertItem searches for when wrapping long labels.
     */
    private ByteText separatorLabel = new ByteText(" ");

    /**
     * Starts with no header and no rows, and allocates all 32 row rectangles once so layout can
     * fill them in place.
     */
    public MenuView(MonopolyCanvas resources, GameState host, BlackjackTable board) {
        this.resources = resources;
        this.host = host;
        this.board = board;

        itemCount = -1;
        selectedIndex = -1;

        for (int i = 0; i < MAX_ITEMS; i++)
            itemRects[i] = new Rect();

        backgroundColor = COLOR_GUI_BG;
        textColor = COLOR_GUI_OUT;
        dividerColor = COLOR_GUI_IN;

        // updateLimits reads host.getWidth and host.getHeight, so host must already report its
        // screen size when the menu is constructed.
        updateLimits();
        savedSelection = -1;
    }

    /**
     * Rebuilds a value-entry row's label from its value. Digits come off least significant first
     * into a reversed string, with a separator after every three. They are then copied back in
     * reverse after text 407. For 1234567 the reversed string is 765, sep, 432, sep, 1, and the
     * label ends as 1 sep 234 sep 567.
     */
    private void buildValueLabel(int index) {
        
        ByteText comma = MonopolyCanvas.getText(411, GameState.texts[3]);
        String sep = comma.toString();

        int val = itemValues[index];
        int digitCount = 0;
        String digits = "";

        while (val > 0) {
            if (digitCount == CHAR_PER_DIGIT) {
                digits = digits.concat(sep);
                digitCount = 0;
            }
            digits = digits.concat(Integer.toString(val % 10));
            val /= 10;
            digitCount++;
        }

        ByteText result = MonopolyCanvas.getText(407);
        // Walks the reversed string from its end, so the most significant digit is appended first.
        for (int i = 0; i < digits.length(); i++) {
            result = result.append(new ByteText(digits.substring(digits.length() - 1 - i, digits.length() - i)));
        }
        // The loop adds no digit for zero, so a zero value gets an explicit 0; a negative value
        // leaves only text 407.
        if (itemValues[index] == 0) {
            result = result.append(new ByteText("0"));
        }
        itemLabels[index] = result;
    }

    /**
     * Loads the arrow, check and top-edge tile images, the selection sprite and the shared label
     * table. layout and paint dereference all of these, so this must run before either.
     */
    public final void loadResources() {
        for (int i = 0; i < 2; i++)
            arrowImages[i] = Rng.loadImage(i + 1542, true);

        selectionMark = Rng.createSprite(3072, -1, 3073, true);
        selectionMark.setSequence(0, 0);

        checkImage = Rng.loadImage(1541, true);
        separatorImage = Rng.loadImage(3074, true);

        labelTable = MonopolyCanvas.getText(5, labelTable);
    }

    /**
     * Lays out first if needed, clips to menuBounds, fills the background and frame, then walks
     * the header and each row, choosing a drawing for each from its label text and flags. One clip
     * is pushed for the menu and one more when scrollable; both are popped at the end, and the
     * origin is then set to 0,0.
     */
    public final void paint(ClipCanvas canvas) {
        Rect scratch = scratchRect;
        if (!layoutValid)
            layout();

        canvas.pushClip();

        Rect bounds = menuBounds;
        // The clip is rebuilt from the full canvas before intersecting, so a clip left by the
        // caller does not narrow it. menuBounds is shifted by the origin because clipRect is in
        // screen coordinates.
        canvas.clipRect.set(0, 0, canvas.width, canvas.height);
        if (bounds != null) {
            canvas.scratchRect.set(bounds.x + canvas.originX, bounds.y + canvas.originY,
                    bounds.width, bounds.height);
            canvas.clipRect.intersect(canvas.scratchRect);
        }
        canvas.graphics.setClip(canvas.clipRect.x, canvas.clipRect.y, canvas.clipRect.width, canvas.clipRect.height);

        int savedOriginX = canvas.originX;
        int savedOriginY = canvas.originY;

        // tileCount uses integer division and the loop runs to it inclusively, so one extra tile
        // covers any remainder. For example, a 100-pixel menu with 30-pixel tiles gets tiles at
        // offsets 0, 30, 60 and 90.
        int tileCount = menuBounds.width / separatorImage.getWidth();
        canvas.fillRect(menuBounds, backgroundColor);
        for (int i = 0; i <= tileCount; i++)
            canvas.drawImage(separatorImage, i * separatorImage.getWidth() + menuBounds.x, menuBounds.y);

        borderBox.set(menuBounds);

        // The frame lies outside menuBounds, so the clip is adjusted by BORDER_THICKNESS for the
        // three nested frames. The second pass uses a different outline colour from the other two,
        // which use 0.
        canvas.pushClip();
        shadowBox.set(canvas.clipRect);
        shadowBox.setRelative(shadowBox, -BORDER_THICKNESS, -BORDER_THICKNESS);
        canvas.setClip(shadowBox);

        for (int i = 0; i < BORDER_THICKNESS; i++) {
            borderBox.setRelative(borderBox, -1, -1);
            int outline = 0;
            if (i == 1) {
                outline = 0x808080;
            }
            canvas.drawFrame(borderBox, outline);
        }
        canvas.popClip();

        // When scrollable, a second clip limited to the menu is pushed; it is popped after the row
        // loop.
        if (scrollable) {
            scratch.set(menuBounds);
            scratch.intersect(canvas.clipRect);
            canvas.pushClip();
            canvas.setClip(scratch);

            // Whole-menu scrolling applies only when no row is bordered; bordered rows use the
            // band that is handled inside the loop.
            if (!hasCheckedItem) {
                int arrowBand = arrowImages[1].getHeight() + MENU_PAD;
                int arrowX = menuBounds.x + (menuBounds.width - arrowImages[0].getWidth() >> 1);

                // The down arrow shows while scrollOffset is below maxScroll, and its band is
                // taken off the bottom of the clip.
                if (scrollOffset != maxScroll) {
                    canvas.drawImage(arrowImages[1], arrowX,
                            menuBounds.y + menuBounds.height - arrowImages[0].getHeight() - MENU_PAD);
                    scratch.height -= arrowBand;
                }

                // Once the menu is scrolled, the up arrow takes a band off the top. The origin
                // moves up by the distance from the menu top to row scrollOffset - 1, plus the
                // arrow band, so that row is drawn just under the arrow.
                if (scrollOffset != 0) {
                    canvas.drawImage(arrowImages[0], arrowX, menuBounds.y + MENU_PAD);
                    scratch.height -= arrowBand;
                    scratch.y += arrowBand;
                    canvas.setOrigin(savedOriginX, savedOriginY
                            - (itemRects[scrollOffset - 1].y - menuBounds.y)
                            + (MENU_PAD + arrowImages[0].getHeight()));
                }

                canvas.setClip(scratch);
            }
        }

        // The loop visits itemCount + 1 cells. Pass 0 draws the header, and the bottom of each
        // pass loads row index, so pass n draws row n - 1. That is why the selection tests compare
        // index with selectedIndex + 1.
        Rect cell = itemBounds;
        ByteText cellLabel = pendingLabel;
        int cellFlags = pendingFlags;

        for (int index = 0; index <= itemCount; index++) {
            // A FLAG_DISABLED cell draws nothing; the next row is loaded here directly instead of
            // at the bottom of the pass.
            if ((cellFlags & FLAG_DISABLED) != 0) {
                cell = itemRects[index];
                cellLabel = itemLabels[index];
                cellFlags = itemFlags[index];
            } else {
                // A corner row ends the scrolling band that was opened after a NO_BG row. It draws
                // the up arrow, sets the origin relative to row itemCount - 1, and pops the band's
                // clip. Pushes and pops stay balanced only when each such NO_BG row is followed by
                // a corner row.
                if (scrollable && hasCheckedItem && (cellFlags & FLAG_CORNER_TOP) != 0) {
                    canvas.drawImage(arrowImages[0], menuBounds.x, menuBounds.y);
                    canvas.setOrigin(savedOriginX, savedOriginY
                            - (itemRects[itemCount - 1].y - menuBounds.y)
                            + menuBounds.height - MENU_PAD - itemRects[itemCount - 1].height);
                    canvas.popClip();
                }

                boolean handled = false;

                // Labels 260 to 265 are drawn as property cards. 260 uses the current seat, 261
                // the seat from findNextSeat, and 262 to 265 map to seats 0 to 3 by subtracting
                // 262, so 264 gives seat 2.
                for (int playerLabel = LABEL_YOU; playerLabel <= LABEL_RED && !handled; playerLabel++) {
                    if (MonopolyCanvas.textEquals(cellLabel, MonopolyCanvas.getText(playerLabel, labelTable))) {
                        handled = true;

                        int seatIndex;
                        if (playerLabel == LABEL_YOU) {
                            seatIndex = BlackjackTable.getCurrentIndex();
                        } else if (playerLabel == LABEL_NEXT) {
                            seatIndex = BlackjackTable.findNextSeat();
                        } else {
                            seatIndex = playerLabel - LABEL_YOU - 2;
                        }

                        int playerColorMask = BlackjackTable.seatColors[seatIndex];
                        Player2 player = BlackjackTable.getSeat(seatIndex);
                        host.paintPropertyCard(canvas, cell, playerColorMask, player.token);
                    }
                }

                // A row labelled with text 268 gets a 0 by 0 cell in layout and draws nothing
                // here.
                if (!handled && MonopolyCanvas.textEquals(cellLabel, MonopolyCanvas.getText(LABEL_DISABLED, labelTable))) {
                    handled = true;
                }

                // The text 266 cell centres checkImage in the cell, then draws the cursor sprite
                // at one quarter and at three quarters of the cell width. The frames come from
                // getDie(0) and getDie(1) minus one, so a value of 1 selects frame 0.
                if (!handled && MonopolyCanvas.textEquals(cellLabel, MonopolyCanvas.getText(LABEL_JAIL, labelTable))) {
                    scratch.setRelative(cell, 0, 0);
                    scratch.x += scratch.width - checkImage.getWidth() >> 1;
                    scratch.width = checkImage.getWidth();
                    scratch.y += scratch.height - checkImage.getHeight() >> 1;
                    scratch.height = checkImage.getHeight();

                    canvas.drawImage(checkImage, scratch.x, scratch.y);

                    host.cursorSprite.setSequence(0 + BlackjackTable.getDie(0) - 1, 0);
                    host.cursorSprite.draw(canvas,
                            cell.x + (cell.width >> 2) - (host.cursorSprite.getWidth() >> 1),
                            cell.y + (cell.height - host.cursorSprite.getHeight() >> 1));

                    host.cursorSprite.setSequence(0 + BlackjackTable.getDie(1) - 1, 0);
                    host.cursorSprite.draw(canvas,
                            cell.x + 3 * (cell.width >> 2) - (host.cursorSprite.getWidth() >> 1),
                            cell.y + (cell.height - host.cursorSprite.getHeight() >> 1));
                } else if (!handled) {
                    // FLAG_CENTERED rows get a fill across the menu width, inset one pixel on each
                    // side.
                    if ((cellFlags & FLAG_CENTERED) != 0) {
                        scratch.setRelative(cell, 0, 0);
                        scratch.x = menuBounds.x + 1;
                        scratch.width = menuBounds.width - 2;
                        canvas.fillIfVisible(scratch, cursorX, cursorY);
                    }

                    // Bordered rows get a box inset by DIVIDER_SIDE_GAP, with vertical lines down
                    // both sides and no top or bottom line.
                    if ((cellFlags & FLAG_BORDERED) != 0) {
                        scratch.setRelative(cell, -MIN_INDENT, 0);
                        scratch.x = menuBounds.x + DIVIDER_SIDE_GAP;
                        scratch.width = menuBounds.width - (DIVIDER_SIDE_GAP * 2);
                        canvas.fillRect(scratch, COLOR_GUI_IN);
                        canvas.drawLine(scratch.x + DIVIDER_SIDE_GAP, scratch.y,
                                scratch.x + DIVIDER_SIDE_GAP, scratch.y + scratch.height, 0);
                        canvas.drawLine(scratch.x + scratch.width - DIVIDER_SIDE_GAP - 1, scratch.y,
                                scratch.x + scratch.width - DIVIDER_SIDE_GAP - 1, scratch.y + scratch.height,
                                0);
                    }

                    // A NO_BG row opens a box with side lines and a top line, grown by the
                    // up-arrow height when the menu is scrollable. The box then shrinks by
                    // MIN_INDENT at top, left and bottom, and by twice SELECT_PAD_H in width,
                    // before the highlight fill.
                    if ((cellFlags & FLAG_NO_BG) != 0) {
                        int arrowRow = 0;
                        if (scrollable) {
                            arrowRow = arrowImages[0].getHeight();
                        }

                        scratch.setRelative(cell, -MIN_INDENT, 0);
                        scratch.x = menuBounds.x + DIVIDER_SIDE_GAP;
                        scratch.width = menuBounds.width - (DIVIDER_SIDE_GAP * 2);
                        scratch.height += arrowRow;
                        canvas.fillRect(scratch, COLOR_GUI_IN);
                        canvas.drawLine(scratch.x + DIVIDER_SIDE_GAP, scratch.y + DIVIDER_SIDE_GAP,
                                scratch.x + DIVIDER_SIDE_GAP, scratch.y + scratch.height, 0);
                        canvas.drawLine(scratch.x + scratch.width - DIVIDER_SIDE_GAP - 1,
                                scratch.y + DIVIDER_SIDE_GAP,
                                scratch.x + scratch.width - DIVIDER_SIDE_GAP - 1, scratch.y + scratch.height,
                                0);
                        canvas.drawLine(scratch.x + DIVIDER_SIDE_GAP, scratch.y + DIVIDER_SIDE_GAP,
                                scratch.x + scratch.width - DIVIDER_SIDE_GAP - 1, scratch.y + DIVIDER_SIDE_GAP,
                                0);

                        scratch.y += MIN_INDENT;
                        scratch.height -= arrowRow + MIN_INDENT;
                        scratch.x += MIN_INDENT;
                        scratch.width -= SELECT_PAD_H * 2;

                        // The highlight fill is skipped when highlightColor holds the same value
                        // as COLOR_GUI_IN.
                        if (highlightColor != 16777215) {
                            canvas.fillIfVisible(scratch, 0, highlightColor);
                        }

                        // The up arrow below this row appears once the band has scrolled.
                        if (scrollable && scrollOffset != 0) {
                            canvas.drawImage(arrowImages[0],
                                    menuBounds.x + (menuBounds.width - arrowImages[0].getWidth() >> 1),
                                    cell.y + cell.height);
                        }
                    }
                    // A corner row closes the box with side lines and a bottom line, extended
                    // upward by the down-arrow height when scrollable. The down arrow is drawn
                    // above the row while more band rows remain.
                    if ((cellFlags & FLAG_CORNER_TOP) != 0) {
                        int arrowRow = 0;
                        if (scrollable) {
                            arrowRow = arrowImages[1].getHeight();
                        }

                        scratch.setRelative(cell, -MIN_INDENT, 0);
                        scratch.x = menuBounds.x + DIVIDER_SIDE_GAP;
                        scratch.width = menuBounds.width - (DIVIDER_SIDE_GAP * 2);
                        scratch.y -= arrowRow;
                        scratch.height += arrowRow;
                        canvas.fillRect(scratch, COLOR_GUI_IN);
                        canvas.drawLine(scratch.x + DIVIDER_SIDE_GAP, scratch.y,
                                scratch.x + DIVIDER_SIDE_GAP, scratch.y + scratch.height - DIVIDER_SIDE_GAP - 1,
                                0);
                        canvas.drawLine(scratch.x + scratch.width - DIVIDER_SIDE_GAP - 1, scratch.y,
                                scratch.x + scratch.width - DIVIDER_SIDE_GAP - 1,
                                scratch.y + scratch.height - DIVIDER_SIDE_GAP - 1, 0);
                        canvas.drawLine(scratch.x + DIVIDER_SIDE_GAP, scratch.y + scratch.height - DIVIDER_SIDE_GAP - 1,
                                scratch.x + scratch.width - DIVIDER_SIDE_GAP - 1,
                                scratch.y + scratch.height - DIVIDER_SIDE_GAP - 1, 0);

                        if (scrollable && scrollOffset < maxScroll) {
                            canvas.drawImage(arrowImages[1],
                                    menuBounds.x + (menuBounds.width - arrowImages[1].getWidth() >> 1),
                                    cell.y - arrowImages[1].getHeight());
                        }
                    }

                    // For the selected row, a fill is used unless dividerColor equals
                    // COLOR_DIVIDER. In that case selectionMark sprites are drawn above and below the
                    // row instead.
                    if (index > 0 && index == selectedIndex + 1 && dividerColor != COLOR_DIVIDER) {
                        scratch.setRelative(cell, 0, 0);
                        scratch.x = menuBounds.x + 1;
                        scratch.width = menuBounds.width - 2;
                        canvas.fillIfVisible(scratch, textColor, dividerColor);
                    }

                    // Rows labelled with text 269 or 270 draw icon frame 47 or 48 in place of
                    // text; layout sizes them from the same frames.
                    if (MonopolyCanvas.textEquals(cellLabel,
                            MonopolyCanvas.getText(LABEL_DICE, labelTable))) {
                        host.iconSprite.drawAt(47, canvas, cell.x, cell.y);
                    } else if (MonopolyCanvas.textEquals(cellLabel,
                            MonopolyCanvas.getText(LABEL_CALCULATOR, labelTable))) {
                        host.iconSprite.drawAt(48, canvas, cell.x, cell.y);
                    } else if ((cellFlags & FLAG_NO_BG) != 0) {
                        // The text style follows highlightColor. Its three 8-bit channels are
                        // summed: below 300 the text is drawn with drawLabel's two fonts,
                        // otherwise with selectedFont alone. For example, 0x404040 sums to 192 and
                        // takes the two-font path.
                        int rgbSum = (highlightColor & 255) + (highlightColor >> 8 & 255)
                                + (highlightColor >> 16 & 255);
                        if (rgbSum < 300) {
                            drawLabel(canvas, itemFont, selectedFont, cellLabel,
                                    cell.x + SELECT_PAD_H, cell.y + SELECT_PAD_H + (itemFont.getHeight() >> 1));
                        } else {
                            selectedFont.drawText(canvas, cellLabel,
                                    cell.x + SELECT_PAD_H, cell.y + SELECT_PAD_H + (itemFont.getHeight() >> 1));
                        }
                    } else if ((cellFlags & FLAG_INDENTED) != 0) {
                        // Indented rows are split around the first occurrence of text 267, and
                        // that text itself is not drawn. The part before it is drawn from
                        // scratch.x plus two SELECT_PAD_H. The part after it is right-aligned two
                        // SELECT_PAD_H inside scratch's right edge. Positions come from scratch as
                        // left by earlier steps, not from cell.
                        ByteText suffix = MonopolyCanvas.getText(267,
                                labelTable);
                        int splitPos = MonopolyCanvas.indexOfText(cellLabel, suffix);
                        int afterSuffix = splitPos + suffix.length;
                        int afterLen = cellLabel.length - afterSuffix;
                        selectedFont.drawTextBounded(canvas, cellLabel, 0, splitPos,
                                scratch.x + SELECT_PAD_H + SELECT_PAD_H, scratch.y);
                        int rightEdge = scratch.x + scratch.width - selectedFont.measureTextAt(cellLabel, afterSuffix, afterLen)
                                - (SELECT_PAD_H + SELECT_PAD_H);
                        selectedFont.drawTextBounded(canvas, cellLabel, afterSuffix, afterLen,
                                rightEdge, scratch.y);
                    } else if ((cellFlags & (FLAG_BORDERED | FLAG_CORNER_TOP)) != 0) {
                        selectedFont.drawText(canvas, cellLabel, cell.x, cell.y);
                    } else if ((cellFlags & FLAG_VALUE_ENTRY) != 0) {
                        drawLabel(canvas, itemFont, selectedFont, cellLabel,
                                cell.x + (cell.width - itemFont.measureText(cellLabel) >> 1), cell.y);
                    } else {
                        drawLabel(canvas, itemFont, selectedFont, cellLabel, cell.x, cell.y);
                    }

                    if (index > 0 && index == selectedIndex + 1 && dividerColor == COLOR_DIVIDER) {
                        // The two marks are centred in the current clip rather than the row, and
                        // they sit just above and just below it.
                        int iconX = canvas.clipRect.x
                                + (canvas.clipRect.width - selectionMark.getWidth() >> 1);
                        selectionMark.draw(canvas, iconX, cell.y - selectionMark.getHeight() + 1);
                        selectionMark.draw(canvas, iconX, cell.y + cell.height);
                    }
                }

                // After a NO_BG row in a scrollable menu with bordered rows, a clip is pushed for
                // the band below it. The band is overflowHeight tall and starts one arrow height
                // under the row. The origin moves up by scrollOffset itemFont lines less that
                // arrow height, so bordered rows scroll one font line per step.
                if (scrollable && hasCheckedItem && (cellFlags & FLAG_NO_BG) != 0) {
                    scratch.x = menuBounds.x;
                    scratch.y = cell.y + cell.height + arrowImages[0].getHeight();
                    scratch.width = menuBounds.width;
                    scratch.height = overflowHeight;
                    scratch.intersect(canvas.clipRect);

                    canvas.pushClip();
                    canvas.setClip(scratch);
                    canvas.setOrigin(savedOriginX, savedOriginY
                            - (itemFont.getHeight() * scrollOffset - arrowImages[0].getHeight()));
                }

                // Loads row index for the next pass; this is skipped on the last pass, which would
                // read past the filled rows.
                if (index != itemCount) {
                    cell = itemRects[index];
                    cellLabel = itemLabels[index];
                    cellFlags = itemFlags[index];
                }
            }
        }

        if (scrollable) {
            canvas.popClip();
        }

        // The origin is set to 0,0 rather than restored, so a caller that relies on an origin,
        // such as paintOffset, must set it again before drawing.
        canvas.popClip();
        canvas.setOrigin(0, 0);
    }

    /**
     * Draws the menu with its top-left corner at dx, dy by cancelling the menu's own position in
     * the origin.
     */
    public final void paintOffset(ClipCanvas pen, int dx, int dy) {
        pen.setOrigin(-menuBounds.x + dx, -menuBounds.y + dy);
        paint(pen);
    }

    /**
     * Digit keys edit a selected value-entry row. Game actions 13, 3, 2, and 1 or 14 delete a
     * digit or go back, move to the next row, move to the previous row, and confirm. Moves wrap
     * around, skip rows without FLAG_SELECTABLE, and change scrollOffset at the edges of the
     * visible range.
     */
    public final void handleKey(int keyCode, int gameAction) {
        int prevSel = selectedIndex;
        int skipCount = 0;

        // An empty menu is left unlaid, so the next call tries layout again.
        if (!layoutValid) {
            layout();
            if (itemCount < 1) {
                layoutValid = false;
                return;
            }
        }

        // Key codes 1 to 10 enter digits 0 to 9, the key code minus one. The value shifts one
        // decimal place left and is clamped: 12 followed by key 4 gives 123, and anything over
        // 100000 becomes 100000.
        if (selectedIndex >= 0 && selectedIndex < itemCount
                && (itemFlags[selectedIndex] & FLAG_VALUE_ENTRY) != 0
                && keyCode >= 1 && keyCode <= 10) {
            itemValues[selectedIndex] = 10 * itemValues[selectedIndex];
            itemValues[selectedIndex] += keyCode - 1;
            if (itemValues[selectedIndex] > MAX_ITEM_VALUE) {
                itemValues[selectedIndex] = MAX_ITEM_VALUE;
            }
            itemLabels[selectedIndex] = MonopolyCanvas.appendNumber(
                    MonopolyCanvas.getText(407), itemValues[selectedIndex]);
            itemLabels[selectedIndex] = MonopolyCanvas.joinWords(itemLabels[selectedIndex],
                    MonopolyCanvas.getText(416, labelTable));
            buildValueLabel(selectedIndex);
            return;
        }

        switch (gameAction) {

            default:
                break;

            // On a value-entry row with a positive value this drops the last digit, so 123 becomes
            // 12. Otherwise, if the host allows going back, the menu is cleared and -2 is both
            // saved and dispatched.
            case 13:
                if (selectedIndex >= 0 && selectedIndex < itemCount
                        && (itemFlags[selectedIndex] & FLAG_VALUE_ENTRY) != 0) {
                    if (itemValues[selectedIndex] > 0) {
                        itemValues[selectedIndex] = itemValues[selectedIndex] / 10;
                        buildValueLabel(selectedIndex);
                        return;
                    }
                }
                if (!host.canGoBack()) {
                    break;
                }
                reset();
                // reset has just stored the selected value, so savedSelection is overwritten to
                // report the back action instead.
                savedSelection = -2;
                host.dispatch(-2);
                return;

            case 3:
                if (selectedIndex >= 0 && selectedIndex < itemCount
                        && keyCode == 9
                        && (itemFlags[selectedIndex] & FLAG_VALUE_ENTRY) != 0) {
                    break;
                }

                // Steps forward with wraparound and stops at a selectable row, at the starting
                // row, or after itemCount steps. If the row reached is not selectable, the old
                // selection is kept.
                do {
                    selectedIndex++;
                    if (selectedIndex >= itemCount) {
                        selectedIndex = 0;
                    }
                    skipCount++;
                } while (selectedIndex != prevSel
                        && (itemFlags[selectedIndex] & FLAG_SELECTABLE) == 0
                        && skipCount < itemCount);

                if ((itemFlags[selectedIndex] & FLAG_SELECTABLE) == 0) {
                    selectedIndex = prevSel;
                }

                // At or past visibleCount - 1, or with nothing selected, the view scrolls down one
                // row if it can, and the method returns.
                if (selectedIndex == -1 || selectedIndex >= visibleCount - 1) {

                    if (scrollable && scrollOffset < maxScroll) {
                        scrollOffset++;
                    }
                    return;
                }
                break;

            case 2:
                if (selectedIndex >= 0 && selectedIndex < itemCount
                        && keyCode == 3
                        && (itemFlags[selectedIndex] & FLAG_VALUE_ENTRY) != 0) {
                    break;
                }

                // The same walk runs backwards; from no selection (-1) the first step wraps to the
                // last row.
                do {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount - 1;
                    }
                    skipCount++;
                } while (selectedIndex != prevSel
                        && (itemFlags[selectedIndex] & FLAG_SELECTABLE) == 0
                        && skipCount < itemCount);

                if ((itemFlags[selectedIndex] & FLAG_SELECTABLE) == 0) {
                    selectedIndex = prevSel;
                }

                // If the walk wrapped or stayed put while the menu is scrolled, the old selection
                // is restored and the view scrolls up one row. A new selection above scrollOffset
                // also scrolls up.
                if (selectedIndex >= prevSel && scrollOffset > 0) {
                    selectedIndex = prevSel;
                    scrollUp();
                    return;
                }
                if (selectedIndex != -1 && selectedIndex >= scrollOffset) {
                    break;
                }
                scrollUp();
                return;

            case 1:
            case 14:
                if (keyCode == 6 && selectedIndex >= 0
                        && (itemFlags[selectedIndex] & FLAG_VALUE_ENTRY) != 0) {
                    break;
                }
                // reset copies the selected value into savedSelection before emptying, and
                // getSelectedValue returns savedSelection once itemCount is -1. So the value
                // dispatched is the one selected before the reset.
                reset();
                host.dispatch(getSelectedValue());
                break;
        }
    }

    /**
     * Empties the menu for reuse. selectedIndex, the row rectangles and the size and colour
     * settings are kept. The selected value is captured first so getSelectedValue still answers
     * after the clear.
     */
    public final void reset() {
        savedSelection = getSelectedValue();

        if (pendingLabel != null)
            pendingLabel = null;

        for (int i = 0; i < MAX_ITEMS; i++) {
            if (itemLabels[i] != null)
                itemLabels[i] = null;
        }

        for (int i = 0; i < MAX_ITEMS; i++) {
            int[] values = itemValues;
            int[] flags = itemFlags;
            flags[i] = 0;
            values[i] = 0;
        }

        itemCount = -1;
        layoutValid = false;
    }

    /**
     * Adds a selectable row labelled with text id that dispatches value.
     */
    public final void addSelectableItem(int id, int value) {
        insertItem(MonopolyCanvas.getText(id), value, FLAG_SELECTABLE);
    }

    public final void addItemIdWithValue(int id, int value, int flags) {
        insertItem(MonopolyCanvas.getText(id), value, flags);
    }

    /**
     * The id-only and text-only variants add rows that cannot be selected and carry the value -1.
     */
    public final void addItemId(int id) {
        insertItem(MonopolyCanvas.getText(id), -1, 0);
    }

    public final void addItemText(ByteText label) {
        insertItem(label, -1, 0);
    }

    /**
     * The first call fills the header; later calls fill the arrays and advance itemCount. Adding
     * to a laid-out menu first clears it, so each menu is built from scratch. A row with none of
     * NO_BG, CORNER_TOP or INDENTED that measures wider than maxWidth is split: the first part is
     * flagged FLAG_CHECKED and the remainder is inserted recursively.
     */
    public final void insertItem(ByteText label, int value, int flags) {
        if (layoutValid) {
            reset();
        }

        // Rows past index 30 are dropped without notice, including the remainder of a wrapped row.
        if (itemCount == 31)
            return;

        // A value-entry row's label is replaced by this fixed text, so the wrap check below
        // measures it rather than the number. buildValueLabel stores the number as the row's label
        // before that check.
        if ((flags & FLAG_VALUE_ENTRY) != 0) {
            label = new ByteText("ABCDEFGHIJKLMNOP");
        }

        // The header keeps its label and flags but no value.
        if (itemCount == -1) {
            pendingLabel = label;
            pendingFlags = flags;
            itemCount++;
            return;
        }

        itemLabels[itemCount] = label;
        itemValues[itemCount] = value;
        itemFlags[itemCount] = flags;

        if ((flags & FLAG_VALUE_ENTRY) != 0) {
            buildValueLabel(itemCount);
        }

        // Rows with NO_BG, CORNER_TOP or INDENTED are never wrapped; bordered rows reserve
        // SIDE_ARROW_PAD of width for the check.
        int nonCentered = flags & (FLAG_NO_BG | FLAG_CORNER_TOP | FLAG_INDENTED);

        if (nonCentered == 0 && itemFont.measureText(label) + LABEL_PAD_X
                + ((flags & FLAG_BORDERED) != 0 ? SIDE_ARROW_PAD : 0) > maxWidth) {
            label.seal();

            int usable = maxWidth;
            if ((flags & FLAG_BORDERED) != 0) {
                usable -= SIDE_ARROW_PAD;
            }

            // Wrap at the last space that still fits; the rest goes on a continuation line
            ByteText remaining = label;
            int separatorIdx = -1;
            int charIdx = 0;
            boolean found = false;

            // Stops at the first prefix whose width plus four pixels exceeds usable; if none does,
            // the loop runs to the end of the label.
            while (charIdx < remaining.length) {
                if (itemFont.measureTextAt(remaining, 0, charIdx) + 2 + 2 > usable) {
                    found = true;
                    break;
                }
                int sepPos = remaining.indexOf(separatorLabel, charIdx);
                // indexOf returning charIdx means a space starts here. separatorIdx ends as the
                // last space before the overflow point; a continuation's leading space is none.
                if (sepPos == charIdx && charIdx > 0)
                    separatorIdx = charIdx;
                charIdx++;
            }

            // On overflow the split goes to the last space found, or else to the character before
            // the overflow point. For example, if OPEN THE DOOR overflows at character 11, the
            // split falls at the space at 8, giving OPEN THE and the remainder.
            int splitAt;
            if (found) {
                if (separatorIdx != -1) {
                    splitAt = separatorIdx;
                } else {
                    splitAt = charIdx - 1;
                }
            } else {
                splitAt = charIdx - 1;
                if (separatorIdx != -1) {
                    splitAt = separatorIdx;
                }
            }

            // The first part keeps the row's value and flags. FLAG_CHECKED marks a part that
            // continues on the next row, unless the part is itself a continuation.
            itemLabels[itemCount] = label.slice(0, splitAt);
            itemLabels[itemCount].seal();

            if ((itemFlags[itemCount] & FLAG_HIDDEN) == 0) {
                itemFlags[itemCount] |= FLAG_CHECKED;
            }

            itemCount++;

            ByteText rest = label.slice(splitAt, label.length);
            rest.seal();
            // The remainder carries the same value and flags plus FLAG_HIDDEN, and it may split
            // again; selectItem skips FLAG_HIDDEN rows when counting.
            insertItem(rest, value, flags | FLAG_HIDDEN);
            return;
        }

        itemCount++;
    }

    /**
     * Sizes every cell, then the menu, then places the rows and works out the scroll range. Cells
     * are walked header first, as in paint. A label matching a special text gets a fixed or icon
     * size; other cells are measured with the font their flags choose, then padded. The menu is
     * centred on the host and clamped to its limits.
     */
    public final void layout() {
        int arrowContentHeight = 0;

        // With fewer than one body row the menu stays unlaid, so a header alone is never shown.
        if (itemCount < 1) {
            layoutValid = false;
            return;
        }

        hasCheckedItem = false;
        overflowHeight = 0;
        Rect cell = itemBounds;
        ByteText cellLabel = pendingLabel;
        int cellFlags = pendingFlags;

        for (int index = 0; index <= itemCount; index++) {
            if (MonopolyCanvas.textEquals(cellLabel,
                    MonopolyCanvas.getText(LABEL_YOU, labelTable))
                    || MonopolyCanvas.textEquals(cellLabel,
                            MonopolyCanvas.getText(LABEL_NEXT, labelTable))
                    || MonopolyCanvas.textEquals(cellLabel,
                            MonopolyCanvas.getText(262, labelTable))
                    || MonopolyCanvas.textEquals(cellLabel,
                            MonopolyCanvas.getText(LABEL_SPACER, labelTable))
                    || MonopolyCanvas.textEquals(cellLabel,
                            MonopolyCanvas.getText(264, labelTable))
                    || MonopolyCanvas.textEquals(cellLabel,
                            MonopolyCanvas.getText(LABEL_RED, labelTable))) {
                // Labels 260 to 265 get the fixed card size, 266 a fixed panel size, and 268 an
                // empty cell.
                cell.set(0, 0, REF_CARD_W, REF_CARD_H);
            } else if (MonopolyCanvas.textEquals(cellLabel,
                    MonopolyCanvas.getText(LABEL_JAIL, labelTable))) {
                cell.set(0, 0, 94, 54);
            } else if (MonopolyCanvas.textEquals(cellLabel,
                    MonopolyCanvas.getText(LABEL_DISABLED, labelTable))) {
                cell.set(0, 0, 0, 0);
            } else if (MonopolyCanvas.textEquals(cellLabel,
                    MonopolyCanvas.getText(LABEL_DICE, labelTable))) {
                host.iconSprite.setSequence(47, 0);
                cell.set(0, 0, host.iconSprite.getWidth(), host.iconSprite.getHeight());
            } else if (MonopolyCanvas.textEquals(cellLabel,
                    MonopolyCanvas.getText(LABEL_CALCULATOR, labelTable))) {
                host.iconSprite.setSequence(48, 0);
                cell.set(0, 0, host.iconSprite.getWidth(), host.iconSprite.getHeight());
            } else if ((cellFlags & (FLAG_BORDERED | FLAG_CORNER_TOP)) != 0) {

                cell.set(0, 0, selectedFont.measureText(cellLabel), selectedFont.getHeight());
            } else {
                cell.set(0, 0, itemFont.measureText(cellLabel), itemFont.getHeight());
            }

            // Bordered, NO_BG and corner rows gain SIDE_ARROW_PAD of width, and NO_BG rows a
            // second one. NO_BG and corner rows gain BUTTON_PAD_V of height, and NO_BG rows also
            // an itemFont line. Each bordered row adds one to arrowContentHeight, the count of
            // rows in the band.
            if ((cellFlags & (FLAG_BORDERED | FLAG_NO_BG | FLAG_CORNER_TOP)) != 0) {
                cell.width += SIDE_ARROW_PAD;
                if ((cellFlags & FLAG_NO_BG) != 0) {
                    cell.width += SIDE_ARROW_PAD;
                }
            }
            if ((cellFlags & (FLAG_NO_BG | FLAG_CORNER_TOP)) != 0) {
                cell.height += BUTTON_PAD_V;
            }
            if ((cellFlags & FLAG_NO_BG) != 0) {
                cell.height += itemFont.getHeight();
            }
            if ((cellFlags & FLAG_BORDERED) != 0) {
                arrowContentHeight++;
                hasCheckedItem = true;
            }
            if ((cellFlags & FLAG_INDENTED) != 0) {
                cell.width += SIDE_ARROW_PAD;
            }
            if ((cellFlags & FLAG_CENTERED) != 0) {
                cell.height += MENU_PAD;
            }
            // FLAG_DISABLED overrides every size above with an empty cell.
            if ((cellFlags & FLAG_DISABLED) != 0) {
                cell.set(0, 0, 0, 0);
            }

            if (index != itemCount) {
                cell = itemRects[index];
                cellLabel = itemLabels[index];
                cellFlags = itemFlags[index];
            }
        }

        // Width is the widest cell, header included, plus four for the frame.
        int contentWidth = itemBounds.width;
        for (int i = 0; i < itemCount; i++) {
            if (itemRects[i].width > contentWidth) {
                contentWidth = itemRects[i].width;
            }
        }
        contentWidth += BORDER_THICKNESS + 1;

        // Height is the header plus 4, another 4, and every row. A 12-pixel header over three
        // 12-pixel rows gives 16 + 4 + 36 = 56. A disabled header has a 0-tall cell, giving 4 + 4
        // + 36 - 4 = 40.
        int totalHeight = 0;
        int headerHeight = 4 + itemBounds.height;
        totalHeight = headerHeight + (BORDER_THICKNESS + 1);

        for (int i = 0; i < itemCount; i++) {
            totalHeight += itemRects[i].height;
            if (itemRects[i].height == 0) {
            }
        }

        if ((pendingFlags & FLAG_DISABLED) != 0) {
            totalHeight -= BORDER_THICKNESS + 1;
        }

        if (contentWidth < minWidth) {
            contentWidth = minWidth;
        }
        if (totalHeight < minHeight) {
            totalHeight = minHeight;
        }

        // Scrolling is decided before the max clamp, so the menus clamped to maxHeight less
        // footerHeight are exactly the scrollable ones. visibleCount is set only for menus that
        // fit.
        scrollOffset = 0;
        if (totalHeight <= maxHeight - host.footerHeight) {
            visibleCount = itemCount;
            scrollable = false;
        } else {
            scrollable = true;
        }

        if (contentWidth > maxWidth) {
            contentWidth = maxWidth;
        }
        if (totalHeight > maxHeight - host.footerHeight) {
            totalHeight = maxHeight - host.footerHeight;
        }

        // The menu is centred with integer halving. When its frame would start above footerHeight,
        // y is reduced by footerHeight minus y plus BORDER_THICKNESS.
        menuBounds.set(host.getWidth() - contentWidth >> 1,
                host.getHeight() - totalHeight >> 1, contentWidth, totalHeight);

        if (menuBounds.y - BORDER_THICKNESS < host.footerHeight) {
            menuBounds.y -= host.footerHeight - menuBounds.y + BORDER_THICKNESS;
        }

        // Rows start MENU_PAD plus the header height plus 4 below the menu top. A disabled header
        // is parked at -1000 and rows start at MENU_PAD.
        int yCursor = MENU_PAD + itemBounds.height + 4;
        if ((pendingFlags & FLAG_DISABLED) != 0) {
            itemBounds.y = -1000;
            itemBounds.x = -1000;
            yCursor = MENU_PAD;
        } else {
            itemBounds.x = menuBounds.x + (contentWidth - itemBounds.width >> 1);
            itemBounds.y = menuBounds.y + MENU_PAD;
        }

        int totalContentH = 0;
        // Each row is centred horizontally and stacked under the previous one. The SIDE_ARROW_PAD
        // added above is taken back from the rectangle, so it widens the menu but not the row.
        // Rows labelled with text 268 are skipped and keep their 0,0 position.
        for (int i = 0; i < itemCount; i++) {
            if (MonopolyCanvas.textEquals(itemLabels[i],
                    MonopolyCanvas.getText(268, labelTable)))
                continue;

            if ((itemFlags[i] & (FLAG_BORDERED | FLAG_NO_BG | FLAG_CORNER_TOP)) != 0) {
                itemRects[i].width -= SIDE_ARROW_PAD;
            }
            if ((itemFlags[i] & FLAG_INDENTED) != 0) {
                itemRects[i].width -= SIDE_ARROW_PAD;
            }

            itemRects[i].x = menuBounds.x + (contentWidth - itemRects[i].width >> 1);
            itemRects[i].y = menuBounds.y + yCursor + totalContentH;

            // Bordered row heights are summed into overflowHeight, the raw height of the band.
            if ((itemFlags[i] & FLAG_BORDERED) != 0) {
                overflowHeight += itemRects[i].height;
            }
            totalContentH += itemRects[i].height;
        }

        // Without bordered rows, rows are stacked from the last one upward, starting from 4, until
        // the menu height is reached, and maxScroll is that index plus two. For six 12-pixel rows
        // in a 60-pixel menu the sum goes 16, 28, 40, 52, then 64 at index 1, so maxScroll is 3.
        if (overflowHeight <= 0) {
            int accumHeight = 4;
            maxScroll = 0;
            int index = itemCount - 1;

            while (index >= -1) {
                Rect ref = index >= 0 ? itemRects[index] : itemBounds;
                accumHeight += ref.height;
                if (accumHeight >= menuBounds.height) {
                    maxScroll = index + 2;
                    break;
                }
                accumHeight += index != 0 ? 0 : 4;
                index--;
            }
        } else {
            // With bordered rows, the menu loses the height not used by the other content and the
            // arrows, and regains it in whole itemFont lines. With overflow 34 and 12-pixel lines,
            // 2 lines remain: the menu loses 34 and regains 24. With five bordered rows, maxScroll
            // is then 3.
            int overflow = totalHeight - (yCursor + totalContentH - overflowHeight) - arrowImages[0].getHeight()
                    - arrowImages[1].getHeight();
            menuBounds.height -= overflow;
            int rows = overflow / itemFont.getHeight();
            maxScroll = arrowContentHeight - rows;
            overflowHeight = rows * itemFont.getHeight();
            menuBounds.height += overflowHeight;
        }

        // A menu without selectable rows clears selectedIndex, so confirming dispatches -1.
        boolean hasSelectable = false;
        for (int i = 0; i < itemCount; i++) {
            if ((itemFlags[i] & FLAG_SELECTABLE) != 0) {
                hasSelectable = true;
            }
        }
        if (!hasSelectable) {
            selectedIndex = -1;
        }

        layoutValid = true;
        host.dirty = true;
    }

    /**
     * Loads font 1 for ordinary rows; insertItem measures labels with it, so it must be set before
     * rows are added.
     */
    public final void setItemFont(int fontId) {
        itemFont = MonopolyCanvas.getFont(1);
    }

    /**
     * Loads font 0, used for bordered and corner rows and for drawLabel's offset pass.
     */
    public final void setSelectedFont(int fontId) {
        selectedFont = MonopolyCanvas.getFont(0);
    }

    /**
     * bg fills the whole menu; text is one of the two colours for the selected row's fill. Both
     * take effect on the next paint.
     */
    public final void setColors(int text, int bg) {
        backgroundColor = bg;
        textColor = text;
    }

    public final void setDividerColor(int color) {
        dividerColor = color;
    }

    public final void setCursorPosition(int x, int y) {
        cursorY = y;
        cursorX = x;
    }

    public final void setHighlightColor(int color) {
        highlightColor = color;
    }

    /**
     * Sets the maxima from width and height and drops the minimums to 0; the new limits take
     * effect at the next layout.
     */
    public final void setBounds(int x, int y, int width, int height) {
        minWidth = 0;
        minHeight = 0;
        maxWidth = width;
        maxHeight = height;
    }

    /**
     * Derives default limits from the host: at least half the host width, at most the host width
     * capped at 160, and at most the host height less MAX_VISIBLE_ROWS. A 240 by 320 host gives
     * 120 to 160 wide and up to 314 tall.
     */
    public final void updateLimits() {
        int maxSelectWidth = 0;
        minHeight = 0;
        minWidth = 0;
        minWidth = host.getWidth() >> 1;

        maxSelectWidth = Math.min(host.getWidth(), 160);
        maxWidth = maxSelectWidth;
        maxHeight = host.getHeight() - MAX_VISIBLE_ROWS;
    }

    /**
     * Selects the index-th row counting from 0 and skipping FLAG_HIDDEN continuation rows. With
     * rows A, A's continuation and B, selectItem(1) lands on array index 2. If no row matches, the
     * raw index is left as the selection.
     */
    public final void selectItem(int index) {
        int visibleIndex = 0;
        selectedIndex = index;
        for (int i = 0; i < itemCount; i++) {
            if (visibleIndex == index && (itemFlags[i] & FLAG_HIDDEN) == 0) {
                selectedIndex = i;
                return;
            }
            if ((itemFlags[i] & FLAG_HIDDEN) == 0) {
                visibleIndex++;
            }
        }
    }

    /**
     * Returns the selected row's value, savedSelection while reset has left the menu empty, or -1
     * when the selection is out of range.
     */
    public final int getSelectedValue() {
        if (itemCount == -1) {
            return savedSelection;
        }
        if (selectedIndex >= 0 && selectedIndex < itemCount) {
            return itemValues[selectedIndex];
        }
        return -1;
    }

    /**
     * Returns null when the menu is empty or the selection is out of range.
     */
    public final ByteText getSelectedLabel() {
        if (itemCount == -1) {
            return null;
        }
        if (selectedIndex >= 0 && selectedIndex < itemCount) {
            return itemLabels[selectedIndex];
        }
        return null;
    }

    /**
     * Reflects the last layout; reset does not change it.
     */
    public final int getMenuWidth() {
        return menuBounds.width;
    }

    public final int getMenuHeight() {
        return menuBounds.height;
    }

    public final boolean isLayoutValid() {
        return layoutValid;
    }

    final void clearState() {
        padding = 0;
    }

    /**
     * Draws the text twice: mainFont one pixel right and down first, then shadowFont at x, y on
     * top. Callers pass itemFont as shadowFont and selectedFont as mainFont.
     */
    private static void drawLabel(ClipCanvas canvas, FontHolder shadowFont,
                                  FontHolder mainFont, ByteText text, int x, int y) {
        mainFont.drawText(canvas, text, x + 1, y + 1);
        shadowFont.drawText(canvas, text, x, y);
    }

    /**
     * Moves up one row when scrollable, never below 0.
     */
    private void scrollUp() {
        if (!scrollable) {
            return;
        }
        scrollOffset--;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    public final void resetState() {
        padding = 0;
    }
}
