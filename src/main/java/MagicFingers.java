/*
 * Owns what every other class reaches through it: the display, both canvases, the frame timer and
 * the screen size. startApp wires them in a fixed order: the main canvas first so its size can be
 * read, then the massage canvas, then the timer that repaints it, and last it shows the menu.
 * destroyApp stops only the timer task.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It builds the two canvases and the frame timer once, on the first startApp, and
 * opens on the main canvas (the menu).
 */
public class MagicFingers extends MIDlet {

    /**
     * What mainCanvas shows: 16 and 17 game over, 18 all levels done, anything else the menu. Set
     * by MassageCanvas before it hands control back.
     */
    static int nextScreen;

    Display display;

    MainCanvas mainCanvas;

    MassageCanvas massageCanvas;

    GameTimer timer;

    /**
     * Screen size, read from the main canvas before the massage canvas copies it.
     */
    int screenWidth;

    int screenHeight;

    /**
     * Builds the parts on the first call only; a later call, after pauseApp, keeps the screen as
     * it was.
     */
    public void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
            mainCanvas = new MainCanvas(this);
            screenWidth = mainCanvas.getWidth();
            screenHeight = mainCanvas.getHeight();
            massageCanvas = new MassageCanvas(this);
            timer = new GameTimer(this);
            // One frame every 100 ms; with a clock unit every 10 frames that is one unit a second.
            new Timer().schedule(timer, 100, 100);
            display.setCurrent(mainCanvas);
        }
    }

    public void pauseApp() {
    }

    /**
     * timer is null when startApp never ran; the menu's exit key calls this directly before
     * notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        if (timer != null) {
            timer.cancel();
        }
    }
}
