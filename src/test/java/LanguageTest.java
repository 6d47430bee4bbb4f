/*
 * Languages: on a first run (no record yet) the language picker comes before the main menu, and
 * only then; choosing a language loads its strings, and the Language row of Options switches
 * them again with the soft keys relabelled in the new language.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

    @Test
    public void thePickerComesOnTheFirstRunOnlyAndOptionsSwitchTheLanguage() throws Exception {
        Phone.start();
        assertEquals(50, Phone.enter(50));
        Phone.chooseRow('2');
        assertEquals(4, Phone.stepTo(4, 50));
        assertEquals(1, GameCanvas.langIndex);
        assertEquals("Opciones", GameCanvas.gameStrings[1]);
        assertTrue("\\n in a line is a line break", GameCanvas.gameStrings[64].indexOf("\n\n") > 0);

        Phone.toAquarium();
        Phone.toMainMenu();
        assertEquals("no picker on the way back to the title", 4, GameCanvas.screen);
        byte[] record = new byte[81];
        GameCanvas.loadSave(record, 81);
        assertFalse(GameCanvas.firstRun);
        assertEquals(1, record[80]);

        Phone.chooseRow('2');
        Phone.enter(5);
        Phone.chooseRow('4');
        Phone.step(2);
        assertEquals(0, GameCanvas.langIndex);
        assertEquals("Options", GameCanvas.gameStrings[1]);
        assertSame(GameCanvas.gameStrings[27], Phone.game.leftCommand.getLabel());
        Phone.softKey(true);
        Phone.step(2);
        assertEquals("the relabelled Select key chose the row again", 1, GameCanvas.langIndex);
    }
}
