/*
 * Builds three option rows over a background and keeps the row cursors in step with the
 * SoundPlayer flags. Fire on the third row pushes a language list. When control comes back,
 * onActivate reads the list's modalResult and relabels the rows. Right saves the state and closes
 * the screen; left acts like fire.
 */
package unnamed;

/**
 * Options: sound on or off, vibration on or off and the language. Back saves the choices in LIFEO.
 * From the main menu a new language also deletes the saved games, as the language menu warns.
 */
final class MenuScreen extends SplashScreen
{
    private final boolean inGame;
    private ButtonWidget[] rows = new ButtonWidget[3];
    private boolean choosingLanguage;

    MenuScreen(boolean inGame)
    {
        this.inGame = inGame;
    }

    public final void onCreate()
    {
        itemCount = 3;
        items = rows;
        // Only the main menu gets the splash background. This call creates the buttons, so it must
        // run before layoutRows fills them.
        loadResources(!inGame);
        layoutRows();
    }

    private void layoutRows()
    {
        // layoutRows runs again after a language change, so the title and labels are fetched
        // afresh in the new language.
        title = ItemFactory.createItem(10);
        ByteText[] labels = new ByteText[5];
        labels[0] = TextRenderer.getPageByIndex(110, null);
        labels[1] = TextRenderer.getPageByIndex(111, null);
        labels[2] = TextRenderer.getPageByIndex(104, null);
        labels[3] = TextRenderer.getPageByIndex(105, null);
        labels[4] = TextRenderer.getPageByIndex(106, null);
        BitmapFont font = GameCanvas2.instance.defaultFont;
        int width = 0;
        for (int i = 0; i < labels.length; i++) {
            width = Math.max(width, font.measureWidth(labels[i]));
        }
        // Every row gets the widest label's width plus three em widths, so the rows line up and
        // any label fits.
        width += font.emWidth * 3;
        SoundPlayer sound = GameCanvas2.instance.getSoundPlayer();
        rows[0].setLabel(labels[0], width, null);
        rows[0].addLabel(labels[1]);
        // The cursor picks which of the row's two labels shows: 0 while the setting is on, 1 while
        // it is off.
        rows[0].cursorIndex = sound.enabled ? 0 : 1;
        rows[1].setLabel(labels[2], width, null);
        rows[1].addLabel(labels[3]);
        rows[1].cursorIndex = sound.vibrateEnabled ? 0 : 1;
        rows[2].setLabel(labels[4], width, null);
        int rowHeight = rows[0].offImage.getHeight();
        // Rows are a quarter of their height apart and the block is centred on the 240-pixel
        // height. With 40-pixel rows the gap is 50 and the first row starts at y 45.
        int gap = rowHeight + (rowHeight >> 2);
        int y = (240 - gap * itemCount) / 2;
        for (int i = 0; i < itemCount; i++) {
            rows[i].setPosition((320 - width) >> 1, y);
            y += gap;
        }
        // selectedIndex survives a relayout, so the same row stays highlighted.
        rows[selectedIndex].selected = true;
    }

    /** Back from the language menu: a new language is applied and the labels are made anew. */
    public final void onActivate()
    {
        GameCanvas2 game = GameCanvas2.instance;
        if (choosingLanguage) {
            choosingLanguage = false;
            // A negative result, or the language already in use, changes nothing.
            if (game.modalResult >= 0 && game.modalResult != game.language) {
                if (!inGame) {
                    GameCanvas2.deleteSaves();
                }
                game.setLanguage(game.modalResult);
                layoutRows();
            }
        }
        game.showLeftButton(0);
        game.showRightButton(2);
    }

    public final void onKeyDown(int key)
    {
        GameCanvas2 game = GameCanvas2.instance;
        if (game.isRightKey(key)) {
            game.saveState();
            game.stack.popModeLater();
            return;
        }
        if (game.isLeftKey(key)) {
            // Left is mapped to key 53, so it toggles or opens like fire.
            key = 53;
        }
        // The base moves the highlight for up and down. Fire and 53 leave selectedIndex alone, so
        // the switch below acts on the highlighted row.
        super.onKeyDown(key);
        if (key != GameCore.fireKey && key != 53) {
            return;
        }
        SoundPlayer sound = game.getSoundPlayer();
        switch (selectedIndex) {
        case 0:
            sound.setEnabled(!sound.enabled);
            rows[0].cursorIndex = sound.enabled ? 0 : 1;
            break;
        case 1:
            sound.vibrateEnabled = !sound.vibrateEnabled;
            rows[1].cursorIndex = sound.vibrateEnabled ? 0 : 1;
            sound.vibrate();
            break;
        default:
            // The language list uses the splash background. choosingLanguage tells onActivate to
            // read its result.
            CareerMenu languages = new CareerMenu();
            languages.loadResources(true);
            game.stack.pushModeLater(languages);
            choosingLanguage = true;
            break;
        }
    }
}
