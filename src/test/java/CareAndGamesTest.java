/*
 * The care activities and the three mini-games, played through the menus with the fish's action
 * queue doing the swimming: feeding, cleaning and tapping change the pet's stats and lead back to
 * the tank; a round of each game is won and the level rises, a round whose time runs out is lost,
 * and the pause menu's Resume keeps the round.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test here shares the one Game that Phone.start boots, and its static fields carry over, so
 * each test sets the stat it checks before acting on it.
 */
public class CareAndGamesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.start();
    }

    /**
     * Each test begins in the aquarium (screen 9). Phone.toMainMenu first leaves the tank if an
     * earlier test ended there.
     */
    @Before
    public void inTheTank() {
        Phone.toMainMenu();
        Phone.toAquarium();
    }

    /** From the tank through the in-game menu: row of the in-game menu, then row of the submenu. */
    private static int open(char menuRow, int submenu, char row) {
        Phone.inGameMenu(menuRow);
        Phone.enter(submenu);
        Phone.chooseRow(row);
        Phone.step(10);
        return GameCanvas.screen;
    }

    /**
     * The mask is applied before the cast to int, so each field comes out as a non-negative number
     * no wider than the mask, such as 0 to 1023 for a mask of 1023.
     */
    private static int slot(int i, int shift, int mask) {
        return (int) ((Game.items[i] >> shift) & mask);
    }

    @Test
    public void feedingFillsTheTummyOnceTheFishReachesTheFood() {
        // Starting at 10 makes the rise to at least 55 a gain of 45 or more from this one feeding.
        Game.fullness = 10;
        assertEquals(17, open('1', 13, '1'));
        Phone.fire();
        assertEquals(18, Phone.enter(18));
        // A budget of 4000 frames is 200 s on Phone's 50 ms clock. That is enough for the fish to
        // swim to the food and for the screen to return to 9.
        assertEquals(9, Phone.stepTo(9, 4000));
        assertTrue(Game.fullness >= 55);
    }

    @Test
    public void cleaningRemovesTheSlimeUnderTheSpongeAndEndsWhenNoneIsLeft() {
        Game.slimeLevel = 3;
        Phone.step(5);
        assertEquals(19, open('1', 13, '3'));
        // The test aims the cursor at each slime blob in turn. It reads the x and y from bits 4–13
        // and 14–23 of the blob's entry.
        for (int i = 0; i < 20 && GameCanvas.screen == 19; i++) {
            if (Game.slimeBlobs[i] != 0) {
                Game.cursorX = (Game.slimeBlobs[i] >> 4) & 1023;
                Game.cursorY = (Game.slimeBlobs[i] >> 14) & 1023;
                Phone.fire();
                Phone.step(12);
                // Setting i to -1 restarts the scan at blob 0 after every shot, since a shot
                // changes the array. The loop ends when a whole pass finds no blob left, or when
                // the screen leaves 19.
                i = -1;
            }
        }
        assertEquals(0, Game.slimeLevel);
        assertEquals("the shot at the last slime ends the cleaning", 9, Phone.stepTo(9, 5));
    }

    @Test
    public void tappingANewSpotCheersTheFishAndItSwimsThere() {
        Game.happiness = 10;
        assertEquals(16, open('1', 13, '4'));
        Game.cursorX = 150;
        Game.cursorY = 40;
        Phone.fire();
        Phone.step(30);
        // The fish is waited on for up to 200 frames until its queue is empty, so that the
        // position checks see the end of its swim.
        for (int i = 0; i < 200 && Game.hero.isBusy(); i++) {
            Phone.step(1);
        }
        // One tap raised happiness from 10 to 35, that is by 25.
        assertEquals(35, Game.happiness);
        assertEquals(150, Game.hero.posX);
        assertEquals(40, Game.hero.posY);
        Phone.softKey(true);
        assertEquals(9, Phone.enter(9));
    }

    @Test
    public void catchingTenFoodsWinsALevelOfFoodCatch() {
        assertEquals(22, open('2', 21, '1'));
        int level = Game.gameLevel;
        // Each pass aims at the first item whose bits 0–3 read 1, whose bits 30–33 read 0 and
        // whose y is over 60. The cursor goes 15 pixels below that item. The loop stops as soon as
        // the level changes, which is why exactly one level is gained.
        for (int i = 0; i < 3000 && Game.gameLevel == level; i++) {
            for (int k = 0; k < 20; k++) {
                if (slot(k, 0, 15) == 1 && slot(k, 30, 15) == 0 && slot(k, 14, 1023) > 60) {
                    Game.cursorX = slot(k, 4, 1023);
                    Game.cursorY = slot(k, 14, 1023) + 15;
                    Phone.fire();
                    break;
                }
            }
            Phone.step(8);
        }
        assertEquals(level + 1, Game.gameLevel);
        Phone.softKey(true);
        Phone.enter(9);
    }

    @Test
    public void repeatingTheRingSequenceWinsALevel() {
        assertEquals(23, open('2', 21, '2'));
        char[] keys = {'1', '3', '7', '9'};
        for (int i = 0; i < 600 && Game.gameLevel == 1; i++) {
            if ((Game.systemFlags & 1) == 1 && (Game.eventFlags & 4) == 0 && !Game.hero.isBusy()) {
                // sequenceBits holds two bits per step, and roundScore picks the step to repeat.
                // For example, with sequenceBits 13 (binary 1101) and roundScore 1, (13 >> 2) & 3
                // is 3, so '9' is pressed.
                Phone.press(keys[(int) ((Game.sequenceBits >> 2 * Game.roundScore) & 3)]);
            }
            Phone.step(5);
        }
        assertEquals(2, Game.gameLevel);
        Phone.softKey(true);
        Phone.enter(9);
    }

    @Test
    public void findingEveryGroupOfDigitsWinsALevelOfMemory() {
        assertEquals(24, open('2', 21, '3'));
        for (int i = 0; i < 2000 && Game.gameLevel == 1; i++) {
            // The test acts only when bit 0 of systemFlags is set, bits 0 and 9 of eventFlags are
            // clear and the fish is idle.
            if ((Game.systemFlags & 1) == 1 && (Game.eventFlags & 0x201) == 0 && !Game.hero.isBusy()) {
                int digit = -1;
                for (int k = 0; k < 16; k++) {
                    // An item whose bits 38–39 read 2 gives the digit (bits 30–33) to match. The
                    // first item reading 1 with that digit is aimed at next. When no item reads 2,
                    // the first item reading 1 is aimed at.
                    if (slot(k, 38, 3) == 2) {
                        digit = slot(k, 30, 15);
                    }
                }
                for (int k = 0; k < 16; k++) {
                    if (slot(k, 38, 3) == 1 && (digit < 0 || slot(k, 30, 15) == digit)) {
                        Game.cursorX = slot(k, 4, 1023);
                        Game.cursorY = slot(k, 14, 1023);
                        Phone.fire();
                        break;
                    }
                }
            }
            Phone.step(5);
        }
        assertEquals(2, Game.gameLevel);
        Phone.softKey(true);
        Phone.enter(9);
    }

    @Test
    public void resumeKeepsTheRoundAndARoundWhoseTimeRunsOutIsLost() {
        assertEquals(22, open('2', 21, '1'));
        // A hundred frames put the round well under way before the pause. The energy taken then is
        // what Resume must keep.
        Phone.step(100);
        int energy = Game.energy;
        Phone.press('*');
        assertEquals(11, Phone.enter(11));
        Phone.fire();
        assertEquals(22, Phone.enter(22));
        // The delta of 1 allows the energy to differ by at most one unit across the pause and
        // resume.
        assertEquals(energy, Game.energy, 1);

        // Emptying the energy loses the round. bannerKind 3 is what the lost round shows before
        // the tank returns.
        Game.energy = 0;
        Phone.step(100);
        assertEquals(3, Game.bannerKind);
        assertEquals(9, Phone.enter(9));
    }
}
