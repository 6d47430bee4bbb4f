/*
 * Game's own missing methods at work, with the cheat property on: FIRE on the tank gauge keeps
 * the setting and leaves, '*' opens the cheat menu whose entry changes a stat, and the escape
 * ending shows the result, resets the fish and the view and returns to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GaugeCheatEndingTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start(GaugeCheatEndingTest.class.getResource("/cheat.jad").getPath());
    }

    @Before
    public void inTheTank() throws Exception {
        Phone.toMainMenu();
        Phone.toAquarium();
    }

    @Test
    public void fireOnTheGaugeKeepsTheSettingAndLeaves() throws Exception {
        Game.gaugeSetting = 2;
        Phone.pressAction(Canvas.UP);
        assertEquals(20, Phone.enter(20));
        Phone.pressAction(Canvas.UP);
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.UP);
        Phone.fire();
        assertEquals(9, Phone.enter(9));
        assertEquals(4, Game.gaugeSetting);
        byte[] record = Phone.record();
        assertEquals(4, record[7]);
    }

    @Test
    public void starOpensTheCheatMenuWhoseEntryChangesAStat() throws Exception {
        Game.happiness = 50;
        Phone.press('*');
        assertEquals(30, Phone.enter(30));
        Phone.pressAction(Canvas.RIGHT);
        Phone.pressAction(Canvas.RIGHT);
        Phone.fire();
        assertEquals(9, Phone.enter(9));
        assertEquals(60, Game.happiness);

        Phone.press('*');
        Phone.enter(30);
        Phone.press('#');
        assertEquals(9, Phone.enter(9));
        assertEquals(60, Game.happiness);
    }

    @Test
    public void theEscapeEndingShowsTheResultThenStartsTheFishOverFromTheTitle() throws Exception {
        Game.cameraX = 7;
        Game.escapeMeter = 100;
        assertEquals(32, Phone.stepTo(32, 5));
        Phone.fire();
        assertEquals(33, Phone.enter(33));
        assertTrue(Game.winEnding);
        Phone.fire();
        assertEquals(4, Phone.stepTo(4, 600));
        assertEquals(0, Game.cameraX);
        assertEquals("the escaped fish starts over", 50, Game.escapeMeter);
    }
}
