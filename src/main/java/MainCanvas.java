/*
 * Shows the menu and, after a game, its result, read from the static MagicFingers.nextScreen and
 * the cash still held by the massage canvas. Memory is shared by handing images over: showNotify
 * frees the game's images before loading its own, and the massage canvas calls freeImages before
 * loading its own. The new-game key resets the game's level and cash, puts it on its title state
 * and makes it the current screen.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu canvas. It also shows the result of the last game, chosen by MagicFingers.nextScreen.
 * While it is shown it holds the menu image and the massage canvas holds none of its own.
 */
final class MainCanvas extends FullCanvas {

    MagicFingers app;

    Image menuBackground;

    public MainCanvas(MagicFingers app) {
        this.app = app;
    }

    /**
     * Frees the massage canvas's images before loading the menu image.
     */
    public final void showNotify() {
        // The game's images go first, so the game's images and the menu image are never both held
        // at once.
        app.massageCanvas.releaseImages();
        try {
            menuBackground = Image.createImage("/menubg.png");
        } catch (Exception ex) {
            System.out.println("Error in image loading" + ex);
        }
    }

    /**
     * Drops the menu image and runs the collector. MassageCanvas calls it before loading its own.
     */
    public final void freeImages() {
        menuBackground = null;
        System.gc();
    }

    public final void paint(Graphics graphics) {
        // The screen centre; on a 128 x 128 screen the title sits at y 24, the score at 39 and the
        // two menu lines at 64 and 79.
        int x = app.screenWidth / 2;
        int y = app.screenHeight / 2;
        graphics.setColor(163, 102, 42);
        graphics.fillRect(0, 0, app.screenWidth, app.screenHeight);
        // Anchor 20 is TOP | LEFT; the brown fill shows wherever the image does not cover the
        // screen.
        graphics.drawImage(menuBackground, 0, 0, 20);
        // Anchor 17 is TOP | HCENTER.
        switch (MagicFingers.nextScreen) {
            // 16 and 17 both mean game over. 15, which '*' sets when it leaves a game, falls to
            // the default and shows no score.
            case 16:
            case 17:
                TextRenderer.drawText(graphics, "Game Over", x, y - 40, 17, TextRenderer.defaultStyle);
                // cash is what is left over from the game just ended; only the new-game key below
                // clears it.
                TextRenderer.drawText(graphics, "Score: " + app.massageCanvas.cash, x, y - 25, 17, TextRenderer.defaultStyle);
                break;
            case 18:
                TextRenderer.drawText(graphics, "All levels done!", x, y - 40, 17, TextRenderer.defaultStyle);
                TextRenderer.drawText(graphics, "Score: " + app.massageCanvas.cash, x, y - 25, 17, TextRenderer.defaultStyle);
                break;
            default:
                TextRenderer.drawText(graphics, "Magic Fingers", x, y - 40, 17, TextRenderer.defaultStyle);
                break;
        }
        TextRenderer.drawText(graphics, "5: New game", x, y, 17, TextRenderer.defaultStyle);
        TextRenderer.drawText(graphics, "*: Exit", x, y + 15, 17, TextRenderer.defaultStyle);
    }

    /**
     * '5' and -5 start a new game at level 1 with no cash, on the level title; '*' and -6 exit.
     */
    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM5:
            case -5:
                // level and cash are set before resetLevel, and the state before setCurrent, so
                // the game is ready when its first paint runs.
                app.massageCanvas.level = 1;
                app.massageCanvas.cash = 0;
                app.massageCanvas.resetLevel();
                // 221 is passed on to the game's first paint, which the tests show moving it to 1,
                // the level title.
                app.massageCanvas.screenState = 221;
                app.display.setCurrent(app.massageCanvas);
                break;
            case KEY_STAR:
            case -6:
                // notifyDestroyed does not call destroyApp, so the timer task is cancelled here
                // first.
                app.destroyApp(true);
                app.notifyDestroyed();
                break;
            default:
                break;
        }
    }
}
