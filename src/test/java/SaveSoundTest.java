/*
 * The save record and the sound: a record written by the game loads back as the same flags and
 * language, Reset game starts the pet over, switching fish keeps each fish's stats in its own
 * slot, the Sound option stops and starts the menu music, switching it on where no music plays
 * keeps the game running, and a sound effect plays only while sound is on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveSoundTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Phone.start boots once per JVM. Sound and language changes made here stay for the tests
        // that follow, so each test changes them back.
        Phone.start();
    }

    @Test
    public void aSavedRecordLoadsBackWithTheSameFlagsAndLanguage() throws Exception {
        Phone.toMainMenu();
        Phone.chooseRow('2');
        Phone.enter(5);
        Phone.chooseRow('1');
        Phone.chooseRow('4');
        Phone.step(2);
        byte[] record = new byte[81];
        // langIndex is set to 0 first, so reading back 1 shows that loadSave restored the language
        // from the record.
        GameCanvas.langIndex = 0;
        GameCanvas.loadSave(record, 81);
        // The record's 81 bytes equal Game.flags entry for entry, and byte 80 holds the language
        // index.
        assertArrayEquals(Game.flags, record);
        assertEquals(1, record[80]);
        assertEquals(1, GameCanvas.langIndex);
        // Choosing the Language row again switches the language back, and row 5 returns to the
        // main menu, leaving the state as later tests expect.
        Phone.chooseRow('4');
        Phone.chooseRow('5');
        Phone.enter(4);
    }

    @Test
    public void resetGameStartsThePetOverAndReturnsWhereItWasAskedFrom() throws Exception {
        Phone.toMainMenu();
        Phone.toAquarium();
        // Happiness is set to 20 so that the reset visibly brings it to 75.
        Game.happiness = 20;
        Phone.inGameMenu('6');
        assertEquals(27, Phone.enter(27));
        Phone.chooseRow('3');
        assertEquals(36, Phone.enter(36));
        Phone.chooseRow('1');
        assertEquals(9, Phone.enter(9));
        assertEquals(75, Game.happiness);
        byte[] record = Phone.record();
        // Byte 16 of the record holds fish 0's happiness, and it reads 75 after the reset.
        assertEquals(75, record[16]);

        Phone.toMainMenu();
        Phone.chooseRow('2');
        Phone.enter(5);
        Phone.chooseRow('3');
        assertEquals(35, Phone.enter(35));
        Phone.chooseRow('1');
        // Asked for from the main menu's Options, the reset returns to screen 4 rather than the
        // tank.
        assertEquals("from the main menu's options back to the title", 4, Phone.enter(4));
    }

    @Test
    public void switchingFishKeepsEachFishsStatsInItsOwnSlot() throws Exception {
        Phone.toMainMenu();
        Phone.toAquarium();
        Game.happiness = 11;
        Phone.inGameMenu('5');
        Phone.enter(26);
        Phone.chooseRow('2');
        assertEquals(9, Phone.enter(9));
        assertEquals(1, Game.flags[4]);
        assertEquals("fish 1 starts with its own stats", 75, Game.happiness);
        byte[] record = Phone.record();
        // The fish slots are 30 bytes apart: fish 0's happiness is byte 16 and fish 1's is byte
        // 46. Switching fish wrote 11 into fish 0's slot before loading fish 1.
        assertEquals("fish 0's slot", 11, record[16]);
        assertEquals("fish 1's slot", 75, record[46]);

        Phone.inGameMenu('5');
        Phone.enter(26);
        Phone.chooseRow('1');
        Phone.enter(9);
        // Switching back loads fish 0's 11 from its own slot.
        assertEquals(11, Game.happiness);
    }

    @Test
    public void theSoundOptionStopsAndStartsTheMenuMusic() throws Exception {
        Phone.toMainMenu();
        assertEquals(Player.STARTED, Phone.game.player.getState());
        Phone.chooseRow('2');
        Phone.enter(5);
        Phone.chooseRow('2');
        Phone.step(2);
        // flags[2] is the Sound setting. Turning it off also releases the player, leaving the
        // field null.
        assertEquals(0, Game.flags[2]);
        assertNull(Phone.game.player);
        Phone.chooseRow('2');
        Phone.step(2);
        assertEquals(Player.STARTED, Phone.game.player.getState());
        Phone.chooseRow('5');
        Phone.enter(4);
    }

    @Test
    public void switchingSoundOnInTheTanksOptionsKeepsTheGameRunning() throws Exception {
        Phone.toMainMenu();
        Phone.toAquarium();
        // Sound is forced on first, so that the test starts from a known setting in the tank's
        // options.
        Game.flags[2] = 1;
        Phone.inGameMenu('6');
        assertEquals(27, Phone.enter(27));
        Phone.chooseRow('2');
        Phone.chooseRow('2');
        Phone.press('1');
        assertEquals(27, Phone.enter(27));
        assertEquals(1, Game.flags[2]);
        Phone.softKey(false);
        assertEquals(15, Phone.enter(15));
        Phone.softKey(false);
        Phone.enter(9);
    }

    @Test
    public void aTapOnTheGlassPlaysItsSoundOnlyWhileSoundIsOn() throws Exception {
        Phone.toMainMenu();
        Phone.toAquarium();
        Phone.inGameMenu('1');
        Phone.enter(13);
        Phone.chooseRow('4');
        assertEquals(16, Phone.enter(16));
        // No sound plays when the tap screen is reached, so the player that appears after FIRE
        // comes from the tap itself.
        assertNull(Phone.game.player);
        Phone.fire();
        Phone.step(2);
        assertNotNull(Phone.game.player);
        assertEquals(Player.STARTED, Phone.game.player.getState());

        // The player is stopped and sound turned off. Twenty frames pass before the next tap,
        // which must then leave the player null.
        Phone.game.stopSound();
        Game.flags[2] = 0;
        Phone.step(20);
        Phone.fire();
        Phone.step(2);
        assertNull(Phone.game.player);
        // Sound is turned back on because flags[2] is shared with the tests that follow.
        Game.flags[2] = 1;
        Phone.softKey(true);
        Phone.enter(9);
    }
}
