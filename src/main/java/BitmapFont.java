/*
 * The game's font: a device font chosen by the lcdui face, style and size constants and drawn in
 * one colour. No font image is shipped, so the device's own glyphs are used.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class BitmapFont {

    /** RGB colour for drawString; only the low 24 bits are used, so -1 is white. */
    public int color;
    Font font;

    public BitmapFont(int face, int style, int size) {
        font = Font.getFont(face, style, size);
    }

    public int getHeight() {
        return font.getHeight();
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(color & 0xFFFFFF);
        g.drawString(s, x, y, anchor);
    }
}
