/*
 * Runs one level-based minigame on a full-screen canvas, where every paint call both draws a frame
 * and advances the game by one step, and keyPressed scores presses of the action key against the
 * current frame. Within gameplay, the stage field walks through three timed massage rounds joined
 * by background scrolls. In each round an arrow slides up and down a side panel, and a press when
 * it lines up with the target marker raises a stroke bar. The screenState values 22, 120 and 221
 * are single-frame transitions that free one image set before loading the next and then switch to
 * a drawing state, and hand animation frames are likewise loaded one image or pair at a time as
 * animStep advances. Passing, failing, finishing or quitting sets MagicFingers.nextScreen and puts
 * app.mainCanvas on the display.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * screenState picks the screen: 0 is gameplay, 1 the level title, 2 the level-complete screen, and
 * 22, 120 and 221 are transitions that each last one paint. Inside gameplay, stage picks the round
 * and animStep the step of the hand animation within it. Every counter here counts paint calls, so
 * the game runs at the rate repaints are requested.
 */
final class MassageCanvas extends FullCanvas {

    /**
     * Shared application object. It supplies the screen size, the display used to switch screens,
     * mainCanvas whose images are freed when this canvas loads its own, and the timer whose tick
     * count paint advances.
     */
    MagicFingers app;

    /**
     * Current level. Only 1, 2 and 3 are handled: each sets the slider speed of every round, the
     * miss penalty and the title shown in screen state 1. Level 3 with a full bar ends the game
     * instead of moving on.
     */
    byte level;

    /**
     * Round within gameplay: 0, 2 and 4 are the timed massage rounds, 1 and 3 scroll to the next
     * background, and 5 settles the result later in the same paint that sets it.
     */
    byte stage;

    /**
     * Copied once from app in the constructor. Used to anchor the panel to the right edge, to
     * place the clock text and to size the pause banner.
     */
    int screenWidth;

    int screenHeight;

    /**
     * Score. It grows by 100 for every fifth hit in a row and is shown as Cash during play and
     * Score on the level-complete screen. resetLevel leaves it alone, so it carries across levels.
     */
    int cash;

    /**
     * Counts paint calls while not paused and wraps to 0 after 1,000,000. Every tenth value lets
     * timeLeft drop by one; resetLevel sets it back to 0, so the first drop of a level can come on
     * the tenth frame.
     */
    int frameCount;

    /**
     * Second paint counter, running 0 to 1000 and back to 0. Each value divisible by ten adds one
     * to app.timer.ticks. resetLevel does not touch it.
     */
    int tickCount;

    /**
     * Which screen paint draws and keyPressed serves: 0, 1, 2, 22, 120 or 221.
     */
    int screenState;

    /**
     * Round clock, set to 180 by resetLevel. Reaching 120 ends round 0, 60 ends round 2 and 0 ends
     * round 4, so each round lasts 60 counts, about 600 frames after its 15-frame intro.
     */
    int timeLeft;

    /**
     * When true, paint draws only the PAUSED banner and the bottom strip, touches no image and
     * advances no counter, and keyPressed ignores every key except the pause toggle. releaseImages
     * sets it, loadImages clears it and the pause key flips it.
     */
    boolean paused;

    /**
     * Source of each round's target position. nextInt can return negative values, so every use
     * takes Math.abs of the remainder.
     */
    Random random = new Random();

    /**
     * Background strips stacked top to bottom. bgTop and bgMiddle are drawn in rounds 0 to 2;
     * bgBottom joins in the stage 3 scroll, after which bgTop is released and only bgMiddle and
     * bgBottom are drawn.
     */
    Image bgTop;

    Image bgMiddle;

    Image bgBottom;

    /**
     * Current hand frame images. They are released and reloaded as animStep moves, so at most one
     * pair is held at a time; in round 4 only one of the two is loaded at any moment.
     */
    Image leftPart;

    Image rightPart;

    /**
     * Side panel, drawn anchored at the right screen edge; both arrows and the target marker are
     * drawn over it.
     */
    Image panel;

    /**
     * arrowLeft moves with sliderPos and is the arrow timed against the marker; arrowRight shows
     * stroke progress.
     */
    Image arrowLeft;

    Image arrowRight;

    /**
     * Target marker, drawn one pixel below targetPos. After a hit it is covered for six frames.
     */
    Image pointer;

    /**
     * Backdrop of the level title and level-complete screens. Loaded by states 22 and 221 and by
     * loadImages in state 2, and released by state 120.
     */
    Image menuBackground;

    /**
     * topBackground and overlay form the card shown for the first 15 frames of each massage round.
     * overlay is swapped per round (tt1, tt2, tt3) and releaseImages does not clear it.
     */
    Image topBackground;

    Image overlay;

    /**
     * Vertical scroll of the background: 0 in round 0, rising 5 per frame to 30 in stage 1, then
     * to 220 in stage 3 and fixed at 223 for round 4 and the result.
     */
    int scrollY;

    /**
     * Slider offset, moved in steps of speed between 0 and 72. The arrow is drawn at 72 minus
     * this, so 0 is the bottom of its travel. Every speed used divides 72, so the slider lands
     * exactly on 72 and on 0.
     */
    int sliderPos;

    /**
     * Hits counted toward the bar. A hit adds one up to targetStrokes and a miss removes one to
     * three by level; paint lifts a negative value back to 0 before drawing.
     */
    int strokes;

    /**
     * Hits needed for a full bar; the level passes only if strokes equals this at stage 5. It is
     * also the divisor that scales the bar arrow's 32-pixel travel.
     */
    int targetStrokes = 45;

    /**
     * 0 moves the slider up by adding speed, 1 moves it back down.
     */
    int sliderDir;

    /**
     * Marker state: 0 ready for a press, 1 after a hit with the marker covered by a black box, 2
     * after a miss with the marker shown. States 1 and 2 last six frames, timed by pressCounter,
     * and block further presses.
     */
    int pointerState;

    /**
     * Label of the next animation step. Each case sets the label of the one after it, so values
     * are not consecutive and gaps such as 7 or 11 in round 0 are never visited. Reset to 0 at the
     * start of each round.
     */
    int animStep;

    /**
     * Frames of the current round's intro card shown so far, counted up to 15. Until then no hands
     * are drawn, the slider and clock stand still and presses are ignored.
     */
    int animFrames;

    /**
     * Slider step per frame, set per round and level: 4, 6 or 8 in round 0, 6, 8 or 9 in round 2,
     * and 8, 9 or 12 in round 4.
     */
    int speed;

    /**
     * Height of the target on the arrow's track, a multiple of speed from 0 to 72, picked once at
     * the start of each round.
     */
    int targetPos;

    /**
     * Consecutive hits since the last bonus or miss, from 0 to 4.
     */
    int combo;

    /**
     * Frames spent in pointerState 1 or 2. It counts 0 to 5 and then returns the pointer to state
     * 0.
     */
    int pressCounter;

    /**
     * Set to 0 by resetLevel and compared with 50 when the action key is pressed at stage 5.
     */
    int holdCount;

    /**
     * Takes the screen size from app once. Every other field starts at its Java default, so level
     * must be set to 1, 2 or 3 and resetLevel called before gameplay, because the speed switches
     * cover only those levels.
     */
    public MassageCanvas(MagicFingers app) {
        this.app = app;
        screenWidth = app.screenWidth;
        screenHeight = app.screenHeight;
    }

    /**
     * Releases mainCanvas's images first so both canvases' images are not held together, then
     * loads the images the current screen state draws, and finally lets paint draw again.
     */
    public final void loadImages() {
        app.mainCanvas.freeImages();
        try {
            switch (screenState) {
                // Gameplay loads the three background strips, the panel, both arrows, the marker
                // and the intro card backdrop. overlay and the hand frames are not loaded here;
                // state 120 and the stage changes provide them.
                case 0:
                    bgTop = Image.createImage("/g1.png");
                    bgMiddle = Image.createImage("/g2.png");
                    bgBottom = Image.createImage("/g3.png");
                    panel = Image.createImage("/panel.png");
                    arrowLeft = Image.createImage("/arr1.png");
                    arrowRight = Image.createImage("/arr2.png");
                    pointer = Image.createImage("/pp.png");
                    topBackground = Image.createImage("/tbg.png");
                    break;
                // Only states 0 and 2 load anything here; the transition states 22, 120 and 221
                // load their own images when painted.
                case 2:
                    menuBackground = Image.createImage("/menubg.png");
                    break;
            }
        } catch (Exception ex) {
            // A failed load ends the whole case, so the images listed after the failing one in
            // that case keep their previous values.
            System.out.println("Error in image loading" + ex);
        }
        // Cleared whether or not every load succeeded, so paint resumes drawing once this runs.
        paused = false;
    }

    /**
     * Drops the image references and asks the collector to run, then sets paused so paint draws
     * only the banner and reads none of the now-null fields. overlay is not cleared here.
     */
    public final void releaseImages() {
        try {
            bgTop = null;
            bgMiddle = null;
            bgBottom = null;
            leftPart = null;
            rightPart = null;
            panel = null;
            arrowLeft = null;
            arrowRight = null;
            pointer = null;
            menuBackground = null;
            topBackground = null;
            System.gc();
        } catch (Exception ex) {
            System.out.println("Error in image loading" + ex);
        }
        paused = true;
    }

    /**
     * Called by the platform each time the canvas is shown, so images are reloaded on every return
     * to this screen.
     */
    public final void showNotify() {
        loadImages();
    }

    /**
     * Each call clears the screen, draws the current screen state and advances it by one step;
     * counters, animation, slider, clock and transitions all move here rather than in a separate
     * loop. Images are drawn with anchor 20, which is Graphics.TOP | Graphics.LEFT.
     */
    public final void paint(Graphics graphics) {
        if (!paused) {
            // Wraps after 1000 back to 0; every tenth paint feeds one tick to app.timer.
            tickCount = tickCount < 1000 ? tickCount + 1 : 0;
            if (tickCount % 10 == 0) {
                app.timer.ticks++;
            }
            graphics.setColor(163, 102, 42);
            // Fills a fixed 250 by 320 area in brown whatever the screen size, wiping the previous
            // frame before anything is drawn.
            graphics.fillRect(0, 0, 250, 320);
            frameCount = frameCount < 1000000 ? frameCount + 1 : 0;
            switch (screenState) {
                case 0:
                    // stages 0, 2 and 4 animate a massage; 1 and 3 scroll the background to the next one
                    switch (stage) {
                        case 0:
                            // bgMiddle is placed exactly one bgTop height below bgTop, so both
                            // strips move together with scrollY.
                            graphics.drawImage(bgTop, 0, 0 - scrollY, 20);
                            graphics.drawImage(bgMiddle, 0, bgTop.getHeight() - scrollY, 20);
                            // Intro card: for the first 15 frames of the round the backdrop and
                            // overlay tt1 are drawn instead of hands. The else branch, with the
                            // hand animation and the slider, starts on the sixteenth frame.
                            if (animFrames < 15) {
                                animFrames++;
                                graphics.drawImage(topBackground, 15, 25, 20);
                                graphics.drawImage(overlay, 34, 37, 20);
                            } else {
                                // Round 0 hand animation. Here odd labels swap the pair and even
                                // labels draw it at a set offset. Each swap releases the old
                                // images and asks the collector to run before the next pair loads,
                                // so two pairs are never held together, and a swapping step draws
                                // no hands that frame. The pair goes l00, l01, l02, l03, l04, then
                                // back down through l03, l02 and l01 to l00, and the loop
                                // restarts.
                                switch (animStep) {
                                    case 0:
                                        graphics.drawImage(leftPart, -12, 48, 20);
                                        graphics.drawImage(rightPart, 49, 48, 20);
                                        animStep = 1;
                                        break;
                                    case 1:
                                        try {
                                            leftPart = null;
                                            rightPart = null;
                                            System.gc();
                                            leftPart = Image.createImage("/l01.png");
                                            rightPart = Image.createImage("/r01.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in 298" + ex);
                                        }
                                        animStep = 2;
                                        break;
                                    case 2:
                                        graphics.drawImage(leftPart, -15, 53, 20);
                                        graphics.drawImage(rightPart, 47, 53, 20);
                                        animStep = 3;
                                        break;
                                    case 3:
                                        try {
                                            leftPart = null;
                                            rightPart = null;
                                            System.gc();
                                            leftPart = Image.createImage("/l02.png");
                                            rightPart = Image.createImage("/r02.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in 298" + ex);
                                        }
                                        animStep = 4;
                                        break;
                                    case 4:
                                        graphics.drawImage(leftPart, -20, 58, 20);
                                        graphics.drawImage(rightPart, 45, 58, 20);
                                        animStep = 5;
                                        break;
                                    case 5:
                                        try {
                                            leftPart = null;
                                            rightPart = null;
                                            System.gc();
                                            leftPart = Image.createImage("/l03.png");
                                            rightPart = Image.createImage("/r03.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in 298" + ex);
                                        }
                                        animStep = 6;
                                        break;
                                    case 6:
                                        graphics.drawImage(leftPart, -20, 58, 20);
                                        graphics.drawImage(rightPart, 45, 58, 20);
                                        // From 6 the label jumps to 8, holding the same l03 pair
                                        // one more frame at a new offset before l04 loads.
                                        animStep = 8;
                                        break;
                                    case 8:
                                        graphics.drawImage(leftPart, -23, 60, 20);
                                        graphics.drawImage(rightPart, 48, 60, 20);
                                        animStep = 9;
                                        break;
                                    case 9:
                                        try {
                                            leftPart = null;
                                            rightPart = null;
                                            System.gc();
                                            leftPart = Image.createImage("/l04.png");
                                            rightPart = Image.createImage("/r04.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in 298" + ex);
                                        }
                                        animStep = 10;
                                        break;
                                    // Steps 10, 12, 14, 20 and 22 draw the l04 pair spreading 5
                                    // pixels per side each frame, out to x -35 and 60, then
                                    // closing again.
                                    case 10:
                                        graphics.drawImage(leftPart, -25, 62, 20);
                                        graphics.drawImage(rightPart, 50, 62, 20);
                                        animStep = 12;
                                        break;
                                    case 12:
                                        graphics.drawImage(leftPart, -30, 62, 20);
                                        graphics.drawImage(rightPart, 55, 62, 20);
                                        animStep = 14;
                                        break;
                                    case 14:
                                        graphics.drawImage(leftPart, -35, 62, 20);
                                        graphics.drawImage(rightPart, 60, 62, 20);
                                        animStep = 20;
                                        break;
                                    case 20:
                                        graphics.drawImage(leftPart, -30, 62, 20);
                                        graphics.drawImage(rightPart, 55, 62, 20);
                                        animStep = 22;
                                        break;
                                    case 22:
                                        graphics.drawImage(leftPart, -25, 62, 20);
                                        graphics.drawImage(rightPart, 50, 62, 20);
                                        animStep = 23;
                                        break;
                                    case 23:
                                        try {
                                            leftPart = null;
                                            rightPart = null;
                                            System.gc();
                                            leftPart = Image.createImage("/l03.png");
                                            rightPart = Image.createImage("/r03.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in 298" + ex);
                                        }
                                        animStep = 24;
                                        break;
                                    case 24:
                                        graphics.drawImage(leftPart, -23, 60, 20);
                                        graphics.drawImage(rightPart, 48, 60, 20);
                                        animStep = 26;
                                        break;
                                    case 26:
                                        graphics.drawImage(leftPart, -20, 58, 20);
                                        graphics.drawImage(rightPart, 45, 58, 20);
                                        animStep = 27;
                                        break;
                                    case 27:
                                        try {
                                            leftPart = null;
                                            rightPart = null;
                                            System.gc();
                                            leftPart = Image.createImage("/l02.png");
                                            rightPart = Image.createImage("/r02.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in 298" + ex);
                                        }
                                        animStep = 28;
                                        break;
                                    case 28:
                                        graphics.drawImage(leftPart, -20, 58, 20);
                                        graphics.drawImage(rightPart, 45, 58, 20);
                                        animStep = 29;
                                        break;
                                    case 29:
                                        try {
                                            leftPart = null;
                                            rightPart = null;
                                            System.gc();
                                            leftPart = Image.createImage("/l01.png");
                                            rightPart = Image.createImage("/r01.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in 298" + ex);
                                        }
                                        animStep = 30;
                                        break;
                                    case 30:
                                        graphics.drawImage(leftPart, -15, 53, 20);
                                        graphics.drawImage(rightPart, 47, 53, 20);
                                        animStep = 31;
                                        break;
                                    case 31:
                                        try {
                                            leftPart = null;
                                            rightPart = null;
                                            System.gc();
                                            leftPart = Image.createImage("/l00.png");
                                            rightPart = Image.createImage("/r00.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in 298" + ex);
                                        }
                                        // Back to step 0 with l00 and r00 loaded again, the pair
                                        // state 120 first loaded, so the cycle repeats for the
                                        // rest of the round.
                                        animStep = 0;
                                        break;
                                }
                                // Slider, run only after the intro. Moving up it adds speed until
                                // it reaches 72, and the next frame only flips the direction, so
                                // each end is shown for two frames. At speed 4: 0, 4, ..., 72, 72,
                                // 68, ..., 4, 0, 0, 4.
                                switch (sliderDir) {
                                    case 0:
                                        if (sliderPos < 72) {
                                            sliderPos += speed;
                                            break;
                                        } else {
                                            sliderDir = 1;
                                            break;
                                        }
                                    case 1:
                                        if (sliderPos > 0) {
                                            sliderPos -= speed;
                                            break;
                                        } else {
                                            sliderDir = 0;
                                            break;
                                        }
                                }
                            }
                            break;
                        // Scroll between round 0 and round 2: scrollY rises 5 per frame from 0 to
                        // 30, six frames, with no hands or intro card drawn.
                        case 1:
                            graphics.drawImage(bgTop, 0, 0 - scrollY, 20);
                            graphics.drawImage(bgMiddle, 0, bgTop.getHeight() - scrollY, 20);
                            if (scrollY < 30) {
                                scrollY += 5;
                            } else {
                                // At 30 the round 0 images are released and round 2's overlay and
                                // first hand pair are loaded, then every round variable is reset
                                // before stage 2 starts.
                                leftPart = null;
                                rightPart = null;
                                overlay = null;
                                System.gc();
                                try {
                                    overlay = Image.createImage("/tt2.png");
                                    leftPart = Image.createImage("/l10.png");
                                    rightPart = Image.createImage("/r10.png");
                                } catch (Exception ex) {
                                    System.out.println("Error in part021" + ex);
                                }
                                scrollY = 30;
                                animStep = 0;
                                animFrames = 0;
                                // Round 2 is faster than round 0 at every level: 6, 8 or 9 instead
                                // of 4, 6 or 8.
                                switch (level) {
                                    case 1:
                                        speed = 6;
                                        break;
                                    case 2:
                                        speed = 8;
                                        break;
                                    case 3:
                                        speed = 9;
                                        break;
                                }
                                sliderPos = 0;
                                sliderDir = 0;
                                pressCounter = 0;
                                pointerState = 0;
                                // Random multiple of speed from 0 to 72. At speed 9: 72 / 9 + 1 =
                                // 9, so the remainder lies in -8..8, Math.abs gives 0..8 and the
                                // target is one of 0, 9, ..., 72, each a height the arrow stops
                                // on.
                                targetPos = Math.abs(random.nextInt() % ((72 / speed) + 1)) * speed;
                                stage = 2;
                                break;
                            }
                            break;
                        case 2:
                            // Round 2 keeps scrollY at 30, so both strips stay 30 pixels higher
                            // than in round 0.
                            graphics.drawImage(bgTop, 0, 0 - scrollY, 20);
                            graphics.drawImage(bgMiddle, 0, bgTop.getHeight() - scrollY, 20);
                            // Same 15-frame intro gate as round 0, with overlay tt2 and the
                            // backdrop drawn 5 pixels higher.
                            if (animFrames < 15) {
                                animFrames++;
                                graphics.drawImage(topBackground, 15, 20, 20);
                                graphics.drawImage(overlay, 27, 31, 20);
                            } else {
                                // Round 2 animation, odd labels swapping and even labels drawing
                                // as in round 0. The pair starts as l10 and r10 and rises from y
                                // 73 to 53, then steps through l11 to l19 before l10 is loaded
                                // again and the loop restarts at 0.
                                switch (animStep) {
                                    case 0:
                                        graphics.drawImage(leftPart, 12, 73, 20);
                                        graphics.drawImage(rightPart, 50, 73, 20);
                                        animStep = 2;
                                        break;
                                    case 2:
                                        graphics.drawImage(leftPart, 12, 66, 20);
                                        graphics.drawImage(rightPart, 50, 66, 20);
                                        animStep = 4;
                                        break;
                                    case 4:
                                        graphics.drawImage(leftPart, 12, 59, 20);
                                        graphics.drawImage(rightPart, 50, 59, 20);
                                        animStep = 6;
                                        break;
                                    case 6:
                                        graphics.drawImage(leftPart, 12, 53, 20);
                                        graphics.drawImage(rightPart, 50, 53, 20);
                                        animStep = 7;
                                        break;
                                    case 7:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l11.png");
                                            rightPart = Image.createImage("/r11.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 8;
                                        break;
                                    case 8:
                                        graphics.drawImage(leftPart, 8, 53, 20);
                                        graphics.drawImage(rightPart, 48, 53, 20);
                                        animStep = 9;
                                        break;
                                    case 9:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l12.png");
                                            rightPart = Image.createImage("/r12.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 10;
                                        break;
                                    case 10:
                                        graphics.drawImage(leftPart, 6, 53, 20);
                                        graphics.drawImage(rightPart, 48, 53, 20);
                                        animStep = 11;
                                        break;
                                    case 11:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l13.png");
                                            rightPart = Image.createImage("/r13.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 12;
                                        break;
                                    case 12:
                                        graphics.drawImage(leftPart, 3, 53, 20);
                                        graphics.drawImage(rightPart, 46, 53, 20);
                                        animStep = 13;
                                        break;
                                    case 13:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l14.png");
                                            rightPart = Image.createImage("/r14.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 14;
                                        break;
                                    case 14:
                                        graphics.drawImage(leftPart, 7, 54, 20);
                                        graphics.drawImage(rightPart, 51, 54, 20);
                                        animStep = 15;
                                        break;
                                    case 15:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l15.png");
                                            rightPart = Image.createImage("/r15.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 16;
                                        break;
                                    case 16:
                                        graphics.drawImage(leftPart, 7, 55, 20);
                                        graphics.drawImage(rightPart, 55, 55, 20);
                                        animStep = 17;
                                        break;
                                    case 17:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l16.png");
                                            rightPart = Image.createImage("/r16.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 18;
                                        break;
                                    case 18:
                                        graphics.drawImage(leftPart, 8, 58, 20);
                                        graphics.drawImage(rightPart, 59, 58, 20);
                                        animStep = 19;
                                        break;
                                    case 19:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l17.png");
                                            rightPart = Image.createImage("/r17.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 20;
                                        break;
                                    case 20:
                                        graphics.drawImage(leftPart, 5, 59, 20);
                                        graphics.drawImage(rightPart, 67, 59, 20);
                                        animStep = 22;
                                        break;
                                    case 22:
                                        graphics.drawImage(leftPart, 6, 73, 20);
                                        graphics.drawImage(rightPart, 65, 73, 20);
                                        animStep = 23;
                                        break;
                                    case 23:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l18.png");
                                            rightPart = Image.createImage("/r18.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 24;
                                        break;
                                    case 24:
                                        graphics.drawImage(leftPart, 9, 86, 20);
                                        graphics.drawImage(rightPart, 57, 86, 20);
                                        animStep = 25;
                                        break;
                                    case 25:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l19.png");
                                            rightPart = Image.createImage("/r19.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 26;
                                        break;
                                    case 26:
                                        graphics.drawImage(leftPart, 10, 88, 20);
                                        graphics.drawImage(rightPart, 54, 88, 20);
                                        animStep = 27;
                                        break;
                                    case 27:
                                        leftPart = null;
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l10.png");
                                            rightPart = Image.createImage("/r10.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 0;
                                        break;
                                }
                                switch (sliderDir) {
                                    case 0:
                                        if (sliderPos < 72) {
                                            sliderPos += speed;
                                            break;
                                        } else {
                                            sliderDir = 1;
                                            break;
                                        }
                                    case 1:
                                        if (sliderPos > 0) {
                                            sliderPos -= speed;
                                            break;
                                        } else {
                                            sliderDir = 0;
                                            break;
                                        }
                                }
                            }
                            break;
                        case 3:
                            // Scroll to the lower background: all three strips are drawn, each
                            // placed by the heights of those above it, and scrollY climbs 5 per
                            // frame from 30 until it is no longer below 220, which takes 38
                            // frames.
                            if (scrollY < 220) {
                                graphics.drawImage(bgTop, 0, 0 - scrollY, 20);
                                graphics.drawImage(bgMiddle, 0, bgTop.getHeight() - scrollY, 20);
                                graphics.drawImage(bgBottom, 0, bgMiddle.getHeight() + bgTop.getHeight() - scrollY, 20);
                                scrollY += 5;
                            } else {
                                // Once scrolled, the strips are placed with the constants 128 and
                                // 223 instead of image heights, the same positions rounds 4 and 5
                                // use, since bgTop is released right after.
                                graphics.drawImage(bgMiddle, 0, 128 - scrollY, 20);
                                graphics.drawImage(bgBottom, 0, 223 - scrollY, 20);
                                bgTop = null;
                                leftPart = null;
                                rightPart = null;
                                overlay = null;
                                System.gc();
                                // Round 4 needs only overlay tt3 and one left-hand frame;
                                // rightPart stays null until the animation hands over at step 63.
                                try {
                                    overlay = Image.createImage("/tt3.png");
                                    leftPart = Image.createImage("/l20.png");
                                } catch (Exception ex) {
                                    System.out.println("Error in part021" + ex);
                                }
                                // With 223, bgMiddle is drawn at y -95 and bgBottom at y 0 from
                                // now on.
                                scrollY = 223;
                                animStep = 0;
                                animFrames = 0;
                                // Fastest slider of the level: 8, 9 or 12. Each divides 72, so the
                                // hit test can still match.
                                switch (level) {
                                    case 1:
                                        speed = 8;
                                        break;
                                    case 2:
                                        speed = 9;
                                        break;
                                    case 3:
                                        speed = 12;
                                        break;
                                }
                                pressCounter = 0;
                                pointerState = 0;
                                sliderPos = 0;
                                sliderDir = 0;
                                // Same pick as rounds 0 and 2; at speed 12 it gives 72 / 12 + 1 =
                                // 7 possible heights, 0, 12, ..., 72.
                                targetPos = Math.abs(random.nextInt() % ((72 / speed) + 1)) * speed;
                                stage = 4;
                                break;
                            }
                            break;
                        case 4:
                            // Round 4 draws only the lower two strips at the fixed offsets.
                            graphics.drawImage(bgMiddle, 0, 128 - scrollY, 20);
                            graphics.drawImage(bgBottom, 0, 223 - scrollY, 20);
                            if (animFrames < 15) {
                                animFrames++;
                                graphics.drawImage(topBackground, 15, 20, 20);
                                graphics.drawImage(overlay, 34, 31, 20);
                            } else {
                                // Round 4 animates one hand at a time. Labels 0 to 62 move the
                                // left hand through l20 to l24 and back, and step 63 releases it
                                // and loads r20; labels 100 to 162 run the right hand through r20
                                // to r24 and back, and step 163 releases it and reloads l20 before
                                // restarting at 0. Here the parity of a label does not tell
                                // whether it draws or swaps, as step 40 shows.
                                switch (animStep) {
                                    case 0:
                                        graphics.drawImage(leftPart, 0, 57, 20);
                                        animStep = 1;
                                        break;
                                    case 1:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l21.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 2;
                                        break;
                                    case 2:
                                        graphics.drawImage(leftPart, 0, 45, 20);
                                        animStep = 4;
                                        break;
                                    case 4:
                                        graphics.drawImage(leftPart, 0, 38, 20);
                                        animStep = 6;
                                        break;
                                    case 6:
                                        graphics.drawImage(leftPart, 0, 31, 20);
                                        animStep = 7;
                                        break;
                                    case 7:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l20.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 8;
                                        break;
                                    case 8:
                                        graphics.drawImage(leftPart, 0, 25, 20);
                                        animStep = 9;
                                        break;
                                    case 9:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l21.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 10;
                                        break;
                                    case 10:
                                        graphics.drawImage(leftPart, 0, 25, 20);
                                        animStep = 11;
                                        break;
                                    case 11:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l22.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 12;
                                        break;
                                    case 12:
                                        graphics.drawImage(leftPart, -5, 5, 20);
                                        animStep = 14;
                                        break;
                                    case 14:
                                        graphics.drawImage(leftPart, -5, 0, 20);
                                        animStep = 16;
                                        break;
                                    case 16:
                                        graphics.drawImage(leftPart, -5, -5, 20);
                                        animStep = 18;
                                        break;
                                    case 18:
                                        graphics.drawImage(leftPart, -5, -10, 20);
                                        animStep = 19;
                                        break;
                                    case 19:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l23.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 20;
                                        break;
                                    case 20:
                                        graphics.drawImage(leftPart, -5, -10, 20);
                                        animStep = 21;
                                        break;
                                    case 21:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l22.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 22;
                                        break;
                                    case 22:
                                        graphics.drawImage(leftPart, -5, -10, 20);
                                        animStep = 23;
                                        break;
                                    case 23:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l24.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 24;
                                        break;
                                    case 24:
                                        graphics.drawImage(leftPart, 0, 0, 20);
                                        animStep = 26;
                                        break;
                                    case 26:
                                        graphics.drawImage(leftPart, -1, -5, 20);
                                        animStep = 28;
                                        break;
                                    case 28:
                                        graphics.drawImage(leftPart, -1, -10, 20);
                                        animStep = 30;
                                        break;
                                    case 30:
                                        graphics.drawImage(leftPart, -1, -5, 20);
                                        animStep = 32;
                                        break;
                                    case 32:
                                        graphics.drawImage(leftPart, -1, -10, 20);
                                        animStep = 34;
                                        break;
                                    case 34:
                                        graphics.drawImage(leftPart, -1, -5, 20);
                                        animStep = 36;
                                        break;
                                    case 36:
                                        graphics.drawImage(leftPart, 0, 0, 20);
                                        animStep = 37;
                                        break;
                                    case 37:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l22.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 38;
                                        break;
                                    case 38:
                                        graphics.drawImage(leftPart, -5, -10, 20);
                                        animStep = 40;
                                        break;
                                    case 40:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l23.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 42;
                                        break;
                                    case 42:
                                        graphics.drawImage(leftPart, -5, -10, 20);
                                        animStep = 43;
                                        break;
                                    case 43:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l22.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 44;
                                        break;
                                    case 44:
                                        graphics.drawImage(leftPart, -5, -10, 20);
                                        animStep = 46;
                                        break;
                                    case 46:
                                        graphics.drawImage(leftPart, -5, -5, 20);
                                        animStep = 48;
                                        break;
                                    case 48:
                                        graphics.drawImage(leftPart, -5, 0, 20);
                                        animStep = 50;
                                        break;
                                    case 50:
                                        graphics.drawImage(leftPart, -5, -5, 20);
                                        animStep = 51;
                                        break;
                                    case 51:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l21.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 52;
                                        break;
                                    case 52:
                                        graphics.drawImage(leftPart, 0, 25, 20);
                                        animStep = 53;
                                        break;
                                    case 53:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l20.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 54;
                                        break;
                                    case 54:
                                        graphics.drawImage(leftPart, 0, 25, 20);
                                        animStep = 55;
                                        break;
                                    case 55:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l21.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 56;
                                        break;
                                    case 56:
                                        graphics.drawImage(leftPart, 0, 31, 20);
                                        animStep = 58;
                                        break;
                                    case 58:
                                        graphics.drawImage(leftPart, 0, 38, 20);
                                        animStep = 60;
                                        break;
                                    case 60:
                                        graphics.drawImage(leftPart, 0, 45, 20);
                                        animStep = 61;
                                        break;
                                    case 61:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l20.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 62;
                                        break;
                                    case 62:
                                        graphics.drawImage(leftPart, 0, 57, 20);
                                        animStep = 63;
                                        break;
                                    // Hand-over to the right hand: leftPart is dropped before r20
                                    // loads, and the label jumps to 100, where the right hand's
                                    // steps begin.
                                    case 63:
                                        leftPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r20.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 100;
                                        break;
                                    case 100:
                                        graphics.drawImage(rightPart, 50, 57, 20);
                                        animStep = 101;
                                        break;
                                    case 101:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r21.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 102;
                                        break;
                                    case 102:
                                        graphics.drawImage(rightPart, 50, 45, 20);
                                        animStep = 104;
                                        break;
                                    case 104:
                                        graphics.drawImage(rightPart, 50, 38, 20);
                                        animStep = 106;
                                        break;
                                    case 106:
                                        graphics.drawImage(rightPart, 50, 31, 20);
                                        animStep = 107;
                                        break;
                                    case 107:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r20.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 108;
                                        break;
                                    case 108:
                                        graphics.drawImage(rightPart, 50, 25, 20);
                                        animStep = 109;
                                        break;
                                    case 109:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r21.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 110;
                                        break;
                                    case 110:
                                        graphics.drawImage(rightPart, 53, 25, 20);
                                        animStep = 111;
                                        break;
                                    case 111:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r22.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 112;
                                        break;
                                    case 112:
                                        graphics.drawImage(rightPart, 44, 5, 20);
                                        animStep = 114;
                                        break;
                                    case 114:
                                        graphics.drawImage(rightPart, 44, 0, 20);
                                        animStep = 116;
                                        break;
                                    case 116:
                                        graphics.drawImage(rightPart, 44, -5, 20);
                                        animStep = 118;
                                        break;
                                    case 118:
                                        graphics.drawImage(rightPart, 44, -10, 20);
                                        animStep = 119;
                                        break;
                                    case 119:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r23.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 120;
                                        break;
                                    case 120:
                                        graphics.drawImage(rightPart, 44, -10, 20);
                                        animStep = 121;
                                        break;
                                    case 121:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r22.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 122;
                                        break;
                                    case 122:
                                        graphics.drawImage(rightPart, 44, -10, 20);
                                        animStep = 123;
                                        break;
                                    case 123:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r24.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 124;
                                        break;
                                    case 124:
                                        graphics.drawImage(rightPart, 47, 0, 20);
                                        animStep = 126;
                                        break;
                                    case 126:
                                        graphics.drawImage(rightPart, 48, -5, 20);
                                        animStep = 128;
                                        break;
                                    case 128:
                                        graphics.drawImage(rightPart, 49, -10, 20);
                                        animStep = 130;
                                        break;
                                    case 130:
                                        graphics.drawImage(rightPart, 48, -5, 20);
                                        animStep = 132;
                                        break;
                                    case 132:
                                        graphics.drawImage(rightPart, 49, -10, 20);
                                        animStep = 134;
                                        break;
                                    case 134:
                                        graphics.drawImage(rightPart, 48, -5, 20);
                                        animStep = 136;
                                        break;
                                    case 136:
                                        graphics.drawImage(rightPart, 47, 0, 20);
                                        animStep = 137;
                                        break;
                                    case 137:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r22.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 138;
                                        break;
                                    case 138:
                                        graphics.drawImage(rightPart, 44, -10, 20);
                                        animStep = 140;
                                        break;
                                    case 140:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r23.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 142;
                                        break;
                                    case 142:
                                        graphics.drawImage(rightPart, 44, -10, 20);
                                        animStep = 143;
                                        break;
                                    case 143:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r22.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 144;
                                        break;
                                    case 144:
                                        graphics.drawImage(rightPart, 44, -10, 20);
                                        animStep = 146;
                                        break;
                                    case 146:
                                        graphics.drawImage(rightPart, 44, -5, 20);
                                        animStep = 148;
                                        break;
                                    case 148:
                                        graphics.drawImage(rightPart, 44, 0, 20);
                                        animStep = 150;
                                        break;
                                    case 150:
                                        graphics.drawImage(rightPart, 44, 5, 20);
                                        animStep = 151;
                                        break;
                                    case 151:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r21.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 152;
                                        break;
                                    case 152:
                                        graphics.drawImage(rightPart, 53, 25, 20);
                                        animStep = 153;
                                        break;
                                    case 153:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r20.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 154;
                                        break;
                                    case 154:
                                        graphics.drawImage(rightPart, 50, 25, 20);
                                        animStep = 155;
                                        break;
                                    case 155:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r21.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 156;
                                        break;
                                    case 156:
                                        graphics.drawImage(rightPart, 50, 31, 20);
                                        animStep = 158;
                                        break;
                                    case 158:
                                        graphics.drawImage(rightPart, 50, 38, 20);
                                        animStep = 160;
                                        break;
                                    case 160:
                                        graphics.drawImage(rightPart, 50, 45, 20);
                                        animStep = 161;
                                        break;
                                    case 161:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            rightPart = Image.createImage("/r20.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 162;
                                        break;
                                    case 162:
                                        graphics.drawImage(rightPart, 50, 57, 20);
                                        animStep = 163;
                                        break;
                                    // Hand-over back: rightPart is dropped and l20 loaded for step
                                    // 0, so round 4 alternates between a left-hand pass and a
                                    // right-hand pass.
                                    case 163:
                                        rightPart = null;
                                        System.gc();
                                        try {
                                            leftPart = Image.createImage("/l20.png");
                                        } catch (Exception ex) {
                                            System.out.println("Error in part021" + ex);
                                        }
                                        animStep = 0;
                                        break;
                                }
                                // Same slider update as the other rounds, at round 4's speed.
                                switch (sliderDir) {
                                    case 0:
                                        if (sliderPos < 72) {
                                            sliderPos += speed;
                                            break;
                                        } else {
                                            sliderDir = 1;
                                            break;
                                        }
                                    case 1:
                                        if (sliderPos > 0) {
                                            sliderPos -= speed;
                                            break;
                                        } else {
                                            sliderDir = 0;
                                            break;
                                        }
                                }
                            }
                            break;
                    }
                    // From here the panel and status text are drawn in every stage. The brown box
                    // covers x 98 to 127 and y 0 to 159, wiping what the background and hands drew
                    // there before the panel goes on top.
                    graphics.setColor(163, 102, 42);
                    graphics.fillRect(98, 0, 30, 160);
                    // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so the panel's right edge sits
                    // at screenWidth whatever the panel width.
                    graphics.drawImage(panel, screenWidth, 0, 24);
                    switch (pointerState) {
                        case 0:
                            // Marker at targetPos + 1, one pixel below the arrow position that
                            // scores.
                            graphics.drawImage(pointer, 106, targetPos + 1, 20);
                            break;
                        case 1:
                            // After a hit the marker is hidden behind a 15 by 6 black box.
                            // pressCounter counts 0 to 5 and resets on the next frame, so the box
                            // shows for six frames and presses are ignored until pointerState is 0
                            // again.
                            graphics.setColor(0, 0, 0);
                            graphics.fillRect(106, targetPos + 1, 15, 6);
                            if (pressCounter < 5) {
                                pressCounter++;
                                break;
                            } else {
                                pressCounter = 0;
                                pointerState = 0;
                                break;
                            }
                        case 2:
                            // After a miss the marker stays visible, with the same six-frame
                            // lockout.
                            graphics.drawImage(pointer, 106, targetPos + 1, 20);
                            if (pressCounter < 5) {
                                pressCounter++;
                                break;
                            } else {
                                pressCounter = 0;
                                pointerState = 0;
                                break;
                            }
                    }
                    // A miss can push strokes below 0; it is lifted here so the bar arrow never
                    // drops below its empty position.
                    if (strokes < 0) {
                        strokes = 0;
                    }
                    // sliderPos 0 puts the moving arrow at y 72 and sliderPos 72 puts it at y 0; a
                    // press scores when this y equals targetPos.
                    graphics.drawImage(arrowLeft, 100, 72 - sliderPos, 20);
                    // The bar arrow climbs 32 pixels as strokes goes from 0 to 45. With 22
                    // strokes, 32 * 22 / 45 = 15 in integer division, so it sits at y 105; empty
                    // is 120 and full is 88.
                    graphics.drawImage(arrowRight, 112, 120 - ((32 * strokes) / targetStrokes), 20);
                    graphics.setColor(0, 0, 0);
                    // Black status bar across the left 98 pixels, 12 tall, with the clock near the
                    // centre and the cash at the left.
                    graphics.fillRect(0, 0, 98, 12);
                    TextRenderer.drawText(graphics, "Time:" + timeLeft, (screenWidth - 30) / 2, 2, 0, TextRenderer.defaultStyle);
                    TextRenderer.drawText(graphics, "Cash:" + cash, 2, 2, 0, TextRenderer.defaultStyle);
                    // Round clock, checked on every tenth paint. timeLeft drops only once the
                    // intro card is over, and each round ends when the single countdown from 180
                    // reaches that round's threshold.
                    if (frameCount % 10 == 0) {
                        switch (stage) {
                            case 0:
                            case 2:
                            case 4:
                                if (timeLeft > 0) {
                                    if (animFrames >= 15) {
                                        timeLeft--;
                                    }
                                    switch (stage) {
                                        case 0:
                                            // Round 0 ends at 120, after 60 counts.
                                            if (timeLeft == 120) {
                                                stage = 1;
                                                break;
                                            }
                                            break;
                                        case 2:
                                            if (timeLeft == 60) {
                                                // Round 2 ends at 60. The hand pair is released and
                                                // bgBottom loaded for the stage 3 scroll, which
                                                // draws all three strips; stage is set inside the
                                                // try, so it moves to 3 only if the load succeeded.
                                                animStep = 55;
                                                leftPart = null;
                                                rightPart = null;
                                                System.gc();
                                                try {
                                                    bgBottom = Image.createImage("/g3.png");
                                                    stage = 3;
                                                } catch (Exception ex) {
                                                    System.out.println("Error in 298" + ex);
                                                }
                                            }
                                            break;
                                        case 4:
                                            // Round 4 ends at 0; the result is then judged further
                                            // down in this same paint.
                                            if (timeLeft == 0) {
                                                stage = 5;
                                                break;
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    // Level result, checked on every frame of stage 5. A full bar on level 1 or 2
                    // goes to the level-complete screen through state 22. A full bar on level 3
                    // leaves through exitGameComplete. Anything short of full leaves through
                    // exitGameOver.
                    if (stage == 5) {
                        // Drawn after this frame's panel and text, so the two strips paint over
                        // them wherever they reach.
                        graphics.drawImage(bgMiddle, 0, 128 - scrollY, 20);
                        graphics.drawImage(bgBottom, 0, 223 - scrollY, 20);
                        // Exact match: hits stop counting at targetStrokes, so a full bar equals
                        // 45 and any shortfall fails the level.
                        if (strokes == targetStrokes) {
                            if (level < 3) {
                                // State 22 releases the gameplay images on the next paint and
                                // moves to the level-complete screen.
                                screenState = 22;
                                break;
                            } else {
                                exitGameComplete();
                                break;
                            }
                        } else {
                            exitGameOver();
                            break;
                        }
                    }
                    break;
                case 1:
                    // Level title over the menu backdrop. It stays until the action key moves to
                    // state 120.
                    graphics.drawImage(menuBackground, 0, 0, 20);
                    switch (level) {
                        case 1:
                            // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each line is
                            // centred on the half-width, with the level number 15 pixels above the
                            // level name.
                            TextRenderer.drawText(graphics, "Level 1", app.screenWidth / 2, (app.screenHeight / 2) - 15, 17, TextRenderer.defaultStyle);
                            TextRenderer.drawText(graphics, "Regular Massage", app.screenWidth / 2, app.screenHeight / 2, 17, TextRenderer.defaultStyle);
                            break;
                        case 2:
                            TextRenderer.drawText(graphics, "Level 2", app.screenWidth / 2, (app.screenHeight / 2) - 15, 17, TextRenderer.defaultStyle);
                            TextRenderer.drawText(graphics, "Swedish Massage", app.screenWidth / 2, app.screenHeight / 2, 17, TextRenderer.defaultStyle);
                            break;
                        case 3:
                            TextRenderer.drawText(graphics, "Level 3", app.screenWidth / 2, (app.screenHeight / 2) - 15, 17, TextRenderer.defaultStyle);
                            TextRenderer.drawText(graphics, "Oil Massage", app.screenWidth / 2, app.screenHeight / 2, 17, TextRenderer.defaultStyle);
                            break;
                    }
                    break;
                case 2:
                    // Level-complete screen. It stays until the action key either starts the next
                    // level or, on level 3, finishes the game.
                    graphics.setColor(163, 102, 42);
                    graphics.fillRect(0, 0, 250, 320);
                    graphics.setColor(255, 255, 255);
                    graphics.drawImage(menuBackground, 0, 0, 20);
                    TextRenderer.drawText(graphics, "Level Completed", app.screenWidth / 2, (app.screenHeight / 2) - 30, 17, TextRenderer.defaultStyle);
                    TextRenderer.drawText(graphics, "Good work!", app.screenWidth / 2, (app.screenHeight / 2) - 20, 17, TextRenderer.defaultStyle);
                    TextRenderer.drawText(graphics, "Try your hand at", app.screenWidth / 2, (app.screenHeight / 2) - 10, 17, TextRenderer.defaultStyle);
                    TextRenderer.drawText(graphics, "the next level.", app.screenWidth / 2, app.screenHeight / 2, 17, TextRenderer.defaultStyle);
                    TextRenderer.drawText(graphics, "Score: " + cash, app.screenWidth / 2, (app.screenHeight / 2) + 20, 17, TextRenderer.defaultStyle);
                    break;
                case 22:
                    // Transition after a passed level: releases the gameplay images, loads the
                    // menu backdrop and shows state 2 on the next paint. This frame draws only the
                    // brown fill and the bottom strip.
                    bgTop = null;
                    bgMiddle = null;
                    bgBottom = null;
                    panel = null;
                    arrowLeft = null;
                    arrowRight = null;
                    pointer = null;
                    System.gc();
                    try {
                        menuBackground = Image.createImage("/menubg.png");
                    } catch (Exception ex) {
                        System.out.println("Error in 298" + ex);
                    }
                    screenState = 2;
                    break;
                case 120:
                    // Transition into gameplay: the menu backdrop is released, then the full round
                    // 0 set is loaded, including overlay tt1 and the first hand pair l00 and r00.
                    // bgBottom is left out; it loads when round 2 ends.
                    menuBackground = null;
                    System.gc();
                    try {
                        bgTop = Image.createImage("/g1.png");
                        bgMiddle = Image.createImage("/g2.png");
                        panel = Image.createImage("/panel.png");
                        arrowLeft = Image.createImage("/arr1.png");
                        arrowRight = Image.createImage("/arr2.png");
                        pointer = Image.createImage("/pp.png");
                        overlay = Image.createImage("/tt1.png");
                        topBackground = Image.createImage("/tbg.png");
                        leftPart = Image.createImage("/l00.png");
                        rightPart = Image.createImage("/r00.png");
                    } catch (Exception ex) {
                        // A failed load skips every image after it in the list.
                        System.out.println("Error in 298" + ex);
                    }
                    System.gc();
                    // Round 0 speed by level: 4, 6 or 8.
                    switch (level) {
                        case 1:
                            speed = 4;
                            break;
                        case 2:
                            speed = 6;
                            break;
                        case 3:
                            speed = 8;
                            break;
                    }
                    // At speed 4: 72 / 4 + 1 = 19, the remainder lies in -18..18, Math.abs gives
                    // 0..18 and the target is one of 0, 4, ..., 72.
                    targetPos = Math.abs(random.nextInt() % ((72 / speed) + 1)) * speed;
                    sliderPos = 0;
                    sliderDir = 0;
                    pressCounter = 0;
                    pointerState = 0;
                    // Gameplay starts on the next paint with the stage, clock and counters
                    // resetLevel left, beginning with round 0's 15-frame intro card.
                    screenState = 0;
                    break;
                case 221:
                    // Transition to the level title: the backdrop is released and reloaded before
                    // state 1 draws it.
                    menuBackground = null;
                    System.gc();
                    try {
                        menuBackground = Image.createImage("/menubg.png");
                    } catch (Exception ex) {
                        System.out.println("Error in 298" + ex);
                    }
                    screenState = 1;
                    break;
            }
        } else {
            // Paused: a grey band with the word centred using anchor 17. No counter moves, so the
            // round clock also stops.
            graphics.setColor(200, 200, 200);
            graphics.fillRect(0, (screenHeight / 2) - 10, screenWidth, 20);
            graphics.setColor(0, 0, 0);
            graphics.drawString("PAUSED", screenWidth / 2, (screenHeight / 2) - 6, 17);
        }
        // Runs on every call, paused or not: a black strip 128 wide and 40 tall starting at y 128.
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 128, 128, 40);
    }

    /**
     * Negative codes are device key codes. '5' and -5 are the action key. '*' and -6 leave to
     * mainCanvas, and '#' and -7 toggle pause. All other digits do nothing whether paused or not.
     */
    public final void keyPressed(int keyCode) {
        // Every branch other than the action, quit and pause keys returns or breaks without
        // changing state, so only those three keys have any effect.
        switch (keyCode) {
            case KEY_NUM0:
                if (!paused) {
                    return;
                }
                break;
            case KEY_NUM1:
                if (!paused) {
                    return;
                }
                break;
            case KEY_NUM2:
                if (!paused) {
                    return;
                }
                break;
            case KEY_NUM3:
                if (!paused) {
                    return;
                }
                break;
            case KEY_NUM4:
                if (!paused) {
                    return;
                }
                break;
            case KEY_NUM5:
            case -5:
                if (!paused) {
                    // Action key by screen: in gameplay it scores or handles the end of a level,
                    // on the title it starts gameplay, and on the level-complete screen it moves
                    // on.
                    switch (screenState) {
                        case 0:
                            // After round 4. If the bar fell short, or on level 3, the key acts
                            // only when holdCount is 50; otherwise it advances to the next level.
                            if (stage >= 5) {
                                if (strokes != targetStrokes) {
                                    if (holdCount == 50) {
                                        exitLevelFail();
                                    }
                                    return;
                                } else if (level >= 3) {
                                    if (holdCount == 50) {
                                        exitLevelFail();
                                    }
                                    return;
                                } else {
                                    // Next level. resetLevel leaves cash untouched, so the score
                                    // carries over. Screen state 221 then shows the new level's
                                    // title.
                                    level++;
                                    resetLevel();
                                    screenState = 221;
                                    return;
                                }
                            } else if (stage % 2 == 0 && animFrames >= 15 && pointerState == 0) {
                                // Only in the massage stages 0, 2 and 4, not while the background
                                // scrolls: a hit when the moving arrow lines up with the target marker
                                if ((72 - sliderPos) == targetPos) {
                                    // Hit. At speed 6 with targetPos 30 the press counts when
                                    // sliderPos is 42, because the arrow is then drawn at y 30,
                                    // just above the marker at 31. strokes stops at targetStrokes,
                                    // so extra hits do not overfill the bar.
                                    if (strokes < targetStrokes) {
                                        strokes++;
                                    }
                                    // combo runs 1 to 4 on the first four hits in a row; the fifth
                                    // finds 4, resets it to 0 and pays 100, so every fifth
                                    // consecutive hit adds to cash.
                                    if (combo < 4) {
                                        combo++;
                                    } else {
                                        combo = 0;
                                        cash += 100;
                                    }
                                    // Starts the six-frame hit display, during which further
                                    // presses are ignored.
                                    pointerState = 1;
                                    return;
                                } else {
                                    // Miss: the penalty grows with level, one, two or three
                                    // strokes, and may take strokes below 0 until paint lifts it
                                    // back. The combo is lost and the six-frame miss display
                                    // starts.
                                    switch (level) {
                                        case 1:
                                            strokes--;
                                            break;
                                        case 2:
                                            strokes -= 2;
                                            break;
                                        case 3:
                                            strokes -= 3;
                                            break;
                                    }
                                    combo = 0;
                                    pointerState = 2;
                                    return;
                                }
                            }
                            return;
                        case 1:
                            // Title screen: the next paint loads the gameplay images and starts
                            // round 0.
                            screenState = 120;
                            return;
                        case 2:
                            // Level-complete screen: level 3 ends the game; otherwise the level
                            // number rises, per-level state is reset with cash kept, and state 221
                            // shows the new title.
                            if (level >= 3) {
                                exitGameComplete();
                                return;
                            } else {
                                level++;
                                resetLevel();
                                screenState = 221;
                                return;
                            }
                    }
                    return;
                }
                break;
            case KEY_NUM6:
            case -4:
                if (!paused) {
                    return;
                }
                break;
            case KEY_NUM7:
                if (!paused) {
                    return;
                }
                break;
            case KEY_STAR:
            case -6:
                if (!paused) {
                    // Quits to mainCanvas with screen code 15. No level state is reset on the way
                    // out.
                    MagicFingers.nextScreen = 15;
                    app.display.setCurrent(app.mainCanvas);
                    return;
                }
                break;
            case KEY_NUM8:
            case -2:
                if (!paused) {
                    return;
                }
                break;
            case KEY_NUM9:
                if (!paused) {
                    return;
                }
                break;
            case KEY_POUND:
            case -7:
                // Toggles pause without releasing any image, unlike releaseImages, and asks for a
                // paint so the banner appears or clears.
                paused = !paused;
                repaint();
                break;
            default:
                break;
        }
    }

    /**
     * Hands control back with screen code 17; reached from stage 5 when the bar is not full.
     */
    private void exitGameOver() {
        MagicFingers.nextScreen = 17;
        app.display.setCurrent(app.mainCanvas);
    }

    /**
     * Screen code 18; reached when level 3 ends with a full bar, from stage 5 or from the
     * level-complete screen.
     */
    private void exitGameComplete() {
        MagicFingers.nextScreen = 18;
        app.display.setCurrent(app.mainCanvas);
    }

    /**
     * Screen code 16; called from the action key at stage 5 when holdCount is 50.
     */
    private void exitLevelFail() {
        MagicFingers.nextScreen = 16;
        app.display.setCurrent(app.mainCanvas);
    }

    /**
     * Prepares a level to start from round 0 with 180 counts and an empty bar. level, cash, speed,
     * screenState and every image are left alone, and targetPos stays 0 until state 120 picks the
     * round's target.
     */
    public final void resetLevel() {
        scrollY = 0;
        frameCount = 0;
        sliderPos = 0;
        strokes = 0;
        sliderDir = 0;
        pointerState = 0;
        timeLeft = 180;
        animStep = 0;
        animFrames = 0;
        stage = 0;
        combo = 0;
        pressCounter = 0;
        targetPos = 0;
        holdCount = 0;
    }

    /**
     * Asks for a paint. Each paint advances the game by one step, so these calls set the pace of
     * the whole game.
     */
    public final void requestRepaint() {
        repaint();
    }
}
