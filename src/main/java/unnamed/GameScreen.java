/*
 * Draws and drives several screens of a board game on a MIDP canvas. It lays out and paints the
 * 40-square board and a two-half trade view, formats money texts, and fills menus for turns,
 * square info, setup pages and auctions. Its key handlers turn key codes into changes of shared
 * state. Nearly all mutable state lives in the GameState held as state, while rules and seats go
 * through static BlackjackTable calls and texts are looked up by numeric id through
 * MonopolyCanvas. The layout methods fill the tiles array that the paint methods read, and the
 * auction is a step machine advanced by repeated calls to updateAuction whose waiting steps resume
 * once state.menuDirty is false.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;

public class GameScreen
{
    /**
     * Shared game state: the methods here read and write its cursor, focus, rows table, menu
     * flags, timers, sprites and graphics, so most effects of a key handler show up only through
     * this object.
     */
    private GameState state;
    /**
     * Used only by the shop, to call exitApp after a purchase link is handled.
     */
    private MonopolyCanvas resources;
    private BlackjackTable rules;
    /**
     * Target of every menu helper at the end of the class; it is set through setMenu.
     */
    private MenuView menu;
    /**
     * Screen size, copied once in the constructor from state; every layout and paint method uses
     * these copies.
     */
    private int width;
    private int height;
    /**
     * Scratch rectangle shared by paintBoard, paintTile, moveCursorToward and paintShop; its
     * contents matter only inside the step that set them.
     */
    private Rect cursorRect = new Rect();
    /**
     * Same array object as state.tiles, so rectangles set by layoutBoard or layoutTradeTiles are
     * also seen through state. Indices 0..39 are squares; the trade screen maps cursor values
     * 40..79 onto the same 40 rectangles.
     */
    private Rect tiles[];
    /**
     * Suffix that formatMoney returns for amounts below 10000, built once in the constructor.
     */
    private ByteText emptyText;
    /**
     * Shop display state: 0 shows the product with pulsing arrows, 1 and 2 slide between products
     * after keys 4 and 5, 3 shows only the header and sprite list, and 4 shows a two-line prompt
     * with its own two buttons.
     */
    public int paintState;
    /**
     * Position in productIndexes of the product shown, kept in 0..productCount-1 by wrapping in
     * handleShopKey.
     */
    public int selectedIndex;
    /**
     * Highlighted shop button, 0 or 1, or -1 when clampSelection finds neither enabled.
     */
    public int choice;
    /**
     * Codes matched against entries of MG_PRODUCTS and appended to the MG_BUYURI_ and MG_CATURI_
     * property names. A code's index here also selects the product sprite frame and offsets the
     * text ids 15, 18, 21 and 25.
     */
    private static final String productCodes[] = {
        "SBBLOX", "TETRIS", "TSIMS2"
    };
    /**
     * Shop mode from MG_Impl: 0 off, 1 static, 2 wap, 3 wapstatic. readAppProperties resets it to
     * 0 when no known product is listed, and isOptionEnabled then enables no button.
     */
    public int implMode;
    /**
     * Number of valid entries at the front of productIndexes, 0..3.
     */
    private int productCount;
    private int productIndexes[];
    /**
     * True only when MG_Impl gave mode 1. It blocks the up and down keys in the shop and makes
     * confirm open paintState 3 instead of the prompt.
     */
    public boolean staticMode;
    /**
     * Remembers which button opened the prompt (true for button 0). It picks the MG_BUYURI_ or
     * MG_CATURI_ property on confirm and the button to highlight again on cancel.
     */
    private boolean buyMode;

    /**
     * Must be called before showTurnMenu, showSquareInfo and the setup, trade, build and auction
     * handlers, since all of them add items to this menu.
     */
    public final void setMenu( MenuView menu)
    {
        this.menu = menu;
    }

    /**
     * Caches the screen size and tiles array from game; canvas and board are only stored.
     */
    GameScreen( GameState game, MonopolyCanvas canvas, BlackjackTable board)
    {
        emptyText = new ByteText( "");
        state = game;
        resources = canvas;
        rules = board;
        width = state.getWidth();
        height = state.getHeight();
        tiles = state.tiles;
    }

    /**
     * Animates an amount as chip sprites that fly from tile "from" to tile "to"; a negative index
     * means the bottom centre of the screen. unusedAmount and reason are not read.
     */
    public final void flyChips( int from, int to, int unusedAmount, int reason, int amount)
    {
        // Index of the chip being placed. It moves the waypoint 10 px right and 4 px further along
        // per chip, and it scales the timing arguments.
        int chip = 0;
        int chipCount = 0;
        // Keeps the original amount, because the counting loop consumes amount and the sprite loop
        // has to split it again from the start.
        int total = amount;
        int denomination;
        // count how many chips the amount splits into
        for( ; amount > 0; amount -= BlackjackTable.getChipValue( denomination))
        {
            // Picks the largest chip value not above the remainder by scanning denominations from
            // 6 downward. When even denomination 0 is too large, denomination ends at -1 and the
            // remainder is dropped.
            for( denomination = 6; denomination >= 0 && amount < BlackjackTable.getChipValue( denomination); denomination--) {}
            if( denomination < 0)
                break;
            chipCount++;
        }

        // An amount of zero or less still counts as one chip, so legTime and stagger never divide
        // by zero. The sprite loop then adds nothing because rest is not positive.
        if( chipCount == 0)
            chipCount = 1;
        int spread = 10 * ( chipCount + 1);
        // The 750 ms second leg and the 375 ms stagger window are shared among the chips: 3 chips
        // give spread 40, legTime 250 and stagger 125.
        int legTime = 750 / chipCount;
        int stagger = 375 / chipCount;
        // Repeats the same greedy split as the count loop so that each chip here matches the one
        // counted above.
        for( int rest = total; rest > 0; rest -= BlackjackTable.getChipValue( denomination))
        {
            for( denomination = 6; denomination >= 0 && rest < BlackjackTable.getChipValue( denomination); denomination--) {}
            if( denomination < 0)
                return;
            int startX;
            int startY;
            int midY;
            // A tile start uses the tile's centre x near the top edge, with the waypoint below it.
            // A negative from starts at the bottom centre, with the waypoint above it. Each later
            // chip's waypoint sits 4 px further along, so the chips stack.
            if( from >= 0)
            {
                startX = state.tileCenterX[ from];
                startY = state.padX >> 1;
                midY = startY + (state.padX << 1) + chip * 4;
            } else
            {
                startX = width >> 1;
                startY = height - (state.padY >> 1);
                midY = startY - (state.padY << 1) - chip * 4;
            }
            // Waypoints are spread 10 px apart and centred on the start: 3 chips give spread = 40 and
            // offsets of -10, 0 and +10.
            int midX = startX - (spread >> 1) + 10 * ( chip + 1);
            // First leg: 375 ms from start to waypoint, frame denomination + 30. Its eleventh
            // argument is chip * stagger, which is 0, 125 and 250 for 3 chips. Its last argument
            // is 375 - chip * stagger + (chipCount - chip) * legTime, which is 1125, 750 and 375
            // in that case.
            state.spriteList.addSprites( 1, startX, startY, midX, midY, 0, 0, 375, 1, denomination + 30, 0 + chip * stagger, 375 - chip * stagger + ( chipCount - chip) * legTime);
            int endX;
            int endY;
            // The end point follows the same rule as the start: a tile's centre x near the top
            // edge, or the bottom centre for a negative to.
            if( to >= 0)
            {
                endX = state.tileCenterX[ to];
                endY = state.padX >> 1;
            } else
            {
                endX = width >> 1;
                endY = height - (state.padY >> 1);
            }
            // Second leg, from waypoint to end over legTime ms. Its eleventh argument, 750 +
            // (chipCount - chip) * legTime, falls for later chips: 1500, 1250 and 1000 for 3
            // chips.
            state.spriteList.addSprites( 1, midX, midY, endX, endY, 0, 0, legTime, 1, denomination + 30, 750 + ( chipCount - chip) * legTime, 1);
            chip++;
        }
    }

    /**
     * Spawns rising, falling and sparkles random particle sprites of three kinds: rising from below
     * the screen, falling with a sideways drift, and appearing in place with a random delay of up
     * to 1 s.
     */
    public final void spawnParticles( int rising, int falling, int sparkles)
    {
        for( int i = 0; i < rising; i++)
        {
            int x = Rng.randomInt( width);
            // Rising particles start between 0 and half a screen below the bottom edge and end at
            // y 0 in the same column, taking 2000 ms.
            state.spriteList.addSprite( 1, x, height + Rng.randomInt( height >> 1), x, 0, 0, 0, 2000, 4, 8 + Rng.randomInt( 5));
        }

        for( int i = 0; i < falling; i++)
        {
            int x = Rng.randomInt( width);
            int y = Rng.randomInt( height);
            // Falling particles start y pixels above the top and end at 2 * height - y, so each
            // one travels exactly 2 * height. The drift randomInt(width / 4) - width / 8 is
            // centred on zero; for width 176 it is randomInt(44) - 22.
            state.spriteList.addSprite( 1, x, -y, x + Rng.randomInt( width >> 2) - width / 8, (height << 1) - y, 0, 0, 3000, 1, 24 + Rng.randomInt( 5));
        }

        for( int i = 0; i < sparkles; i++)
        {
            int x = Rng.randomInt( width);
            int y = Rng.randomInt( height);
            state.spriteList.addSprites( 1, x, y, x, y, 0, 0, 1000, 0, 29, Rng.randomInt( 1000), 0);
        }

    }

    /**
     * Lays out the square board in rectangle (x, y, w, h) with corner tiles of size corner. Corners
     * are 0, 10, 20 and 30; the nine tiles between each pair are filled in.
     */
    public final void layoutBoard( int x, int y, int w, int h, int corner)
    {
        // boardRect is also the offset paintBoard uses for the canvas origin.
        state.boardRect.set( x, y, w, h);
        // Corner 0 goes bottom-right, 10 bottom-left, 20 top-left and 30 top-right, each kept 1 px
        // inside the board rectangle.
        tiles[ 0].set( (x + w - 1) - corner, (y + h - 1) - corner, corner, corner);
        tiles[ 10].set( x + 1, (y + h - 1) - corner, corner, corner);
        tiles[ 20].set( x + 1, y + 1, corner, corner);
        tiles[ 30].set( (x + w - 1) - corner, y + 1, corner, corner);
        // tile edges are stepped in 16.16 fixed point
        int step = (w - corner - corner << 16) / 9;
        // Example with x = 0, w = 176 and corner = 20: step is 136 / 9, about 15.11 px, and the
        // edges land at 20, 35, 50, ..., 140 and 156 after the shift. Each width is the distance
        // to the next edge plus 1, so neighbouring tiles share a border pixel; the widths here are
        // 16, except 17 for the last.
        int edge = x + corner << 16;
        for( int i = 1; i <= 9; i++)
        {
            // The bottom row fills from the left, so tile 9 is leftmost and tile 1 sits next to
            // corner 0. The top row runs 21 to 29 from left to right, so the numbering runs
            // clockwise from the bottom-right corner.
            tiles[ 10 - i].set( edge >> 16, (y + h - 1) - corner, ( edge + step >> 16) - (edge >> 16) + 1, corner);
            tiles[ 20 + i].set( edge >> 16, y + 1, ( edge + step >> 16) - (edge >> 16) + 1, corner);
            edge += step;
        }

        step = (h - corner - corner << 16) / 9;
        edge = y + corner << 16;
        for( int i = 1; i <= 9; i++)
        {
            // The left column fills from the top, so tile 19 is at the top and 11 sits just above
            // corner 10. The right column runs 31 to 39 downward.
            tiles[ 20 - i].set( x + 1, edge >> 16, corner, ( edge + step >> 16) - (edge >> 16) + 1);
            tiles[ 30 + i].set( (x + w - 1) - corner, edge >> 16, corner, ( edge + step >> 16) - (edge >> 16) + 1);
            edge += step;
        }

        // Paints at once, so the new layout is on the board surface as soon as the call returns.
        paintBoard();
    }

    /**
     * Paints the 40 squares from the tiles rectangles. Each square gets a background, then colour
     * groups 1..8 get a colour band, buildings and optional tick lines, and other groups get an
     * icon. The origin is offset by the negated board position while drawing and set back to 0, 0
     * at the end, so later drawing on state.gfx is not shifted.
     */
    public final void paintBoard()
    {
        ClipCanvas g = state.gfx;

        g.setOrigin( -state.boardRect.x, -state.boardRect.y);
        // band is 28 % of corner tile 20's width, at least 4 px, and depth is what remains. A
        // corner 40 px wide gives band 11 and depth 29.
        int band = tiles[ 20].width * 28 / 100;
        if( band < 4)
            band = 4;
        int depth = tiles[ 20].width - band;
        g.drawFrame( state.boardRect, 0);

        for( int square = 0; square < 40; square++)
        {
            Rect rect = tiles[ square];
            // Background colour by group: the decks -2 and -3 have fixed colours; the other squares
            // are shaded by whether they are mortgaged.
            if( BlackjackTable.getGroup( square) == -2)
                g.fillIfVisible( rect, 0, 12706552);
            else
            if( BlackjackTable.getGroup( square) == -3)
                g.fillIfVisible( rect, 0, 15788017);
            else
            if( !BlackjackTable.isMortgaged( square))
                g.fillIfVisible( rect, 0, 14348512);
            else
                g.fillIfVisible( rect, 0, 10526880);
            // Only colour groups 1..8 get a colour band, a house bar and the tick lines.
            if( BlackjackTable.getGroup( square) > 0 && BlackjackTable.getGroup( square) < 9)
            {
                // The band lies on the tile side facing the board centre: the top for the bottom
                // row, the right for the left column, the bottom for the top row and the left for
                // the right column.
                if( square > 0 && square < 10)
                    cursorRect.set( rect.x, rect.y, rect.width, band);
                else
                if( square > 10 && square < 20)
                    cursorRect.set( rect.x + depth, rect.y, band, rect.height);
                else
                if( square > 20 && square < 30)
                    cursorRect.set( rect.x, rect.y + depth, rect.width, band);
                else
                if( square > 30 && square < 40)
                    cursorRect.set( rect.x, rect.y, band, rect.height);
                g.fillIfVisible( cursorRect, 0, BlackjackTable.groupColors[ BlackjackTable.getGroup( square)]);
                // A hotel is drawn as a single red block. Fewer houses are drawn as a green bar
                // split into one segment per house.
                if( BlackjackTable.getHouses( square) == BlackjackTable.getHousesPerHotel())
                {
                    // Bottom-row and top-row tiles have a horizontal band, so the hotel block
                    // keeps the middle half of its width; side tiles keep the middle half of its
                    // height. A band 16 px wide becomes 8 px wide, starting 4 px in.
                    if( square < 10 || square > 20 && square < 30)
                    {
                        cursorRect.x += cursorRect.width >> 2;
                        cursorRect.width = cursorRect.width >> 1;
                    } else
                    {
                        cursorRect.y += cursorRect.height >> 2;
                        cursorRect.height = cursorRect.height >> 1;
                    }
                    g.fillIfVisible( cursorRect, GameState.mix( 0xf90000, 0), 0xf90000);
                } else
                if( BlackjackTable.getHouses( square) > 0)
                {
                    cursorRect.setRelative( cursorRect, 1, 1);
                    // Tiles 11..19 and 31..39 are in the side columns, where the band is vertical
                    // and the house bar grows along its height.
                    if( square >= 10 && (square <= 20 || square >= 30))
                    {
                        // Bar length is houses / (housesPerHotel - 1) of the band, so
                        // housesPerHotel - 1 houses fill it completely.
                        cursorRect.height = cursorRect.height * BlackjackTable.getHouses( square) / ( BlackjackTable.getHousesPerHotel() - 1);
                        cursorRect.width--;
                        if( square < 20)
                            cursorRect.x++;
                        g.fillRect( cursorRect, 0x39fe19);
                        // The grey-mixed line goes on the bar edge toward the board centre: the
                        // right edge in the left column (square < 20) and the left edge in the
                        // right column.
                        if( square < 20)
                            g.drawLine( cursorRect.x + cursorRect.width - 1, cursorRect.y, cursorRect.x + cursorRect.width - 1, cursorRect.y + cursorRect.height - 1, GameState.mix( 0x39fe19, 0x808080));
                        else
                            g.drawLine( cursorRect.x, cursorRect.y, cursorRect.x, cursorRect.y + cursorRect.height - 1, GameState.mix( 0x39fe19, 0x808080));
                        // One dark line is drawn per house, at the end of each segment. A 15 px
                        // bar with 2 houses gets lines at offsets 15 * 1 / 2 = 7 and 15.
                        for( int i = 0; i < BlackjackTable.getHouses( square); i++)
                            g.drawLine( cursorRect.x, cursorRect.y + (cursorRect.height * ( i + 1)) / BlackjackTable.getHouses( square), cursorRect.x + cursorRect.width - 1, cursorRect.y + (cursorRect.height * ( i + 1)) / BlackjackTable.getHouses( square), GameState.mix( 0x39fe19, 0));

                    } else
                    {
                        // Same rule for horizontal bars: with 4 houses per hotel and 2 houses, a
                        // 16 px bar becomes 16 * 2 / 3 = 10 px long.
                        cursorRect.width = cursorRect.width * BlackjackTable.getHouses( square) / ( BlackjackTable.getHousesPerHotel() - 1);
                        cursorRect.height--;
                        if( square > 10)
                            cursorRect.y++;
                        g.fillRect( cursorRect, 0x39fe19);
                        // The line again goes on the edge facing the board centre: the bottom edge
                        // for the top row and the top edge for the bottom row.
                        if( square > 10)
                            g.drawLine( cursorRect.x, cursorRect.y + cursorRect.height - 1, cursorRect.x + cursorRect.width - 1, cursorRect.y + cursorRect.height - 1, GameState.mix( 0x39fe19, 0x808080));
                        else
                            g.drawLine( cursorRect.x, cursorRect.y, cursorRect.x + cursorRect.width - 1, cursorRect.y, GameState.mix( 0x39fe19, 0x808080));
                        for( int i = 0; i < BlackjackTable.getHouses( square); i++)
                            g.drawLine( cursorRect.x + (cursorRect.width * ( i + 1)) / BlackjackTable.getHouses( square), cursorRect.y, cursorRect.x + (cursorRect.width * ( i + 1)) / BlackjackTable.getHouses( square), cursorRect.y + cursorRect.height - 1, GameState.mix( 0x39fe19, 0));

                    }
                }
                // The three tick lines appear only when depth is at least 15, which holds once
                // corner tile 20 is 20 px wide: width 20 gives band 5 and depth 15, and width 19
                // gives depth 14.
                if( depth >= 15)
                {
                    // Mortgaged tiles get the darker line colour.
                    int lineColor = BlackjackTable.isMortgaged( square) ? 0x828282 : 0xb4b4b4;
                    if( square > 0 && square < 10)
                    {
                        // Two short lines just past the band and one near the far edge; each side
                        // repeats this with the coordinates turned to match where its band lies.
                        g.drawLine( rect.x + 3, rect.y + band + 1, (rect.x + rect.width) - 4, rect.y + band + 1, lineColor);
                        g.drawLine( rect.x + 4, rect.y + band + 3, (rect.x + rect.width) - 5, rect.y + band + 3, lineColor);
                        g.drawLine( rect.x + 3, (rect.y + rect.height) - 3, (rect.x + rect.width) - 4, (rect.y + rect.height) - 3, lineColor);
                    } else
                    if( square > 10 && square < 20)
                    {
                        g.drawLine( ( rect.x + rect.width) - band - 2, rect.y + 3, ( rect.x + rect.width) - band - 2, (rect.y + rect.height) - 4, lineColor);
                        g.drawLine( ( rect.x + rect.width) - band - 4, rect.y + 4, ( rect.x + rect.width) - band - 4, (rect.y + rect.height) - 5, lineColor);
                        g.drawLine( rect.x + 2, rect.y + 3, rect.x + 2, (rect.y + rect.height) - 4, lineColor);
                    } else
                    if( square > 20 && square < 30)
                    {
                        g.drawLine( rect.x + 3, ( rect.y + rect.height) - band - 2, (rect.x + rect.width) - 4, ( rect.y + rect.height) - band - 2, lineColor);
                        g.drawLine( rect.x + 4, ( rect.y + rect.height) - band - 4, (rect.x + rect.width) - 5, ( rect.y + rect.height) - band - 4, lineColor);
                        g.drawLine( rect.x + 3, rect.y + 2, (rect.x + rect.width) - 4, rect.y + 2, lineColor);
                    } else
                    if( square > 30 && square < 40)
                    {
                        g.drawLine( rect.x + band + 1, rect.y + 3, rect.x + band + 1, (rect.y + rect.height) - 4, lineColor);
                        g.drawLine( rect.x + band + 3, rect.y + 4, rect.x + band + 3, (rect.y + rect.height) - 5, lineColor);
                        g.drawLine( ( rect.x + rect.width) - 3, rect.y + 3, ( rect.x + rect.width) - 3, (rect.y + rect.height) - 4, lineColor);
                    }
                }
            }
            // Groups outside 1..8 show an icon chosen by tile index. Tile 10 is aligned to the top
            // right instead of centred.
            if( BlackjackTable.getGroup( square) < 1 || BlackjackTable.getGroup( square) > 8)
            {
                // The icon frame index is the square index itself.
                state.marker.setSequence( square, 0);
                // An icon that fits is centred, except on square 10, where it is placed against
                // the top-right corner.
                if( state.marker.getWidth() <= rect.width && state.marker.getHeight() <= rect.height)
                {
                    if( square == 10)
                        state.marker.draw( g, (rect.x + (rect.width - state.marker.getWidth())) - 1, rect.y + 1);
                    else
                        state.marker.draw( g, rect.x + (rect.width - state.marker.getWidth() >> 1), rect.y + (rect.height - state.marker.getHeight() >> 1));
                } else
                {
                    // icon larger than the tile: draw it clipped to the tile
                    g.pushClip();
                    g.setClip( rect);
                    state.marker.draw( g, rect.x + (rect.width - state.marker.getWidth() >> 1), rect.y + (rect.height - state.marker.getHeight() >> 1));
                    // The clip is restored so that later squares are not limited to this tile.
                    g.popClip();
                }
            }
            // On screen 24, tiles of negative group that the viewing owner does not hold get a
            // frame.
            if( state.getScreenId() == 24 && BlackjackTable.getOwnerOf( square) != state.ownerIndex && BlackjackTable.getGroup( square) < 0)
                GameState.drawFrame( g, rect);
        }

        // Resets the origin so that drawing after the board is not offset.
        g.setOrigin( 0, 0);
    }

    /**
     * Formats an amount with about four significant digits, a group separator and a magnitude
     * suffix text, then fills template 424 with (prefix, digits, suffix). trim enables trimming of
     * trailing zeros for amounts of 10000 or more. Example: 1234567 gives digits "1", separator,
     * "234" plus the suffix for magnitude = 1.
     */
    public final ByteText formatMoney( int amount, boolean trim)
    {
        // The prefix uses buffer GameState.texts[0]. Both separator lookups pass
        // GameState.texts[3], and each character is taken right after its own lookup.
        ByteText prefix = MonopolyCanvas.getText( 407, GameState.texts[ 0]);
        String digits = "";
        ByteText separatorText = MonopolyCanvas.getText( 410, GameState.texts[ 3]);
        // Only the first character of each separator text is used. separator separates large
        // amounts, smallSeparator amounts under 10000.
        char separator = separatorText.toString().charAt( 0);
        ByteText smallSeparatorText = MonopolyCanvas.getText( 411, GameState.texts[ 3]);
        char smallSeparator = smallSeparatorText.toString().charAt( 0);
        int positive = 1;
        int unit = 1000000000;
        int magnitude = 0;
        // Zero takes a short path: the prefix with the number appended, without digits, separator,
        // suffix or template 424.
        if( amount == 0)
            return MonopolyCanvas.appendNumber( prefix, amount);
        // positive records the sign for a leading "-", and the digits are built from the absolute
        // value.
        if( amount < 0)
        {
            positive = 0;
            amount = -amount;
        }
        int leading = 0;
        // Steps unit down by factors of 1000 until amount / unit is at least 1. magnitude counts the
        // steps, so 1234567 stops at unit = 1e6 with magnitude = 1, and 500 stops at unit = 1 with
        // magnitude = 3.
        for( leading = 0; unit > 1 && (leading = amount / unit) <= 0; leading = amount / unit)
        {
            unit /= 1000;
            magnitude++;
        }

        ByteText suffix;
        // Suffix texts start at id 414 and are picked by magnitude. They are used only from 10000
        // upwards.
        if( amount >= 10000)
            suffix = MonopolyCanvas.getText( 414 + magnitude, GameState.texts[ 1]);
        else
            suffix = emptyText;
        // divisor starts at 1000 times unit so the scan below can find how many digits the leading
        // group has; for 1234567, unit 1e6 gives divisor 1e9.
        int divisor = unit * 1000;
        int length = 0;
        if( positive == 0)
        {
            digits = digits + "-";
            length++;
        }
        int beforeSeparator = 4;
        // Finds the leading digit. beforeSeparator counts how many digits come before the separator:
        // for 1234567, divisor goes from 1e9 down to 1e6 and beforeSeparator ends at 1.
        for( ; amount / divisor == 0 && divisor > 0; beforeSeparator--)
            divisor /= 10;

        // At most four digits are emitted. 12000 emits "1", "2", separator, "0", "0".
        int digitsLeft = 4;
        int rest = amount;
        // Emits four digits. When divisor has run down to 0, zeros are padded in, so 500 becomes
        // "500" + separator + "0" before trimming.
        do
        {
            int digit;
            if( divisor != 0)
            {
                digit = rest / divisor;
                rest %= divisor;
            } else
            {
                digit = 0;
            }
            digits = digits + digit;
            divisor /= 10;
            length++;
            beforeSeparator--;
            digitsLeft--;
            if( beforeSeparator == 0)
            {
                // Amounts of 10000 and up use separator, smaller ones smallSeparator. 2500 gives
                // "2", smallSeparator, "500", and since it lies between 1000 and 9999 it is never
                // trimmed.
                if( amount >= 10000)
                    digits = digits + separator;
                else
                    digits = digits + smallSeparator;
                length++;
            }
        } while( digitsLeft > 0 && length < 8);
        // Amounts under 1000 are always trimmed, amounts from 1000 to 9999 never, and larger
        // amounts only when trim is set. Trimming removes trailing zeros and then a dangling
        // separator.
        if( (trim || amount < 1000) && (amount < 1000 || amount >= 10000))
        {
            // Example: 12000 with trim gives "12" + separator + "00". The zeros go, then the
            // dangling separator, leaving "12" with suffix 414 + 2. For 500, only the zero after
            // the separator goes, because the loop stops at the separator.
            for( ; length > 0 && digits.charAt( length - 1) == '0'; length--);
            if( digits.charAt( length - 1) == separator || digits.charAt( length - 1) == smallSeparator)
                length--;
            digits = digits.substring( 0, length);
        }
        // state.textArgs is shared scratch, and its three slots are overwritten on every call.
        state.textArgs[ 0] = prefix;
        state.textArgs[ 1] = new ByteText( digits);
        state.textArgs[ 2] = suffix;
        // Template 424 receives prefix, digits and suffix in that order.
        return MonopolyCanvas.getText( 424, GameState.texts[ 2]).substitute( state.textArgs);
    }

    /**
     * Delegates with trimming switched on.
     */
    public final ByteText formatMoney( int amount, int unused)
    {
        return formatMoney( amount, true);
    }

    /**
     * Builds the turn menu. A finished game offers only commands 8, 19 and 21. Otherwise the
     * commands depend on whether the current seat is bankrupt, in jail, on its last jail turn and
     * has rolled.
     */
    public final void showTurnMenu()
    {
        // Text 260 heads the menu. Each addMenuCommand pairs a text id with the value the menu
        // reports when that item is chosen.
        addMenuText( 260);
        menu.selectItem( 0);
        if( BlackjackTable.isGameOver())
        {
            addMenuCommand( 74, 8);
            addMenuCommand( 84, 19);
            addMenuCommand( 85, 21);
        } else
        if( BlackjackTable.getCurrentSeat().rolled && (!BlackjackTable.getCurrentSeat().isInJail() || !BlackjackTable.getCurrentSeat().isLastJailTurn()))
        {
            if( BlackjackTable.getCurrentSeat().isBankrupt())
            {
                addMenuCommand( 63, 1);
                addMenuCommand( 64, 27);
                menu.selectItem( 1);
            } else
            {
                addMenuCommand( 66, 1);
            }
        } else
        {
            // A seat on its last jail turn that holds a jail card or at least 50 cash passes the
            // outer test but gets no item from this block.
            if( BlackjackTable.getCurrentSeat().isInJail() && BlackjackTable.getCurrentSeat().isLastJailTurn() && BlackjackTable.getCurrentSeat().rolled || BlackjackTable.getCurrentSeat().isBankrupt())
            {
                // Offers the two-choice prompt (commands 1 and 27) when the seat is bankrupt, or
                // when it must pay bail but has no jail card and less than 50 cash.
                if( BlackjackTable.getCurrentSeat().isBankrupt() || BlackjackTable.getCurrentSeat().isInJail() && BlackjackTable.getCurrentSeat().isLastJailTurn() && BlackjackTable.getCurrentSeat().rolled && !BlackjackTable.getCurrentSeat().hasJailCard() && BlackjackTable.getCurrentSeat().cash < 50)
                {
                    addMenuCommand( 63, 1);
                    addMenuCommand( 64, 27);
                    menu.selectItem( 1);
                }
            } else
            {
                // A seat that has not rolled and is not bankrupt gets command 65 with value 0.
                addMenuCommand( 65, 0);
            }
            // In jail, 68 (value 3) is offered only with a jail card, while 67 (value 2) is
            // offered every time.
            if( BlackjackTable.getCurrentSeat().isInJail() && BlackjackTable.getCurrentSeat().hasJailCard())
                addMenuCommand( 68, 3);
            if( BlackjackTable.getCurrentSeat().isInJail())
                addMenuCommand( 67, 2);
        }
        // Commands 69 and 70 end every variant of the menu, including the game-over one.
        addMenuCommand( 69, 4);
        addMenuCommand( 70, 5);
        menu.setColors( 0x6d256d, 0x4ebd75);
        menu.setDividerColor( 0xff00ff);
        menu.setItemFont( 1);
        menu.setSelectedFont( 0);
    }

    /**
     * Fills the info menu for tile "item". A railroad lists four rents, a utility lists two fixed
     * texts, and other squares list the rents for 0..5 houses. glow is not read.
     */
    public final void showSquareInfo( int item, boolean glow)
    {
        // The heading is text 282 + item, the same id the trade and board screens use to name a
        // tile.
        addMenuCommandWithArgs( item + 282, -1, 64);
        // Groups 1..8 take their group colour. Other positive groups are drawn in white; zero and
        // negative groups keep the current colour.
        if(( BlackjackTable.getGroup(item) >= 1) && (BlackjackTable.getGroup(item) <= 8))
        {
            menu.setHighlightColor(BlackjackTable.groupColors[ BlackjackTable.getGroup(item)]);
        }
        else if(BlackjackTable.getGroup(item) > 0)
        {
            menu.setHighlightColor(0xffffff);
        }

        // Group 10 lists rent indexes 0..3: text 389 for the first row and 394..396 for the rest,
        // each followed by text 267 and the amount.
        if( BlackjackTable.getGroup( item) == 10)
        {
            addMenuCommandWithArgs( 425, -1, 32);
            state.menuText = MonopolyCanvas.getText( 389);
            state.menuText = state.menuText.append( MonopolyCanvas.getText( 267, GameState.texts[ 0]));
            state.menuText = state.menuText.append( formatMoney( BlackjackTable.getRentAt(item, 0), true));
            addMenuItem( state.menuText, -1, 288);
            for( int i = 0; i < 3; i++)
            {
                state.menuText = MonopolyCanvas.getText( i + 394);
                state.menuText = state.menuText.append( MonopolyCanvas.getText( 267, GameState.texts[ 0]));
                state.menuText = state.menuText.append( formatMoney( BlackjackTable.getRentAt(item, i + 1), true));
                addMenuItem( state.menuText, -1, 288);
            }

        } else
        if( BlackjackTable.getGroup( item) == 11)
        {
            addMenuCommandWithArgs( 403, -1, 32);
            addMenuCommandWithArgs( 404, -1, 32);
        } else
        {
            // Other groups list rent index 0 with text 389, indexes 1..4 with texts 390..393, and
            // index 5 with text 397.
            state.menuText = MonopolyCanvas.joinWords( MonopolyCanvas.getText( 389), formatMoney( BlackjackTable.getRentAt(item, 0), true));
            addMenuItem( state.menuText, -1, 32);
            for( int k = 0; k < 4; k++)
            {
                state.menuText = MonopolyCanvas.getText( k + 390);
                state.menuText = state.menuText.append( MonopolyCanvas.getText( 267));
                state.menuText = state.menuText.append( formatMoney( BlackjackTable.getRentAt(item, k + 1), true));
                addMenuItem( state.menuText, -1, 288);
            }

            state.menuText = MonopolyCanvas.joinWords( MonopolyCanvas.getText( 397), formatMoney( BlackjackTable.getRentAt(item, 5), true));
            addMenuItem( state.menuText, -1, 32);
        }
        // Every tile then shows its mortgage value. Colour groups add the house cost twice, with
        // text 399 and with texts 400 and 401, and the price ends the list.
        state.menuText = MonopolyCanvas.joinWords( MonopolyCanvas.getText( 398), formatMoney( BlackjackTable.getMortgageValue(item), true));
        addMenuItem( state.menuText, -1, 32);
        if( BlackjackTable.getGroup( item) >= 1 && BlackjackTable.getGroup( item) <= 8)
        {
            state.menuText = MonopolyCanvas.joinWords( MonopolyCanvas.getText( 399), formatMoney( BlackjackTable.getHouseCost(item), true));
            addMenuItem( state.menuText, -1, 32);
            state.menuText = MonopolyCanvas.joinWords( MonopolyCanvas.getText( 400), formatMoney( BlackjackTable.getHouseCost(item), true));
            state.menuText = MonopolyCanvas.joinWords( state.menuText, MonopolyCanvas.getText( 401));
            addMenuItem( state.menuText, -1, 32);
        }
        state.menuText = MonopolyCanvas.joinWords( MonopolyCanvas.getText( 402), formatMoney( BlackjackTable.getPrice(item), true));
        addMenuItem( state.menuText, -1, 128);
        menu.setItemFont( 1);
        menu.setSelectedFont( 0);
    }

    /**
     * code is a seat index: text 262 + code names the seat, as it does in updateAuction.
     */
    public final void addBidPrompt( int code)
    {
        addMenuCommandWithArgs( 166, -1, 2);
        addMenuText( 167);
        addMenuText( code + 262);
        addMenuText( 8);
    }

    // moves the trade cursor to the nearest tile lying in the given direction
    private void moveCursorToward( int move)
    {
        // Cursor values 0..39 are tiles in the left half, and 40..79 are the same tiles drawn
        // width / 2 further right, so the tile is cursor % 40.
        int from = state.cursor % 40;
        int fromX = tiles[ from].x + (tiles[ from].width >> 1);
        int fromY = tiles[ from].y + (tiles[ from].height >> 1);
        // Moves 0..3 are up, down, left and right. The search area is the full-width strip above
        // or below the current tile, or the part of its row band to its left or right.
        if(move == 0)
        {
            state.viewport.set(0, 0, width, tiles[from].y);
        } else if(move == 1)
        {
            state.viewport.set(0, tiles[from].y + tiles[from].height, width, height - tiles[from].y - tiles[from].height);
        } else if(move == 2)
        {
            state.viewport.set(0, tiles[from].y, tiles[from].x, tiles[from].height);
        } else if(move == 3)
        {
            state.viewport.set(tiles[from].x + tiles[from].width, tiles[from].y, width - tiles[from].x - tiles[from].width, tiles[from].height);
        }
        // For a right-half cursor the start point moves half a screen right. A leftward search
        // area grows to take in the left half, and a rightward one moves into the right half.
        if( state.cursor >= 40)
        {
            fromX += width >> 1;
            if( move != 0 && move != 1)
            {
                if( move == 2)
                    state.viewport.width += width >> 1;
                else
                {
                    state.viewport.x += width >> 1;
                    state.viewport.width -= width >> 1;
                }
            }
        }
        state.viewport.width = Math.max( state.viewport.width, 1);
        state.viewport.height = Math.max( state.viewport.height, 1);
        // Squared distances are compared against width * height, so a candidate at least that far
        // away is never taken. The cursor stays put when nothing nearer is found.
        int bestDistance = width * height;
        int best = state.cursor;
        for( int target = 0; target < 80; target++)
        {
            if( target == state.cursor)
                continue;
            Rect rect = tiles[ target % 40];
            // tradeMode 0 keeps the cursor off tiles 40 and 50; tradeMode 1 keeps it off tiles 0 and
            // 10.
            if( state.tradeMode != 0 || target != 40 && target != 50)
                if( state.tradeMode != 1 || target != 0 && target != 10)
                {
                    // Candidate rectangles get at least 1 px of size, and right-half ones are
                    // shifted like the start point.
                    cursorRect.set( rect);
                    cursorRect.width = Math.max( cursorRect.width, 1);
                    cursorRect.height = Math.max( cursorRect.height, 1);
                    if( target >= 40)
                        cursorRect.x += width >> 1;
                    Rect area = state.viewport;
                    Rect candidate = cursorRect;
                    // Overlap test between candidate and search area with strict edges, so
                    // rectangles that only touch do not count.
                    if( candidate.x < area.x + area.width && candidate.y < area.y + area.height && area.x < candidate.x + candidate.width && area.y < candidate.y + candidate.height)
                    {
                        int targetX = rect.x + (rect.width >> 1);
                        if( target >= 40)
                            targetX += width >> 1;
                        int targetY = rect.y + (rect.height >> 1);
                        int dist;
                        // Squared centre distance. Only a strictly smaller distance replaces best,
                        // so ties keep the lower target index.
                        if( (dist = (targetX - fromX) * (targetX - fromX) + (targetY - fromY) * (targetY - fromY)) < bestDistance)
                        {
                            bestDistance = dist;
                            best = target;
                        }
                    }
                }
        }

        // With focusFlag set, tile 10 of the left half cannot be reached.
        if( state.focusFlag && best == 10)
            best = state.cursor;
        state.cursor = best;
    }

    /**
     * Rearranges the tiles for the trade screen within one half of the screen. Groups 1..8 take
     * four rows, odd groups left-aligned and even groups right-aligned. Railroads and utilities share
     * a fifth row, tiles 7 and 22 sit on a sixth row at half height, and tiles 0 and 10 become two
     * text lines at the bottom.
     */
    public final void layoutTradeTiles()
    {
        // top reserves room for the header text and padding. bottom reserves two text lines plus
        // padding for tiles 0 and 10.
        int top = (state.padX + 2 << 1) + state.bodyFont.getHeight();
        int bottom = state.padY + 6 + (state.bodyFont.getHeight() << 1) + 2;
        int areaH = height - top - bottom - 3 - 3;
        int areaW = (width >> 1) - 3 - 3;
        // The height is split into 5.5 tile heights plus 5 px: five full rows and the half-height
        // card row. tileW follows a 12:17 ratio unless six tiles with their gaps would not fit the
        // half width. Example: areaH 115 and areaW 82 give tileH 20 and tileW 14, which exceeds
        // (82 - 9) / 6 = 12, so tileW becomes 12 and tileH 17; spare is then 17 and gap 3.
        int tileH = (areaH - 5) * 10 / 55;
        int tileW = tileH * 12 / 17;
        if( tileW > (areaW - 4 - 5) / 6)
        {
            tileW = (areaW - 4 - 5) / 6;
            tileH = tileW * 17 / 12;
        }
        int spare = areaH - 5 - tileH * 55 / 10;
        int gap = Math.max( spare / 5, 0);
        // rowW is six tile widths plus 9 px, which is two groups of three side by side. leftOffset
        // and rightOffset centre that row on width / 4, the middle of the left half.
        int rowW = (tileW << 2) + (tileW << 1) + 4 + 5;
        int group = 1;
        int column = 0;
        int leftOffset = rowW + 2 - (rowW >> 1);
        int rightOffset = 3 + (rowW >> 1);
        for( int i = 0; i < 40; i++)
        {
            Rect rect = tiles[ i];
            if( BlackjackTable.getGroup( i) >= 1 && BlackjackTable.getGroup( i) <= 8)
            {
                // column counts the tiles since the group last changed while scanning indexes in
                // order.
                if( BlackjackTable.getGroup( i) != group)
                {
                    group = BlackjackTable.getGroup( i);
                    column = 0;
                }
                // Group g goes to row (g - 1) / 2, so groups 1 and 2 share row 0 and groups 7 and
                // 8 share row 3. Odd groups start at the left end. Even groups put column 0 three
                // slots left of the right end, so three tiles end flush right.
                if( group % 2 != 0)
                    rect.set( (width >> 2) - leftOffset + column * (tileW + 1), top + (group - 1 >> 1) * (tileH + 1 + gap) + 3, tileW, tileH);
                else
                    rect.set( (width >> 2) + rightOffset - (3 - column) * (tileW + 1), top + (group - 1 >> 1) * (tileH + 1 + gap) + 3, tileW, tileH);
                column++;
            } else
            {
                // Tiles of other groups are moved off-screen with zero size, so moveCursorToward
                // gives them no centre inside the search area.
                rect.set( -1, -1, 0, 0);
            }
        }

        int railCount = 0;
        for( int i = 0; i < 40; i++)
        {
            if( BlackjackTable.getGroup( i) == 10)
            {
                // Group 10 tiles fill row 4 from the left end.
                tiles[ i].set( (width >> 2) - leftOffset + railCount * (tileW + 1), top + 4 * (tileH + 1 + gap) + 3, tileW, tileH);
                railCount++;
            }
        }

        int utilityCount = 0;
        for( int i = 0; i < 40; i++)
        {
            if( BlackjackTable.getGroup( i) == 11)
            {
                // Group 11 tiles fill row 4 starting two slots left of the right end, so two of
                // them end flush right.
                tiles[ i].set( (width >> 2) + rightOffset - (2 - utilityCount) * (tileW + 1), top + 4 * (tileH + 1 + gap) + 3, tileW, tileH);
                utilityCount++;
            }
        }

        // Tiles 7 and 22 become boxes 1.5 tiles wide and half a tile high on row 5, one on each
        // side of the half's centre with a 5 px gap. tryToggleJailCard treats them as the two jail
        // card slots.
        int cardW = tileW * 3 >> 1;
        int cardY = top + 5 * (tileH + 1 + gap) + 3;
        tiles[ 7].set( (width >> 2) - 5 - cardW, cardY, cardW, tileH >> 1);
        tiles[ 22].set( (width >> 2) + 5, cardY, cardW, tileH >> 1);
        int lineW = (width >> 1) - 6;
        int lineH = state.bodyFont.getHeight();
        // Tiles 0 and 10 become two full-width text lines near the bottom, with 0 above 10. In
        // handleTradeKey, tile 0 submits the offer and tile 10 restores or cancels it.
        tiles[ 0].set( 3, height - state.padY - (state.bodyFont.getHeight() + 2 << 1) - 2, lineW, lineH);
        tiles[ 10].set( 3, height - state.padY - (state.bodyFont.getHeight() + 2) - 2, lineW, lineH);
        paintTokens();
    }

    /**
     * Paints both halves of the trade screen. Half t gets a background tinted with the colour of
     * seat playerSeats[t], dark side lines, and every tile of positive group, drawn bright when
     * that seat owns it. A tile is marked selected when its index equals cursor - 40 * t, so
     * cursor values 40..79 select in the right half.
     */
    public final void paintTokens()
    {
        ClipCanvas g = state.gfx;
        for( int tokenCount = 0; tokenCount < 2; tokenCount++)
        {
            state.boardRect.set(width / 2 * tokenCount, 0, width / 2 * (tokenCount + 1), height);

            g.fillRect( state.boardRect, GameState.mix(BlackjackTable.seatColors[state.playerSeats[tokenCount]], 0x808080));
            g.drawLine(width / 2 * tokenCount, 0, width / 2 * tokenCount, height, GameState.mix(BlackjackTable.seatColors[state.playerSeats[tokenCount]], 0));
            g.drawLine(width / 2 * (tokenCount + 1) - 1, 0, width / 2 * (tokenCount + 1) - 1, height, GameState.mix(BlackjackTable.seatColors[state.playerSeats[tokenCount]], 0));
            g.setOrigin(width / 2 * tokenCount, -tiles[1].y);
            for( int i = 0; i < 40; i++)
                if( BlackjackTable.getGroup( i) > 0)
                    paintTile( g, tiles[ i], i, BlackjackTable.getOwnerOf( i) == state.playerSeats[ tokenCount], i == state.cursor - tokenCount * 40);
        }

    }

    /**
     * own marks the half's own tiles (drawn bright) and selected draws the selection arrow.
     */
    public final void paintTile( ClipCanvas g, Rect rect, int square, boolean own, boolean selected)
    {
        // The bar height is 28 % of the tile height, clamped into 4..rect.height.
        int barH = rect.height * 28 / 100;
        // A random value is drawn first and used to reseed at the end, so the shared generator
        // moves on to a new seed after the fixed-seed strokes below.
        int oldSeed = Rng.randomInt(65536);
        // fixed seed so the decoration strokes look the same every frame
        Rng.seedRandom(0);
        if( barH < 4)
            barH = 4;
        if( barH > rect.height)
            barH = rect.height;
        if( own)
        {
            if( BlackjackTable.isMortgaged( square))
                g.fillIfVisible( rect, 0, 0xa0a0a0);
            else
                g.fillIfVisible( rect, 0, 0xffffff);
        } else
        {
            // Tiles not owned by this half's seat are filled with a darkened grey, whatever their
            // mortgage state.
            g.fillIfVisible( rect, 0, GameState.mix( 0, 0x808080));
        }
        if( selected)
            state.drawArrow( g, rect, 2, 0xffea00, GameState.mix( 0, 0xffea00));
        if( BlackjackTable.getGroup( square) >= 1 && BlackjackTable.getGroup( square) <= 8)
        {
            cursorRect.set( rect.x, rect.y, rect.width, barH);
            if( own)
            {
                if( BlackjackTable.isMortgaged( square))
                {
                    cursorRect.y = rect.y + 2;
                    cursorRect.height = 2;
                    cursorRect.x += 2;
                    cursorRect.width -= 4;
                    g.fillRect( cursorRect, 0);
                } else
                {
                    g.fillIfVisible( cursorRect, 0, BlackjackTable.groupColors[ BlackjackTable.getGroup( square)]);
                }
            } else
            {
                g.fillIfVisible( cursorRect, 0, GameState.mix( 0, BlackjackTable.groupColors[ BlackjackTable.getGroup( square)]));
            }
            if( own)
            {
                // Grey strokes every 2 px, from near the bottom up to just under the bar, each
                // centred and with a random width below rect.width - 4.
                for( int strokeY = rect.y + rect.height - 3; strokeY > rect.y + barH + 1; strokeY -= 2)
                {
                    int strokeMax = Rng.randomInt(rect.width - 4);
                    g.drawLine(rect.x + (rect.width - strokeMax >> 1), strokeY, (rect.x + rect.width - (rect.width - strokeMax >> 1)) - 1, strokeY, 0x808080);
                }

            }
        } else
        if( BlackjackTable.getGroup( square) == 10)
        {
            // Group 10 uses sprite frame 13 when owned and 14 when not, centred in the tile.
            state.cursorSprite.setSequence(own ? 13 : 14, 0);
            state.cursorSprite.draw(g, rect.x + (rect.width - state.cursorSprite.getWidth() >> 1), rect.y + (rect.height - state.cursorSprite.getHeight() >> 1));
        } else
        if( BlackjackTable.getGroup( square) == 11)
        {
            int f = own ? 17 : 18;
            // Tile 12 uses its own pair of sprite frames; other utility tiles share 17 and 18.
            if( square == 12)
                f = own ? 15 : 16;
            state.cursorSprite.setSequence(f, 0);
            state.cursorSprite.draw(g, rect.x + (rect.width - state.cursorSprite.getWidth() >> 1), rect.y + (rect.height - state.cursorSprite.getHeight() >> 1));
        }
        Rng.seedRandom(oldSeed);
    }

    /**
     * Commits the page being left (state.setupPage) into BlackjackTable, then builds page "page":
     * 0 seats, 1 rules, 2 dice rolls for the first player, and 3, which only sets the menu state
     * again. A negative page leaves setup to state 2, and any page above 3 goes to state 9.
     * Setting state.setupPage to -1 beforehand skips the commit.
     */
    public final void goToSetupPage( int page)
    {
        boolean reload = false;
        if( state.setupPage >= 0)
        {
            if( state.setupPage == 0)
            {
                // The seat count is first set to 2 plus row 0's value and later replaced by the
                // packed count. Seat rows come in pairs: row 1 + 2k holds the type (0 empty, 1
                // human, 2 and up computer) and row 2 + 2k the token, and filled seats are packed
                // into seats 0, 1, ... in row order.
                BlackjackTable.setSeatCount(state.rows[0][3] + 2);
                int validCount = 0;
                int humanCount = 0;
                for( int k = 0; k < 4; k++)
                    if( state.rows[1 + (k << 1)][3] != 0)
                    {
                        Player2 seat = BlackjackTable.getSeat(validCount);
                        seat.token = state.rows[2 + (k << 1)][3];
                        seat.human = state.rows[1 + (k << 1)][3] == 1;
                        if( seat.human)
                            seat.setSkill(2);
                        // Humans end with skill 0 and a computer of type t with skill t - 2, so
                        // types 2, 3 and 4 give skills 0, 1 and 2.
                        seat.setSkill(state.rows[1 + (k << 1)][3] != 1 ? state.rows[1 + (k << 1)][3] - 2 : 0);
                        if( seat.human)
                            humanCount++;
                        validCount++;
                    }
                int errorCode = -1;
                // Fewer than two seats shows error 102 before the human check. On either error the
                // method returns before setSeatCount(validCount) and before the page changes.
                if( validCount < 2)
                    errorCode = 102;
                else
                if( humanCount < 1)
                    errorCode = 101;
                if( errorCode >= 0)
                {
                    addMenuText( 99);
                    addMenuText( errorCode);
                    addMenuText( 8);
                    state.menuDirty = true;
                    return;
                }
                BlackjackTable.setSeatCount(validCount);
            } else
            if( state.setupPage == 1)
                if( state.menuRow == 9)
                {
                    reload = true;
                    page = 1;
                } else
                {
                    // A forward move from page 1 returns at once unless row 8 is selected; moving
                    // to a lower page commits the rows.
                    if( state.menuRow != 8 && page > state.setupPage)
                        return;
                    BlackjackTable.setAuctionRule(state.rows[0][3]);
                    // rows[1][1] is this row's first option id, which setMenuItem sets to 3 on
                    // page 1, so options 0 and 1 give 4 and 5 houses per hotel. The reverse
                    // mapping further down shows 4 as option 0.
                    BlackjackTable.setHousesPerHotel(state.rows[1][3] + state.rows[1][1] + 1);
                    // Parking options 0 and 1 map to rules 0 and -1, and options 2, 3 and 4 to
                    // pots of 250, 500 and 750.
                    switch( state.rows[2][3])
                    {
                    case 0:
                        BlackjackTable.setParkingRule(0);
                        break;

                    case 1:
                        BlackjackTable.setParkingRule(-1);
                        break;

                    default:
                        BlackjackTable.setParkingRule(250 * (state.rows[2][3] - 1));
                        break;
                    }
                    // Option r gives a starting cash of 500 * (r + 1); the reverse mapping below
                    // uses cash / 500 - 1.
                    BlackjackTable.setStartingCash(500 * (state.rows[3][3] + 1));
                    int option = state.rows[4][3];
                    if( option == 0)
                    {
                        BlackjackTable.setGoSalary(0);
                    } else
                    {
                        // Option n ≥ 1 gives 100 << (n - 1), so 1, 2 and 3 give 100, 200 and 400.
                        BlackjackTable.setGoSalary(100 << (option - 1));
                    }
                    BlackjackTable.setDoubleOnGo(state.rows[5][3] != 0);
                    // Dealt squares are twice the option, and loading the page divides by 2.
                    BlackjackTable.setDealtSquares(state.rows[6][3] << 1);
                    BlackjackTable.setLimitedHouses(state.rows[7][3] != 0);
                }
        }
        // Leaving page 0 for page 2 first checks that no two seats share a token. On a clash the
        // error box is shown and page drops back to 0.
        if( state.setupPage == 0 && page == 2)
        {
            // two players may not pick the same token
            for( int i = 1; i < BlackjackTable.getSeatCount(); i++)
            {
                for( int j = 0; j < i; j++)
                {
                    if( BlackjackTable.getSeat(i).token != BlackjackTable.getSeat(j).token)
                        continue;
                    menu.reset();
                    addMenuText( 99);
                    addMenuText( 100);
                    addMenuText( 8);
                    state.menuDirty = true;
                    page = 0;
                    break;
                }

            }

        }
        state.setupPage = page;
        if( state.setupPage < 0)
        {
            MonopolyCanvas.clearKeyQueue();
            state.setState( 2);
            return;
        }
        // Rebuilds page 0 from the current seats: row 0, then a type row and a token row for each
        // of four seat slots, then the closing row with text 96. Slots past the seat count show
        // type 0.
        if( state.setupPage == 0)
        {
            clearMenuItems();
            addMenuItemRow( -2, 95, 1, 0, false);
            for( int k = 0; k < 4; k++)
            {
                if( k >= BlackjackTable.getSeatCount())
                    addMenuItemRow( -2, 113, 5, 0, false);
                else
                    addMenuItemRow( -2, 113, 5, 1 + (BlackjackTable.getSeat(k).human ? 0 : BlackjackTable.getSeat(k).skill + 1), false);

                addMenuItemRow( -2, 250, 8, BlackjackTable.getSeat(k).token, false);
            }

            addMenuItemRow( -2, 96, 1, 0, false);
            state.setMenuState( 273, 271);
            return;
        }
        if( state.setupPage == 2)
        {
            // roll until every player has a distinct total
            for( int seat = 0; seat < BlackjackTable.getSeatCount(); seat++)
            {
                boolean tied = true;
                while( tied)
                {
                    tied = false;
                    BlackjackTable.rollDice( false);
                    // Rows 10..13 hold each seat's two dice in columns 0 and 1, and row 14 holds
                    // the best total and its seat.
                    state.rows[seat + 10][0] = BlackjackTable.getDie(0);
                    state.rows[seat + 10][1] = BlackjackTable.getDie(1);
                    for( int other = 0; other < BlackjackTable.getSeatCount(); other++)
                        if( other != seat && state.rows[seat + 10][0] + state.rows[seat + 10][1] == state.rows[other + 10][0] + state.rows[other + 10][1])
                            tied = true;

                }
            }

            // Totals are all distinct after the loop above, so the strict comparison picks exactly
            // one seat, which takes the first turn.
            state.rows[14][0] = -1;
            for( int other = 0; other < BlackjackTable.getSeatCount(); other++)
                if(  state.rows[other + 10][0] +  state.rows[other + 10][1] >  state.rows[14][0])
                {
                    state.rows[14][0] =  state.rows[other + 10][0] +  state.rows[other + 10][1];
                    state.rows[14][1] = other;
                }

            BlackjackTable.setCurrentIndex(state.rows[14][1]);
            // The roll screen timer gets 1000 ms per seat.
            state.timer = 1000 * BlackjackTable.getSeatCount();
            state.setMenuState( -1, 272);
            return;
        }
        if( state.setupPage == 3)
        {
            state.setMenuState( -1, 272);
            return;
        }
        // The arguments are row, label id, first option id, option count, default option and flag.
        // Rows 8 and 9 are single-option action rows.
        if( state.setupPage == 1)
        {
            clearMenuItems();
            setMenuItem( 0, 86,  122,  3,  2, false);
            setMenuItem( 1, 87,  3,  2,  1, true);
            setMenuItem( 2, 88,  125,  5,  0, false);
            setMenuItem( 3, 89, 130, 4, 2, false);
            setMenuItem( 4, 90, 134, 4, 2, false);
            setMenuItem( 5, 92, 138, 2, 0, false);
            setMenuItem( 6, 91, 140, 3, 0, false);
            setMenuItem( 7, 93, 118, 2, 1, false);
            setMenuItem( 8, -2, 82, 1, 0, false);
            setMenuItem( 9, -2, 94, 1, 0, false);
            state.setMenuState( 277, -1);
            // Loads the current rules into the rows using the reverse mappings. With reload the
            // rows keep the defaults just given to setMenuItem, so row 9 resets the options, and
            // the cursor goes back to row 9.
            if( !reload)
            {
                int auctionOption = 0;
                if( BlackjackTable.getAuctionRule() == 0)
                    auctionOption = 0;
                else
                if( BlackjackTable.getAuctionRule() == 1)
                    auctionOption = 1;
                else
                    auctionOption = 2;
                state.rows[0][3] = auctionOption;
                state.rows[1][3] = 0;
                // Only 4 maps to option 0; any other number of houses per hotel shows as option 1.
                if( BlackjackTable.getHousesPerHotel() != 4)
                    state.rows[1][3] = 1;
                int parkingOption = 0;
                // Parking rule -1 is option 1; otherwise the pot amount picks option 2, 3 or 4,
                // and any other pot gives option 0.
                if( BlackjackTable.getParkingRule() == -1)
                    parkingOption = 1;
                else
                if( BlackjackTable.getParkingPot() == 250)
                    parkingOption = 2;
                else
                if( BlackjackTable.getParkingPot() == 500)
                    parkingOption = 3;
                else
                if( BlackjackTable.getParkingPot() == 750)
                    parkingOption = 4;
                state.rows[2][3] = parkingOption;
                // Reverse of 500 * (option + 1): a starting cash of 1500 gives option 2, the
                // default set above.
                state.rows[3][3] = BlackjackTable.getStartingCash() / 500 - 1;
                int salaryOption = 0;
                // Salaries 0, 100 and 400 give options 0, 1 and 3; every other value, 200
                // included, shows as option 2.
                if( BlackjackTable.getGoSalary() == 0)
                    salaryOption = 0;
                else
                if( BlackjackTable.getGoSalary() == 100)
                    salaryOption = 1;
                else
                if( BlackjackTable.getGoSalary() == 400)
                    salaryOption = 3;
                else
                    salaryOption = 2;
                state.rows[4][3] = salaryOption;
                int doubleOption = 0;
                if( BlackjackTable.isDoubleOnGo())
                    doubleOption = 1;
                state.rows[5][3] = doubleOption;
                state.rows[6][3] = BlackjackTable.getDealtSquares() / 2;
                int limitedOption = 0;
                if( BlackjackTable.isLimitedHouses())
                    limitedOption = 1;
                state.rows[7][3] = limitedOption;
            } else
            {
                state.menuRow = 9;
                state.setMenuState( 277, 271);
            }
            return;
        }
        // Pages above 3, reached by confirming on page 3, end setup in state 9.
        state.setState( 9);
    }

    /**
     * Keys 1 and 14 confirm, 13 goes back, and on pages 0 and 1 all other keys go to
     * handleOptionKey. On page 0, row 0 starts the game (page 2) and row 9 opens the rules. On
     * page 1, row 8 returns to page 0 and row 9 resets. Pages 2 and 3 step on to 3 and 4.
     */
    public final void handleSetupKey( int row, int key)
    {
        switch( key)
        {
        case 1:
        case 14:
            if( state.setupPage == 0)
            {
                if( state.menuRow == 0)
                    goToSetupPage( 2);
                else
                if( state.menuRow == 9)
                    goToSetupPage( 1);
            } else
            if( state.setupPage == 2)
            {
                goToSetupPage( 3);
                // Clears the roll screen timer right after the move to page 3.
                state.timer = 0;
            } else
            if( state.setupPage == 3)
                goToSetupPage( 4);
            else
            if( state.setupPage == 1)
            {
                if( state.menuRow == 8)
                    goToSetupPage(0);
                else
                if( state.menuRow == 9)
                    goToSetupPage( 1);
            }
            return;

        case 13:
            if( state.setupPage < 2)
            {
                int rowId = state.setupPage;
                // Clearing setupPage first keeps goToSetupPage from applying the current page's
                // rows on the way back.
                state.setupPage = -1;
                // Page 1 goes back to page 0, and page 0 to -1, which leaves setup.
                goToSetupPage( rowId - 1);
            }
            // After a step back to -1, setup is left. Pages 2 and 3 were untouched above, and for
            // them back repeats the key as confirm (key 14).
            if( state.setupPage < 0)
            {
                MonopolyCanvas.clearKeyQueue();
                state.setState( 2);
            } else
            if( state.setupPage >= 2)
                handleSetupKey(row, 14);
            break;

        default:
            if( state.setupPage < 2)
            {
                handleOptionKey( key);
                // skip the following row when the current one is switched off
                if( state.setupPage == 0 && state.menuRow > 0 && (state.menuRow & 1) == 0 && state.rows[state.menuRow - 1][3] == 0)
                    handleOptionKey( key);
            }
            break;
        }
    }

    /**
     * Marks all 16 rows free by setting column 0 to -1, which addMenuItemRow looks for and
     * handleOptionKey skips, and clears the row selection.
     */
    public final void clearMenuItems()
    {
        for( int i = 0; i < 16; i++)
        {
            state.rows[i][0] = -1;
        }
        state.menuRow = -1;
    }

    /**
     * Appends a row in the first free slot, with -2 in column 0 for no label; when all 16 rows are
     * used the row is dropped. The first call after clearMenuItems selects row 0.
     */
    public final void addMenuItemRow( int unused, int firstOptionId, int optionCount, int value, boolean ignored)
    {
        int row;
        for( row = 0; row < 16 && state.rows[row][0] != -1; row++) {}
        if( row < 16)
        {
            state.rows[row][0] = -2;
            state.rows[row][1] = firstOptionId;
            state.rows[row][2] = optionCount;
            state.rows[row][3] = value;
            state.rows[row][4] = 0;
        }
        if( state.menuRow == -1)
            state.menuRow = 0;
    }

    /**
     * Writes row "row" directly. The row columns are: 0 label id (-1 means free), 1 first option
     * text id, 2 option count, 3 chosen option, 4 the flag. The first row written after clearing
     * becomes the selected row.
     */
    public final void setMenuItem( int row, int labelId, int firstOptionId, int optionCount, int value, boolean ignored)
    {
        if( row < 0 || row >= 16)
            return;
        state.rows[row][0] = labelId;
        state.rows[row][1] = firstOptionId;
        state.rows[row][2] = optionCount;
        state.rows[row][3] = value;
        if( ignored)
            state.rows[row][4] = 1;
        else
            state.rows[row][4] = 0;
        if( state.menuRow == -1)
            state.menuRow = row;
    }

    /**
     * Keys 2 and 3 move the row selection, 4 and 5 cycle the selected row's value, and 1 or 14 act
     * only in mode 3. Afterwards mode 3 copies rows into MonopolyCanvas.options and saves them,
     * and mode 7 on the rules page keeps rows 3 and 6 consistent.
     */
    public final void handleOptionKey( int action)
    {
        boolean valueChanged = false;
        int startRow = state.menuRow;
        switch(action)
        {
            case 1:
            case 14:
                    // In mode 3, confirming on row 4 opens a box with texts 151 and 152, with item
                    // 2 selected.
                    if(state.mode == 3 && state.menuRow == 4)
                    {
                        addMenuText(151);
                        addMenuText(152);
                        GameState.drawMenu(menu, 64);
                        menu.selectItem(2);
                        state.menuDirty = true;
                        state.setMenuState(273, 271);
                    }
                    break;

                case 2:
                    // Moves up, wrapping from 0 to 15 and skipping free rows. If every other row
                    // is free it stops back at startRow.
                    do
                    {
                        if(--state.menuRow < 0)
                            state.menuRow = 15;
                    } while(state.menuRow != startRow && state.rows[state.menuRow][0] == -1);
                    if(state.mode == 3)
                    {
                        // In mode 3 a single-option row passes 271 as the second argument of
                        // setMenuState, and a row with choices passes -1.
                        if(state.rows[state.menuRow][2] == 1)
                            state.setMenuState(273,  271);
                        else
                            state.setMenuState(273,  -1);
                    }
                    break;

                case 3:
                    do
                    {
                        if(++state.menuRow >= 16)
                            state.menuRow = 0;
                    } while(state.menuRow != startRow && state.rows[state.menuRow][0] == -1);
                    if(state.mode == 3)
                    {
                        if(state.rows[state.menuRow][2] == 1)
                            state.setMenuState(273, 271);
                        else
                            state.setMenuState(273,  -1);
                    }
                    break;

                case 4:
                    // Values wrap within 0..count-1: going below 0 gives count - 1, and reaching
                    // count gives 0.
                    if( --state.rows[state.menuRow][3] < 0)
                        state.rows[state.menuRow][3] = state.rows[state.menuRow][2] - 1;
                    valueChanged = true;
                    break;

                case 5:
                    if( ++state.rows[state.menuRow][3] >= state.rows[state.menuRow][2])
                        state.rows[state.menuRow][3] = 0;
                    valueChanged = true;
                    break;

        }
        if( state.mode == 3)
        {
            // In mode 3, a change of row 0 to value 1 calls vibrateStart(7), and any other change
            // of row 0 calls Rng.stopAll.
            if( valueChanged && state.menuRow == 0 && state.rows[state.menuRow][3] == 1)
                state.vibrateStart(7);
            else
            if( valueChanged && state.menuRow == 0)
                Rng.stopAll();
            // Row 0 sets options[0], and row 2 sets options[3] and the vibration switch. Row 3
            // sets options[5] when nonzero and options[6] when it is 2. Changing row 2 to 1
            // vibrates for 500 ms at once.
            MonopolyCanvas.options[0] = state.rows[0][3] != 0;
            MonopolyCanvas.options[3] = state.rows[2][3] != 0;
            MonopolyCanvas.setVibrationEnabled( MonopolyCanvas.options[3]);
            if( valueChanged && state.menuRow == 2 && state.rows[state.menuRow][3] == 1)
                MonopolyCanvas.vibrate( 500);
            MonopolyCanvas.options[5] = state.rows[3][3] != 0;
            MonopolyCanvas.options[6] = state.rows[3][3] == 2;
            // Settings are saved only after a value change, not after moving between rows.
            if(valueChanged)
                MonopolyCanvas.saveSettings();
        } else
        if( state.mode == 7 && state.setupPage == 1)
        {
            // Row 6 (dealt squares) may be nonzero only while row 3 (starting cash) is at option 2
            // or more. Raising row 6 lifts row 3 to option 2, which is 1500, and lowering row 3
            // below 2 clears row 6.
            int ai[] = state.rows[3];
            int ai1[] = state.rows[6];
            if( state.menuRow == 6 && valueChanged && ai1[3] != 0 && ai[3] <= 1)
                ai[3] = 2;
            if( state.menuRow == 3 && valueChanged && ai[3] < 2 && ai1[3] != 0)
                ai1[3] = 0;
        }
        if( state.rows[state.menuRow][2] > 1)
            state.setMenuState( -2, -1);
        else
            state.setMenuState( -2, 271);
    }

    /**
     * The slots are tile 7 for option 0 and tile 22 for option 1, plus 40 for player 1's half. The
     * card flips in or out of the trade only when the cursor is on that slot and the seat holds
     * that card. Returning true tells handleTradeKey that the key has been used.
     */
    private boolean tryToggleJailCard( int player, int option)
    {
        int pos = 7;
        if( option != 0)
            pos += 15;
        if( player != 0)
            pos += 40;
        if( state.cursor == pos)
        {
            Player2 slot = BlackjackTable.getSeat(state.playerSeats[player]);
            if( slot.jailCards[option])
            {
                BlackjackTable.setJailCardInTrade( option, !BlackjackTable.isJailCardInTrade( option));
                // cursorMoved also records that the offer has changed, which the handling of tiles
                // 0 and 10 reads.
                state.cursorMoved = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Focus levels: 0 chooses the partner, 1 sets the cash amount, 2 is the tile grid, 5 ignores
     * every key, and 4 and 6 are set here when the screen is left or a confirmation menu opens.
     * state.cursorMoved means the offer changed since the last restore. After the key, the status
     * text is rebuilt if the cursor moved and the menu is updated if focus changed.
     */
    public final void handleTradeKey( int action)
    {
        int initialCursor = state.cursor;
        int initialFocus = state.focus;
        if( state.focus == 5)
            return;
        switch( action)
        {
        case 1:
        case 14:
            if( state.focus < 2)
            {
                // Entering the grid puts the cursor on tile 1.
                state.focus++;
                if( state.focus == 2)
                    state.cursor = 1;
                break;
            }
            if( state.focus == 2)
            {
                // Jail card slots are checked first, in the order 7 and 22 on the left, then 47
                // and 62 on the right.
                if( tryToggleJailCard( 0, 0))
                    break;
                if( tryToggleJailCard( 0, 1))
                    break;
                if( tryToggleJailCard( 1, 0))
                    break;
                if( tryToggleJailCard( 1, 1))
                    break;
                // A tile is marked only from the half of the seat that owns it.
                if( state.cursor < 40 && BlackjackTable.getOwnerOf( state.cursor) == state.playerSeats[ 0])
                {
                    BlackjackTable.markForTrade( state.cursor, !BlackjackTable.isInTrade( state.cursor));
                    state.cursorMoved = true;
                    break;
                }
                if( state.cursor >= 40 && BlackjackTable.getOwnerOf( state.cursor % 40) == state.playerSeats[ 1])
                {
                    BlackjackTable.markForTrade( state.cursor % 40, !BlackjackTable.isInTrade( state.cursor % 40));
                    state.cursorMoved = true;
                    break;
                }
                // Tile 0 sends the offer. An offer with no marked tiles, no money and no jail cards
                // only shows an error.
                if( state.cursor % 40 == 0 && state.cursorMoved)
                {
                    int offered = 0;
                    for( int j = 0; j < 40; j++)
                        if( BlackjackTable.isInTrade( j))
                            offered = 1;

                    if( BlackjackTable.getTradeCash() != 0)
                        offered = 1;
                    if( BlackjackTable.isJailCardInTrade( 0) || BlackjackTable.isJailCardInTrade( 1))
                        offered = 1;
                    if( offered == 0)
                    {
                        addMenuText( 99);
                        addMenuText( 189);
                        addMenuText( 425);
                        addMenuText( 8);
                    } else
                    {
                        int selection = 4;
                        addMenuCommandWithArgs( 176, -1, 2);
                        addMenuText( 183);
                        addMenuText( 425);
                        // Warning 187 is added when hasMortgagedInTrade is true for argument 1 if
                        // tradeMode is 0 and for 0 otherwise, and 188 when
                        // hasBuildingsInTrade(tradeMode) is true. A trailing spacer 425 comes only
                        // when at least one warning was added, and selection counts them.
                        if( BlackjackTable.hasMortgagedInTrade( state.tradeMode == 0 ? 1 : 0))
                        {
                            addMenuText( 187);
                            selection++;
                        }
                        if( BlackjackTable.hasBuildingsInTrade( state.tradeMode))
                        {
                            addMenuText( 188);
                            selection++;
                        }
                        if( selection != 4)
                        {
                            addMenuText( 425);
                            selection++;
                        }
                        GameState.drawMenu( menu, 30);
                        menu.selectItem( selection - 1);
                        state.focus = 6;
                    }
                    state.menuDirty = true;
                    break;
                }
                // Tile 0 with an unchanged offer opens a different confirmation (texts 174 and
                // 184, menu 31) with the same warnings.
                if( state.cursor % 40 == 0 && !state.cursorMoved)
                {
                    int selection = 4;
                    addMenuCommandWithArgs( 174, -1, 2);
                    addMenuText( 184);
                    addMenuText( 425);
                    if( BlackjackTable.hasMortgagedInTrade( state.tradeMode == 0 ? 1 : 0))
                    {
                        addMenuText( 187);
                        selection++;
                    }
                    if( BlackjackTable.hasBuildingsInTrade( state.tradeMode))
                    {
                        addMenuText( 188);
                        selection++;
                    }
                    if( selection != 4)
                    {
                        addMenuText( 425);
                        selection++;
                    }
                    GameState.drawMenu( menu, 31);
                    menu.selectItem( selection - 1);
                    state.menuDirty = true;
                    state.focus = 6;
                    break;
                }
                if( state.cursor % 40 == 10)
                {
                    // With a changed offer, tile 10 restores the trade and clears the change flag
                    // instead of opening the exit prompt.
                    if( state.cursorMoved)
                    {
                        BlackjackTable.restoreTrade();
                        state.cursorMoved = false;
                        break;
                    }
                    addMenuCommandWithArgs( 175, -1, 2);
                    addMenuText( 185);
                    addMenuText( 425);
                    GameState.drawMenu( menu, 32);
                    menu.selectItem( 3);
                    state.menuDirty = true;
                    state.focus = 6;
                }
            }
            break;

        case 2:
            if( state.focus == 2)
            {
                int prevCursor = state.cursor;
                moveCursorToward( 0);
                // If the cursor cannot move up, focus returns to the cash row and the cursor is
                // parked at 30.
                if( state.cursor == prevCursor)
                {
                    state.focus--;
                    state.cursor = 30;
                }
            }
            break;

        case 3:
            if( state.focus == 2)
            {
                moveCursorToward( 1);
                break;
            }
            // Down from the cash row enters the grid at tile 1.
            if( state.focus == 1)
            {
                state.focus++;
                state.cursor = 1;
            }
            break;

        case 4:
        case 19:
            // Keys 4 and 5 pick the partner or move in the grid, while keys 19 and 20 only change
            // the cash amount.
            if( state.focus == 0 && action == 4)
            {
                do
                {
                    // Skips the player's own seat and seats out of the game. At least
                    // one other seat must qualify, or this loop never ends.
                    state.playerSeats[ 1]--;
                    if( state.playerSeats[ 1] < 0)
                        state.playerSeats[ 1] = BlackjackTable.getSeatCount() - 1;
                } while( state.playerSeats[ 1] == state.playerSeats[ 0] || BlackjackTable.getSeat(state.playerSeats[ 1]).outOfGame);
                BlackjackTable.setTradePartner( state.playerSeats[ 1], 1);
                paintTokens();
            } else
            if( state.focus == 1)
            {
                int oldValue = BlackjackTable.getTradeCash();
                BlackjackTable.setTradeCash( oldValue - 5);
                // Cash moves in steps of 5. A result that is not a multiple of 5 is adjusted
                // unless it equals minus the cash of seat playerSeats[1], which this side accepts
                // unrounded. Any change marks the offer as changed.
                if( BlackjackTable.getTradeCash() % 5 != 0 && BlackjackTable.getTradeCash() != -BlackjackTable.getSeat(state.playerSeats[ 1]).cash)
                    BlackjackTable.setTradeCash( BlackjackTable.getTradeCash() + (5 - oldValue % 5));
                if( BlackjackTable.getTradeCash() != oldValue)
                    state.cursorMoved = true;
            } else
            if( state.focus == 2 && action == 4)
                moveCursorToward( 2);
            break;

        case 5:
        case 20:
            if( state.focus == 0 && action == 5)
            {
                do
                    state.playerSeats[ 1] = (state.playerSeats[ 1] + 1) % BlackjackTable.getSeatCount();
                while( state.playerSeats[ 1] == state.playerSeats[ 0] || BlackjackTable.getSeat(state.playerSeats[ 1]).outOfGame);
                BlackjackTable.setTradePartner( state.playerSeats[ 1], 1);
                paintTokens();
            } else
            if( state.focus == 1)
            {
                int oldValue = BlackjackTable.getTradeCash();
                BlackjackTable.setTradeCash( oldValue + 5);
                // On this side the value accepted unrounded is the cash of seat playerSeats[0].
                if( BlackjackTable.getTradeCash() % 5 != 0 && BlackjackTable.getTradeCash() != BlackjackTable.getSeat(state.playerSeats[ 0]).cash)
                    BlackjackTable.setTradeCash( BlackjackTable.getTradeCash() - (5 + oldValue % 5));
                if( BlackjackTable.getTradeCash() != oldValue)
                    state.cursorMoved = true;
            } else
            if( state.focus == 2 && action == 5)
                moveCursorToward( 3);
            break;

        case 13:
            // Back steps focus down one level, but under tradeMode 1 it stops at 1. At focus 0
            // text 182 is shown, and with only two active seats or with focusFlag2 set there is no
            // partner to pick, so focus jumps to 4.
            if( state.tradeMode == 0 && state.focus > 0 || state.tradeMode == 1 && state.focus > 1)
            {
                state.focus--;
                state.cursor = 30;
                if( state.focus == 0)
                {
                    addMenuCommandWithArgs( 425, -1, 2);
                    addMenuText( 182);
                    addMenuText( 8);
                    menu.layout();
                }
                if( state.focus == 0 && (BlackjackTable.countActive() == 2 || state.focusFlag2))
                    state.focus = 4;
                break;
            }
            // At the lowest level, back sets focus 4.
            state.focus = 4;
            break;

        default:
            break;
        }
        // After a cursor move the status line is rebuilt from the tile's name (282 + tile), then
        // the owner's token text 250 + token, or text 406 for an unowned tile of positive group,
        // and then the price.
        if( state.cursor != initialCursor && state.cursor >= 0 && state.cursor < 80)
        {
            int tileIndex = state.cursor % 40;
            state.textBuf.length = 0;
            state.addText( tileIndex + 282, 426);
            if( BlackjackTable.getGroup( tileIndex) > 0 && BlackjackTable.getOwnerOf(tileIndex) >= 0)
            {
                state.addText( 405, 429);
                state.addText( 250 + BlackjackTable.getSeat(BlackjackTable.getOwnerOf(tileIndex)).token, 426);
            } else
            if( BlackjackTable.getGroup( tileIndex) > 0)
                state.addText( 406, 426);
            state.costText = formatMoney(BlackjackTable.getPrice(tileIndex), true);
            state.addText( 223, 429);
            state.addText( state.costText, 426);
            state.setSelection(0);
        }
        if( state.focus != initialFocus)
            state.updateMenu();
    }

    /**
     * Moves state.selectedTile around the board ring for keys 2..5, opens a tile menu on confirm,
     * and leaves on key 13. Each arrow key picks dir from the side the tile is on: 0 steps to the
     * next index, 1 to the previous one, and 2 jumps to the facing side.
     */
    public final void handleBoardKey( int move)
    {
        int oldCursor;
        int dir;
        oldCursor = state.selectedTile;
        dir = -1;
        switch( move)
        {
        case 1:
        case 14:
            // Only tiles of positive group get a menu. The owner sees 71 (value 6) for colour
            // groups, then 72 to mortgage, or 73 to unmortgage when cash covers the cost and no
            // auction is pending (both value 7). Other players see the owner's name or text 406.
            if( oldCursor >= 0 && oldCursor < 40 && BlackjackTable.getGroup( oldCursor) > 0)
            {
                addMenuText( 70);
                menu.selectItem( 0);
                if( BlackjackTable.getOwnerOf( oldCursor) == state.ownerIndex)
                {
                    if( BlackjackTable.getGroup( oldCursor) >= 1 && BlackjackTable.getGroup( oldCursor) <= 8)
                        addMenuCommand( 71, 6);
                    if( !BlackjackTable.isMortgaged( oldCursor))
                        addMenuCommand( 72, 7);
                    else
                    if( BlackjackTable.getSeat( state.ownerIndex).cash >= BlackjackTable.getUnmortgageCost( oldCursor) && !BlackjackTable.isAuctionPending())
                        addMenuCommand( 73, 7);
                } else
                {
                    if( BlackjackTable.getOwnerOf( oldCursor) >= 0)
                    {
                        addMenuText( 405);
                        addMenuText( 262 + BlackjackTable.getOwnerOf( oldCursor));
                    } else
                    {
                        addMenuText( 406);
                    }
                    menu.selectItem( 2);
                }
                addMenuCommand( 74, 8);
                if( !BlackjackTable.isAuctionPending())
                    addMenuCommand( 69, 4);
                addMenuCommand( 75, -2);
                state.menuFlag = false;
                state.menuDirty = true;
            }
            break;

        case 2:
            if( oldCursor >= 10 && oldCursor < 20)
                dir = 0;
            else
            if( oldCursor > 30 || oldCursor == 0)
                dir = 1;
            else
            if( oldCursor > 0 && oldCursor < 10)
                dir = 2;
            break;

        case 3:
            if( oldCursor > 10 && oldCursor <= 20)
                dir = 1;
            else
            if( oldCursor >= 30)
                dir = 0;
            else
            if( oldCursor > 20 && oldCursor < 30)
                dir = 2;
            break;

        case 4:
            if( oldCursor >= 0 && oldCursor < 10)
                dir = 0;
            else
            if( oldCursor > 20 && oldCursor <= 30)
                dir = 1;
            else
            if( oldCursor > 30 && oldCursor < 40)
                dir = 2;
            break;

        case 5:
            if( oldCursor > 0 && oldCursor <= 10)
                dir = 1;
            else
            if( oldCursor >= 20 && oldCursor < 30)
                dir = 0;
            else
            if( oldCursor > 10 && oldCursor < 20)
                dir = 2;
            break;

        case 13:
            // During an auction (seatIndex not -1) back returns to state 29, otherwise to state
            // 13.
            state.setState( state.seatIndex != -1 ? 29 : 13);
            return;
        }
        // The jump maps a tile to the one facing it: 3 goes to 30 - 3 = 27, 13 to 50 - 13 = 37, 25
        // to 30 - 25 = 5, and 35 to 20 - 35 + 30 = 15.
        if( dir != -1)
        {
            // 0 = forward, 1 = back, 2 = jump to the facing side of the board
            if( dir == 0)
                state.selectedTile++;
            else
            if( dir == 1)
                state.selectedTile--;
            else
            if( state.selectedTile < 10)
                state.selectedTile = 30 - state.selectedTile;
            else
            if( state.selectedTile < 20)
                state.selectedTile = 50 - state.selectedTile;
            else
            if( state.selectedTile < 30)
                state.selectedTile = 30 - state.selectedTile;
            else
            if( state.selectedTile < 40)
                state.selectedTile = 20 - state.selectedTile + 30;
            // Stepping back from 0 gives -1, which wraps to 39, and % 40 wraps 40 to 0.
            if( state.selectedTile < 0)
                state.selectedTile += 40;

            state.selectedTile = state.selectedTile % 40;
        }
        int newCursor;
        newCursor = state.selectedTile;
        if( oldCursor == newCursor)
            return;
        // A selection off the board highlights the owner's current position instead.
        if( newCursor >= 0 && newCursor < 40)
            state.setColor( newCursor, 250);
        else
            state.setColor( BlackjackTable.getSeat(state.ownerIndex).position, 250);
        // Text is built only for tiles on the board.
        if( newCursor < 0 || newCursor >= 40)
            return;
        state.textBuf.length = 0;
        state.addText( newCursor + 282, 426);
        if( BlackjackTable.getGroup( newCursor) > 0 && BlackjackTable.getOwnerOf(newCursor) >= 0)
        {
            state.addText( 405, 429);
            state.addText( 250 + BlackjackTable.getSeat(BlackjackTable.getOwnerOf(newCursor)).token, 426);
        } else
        if( BlackjackTable.getGroup( newCursor) > 0)
            state.addText( 406, 426);
        state.cursorSprite.setSequence( 0, 0);
        // The text line sits just below tile 0, centred against the height of cursor sprite frame
        // 0.
        state.setSelection( state.boardRect.y + tiles[ 0].height + 1 + ( state.cursorSprite.getHeight() - state.menuFont.getHeight() >> 1));
        // Tiles of negative group pass -1 instead of 271 as the second argument.
        if( BlackjackTable.getGroup( state.selectedTile) >= 0)
        {
            state.setMenuState( 273, 271);
            return;
        } else
        {
            state.setMenuState( 273, -1);
            return;
        }
    }

    /**
     * Building screen keys. Confirm with a pending cost first shows the total; otherwise it falls
     * through and closes the preview. 2 and 3 raise or lower the selected tile, and 4 and 5 jump
     * to the previous or next tile of the same group owned by this player.
     */
    public final void handleBuildKey( int action)
    {
        switch( action)
        {
        case 1:
        case 14:
            // A pending cost shows a summary: text 226 when the cost is negative and 225
            // otherwise, then the amount without its sign. The method returns without closing the
            // preview.
            if( BlackjackTable.getPendingCost() != 0)
            {
                state.costText = formatMoney( BlackjackTable.getPendingCost() < 0 ? -BlackjackTable.getPendingCost() : BlackjackTable.getPendingCost(), true);
                state.menuText = MonopolyCanvas.joinWords( MonopolyCanvas.getText( 227), state.costText);
                state.menuText = state.menuText.append( MonopolyCanvas.getText( 408));
                addMenuText( 224);
                if( BlackjackTable.getPendingCost() < 0)
                    addMenuText( 226);
                else
                    addMenuText( 225);
                addMenuTextObj( state.menuText);
                addMenuText( 425);
                GameState.drawMenu( menu, 64);
                menu.selectItem( 3);
                state.menuDirty = true;
                return;
            }
            // fall through

        case 13:
            // Clears the preview, returns to state 24 and sets focus (0, 14).
            BlackjackTable.clearPreview();
            state.setState( 24);
            state.setFocus( 0, 14);
            break;

        case 2:
            BlackjackTable.buildHouse(state.selectedTile);
            break;

        case 3:
            BlackjackTable.sellHouse(state.selectedTile);
            break;

        case 4:
            // findPrev is repeated until it reaches a tile owned by ownerIndex, and the loop ends
            // only when such a tile is found.
            do
                state.selectedTile = BlackjackTable.findPrev( BlackjackTable.getGroup(state.selectedTile), state.selectedTile);
            while( BlackjackTable.getOwnerOf(state.selectedTile) != state.ownerIndex);
            break;

        case 5:
            // Same search forward with findNext.
            do
                state.selectedTile = BlackjackTable.findNext( BlackjackTable.getGroup(state.selectedTile), state.selectedTile);
            while( BlackjackTable.getOwnerOf(state.selectedTile) != state.ownerIndex);
            break;
        }
    }

    /**
     * Step machine driven by repeated calls. Steps 0, 2, 3 and 7 wait for the shown menu to close.
     * Step 1 moves to the next seat and lets a computer bid, prompts a human, or ends the auction.
     * Step 4 builds the human's action menu, 5 and 6 handle its choices and bid entry, and 8
     * leaves once the result is dismissed.
     */
    public final void updateAuction()
    {
        switch( state.auctionStep)
        {
        case 0:
            if(!state.menuDirty)
                state.auctionStep = 1;
            break;

        case 1:
            // Advances to the next seat whose bid is not negative, trying each seat at most
            // once.
            for( int count = 0; count < BlackjackTable.getSeatCount(); count++)
            {
                state.seatIndex++;
                if( state.seatIndex >= BlackjackTable.getSeatCount())
                    state.seatIndex = 0;
                // A bid of -1 marks a seat that has passed, and seats with a bid of 0 or more are
                // still in.
                if( BlackjackTable.getBid(state.seatIndex) >= 0)
                    break;
            }

            int validPlayers = 0;
            // Rule 2 counts the seats that have not passed. Other rules count every seat and
            // forget lastBidder, so no seat is kept out for having bid last.
            if(BlackjackTable.getAuctionRule() == 2)
            {
                for( int count = 0; count < BlackjackTable.getSeatCount(); count++)
                    if(BlackjackTable.getBid(count) != -1)
                        validPlayers++;

            } else
            {
                state.lastBidder = -1;
                validPlayers = BlackjackTable.getSeatCount();
            }
            // In rule 1, an auction winner other than -1 or -3 ends the round at once.
            if(BlackjackTable.getAuctionRule() == 1 && BlackjackTable.getAuctionWinner() != -1 && BlackjackTable.getAuctionWinner() != -3) {
                validPlayers = 0;
            }
            // The round goes on while someone may bid and the chosen seat was not the last bidder.
            // Under rule 2, arriving back at the last bidder means every other seat has passed.
            if(validPlayers >= 1 && state.lastBidder != state.seatIndex)
            {
                if(!BlackjackTable.getSeat(state.seatIndex).human)
                {
                    // computer player decides on its bid
                    addMenuText(193);
                    addMenuText(262 + state.seatIndex);
                    Player2 bidder = BlackjackTable.getSeat(state.seatIndex);
                    int square = BlackjackTable.getAuctionSquare();
                    // value is the seat's own valuation of the square.
                    int value = bidder.valueSquare(square, bidder.seatIndex);
                    int halfValue = value >> 1;
                    // The computer bid is the value plus a random amount between -value/8 and about
                    // +3·value/8. For example, a value of 400 gives halfValue 200 and a bid between
                    // 350 and 549.
                    int lowOffset = -(halfValue >> 2);
                    // reserveShare is a quarter of the seat's cash reserve, and fallbackBid is
                    // value scaled by tuning 27 as a percentage.
                    int reserveShare = bidder.cashReserve() >> 2;
                    int fallbackBid = value * BlackjackTable.getTuning(27, bidder.tuning) / 100;
                    int finalBid = value +  lowOffset + Rng.randomInt(halfValue);
                    int richestOpponent = 0;
                    for(int other = 0; other < BlackjackTable.getSeatCount(); other++)
                        if(other != bidder.seatIndex && !BlackjackTable.getSeat(other).outOfGame && BlackjackTable.getBid(other) != -1 && BlackjackTable.getSeat(other).cash > richestOpponent)
                            richestOpponent = BlackjackTable.getSeat(other).cash;

                    boolean isRisky = false;
                    // If the bid plus reserveShare cannot be paid: with tuning 32 set and the bid
                    // itself unaffordable, the bid may become risky; otherwise it drops to the
                    // larger of cash - reserveShare and min(cash, fallbackBid). For cash 300,
                    // reserveShare 40 and fallbackBid 320 that is max(260, 300) = 300.
                    if(!bidder.canAfford(finalBid + reserveShare))
                    {
                        if(BlackjackTable.getTuning(32, bidder.tuning) != 0 && !bidder.canAfford(finalBid)) {
                            int m = BlackjackTable.getGroup(square);
                            // Flags a bid it cannot afford as risky when some opponent holds more
                            // cash, or holds more than half when only one other seat has this
                            // group.
                            if(richestOpponent > bidder.cash || BlackjackTable.countOthers(m, bidder.seatIndex) == 1 && richestOpponent > bidder.cash >> 1) {
                                isRisky = true;
                            }
                        } else
                        {
                            finalBid = Math.max(bidder.cash - reserveShare, Math.min(bidder.cash, fallbackBid));
                        }
                    }
                    // A bid that is not risky and still cannot be paid is cut to all the seat's
                    // cash.
                    if(!bidder.canAfford(finalBid) && !isRisky)
                        finalBid = bidder.cash;
                    if(BlackjackTable.getAuctionRule() == 2)
                    {
                        // Rule 2 must bid above the auction price. Bids just above it are moved
                        // closer to it (about a quarter of the excess, capped at +500), larger
                        // ones are halved, and bids below it become -1, which means passing.
                        int minimumBid = BlackjackTable.getAuctionPrice() + 10;
                        if(finalBid > minimumBid)
                        {
                            // Example with price 100: a bid of 150 is under twice the minimum of
                            // 110, so it becomes 100 + 50 / 4 = 112. A bid of 300 is halved to
                            // 150; with tuning 28 it is then capped at the richest opponent's cash
                            // + 1 and raised to at least price + 1.
                            if(minimumBid > finalBid >> 1) {
                                int m = BlackjackTable.getAuctionPrice() + 500;
                                finalBid = BlackjackTable.getAuctionPrice() + (finalBid - BlackjackTable.getAuctionPrice() >> 2);
                                if(finalBid > m) {
                                    finalBid = m;
                                }
                                if(minimumBid > finalBid) {
                                    finalBid = minimumBid;
                                }
                            } else
                            {
                                finalBid >>= 1;
                                if(BlackjackTable.getTuning(28, bidder.tuning) != 0)
                                {
                                    if(finalBid > richestOpponent)
                                    {
                                        finalBid = richestOpponent + 1;
                                    }
                                    if(BlackjackTable.getAuctionPrice() > finalBid)
                                    {
                                        finalBid = BlackjackTable.getAuctionPrice() + 1;
                                    }
                                }
                            }
                        } else if(finalBid < BlackjackTable.getAuctionPrice())
                        {
                            // A bid from the price up to price + 10 is left as it is; the check
                            // further down still requires it to exceed the price.
                            finalBid = -1;
                        }
                    }
                    if(!bidder.canAfford(finalBid))
                    {
                        // A risky bid tries raiseFunds, and a result of -1 clears the risky flag.
                        // A bid still not covered is then cut to all the seat's cash.
                        if(isRisky && bidder.raiseFunds(finalBid, true) == -1)
                            isRisky = false;
                        if(!bidder.canAfford(finalBid)) {
                            finalBid = bidder.cash;
                        }
                    }
                    if(BlackjackTable.getAuctionRule() == 1) {
                        int highest = -1;
                        // Finds the highest bid so far, for rule 1.
                        for(int i = 0; i < BlackjackTable.getSeatCount(); i++)
                        {
                            if(BlackjackTable.getBid(i) > highest)
                            {
                                highest = BlackjackTable.getBid(i);
                            }
                        }
                        // Rule 1 never bids exactly the current highest bid.
                        if(finalBid == highest)
                        {
                            finalBid--;
                        }
                    }
                    int message;
                    // A bid only counts if it beats the seat's own bid and, under rule 2, the
                    // auction price. Otherwise the seat drops out with -1.
                    if(finalBid > BlackjackTable.getBid(bidder.seatIndex) && finalBid > 0 && (BlackjackTable.getAuctionRule() != 2 || finalBid > BlackjackTable.getAuctionPrice()))
                    {
                        BlackjackTable.placeBid(bidder.seatIndex, finalBid);
                        // Message 13 is a risky bid, 14 a plain bid and 15 a pass.
                        message = isRisky ? 13 : 14;
                    } else
                    {
                        BlackjackTable.placeBid(bidder.seatIndex, -1);
                        message = 15;
                    }
                    if(message != 15)
                    {
                        // Under rule 1 the amount is not shown, only text 206.
                        if(BlackjackTable.getAuctionRule() != 1) {
                            state.costText = formatMoney(BlackjackTable.getBid(state.seatIndex), true);
                            state.menuText = MonopolyCanvas.joinWords(MonopolyCanvas.getText( 206), state.costText);
                            addMenuTextObj(state.menuText);
                        }
                        else
                            addMenuText(206);
                        if(message == 13)
                        {
                            addMenuText(208);
                        }
                        // Only a real bid makes the seat lastBidder.
                        state.lastBidder = state.seatIndex;
                    } else
                    {
                        addMenuText(207);
                    }
                    addMenuText(8);
                    menu.layout();
                    state.menuDirty = true;
                    // Step 2 waits for this box to close and then returns to step 1.
                    state.auctionStep = 2;
                    break;
                }
                // A human seat is prompted once with addBidPrompt; step 3 then waits and step 4
                // opens the menu. A seat that was the last one prompted goes straight to step 4.
                if(state.seatIndex == state.lastPrompted)
                {
                    state.auctionStep = 4;
                } else
                {
                    addBidPrompt(state.seatIndex);
                    menu.layout();
                    state.menuDirty = true;
                    state.lastPrompted = state.seatIndex;
                    state.auctionStep = 3;
                }
                break;
            }
            addMenuText(193);
            // An endAuction result of 0 or more announces the winner, the square and the price. A
            // negative result shows the no-sale texts 205, 258 with 204, and the square.
            // decideWinner runs after the texts are built, and step 8 waits for the box.
            if(BlackjackTable.endAuction() >= 0)
            {
                addMenuText(262 + BlackjackTable.getAuctionWinner());
                addMenuText(202);
                addMenuText(282 + BlackjackTable.getAuctionSquare());
                state.costText = formatMoney(BlackjackTable.getAuctionPrice(), true);
                state.menuText = MonopolyCanvas.joinWords(MonopolyCanvas.getText(203), state.costText);
                addMenuTextObj(state.menuText);
            } else
            {
                addMenuText(205);
                addMenuText(425);
                state.menuText = MonopolyCanvas.joinWords(MonopolyCanvas.getText(258), MonopolyCanvas.getText(204));
                addMenuTextObj(state.menuText);
                addMenuText(282 + BlackjackTable.getAuctionSquare());
            }
            addMenuText(425);
            addMenuText(8);
            menu.layout();
            state.menuDirty = true;
            BlackjackTable.decideWinner();
            state.auctionStep = 8;
            break;

        case 2:
            if(!state.menuDirty)
            {
                state.auctionStep = 1;
            }
            break;

        case 3:
            if(!state.menuDirty)
            {
                state.auctionStep = 4;
            }
            break;

        case 4:
            addMenuCommandWithArgs(193, -1, 2);
            Player2 player = BlackjackTable.getSeat(state.seatIndex);
            // The bid command (value 10) appears only when cash exceeds the current price. 196
            // passes (value 12), 197 shows the square info (value 8), and 70 gives value 5.
            if(player.cash > BlackjackTable.getAuctionPrice())
            {
                addMenuCommand(194, 10);
            }
            addMenuCommand(196, 12);
            addMenuCommand(197, 8);
            addMenuCommand(70, 5);
            menu.layout();
            menu.selectItem(0);
            state.choiceMade = false;
            state.setMenuState(275, 271);
            state.auctionStep = 5;
            break;

        case 5:
            if(state.choiceMade)
            {
                state.choiceMade = false;
                // Value 11 moves on without a bid, and 12 passes for the rest of the auction. 8
                // shows the square info and comes back through step 7, and 5 switches to state 24.
                // Anything else, 10 included, opens bid entry.
                if(menu.getSelectedValue() == 11)
                {
                    state.auctionStep = 1;
                } else
                if(menu.getSelectedValue() == 12)
                {
                    BlackjackTable.placeBid(state.seatIndex, -1);
                    state.auctionStep = 1;
                } else
                if(menu.getSelectedValue() == 8)
                {
                    addMenuText(74);
                    showSquareInfo(BlackjackTable.getAuctionSquare(), false);
                    state.setFlags( 8);
                    menu.layout();
                    menu.resetState();
                    state.menuDirty = true;
                    state.vibrateStart(10);
                    state.setMenuState(273, -1);
                    state.auctionStep = 7;
                } else
                if(menu.getSelectedValue() == 5)
                {
                    state.setState(24);
                } else
                {
                    addMenuCommandWithArgs(425, -1, 2);
                    // Rule 1 shows text 200 only, while other rules add text 199 and a quick bid
                    // item 201 with value -1. The item 425 with extra 0x201 carries value 0, and
                    // 75 carries -2, which step 6 sends back to step 4.
                    if(BlackjackTable.getAuctionRule() == 1)
                    {
                        addMenuText(200);
                    } else
                    {
                        addMenuText(199);
                        addMenuCommand(201, -1);
                    }
                    addMenuCommandWithArgs(425,  0, 0x201);
                    addMenuCommand(75, -2);
                    menu.layout();
                    menu.selectItem(1);
                    state.setMenuState(273, 272);
                    state.auctionStep = 6;
                }
            }
            break;

        case 6:
            if(state.choiceMade)
            {
                state.choiceMade = false;
                // The quick bid is price + 1 when cash covers it. When it does not, the code goes
                // on to the range check below with the value -1.
                if(menu.getSelectedValue() == -1)
                {
                    // The quick option bids exactly the auction price + 1, if the seat can pay it.
                    if(BlackjackTable.getAuctionPrice() + 1 <= BlackjackTable.getSeat(state.seatIndex).cash)
                    {
                        BlackjackTable.placeBid(state.seatIndex, BlackjackTable.getAuctionPrice() + 1);
                        state.lastBidder = state.seatIndex;
                        state.auctionStep = 1;
                        break;
                    }
                } else
                if(menu.getSelectedValue() == -2)
                {
                    state.auctionStep = 4;
                    break;
                }
                // An entered amount must lie above the auction price and within the seat's cash;
                // otherwise an error is shown and the bid menu opens again.
                if(menu.getSelectedValue() > BlackjackTable.getAuctionPrice() && menu.getSelectedValue() <= BlackjackTable.getSeat(state.seatIndex).cash)
                {
                    BlackjackTable.placeBid(state.seatIndex, menu.getSelectedValue());
                    state.lastBidder = state.seatIndex;
                    state.auctionStep = 1;
                } else
                {
                    addMenuText(209);
                    addMenuText(210);
                    addMenuText(425);
                    addMenuText(8);
                    menu.layout();
                    state.menuDirty = true;
                    // Step 7 waits for the error box and then reopens the action menu.
                    state.auctionStep = 7;
                }
            }
            break;

        case 7:
            if(!state.menuDirty)
            {
                state.auctionStep = 4;
            }
            break;

        case 8:
            if(!state.menuDirty)
            {
                // Clearing seatIndex ends auction mode; handleBoardKey checks it to pick the state
                // for its back key. The game continues in state 37 when the current seat has left
                // the game, otherwise in state 13.
                state.seatIndex = -1;
                Player2 current = BlackjackTable.getCurrentSeat();
                if(current.outOfGame)
                {
                    state.setState(37);
                } else
                {
                    state.setState(13);
                }
            }
            break;
        }
    }

    /**
     * Reads the shop setup from application properties. MG_Impl chooses the mode: "static", "wap"
     * and "wapstatic" in any letter case give 1, 2 and 3, while a missing value, exactly "off", or
     * anything else gives 0. MG_PRODUCTS is a comma-separated list, and entries equal to a
     * productCodes entry are kept in order, at most three, while others are skipped.
     */
    public final void readAppProperties()
    {
        String impl = MonopolyCanvas.midlet.getAppProperty("MG_Impl");

        if (impl != null && !impl.equals("off")) {
            if (impl.toLowerCase().equals("static")) {
                implMode = 1;
            } else if (impl.toLowerCase().equals("wap")) {
                implMode = 2;
            } else if (impl.toLowerCase().equals("wapstatic")) {
                implMode = 3;
            } else {
                implMode = 0;
            }
        } else {
            implMode = 0;
        }

        if (implMode == 1) {
            // staticMode is fixed before the product list is read, so it stays true even if
            // implMode falls back to 0 below.
            staticMode = true;
        } else {
            staticMode = false;
        }
        productCount = 0;
        productIndexes = new int[ 3 ];

        String props = MonopolyCanvas.midlet.getAppProperty("MG_PRODUCTS");

        // A missing or empty list turns the shop off.
        if (props == null || props.equals("")) {
            implMode = 0;
        }

        if (implMode == 0)
            return;

        String tmpStr = null;
        // Example: a list holding productCodes[2], an unknown code and productCodes[0] gives
        // productIndexes {2, 0} and productCount 2. Duplicates are kept as separate entries, and
        // entries are compared whole, so spaces around the commas prevent a match.
        do {
            if (props.indexOf(',') != -1) {
                tmpStr = props.substring(0, props.indexOf(','));

                props = props.substring(props.indexOf(',') + 1);
            } else {
                tmpStr = props;
                props = null;
            }

            int c = -1;
            for (int p = 0; p < 3; p++) {
                if (tmpStr.equals(productCodes[p])) {
                    c = p;
                }
            }

            if (c != -1) {
                productIndexes[productCount] = c;
                productCount += 1;
            }

        }
        while ((props != null) && (productCount < 3));

        // No known product turns the shop off.
        if (productCount == 0)
            implMode = 0;
    }

    /**
     * Draws a triangle outline. height is rounded down to an even number, and w = height / 2,
     * negated when left so that the tip points left. The tip is at (x + w, y), and the back edge
     * at x - w runs from y - height to y + height. Height 9 becomes 8, with w = 4.
     */
    private static void drawArrow( ClipCanvas g, int x, int y, int height, int color, boolean left)
    {
        height &= ~1;
        int width = (height >> 1) * (left ? -1 : 1);
        g.drawLine( x + width, y, x - width, y - height, 0x5588);
        g.drawLine( x + width, y, x - width, y + height, 0x5588);
        g.drawLine( x - width, y - height, x - width, y + height, 0x5588);
    }

    public final void paintShop(ClipCanvas gfx)
    {
        "trying to paint more games state ".concat(String.valueOf(paintState));
        int slotPadding = 2;
        boolean isExpandedMode = state.bodyFont.measureText(MonopolyCanvas.getText(15 + productIndexes[selectedIndex])) > width;
        Sprite tempSprite = state.productSprite;
        tempSprite.setSequence(productIndexes[selectedIndex], 0);
        int itemWidth = state.productSprite.getWidth();
        int availableHeight = height - state.padY - 16 - (state.bodyFont.getHeight() << 2) - state.productSprite.getHeight();
        if(isExpandedMode)
            availableHeight -= state.bodyFont.getHeight();
        int spacing = availableHeight / 5;
        int y = 0;
        gfx.fillRect(null, 0xffffff);
        cursorRect.set(0, 0, width, state.bodyFont.getHeight() + slotPadding + slotPadding);
        gfx.fillRect(cursorRect, 0x5588);
        state.bodyFont.drawText(gfx, MonopolyCanvas.getText(0xb), width - state.bodyFont.measureText(MonopolyCanvas.getText(0xb)) >> 1, slotPadding);
        y += cursorRect.height;
        y += spacing;
        // paintState 3 stops after the header and draws only the sprite list.
        if(paintState == 3)
        {
            state.spriteList.drawAll(gfx);
            return;
        }
        if(paintState == 1)
        {
            // After key 4 the newly selected product is drawn first, then the one shown before,
            // (selectedIndex + 1) % productCount, both offset by state.slide over 350 ms.
            state.productSprite.draw(gfx, (width - itemWidth >> 1) + state.slide(0, -width, state.timer, 350, 0), y);
            state.productSprite.setSequence(productIndexes[(selectedIndex + 1) % productCount], 0);
            state.productSprite.draw(gfx, (width - itemWidth >> 1) + state.slide(width, 0, state.timer, 350, 0), y);
        } else
        if(paintState == 2)
        {
            // After key 5 the product shown before is selectedIndex - 1, wrapping to productCount
            // - 1.
            state.productSprite.draw(gfx, (width - itemWidth >> 1) + state.slide(0, width, state.timer, 350, 0), y);
            state.productSprite.setSequence(productIndexes[selectedIndex != 0 ? selectedIndex - 1 : productCount - 1], 0);
            state.productSprite.draw(gfx, (width - itemWidth >> 1) + state.slide(-width, 0, state.timer, 350, 0), y);
        } else
        if(paintState == 0)
        {
            state.productSprite.draw(gfx, width - itemWidth >> 1, y);
            if(productCount > 1)
            {
                // arrows pulse in and out over a 750 ms cycle
                int arrowShift = (width - itemWidth >> 2) * (state.shift >= 375 ? 750 - state.shift : state.shift) / 750 - (width - itemWidth >> 4);
                // arrowShift is a triangle wave. With width 176 and a 96 px sprite, (width -
                // itemWidth) >> 2 is 20, so shift 0 gives 0 - 5 = -5 and shift 375 gives 10 - 5 =
                // 5, moving the arrows by up to 5 px either way.
                drawArrow(gfx, (width - itemWidth >> 2) - arrowShift, y + (state.productSprite.getHeight() >> 1), width - itemWidth >> 2, 0x5588, true);
                drawArrow(gfx, width - (width - itemWidth >> 2) + arrowShift, y + (state.productSprite.getHeight() >> 1), width - itemWidth >> 2, 0x5588, false);
            }
        } else
        if(paintState == 4)
        {
            MonopolyCanvas.getText(0x1d, GameState.texts[0]);
            state.menuFont.drawText(gfx, GameState.texts[0], (width - state.bodyFont.measureText(GameState.texts[0])) >> 1, (y + (state.productSprite.getHeight() / 2) - state.bodyFont.getHeight()));
            MonopolyCanvas.getText(0x1e, GameState.texts[0]);
            state.menuFont.drawText(gfx, GameState.texts[0], (width - state.bodyFont.measureText(GameState.texts[0])) >> 1, (y + (state.productSprite.getHeight() / 2)));
        }
        y += state.productSprite.getHeight();
        y += spacing;
        if(paintState != 4)
        {
            if(isExpandedMode)
            {
                MonopolyCanvas.getText(18 + productIndexes[selectedIndex], GameState.texts[0]);
                state.menuFont.drawText(gfx, GameState.texts[0], width - state.bodyFont.measureText(GameState.texts[0]) >> 1, y + slotPadding);
                int tempY = y;
                tempY += state.bodyFont.getHeight();
                tempY += slotPadding;
                MonopolyCanvas.getText(21 + productIndexes[selectedIndex], GameState.texts[0]);
                state.menuFont.drawText(gfx, GameState.texts[0], width - state.bodyFont.measureText(GameState.texts[0]) >> 1, tempY + slotPadding);
                tempY += state.bodyFont.getHeight();
                tempY += slotPadding;
                tempY += spacing;
                y = tempY;
            } else
            {
                MonopolyCanvas.getText(15 + productIndexes[selectedIndex], GameState.texts[0]);
                state.menuFont.drawText(gfx, GameState.texts[0], width - state.bodyFont.measureText(GameState.texts[0]) >> 1, (y + slotPadding));
                int tempY = y;
                tempY += state.bodyFont.getHeight();
                tempY += slotPadding;
                tempY += slotPadding;
                tempY += spacing;
                y = tempY;
            }
        } else
        {
            int tempY = y;
            tempY += state.bodyFont.getHeight();
            tempY += slotPadding;
            tempY += slotPadding;
            tempY += spacing;
            y = tempY;

        }
        int buttonWidth = state.productSprite.getWidth();
        state.cursorSprite.setSequence(8, 0);
        ByteText tempText;

        // All buttons share one width: the widest of texts 0x18 to 0x1b plus four cursor sprite
        // widths and 4 px, and at least the sprite width.
        for(int i = 0; i <= 3; i++)
        {
            int t;
            if(i == 3)
            {
                tempText = MonopolyCanvas.getText(0x18, GameState.texts[0]);
            } else
            {
                tempText = MonopolyCanvas.getText(i + 0x19, GameState.texts[0]);
            }
            t = state.bodyFont.measureText(tempText);
            t += (state.cursorSprite.getWidth() << 2);
            t += 4;
            if(t > buttonWidth)
            {
                buttonWidth = t;
            }
        }

        for(int i = 0; i < 2; i++)
        {
            cursorRect.set(width - buttonWidth >> 1, y, buttonWidth, state.bodyFont.getHeight() + slotPadding + slotPadding);
            // A disabled button is skipped and takes up no space.
            if(isOptionEnabled(i))
            {
                // The prompt uses texts 0x50 and 0x51; otherwise button 0 shows 0x18 and button 1
                // shows text 25 + product.
                if(paintState == 4)
                {
                    if(i == 0)
                    {
                        state.menuText = MonopolyCanvas.getText(0x50);
                    } else
                    {
                        state.menuText = MonopolyCanvas.getText(0x51);
                    }
                } else
                if(i == 0)
                {
                    state.menuText = MonopolyCanvas.getText(0x18);
                } else
                {
                    state.menuText = MonopolyCanvas.getText(25 + productIndexes[selectedIndex]);
                }
                // The chosen button is filled, with light top and left lines, black bottom and
                // right lines, and cursor sprite frame 8 at its left.
                if(i == choice)
                {
                    gfx.fillRect(cursorRect, 0x5588);
                    gfx.drawLine(cursorRect.x + 1, cursorRect.y + 1, (cursorRect.x + cursorRect.width) - 1, cursorRect.y + 1, GameState.mix( 0x5588, 0xffffff));
                    gfx.drawLine(cursorRect.x + 1, cursorRect.y + 1, cursorRect.x + 1, (cursorRect.y + cursorRect.height) - 1, GameState.mix( 0x5588, 0xffffff));
                    gfx.drawLine(cursorRect.x, (cursorRect.y + cursorRect.height) - 1, (cursorRect.x + cursorRect.width) - 1, (cursorRect.y + cursorRect.height) - 1, 0);
                    gfx.drawLine((cursorRect.x + cursorRect.width) - 1, cursorRect.y, (cursorRect.x + cursorRect.width) - 1, (cursorRect.y + cursorRect.height) - 1, 0);
                    state.bodyFont.drawText(gfx, state.menuText, (width - state.menuFont.measureText(state.menuText)) >> 1, y + slotPadding);
                    state.cursorSprite.setSequence(8, 0);
                    state.cursorSprite.draw(gfx, (cursorRect.x + (state.cursorSprite.getWidth() >> 1) + 2), (cursorRect.y + ((cursorRect.height - state.cursorSprite.getHeight()) >> 1)));
                } else
                {
                    // The other buttons are only outlined.
                    gfx.drawFrame(cursorRect, 0x5588);
                    state.menuFont.drawText(gfx, state.menuText, (width - state.menuFont.measureText(state.menuText)) >> 1, y + slotPadding);
                }
                y += cursorRect.height;
                y += spacing;
            }
        }

    }

    /**
     * Key 13 backs out of paintStates 3 and 4 to 0, or otherwise leaves the shop for state 2. Keys
     * 2 and 3 move the button highlight (not in static mode), and 4 and 5 slide to the previous or
     * next product when idle with two or more products. 1 and 14 confirm. clampSelection then
     * corrects choice after every key except a shop exit.
     */
    public final void handleShopKey( int i)
    {
        switch( i)
        {
        case 13:
            if( paintState == 3 || paintState == 4)
            {
                paintState = 0;
                state.setMenuState(273, 271);
            } else
            {
                state.setState( 2);
                return;
            }
            break;

        case 2:
        case 3:
            if( staticMode)
                break;
            // Up decrements, and down increments only from below 1; clampSelection corrects a
            // value of -1 or a disabled button.
            if( i == 2)
                choice--;
            else
            if( choice < 1)
                choice++;
            break;

        case 4:
            if( productCount >= 2 && paintState == 0)
            {
                selectedIndex--;
                if( selectedIndex < 0)
                    selectedIndex = productCount - 1;
                // Starts the 350 ms slide that paintShop reads.
                state.timer = 350;
                paintState = 1;
            }
            break;

        case 5:
            if( productCount >= 2 && paintState == 0)
            {
                selectedIndex++;
                if( selectedIndex >= productCount)
                    selectedIndex = 0;
                state.timer = 350;
                paintState = 2;
            }
            break;

        case 14:
        case 1:
            if( choice >= 0 && choice <= 1)
                if( paintState == 0)
                {
                    // In static mode, or in mode 3 when the chosen button's URI property is
                    // missing or shorter than 4 characters, confirm shows paintState 3 instead of
                    // the prompt. Otherwise the prompt opens with its first button selected, and
                    // buyMode records which button led there.
                    if( staticMode || implMode == 3 && ((choice == 0 && (MonopolyCanvas.midlet.getAppProperty("MG_BUYURI_".concat(productCodes[productIndexes[selectedIndex]])) == null || MonopolyCanvas.midlet.getAppProperty("MG_BUYURI_".concat(productCodes[productIndexes[selectedIndex]])).length() < 4)) || (choice == 1 && (MonopolyCanvas.midlet.getAppProperty("MG_CATURI_".concat(productCodes[productIndexes[selectedIndex]])) == null || MonopolyCanvas.midlet.getAppProperty("MG_CATURI_".concat(productCodes[productIndexes[selectedIndex]])).length() < 4))))
                    {
                        paintState = 3;
                        state.setMenuState( 0x111, -1);
                    } else
                    {
                        if( choice == 0)
                            buyMode = true;
                        else
                            buyMode = false;
                        paintState = 4;
                        choice = 0;
                    }
                } else
                if( paintState == 4)
                    if( choice == 0)
                    {
                        String s;
                        if( buyMode)
                            s = "MG_BUYURI_".concat(productCodes[productIndexes[selectedIndex]]);
                        else
                            s = "MG_CATURI_".concat(productCodes[productIndexes[selectedIndex]]);
                        // Only a property value of 4 or more characters is passed to
                        // platformRequest. exitApp is called when the request returns true and
                        // again after the try block, whatever it returned. A SecurityException or
                        // ConnectionNotFoundException is caught and ignored.
                        if( MonopolyCanvas.midlet.getAppProperty(s) != null && MonopolyCanvas.midlet.getAppProperty(s).length() >= 4)
                        {
                            Rng.stopAll();
                            try
                            {
                                if( MonopolyCanvas.midlet.platformRequest(MonopolyCanvas.midlet.getAppProperty(s)))
                                {
                                    Rng.stopAll();
                                    resources.exitApp();
                                }
                            }
                            catch( SecurityException ignored)
                            {
                            }
                            catch( ConnectionNotFoundException ignored)
                            {
                            }
                            paintState = 0;
                            Rng.stopAll();
                            resources.exitApp();
                        }
                    } else
                    if( choice == 1)
                    {
                        // The second prompt button cancels back to the product and highlights the
                        // button that opened the prompt.
                        paintState = 0;
                        state.setMenuState( 0x111, 271);
                        if( buyMode)
                            choice = 0;
                        else
                            choice = 1;
                    }
            break;
        }
        clampSelection();
    }

    /**
     * Decides each button in order: mode 0 disables all, -1 is otherwise on, indexes outside 0..1
     * are off, and both prompt buttons are on in paintState 4. Then mode 1 shows only button 1,
     * and mode 3 shows button 1, plus button 0 when its BUYURI value is longer than 4 characters.
     * Mode 2 needs a URI value longer than 4 characters for each button.
     */
    private boolean isOptionEnabled( int button)
    {
        if( implMode == 0)
            return false;
        if( button == -1)
            return true;
        if( button < 0 || button > 1)
            return false;
        if( paintState == 4)
            return true;
        if( implMode == 1 && button == 0)
            return false;
        if( (implMode == 1 || implMode == 3) && button == 1)
            return true;
        if( implMode == 2)
        {
            if( button == 0 && MonopolyCanvas.midlet.getAppProperty("MG_BUYURI_".concat(productCodes[productIndexes[selectedIndex]])) != null && MonopolyCanvas.midlet.getAppProperty("MG_BUYURI_".concat(productCodes[productIndexes[selectedIndex]])).length() > 4)
                return true;
            return button == 1 && MonopolyCanvas.midlet.getAppProperty("MG_CATURI_".concat(productCodes[productIndexes[selectedIndex]])) != null && MonopolyCanvas.midlet.getAppProperty("MG_CATURI_".concat(productCodes[productIndexes[selectedIndex]])).length() > 4;
        }
        if( implMode == 3 && button == 0 && MonopolyCanvas.midlet.getAppProperty("MG_BUYURI_".concat(productCodes[productIndexes[selectedIndex]])) != null && MonopolyCanvas.midlet.getAppProperty("MG_BUYURI_".concat(productCodes[productIndexes[selectedIndex]])).length() > 4)
            return true;
        return false;
    }

    /**
     * choice is raised to at least 0. A disabled button flips to the other one, 0 to 1 and 1 to 0,
     * and the result is -1 when that one is disabled too. The menu state is updated except in
     * paintState 3.
     */
    final void clampSelection()
    {
        choice = Math.max( 0, choice);
        if( !isOptionEnabled( choice))
            choice = -(choice - 1);
        if( !isOptionEnabled( choice))
            choice = -1;
        if( paintState != 3)
            state.setMenuState( 0x111, choice != -1 ? 271 : -1);
    }

    /**
     * Adds item id with value arg and extra value 1.
     */
    private void addMenuCommand(int id, int arg) {
        this.menu.addItemIdWithValue(id, arg, 1);
    }

    /**
     * Adds a plain text item by id, without a value.
     */
    private void addMenuText(int id) {
        this.menu.addItemId(id);
    }

    /**
     * Adds an item from ready-made text.
     */
    private void addMenuTextObj(ByteText text) {
        this.menu.addItemText(text);
    }

    /**
     * Like addMenuCommand, with the extra value given by the caller.
     */
    private void addMenuCommandWithArgs(int id, int arg, int extra) {
        this.menu.addItemIdWithValue(id, arg, extra);
    }

    /**
     * Inserts ready-made text with value -1 and the given extra value.
     */
    private void addMenuItem(ByteText text, int arg, int extra) {
        menu.insertItem(text, -1, extra);
    }


}
