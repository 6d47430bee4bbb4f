/*
 * The text box: a help page shows its text in a framed panel, and the layout rules seen in what
 * drawText draws: lines wrap at the box width, <ac> centres a line, <cRRGGBB> colours the text,
 * and scrolling moves a line at a time and stops at both ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

    private static BitmapFont font;
    private int[] pixels;

    @BeforeClass
    public static void boot() throws Exception {
        // Boots the MIDlet once for the whole class, so Game.fonts is filled before its first font
        // is taken.
        Phone.start();
        font = Game.fonts[0];
    }

    @Before
    public void blackText() {
        // Each test starts from black text, since the ink and colour checks treat pure black (0)
        // as plain text.
        font.color = 0;
    }

    /** Draws the text box at (0, 0) on white; returns {left, top, right, bottom} of the ink. */
    private int[] draw() {
        Image image = Image.createImage(200, 200);
        Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 200, 200);
        Phone.game.drawText(g, 0, 0);
        pixels = new int[200 * 200];
        image.getRGB(pixels, 0, 200, 0, 0, 200, 200);
        // The box starts inverted, so the first non-white pixel sets every edge; with no ink it
        // stays inverted, right below left.
        int[] box = {200, 200, -1, -1};
        for (int i = 0; i < pixels.length; i++) {
            // Alpha is masked off so only the RGB value decides what counts as ink.
            if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
                box[0] = Math.min(box[0], i % 200);
                box[1] = Math.min(box[1], i / 200);
                box[2] = Math.max(box[2], i % 200);
                box[3] = Math.max(box[3], i / 200);
            }
        }
        return box;
    }

    @Test
    public void theAboutPageShowsItsTextInAFramedPanel() {
        Phone.toMainMenu();
        Phone.chooseRow('6');
        assertEquals(31, Phone.enter(31));
        int[] rgb = new int[GameCanvas.bufferWidth];
        // One row, 8 pixels above the buffer's bottom, is read; its middle pixel must have the
        // panel colour.
        Phone.display.getRGB(rgb, 0, rgb.length, 0, GameCanvas.bufferHeight - 8, rgb.length, 1);
        assertEquals("the panel", 0xBDDFF7, rgb[rgb.length / 2] & 0xFFFFFF);
        // This row runs through the middle of the first text line, which sits 4 pixels below the
        // top.
        Phone.display.getRGB(rgb, 0, rgb.length, 0, 4 + font.getHeight() / 2, rgb.length, 1);
        boolean ink = false;
        for (int i = 0; i < rgb.length; i++) {
            ink |= (rgb[i] & 0xFFFFFF) == 0;
        }
        assertTrue("the title is drawn", ink);
        Phone.fire();
        Phone.enter(4);
    }

    @Test
    public void linesWrapAtSpacesWithinTheBoxWidth() {
        // The box is exactly as wide as "wide word", so "wraps" cannot fit and must move down; no
        // ink may reach the box width.
        int width = font.font.stringWidth("wide word");
        Phone.game.setText("wide word wraps", font, width, 100);
        int[] box = draw();
        assertTrue(box[2] < width);
        // With a font height of 12, for example, the lowest ink must fall in rows 12 to 23, the
        // second line.
        assertTrue("two lines", box[3] >= font.getHeight() && box[3] < 2 * font.getHeight());

        Phone.game.setText("wide word wraps", font, 190, 100);
        assertTrue("one line", draw()[3] < font.getHeight());
    }

    @Test
    public void acCentresTheLinesAndAlAlignsThemLeft() {
        Phone.game.setText("<ac>mid", font, 150, 40);
        int[] box = draw();
        // The midpoint of the ink must be within 2 pixels of 75, half the 150-pixel box.
        assertEquals(75, (box[0] + box[2]) / 2, 2);

        Phone.game.setText("<ac>one\n<al>mid", font, 150, 40);
        box = draw();
        // After <al> the second line starts at the left edge, so the ink begins within 2 pixels of
        // x = 0.
        assertTrue(box[0] <= 2);
    }

    @Test
    public void aColourTagColoursTheTextAfterIt() {
        Phone.game.setText("dark <cFF0000>red", font, 150, 40);
        draw();
        boolean red = false;
        boolean black = false;
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xFF;
            int gb = pixels[i] & 0xFFFF;
            // Red means R above 200 with G no higher than 0x50, since G is the high byte of the
            // masked pair.
            red |= r > 200 && gb < 0x5050;
            black |= (pixels[i] & 0xFFFFFF) == 0;
        }
        assertTrue(red);
        assertTrue(black);
    }

    @Test
    public void scrollingMovesALineAndStopsAtBothEnds() {
        // Nine lines in a box three lines tall leave 9 - 3 = 6 lines to scroll.
        Phone.game.setText("1\n2\n3\n4\n5\n6\n7\n8\n9", font, 100, 3 * font.getHeight());
        int[] top = draw();
        Phone.game.scrollUp();
        // Scrolling up at the top must leave the first ink row where it was.
        assertEquals(top[1], draw()[1]);

        int moves = 0;
        draw();
        for (int i = 0; i < 12; i++) {
            // This keeps the previous frame, since draw allocates a new pixel array each time;
            // twelve presses exceed the six possible, so only presses that change the picture
            // count.
            int[] before = pixels;
            Phone.game.scrollDown();
            draw();
            if (!java.util.Arrays.equals(before, pixels)) {
                moves++;
            }
        }
        assertEquals("9 lines in a box of 3 scroll 6 times", 6, moves);
    }
}
