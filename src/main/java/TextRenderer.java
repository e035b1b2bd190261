/*
 * Draws every string in one small system font and in white.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in white, so that it reads on the black HUD strip and the menu
 * background.
 */
final class TextRenderer {

    static Font defaultStyle = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * The anchor is passed on to Graphics.drawString as given.
     */
    static void drawText(Graphics graphics, String text, int x, int y, int anchor, Font style) {
        graphics.setFont(style);
        // The colour stays white after the call, so callers set their own colour again before the
        // next fill.
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y, anchor);
    }
}
