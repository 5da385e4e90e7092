/*
 * Full-screen MIDP canvas that serves a GameCore. It records the canvas size into the game, paints
 * a wait message under any paint the game loop did not request, then delegates to game.paint.
 * Visibility changes pause or restart FGApp.instance, each guarded by its paused flag so a
 * repeated notification does not repeat the call. keyPressed only stores the raw code;
 * normalizeKey and getGameAction are separate mappings that callers apply.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {

    public GameCanvas(GameCore game) {
        this.game = game;
        ready = true;
        setFullScreenMode(true);

        // Only a canvas built while the stored width is still -1 records its size; later changes
        // arrive through sizeChanged.
        if (GameCore.getCanvasWidth(game) == -1) {
            GameCore.setCanvasWidth(game, getWidth());
            GameCore.setCanvasHeight(game, getHeight());
        }
    }

    protected final void sizeChanged(int width, int height) {
        GameCore.setCanvasWidth(game, width);
        GameCore.setCanvasHeight(game, height);
    }

    public final void paint(Graphics graphics) {
        // The wait message is drawn under any paint that the loop did not ask for: the loop sets
        // running before its repaint, and each paint clears it.
        if (!game.running) {
            graphics.setColor(0);
            graphics.setClip(0, 0, GameCore.getCanvasWidth(game), GameCore.getCanvasHeight(game));
            graphics.fillRect(0, 0, GameCore.getCanvasWidth(game), GameCore.getCanvasHeight(game));
            graphics.setColor(0xffffff);
            graphics.drawString("Please wait...", GameCore.getCanvasWidth(game) >> 1, GameCore.getCanvasHeight(game) >> 1, 0x41);
        }

        // A failure in game painting is printed and passed to GameCore.fatal, and running is still
        // cleared after it.
        try {
            game.paint(graphics);
        } catch (Exception execption) {
            execption.printStackTrace();
            GameCore.fatal(execption.toString());
        }

        game.running = false;
    }

    /**
     * Works in two stages. The if/else chain maps one code to -8 and a few others to 0. Each
     * following test then replaces a group of three codes with one value between 35 and 57. None
     * of those results is an input of a later group, so the second stage changes a code at most
     * once; for example, 13 becomes 48. Codes in no group come back unchanged.
     */
    static int normalizeKey(int keyCode) {
        if (keyCode == 8) {
            keyCode = -8;
        } else if (keyCode == 100 || keyCode == 107 || keyCode == 95 || keyCode == 41 || keyCode == 68 || keyCode == 75) {
            keyCode = 0;
        } else if (keyCode == 52 || keyCode == 49 || keyCode == 99) {
            keyCode = 0;
        }

        if (keyCode == 114 || keyCode == 82 || keyCode == 18) {
            keyCode = 49;
        }

        if (keyCode == 116 || keyCode == 84 || keyCode == 20) {
            keyCode = 50;
        }

        if (keyCode == 121 || keyCode == 89 || keyCode == 25) {
            keyCode = 51;
        }

        if (keyCode == 102 || keyCode == 70 || keyCode == 6) {
            keyCode = 52;
        }

        if (keyCode == 103 || keyCode == 71 || keyCode == 7) {
            keyCode = 53;
        }

        if (keyCode == 104 || keyCode == 72 || keyCode == 8) {
            keyCode = 54;
        }

        if (keyCode == 118 || keyCode == 86 || keyCode == 22) {
            keyCode = 55;
        }

        if (keyCode == 98 || keyCode == 66 || keyCode == 2) {
            keyCode = 56;
        }

        if (keyCode == 110 || keyCode == 78 || keyCode == 14) {
            keyCode = 57;
        }

        if (keyCode == 109 || keyCode == 77 || keyCode == 13) {
            keyCode = 48;
        }

        if (keyCode == 117 || keyCode == 85 || keyCode == 21) {
            keyCode = 42;
        }

        if (keyCode == 106 || keyCode == 74 || keyCode == 10) {
            keyCode = 35;
        }

        return keyCode;
    }

    /**
     * No normalization happens here, and each press overwrites the code stored by the one before.
     */
    protected final void keyPressed(int keyCode) {
        lastKey = keyCode;
    }

    public final void hideNotify() {
        if (!FGApp.instance.paused) {
            FGApp.instance.pauseApp();
        }
    }

    public final void showNotify() {
        if (FGApp.instance.paused) {
            FGApp.instance.startApp();
        }
    }

    /**
     * Codes -1 to -4 give fixed values. Soft, fire and back keys come from GameCore statics. Each
     * digit code, and one alternative code for it, gives the digit's value; for example, 101 gives
     * 49, and both 40 and 43 give 48. Any other code gives 0.
     */
    public final int getGameAction(int keyCode) {
        switch (keyCode) {
            case -7:
                return GameCore.rightSoftKey;

            case -6:
                return GameCore.leftSoftKey;

            case -5:
                return GameCore.fireKey;

            case -4:
                return 5;

            case -3:
                return 2;

            case -2:
                return 6;

            case -1:
                return 1;

            case 27:
                return GameCore.backKey;

            case 42:
            case 122:
                return 42;

            case 35:
            case 98:
                return 35;

            case 40:
            case 43:
                return 48;

            case 49:
            case 101:
                return 49;

            case 50:
            case 114:
                return 50;

            case 51:
            case 116:
                return 51;

            case 52:
            case 100:
                return 52;

            case 53:
            case 102:
                return 53;

            case 54:
            case 103:
                return 54;

            case 55:
            case 120:
                return 55;

            case 56:
            case 99:
                return 56;

            case 57:
            case 118:
                return 57;

            default:
                break;
        }

        return 0;
    }

    final GameCore game;
    public boolean ready;
    int lastKey;
}
