/*
 * Draws and animates the bottom player panel of a 320 by 240 screen. It shows one or two cars with
 * name, money and life tile count, speech boxes at the top and bottom, a spin-number box, and
 * timed wedding, baby and retirement popups with optional firework explosions. reset must run
 * before paint: it loads images the first time and clears the per-game state on every call. paint
 * only draws from the current fields, and updateAnimations, called each frame, advances the timers
 * and the money-flight state machine. Money flights are started by startMove, queueMove or
 * startChain; each one flies for 1500 ms and holds for 1000 ms before updateAnimations restores
 * the cars or starts the next step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameBoard {
    /**
     * Pastel inner fill colours for box colour sets 0 to 6, assigned in the static block and
     * copied into boxColors by reset.
     */
    private static int blueColor;
    private static int yellowColor;
    private static int greenColor;
    private static int orangeColor;
    private static int lightBlueColor;
    private static int redColor;
    private static int purpleColor;
    /**
     * x,y offset pairs from the HUD car's top-left to each of six peg positions; drawCarFull
     * doubles a slotOrder entry to pick a pair.
     */
    private static int[] cornerOffsets;
    /**
     * Order in which the six peg indexes are visited, so both the peg value and its position come
     * from the same slot.
     */
    private static int[] slotOrder;
    /**
     * Settings for the text cheat overlay in paint: cheatOffset is added to text page 209,
     * cheatValue picks the career card, cheatCount the house level, and cheatMode which popup to
     * preview.
     */
    public int cheatOffset;
    public int cheatValue;
    public int cheatCount;
    public int cheatMode;
    boolean cheatTextOn;
    boolean cheatNumberOn;
    boolean cheatRoundOn;
    boolean cheatShowOn;
    /**
     * Scratch buffer shared by every formatMoney call; each call clears it before writing digits
     * into it.
     */
    private static LazyString numberBuffer;
    /**
     * carA is drawn at the left slot carAX and carB at the right slot carBX, unless bankShown puts
     * the bank image there instead.
     */
    private Player3 carA;
    private Player3 carB;
    /**
     * Indexed by colour set: seven corner images, but arrows only for sets 0 to 4.
     */
    private SpriteImage[] boxCorners;
    private SpriteImage[] boxArrows;
    /**
     * Inner fill colour per colour set, used by drawFrame.
     */
    private int[] boxColors;
    private SpriteImage moneyIcon;
    private SpriteImage baseSprite;
    private SpriteImage bankImage;
    /**
     * Height of the bottom panel, measured up from the 240-pixel screen bottom; set once in reset.
     */
    private int panelHeight;
    /**
     * Top speech box state, laid out by showTopText and drawn by paint until topTimer expires.
     */
    private BitmapFont topTextRenderer;
    private Countdown topTimer;
    private boolean bankShown;
    private Label topText;
    private boolean topTextVisible;
    private int topArrowX;
    private int topY;
    private int topBoxX;
    private int topBoxY;
    private int topBoxWidth;
    private int topBoxHeight;
    private int topArrowIndex;
    /**
     * Bottom speech box state, laid out by showBottomText and always drawn at y 0.
     */
    private int bottomBoxX;
    private int bottomScroll;
    private int bottomBoxWidth;
    private int bottomBoxHeight;
    private Label bottomText;
    private boolean bottomTextVisible;
    private BitmapFont bottomTextRenderer;
    private Countdown bottomTimer;
    /**
     * Two-frame bill animation that flies between the cars during a money move; its first frame's
     * height also sets the arc height.
     */
    private FrameSequence flyingBills;
    /**
     * Car slot positions computed in reset from the panel height and the portrait image size.
     */
    private int carAX;
    private int carBX;
    private int carY;
    private int hudX;
    /**
     * Money-flight state. carMoving or fadeActive enable it, and moveElapsed counts milliseconds.
     * moveStart and moveDelta give the horizontal path, moveEnd the baseline y, and moveSpeed the
     * angle swept over 1500 ms. moveFrom, moveTo and moveCurrent hold the amount shown beside
     * carA.
     */
    private boolean carMoving;
    private int moveStart;
    private int moveDelta;
    private int moveElapsed;
    private int moveEnd;
    private int moveSpeed;
    private int moveFrameHeight;
    private int moveFrom;
    private int moveTo;
    private int moveCurrent;
    /**
     * Car references that updateAnimations and stopCars use to restore the panel after a move:
     * previousCar and carBackup go back into carA, and pendingCar is reinstalled as carB while a
     * flight runs.
     */
    private Player3 pendingCar;
    private Player3 previousCar;
    /**
     * hasPendingMove marks that queueMove has stored a second move (queuedCar, pendingValue,
     * pendingTarget) to start after the first one's hold.
     */
    private boolean hasPendingMove;
    private Player3 queuedCar;
    private Player3 lastPassedCar;
    private Player3 carBackup;
    private int pendingValue;
    private int pendingTarget;
    /**
     * Set once a flight passes 1500 ms, so the final amount is shown and the bill is hidden during
     * the hold.
     */
    private boolean skipAnimation;
    private boolean fadeActive;
    /**
     * Spin number shown by paintNumber; numberCentered selects numberX and numberY over the
     * default screen-centred position.
     */
    private int popupNumber;
    private int numberX;
    private int numberY;
    private boolean numberCentered;
    private Countdown numberTimer;
    private SpriteImage numberSprite;
    private boolean numberTimed;
    private boolean numberVisible;
    private SpriteImage churchImage;
    /**
     * Offsets of the bell, couple and heart animations inside the church picture.
     */
    private int bellX;
    private int bellY;
    private int coupleX;
    private int coupleY;
    private int heartX;
    private int heartY;
    private FrameSequence bellAnim;
    private FrameSequence coupleAnim;
    private FrameSequence heartAnim;
    private boolean weddingActive;
    private Countdown weddingTimer;
    private FrameSequence babyAnim;
    private boolean babyActive;
    private Countdown babyTimer;
    private FrameAnimation moneyBags;
    private boolean retireActive;
    private Countdown retireTimer;
    private SpriteImage mansionImage;
    private SpriteImage countryImage;
    private boolean retireMansion;
    /**
     * Bottom edge of the retire popup, written by paintRetire and returned by getRetireValue.
     */
    private int popupBottom;
    /**
     * Five firework slots. Each slot has a position, a start delay timer and a done flag that
     * tells whether its delay has already run out.
     */
    private FrameSequence[] explosions;
    private int[] explosionX;
    private int[] explosionY;
    private Countdown[] explosionTimers;
    private boolean[] explosionDone;
    /**
     * Smallest box height, twice the corner image height, so drawFrame never gets negative fill
     * sizes.
     */
    private int minRowHeight;
    private ImagePair cornerSet;
    private SpriteImage hudBox;
    private SpriteImage hudBlueBlip;
    private SpriteImage hudPinkBlip;
    private SpriteImage[] hudCars;
    /**
     * Size, position and picture padding of the current wedding, baby or retire popup; whichever
     * show method ran last sets them.
     */
    private int popupPadX;
    private int popupPadY;
    private int popupWidth;
    private int popupHeight;
    private int popupX;
    private int popupY;
    /**
     * Payment chain state. chainCars holds the payers first and the receiver at finalIndex.
     * remainingCount is the number of payers still to pay, taken from the end of the list.
     */
    private int finalIndex;
    private int amountEach;
    private int remainingCount;
    private Player3[] chainCars;
    private boolean chainActive;
    private boolean perChild;
    private boolean showBox;
    private boolean explosionsOn;
    boolean popupShown;
    /**
     * Scrolling list popup, created by showPopup and dropped by hidePopup.
     */
    private ScrollList popup;
    boolean cheatOverlay;
    private boolean initialized;
    private Label baby;
    private Label wedding;

    /**
     * Registers every image file this board uses with the cache; the explosion sequences are
     * registered only when fireworks are enabled.
     */
    static void loadImages(ImageCache images) {
        images.register("box_corner.png");
        images.register("box_arrow.png");
        images.register("purple_box_corner.png");
        images.register("purple_box_middle.png");
        images.register("icon_money.png");
        images.register("flyingBill01.png");
        images.register("flyingBill02.png");
        images.register("bank.png");
        images.register("spin_numbers.png");
        images.register("church.png");
        images.registerSequence("bell", ".png", 3, false, false);
        images.registerSequence("couple", ".png", 4, false, false);
        images.registerSequence("hearts", ".png", 2, false, false);
        images.registerSequence("baby", ".png", 6, false, false);
        images.register("retire_mansion.png");
        images.register("retire_country.png");
        images.registerSequence("retiremil", ".png", 5, false, false);
        images.register("g_hud_bluebox.png");
        images.register("g_hud_bluepeg.png");
        images.register("g_hud_pinkpeg.png");
        images.register("hud_car.png");
        if (GameCanvas2.instance.useFireworks) {
            images.registerSequence("explosionRed", ".png", 4, false, false);
            images.registerSequence("explosionYellow", ".png", 4, false, false);
        }
        images.register("purple_box_corner.png");
        images.register("purple_box_middle.png");
    }

    final void reset() {
        // The life icon is used both as the tile-count icon and as the sprite flown by
        // startCountdown.
        this.baseSprite = GameCanvas2.instance.lifeIcon;
        this.carB = (this.carA = null);
        this.pendingCar = null;
        this.previousCar = null;
        this.queuedCar = null;
        this.lastPassedCar = null;
        this.carBackup = null;
        // Every animation and popup flag is cleared, so nothing from an earlier game keeps flying
        // or showing after a reset.
        this.carMoving = (this.fadeActive = (this.hasPendingMove = (this.skipAnimation = (this.topTextVisible = (this.bottomTextVisible = (this.bankShown = (this.numberVisible = (this.weddingActive = (this.retireActive = (this.babyActive = (this.chainActive = false)))))))))));
        this.showBox = true;
        this.explosionsOn = (this.popupShown = (this.cheatOverlay = false));
        // The image loading below runs only once; later calls only clear the state above.
        if (this.initialized) {
            return;
        }
        this.cornerSet = new ImagePair();
        final ImageCache cache = GameCanvas2.instance.imageMgr;
        this.cornerSet.first = cache.getImage("purple_box_corner.png");
        this.cornerSet.second = cache.getImage("purple_box_middle.png");
        this.flyingBills = new FrameSequence();
        // With palette change each colour set gets its own fill colour; otherwise all seven sets
        // use the blue fill.
        if (GameCanvas2.instance.paletteChange) {
            this.boxColors[0] = GameBoard.blueColor;
            this.boxColors[1] = GameBoard.yellowColor;
            this.boxColors[2] = GameBoard.greenColor;
            this.boxColors[3] = GameBoard.orangeColor;
            this.boxColors[4] = GameBoard.lightBlueColor;
            this.boxColors[5] = GameBoard.redColor;
            this.boxColors[6] = GameBoard.purpleColor;
        } else {
            this.boxColors[0] = GameBoard.blueColor;
            this.boxColors[1] = GameBoard.blueColor;
            this.boxColors[2] = GameBoard.blueColor;
            this.boxColors[3] = GameBoard.blueColor;
            this.boxColors[4] = GameBoard.blueColor;
            this.boxColors[5] = GameBoard.blueColor;
            this.boxColors[6] = GameBoard.blueColor;
        }
        this.heartX = 10;
        this.heartY = 40;
        final ImageCache images = GameCanvas2.instance.imageMgr;
        this.boxCorners[0] = images.getImage("box_corner.png");
        this.boxArrows[0] = images.getImage("box_arrow.png");
        // A box must be at least twice the corner height tall for drawFrame's inner fill to have a
        // non-negative height.
        this.minRowHeight = 2 * this.boxCorners[0].getHeight();
        PaletteLoader palette = null;
        // Corners for sets 1 to 6 and arrows for sets 1 to 4 are recoloured copies of the set 0
        // images, made with the palette files.
        if (GameCanvas2.instance.paletteChange) {
            (palette = new PaletteLoader()).loadPalette("yellow.plf");
            this.boxCorners[1] = palette.repaletteImage("box_corner.png");
            palette.loadPalette("arrow_yellow.plf");
            this.boxArrows[1] = palette.repaletteImage("box_arrow.png");
            palette.loadPalette("green.plf");
            this.boxCorners[2] = palette.repaletteImage("box_corner.png");
            palette.loadPalette("arrow_green.plf");
            this.boxArrows[2] = palette.repaletteImage("box_arrow.png");
            palette.loadPalette("orange.plf");
            this.boxCorners[3] = palette.repaletteImage("box_corner.png");
            palette.loadPalette("arrow_orange.plf");
            this.boxArrows[3] = palette.repaletteImage("box_arrow.png");
            palette.loadPalette("lblue.plf");
            this.boxCorners[4] = palette.repaletteImage("box_corner.png");
            palette.loadPalette("arrow_blue.plf");
            this.boxArrows[4] = palette.repaletteImage("box_arrow.png");
            palette.loadPalette("red.plf");
            this.boxCorners[5] = palette.repaletteImage("box_corner.png");
            palette.loadPalette("purple.plf");
            this.boxCorners[6] = palette.repaletteImage("box_corner.png");
        } else {
            // Without palette change every set shares the set 0 corner, and sets 1 to 4 share the
            // set 0 arrow.
            int i = 1;
            while (i < 7) {
                this.boxCorners[i] = this.boxCorners[0];
                if (i <= 4) {
                    this.boxArrows[i] = this.boxArrows[0];
                }
                ++i;
            }
        }
        // A loader is needed for the HUD car recolouring even when no box recolouring happened.
        if (palette == null) {
            palette = new PaletteLoader();
        }
        // HUD car images in four colours, indexed by a car's colour field in drawCarFull, plus the
        // box and the two peg sprites.
        if (GameCanvas2.instance.hudCar) {
            this.hudCars = new SpriteImage[4];
            this.hudCars[0] = images.getImage("hud_car.png");
            palette.loadPalette("hud_car_yellow.plf");
            this.hudCars[1] = palette.repaletteImage("hud_car.png");
            palette.loadPalette("hud_car_blue.plf");
            this.hudCars[2] = palette.repaletteImage("hud_car.png");
            palette.loadPalette("hud_car_green.plf");
            this.hudCars[3] = palette.repaletteImage("hud_car.png");
            this.hudBox = images.getImage("g_hud_bluebox.png");
            this.hudBlueBlip = images.getImage("g_hud_bluepeg.png");
            this.hudPinkBlip = images.getImage("g_hud_pinkpeg.png");
        }
        this.moneyIcon = images.getImage("icon_money.png");
        this.bankImage = images.getImage("bank.png");
        this.flyingBills.start(300);
        this.flyingBills.add(images.getImage("flyingBill01.png"));
        this.flyingBills.add(images.getImage("flyingBill02.png"));
        this.numberSprite = images.getImage("spin_numbers.png");
        // Panel height depends on the soft key bar position and the portrait size, so the portrait
        // image must be present.
        final int bottom = GameCanvas2.instance.leftButton.baseY;
        SpriteImage portrait;
        if ((portrait = images.getImage("port1.png")) == null) {
            GameCore.fatal("can't find img!");
            return;
        }
        // Example: baseY 20 and a 90-pixel portrait give 20 + 30 + 23 = 73, so the panel starts at
        // y 167 and carY is 240 - 73 + 11 = 178.
        this.panelHeight = bottom + portrait.getHeight() / 3;
        this.panelHeight += 23;
        this.carY = 240 - this.panelHeight + 11;
        this.carAX = 7;
        // The right car slot sits one third of the portrait width in from the right edge, with the
        // same 7-pixel margin as the left slot.
        this.carBX = 320 - portrait.getWidth() / 3 - this.carAX;
        if (this.hudBox != null) {
            // The HUD box is right-aligned with the same margin as the cars.
            this.hudX = 320 - this.hudBox.getWidth() - this.carAX;
        }
        this.initialized = true;
    }

    /**
     * Draws a rounded box at x, y, size width by height, in colour set colorSet (0..6). The corner
     * image supplies all four corners through transformed region draws, and the straight edges are
     * filled with a pixel sampled from the corner image. Width and height must be at least twice
     * the corner size, or the fills get negative sizes.
     */
    final void drawFrame(final Painter painter, final int x, final int y, final int width, final int height, final int colorSet) {
        final int[] edgeColor = {0};
        final int edge;
        // edge is half the corner height (the edge thickness) and cornerSize the full corner
        // height, taken off both sides of the inner fill.
        final int cornerSize = (edge = this.boxCorners[colorSet].getHeight() / 2) << 1;
        // the border colour is sampled from the corner image
        this.boxCorners[colorSet].image.getRGB(edgeColor, 0, 1, 1, this.boxCorners[colorSet].getHeight() - 1, 1, 1);
        painter.setColor(this.boxColors[colorSet]);
        // Example: a 16-pixel corner gives edge 8 and cornerSize 16, so a 100 by 40 box gets an 84
        // by 24 inner fill at (x+8, y+8).
        painter.fillRect(x + edge, y + edge, width - cornerSize, height - cornerSize);
        final SpriteImage corner = this.boxCorners[colorSet];
        final int cornerWidth = this.boxCorners[colorSet].getWidth();
        final int cornerHeight = this.boxCorners[colorSet].getHeight();
        this.boxCorners[colorSet].draw(painter, x, y);
        // The one corner image is reused for the other three corners, offset by its own width and
        // height so they sit flush with the right and bottom edges.
        corner.drawRegionTransformed(painter, x + width - cornerWidth, y, 0, 0, cornerWidth, cornerHeight, 2);
        corner.drawRegionTransformed(painter, x, y + height - cornerHeight, 0, 0, cornerWidth, cornerHeight, 6);
        corner.drawRegionTransformed(painter, x + width - cornerWidth, y + height - cornerHeight, 0, 0, cornerWidth, cornerHeight, 7);
        // The straight border strips are edge pixels thick and run between the corners in the
        // sampled border colour.
        painter.setColor(edgeColor[0]);
        painter.fillRect(x + edge, y, width - cornerSize, edge);
        painter.fillRect(x + edge, y + height - edge, width - cornerSize, edge);
        painter.fillRect(x, y + cornerHeight, edge, height - (cornerWidth << 1));
        painter.fillRect(x + width - edge, y + cornerHeight, edge, height - (cornerWidth << 1));
    }

    /**
     * Drawing order sets what overlaps: panel, cars, speech boxes, money flight, spin number, one
     * popup, explosions, the scroll popup, then the cheat banners on top.
     */
    final void paint(final Painter painter) {
        // The panel is anchored to the bottom of the 240-pixel screen.
        final int panelTop = 240 - this.panelHeight;
        final int panelHeight = this.panelHeight;
        if (this.showBox) {
            // bottom panel: top corners, tiled top edge, side borders and bottom strip
            final int cornerWidth = this.cornerSet.first.getWidth();
            final int cornerHeight = this.cornerSet.first.getHeight();
            painter.setColor(16382134);
            painter.fillRect(1, panelTop + 3, 318, panelHeight - 4);
            this.cornerSet.first.draw(painter, 0, panelTop);
            // The middle image is tiled between the two top corners; the right corner is the left
            // one drawn with transform 2.
            this.cornerSet.second.tileFill(painter, cornerWidth + 0, panelTop, 320 - (cornerWidth << 1), this.cornerSet.second.getHeight());
            this.cornerSet.first.drawRegionTransformed(painter, 320 - cornerWidth, panelTop, 0, 0, cornerWidth, cornerHeight, 2);
            final int sideTop = panelTop + cornerHeight;
            painter.setColor(8720219);
            painter.fillRect(0, sideTop, 3, panelHeight - cornerHeight);
            painter.fillRect(317, sideTop, 3, panelHeight - cornerHeight);
            painter.setColor(0);
            painter.drawLine(3, sideTop, 3, sideTop + panelHeight - cornerHeight);
            painter.drawLine(317, sideTop, 317, sideTop + panelHeight - cornerHeight);
            painter.setColor(8720219);
            painter.fillRect(0, panelTop + panelHeight - 16, 320, 16);
            painter.setColor(0);
            painter.drawLine(3, panelTop + panelHeight - 16, 317, panelTop + panelHeight - 16);
        }
        // With bankShown the bank image takes carB's slot, right-aligned with the same margin as
        // carA.
        if (this.carA != null || this.carB != null) {
            final int carY = this.carY;
            this.drawCarFull(painter, this.carAX, carY, this.carA, true, true);
            if (this.bankShown) {
                this.bankImage.draw(painter, 320 - this.bankImage.getWidth() - this.carAX, carY);
            } else if (this.carB != null) {
                this.carB.draw(painter, this.carBX - 4, carY, true, true, true);
            }
        }
        if (this.topTextVisible) {
            this.boxArrows[this.topArrowIndex].draw(painter, this.topArrowX, this.topY);
            this.drawFrame(painter, this.topBoxX, this.topBoxY, this.topBoxWidth, this.topBoxHeight, this.topArrowIndex);
            // The shared fonts are switched to alignment 2 only for the centred text and set back
            // to 0 so other callers are not affected.
            this.topTextRenderer.alignment = 2;
            this.topTextRenderer.drawSequence(painter, this.topText, this.topBoxX + this.topBoxWidth / 2, this.topBoxY + (this.topBoxHeight - this.topText.height) / 2);
            this.topTextRenderer.alignment = 0;
            // The spin number is switched off whenever the top speech box is drawn.
            this.numberVisible = false;
        }
        if (this.bottomTextVisible) {
            this.drawFrame(painter, this.bottomBoxX, 0, this.bottomBoxWidth, this.bottomBoxHeight, 0);
            this.bottomTextRenderer.alignment = 2;
            this.bottomTextRenderer.drawSequence(painter, this.bottomText, this.bottomBoxX + this.bottomBoxWidth / 2, 0 + (this.bottomBoxHeight - this.bottomText.height) / 2);
            this.bottomTextRenderer.alignment = 0;
        }
        if (this.carMoving || this.fadeActive) {
            // the bill travels along an arc between the two cars
            final int billX = this.moveStart + this.moveElapsed * this.moveDelta / 1500;
            // The angle sweeps from 0 to moveSpeed (180 degrees in fixed point) over 1500 ms, so
            // the sine rises and falls and the bill peaks one frame height above moveEnd at 750
            // ms.
            final int angle = 0 + this.moveElapsed * this.moveSpeed / 1500;
            final int lift = MathUtil.mul(MathUtil.sin(angle), MathUtil.toFixed(this.moveFrameHeight));
            final int billY = this.moveEnd - MathUtil.fromFixed(lift);
            final int span = this.moveTo - this.moveFrom;
            if (this.carMoving) {
                int shown;
                // The shown amount moves linearly over the flight, e.g. from 1000 to 3000 is 2000
                // at 750 ms; during the hold it stays at moveTo.
                if (this.skipAnimation) {
                    shown = this.moveTo;
                } else {
                    shown = this.moveFrom + this.moveElapsed * span / 1500;
                }
                this.moveCurrent = shown;
                // pendingCar is put back as carB on every frame of the flight, which also clears
                // bankShown.
                if (this.pendingCar != null) {
                    this.setSecondCar(this.pendingCar);
                }
                if (!this.skipAnimation) {
                    this.flyingBills.current().draw(painter, billX, billY);
                }
            } else {
                // A countdown flight from startCountdown draws the life icon along the arc instead
                // of the bill.
                this.baseSprite.draw(painter, billX, billY);
            }
        }
        if (this.numberVisible) {
            this.paintNumber(painter);
        }
        // Only one of the three popups is painted, with wedding before retire before baby.
        if (this.weddingActive) {
            this.paintWedding(painter);
        } else if (this.retireActive) {
            this.paintRetire(painter);
        } else if (this.babyActive) {
            this.paintBaby(painter);
        }
        if (this.explosionsOn) {
            this.paintExplosions(painter);
        }
        if (this.popupShown) {
            final int x = this.popup.x;
            final int y = this.popup.y;
            final int width = this.popup.width;
            final int height = this.popup.height;
            final int cornerWidth = this.boxCorners[0].getWidth();
            final int cornerHeight = this.boxCorners[0].getHeight();
            // The popup's frame extends one corner width and height around the list bounds on each
            // side.
            this.drawFrame(painter, x - cornerWidth, y - cornerHeight, width + (cornerWidth << 1), height + (cornerHeight << 1), 0);
            this.popup.draw(painter);
        }
        // Each enabled cheat part is rebuilt and drawn on every frame while the overlay is on.
        if (this.cheatOverlay) {
            final BitmapFont font = GameCanvas2.instance.defaultFont;
            if (this.cheatTextOn) {
                // Duration -1 keeps the text up (showBottomText turns it into 1000000 ms); the
                // page shown is 209 plus cheatOffset.
                this.showBottomText(0, TextRenderer.getPageByIndex(209 + this.cheatOffset, null), font, -1);
            }
            if (this.cheatNumberOn) {
                final CareerCard card = CareerCard.create(this.cheatValue);
                final ItemListScreen itemListScreen = new ItemListScreen();
                itemListScreen.init(-1);
                itemListScreen.showBackdrop = false;
                itemListScreen.setItem(card);
                // The card is centred horizontally on the 320-pixel screen, 10 pixels from the
                // top.
                itemListScreen.drawCard(painter, 0, (320 - itemListScreen.cardWidth) / 2, 10);
            }
            if (this.cheatRoundOn) {
                final HouseCard house = HouseCard.forLevel(this.cheatCount);
                final SelectionScreen selectionScreen = new SelectionScreen();
                selectionScreen.init(-1);
                selectionScreen.showBackdrop = false;
                house.layout(175);
                selectionScreen.initSingle(house, 200);
                selectionScreen.drawCard(painter, 0, (320 - selectionScreen.cardWidth) / 2, 10);
            }
            if (this.cheatShowOn) {
                // cheatMode 0 previews the wedding, 1 the baby, 2 the mansion retirement and 3 the
                // country retirement; any other value shows nothing.
                switch (this.cheatMode) {
                case 0: {
                    this.showWedding(-1);
                    this.paintWedding(painter);
                    break;
                }
                case 1: {
                    this.showBaby(-1);
                    this.paintBaby(painter);
                    break;
                }
                case 2: {
                    this.showRetire(-1, true);
                    this.paintRetire(painter);
                    break;
                }
                case 3: {
                    this.showRetire(-1, false);
                    this.paintRetire(painter);
                    break;
                }
                default:
                    break;
                }
            }
            painter.setColor(0);
            painter.fillRect(0, 200, 320, 20);
            painter.setColor(65280);
            painter.graphics.drawString("Cheat Mode ON: Texts", 160, 200, Graphics.TOP | Graphics.HCENTER);
        }
        // The wheel cheat banner sits at y 180, just above the text cheat banner at y 200, so both
        // can show.
        if (GameCanvas2.instance.wheelCheat) {
            painter.setColor(0);
            painter.fillRect(0, 180, 320, 20);
            painter.setColor(65280);
            painter.graphics.drawString("Cheat Mode ON: Wheel Spin", 160, 180, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * The wedding popup: a frame, the church picture inset by half the padding, and the bell,
     * couple and heart animations at fixed offsets inside it.
     */
    private void paintWedding(final Painter painter) {
        final int popupX = this.popupX;
        final int popupY = this.popupY;
        this.drawFrame(painter, popupX, popupY, this.popupWidth, this.popupHeight, 0);
        final int padX = this.popupPadX / 2;
        final int padY = this.popupPadY / 2;
        final int pictureX = popupX + padX;
        final int pictureY = popupY + padY;
        this.churchImage.draw(painter, pictureX, pictureY);
        this.bellAnim.current().draw(painter, pictureX + this.bellX, pictureY + this.bellY);
        this.coupleAnim.current().draw(painter, pictureX + this.coupleX, pictureY + this.coupleY);
        this.heartAnim.current().draw(painter, pictureX + this.heartX, pictureY + this.heartY);
        // The caption is centred in the space between the screen top and the picture top.
        drawCaption(painter, this.wedding, pictureY);
        this.paintExplosions(painter);
    }

    /**
     * The baby popup draws the current baby frame inside the frame, with its caption above.
     */
    private void paintBaby(final Painter painter) {
        final int popupX = this.popupX;
        final int popupY = this.popupY;
        this.drawFrame(painter, popupX, popupY, this.popupWidth, this.popupHeight, 0);
        final int padX = this.popupPadX / 2;
        final int padY = this.popupPadY / 2;
        final int pictureX = popupX + padX;
        final int pictureY = popupY + padY;
        this.babyAnim.current().draw(painter, pictureX, pictureY);
        drawCaption(painter, this.baby, pictureY);
        this.paintExplosions(painter);
    }

    private void paintRetire(final Painter painter) {
        final int popupX = this.popupX;
        final int popupY = this.popupY;
        this.drawFrame(painter, popupX, popupY, this.popupWidth, this.popupHeight, 0);
        // This bottom edge is kept for getRetireValue, so it is only set once the retire popup has
        // been painted.
        this.popupBottom = popupY + this.popupHeight;
        final int padX = this.popupPadX / 2;
        final int padY = this.popupPadY / 2;
        final int pictureX = popupX + padX;
        final int pictureY = popupY + padY;
        int bagsX;
        int bagsY;
        // The money bag animation is centred horizontally on the picture and sits on its bottom
        // edge; e.g. a 120-pixel picture and a 40-pixel bag give bagsX = pictureX + 40.
        if (this.retireMansion) {
            this.mansionImage.draw(painter, pictureX, pictureY);
            bagsX = pictureX + (this.mansionImage.getWidth() - this.moneyBags.frameAt(0).getWidth()) / 2;
            bagsY = pictureY + this.mansionImage.getHeight() - this.moneyBags.frameAt(0).getHeight();
        }
        else {
            this.countryImage.draw(painter, pictureX, pictureY);
            bagsX = pictureX + (this.countryImage.getWidth() - this.moneyBags.frameAt(0).getWidth()) / 2;
            bagsY = pictureY + this.countryImage.getHeight() - this.moneyBags.frameAt(0).getHeight();
        }
        this.moneyBags.currentFrame().draw(painter, bagsX, bagsY);
        this.paintExplosions(painter);
    }

    /**
     * Sets carA and keeps any saved previousCar and carBackup, so a running move can still restore
     * them.
     */
    final void setCar(final Player3 car) {
        this.setCarKeep(car, false);
    }

    /**
     * With forget set the saved cars are dropped, so neither updateAnimations nor stopCars will
     * put an older car back; a null car returns before that, so forget has no effect then.
     */
    final void setCarKeep(final Player3 carA, final boolean forget) {
        this.carA = carA;
        if (carA == null) {
            return;
        }
        if (forget) {
            this.previousCar = null;
            this.carBackup = null;
        }
    }

    /**
     * Setting a second car always hides the bank image.
     */
    final void setSecondCar(final Player3 carB) {
        this.carB = carB;
        this.bankShown = false;
    }

    /**
     * Shows a speech box whose arrow tip is centred on arrowX at y, with the box directly below
     * the arrow. Text wraps at 280 pixels minus six characters of padding. The box is at least two
     * corner heights tall and is shifted to stay inside the 320-pixel width.
     */
    final void showTopText(final int arrowX, final int y, final ByteText text, final BitmapFont topTextRenderer, final int duration, final int topArrowIndex) {
        this.topTextRenderer = topTextRenderer;
        this.topText.setText(text);
        this.topTimer.start(duration);
        this.topTextVisible = true;
        // topArrowX is the arrow's left edge, taken from the set 0 arrow width whatever
        // topArrowIndex is.
        this.topArrowX = arrowX - this.boxArrows[0].getWidth() / 2;
        this.topY = y;
        this.topArrowIndex = topArrowIndex;
        // Example: emWidth 6 gives a 36-pixel margin, so text wraps at 244; a wrapped width of 150
        // makes a 186-pixel box.
        final int margin = this.topTextRenderer.emWidth * 6;
        this.topText.wrap(this.topTextRenderer, 280 - margin);
        final int height = this.topText.height;
        this.topBoxWidth = this.topText.width + margin;
        // Box height is the text height plus two line heights, raised to minRowHeight when
        // smaller.
        if ((this.topBoxHeight = height + (this.topTextRenderer.lineHeight << 1)) < this.minRowHeight) {
            this.topBoxHeight = this.minRowHeight;
        }
        // The box is centred horizontally on topArrowX, then clamped to the 0 to 320 range.
        this.topBoxX = this.topArrowX - this.topBoxWidth / 2;
        // The box starts directly under the arrow image for the chosen colour set.
        this.topBoxY = this.topY + this.boxArrows[this.topArrowIndex].getHeight();
        if (this.topBoxX < 0) {
            this.topBoxX = 0;
        }
        else if (this.topBoxX + this.topBoxWidth > 320) {
            this.topBoxX = 320 - this.topBoxWidth;
        }
    }

    final void hideTopTextNow() {
        this.topTextVisible = false;
    }

    /**
     * Lays out a box centred horizontally and drawn at y 0 by paint; the first argument is not
     * read.
     */
    final void showBottomText(final int unused, final ByteText text, final BitmapFont bottomTextRenderer, int duration) {
        this.bottomTextRenderer = bottomTextRenderer;
        this.bottomText.setText(text);
        final int margin = this.bottomTextRenderer.emWidth * 6;
        this.bottomText.wrap(this.bottomTextRenderer, 280 - margin);
        // Duration -1 becomes 1000000 ms, so the box stays until hideBottomText or reset.
        if (duration == -1) {
            duration = 1000000;
        }
        this.bottomTimer.start(duration);
        this.bottomTextVisible = true;
        this.bottomScroll = 0;
        final int height = this.bottomText.height;
        this.bottomBoxWidth = this.bottomText.width + margin;
        // The same sizing rule as the top box: text height plus two line heights, at least
        // minRowHeight.
        if ((this.bottomBoxHeight = height + (this.bottomTextRenderer.lineHeight << 1)) < this.minRowHeight) {
            this.bottomBoxHeight = this.minRowHeight;
        }
        this.bottomBoxX = (320 - this.bottomBoxWidth) / 2;
    }

    final void hideBottomText() {
        this.bottomTextVisible = false;
    }

    final void updateAnimations() {
        // Speech boxes close by themselves when their timers expire.
        if (this.topTextVisible && this.topTimer.isExpired()) {
            this.topTextVisible = false;
        }
        if (this.bottomTextVisible && this.bottomTimer.isExpired()) {
            this.bottomTextVisible = false;
        }
        // Flight timeline: 0 to 1500 ms the bill flies, 1500 to 2500 ms it holds with
        // skipAnimation set, and at 2500 ms the queued second move starts or the move ends.
        if (this.carMoving) {
            this.moveElapsed += GameCanvas2.instance.getFrameDelta();
            if (this.moveElapsed >= 1500) {
                // After a queueMove hold the stored second move starts. With no queued car it runs
                // from carB's slot toward carA with no car in carA; otherwise queuedCar becomes
                // carA and the bill flies toward carB. The bank stays shown in both cases.
                if (this.hasPendingMove) {
                    if (this.moveElapsed >= 2500) {
                        this.hasPendingMove = false;
                        this.skipAnimation = false;
                        Player3 nextCar;
                        boolean towardsB;
                        if (this.queuedCar == null) {
                            nextCar = null;
                            towardsB = false;
                            this.bankShown = true;
                        }
                        else {
                            nextCar = this.queuedCar;
                            towardsB = true;
                            this.bankShown = true;
                        }
                        // startMoveWith resets moveElapsed and saves the current carA as
                        // previousCar, so this second step restores through the normal end branch.
                        this.startMoveWith(towardsB, this.pendingValue, nextCar, this.pendingTarget, null);
                    }
                    else {
                        this.skipAnimation = true;
                    }
                }
                else if (this.moveElapsed >= 2500) {
                    this.carMoving = false;
                    this.bankShown = false;
                    // One chain step finished: the money is transferred from the current giver to
                    // the receiver at finalIndex. The next giver is then started, or the chain
                    // ends when no givers remain.
                    if (this.chainActive) {
                        final Player3 receiver = this.chainCars[this.finalIndex];
                        final Player3 giver = this.chainCars[this.remainingCount - 1];
                        int amount;
                        if (this.perChild) {
                            // With perChild the amount is amountEach times the giver's
                            // countChildren; otherwise every giver pays the flat amountEach.
                            amount = giver.countChildren() * this.amountEach;
                        }
                        else {
                            amount = this.amountEach;
                        }
                        receiver.addMoney(amount);
                        giver.addMoney(-amount);
                        // Payers are used from the end of chainCars toward index 0, and the
                        // receiver stays at finalIndex throughout.
                        --this.remainingCount;
                        if (this.remainingCount <= 0) {
                            this.chainActive = false;
                            this.setSecondCar(null);
                            this.carMoving = false;
                        }
                        else {
                            final Player3 nextGiver = this.chainCars[this.remainingCount - 1];
                            int nextAmount;
                            if (this.perChild) {
                                nextAmount = nextGiver.countChildren() * this.amountEach;
                            }
                            else {
                                nextAmount = this.amountEach;
                            }
                            // Example: a receiver with 2000 and a next payment of 500 animates
                            // from 2000 to 2500; the money itself moves only when that step ends.
                            final int money = receiver.money;
                            // The receiver's amount is animated from its current money up by the
                            // next giver's payment, with the giver shown as the second car.
                            this.startMoveWith(false, money, receiver, money + nextAmount, nextGiver);
                        }
                    }
                    else {
                        // A plain move ends by restoring carA, first from previousCar and then
                        // from carBackup, so a saved backup wins. The queued references are
                        // cleared and carB is removed.
                        if (this.previousCar != null) {
                            this.setCarKeep(this.previousCar, false);
                            this.previousCar = null;
                        }
                        if (this.carBackup != null) {
                            this.setCarKeep(this.carBackup, false);
                            this.setSecondCar(null);
                            this.carBackup = null;
                        }
                        this.queuedCar = null;
                        this.lastPassedCar = null;
                        this.pendingCar = null;
                        this.setSecondCar(null);
                    }
                }
                else {
                    this.skipAnimation = true;
                }
            }
        }
        // The countdown flight shares moveElapsed but has no hold; it ends at 1500 ms and removes
        // carB.
        if (this.fadeActive) {
            this.moveElapsed += GameCanvas2.instance.getFrameDelta();
            if (this.moveElapsed >= 1500) {
                this.fadeActive = false;
                this.carB = null;
            }
        }
        // Only a number shown with a duration times out; an untimed one stays until hidden.
        if (this.numberVisible && this.numberTimed && this.numberTimer.isExpired()) {
            this.numberVisible = false;
        }
        // Only the popup that paint shows is timed out here, in the same wedding, retire, baby
        // priority; a lower one waits until the higher one ends.
        if (this.weddingActive) {
            if (this.weddingTimer.isExpired()) {
                this.weddingActive = false;
                return;
            }
        }
        else if (this.retireActive) {
            if (this.retireTimer.isExpired()) {
                this.retireActive = false;
                return;
            }
        }
        else if (this.babyActive && this.babyTimer.isExpired()) {
            this.babyActive = false;
        }
    }

    public final boolean isCarMoving() {
        return this.carMoving;
    }

    /**
     * Cancels a move at once: every car involved is set to mode 0, saved cars are put back into
     * carA, and carB and all queued references are cleared.
     */
    public final void stopCars() {
        if (this.previousCar != null) {
            if (this.carA != null) {
                this.carA.setMode(0);
            }
            this.previousCar.setMode(0);
            this.setCarKeep(this.previousCar, false);
            this.previousCar = null;
        }
        if (this.carBackup != null) {
            this.carBackup.setMode(0);
            if (this.carA != null) {
                this.carA.setMode(0);
            }
            this.setCarKeep(this.carBackup, false);
            this.setSecondCar(null);
            this.carBackup = null;
        }
        if (this.carB != null) {
            this.carB.setMode(0);
        }
        this.queuedCar = null;
        this.lastPassedCar = null;
        this.pendingCar = null;
        this.setSecondCar(null);
    }

    // Formats an amount in groups of three digits.
    static void formatMoney(int amount, final LazyString out) {
        // Example: 1234567 has two thousand groups and becomes 1, separator, 234, separator, 567.
        // Lower groups are padded to three digits, so 1005 becomes 1, separator, 005.
        final LazyString separatorText = GameCanvas2.instance.thousandsSeparator;
        int groups = 0;
        int rest = amount;
        if (amount < 0) {
            GameBoard.numberBuffer.setText("-");
            amount = -amount;
        }
        else {
            GameBoard.numberBuffer.setText("");
        }
        // groups counts how many times the magnitude can be divided by 1000; rest keeps the sign,
        // but truncating division gives the same count.
        while ((rest /= 1000) != 0) {
            ++groups;
        }
        int divisor = 1;
        int remaining = amount;
        if (amount == 0) {
            GameBoard.numberBuffer.appendString("0");
            // The digit string, with any leading minus, is passed with the game's currency pattern
            // to out.format.
            out.format(GameCanvas2.instance.currencyPattern.asBytes(), GameBoard.numberBuffer.asBytes());
            return;
        }
        // Amounts below 100 are written as is, without zero padding.
        if (amount < 100) {
            GameBoard.numberBuffer.appendInt(amount);
            out.format(GameCanvas2.instance.currencyPattern.asBytes(), GameBoard.numberBuffer.asBytes());
            return;
        }
        if (groups != 0) {
            for (int k = 0; k < groups; ++k) {
                divisor *= 1000;
            }
            // divisor starts at 1000 raised to groups and drops by 1000 per step, peeling off one
            // group at a time from the top.
            for (int l = 0; l < groups; ++l) {
                final int part = remaining / divisor;
                if (l != 0) {
                    if (part < 10) {
                        GameBoard.numberBuffer.appendString("00");
                    }
                    else if (part < 100) {
                        GameBoard.numberBuffer.appendString("0");
                    }
                }
                GameBoard.numberBuffer.appendInt(part);
                GameBoard.numberBuffer.appendFromString(separatorText);
                remaining -= part * divisor;
                divisor /= 1000;
            }
        }
        // After the loop divisor is 1, so last is the lowest group; it always gets padding, which
        // is harmless for 100 to 999 because those have no padding to add.
        final int last;
        if ((last = remaining / divisor) < 10) {
            GameBoard.numberBuffer.appendString("00");
        }
        else if (last < 100) {
            GameBoard.numberBuffer.appendString("0");
        }
        GameBoard.numberBuffer.appendInt(last);
        out.format(GameCanvas2.instance.currencyPattern.asBytes(), GameBoard.numberBuffer.asBytes());
    }

    /**
     * Gives the x where a car's text column starts: its padded width plus a 6-pixel gap after x,
     * or 0 when there is no car.
     */
    private static int calcCarEnd(final int x, final Player3 car) {
        if (car != null) {
            return x + car.getPaddedWidth() + 6;
        }
        return 0;
    }

    /**
     * Starts the life icon flight from carB's slot to the start of carA's text column, ending one
     * line height above carA's padded bottom; the amount fields are not touched.
     */
    final void startCountdown() {
        this.fadeActive = true;
        this.moveStart = this.carBX;
        this.moveDelta = calcCarEnd(this.carAX, this.carA) - this.carBX;
        final int panelTop = 240 - this.panelHeight;
        int endY;
        if (this.carA != null) {
            endY = panelTop + this.carA.getPaddedHeight() - GameCanvas2.instance.defaultFont.lineHeight;
        }
        else {
            endY = 0;
        }
        this.moveEnd = endY;
        this.moveSpeed = MathUtil.fromDegrees(180);
        this.moveFrameHeight = this.flyingBills.get(0).getHeight();
        this.moveElapsed = 0;
    }

    /**
     * A move with no second car shown.
     */
    final void startMove(final boolean towardsB, final int moveFrom, final Player3 car, final int moveTo) {
        this.startMoveWith(towardsB, moveFrom, car, moveTo, null);
    }

    /**
     * Starts a 1500 ms money flight. towardsB true flies from carA's slot to carB's slot, false the other
     * way. carKeep becomes carA and shows an amount going from moveFrom to moveTo. The car
     * previously in carA is kept in previousCar so updateAnimations can restore it.
     */
    final void startMoveWith(final boolean towardsB, final int moveFrom, final Player3 carKeep, final int moveTo, final Player3 pendingCar) {
        // Clearing skipAnimation makes the amount animate again and the bill show from the start.
        this.skipAnimation = false;
        this.previousCar = this.carA;
        this.setCarKeep(carKeep, false);
        this.pendingCar = pendingCar;
        // The given second car replaces carB for the whole flight.
        if (pendingCar != null) {
            this.setSecondCar(pendingCar);
        }
        this.carMoving = true;
        this.moveElapsed = 0;
        if (towardsB) {
            this.moveStart = this.carAX;
            this.moveDelta = this.carBX - this.carAX;
        }
        else {
            this.moveStart = this.carBX;
            this.moveDelta = this.carAX - this.carBX;
        }
        // The arc's baseline puts the bill's vertical centre at carY.
        this.moveEnd = this.carY - this.flyingBills.get(0).getHeight() / 2;
        this.moveSpeed = MathUtil.fromDegrees(180);
        this.moveFrameHeight = this.flyingBills.get(0).getHeight();
        this.moveFrom = moveFrom;
        this.moveTo = moveTo;
        this.moveCurrent = moveFrom;
        // carA gets mode 1 when its amount rises and 2 when it falls or stays the same; a second
        // car gets the opposite mode.
        if (moveTo > moveFrom) {
            this.setCarMode(1);
        }
        else {
            this.setCarMode(2);
        }
        if (pendingCar != null) {
            if (moveFrom > moveTo) {
                this.setSecondCarMode(1);
                return;
            }
            this.setSecondCarMode(2);
        }
    }

    /**
     * Starts a move for car now and records a second move (pendingValue to pendingTarget for
     * queuedCar) to begin after this one's hold. The current carA is saved in carBackup and put
     * back when the chain of two ends. unused is not used here.
     */
    final void queueMove(final Player3 unused, final Player3 car, final int moveFrom, final int moveTo, final Player3 queuedCar, final int pendingValue, final int pendingTarget) {
        this.hasPendingMove = true;
        this.skipAnimation = false;
        // carA is saved before startMoveWith replaces it, so updateAnimations can put it back
        // after both moves.
        this.carBackup = this.carA;
        this.bankShown = true;
        this.startMoveWith(false, moveFrom, car, moveTo, null);
        // These are read by updateAnimations when the first move's hold ends.
        this.queuedCar = queuedCar;
        this.lastPassedCar = null;
        this.pendingValue = pendingValue;
        this.pendingTarget = pendingTarget;
    }

    final void markBankShown() {
        this.bankShown = true;
    }

    /**
     * Duration -1 leaves the number untimed; in both cases it is drawn centred on screen.
     */
    final void showNumber(final int popupNumber, final int duration) {
        this.numberCentered = false;
        this.popupNumber = popupNumber;
        if (duration != -1) {
            this.numberTimed = true;
            this.numberTimer.start(duration);
        }
        else {
            this.numberTimed = false;
        }
        this.numberVisible = true;
    }

    final void showNumberAt(final int popupNumber, final int centerX, final int y) {
        this.numberCentered = true;
        this.popupNumber = popupNumber;
        this.numberVisible = true;
        // centerX is the horizontal centre: the box starts one average digit cell to its left.
        final int cellWidth = this.numberSprite.getWidth() / 10;
        // Example: a 160-pixel strip gives a 16-pixel cell, so numberX is centerX - 16 while the
        // box is 42 wide. numberTimed and numberTimer keep whatever the last showNumber set.
        this.numberX = centerX - (cellWidth << 1) / 2;
        this.numberY = y;
    }

    final void resetNumber() {
        this.numberCentered = false;
        // Shows the engine's current spin untimed at the default centred position.
        this.showNumber(GameCanvas2.instance.getEngine().getSpin(), -1);
    }

    final void hideNumber() {
        this.numberVisible = false;
        this.numberCentered = false;
    }

    /**
     * Does nothing when there is no carA.
     */
    final void setCarMode(final int mode) {
        if (this.carA != null) {
            this.carA.setMode(mode);
        }
    }

    /**
     * Needs a carB; startMoveWith calls it only after installing a pending second car.
     */
    private void setSecondCarMode(final int mode) {
        this.carB.setMode(mode);
    }

    /**
     * The images load only the first time, and bellAnim being set marks that loading finished.
     * Each call restarts the timer, places a 128 by 108 popup for a 120 by 100 church picture, and
     * rewraps caption page 99.
     */
    final void showWedding(final int duration) {
        this.weddingActive = true;
        if (this.bellAnim == null) {
            final ImageCache images = GameCanvas2.instance.imageMgr;
            this.churchImage = images.getImage("church.png");
            this.coupleAnim = new FrameSequence();
            this.coupleAnim.start(200);
            this.coupleAnim.loadFrames(images, "couple", ".png", 4, false, false);
            this.heartAnim = new FrameSequence();
            if (this.heartAnim == null) {
                GameCore.fatal("can't alloc heart anim");
            }
            else {
                this.heartAnim.start(200);
                this.heartAnim.loadFrames(images, "hearts", ".png", 2, false, false);
                this.bellX = 29;
                this.bellY = 22;
                this.coupleX = 8;
                this.coupleY = 53;
                this.bellAnim = new FrameSequence();
                if (this.bellAnim == null) {
                    GameCore.fatal("can't alloc wedding anim");
                }
                else {
                    this.bellAnim.start(200);
                    this.bellAnim.loadFrames(images, "bell", ".png", 3, false, false);
                    this.loadExplosions();
                }
            }
        }
        this.weddingTimer.start(duration);
        this.popupPadX = 8;
        this.popupPadY = 8;
        this.popupWidth = this.churchImage.getWidth() + this.popupPadX;
        this.popupHeight = this.churchImage.getHeight() + this.popupPadY;
        this.popupX = (320 - this.popupWidth) / 2;
        // The popup is centred in the screen area above the panel, e.g. (240 - 73 - 108) / 2 = 29.
        this.popupY = (240 - this.panelHeight - this.popupHeight) / 2;
        if (this.wedding == null) {
            this.wedding = new Label();
        }
        this.wedding.setText(TextRenderer.getPageByIndex(99, null));
        this.wedding.wrap(GameCanvas2.instance.defaultFont, this.popupWidth);
        // Explosion slots are reset to new spots and delays but left switched off.
        this.setExplosions(false);
    }

    final void hideWedding() {
        // Also switches off the explosions.
        this.weddingActive = (this.explosionsOn = false);
    }

    /**
     * The baby animation loads once at 150 ms per frame; the popup is sized from its first frame
     * and the caption is page 139.
     */
    final void showBaby(final int duration) {
        this.babyActive = true;
        if (this.babyAnim == null) {
            final ImageCache images = GameCanvas2.instance.imageMgr;
            (this.babyAnim = new FrameSequence()).start(150);
            this.babyAnim.loadFrames(images, "baby", ".png", 6, false, false);
        }
        this.babyTimer.start(duration);
        this.popupPadX = 8;
        this.popupPadY = 8;
        this.popupWidth = this.babyAnim.get(0).getWidth() + this.popupPadX;
        this.popupHeight = this.babyAnim.get(0).getHeight() + this.popupPadY;
        this.popupX = (320 - this.popupWidth) / 2;
        this.popupY = (240 - this.panelHeight - this.popupHeight) / 2;
        if (this.baby == null) {
            this.baby = new Label();
        }
        this.baby.setText(TextRenderer.getPageByIndex(139, null));
        this.baby.wrap(GameCanvas2.instance.defaultFont, this.popupWidth);
        this.setExplosions(false);
    }

    final void hideBaby() {
        this.babyActive = (this.explosionsOn = false);
    }

    /**
     * Shows the mansion or country retirement picture with the looping money bag animation.
     */
    final void showRetire(final int duration, final boolean retireMansion) {
        this.retireActive = true;
        this.retireTimer.start(duration);
        this.retireMansion = retireMansion;
        if (this.moneyBags == null) {
            final ImageCache images = GameCanvas2.instance.imageMgr;
            this.moneyBags = new FrameAnimation();
            if (this.moneyBags == null) {
                GameCore.fatal("can't alloc moneybags");
            }
            else {
                // The bag sequence runs frames 1 to 5, holds frame 5 for 500 ms, then steps back
                // through 4 to 2.
                this.moneyBags.start(200);
                this.moneyBags.addFrame(images.getImage("retiremil1.png"), 100);
                this.moneyBags.addFrame(images.getImage("retiremil2.png"), 100);
                this.moneyBags.addFrame(images.getImage("retiremil3.png"), 100);
                this.moneyBags.addFrame(images.getImage("retiremil4.png"), 100);
                this.moneyBags.addFrame(images.getImage("retiremil5.png"), 500);
                this.moneyBags.addFrame(images.getImage("retiremil4.png"), 100);
                this.moneyBags.addFrame(images.getImage("retiremil3.png"), 100);
                this.moneyBags.addFrame(images.getImage("retiremil2.png"), 100);
            }
        }
        final ImageCache images = GameCanvas2.instance.imageMgr;
        if (this.retireMansion) {
            if (this.mansionImage == null) {
                this.mansionImage = images.getImage("retire_mansion.png");
            }
        }
        else if (this.countryImage == null) {
            this.countryImage = images.getImage("retire_country.png");
        }
        this.popupPadX = 8;
        this.popupPadY = 8;
        // The popup is sized from the mansion image whenever that has been loaded, even for the
        // country picture; otherwise an 80 by 80 picture area is assumed.
        if (this.mansionImage != null) {
            this.popupWidth = this.mansionImage.getWidth() + this.popupPadX;
            this.popupHeight = this.mansionImage.getHeight() + this.popupPadY;
        }
        else {
            this.popupWidth = 80 + this.popupPadX;
            this.popupHeight = 80 + this.popupPadY;
        }
        this.popupX = (320 - this.popupWidth) / 2;
        this.popupY = (240 - this.panelHeight - this.popupHeight) / 2;
        this.setExplosions(false);
    }

    /**
     * Does nothing without fireworks; otherwise all five slots get new positions and delays
     * whether explosions are turned on or off.
     */
    public final void setExplosions(final boolean explosionsOn) {
        if (!GameCanvas2.instance.useFireworks) {
            return;
        }
        this.explosionsOn = explosionsOn;
        for (int i = 0; i < 5; ++i) {
            this.resetExplosion(i);
        }
    }

    // Places an explosion at a random spot outside the popup and restarts its delay.
    private void resetExplosion(final int index) {
        // Explosions are loaded on first use, so a popup shown before them still gets all five
        // slots.
        if (this.explosions == null) {
            this.loadExplosions();
        }
        final GameCore game = GameCanvas2.instance;
        final int width = this.explosions[0].current().getWidth();
        final int height = this.explosions[0].current().getHeight();
        final int maxX = 320 - width;
        // Explosions stay above the panel, and the loop draws new positions until the sprite does
        // not overlap the popup rectangle.
        final int maxY = 240 - this.panelHeight - height;
        final int avoidLeft = this.popupX - width;
        final int avoidRight = this.popupX + this.popupWidth;
        final int avoidTop = this.popupY - height;
        final int avoidBottom = this.popupY + this.popupHeight;
        int x = game.nextRandom() % maxX;
        int y = game.nextRandom() % maxY;
        while (x > avoidLeft && x < avoidRight && y > avoidTop && y < avoidBottom) {
            x = game.nextRandom() % maxX;
            y = game.nextRandom() % maxY;
        }
        this.explosionX[index] = x;
        this.explosionY[index] = y;
        // Each slot waits 100 ms plus nextRandom() % 500 before it shows.
        final int delay = 100 + game.nextRandom() % 500;
        if (this.explosionTimers[index] == null) {
            this.explosionTimers[index] = new Countdown();
        }
        this.explosionTimers[index].start(delay);
        this.explosionDone[index] = false;
    }

    /**
     * Only switches the explosions off; their slots keep their positions and timers.
     */
    public final void hideMoneyTextMark() {
        this.explosionsOn = false;
    }

    /**
     * Each slot cycles: wait for its delay, start the animation and show it until the sequence
     * expires, then move to a new spot with a new delay.
     */
    private void paintExplosions(final Painter painter) {
        if (!GameCanvas2.instance.useFireworks) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            boolean visible = false;
            if (!this.explosionDone[i]) {
                if (this.explosionTimers[i].isExpired()) {
                    this.explosionDone[i] = true;
                    // The first frame is drawn on the same paint in which the delay runs out.
                    this.explosions[i].startTimer();
                    visible = true;
                }
            }
            else if (this.explosions[i].isExpired()) {
                this.resetExplosion(i);
            }
            else {
                visible = true;
            }
            if (visible) {
                this.explosions[i].current().draw(painter, this.explosionX[i], this.explosionY[i]);
            }
        }
    }

    final void hideRetire() {
        this.retireActive = false;
    }

    /**
     * Returns the retire popup's bottom edge, which is 0 or stale until paintRetire has run.
     */
    final int getRetireValue() {
        return this.popupBottom;
    }

    /**
     * Shows the car's real money, never an in-flight amount.
     */
    final void drawCar(final Painter painter, final int x, final int y, final Player3 car, final boolean frame) {
        this.drawCarFull(painter, x, y, car, frame, false);
    }

    /**
     * Draws a car followed by its text column: name, money and life tile count. With showMove set
     * and a move running, the money shows the in-flight amount instead of the car's money. The HUD box is
     * drawn only when no move is running and there is no second car.
     */
    private void drawCarFull(final Painter painter, final int x, final int y, final Player3 car, final boolean frame, final boolean showMove) {
        if (car == null) {
            return;
        }
        final LazyString countText = new LazyString();
        final BitmapFont font = GameCanvas2.instance.defaultFont;
        // The name uses selectFont's font, while money and tile count use the default font.
        final BitmapFont textHelperFont = GameCanvas2.instance.selectFont();
        final int lineHeight = font.lineHeight;
        font.alignment = 0;
        car.draw(painter, x, y, true, frame);
        final int textX = calcCarEnd(x, car);
        textHelperFont.drawText(painter, car.name, textX, y - 2);
        final int moneyY = y + lineHeight;
        final LazyString moneyText = new LazyString();
        if (this.carMoving && showMove) {
            formatMoney(this.moveCurrent, moneyText);
        }
        else {
            formatMoney(car.money, moneyText);
        }
        this.moneyIcon.draw(painter, textX, moneyY);
        // Money text is vertically centred on the icon and raised 2 pixels; the tile count uses
        // the same rule.
        font.drawText(painter, moneyText.asBytes(), textX + this.moneyIcon.getWidth() + 4, moneyY + (this.moneyIcon.getHeight() - lineHeight) / 2 - 2);
        final int tileY = moneyY + lineHeight;
        this.baseSprite.draw(painter, textX, tileY);
        countText.setText("");
        countText.appendInt(car.lifeTileCount);
        font.drawText(painter, countText.asBytes(), textX + this.baseSprite.getWidth() + 4, tileY + (this.baseSprite.getHeight() - lineHeight) / 2 - 2);
        if (!this.carMoving && this.carB == null && GameCanvas2.instance.hudCar) {
            this.hudBox.draw(painter, this.hudX, y);
            // car.colour indexes the four HUD car colours, so it must be 0 to 3.
            final SpriteImage hudCar = this.hudCars[car.colour];
            final int hudCarX = this.hudX + (this.hudBox.getWidth() - hudCar.getWidth()) / 2;
            final int hudCarY = y + (this.hudBox.getHeight() - hudCar.getHeight()) / 2;
            hudCar.draw(painter, hudCarX, hudCarY);
            final int[] pegs = car.pegs;
            // The pegs form three columns at x 29, 21 and 13, each with rows at y -6 and 3; e.g. i
            // = 1 visits peg 2 at (21, -6).
            for (int i = 0; i < 6; ++i) {
                final int slot = GameBoard.slotOrder[i] << 1;
                final int pegX = GameBoard.cornerOffsets[slot];
                final int pegY = GameBoard.cornerOffsets[slot + 1];
                // A pegs slot of -1 is empty and draws nothing; 0 draws a blue peg and any
                // other value a pink one.
                final int peg = pegs[GameBoard.slotOrder[i]];
                if (peg != -1) {
                    if (peg == 0) {
                        this.hudBlueBlip.draw(painter, hudCarX + pegX, hudCarY + pegY);
                    }
                    else {
                        this.hudPinkBlip.draw(painter, hudCarX + pegX, hudCarY + pegY);
                    }
                }
            }
        }
    }

    /**
     * Draws the spin number box whether or not numberVisible is set.
     */
    final void paintBase(final Painter painter) {
        this.paintNumber(painter);
    }

    /**
     * Two digit cells plus 10 pixels, where a cell is a tenth of the strip width; e.g. 160 gives
     * 42.
     */
    final int getMenuWidth() {
        return (this.numberSprite.getWidth() / 10 << 1) + 10;
    }

    /**
     * Twice the strip height, so the digits sit centred with half a strip of space.
     */
    final int getMenuHeight() {
        return this.numberSprite.getHeight() << 1;
    }

    private void paintNumber(final Painter painter) {
        final int menuWidth = this.getMenuWidth();
        final int menuHeight = this.getMenuHeight();
        int numberX;
        int numberY;
        if (this.numberCentered) {
            numberX = this.numberX;
            numberY = this.numberY;
        }
        else {
            numberX = (320 - menuWidth) / 2;
            numberY = (240 - menuHeight) / 2 - 12;
        }
        int colorSet;
        // Each spin value 1 to 10 picks a box colour set; any other value uses set 1.
        switch (this.popupNumber) {
            case 1: {
                colorSet = 1;
                break;
            }
            case 2: {
                colorSet = 1;
                break;
            }
            case 3: {
                colorSet = 3;
                break;
            }
            case 4: {
                colorSet = 3;
                break;
            }
            case 5: {
                colorSet = 5;
                break;
            }
            case 6: {
                colorSet = 6;
                break;
            }
            case 7: {
                colorSet = 0;
                break;
            }
            case 8: {
                colorSet = 4;
                break;
            }
            case 9: {
                colorSet = 2;
                break;
            }
            case 10: {
                colorSet = 2;
                break;
            }
            default: {
                colorSet = 1;
                break;
            }
        }
        this.drawFrame(painter, numberX, numberY, menuWidth, menuHeight, colorSet);
        // The frame is always drawn, but digits only for spins 1 to 10.
        if (this.numberSprite == null || this.popupNumber <= 0 || this.popupNumber > 10) {
            return;
        }
        final Graphics graphics = painter.graphics;
        final Image image = this.numberSprite.image;
        // x offset and width of each digit in the number strip
        final short[] digitCells = {0, 15, 23, 5, 32, 14, 48, 15, 64, 16, 82, 14, 96, 16, 114, 14, 129, 15, 144, 16};
        int width = 0;
        // Total width is the sum of the digit widths plus one gap between digits; e.g. 10 is the
        // width of 1 plus the width of 0 plus one.
        for (int i = this.popupNumber; i > 0; i /= 10) {
            width += digitCells[(i % 10 << 1) + 1];
            ++width;
        }
        --width;
        // digitX starts at the right edge of the centred digit run.
        int digitX = numberX + (menuWidth - width >> 1) + width;
        final int digitY = numberY + (menuHeight - image.getHeight() >> 1);
        // Each digit is clipped to its own cell of the strip, so the caller's clip is saved and
        // restored afterwards.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // digits are drawn from right to left
        for (int digits = this.popupNumber; digits > 0; digits /= 10) {
            final int cell = digits % 10 << 1;
            digitX -= digitCells[cell + 1];
            graphics.setClip(digitX, digitY, digitCells[cell + 1], image.getHeight());
            // The strip is drawn shifted left by the cell's offset, so only that digit's cell
            // falls inside the clip.
            graphics.drawImage(image, digitX - digitCells[cell], digitY, Graphics.TOP | Graphics.LEFT);
            --digitX;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Returns the panel height.
     */
    final int getPopupLeft() {
        return this.panelHeight;
    }

    /**
     * Writes 12 into the first two entries, so the array needs at least two.
     */
    static void setDefaultSizes(final int[] sizes) {
        sizes[0] = 12;
        sizes[1] = 12;
    }

    /**
     * Does nothing without fireworks. The five slot arrays are created once; odd slots get red
     * explosions and even slots yellow, each at 200 ms per frame.
     */
    private void loadExplosions() {
        if (!GameCanvas2.instance.useFireworks) {
            return;
        }
        final ImageCache images = GameCanvas2.instance.imageMgr;
        if (this.explosions == null) {
            this.explosions = new FrameSequence[5];
            this.explosionX = new int[5];
            this.explosionY = new int[5];
            this.explosionTimers = new Countdown[5];
            this.explosionDone = new boolean[5];
        }
        for (int i = 0; i < 5; ++i) {
            if (this.explosions[i] == null) {
                this.explosions[i] = new FrameSequence();
            }
            this.explosions[i].start(200);
            if (i % 2 != 0) {
                this.explosions[i].loadFrames(images, "explosionRed", ".png", 4, false, false);
            }
            else {
                this.explosions[i].loadFrames(images, "explosionYellow", ".png", 4, false, false);
            }
        }
    }

    /**
     * Starts paying amountEach from each car in cars[0..carCount) except index receiver to the car
     * at receiver, one 1500 ms flight per payer. With perChild set, cars without children are
     * skipped. chainCars has 4 slots: the payers come first and the receiver goes at finalIndex,
     * so at most 3 payers fit.
     * Returns -1 when nobody pays, else the total flight time, e.g. 3 payers give 4500 ms; the
     * 1000 ms holds are not included.
     */
    final int startChain(final int amountEach, final int receiver, final Player3[] cars, final int carCount, final boolean perChild) {
        this.chainActive = true;
        this.perChild = perChild;
        this.amountEach = amountEach;
        // Payers are packed to the front of chainCars in cars order, skipping the receiver and,
        // with perChild, cars with no children.
        int count = 0;
        for (int i = 0; i < carCount; ++i) {
            if (i != receiver) {
                if (!perChild || cars[i].countChildren() != 0) {
                    this.chainCars[count] = cars[i];
                    ++count;
                }
            }
        }
        // With no payers the chain is not started and no flight runs.
        if (count == 0) {
            this.chainActive = false;
            return -1;
        }
        this.finalIndex = count;
        this.chainCars[this.finalIndex] = cars[receiver];
        // The first payer to pay is the last one in the packed list.
        this.remainingCount = this.finalIndex;
        int amount;
        if (this.perChild) {
            amount = this.chainCars[this.remainingCount - 1].countChildren() * this.amountEach;
        }
        else {
            amount = this.amountEach;
        }
        final int money = this.chainCars[this.finalIndex].money;
        // The receiver becomes carA animating up by the first payment, and that payer is shown as
        // carB.
        this.startMoveWith(false, money, this.chainCars[this.finalIndex], money + amount, this.chainCars[this.remainingCount - 1]);
        return 1500 * this.finalIndex;
    }

    /**
     * Reports only the chain state, not single moves or the countdown flight.
     */
    final boolean isIdle() {
        return !this.chainActive;
    }

    public final int getCarXPublic() {
        return this.carAX;
    }

    final void disableFrame() {
        this.showBox = false;
    }

    final void enableFrame() {
        this.showBox = true;
    }

    /**
     * A 240-pixel-wide list at x 40, three quarters of 240 minus leftButton.baseY tall, centred
     * vertically, with the set 0 fill and text page 341 as its title.
     */
    final void showPopup() {
        this.popup = new ScrollList();
        final ImageCache images = GameCanvas2.instance.imageMgr;
        final int height = 3 * (240 - GameCanvas2.instance.leftButton.baseY) / 4;
        this.popup.setBounds(40, (240 - height) / 2, 240, height);
        this.popup.setup(GameCanvas2.instance.defaultFont, images.getImage("arrow_sm_down.png"), this.boxColors[0]);
        this.popup.setTitle(TextRenderer.getPageByIndex(341, null));
        this.popupShown = true;
    }

    final void hidePopup() {
        this.popup = null;
        this.popupShown = false;
    }

    /**
     * The overlay follows the game's text cheat flag.
     */
    final void checkCheatMode() {
        if (GameCanvas2.instance.textCheat) {
            this.cheatOverlay = true;
            return;
        }
        this.cheatOverlay = false;
    }

    /**
     * Key 6 scrolls down and key 1 scrolls up; other keys and calls with no popup shown do
     * nothing.
     */
    final void popupKey(final int key) {
        if (this.popupShown) {
            if (key == 6) {
                this.popup.scrollDown();
            }
            else if (key == 1) {
                this.popup.scrollUp();
            }
        }
    }

    /**
     * Centres the label horizontally and between the screen top and top, on a white box 2 pixels
     * larger on each side.
     */
    private static void drawCaption(final Painter painter, final Label label, final int top) {
        final BitmapFont font = GameCanvas2.instance.defaultFont;
        final int y = (top - label.height) / 2;
        if (font == GameCanvas2.instance.defaultFont) {
            painter.setColor(Painter.rgb(255, 255, 255));
            painter.fillRect((320 - label.width) / 2 - 2, y - 2, label.width + 4, label.height + 4);
        }
        font.alignment = 2;
        font.drawSequence(painter, label, 160, y);
        font.alignment = 0;
    }

    static {
        GameBoard.blueColor = Painter.rgb(179, 180, 249);
        GameBoard.yellowColor = Painter.rgb(249, 239, 179);
        GameBoard.greenColor = Painter.rgb(179, 249, 179);
        GameBoard.orangeColor = Painter.rgb(249, 216, 179);
        GameBoard.lightBlueColor = Painter.rgb(179, 219, 249);
        GameBoard.redColor = Painter.rgb(249, 183, 179);
        GameBoard.purpleColor = Painter.rgb(215, 179, 249);
        GameBoard.cornerOffsets = new int[] { 29, -6, 29, 3, 21, -6, 21, 3, 13, -6, 13, 3 };
        GameBoard.slotOrder = new int[] { 0, 2, 4, 1, 3, 5 };
        GameBoard.numberBuffer = new LazyString();
    }

    /**
     * Only the fixed-size arrays and timers are created here; images come from reset, which must
     * run before paint.
     */
    GameBoard() {
        this.cheatOffset = 0;
        this.cheatValue = 0;
        this.cheatCount = 0;
        this.cheatMode = 0;
        this.cheatTextOn = true;
        this.cheatNumberOn = false;
        this.cheatRoundOn = false;
        this.cheatShowOn = false;
        this.boxCorners = new SpriteImage[7];
        this.boxArrows = new SpriteImage[5];
        this.boxColors = new int[7];
        this.topTimer = new Countdown();
        this.topText = new Label();
        this.bottomText = new Label();
        this.bottomTimer = new Countdown();
        this.numberTimer = new Countdown();
        this.weddingTimer = new Countdown();
        this.babyTimer = new Countdown();
        this.retireTimer = new Countdown();
        this.chainCars = new Player3[4];
        this.flyingBills = null;
        for (int i = 1; i <= 4; ++i) {
            this.boxCorners[i] = null;
            this.boxArrows[i] = null;
        }
        for (int i = 1; i < 7; ++i) {
            this.boxCorners[i] = null;
        }
        this.bellAnim = null;
        this.heartAnim = null;
        this.babyAnim = null;
        this.moneyBags = null;
    }
}
