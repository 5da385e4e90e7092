package unnamed;

/**
 * Program M's engine: MonopolyCanvas creates it at load step 9 and drives it every frame. It
 * holds the screen state that GameScreen and MenuView draw and hands their commands on.
 */
public class GameState
{
    /** Scratch texts shared by the screens; MenuView reads slot 3. */
    static ByteText[] texts = new ByteText[4];
    static ByteText[] textTables = texts;

    MonopolyCanvas canvas;
    BlackjackTable table;
    MenuView menu;
    GameScreen screen;

    int[][] rows = new int[16][5];
    int menuRow, setupPage, mode, flow, seatIndex, lastSeat, lastSeat2, selectedTile, cursor, focus;
    int gameMode, ownerIndex, timer, shift, padX, padY, footerHeight;
    int[] playerSeats = new int[2];
    int[] tileCenterX = new int[40];
    boolean menuDirty, awaiting, cursorMoved, focusFlag, focusFlag2, menuFlag, dirty;
    ByteText menuText, costText;
    ByteText textBuf = new ByteText(0, 0);
    ByteText[] textArgs = new ByteText[3];
    FontHolder bodyFont, menuFont;
    Sprite marker, cursorSprite, iconSprite, productSprite;
    SpriteList spriteList;
    Rect boardRect = new Rect();
    Rect viewport = new Rect();
    Rect[] tiles = new Rect[40];
    ClipCanvas gfx;

    private int state;

    GameState(MonopolyCanvas canvas, BlackjackTable table)
    {
        this.canvas = canvas;
        this.table = table;
        for (int i = 0; i < 40; i++) {
            tiles[i] = new Rect();
        }
    }

    void start()
    {
    }

    int getPhase()
    {
        return state;
    }

    int getScreenId()
    {
        return state;
    }

    void setState(int state)
    {
        this.state = state;
    }

    void onPause()
    {
    }

    void onResume()
    {
    }

    void update(int dt)
    {
    }

    void render(ClipCanvas canvas)
    {
    }

    void handleInput(int key, int action)
    {
    }

    void handleRelease(int key)
    {
    }

    int getWidth()
    {
        return canvas.getWidth();
    }

    int getHeight()
    {
        return canvas.getHeight();
    }

    /** Soft-key labels by text id: -1 none, -2 keeps the current one. */
    void setMenuState(int left, int right)
    {
    }

    void setSelection(int y)
    {
    }

    void addText(int id, int separatorId)
    {
        addText(MonopolyCanvas.getText(id), separatorId);
    }

    void addText(ByteText text, int separatorId)
    {
        textBuf.append(text);
        if (separatorId > 0) {
            textBuf.append(MonopolyCanvas.getText(separatorId));
        }
    }

    void updateMenu()
    {
    }

    void setFocus(int from, int to)
    {
    }

    void setFlags(int flags)
    {
    }

    void setColor(int tile, int millis)
    {
    }

    void vibrateStart(int clip)
    {
        MonopolyCanvas.setStat2(clip, 0);
    }

    void drawArrow(ClipCanvas canvas, Rect rect, int thickness, int color, int shade)
    {
    }

    void paintPropertyCard(ClipCanvas canvas, Rect rect, int colorMask, int token)
    {
    }

    boolean canGoBack()
    {
        return true;
    }

    void dispatch(int value)
    {
        menuDirty = false;
        awaiting = true;
    }

    void notifyChange(int from, int to, int amount, int reason)
    {
        screen.drawLines(from, to, amount, reason, amount);
    }

    /** Moves from "from" to "to" while timer counts down from duration to 0. */
    int slide(int from, int to, int timer, int duration, int mode)
    {
        return to + (from - to) * timer / duration;
    }

    /** The average of two RGB colours, channel by channel. */
    static int mix(int first, int second)
    {
        return (first & 0xfefefe) + (second & 0xfefefe) >> 1;
    }

    static void drawFrame(ClipCanvas canvas, Rect rect)
    {
        canvas.drawFrame(rect, 0);
    }

    /** Adds the yes/no pair whose yes sends value. */
    static void drawMenu(MenuView menu, int value)
    {
        menu.addItemIdWithValue(80, value, 0);
        menu.addItemIdWithValue(81, -2, 0);
    }
}
