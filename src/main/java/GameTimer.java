/*
 * Each run, on the java.util.Timer thread, only asks for a repaint of the massage canvas, so the
 * game moves on when that paint runs.
 */
import java.util.TimerTask;

/**
 * Frame timer, scheduled by MagicFingers every 100 ms. Each run asks the massage canvas for a new
 * frame; MassageCanvas.paint counts ticks up, one for every 10 painted frames.
 */
final class GameTimer extends TimerTask {

    MagicFingers app;

    int ticks;

    public GameTimer(MagicFingers app) {
        this.app = app;
    }

    public final void run() {
        app.massageCanvas.requestRepaint();
    }
}
