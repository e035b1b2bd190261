/*
 * Starts the real MIDlet in MicroEmulator before each test and cancels its timer, so that frames
 * are driven only by the test painting the massage canvas into an off-screen 128 x 128 image.
 * Helpers move the game between states: title and play enter a level, aim and miss time the action
 * key against the slider, and runOut paints until the clock ends. The show helper waits for the
 * emulator's display thread to settle after each screen change. After that, the pixels of the
 * image and the fields of the game are checked. Since each frame is one call to paint, ten frames
 * are one clock unit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Runs MagicFingers in MicroEmulator inside the test JVM, started afresh for every test on the
 * game's 128 x 128 screen. app.timer is cancelled, so the tests paint the frames themselves.
 */
public class MagicFingersTest {

    MagicFingers app;

    MassageCanvas game;

    Image screen;

    volatile boolean settled;

    @Before
    public void startMIDlet() throws Exception {
        // Set before the emulator starts so that it runs without a window.
        System.setProperty("java.awt.headless", "true");
        // The system class loader lets the cast below and the static MagicFingers.nextScreen refer
        // to the class the emulator runs.
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--appclassloader", "system", "--rms", "memory", "MagicFingers"});
        app = (MagicFingers) MIDletBridge.getCurrentMIDlet();
        // With the task cancelled, only frames() and explicit run() calls advance the game, so
        // counts of frames are exact.
        app.timer.cancel();
        game = app.massageCanvas;
        show(app.mainCanvas);
        // Same size as the device screen, so pixel positions match the game's layout.
        screen = Image.createImage(128, 128);
    }

    /**
     * Waits until the display shows the canvas and has run every event queued so far, its own
     * paint included, so that no paint of the emulator's runs beside the test's.
     */
    void show(Canvas canvas) throws InterruptedException {
        // Polls for up to 5 s (500 x 10 ms) for the screen change, which happens on the display's
        // own thread.
        for (int i = 0; i < 500 && app.display.getCurrent() != canvas; i++) {
            Thread.sleep(10);
        }
        assertSame(canvas, app.display.getCurrent());
        settled = false;
        // callSerially runs only after the events already queued, so when settled turns true the
        // canvas's first paint is done.
        app.display.callSerially(new Runnable() {
            public void run() {
                settled = true;
            }
        });
        for (int i = 0; i < 500 && !settled; i++) {
            Thread.sleep(10);
        }
    }

    void frames(int n) {
        for (int i = 0; i < n; i++) {
            // One call stands for one tick of the cancelled 100 ms timer.
            game.paint(screen.getGraphics());
        }
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte of the ARGB value, so that colours compare as plain RGB.
        return rgb[0] & 0xffffff;
    }

    /**
     * True when a pixel in the rectangle is white, the colour TextRenderer draws in.
     */
    boolean text(int x, int y, int w, int h) {
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (pixel(i, j) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * From the menu to the given level's title: the menu starts level 1.
     */
    void title(int level) throws InterruptedException {
        app.mainCanvas.keyPressed(Canvas.KEY_NUM5);
        show(game);
        // Set after the key, because the menu's new-game key always resets level to 1.
        game.level = (byte) level;
    }

    /**
     * From the title into play, past stage 0's 15-frame intro; the slider is still at 0.
     */
    void play(int level) throws InterruptedException {
        title(level);
        game.keyPressed(Canvas.KEY_NUM5);
        // 15 frames of intro plus one, so the first played frame has not yet moved the slider.
        frames(16);
    }

    /**
     * Paints frames until the arrow lines up with the target marker.
     */
    void aim() {
        // The arrow is drawn at 72 - sliderPos. The loop ends only because targetPos is a multiple
        // of speed and at most 72, as speedAndTargetFollowLevelAndStage checks.
        while (72 - game.sliderPos != game.targetPos) {
            frames(1);
        }
    }

    /**
     * Paints frames until the arrow is off the target marker, then presses the action key.
     */
    void miss() {
        while (72 - game.sliderPos == game.targetPos) {
            frames(1);
        }
        game.keyPressed(Canvas.KEY_NUM5);
    }

    /**
     * Paints frames until the clock runs out, stage 5.
     */
    void runOut() {
        while (game.stage < 5) {
            frames(1);
        }
    }

    /**
     * Leaves to the menu with '*' and waits until it is shown.
     */
    void leave() throws InterruptedException {
        game.keyPressed(Canvas.KEY_STAR);
        show(app.mainCanvas);
    }

    @Test
    public void startShowsTheMenu() {
        assertEquals(128, game.screenWidth);
        assertEquals(128, game.screenHeight);
        // Loaded by showNotify when setup showed the menu.
        assertNotNull(app.mainCanvas.menuBackground);
        app.mainCanvas.paint(screen.getGraphics());
        // "5: New game" and "*: Exit" under the middle
        assertTrue(text(0, 64, 128, 28));
    }

    @Test
    public void newGameShowsTheLevelOneTitle() throws Exception {
        // Stale values, so that the asserts below prove the new-game key resets them.
        game.level = 3;
        game.cash = 500;
        game.timeLeft = 7;
        app.mainCanvas.keyPressed(Canvas.KEY_NUM5);
        show(game);
        assertEquals(1, game.level);
        assertEquals(0, game.cash);
        // A full level clock; at ten frames a unit it runs 180 units, about 3 minutes.
        assertEquals(180, game.timeLeft);
        // 221 has loaded the menu image on the display's first paint
        assertEquals(1, game.screenState);
        frames(1);
        // "Level 1" and "Regular Massage" centred and whole
        assertTrue(text(0, 49, 64, 28));
        assertTrue(text(64, 49, 64, 28));
        assertFalse(text(118, 0, 10, 128));
    }

    @Test
    public void actionKeyOnTheTitleStartsPlayOnTheTimersFrame() throws Exception {
        title(1);
        game.keyPressed(Canvas.KEY_NUM5);
        // 120 waits for the next repaint; the action key itself starts nothing.
        assertEquals(120, game.screenState);
        // run() only asks for a repaint, so show then waits for the display to paint it.
        app.timer.run();
        show(game);
        assertEquals(0, game.screenState);
        assertEquals(4, game.speed);
        assertNotNull(game.bgTop);
    }

    @Test
    public void playScoresHitsMissesAndEveryFifthHit() throws Exception {
        play(1);
        // One frame after play moves the slider by level 1's stage 0 speed, 0 + 4 = 4.
        frames(1);
        assertEquals(4, game.sliderPos);
        // HUD text on the black strip
        assertTrue(text(0, 0, 98, 12));
        aim();
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, game.strokes);
        // cool-down: a press is ignored for 6 frames
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(1, game.strokes);
        frames(6);
        for (int i = 0; i < 4; i++) {
            aim();
            game.keyPressed(Canvas.KEY_NUM5);
            frames(6);
        }
        assertEquals(5, game.strokes);
        // Five hits in a row pay 100 on the fifth, as hitsOnAFullBarStillFeedTheCombo also shows.
        assertEquals(100, game.cash);
        // the progress arrow has risen 32 * 5 / 45 = 3 pixels from y 120
        assertEquals(0x00c800, pixel(113, 117));
        miss();
        // A miss on level 1 costs one stroke (5 to 4), and clears the combo.
        assertEquals(4, game.strokes);
        assertEquals(0, game.combo);
        assertEquals(2, game.pointerState);
    }

    @Test
    public void clockRunsTheStagesOutAndTheHandsKeepMoving() throws Exception {
        play(1);
        frames(10);
        // Ten frames after the intro take the clock from 180 to 179.
        assertEquals(179, game.timeLeft);
        StringBuffer seen = new StringBuffer();
        int stage = 0;
        while (game.stage < 5) {
            int step = game.animStep;
            // Checked before the frame, so only frames where the hands were already moving are
            // tested.
            boolean moving = game.animFrames >= 15;
            frames(1);
            if (game.stage != stage) {
                stage = game.stage;
                seen.append(stage).append(':').append(game.timeLeft).append(' ');
            } else if (stage % 2 == 0 && moving) {
                assertTrue(game.animStep != step);
            }
        }
        // Odd stages start and end within one clock unit, so stages 1 and 2 both show 120, 3 and 4
        // show 60, and stage 5 starts at 0.
        assertEquals("1:120 2:120 3:60 4:60 5:0 ", seen.toString());
    }

    @Test
    public void levelResultFollowsTheBarAndTheLevel() throws Exception {
        // full bar on level 1: "Level Completed", then level 2's title
        play(1);
        game.strokes = game.targetStrokes;
        runOut();
        // Two frames after the clock runs out reach the result screen, state 2.
        frames(2);
        assertEquals(2, game.screenState);
        assertTrue(text(0, 34, 64, 64));
        assertTrue(text(64, 34, 64, 64));
        assertFalse(text(118, 0, 10, 128));
        game.keyPressed(Canvas.KEY_NUM5);
        frames(1);
        assertEquals(2, game.level);
        assertEquals(1, game.screenState);
        // full bar on level 3: all done
        game.level = 3;
        game.keyPressed(Canvas.KEY_NUM5);
        frames(16);
        game.strokes = game.targetStrokes;
        runOut();
        assertEquals(18, MagicFingers.nextScreen);
        // The game hands control back to the menu itself; show only waits for it.
        show(app.mainCanvas);
        // short of the bar: game over
        play(1);
        // No hits leave the bar short, so the game ends with 17.
        runOut();
        assertEquals(17, MagicFingers.nextScreen);
        show(app.mainCanvas);
    }

    @Test
    public void pauseIgnoresTheActionKey() throws Exception {
        play(1);
        aim();
        // '#' toggles pause, and the screen is refreshed before the flag is read.
        game.keyPressed(Canvas.KEY_POUND);
        show(game);
        assertTrue(game.paused);
        game.keyPressed(Canvas.KEY_NUM5);
        // '*' is ignored too while paused, so the game stays current.
        game.keyPressed(Canvas.KEY_STAR);
        assertEquals(0, game.strokes);
        assertSame(game, app.display.getCurrent());
        game.keyPressed(Canvas.KEY_POUND);
        show(game);
        assertFalse(game.paused);
    }

    @Test
    public void starLeavesToTheMenu() throws Exception {
        play(1);
        game.keyPressed(Canvas.KEY_STAR);
        // 15 is not a result code, so the menu shows its plain title.
        assertEquals(15, MagicFingers.nextScreen);
        show(app.mainCanvas);
    }

    @Test
    public void starOnTheMenuExits() {
        app.mainCanvas.keyPressed(Canvas.KEY_STAR);
        // After notifyDestroyed the emulator no longer holds this MIDlet.
        assertNotSame(app, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void eachCanvasFreesTheOthersImages() throws Exception {
        title(1);
        // Freed as soon as the game's title is shown, before any game image is loaded.
        assertNull(app.mainCanvas.menuBackground);
        game.keyPressed(Canvas.KEY_NUM5);
        frames(1);
        leave();
        // The menu's showNotify releases the game's images before loading its own.
        assertNull(game.bgTop);
        assertNotNull(app.mainCanvas.menuBackground);
    }

    @Test
    public void introIgnoresTheActionKeyAndHoldsTheClock() throws Exception {
        title(1);
        game.keyPressed(Canvas.KEY_NUM5);
        // 15 frames would cost one clock unit during play, but the intro holds the clock at 180.
        frames(15);
        game.keyPressed(Canvas.KEY_NUM5);
        assertEquals(0, game.pointerState);
        assertEquals(180, game.timeLeft);
    }

    @Test
    public void speedAndTargetFollowLevelAndStage() throws Exception {
        int[] speeds = {4, 6, 8, 6, 8, 9, 8, 9, 12};
        for (int level = 1; level <= 3; level++) {
            play(level);
            for (int stage = 0; stage <= 4; stage += 2) {
                while (game.stage != stage) {
                    frames(1);
                }
                // Index level * 3 - 3 + stage / 2; for example level 2, stage 4 gives 3 + 2 = 5,
                // speed 9.
                assertEquals(speeds[level * 3 - 3 + stage / 2], game.speed);
                assertEquals(0, game.targetPos % game.speed);
                assertTrue(game.targetPos <= 72);
            }
            leave();
        }
    }

    @Test
    public void missCostsStrokesByLevelAndTheBarStopsAtZero() throws Exception {
        for (int level = 1; level <= 3; level++) {
            play(level);
            game.strokes = 5;
            miss();
            // Level n costs n strokes per miss: 5 becomes 4, 3 and 2.
            assertEquals(5 - level, game.strokes);
            leave();
        }
        play(3);
        game.strokes = 1;
        // One stroke on level 3 would give -2; after a frame the bar holds at 0.
        miss();
        frames(1);
        assertEquals(0, game.strokes);
    }

    @Test
    public void hitsOnAFullBarStillFeedTheCombo() throws Exception {
        play(1);
        game.strokes = game.targetStrokes;
        game.combo = 4;
        aim();
        game.keyPressed(Canvas.KEY_NUM5);
        // The bar stays capped at targetStrokes, but the combo still reaches five and pays 100.
        assertEquals(game.targetStrokes, game.strokes);
        assertEquals(100, game.cash);
    }

    @Test
    public void menuShowsTheScoreAfterAGameOnly() {
        int[] next = {15, 17, 18};
        for (int i = 0; i < next.length; i++) {
            MagicFingers.nextScreen = next[i];
            app.mainCanvas.paint(screen.getGraphics());
            // Rows 39 to 50 hold the score line at y - 25, drawn only for results 17 and 18.
            assertEquals(i > 0, text(0, 39, 128, 12));
        }
    }
}
