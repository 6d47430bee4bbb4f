/*
 * The start and the end: the real MIDlet, started without a window, runs its own frame loop from
 * the splash to the logos with a fresh hour table in its first-run defaults, and Exit in the main
 * menu ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void theGameLoopGoesFromTheSplashToTheLogosThenExitEndsTheMidlet() throws Exception {
        Phone.start();
        assertTrue(Phone.loopReachedScreen1);
        int levels = 0;
        for (int i = 0; i < 24; i++) {
            assertEquals("a first run saves the hour table it plays", Game.stageTable[i], Game.flags[56 + i]);
            levels += Game.stageTable[i];
        }
        assertTrue("the hour table was drawn before the defaults were made", levels > 0);

        Phone.toMainMenu();
        Phone.chooseRow('7');
        assertEquals(35, Phone.stepTo(35, 50));
        Phone.fire();
        Phone.step(5);
        assertNull(MIDletBridge.getMIDletContext(NemoMidlet.getInstance()));
    }
}
