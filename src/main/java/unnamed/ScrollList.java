/*
 * Draws a box with an optional centred heading from text, a scrolling body from title and an
 * optional row of arrow icons at the bottom. setup fixes the font, icon and background colour,
 * then derives step (body lines that fit) and maxScroll from the body's wrapped line count. setup
 * must run before setTitle or draw, both of which use its font. Bounds of -1 mean position 0 and a
 * 320×240 size. scrollUp and scrollDown move scrollOffset by step - 1 lines within 0 to maxScroll,
 * and draw shows an arrow only where that move is possible.
 */
package unnamed;

final class ScrollList
{

    public ScrollList()
    {
        title = new LazyString();
        text = new LazyString();
        setBounds(-1, -1, -1, -1);
    }

    public final void setBounds(int x, int y, int w, int h)
    {
        this.x = x;
        this.y = y;
        width = w;
        height = h;
    }

    /**
     * Copies the body text and reruns setup with the current font, icon and colour, so the scroll
     * range matches the new text and the offset returns to 0.
     */
    public final void setTitle(ByteText bt)
    {
        title.setFromBytes(bt);
        setup(textStyle, icon, bgColor);
    }

    public final void setup(BitmapFont font, SpriteImage ico, int color)
    {
        textStyle = font;
        icon = ico;
        bgColor = color;
        scrollOffset = 0;
        // For example, an innerHeight of 200 with lineHeight 12 and leading 4 gives step 12. A
        // 30-line body then gives maxScroll 18, and a body shorter than step clamps it to 0.
        step = innerHeight() / (textStyle.lineHeight + textStyle.leading);
        maxScroll = textStyle.lineCount(title.asBytes(), innerWidth()) - step;
        if(maxScroll < 0)
        {
            maxScroll = 0;
        }
    }

    public final void draw(Painter graphics)
    {
        boolean hasIcon = icon != null;
        int drawX = x != -1 ? x : 0;
        int drawY = y != -1 ? y : 0;
        int contentWidth = innerWidth();
        int contentHeight = innerHeight();
        int boxWidth = width != -1 ? width : 320;
        int boxHeight = height != -1 ? height : 240;
        // 0xff00ff skips the fill and leaves what is underneath.
        if(bgColor != 0xff00ff)
        {
            graphics.setColor(bgColor);
            graphics.fillRect(drawX, drawY, boxWidth, boxHeight);
        }
        // The body starts below a header of leading + lineHeight + leading, or just leading when
        // there is no heading, matching what innerHeight subtracts.
        int currentY = drawY + textStyle.leading;
        currentY = (currentY + textStyle.lineHeight) + textStyle.leading;
        if(text.length() == 0)
        {
            currentY = drawY + textStyle.leading;
        }
        int iconHeight = 0;
        if(hasIcon)
        {
            iconHeight = icon.getHeight();
            if(icon.getHeight() > iconHeight)
            {
                iconHeight = icon.getHeight();
            }
            iconHeight += 2;
        }
        if(text.length() != 0)
        {
            textStyle.alignment = 2;
            textStyle.drawText(graphics, text.asBytes(), drawX + contentWidth / 2, drawY + textStyle.leading);
            textStyle.alignment = 0;
        }
        textStyle.alignment = 0;
        // Passes scrollOffset + 1 as the first line and contentHeight / lineHeight as the line
        // count, wrapped to contentWidth from an x inset of 2.
        textStyle.drawLines(graphics, title.asBytes(), scrollOffset + 1, contentHeight / textStyle.lineHeight, drawX + 2, currentY, contentWidth);
        textStyle.alignment = 0;
        // The arrow row sits just below the body area.
        currentY = (currentY + innerHeight());
        if(hasIcon)
        {
            int iconY = currentY + (iconHeight - icon.getHeight()) / 2;
            int iconX = drawX + boxWidth / 2;
            int scrollButtonSize = icon.getWidth();
            icon.getHeight();
            boolean canScrollUp = scrollOffset > 0;
            boolean canScrollDown = scrollOffset < maxScroll;
            int totalWidth = 0;
            // The arrows are centred on the box: the row is one icon wide for a single arrow and
            // two for both. The up arrow is the icon mirrored vertically and is drawn first.
            if(canScrollDown && canScrollUp)
            {
                totalWidth = scrollButtonSize << 1;
            } else
            if(canScrollDown)
            {
                totalWidth = scrollButtonSize;
            } else
            if(canScrollUp)
            {
                totalWidth = scrollButtonSize;
            }
            int iconDrawX = iconX - totalWidth / 2;
            if(canScrollUp)
            {
                icon.drawMirroredV(graphics, iconDrawX, iconY);
                iconDrawX += icon.getWidth();
            }
            if(canScrollDown)
            {
                icon.draw(graphics, iconDrawX, iconY);
            }
        }
    }

    public final void scrollDown()
    {
        // Moves one line less than a page so a line stays in view, e.g. step 12 moves 11 lines; a
        // step of 1 leaves the offset unchanged.
        scrollOffset += step - 1;
        if(scrollOffset > maxScroll)
        {
            scrollOffset = maxScroll;
        }
    }

    public final void scrollUp()
    {
        scrollOffset -= step - 1;
        if(scrollOffset < 0)
        {
            scrollOffset = 0;
        }
    }

    /**
     * Leaves 2 pixels on each side, matching the x inset of 2 used by draw.
     */
    private int innerWidth()
    {
        int totalWidth = width != -1 ? width : 320;
        totalWidth -= 4;
        return totalWidth;
    }

    /**
     * For example, a height of 240 with a 10-pixel icon and a heading of lineHeight 12 and leading
     * 4 gives 240 - 12 - 20 = 208. setup reads text through this method, so text must be set
     * before setup for step and maxScroll to match.
     */
    private int innerHeight()
    {
        int totalHeight = height != -1 ? height : 240;
        boolean hasIcon = icon != null;
        int totalTextHeight = textStyle.leading;
        totalTextHeight = (totalTextHeight + textStyle.lineHeight) + textStyle.leading;
        if(text.length() == 0)
        {
            totalTextHeight = textStyle.leading;
        }
        int iconHeight = 0;
        if(hasIcon)
        {
            iconHeight = icon.getHeight();
            iconHeight += 2;
        }
        totalHeight = ((totalHeight - iconHeight) - totalTextHeight);
        return totalHeight;
    }

    private BitmapFont textStyle;
    private SpriteImage icon;
    private int bgColor;
    int x;
    int y;
    int width;
    int height;
    int scrollOffset;
    private int maxScroll;
    private int step;
    private LazyString title;
    /**
     * The heading is drawn centred at the top; when it is empty, no heading row is reserved.
     */
    LazyString text;
}
