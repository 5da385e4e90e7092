/*
 * Shows a modal box with a hint line, a first option, a middle line and a last option, and lets
 * the player move between the two options and confirm one. The confirmed row, 0 or 1, goes into
 * GameCanvas2.instance.modalResult, and the mode is then popped off the stack. init must run
 * first: it splits the question on '|', wraps each part and works out the box size and position
 * that onPaint uses. The static savedSelection carries the highlighted row across instances; while
 * it is set, a later onPaint confirms that row at once instead of drawing.
 */
package unnamed;

public final class ChoiceMenu extends EventAdapter
{
    /**
     * Shared by every instance, with -1 meaning nothing is remembered. Key 35 stores the current
     * row here, and a confirm sets it back to -1.
     */
    private static int savedSelection = -1;
    private LazyString questionText;
    private Label labelA;
    private Label labelB;
    private Label labelC;
    private Label hintText;
    private GameBoard parentScreen;
    private int startX;
    private int startY;
    private int boxWidth;
    private int boxHeight;
    /**
     * Copied from the wrapped labels in init. labelBWidth and rowSpacing come from labelC, while
     * labelCWidth and labelCHeight come from labelB, so rowSpacing is the middle line's height and
     * also the gap between rows.
     */
    private int labelAWidth;
    private int labelAHeight;
    private int rowSpacing;
    private int labelBWidth;
    private int labelCWidth;
    private int labelCHeight;
    /**
     * 0 is the first option (labelA) and 1 the last (labelB); onKeyUp keeps it within 0..1.
     */
    private int selection;
    private SpriteImage arrowIcon;
    private int hintHeight;
    private boolean confirmEnabled;
    /**
     * Passed as the last argument of GameBoard.drawFrame; init sets it to 3.
     */
    int rowCount;
    /**
     * Starts true, and onAppResumed is the only other place that assigns it.
     */
    private boolean needsRedraw = true;

    ChoiceMenu()
    {
        labelA = new Label();
        labelB = new Label();
        labelC = new Label();
        hintText = new Label();

        if (savedSelection != -1)
        {
            selection = savedSelection;
        }
        else
        {
            selection = 0;
        }
    }

    public final void onPaint(Painter painter)
    {
        // onKeyUp(53) runs the confirm branch: it writes selection to modalResult, pops this mode
        // and clears savedSelection, so nothing is drawn on this call.
        if (savedSelection != -1)
        {
            onKeyUp(53);
            return;
        }

        // The scene one level down is painted first so the box appears over it. onAppResumed sets the
        // flag back to true.
        if (needsRedraw)
        {
            GameCanvas2 game = GameCanvas2.instance;
            ActionStack sceneStack = game.stack;
            sceneStack.peekMode(1).onPaint(painter);
        }

        // The parent board paints before the frame, which is drawn at the rectangle computed in
        // init.
        parentScreen.paint(painter);
        parentScreen.drawFrame(painter, startX, startY, boxWidth, boxHeight, rowCount);

        GameCanvas2 game = GameCanvas2.instance;
        BitmapFont smallFont = game.defaultFont;
        // The hint sits 12 pixels below the box top and is drawn with alignment 2 at x 160, half
        // of the 320-wide area the box is centred in.
        int y = startY + 12;
        smallFont.alignment = 2;
        smallFont.drawSequence(painter, hintText, 160, y);
        smallFont.alignment = 0;

        BitmapFont font = game.defaultFont;
        // The first option starts below the hint block plus one rowSpacing gap. The rows then
        // advance by labelAHeight + rowSpacing and by 2 * rowSpacing, using 4 of the 5 rowSpacing
        // units reserved in boxHeight and leaving one gap under the last row.
        y = startY + hintHeight + rowSpacing;
        // Subtraction binds tighter than the shift, so this is (320 - labelAWidth) / 2: a
        // 100-pixel label gives x = 110.
        int x = 320 - labelAWidth >> 1;

        if (selection == 0)
        {
            // The arrows flank the highlighted row 4 pixels clear of the text on each side, with
            // transform 6 on the left and 5 on the right. Vertical centring uses the icon's width,
            // not its height.
            arrowIcon.drawRegionTransformed(painter, x - arrowIcon.getWidth() - 4,
                    y + (labelAHeight - arrowIcon.getWidth()) / 2,
                    0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 6);
            arrowIcon.drawRegionTransformed(painter, x + labelAWidth + 4,
                    y + (labelAHeight - arrowIcon.getWidth()) / 2,
                    0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 5);
        }

        font.alignment = 2;
        font.drawSequence(painter, labelA, 160, y);
        y += labelAHeight + rowSpacing;
        // The middle line is drawn at (320 - its width) / 2 while alignment is still 2.
        x = 320 - labelBWidth >> 1;
        font.drawSequence(painter, labelC, x, y);
        // x is recomputed from labelB's width, held in labelCWidth, so the arrows of the last
        // option sit beside that option.
        x = 320 - labelCWidth >> 1;
        y += 2 * rowSpacing;

        if (selection == 1)
        {
            arrowIcon.drawRegionTransformed(painter, x - arrowIcon.getWidth() - 4,
                    y + (labelCHeight - arrowIcon.getWidth()) / 2,
                    0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 6);
            arrowIcon.drawRegionTransformed(painter, x + labelCWidth + 4,
                    y + (labelCHeight - arrowIcon.getWidth()) / 2,
                    0, 0, arrowIcon.getWidth(), arrowIcon.getHeight(), 5);
        }

        font.drawSequence(painter, labelB, 160, y);
        font.alignment = 0;
    }

    public final void onAppResumed()
    {
        needsRedraw = true;
    }

    /**
     * Both key pairs flip between the two rows, because each wraps past the ends: up from 0 gives
     * 1, and down from 1 gives 0.
     */
    public final void onKeyUp(int key)
    {
        switch (key)
        {
            case 1:
            case 50:
                selection--;
                if (selection < 0)
                {
                    selection = 1;
                }
                break;

            case 6:
            case 56:
                selection++;
                if (selection > 1)
                {
                    selection = 0;
                }
                break;

            case 35:
                // Close without a result but remember the current selection
                if (confirmEnabled)
                {
                    GameCanvas2.instance.modalResult = -1;
                    GameCanvas2.instance.stack.popModeLater();
                    savedSelection = selection;
                }
                break;

            default:
                break;
        }

        int selected;

        // This runs after the switch, so it acts on the row as already updated. Key 53 or the
        // configured fire key returns selection and clears the remembered row.
        if (key == GameCore.fireKey || key == 53)
        {
            selected = selection;
            GameCanvas2.instance.modalResult = selected;
            GameCanvas2.instance.stack.popModeLater();
            savedSelection = -1;
        }
    }

    /**
     * Must run before the first onPaint. confirm enables cancelling with key 35.
     */
    final void init(LazyString question, GameBoard parent, LazyString hint, boolean confirm)
    {
        questionText = question;
        parentScreen = parent;
        confirmEnabled = confirm;

        // The question holds three parts separated by '|'
        ByteText text = questionText.asBytes();
        char[] separator = {'|'};
        ByteText pipe = new ByteText(separator, 0, 1);

        // The slices assume at least two '|' in the text. For "Yes|or|No", labelA gets "Yes",
        // labelC gets "or" and labelB gets "No".
        int firstBar = text.indexOf(pipe, 0);
        int secondBar = text.indexOf(pipe, firstBar + 1);

        labelA.setText(text.slice(0, firstBar));
        labelC.setText(text.slice(firstBar + 1, secondBar));
        labelB.setText(text.slice(secondBar + 1, text.length));

        BitmapFont font = GameCanvas2.instance.defaultFont;
        arrowIcon = GameCanvas2.instance.imageMgr.getImage("arrow_sm_down.png");

        // The wrap width leaves room for margins and arrows. With emWidth 8 and an arrow 10 pixels
        // high, it is 280 - 48 - 40 = 192.
        int y = 280 - (font.emWidth * 6) - (arrowIcon.getHeight() << 2);
        labelA.wrap(font, y);
        labelC.wrap(font, y);
        labelB.wrap(font, y);

        labelAWidth = labelA.width;
        labelAHeight = labelA.height;
        labelBWidth = labelC.width;
        rowSpacing = labelC.height;
        labelCWidth = labelB.width;
        labelCHeight = labelB.height;

        if (labelAWidth > labelCWidth)
        {
            boxWidth = labelAWidth;
        }
        else
        {
            boxWidth = labelCWidth;
        }
        // The box is the wider option plus six em widths, two arrow heights and 8 pixels; the
        // middle line's width is not counted. With the numbers above and a 150-pixel option, it is
        // 150 + 48 + 20 + 8 = 226.
        boxWidth += (font.emWidth * 6) + (arrowIcon.getHeight() << 1) + 8;

        // The hint height is added later, because the hint's wrap width depends on boxWidth.
        boxHeight = 5 * rowSpacing + labelAHeight + labelCHeight;

        if (hint == null)
        {
            // Without a hint, TextRenderer page 59 is shown.
            ByteText defaultHint = TextRenderer.getPageByIndex(59, null);
            hintText.setText(defaultHint);
        }
        else
        {
            hintText.setText(hint.asBytes());
        }

        BitmapFont smallFont;
        // smallFont is the same defaultFont object as font. Half a line is added under the wrapped
        // hint as spacing.
        int smallLineHeight = (smallFont = GameCanvas2.instance.defaultFont).lineHeight;
        hintText.wrap(font, boxWidth - (smallFont.emWidth * 3));
        hintHeight = hintText.height;
        hintHeight += smallLineHeight / 2;
        boxHeight += hintHeight;

        // The box is centred in a 320 by 240 area whose height is reduced by the parent's
        // getPopupLeft value. With boxHeight 120 and getPopupLeft 20, startY = (240 - 20 - 120) /
        // 2 = 50.
        startX = (320 - boxWidth) / 2;
        startY = (240 - parentScreen.getPopupLeft() - boxHeight) / 2;

        if (savedSelection != -1)
        {
            selection = savedSelection;
        }
        else
        {
            selection = 0;
        }

        rowCount = 3;
    }
}
