/*
 * Builds and runs a nine-entry main menu whose labels come from text pages 6 to 14. Entries 1 and
 * 2 are hidden when the LIFEG or LIFEP record is missing, and entry 6 is always hidden. A choice
 * either pushes another screen or dialog, or calls closeMenu; after closeMenu the next onPaint
 * draws once and calls requestStart with flags picked by the selected entry. Exit and new-game
 * choices push a DialogScreen and set pendingExit or pendingNewGame; onActivate then reads
 * modalResult, where 0 goes ahead and any other value clears the flag. Entry 7 shows a scrollable
 * info text in place of the menu.
 */
package unnamed;


final class MenuScreen2 extends SplashScreen {
    /**
     * Shared with the superclass as items; the index is the entry number used by the key and paint
     * switches.
     */
    private ButtonWidget[] buttons = new ButtonWidget[9];
    private boolean hasGameSave;
    private boolean hasProfileSave;
    /**
     * While true, painting and keys go to the popup instead of the menu.
     */
    private boolean showingInfo;
    private LazyString infoText;
    private ScrollList popup;
    private boolean wasMusicOn;
    /**
     * Set by closeMenu; from then on onPaint draws only while needsRedraw is true and draws
     * nothing afterward.
     */
    private boolean inHelp;
    private boolean pendingExit;
    private boolean pendingNewGame;
    private boolean needsRedraw;
    private int lastRevision;
    
    public final void onCreate() {
        itemCount = 9;
        items = buttons;
        ByteText[] v = new ByteText[9];
        v[0] = TextRenderer.getPageByIndex(6, null);
        v[1] = TextRenderer.getPageByIndex(7, null);
        v[2] = TextRenderer.getPageByIndex(8, null);
        v[3] = TextRenderer.getPageByIndex(9, null);
        v[4] = TextRenderer.getPageByIndex(10, null);
        v[5] = TextRenderer.getPageByIndex(11, null);
        v[6] = TextRenderer.getPageByIndex(12, null);
        v[7] = TextRenderer.getPageByIndex(13, null);
        v[8] = TextRenderer.getPageByIndex(14, null);
        int maxWidth = 0;
        hasGameSave = RecordStorage.exists("LIFEG");
        hasProfileSave = RecordStorage.exists("LIFEP");
        GameCanvas2 ctx = GameCanvas2.instance;
        BitmapFont font = ctx.defaultFont;
        for (int i = 0; i < itemCount; i++) {
            int indent;
            int index = i;

            // Only labels of entries that will be shown count toward the width: entries 1 and 2
            // only with their save record, entry 6 never.
            indent = (((index != 1)
                         && (index != 2))
                         && (index != 6))
                        ? 1
                        : ((index == 1)
                           && this.hasGameSave)
                          ? 1
                          : ((index == 2)
                             && this.hasProfileSave)
                            ? 1
                            : 0;

            if (indent != 0) {
                int w = font.measureWidth(v[i]);
                if (w > maxWidth) {
                    maxWidth = w;
                }
            }
        }
        super.loadResources(true);
        // Row width is the widest label plus three em widths of padding, e.g. a 100 pixel label with
        // em width 8 gives 124.
        int rowWidth = maxWidth + (font.emWidth << 1) + font.emWidth;
        for (int i = 0; i < itemCount; i++) {
            buttons[i].setLabel(v[i], rowWidth, null);
        }
        items = buttons;
        // Each row is the button image height plus a 3 pixel gap.
        int rowHeight = buttons[0].offImage.getHeight() + 3;
        if (!hasGameSave) {
            buttons[1].visible = false;
        }
        if (!hasProfileSave) {
            buttons[2].visible = false;
        }
        buttons[6].visible = false;
        int totalHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            if (buttons[i].visible) {
                totalHeight += rowHeight;
            }
        }
        // Visible buttons are centered on a 320 by 240 screen, e.g. 7 visible rows of 30 pixels
        // total 210 and start at y 15.
        int colX = (320 - buttons[0].width) >> 1;
        int colY = (240 - totalHeight) / 2;
        for (int i = 0; i < itemCount; i++) {
            if (buttons[i].visible) {
                buttons[i].setPosition(colX, colY);
                colY += rowHeight;
            }
        }
        selectedIndex = 0;
        buttons[0].selected = true;
        ctx.getSoundPlayer().select(18);
        showingInfo = false;
        GameCanvas2.instance.setLeftVisible(true);
        GameCanvas2.instance.setRightVisible(true);
        SoundPlayer s = ctx.getSoundPlayer();
        // Baseline sound state for the check in onActivate.
        wasMusicOn = s.enabled;
        inHelp = false;
        pendingExit = false;
        needsRedraw = false;
        // Storing the revision lets onActivate rebuild the menu when the canvas revision has changed
        // meanwhile.
        lastRevision = ctx.language;
        pendingNewGame = false;
    }
    
    public final void onTick() {
    }
    
    public final void onActivate() {
        // A changed language value rebuilds all labels and layout before anything else runs.
        if (GameCanvas2.instance.language != lastRevision) {
            onCreate();
        }
        // Each pending flag is set when its dialog is pushed, so this activation is the return
        // from that dialog.
        if (pendingExit) {
            if (GameCanvas2.instance.modalResult == 0) {
                GameCore.exitApp();
            } else {
                pendingExit = false;
            }
            return;
        }
        if (pendingNewGame) {
            if (GameCanvas2.instance.modalResult == 0) {
                // Saves are removed before the menu closes and the start request follows.
                GameCanvas2.deleteSaves();
                GameCanvas2.instance.setLeftVisible(false);
                GameCanvas2.instance.setRightVisible(false);
                closeMenu();
            } else {
                pendingNewGame = false;
            }
            return;
        }
        GameCanvas2.instance.showLeftButton(0);
        GameCanvas2.instance.setLeftVisible(true);
        GameCanvas2.instance.showRightButton(2);
        GameCanvas2.instance.setRightVisible(true);
        SoundPlayer s = GameCanvas2.instance.getSoundPlayer();
        // Selects sound 18 again only when sound was off at onDeactivate and is on now.
        if (s.enabled) {
            if (!wasMusicOn) {
                GameCanvas2.instance.getSoundPlayer().select(18);
            }
        }
    }
    
    public final void onDeactivate() {
        SoundPlayer s = GameCanvas2.instance.getSoundPlayer();
        // Records sound state and revision so onActivate can tell what changed while another screen
        // was on top.
        wasMusicOn = s.enabled;
        lastRevision = GameCanvas2.instance.language;
    }
    
    public final void onPaint(Painter painter) {
        if (showingInfo) {
            popup.draw(painter);
            painter.setColor(Painter.rgb(230, 230, 230));
            // Fills the area below the popup down to the screen bottom in the same grey the popup
            // was set up with.
            painter.fillRect(0, popup.height, 320, 240);
            return;
        }
        if (!inHelp) {
            super.onPaint(painter);
            return;
        }
        // The start request is made from paint after the emptied menu has been drawn, and clearing
        // needsRedraw limits it to one call.
        if (needsRedraw) {
            needsRedraw = false;
            super.onPaint(painter);
            // Entry 0 passes (false, false), 1 passes (true, false), 2 passes (true, true) and 3
            // passes (false, true).
            switch (super.selectedIndex) {
                case 0:
                    GameCanvas2.instance.requestStart(false, false);
                    break;
                case 1:
                    GameCanvas2.instance.requestStart(true, false);
                    break;
                case 2:
                    GameCanvas2.instance.requestStart(true, true);
                    break;
                case 3:
                    GameCanvas2.instance.requestStart(false, true);
                    break;
            }
        }
    }
    
    public final void onKeyDown(int key) {
        if (showingInfo) {
            switch (key) {
                // Key codes 1 and 50 scroll up and 6 and 56 scroll down; the right soft key closes
                // the popup.
                case 1:
                case 50:
                    popup.scrollUp();
                    break;
                case 6:
                case 56:
                    popup.scrollDown();
                    break;
            }
            if (GameCanvas2.instance.isRightKey(key)) {
                showingInfo = false;
                GameCanvas2.instance.setLeftVisible(true);
                GameCanvas2.instance.setRightVisible(true);
            }
            return;
        }
        // The right soft key asks the same exit question as entry 8.
        if (GameCanvas2.instance.isRightKey(key)) {
            DialogScreen dlg = new DialogScreen();
            dlg.setup(null, TextRenderer.getPageByIndex(197, null), null, null, GameCanvas2.instance.defaultFont, GameCanvas2.instance.defaultFont);
            GameCanvas2.instance.stack.pushModeLater(dlg);
            pendingExit = true;
            return;
        }
        if (GameCanvas2.instance.isLeftKey(key)) {
            // The left soft key becomes key 53, so the superclass and the check below treat it as
            // a selection.
            key = 53;
        }
        super.onKeyDown(key);
        // Only fire or key 53 acts on the selection; other keys stop once the superclass has
        // handled them.
        if (key != GameCore.fireKey) {
            if (key != 53) {
                return;
            }
        }
        switch (super.selectedIndex) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Entries 0 and 3 ask for confirmation when any save record exists; onActivate
                // carries out the choice.
                if ((super.selectedIndex == 0) || (super.selectedIndex == 3)) {
                    if (hasGameSave || hasProfileSave) {
                        DialogScreen dlg = new DialogScreen();
                        dlg.setup(null, TextRenderer.getPageByIndex(339, null), null, null, GameCanvas2.instance.defaultFont, GameCanvas2.instance.defaultFont);
                        GameCanvas2.instance.stack.pushModeLater(dlg);
                        pendingNewGame = true;
                        return;
                    }
                }
                closeMenu();
                break;
            case 4:
                // Entries 4 and 5 build their screen with onCreate before pushing it.
                MenuScreen child = new MenuScreen(false);
                child.onCreate();
                GameCanvas2.instance.stack.pushModeLater(child);
                break;
            case 5:
                ListMenuScreen lms = new ListMenuScreen();
                lms.onCreate();
                GameCanvas2.instance.stack.pushModeLater(lms);
                break;
            case 6:
                break;
            case 7:
                GameCanvas2.instance.setLeftVisible(false);
                GameCanvas2.instance.setRightVisible(true);
                ImageCache ic = GameCanvas2.instance.imageMgr;
                this.showingInfo = true;
                this.infoText = new LazyString();
                this.infoText.setFromBytes(TextRenderer.getPageByIndex(191, null));
                // Sections of the info text are joined with "||" markers.
                this.infoText.appendString("||");
                this.infoText.appendBytes(TextRenderer.getPageByIndex(192, null));
                this.infoText.appendString("||");
                this.infoText.appendBytes(TextRenderer.getPageByIndex(193, null));
                this.infoText.appendString("||");
                this.infoText.appendBytes(TextRenderer.getPageByIndex(194, null));
                this.infoText.appendString("||");
                // A missing MIDlet-Version property shows as "???" in the page 195 format.
                String ver = FGApp.instance.getAppProperty("MIDlet-Version");
                if (ver == null) {
                    ver = "???";
                }
                LazyString verFmt = new LazyString();
                verFmt.format(TextRenderer.getPageByIndex(195, null), new ByteText(ver));
                this.infoText.appendFromString(verFmt);
                this.infoText.appendString("||");
                this.infoText.appendBytes(TextRenderer.getPageByIndex(196, null));
                this.popup = new ScrollList();
                // The popup height leaves room for the left button: 240 minus its baseY minus 4.
                this.popup.setBounds(-1, -1, -1, 240 - GameCanvas2.instance.leftButton.baseY - 4);
                this.popup.setup(GameCanvas2.instance.defaultFont, ic.getImage("arrow_sm_down.png"), Painter.rgb(230, 230, 230));
                this.popup.setTitle(this.infoText.asBytes());
                break;
            case 8:
                DialogScreen dlg = new DialogScreen();
                dlg.setup(null, TextRenderer.getPageByIndex(197, null), null, null, GameCanvas2.instance.defaultFont, GameCanvas2.instance.defaultFont);
                GameCanvas2.instance.stack.pushModeLater(dlg);
                pendingExit = true;
                break;
        }
    }
    
    private void closeMenu() {
        // Hides every button and both soft keys, and arms the one-time start request in onPaint.
        inHelp = true;
        needsRedraw = true;
        GameCanvas2.instance.setRightVisible(false);
        GameCanvas2.instance.setLeftVisible(false);
        for (int i = 0; i < itemCount; i++) {
            buttons[i].visible = false;
        }
    }
}
