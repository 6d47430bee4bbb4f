/*
 * The base class under the real game: a menu row chosen by key moves the screen, the Back soft
 * key pops to the screen below (also after many trips to the aquarium), a screen asked for is
 * entered by the frame, so a tank chosen in the menus loads on the way back, key edges last one
 * frame, '*' (when the cheat property is off) or an interruption pauses the aquarium, a repaint
 * the device asks for by itself only shows the last frame again, and the clip stack and image
 * drawing keep to their rules.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class EngineTest {

    /**
     * Phone.start boots the MIDlet only on its first call in the JVM. Screen state from earlier
     * tests remains, so each test that needs the main menu goes there itself.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    @Test
    public void aDigitChoosesAMenuRowAndBackFromAHelpPagePopsToTheHelpMenu() {
        Phone.toMainMenu();
        // The digit 4 picks row index 3, one less than the digit.
        Phone.press('4');
        assertEquals(3, Phone.game.selectedRow);
        Phone.fire();
        assertEquals(7, Phone.enter(7));
        Phone.chooseRow('2');
        assertEquals(31, Phone.enter(31));
        // The left soft key carries the very string object gameStrings[8], not a copy, which is
        // why assertSame is used.
        assertSame(GameCanvas.gameStrings[8], Phone.game.leftCommand.getLabel());

        Phone.softKey(true);
        Phone.step(30);
        assertEquals("one Back goes one screen up", 7, GameCanvas.screen);
        // menuItems[0] being 14 and a count of 8 show that the Help menu was rebuilt on the way
        // back, rather than left as the help page had it.
        assertEquals("the Help menu was entered again", 14, GameCanvas.menuItems[0]);
        assertEquals(8, Phone.game.menuItemCount);
        Phone.softKey(false);
        assertEquals(4, Phone.stepTo(4, 50));
    }

    @Test
    public void aTankChosenUnderTankDecorIsLoadedWhenTheTankIsEnteredAgain() {
        Phone.toMainMenu();
        Phone.toAquarium();
        Phone.inGameMenu('4');
        assertEquals(25, Phone.enter(25));
        Phone.chooseRow('2');
        assertEquals(9, Phone.enter(9));
        // The second tank row sets flags[3] to 1. The tank's palette is loaded when screen 9 is
        // entered again, so scenePalette matches the file's bytes.
        assertEquals(1, Game.flags[3]);
        assertArrayEquals(GameCanvas.readResource("tank_shipwreck.pal"), Game.scenePalette);
    }

    @Test
    public void aKeyIsJustPressedOnItsFirstFrameAndJustReleasedOnce() {
        // KEY_POUND shows up as bit 2048 in the key masks. The edge bits last one frame, while
        // isDown stays set until the release.
        Phone.game.keyPressed(Canvas.KEY_POUND);
        Phone.game.frame();
        assertTrue(Phone.game.isJustPressed(2048));
        Phone.game.frame();
        assertFalse(Phone.game.isJustPressed(2048));
        assertTrue(Phone.game.isDown(2048));
        Phone.game.keyReleased(Canvas.KEY_POUND);
        Phone.game.frame();
        assertTrue(Phone.game.isJustReleased(2048));
        assertFalse(Phone.game.isDown(2048));
        Phone.game.frame();
        assertFalse(Phone.game.isJustReleased(2048));
    }

    @Test
    public void aTapShorterThanAFrameIsStillSeen() {
        // Press and release both happen before the frame. That frame still reports the key as
        // down, just pressed and just released together.
        Phone.game.keyPressed(Canvas.KEY_POUND);
        Phone.game.keyReleased(Canvas.KEY_POUND);
        Phone.game.frame();
        assertTrue(Phone.game.isDown(2048));
        assertTrue(Phone.game.isJustPressed(2048));
        assertTrue(Phone.game.isJustReleased(2048));
    }

    @Test
    public void starOrAnInterruptionPausesTheAquariumAndFireResumes() {
        Phone.toMainMenu();
        Phone.toAquarium();
        Phone.press('*');
        assertEquals("no cheat menu without its property", 12, Phone.stepTo(12, 20));
        Phone.fire();
        assertEquals(9, Phone.stepTo(9, 20));

        // pauseApp calls hideNotify on the canvas, and a single frame is enough to show the pause
        // screen 12.
        NemoMidlet.getInstance().pauseApp();
        Phone.step(1);
        assertEquals(12, GameCanvas.screen);
        Phone.fire();
        assertEquals(9, Phone.stepTo(9, 20));
    }

    @Test
    public void theBackStackStillWorksAfterManyReturnsToTheAquarium() {
        Phone.toMainMenu();
        Phone.toAquarium();
        // Forty round trips from the aquarium through screen 14 come before the pause check. The
        // pause and its return are therefore tested after many entries to the tank.
        for (int i = 0; i < 40; i++) {
            Phone.press('0');
            assertEquals(14, Phone.enter(14));
            Phone.fire();
            assertEquals(9, Phone.enter(9));
        }
        Phone.press('*');
        assertEquals(12, Phone.enter(12));
        Phone.fire();
        assertEquals(9, Phone.stepTo(9, 20));
    }

    @Test
    public void aRepaintTheDeviceAsksForItselfShowsTheLastFrameAndLeavesTheGameAlone() {
        Phone.toMainMenu();
        Phone.chooseRow('6');
        Phone.enter(31);
        // needsDraw is set just before paint. If it is still set afterwards, paint did not run the
        // frame's drawing.
        Phone.game.needsDraw = true;
        Image shown = Image.createImage(Phone.display.getWidth(), Phone.display.getHeight());
        Phone.game.paint(shown.getGraphics());
        assertTrue("the help text is still to be drawn by the next frame", Phone.game.needsDraw);
        int[] last = new int[shown.getWidth() * shown.getHeight()];
        int[] again = new int[last.length];
        // display holds the last frame Phone.step painted. The image paint just filled must match
        // it pixel for pixel.
        Phone.display.getRGB(last, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        shown.getRGB(again, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        assertTrue(java.util.Arrays.equals(last, again));
        Phone.fire();
        Phone.enter(4);
    }

    @Test
    public void popClipAfterTheLastPopRestoresTheWholeBuffer() {
        Graphics g = Image.createImage(GameCanvas.bufferWidth, GameCanvas.bufferHeight).getGraphics();
        GameCanvas.pushClip(g, 10, 20, 30, 40);
        // A negative width leaves nothing inside the clip. Popping it brings back the 30-by-40
        // rectangle at (10, 20).
        GameCanvas.pushClip(g, 12, 22, -5, 4);
        assertEquals("a negative width clips everything", 0, g.getClipWidth());
        GameCanvas.popClip(g);
        assertEquals(30, g.getClipWidth());
        assertEquals(20, GameCanvas.clipY());
        GameCanvas.popClip(g);
        // The second pop empties the stack, and the third goes past it. Both leave the whole
        // buffer as the clip.
        GameCanvas.popClip(g);
        assertEquals(0, g.getClipX());
        assertEquals(GameCanvas.bufferWidth, g.getClipWidth());
        assertEquals(GameCanvas.bufferHeight, GameCanvas.clipHeight());
    }

    @Test
    public void drawImageOfNoImageDrawsNothing() {
        Image target = Image.createImage(8, 8);
        Graphics g = target.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 8, 8);
        GameCanvas.drawImage(g, null, 0, 0, Graphics.TOP | Graphics.LEFT);
        int[] rgb = new int[64];
        target.getRGB(rgb, 0, 8, 0, 0, 8, 8);
        for (int i = 0; i < 64; i++) {
            // The mask drops the alpha byte, so only the fill colour is compared.
            assertEquals(0x123456, rgb[i] & 0xFFFFFF);
        }
    }
}
